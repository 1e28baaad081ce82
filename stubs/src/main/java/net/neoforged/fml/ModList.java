/* Stand-in for FML's mod list: the mod ids the loader loaded. */
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    /** Mod ids present in this game; the loader adds them. */
    public final Set<String> mods = new CopyOnWriteArraySet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }
}
