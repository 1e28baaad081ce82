/* Stand-in for Minecraft's server: its directory and its online players. */
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;

/**
 * Concrete here, unlike Minecraft's abstract server class.
 */
public class MinecraftServer {
    private final Path serverDirectory;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
