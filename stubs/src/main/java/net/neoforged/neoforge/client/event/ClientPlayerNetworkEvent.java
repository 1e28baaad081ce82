/* Stand-in for NeoForge's client connection events. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted on the game bus when the client leaves a server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
