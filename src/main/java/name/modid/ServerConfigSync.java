package name.modid;

import name.modid.net.payload.ServerConfigSyncPayload;
import name.modid.platform.Services;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sends the server config to clients.
 */
public class ServerConfigSync {

    /**
     * Sends the current server config to one player.
     */
    public static void syncToPlayer(ServerPlayer player) {
        Services.NETWORK.sendToPlayer(player,
                new ServerConfigSyncPayload(BattleExtrasServerConfig.get().hideOpponentPokeballTypes));
    }
}
