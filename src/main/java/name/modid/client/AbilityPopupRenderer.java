package name.modid.client;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;

/**
 * HUD popup announcing an ability that activated ("Pikachu's Static"), shown for a few seconds
 * near the top middle of the screen.
 */
public class AbilityPopupRenderer {

    private static final long DURATION_MS = 3000;
    private static final int POPUP_Y = 18;
    private static final int PADDING = 4;
    private static final int BACKGROUND_COLOR = 0xAA000000;
    private static final int TEXT_COLOR = 0xFFFFD700;

    private static volatile String text;
    private static volatile long shownAt;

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

        CobblemonBattleInfoClient.LOGGER.debug("AbilityPopupRenderer initialized");
    }

    /**
     * Shows the popup for a Pokémon's ability, replacing the one shown.
     *
     * @param pokemon the Pokémon's species id (shown as the species' name) or name
     * @param ability the ability's name
     */
    public static void showAbilityPopup(String pokemon, String ability) {
        text = Language.getInstance().getOrDefault("cobblemon.species." + pokemon + ".name", pokemon) + "'s " + ability;
        shownAt = System.currentTimeMillis();
    }

    private static void render(GuiGraphics gui) {
        String shown = text;
        if (shown == null || System.currentTimeMillis() - shownAt > DURATION_MS) return;

        Minecraft mc = Minecraft.getInstance();
        int width = mc.font.width(shown);
        int x = (mc.getWindow().getGuiScaledWidth() - width) / 2;
        gui.fill(x - PADDING, POPUP_Y - PADDING, x + width + PADDING, POPUP_Y + mc.font.lineHeight + PADDING,
                BACKGROUND_COLOR);
        gui.drawString(mc.font, shown, x, POPUP_Y, TEXT_COLOR);
    }
}
