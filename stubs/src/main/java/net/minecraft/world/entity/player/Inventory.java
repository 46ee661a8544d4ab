// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> f_35974_ = filled(INVENTORY_SIZE);
    public final List<ItemStack> f_35975_ = filled(4);
    public final List<ItemStack> f_35976_ = filled(1);
    public final Player f_35978_;
    public int selected;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> filled(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    public ItemStack getSelected() {
        // There is no hotbar check here. Minecraft gives an empty stack when selected is outside
        // 0-8, but this reads any main slot, or throws past 35.
        return f_35974_.get(selected);
    }

    private List<ItemStack> part(int slot) {
        return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_;
    }

    private int offset(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    @Override
    public boolean m_7983_() {
        for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < m_6643_() ? part(slot).get(offset(slot)) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack here = m_8020_(slot);
        if (here.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = here.m_41620_(count);
        if (here.m_41619_()) part(slot).set(offset(slot), ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_;
        ItemStack old = m_8020_(slot);
        part(slot).set(offset(slot), ItemStack.f_41583_);
        return old;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) part(slot).set(offset(slot), stack);
        m_6596_();
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < m_6643_(); i++) part(i).set(offset(i), ItemStack.f_41583_);
        m_6596_();
    }

    public int getFreeSlot() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private boolean fits(ItemStack here, ItemStack stack) {
        return !here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41753_()
                && here.m_41613_() < Math.min(here.m_41741_(), m_6893_());
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (fits(getSelected(), stack)) return selected;
        if (fits(f_35976_.get(0), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < f_35974_.size(); i++) if (fits(f_35974_.get(i), stack)) return i;
        return -1;
    }

    /** Moves as much of the stack as fits into one slot; returns what is left. */
    private int addResource(ItemStack stack) {
        int slot = slotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        if (slot == -1) return stack.m_41613_();
        ItemStack here = m_8020_(slot);
        if (here.m_41619_()) {
            here = stack.m_255036_(0);
            part(slot).set(offset(slot), here);
        }
        int room = Math.min(stack.m_41741_(), m_6893_()) - here.m_41613_();
        int moved = Math.min(stack.m_41613_(), room);
        if (moved <= 0) return stack.m_41613_();
        here.m_41769_(moved);
        m_6596_();
        return stack.m_41613_() - moved;
    }

    /** Inserts the stack, shrinking it by what went in; true when anything went in (creative players take everything). */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            int slot = getFreeSlot();
            if (slot >= 0) {
                // Minecraft also sets a pop animation time on the new stack; this stub does not.
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
                m_6596_();
                return true;
            }
            if (f_35978_.m_7500_()) {
                stack.m_41764_(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(addResource(stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_.m_7500_()) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    /** Puts a stack back (closing a menu); what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    /** Vanilla slot numbering in saves: 0-35 main, 100-103 armour, 150 offhand. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            stack.m_41739_(tag);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < m_6643_(); i++) part(i).set(offset(i), ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            int index = slot < 36 ? slot : slot >= 100 && slot < 104 ? 36 + slot - 100 : slot == 150 ? 40 : -1;
            if (index >= 0) part(index).set(offset(index), ItemStack.m_41712_(tag));
        }
    }
}
