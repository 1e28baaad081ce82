/* Stand-in for MidnightControls' input state: the gamepad, whose buttons and left stick the host sets. */
package eu.midnightdust.midnightcontrols.client.controller;

import java.util.EnumSet;
import java.util.Set;

import eu.midnightdust.midnightcontrols.client.enums.ControllerButton;

public class InputManager {
    private static final Set<ControllerButton> PRESSED = EnumSet.noneOf(ControllerButton.class);
    private static float leftStickX;
    private static float leftStickY;

    public static synchronized boolean isButtonPressed(ControllerButton button) {
        return PRESSED.contains(button);
    }

    /** Left stick, -1 (left) .. 1 (right). */
    public static float getLeftStickX() {
        return leftStickX;
    }

    /** Left stick, -1 (up) .. 1 (down). */
    public static float getLeftStickY() {
        return leftStickY;
    }

    /** The host's gamepad: a button goes down or up. */
    public static synchronized void setButtonPressed(ControllerButton button, boolean pressed) {
        if (pressed) {
            PRESSED.add(button);
        } else {
            PRESSED.remove(button);
        }
    }

    /** The host's gamepad: the left stick moves. */
    public static void setLeftStick(float x, float y) {
        leftStickX = x;
        leftStickY = y;
    }
}
