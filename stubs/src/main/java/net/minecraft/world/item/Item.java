// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: an item kind with stack size, durability, rarity, food and enchantability.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    protected final Properties properties;
    private FoodProperties foodProperties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static int m_41393_(Item item) {
        return item == null ? 0 : BuiltInRegistries.f_257033_.m_7447_(item);
    }

    public static Item m_41445_(int id) {
        Item item = BuiltInRegistries.f_257033_.m_7942_(id);
        return item == null ? Items.f_41852_ : item;
    }

    public Holder.Reference<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.holder(this);
    }

    public Item m_5456_() {
        return this;
    }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public MutableComponent m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    /** Description id for a given stack; potions and other variants refine it. */
    public String descriptionId(ItemStack stack) {
        return m_5524_();
    }

    public boolean m_41472_() {
        return properties.nutrition >= 0;
    }

    public FoodProperties food() {
        if (foodProperties == null && m_41472_()) {
            foodProperties = new FoodProperties(properties.nutrition, properties.saturation, properties.meat, properties.alwaysEat);
        }
        return foodProperties;
    }

    public int maxStackSize() {
        return properties.maxDamage > 0 ? 1 : properties.stacksTo;
    }

    public int maxDamage() {
        return properties.maxDamage;
    }

    public Rarity rarity() {
        return properties.rarity;
    }

    public int enchantmentValue() {
        return properties.enchantmentValue;
    }

    public boolean fireResistant() {
        return properties.fireResistant;
    }

    public Item craftingRemainder() {
        return properties.remainder == null ? null : BuiltInRegistries.f_257033_.getValue(new ResourceLocation(properties.remainder));
    }

    public boolean isEnchantable(ItemStack stack) {
        return maxStackSize() == 1 && maxDamage() > 0;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.getKey(this);
        return id == null ? "unregistered" : id.m_135815_();
    }

    public static class Properties {
        public int stacksTo = 64;
        public int maxDamage;
        public Rarity rarity = Rarity.COMMON;
        public int nutrition = -1;
        public float saturation;
        public boolean alwaysEat;
        public boolean meat;
        public String remainder;
        public int enchantmentValue;
        public boolean fireResistant;

        public Properties() {
        }
    }
}
