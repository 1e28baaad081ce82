package name.modid.net.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sent server → client. Mirrors the current server-side config to the client.
 *
 * <p>New fields added here must appear in both the record declaration and
 * the {@link #STREAM_CODEC} {@code StreamCodec.composite} call, in the same order.
 */
public record ServerConfigSyncPayload(boolean hideOpponentPokeballTypes) implements CustomPacketPayload {

    /**
     * Client and server match packets by this id, so it must stay identical on both sides and
     * distinct from update_server_config.
     */
    public static final Type<ServerConfigSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "server_config_sync"));

    /**
     * Encodes as one boolean byte; any change breaks peers still using the older layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, ServerConfigSyncPayload::hideOpponentPokeballTypes,
                    ServerConfigSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
