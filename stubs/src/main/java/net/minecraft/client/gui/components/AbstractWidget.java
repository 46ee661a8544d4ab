// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: a positioned, focusable, clickable widget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Bounds, visibility, activity and focus decide whether the widget renders and takes left clicks;
 * unlike Minecraft, the message argument is dropped and a click plays no sound.
 */
public abstract class AbstractWidget implements GuiEventListener {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    public boolean visible = true;
    public boolean active = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** render: draws the widget when visible. */
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        if (visible) renderWidget(g, mx, my, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics g, int mx, int my, float partialTick);

    protected void onClick(double mx, double my) {
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (active && visible && button == 0 && m_5953_(mx, my)) {
            onClick(mx, my);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5953_(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** setX. */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY. */
    public void m_253211_(int y) {
        this.y = y;
    }
}
