/* Stand-in for Cobblemon's move template: id, type, display name and max PP. */
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.network.chat.Component;

public class MoveTemplate {
    private final String name;
    private final ElementalType elementalType;
    private final int pp;

    public MoveTemplate(String name, ElementalType elementalType, int pp) {
        this.name = name;
        this.elementalType = elementalType;
        this.pp = pp;
    }

    /** Move id, e.g. {@code thunderbolt}. */
    public String getName() {
        return name;
    }

    public ElementalType getElementalType() {
        return elementalType;
    }

    public Component getDisplayName() {
        return Component.translatable("cobblemon.move." + name);
    }

    public int getPp() {
        return pp;
    }
}
