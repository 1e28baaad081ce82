/* Stand-in for NeoForge's event bus interface. */
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type of the lambda's parameter. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the static {@link SubscribeEvent} methods of a class. */
    void register(Object target);

    /** Delivers an event to every listener of its type, in the order they were added. */
    <T extends Event> T post(T event);
}
