/* Stand-in for Cobblemon's battle type: Pokémon on the field per side and slots per actor. */
package com.cobblemon.mod.common.battles;

public record BattleType(int pokemonPerSide, int slotsPerActor) {
    public int getPokemonPerSide() {
        return pokemonPerSide;
    }

    public int getSlotsPerActor() {
        return slotsPerActor;
    }
}
