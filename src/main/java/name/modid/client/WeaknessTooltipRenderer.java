/*
 * Draws a small hover panel during Cobblemon battles listing the attacking types that deal four
 * times, two times or no damage to the hovered Pokémon, plus its nonzero stat stage changes when
 * the format has more than one Pokémon per side. init registers a HUD callback only when Cobblemon
 * is loaded. Each frame that callback checks the config flag, an active battle and a visible
 * cursor, then rebuilds the rectangles of the player's and opponent's battle panels and tests the
 * mouse against them. On the first hit it resolves the defender's types, classifies all eighteen
 * attacking types through TypeChart, sizes and places a panel near the cursor, and draws rows of
 * sprite-sheet icons with multiplier labels.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Weakness Tooltip Renderer - Shows when hovering over Pokemon panels in battles
 * Displays which elemental types are super effective against (or have no effect on) the hovered Pokemon,
 * plus its stat stage changes in compact battles.
 * 
 * Enabled via BattleExtrasConfig.
 */
public class WeaknessTooltipRenderer {

    // Panel dimensions
    private static final int TILE_WIDTH = 140;
    /**
     * The compact values are picked wherever the battle format has more than one Pokémon per side;
     * width and height form each hover rectangle, and the spacing values are the step between
     * stacked panels.
     */
    private static final int COMPACT_TILE_WIDTH = 128;
    private static final int TILE_HEIGHT = 40;
    private static final int COMPACT_TILE_HEIGHT = 28;
    private static final int HORIZONTAL_INSET = 12;
    private static final int VERTICAL_INSET = 10;
    private static final int HORIZONTAL_SPACING = 4;
    private static final int VERTICAL_SPACING = 40;
    private static final int COMPACT_VERTICAL_SPACING = 30;

    // Type icon sprite sheet (one row of 36px icons, 648px wide)
    private static final ResourceLocation TYPE_SPRITE_SHEET =
            ResourceLocation.parse("cobblemon:textures/gui/types.png");
    /**
     * Each source icon is a 36 by 36 square, and 648 / 36 = 18 icons, one for each entry of
     * TYPE_ORDER, so an icon's index there is also its column in the sheet.
     */
    private static final int ICON_SIZE = 36;
    private static final int SPRITE_SHEET_WIDTH = 648;
    
    // Displayed icon size
    private static final int DISPLAY_ICON_SIZE = 10;
    
    // Type order, also the icon index in the sprite sheet
    private static final String[] TYPE_ORDER = {
        "normal", "fire", "water", "grass", "electric", "ice",
        "fighting", "poison", "ground", "flying", "psychic", "bug",
        "rock", "ghost", "dragon", "dark", "steel", "fairy"
    };
    
    // Type colors for the panel border
    private static final Map<String, Integer> TYPE_COLORS = new HashMap<>();
    
    static {
        // Keys are the lowercase type names that getPokemonTypes produces; the panel border uses
        // the colour of the defender's first type, with a fixed default when that name has no
        // entry.
        TYPE_COLORS.put("normal", 0xFFA8A878);
        TYPE_COLORS.put("fire", 0xFFF08030);
        TYPE_COLORS.put("water", 0xFF6890F0);
        TYPE_COLORS.put("electric", 0xFFF8D030);
        TYPE_COLORS.put("grass", 0xFF78C850);
        TYPE_COLORS.put("ice", 0xFF98D8D8);
        TYPE_COLORS.put("fighting", 0xFFC03028);
        TYPE_COLORS.put("poison", 0xFFA040A0);
        TYPE_COLORS.put("ground", 0xFFE0C068);
        TYPE_COLORS.put("flying", 0xFFA890F0);
        TYPE_COLORS.put("psychic", 0xFFF85888);
        TYPE_COLORS.put("bug", 0xFFA8B820);
        TYPE_COLORS.put("rock", 0xFFB8A038);
        TYPE_COLORS.put("ghost", 0xFF705898);
        TYPE_COLORS.put("dragon", 0xFF7038F8);
        TYPE_COLORS.put("dark", 0xFF705848);
        TYPE_COLORS.put("steel", 0xFFB8B8D0);
        TYPE_COLORS.put("fairy", 0xFFEE99AC);
    }
    
