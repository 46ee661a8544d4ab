// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment: levels, rarity, curse/treasure, item category, costs, exclusions.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.extensions.IForgeEnchantment;

public class Enchantment implements IForgeEnchantment {
    private final int maxLevel;
    private final Rarity rarity;
    private final List<String> categories;
    private final int[] cost;
    private final boolean treasure;
    private final boolean curse;
    private final Set<String> excludes;

    /** cost = {base, perLevel, span}: min cost base + (level-1)*perLevel, max cost min + span. */
    public Enchantment(int maxLevel, Rarity rarity, List<String> categories, int[] cost, boolean treasure, boolean curse, Set<String> excludes) {
        this.maxLevel = maxLevel;
        this.rarity = rarity;
        this.categories = categories;
        this.cost = cost;
        this.treasure = treasure;
        this.curse = curse;
        this.excludes = excludes;
    }

    public int m_44702_() {
        return 1;
    }

    public int m_6586_() {
        return maxLevel;
    }

    public Rarity m_44699_() {
        return rarity;
    }

    public boolean m_6589_() {
        return curse;
    }

    public boolean m_6591_() {
        return treasure;
    }

    public boolean isDiscoverable() {
        return !id().m_135815_().equals("soul_speed") && !id().m_135815_().equals("swift_sneak");
    }

    public int m_6183_(int level) {
        return cost[0] + (level - 1) * cost[1];
    }

    public int m_6175_(int level) {
        return m_6183_(level) + cost[2];
    }

    public ResourceLocation id() {
        return BuiltInRegistries.f_256876_.getKey(this);
    }

    public String m_44704_() {
        ResourceLocation id = id();
        // An enchantment with no registry id gives enchantment.unregistered here, and a '/' in the
        // path is kept as it is; Minecraft gives enchantment.unregistered_sadface and turns '/'
        // into '.'.
        return id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }

    public MutableComponent fullName(int level) {
        MutableComponent name = Component.m_237115_(m_44704_()).m_130940_(curse ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || maxLevel != 1) {
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        }
        return name;
    }

    public boolean m_44695_(Enchantment other) {
        return this != other && !excludes.contains(other.id().m_135815_()) && !other.excludes.contains(id().m_135815_());
    }

    public boolean m_6081_(ItemStack stack) {
        Item item = stack.m_41720_();
        for (String category : categories) {
            if (fits(category, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean fits(String category, Item item) {
        String path = String.valueOf(BuiltInRegistries.f_257033_.getKey(item));
        return switch (category) {
            case "armor" -> item instanceof ArmorItem;
            case "armor_head" -> item instanceof ArmorItem armor && armor.slot().equals("helmet");
            case "armor_chest" -> item instanceof ArmorItem armor && armor.slot().equals("chestplate");
            case "armor_legs" -> item instanceof ArmorItem armor && armor.slot().equals("leggings");
            case "armor_feet" -> item instanceof ArmorItem armor && armor.slot().equals("boots");
            case "weapon" -> item instanceof TieredItem tool && tool.toolKind().equals("sword");
            case "axe" -> item instanceof TieredItem tool && tool.toolKind().equals("axe");
            case "digger" -> item instanceof TieredItem tool && !tool.toolKind().equals("sword");
            case "shears" -> item instanceof ShearsItem;
            case "fishing_rod" -> item instanceof FishingRodItem;
            case "trident" -> item instanceof TridentItem;
            // Bow and crossbow are matched by registry name here, unlike Minecraft, which tests
            // for BowItem and CrossbowItem, so an item of those classes under another name does
            // not fit.
            case "bow" -> item instanceof ProjectileWeaponItem && path.endsWith(":bow");
            case "crossbow" -> item instanceof ProjectileWeaponItem && path.endsWith(":crossbow");
            case "breakable" -> item.maxDamage() > 0;
            case "wearable" -> item instanceof ArmorItem || item instanceof ElytraItem || path.endsWith("_skull") || path.endsWith("_head") || path.endsWith("carved_pumpkin");
            case "vanishable" -> item.maxDamage() > 0 || path.endsWith("compass") || path.endsWith("_skull") || path.endsWith("_head")
                    || path.endsWith("carved_pumpkin");
            default -> false;
        };
    }

    public enum Rarity {
        COMMON(10),
        UNCOMMON(5),
        RARE(2),
        VERY_RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public int m_44716_() {
            return weight;
        }
    }
}
