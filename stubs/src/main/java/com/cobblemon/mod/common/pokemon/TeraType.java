/* Stand-in for a Pokémon's Tera type. */
package com.cobblemon.mod.common.pokemon;

public record TeraType(String id) {
    public String showdownId() {
        return id;
    }
}
