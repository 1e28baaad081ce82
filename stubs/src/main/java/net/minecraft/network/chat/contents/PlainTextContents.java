/* Stand-in for Minecraft's literal text contents. */
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public String getText() {
        return text;
    }
}
