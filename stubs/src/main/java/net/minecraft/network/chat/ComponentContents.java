/* Stand-in for Minecraft's component contents: the own text of a component. */
package net.minecraft.network.chat;

public interface ComponentContents {
    String getText();
}
