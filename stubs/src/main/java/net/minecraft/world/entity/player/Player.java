/* Stand-in for Minecraft's player entity: a name, a UUID and an operator permission level. */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private final String name;
    private final UUID uuid;
    /** Operator level, 0 to 4, set by the host. */
    public int permissionLevel;

    protected Player(String name, UUID uuid, int permissionLevel) {
        this.name = name;
        this.uuid = uuid;
        this.permissionLevel = permissionLevel;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