    /**
     * When the cobblemon mod is not loaded this returns before registering anything, so the
     * callback and its Cobblemon class references are never used.
     */
    public static void init() {
        // Only initialize if Cobblemon is available
        if (!Services.PLATFORM.isModLoaded("cobblemon")) {
            return;
        }

        // Register HUD render callback for the tooltip
        Services.EVENTS.registerHudRender((guiGraphics, tickDelta) -> {
            // Catching Throwable keeps any failure inside this callback; that frame simply draws
            // no panel.
            try {
                renderWeaknessTooltip(guiGraphics);
            } catch (Throwable t) {
                // Silently ignore render errors
            }
        });

        CobblemonBattleInfoClient.LOGGER.debug("Weakness tooltip renderer initialized");
    }
    
    /**
     * Stops at the first panel under the cursor, testing the player's panels before the
     * opponent's, and draws nothing when no rectangle contains the mouse.
     */
    private static void renderWeaknessTooltip(GuiGraphics gui) {
        // Check if feature is enabled
        if (!BattleExtrasConfig.isWeaknessTooltipEnabled()) return;
        
        // Only render during battle
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        
        Minecraft mc = Minecraft.getInstance();
        
        // Don't render if mouse is grabbed (no cursor visible)
        if (mc.mouseHandler.isMouseGrabbed()) return;
        
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // Converts raw window pixels to GUI-scaled coordinates, e.g. a 1920-pixel window at GUI
        // width 480 turns xpos 960 into 960 * 480 / 1920 = 240.
        double mouseX = (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()) / mc.getWindow().getScreenWidth();
        double mouseY = (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight()) / mc.getWindow().getScreenHeight();
        
        // Determine sides
        ClientBattleSide side1 = battle.getSide1();
        ClientBattleSide side2 = battle.getSide2();
        
        // The actor owning the first unanswered request is treated as the local player; side1 is
        // the player's side only if that actor is one of side1's actors, compared by identity.
        SingleActionRequest request = battle.getFirstUnansweredRequest();
        boolean side1IsPlayer = false;
        if (request != null) {
            ClientBattleActor requestActor = request.getActivePokemon().getActor();
            for (ClientBattleActor actor : side1.getActors()) {
                if (actor == requestActor) {
                    side1IsPlayer = true;
                    break;
                }
            }
        } else {
            // With no pending request the code falls back to treating side1 as the player's side.
            side1IsPlayer = true;
        }
        
        ClientBattleSide playerSide = side1IsPlayer ? side1 : side2;
        ClientBattleSide opponentSide = side1IsPlayer ? side2 : side1;

        // Any format with more than one Pokémon per side, such as doubles, uses the compact panel
        // sizes and also enables the stat stage lines.
        boolean isCompact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        int opponentRenderIndex = 0;
        int totalOpponentPokemon = 0;
        // These loops only count active slots, including ones whose battle Pokémon is null; the
        // loop variables are unused.
        for (ActiveClientBattlePokemon ap : opponentSide.getActiveClientBattlePokemon()) {
            totalOpponentPokemon++;
        }

        int playerLeftCount = 0;
        for (ActiveClientBattlePokemon ap : playerSide.getActiveClientBattlePokemon()) {
            playerLeftCount++;
        }

        // Player panels are hit-tested only in compact battles or when the player has exactly one
        // active slot; otherwise only opponent panels can trigger the tooltip.
        if (isCompact || playerLeftCount == 1) {
            int playerIndex = 0;
            for (ClientBattleActor actor : playerSide.getActors()) {
                for (ActiveClientBattlePokemon activeBattlePokemon : actor.getActivePokemon()) {
                    ClientBattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
                    if (battlePokemon == null) continue;

                    int panelW = isCompact ? COMPACT_TILE_WIDTH : TILE_WIDTH;
                    int panelH = isCompact ? COMPACT_TILE_HEIGHT : TILE_HEIGHT;
                    float startX = HORIZONTAL_INSET;
                    // Player panels stack down the left edge, e.g. in compact mode index 0 starts
                    // at y = 10 and index 1 at 10 + 30 = 40.
                    int panelY = VERTICAL_INSET + (playerIndex * (isCompact ? COMPACT_VERTICAL_SPACING : VERTICAL_SPACING));

                    if (mouseX >= startX && mouseX <= startX + panelW &&
                        mouseY >= panelY && mouseY <= panelY + panelH) {
                        String pokemonName = battlePokemon.getSpecies().getName();
                        List<String> defenderTypes = getPokemonTypes(battlePokemon, pokemonName, "player");
                        renderWeaknessPanel(gui, (int)mouseX, (int)mouseY, defenderTypes, pokemonName, "player");
                        return;
                    }
                    // The index advances only past slots with a battle Pokémon, so null slots take
                    // no vertical position.
                    playerIndex++;
                }
            }
        }
        
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon activeBattlePokemon : actor.getActivePokemon()) {
                ClientBattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
                if (battlePokemon == null) continue;
                
                int panelW = isCompact ? COMPACT_TILE_WIDTH : TILE_WIDTH;
                int panelH = isCompact ? COMPACT_TILE_HEIGHT : TILE_HEIGHT;
                int slotsPerActor = battle.getBattleFormat().getBattleType().getSlotsPerActor();
                // Opponent panels sit at the right edge, iterated bottom-up and stepped 4 pixels
                // left per row. Example, compact doubles, screen width 480, two slots per actor,
                // two opponents: index 0 gives x = 480 - 12 - 0 - 128 = 340 and y = 10 + 30 = 40;
                // index 1 gives x = 480 - 12 - 4 - 128 = 336 and y = 10.
                float startX = screenWidth - HORIZONTAL_INSET - ((slotsPerActor - (totalOpponentPokemon - opponentRenderIndex - 1) - 1)
                    * HORIZONTAL_SPACING) - panelW;
                int panelY = VERTICAL_INSET + ((totalOpponentPokemon - opponentRenderIndex - 1)
                    * (isCompact ? COMPACT_VERTICAL_SPACING : VERTICAL_SPACING));
                
                if (mouseX >= startX && mouseX <= startX + panelW &&
                    mouseY >= panelY && mouseY <= panelY + panelH) {
                    
                    String pokemonName = battlePokemon.getSpecies().getName();
                    List<String> defenderTypes = getPokemonTypes(battlePokemon, pokemonName, "opponent");
                    renderWeaknessPanel(gui, (int)mouseX, (int)mouseY, defenderTypes, pokemonName, "opponent");
                    return;
                }
                // Only non-null slots advance this index, while totalOpponentPokemon counted every
                // slot.
                opponentRenderIndex++;
            }
        }
    }
    
    /**
     * Returns lowercase type names in three ways: a null from TypeIconRenderer yields an empty
     * list, a non-empty list is converted directly, and an empty list falls back to reflection. An
     * empty result makes every multiplier 1.0, so only stat changes could still show a panel.
     */
    private static List<String> getPokemonTypes(Object battlePokemon, String pokemonName, String side) {
        List<String> types = new ArrayList<>();
        List<ElementalType> displayTypes = TypeIconRenderer.getDisplayTypes(battlePokemon, pokemonName, side);

        // Null means unknown/hidden - return empty so no weakness tooltip
        if (displayTypes == null) {
            return types;
        }

        if (!displayTypes.isEmpty()) {
            for (ElementalType type : displayTypes) {
                types.add(type.getName().toLowerCase());
            }
            return types;
        }

        // Fallback
        try {
            // Looks up a public no-argument getTypes on the runtime class; a missing method or a
            // failed call leaves the list empty, and elements that are not ElementalType are
            // skipped.
            Method getTypes = battlePokemon.getClass().getMethod("getTypes");
            Object typesObj = getTypes.invoke(battlePokemon);
            if (typesObj instanceof Iterable) {
                for (Object type : (Iterable<?>) typesObj) {
                    if (type instanceof ElementalType) {
                        types.add(((ElementalType) type).getName().toLowerCase());
                    }
                }
            }
        } catch (Throwable t) {
            // Silently ignore - types stay empty
        }
        return types;
    }
    
    private static void renderWeaknessPanel(GuiGraphics gui, int mouseX, int mouseY, 
                                             List<String> defenderTypes, String pokemonName, String side) {
        // Compact mode is recomputed from the current battle; a null battle counts as non-compact,
        // which also turns off the stat lines.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        boolean isCompact = battle != null && battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;

        // Calculate effectiveness for each type in the correct order
        List<String> superEffective4x = new ArrayList<>();
        List<String> superEffective2x = new ArrayList<>();
        List<String> immune = new ArrayList<>();
        
        // Walking TYPE_ORDER keeps each row in sprite-sheet order. A result of 0 goes to immune,
        // 4.0 or more to the 4x list and 2.0 up to 4.0 to the 2x list; neutral and resisted values
        // such as 1.0 or 0.5 are dropped.
        for (String attackType : TYPE_ORDER) {
            float effectiveness = calculateEffectiveness(attackType, defenderTypes);
            if (effectiveness == 0.0f) {
                immune.add(attackType);
            } else if (effectiveness >= 4.0f) {
                superEffective4x.add(attackType);
            } else if (effectiveness >= 2.0f) {
                superEffective2x.add(attackType);
            }
        }

        // Check for stat stage changes (compact mode only)
        Map<String, Integer> stats = null;
        boolean hasStatChanges = false;
        if (isCompact) {
            // Stat stages are looked up by the side label and species name; the map may be null,
            // and hasStatChanges becomes true only if some value is non-null and nonzero.
            stats = name.modid.client.BattleMessageSubscriber.getStatStagesForPokemon(side, pokemonName);
            if (stats != null && !stats.isEmpty()) {
                hasStatChanges = stats.values().stream().anyMatch(v -> v != null && v != 0);
            }
        }

        // Only render if there's something to show
        if (superEffective4x.isEmpty() && superEffective2x.isEmpty() && immune.isEmpty() && !hasStatChanges) {
            // Returning here, before pushPose and enableBlend, leaves the pose stack and blend
            // state untouched.
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        
        // Calculate panel dimensions - balanced for readability
        int effectSpacing = 11;  // Space between efficiency icons
        int maxIcons = Math.max(Math.max(superEffective4x.size(), superEffective2x.size()), immune.size());
        int rowWidth = maxIcons * effectSpacing;
        // Width follows the longest row: three icons give 3 * 11 + 22 = 55, while one icon gives
        // 33 and is raised to the 50 minimum.
        int panelWidth = Math.max(50, rowWidth + 22);  // Tighter padding

        // Calculate panel height based on rows (4x, 2x, 0x) plus optional stat-stage lines in compact mode
        int rowHeight = 12;  // Height per row
        // Height example: a 4x row, a 2x row and two stat lines give 4 + 12 + 12 + 2 + 2 * 8 + 2 =
        // 48.
        int panelHeight = 4;  // Top padding

        int efficiencyRows = 0;
        if (!superEffective4x.isEmpty()) { panelHeight += rowHeight; efficiencyRows++; }
        if (!superEffective2x.isEmpty()) { panelHeight += rowHeight; efficiencyRows++; }
        if (!immune.isEmpty()) { panelHeight += rowHeight; efficiencyRows++; }

        int statStageLines = 0;
        if (hasStatChanges) {
            // count lines we'll render
            for (Integer val : stats.values()) {
                if (val != null && val != 0) statStageLines++;
            }
            if (statStageLines > 0) {
                // small gap + each line height
                panelHeight += 2; // small gap
                panelHeight += statStageLines * 8;
            }
        }
        panelHeight += 2;  // Bottom padding
        
        // Position panel near cursor but on screen
        int panelX = mouseX - panelWidth - 8;
        int panelY = mouseY + 8;
        
        // Keep on screen
        if (panelX < 4) panelX = mouseX + 12;
        if (panelY + panelHeight > screenHeight - 4) panelY = mouseY - panelHeight - 8;
        if (panelY < 4) panelY = 4;
        
        // Get type color for border
        int borderColor = defenderTypes.isEmpty() ? 0xFF808080 : TYPE_COLORS.getOrDefault(defenderTypes.get(0), 0xFF808080);
        int borderColorDark = darkenColor(borderColor, 0.6f);
        
        // Enable blending for transparency
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        // Render on top of everything
        gui.pose().pushPose();
        // The pushPose here is matched by the popPose at the end, and the z offset of 400 lifts
        // the panel over HUD elements drawn at lower depth.
        gui.pose().translate(0, 0, 400);
        
        // Render panel background (dark, semi-transparent)
        gui.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, 0xC0101020);
        
        // Render border with type color
        gui.fillGradient(panelX, panelY, panelX + panelWidth, panelY + 1, borderColor, borderColorDark);
        gui.fillGradient(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, borderColorDark, borderColor);
        gui.fillGradient(panelX, panelY, panelX + 1, panelY + panelHeight, borderColor, borderColorDark);
        gui.fillGradient(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, borderColorDark, borderColor);
        
        // Render rows with icons
        int currentY = panelY + 3;
        
        // 4x (red) row
        if (!superEffective4x.isEmpty()) {
            // Each row call places its icons and label from the panel's right edge, so rows of
            // different lengths stay right-aligned.
            renderCompactRow(gui, mc, "§c4x", superEffective4x, panelX + 3, currentY, panelWidth);
            currentY += rowHeight;
        }
        
        // 2x (gold) row
        if (!superEffective2x.isEmpty()) {
            renderCompactRow(gui, mc, "§62x", superEffective2x, panelX + 3, currentY, panelWidth);
            currentY += rowHeight;
        }
        
        // 0x (immune, grey) row
        if (!immune.isEmpty()) {
            renderCompactRow(gui, mc, "§80x", immune, panelX + 3, currentY, panelWidth);
            currentY += rowHeight;
        }

        // Render active stat-stage changes (compact battles only)
        if (hasStatChanges) {
            // This two-pixel step matches the gap added to panelHeight for stat lines.
            currentY += 2;
            renderStatStages(gui, mc, stats, panelX + 3, currentY, panelWidth);
        }
        
        gui.pose().popPose();
        RenderSystem.disableBlend();
    }

    /**
     * Walks the map in its own iteration order, skipping null and zero values, and draws each line
     * at 0.6 scale, 8 pixels apart. Example: key "spa" with -2 reads "↓ SP.ATK -2", and "atk" with
     * 1 reads "↑ ATK +1"; negative values need no sign because the number carries its minus.
     */
    private static void renderStatStages(GuiGraphics gui, Minecraft mc, Map<String,Integer> stats, int x, int y, int panelWidth) {
        int lineHeight = 8;
        int currentY = y;
        for (Map.Entry<String,Integer> entry : stats.entrySet()) {
            Integer val = entry.getValue();
            if (val == null || val == 0) continue;
            String statLabel = abbreviateStatKey(entry.getKey());
            String arrow = val > 0 ? "↑" : "↓";
            String sign = val > 0 ? "+" : "";
            String text = arrow + " " + statLabel + " " + sign + val;

            // Use small font scale
            int color = val > 0 ? 0xFF55FF55 : 0xFFFF5555;
            gui.pose().pushPose();
            gui.pose().translate(x, currentY, 0);
            gui.pose().scale(0.6f, 0.6f, 1.0f);
            gui.drawString(mc.font, text, 0, 0, color, true);
            gui.pose().popPose();

            currentY += lineHeight;
        }
    }

    /**
     * Trims and uppercases the key, maps known short forms exactly, then falls back to word checks
     * on the lowercase form. The special checks come first so "special_attack" becomes SP.ATK
     * rather than ATK; note that "SPD" maps to SP.DEF, and unknown keys return uppercased.
     */
    private static String abbreviateStatKey(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toUpperCase();
        if (s.isEmpty()) return s;

        // Normalize common longer forms to short tokens
        switch (s) {
            case "ATK": return "ATK";
            case "DEF": return "DEF";
            case "SP.ATK":
            case "SP.AT":
            case "SPATK":
            case "SPA": return "SP.ATK";
            case "SP.DEF":
            case "SPDEF":
            case "SPD": return "SP.DEF";
            case "SPE": return "SPE";
            case "ACC": return "ACC";
            case "EVA": return "EVA";
            case "CRIT": return "CRIT";
            default:
                // Heuristics based on words
                String lower = s.toLowerCase();
                if (lower.contains("special") && lower.contains("attack")) return "SP.ATK";
                if (lower.contains("special") && (lower.contains("def"))) return "SP.DEF";
                if (lower.contains("attack")) return "ATK";
                if (lower.contains("defense") || lower.contains("defence")) return "DEF";
                if (lower.contains("speed")) return "SPE";
                if (lower.contains("accuracy")) return "ACC";
                if (lower.contains("evasion")) return "EVA";
                if (lower.contains("crit")) return "CRIT";
                // Fallback: return the upper-cased key
                return s;
        }
    }
    
    /**
     * Render a compact row: icons right-aligned, followed by the label at the right edge.
     */
    private static void renderCompactRow(GuiGraphics gui, Minecraft mc, String label, 
                                          List<String> types, int x, int y, int panelWidth) {
        // Icons are placed at an 11-pixel pitch with 10-pixel icons, leaving a one-pixel gap.
        // Example: panelWidth 55 with three icons gives iconsStartX = x + 55 - 3 - 33 - 14 = x +
        // 5, and the label starts at x + 38.
        int effectSpacing = 11;
        int labelWidth = 14;  // Approximate width of the label
        int totalIconsWidth = types.size() * effectSpacing;
        
        // Icons end where the label begins
        int iconsStartX = x + panelWidth - 3 - totalIconsWidth - labelWidth;
        
        // Render type icons
        for (int i = 0; i < types.size(); i++) {
            renderTypeIcon(gui, types.get(i), iconsStartX + (i * effectSpacing), y);
        }
        
        // Render multiplier label at far right
        gui.pose().pushPose();
        gui.pose().translate(x + panelWidth - 3 - labelWidth, y + 1, 0);
        gui.pose().scale(0.8f, 0.8f, 1.0f);
        gui.drawString(mc.font, label, 0, 0, 0xFFFFFF, false);
        gui.pose().popPose();
    }
    
    /**
     * Render a type icon from the Cobblemon sprite sheet.
     */
    private static void renderTypeIcon(GuiGraphics gui, String typeName, int x, int y) {
        // Names not found in TYPE_ORDER return -1 here and draw nothing.
        int typeIndex = getTypeIndex(typeName);
        if (typeIndex < 0) return;
        
        // Calculate UV coordinates in sprite sheet
        // u = index * 36, v = 0
        int u = typeIndex * ICON_SIZE;
        int v = 0;
        
        // Blit with 36x36 source from sprite sheet, scaled to 10x10
        gui.blit(TYPE_SPRITE_SHEET, 
            x, y,                           // destination x, y
            DISPLAY_ICON_SIZE, DISPLAY_ICON_SIZE,  // destination width, height
            u, v,                           // source u, v
            ICON_SIZE, ICON_SIZE,           // source width, height in texture
            SPRITE_SHEET_WIDTH, ICON_SIZE); // total texture width, height
    }
    
    /**
     * Get the sprite sheet index for a type.
     */
    private static int getTypeIndex(String typeName) {
        // Case-insensitive linear search over the eighteen names; the index doubles as the sprite
        // column.
        for (int i = 0; i < TYPE_ORDER.length; i++) {
            if (TYPE_ORDER[i].equalsIgnoreCase(typeName)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Calculate type effectiveness against a defender's full type set using centralized TypeChart.
     */
    private static float calculateEffectiveness(String attackType, List<String> defenderTypes) {
        // Unknown types give the neutral multiplier, so no attacking type lands in any row.
        if (defenderTypes.isEmpty()) return 1.0f;

        // Use TypeChart for the single- or dual-type calculation
        String type1 = defenderTypes.get(0);
        // Only the first two names are passed on; a single-type defender passes null as the second
        // type.
        String type2 = defenderTypes.size() > 1 ? defenderTypes.get(1) : null;
        return TypeChart.getEffectivenessAgainstTypes(attackType, type1, type2);
    }

    /**
     * Keeps alpha and scales each colour channel by the factor, truncating toward zero; the factor
     * is expected between 0 and 1 so each channel stays within its byte. Example: 0xFFF08030 at
     * 0.6 gives channels 144, 76 and 28, i.e. 0xFF904C1C.
     */
    private static int darkenColor(int color, float factor) {
        int a = (color >> 24) & 0xFF;
        int r = (int)(((color >> 16) & 0xFF) * factor);
        int g = (int)(((color >> 8) & 0xFF) * factor);
        int b = (int)((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
