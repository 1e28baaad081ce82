/*
 * Stand-in for FML's class transformation: starts Mixin with the mod's config and passes every class that loads
 * afterwards through the Mixin transformer, from a Java agent installed in this JVM.
 */
package standin.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {

    /** The classes the mod's mixins target: they must load after the agent, or they are not woven. */
    private static final List<String> TARGETS = List.of(
            "net.minecraft.client.MouseHandler",
            "net.minecraft.client.gui.screens.Screen",
            "com.cobblemon.mod.common.client.net.battle.BattleMessageHandler",
            "com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler",
            "com.cobblemon.mod.common.client.battle.ClientBattleMessageQueue",
            "com.cobblemon.mod.common.client.gui.battle.BattleGUI",
            "com.cobblemon.mod.common.client.gui.battle.BattleOverlay",
            "com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile",
            "com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane");

    /** Exceptions thrown inside the transformer, which the JVM would drop silently. */
    public static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();

    private static IMixinTransformer transformer;

    private MixinAgent() {
    }

    /** Starts Mixin with the given config and installs the weaving agent, once per JVM. */
    public static synchronized void install(String mixinConfig) {
        if (transformer != null) {
            return;
        }
        Instrumentation instrumentation = ByteBuddyAgent.install();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (TARGETS.contains(loaded.getName())) {
                throw new IllegalStateException(loaded.getName() + " loaded before the Mixin agent: it cannot be woven");
            }
        }
        MixinBootstrap.init();
        Mixins.addConfiguration(mixinConfig);
        StandInMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        transformer = StandInMixinService.transformerFactory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || redefined != null || !isWeavable(className)) {
                    return null;
                }
                try {
                    byte[] out = transformer.transformClassBytes(className.replace('/', '.'), className.replace('/', '.'), bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    ERRORS.add(t);
                    System.err.println("[MixinAgent] failed to transform " + className + ": " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean isWeavable(String internalName) {
        return internalName.startsWith("net/minecraft/") || internalName.startsWith("com/cobblemon/")
                || internalName.startsWith("com/mojang/") || internalName.startsWith("name/modid/");
    }
}
