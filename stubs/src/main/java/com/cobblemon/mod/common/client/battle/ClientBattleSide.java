/* Stand-in for one side of a client battle. */
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

public class ClientBattleSide {
    private final List<ClientBattleActor> actors;

    public ClientBattleSide(List<ClientBattleActor> actors) {
        this.actors = actors;
    }

    public List<ClientBattleActor> getActors() {
        return actors;
    }

    /** Every active slot of every actor on this side. */
    public Iterable<ActiveClientBattlePokemon> getActiveClientBattlePokemon() {
        List<ActiveClientBattlePokemon> all = new ArrayList<>();
        actors.forEach(a -> all.addAll(a.getActivePokemon()));
        return all;
    }
}
