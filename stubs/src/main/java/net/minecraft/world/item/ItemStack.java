// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack: item + count + NBT tag (damage, name, enchantments), real NBT round-trip.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.extensions.IForgeItemStack;

public final class ItemStack implements IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public static ItemStack m_41712_(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", 10)) {
            stack.tag = nbt.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) {
            nbt.m_128365_("tag", tag.m_6426_());
        }
        return nbt;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_255036_(taken);
        m_41774_(taken);
        return split;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) {
            return false;
        }
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return Objects.equals(a.tag, b.tag);
    }

    public int m_41741_() {
        return m_41720_().maxStackSize();
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    /**
     * An empty compound still counts as a tag here, while Minecraft's hasTag also returns false
     * when the tag has no entries.
     */
    public boolean m_41782_() {
        return !m_41619_() && tag != null;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
        if (m_41763_()) {
            m_41721_(m_41773_());
        }
    }

    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) {
            return tag.m_128469_(key);
        }
        CompoundTag element = new CompoundTag();
        m_41784_().m_128365_(key, element);
        return element;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.remove(key);
            if (tag.isEmpty()) {
                tag = null;
            }
        }
    }

    public boolean m_41763_() {
        return !m_41619_() && m_41720_().maxDamage() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public int m_41776_() {
        return m_41720_().maxDamage();
    }

    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public int m_41610_() {
        return tag != null && tag.m_128425_("RepairCost", 3) ? tag.m_128451_("RepairCost") : 0;
    }

    public boolean m_41792_() {
        return m_41720_().isEnchantable(this) && !m_41793_();
    }

    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    public Rarity m_41791_() {
        Rarity rarity = m_41720_().rarity();
        if (!m_41793_()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                MutableComponent name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                // A Name that parses to null is left in place and falls through to the item's
                // name; Minecraft removes it in that case as well, not only on an exception.
                if (name != null) {
                    return name;
                }
            } catch (RuntimeException ignored) {
                display.remove("Name");
            }
        }
        return Component.m_237115_(m_41720_().descriptionId(this));
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) {
            display.m_128365_("Name", StringTag.m_129297_(Component.Serializer.m_130703_(name)));
        } else {
            display.remove("Name");
        }
        return this;
    }

    /**
     * Builds only the name line, the potion effects, the enchantments and, with the advanced flag,
     * durability and registry id; Minecraft also adds the item's own hover text, lore and
     * attribute modifiers, and honours HideFlags.
     */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.m_237119_().m_7220_(m_41786_()).m_130940_(m_41791_().f_43022_);
        if (m_41788_()) {
            name.m_130940_(ChatFormatting.ITALIC);
        }
        lines.add(name);
        if (m_41720_() instanceof PotionItem || m_41720_() instanceof TippedArrowItem) {
            List<MobEffectInstance> effects = PotionUtils.m_43547_(this);
            if (effects.isEmpty()) {
                lines.add(Component.m_237115_("effect.none").m_130940_(ChatFormatting.GRAY));
            }
            for (MobEffectInstance effect : effects) {
                MutableComponent line = Component.m_237115_(effect.m_19544_().m_19481_());
                if (effect.m_19564_() > 0) {
                    line.m_130946_(" ").m_7220_(Component.m_237115_("potion.potency." + effect.m_19564_()));
                }
                if (effect.m_19557_() > 20) {
                    int seconds = effect.m_19557_() / 20;
                    line.m_130946_(String.format(" (%d:%02d)", seconds / 60, seconds % 60));
                }
                // Beneficial effects are shown in aqua and all others in red, while Minecraft
                // colours by effect category: blue for beneficial and neutral, red for harmful.
                lines.add(line.m_130940_(effect.m_19544_().m_19486_() ? ChatFormatting.AQUA : ChatFormatting.RED));
            }
        }
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(this).entrySet()) {
            lines.add(entry.getKey().fullName(entry.getValue()));
        }
        if (flag.m_7050_()) {
            if (m_41768_()) {
                lines.add(Component.m_237110_("item.durability", m_41776_() - m_41773_(), m_41776_()));
            }
            lines.add(Component.m_237113_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(m_41720_()))).m_130940_(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    public FoodProperties getFoodProperties(LivingEntity entity) {
        return m_41720_().food();
    }

    public boolean hasCraftingRemainingItem() {
        return m_41720_().craftingRemainder() != null;
    }

    public ItemStack getCraftingRemainingItem() {
        Item remainder = m_41720_().craftingRemainder();
        return remainder == null ? f_41583_ : new ItemStack(remainder);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
