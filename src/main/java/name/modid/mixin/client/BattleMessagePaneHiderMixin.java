package name.modid.mixin.client;

import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides Cobblemon's default BattleMessagePane. Our EnhancedBattleLogWidget replaces it.
 */
@Mixin(value = BattleMessagePane.class, remap = false)
public abstract class BattleMessagePaneHiderMixin {
    
    /**
     * Cancel rendering of the default message pane.
     */
    @Inject(method = {"renderWidget(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", "method_25394"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void onRenderWidget(GuiGraphics context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
            // Hide the vanilla message pane - our HUD widget is used instead.
            ci.cancel();
    }
}
