// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stats: the stat types the mod reads; custom stat ids come from content/misc.json.
package net.minecraft.stats;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    public static final StatType<Block> f_12949_ = type("mined", BuiltInRegistries.BLOCK);
    public static final StatType<Item> f_12981_ = type("crafted", BuiltInRegistries.f_257033_);
    public static final StatType<Item> f_12982_ = type("used", BuiltInRegistries.f_257033_);
    public static final StatType<Item> f_12983_ = type("broken", BuiltInRegistries.f_257033_);
    public static final StatType<Item> f_12984_ = type("picked_up", BuiltInRegistries.f_257033_);
    public static final StatType<Item> f_12985_ = type("dropped", BuiltInRegistries.f_257033_);
    public static final StatType<EntityType<?>> f_12986_ = type("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<EntityType<?>> f_12987_ = type("killed_by", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<ResourceLocation> f_12988_ = type("custom", BuiltInRegistries.f_256771_);

    private Stats() {
    }

    private static <T> StatType<T> type(String name, MappedRegistry<T> registry) {
        return BuiltInRegistries.STAT_TYPE.register(new ResourceLocation(name), new StatType<>(registry));
    }
}
