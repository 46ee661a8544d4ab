// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a menu's slots and carried stack.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** Where slot clicks go (the launcher sends them to the server's menu); by default the client menu handles them. */
    @FunctionalInterface
    public interface SlotClicks {
        void click(AbstractContainerMenu menu, int slotId, int button, ClickType type, Player player);
    }

    public static SlotClicks slotClicks = (menu, slotId, button, type, player) -> menu.clicked(slotId, button, type, player);
    /** Told when the player closes a container screen (the launcher closes the server's menu). */
    public static java.util.function.Consumer<AbstractContainerMenu> onClosed = menu -> {};

    /** imageWidth, imageHeight. */
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    /** menu. */
    protected final T f_97732_;
    /** hoveredSlot. */
    protected Slot f_97734_;
    /** leftPos, topPos. */
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        f_97732_ = menu;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (width - f_97726_) / 2;
        f_97736_ = (height - f_97727_) / 2;
    }

    /** renderBg. */
    protected abstract void m_7286_(GuiGraphics g, float partialTick, int mx, int my);

    /** renderLabels: the title at its vanilla place. */
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280056_(f_96547_, title.getString(), 8, 6, 0x404040, false);
    }

    /** render: background, widgets, active slots with the hover highlight, labels, then the carried stack. */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        m_7286_(g, partialTick, mx, my);
        super.m_88315_(g, mx, my, partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        f_97734_ = null;
        for (Slot slot : f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            ItemStack stack = slot.m_7993_();
            g.m_280480_(stack, slot.x, slot.y);
            g.m_280370_(f_96547_, stack, slot.x, slot.y);
            if (hovering(slot, mx, my)) {
                f_97734_ = slot;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 300);
                g.m_280509_(slot.x, slot.y, slot.x + 16, slot.y + 16, 0x80FFFFFF);
                g.m_280168_().m_85849_();
            }
        }
        m_280003_(g, mx, my);
        ItemStack carried = f_97732_.m_142621_();
        if (!carried.m_41619_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 232);
            g.m_280480_(carried, mx - f_97735_ - 8, my - f_97736_ - 8);
            g.m_280370_(f_96547_, carried, mx - f_97735_ - 8, my - f_97736_ - 8);
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85849_();
    }

    /** renderTooltip: the hovered slot's item tooltip while nothing is carried. */
    protected void m_280072_(GuiGraphics g, int mx, int my) {
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component line : m_280553_(f_97734_.m_7993_())) lines.add(FormattedCharSequence.of(line));
            g.m_280245_(f_96547_, lines, mx, my);
        }
    }

    /** getTooltipFromContainerItem. */
    protected List<Component> m_280553_(ItemStack stack) {
        return m_280152_(f_96541_, stack);
    }

    /** containerTick. */
    protected void m_181908_() {
    }

    @Override
    public void tick() {
        m_181908_();
    }

    private boolean hovering(Slot slot, double mx, double my) {
        double x = mx - f_97735_;
        double y = my - f_97736_;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    private Slot slotAt(double mx, double my) {
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_() && hovering(slot, mx, my)) return slot;
        }
        return null;
    }

    /** mouseClicked: widgets first, then a slot (shift = quick move) or a drop outside the panel. */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (super.m_6375_(mx, my, button)) return true;
        Slot slot = slotAt(mx, my);
        boolean outside = mx < f_97735_ || my < f_97736_ || mx >= f_97735_ + f_97726_ || my >= f_97736_ + f_97727_;
        if (slot == null && !outside) return false;
        int slotId = slot != null ? slot.f_40219_ : AbstractContainerMenu.SLOT_CLICKED_OUTSIDE;
        if (slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && f_97732_.m_142621_().m_41619_()) return false;
        ClickType type = slot != null && m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        slotClicks.click(f_97732_, slotId, button, type, f_96541_.f_91074_);
        return true;
    }

    /** keyPressed: Esc or the inventory key closes. */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (super.m_7933_(key, scanCode, modifiers)) return true;
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_E) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** onClose: the menu closes on both sides. */
    @Override
    public void m_7379_() {
        onClosed.accept(f_97732_);
        super.m_7379_();
    }

    @Override
    public void removed() {
        if (f_96541_.f_91074_ != null) f_97732_.m_6877_(f_96541_.f_91074_);
    }
}
