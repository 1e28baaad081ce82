package name.modid;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import standin.ModLoader;

/**
 * Starts Mixin weaving before any test class loads a mixin target.
 */
public class WeavingSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        // The session opens before any test class loads, so mixin targets are woven on first load.
        ModLoader.prepare();
    }
}
