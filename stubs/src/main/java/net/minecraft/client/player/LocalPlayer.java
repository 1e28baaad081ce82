/* Stand-in for Minecraft's client-side player; chat lines it is shown are kept for the host to print. */
package net.minecraft.client.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Chat lines shown to this player. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();

    public LocalPlayer(String name, UUID uuid, int permissionLevel) {
        super(name, uuid, permissionLevel);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (!actionBar) {
            chat.add(message);
        }
    }
}
