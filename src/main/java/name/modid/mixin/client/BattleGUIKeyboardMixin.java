/*
 * A Screen mixin that acts only when the screen's class name contains "BattleGUI". There it
 * consumes arrow and Tab key presses and offers wheel scrolls to the battle log widget before the
 * screen sees them. It also keeps a static selection index over a 2x2 button grid (0 Fight, 1 Bag,
 * 2 Switch, 3 Run), with helpers that move the index and work out the selected button's centre
 * from layout fields read by reflection or from defaults. Further helpers send a mouse move or
 * left click to that point, or ask a controller library, looked up by class name, whether a button
 * is held. The selection is static, so every Screen instance shares it.
 */
package name.modid.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.EnhancedBattleLogWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin on Screen handling keyboard and controller navigation for BattleGUI.
 */
@Mixin(Screen.class)
public abstract class BattleGUIKeyboardMixin {
    
    /**
     * Grid index kept in 0..3 by the navigate helpers, where row = index / 2 and column = index %
     * 2; being static, it persists when the screen is closed and reopened.
     */
    @Unique
    private static int selectedButton = 0;
    @Unique
    private static boolean wasInBattle = false;
    
    // Button layout constants
    @Unique
    private static final int BUTTON_WIDTH = 71;
    /**
     * Button sizes are fixed here, while root position and spacing are read from the screen; both
     * feed the centre calculation below.
     */
    @Unique
    private static final int BUTTON_HEIGHT = 23;
    
