package name.modid.platform;

public interface PlatformHelper {

    /**
     * Whether the mod with this id is loaded.
     */
    boolean isModLoaded(String modId);
}
