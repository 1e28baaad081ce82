/*
 * Replaces the Iterable argument of the battle message queue's add method before its body runs.
 * When coloring is enabled, every incoming line is flattened to plain text and joined into one
 * string. That string is colourised by BattleMessageColorizer and rewrapped to 140 pixels with the
 * client font, and the new list is handed to the queue. The original argument passes through
 * unchanged when coloring is disabled, when the joined text is empty, or on any error.
 */
package name.modid.mixin.client;

import java.util.ArrayList;
import java.util.List;

import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleMessageColorizer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.battle.ClientBattleMessageQueue", remap = false)
public class BattleMessagePaneMixin {

    // width of the GUI used to wrap text
    private static final int MAX_MESSAGE_WIDTH = 140;

    /**
     * argsOnly with ordinal 0 targets the first Iterable parameter; require = 0 lets loading
     * continue if the target method is absent.
     */
    @ModifyVariable(method = "add(Ljava/lang/Iterable;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false, require = 0)
    private Iterable<FormattedCharSequence> colorizeMessages(Iterable<FormattedCharSequence> original) {
        if (!BattleExtrasConfig.isBattleLogColoringEnabled()) {
            return original;
        }

        try {
            Minecraft mc = Minecraft.getInstance();
            // The player name is refreshed on every call before colorizing; with no player
            // present, the colorizer keeps whatever it held before.
            if (mc.player != null) {
                BattleMessageColorizer.setPlayerName(mc.player.getName().getString());
            }

            // Extract and concatenate all text from formatted sequences
            StringBuilder fullText = new StringBuilder();
            List<FormattedCharSequence> originalList = new ArrayList<>();

            for (FormattedCharSequence fcs : original) {
                originalList.add(fcs);
                // Convert FormattedCharSequence to plain string
                StringBuilder sb = new StringBuilder();
                // Only code points are kept and styles are dropped, so any existing formatting is
                // replaced by the colorizer's.
                fcs.accept((index, style, codepoint) -> {
                    sb.appendCodePoint(codepoint);
                    return true;
                });
                String lineText = sb.toString().trim();
                // Separate non-empty lines with a space
                if (fullText.length() > 0 && lineText.length() > 0) {
                    fullText.append(" ");
                }
                fullText.append(lineText);
            }

            String text = fullText.toString().trim();
            if (text.isEmpty()) return original;

            // Get font from Minecraft instance
            Font font = mc.font;

            // Wrap text to fit GUI width
            return wrapTextByWords(text, MAX_MESSAGE_WIDTH, font);
        } catch (Throwable t) {
            // On any error return original lines
            return original;
        }
    }

    private List<FormattedCharSequence> wrapTextByWords(String text, int maxWidth, Font font) {
        Component fullColoredComponent = BattleMessageColorizer.colorizeLineByParts(text);
        // The whole message is colourised as one component, then split into lines of at most
        // maxWidth pixels.
        return font.split(fullColoredComponent, maxWidth);
    }
}
