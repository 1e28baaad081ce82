/* Stand-in for Minecraft's server-side player. */
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    /**
     * Takes no level or game profile, unlike Minecraft's constructor.
     */
    public ServerPlayer(MinecraftServer server, String name, UUID uuid, int permissionLevel) {
        super(name, uuid, permissionLevel);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
