package name.modid.client;

/**
 * Keeps the battle GUI's current opacity so the mod's overlays fade with it.
 */
public class BattleOpacityHelper {

    /** The opacity the battle GUI last set, 0 to 1. */
    private static volatile float currentOpacity = 1.0f;

    /**
     * Records the opacity the battle GUI uses (called after its {@code setOpacity}).
     */
    public static void setCurrentOpacity(float opacity) {
        currentOpacity = Math.max(0.0f, Math.min(1.0f, opacity));
    }

    /**
     * The battle GUI's current opacity, 0 to 1.
     */
    public static float getBattleOpacity() {
        return currentOpacity;
    }

    /**
     * Scales the alpha byte of an ARGB colour by the opacity.
     */
    public static int applyOpacity(int argb, float opacity) {
        int alpha = (argb >>> 24) & 0xFF;
        return ((int) (alpha * opacity) << 24) | (argb & 0x00FFFFFF);
    }
}
