/*
 * Mod entry point: it runs common init, then registers listeners on the NeoForge game bus. On
 * server start it stores the server in ServerHolder and loads the server config. On server stop it
 * clears that reference. On login it sends the config to the joining player. Client setup runs
 * only in a client distribution.
 */
package name.modid.neoforge;

import name.modid.BattleExtrasServerConfig;
import name.modid.CobblemonBattleExtras;
import name.modid.ServerConfigSync;
import name.modid.net.ServerHolder;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("cobblemon_battle_extras")
public class CobblemonBattleExtrasNeoForge {
    public CobblemonBattleExtrasNeoForge(IEventBus modBus) {
        CobblemonBattleExtras.init();

        // Capture the server reference when it starts
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            ServerHolder.CURRENT_SERVER = event.getServer();
            // The config is read from the "config" folder under the server's own directory.
            BattleExtrasServerConfig.load(
                event.getServer().getServerDirectory().resolve("config")
            );
            CobblemonBattleExtras.LOGGER.debug("Server reference stored in ServerHolder");
        });

        // Clear the server reference when it stops
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            // Clearing the reference means readers of ServerHolder see null once the server has
            // stopped, rather than a stopped instance.
            ServerHolder.CURRENT_SERVER = null;
            CobblemonBattleExtras.LOGGER.debug("Server reference cleared from ServerHolder");
        });

        // Sync config to clients on login
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Only ServerPlayer entities are synced; any other entity in the event is ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerConfigSync.syncToPlayer(player);
            }
        });

        // This is checked against the physical side, so the client setup class is only reached in
        // a client distribution.
        if (FMLEnvironment.dist.isClient()) {
            CobblemonBattleExtrasNeoForgeClient.init(modBus);
        }
    }
}
