/* Stand-in for Cobblemon's main object: its Pokémon storage. */
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

public class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    private static final PokemonStoreManager STORAGE = new PokemonStoreManager();

    public static PokemonStoreManager getStorage() {
        return STORAGE;
    }
}
