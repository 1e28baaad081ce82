/* Stand-in for Cobblemon's battle actor kinds. */
package com.cobblemon.mod.common.battles;

public enum ActorType {
    PLAYER, WILD, NPC
}
