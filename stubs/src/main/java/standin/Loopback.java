/*
 * Stand-in for the game's network connection between the integrated server and this client: a payload is encoded
 * with its registered codec into real bytes, decoded on the other side and handed to the registered handler.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Loopback {
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
                                boolean toClient) { }

    /** One payload that crossed the connection, as the receiver decoded it. */
    public record Sent(String direction, String player, CustomPacketPayload payload, int bytes) {
        @Override
        public String toString() {
            return direction + " " + player + ": " + payload + " (" + bytes + " bytes)";
        }
    }

    private static final Map<ResourceLocation, Registration> REGISTRY = new ConcurrentHashMap<>();
    /** Every payload sent, in order. */
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();
    /** The server-side player of this client's connection; payloads to other players are not handled here. */
    public static ServerPlayer localPlayer;

    private Loopback() {
    }

    public static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                                IPayloadHandler<?> handler, boolean toClient) {
        REGISTRY.put(type.id(), new Registration(codec, handler, toClient));
    }

    /** Forgets the registrations (a new game registers them again). */
    public static void reset() {
        REGISTRY.clear();
        SENT.clear();
        localPlayer = null;
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(payload, true, "server->client", player.getName().getString());
        if (player == localPlayer) {
            deliver(received, Minecraft.getInstance().player);
        }
    }

    public static void toServer(CustomPacketPayload payload) {
        if (localPlayer == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        toServer(localPlayer, payload);
    }

    /** A payload from the client of the given player (another player's game, for a run or a test). */
    public static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(transfer(payload, false, "client->server", sender.getName().getString()), sender);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload transfer(CustomPacketPayload payload, boolean toClient, String direction, String player) {
        Registration registration = REGISTRY.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("No " + direction + " registration for " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) registration.codec()).encode(buffer, payload);
        int bytes = buffer.readableBytes();
        CustomPacketPayload received = (CustomPacketPayload) registration.codec().decode(buffer);
        SENT.add(new Sent(direction, player, received, bytes));
        return received;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, Player receiverPlayer) {
        IPayloadHandler handler = REGISTRY.get(payload.type().id()).handler();
        handler.handle(payload, new IPayloadContext() {
            @Override public void enqueueWork(Runnable task) { task.run(); }
            @Override public Player player() { return receiverPlayer; }
        });
    }
}
