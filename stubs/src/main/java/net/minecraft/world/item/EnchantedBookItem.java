// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.EnchantedBookItem: a book holding StoredEnchantments.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public static final String TAG_STORED_ENCHANTMENTS = "StoredEnchantments";

    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    public static ListTag stored(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_(TAG_STORED_ENCHANTMENTS, 10) : new ListTag();
    }

    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        ListTag list = stored(stack);
        ResourceLocation id = BuiltInRegistries.f_256876_.getKey(instance.f_44947_);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (id != null && id.toString().equals(entry.m_128461_("id"))) {
                if (entry.m_128451_("lvl") < instance.f_44948_) {
                    // Both this update and the new entry below write lvl as an int tag, while
                    // Minecraft writes an enchantment's lvl as a short.
                    entry.m_128405_("lvl", instance.f_44948_);
                }
                found = true;
                break;
            }
        }
        if (!found && id != null) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_("id", StringTag.m_129297_(id.toString()));
            entry.m_128405_("lvl", instance.f_44948_);
            list.add(entry);
        }
        stack.m_41784_().m_128365_(TAG_STORED_ENCHANTMENTS, list);
    }

    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack stack = new ItemStack(Items.f_42690_);
        m_41153_(stack, instance);
        return stack;
    }
}
