package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;

import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleMessageColorizer;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * HUD battle log shown during a battle at the bottom right of the screen, in place of Cobblemon's
 * BattleMessagePane: the entries of {@link BattleLogManager} under their turn, newest last, scrollable with the
 * mouse wheel.
 */
public class EnhancedBattleLogWidget {

    private static final int WIDTH = 150;
    private static final int VISIBLE_LINES = 8;
    private static final int PADDING = 3;
    private static final int MARGIN = 8;
    private static final int TEXT_WIDTH = WIDTH - 2 * PADDING;
    private static final float SCALE = 1.0f;
    private static final int BACKGROUND_COLOR = 0x90000000;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /** Lines scrolled up from the newest line (0 = at the bottom). */
    private static volatile int scrollOffset;
    /** The largest scroll offset of the last frame drawn. */
    private static volatile int maxScroll;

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

        CobblemonBattleInfoClient.LOGGER.debug("EnhancedBattleLogWidget initialized");
    }

    /**
     * Scrolls back to the newest line.
     */
    public static void clear() {
        scrollOffset = 0;
        maxScroll = 0;
    }

    /**
     * Scrolls the log when the pointer, in window pixels, is over it.
     *
     * @return true when a battle is on and the pointer is over the log (the scroll is consumed)
     */
    public static boolean onScroll(double xpos, double ypos, double amount) {
        Minecraft mc = Minecraft.getInstance();
        double scale = (double) mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
        return onScrollScreen(xpos * scale, ypos * scale, amount);
    }

    /**
     * Scrolls the log when the pointer, in GUI coordinates, is over it.
     *
     * @return true when a battle is on and the pointer is over the log (the scroll is consumed)
     */
    public static boolean onScrollScreen(double mouseX, double mouseY, double amount) {
        if (CobblemonClient.INSTANCE.getBattle() == null) return false;

        Minecraft mc = Minecraft.getInstance();
        int x = left(mc);
        int y = top(mc);
        if (mouseX < x || mouseX >= x + WIDTH || mouseY < y || mouseY >= y + height(mc.font)) return false;

        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + (int) Math.signum(amount)));
        return true;
    }

    private static void render(GuiGraphics gui) {
        if (CobblemonClient.INSTANCE.getBattle() == null) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        List<String> lines = new ArrayList<>();
        int turn = 0;
        for (BattleLogEntry entry : BattleLogManager.getEntries()) {
            if (entry.getTurn() != turn) {
                turn = entry.getTurn();
                lines.add("─── Turn " + turn + " ───");
            }
            lines.addAll(linesOf(entry, font));
        }

        maxScroll = Math.max(0, lines.size() - VISIBLE_LINES);
        int offset = Math.min(scrollOffset, maxScroll);
        int first = Math.max(0, lines.size() - VISIBLE_LINES - offset);
        int last = Math.min(lines.size(), first + VISIBLE_LINES);

        int x = left(mc);
        int y = top(mc);
        gui.fill(x, y, x + WIDTH, y + height(font), BACKGROUND_COLOR);
        for (int i = first; i < last; i++) {
            Component line = BattleMessageColorizer.colorizeLineByParts(lines.get(i));
            gui.drawString(font, line != null ? line : Component.literal(lines.get(i)),
                    x + PADDING, y + PADDING + (i - first) * font.lineHeight, TEXT_COLOR);
        }
    }

    /** The entry's message wrapped to the log's width, split once and kept in the entry's line cache. */
    private static List<String> linesOf(BattleLogEntry entry, Font font) {
        if (!entry.isCacheValid(TEXT_WIDTH, SCALE)) {
            List<String> plain = new ArrayList<>();
            for (FormattedCharSequence line : font.split(entry.getMessage(), TEXT_WIDTH)) {
                StringBuilder text = new StringBuilder();
                line.accept((index, style, codePoint) -> {
                    text.appendCodePoint(codePoint);
                    return true;
                });
                plain.add(text.toString().trim());
            }
            entry.setCachedLines(plain, TEXT_WIDTH, SCALE);
        }
        return entry.getCachedLines();
    }

    private static int height(Font font) {
        return VISIBLE_LINES * font.lineHeight + 2 * PADDING;
    }

    private static int left(Minecraft mc) {
        return mc.getWindow().getGuiScaledWidth() - WIDTH - MARGIN;
    }

    private static int top(Minecraft mc) {
        return mc.getWindow().getGuiScaledHeight() - height(mc.font) - MARGIN;
    }
}
