/*
 * Sorts every item into one of eleven gameplay categories and packs sets of categories into int
 * bitmasks, one bit per constant by ordinal. of() sends each item through classify() once and
 * keeps the answer in a shared concurrent cache until clearCache() empties it. classify() runs an
 * ordered chain of tests, and the first one that matches wins. It checks the item class first,
 * then plant blocks and forge harvest tags, then substring word lists against the registry id
 * path, and finally block versus non-block.
 */
package com.dralenor.economy;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A coarse item classification by gameplay role. Classification is derived from the
 * item itself (item class, tags and id path), so mods' items land in a sensible bucket.
 */
public enum Category {
    /**
     * Each constant carries the id of its icon item and an ARGB tint.
     */
    MINERALS("raw_iron", -7359271),
    BUILDING("bricks", -2061733),
    NATURE("oak_sapling", -6564774),
    FOOD("bread", -605115),
    TOOLS("iron_pickaxe", -3879720),
    ARMOR("iron_chestplate", -9784075),
    REDSTONE("redstone", -1414562),
    LOOT("bone", -2501952),
    MAGIC("experience_bottle", -4616971),
    DECOR("painting", -2655302),
    MISC("bucket", -7826780);

    /**
     * Kept as one shared array because values() builds a fresh copy on every call.
     */
    public static final Category[] VALUES = values();
    public static final int COUNT = VALUES.length;
    /**
     * Has the lowest COUNT bits set: with eleven constants that is 2047. Masks stay inside a
     * positive int only while there are fewer than 31 constants.
     */
    public static final int ALL = (1 << COUNT) - 1;

    /**
     * Keyed by Item instance and safe to read and fill from several threads.
     */
    private static final Map<Item, Category> CACHE = new ConcurrentHashMap<>();

    private final ResourceLocation iconId;
    /** Tint colour (ARGB). */
    public final int color;

    Category(String icon, int color) {
        // A bare path gets the default minecraft namespace.
        this.iconId = new ResourceLocation(icon);
        this.color = color;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        // The translation key follows the lower-cased name, e.g. category.progressing.minerals.
        return Component.m_237115_("category.progressing." + key());
    }

    public ItemStack icon() {
        // The item is looked up from the registry on every call, not held by the constant.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(iconId));
    }

    public int bit() {
        // The ordinal picks the bit, so TOOLS (ordinal 4) is 16. Reordering the constants changes
        // the meaning of any stored mask.
        return 1 << ordinal();
    }

    public boolean in(int mask) {
        // True when this category's bit is set, e.g. TOOLS is in 0b10011 because bit 4 is set.
        return (mask & bit()) != 0;
    }

    public static int count(int mask) {
        // Bits above ALL are dropped before counting, so -1 counts as 11 and not 32.
        return Integer.bitCount(mask & ALL);
    }

    /** The item's category. Computed once per item and cached for the session. */
    public static Category of(Item item) {
        // classify runs only when the item has no cached entry. Later calls return the stored
        // category even if the item's tags have changed since.
        return CACHE.computeIfAbsent(item, Category::classify);
    }

    public static void clearCache() {
        // After this, the next of() call for each item classifies it again.
        CACHE.clear();
    }

