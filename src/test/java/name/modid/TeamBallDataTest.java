/*
 * Sends a team-ball list and a faint flag for one actor to a logged-in player and checks that both
 * land in TeamBallClientData's static maps, keyed by the actor's UUID. The maps are read after
 * logout and still hold the data.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.client.net.TeamBallClientData;
import name.modid.net.payload.FaintRevivePayload;
import name.modid.net.payload.TeamBallPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Host;

class TeamBallDataTest {

    @Test
    void serverTeamBallsReachClientData() throws Exception {
        Host game = TestGame.client();
        ServerPlayer player = game.login("Steve", 0);
        UUID actor = UUID.randomUUID();
        PacketDistributor.sendToPlayer(player, new TeamBallPayload(actor.toString(), List.of("cobblemon:poke_ball", "cobblemon:ultra_ball")));
        PacketDistributor.sendToPlayer(player, new FaintRevivePayload(actor.toString(), 1, true));
        game.logout();

        assertEquals(List.of("cobblemon:poke_ball", "cobblemon:ultra_ball"), state("teams").get(actor));
        // The index 1 and flag true arrive as the one-entry map {1=true} for that actor.
        assertEquals(Map.of(1, true), state("fainted").get(actor));
    }

    private static Map<?, ?> state(String field) throws Exception {
        Field f = TeamBallClientData.class.getDeclaredField(field);
        // Needed because the fields are private; get(null) works because they are static.
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }
}
