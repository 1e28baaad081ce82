/* Stand-in for Cobblemon's stat keys. */
package com.cobblemon.mod.common.api.pokemon.stats;

public enum Stats {
    /**
     * Unlike Cobblemon's Stats, which also has EVASION and ACCURACY, this stub has only these six.
     */
    HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED
}
