// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper: read/write a stack's enchantments; enchanting-table style random enchanting.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        ListTag list = stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.stored(stack)
                : stack.m_41783_() == null ? new ListTag() : stack.m_41783_().m_128437_("Enchantments", 10);
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : BuiltInRegistries.f_256876_.getValue(id);
            if (enchantment != null) {
                // Levels are kept exactly as stored; Minecraft clamps each level it reads to
                // 0..255.
                map.put(enchantment, entry.m_128451_("lvl"));
            }
        }
        return map;
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        boolean book = stack.m_150930_(Items.f_42690_);
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            Enchantment enchantment = entry.getKey();
            if (enchantment == null) {
                continue;
            }
            if (book) {
                EnchantedBookItem.m_41153_(stack, new EnchantmentInstance(enchantment, entry.getValue()));
            } else {
                CompoundTag tag = new CompoundTag();
                tag.m_128365_("id", StringTag.m_129297_(String.valueOf(BuiltInRegistries.f_256876_.getKey(enchantment))));
                tag.m_128405_("lvl", entry.getValue());
                list.add(tag);
            }
        }
        // Book entries never go into this list, so a book always loses its Enchantments key here;
        // Minecraft lists book entries too and leaves that key on a book.
        if (list.isEmpty()) {
            stack.m_41749_("Enchantments");
        } else if (!book) {
            stack.m_41784_().m_128365_("Enchantments", list);
        }
    }

    public static ItemStack m_220292_(RandomSource random, ItemStack stack, int level, boolean treasure) {
        List<EnchantmentInstance> chosen = selectEnchantment(random, stack, level, treasure);
        boolean book = stack.m_150930_(Items.f_42517_);
        if (book) {
            stack = new ItemStack(Items.f_42690_);
        }
        Map<Enchantment, Integer> map = m_44831_(stack);
        for (EnchantmentInstance instance : chosen) {
            // Putting into the map replaces any entry of the same enchantment; Minecraft's enchant
            // adds a second entry to a stack that is not a book.
            map.put(instance.f_44947_, instance.f_44948_);
        }
        m_44865_(map, stack);
        return stack;
    }

    private static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int level, boolean treasure) {
        List<EnchantmentInstance> result = new ArrayList<>();
        int value = stack.m_41720_().enchantmentValue();
        if (value <= 0) {
            return result;
        }
        level += 1 + random.m_188503_(value / 4 + 1) + random.m_188503_(value / 4 + 1);
        float spread = (random.m_188501_() + random.m_188501_() - 1.0F) * 0.15F;
        level = Math.max(1, Math.round(level + level * spread));
        List<EnchantmentInstance> available = available(level, stack, treasure);
        if (available.isEmpty()) {
            return result;
        }
        result.add(pick(random, available));
        while (random.m_188503_(50) <= level) {
            EnchantmentInstance last = result.get(result.size() - 1);
            available.removeIf(candidate -> !last.f_44947_.m_44695_(candidate.f_44947_));
            if (available.isEmpty()) {
                break;
            }
            result.add(pick(random, available));
            level /= 2;
        }
        return result;
    }

    private static List<EnchantmentInstance> available(int level, ItemStack stack, boolean treasure) {
        List<EnchantmentInstance> list = new ArrayList<>();
        boolean book = stack.m_150930_(Items.f_42517_);
        for (Enchantment enchantment : BuiltInRegistries.f_256876_) {
            if ((enchantment.m_6591_() && !treasure) || !enchantment.isDiscoverable() || !(book || enchantment.m_6081_(stack))) {
                continue;
            }
            for (int lvl = enchantment.m_6586_(); lvl >= enchantment.m_44702_(); lvl--) {
                if (level >= enchantment.m_6183_(lvl) && level <= enchantment.m_6175_(lvl)) {
                    list.add(new EnchantmentInstance(enchantment, lvl));
                    break;
                }
            }
        }
        return list;
    }

    private static EnchantmentInstance pick(RandomSource random, List<EnchantmentInstance> list) {
        int total = 0;
        for (EnchantmentInstance instance : list) {
            total += instance.f_44947_.m_44699_().m_44716_();
        }
        int roll = random.m_188503_(total);
        for (EnchantmentInstance instance : list) {
            roll -= instance.f_44947_.m_44699_().m_44716_();
            if (roll < 0) {
                return instance;
            }
        }
        return list.get(list.size() - 1);
    }
}
