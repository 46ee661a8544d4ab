// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.ContainerEventHandler: routes input to children and the focused one.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    boolean isDragging();

    void setDragging(boolean dragging);

    /** getFocused. */
    GuiEventListener m_7222_();

    /** setFocused(listener): the old one loses focus, the new one gains it. */
    void m_7522_(GuiEventListener listener);

    default Optional<GuiEventListener> childAt(double mx, double my) {
        for (GuiEventListener child : children()) {
            if (child.m_5953_(mx, my)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mx, double my, int button) {
        for (GuiEventListener child : children()) {
            if (child.m_6375_(mx, my, button)) {
                m_7522_(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mx, double my, int button) {
        setDragging(false);
        return childAt(mx, my).filter(child -> child.m_6348_(mx, my, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return m_7222_() != null && isDragging() && button == 0 && m_7222_().m_7979_(mx, my, button, dx, dy);
    }

    @Override
    default boolean m_6050_(double mx, double my, double delta) {
        return childAt(mx, my).filter(child -> child.m_6050_(mx, my, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7933_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char c, int modifiers) {
        return m_7222_() != null && m_7222_().m_5534_(c, modifiers);
    }
}
