/* Stand-in for Cobblemon's transform packet: a battler (by position id) takes another form. */
package com.cobblemon.mod.common.net.messages.client.battle;

public class BattleTransformPokemonPacket {
    private final String pnx;

    public BattleTransformPokemonPacket(String pnx) {
        this.pnx = pnx;
    }

    /** Showdown position id, e.g. {@code p2a}. */
    public String getPnx() {
        return pnx;
    }
}
