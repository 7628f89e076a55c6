// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import net.jodah.typetools.TypeResolver;

/** Posts each event to the listeners whose parameter type it matches, by priority. */
public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type,
            Type genericType, Consumer<Event> action, Object key) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        // A target registered twice gets its methods listed twice, so each runs twice per event;
        // Forge's bus returns early and adds nothing when the same object is registered again.
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            if (method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Bad @SubscribeEvent method " + method);
            }
            method.setAccessible(true);
            Object instance = statics ? null : target;
            Type parameter = method.getGenericParameterTypes()[0];
            Type genericType = GenericEvent.class.isAssignableFrom(method.getParameterTypes()[0])
                    && parameter instanceof ParameterizedType parameterized
                    ? raw(parameterized.getActualTypeArguments()[0]) : null;
            add(new Listener(subscribe.priority(), subscribe.receiveCanceled(),
                    method.getParameterTypes()[0], genericType,
                    event -> invoke(method, instance, event), target));
        }
    }

    private static Type raw(Type type) {
        return type instanceof ParameterizedType parameterized ? parameterized.getRawType() : type;
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, consumer);
    }

    /** The lambda's event type is resolved from its class, as the host resolves it with TypeTools. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        // A GenericEvent type is accepted here and, with no generic type recorded, then receives
        // events of every type argument; Forge's addListener throws IllegalArgumentException for
        // generic event types.
        add(new Listener(priority, false, type, null, (Consumer<Event>) consumer, consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled,
            Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, eventType, null, (Consumer<Event>) consumer,
                consumer));
    }

    private synchronized void add(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(listener -> listener.key() == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener listener : snapshot) {
            if (!listener.type().isInstance(event)) {
                continue;
            }
            if (listener.genericType() != null
                    && !listener.genericType().equals(((GenericEvent<?>) event).getGenericType())) {
                continue;
            }
            if (event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            // A listener's exception leaves post at once and skips the later listeners; Forge's
            // bus also rethrows it, but first hands it to the bus's exception handler.
            listener.action().accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
