package name.modid.net.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sent server → client. The pokeball type of each team member of a battle actor, in party order.
 *
 * <p>New fields added here must appear in both the record declaration and
 * the {@link #STREAM_CODEC} {@code StreamCodec.composite} call, in the same order.
 */
public record TeamBallPayload(String actorUuid, List<String> team) implements CustomPacketPayload {

    public static final Type<TeamBallPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "team_ball"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TeamBallPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, TeamBallPayload::actorUuid,
                    ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8), TeamBallPayload::team,
                    TeamBallPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
