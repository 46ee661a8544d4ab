// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: the game registries, filled from content/*.json at class init.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.StatType;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new LinkedHashMap<>();

    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add("sound_event", null);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = add("mob_effect", null);
    public static final MappedRegistry<Block> BLOCK = add("block", "air");
    public static final MappedRegistry<Enchantment> f_256876_ = add("enchantment", null);
    /**
     * No default id is passed for entity types, whereas vanilla's entity type registry is
     * defaulted to pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = add("entity_type", null);
    public static final MappedRegistry<Item> f_257033_ = add("item", "air");
    public static final MappedRegistry<Potion> POTION = add("potion", "empty");
    public static final MappedRegistry<Attribute> ATTRIBUTE = add("attribute", null);
    public static final MappedRegistry<PoiType> POINT_OF_INTEREST_TYPE = add("point_of_interest_type", null);
    public static final MappedRegistry<VillagerProfession> VILLAGER_PROFESSION = add("villager_profession", "none");
    public static final MappedRegistry<MenuType<?>> MENU = add("menu", null);
    public static final MappedRegistry<StatType<?>> STAT_TYPE = add("stat_type", null);
    public static final MappedRegistry<ResourceLocation> f_256771_ = add("custom_stat", null);
    /**
     * Vanilla has no built-in damage type registry, since damage types are data-driven per world;
     * here they are a static registry like the others.
     */
    public static final MappedRegistry<DamageType> DAMAGE_TYPE = add("damage_type", null);

    static {
        BuiltInContent.load();
    }

    private BuiltInRegistries() {
    }

    private static <T> MappedRegistry<T> add(String name, String defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(name, defaultId);
        ALL.put(new ResourceLocation(name), registry);
        return registry;
    }

    /** The registry with this name (e.g. "minecraft:item"), or null. */
    public static MappedRegistry<?> byKey(ResourceLocation name) {
        return ALL.get(name);
    }
}
