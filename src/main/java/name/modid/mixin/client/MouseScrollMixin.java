package name.modid.mixin.client;

import name.modid.client.battlelog.EnhancedBattleLogWidget;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseScrollMixin {
    /**
     * These are MouseHandler's current cursor coordinates, passed to the widget as they are.
     */
    @Shadow private double xpos;
    @Shadow private double ypos;

    /**
     * Intercept mouse scroll events to route to EnhancedBattleLogWidget first.
     * 
     * Targets onScroll, also under its intermediary name method_1598.
     * If the widget handles the scroll event, cancel the original method execution
     * to prevent Minecraft from processing it.
     * 
     * Signature: onScroll(long window, double horizontalAmount, double verticalAmount)
     */
    @Inject(method = {"onScroll(JDD)V", "method_1598"}, at = @At("HEAD"), cancellable = true)
    private void onScrollIntercept(long window, double horizontalAmount, double verticalAmount, CallbackInfo ci) {
        // Only the vertical amount is passed on. When the widget consumes the scroll, cancelling
        // stops the game and any open screen from also handling it.
        if (EnhancedBattleLogWidget.onScroll(xpos, ypos, verticalAmount)) {
            ci.cancel();
        }
    }
}
