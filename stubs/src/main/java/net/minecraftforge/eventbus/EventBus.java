// Stand-in for Forge's net.minecraftforge.eventbus.EventBus: listeners by event type, priorities, cancellation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler) {
    }

    private final String name;
    /** Kept in calling order: by priority, then by registration. */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            addListener(params[0], sub.priority(), sub.receiveCanceled(), event -> invoke(method, receiver, event));
            found++;
        }
        if (found == 0) {
            throw new IllegalArgumentException(type.getName() + " has no " + (statics ? "static" : "instance") + " @SubscribeEvent methods");
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(eventTypeOf(consumer), EventPriority.NORMAL, false, consumer);
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        synchronized (listeners) {
            int at = 0;
            while (at < listeners.size() && listeners.get(at).priority.compareTo(priority) <= 0) at++;
            listeners.add(at, new Listener(type, priority, receiveCanceled, (Consumer<Event>) consumer));
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type.isInstance(event) || event.isCanceled() && !l.receiveCanceled) continue;
            l.handler.accept(event);
        }
        return event.isCanceled();
    }

    /**
     * The event type a Consumer accepts: a typed accept method for classes, otherwise (lambdas and method
     * references) the type its generated accept casts to, read from the cast failure on a non-event probe.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Class<?> eventTypeOf(Consumer<?> consumer) {
        for (Method m : consumer.getClass().getMethods()) {
            if (m.getName().equals("accept") && m.getParameterCount() == 1 && !m.isBridge()
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                return m.getParameterTypes()[0];
            }
        }
        // Forge resolves the event type from the listener's generic type without calling it; this
        // probe calls the listener with a plain Object and relies on its cast failing before any
        // listener code runs.
        try {
            ((Consumer) consumer).accept(new Object());
        } catch (ClassCastException e) {
            String msg = String.valueOf(e.getMessage());
            int at = msg.indexOf("cannot be cast to class ");
            if (at >= 0) {
                String rest = msg.substring(at + "cannot be cast to class ".length());
                int end = rest.indexOf(' ');
                String typeName = end < 0 ? rest : rest.substring(0, end);
                try {
                    Class<?> type = Class.forName(typeName, false, consumer.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) return type;
                } catch (ClassNotFoundException ignored) {
                    // fall through
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer);
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
