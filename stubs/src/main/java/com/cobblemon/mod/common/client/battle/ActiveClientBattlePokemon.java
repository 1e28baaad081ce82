/* Stand-in for an active battle slot: its actor and the Pokémon in it (null when empty). */
package com.cobblemon.mod.common.client.battle;

public class ActiveClientBattlePokemon {
    private final ClientBattleActor actor;
    private ClientBattlePokemon battlePokemon;

    public ActiveClientBattlePokemon(ClientBattleActor actor, ClientBattlePokemon battlePokemon) {
        this.actor = actor;
        this.battlePokemon = battlePokemon;
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    public ClientBattlePokemon getBattlePokemon() {
        return battlePokemon;
    }

    public void setBattlePokemon(ClientBattlePokemon battlePokemon) {
        this.battlePokemon = battlePokemon;
    }
}