    static {
        // Wrapped so that a logging failure during mixin class initialisation cannot stop the
        // class from loading.
        try {
            CobblemonBattleInfoClient.LOGGER.debug("[ControllerMixin] BattleGUIKeyboardMixin loaded");
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * Inject into keyPressed to consume arrow and tab keys in BattleGUI.
     */
    @Inject(method = {"keyPressed(III)Z", "method_25404"}, at = @At("HEAD"), cancellable = true)
    private void onKeyPressed(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Get the current screen
        Screen self = (Screen) (Object) this;
        
        // Only handle for BattleGUI
        if (!self.getClass().getName().contains("BattleGUI")) {
            return;
        }

        // Any other key returns without a return value, so Screen's normal keyPressed body still
        // runs.
        if (keyCode != GLFW.GLFW_KEY_UP && keyCode != GLFW.GLFW_KEY_DOWN && keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT && keyCode != GLFW.GLFW_KEY_TAB) {
            return;
        }
        // Setting a return value on a cancellable HEAD injection skips the rest of keyPressed and
        // reports the key as handled, so the battle screen never receives these five keys.
        cir.setReturnValue(true);
    }

    /**
     * Inject into mouseScrolled to handle scrolling the battle log.
     */
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void onMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount, CallbackInfoReturnable<Boolean> cir) {
        // Get the current screen
        Screen self = (Screen) (Object) this;

        // Only handle for BattleGUI
        if (!self.getClass().getName().contains("BattleGUI")) {
            // The match is on a class-name substring, not on a type, so any screen whose class
            // name contains "BattleGUI" is affected.
            return;
        }

        // Check if this scroll is over the battle log widget
        boolean handled = EnhancedBattleLogWidget.onScrollScreen(mouseX, mouseY, verticalAmount);

        // Only scrolls the widget accepts are consumed; for all other scrolls the screen's own
        // handler runs.
        if (handled) {
            // Scroll was handled by battle log, prevent Cobblemon from handling it
            cir.setReturnValue(true);
        }
        // Otherwise let event propagate
    }
    
    /**
     * Moves from the bottom row to the top row in the same column; a selection already in the top
     * row is left unchanged.
     */
    @Unique
    private static void navigateUp() {
        // Navigate up in the 2x2 grid:
        // 0 1 (Fight Bag)
        // 2 3 (Switch Run)
        if (selectedButton == 2) selectedButton = 0;
        else if (selectedButton == 3) selectedButton = 1;
        
        CobblemonBattleInfoClient.LOGGER.debug("[Controller] UP -> {}", getButtonName(selectedButton));
    }
    
    @Unique
    private static void navigateDown() {
        // Mirror of navigateUp: 0 goes to 2 and 1 goes to 3, and the bottom row stays put.
        if (selectedButton == 0) selectedButton = 2;
        else if (selectedButton == 1) selectedButton = 3;
        
        CobblemonBattleInfoClient.LOGGER.debug("[Controller] DOWN -> {}", getButtonName(selectedButton));
    }
    
    @Unique
    private static void navigateLeft() {
        // Moves from column 1 to column 0 in the same row; 0 and 2 stay where they are.
        if (selectedButton == 1) selectedButton = 0;
        else if (selectedButton == 3) selectedButton = 2;
        
        CobblemonBattleInfoClient.LOGGER.debug("[Controller] LEFT -> {}", getButtonName(selectedButton));
    }
    
    @Unique
    private static void navigateRight() {
        // 0 goes to 1 and 2 goes to 3; the right column stays put.
        if (selectedButton == 0) selectedButton = 1;
        else if (selectedButton == 2) selectedButton = 3;
        
        CobblemonBattleInfoClient.LOGGER.debug("[Controller] RIGHT -> {}", getButtonName(selectedButton));
    }
    
    /**
     * Move the mouse cursor to the center of the selected button.
     */
    @Unique
    private static void moveMouseToButton(Screen gui) {
        // Any reflection or window failure is swallowed, so no mouse event is sent.
        try {
            // Reflect to get button positions
            int rootX = getFieldInt(gui, "OPTION_ROOT_X", 32);
            // Each value is read from a field of that name on the screen; the literal is used when
            // the field is missing or not an int.
            int verticalOffset = getFieldInt(gui, "OPTION_VERTICAL_OFFSET", 19);
            int horizontalSpacing = getFieldInt(gui, "OPTION_HORIZONTAL_SPACING", 4);
            int verticalSpacing = getFieldInt(gui, "OPTION_VERTICAL_SPACING", 4);
            
            // y is measured up from the bottom of the GUI-scaled window.
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            
            // Calculate button position
            int row = selectedButton / 2;
            int col = selectedButton % 2;
            
            // With the defaults, column 0 gives 32 + 35 = 67 and column 1 gives 32 + 75 + 35 =
            // 142.
            int x = rootX + col * (BUTTON_WIDTH + horizontalSpacing) + BUTTON_WIDTH / 2;
            // Row 0 is the upper row. For a screen height of 240, row 0 gives 240 - 19 - 27 - 11 =
            // 183 and row 1 gives 240 - 19 - 0 - 11 = 210.
            int y = screenHeight - verticalOffset - ((1 - row) * (BUTTON_HEIGHT + verticalSpacing)) - BUTTON_HEIGHT / 2;
            
            // Passes the point to the screen's mouseMoved handler, which updates the hover state
            // used by the GUI.
            gui.mouseMoved(x, y);
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * Simulate a click on the selected button.
     */
    @Unique
    private static void activateButton(Screen gui) {
        // Repeats the layout maths of moveMouseToButton, so the two must be changed together to
        // keep hover and click on the same point.
        try {
            // Reflect to get button positions
            int rootX = getFieldInt(gui, "OPTION_ROOT_X", 32);
            int verticalOffset = getFieldInt(gui, "OPTION_VERTICAL_OFFSET", 19);
            int horizontalSpacing = getFieldInt(gui, "OPTION_HORIZONTAL_SPACING", 4);
            int verticalSpacing = getFieldInt(gui, "OPTION_VERTICAL_SPACING", 4);
            
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            
            // Calculate button position
            int row = selectedButton / 2;
            int col = selectedButton % 2;
            
            int x = rootX + col * (BUTTON_WIDTH + horizontalSpacing) + BUTTON_WIDTH / 2;
            int y = screenHeight - verticalOffset - ((1 - row) * (BUTTON_HEIGHT + verticalSpacing)) - BUTTON_HEIGHT / 2;
            
            CobblemonBattleInfoClient.LOGGER.debug("[Controller] ACTIVATE {} at ({}, {})", getButtonName(selectedButton), x, y);
            
            // Simulate click
            gui.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        } catch (Throwable t) {
            // Unlike moveMouseToButton, a failure here is logged at error level.
            CobblemonBattleInfoClient.LOGGER.error("[Controller] Failed to activate button", t);
        }
    }
    
    @Unique
    private static String getButtonName(int index) {
        // Used only for log text; any index outside 0..3 prints "Unknown".
        return switch (index) {
            case 0 -> "Fight";
            case 1 -> "Bag";
            case 2 -> "Switch";
            case 3 -> "Run";
            default -> "Unknown";
        };
    }
    
    @Unique
    private static int getFieldInt(Object obj, String fieldName, int defaultValue) {
        try {
            // getDeclaredField searches only the runtime class itself, so a field declared in a
            // superclass falls back to the default.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(obj);
            // An int field is read back boxed as Integer; a field of any other type returns the
            // default.
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable ignored) {}
        return defaultValue;
    }
    
    @Unique
    private static boolean isControllerButtonPressed(String buttonName) {
        try {
            // Both classes are loaded by name, so the library is not needed at compile time; if it
            // is absent, the method returns false.
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            Class<?> controllerButton = Class.forName("eu.midnightdust.midnightcontrols.client.enums.ControllerButton");
            
            // Get the enum value
            Method valueOf = controllerButton.getMethod("valueOf", String.class);
            // An unknown name makes valueOf throw, which reaches the catch below and returns
            // false.
            Object button = valueOf.invoke(null, buttonName);
            
            // Check if pressed
            Method isButtonPressed = inputManager.getMethod("isButtonPressed", controllerButton);
            
            // Both calls are static, hence the null receiver. A thrown exception or a null result
            // ends in the catch and returns false.
            return (Boolean) isButtonPressed.invoke(null, button);
        } catch (Throwable t) {
            return false;
        }
    }
}
