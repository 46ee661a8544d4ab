// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: a full-window screen with widgets, focus and input routing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.lwjgl.glfw.GLFW;

public abstract class Screen implements ContainerEventHandler {
    /** Modifier keys held, set by the input actions. */
    public static boolean shiftDown;
    public static boolean controlDown;

    protected final Component title;
    public Minecraft f_96541_;
    public Font f_96547_;
    public int width;
    public int height;
    protected final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens (or resizes) the screen: widgets are cleared and init() runs again. */
    public final void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        focused = null;
        m_7856_();
    }

    /** init(): builds the widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget: drawn and given input from now on. */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** render: the widgets. */
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        for (AbstractWidget widget : renderables) widget.m_88315_(g, mx, my, partialTick);
    }

    /** renderBackground: the world dimmed behind the screen (a plain dark backdrop with no world). */
    public void m_280273_(GuiGraphics g) {
        if (f_96541_.f_91073_ != null) {
            g.m_280024_(0, 0, width, height, 0xC0101010, 0xD0101010);
        } else {
            g.m_280509_(0, 0, width, height, 0xFF2A2119);
        }
    }

    public void tick() {
    }

    /** onClose: back to the game. */
    public void m_7379_() {
        f_96541_.setScreen(null);
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    /** getTooltipFromItem: the item's tooltip lines for the player. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_, TooltipFlag.Default.f_256752_);
    }

    /** hasShiftDown. */
    public static boolean m_96638_() {
        return shiftDown;
    }

    /** hasControlDown. */
    public static boolean m_96637_() {
        return controlDown;
    }

    public static int modifiers() {
        return (shiftDown ? GLFW.GLFW_MOD_SHIFT : 0) | (controlDown ? GLFW.GLFW_MOD_CONTROL : 0);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return ContainerEventHandler.super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public GuiEventListener m_7222_() {
        return focused;
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
