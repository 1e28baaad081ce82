/*
 * Stand-in for FML's mod loading: reads META-INF/neoforge.mods.toml, starts Mixin weaving with the config it names,
 * constructs the @Mod class with the mod bus and registers the @EventBusSubscriber classes for the chosen side.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import standin.mixin.MixinAgent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The mods this host game runs besides the loaded one: Cobblemon (its stand-in in stubs/). */
    private static final List<String> HOST_MODS = List.of("cobblemon");

    /** What the loader found of the mod. */
    public record ModInfo(String modId, String mixinConfig, URL root) { }

    private ModLoader() {
    }

    /** Reads the mod's metadata and starts weaving its mixins (before any target class loads). */
    public static ModInfo prepare() {
        URL toml = ModLoader.class.getClassLoader().getResource(MODS_TOML);
        if (toml == null) {
            throw new IllegalStateException(MODS_TOML + " is not on the class path");
        }
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Only the first [[mods]] entry and the first [[mixins]] entry are read, found by a
        // pattern rather than a TOML parser, so a key must come before any bracket in its section;
        // NeoForge reads every entry of both lists.
        String modId = value(text, "\\[\\[mods]]", "modId");
        String mixinConfig = value(text, "\\[\\[mixins]]", "config");
        if (mixinConfig != null) {
            MixinAgent.install(mixinConfig);
        }
        String url = toml.toString();
        try {
            return new ModInfo(modId, mixinConfig, new URL(url.substring(0, url.length() - MODS_TOML.length())));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(String toml, String section, String key) {
        Matcher m = Pattern.compile(section + "[^\\[]*?\\b" + key + "\\s*=\\s*\"([^\"]*)\"", Pattern.DOTALL).matcher(toml);
        return m.find() ? m.group(1) : null;
    }

    /** Constructs the mod on the given side and registers its bus subscribers; returns the mod instance. */
    public static Object load(ModInfo info, Dist dist, IEventBus modBus, IEventBus gameBus) throws Exception {
        ModList.get().mods.add(info.modId());
        ModList.get().mods.addAll(HOST_MODS);
        Object mod = null;
        for (Scanned scanned : scan(info.root())) {
            if (scanned.modId != null && scanned.modId.equals(info.modId())) {
                // Only a constructor taking exactly one IEventBus is tried; FML also accepts @Mod
                // constructors that take the mod container or the Dist, which here fail with
                // NoSuchMethodException.
                mod = Class.forName(scanned.className).getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        if (mod == null) {
            throw new IllegalStateException("No @Mod(\"" + info.modId() + "\") class found");
        }
        for (Scanned scanned : scan(info.root())) {
            if (scanned.subscriber && scanned.dists.contains(dist.name())) {
                (scanned.modBus ? modBus : gameBus).register(Class.forName(scanned.className));
            }
        }
        return mod;
    }

    private static final class Scanned {
        String className;
        String modId;
        boolean subscriber;
        boolean modBus;
        List<String> dists = new ArrayList<>(List.of("CLIENT", "DEDICATED_SERVER"));
    }

    /** Reads the annotations of every class under the mod's root without loading the classes. */
    private static List<Scanned> scan(URL root) throws Exception {
        List<Scanned> found = new ArrayList<>();
        if ("file".equals(root.getProtocol())) {
            Path dir = Path.of(root.toURI());
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    read(Files.readAllBytes(p), found);
                }
            }
        } else if (root.openConnection() instanceof JarURLConnection jar) {
            try (JarFile file = jar.getJarFile()) {
                for (var entry : (Iterable<java.util.jar.JarEntry>) file.stream()::iterator) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = file.getInputStream(entry)) {
                            read(in.readAllBytes(), found);
                        }
                    }
                }
            }
        }
        return found;
    }

    private static void read(byte[] bytes, List<Scanned> found) {
        Scanned s = new Scanned();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                s.className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if ("Lnet/neoforged/fml/common/Mod;".equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visit(String name, Object value) { s.modId = (String) value; }
                    };
                }
                if ("Lnet/neoforged/fml/common/EventBusSubscriber;".equals(descriptor)) {
                    s.subscriber = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String name, String desc, String value) {
                            if ("bus".equals(name)) {
                                s.modBus = "MOD".equals(value);
                            }
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            if (!"value".equals(name)) {
                                return null;
                            }
                            s.dists.clear();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override public void visitEnum(String n, String desc, String value) { s.dists.add(value); }
                            };
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
        if (s.modId != null || s.subscriber) {
            found.add(s);
        }
    }
}
