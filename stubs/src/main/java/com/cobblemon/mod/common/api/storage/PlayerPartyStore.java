/* Stand-in for a player's party. */
package com.cobblemon.mod.common.api.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class PlayerPartyStore implements Iterable<Pokemon> {
    private final List<Pokemon> slots = new ArrayList<>();

    /**
     * Unbounded here; Cobblemon's party holds at most six.
     */
    public void add(Pokemon pokemon) {
        slots.add(pokemon);
    }

    public void clear() {
        slots.clear();
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return slots.iterator();
    }
}
