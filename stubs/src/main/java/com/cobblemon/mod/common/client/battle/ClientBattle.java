/* Stand-in for Cobblemon's client-side battle: two sides, the pending request, the format and the message queue. */
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.battles.BattleFormat;

public class ClientBattle {
    private final UUID battleId;
    private final BattleFormat battleFormat;
    private final ClientBattleSide side1;
    private final ClientBattleSide side2;
    private final ClientBattleMessageQueue messages = new ClientBattleMessageQueue();
    /** Requests the server sent that the player has not answered yet. */
    public final List<SingleActionRequest> pendingActionRequests = new ArrayList<>();
    /** True while the battle GUI is minimised. */
    public boolean minimised;

    public ClientBattle(UUID battleId, BattleFormat battleFormat, ClientBattleSide side1, ClientBattleSide side2) {
        this.battleId = battleId;
        this.battleFormat = battleFormat;
        this.side1 = side1;
        this.side2 = side2;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleFormat getBattleFormat() {
        return battleFormat;
    }

    public ClientBattleSide getSide1() {
        return side1;
    }

    public ClientBattleSide getSide2() {
        return side2;
    }

    public ClientBattleMessageQueue getMessages() {
        return messages;
    }

    public SingleActionRequest getFirstUnansweredRequest() {
        return pendingActionRequests.isEmpty() ? null : pendingActionRequests.get(0);
    }
}
