/* Stand-in for Minecraft's GUI drawing context: records every draw (pose applied) so a run can print it and a test read it. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws nothing: each call is appended to draws with the pose and colour tint applied, where
 * Minecraft's GuiGraphics renders to the screen.
 */
public class GuiGraphics {

    /** One recorded draw: kind {@code text}, {@code fill}, {@code gradient} or {@code blit}, in GUI coordinates. */
    public record Draw(String kind, String text, int x, int y, int x2, int y2, int color, float[] tint) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> String.format("text \"%s\" at %d,%d colour %08X", text, x, y, color);
                case "blit" -> String.format("blit %s at %d,%d size %dx%d", text, x, y, x2 - x, y2 - y);
                default -> String.format("%s %d,%d..%d,%d colour %08X", kind, x, y, x2, y2, color);
            };
        }
    }

    public final List<Draw> draws = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private float[] tint = {1, 1, 1, 1};

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    public void setColor(float r, float g, float b, float a) {
        tint = new float[] {r, g, b, a};
    }

    private void record(String kind, String text, float x, float y, float x2, float y2, int color) {
        draws.add(new Draw(kind, text, pose.x(x), pose.y(y), pose.x(x2), pose.y(y2), color, tint.clone()));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, x1, y1, x2, y2, color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        // Only the start colour is kept, and colorTo is ignored, while Minecraft fills a vertical
        // gradient between the two.
        record("gradient", null, x1, y1, x2, y2, colorFrom);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * The shadow flag is ignored, while Minecraft draws a darker offset copy when it is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", text, x, y, x + font.width(text), y + font.lineHeight, color);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        StringBuilder plain = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            return true;
        });
        return drawString(font, plain.toString(), x, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // The texture coordinates and texture size are ignored, so only the texture and its
        // placement are recorded.
        record("blit", texture.toString(), x, y, x + width, y + height, 0xFFFFFFFF);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        record("blit", texture.toString(), x, y, x + width, y + height, 0xFFFFFFFF);
    }

    /** The text of every recorded text draw, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) {
            if ("text".equals(d.kind())) {
                out.add(d.text());
            }
        }
        return out;
    }
}
