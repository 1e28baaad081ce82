package name.modid.client;

import net.minecraft.client.Minecraft;

/**
 * Holds client-side cache of server configuration options.
 */
public class ServerConfigHolder {

    // Cached server config values
    private static boolean hideOpponentPokeballTypes = false;

    // Track if we've received config from server
    private static boolean isOnServer = false;

    // Server permission level
    // 0 = no permissions, 1 = bypass spawn protection, 2 = moderator, 3 = admin, 4 = owner
    private static int playerPermissionLevel = 0;

    /**
     * Called when client receives config from server.
     */
    public static void updateFromServer(boolean hideOpponentPokeballTypes) {
        ServerConfigHolder.hideOpponentPokeballTypes = hideOpponentPokeballTypes;
        // isOnServer is only set here and only cleared by reset(), so it means "a config arrived
        // since the last reset", not "currently connected".
        isOnServer = true;
    }

    /**
     * Called to update permission level.
     */
    public static void updatePermissionLevel(int level) {
        playerPermissionLevel = level;
    }

    /**
     * Get whether opponent pokeball types should be hidden.
     */
    public static boolean hideOpponentPokeballTypes() {
        return hideOpponentPokeballTypes;
    }

    /**
     * Check if config has been received from a server.
     */
    public static boolean isOnServer() {
        return isOnServer;
    }

    /**
     * Check if the player has permission to edit server config.
     * In singleplayer: always true
     * On server: based on permission level (level 3+ required)
     */
    public static boolean canEditServerConfig() {
        // The order matters: the singleplayer check comes first, so the permission level is never
        // consulted when an integrated server is running.
        Minecraft mc = Minecraft.getInstance();

        // Singleplayer - always allow
        if (mc.hasSingleplayerServer()) {
            return true;
        }

        // On server - check permission level
        if (mc.player != null) {
            // Level 3 is the admin tier on the scale above, so a level 2 moderator is refused.
            return mc.player.hasPermissions(3);
        }

        // No integrated server and no player, e.g. before a world is joined, grants no edit
        // rights.
        return false;
    }

    /**
     * Reset config when disconnecting from server.
     */
    public static void reset() {
        // Restores the same defaults as the field initialisers, so a later server starts from a
        // clean state.
        hideOpponentPokeballTypes = false;
        isOnServer = false;
        playerPermissionLevel = 0;
    }
}
