package name.modid.net.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sent client → server to request a change of the server-side config.
 */
public record UpdateServerConfigPayload(boolean hideOpponentPokeballTypes) implements CustomPacketPayload {

    /**
     * The fields match server_config_sync, so only this id tells the receiver which direction and
     * handler apply.
     */
    public static final Type<UpdateServerConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "update_server_config"));

    // If you add a field here, also add a matching
    // `<CodecType>, <Holder>::<fieldName>` pair to the
    // `StreamCodec.composite(...)` call below, in the same order.
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateServerConfigPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, UpdateServerConfigPayload::hideOpponentPokeballTypes,
                    UpdateServerConfigPayload::new
            );

    /**
     * The network layer looks up the codec registered under this TYPE's id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
