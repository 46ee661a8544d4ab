// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.GuiEventListener: input callbacks and focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked. */
    default boolean m_6375_(double mx, double my, int button) {
        return false;
    }

    /** mouseReleased. */
    default boolean m_6348_(double mx, double my, int button) {
        return false;
    }

    /** mouseDragged. */
    default boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    /** mouseScrolled. */
    default boolean m_6050_(double mx, double my, double delta) {
        return false;
    }

    /** keyPressed. */
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        return false;
    }

    /** charTyped. */
    default boolean m_5534_(char c, int modifiers) {
        return false;
    }

    /** isMouseOver. */
    default boolean m_5953_(double mx, double my) {
        return false;
    }

    /** setFocused. */
    void m_93692_(boolean focused);

    /** isFocused. */
    boolean m_93696_();
}
