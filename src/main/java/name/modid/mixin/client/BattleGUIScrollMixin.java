package name.modid.mixin.client;

import name.modid.client.battlelog.EnhancedBattleLogWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to inject mouse scroll handling into BattleGUI for battle log scrolling.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.battle.BattleGUI", remap = false)
public abstract class BattleGUIScrollMixin {

    /**
     * Intercept mouse scroll events to handle battle log scrolling.
     */
    @Inject(method = {"mouseScrolled", "method_25401"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void onMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount, CallbackInfoReturnable<Boolean> cir) {
        // Check if this scroll is over the battle log widget
        boolean handled = EnhancedBattleLogWidget.onScrollScreen(mouseX, mouseY, verticalAmount);

        // Returning true cancels BattleGUI's own scrolling only when the log widget consumed the
        // scroll. Otherwise the original method runs unchanged.
        if (handled) {
            // Scroll was handled by battle log, prevent Cobblemon from handling it
            cir.setReturnValue(true);
        }
        // Otherwise let event propagate
    }
}
