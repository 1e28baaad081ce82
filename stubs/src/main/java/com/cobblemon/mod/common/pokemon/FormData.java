/* Stand-in for a species form: its types. */
package com.cobblemon.mod.common.pokemon;

import java.util.List;

import com.cobblemon.mod.common.api.types.ElementalType;

public class FormData {
    private final List<ElementalType> types;

    public FormData(List<ElementalType> types) {
        this.types = types;
    }

    public Iterable<ElementalType> getTypes() {
        return types;
    }
}
