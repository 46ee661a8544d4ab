// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.Slot: one container slot shown in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int f_40219_;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack m_7993_() {
        return container.m_8020_(slot);
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void m_269060_(ItemStack stack) {
        set(stack);
    }

    public void set(ItemStack stack) {
        container.m_6836_(slot, stack);
        m_6654_();
    }

    public void m_6654_() {
        container.m_6596_();
    }

    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    public boolean m_6659_() {
        return true;
    }

    /**
     * Defers to the container's placement check, whereas Minecraft's base Slot accepts any stack
     * here and leaves such checks to subclasses.
     */
    public boolean mayPlace(ItemStack stack) {
        return container.m_7013_(slot, stack);
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(container.m_6893_(), stack.m_41741_());
    }

    public ItemStack remove(int count) {
        return container.m_7407_(slot, count);
    }

    /** Puts as much of the stack as fits into this slot; returns what is left in the hand. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (stack.m_41619_() || !mayPlace(stack)) return stack;
        ItemStack here = m_7993_();
        int room = getMaxStackSize(stack) - (here.m_41619_() ? 0 : here.m_41613_());
        int n = Math.min(Math.min(count, stack.m_41613_()), room);
        if (n <= 0) return stack;
        if (here.m_41619_()) {
            set(stack.m_41620_(n));
        } else if (ItemStack.m_150942_(here, stack)) {
            stack.m_41774_(n);
            here.m_41769_(n);
            set(here);
        }
        return stack;
    }
}
