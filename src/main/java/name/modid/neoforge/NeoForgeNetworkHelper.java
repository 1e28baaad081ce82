/*
 * Sends custom payloads through NeoForge's PacketDistributor, either from the server to one player
 * or from the client to the server; each payload type has to be registered with NeoForge before it
 * can be sent.
 */
package name.modid.neoforge;

import name.modid.platform.NetworkHelper;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class NeoForgeNetworkHelper implements NetworkHelper {

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
