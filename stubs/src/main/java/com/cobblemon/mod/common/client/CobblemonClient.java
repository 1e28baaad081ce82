/* Stand-in for Cobblemon's client singleton: holds the battle the client is in. */
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;

public class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private static ClientBattle battle;

    /** The battle this client is in, or null. */
    public ClientBattle getBattle() {
        return battle;
    }

    /** Set by the battle start and end packets (the host). */
    public void setBattle(ClientBattle newBattle) {
        battle = newBattle;
    }
}