    private static boolean any(String path, String[] words) {
        // Plain substring match, so "bone" also catches bone_meal and bone_block. The first word
        // that hits ends the search.
        for (String word : words) {
            if (path.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlant(Block block) {
        // Any block of these classes counts as flora when its item is classified.
        return block instanceof BushBlock || block instanceof CocoaBlock
                || block instanceof GrowingPlantBlock;
    }

    private static final String[] LOOT_WORDS = {
            "string", "bone", "gunpowder", "spider_eye", "rotten_flesh", "slime_ball",
            "ender_pearl", "blaze_rod", "ghast_tear", "leather", "feather", "ink_sac",
            "phantom_membrane", "shulker_shell", "magma_cream", "rabbit_hide", "rabbit_foot",
            "prismarine_shard", "prismarine_crystals", "nautilus_shell", "scute", "nether_star",
            "echo_shard", "disc_fragment", "heart_of_the_sea", "armadillo"
    };

    private static final String[] MAGIC_WORDS = {
            "experience_bottle", "enchant", "book", "brewing", "potion", "nether_wart",
            "glowstone", "blaze_powder", "fermented", "glistering", "totem", "end_crystal",
            "beacon", "conduit", "dragon", "respawn_anchor", "lodestone", "cauldron",
            "ender_chest", "ender_eye", "lectern", "amethyst_shard"
    };

    private static final String[] REDSTONE_WORDS = {
            "redstone", "repeater", "comparator", "piston", "observer", "hopper", "dropper",
            "dispenser", "lever", "_button", "pressure_plate", "tripwire", "daylight_detector",
            "target", "note_block", "rail", "minecart", "tnt", "lightning_rod", "sculk_sensor",
            "trapped_chest", "jukebox", "crafter"
    };

    private static final String[] MINERAL_WORDS = {
            "_ore", "ingot", "raw_", "nugget", "diamond", "emerald", "coal", "lapis", "quartz",
            "amethyst", "netherite", "ancient_debris", "iron_block", "gold_block", "copper", "flint"
    };

    private static final String[] DECOR_WORDS = {
            "dye", "wool", "carpet", "banner", "candle", "painting", "item_frame", "flower_pot",
            "lantern", "torch", "_bed", "glazed_terracotta", "head", "skull", "pottery", "sherd",
            "armor_stand", "sign", "stained_glass", "campfire", "bell", "decorated_pot", "music_disc"
    };

    /**
     * Checked last of all the lists, so an earlier list claims any overlap: flower_pot contains
     * "flower" but lands in DECOR first.
     */
    private static final String[] NATURE_WORDS = {
            "sapling", "flower", "leaves", "seeds", "grass", "fern", "moss", "vine", "mushroom",
            "dirt", "mud", "lily", "kelp", "coral", "bamboo", "cactus", "sugar_cane", "azalea",
            "dripleaf", "roots", "propagule", "sea_pickle", "petals",
            // nature blocks the flora classifier doesn't see
            "podzol", "mycelium", "snow", "pumpkin", "melon", "hay_block", "honeycomb", "tulip",
            "orchid", "allium", "bluet", "daisy", "poppy", "dandelion", "rose", "lilac", "peony",
            "sunflower", "nylium", "wart_block", "spore", "turtle_egg", "frogspawn", "sniffer_egg"
    };

    /** The forge harvest-family tags: `forge:crops`, `forge:seeds`, ... */
    private static final List<TagKey<Item>> HARVEST = Stream.of(
                    "crops", "vegetables", "fruits", "berries", "grain", "seeds", "nuts")
            .map(name -> ItemTags.create(new ResourceLocation("forge", name)))
            .toList();

    private static boolean harvest(Item item) {
        Holder.Reference<Item> holder = item.m_204114_();
        // Stops at the first harvest tag the item's registry holder carries.
        for (TagKey<Item> tag : HARVEST) {
            if (holder.m_203656_(tag)) {
                return true;
            }
        }
        return false;
    }

    private static Category classify(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // An unregistered item gets an empty path, so only the class and tag tests can place it.
        String path = id == null ? "" : id.m_135815_();

        // Gear by item class.
        if (item instanceof ArmorItem || item instanceof ShieldItem || item instanceof ElytraItem
                || item instanceof HorseArmorItem) {
            return ARMOR;
        }
        // Gear is caught before the word lists. Without this, diamond_sword would match "diamond"
        // and fall into MINERALS.
        if (item instanceof TieredItem || item instanceof ProjectileWeaponItem
                || item instanceof TridentItem || item instanceof FishingRodItem
                || item instanceof ShearsItem || item instanceof FlintAndSteelItem
                || item instanceof BrushItem || path.endsWith("arrow") || path.equals("compass")
                || path.equals("clock") || path.equals("spyglass") || path.equals("lead")
                || path.equals("name_tag") || path.endsWith("_on_a_stick")) {
            return TOOLS;
        }

        // Flora and produce sit with the Nature sellers; the harvest tags catch
        // modded crops whose id isn't recognisable.
        if (path.equals("wheat") || path.endsWith("wart_block")
                || item instanceof BlockItem block && isPlant(block.m_40614_()) || harvest(item)) {
            return NATURE;
        }

        // Curated word lists matched against the id path.
        if (any(path, LOOT_WORDS)) {
            return LOOT;
        }
        if (any(path, MAGIC_WORDS)) {
            return MAGIC;
        }
        if (any(path, REDSTONE_WORDS)) {
            return REDSTONE;
        }

        // Food is edible items — plus the vanilla ingredients that aren't flagged
        // as edible but belong at the cook's stall, not in Mineral Works.
        if (item.m_41472_() || path.equals("sugar") || path.equals("egg")
                || path.equals("milk_bucket") || path.equals("cake")) {
            return FOOD;
        }
        if (any(path, MINERAL_WORDS)) {
            return MINERALS;
        }
        if (any(path, DECOR_WORDS)) {
            return DECOR;
        }

        Holder<Item> holder = item.m_204114_();
        // Three vanilla item tags or a nature word put the item in NATURE. Only items that passed
        // every earlier test get this far.
        if (holder.m_203656_(ItemTags.f_13180_) || holder.m_203656_(ItemTags.f_13149_)
                || holder.m_203656_(ItemTags.f_13143_) || any(path, NATURE_WORDS)) {
            return NATURE;
        }

        // Anything else that is a block is building material; the rest is misc.
        return item instanceof BlockItem ? BUILDING : MISC;
    }
}
