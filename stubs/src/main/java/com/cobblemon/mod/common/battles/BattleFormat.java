/* Stand-in for Cobblemon's battle format. */
package com.cobblemon.mod.common.battles;

/**
 * Cobblemon's also carries generation and rules.
 */
public record BattleFormat(BattleType battleType) {
    public static final BattleFormat SINGLES = new BattleFormat(new BattleType(1, 1));
    public static final BattleFormat DOUBLES = new BattleFormat(new BattleType(2, 2));

    public BattleType getBattleType() {
        return battleType;
    }
}
