/* Stand-in for Cobblemon's client handler of transform packets (the visual change itself is not rendered here). */
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import net.minecraft.client.Minecraft;

public class BattleTransformPokemonHandler {
    /**
     * Does nothing in this stub, unlike Cobblemon's handler.
     */
    public void handle(BattleTransformPokemonPacket packet, Minecraft client) {
    }
}
