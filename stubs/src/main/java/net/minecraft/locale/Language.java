/* Stand-in for Minecraft's language table: every assets/<namespace>/lang/en_us.json on the class path. */
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Loads on the first getInstance every en_us.json under assets on the class path, from directories
 * or jars, skipping unreadable files. A key in several files keeps the last one read. Minecraft's
 * table follows the selected language and resource packs instead.
 */
public class Language {
    private static Language instance;

    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load();
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    private void load() {
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.map(d -> d.resolve("lang/en_us.json")).filter(Files::exists).forEach(p -> {
                            try (InputStream in = Files.newInputStream(p)) {
                                read(in);
                            } catch (Exception ignored) {
                            }
                        });
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    try (JarFile file = jar.getJarFile()) {
                        file.stream().filter(e -> e.getName().matches("assets/[^/]+/lang/en_us\\.json")).forEach(e -> {
                            try (InputStream in = file.getInputStream(e)) {
                                read(in);
                            } catch (Exception ignored) {
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the language table", e);
        }
    }

    private void read(InputStream in) {
        Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
        table.putAll(entries);
    }
}
