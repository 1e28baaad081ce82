/* Stand-in for MidnightControls' gamepad buttons (the ones the mod asks about). */
package eu.midnightdust.midnightcontrols.client.enums;

public enum ControllerButton {
    DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, A, SOUTH, B, EAST
}
