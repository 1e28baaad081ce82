/* Stand-in for Minecraft's game options: the key mappings and the hidden-HUD flag. */
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward");
    public final KeyMapping keyDown = new KeyMapping("key.back");
    public final KeyMapping keyLeft = new KeyMapping("key.left");
    public final KeyMapping keyRight = new KeyMapping("key.right");
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public boolean hideGui;
}
