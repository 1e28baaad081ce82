/* Stand-in for NeoForge's event bus: listeners keyed by event type (typetools resolves a lambda's type). */
package net.neoforged.bus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> action) { }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("Cannot resolve the event type of " + listener);
        }
        listeners.add(new Listener(type, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target) {
        // Only static methods are taken, even from an instance; NeoForge's bus registers an
        // instance's non-static methods instead.
        Class<?> owner = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(null, event);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }));
            }
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order they were added, with no priority ordering, unlike NeoForge's
        // bus.
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                listener.action().accept(event);
            }
        }
        return event;
    }

    /** Whether any listener takes events of the given type (the host reads this). */
    public boolean hasListener(Class<? extends Event> type) {
        return listeners.stream().anyMatch(l -> l.type().isAssignableFrom(type));
    }
}
