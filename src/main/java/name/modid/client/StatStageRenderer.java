package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side renderer for stat stage changes displayed as text overlay.
 * Shows stat modifications like "↑ ATK +1" or "↓ DEF -2" below each Pokemon.
 */
public class StatStageRenderer {

    private static final String UP_ARROW = "\u2191";   // ↑
    private static final String DOWN_ARROW = "\u2193"; // ↓
    // Volatile status icons
    private static final ResourceLocation LEECH_SEED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/leech_seed.png");
    private static final ResourceLocation TAILWIND_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/tailwind.png");
    private static final ResourceLocation UNGROUNDED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/ungrounded.png");
    private static final ResourceLocation GROUNDED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/grounded.png");
    private static final ResourceLocation INGRAIN_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/ingrain.png");
    private static final ResourceLocation AQUA_RING_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/aqua_ring.png");
    private static final ResourceLocation SUBSTITUTE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/substitute.png");
    private static final ResourceLocation EMBARGO_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/embargo.png");
    private static final ResourceLocation HEAL_BLOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/heal_block.png");
    private static final ResourceLocation CONFUSION_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/confusion.png");
    private static final ResourceLocation IDENTIFIED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "textures/gui/identified.png");

    // Icon/symbol sizes
    private static final int ICON_SIZE = 16;

    // Colors for text-based stat display
    private static final int COLOR_POSITIVE = 0xFF55FF55;   // Green for boosts
    /**
     * All colours are ARGB, with the top byte as alpha.
     */
    private static final int COLOR_NEGATIVE = 0xFFFF5555;   // Red for drops
    
    // Colors for reflection screens
    private static final int COLOR_SCREEN_LIGHT = 0xFFFFFF55;       // Light yellow for Light Screen
    private static final int COLOR_SCREEN_REFLECT = 0xFFFF55AA;     // Pink for Reflect
    private static final int COLOR_SCREEN_VEIL = 0xFF55FFFF;        // Cyan for Aurora Veil
    private static final int COLOR_SCREEN_SAFEGUARD = 0xFF55FF55;   // Green for Safeguard
    private static final int COLOR_SCREEN_MIST = 0xFFAADDFF;        // Light blue for Mist
    private static final int COLOR_SCREEN_LUCKY_CHANT = 0xFFFFD700; // Gold for Lucky Chant

    // Pokemon portrait dimensions
    private static final int PORTRAIT_WIDTH = 35;
    private static final int PORTRAIT_HEIGHT = 33;
    private static final int PORTRAIT_X_OFFSET = 14;  // From left/right edge
    private static final int PORTRAIT_Y_OFFSET = 16;  // From top
    
    // Type icons dimensions
    private static final int TYPE_ICON_SIZE = 14;
    private static final int TYPE_ICON_SPACING = 1;
    private static final int TYPE_ICON_BASE_X_PLAYER = 12;  // Left side offset for player type icons
    private static final int TYPE_ICON_BASE_Y = 50;         // Y of the first slot's type icons
    
    // Volatile status colors
    private static final int COLOR_SUBSTITUTE = 0xFF55AAFF;     // Blue for substitute
    private static final int COLOR_LEECH_SEED = 0xFF55FF55;     // Green for leech seed
    private static final int COLOR_INGRAIN = 0xFF88AA44;        // Olive green for ingrain
    private static final int COLOR_TAILWIND = 0xFF99DDFF;       // Light blue for tailwind
    private static final int COLOR_UNGROUNDED = 0xFFFFDD55;     // Yellow for ungrounded
    private static final int COLOR_GROUNDED = 0xFF8B4513;       // Brown for grounded
    private static final int COLOR_EMBARGO = 0xFF444444;        // Dark gray for embargo
    private static final int COLOR_HEAL_BLOCK = 0xFFFF4444;     // Red for heal block

    // Volatile status symbols
    @SuppressWarnings("unused")
    private static final String SUBSTITUTE_SYMBOL = "\u2592";   // ▒ (shaded square)
    @SuppressWarnings("unused")
    private static final String LEECH_SEED_SYMBOL = "\u2740";   // ❀ (leaf/flower)
    @SuppressWarnings("unused")
    private static final String INGRAIN_SYMBOL = "\u2193";      // ↓ (down arrow - rooted)
    @SuppressWarnings("unused")
    private static final String TAILWIND_SYMBOL = "\u21d2";     // ⇒ (double arrow right)

    /**
     * Registers the render callback with the platform.
     */
    public static void init() {
        // Register with the platform abstraction layer
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            // Any exception thrown while drawing is caught here and nothing is logged. The rest of
            // that frame's overlay is then skipped, but later frames still try again.
            try {
                render(gui);
            } catch (Throwable t) {
                // Silent failure for HUD rendering
            }
        });

        CobblemonBattleInfoClient.LOGGER.debug("StatStageRenderer initialized");
    }

    private static void render(GuiGraphics gui) {
        // With no active battle nothing is drawn.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null)
            return;

        Minecraft mc = Minecraft.getInstance();
        // GUI-scaled width is used, so every position in this class is in scaled GUI coordinates,
        // not window pixels.
        int screenWidth = mc.getWindow().getGuiScaledWidth();

        // More than one Pokemon per side switches to the compact layout. In that layout
        // per-Pokemon stat lines are not drawn and the screen text is combined into one line.
        boolean isCompact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
        
        // Vertical spacing between slots
        int verticalInset = 10;
        // 40 is the slot step for stat lines and singles speed text. Portraits, screens and status
        // icons use a hard-coded step of 50 instead.
        int verticalSpacing = 40;
        int compactVerticalSpacing = 30;

        // Get battle opacity from helper
        float opacity = BattleOpacityHelper.getBattleOpacity();
        
        ClientBattleSide side1 = battle.getSide1();
        ClientBattleSide side2 = battle.getSide2();

        // Identify the player's team first, then the opponent's team.
        SingleActionRequest request = battle.getFirstUnansweredRequest();
        boolean side1IsPlayer;

        if (request != null) {
            // The player's side is the side owning the actor of the first unanswered request,
            // compared by identity. With no pending request (spectating, or between prompts) side1
            // is assumed to be the player, so the sides can swap on screen.
            side1IsPlayer = side1.getActors().stream().anyMatch(a -> a == request.getActivePokemon().getActor());
        } else {
            side1IsPlayer = true; // fallback for spectators/early phase
        }

        ClientBattleSide playerSide = side1IsPlayer ? side1 : side2;
        ClientBattleSide opponentSide = side1IsPlayer ? side2 : side1;

        // ===== DRAW PLAYER TEAM (LEFT SIDE) =====
        // Count total player Pokemon for vertical scaling
        int totalPlayerPokemon = 0;
        // The total is counted in a separate pass because the screen overlay text in doubles is
        // placed below the last portrait, which needs the final count before any slot is drawn.
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() != null) {
                    totalPlayerPokemon++;
                }
            }
        }
        // Slot counters for vertical positioning
        int playerSlot = 0;
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                if (pokemon != null) {
                    // Try display name first (for nicknames), then species name
                    String displayName = pokemon.getDisplayName().getString();
                    String speciesName = pokemon.getSpecies().getName();

                    String searchName = displayName;

                    // The display name is tried first so nicknamed Pokemon match. The species name
                    // is tried only when that finds nothing and the two names differ.
                    Map<String, Integer> stats = findStatsForPokemon("player", searchName);

                    // Also try species name if different and no stats found
                    if (stats.isEmpty() && !displayName.equals(speciesName)) {
                        stats = findStatsForPokemon("player", speciesName);
                    }

                    if (BattleExtrasConfig.isStatStagesEnabled() && !isCompact) {
                        // Singles: stat lines below the Pokemon
                        int baseX = 8;
                        // In singles the stat lines start at y = 68 and step 40 per slot.
                        int baseY = 68 + (playerSlot * verticalSpacing);
                        renderStats(gui, mc, stats, baseX, baseY, false, opacity, isCompact);
                    }

                    if (BattleExtrasConfig.isSpeedRangeEnabled()) {
                        int speedX, speedY;
                        if (isCompact) {
                            // Doubles in top-left corner
                            speedX = 22;
                            // In doubles, speed text steps 30 per slot: slot 0 at y = 10, slot 1
                            // at y = 40.
                            speedY = verticalInset + (playerSlot * compactVerticalSpacing);
                        } else {
                            // Singles above stats
                            speedX = 40;
                            speedY = 8 + (playerSlot * verticalSpacing);
                        }
                        renderSpeedRange(gui, mc, pokemon, speedX, speedY, false, opacity, "player", screenWidth);
                    }

                            // In doubles the screens belong to the whole side, so only slot 0
                            // draws them. Otherwise they would be drawn once per Pokemon.
                            if (BattleExtrasConfig.isScreensDisplayEnabled() && (!isCompact || playerSlot == 0)) {
                                // In doubles, only the first slot draws the side's screens.
                                Map<String, Integer> playerScreens = BattleMessageSubscriber.getScreensForSide("player");
                                int portraitX = PORTRAIT_X_OFFSET;
                                int portraitY = PORTRAIT_Y_OFFSET + (playerSlot * 50);
                                int numTypes = getTypeCount(pokemon);
                                int typeIconsY = TYPE_ICON_BASE_Y + (playerSlot * 50);
                                renderScreenOverlays(gui, mc, playerScreens, portraitX, portraitY, PORTRAIT_WIDTH,
                                        PORTRAIT_HEIGHT, false, opacity, numTypes, typeIconsY, screenWidth, isCompact,
                                        totalPlayerPokemon);
                            }

                    if (BattleExtrasConfig.isVolatileStatusIconsEnabled()) {
                        // Render volatile status icons (Substitute, Leech Seed, ...)
                        // Position at the right edge of the player's health bar
                        int statusX = 165;
                        int statusY = 16 + (playerSlot * 50);
                        // Volatile status lookups are keyed by species name, while stat stages try
                        // the display name first. A nicknamed Pokemon therefore uses two different
                        // keys.
                        renderVolatileStatus(gui, mc, speciesName, statusX, statusY, false, opacity, "player");
                    }

                    playerSlot++;
                }
            }
        }

        // ===== DRAW OPPONENT TEAM (RIGHT SIDE) =====
        // Count opponent Pokemon for vertical scaling
        int totalOpponentPokemon = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() != null) {
                    totalOpponentPokemon++;
                }
            }
        }
        int oppSlot = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                if (pokemon != null) {
                    // Try both display name and species name
                    String displayName = pokemon.getDisplayName().getString();
                    String speciesName = pokemon.getSpecies().getName();

                    Map<String, Integer> stats = findStatsForPokemon("opponent", displayName);

                    // Also try species name if different and no stats found
                    if (stats.isEmpty() && !displayName.equals(speciesName)) {
                        stats = findStatsForPokemon("opponent", speciesName);
                    }

                    // Invert slot for opponent vertical layout
                    int reversedSlot = totalOpponentPokemon - oppSlot - 1;

                    if (BattleExtrasConfig.isStatStagesEnabled() && !isCompact) {
                        // With alignRight, renderStats subtracts each line's width, so this x is
                        // the right edge of the text.
                        int baseX = screenWidth - 18; // Right aligned with padding from the bar
                        int baseY = 64 + (reversedSlot * verticalSpacing);
                        renderStats(gui, mc, stats, baseX, baseY, true, opacity, isCompact);
                    }

                    if (BattleExtrasConfig.isSpeedRangeEnabled()) {
                        int speedX, speedY;
                        if (isCompact) {
                            // Doubles in top-right corner
                            speedX = screenWidth - 23;
                            speedY = verticalInset + (reversedSlot * compactVerticalSpacing);
                        } else {
                            // Singles above stats
                            speedX = screenWidth - 28;
                            speedY = 8 + (oppSlot * verticalSpacing);
                        }
                        renderSpeedRange(gui, mc, pokemon, speedX, speedY, true, opacity, "opponent", screenWidth);
                    }

                            if (BattleExtrasConfig.isScreensDisplayEnabled() && (!isCompact || oppSlot == 0)) {
                                // In doubles, only the first slot draws the side's screens.
                                Map<String, Integer> oppScreens = BattleMessageSubscriber.getScreensForSide("opponent");
                                int portraitX = screenWidth - PORTRAIT_WIDTH - PORTRAIT_X_OFFSET;
                                int portraitY = PORTRAIT_Y_OFFSET + (reversedSlot * 50);
                                int numTypes = getTypeCount(pokemon);
                                int typeIconsY = TYPE_ICON_BASE_Y + (reversedSlot * 50);
                                renderScreenOverlays(gui, mc, oppScreens, portraitX, portraitY, PORTRAIT_WIDTH,
                                        PORTRAIT_HEIGHT, true, opacity, numTypes, typeIconsY, screenWidth, isCompact,
                                        totalOpponentPokemon);
                            }

                    if (BattleExtrasConfig.isVolatileStatusIconsEnabled()) {
                        // Render volatile status icons (Substitute, Leech Seed, ...)
                        // Position at the left edge of the opponent's health bar (right-aligned)
                        int statusX = screenWidth - 165;
                        int statusY = 16 + (reversedSlot * 50);
                        renderVolatileStatus(gui, mc, speciesName, statusX, statusY, true, opacity, "opponent");
                    }

                    oppSlot++;
                }
            }
        }
    }

    /**
     * Look up stat stages for a Pokemon on the given side.
     */
    private static Map<String, Integer> findStatsForPokemon(String side, String searchName) {
        // A null or empty name returns an empty map without a lookup. A null result from the
        // lookup is also turned into an empty map, so callers can always call isEmpty().
        if (searchName == null || searchName.isEmpty()) {
            return java.util.Collections.emptyMap();
        }

        // Direct lookup
        Map<String, Integer> stats = BattleMessageSubscriber.getStatStagesForPokemon(side, searchName);
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }

        return java.util.Collections.emptyMap();
    }

    /**
     * Find stats by Pokemon name across all sides (player and opponent).
     * This allows showing stats for any Pokemon regardless of which team slot it's in.
     */
    private static Map<String, Integer> findStatsForPokemon(String searchName) {
        if (searchName == null || searchName.isEmpty()) {
            return java.util.Collections.emptyMap();
        }
        
        // First try direct lookup (exact match)
        Map<String, Integer> stats = BattleMessageSubscriber.getStatStagesForPokemon(searchName);
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }
        
        // If no exact match, do a case-insensitive search across all stored Pokemon
        Map<String, Map<String, Integer>> allStats = BattleMessageSubscriber.getAllStatStages();
        String searchLower = searchName.toLowerCase();
        
        for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
            String keyLower = entry.getKey().toLowerCase();
            // Skip player_ and opponent_ prefixed keys
            if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) {
                continue;
            }
            if (keyLower.equals(searchLower)) {
                return entry.getValue();
            }
        }
        
        // Try partial match (key contains search or search contains key)
        for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
            String keyLower = entry.getKey().toLowerCase();
            // Skip player_ and opponent_ prefixed keys
            if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) {
                continue;
            }
            // Only match names of at least 3 characters
            if (entry.getKey().length() >= 3 && searchName.length() >= 3) {
                if (keyLower.contains(searchLower) || searchLower.contains(keyLower)) {
                    return entry.getValue();
                }
            }
        }
        
        return java.util.Collections.emptyMap();
    }

    /**
     * Render stat changes as text with arrows.
     */
    private static int renderStats(GuiGraphics gui, Minecraft mc, Map<String, Integer> stats, int x, int y,
            boolean alignRight, float opacity, boolean isCompact) {
        if (stats == null || stats.isEmpty())
            return 0;

        // A map holding only zero or null stages draws nothing and returns 0, the same as an empty
        // map.
        boolean hasChanges = stats.values().stream().anyMatch(v -> v != null && v != 0);
        if (!hasChanges)
            return 0;

        float scale = isCompact ? 0.65f : 1.0f;
        int lineSpacing = isCompact ? 6 : 10;

        // The push and pop pair keeps the compact scale from leaking into later draws.
        gui.pose().pushPose();
        if (isCompact) {
            gui.pose().scale(scale, scale, 1.0f);
        }

        int lineY = y;
        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            Integer val = entry.getValue();
            if (val == null || val == 0)
                continue;

            String statLabel = abbreviateStatKey(entry.getKey());
            String arrow = val > 0 ? UP_ARROW : DOWN_ARROW;
            // Only positive values get an explicit "+". Negative values already print their own
            // minus, giving "↑ ATK +1" or "↓ DEF -2".
            String sign = val > 0 ? "+" : "";
            String text = arrow + " " + statLabel + " " + sign + val;

            int baseColor = val > 0 ? COLOR_POSITIVE : COLOR_NEGATIVE;
            int color = BattleOpacityHelper.applyOpacity(baseColor, opacity);

            // The pose is scaled, so positions are divided by the scale to keep the anchor in
            // unscaled GUI coordinates. For example, x = 100 at 0.65 becomes 153.
            int scaledX = isCompact ? (int) (x / scale) : x;
            int scaledY = isCompact ? (int) (lineY / scale) : lineY;

            int drawX = alignRight ? scaledX - mc.font.width(text) : scaledX;
            gui.drawString(mc.font, text, drawX, scaledY, color, true);

            lineY += lineSpacing;
        }

        gui.pose().popPose();
        // The return value is the height used: the number of drawn lines times lineSpacing, in
        // unscaled coordinates.
        return (lineY - y);
    }

    /**
     * Normalize incoming stat keys to short abbreviations for display.
     */
    private static String abbreviateStatKey(String raw) {
        if (raw == null)
            return "";
        String s = raw.trim();
        if (s.isEmpty())
            return s;

        // Already short style
        String upper = s.toUpperCase(Locale.ROOT);
        switch (upper) {
            case "ATK":
            case "DEF":
            case "SPE":
            case "ACC":
            case "EVA":
            case "CRIT":
            case "SP.ATK":
            case "SPATK":
            case "SP.AT":
            case "SPA":
            case "SP.DEF":
            case "SPDEF":
            case "SP. DEF":
            case "SPD":
                // Here "SPD" means Special Defense, not Speed. Speed is only ever "SPE".
                return upper.equals("SP.AT") || upper.equals("SPATK") || upper.equals("SPA") ? "SP.ATK"
                        : (upper.equals("SP. DEF") || upper.equals("SPDEF") || upper.equals("SPD") ? "SP.DEF" : upper);
        }

        // Long-form mapping
        String lower = s.toLowerCase(Locale.ROOT);
        // Prioritize Sp. Atk/Def forms first
        if (lower.contains("special") && lower.contains("attack"))
            return "SP.ATK";
        if (lower.contains("special") && lower.contains("def"))
            return "SP.DEF";
        // Checking "sp" alone would also catch "speed", so an attack or defense word is required
        // as well.
        if (lower.contains("sp") && (lower.contains("atk") || lower.contains("attack")))
            return "SP.ATK";
        if (lower.contains("sp") && (lower.contains("def") || lower.contains("defense") || lower.contains("defence")))
            return "SP.DEF";
        if (lower.contains("attack"))
            return "ATK";
        if (lower.contains("defense") || lower.contains("defence"))
            return "DEF";
        if (lower.contains("speed"))
            return "SPE";
        // The short substrings "acc" and "eva" match any key containing them, after all the stat
        // names above have been ruled out.
        if (lower.contains("accuracy") || lower.contains("acc"))
            return "ACC";
        if (lower.contains("evasion") || lower.contains("evasiveness") || lower.contains("eva"))
            return "EVA";
        if (lower.contains("crit"))
            return "CRIT";

        // Localized/Spanish variants (best-effort)
        if (lower.contains("ataque") && !lower.contains("especial"))
            return "ATK";
        if (lower.contains("defensa") && !lower.contains("especial"))
            return "DEF";
        if (lower.contains("especial") && lower.contains("ataque"))
            return "SP.ATK";
        if (lower.contains("especial") && lower.contains("defensa"))
            return "SP.DEF";
        if (lower.contains("velocidad"))
            return "SPE";
        if (lower.contains("precisi"))
            return "ACC"; // precision/precisao
        if (lower.contains("evasi"))
            return "EVA";
        // Plain "crit" was already caught above, so only the accented form reaches this check.
        if (lower.contains("cr\u00edt") || lower.contains("crit"))
            return "CRIT";

        // Fallback: return original (trimmed)
        return s;
    }

    /**
     * Render screen overlays using configurable position and size.
     */
    private static void renderScreenOverlays(GuiGraphics gui, Minecraft mc, Map<String, Integer> screens,
                                     int x, int y, int width, int height, boolean alignRight, float opacity, 
                                     int numTypes, int typeIconsY, int screenWidth, boolean isCompact, int totalSlots) {
        if (screens == null || screens.isEmpty()) {
            return;
        }

        // Collect active screens
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        
        for (Map.Entry<String, Integer> entry : screens.entrySet()) {
            Integer turns = entry.getValue();
            // Screens with null or non-positive turns are skipped. If none remain, nothing is
            // drawn and no pose is pushed.
            if (turns == null || turns <= 0) continue;
            
            String screenName = entry.getKey();
            int baseColor = getScreenColor(screenName);
            
            // Draw faint overlay rectangle over the portrait (only if not compact)
            if (!isCompact) {
                int r = (baseColor >> 16) & 0xFF;
                int g = (baseColor >> 8) & 0xFF;
                int b = baseColor & 0xFF;
                int baseAlpha = 0x60; // ~37% base alpha
                // The fill alpha is 0x60 scaled by opacity, and the colour's own alpha byte is
                // discarded. For example, opacity 0.5 gives 0x30. Each active screen adds another
                // fill over the same rectangle, so overlays stack.
                int alpha = (int)(baseAlpha * opacity);
                int overlayColor = (alpha << 24) | (r << 16) | (g << 8) | b;
                gui.fill(x, y, x + width, y + height, overlayColor);
            }
            
            // Build label with abbreviation and turns
            String abbrev = getScreenAbbrev(screenName);
            labels.add(abbrev + ":" + turns);
            colors.add(baseColor);
        }
        
        // This is reached only if every entry was skipped in the loop above.
        if (labels.isEmpty()) return;

        // Push pose to ensure we draw on top of sprites
        gui.pose().pushPose();
        // Z-index increased to be well above sprites and health bars
        gui.pose().translate(0, 0, 100.0f);

        if (isCompact) {
            // *** DOUBLES MODE: one combined line below the portraits ***
            float scale = 0.7f;
            gui.pose().scale(scale, scale, 1.0f);
            
            StringBuilder combined = new StringBuilder();
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) combined.append(" ");
                combined.append(labels.get(i));
            }
            String labelText = combined.toString();
            int textWidth = mc.font.width(labelText);
            
            // Position below the last portrait
            int bottomPortraitY = 10 + (totalSlots - 1) * 30 + 35;
            int textX, textY;
            if (alignRight) {
                // The text width is measured in scaled units, so the right end of the text lands
                // at screenWidth - 10 in GUI coordinates.
                textX = (int)((screenWidth - 10) / scale) - textWidth;
                textY = (int)(bottomPortraitY / scale);
            } else {
                textX = (int)(10 / scale);
                textY = (int)(bottomPortraitY / scale);
            }
            
            // Use first color for the combined text
            int textColor = BattleOpacityHelper.applyOpacity(colors.get(0), opacity);
            gui.drawString(mc.font, labelText, textX, textY, textColor, true);
            
        } else {
            // *** SINGLES MODE: Horizontal layout beside the type icons ***
            
            int textY = typeIconsY + (TYPE_ICON_SIZE - mc.font.lineHeight) / 2;  // Vertically center with type icons
            
            // Calculate type icons width to know where to place text
            int typeIconsWidth = numTypes * (TYPE_ICON_SIZE + TYPE_ICON_SPACING) - TYPE_ICON_SPACING;
            
            // Gap between the type icons and the text
            int gap = 3;
            
            // Calculate total width of all labels
            int totalWidth = 0;
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) totalWidth += mc.font.width(" ");
                totalWidth += mc.font.width(labels.get(i));
            }
            
            int textX;
            if (alignRight) {
                // For opponent: position BEFORE the type icons
                int typeIconsRightEdge = screenWidth - PORTRAIT_X_OFFSET - 1;
                int typeIconsLeftEdge = typeIconsRightEdge - typeIconsWidth;
                // On the opponent side the labels end gap pixels left of the type icons, which end
                // 1 pixel inside the portrait's right offset.
                textX = typeIconsLeftEdge - totalWidth - gap;
            } else {
                // For player: AFTER type icons
                textX = TYPE_ICON_BASE_X_PLAYER + typeIconsWidth + gap;
            }
            
            // Draw each label with its color
            int currentX = textX;
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) {
                    currentX += mc.font.width(" ");
                }
                String label = labels.get(i);
                int textColor = BattleOpacityHelper.applyOpacity(colors.get(i), opacity);
                gui.drawString(mc.font, label, currentX, textY, textColor, true);
                currentX += mc.font.width(label);
            }
        }
        
        gui.pose().popPose();
    }
    
    /**
     * Helper for non-compact rendering with a single slot.
     */
    private static void renderScreenOverlays(GuiGraphics gui, Minecraft mc, Map<String, Integer> screens,
                                     int x, int y, int width, int height, boolean alignRight, float opacity, 
                                     int numTypes, int typeIconsY, int screenWidth) {
        // This keeps the non-compact layout with a single slot, so the doubles branch is never
        // taken.
        renderScreenOverlays(gui, mc, screens, x, y, width, height, alignRight, opacity, numTypes, typeIconsY, screenWidth, false, 1);
    }
    
    private static String getScreenAbbrev(String screen) {
        // Names must match exactly. An unknown screen is shown under its full name, and
        // getScreenColor gives it white.
        return switch (screen) {
            case "Light Screen" -> "LS";
            case "Reflect" -> "Ref";
            case "Aurora Veil" -> "AV";
            case "Safeguard" -> "SG";
            case "Mist" -> "Mst";
            case "Lucky Chant" -> "LC";
            default -> screen;
        };
    }
    
    /**
     * The count only sizes the gap before the screen labels. A null Pokemon or a failed or empty
     * type list counts as one type.
     */
    private static int getTypeCount(ClientBattlePokemon pokemon) {
        if (pokemon == null) return 1;
        
        // Get type icons count
        String pokemonName = pokemon.getSpecies().getName();
        String addedType = BattleMessageSubscriber.getAddedType(pokemonName);
        boolean hasAddedType = addedType != null && !addedType.isEmpty();
        
        // Check for Terastallization (overrides everything)
        if (BattleMessageSubscriber.isTerastallized(pokemonName)) {
            return 1;
        }
        
        // Check for Soak (overrides dual types)
        if (BattleMessageSubscriber.isSoaked(pokemonName)) {
            // Soak and Transform each leave one type, plus one if a type was added.
            return hasAddedType ? 2 : 1;
        }
        
        // Check for Transform (overrides dual types)
        String transformedType = BattleMessageSubscriber.getTransformedType(pokemonName);
        if (transformedType != null && !transformedType.isEmpty()) {
            return hasAddedType ? 2 : 1;
        }
        
        // Get base types; an added type counts as one more
        int baseCount = 1;
        try {
            Iterable<?> types = pokemon.getSpecies().getTypes();
            if (types != null) {
                int count = 0;
                for (@SuppressWarnings("unused") Object t : types) {
                    count++;
                }
                // An iterable with no entries still counts as one type.
                baseCount = count > 0 ? count : 1;
            }
        } catch (Exception e) {
            // fallback
        }
        
        return hasAddedType ? (baseCount + 1) : baseCount;
    }

    /**
     * Get color for each screen type.
     */
    private static int getScreenColor(String screen) {
        return switch (screen) {
            case "Light Screen" -> COLOR_SCREEN_LIGHT;
            case "Reflect" -> COLOR_SCREEN_REFLECT;
            case "Aurora Veil" -> COLOR_SCREEN_VEIL;
            case "Safeguard" -> COLOR_SCREEN_SAFEGUARD;
            case "Mist" -> COLOR_SCREEN_MIST;
            case "Lucky Chant" -> COLOR_SCREEN_LUCKY_CHANT;
            default -> 0xFFFFFFFF;
        };
    }
    
    /**
     * Render volatile status icons (Aqua Ring, Ingrain, Substitute, Leech Seed, Tailwind, Grounded/Ungrounded, Embargo, Heal Block, etc).
     * Icons are laid out in a row from the given position.
     */
    private static void renderVolatileStatus(GuiGraphics gui, Minecraft mc, String speciesName, int x, int y, boolean alignRight, float opacity, String side) {
        int iconSize = ICON_SIZE;  // Use standard icon size
        int iconSpacing = 2;       // Minimal gap between icons
        int iconOnlyWidth = iconSize + iconSpacing;  // Width for icons without numbers
        // Icons with a count reserve 26 pixels instead of 18. A right-aligned count drawn at drawX
        // - 8 falls inside that extra room.
        int iconWithNumberWidth = iconSize + 10;     // Width for icons with numbers (wider spacing)
        int offset = 0;
        
        // Aqua Ring icon (when using Aqua Ring)
        if (BattleMessageSubscriber.hasAquaRing(side, speciesName)) {
            // Icons are laid out from x in a fixed order. Right-aligned rows grow leftward, so x
            // is their right edge.
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, AQUA_RING_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        }
        
        // Ingrain icon (when using Ingrain)
        if (BattleMessageSubscriber.isIngrained(side, speciesName)) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, INGRAIN_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        }

        // Substitute icon with transparency based on opacity
        if (BattleMessageSubscriber.hasSubstitute(side, speciesName)) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, SUBSTITUTE_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        }
        
        // Leech Seed icon with transparency
        if (BattleMessageSubscriber.isLeechSeeded(side, speciesName)) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, LEECH_SEED_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        }
        
        // Tailwind icon with turns counter (side-wide effect)
        int tailwindTurns = BattleMessageSubscriber.getTailwindTurns(side);
        if (tailwindTurns > 0) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, TAILWIND_ICON, drawX, y, iconSize, opacity);
            // Draw tailwind turns counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_TAILWIND, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + iconSize + 1);
            gui.drawString(mc.font, String.valueOf(tailwindTurns), textX, y + 4, textColor, true);
            offset += iconWithNumberWidth;
        }
        
        // Grounded icon for Smack Down (no turn limit), otherwise ungrounded icon with turns counter
        boolean isSmackDownGrounded = BattleMessageSubscriber.isSmackDownGrounded(side, speciesName);
        int ungroundedTurns = BattleMessageSubscriber.getUngroundedTurns(side, speciesName);
        
        // Grounded icon is only shown when the Pokemon is not ingrained
        boolean showGroundedIcon = isSmackDownGrounded && !BattleMessageSubscriber.isIngrained(side, speciesName);
        
        if (showGroundedIcon) {
            // Show grounded icon
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, GROUNDED_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        } else if (ungroundedTurns > 0) {
            // Show ungrounded icon with turns (only if turnCount > 0)
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, UNGROUNDED_ICON, drawX, y, iconSize, opacity);
            // Draw ungrounded turns counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_UNGROUNDED, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + iconSize + 1);
            gui.drawString(mc.font, String.valueOf(ungroundedTurns), textX, y + 4, textColor, true);
            offset += iconWithNumberWidth;
        }
        
        // Embargo icon with turns counter
        int embargoTurns = BattleMessageSubscriber.getEmbargoTurns(side, speciesName);
        if (embargoTurns > 0) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, EMBARGO_ICON, drawX, y, iconSize, opacity);
            // Draw embargo turns counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_EMBARGO, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + iconSize + 1);
            gui.drawString(mc.font, String.valueOf(embargoTurns), textX, y + 4, textColor, true);
            offset += iconWithNumberWidth;
        }
        
        // Heal Block icon with turns counter
        int healBlockTurns = BattleMessageSubscriber.getHealBlockTurns(side, speciesName);
        if (healBlockTurns > 0) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, HEAL_BLOCK_ICON, drawX, y, iconSize, opacity);
            // Draw heal block turns counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_HEAL_BLOCK, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + iconSize + 1);
            gui.drawString(mc.font, String.valueOf(healBlockTurns), textX, y + 4, textColor, true);
            offset += iconWithNumberWidth;
        }
        
        // Confusion icon
        if (BattleMessageSubscriber.isConfused(side, speciesName)) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, CONFUSION_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        }
        
        // Identified icon (Foresight/Miracle Eye/Odd Eye)
        if (BattleMessageSubscriber.isIdentified(side, speciesName)) {
            int drawX = alignRight ? (x - offset - iconSize) : (x + offset);
            renderIcon(gui, IDENTIFIED_ICON, drawX, y, iconSize, opacity);
            offset += iconOnlyWidth;
        }
    }
    
    /**
     * Backward-compatible version that defaults to opponent side for right alignment.
     */
    private static void renderVolatileStatus(GuiGraphics gui, Minecraft mc, String speciesName, int x, int y, boolean alignRight, float opacity) {
        // The side is inferred from alignment: right-aligned means opponent.
        renderVolatileStatus(gui, mc, speciesName, x, y, alignRight, opacity, alignRight ? "opponent" : "player");
    }
    
    /**
     * Render a single volatile status symbol with color and transparency.
     */
    private static void renderSingleSymbol(GuiGraphics gui, Minecraft mc, String symbol, int color, int x, int y, float scale, float opacity) {
        gui.pose().pushPose();
        // The symbol is translated before scaling so the scale does not shift its position.
        gui.pose().translate(x, y, 0);
        gui.pose().scale(scale, scale, 1.0f);
        
        int finalColor = BattleOpacityHelper.applyOpacity(color, opacity);
        gui.drawString(mc.font, symbol, 0, 0, finalColor, true);

        gui.pose().popPose();
    }
    
    /**
     * Render an icon texture at the specified position and size with transparency.
     */
    private static void renderIcon(GuiGraphics gui, ResourceLocation texture, int x, int y, int size, float opacity) {
        gui.pose().pushPose();
        // Move to very high Z-level to always appear on TOP of sprites, health bars, etc.
        gui.pose().translate(0, 0, 100.0f);
        
        int alpha = (int) (255 * opacity);
        int color = (alpha << 24) | 0xFFFFFF;  // White with alpha
        
        // Use setColor for opacity/tinting
        gui.setColor(1.0f, 1.0f, 1.0f, opacity);
        
        // Draw the texture at the given size
        gui.blit(texture, x, y, 0, 0, size, size, size, size);
        
        // Reset color
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);

        gui.pose().popPose();
    }

    private static int getStatLinesCount(Map<String, Integer> stats) {
        if (stats == null)
            return 0;
        // This counts the lines renderStats would draw, namely the non-null, non-zero stages.
        return (int) stats.values().stream().filter(v -> v != null && v != 0).count();
    }
    
    private static int calculateMinSpeed(int baseSpeed, int level) {
        // Stat formula with 0 IVs, 0 EVs: floor((2 * base + 0 + 0) * level / 100 + 5) * 0.9
        int rawStat = ((2 * baseSpeed + 0 + 0) * level / 100) + 5;
        return (int) Math.floor(rawStat * 0.9); // -10% nature
    }

    private static int calculateMaxSpeed(int baseSpeed, int level) {
        // Stat formula with 31 IVs, 252 EVs: floor((2 * base + 31 + 63) * level / 100 + 5) * 1.1
        int rawStat = ((2 * baseSpeed + 31 + 63) * level / 100) + 5;
        return (int) Math.floor(rawStat * 1.1); // +10% nature
    }
    
    /**
     * Stage multipliers are +1 → 3/2, +2 → 2, −1 → 2/3, −2 → 1/2, with integer truncation. For
     * example, 100 at −1 gives 200 / 3 = 66. The stage is not clamped here.
     */
    private static int applyStatStage(int speed, int stage) {
        if (stage == 0) return speed;
        if (stage > 0) {
            // Positive stages: multiply by (2 + stage) / 2
            return (speed * (2 + stage)) / 2;
        } else {
            // Negative stages: multiply by 2 / (2 - stage)
            return (speed * 2) / (2 - stage);
        }
    }

    /**
     * Render a Pokemon's speed range (min-max) with stat stages applied.
     * Format: "Speed: 312-520" (pure numbers)
     */
    private static void renderSpeedRange(GuiGraphics gui, Minecraft mc, ClientBattlePokemon pokemon, int x, int y,
            boolean alignRight, float opacity, String side, int screenWidth) {
        try {
            // Get base speed stat using reflection
            int baseSpeed = 0;
            int level = pokemon.getLevel();
            
            try {
                Object species = pokemon.getSpecies();
                if (species != null) {
                    // Base stats are read by reflection. If the method is missing, returns a
                    // non-Map, or has no key containing "speed" or equal to "spe", baseSpeed stays
                    // 0 and nothing is drawn.
                    java.lang.reflect.Method getBaseStats = species.getClass().getMethod("getBaseStats");
                    Object baseStats = getBaseStats.invoke(species);
                    if (baseStats instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<Object, Integer> statsMap = (Map<Object, Integer>) baseStats;
                        for (Map.Entry<Object, Integer> entry : statsMap.entrySet()) {
                            String statName = entry.getKey().toString().toLowerCase();
                            if (statName.contains("speed") || statName.equals("spe")) {
                                baseSpeed = entry.getValue();
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure here is only logged at debug level and leads to the early return
                // below.
                CobblemonBattleInfoClient.LOGGER.debug("[StatStageRenderer] Failed to get base speed: {}", e.getMessage());
            }
            
            // Can't render without base speed
            if (baseSpeed <= 0) return;
            
            // Calculate min/max speed from base stats, level, and stat stages
            int minSpeed = calculateMinSpeed(baseSpeed, level);
            int maxSpeed = calculateMaxSpeed(baseSpeed, level);
            
            String pokemonName = pokemon.getSpecies().getName().toLowerCase();
            // The speed stage is looked up with the species name lowercased, unlike the other
            // lookups in this class, which pass the name as given.
            int speedStage = BattleMessageSubscriber.getStatStage(side, pokemonName, "speed");
            if (speedStage != 0) {
                minSpeed = applyStatStage(minSpeed, speedStage);
                maxSpeed = applyStatStage(maxSpeed, speedStage);
            }
            
            // Apply Tailwind (doubles speed)
            int tailwindTurns = BattleMessageSubscriber.getTailwindTurns(side);
            // Tailwind doubles after the stage multiplier has been applied. The text colour still
            // reflects only the stage, not Tailwind.
            if (tailwindTurns > 0) {
                minSpeed *= 2;
                maxSpeed *= 2;
            }

            String speedText = "Speed: " + minSpeed + "-" + maxSpeed;
            
            // Color: green if boosted, red if dropped, light blue otherwise
            int baseColor;
            if (speedStage > 0) {
                baseColor = COLOR_POSITIVE; // Green for speed boost
            } else if (speedStage < 0) {
                baseColor = COLOR_NEGATIVE; // Red for speed drop
            } else {
                baseColor = 0xFFAADDFF; // Light blue for normal
            }
            
            int color = BattleOpacityHelper.applyOpacity(baseColor, opacity);
            
            int textWidth = mc.font.width(speedText);
            
            int drawX = alignRight ? (x - textWidth) : x;
            
            // Draw with slight scale
            gui.pose().pushPose();
            // The text is translated first and then drawn at 0,0, so the 0.75 scale shrinks it
            // toward the anchor instead of moving its position.
            gui.pose().translate(drawX, y, 0);
            gui.pose().scale(0.75f, 0.75f, 1.0f);
            gui.drawString(mc.font, speedText, 0, 0, color, true);
            gui.pose().popPose();
            
        } catch (Throwable t) {
            CobblemonBattleInfoClient.LOGGER.debug("[StatStageRenderer] Error rendering speed range: {}", t.getMessage());
        }
    }
}
