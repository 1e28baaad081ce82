/* Stand-in for NeoForge's game event bus holder. */
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus; the loader gives each game a new one. */
    public static IEventBus EVENT_BUS = new EventBus();
}
