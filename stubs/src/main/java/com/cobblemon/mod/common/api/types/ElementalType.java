/* Stand-in for Cobblemon's elemental (Pokémon) type. */
package com.cobblemon.mod.common.api.types;

public class ElementalType {
    private final String name;
    private final int textureXMultiplier;

    public ElementalType(String name, int textureXMultiplier) {
        this.name = name;
        this.textureXMultiplier = textureXMultiplier;
    }

    /** Lower-case type name, e.g. {@code fire}. */
    public String getName() {
        return name;
    }

    /** Column of this type in {@code cobblemon:textures/gui/types.png}. */
    public int getTextureXMultiplier() {
        return textureXMultiplier;
    }

    @Override
    public String toString() {
        return name;
    }
}
