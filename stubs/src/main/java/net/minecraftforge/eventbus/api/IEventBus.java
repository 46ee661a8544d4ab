// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: listener registration and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers a class (its static @SubscribeEvent methods) or an object (its instance ones). */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Returns true when the event was cancelled. */
    boolean post(Event event);
}
