package name.modid.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Both methods expect payloads whose TYPE is registered for that direction.
 */
public interface NetworkHelper {

    /**
     * Send a payload from server to a specific client.
     */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * Send a payload from client to the server.
     */
    void sendToServer(CustomPacketPayload payload);
}
