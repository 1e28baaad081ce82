package name.modid.neoforge;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.ServerConfigHolder;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client side: runs the client init on client setup and resets the server config on logout.
 */
public class CobblemonBattleExtrasNeoForgeClient {

    /**
     * Registers the client listeners; called from the mod constructor on the client only.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((FMLClientSetupEvent event) -> CobblemonBattleInfoClient.init());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ServerConfigHolder.reset());
    }
}
