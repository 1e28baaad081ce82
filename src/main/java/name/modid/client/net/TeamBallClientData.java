package name.modid.client.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side copy of the team ball data the server sends, per battle actor.
 */
public class TeamBallClientData {

    /** Pokeball type of each team member, per actor. */
    private static final Map<UUID, List<String>> teams = new ConcurrentHashMap<>();
    /** Fainted flag of each team member, per actor. */
    private static final Map<UUID, Map<Integer, Boolean>> fainted = new ConcurrentHashMap<>();

    /**
     * Stores the team of an actor, replacing what was known of it.
     */
    public static void setTeamData(UUID actorUuid, List<String> team) {
        teams.put(actorUuid, new ArrayList<>(team));
        fainted.remove(actorUuid);
    }

    /**
     * Records that a team member of an actor fainted or was revived.
     */
    public static void updateFaintStatus(UUID actorUuid, int pokemonIndex, boolean isFainted) {
        fainted.computeIfAbsent(actorUuid, k -> new ConcurrentHashMap<>()).put(pokemonIndex, isFainted);
    }
}
