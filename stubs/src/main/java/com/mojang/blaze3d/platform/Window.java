/*
 * Stand-in for Minecraft's window: a real GLFW window on GLFW's null platform (no display, no keyboard),
 * 1280x720 pixels at GUI scale 2.
 */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class Window {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private static final int GUI_SCALE = 2;
    private long handle;

    /** The native GLFW handle, created on first use. */
    public synchronized long getWindow() {
        if (handle == 0) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) {
                throw new IllegalStateException("GLFW could not start on its null platform");
            }
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "Cobblemon Battle Extras", 0, 0);
            if (handle == 0) {
                throw new IllegalStateException("GLFW could not create a window");
            }
        }
        return handle;
    }

    public int getScreenWidth() {
        return WIDTH;
    }

    public int getScreenHeight() {
        return HEIGHT;
    }

    public int getGuiScaledWidth() {
        return WIDTH / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return HEIGHT / GUI_SCALE;
    }
}
