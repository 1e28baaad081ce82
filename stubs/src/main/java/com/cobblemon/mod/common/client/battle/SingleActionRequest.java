/* Stand-in for a request for one active Pokémon's action. */
package com.cobblemon.mod.common.client.battle;

public class SingleActionRequest {
    private final ActiveClientBattlePokemon activePokemon;

    public SingleActionRequest(ActiveClientBattlePokemon activePokemon) {
        this.activePokemon = activePokemon;
    }

    public ActiveClientBattlePokemon getActivePokemon() {
        return activePokemon;
    }
}
