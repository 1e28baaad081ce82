/* Stand-in for NeoForge's payload context: the receiving side's work queue and the sending player. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread. */
    void enqueueWork(Runnable task);

    /** The player of this connection: the sender on the server, the local player on the client. */
    Player player();
}
