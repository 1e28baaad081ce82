package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * HUD counter showing the current battle turn ("Turn 3") at the top of the screen.
 */
public class TurnCounterRenderer {

    private static final int COUNTER_Y = 4;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private static volatile int turn;

    /**
     * Registers the render callback with the platform.
     */
    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable t) {
                // Silent failure for HUD rendering
            }
        });

        CobblemonBattleInfoClient.LOGGER.debug("TurnCounterRenderer initialized");
    }

    /**
     * Sets the turn shown.
     */
    public static void setTurn(int newTurn) {
        turn = newTurn;
    }

    /**
     * Hides the counter until the next turn starts.
     */
    public static void reset() {
        turn = 0;
    }

    private static void render(GuiGraphics gui) {
        int shown = turn;
        if (shown <= 0 || CobblemonClient.INSTANCE.getBattle() == null) return;

        Minecraft mc = Minecraft.getInstance();
        String text = "Turn " + shown;
        int x = (mc.getWindow().getGuiScaledWidth() - mc.font.width(text)) / 2;
        gui.drawString(mc.font, text, x, COUNTER_Y, TEXT_COLOR);
    }
}
