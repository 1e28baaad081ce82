/* Stand-in for Cobblemon's client-to-server packet answering a battle request; sending it records it, as the network would carry it. */
package com.cobblemon.mod.common.net.messages.server.battle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BattleSelectActionsPacket {
    /** Every packet sent to the server, in order. */
    public static final List<BattleSelectActionsPacket> SENT = new CopyOnWriteArrayList<>();

    private final UUID battleId;
    private final List<?> showdownActionResponses;

    public BattleSelectActionsPacket(UUID battleId, List<?> showdownActionResponses) {
        this.battleId = battleId;
        this.showdownActionResponses = List.copyOf(showdownActionResponses);
    }

    public UUID getBattleId() {
        return battleId;
    }

    public List<?> getShowdownActionResponses() {
        return showdownActionResponses;
    }

    public void sendToServer() {
        // Only adds the packet to SENT, unlike Cobblemon, which sends it to the server.
        SENT.add(this);
    }

    @Override
    public String toString() {
        return "BattleSelectActionsPacket(battle " + battleId + ", " + showdownActionResponses + ")";
    }
}
