/*
 * Rewraps battle log lines just before Cobblemon's client message queue appends them: the hook
 * replaces the collection passed to List.addAll inside add(Iterable). fixWordWrapping joins the
 * already wrapped lines back into one string and has BattleMessageColorizer colour it.
 * wrapTextByWords then splits that text at spaces into lines of at most 140 pixels and colours
 * each line again. The queue class is named by string and the injection uses require = 0, so the
 * mixin still applies when that class or call is absent.
 */
package name.modid.mixin.client;

import java.util.ArrayList;
import java.util.Collection;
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
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.battle.ClientBattleMessageQueue", remap = false)
public class BattleMessageQueueMixin {
    
    @ModifyArg(
        method = "add(Ljava/lang/Iterable;)V",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/List;addAll(Ljava/util/Collection;)Z",
            remap = false
        ),
        index = 0,
        require = 0,
        remap = false
    )
    private Collection<?> fixWordWrapping(Collection<?> messages) {
        // If joining, colouring or wrapping throws any Throwable, the untouched input is returned,
        // so the queue still receives Cobblemon's own lines.
        try {
            // If coloring disabled, return original
            if (!BattleExtrasConfig.isBattleLogColoringEnabled()) {
                return messages;
            }

            if (messages == null || messages.isEmpty()) {
                return messages;
            }

            // STEP 1: Extract full text from char sequences
            StringBuilder fullText = new StringBuilder();
            // Elements that are not FormattedCharSequence are skipped. Only code points are
            // copied, so all original styling is dropped here and rebuilt by the colorizer.
            for (Object obj : messages) {
                if (obj instanceof FormattedCharSequence fcs) {
                    StringBuilder sb = new StringBuilder();
                    fcs.accept((index, style, codepoint) -> {
                        sb.appendCodePoint(codepoint);
                        return true;
                    });
                    String lineText = sb.toString();

                    // A break between two non-whitespace characters is treated as a word split
                    // across lines and joined without a space: "Pikachu us" followed by "ed
                    // Thunder" gives "Pikachu used Thunder". Otherwise the trimmed piece is
                    // appended after one space, which is added only if the text does not already
                    // end in a space.
                    if (fullText.length() > 0 && !Character.isWhitespace(fullText.charAt(fullText.length() - 1)) &&
                            lineText.length() > 0 && !Character.isWhitespace(lineText.charAt(0))) {
                        fullText.append(lineText);
                    } else {
                        if (fullText.length() > 0 && !fullText.toString().endsWith(" ")) {
                            fullText.append(" ");
                        }
                        fullText.append(lineText.trim());
                    }
                }
            }

            String text = fullText.toString().trim();

            if (text.isEmpty()) {
                return messages;
            }

            // STEP 2: Get Minecraft instance
            Minecraft mc = Minecraft.getInstance();
            
            // Ensure player name is set in colorizer
            if (mc.player != null) {
                // The player name is refreshed before every colouring call; when there is no
                // player it is not touched here.
                BattleMessageColorizer.setPlayerName(mc.player.getName().getString());
            }
            
            Component colorized = BattleMessageColorizer.colorizeLineByParts(text);
            
            // A null result returns an empty list, so addAll adds nothing and the message is left
            // out of the queue.
            if (colorized == null) {
                return new ArrayList<>();
            }
            
            // STEP 3: Proper wrapping at word boundaries (140 pixels wide)
            return wrapTextByWords(colorized, 140, mc.font);

        } catch (Throwable t) {
            return messages;
        }
    }
    
    /**
     * Wraps text at word boundaries, preserving colors
     */
    private List<FormattedCharSequence> wrapTextByWords(Component text, int maxWidth, Font font) {
        List<FormattedCharSequence> result = new ArrayList<>();
        
        // Get the plain text to split into words
        String plainText = text.getString();
        // Only the plain string of the coloured component is used here. Splitting on single spaces
        // yields empty words for repeated spaces, and re-joining them keeps that spacing.
        String[] words = plainText.split(" ");
        
        StringBuilder currentLine = new StringBuilder();
        
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            
            // Check if adding this word would exceed width
            String testLine = currentLine.length() > 0 ? currentLine + " " + word : word;
            
            // Greedy fill: a line is flushed only when adding the next word would pass maxWidth
            // and the line already has content. A single word wider than 140 pixels therefore
            // still gets its own line, which overflows. Example: if "Pikachu used" fits but
            // "Pikachu used Thunderbolt" does not, "Pikachu used" is emitted and "Thunderbolt"
            // starts the next line.
            if (font.width(testLine) > maxWidth && currentLine.length() > 0) {
                // Current line is full, colorize it and add to result
                Component lineComponent = BattleMessageColorizer.colorizeLineByParts(currentLine.toString());
                if (lineComponent != null) {
                    result.add(lineComponent.getVisualOrderText());
                }
                
                // Start new line with current word
                currentLine = new StringBuilder(word);
            } else {
                // Word fits on current line
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            }
        }
        
        // Don't forget the last line
        if (currentLine.length() > 0) {
            // The words still held after the loop have not been flushed, so they are emitted here
            // as the last line.
            Component lineComponent = BattleMessageColorizer.colorizeLineByParts(currentLine.toString());
            if (lineComponent != null) {
                result.add(lineComponent.getVisualOrderText());
            }
        }
        
        return result;
    }
}
