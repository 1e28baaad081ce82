/*
 * Adds keyboard and gamepad navigation, a selection highlight and hover tooltips to the battle
 * screen, working on the screen's widgets through reflection. A client-tick hook detects battle
 * start and end and polls input edges. That input moves the static selectedButton index over the
 * tile list that findBattleOptionTiles builds for the current action selection. A screen-render
 * hook redraws the highlight, tooltips and switch-screen type icons from the same list, which is
 * kept in cachedTiles. All state is static and shared by both hooks, so init must run before
 * anything happens, and every reader sees whatever selection type and button count the latest
 * lookup stored. Activation tries a chain of click strategies on the selected tile before clicking
 * a computed position, and a few public queries expose the selection and a jump-suppression
 * window.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

import static name.modid.CobblemonBattleInfoClient.LOGGER;

/**
 * Custom battle controller that uses polling for reliable input.
 */
public class CustomBattleController {
    /**
     * Set by the first init call, so the tick and render hooks are registered at most once however
     * often init is called.
     */
    private static boolean initialized = false;
    /**
     * Index into the tile array built by findBattleOptionTiles, shared by navigation, highlight
     * drawing, activation and the public queries. It is reset to 0 when a battle starts or ends,
     * after successful activations, and whenever it is found at or beyond the current button
     * count.
     */
    private static int selectedButton = 0;
    /**
     * Battle state seen on the previous tick. Comparing it with the current state turns a
     * continuous null or non-null battle into one onBattleStart call and one onBattleEnd call.
     */
    private static boolean wasInBattle = false;
    private static Screen lastRegisteredScreen = null;

    /**
     * Kind of action selection seen by the latest findBattleOptionTiles call: general, moves,
     * switch, target or unknown. It is none only before the first lookup. Navigation picks its
     * grid rules from it, and the value stays until a later lookup overwrites it, even after the
     * battle screen closes.
     */
    private static String currentSelectionType = "none";
    /**
     * Number of selectable entries in the current tile list. On the moves screen it counts move
     * tiles, plus the back button, plus enabled gimmick buttons, so four moves with a back button
     * and one gimmick give 6.
     */
    private static int maxButtons = 4;
    /**
     * Number of move tiles at the front of the moves list. On that screen, index numMoveTiles is
     * the back button when one exists, and any later index is a gimmick button.
     */
    private static int numMoveTiles = 4;

    /**
     * Button states from the previous accepted poll in handleInput. An action fires only on a
     * change from false to true, so holding a key does not repeat it.
     */
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean selectPressed = false;
    private static boolean backPressed = false;

    /**
     * Time of the last accepted action. handleInput ignores all input for INPUT_COOLDOWN
     * milliseconds after it, and this one cooldown is shared by every direction and button.
     */
    private static long lastInputTime = 0;
    private static final long INPUT_COOLDOWN = 150;
    /**
     * Time of the last selection change. drawButtonHighlight skips drawing for
     * NAVIGATION_HIDE_DURATION milliseconds after it.
     */
    private static long lastNavigationTime = 0;
    private static final long NAVIGATION_HIDE_DURATION = 80;
    /**
     * Start of the jump-suppression window. It is set by setBattleGuiClosed and by
     * shouldSuppressJump when it notices the battle has ended, and jumps stay suppressed for
     * JUMP_SUPPRESS_DURATION milliseconds after it.
     */
    private static long battleGuiClosedTime = 0;
    private static final long JUMP_SUPPRESS_DURATION = 200;
    /**
     * Makes the battle log auto-expand at most once per battle; onBattleStart and onBattleEnd
     * clear it again.
     */
    private static boolean hasAutoExpandedLog = false;

    /**
     * Fallback tile size, returned by getTileWidth and getTileHeight when a tile's size cannot be
     * read from its class name, a static field or a getter.
     */
    private static int BUTTON_WIDTH = 139;
    private static int BUTTON_HEIGHT = 26;
    /**
     * Offsets and size, in GUI pixels, of the mega icon drawn to the left of the type icons on
     * switch tiles.
     */
    private static int MEGA_ICON_OFFSET_X_SWITCH = 5;
    private static int MEGA_ICON_OFFSET_Y_SWITCH = -5;
    private static int MEGA_ICON_SIZE_SWITCH = 8;

    /**
     * Tile array from the most recent successful findBattleOptionTiles call, or null after a
     * failed or empty lookup. Hover tooltips, switch-screen type icons and the public move queries
     * read it without rebuilding it.
     */
    private static Object[] cachedTiles = null;
    private static Screen cachedScreen = null;

    /**
     * Registers the client tick and screen render hooks. Rendering is filtered here by
     * isBattleGUI, so other screens never reach onScreenRender.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        Services.EVENTS.registerClientTick(CustomBattleController::onClientTick);
        Services.EVENTS.registerScreenRender((screen, graphics, mouseX, mouseY, tickDelta) -> {
            if (isBattleGUI(screen)) {
                onScreenRender(screen, graphics, mouseX, mouseY, tickDelta);
            }
        });
        LOGGER.debug("[CustomController] Initialized custom battle controller");
    }

    /**
     * Runs every client tick. It detects battle start and end, auto-expands the log once, then
     * polls navigation input while a battle screen is open, or the re-open button while no screen
     * is open. Any exception is swallowed so that a reflection failure never reaches the game's
     * tick loop.
     */
    private static void onClientTick(Minecraft mc) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            boolean inBattle = battle != null;

            // Edge detection must run before wasInBattle is overwritten below; otherwise the start
            // and end callbacks would never see a change.
            if (inBattle && !wasInBattle) { onBattleStart(); }
            if (!inBattle && wasInBattle) { onBattleEnd(); }
            wasInBattle = inBattle;

            if (inBattle && isBattleGUI(mc.screen)) {
                // The log is auto-expanded even when controller navigation is disabled, because
                // this step sits before the navigation check.
                if (!hasAutoExpandedLog && BattleExtrasConfig.isAutoExpandLogEnabled()) {
                    autoExpandBattleLog(mc.screen);
                    hasAutoExpandedLog = true;
                }
            }

            // Everything below is controller navigation, so turning it off stops both
            // battle-screen input and the minimised re-open button.
            if (!BattleExtrasConfig.isControllerNavigationEnabled()) return;

            if (inBattle && isBattleGUI(mc.screen)) {
                handleInput(mc, mc.screen);
            }

