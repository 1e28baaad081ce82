/* Stand-in for a Pokémon's learned move with its current PP. */
package com.cobblemon.mod.common.api.moves;

public class Move {
    private final MoveTemplate template;
    private int currentPp;

    public Move(MoveTemplate template, int currentPp) {
        this.template = template;
        this.currentPp = currentPp;
    }

    public MoveTemplate getTemplate() {
        return template;
    }

    public String getName() {
        return template.getName();
    }

    public int getCurrentPp() {
        return currentPp;
    }

    /**
     * Base PP only; Cobblemon also adds raised PP stages.
     */
    public int getMaxPp() {
        return template.getPp();
    }
}
