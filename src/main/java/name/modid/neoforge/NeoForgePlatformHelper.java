/*
 * Answers whether a mod is loaded on NeoForge by looking up its id in the loader's ModList.
 */
package name.modid.neoforge;

import name.modid.platform.PlatformHelper;

import net.neoforged.fml.ModList;

public class NeoForgePlatformHelper implements PlatformHelper {

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
