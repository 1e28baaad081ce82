package name.modid.client;

/**
 * Marks the cached critical-hit chances of the battle's Pokémon stale, for instance after a
 * Mega Evolution changed a Pokémon. Nothing reads the cache yet, so only the flag is kept.
 */
public class CritChanceCache {

    private static volatile boolean clearPending;

    /**
     * Marks the cached crit chances stale; they are to be recomputed before their next use.
     */
    public static void markForClearing() {
        clearPending = true;
    }
}
