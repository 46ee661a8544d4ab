// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu: slots, carried stack, clicks, sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private Synchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** Receives slot and cursor changes found by broadcastChanges (the server side of a menu). */
    public interface Synchronizer {
        void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

        void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public void setSynchronizer(Synchronizer synchronizer) {
        this.synchronizer = synchronizer;
        // Minecraft sends the whole contents in one go here. This stub instead clears its remote
        // copies, so the broadcast below reports each non-empty slot and the cursor one by one.
        for (int i = 0; i < remoteSlots.size(); i++) remoteSlots.set(i, ItemStack.f_41583_);
        remoteCarried = ItemStack.f_41583_;
        m_38946_();
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    public Slot getSlot(int index) {
        return f_38839_.get(index);
    }

    /** Sets a slot's stack directly (the client copy applying a server change). */
    public void setItem(int index, ItemStack stack) {
        if (index >= 0 && index < f_38839_.size()) getSlot(index).set(stack);
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!same(remoteSlots.get(i), now)) {
                ItemStack copy = now.m_41777_();
                remoteSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.m_41777_());
            }
        }
        if (!same(remoteCarried, carried)) {
            remoteCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.m_41777_());
        }
    }

    private static boolean same(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.m_41613_() == b.m_41613_() && ItemStack.m_150942_(a, b);
    }

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            ItemStack stack = carried;
            carried = ItemStack.f_41583_;
            giveBack(player, stack);
        }
    }

    /** A living player gets the stack back in the inventory; a dead one drops it. */
    private static void giveBack(Player player, ItemStack stack) {
        if (player.m_6084_()) player.m_150109_().placeItemBackInInventory(stack);
        else player.m_36176_(stack, false);
    }

    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_()) giveBack(player, stack);
        }
        container.m_6596_();
    }

    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (here.m_41619_() || !ItemStack.m_150942_(stack, here)) continue;
                int total = here.m_41613_() + stack.m_41613_();
                int max = slot.getMaxStackSize(here);
                if (total <= max) {
                    stack.m_41764_(0);
                    here.m_41764_(total);
                    slot.m_6654_();
                    moved = true;
                } else if (here.m_41613_() < max) {
                    stack.m_41774_(max - here.m_41613_());
                    here.m_41764_(max);
                    slot.m_6654_();
                    moved = true;
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (!slot.m_7993_().m_41619_() || !slot.mayPlace(stack)) continue;
                slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), slot.getMaxStackSize(stack))));
                slot.m_6654_();
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** A click on a slot (or SLOT_CLICKED_OUTSIDE) with mouse button / hotbar key, as vanilla handles it. */
    public void clicked(int index, int button, ClickType type, Player player) {
        // QUICK_CRAFT and CLONE clicks do nothing here; Minecraft handles drag-splitting and
        // creative cloning.
        if (type == ClickType.QUICK_MOVE) {
            if (index < 0 || index >= f_38839_.size()) return;
            Slot slot = f_38839_.get(index);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = m_7648_(player, index);
            while (!moved.m_41619_() && slot.m_6657_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                moved = m_7648_(player, index);
            }
        } else if (type == ClickType.PICKUP) {
            if (index == SLOT_CLICKED_OUTSIDE) {
                if (!carried.m_41619_()) player.m_36176_(button == 0 ? take(carried.m_41613_()) : take(1), true);
                return;
            }
            if (index < 0 || index >= f_38839_.size()) return;
            pickup(f_38839_.get(index), button, player);
        } else if (type == ClickType.SWAP) {
            // Only hotbar keys 0-8 are accepted here; Minecraft also accepts button 40 to swap
            // with the offhand.
            if (index < 0 || index >= f_38839_.size() || button < 0 || button >= 9) return;
            Slot slot = f_38839_.get(index);
            ItemStack hotbar = player.m_150109_().m_8020_(button);
            ItemStack here = slot.m_7993_();
            if (hotbar.m_41619_() && here.m_41619_()) return;
            if (!slot.mayPickup(player) || !hotbar.m_41619_() && !slot.mayPlace(hotbar)) return;
            player.m_150109_().m_6836_(button, here);
            slot.set(hotbar);
            if (!here.m_41619_()) slot.m_142406_(player, here);
        } else if (type == ClickType.THROW) {
            if (index < 0 || index >= f_38839_.size() || !carried.m_41619_()) return;
            Slot slot = f_38839_.get(index);
            if (!slot.m_6657_() || !slot.mayPickup(player)) return;
            ItemStack thrown = slot.remove(button == 0 ? 1 : slot.m_7993_().m_41613_());
            slot.m_142406_(player, thrown);
            player.m_36176_(thrown, true);
        } else if (type == ClickType.PICKUP_ALL) {
            if (carried.m_41619_()) return;
            // This makes a single forward pass. Minecraft makes two, leaving full stacks for the
            // second, and walks backwards for button 1.
            for (Slot slot : f_38839_) {
                if (carried.m_41613_() >= carried.m_41741_()) break;
                ItemStack here = slot.m_7993_();
                if (here.m_41619_() || !ItemStack.m_150942_(here, carried) || !slot.mayPickup(player)) continue;
                ItemStack taken = slot.remove(Math.min(here.m_41613_(), carried.m_41741_() - carried.m_41613_()));
                carried.m_41769_(taken.m_41613_());
                slot.m_142406_(player, taken);
            }
        }
    }

    private ItemStack take(int count) {
        ItemStack part = carried.m_41620_(count);
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
        return part;
    }

    private void pickup(Slot slot, int button, Player player) {
        // Items' own click overrides, such as a bundle's, are not consulted first as they are in
        // Minecraft.
        ItemStack here = slot.m_7993_();
        if (here.m_41619_()) {
            if (!carried.m_41619_()) m_142503_(slot.safeInsert(carried, button == 0 ? carried.m_41613_() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.m_41619_()) {
                ItemStack taken = slot.remove(button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2);
                m_142503_(taken);
                slot.m_142406_(player, taken);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.m_150942_(here, carried)) {
                    m_142503_(slot.safeInsert(carried, button == 0 ? carried.m_41613_() : 1));
                } else if (carried.m_41613_() <= slot.getMaxStackSize(carried)) {
                    slot.set(carried);
                    m_142503_(here);
                    slot.m_142406_(player, here);
                }
            } else if (ItemStack.m_150942_(here, carried) && here.m_41613_() + carried.m_41613_() <= carried.m_41741_()) {
                ItemStack taken = slot.remove(here.m_41613_());
                carried.m_41769_(taken.m_41613_());
                slot.m_142406_(player, taken);
            }
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
        slot.m_6654_();
    }
}
