/*
 * The stand-in host's entry point (the README's start): starts Mixin weaving before any class the mod's mixins
 * target can load, then runs the host's example game.
 */
package standin;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.prepare();
        Host.example(args);
    }
}
