/* Stand-in for NeoForge's packet distributor: sends payloads over the host's loopback connection. */
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.Loopback;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Loopback.toClient(player, payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Loopback.toServer(payload);
    }
}
