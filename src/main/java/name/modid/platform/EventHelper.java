/*
 * Lets common code hook client events without naming a mod loader: a loader-specific class
 * implements the three register methods and invokes the matching callback when its event fires.
 * Each callback is a functional interface, so callers pass lambdas, and Services loads the
 * implementation.
 */
package name.modid.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public interface EventHelper {

    /**
     * Called at the end of every client tick.
     */
    void registerClientTick(ClientTickCallback callback);

    /**
     * Called every HUD frame.
     */
    void registerHudRender(HudRenderCallback callback);

    /**
     * Called after a screen renders.
     */
    void registerScreenRender(ScreenRenderCallback callback);

    @FunctionalInterface
    interface ClientTickCallback {
        void onTick(Minecraft minecraft);
    }

    @FunctionalInterface
    interface HudRenderCallback {
        void onRender(GuiGraphics graphics, float tickDelta);
    }

    @FunctionalInterface
    interface ScreenRenderCallback {
        void onRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float tickDelta);
    }
}
