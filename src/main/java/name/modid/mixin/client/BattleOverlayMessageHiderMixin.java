package name.modid.mixin.client;

import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;

import net.minecraft.client.gui.components.Renderable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to hide the Cobblemon {@link BattleMessagePane}.
 * 
 * <p>Hooks into {@link BattleOverlay#addRenderableWidget}, preventing the
 * {@link BattleMessagePane} from being added to the renderable widget list entirely.</p>
 * 
 * <p>This means:</p>
 * <ul>
 *   <li>No separate {@link BattleMessagePane} widget appears in the battle GUI</li>
 * </ul>
 */
@Mixin(value = BattleOverlay.class)
public class BattleOverlayMessageHiderMixin {

    /**
     * This runs at HEAD and cancels before the pane is added, so it is never shown. With require =
     * 0, a missing target method leaves the pane visible.
     */
    @Inject(
            method = "addRenderableWidget",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void skipBattleMessagePane(Renderable renderable, CallbackInfo ci) {
        // Cancel addition of BattleMessagePane to hide the overlay GUI
        if (renderable instanceof BattleMessagePane) {
            ci.cancel();
        }
    }
}
