/*
 * Intercepts primary clicks on battle option tiles at HEAD and recognises the run tile by its
 * text: a translation key containing ".run", or an exact localised label. Before acting it
 * confirms that the click lies over the tile. BattleLogger then decides the battle type. In PvP a
 * confirmation screen opens, and the forfeit is sent only if the player accepts. For NPC and wild
 * battles the forfeit is sent at once when the matching config option is on; otherwise the click
 * falls through to the tile's own handler. The forfeit packet is built and sent entirely by
 * reflection.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false, so target method names are used exactly as written.
 */
@Mixin(value = BattleOptionTile.class, remap = false)
public abstract class BattleGeneralActionSelectionMixin {
    /**
     * Set when a PvP dialog is queued and cleared by its callback or by an instant forfeit. While
     * it is true, a PvP click matches none of the branches and falls through to the tile's own
     * handler.
     */
    @Unique
    private static boolean pendingForfeitConfirmation = false;

    /**
     * Setting a return value cancels the tile's own click handling; returning without one lets it
     * run.
     */
    @Inject(method = "mousePrimaryClicked(DD)Z", at = @At("HEAD"), cancellable = true)
    private void onRunButtonClick(double mouseX, double mouseY, CallbackInfoReturnable<Boolean> cir) {
        try {
            String textString = null;
            String textKey = null;
            // Find the tile's text field by name
            for (Field f : this.getClass().getDeclaredFields()) {
                if (!f.getName().equals("text")) continue;
                f.setAccessible(true);
                Object textObj = f.get(this);
                // A null text leaves both locals null, so the check below exits without
                // intercepting.
                if (textObj == null) break;
                if (textObj instanceof Component c) {
                    // A translation key is recorded only for translatable components; a literal
                    // component supplies only its display string.
                    if (c.getContents() instanceof TranslatableContents tc) {
                        textKey = tc.getKey();
                    }
                    textString = c.getString();
                } else {
                    // Text that is not a Component is read through a public getString method; if
                    // there is none, the outer catch ends the handler silently.
                    Method getStringMethod = textObj.getClass().getMethod("getString");
                    textString = (String) getStringMethod.invoke(textObj);
                }
                break;
            }

            if (textString == null && textKey == null) return;

            boolean isRunButton = false;
            if (textKey != null) {
                String k = textKey.toLowerCase();
                // The contains check also covers endsWith, so any key with ".run" anywhere in it
                // matches.
                isRunButton = k.endsWith(".run") || k.contains(".run");
            }
            if (!isRunButton && textString != null) {
                // Display-text fallback, used only when no run key was found: the label is
                // trimmed, lowercased and compared exactly against a fixed set of run words in
                // several languages.
                String t = textString.trim().toLowerCase();
                isRunButton = t.equals("run") || t.equals("flee") || t.equals("escape") || t.equals("forfeit")
                        || t.equals("побег") || t.equals("fuite") || t.equals("flucht") || t.equals("huida") || t.equals("fuga")
                        || t.equals("逃げる") || t.equals("도망") || t.equals("逃跑");
            }
            if (!isRunButton) return;

            // Check via reflection that the click is over the tile
            boolean hovered = false;
            try {
                // getMethod finds only public methods, including inherited ones. isHovered is
                // tried first, then isMouseOver, then a bounds test on fields.
                Method isHoveredMethod = this.getClass().getMethod("isHovered", double.class, double.class);
                hovered = (boolean) isHoveredMethod.invoke(this, mouseX, mouseY);
            } catch (NoSuchMethodException ignored) {
                try {
                    Method isMouseOver = this.getClass().getMethod("isMouseOver", double.class, double.class);
                    hovered = (boolean) isMouseOver.invoke(this, mouseX, mouseY);
                } catch (NoSuchMethodException ignored2) {
                    // Fallback - approximate using common field names (x,y,width,height)
                    try {
                        Field fx = this.getClass().getDeclaredField("x");
                        fx.setAccessible(true);
                        Field fy = this.getClass().getDeclaredField("y");
                        fy.setAccessible(true);
                        Field fw = this.getClass().getDeclaredField("width");
                        fw.setAccessible(true);
                        Field fh = this.getClass().getDeclaredField("height");
                        fh.setAccessible(true);
                        double x = ((Number) fx.get(this)).doubleValue();
                        double y = ((Number) fy.get(this)).doubleValue();
                        double w = ((Number) fw.get(this)).doubleValue();
                        double h = ((Number) fh.get(this)).doubleValue();
                        // A half-open rectangle: with x = 10 and w = 50, mouseX 59.9 is inside and
                        // 60 is outside.
                        hovered = (mouseX >= x && mouseY >= y && mouseX < (x + w) && mouseY < (y + h));
                    } catch (Throwable ignored3) {
                        hovered = false;
                    }
                } catch (Throwable ignored3) {
                    hovered = false;
                }
            } catch (Throwable ignored) {
                // Any failure while invoking a hover method counts as not hovered.
                hovered = false;
            }
            // A click off the tile returns without a return value, so the tile handles it
            // normally.
            if (!hovered) {
                CobblemonBattleInfoClient.LOGGER.debug("Run mixin: click not on tile (mouseX=" + mouseX + ", mouseY=" + mouseY + ", text='" + textString + "')");
                return;
            } else {
                CobblemonBattleInfoClient.LOGGER.debug("Run mixin: hovered=true (mouseX=" + mouseX + ", mouseY=" + mouseY + ", text='" + textString + "')");
            }

            // With no active client battle, nothing is intercepted.
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return;

            // PvP comes from BattleLogger; otherwise an active recording means NPC, and everything
            // else is treated as wild.
            boolean isPvP = BattleLogger.isPvPBattle();
            boolean isNPC = !isPvP && BattleLogger.isRecording();
            boolean isWild = !isPvP && !isNPC;
            CobblemonBattleInfoClient.LOGGER.debug("Run button clicked - isPvP: {}, isNPC: {}, isWild: {}", isPvP, isNPC, isWild);

            // PvP battle - always show confirmation dialog
            if (isPvP && !pendingForfeitConfirmation) {
                pendingForfeitConfirmation = true;
                // The id is captured now, so the dialog callback forfeits the battle that was
                // active at click time.
                UUID battleId = battle.getBattleId();
                // The screen change is queued on the client thread instead of being made inside
                // the click handler.
                Minecraft.getInstance().execute(() -> {
                    Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
                        // Cleared for both answers, so a later click can open a new dialog.
                        pendingForfeitConfirmation = false;
                        if (confirmed) {
                            sendForfeitPacket(battleId);
                            CobblemonBattleInfoClient.LOGGER.debug("PvP forfeit confirmed by user");
                            // Both answers close the screen rather than returning to the battle
                            // GUI.
                            Minecraft.getInstance().setScreen(null);
                        } else {
                            // User declined - close the confirmation screen
                            Minecraft.getInstance().setScreen(null);
                        }
                    }, Component.translatable("confirm.cobblemon-battle-extras.forfeit.title"), Component.translatable("confirm.cobblemon-battle-extras.forfeit.message")));
                });
                // The click is consumed at once; the forfeit happens only later, if the player
                // confirms.
                cir.setReturnValue(true);
                return;
            }

            // NPC battle - instant forfeit if enabled in config, otherwise vanilla behavior
            if (isNPC) {
                if (!BattleExtrasConfig.isInstantNPCForfeitEnabled()) {
                    // Config disabled - use vanilla forfeit confirmation behavior
                    CobblemonBattleInfoClient.LOGGER.debug("NPC battle - using vanilla forfeit confirmation (config disabled)");
                    return; // Don't intercept - let vanilla handle the click
                }
                // Config enabled - instant forfeit triggered (no confirmation)
                pendingForfeitConfirmation = false;
                // Sent directly, with no dialog, when the config option is enabled.
                sendForfeitPacket(battle.getBattleId());
                CobblemonBattleInfoClient.LOGGER.debug("Instant NPC forfeit sent (config enabled)");
                Minecraft.getInstance().execute(() -> {
                    Minecraft.getInstance().setScreen(null);
                });
                // There is no return here; the wild branch below is skipped because isNPC excludes
                // isWild.
                cir.setReturnValue(true);
            }

            // Wild battle - instant run if enabled in config, otherwise vanilla behavior
            if (isWild) {
                if (!BattleExtrasConfig.isInstantWildRunEnabled()) {
                    // Config disabled - use vanilla run behavior
                    CobblemonBattleInfoClient.LOGGER.debug("Wild battle - using vanilla run behavior (config disabled)");
                    return; // Don't intercept - let vanilla handle the click
                }
                // Config enabled - instant run (no confirmation)
                pendingForfeitConfirmation = false;
                // A wild run sends the same forfeit action as an NPC forfeit.
                sendForfeitPacket(battle.getBattleId());
                CobblemonBattleInfoClient.LOGGER.debug("Instant run from wild battle (config enabled)");
                Minecraft.getInstance().execute(() -> {
                    Minecraft.getInstance().setScreen(null);
                });
                cir.setReturnValue(true);
            }
        } catch (Throwable e) {
            // Silent fail
        }
    }

    /**
     * Builds a ForfeitActionResponse with its no-arg constructor, wraps it in a single-element
     * list with the battle id in BattleSelectActionsPacket, and invokes the first public no-arg
     * sendToServer. Any reflective failure is swallowed, so nothing is sent and no error appears.
     */
    private void sendForfeitPacket(UUID battleId) {
        try {
            Class<?> forfeitClass = Class.forName("com.cobblemon.mod.common.battles.ForfeitActionResponse");
            Object forfeit = forfeitClass.getDeclaredConstructor().newInstance();
            Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket");
            Constructor<?> constructor = packetClass.getConstructor(UUID.class, List.class);
            Object packet = constructor.newInstance(battleId, Collections.singletonList(forfeit));
            // getMethods includes inherited public methods, so a sendToServer declared on a
            // supertype is found.
            for (Method m : packetClass.getMethods()) {
                if (m.getName().equals("sendToServer") && m.getParameterCount() == 0) {
                    m.invoke(packet);
                    break;
                }
            }
        } catch (Exception e) {
            // silent
        }
    }
}
