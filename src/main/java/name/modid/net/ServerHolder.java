package name.modid.net;

import net.minecraft.server.MinecraftServer;

/**
 * Holds the running server, set when it starts and cleared when it stops.
 */
public class ServerHolder {

    public static MinecraftServer CURRENT_SERVER = null;
}
