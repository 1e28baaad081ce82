/* Stand-in for Minecraft's mouse handler: the cursor in window pixels, and wheel input routed to the open screen. */
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /** Moves the cursor (window pixels), as the GLFW cursor callback would. */
    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public void setMouseGrabbed(boolean grabbed) {
        this.mouseGrabbed = grabbed;
    }

    /** Wheel input: passed to the open screen at the cursor's GUI position. */
    public void onScroll(long window, double xoffset, double yoffset) {
        if (minecraft.screen != null) {
            double scale = (double) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
            minecraft.screen.mouseScrolled(xpos * scale, ypos * scale, xoffset, yoffset);
        }
    }
}
