/*
 * Looks up each platform service once, when this class is initialized, through Java's
 * ServiceLoader with this class's class loader; if no implementation is listed, initializing
 * Services fails.
 */
package name.modid.platform;

import java.util.ServiceLoader;

/**
 * The platform services, found through {@code META-INF/services}.
 */
public class Services {

    public static final PlatformHelper PLATFORM = load(PlatformHelper.class);
    public static final EventHelper EVENTS = load(EventHelper.class);
    public static final NetworkHelper NETWORK = load(NetworkHelper.class);

    private static <T> T load(Class<T> type) {
        // findFirst takes only the first listed provider, so any further ones are ignored.
        return ServiceLoader.load(type, Services.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName()));
    }
}
