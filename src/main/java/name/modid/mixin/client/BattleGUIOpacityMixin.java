package name.modid.mixin.client;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleOpacityHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin applied to BattleGUI to capture calls to setOpacity(float) and keep the mod-side
 * BattleOpacityHelper synchronized with the actual battle GUI opacity used by Cobblemon.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.battle.BattleGUI", remap = false)
public abstract class BattleGUIOpacityMixin {

    /**
     * TAIL records the value after BattleGUI has applied it. With require = 0, a missing method
     * skips the injection instead of failing at load.
     */
    @Inject(method = "setOpacity(F)V", at = @At("TAIL"), remap = false, require = 0)
    private void captureOpacityOnSet(float value, CallbackInfo ci) {
        try {
            // Update helper with the authoritative opacity that the battle GUI uses
            BattleOpacityHelper.setCurrentOpacity(value);
            CobblemonBattleInfoClient.LOGGER.debug("[BattleOpacity] setOpacity called with: {}", value);
        } catch (Throwable ignored) {
            // Safety: don't let capture errors affect gameplay
        }
    }
}