            // Allow B to re-enter a minimised battle when no screen is open
            if (BattleExtrasConfig.isBButtonReenterBattleEnabled() && inBattle && !isBattleGUI(mc.screen) && mc.screen == null) {
                // mc.screen == null already means the screen is not a battle screen, so re-opening
                // only triggers with no screen at all, not over chat or other menus.
                handleMinimisedBattleInput(battle);
            }
        } catch (Throwable e) {}
    }

    /**
     * Previous back-button state while the battle is minimised, kept apart from backPressed so
     * each path has its own edge detection. goBack sets it to true after minimising, so the back
     * button that is still held does not re-open the battle screen at once.
     */
    private static boolean minimisedBackPressed = false;

    /**
     * Opens the battle screen on a fresh back press. backPressed is also set, so once the screen
     * is open handleInput sees this same held press as already down and does not treat it as a
     * back action that would minimise again.
     */
    private static void handleMinimisedBattleInput(ClientBattle battle) {
        boolean backNow = isBackPressed();

        if (backNow && !minimisedBackPressed) {
            LOGGER.debug("[CustomController] B pressed while battle minimised, opening BattleGUI");
            openBattleGUI();
            backPressed = true;
        }
        minimisedBackPressed = backNow;
    }

    /**
     * Draws overlays on the battle screen in a fixed order: type icons, then hover tooltips, then
     * the controller highlight with its own tooltips. Type icons use the tiles and selection type
     * cached by the previous lookup, because the refresh happens inside renderMouseHoverTooltips.
     * Hover tooltips draw even when the highlight option or controller navigation is turned off.
     */
    private static void onScreenRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        try {
            if (!isBattleGUI(screen)) return;

            // Render type icons on switch screen FIRST (before highlight/tooltip overlay)
            if (currentSelectionType.equals("switch") && BattleExtrasConfig.isTypeIconsEnabled() && isSwitchScreenActive(screen)) {
                renderSwitchScreenTypeIcons(graphics);
            }

            renderMouseHoverTooltips(graphics, mouseX, mouseY);

            if (!BattleExtrasConfig.isSelectionHighlightEnabled()) return;
            if (!BattleExtrasConfig.isControllerNavigationEnabled()) return;

            drawButtonHighlight(graphics, screen, mouseX, mouseY);
        } catch (Throwable e) {}
    }

    /**
     * Rebuilds the tile list each frame, which refreshes cachedTiles and currentSelectionType. It
     * then shows at most one tooltip, for the first tile under the mouse that is a back button, a
     * gimmick button, or a switch tile on the switch screen. Other tile kinds under the mouse
     * produce no tooltip here.
     */
    private static void renderMouseHoverTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        Screen currentScreen = Minecraft.getInstance().screen;
        if (currentScreen == null || !isBattleGUI(currentScreen)) {
            cachedTiles = null;
            return;
        }

        Object[] newTiles = findBattleOptionTiles(currentScreen);
        if (newTiles == null || newTiles.length == 0) { cachedTiles = null; return; }
        // A non-empty lookup has just stored this same array in cachedTiles, and the loop below
        // walks cachedTiles.
        if (cachedTiles == null || cachedTiles.length == 0) return;

        for (Object tile : cachedTiles) {
            if (tile == null) continue;

            try {
                int tileX = getTileX(tile);
                int tileY = getTileY(tile);
                int tileWidth = getTileWidth(tile);
                int tileHeight = getTileHeight(tile);

                // getTileX and getTileY return 0 when neither a getter nor a field can be read, so
                // a zero position is treated as unknown and the tile is skipped.
                if (tileX <= 0 || tileY <= 0 || tileWidth <= 0 || tileHeight <= 0) continue;

                String tileClassName = tile.getClass().getName();
                int hitTileX = tileX;
                int hitTileWidth = tileWidth;

                // Both bounds are inclusive, so a tile at x 10 with width 20 counts a mouse at x
                // 30 as inside.
                if (mouseX >= hitTileX && mouseX <= hitTileX + hitTileWidth &&
                    mouseY >= tileY && mouseY <= tileY + tileHeight) {

                    if (tileClassName.contains("BackButton")) {
                        // The tooltip is anchored 4 pixels to the right, matching the shift
                        // drawButtonHighlight applies to back buttons.
                        renderBackButtonTooltip(graphics, tileX + 4, tileY);
                        return;
                    }

                    // Back buttons and gimmick buttons are tested before switch tiles, so their
                    // tooltips win when several tests could match.
                    if (isGimmickButton(tile)) {
                        renderGimmickTooltip(graphics, tile, tileX, tileY);
                        return;
                    }

                    if (currentSelectionType.equals("switch") && tileClassName.contains("SwitchTile")) {
                        renderSwitchMovesTooltip(graphics, tile, tileX, tileY, tileWidth, tileHeight);
                        return;
                    }
                }
            } catch (Throwable e) {}
        }
    }

    /**
     * Hit-tests the cached tiles with the same widening the highlight uses: move, gimmick-tile and
     * dynamax-tile classes are extended 10 pixels to the left. A move tile at x 50 with width 91
     * therefore reacts from x 40 to x 141. A true result hides the controller tooltips so they do
     * not compete with hover tooltips.
     */
    private static boolean isMouseOverAnyTile(int mouseX, int mouseY) {
        if (cachedTiles == null || cachedTiles.length == 0) return false;

        for (Object tile : cachedTiles) {
            if (tile == null) continue;

            try {
                int tileX = getTileX(tile);
                int tileY = getTileY(tile);
                int tileWidth = getTileWidth(tile);
                int tileHeight = getTileHeight(tile);

                if (tileX <= 0 || tileY <= 0 || tileWidth <= 0 || tileHeight <= 0) continue;

                String tileClassName = tile.getClass().getName();
                int hitTileX = tileX;
                int hitTileWidth = tileWidth;

                if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                    hitTileX = tileX - 10;
                    hitTileWidth = tileWidth + 10;
                }

                if (mouseX >= hitTileX && mouseX <= hitTileX + hitTileWidth && mouseY >= tileY && mouseY <= tileY + tileHeight) {
                    return true;
                }
            } catch (Throwable e) {}
        }
        return false;
    }

    /**
     * Fills a translucent rectangle over the selected tile. When the mouse is not over any tile,
     * it also adds the tooltip that matches the tile. The tile list is rebuilt here, so the index
     * is checked against its length before use.
     */
    private static void drawButtonHighlight(GuiGraphics graphics, Screen gui, int mouseX, int mouseY) {
        try {
            long now = System.currentTimeMillis();

            // Hide highlight briefly after navigation to prevent flicker with cursor
            if (now - lastNavigationTime < NAVIGATION_HIDE_DURATION) return;

            Object[] tiles = findBattleOptionTiles(gui);
            if (tiles == null || tiles.length == 0) return;

            // Check if mouse is over any tile (mouse hover tooltips take priority)
            boolean mouseOverTile = isMouseOverAnyTile(mouseX, mouseY);

            // Wraps to 0 rather than to the last tile when the list has shrunk since the index was
            // set.
            if (selectedButton >= tiles.length) {
                selectedButton = 0;
            }
            // Sorted general tiles can leave null slots, so the selected index may point at an
            // empty slot; nothing is drawn then.
            Object selectedTile = tiles[selectedButton];
            if (selectedTile == null) return;

            int x = getTileX(selectedTile);
            int y = getTileY(selectedTile);
            int width = getTileWidth(selectedTile);
            int height = getTileHeight(selectedTile);

            // Nothing is drawn when the tile's position is unknown (zero) or its size is not
            // positive.
            if (x <= 0 || y <= 0 || width <= 0 || height <= 0) return;

            // For move tiles, extend the highlight 10px to the left
            String tileClassName = selectedTile.getClass().getName();
            if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
                x -= 10;
                width += 10;
            }

            // Adjust position for back button
            if (tileClassName.contains("BackButton")) {
                x += 4; // Move right 4px
            }

            // Always draw the highlight rectangle, but with brightness overlay
            int brightnessOverlay = 0x30FFFFFF; // Semi-transparent white to brighten
            // The fill is drawn even while the mouse hovers a tile; only the tooltips below give
            // way to the mouse.
            graphics.fill(x, y, x + width, y + height, brightnessOverlay);

            // Check for gimmick buttons (Mega, Tera, Dynamax, Z-Move)
            // Only show tooltip for controller selection, not when mouse is hovering
            if (!mouseOverTile) {
                boolean isGimmickButton = isGimmickButton(selectedTile);
                if (isGimmickButton) {
                    renderGimmickTooltip(graphics, selectedTile, x, y);
                }

                // Check for back button
                if (tileClassName.contains("BackButton")) {
                    // x already includes the 4 pixel back-button shift, so this tooltip lands
                    // where the hover path's tileX + 4 would put it.
                    renderBackButtonTooltip(graphics, x, y);
                }

                // Check for switch screen - show all moves tooltip
                if (currentSelectionType.equals("switch") && tileClassName.contains("SwitchTile")) {
                    // Switch tiles get no position adjustment above, so the side tooltip lines up
                    // with the tile as drawn.
                    renderSwitchMovesTooltip(graphics, selectedTile, x, y, width, height);
                }
            }

        } catch (Throwable e) {}
    }

    /**
     * Check if the Switch Pokemon selection is currently active by checking the current action selection.
     */
    private static boolean isSwitchScreenActive(Screen screen) {
        try {
            Object actionSelection = getActionSelection(screen);
            if (actionSelection == null) return false;
            String selectionClassName = actionSelection.getClass().getName();
            // Matched by class-name substring, the same test findBattleOptionTiles uses to choose
            // its switch branch.
            return selectionClassName.contains("SwitchPokemonSelection");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Outlines where the selected general-menu tile would sit, using the battle screen's layout
     * constants read by reflection, or the defaults below when a field is absent. The index maps
     * to a 2 by 2 grid: row is selectedButton / 2 and column is selectedButton % 2.
     */
    private static void drawFallbackHighlight(GuiGraphics graphics, Screen gui) {
        try {
            int OPTION_ROOT_X = 6;
            int OPTION_VERTICAL_OFFSET = 101;
            int OPTION_HORIZONTAL_SPACING = 3;
            int OPTION_VERTICAL_SPACING = 3;
            int TILE_WIDTH = 139;
            int TILE_HEIGHT = 39;

            // Each field read can throw. The first failure skips the remaining reads, so later
            // constants keep their defaults while earlier ones keep the values already read.
            try {
                Class<?> battleGUIClass = gui.getClass();
                Field rootXField = battleGUIClass.getDeclaredField("OPTION_ROOT_X");
                rootXField.setAccessible(true);
                OPTION_ROOT_X = (int) rootXField.get(null);

                Field vertOffsetField = battleGUIClass.getDeclaredField("OPTION_VERTICAL_OFFSET");
                vertOffsetField.setAccessible(true);
                OPTION_VERTICAL_OFFSET = (int) vertOffsetField.get(null);

                Field hSpacingField = battleGUIClass.getDeclaredField("OPTION_HORIZONTAL_SPACING");
                hSpacingField.setAccessible(true);
                OPTION_HORIZONTAL_SPACING = (int) hSpacingField.get(null);

                Field vSpacingField = battleGUIClass.getDeclaredField("OPTION_VERTICAL_SPACING");
                vSpacingField.setAccessible(true);
                OPTION_VERTICAL_SPACING = (int) vSpacingField.get(null);
            } catch (Throwable e) {}

            try {
                Class<?> tileClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile");
                Field widthField = tileClass.getDeclaredField("OPTION_WIDTH");
                widthField.setAccessible(true);
                TILE_WIDTH = (int) widthField.get(null);

                Field heightField = tileClass.getDeclaredField("OPTION_HEIGHT");
                heightField.setAccessible(true);
                TILE_HEIGHT = (int) heightField.get(null);
            } catch (Throwable e) {}

            // Rows are placed from the bottom of the scaled screen upward. The bottom row ends 10
            // pixels above the screen bottom, and the top row sits one tile height plus the
            // vertical spacing higher. With a scaled height of 240 and the default 39 pixel
            // height, row 1 starts at y 191 and row 0 at y 149.
            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();

            int row = selectedButton / 2;
            int col = selectedButton % 2;

            int y;
            int bottomRowBottom = screenHeight - 10;
            if (row == 1) {
                y = bottomRowBottom - TILE_HEIGHT;
            } else {
                y = bottomRowBottom - TILE_HEIGHT - OPTION_VERTICAL_SPACING - TILE_HEIGHT;
            }

            // Column 1 starts one tile width plus the horizontal spacing to the right, so with the
            // defaults x is 6 for column 0 and 148 for column 1.
            int x = OPTION_ROOT_X + col * (TILE_WIDTH + OPTION_HORIZONTAL_SPACING);
            int color = 0xFFFFFFFF;

            // Four one-pixel strips form a hollow white frame whose outer edge lies 2 pixels
            // outside the tile, leaving a one-pixel gap around it.
            graphics.fill(x - 2, y - 2, x + TILE_WIDTH + 2, y - 1, color);
            graphics.fill(x - 2, y + TILE_HEIGHT + 1, x + TILE_WIDTH + 2, y + TILE_HEIGHT + 2, color);
            graphics.fill(x - 2, y - 1, x - 1, y + TILE_HEIGHT + 1, color);
            graphics.fill(x + TILE_WIDTH + 1, y - 1, x + TILE_WIDTH + 2, y + TILE_HEIGHT + 1, color);
        } catch (Throwable e) {}
    }

    /**
     * Builds the navigable tile list for the screen's current action selection. Its side effects
     * are relied on by the rest of the class: it writes currentSelectionType, maxButtons,
     * numMoveTiles (on the moves screen only) and cachedTiles. It returns null and clears
     * cachedTiles when there is no selection, no tile, or an error. The list order defines what
     * each selectedButton index means, so reordering it changes navigation.
     */
    private static Object[] findBattleOptionTiles(Screen gui) {
        try {
            Object actionSelection = getActionSelection(gui);
            if (actionSelection == null) return null;

            String selectionClassName = actionSelection.getClass().getName();
            List<Object> tiles = new ArrayList<>();

            // Branches are tested by class-name substring in this order, so a name that matches an
            // earlier branch never reaches a later one. The general menu counts as four buttons
            // whatever the number of tiles found, and its tiles are sorted into quadrant order
            // further down.
            if (selectionClassName.contains("GeneralActionSelection")) {
                currentSelectionType = "general";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                maxButtons = 4;
            } else if (selectionClassName.contains("MoveSelection")) {
                currentSelectionType = "moves";
                tiles = getTilesFromSelection(actionSelection, "getMoveTiles");
                // Falls back to the base tiles when the move-tile getter is absent, returns a
                // non-list, or returns an empty list.
                if (tiles.isEmpty()) {
                    tiles = getTilesFromSelection(actionSelection, "getBaseTiles");
                }

                // Get normal move tiles
                numMoveTiles = tiles.size();
                Object[] normalTilesArray = tiles.isEmpty() ? null : sortTilesByPosition(tiles);
                tiles.clear();
                if (normalTilesArray != null) {
                    for (Object t : normalTilesArray) if (t != null) tiles.add(t);
                    numMoveTiles = tiles.size();
                }

                // Add back button
                Object backButton = getBackButton(actionSelection);
                if (backButton != null) {
                    tiles.add(backButton);
                }

                // Add all enabled gimmick buttons
                List<Object> gimmickButtons = getAllGimmickButtons(actionSelection);
                for (Object gimmickButton : gimmickButtons) {
                    tiles.add(gimmickButton);
                }

                maxButtons = tiles.size();
            } else if (selectionClassName.contains("SwitchPokemonSelection")) {
                currentSelectionType = "switch";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                // Switch navigation treats the last entry as the back button, so the back button
                // must be appended after the Pokémon tiles.
                Object backButton = getBackButton(actionSelection);
                if (backButton != null) {
                    tiles.add(backButton);
                }
                maxButtons = tiles.size();

                // Refresh party PP data for tooltips
                refreshPartyPPData();
            } else if (selectionClassName.contains("TargetSelection")) {
                currentSelectionType = "target";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                // Target and unknown selections fall back to scanning list-typed fields when no
                // getTiles method yields anything.
                if (tiles.isEmpty()) tiles = findTilesInFields(actionSelection);
                maxButtons = tiles.size();
            } else {
                currentSelectionType = "unknown";
                tiles = getTilesFromSelection(actionSelection, "getTiles");
                if (tiles.isEmpty()) tiles = findTilesInFields(actionSelection);
                maxButtons = tiles.size();
            }

            // Keeps the selection in range when the new screen has fewer buttons; a count of 0
            // leaves the index unchanged.
            if (selectedButton >= maxButtons && maxButtons > 0) {
                selectedButton = 0;
            }

            if (!tiles.isEmpty()) {
                // For general selection tiles, sort by position
                // For move tiles and switch tiles, return in GUI order (moves first, then back, then gimmicks)
                List<Object> resultList;
                // Only general tiles are sorted here. Move tiles were already sorted above, and
                // other kinds keep the order their getter returned. Sorting yields a four-slot
                // array that may hold nulls, which every caller skips.
                if (currentSelectionType.equals("general")) {
                    resultList = java.util.Arrays.asList(sortTilesByPosition(tiles));
                } else {
                    resultList = tiles;
                }
                Object[] result = resultList.toArray();
                cachedTiles = result;
                return result;
            }
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error finding tiles: {}", t.getMessage());
        }
        cachedTiles = null;
        return null;
    }

    /**
     * Reads the screen's current action selection through its public getter. Only when that getter
     * does not exist does it scan declared fields of the class and its superclasses whose names
     * mention action or selection, returning the first value whose class name contains
     * ActionSelection. Any other reflection failure returns null.
     */
    private static Object getActionSelection(Screen gui) {
        try {
            Method getSelectionMethod = gui.getClass().getMethod("getCurrentActionSelection");
            return getSelectionMethod.invoke(gui);
        } catch (NoSuchMethodException e) {
            Class<?> currentClass = gui.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("action") || fieldName.contains("selection")) {
                        try {
                            f.setAccessible(true);
                            Object value = f.get(gui);
                            if (value != null && value.getClass().getName().contains("ActionSelection")) {
                                return value;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                currentClass = currentClass.getSuperclass();
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Calls a public no-argument method by name and copies the non-null elements of the returned
     * list into a new list. A method that does not exist, a non-list result, or any failure yields
     * an empty list, which callers use to choose their fallbacks. The copy is mutable, which the
     * moves and switch branches need when they append buttons.
     */
    private static List<Object> getTilesFromSelection(Object actionSelection, String methodName) {
        List<Object> tiles = new ArrayList<>();
        try {
            Method getTilesMethod = actionSelection.getClass().getMethod(methodName);
            Object tilesObj = getTilesMethod.invoke(actionSelection);
            // The pattern match accepts any List implementation; other collection types are
            // ignored.
            if (tilesObj instanceof List<?> tilesList) {
                for (Object tile : tilesList) if (tile != null) tiles.add(tile);
            }
        } catch (NoSuchMethodException e) {
        } catch (Throwable e) {}
        return tiles;
    }

    /**
     * Scans only the selection class's own declared fields, not its superclasses. It considers
     * fields whose name contains tile or whose type name contains List, and returns the Tile-named
     * elements of the first such list that holds at least one of them.
     */
    private static List<Object> findTilesInFields(Object actionSelection) {
        List<Object> tiles = new ArrayList<>();
        try {
            for (Field f : actionSelection.getClass().getDeclaredFields()) {
                if (f.getName().toLowerCase().contains("tile") || f.getType().getName().contains("List")) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(actionSelection);
                        if (value instanceof List<?> tilesList) {
                            for (Object tile : tilesList) {
                                if (tile != null && tile.getClass().getName().contains("Tile")) {
                                    tiles.add(tile);
                                }
                            }
                            if (!tiles.isEmpty()) return tiles;
                        }
                    } catch (Throwable e) {}
                }
            }
        } catch (Throwable e) {}
        return tiles;
    }

    /**
     * Tries the public getter first, then a field named backButton declared on the selection's own
     * class. Either may give null, which callers treat as no back button.
     */
    private static Object getBackButton(Object actionSelection) {
        try {
            Method getBackButtonMethod = actionSelection.getClass().getMethod("getBackButton");
            return getBackButtonMethod.invoke(actionSelection);
        } catch (NoSuchMethodException e) {
            try {
                Field backButtonField = actionSelection.getClass().getDeclaredField("backButton");
                backButtonField.setAccessible(true);
                return backButtonField.get(actionSelection);
            } catch (Throwable ignored) {
                return null;
            }
        } catch (Throwable e) {}
        return null;
    }

    /** Returns null if no gimmick button is available (Mega, Tera, Dynamax, Z-Move). */
    private static Object getGimmickButton(Object actionSelection) {
        // Tries, in order, the first element of the list getter, two singular getters, and any
        // field in the class hierarchy whose name mentions a gimmick and whose value's class name
        // looks like a widget. It does not check whether the button is enabled;
        // getAllGimmickButtons does that with the result.
        try {
            // First try plural method getGimmickButtons (returns List)
            try {
                Method method = actionSelection.getClass().getMethod("getGimmickButtons");
                Object buttons = method.invoke(actionSelection);
                // An empty list falls through to the singular getters instead of returning null.
                if (buttons instanceof java.util.List<?> buttonList && !buttonList.isEmpty()) {
                    return buttonList.get(0);
                }
            } catch (NoSuchMethodException ignored) {}

            // Try common gimmick button method names (singular)
            String[] methodNames = {"getMegaTeraButton", "getGimmickButton"};
            for (String methodName : methodNames) {
                try {
                    Method method = actionSelection.getClass().getMethod(methodName);
                    Object button = method.invoke(actionSelection);
                    // A getter that exists but returns null moves on to the next name. A getter
                    // that throws when invoked ends the whole search through the outer catch.
                    if (button != null) return button;
                } catch (NoSuchMethodException ignored) {
                    // Try next method name
                }
            }

            // Try common field names
            Class<?> currentClass = actionSelection.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("mega") || fieldName.contains("tera") ||
                        fieldName.contains("gimmick") || fieldName.contains("zmove") ||
                        fieldName.contains("dynamax")) {
                        try {
                            f.setAccessible(true);
                            Object value = f.get(actionSelection);
                            if (value != null) {
                                String className = value.getClass().getName().toLowerCase();
                                // Only return if it looks like a gimmick button
                                if (className.contains("button") || className.contains("widget") ||
                                    className.contains("tile") || className.contains("component")) {
                                    return value;
                                }
                            }
                        } catch (Throwable e) {}
                    }
                }
                currentClass = currentClass.getSuperclass();
            }

            return null;
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error finding gimmick button: {}", t.getMessage());
            return null;
        }
    }

    /** Returns all enabled gimmick buttons of the action selection. */
    private static List<Object> getAllGimmickButtons(Object actionSelection) {
        // Collects every enabled button from the list getter. When that yields none (the getter is
        // absent, the result is not a list, or every button is disabled), it falls back to the
        // single-button search, and that result is also checked for being enabled.
        List<Object> result = new ArrayList<>();
        try {
            // Try plural method getGimmickButtons (returns List)
            try {
                Method method = actionSelection.getClass().getMethod("getGimmickButtons");
                Object buttons = method.invoke(actionSelection);
                if (buttons instanceof java.util.List<?> buttonList) {
                    for (Object button : buttonList) {
                        if (button != null && isGimmickButtonEnabled(button)) {
                            result.add(button);
                        }
                    }
                    if (!result.isEmpty()) {
                        return result;
                    }
                }
            } catch (NoSuchMethodException ignored) {}

            // Fallback to single gimmick button
            Object singleButton = getGimmickButton(actionSelection);
            if (singleButton != null && isGimmickButtonEnabled(singleButton)) {
                result.add(singleButton);
            }

            return result;
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error finding all gimmick buttons: {}", t.getMessage());
            return result;
        }
    }

    /** Greyed-out/inactive buttons should not be shown or selected. */
    private static boolean isGimmickButtonEnabled(Object button) {
        // Takes the enabled state from the first source that yields a Boolean, in this order: an
        // active field anywhere in the class hierarchy, then the public isActive or getEnabled
        // methods, then an enabled field. When none applies, or on an unexpected error, the button
        // counts as enabled, so widgets of unknown shape stay selectable.
        if (button == null) return false;

        try {
            // Try direct field access for 'active' field
            try {
                Field activeField = null;
                Class<?> cls = button.getClass();
                // getDeclaredField sees one class at a time, so the loop climbs the hierarchy
                // until some class declares active.
                while (cls != null && cls != Object.class) {
                    try {
                        activeField = cls.getDeclaredField("active");
                        break;
                    } catch (NoSuchFieldException ignored) {
                        cls = cls.getSuperclass();
                    }
                }

                if (activeField != null) {
                    activeField.setAccessible(true);
                    Object value = activeField.get(button);
                    // An active field that does not hold a Boolean is ignored, and the next
                    // strategy is tried.
                    if (value instanceof Boolean) {
                        boolean active = (Boolean) value;
                        LOGGER.debug("[CustomController] Gimmick button active field: {}", active);
                        return active;
                    }
                }
            } catch (Throwable ignored) {}

            // Try common method names
            String[] methodNames = {"isActive", "getEnabled"};

            for (String methodName : methodNames) {
                try {
                    Method method = button.getClass().getMethod(methodName);
                    Object result = method.invoke(button);
                    if (result instanceof Boolean) {
                        boolean active = (Boolean) result;
                        LOGGER.debug("[CustomController] Gimmick button {}(): {}", methodName, active);
                        return active;
                    }
                } catch (NoSuchMethodException ignored) {}
            }

            // Try field access for 'enabled'
            try {
                Field enabledField = null;
                Class<?> cls = button.getClass();
                while (cls != null && cls != Object.class) {
                    try {
                        enabledField = cls.getDeclaredField("enabled");
                        break;
                    } catch (NoSuchFieldException ignored) {
                        cls = cls.getSuperclass();
                    }
                }

                if (enabledField != null) {
                    enabledField.setAccessible(true);
                    Object value = enabledField.get(button);
                    if (value instanceof Boolean) {
                        boolean enabled = (Boolean) value;
                        LOGGER.debug("[CustomController] Gimmick button enabled field: {}", enabled);
                        return enabled;
                    }
                }
            } catch (Throwable ignored) {}

            // If we can't determine, assume enabled
            LOGGER.debug("[CustomController] Could not determine gimmick button state, defaulting to enabled");
            return true;
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error checking gimmick button enabled state: {}", t.getMessage());
            return true;
        }
    }

    /**
     * Check if a tile is a gimmick button (Mega, Tera, Dynamax, Z-Move).
     * Uses the class name for detection.
     */
    private static boolean isGimmickButton(Object tile) {
        // Recognises gimmick buttons by class name only. Any name containing Tile is rejected
        // first, so gimmick move tiles never count. After that, one of five button-name fragments
        // must appear.
        if (tile == null) return false;

        String className = tile.getClass().getName();

        // Must NOT be a move tile
        if (className.contains("GimmickTile") || className.contains("Tile")) {
            // Any class with "Tile" in it is a move tile, not a gimmick button
            return false;
        }

        // Check for gimmick button specific class names
        return className.contains("GimmickButton") || className.contains("DynamaxButton") ||
               className.contains("ZPowerButton") || className.contains("MegaButton") ||
               className.contains("TeraButton");
    }

    /**
     * Picks a label and colour from the button's lower-cased class name, or from getGimmickType
     * when the name is not specific. It draws a bordered box centred 8 pixels right of the given x
     * and 18 pixels above the given y. For a Terastallize button with a known tera type, it adds
     * room for a 14 pixel type icon after the text.
     */
    private static void renderGimmickTooltip(GuiGraphics graphics, Object gimmickButton, int buttonX, int buttonY) {
        try {
            String className = gimmickButton.getClass().getName().toLowerCase();
            String tooltipText;
            int tooltipColor;

            // Check class name first for most accurate type
            boolean isTerastallize = false;
            // The class-name tests come first. getGimmickType, which invokes getters and reads
            // every field, runs only when the name matches none of them.
            if (className.contains("mega")) {
                tooltipText = "Mega Evolve!";
                tooltipColor = 0xFFAA00FF;
            } else if (className.contains("tera")) {
                tooltipText = "Terastallize!";
                tooltipColor = 0xFF00AAFF;
                isTerastallize = true;
            } else if (className.contains("dynamax") || className.contains("gigantamax")) {
                tooltipText = "Dynamax!";
                tooltipColor = 0xFFFF0066;
            } else if (className.contains("zpower") || className.contains("zmove")) {
                tooltipText = "Z-Move!";
                tooltipColor = 0xFFFFAA00;
            } else {
                String gimmickType = getGimmickType(gimmickButton);
                if (gimmickType.contains("mega")) {
                    tooltipText = "Mega Evolve!";
                    tooltipColor = 0xFFAA00FF;
                } else if (gimmickType.contains("tera")) {
                    tooltipText = "Terastallize!";
                    tooltipColor = 0xFF00AAFF;
                    isTerastallize = true;
                } else if (gimmickType.contains("dynamax")) {
                    tooltipText = "Dynamax!";
                    tooltipColor = 0xFFFF0066;
                } else if (gimmickType.contains("z")) {
                    tooltipText = "Z-Move!";
                    tooltipColor = 0xFFFFAA00;
                } else {
                    tooltipText = "Gimmick!";
                    tooltipColor = 0xFFFFFFFF;
                }
            }

            // Get active Tera type for Terastallize tooltip
            String teraTypeName = null;
            if (isTerastallize) {
                // Only looked up for Terastallize, because it walks the player's party through
                // reflection.
                teraTypeName = getActiveTeraType();
            }

            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(tooltipText);
            int iconSize = 14;
            int iconPadding = 2;
            int totalWidth = textWidth;

            // If Terastallize with known type, add space for icon
            if (teraTypeName != null) {
                totalWidth += iconSize + iconPadding;
            }

            // Centres on buttonX + 8, the middle of a 16 pixel span; a 40 pixel label on a button
            // at x 100 starts at x 88. Both coordinates are kept at least 5 pixels from the
            // top-left corner.
            int tooltipX = buttonX + 8 - totalWidth / 2;
            int tooltipY = buttonY - 18;

            if (tooltipX < 5) tooltipX = 5;
            if (tooltipY < 5) tooltipY = 5;

            int bgColor = 0xE0000000;
            int paddingH = 3;  // Horizontal padding (left/right)
            int paddingV = 2;  // Vertical padding (top/bottom)
            // With an icon the content row is 14 pixels tall, and the 8 pixel text is moved down 3
            // pixels to centre it. Without an icon the row is just the text height.
            int contentHeight = teraTypeName != null ? iconSize : 8;  // Content height
            int contentY = tooltipY + paddingV;  // Start content after top padding
            int textOffsetY = teraTypeName != null ? (iconSize - 8) / 2 : 0;  // Center text vertically

            // Draw background from top padding to bottom padding
            graphics.fill(tooltipX - paddingH, tooltipY, tooltipX + totalWidth + paddingH, tooltipY + contentHeight + paddingV * 2, bgColor);

            int borderColor = tooltipColor;
            // The border is a one-pixel frame drawn just outside the background on all four sides,
            // in the label colour.
            graphics.fill(tooltipX - paddingH - 1, tooltipY - 1, tooltipX + totalWidth + paddingH + 1, tooltipY, borderColor);
            graphics.fill(tooltipX - paddingH - 1, tooltipY + contentHeight + paddingV * 2, tooltipX + totalWidth + paddingH + 1, tooltipY + contentHeight + paddingV * 2 + 1, borderColor);
            graphics.fill(tooltipX - paddingH - 1, tooltipY, tooltipX - paddingH, tooltipY + contentHeight + paddingV * 2, borderColor);
            graphics.fill(tooltipX + totalWidth + paddingH, tooltipY, tooltipX + totalWidth + paddingH + 1, tooltipY + contentHeight + paddingV * 2, borderColor);

            // Render text with vertical centering (shifted down by textOffsetY if icon present)
            graphics.drawString(font, tooltipText, tooltipX, contentY + textOffsetY, tooltipColor);

            // Render type icon for Terastallize
            if (teraTypeName != null) {
                int iconX = tooltipX + textWidth + iconPadding;
                int iconY = contentY;

                // Check if Mega Showdown is loaded
                boolean megaShowdownLoaded = Services.PLATFORM.isModLoaded("mega_showdown");

                if (megaShowdownLoaded) {
                    // Use Mega Showdown's custom Tera type textures
                    // Format: mega_showdown:textures/gui/summary/tera_types/type_name.png (lowercase!)
                    ResourceLocation teraIcon = ResourceLocation.parse(
                        "mega_showdown:textures/gui/summary/tera_types/" + teraTypeName.toLowerCase() + ".png"
                    );
                    // Textures are 32x32
                    graphics.blit(teraIcon, iconX, iconY, iconSize, iconSize, 0, 0, 32, 32, 32, 32);
                } else {
                    // Fallback to vanilla Cobblemon types.png
                    ElementalType elementType = TypeIconRenderer.stringToElementalType(teraTypeName);
                    if (elementType != null) {
                        ResourceLocation typeSheet = ResourceLocation.parse("cobblemon:textures/gui/types.png");
                        // Each type occupies a 36 pixel column of the sheet, so a type with
                        // multiplier 3 starts at x 108.
                        int textureX = elementType.getTextureXMultiplier() * 36;
                        // Note: we draw at iconSize but source is 36x36, causing slight scaling
                        // types.png is 648x36, so texV is always 0
                        graphics.blit(typeSheet, iconX, iconY, iconSize, iconSize, textureX, 0, 36, 36, 648, 36);
                    }
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * Draws a fixed grey Go Back label centred on buttonX + 8, 18 pixels above buttonY, clamped 5
     * pixels from the top-left corner. Here the padding surrounds the text on every side of the
     * anchor, so the box reaches 3 pixels above tooltipY, whereas the gimmick box starts at
     * tooltipY.
     */
    private static void renderBackButtonTooltip(GuiGraphics graphics, int buttonX, int buttonY) {
        try {
            String tooltipText = "Go Back";
            int tooltipColor = 0xFFCCCCCC;

            Font font = Minecraft.getInstance().font;
            int textWidth = font.width(tooltipText);

            int tooltipX = buttonX + 8 - textWidth / 2;
            int tooltipY = buttonY - 18;

            if (tooltipX < 5) tooltipX = 5;
            if (tooltipY < 5) tooltipY = 5;

            int bgColor = 0xE0000000;
            int padding = 3;
            int textHeight = 8;

            graphics.fill(tooltipX - padding, tooltipY - padding,
                         tooltipX + textWidth + padding, tooltipY + textHeight + padding, bgColor);

            int borderColor = tooltipColor;
            graphics.fill(tooltipX - padding - 1, tooltipY - padding - 1,
                         tooltipX + textWidth + padding + 1, tooltipY - padding, borderColor);
            graphics.fill(tooltipX - padding - 1, tooltipY + textHeight + padding,
                         tooltipX + textWidth + padding + 1, tooltipY + textHeight + padding + 1, borderColor);
            graphics.fill(tooltipX - padding - 1, tooltipY - padding,
                         tooltipX - padding, tooltipY + textHeight + padding, borderColor);
            graphics.fill(tooltipX + textWidth + padding, tooltipY - padding,
                         tooltipX + textWidth + padding + 1, tooltipY + textHeight + padding, borderColor);

            graphics.drawString(font, tooltipText, tooltipX, tooltipY, tooltipColor);
        } catch (Throwable e) {}
    }

    /**
     * Render type icons for all Pokemon on the switch screen.
     * Called during onScreenRender (in the render hook).
     */
    private static void renderSwitchScreenTypeIcons(GuiGraphics graphics) {
        // Works only from cachedTiles. For each switch tile with a known position it resolves the
        // Pokémon and asks BattleMessageSubscriber whether it is terastallized or mega evolved. It
        // then draws the Pokémon's effective types right-aligned near the tile's bottom-right
        // corner, growing leftwards.
        if (cachedTiles == null || cachedTiles.length == 0) return;

        try {
            // The type sheet holds one 36 pixel square per type in a single row 648 pixels wide;
            // each icon is scaled down to 12 pixels here.
            ResourceLocation typeSheet = ResourceLocation.parse("cobblemon:textures/gui/types.png");
            int iconSrcSize = 36;
            int sheetWidth = 648;
            int sheetHeight = 36;
            int displaySize = 12;
            int iconSpacing = 1;

            // Tera icon texture path and size (Mega Showdown textures are 32x32)
            String teraIconPath = "mega_showdown:textures/gui/summary/tera_types/";
            int teraIconSize = 32;

            // Check if Mega Showdown is loaded
            boolean megaShowdownLoaded = Services.PLATFORM.isModLoaded("mega_showdown");

            for (Object tile : cachedTiles) {
                if (tile == null) continue;

                try {
                    String tileClassName = tile.getClass().getName();

                    if (tileClassName.contains("SwitchTile")) {
                        int tileX = getTileX(tile);
                        int tileY = getTileY(tile);
                        int tileWidth = getTileWidth(tile);
                        int tileHeight = getTileHeight(tile);

                        // Only a zero position is rejected. Width and height come from
                        // getTileWidth and getTileHeight, which fall back to the default button
                        // size.
                        if (tileX <= 0 || tileY <= 0) continue;

                        Object pokemon = getPokemonFromSwitchTile(tile);
                        if (pokemon == null) continue;

                        String pokemonName = getPokemonSpeciesName(pokemon);
                        // Terastallized and mega state are looked up by the side name player and
                        // the species name; a null species name skips both lookups.
                        boolean isTerastallized = pokemonName != null && BattleMessageSubscriber.isTerastallized("player", pokemonName);
                        String teraType = pokemonName != null ? BattleMessageSubscriber.getTeraType("player", pokemonName) : null;

                        List<ElementalType> types = getTypesFromPokemon(pokemon);

                        if (!types.isEmpty()) {
                            // The icon row's right edge sits 18 pixels inside the tile's right
                            // edge, and its bottom sits 4 pixels above the tile bottom. Each icon
                            // is drawn at iconX - offsetX - 12, so the first type ends at iconX
                            // and each later type sits 13 pixels further left.
                            int iconX = tileX + tileWidth - 18;
                            int iconY = tileY + tileHeight - displaySize - 4;

                            // Blending is enabled and the shader colour reset to opaque white
                            // before the blits, so the icons keep their transparency and are not
                            // tinted by earlier drawing.
                            RenderSystem.enableBlend();
                            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

                            int offsetX = 0;

                            // If Terastallized with Stellar type (iridescent)
                            if (isTerastallized && megaShowdownLoaded && teraType != null && teraType.equalsIgnoreCase("stellar")) {
                                ResourceLocation stellarIcon = ResourceLocation.parse(teraIconPath + "stellar.png");
                                graphics.blit(stellarIcon, iconX - offsetX - displaySize, iconY, displaySize, displaySize,
                                             0, 0, teraIconSize, teraIconSize, teraIconSize, teraIconSize);
                            } else {
                                // Draw type icons
                                for (ElementalType type : types) {
                                    // If Terastallized, use Tera icon instead of type icon
                                    if (isTerastallized && megaShowdownLoaded) {
                                        String typeName = type.getName().toLowerCase();
                                        ResourceLocation teraIcon = ResourceLocation.parse(teraIconPath + typeName + ".png");
                                        graphics.blit(teraIcon, iconX - offsetX - displaySize, iconY, displaySize, displaySize,
                                                     0, 0, teraIconSize, teraIconSize, teraIconSize, teraIconSize);
                                    } else {
                                        // Normal type icon
                                        int textureX = type.getTextureXMultiplier() * iconSrcSize;
                                        graphics.blit(typeSheet, iconX - offsetX - displaySize, iconY, displaySize, displaySize,
                                                     textureX, 0, iconSrcSize, iconSrcSize, sheetWidth, sheetHeight);
                                    }
                                    offsetX += displaySize + iconSpacing;
                                }
                            }

                            // The mega icon goes left of the whole type row. With two types the
                            // row is 12 + 1 + 12 = 25 pixels wide, so with the default offsets the
                            // icon's x is iconX - 25 - 8 - 2 + 5 = iconX - 30, and it is raised 5
                            // pixels.
                            if (pokemonName != null && BattleMessageSubscriber.isMegaEvolved("player", pokemonName)) {
                                ResourceLocation megaIcon = ResourceLocation.parse("cobblemon-battle-extras:textures/gui/mega_icon.png");
                                int megaIconSize = 64;
                                int megaDisplaySize = MEGA_ICON_SIZE_SWITCH;
                                int typeIconsWidth = types.size() * displaySize + (types.size() - 1) * iconSpacing;
                                int megaIconX = iconX - typeIconsWidth - megaDisplaySize - 2 + MEGA_ICON_OFFSET_X_SWITCH;
                                int megaIconY = iconY + MEGA_ICON_OFFSET_Y_SWITCH;
                                graphics.blit(megaIcon, megaIconX, megaIconY, megaDisplaySize, megaDisplaySize,
                                             0, 0, megaIconSize, megaIconSize, megaIconSize, megaIconSize);
                            }
                        }
                    }
                } catch (Throwable e) {}
            }
        } catch (Throwable e) {}
    }

    private static List<ElementalType> getTypesFromPokemon(Object pokemon) {
        // Works out the types to show for a party Pokémon from battle state tracked by
        // BattleMessageSubscriber, in priority order. Soak forces Water alone, a tera type
        // replaces everything, and mega types replace the base types. Otherwise the base types are
        // read from the form, the species or the Pokémon itself. Roost then removes Flying,
        // leaving Normal if nothing remains, and Burn Up removes Fire. On any failure it returns
        // whatever was collected, possibly nothing.
        List<ElementalType> result = new ArrayList<>();

        try {
            String pokemonName = getPokemonSpeciesName(pokemon);

            // Each override applies only if its type name resolves; an unresolved name falls
            // through to the next rule instead of returning an empty list.
            if (pokemonName != null && BattleMessageSubscriber.isSoaked("player", pokemonName)) {
                // Soaked makes Pokemon Water-type
                ElementalType waterType = stringToElementalType("water");
                if (waterType != null) {
                    result.add(waterType);
                    return result;
                }
            }

            // Check for Terastallized - Tera type overrides everything
            if (pokemonName != null) {
                String teraType = BattleMessageSubscriber.getTeraType("player", pokemonName);
                if (teraType != null && !teraType.isEmpty()) {
                    ElementalType teraElementType = stringToElementalType(teraType);
                    if (teraElementType != null) {
                        result.add(teraElementType);
                        return result;
                    }
                }
            }

            // Check for Mega Evolution - mega types override base types
            if (pokemonName != null) {
                List<String> megaTypes = BattleMessageSubscriber.getMegaTypes("player", pokemonName);
                if (megaTypes != null && !megaTypes.isEmpty()) {
                    for (String typeName : megaTypes) {
                        ElementalType megaType = stringToElementalType(typeName);
                        if (megaType != null) {
                            result.add(megaType);
                        }
                    }
                    // This branch returns before the Roost and Burn Up steps further down, so it
                    // applies Roost itself and Burn Up never touches mega types.
                    if (!result.isEmpty()) {
                        // Handle Roost if Flying-type
                        if (BattleMessageSubscriber.isRoosted("player", pokemonName)) {
                            result.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                            if (result.isEmpty()) {
                                ElementalType normalType = stringToElementalType("normal");
                                if (normalType != null) result.add(normalType);
                            }
                        }
                        return result;
                    }
                }
            }

            // Base types are looked up on the form first, then the species, then the Pokémon
            // itself. Each step runs only if the previous one produced null, and entries that are
            // not ElementalType are dropped.
            Object types = null;
            try {
                Method getForm = pokemon.getClass().getMethod("getForm");
                Object form = getForm.invoke(pokemon);
                if (form != null) {
                    Method getTypes = form.getClass().getMethod("getTypes");
                    types = getTypes.invoke(form);
                }
            } catch (Throwable e) {}

            if (types == null) {
                try {
                    Method getSpecies = pokemon.getClass().getMethod("getSpecies");
                    Object species = getSpecies.invoke(pokemon);
                    if (species != null) {
                        Method getTypes = species.getClass().getMethod("getTypes");
                        types = getTypes.invoke(species);
                    }
                } catch (Throwable e) {}
            }

            if (types == null) {
                try {
                    Method getTypes = pokemon.getClass().getMethod("getTypes");
                    types = getTypes.invoke(pokemon);
                } catch (Throwable e) {}
            }

            if (types instanceof Iterable) {
                for (Object type : (Iterable<?>) types) {
                    if (type instanceof ElementalType) result.add((ElementalType) type);
                }
            }

            // Used only when the collection lookup produced no types. If the secondary getter is
            // absent, the primary type already added is kept.
            if (result.isEmpty()) {
                try {
                    Method getPrimary = pokemon.getClass().getMethod("getPrimaryType");
                    Object primary = getPrimary.invoke(pokemon);
                    if (primary instanceof ElementalType) result.add((ElementalType) primary);
                    Method getSecondary = pokemon.getClass().getMethod("getSecondaryType");
                    Object secondary = getSecondary.invoke(pokemon);
                    if (secondary instanceof ElementalType) result.add((ElementalType) secondary);
                } catch (Throwable e) {}
            }

            // Apply Roost: Flying type is removed (but Terastallized types are already set and won't reach here)
            if (pokemonName != null && BattleMessageSubscriber.isRoosted("player", pokemonName)) {
                if (!result.isEmpty()) {
                    result.removeIf(type -> {
                        String typeName = type.getName().toLowerCase();
                        return typeName.equals("flying");
                    });
                    // If we removed all types, default to Normal
                    if (result.isEmpty()) {
                        ElementalType normalType = stringToElementalType("normal");
                        if (normalType != null) {
                            result.add(normalType);
                        }
                    }
                }
            }

            // Apply Burn Up: Fire type is removed
            if (pokemonName != null && BattleMessageSubscriber.hasBurnedUp("player", pokemonName)) {
                if (!result.isEmpty()) {
                    result.removeIf(type -> {
                        String typeName = type.getName().toLowerCase();
                        return typeName.equals("fire");
                    });
                }
            }

        } catch (Throwable e) {}

        return result;
    }

    /**
     * Resolves a type by lower-cased name through ElementalTypes.get, looked up by reflection on
     * every call. It returns null for a null or empty name, an unknown name, or any failure.
     */
    private static ElementalType stringToElementalType(String typeName) {
        if (typeName == null || typeName.isEmpty()) return null;
        try {
            Class<?> elementalTypesClass = Class.forName("com.cobblemon.mod.common.api.types.ElementalTypes");
            Method getMethod = elementalTypesClass.getMethod("get", String.class);
            Object result = getMethod.invoke(null, typeName.toLowerCase());
            if (result instanceof ElementalType) return (ElementalType) result;
        } catch (Throwable t) {
            LOGGER.debug("Could not resolve type: {}", typeName);
        }
        return null;
    }

    /**
     * Render a tooltip showing all moves for a Pokemon on the switch screen.
     */
    private static void renderSwitchMovesTooltip(GuiGraphics graphics, Object switchTile, int tileX, int tileY, int tileWidth, int tileHeight) {
        // Lists each move of the party Pokémon with a type icon, its name and colour-coded PP,
        // plus its ability below a separator. The box goes to the left of tiles whose centre lies
        // in the left half of the screen and to the right of the others. It is vertically centred
        // on the tile and kept 5 pixels inside the left, right and top edges.
        if (!BattleExtrasConfig.isSwitchTooltipsEnabled()) return;

        try {
            // Get the Pokemon from the SwitchTile
            Object pokemon = getPokemonFromSwitchTile(switchTile);
            if (pokemon == null) return;

            // Get all moves from the Pokemon with PP data
            List<MoveDisplayInfo> moveInfos = getMovesWithPPFromPokemon(pokemon);
            if (moveInfos.isEmpty()) return;

            // Get the Pokemon's ability
            String abilityName = getAbilityFromPokemon(pokemon);

            Font font = Minecraft.getInstance().font;
            ResourceLocation typeSheet = ResourceLocation.parse("cobblemon:textures/gui/types.png");
            int iconSrcSize = 36;
            int sheetWidth = 648;
            int sheetHeight = 36;
            int iconDisplaySize = 10;
            int lineHeight = 12;

            // Calculate max width needed (move with PP)
            int maxWidth = 0;
            // The widest line sets the box width. The measured string matches what is drawn,
            // because the PP text is drawn as a separate run directly after the name.
            for (MoveDisplayInfo info : moveInfos) {
                // Format: "MoveName X/Y"
                String displayText = info.displayName + " " + info.currentPP + "/" + info.maxPP;
                int width = font.width(displayText);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }

            // Include ability text width in maxWidth calculation
            if (abilityName != null && !abilityName.isEmpty()) {
                // Measured with the same translatable component that is drawn later, so the width
                // matches the rendered text in the current language.
                Component abilityComponent = Component.translatable("move.battleinfo.ability", abilityName);
                int abilityWidth = font.width(abilityComponent);
                if (abilityWidth > maxWidth) {
                    maxWidth = abilityWidth;
                }
            }

            int padding = 5;
            // The width adds 5 pixels of padding on each side, the 10 pixel icon and a 6 pixel
            // allowance, so a widest line of 100 pixels gives 100 + 10 + 10 + 6 = 126. The height
            // is 12 pixels per move plus 10 of padding, so four moves give 58, and 16 more are
            // added when an ability line is shown.
            int boxWidth = maxWidth + padding * 2 + iconDisplaySize + 6;
            // Add extra height for ability line if present
            int boxHeight = moveInfos.size() * lineHeight + padding * 2;
            if (abilityName != null && !abilityName.isEmpty()) {
                boxHeight += lineHeight + 4; // Add space for ability and a line
            }

            // Position tooltip to side of the switch tile
            int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
            int tileCenterX = tileX + tileWidth / 2;
            // Left-half tiles get the box on their left, 8 pixels away. If that passes the left
            // margin, the clamp below moves the box to x 5.
            boolean isLeftColumn = tileCenterX < screenWidth / 2;

            int tooltipX;
            if (isLeftColumn) {
                tooltipX = tileX - boxWidth - 8;
            } else {
                tooltipX = tileX + tileWidth + 8;
            }

            int tooltipY = tileY + tileHeight / 2 - boxHeight / 2;

            // Keep tooltip on screen
            if (tooltipX < 5) tooltipX = 5;
            // The right clamp runs after the left one, so a box wider than the screen ends at the
            // right clamp position.
            if (tooltipX + boxWidth > screenWidth - 5) tooltipX = screenWidth - boxWidth - 5;
            if (tooltipY < 5) tooltipY = 5;

            // Draw background
            int bgColor = 0xC8101020;  // Semi-transparent dark blue
            graphics.fill(tooltipX, tooltipY, tooltipX + boxWidth, tooltipY + boxHeight, bgColor);

            // Draw border
            int borderColor = 0xDD4488FF;  // Slightly transparent blue
            graphics.fill(tooltipX - 1, tooltipY - 1, tooltipX + boxWidth + 1, tooltipY, borderColor);
            graphics.fill(tooltipX - 1, tooltipY + boxHeight, tooltipX + boxWidth + 1, tooltipY + boxHeight + 1, borderColor);
            graphics.fill(tooltipX - 1, tooltipY, tooltipX, tooltipY + boxHeight, borderColor);
            graphics.fill(tooltipX + boxWidth, tooltipY, tooltipX + boxWidth + 1, tooltipY + boxHeight, borderColor);

            // Enable blend for icons
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            int yOffset = tooltipY + padding;
            for (MoveDisplayInfo info : moveInfos) {
                int iconX = tooltipX + padding;
                int iconY = yOffset;

                // Draw type icon (or colored square as fallback)
                if (info.moveType != null) {
                    // The icon's sheet column comes from getTextureXMultiplier called through
                    // reflection, because moveType is held as a plain Object. If the call throws,
                    // a square in the move's colour from BattleMessageColorizer is drawn instead,
                    // white when no colour is known.
                    try {
                        // Try to get the type's texture X multiplier via reflection
                        Method getXMultiplier = info.moveType.getClass().getMethod("getTextureXMultiplier");
                        Object xMultResult = getXMultiplier.invoke(info.moveType);
                        if (xMultResult instanceof Number) {
                            int textureX = ((Number) xMultResult).intValue() * iconSrcSize;
                            graphics.blit(typeSheet, iconX, iconY, iconDisplaySize, iconDisplaySize,
                                         textureX, 0, iconSrcSize, iconSrcSize, sheetWidth, sheetHeight);
                        }
                    } catch (Exception e) {
                        // Fallback: draw colored square based on move name
                        Integer typeColor = BattleMessageColorizer.getMoveTypeColor(info.rawName);
                        if (typeColor == null) typeColor = 0xFFFFFF;
                        // OR-ing with 0xFF000000 forces full opacity. The square is inset one
                        // pixel at the top and bottom, so it is 10 pixels wide and 8 tall.
                        graphics.fill(iconX, iconY + 1, iconX + iconDisplaySize, iconY + 1 + iconDisplaySize - 2, typeColor | 0xFF000000);
                    }
                } else {
                    // Fallback: draw colored square based on move name
                    Integer typeColor = BattleMessageColorizer.getMoveTypeColor(info.rawName);
                    if (typeColor == null) typeColor = 0xFFFFFF;
                    graphics.fill(iconX, iconY + 1, iconX + iconDisplaySize, iconY + 1 + iconDisplaySize - 2, typeColor | 0xFF000000);
                }

                // Draw move name
                String displayName = info.displayName;
                int nameX = tooltipX + padding + iconDisplaySize + 4;
                graphics.drawString(font, displayName, nameX, yOffset + 1, 0xFFFFFFFF);

                // Draw PP with color coding
                String ppText = " " + info.currentPP + "/" + info.maxPP;
                // The PP text starts right after the name's measured width, and its leading space
                // separates the two runs.
                int ppX = nameX + font.width(displayName);
                int ppColor = getPPColor(info.currentPP, info.maxPP);
                graphics.drawString(font, ppText, ppX, yOffset + 1, ppColor);

                yOffset += lineHeight;
            }

            // Draw ability at the bottom
            if (abilityName != null && !abilityName.isEmpty()) {
                // Draw a separator line
                yOffset += 2;
                // The separator sits 2 pixels below the last move line, and the ability text 3
                // pixels below that, inside the 16 pixels reserved earlier.
                graphics.fill(tooltipX + padding, yOffset, tooltipX + boxWidth - padding, yOffset + 1, 0xAA444466);
                yOffset += 3;

                // Draw ability text
                Component abilityComponent = Component.translatable("move.battleinfo.ability", abilityName);
                graphics.drawString(font, abilityComponent, tooltipX + padding, yOffset, 0xFFAABBFF);
            }
        } catch (Throwable e) {}
    }

    /**
     * Get color for PP display based on current/max ratio.
     */
    private static int getPPColor(int current, int max) {
        // Grey when max is not positive, red at zero, orange up to a quarter, yellow up to half,
        // green above. For example, 5/20 is 0.25 and orange, while 6/20 is 0.3 and yellow.
        if (max <= 0) return 0xFFAAAAAA;
        float ratio = (float) current / (float) max;
        // Checked before the ratios, so zero PP is red even though 0.0 would also pass the orange
        // test.
        if (current == 0) return 0xFFFF4444;  // Red - no PP
        if (ratio <= 0.25f) return 0xFFFFAA00;  // Orange - low PP
        if (ratio <= 0.50f) return 0xFFFFFF00;  // Yellow - medium PP
        return 0xFF44FF44;  // Green - good PP
    }

    /**
     * Helper class to store move display information including PP.
     */
    private static class MoveDisplayInfo {
        /**
         * Plain holder filled by getMovesWithPPFromPokemon. moveType is an Object because it comes
         * from a reflected call and may not be an ElementalType; displayName is what is shown.
         */
        String rawName; // Kept for type color lookup fallback
        String displayName;
        int currentPP;
        int maxPP;
        Object moveType;

        MoveDisplayInfo(String rawName, String displayName, int currentPP, int maxPP, Object moveType) {
            this.rawName = rawName;
            this.displayName = displayName;
            this.currentPP = currentPP;
            this.maxPP = maxPP;
            this.moveType = moveType;
        }
    }

    /**
     * Collects display data for each move of a party Pokémon by trying several getter names for
     * the move set, the moves, the name, the PP and the type. PP read from the move is replaced by
     * PP that BattleMessageSubscriber tracks for this species and move name. When nothing is
     * tracked yet, the values read here are passed to initializeMovePP. Moves without a name are
     * skipped, and any failure returns the moves collected so far.
     */
    private static List<MoveDisplayInfo> getMovesWithPPFromPokemon(Object pokemon) {
        List<MoveDisplayInfo> result = new ArrayList<>();

        try {
            // Get Pokemon species name for battle-tracked PP lookup
            String pokemonName = getPokemonSpeciesName(pokemon);

            // Try to get moves from the Pokemon
            Object moveSet = null;
            // The first name that exists and returns non-null wins. A name that exists but throws
            // when invoked ends the whole lookup through the outer catch, returning an empty list.
            String[] moveSetMethods = {"getMoveSet", "getMoves", "moveSet", "moves", "getMoveset"};
            for (String methodName : moveSetMethods) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    moveSet = method.invoke(pokemon);
                    if (moveSet != null) break;
                } catch (NoSuchMethodException ignored) {
                    // Try next method name
                }
            }
            if (moveSet == null) return result;

            // Try to get the actual moves, several approaches
            Iterable<?> moveIterable = null;

            // First try getMoves as an iterable
            try {
                Method getMovesMethod = moveSet.getClass().getMethod("getMoves");
                Object movesObj = getMovesMethod.invoke(moveSet);
                if (movesObj instanceof Iterable) {
                    moveIterable = (Iterable<?>) movesObj;
                }
            } catch (NoSuchMethodException ignored) {
            }

            // If that failed, try iterating moveSet directly
            if (moveIterable == null && moveSet instanceof Iterable) {
                moveIterable = (Iterable<?>) moveSet;
            }

            if (moveIterable != null) {
                for (Object move : moveIterable) {
                    if (move == null) continue;

                    String moveName = null;
                    int currentPP = 0;
                    int maxPP = 0;

                    // Get move name
                    String[] nameMethods = {"getName", "getDisplayName", "name"};
                    for (String methodName : nameMethods) {
                        try {
                            Method method = move.getClass().getMethod(methodName);
                            Object nameResult = method.invoke(move);
                            if (nameResult != null) {
                                moveName = nameResult.toString();
                                break;
                            }
                        } catch (NoSuchMethodException ignored) {
                            // Try next method name
                        }
                    }

                    // Try getting template if name not found directly
                    if (moveName == null) {
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                Method nameMethod = template.getClass().getMethod("getName");
                                Object nameResult = nameMethod.invoke(template);
                                if (nameResult != null) {
                                    moveName = nameResult.toString();
                                }
                            }
                        } catch (NoSuchMethodException ignored) {
                        }
                    }

                    // Get current PP
                    try {
                        Method getPP = move.getClass().getMethod("getCurrentPp");
                        Object ppResult = getPP.invoke(move);
                        if (ppResult instanceof Number) {
                            currentPP = ((Number) ppResult).intValue();
                        }
                    } catch (NoSuchMethodException e) {
                        try {
                            Method getPP = move.getClass().getMethod("getPp");
                            Object ppResult = getPP.invoke(move);
                            if (ppResult instanceof Number) {
                                currentPP = ((Number) ppResult).intValue();
                            }
                        } catch (NoSuchMethodException ignored) {
                        }
                    }

                    // Get max PP from template
                    try {
                        Method getMaxPP = move.getClass().getMethod("getMaxPp");
                        Object maxPPResult = getMaxPP.invoke(move);
                        if (maxPPResult instanceof Number) {
                            maxPP = ((Number) maxPPResult).intValue();
                        }
                    } catch (NoSuchMethodException e) {
                        // Try to get from template
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                Method ppMethod = template.getClass().getMethod("getPp");
                                Object ppResult = ppMethod.invoke(template);
                                if (ppResult instanceof Number) {
                                    maxPP = ((Number) ppResult).intValue();
                                }
                            }
                        } catch (NoSuchMethodException ignored) {
                        }
                    }

                    // If max PP is still 0, assume current is max (undepleted move)
                    if (maxPP == 0 && currentPP > 0) {
                        maxPP = currentPP;
                    }

                    // Override with battle-tracked PP if available (most accurate)
                    if (moveName != null) {
                        // The lookup uses the species name and the raw move name read above; the
                        // species name may be null here. A tracked entry holds the current PP at
                        // [0] and the max PP at [1].
                        int[] battleTrackedPP = BattleMessageSubscriber.getMovePP(pokemonName, moveName);
                        if (battleTrackedPP != null) {
                            currentPP = battleTrackedPP[0];
                            maxPP = battleTrackedPP[1];
                            LOGGER.debug("[CustomController] Using BATTLE-TRACKED PP for {}'s {} -> {}/{}",
                                pokemonName, moveName, currentPP, maxPP);
                        } else {
                            // Initialize tracking for the first time this battle
                            BattleMessageSubscriber.initializeMovePP(pokemonName, moveName, currentPP, maxPP);
                            LOGGER.debug("[CustomController] Initialized PP tracking for {}'s {} -> {}/{}",
                                pokemonName, moveName, currentPP, maxPP);
                        }
                    }

                    // Get move type
                    Object moveType = null;
                    // The type comes from the template's getElementalType. When getTemplate or
                    // that getter is absent, the move's own getElementalType is tried, and getType
                    // is tried last if the result is still null.
                    try {
                        Method getTemplate = move.getClass().getMethod("getTemplate");
                        Object template = getTemplate.invoke(move);
                        if (template != null) {
                            Method getElementalType = template.getClass().getMethod("getElementalType");
                            moveType = getElementalType.invoke(template);
                        }
                    } catch (NoSuchMethodException ignored) {
                        try {
                            Method getElementalType = move.getClass().getMethod("getElementalType");
                            moveType = getElementalType.invoke(move);
                        } catch (NoSuchMethodException e2) {
                        }
                    }

                    if (moveType == null) {
                        try {
                            Method getType = move.getClass().getMethod("getType");
                            moveType = getType.invoke(move);
                        } catch (NoSuchMethodException e3) {
                        }
                    }

                    if (moveName != null && !moveName.isEmpty()) {
                        // Get display name - try template's displayName first, fall back to formatting move ID
                        String displayName = moveName;

                        // Try to get the localized display name from the template
                        try {
                            Method getTemplate = move.getClass().getMethod("getTemplate");
                            Object template = getTemplate.invoke(move);
                            if (template != null) {
                                // Try getDisplayName() which returns a Component
                                try {
                                    Method getDisplayName = template.getClass().getMethod("getDisplayName");
                                    Object displayNameComponent = getDisplayName.invoke(template);
                                    if (displayNameComponent != null) {
                                        // Get the string from the Component
                                        Method getString = displayNameComponent.getClass().getMethod("getString");
                                        displayName = getString.invoke(displayNameComponent).toString();
                                    }
                                } catch (Exception e) {
                                    // Fall back to formatMoveName
                                    displayName = formatMoveName(moveName);
                                }
                            }
                        } catch (Exception e) {
                            // Fall back to formatMoveName
                            displayName = formatMoveName(moveName);
                        }

                        result.add(new MoveDisplayInfo(moveName, displayName, currentPP, maxPP, moveType));
                    }
                }
            }

        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * Get the Pokemon's species name for use as a key in the move data map.
     */
    private static String getPokemonSpeciesName(Object pokemon) {
        // Tries the species name, then getDisplayName, then getName, each turned into a string
        // with toString. It returns null when none yields a value or a getter throws.
        if (pokemon == null) return null;

        try {
            // Try to get species name
            try {
                Method getSpecies = pokemon.getClass().getMethod("getSpecies");
                Object species = getSpecies.invoke(pokemon);
                if (species != null) {
                    Method getName = species.getClass().getMethod("getName");
                    Object name = getName.invoke(species);
                    if (name != null) {
                        return name.toString();
                    }
                }
            } catch (NoSuchMethodException ignored) {}

            // Try getDisplayName
            try {
                Method getDisplayName = pokemon.getClass().getMethod("getDisplayName");
                Object name = getDisplayName.invoke(pokemon);
                if (name != null) {
                    return name.toString();
                }
            } catch (NoSuchMethodException ignored) {}

            // Try getName
            try {
                Method getName = pokemon.getClass().getMethod("getName");
                Object name = getName.invoke(pokemon);
                if (name != null) {
                    return name.toString();
                }
            } catch (NoSuchMethodException ignored) {}

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    // Party PP cache - stores move data from all Pokemon in the player's party
    // Key: lowercase Pokemon name, Value: map of move name -> [currentPP, maxPP]
    private static final java.util.Map<String, java.util.Map<String, int[]>> cachedPartyPP = new java.util.concurrent.ConcurrentHashMap<>();

    // GLFW Key codes (standard GLFW constants)
    private static final int GLFW_KEY_UP = 265;
    private static final int GLFW_KEY_DOWN = 264;
    private static final int GLFW_KEY_LEFT = 263;
    private static final int GLFW_KEY_RIGHT = 262;
    private static final int GLFW_KEY_W = 87;
    private static final int GLFW_KEY_A = 65;
    private static final int GLFW_KEY_S = 83;
    private static final int GLFW_KEY_D = 68;
    private static final int GLFW_KEY_ENTER = 257;
    private static final int GLFW_KEY_KP_ENTER = 335;
    private static final int GLFW_KEY_SPACE = 32;
    /**
     * Backspace is the only keyboard back key; the other keys declared here are polled alongside
     * the game's movement and use keybinds.
     */
    private static final int GLFW_KEY_BACKSPACE = 259;
    @SuppressWarnings("unused")
    private static final int GLFW_KEY_ESCAPE = 256;

    // GLFW Action codes
    private static final int GLFW_PRESS = 1;

    // Controller thresholds
    private static final float STICK_DEADZONE = 0.5f;

    /**
     * Refresh the cached Pokemon party PP data.
     */
    private static void refreshPartyPPData() {
        // Rebuilds cachedPartyPP from the player's party. The map is cleared first, so a failure
        // part-way leaves it empty or partly filled rather than stale. Each Pokémon's moves are
        // stored under lower-cased names with [current, max] PP, and a Pokémon with no named moves
        // gets no entry.
        cachedPartyPP.clear();

        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Method getStorage = cobblemonClass.getMethod("getStorage");
            Object storage = getStorage.invoke(null);
            if (storage == null) return;

            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;

            Method getParty = storage.getClass().getMethod("getParty", net.minecraft.world.entity.player.Player.class);
            Object party = getParty.invoke(storage, mc.player);
            if (party == null) return;

            Method iteratorMethod = party.getClass().getMethod("iterator");
            Object iter = iteratorMethod.invoke(party);
            // The party is walked through its reflected iterator method; if the result is not a
            // java.util.Iterator, nothing is cached.
            if (iter instanceof java.util.Iterator<?> it) {
                while (it.hasNext()) {
                    Object pokemon = it.next();
                    if (pokemon == null) continue;

                    String pokemonName = getPokemonSpeciesName(pokemon);
                    if (pokemonName == null) continue;

                    java.util.Map<String, int[]> movePPMap = new java.util.concurrent.ConcurrentHashMap<>();

                    Object moveSet = null;
                    try {
                        Method getMoveSet = pokemon.getClass().getMethod("getMoveSet");
                        moveSet = getMoveSet.invoke(pokemon);
                    } catch (NoSuchMethodException ignored) {}

                    if (moveSet == null) continue;

                    Iterable<?> moveIterable = null;
                    try {
                        Method getMoves = moveSet.getClass().getMethod("getMoves");
                        Object movesObj = getMoves.invoke(moveSet);
                        if (movesObj instanceof Iterable) {
                            moveIterable = (Iterable<?>) movesObj;
                        }
                    } catch (NoSuchMethodException ignored) {}

                    if (moveIterable == null && moveSet instanceof Iterable) {
                        moveIterable = (Iterable<?>) moveSet;
                    }

                    if (moveIterable != null) {
                        for (Object move : moveIterable) {
                            if (move == null) continue;

                            String moveName = null;
                            int currentPP = 0;
                            int maxPP = 0;

                            // Here the template name is tried only when getName does not exist,
                            // not when it returns null.
                            try {
                                Method getName = move.getClass().getMethod("getName");
                                Object nameResult = getName.invoke(move);
                                if (nameResult != null) {
                                    moveName = nameResult.toString();
                                }
                            } catch (NoSuchMethodException ignored) {
                                try {
                                    Method getTemplate = move.getClass().getMethod("getTemplate");
                                    Object template = getTemplate.invoke(move);
                                    if (template != null) {
                                        Method nameMethod = template.getClass().getMethod("getName");
                                        Object nameResult = nameMethod.invoke(template);
                                        if (nameResult != null) {
                                            moveName = nameResult.toString();
                                        }
                                    }
                                } catch (NoSuchMethodException ignored2) {}
                            }

                            try {
                                Method getCurrentPp = move.getClass().getMethod("getCurrentPp");
                                Object ppResult = getCurrentPp.invoke(move);
                                if (ppResult instanceof Number) {
                                    currentPP = ((Number) ppResult).intValue();
                                }
                            } catch (NoSuchMethodException ignored) {
                                try {
                                    Method getPp = move.getClass().getMethod("getPp");
                                    Object ppResult = getPp.invoke(move);
                                    if (ppResult instanceof Number) {
                                        currentPP = ((Number) ppResult).intValue();
                                    }
                                } catch (NoSuchMethodException ignored2) {}
                            }

                            try {
                                Method getMaxPp = move.getClass().getMethod("getMaxPp");
                                Object maxResult = getMaxPp.invoke(move);
                                if (maxResult instanceof Number) {
                                    maxPP = ((Number) maxResult).intValue();
                                }
                            } catch (NoSuchMethodException ignored) {}

                            if (moveName != null && !moveName.isEmpty()) {
                                // Keys are lower-cased so getPartyPokemonMovePP can match names
                                // without regard to case; a later move with the same name
                                // overwrites the earlier one.
                                movePPMap.put(moveName.toLowerCase(), new int[]{currentPP, maxPP});
                            }
                        }
                    }

                    if (!movePPMap.isEmpty()) {
                        // Party members with the same species name share one key, so the one
                        // iterated last replaces the earlier ones.
                        cachedPartyPP.put(pokemonName.toLowerCase(), movePPMap);
                        LOGGER.debug("[CustomController] Cached PP for {}: {}", pokemonName, movePPMap.size() + " moves");
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("[CustomController] Error refreshing party PP: {}", t.getMessage());
        }
    }

    /**
     * Looks up [current, max] PP by lower-cased species name and move name. If the species has an
     * entry, only that entry is consulted, even when it lacks the move. Only an unknown species
     * falls back to the first party member, in map iteration order, that has a move with that
     * name.
     */
    private static int[] getPartyPokemonMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        java.util.Map<String, int[]> moves = cachedPartyPP.get(lowerPokemon);
        if (moves != null) {
            return moves.get(lowerMove);
        }

        for (java.util.Map<String, int[]> moveMap : cachedPartyPP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }

        return null;
    }

    /**
     * Finds the tera type name of the Pokémon acting in the battle's first unanswered request. It
     * takes that Pokémon's UUID and fetches the player's party through a two-argument getParty
     * whose second argument is chosen by parameter type. It returns the matching party member's
     * tera type as its showdown id or, failing that, as its type's name. Any missing link in the
     * chain gives null.
     */
    private static String getActiveTeraType() {
        try {
            var battle = com.cobblemon.mod.common.client.CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return null;

            var request = battle.getFirstUnansweredRequest();
            if (request == null) return null;

            var activePokemon = request.getActivePokemon();
            if (activePokemon == null) return null;

            java.util.UUID pokemonUuid = null;
            Object battlePokemon = activePokemon.getBattlePokemon();
            if (battlePokemon != null) {
                try {
                    Method getUuidMethod = battlePokemon.getClass().getMethod("getUuid");
                    Object uuidObj = getUuidMethod.invoke(battlePokemon);
                    if (uuidObj instanceof java.util.UUID) {
                        pokemonUuid = (java.util.UUID) uuidObj;
                    }
                } catch (NoSuchMethodException ignored) {}
            }

            if (pokemonUuid == null) return null;

            net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
            if (player == null) return null;

            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            java.lang.reflect.Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);
            if (cobblemonInstance == null) return null;

            Method getStorageMethod = cobblemonInstance.getClass().getMethod("getStorage");
            Object storage = getStorageMethod.invoke(cobblemonInstance);
            if (storage == null) return null;

            Object party = null;
            try {
                Method getPartyMethod = null;
                Class<?> secondParamClass = null;

                // The getParty overload is found by shape: two parameters, the first a UUID. An
                // enum second parameter receives its first declared constant. A registry-access
                // second parameter receives the current level's registry access, matched by either
                // of two class-name fragments.
                for (Method m : storage.getClass().getMethods()) {
                    if (m.getName().equals("getParty") && m.getParameterCount() == 2) {
                        Class<?>[] params = m.getParameterTypes();
                        if (params[0] == java.util.UUID.class) {
                            getPartyMethod = m;
                            secondParamClass = params[1];
                            break;
                        }
                    }
                }

                if (getPartyMethod == null || secondParamClass == null) return null;

                Object secondParam = null;
                if (secondParamClass.isEnum()) {
                    Object[] enumConstants = secondParamClass.getEnumConstants();
                    if (enumConstants != null && enumConstants.length > 0) {
                        secondParam = enumConstants[0];
                    }
                } else if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.level != null) {
                        secondParam = mc.level.registryAccess();
                    }
                }

                // Any second-parameter type other than those two leaves secondParam null, so no
                // party is fetched.
                if (secondParam == null) return null;

                party = getPartyMethod.invoke(storage, player.getUUID(), secondParam);

            } catch (Exception e) {
                LOGGER.error("[CustomController] getActiveTeraType: Failed to get party", e);
                return null;
            }

            if (party == null) return null;

            Method iteratorMethod = party.getClass().getMethod("iterator");
            // The result is cast straight to Iterator, so anything else throws into the outer
            // catch and the method returns null.
            Iterator<?> iterator = (Iterator<?>) iteratorMethod.invoke(party);

            while (iterator.hasNext()) {
                Object pokemon = iterator.next();
                if (pokemon == null) continue;

                try {
                    Method getUuidMethod = pokemon.getClass().getMethod("getUuid");
                    Object uuidObj = getUuidMethod.invoke(pokemon);

                    // pokemonUuid is non-null here, so calling equals on it tolerates a null UUID
                    // from a party member.
                    if (pokemonUuid.equals(uuidObj)) {
                        Method getTeraTypeMethod = pokemon.getClass().getMethod("getTeraType");
                        Object teraType = getTeraTypeMethod.invoke(pokemon);

                        if (teraType == null) return null;

                        String teraTypeName = null;

                        // showdownId is preferred; the getType route runs only when showdownId
                        // does not exist.
                        try {
                            Method showdownIdMethod = teraType.getClass().getMethod("showdownId");
                            teraTypeName = (String) showdownIdMethod.invoke(teraType);
                        } catch (NoSuchMethodException noShowdownId) {
                            try {
                                Method getTypeMethod = teraType.getClass().getMethod("getType");
                                Object elementalType = getTypeMethod.invoke(teraType);
                                if (elementalType != null) {
                                    Method getNameMethod = elementalType.getClass().getMethod("getName");
                                    teraTypeName = (String) getNameMethod.invoke(elementalType);
                                }
                            } catch (Exception typeNameError) {
                                LOGGER.error("[CustomController] getActiveTeraType: Failed to get type name", typeNameError);
                            }
                        }

                        return teraTypeName;
                    }
                } catch (NoSuchMethodException e) {
                    // A party member without getUuid or getTeraType is logged and skipped, and the
                    // search continues with the next one.
                    LOGGER.error("[CustomController] getActiveTeraType: NoSuchMethodException in Pokemon iteration", e);
                } catch (Exception e) {
                    LOGGER.error("[CustomController] getActiveTeraType: Exception in Pokemon iteration", e);
                }
            }

            return null;
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error getting active tera type", t);
            return null;
        }
    }

    /**
     * Get the ability name from a Pokemon.
     */
    private static String getAbilityFromPokemon(Object pokemon) {
        // Finds the ability object and reads a name from its display name, its name, or its
        // template's display name or name, in that order. It strips any namespace before a colon
        // and everything up to the last dot. The bare name is tried as a cobblemon.ability
        // translation key, and formatMoveName is used when the translation comes back unchanged;
        // for example, volt_absorb with no translation becomes Volt Absorb.
        try {
            // Try to get ability from the Pokemon
            Object ability = null;
            String[] abilityMethods = {"getAbility", "ability"};
            for (String methodName : abilityMethods) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    ability = method.invoke(pokemon);
                    if (ability != null) break;
                } catch (NoSuchMethodException ignored) {}
            }

            if (ability == null) return null;

            // Try to get the ability's display name
            String abilityName = null;

            // Try getDisplayName first
            try {
                Method getDisplayName = ability.getClass().getMethod("getDisplayName");
                Object displayName = getDisplayName.invoke(ability);
                if (displayName != null) {
                    // It might be a Component, try to get string
                    try {
                        Method getString = displayName.getClass().getMethod("getString");
                        Object abilityText = getString.invoke(displayName);
                        if (abilityText != null) {
                            abilityName = abilityText.toString();
                        }
                    } catch (NoSuchMethodException e) {
                        abilityName = displayName.toString();
                    }
                }
            } catch (NoSuchMethodException ignored) {}

            // Try getName if displayName failed
            if (abilityName == null || abilityName.isEmpty()) {
                try {
                    Method getName = ability.getClass().getMethod("getName");
                    Object name = getName.invoke(ability);
                    if (name != null) {
                        abilityName = name.toString();
                    }
                } catch (NoSuchMethodException ignored) {}
            }

            // Try getting template
            if (abilityName == null || abilityName.isEmpty()) {
                try {
                    Method getTemplate = ability.getClass().getMethod("getTemplate");
                    Object template = getTemplate.invoke(ability);
                    if (template != null) {
                        // Try getDisplayName on template
                        try {
                            Method getDisplayName = template.getClass().getMethod("getDisplayName");
                            Object displayName = getDisplayName.invoke(template);
                            if (displayName != null) {
                                try {
                                    Method getString = displayName.getClass().getMethod("getString");
                                    Object abilityText = getString.invoke(displayName);
                                    if (abilityText != null) {
                                        abilityName = abilityText.toString();
                                    }
                                } catch (NoSuchMethodException e) {
                                    abilityName = displayName.toString();
                                }
                            }
                        } catch (NoSuchMethodException ignored) {}

                        // Try getName on template
                        if (abilityName == null || abilityName.isEmpty()) {
                            // A template without getName throws out to the NoSuchMethodException
                            // catch below, which just leaves the name unset.
                            Method getName = template.getClass().getMethod("getName");
                            Object name = getName.invoke(template);
                            if (name != null) {
                                abilityName = name.toString();
                            }
                        }
                    }
                } catch (NoSuchMethodException ignored) {}
            }

            // Clean up the ability name
            if (abilityName != null && !abilityName.isEmpty()) {
                // Remove any namespace prefix
                if (abilityName.contains(":")) {
                    abilityName = abilityName.substring(abilityName.indexOf(":") + 1);
                }
                // Remove any translation key parts
                if (abilityName.contains(".")) {
                    int lastDot = abilityName.lastIndexOf(".");
                    // A dot at the very end is left in place; only a dot followed by at least one
                    // character splits the name.
                    if (lastDot >= 0 && lastDot < abilityName.length() - 1) {
                        abilityName = abilityName.substring(lastDot + 1);
                    }
                }

                // Try to translate the ability name using Cobblemon's translation key
                // Translation keys are like: cobblemon.ability.static, cobblemon.ability.volt_absorb
                String translationKey = "cobblemon.ability." + abilityName.toLowerCase();
                Component translated = Component.translatable(translationKey);
                String translatedName = translated.getString();

                // If translation worked (doesn't return the key itself), use the translated name
                if (!translatedName.equals(translationKey)) {
                    return translatedName;
                }

                // Fall back to formatting
                return formatMoveName(abilityName);
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Object getPokemonFromSwitchTile(Object switchTile) {
        // Returns the first non-null result of three getter names, then of any field in the class
        // hierarchy whose name contains pokemon. Any access failure returns null for the whole
        // lookup through the outer catch.
        try {
            // Try common method names
            String[] methodNames = {"getPokemon", "pokemon", "getBattlePokemon"};
            for (String methodName : methodNames) {
                try {
                    Method method = switchTile.getClass().getMethod(methodName);
                    Object result = method.invoke(switchTile);
                    if (result != null) {
                        return result;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try next method name
                }
            }

            // Try to find a field with "pokemon" in the name
            Class<?> clazz = switchTile.getClass();
            while (clazz != null && clazz != Object.class) {
                for (Field field : clazz.getDeclaredFields()) {
                    String fieldName = field.getName().toLowerCase();
                    if (fieldName.contains("pokemon")) {
                        field.setAccessible(true);
                        Object result = field.get(switchTile);
                        if (result != null) {
                            return result;
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Lists the raw move names of a Pokémon, as getMovesWithPPFromPokemon does but without PP or
     * type. It adds two fallbacks: fields whose names contain move when no getter works, and a
     * toList method when the move set is not iterable.
     */
    @SuppressWarnings("unused")
    private static List<String> getMovesFromPokemon(Object pokemon) {
        List<String> moves = new ArrayList<>();

        try {
            // Try to get moves from the Pokemon
            Object moveSet = null;
            String[] moveSetMethods = {"getMoveSet", "getMoves", "moveSet", "moves", "getMoveset"};
            for (String methodName : moveSetMethods) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    moveSet = method.invoke(pokemon);
                    if (moveSet != null) break;
                } catch (NoSuchMethodException ignored) {
                    // Try next method name
                }
            }

            // If no move set found via methods, try fields
            if (moveSet == null) {
                Class<?> clazz = pokemon.getClass();
                // The climb stops at the first class whose fields yield a non-null value; within a
                // class, the first such field wins.
                while (clazz != null && clazz != Object.class && moveSet == null) {
                    for (Field field : clazz.getDeclaredFields()) {
                        String fieldName = field.getName().toLowerCase();
                        if (fieldName.contains("move")) {
                            field.setAccessible(true);
                            moveSet = field.get(pokemon);
                            if (moveSet != null) break;
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
            }

            if (moveSet == null) return moves;

            // Try to get the actual moves list from the move set
            Iterable<?> moveIterable = null;

            // First try getMoves() method (for MoveSet objects)
            try {
                Method getMovesMethod = moveSet.getClass().getMethod("getMoves");
                Object movesObj = getMovesMethod.invoke(moveSet);
                if (movesObj instanceof Iterable) {
                    moveIterable = (Iterable<?>) movesObj;
                }
            } catch (NoSuchMethodException ignored) {
                // Continue to other methods
            }

            // If that didn't work, try direct iteration
            if (moveIterable == null && moveSet instanceof Iterable) {
                moveIterable = (Iterable<?>) moveSet;
            }

            // If still no iterable, try toList()
            if (moveIterable == null) {
                // toList is the last resort, tried only when neither getMoves nor the move set
                // itself gives an Iterable.
                try {
                    Method toListMethod = moveSet.getClass().getMethod("toList");
                    Object listObj = toListMethod.invoke(moveSet);
                    if (listObj instanceof Iterable) {
                        moveIterable = (Iterable<?>) listObj;
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }

            // Process the found moves
            if (moveIterable != null) {
                for (Object move : moveIterable) {
                    if (move == null) continue;

                    String moveName = null;
                    String[] nameMethods = {"getName", "getDisplayName", "name", "getTemplate"};
                    for (String methodName : nameMethods) {
                        try {
                            Method method = move.getClass().getMethod(methodName);
                            Object result = method.invoke(move);
                            if (result != null) {
                                // If it's a template, get name from template
                                if (methodName.equals("getTemplate") && result != null) {
                                    try {
                                        Method nameMethod = result.getClass().getMethod("getName");
                                        Object nameResult = nameMethod.invoke(result);
                                        if (nameResult != null) {
                                            moveName = nameResult.toString();
                                            break;
                                        }
                                    } catch (NoSuchMethodException ignored) {
                                        // Try next
                                    }
                                } else {
                                    moveName = result.toString();
                                    break;
                                }
                            }
                        } catch (NoSuchMethodException ignored) {
                            // Try next method name
                        }
                    }

                    // If we got a move name, add it
                    if (moveName != null && !moveName.isEmpty()) {
                        moves.add(moveName);
                    }
                }
            }

        } catch (Throwable e) {
        }

        return moves;
    }

    /**
     * Turns an id such as cobblemon:thunder_punch into title-cased words. The namespace is
     * dropped, underscores become spaces, and a single word longer than six letters is first split
     * by splitConcatenatedWords. thunder_punch and thunderpunch both give Thunder Punch, while a
     * six-letter word such as tackle is only capitalised, to Tackle.
     */
    private static String formatMoveName(String moveName) {
        if (moveName == null || moveName.isEmpty()) return "";

        if (moveName.contains(":")) {
            moveName = moveName.substring(moveName.indexOf(":") + 1);
        }

        String processed = moveName.replace("_", " ");

        if (!processed.contains(" ") && processed.length() > 6) {
            processed = splitConcatenatedWords(processed.toLowerCase());
        }

        String[] words = processed.split(" ");
        StringBuilder result = new StringBuilder();

        for (String word : words) {
            // Empty pieces from doubled or edge underscores are skipped, so no extra spaces appear
            // in the result.
            if (!word.isEmpty()) {
                if (result.length() > 0) result.append(" ");
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }

        return result.toString();
    }

    /**
     * Splits a lower-case name greedily. At each step, the first entry of wordParts in list order
     * that is a prefix of the remaining text becomes a word. When none is a prefix, the text up to
     * the earliest later occurrence of any entry becomes a word, and if no entry occurs at all the
     * remainder is appended as the last word. For example, doubleslap becomes double slap.
     */
    private static String splitConcatenatedWords(String name) {
        String[] wordParts = {
            "thunder", "shadow", "dragon", "psychic", "sacred", "ancient", "bullet", "cosmic", "double",
            "energy", "extreme", "future", "giga", "harsh", "heavy", "hyper", "leafy", "mega", "night",
            "origin", "phantom", "power", "quick", "rapid", "razor", "seismic", "signal", "solar",
            "spacial", "stealth", "strange", "super", "water", "weather", "wicked", "destiny", "natural",
            "refresh", "punishment", "confusion", "fire", "ice", "rock", "steel", "fairy", "dark",
            "ghost", "grass", "ground", "flying", "poison", "bug", "electric", "fighting", "normal",
            "beam", "blast", "blitz", "blow", "bomb", "breath", "buzz", "cannon", "charge", "claw",
            "combat", "crash", "cutter", "dance", "drain", "edge", "energy", "fang", "force",
            "gem", "gleam", "hammer", "head", "horn", "impact", "kick", "leaf", "meteor",
            "mash", "palm", "peck", "power", "pulse", "punch", "rage", "rush", "seed",
            "slam", "slash", "slide", "smash", "sneak", "speed", "spin", "storm", "strike",
            "sweep", "swing", "tackle", "tail", "terrain", "throw", "toss", "veil", "wave",
            "wheel", "whip", "wind", "wing", "gift", "bond", "switch", "gun", "ally",
            "stomping", "tantrum", "plot", "smack", "attack", "ball", "burst", "ray", "shot"
        };

        String remaining = name.toLowerCase();
        StringBuilder result = new StringBuilder();

        while (!remaining.isEmpty()) {
            boolean found = false;

            for (String part : wordParts) {
                if (remaining.startsWith(part)) {
                    if (result.length() > 0) result.append(" ");
                    result.append(part);
                    remaining = remaining.substring(part.length());
                    found = true;
                    break;
                }
            }

            if (!found) {
                int earliestMatch = remaining.length();
                String matchedPart = null;

                for (String part : wordParts) {
                    int idx = remaining.indexOf(part);
                    // Requiring idx > 0 means each pass consumes at least one character, so the
                    // loop always ends.
                    if (idx > 0 && idx < earliestMatch) {
                        earliestMatch = idx;
                        matchedPart = part;
                    }
                }

                if (matchedPart != null && earliestMatch > 0) {
                    if (result.length() > 0) result.append(" ");
                    result.append(remaining.substring(0, earliestMatch));
                    remaining = remaining.substring(earliestMatch);
                } else {
                    if (result.length() > 0) result.append(" ");
                    result.append(remaining);
                    break;
                }
            }
        }

        return result.toString();
    }

    /**
     * Returns a lower-cased hint of the gimmick kind: the string form of the first non-null result
     * of getGimmick, getType or getName. Failing that, it returns the first field value in the
     * class hierarchy whose string form mentions a gimmick keyword, or an empty string.
     * renderGimmickTooltip only tests substrings of the result.
     */
    private static String getGimmickType(Object gimmickButton) {
        try {
            // Try common method names that might return gimmick type
            String[] methodNames = {"getGimmick", "getType", "getName"};

            for (String methodName : methodNames) {
                try {
                    Method method = gimmickButton.getClass().getMethod(methodName);
                    Object result = method.invoke(gimmickButton);
                    if (result != null) {
                        return result.toString().toLowerCase();
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method name
                }
            }

            // Try field access as fallback
            for (Class<?> clazz = gimmickButton.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
                for (Field f : clazz.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(gimmickButton);
                        if (value != null) {
                            String valueStr = value.toString().toLowerCase();
                            if (valueStr.contains("mega") || valueStr.contains("tera") ||
                                valueStr.contains("dynamax") || valueStr.contains("zmove") ||
                                valueStr.contains("z_move") || valueStr.contains("gigantamax")) {
                                return valueStr;
                            }
                        }
                    } catch (Throwable ignored) {
                        // Try next field
                    }
                }
            }

            return "";
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error getting gimmick type: {}", t.getMessage());
            return "";
        }
    }

    /**
     * Matched by class-name substring, the same test getTileWidth, getTileHeight and the tooltip
     * code use for back buttons.
     */
    private static boolean isBackButton(Object tile) {
        if (tile == null) return false;
        String className = tile.getClass().getName();
        return className.contains("BackButton") || className.contains("BattleBackButton");
    }

    /**
     * Places up to four tiles into a fixed order (top-left, top-right, bottom-left, bottom-right)
     * by comparing each tile with the midpoint of all tiles' positions. With tiles at x 6 and 148
     * and y 149 and 191, the midpoints are 77 and 170, so the tile at (148, 149) goes to slot 1.
     * The result always has four slots. Empty slots are null, tiles past the fourth are dropped,
     * and when two tiles share a quadrant only the later one is kept.
     */
    private static Object[] sortTilesByPosition(List<Object> tiles) {
        int[][] positions = new int[tiles.size()][2];
        for (int i = 0; i < tiles.size(); i++) {
            // Each tile's position is read once here, and all tiles, including any past the
            // fourth, affect the midpoints.
            positions[i][0] = getTileX(tiles.get(i));
            positions[i][1] = getTileY(tiles.get(i));
        }

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] pos : positions) {
            minX = Math.min(minX, pos[0]); maxX = Math.max(maxX, pos[0]);
            minY = Math.min(minY, pos[1]); maxY = Math.max(maxY, pos[1]);
        }

        int midX = (minX + maxX) / 2;
        int midY = (minY + maxY) / 2;

        Object[] result = new Object[4];
        for (int i = 0; i < tiles.size() && i < 4; i++) {
            Object tile = tiles.get(i);
            int x = positions[i][0];
            int y = positions[i][1];
            // The comparisons are strict, so a tile exactly on a midpoint counts as right or
            // bottom, and if every tile shares one x they all count as right-hand.
            boolean isLeft = x < midX;
            boolean isTop = y < midY;
            int idx;
            if (isTop && isLeft) idx = 0;
            else if (isTop && !isLeft) idx = 1;
            else if (!isTop && isLeft) idx = 2;
            else idx = 3;
            result[idx] = tile;
        }
        return result;
    }

    /**
     * Reads x from a public getX, or from a field named x declared on the tile's own class. Float
     * values are truncated toward zero, and 0 is returned when neither source works, which callers
     * treat as unknown.
     */
    private static int getTileX(Object tile) {
        try {
            Method method = tile.getClass().getMethod("getX");
            Object result = method.invoke(tile);
            if (result instanceof Float) return (int) (float) result;
            return ((Number) result).intValue();
        } catch (Throwable t) {
            try {
                Field field = tile.getClass().getDeclaredField("x");
                field.setAccessible(true);
                Object result = field.get(tile);
                if (result instanceof Float) return (int) (float) result;
                return ((Number) result).intValue();
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    private static int getTileY(Object tile) {
        try {
            Method method = tile.getClass().getMethod("getY");
            Object result = method.invoke(tile);
            if (result instanceof Float) return (int) (float) result;
            return ((Number) result).intValue();
        } catch (Throwable t) {
            try {
                Field field = tile.getClass().getDeclaredField("y");
                field.setAccessible(true);
                Object result = field.get(tile);
                if (result instanceof Float) return (int) (float) result;
                return ((Number) result).intValue();
            } catch (Throwable ignored) {}
        }
        return 0;
    }

    /**
     * The size is chosen in this order: fixed widths for back buttons (24), gimmick buttons (20)
     * and move-style tiles (91), then a static OPTION_WIDTH declared on the tile's class. After
     * that comes getWidth when it gives 1 to 200, and BUTTON_WIDTH otherwise. The fixed values win
     * over anything the widget itself reports.
     */
    private static int getTileWidth(Object tile) {
        // Check for specific tile type dimensions
        String tileClassName = tile.getClass().getName();

        if (tileClassName.contains("BackButton")) {
            return 24;
        }

        // Gimmick buttons (Mega, Tera, Dynamax, Z-Move) have no text label, so they're smaller
        if (isGimmickButton(tile)) {
            return 20;
        }

        if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
            return 91;
        }

        if (tileClassName.contains("SwitchPokemonSelection")) {
            return 91;
        }

        // The field is read as static through get(null) and must be declared on the tile's own
        // class.
        try {
            Field widthField = tile.getClass().getDeclaredField("OPTION_WIDTH");
            widthField.setAccessible(true);
            final Object value = widthField.get(null);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable e) {}

        try {
            Method method = tile.getClass().getMethod("getWidth");
            Object result = method.invoke(tile);
            if (result instanceof Number) {
                int width = ((Number) result).intValue();
                // A reported width outside 1 to 200 is ignored, and BUTTON_WIDTH is used instead.
                if (width > 0 && width <= 200) return width;
            }
        } catch (Throwable e) {}

        return BUTTON_WIDTH;
    }

    /**
     * Same order as getTileWidth with heights of 15 for back and gimmick buttons, 24 for
     * move-style tiles and 23 for SwitchPokemonSelection names. Then come OPTION_HEIGHT, getHeight
     * when it gives 1 to 100, and BUTTON_HEIGHT. It logs at debug level on each call, and it is
     * called for tiles on every rendered frame.
     */
    private static int getTileHeight(Object tile) {
        // Check for specific tile type dimensions
        String tileClassName = tile.getClass().getName();

        LOGGER.debug("[CustomController] getTileHeight for class: {}", tileClassName);

        if (tileClassName.contains("BackButton")) {
            return 15;
        }

        // Gimmick buttons (Mega, Tera, Dynamax, Z-Move) have no text label, so they're smaller
        if (isGimmickButton(tile)) {
            return 15;
        }

        if (tileClassName.contains("MoveTile") || tileClassName.contains("GimmickTile") || tileClassName.contains("DynamaxTile")) {
            return 24;
        }

        if (tileClassName.contains("SwitchPokemonSelection")) {
            return 23;
        }

        try {
            Field heightField = tile.getClass().getDeclaredField("OPTION_HEIGHT");
            heightField.setAccessible(true);
            final Object value = heightField.get(null);
            if (value instanceof Number) return ((Number) value).intValue();
        } catch (Throwable e) {}

        try {
            Method method = tile.getClass().getMethod("getHeight");
            Object result = method.invoke(tile);
            if (result instanceof Number) {
                int height = ((Number) result).intValue();
                if (height > 0 && height <= 100) return height;
            }
        } catch (Throwable e) {}

        return BUTTON_HEIGHT;
    }

    /**
     * Identifies the battle screen by class-name substring, so any screen class whose name
     * contains BattleGUI qualifies.
     */
    private static boolean isBattleGUI(Screen screen) {
        if (screen == null) return false;
        return screen.getClass().getName().contains("BattleGUI");
    }

    private static void invokeMouseMoved(Screen gui, double x, double y) {
        try {
            Method method = gui.getClass().getMethod("mouseMoved", double.class, double.class);
            method.invoke(gui, x, y);
        } catch (Throwable e) {}
    }

    /**
     * Polls the six logical buttons once per tick and acts on each one that has gone down since
     * the last accepted poll. Several actions can fire in one tick, in the fixed order up, down,
     * left, right, select, back, and all of them restart the shared cooldown. While the cooldown
     * runs, the method returns before the stored states are updated, so a press that begins then
     * counts only if that key was up at the last accepted poll and is still down afterwards.
     */
    private static void handleInput(Minecraft mc, Screen gui) {
        long now = System.currentTimeMillis();
        if (now - lastInputTime < INPUT_COOLDOWN) return;

        boolean upNow = isUpPressed();
        boolean downNow = isDownPressed();
        boolean leftNow = isLeftPressed();
        boolean rightNow = isRightPressed();
        boolean selectNow = isSelectPressed();
        boolean backNow = isBackPressed();

        // Each direction is compared with its own stored state, so holding a direction does not
        // repeat; it must be released and pressed again.
        if (upNow && !upPressed) { navigateUp(); lastInputTime = now; }
        if (downNow && !downPressed) { navigateDown(); lastInputTime = now; }
        if (leftNow && !leftPressed) { navigateLeft(); lastInputTime = now; }
        if (rightNow && !rightPressed) { navigateRight(); lastInputTime = now; }
        if (selectNow && !selectPressed) {
            LOGGER.debug("[CustomController] SELECT pressed! Activating button {}", selectedButton);
            activateButton(gui); lastInputTime = now;
        }
        if (backNow && !backPressed) {
            LOGGER.debug("[CustomController] BACK pressed! Going back from {}", currentSelectionType);
            goBack(gui); lastInputTime = now;
        }

        // All six stored states are updated together after acting, so the next accepted poll
        // compares against this one.
        upPressed = upNow; downPressed = downNow; leftPressed = leftNow; rightPressed = rightNow;
        selectPressed = selectNow; backPressed = backNow;
    }

    /**
     * Moves the selection one row up in a grid of getGridColumns() columns. On the moves screen,
     * any index at or past numMoveTiles (back or gimmick button) jumps to the first move of the
     * bottom move row, which is index 2 for four moves in two columns. On the switch screen the
     * last index is the back button and goes to the first tile of the bottom Pokémon row.
     * Elsewhere the index drops by the column count if it stays at or above zero.
     */
    private static void navigateUp() {
        int cols = getGridColumns();

        // If on gimmick button or back button, go to bottom row of moves
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // With zero move tiles, (0 - 1) / 2 truncates to 0 and the test 0 < 0 fails, so the
            // index becomes 0 either way.
            int bottomMoveRow = (numMoveTiles - 1) / cols;
            int bottomLeftMove = bottomMoveRow * cols;
            if (bottomLeftMove < numMoveTiles) {
                selectedButton = bottomLeftMove;
            } else {
                selectedButton = 0;
            }
            lastNavigationTime = System.currentTimeMillis();
        } else if (currentSelectionType.equals("switch")) {
            // Switch screen: Pokemon tiles in 2-column grid, back button at the end
            int backButtonIndex = maxButtons - 1; // Last tile is the back button
            int numPokemonTiles = backButtonIndex;

            if (selectedButton == backButtonIndex) {
                // On back button, go to bottom row of Pokemon tiles
                int bottomPokemonRow = (numPokemonTiles - 1) / cols;
                int bottomLeftPokemon = bottomPokemonRow * cols;
                if (bottomLeftPokemon < numPokemonTiles) {
                    selectedButton = bottomLeftPokemon;
                } else {
                    selectedButton = 0;
                }
                lastNavigationTime = System.currentTimeMillis();
            } else {
                // Navigate up in Pokemon grid
                int newButton = selectedButton - cols;
                if (newButton >= 0) {
                    selectedButton = newButton;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
        } else {
            int newButton = selectedButton - cols;
            if (newButton >= 0) {
                selectedButton = newButton;
                lastNavigationTime = System.currentTimeMillis();
            }
        }

        LOGGER.debug("[CustomController] UP -> Button {} (type: {}, numMoves: {})", selectedButton, currentSelectionType, numMoveTiles);
    }

    /**
     * On the moves screen, a move in the bottom move row goes to the back button from the left
     * column. From the right column it goes to the first gimmick button when one exists, and to
     * the back button otherwise. Higher rows step down a row, or go to the back button when the
     * tile below is not a move; with three moves, index 1 tries 3 and lands on the back button at
     * 3. Back and gimmick buttons do not move down.
     */
    private static void navigateDown() {
        int cols = getGridColumns();

        if (currentSelectionType.equals("moves")) {
            // Moves screen: 2-column grid for moves, then back button, then gimmick buttons
            int row = selectedButton / cols;
            int col = selectedButton % cols;
            int bottomMoveRow = (numMoveTiles - 1) / cols;

            if (selectedButton < numMoveTiles) {
                // On a move tile - navigate within moves grid first
                if (row == bottomMoveRow) {
                    // On bottom row of moves
                    int backButtonIndex = numMoveTiles;
                    int firstGimmickIndex = numMoveTiles + 1;
                    if (col == 0) {
                        // Left column of bottom row - go to back button (left side)
                        selectedButton = backButtonIndex;
                        lastNavigationTime = System.currentTimeMillis();
                    } else if (col == 1 && maxButtons > firstGimmickIndex) {
                        // Right column of bottom row - go to gimmick button
                        selectedButton = firstGimmickIndex;
                        lastNavigationTime = System.currentTimeMillis();
                    } else if (maxButtons > backButtonIndex) {
                        // Default to back button (left) for other columns
                        selectedButton = backButtonIndex;
                        lastNavigationTime = System.currentTimeMillis();
                    }
                } else {
                    // Not on bottom row - navigate down in the moves grid
                    int newButton = selectedButton + cols;
                    if (newButton < numMoveTiles) {
                        selectedButton = newButton;
                        lastNavigationTime = System.currentTimeMillis();
                    } else if (newButton >= numMoveTiles) {
                        // Would go out of bounds, go to back button
                        int backButtonIndex = numMoveTiles;
                        selectedButton = backButtonIndex;
                        lastNavigationTime = System.currentTimeMillis();
                    }
                }
            }
        } else if (currentSelectionType.equals("switch")) {
            // Switch screen: Pokemon tiles in 2-column grid, back button at the end
            int backButtonIndex = maxButtons - 1; // Last tile is the back button
            int numPokemonTiles = backButtonIndex;

            // Pokémon tiles step down one row, and from the last row they go to the back button;
            // the back button itself stays put.
            if (selectedButton < numPokemonTiles) {
                // On a Pokemon tile - navigate down in grid, then to back button
                int newButton = selectedButton + cols;
                if (newButton < numPokemonTiles) {
                    // Still in Pokemon tiles
                    selectedButton = newButton;
                    lastNavigationTime = System.currentTimeMillis();
                } else {
                    // Go to back button
                    selectedButton = backButtonIndex;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
            // If on back button, don't do anything (it's the bottom)
        } else {
            // Default: simple navigation
            int newButton = selectedButton + cols;
            // Other screens step down by the column count only while the new index stays below
            // maxButtons.
            if (newButton < maxButtons) {
                selectedButton = newButton;
                lastNavigationTime = System.currentTimeMillis();
            }
        }

        LOGGER.debug("[CustomController] DOWN -> Button {} (type: {}, numMoves: {})", selectedButton, currentSelectionType, numMoveTiles);
    }

    /**
     * In the back-and-gimmick row the index steps left until it reaches the back button. Elsewhere
     * it steps left only when it is not already in the first column, using the index modulo the
     * column count.
     */
    private static void navigateLeft() {
        int cols = getGridColumns();

        // If in moves/gimmick row, handle specially
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // In gimmick row - navigate left from gimmick to back button
            int backButtonIndex = numMoveTiles; // Back button is first in gimmick row
            if (selectedButton > backButtonIndex) {
                selectedButton--;
                lastNavigationTime = System.currentTimeMillis();
            }
            // If already on back button, don't wrap - it's already leftmost
        } else if (selectedButton % cols > 0) {
            selectedButton--;
            lastNavigationTime = System.currentTimeMillis();
        }

        LOGGER.debug("[CustomController] LEFT -> Button {} (type: {})", selectedButton, currentSelectionType);
    }

    /**
     * In the back-and-gimmick row the index steps right up to the last button. On a move tile it
     * moves to the right neighbour in the same row when that move exists. From the left column of
     * a bottom row that holds a single move, it jumps to the first gimmick button; with three
     * moves, index 2 goes to index 4 if a gimmick exists, since 3 is the back button.
     */
    private static void navigateRight() {
        int cols = getGridColumns();

        // If in gimmick row, navigate right
        if (currentSelectionType.equals("moves") && selectedButton >= numMoveTiles) {
            // In gimmick row - navigate right within the gimmick row (back button -> gimmick button)
            if (selectedButton + 1 < maxButtons) {
                selectedButton++;
                lastNavigationTime = System.currentTimeMillis();
            }
        } else if (currentSelectionType.equals("moves") && selectedButton < numMoveTiles) {
            // On a move tile - navigate right within the moves grid
            int row = selectedButton / cols;
            int col = selectedButton % cols;
            int bottomMoveRow = (numMoveTiles - 1) / cols;
            int rightNeighbor = selectedButton + 1;

            // Check if the right neighbor exists
            if (col + 1 < cols && rightNeighbor < numMoveTiles) {
                // Within moves grid - move right
                selectedButton = rightNeighbor;
                lastNavigationTime = System.currentTimeMillis();
            } else if (col == 0 && row == bottomMoveRow && numMoveTiles % cols == 1) {
                // Left column of odd bottom row - go to first gimmick button
                int firstGimmickIndex = numMoveTiles + 1;
                if (maxButtons > firstGimmickIndex) {
                    selectedButton = firstGimmickIndex;
                    lastNavigationTime = System.currentTimeMillis();
                }
            }
            // Otherwise, don't navigate right on the right column
        } else if (selectedButton % cols < cols - 1 && selectedButton + 1 < maxButtons) {
            // Default behavior for other cases
            selectedButton++;
            lastNavigationTime = System.currentTimeMillis();
        }

        LOGGER.debug("[CustomController] RIGHT -> Button {} (type: {})", selectedButton, currentSelectionType);
    }

    /**
     * Target selection is laid out as a single row, so its column count equals the number of
     * targets. With three targets, up and down have nowhere to go while left and right walk the
     * row.
     */
    private static int getGridColumns() {
        switch (currentSelectionType) {
            case "general":
            case "moves": return 2;
            case "switch": return 2;  // Pokemon switch screen uses 2-column grid
            case "target": return maxButtons;
            default: return 2;
        }
    }

    /**
     * Rebuilds the tile list and activates the selected tile. Back buttons and gimmick buttons
     * have their own strategy chains and always return. Other tiles try onClick (moves and switch
     * screens only), then mouseClicked, mousePrimaryClicked, getOnClick().invoke(), and finally
     * the screen's mouseClicked at the tile centre. activateButtonFallback runs only when there is
     * no tile at the index or when even the screen-level click throws.
     */
    private static void activateButton(Screen gui) {
        try {
            // Rebuilding first makes the index refer to the current screen's tiles, and refreshes
            // the selection type that the Run check below reads.
            Object[] tiles = findBattleOptionTiles(gui);

            // When run is selected, mark GUI as closing IMMEDIATELY to suppress jumps
            // This must happen before we actually close the GUI or move the mouse
            if ("general".equals(currentSelectionType) && selectedButton == 3) {
                // Index 3 of the sorted general menu is the bottom-right tile, the one
                // getButtonName calls Run.
                setBattleGuiClosed();
                LOGGER.debug("[CustomController] Run button clicked, marking GUI closed for jump suppression");
            }

            if (tiles != null && selectedButton < tiles.length && tiles[selectedButton] != null) {
                Object selectedTile = tiles[selectedButton];
                int x = getTileX(selectedTile);
                int y = getTileY(selectedTile);
                int width = getTileWidth(selectedTile);
                int height = getTileHeight(selectedTile);

                // Every coordinate-based click uses the tile centre; a move tile at (50, 120) with
                // the fixed 91 by 24 size is clicked at (95, 132).
                int centerX = x + width / 2;
                int centerY = y + height / 2;

                LOGGER.debug("[CustomController] ACTIVATE {} at tile ({}, {}) type: {}", selectedButton, x, y, currentSelectionType);

                boolean clicked = false;

                // If it's a back button, try multiple activation strategies
                if (isBackButton(selectedTile)) {
                    boolean backHandled = false;
                    // Try onClick, mouseClicked, mousePrimaryClicked, or getOnClick
                    try {
                        // For back buttons onClick is tried first, whatever the screen kind, and a
                        // call that does not throw counts as handled.
                        Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                        onClickMethod.invoke(selectedTile);
                        backHandled = true;
                        LOGGER.debug("[CustomController] back onClick() invoked");
                    } catch (Throwable ignored) {}

                    if (!backHandled) {
                        try {
                            Method m = selectedTile.getClass().getMethod("mouseClicked", double.class, double.class, int.class);
                            Object res = m.invoke(selectedTile, (double) centerX, (double) centerY, 0);
                            // mouseClicked counts as handled only when it returns true; false
                            // moves on to the next strategy.
                            if (res instanceof Boolean && (Boolean) res) backHandled = true;
                        } catch (Throwable ignored) {}
                    }

                    if (!backHandled) {
                        try {
                            Method m2 = selectedTile.getClass().getMethod("mousePrimaryClicked", double.class, double.class);
                            Object res2 = m2.invoke(selectedTile, (double) centerX, (double) centerY);
                            if (res2 instanceof Boolean && (Boolean) res2) backHandled = true;
                        } catch (Throwable ignored) {}
                    }

                    if (!backHandled) {
                        try {
                            Method getOn = selectedTile.getClass().getMethod("getOnClick");
                            Object onClick = getOn.invoke(selectedTile);
                            if (onClick != null) {
                                Method invokeMethod = onClick.getClass().getMethod("invoke");
                                invokeMethod.invoke(onClick);
                                backHandled = true;
                            }
                        } catch (Throwable ignored) {}
                    }

                    // Fallback to GUI-level back handling if tile could not be activated
                    if (!backHandled) {
                        goBack(gui);
                    }

                    // The index resets whether or not anything handled the press, and the method
                    // returns without the general fallback click.
                    selectedButton = 0;
                    return;
                }

                // Handle gimmick buttons (Mega, Tera, Dynamax, Z-Move)
                if (isGimmickButton(selectedTile)) {
                    boolean gimmickHandled = false;
                    LOGGER.debug("[CustomController] Activating gimmick button: {}", selectedTile.getClass().getName());

                    // For gimmick buttons, toggle all gimmick buttons and update move tiles
                    Object actionSelection = getActionSelection(gui);
                    if (actionSelection != null) {
                        try {
                            // Step 1: Untoggle all other gimmick buttons
                            Method getGimmickButtons = actionSelection.getClass().getMethod("getGimmickButtons");
                            Object buttons = getGimmickButtons.invoke(actionSelection);
                            if (buttons instanceof List<?> buttonList) {
                                for (Object button : buttonList) {
                                    // The comparison is by identity, so only the selected widget
                                    // is left alone; every other button is set untoggled before
                                    // this one flips.
                                    if (button != selectedTile) {
                                        // Untoggle other buttons
                                        try {
                                            Method setToggled = button.getClass().getMethod("setToggled", boolean.class);
                                            setToggled.invoke(button, false);
                                        } catch (Throwable ignored) {}
                                    }
                                }
                            }

                            // Step 2: Toggle this button
                            Method toggleMethod = selectedTile.getClass().getMethod("toggle");
                            Object toggleResult = toggleMethod.invoke(selectedTile);
                            // A toggle result other than true counts as off, which restores the
                            // base move tiles.
                            boolean isToggled = (toggleResult instanceof Boolean) && (Boolean) toggleResult;

                            // Step 3: Update move tiles based on toggle state
                            Method setMoveTiles = actionSelection.getClass().getMethod("setMoveTiles", List.class);
                            if (isToggled) {
                                // Use gimmick tiles (Mega/Tera/Z-Move version)
                                Method getTiles = selectedTile.getClass().getMethod("getTiles");
                                Object gimmickTiles = getTiles.invoke(selectedTile);
                                setMoveTiles.invoke(actionSelection, gimmickTiles);
                                LOGGER.debug("[CustomController] Gimmick toggled ON - using gimmick tiles");
                            } else {
                                // Use base tiles (normal moves)
                                Method getBaseTiles = actionSelection.getClass().getMethod("getBaseTiles");
                                Object baseTiles = getBaseTiles.invoke(actionSelection);
                                setMoveTiles.invoke(actionSelection, baseTiles);
                                LOGGER.debug("[CustomController] Gimmick toggled OFF - using base tiles");
                            }
                            gimmickHandled = true;
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] Gimmick full toggle failed: {}", t.getMessage());
                        }
                    }

                    // Each later strategy runs only while nothing has reported success. The
                    // gimmick path returns at the end either way and leaves the selection index
                    // unchanged.
                    if (!gimmickHandled) {
                        // Try toggle() method (just toggle the button)
                        try {
                            Method toggleMethod = selectedTile.getClass().getMethod("toggle");
                            Object result = toggleMethod.invoke(selectedTile);
                            gimmickHandled = true;
                            LOGGER.debug("[CustomController] gimmick toggle() succeeded, result: {}", result);
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] gimmick toggle() failed: {}", t.getMessage());
                        }
                    }

                    if (!gimmickHandled) {
                        // Try onClick method
                        try {
                            Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                            onClickMethod.invoke(selectedTile);
                            gimmickHandled = true;
                            LOGGER.debug("[CustomController] gimmick onClick() succeeded");
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] gimmick onClick() failed: {}", t.getMessage());
                        }
                    }

                    if (!gimmickHandled) {
                        // Try mouseClicked method with center click
                        try {
                            Method m = selectedTile.getClass().getMethod("mouseClicked", double.class, double.class, int.class);
                            Object res = m.invoke(selectedTile, (double) centerX, (double) centerY, 0);
                            if (res instanceof Boolean && (Boolean) res) {
                                gimmickHandled = true;
                                LOGGER.debug("[CustomController] gimmick mouseClicked succeeded");
                            }
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] gimmick mouseClicked failed: {}", t.getMessage());
                        }
                    }

                    if (!gimmickHandled) {
                        // Try mousePrimaryClicked method
                        try {
                            Method m2 = selectedTile.getClass().getMethod("mousePrimaryClicked", double.class, double.class);
                            Object res2 = m2.invoke(selectedTile, (double) centerX, (double) centerY);
                            if (res2 instanceof Boolean && (Boolean) res2) {
                                gimmickHandled = true;
                                LOGGER.debug("[CustomController] gimmick mousePrimaryClicked succeeded");
                            }
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] gimmick mousePrimaryClicked failed: {}", t.getMessage());
                        }
                    }

                    if (!gimmickHandled) {
                        // Try getOnClick().invoke()
                        try {
                            Method getOn = selectedTile.getClass().getMethod("getOnClick");
                            Object onClick = getOn.invoke(selectedTile);
                            if (onClick != null) {
                                Method invokeMethod = onClick.getClass().getMethod("invoke");
                                invokeMethod.invoke(onClick);
                                gimmickHandled = true;
                                LOGGER.debug("[CustomController] gimmick getOnClick() succeeded");
                            }
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] gimmick getOnClick failed: {}", t.getMessage());
                        }
                    }

                    if (!gimmickHandled) {
                        // Fallback: try calling the GUI-level mouse clicked with the button coordinates
                        try {
                            // The screen-level click counts as success as soon as it does not
                            // throw, so it ends the chain.
                            gui.mouseClicked(centerX, centerY, 0);
                            gimmickHandled = true;
                            LOGGER.debug("[CustomController] gimmick gui.mouseClicked fallback succeeded");
                        } catch (Throwable t) {
                            LOGGER.debug("[CustomController] gimmick gui.mouseClicked failed: {}", t.getMessage());
                        }
                    }

                    if (gimmickHandled) {
                        LOGGER.debug("[CustomController] Gimmick button activated successfully");
                    } else {
                        LOGGER.warn("[CustomController] Failed to activate gimmick button");
                    }
                    return;
                }

                // For MoveTile and SwitchTile, try onClick FIRST
                if (currentSelectionType.equals("moves") || currentSelectionType.equals("switch")) {
                    try {
                        Method onClickMethod = selectedTile.getClass().getMethod("onClick");
                        onClickMethod.invoke(selectedTile);
                        clicked = true;
                        // Every successful strategy below also resets the index to 0.
                        selectedButton = 0;
                        LOGGER.debug("[CustomController] onClick() succeeded!");
                    } catch (Throwable t) {
                        LOGGER.debug("[CustomController] onClick() failed: {}", t.getMessage());
                    }
                }

                if (!clicked) {
                    try {
                        Method method = selectedTile.getClass().getMethod("mouseClicked", double.class, double.class, int.class);
                        Object result = method.invoke(selectedTile, (double) centerX, (double) centerY, 0);
                        if (result instanceof Boolean && (Boolean) result) {
                            clicked = true; selectedButton = 0;
                            LOGGER.debug("[CustomController] mouseClicked succeeded!");
                        }
                    } catch (Throwable t) { LOGGER.debug("[CustomController] mouseClicked failed: {}", t.getMessage()); }
                }

                // Then mousePrimaryClicked
                if (!clicked) {
                    try {
                        Method method = selectedTile.getClass().getMethod("mousePrimaryClicked", double.class, double.class);
                        Object result = method.invoke(selectedTile, (double) centerX, (double) centerY);
                        if (result instanceof Boolean && (Boolean) result) {
                            clicked = true; selectedButton = 0;
                            LOGGER.debug("[CustomController] mousePrimaryClicked succeeded!");
                        }
                    } catch (Throwable t) { LOGGER.debug("[CustomController] mousePrimaryClicked failed: {}", t.getMessage()); }
                }

                // Then getOnClick
                if (!clicked) {
                    try {
                        Method method = selectedTile.getClass().getMethod("getOnClick");
                        Object onClick = method.invoke(selectedTile);
                        if (onClick != null) {
                            Method invokeMethod = onClick.getClass().getMethod("invoke");
                            invokeMethod.invoke(onClick); clicked = true; selectedButton = 0;
                            LOGGER.debug("[CustomController] getOnClick().invoke() succeeded!");
                        }
                    } catch (Throwable t) { LOGGER.debug("[CustomController] getOnClick failed: {}", t.getMessage()); }
                }

                // Finally try gui.mouseClicked
                if (!clicked) {
                    try { gui.mouseClicked(centerX, centerY, 0); clicked = true; selectedButton = 0;
                        LOGGER.debug("[CustomController] gui.mouseClicked fallback succeeded!");
                    } catch (Throwable t) { LOGGER.debug("[CustomController] gui.mouseClicked failed: {}", t.getMessage()); }
                }

                // Reached with clicked still false only when even the screen-level click threw;
                // the computed-position fallback below runs then.
                if (clicked) return;
            }
            LOGGER.debug("[CustomController] Using fallback click for button {}", selectedButton);
            activateButtonFallback(gui);
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Failed to activate button", t);
            activateButtonFallback(gui);
        }
    }

    /**
     * Clicks the screen at the centre of where the selected general-menu tile would be, using the
     * same layout constants and bottom-anchored 2 by 2 placement as drawFallbackHighlight. With
     * the defaults and a scaled height of 240, index 3 is clicked at (148 + 69, 191 + 19), which
     * is (217, 210).
     */
    private static void activateButtonFallback(Screen gui) {
        try {
            int OPTION_ROOT_X = 6, OPTION_VERTICAL_OFFSET = 101, OPTION_HORIZONTAL_SPACING = 3, OPTION_VERTICAL_SPACING = 3;
            int TILE_WIDTH = 139, TILE_HEIGHT = 39;

            try {
                final Class<?> cls = gui.getClass();
                Field f;
                // The casts are to Integer, so a constant of another type throws and, as in the
                // highlight code, leaves that constant and the later ones at their defaults.
                f = cls.getDeclaredField("OPTION_ROOT_X"); f.setAccessible(true); OPTION_ROOT_X = (Integer) f.get(null);
                f = cls.getDeclaredField("OPTION_VERTICAL_OFFSET"); f.setAccessible(true); OPTION_VERTICAL_OFFSET = (Integer) f.get(null);
                f = cls.getDeclaredField("OPTION_HORIZONTAL_SPACING"); f.setAccessible(true); OPTION_HORIZONTAL_SPACING = (Integer) f.get(null);
                f = cls.getDeclaredField("OPTION_VERTICAL_SPACING"); f.setAccessible(true); OPTION_VERTICAL_SPACING = (Integer) f.get(null);
            } catch (Throwable ignored) {}

            try {
                final Class<?> cls = Class.forName("com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile");
                Field f;
                f = cls.getDeclaredField("OPTION_WIDTH"); f.setAccessible(true); TILE_WIDTH = (Integer) f.get(null);
                f = cls.getDeclaredField("OPTION_HEIGHT"); f.setAccessible(true); TILE_HEIGHT = (Integer) f.get(null);
            } catch (Throwable ignored) {}

            int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
            int row = selectedButton / 2, col = selectedButton % 2;
            int y;
            int bottomRowBottom = screenHeight - 10;
            if (row == 1) y = bottomRowBottom - TILE_HEIGHT;
            else y = bottomRowBottom - TILE_HEIGHT - OPTION_VERTICAL_SPACING - TILE_HEIGHT;
            int x = OPTION_ROOT_X + col * (TILE_WIDTH + OPTION_HORIZONTAL_SPACING);
            int centerX = x + TILE_WIDTH / 2, centerY = y + TILE_HEIGHT / 2;
            LOGGER.debug("[CustomController] Fallback ACTIVATE {} at ({}, {})", getButtonName(selectedButton), centerX, centerY);
            invokeMouseClicked(gui, centerX, centerY, 0);
        } catch (Throwable t) { LOGGER.error("[CustomController] Fallback activation failed", t); }
    }

    private static void invokeMouseClicked(Screen gui, double x, double y, int button) {
        try { gui.mouseClicked(x, y, button); LOGGER.debug("[CustomController] mouseClicked({}, {}, {}) called successfully", x, y, button); }
        catch (Throwable t) { LOGGER.error("[CustomController] Failed to invoke mouseClicked: {}", t.getMessage()); }
    }

    /**
     * Points the selection at the first general-menu tile, lets the log auto-expand again, and
     * starts BattleLogger's record of the battle.
     */
    private static void onBattleStart() {
        selectedButton = 0;
        hasAutoExpandedLog = false;
        LOGGER.debug("[CustomController] Battle started, selected Fight");
        // Start logging battle
        BattleLogger.onBattleStart();
    }

    private static void onBattleEnd() {
        selectedButton = 0;
        hasAutoExpandedLog = false;
        LOGGER.debug("[CustomController] Battle ended");
        // BattleLogger receives the fixed text from determineBattleResult.
        String result = determineBattleResult();
        BattleLogger.onBattleEnd(result);
    }

    private static String determineBattleResult() {
        // Win/loss is not detected; always report "Battle Ended"
        return "Battle Ended";
    }

    /**
     * Looks for the screen's message pane in two passes over the class hierarchy: first among
     * fields whose names mention message or log, then among all fields. A value counts as the pane
     * when its class name contains BattleMessagePane, and the first one found is expanded. The
     * first pass has no per-field catch, so an access failure there goes to the outer catch
     * without trying the second pass.
     */
    private static void autoExpandBattleLog(Screen gui) {
        try {
            Field messagePaneField = null;
            Class<?> currentClass = gui.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("message") || fieldName.contains("log")) {
                        f.setAccessible(true);
                        Object value = f.get(gui);
                        if (value != null && value.getClass().getName().contains("BattleMessagePane")) {
                            messagePaneField = f;
                            // Set minimised = false to expand
                            setMessagePaneExpanded(value);
                            LOGGER.debug("[CustomController] Auto-expanded battle log via field '{}'", f.getName());
                            return;
                        }
                    }
                }
                currentClass = currentClass.getSuperclass();
            }

            // Fallback: look for any field that contains an object of class BattleMessagePane
            currentClass = gui.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    try {
                        f.setAccessible(true);
                        Object value = f.get(gui);
                        if (value != null && value.getClass().getName().contains("BattleMessagePane")) {
                            setMessagePaneExpanded(value);
                            LOGGER.debug("[CustomController] Auto-expanded battle log via field '{}'", f.getName());
                            return;
                        }
                    } catch (Throwable ignored) {}
                }
                currentClass = currentClass.getSuperclass();
            }

            LOGGER.debug("[CustomController] Could not find BattleMessagePane to auto-expand");
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error auto-expanding battle log: {}", t.getMessage());
        }
    }

    /**
     * Looks for the first boolean field in the hierarchy whose name contains minimi or collapse,
     * or is exactly expanded. It sets that field to the expanded state: true for expanded, false
     * for any other match. Only if no such field exists does it call toggleMinimised, and only
     * when isMinimised reports true. A matching field of another type is skipped, not treated as
     * found.
     */
    private static void setMessagePaneExpanded(Object messagePane) {
        try {
            // Try to set a 'minimised' or 'expanded' field on the message pane
            Class<?> currentClass = messagePane.getClass();
            while (currentClass != null && currentClass != Object.class) {
                for (Field f : currentClass.getDeclaredFields()) {
                    String fieldName = f.getName().toLowerCase();
                    if (fieldName.contains("minimi") || fieldName.equals("expanded") || fieldName.contains("collapse")) {
                        f.setAccessible(true);
                        if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                            boolean currentValue = f.getBoolean(messagePane);
                            // If field is 'minimised' or 'collapsed', set to false
                            // If field is 'expanded', set to true
                            if (fieldName.contains("expand")) {
                                if (!currentValue) {
                                    f.setBoolean(messagePane, true);
                                    LOGGER.debug("[CustomController] Set {} to true", f.getName());
                                }
                            } else {
                                if (currentValue) {
                                    f.setBoolean(messagePane, false);
                                    LOGGER.debug("[CustomController] Set {} to false", f.getName());
                                }
                            }
                            return;
                        }
                    }
                }
                currentClass = currentClass.getSuperclass();
            }

            // If we couldn't find a boolean field, maybe there's a method
            try {
                // toggleMinimised is used only together with isMinimised, so the log is never
                // toggled without checking its current state first.
                Method toggleMethod = messagePane.getClass().getMethod("toggleMinimised");
                // Check current state first
                try {
                    Method isMinimisedMethod = messagePane.getClass().getMethod("isMinimised");
                    boolean isMinimised = (boolean) isMinimisedMethod.invoke(messagePane);
                    if (isMinimised) {
                        toggleMethod.invoke(messagePane);
                        LOGGER.debug("[CustomController] Toggled battle log to expanded via toggleMinimised()");
                    }
                } catch (NoSuchMethodException ignored) {}
            } catch (NoSuchMethodException ignored) {}

            LOGGER.debug("[CustomController] Could not find minimised field to set");
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error setting message pane expanded: {}", t.getMessage());
        }
    }

    /**
     * Names for the four general-menu indices in sorted quadrant order; here they appear only in
     * log messages.
     */
    private static String getButtonName(int index) {
        switch (index) { case 0: return "Fight"; case 1: return "Bag"; case 2: return "Switch"; case 3: return "Run"; default: return "Unknown"; }
    }

    /**
     * Reads an int field declared on the object's own class, returning defaultValue for an absent
     * field, a value that is not an Integer, or any access failure.
     */
    @SuppressWarnings("unused")
    private static int getFieldInt(Object obj, String fieldName, int defaultValue) {
        try { Field field = obj.getClass().getDeclaredField(fieldName); field.setAccessible(true); Object value = field.get(obj); if (!(value instanceof Integer)) return defaultValue; return (int) value; }
        catch (Throwable e) { return defaultValue; }
    }

    /**
     * Up counts as pressed when any source reports it: arrow up, W, the game's forward keybind,
     * the first connected gamepad's D-pad or left stick, or the optional controller mod's D-pad or
     * stick.
     */
    private static boolean isUpPressed() {
        Minecraft mc = Minecraft.getInstance();
        // The window wrapper's getWindow() gives the native GLFW handle that glfwGetKey needs.
        long window = mc.getWindow().getWindow();

        // Check GLFW keys and Minecraft keybind
        if (GLFW.glfwGetKey(window, GLFW_KEY_UP) == GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW_KEY_W) == GLFW_PRESS) return true;
        // keyUp is the game's forward movement binding, so a rebound forward key also navigates
        // up.
        if (mc.options.keyUp.isDown()) return true;

        // Check raw GLFW gamepad input (no dependencies)
        if (isGlfwGamepadUp()) return true;

        // Fall back to MidnightControls if available and GLFW didn't detect input
        try {
            return isControllerButtonPressed("DPAD_UP") || isControllerAxisUp();
        } catch (Throwable e) {
            try { return isControlifyUp(); } catch (Throwable e2) { return false; }
        }
    }

    private static boolean isDownPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();

        // Check GLFW keys and Minecraft keybind
        if (GLFW.glfwGetKey(window, GLFW_KEY_DOWN) == GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW_KEY_S) == GLFW_PRESS) return true;
        // keyDown is the backward movement binding, so a rebound back key also navigates down.
        if (mc.options.keyDown.isDown()) return true;

        // Check raw GLFW gamepad input (no dependencies)
        if (isGlfwGamepadDown()) return true;

        // Fall back to MidnightControls if available and GLFW didn't detect input
        try { return isControllerButtonPressed("DPAD_DOWN") || isControllerAxisDown(); } catch (Throwable e) { return false; }
    }

    private static boolean isLeftPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();

        // Check GLFW keys and Minecraft keybind
        if (GLFW.glfwGetKey(window, GLFW_KEY_LEFT) == GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW_KEY_A) == GLFW_PRESS) return true;
        if (mc.options.keyLeft.isDown()) return true;

        // Check raw GLFW gamepad input (no dependencies)
        if (isGlfwGamepadLeft()) return true;

        // Fall back to MidnightControls if available and GLFW didn't detect input
        try { return isControllerButtonPressed("DPAD_LEFT") || isControllerAxisLeft(); } catch (Throwable e) { return false; }
    }

    private static boolean isRightPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();

        // Check GLFW keys and Minecraft keybind
        if (GLFW.glfwGetKey(window, GLFW_KEY_RIGHT) == GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW_KEY_D) == GLFW_PRESS) return true;
        if (mc.options.keyRight.isDown()) return true;

        // Check raw GLFW gamepad input (no dependencies)
        if (isGlfwGamepadRight()) return true;

        // Fall back to MidnightControls if available and GLFW didn't detect input
        try { return isControllerButtonPressed("DPAD_RIGHT") || isControllerAxisRight(); } catch (Throwable e) { return false; }
    }

    /**
     * Select is Enter, keypad Enter, Space, the game's use keybind, the gamepad's A button, or the
     * optional mod's A or SOUTH button.
     */
    private static boolean isSelectPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();

        // Check GLFW keys
        if (GLFW.glfwGetKey(window, GLFW_KEY_ENTER) == GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW_KEY_KP_ENTER) == GLFW_PRESS) return true;
        if (GLFW.glfwGetKey(window, GLFW_KEY_SPACE) == GLFW_PRESS) return true;
        // Minecraft use keybind
        if (mc.options.keyUse.isDown()) return true;

        // Check raw GLFW gamepad input (no dependencies)
        if (isGlfwGamepadButtonA()) return true;

        // Fall back to MidnightControls if available and GLFW didn't detect input
        try { return isControllerButtonPressed("A") || isControllerButtonPressed("SOUTH"); } catch (Throwable e) { return false; }
    }

    /**
     * Back has fewer sources than the other actions: only Backspace, gamepad B, and the optional
     * mod's B or EAST button. No game keybind maps to it.
     */
    private static boolean isBackPressed() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();

        // Check GLFW keys
        if (GLFW.glfwGetKey(window, GLFW_KEY_BACKSPACE) == GLFW_PRESS) return true;

        // Check raw GLFW gamepad input (no dependencies)
        if (isGlfwGamepadButtonB()) return true;

        // Fall back to MidnightControls if available and GLFW didn't detect input
        try { return isControllerButtonPressed("B") || isControllerButtonPressed("EAST"); } catch (Throwable e) { return false; }
    }

    // ========================================================================
    // RAW GLFW GAMEPAD INPUT - Works without MidnightControls
    // ========================================================================

    /**
     * Find the first connected gamepad joystick ID.
     * Returns -1 if no gamepad is connected.
     */
    private static int findConnectedGamepad() {
        // Scans every GLFW joystick slot in order and returns the first that is present and has a
        // gamepad mapping, so with several pads only the lowest-numbered one is read. The scan
        // runs again on every poll of every direction and button.
        for (int jid = GLFW.GLFW_JOYSTICK_1; jid <= GLFW.GLFW_JOYSTICK_LAST; jid++) {
            if (GLFW.glfwJoystickPresent(jid) && GLFW.glfwJoystickIsGamepad(jid)) {
                return jid;
            }
        }
        return -1;
    }

    /**
     * Check if gamepad D-pad up or left stick up is pressed (raw GLFW).
     */
    private static boolean isGlfwGamepadUp() {
        // GLFW reports the left stick's Y axis as negative when pushed up, so a reading below -0.5
        // counts as up, while -0.3 stays inside the dead zone and is ignored.
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;

        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            // A fresh state buffer is created for each check and filled by glfwGetGamepadState,
            // which returns false when the pad's gamepad state cannot be read.
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;

            // D-pad up button
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP) == GLFW.GLFW_PRESS) return true;

            // Left stick Y-axis (negative = up)
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) < -STICK_DEADZONE) return true;

            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Check if gamepad D-pad down or left stick down is pressed (raw GLFW).
     */
    private static boolean isGlfwGamepadDown() {
        // The same check as up with the sign reversed: a Y reading above 0.5 counts as down.
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;

        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;

            // D-pad down button
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN) == GLFW.GLFW_PRESS) return true;

            // Left stick Y-axis (positive = down)
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) > STICK_DEADZONE) return true;

            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Check if gamepad D-pad left or left stick left is pressed (raw GLFW).
     */
    private static boolean isGlfwGamepadLeft() {
        // The same check on the X axis: a reading below -0.5 counts as left.
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;

        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;

            // D-pad left button
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT) == GLFW.GLFW_PRESS) return true;

            // Left stick X-axis (negative = left)
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) < -STICK_DEADZONE) return true;

            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Check if gamepad D-pad right or left stick right is pressed (raw GLFW).
     */
    private static boolean isGlfwGamepadRight() {
        // The same check on the X axis: a reading above 0.5 counts as right.
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;

        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;

            // D-pad right button
            if (state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT) == GLFW.GLFW_PRESS) return true;

            // Left stick X-axis (positive = right)
            if (state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) > STICK_DEADZONE) return true;

            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Check if gamepad A button (South/Cross) is pressed (raw GLFW).
     */
    private static boolean isGlfwGamepadButtonA() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;

        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;

            return state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A) == GLFW.GLFW_PRESS;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Check if gamepad B button (East/Circle) is pressed (raw GLFW).
     */
    private static boolean isGlfwGamepadButtonB() {
        int gamepad = findConnectedGamepad();
        if (gamepad == -1) return false;

        try {
            GLFWGamepadState state = GLFWGamepadState.create();
            if (!GLFW.glfwGetGamepadState(gamepad, state)) return false;

            return state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_B) == GLFW.GLFW_PRESS;
        } catch (Throwable e) {
            return false;
        }
    }

    // ========================================================================
    // CONTROLIFY FALLBACK - For alternative controller mods
    // ========================================================================

    private static boolean isControlifyUp() { return false; }
    private static boolean isControlifyDown() { return false; }
    private static boolean isControlifyLeft() { return false; }
    private static boolean isControlifyRight() { return false; }
    private static boolean isControlifyA() { return false; }
    private static boolean isControlifyB() { return false; }

    /**
     * Flips the minimised flag on the battle object read from CobblemonClient's battle field. If
     * the battle was minimised and the HUD is visible, a new battle screen is opened; otherwise
     * the current screen is closed. With no battle, or on any failure, the screen is just closed.
     */
    private static void toggleBattleMinimised() {
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field battleField = cobblemonClientClass.getDeclaredField("battle");
            // An absent field or any access failure ends in the catch below, which closes the
            // screen.
            battleField.setAccessible(true);
            Object battle = battleField.get(null);
            if (battle != null) {
                Field minimisedField = battle.getClass().getDeclaredField("minimised");
                minimisedField.setAccessible(true);
                boolean currentMinimised = minimisedField.getBoolean(battle);
                minimisedField.setBoolean(battle, !currentMinimised);
                LOGGER.debug("[CustomController] Toggled battle minimised: {} -> {}", currentMinimised, !currentMinimised);

                // If now un-minimised, open the BattleGUI
                if (currentMinimised && !Minecraft.getInstance().options.hideGui) {
                    Class<?> battleGUIClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.BattleGUI");
                    Object battleGUI = battleGUIClass.getDeclaredConstructor().newInstance();
                    // The new screen is built with its no-argument constructor and replaces
                    // whatever screen was open.
                    Minecraft.getInstance().setScreen((Screen) battleGUI);
                    LOGGER.debug("[CustomController] Opened BattleGUI after un-minimising");
                } else {
                    // If minimising or HUD hidden, just close the screen
                    Minecraft.getInstance().setScreen(null);
                }
            } else {
                LOGGER.debug("[CustomController] No active battle to toggle minimised state");
                Minecraft.getInstance().setScreen(null);
            }
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Failed to toggle battle minimised: {}", t.getMessage());
            Minecraft.getInstance().setScreen(null);
        }
    }

    /**
     * Clears the battle's minimised flag and, unless the HUD is hidden, opens a new battle screen.
     * With the HUD hidden, the flag is still cleared but no screen opens.
     */
    private static void openBattleGUI() {
        try {
            // Set minimised to false
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field battleField = cobblemonClientClass.getDeclaredField("battle");
            battleField.setAccessible(true);
            Object battle = battleField.get(null);
            if (battle != null) {
                Field minimisedField = battle.getClass().getDeclaredField("minimised");
                minimisedField.setAccessible(true);
                minimisedField.setBoolean(battle, false);
                LOGGER.debug("[CustomController] Set battle minimised to false");

                // Open the BattleGUI screen if HUD is not hidden
                if (!Minecraft.getInstance().options.hideGui) {
                    Class<?> battleGUIClass = Class.forName("com.cobblemon.mod.common.client.gui.battle.BattleGUI");
                    Object battleGUI = battleGUIClass.getDeclaredConstructor().newInstance();
                    Minecraft.getInstance().setScreen((Screen) battleGUI);
                    LOGGER.debug("[CustomController] Opened BattleGUI");
                }
            } else {
                LOGGER.debug("[CustomController] No active battle to open GUI for");
            }
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Failed to open BattleGUI: {}", t.getMessage());
        }
    }

    /**
     * From the general menu, or before any lookup has run, back minimises the battle. From other
     * screens it first asks the battle screen to derive its root action selection and switch to
     * it. Failing that, it clicks the selection's back button 10 pixels inside its top-left
     * corner; if both fail, nothing happens.
     */
    private static void goBack(Screen gui) {
        try {
            // If already on main menu, toggle battle minimised mode instead
            if (currentSelectionType.equals("general") || currentSelectionType.equals("none")) {
                LOGGER.debug("[CustomController] On main menu, toggling battle minimised mode");
                toggleBattleMinimised();
                minimisedBackPressed = true; // Prevent immediate reopen
                return;
            }

            // Try to go back by using deriveRootActionSelection or getting to main menu
            Object actionSelection = getActionSelection(gui);
            if (actionSelection == null) {
                // No action selection available - skip other attempts and toggle minimised
                LOGGER.debug("[CustomController] No action selection, toggling battle minimised mode");
                toggleBattleMinimised();
                minimisedBackPressed = true;
                return;
            }

            // Try deriveRootActionSelection (what the GUI uses internally)
            try {
                Method getBattleGUIMethod = actionSelection.getClass().getMethod("getBattleGUI");
                Object battleGUI = getBattleGUIMethod.invoke(actionSelection);
                if (battleGUI != null) {
                    // Get the root selection
                    Method getActorMethod = battleGUI.getClass().getMethod("getActor");
                    Object actor = getActorMethod.invoke(battleGUI);
                    Method getRequestMethod = actionSelection.getClass().getMethod("getRequest");
                    Object request = getRequestMethod.invoke(actionSelection);

                    if (actor != null && request != null) {
                        // The method is looked up with the runtime classes of actor and request,
                        // so it is found only when the declared parameter types are exactly those
                        // classes.
                        Method deriveMethod = battleGUI.getClass().getMethod("deriveRootActionSelection",
                            actor.getClass(), request.getClass());
                        Object rootSelection = deriveMethod.invoke(battleGUI, actor, request);

                        if (rootSelection != null) {
                            // Change to the root selection
                            Method changeMethod = battleGUI.getClass().getMethod("changeActionSelection",
                                rootSelection.getClass().getSuperclass());
                            changeMethod.invoke(battleGUI, rootSelection);
                            selectedButton = 0;
                            LOGGER.debug("[CustomController] Went back to main menu!");
                            return;
                        }
                    }
                }
            } catch (Throwable t) {
                LOGGER.debug("[CustomController] deriveRootActionSelection failed: {}", t.getMessage());
            }

            // Fallback: Try clicking the back button if it exists
            try {
                Method getBackButtonMethod = actionSelection.getClass().getMethod("getBackButton");
                Object backButton = getBackButtonMethod.invoke(actionSelection);
                if (backButton != null) {
                    // Button exists - try to get its position and click it
                    Method getXMethod = backButton.getClass().getMethod("getX");
                    Method getYMethod = backButton.getClass().getMethod("getY");
                    // getX and getY must return Float here; any other type throws at the cast, and
                    // the click is skipped.
                    float x = (float) getXMethod.invoke(backButton);
                    float y = (float) getYMethod.invoke(backButton);
                    // The click lands 10 pixels right and down from the button's top-left corner,
                    // so a back button at (20, 200) is clicked at (30, 210).
                    gui.mouseClicked(x + 10, y + 10, 0); // Click inside the button
                    selectedButton = 0;
                    LOGGER.debug("[CustomController] Clicked back button at ({}, {})", x, y);
                    return;
                }
            } catch (Throwable t) {
                LOGGER.debug("[CustomController] Back button click failed: {}", t.getMessage());
            }

            LOGGER.debug("[CustomController] Could not go back");
        } catch (Throwable t) {
            LOGGER.error("[CustomController] Error going back: {}", t.getMessage());
        }
    }

    /**
     * Asks the optional controller mod's InputManager whether a named button is pressed, resolving
     * the class, the enum constant and the method by reflection on every call. A name the mod does
     * not define, an absent mod, or any failure returns false.
     */
    private static boolean isControllerButtonPressed(String buttonName) {
        try {
            Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager");
            Class<?> controllerButton = Class.forName("eu.midnightdust.midnightcontrols.client.enums.ControllerButton");
            Object button = Enum.valueOf((Class<Enum>) controllerButton, buttonName);
            Method method = inputManager.getMethod("isButtonPressed", controllerButton);
            return (boolean) method.invoke(null, button);
        } catch (Throwable t) { return false; }
    }

    /**
     * Stick readings from the optional mod use the same dead zone and sign rules as the GLFW
     * checks.
     */
    private static boolean isControllerAxisUp() {
        try { Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager"); Method method = inputManager.getMethod("getLeftStickY"); float y = (float) method.invoke(null); return y < -STICK_DEADZONE; }
        catch (Throwable t) { return false; }
    }

    private static boolean isControllerAxisDown() {
        try { Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager"); Method method = inputManager.getMethod("getLeftStickY"); float y = (float) method.invoke(null); return y > STICK_DEADZONE; }
        catch (Throwable t) { return false; }
    }

    private static boolean isControllerAxisLeft() {
        try { Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager"); Method method = inputManager.getMethod("getLeftStickX"); float x = (float) method.invoke(null); return x < -STICK_DEADZONE; }
        catch (Throwable t) { return false; }
    }

    private static boolean isControllerAxisRight() {
        try { Class<?> inputManager = Class.forName("eu.midnightdust.midnightcontrols.client.controller.InputManager"); Method method = inputManager.getMethod("getLeftStickX"); float x = (float) method.invoke(null); return x > STICK_DEADZONE; }
        catch (Throwable t) { return false; }
    }

    /**
     * Check if the given tile is the currently controller-selected move tile.
     * Useful for other mods that need to know which move is selected.
     * @param tile The MoveTile to check
     * @return true if this tile is the controller-selected move tile
     */
    public static boolean isTileControllerSelected(Object tile) {
        // The comparison is by identity against the cached array, so the tile must be the same
        // widget object the latest lookup cached.
        if(!BattleExtrasConfig.isControllerNavigationEnabled()) return false;
        if (tile == null) return false;
        // Only relevant for moves selection
        if (!"moves".equals(currentSelectionType)) return false;
        if (cachedTiles == null || cachedTiles.length == 0) return false;
        if (selectedButton < 0 || selectedButton >= cachedTiles.length) return false;
        return tile == cachedTiles[selectedButton];
    }

    /**
     * Get the rectangle bounds of the currently selected move tile.
     * @return int array [x, y, width, height] or null if not in moves selection
     */
    public static int[] getSelectedTilePosition() {
        // Unlike isTileControllerSelected, this does not check whether controller navigation is
        // enabled. It also returns null for a tile with a zero position or a non-positive size.
        if (!"moves".equals(currentSelectionType)) return null;
        if (cachedTiles == null || cachedTiles.length == 0) return null;
        if (selectedButton < 0 || selectedButton >= cachedTiles.length) return null;
        
        Object tile = cachedTiles[selectedButton];
        if (tile == null) return null;
        
        try {
            int x = getTileX(tile);
            int y = getTileY(tile);
            int width = getTileWidth(tile);
            int height = getTileHeight(tile);
            if (x > 0 && y > 0 && width > 0 && height > 0) {
                return new int[] { x, y, width, height };
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Check if we're currently in moves selection with tiles ready.
     */
    public static boolean isMovesSelectionActive() {
        // currentSelectionType and cachedTiles keep their values until a later lookup replaces
        // them, so this reflects the most recent lookup.
        return "moves".equals(currentSelectionType) && cachedTiles != null && cachedTiles.length > 0;
    }

    /**
     * Get the index of the currently selected move button.
     * @return index of selected move or -1 if not in moves selection
     */
    public static int getSelectedTileIndex() {
        // The index also counts the back and gimmick buttons, so values at or above the number of
        // moves refer to those buttons rather than to moves.
        if (!"moves".equals(currentSelectionType)) return -1;
        if (cachedTiles == null || cachedTiles.length == 0) return -1;
        if (selectedButton < 0 || selectedButton >= cachedTiles.length) return -1;
        return selectedButton;
    }

    /**
     * Check if the mouse is currently hovering over ANY move tile.
     * This is useful for giving mouse priority - controller tooltips should not 
     * show when mouse is being used directly.
     * @return true if mouse is hovering over any move tile
     */
    public static boolean isMouseHoveringAnyMoveTile() {
        // Converts the raw window cursor position to GUI-scaled coordinates; with a
        // 1920-pixel-wide window and a scaled width of 480, a cursor at x 960 maps to 240. Unlike
        // isMouseOverAnyTile, it uses each tile's bounds without the 10 pixel left extension.
        try {
            if (!"moves".equals(currentSelectionType)) return false;
            if (cachedTiles == null || cachedTiles.length == 0) return false;
            
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.getWindow() == null) return false;
            
            double mouseX = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double mouseY = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();
            
            for (Object tile : cachedTiles) {
                if (tile == null) continue;
                int x = getTileX(tile);
                int y = getTileY(tile);
                int w = getTileWidth(tile);
                int h = getTileHeight(tile);
                if (w > 0 && h > 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Call this when the BattleGUI is about to close (e.g., Run button pressed).
     * This ensures jump suppression starts immediately before the screen actually closes.
     */
    public static void setBattleGuiClosed() {
        // Only starts the timer; shouldSuppressJump measures the suppression window from it.
        battleGuiClosedTime = System.currentTimeMillis();
    }

    /**
     * Battle state from the previous shouldSuppressJump call, kept apart from wasInBattle so this
     * edge detection does not depend on the tick hook.
     */
    private static boolean wasInBattleForJump = false;

    /**
     * Check if jump should be suppressed (during battle or shortly after).
     * This prevents auto-jumping when pressing A on the controller.
     * @return true if jumps should be suppressed
     */
    public static boolean shouldSuppressJump() {
        // Only suppress if controller navigation is enabled
        if (!BattleExtrasConfig.isControllerNavigationEnabled()) return false;

        // Suppresses jumps while a battle exists or the battle screen is open, and for 200 ms
        // after the battle ends or setBattleGuiClosed is called. The end of a battle is noticed
        // only when this method runs, so that window starts at the first call after the battle
        // ends.
        Minecraft mc = Minecraft.getInstance();

        // Check if battle is active
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        boolean inBattle = battle != null;

        // Track when we leave battle (for post-battle suppression)
        if (wasInBattleForJump && !inBattle) {
            // Just left battle - record the time
            battleGuiClosedTime = System.currentTimeMillis();
        }
        wasInBattleForJump = inBattle;

        // Check if BattleGUI is open
        boolean battleGuiOpen = mc.screen != null && isBattleGUI(mc.screen);

        // If battle GUI is open or in battle, suppress jumps
        if (battleGuiOpen || inBattle) return true;

        // Suppress jumps for a short time after leaving battle
        if (System.currentTimeMillis() - battleGuiClosedTime < JUMP_SUPPRESS_DURATION) {
            return true;
        }

        return false;
    }
}
