package name.modid.net.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sent server → client when a team member of a battle actor faints or is revived.
 *
 * <p>New fields added here must appear in both the record declaration and
 * the {@link #STREAM_CODEC} {@code StreamCodec.composite} call, in the same order.
 */
public record FaintRevivePayload(String actorUuid, int pokemonIndex, boolean isFainted) implements CustomPacketPayload {

    public static final Type<FaintRevivePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "faint_revive"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FaintRevivePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FaintRevivePayload::actorUuid,
                    ByteBufCodecs.VAR_INT, FaintRevivePayload::pokemonIndex,
                    ByteBufCodecs.BOOL, FaintRevivePayload::isFainted,
                    FaintRevivePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
