/*
 * Connects the platform event hooks to NeoForge: each register method adds a listener on the
 * NeoForge game bus that unpacks one event and passes its data to the given callback, so common
 * code such as the battle log widget can draw on the HUD without touching NeoForge types.
 */
package name.modid.neoforge;

import name.modid.platform.EventHelper;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class NeoForgeEventHelper implements EventHelper {

    @Override
    public void registerClientTick(ClientTickCallback callback) {
        // The Post event fires after the tick's work, which gives the end-of-tick timing the
        // interface promises.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> callback.onTick(Minecraft.getInstance()));
    }

    @Override
    public void registerHudRender(HudRenderCallback callback) {
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) ->
                callback.onRender(event.getGuiGraphics(), event.getPartialTick()));
    }

    @Override
    public void registerScreenRender(ScreenRenderCallback callback) {
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) -> callback.onRender(event.getScreen(),
                event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick()));
    }
}
