// Stand-in for the loader's event bus: listeners get each posted event of their parameter's type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public interface IEventBus {
    /** Listens with each of the object's @SubscribeEvent methods, for their parameter's type. */
    void register(Object target);

    /** Listens with the lambda, for its parameter's type. */
    <T> void addListener(Consumer<T> listener);

    void post(Object event);

    static IEventBus create() {
        return new IEventBus() {
            private final List<Listener> listeners = new CopyOnWriteArrayList<>();

            @Override
            public void register(Object target) {
                // Passing a Class scans its instance methods here, whereas the real bus then
                // registers that class's static listeners.
                for (Method method : target.getClass().getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                        listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                            try {
                                method.invoke(target, event);
                            } catch (ReflectiveOperationException e) {
                                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                            }
                        }));
                    }
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> void addListener(Consumer<T> listener) {
                Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
                if (type == TypeResolver.Unknown.class) {
                    throw new IllegalArgumentException("Cannot tell the event type of " + listener);
                }
                listeners.add(new Listener(type, (Consumer<Object>) listener));
            }

            @Override
            public void post(Object event) {
                // Listeners run in the order they were added, whereas the real bus orders them by
                // priority.
                for (Listener listener : listeners) {
                    if (listener.type.isInstance(event)) {
                        listener.handler.accept(event);
                    }
                }
            }
        };
    }

    record Listener(Class<?> type, Consumer<Object> handler) {
    }
}
