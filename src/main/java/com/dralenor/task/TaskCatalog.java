/*
 * Builds and holds the pool of task templates, grouped by task type, from hard-coded spec strings
 * and from entries that other loaded mods add to the Forge registries. build() passes each spec
 * list through add() or stat(), which split the strings and turn them into TaskTemplate records,
 * and then calls addModded(), which scans the entity, block and item registries for ids outside
 * the "minecraft" namespace. Every candidate goes through put(), which keeps it only if exists()
 * finds its target in the matching registry and its key has not already been accepted during this
 * build. Accepted templates are stored in the static map and counted in the static counter, which
 * of() and size() read. Both return empty results until build() has run, and any target missing
 * from the registries at build time is skipped with a warning.
 */
package com.dralenor.task;

import com.dralenor.Progressing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The generated task pool, built from fixed task specs plus the registries of
 * other loaded mods. Templates whose target is not registered are skipped.
 */
public final class TaskCatalog {

    /**
     * The constructor is private and nothing here creates an instance, so all access goes through
     * the static methods and the static state below.
     */
    private TaskCatalog() {
    }

    /**
     * Maps each TaskType to the templates put() accepted for it, in the order they were accepted:
     * spec order first, then modded entries. A list is created only when the first template of its
     * type is accepted, so a type with none has no entry at all. build() clears the map, so the
     * map holds only the results of the most recent build.
     */
    private static final Map<TaskType, List<TaskTemplate>> BY_TYPE = new EnumMap<>(TaskType.class);
    /**
     * Running total of templates accepted across all types. It is raised only next to each list
     * insertion in put() and reset together with the map in build(), so it always equals the sum
     * of the list sizes.
     */
    private static int size;

    /**
     * Returns the list stored in the map for this type, not a copy. A type with no accepted
     * templates, or any type before build() runs, gets an immutable empty list instead of null, so
     * callers can iterate without a null check.
     */
    public static List<TaskTemplate> of(TaskType type) {
        return BY_TYPE.getOrDefault(type, List.of());
    }

    /**
     * Returns the count from the last build, or 0 if build() has not run yet.
     */
    public static int size() {
        // Read directly from the static counter, which put() keeps in step with the map.
        return size;
    }

    /**
     * Rebuilds the whole catalog in a fixed order: each task type's literal specs, then the STAT
     * specs, then templates derived from other mods' registries. When two candidates share a key,
     * the first one accepted wins, so this call order decides which difficulty and count values
     * survive. A spec with too few tokens, a non-numeric number or an unknown skill name throws
     * out of this method, and the catalog is left holding whatever was accepted up to that point.
     */
    public static void build() {
        // Clearing the map first makes build() repeatable. Without it, a second call would append
        // a second copy of every template, because the dedup set below starts empty on each call.
        BY_TYPE.clear();
        // Resets the counter together with the map so that size() matches the rebuilt lists rather
        // than adding to the previous total.
        size = 0;
        // Keys accepted during this build. It is local, so dedup applies only within one call, and
        // it is shared by every add(), stat() and addModded() call so that a repeated key is
        // rejected even when it appears in a later list.
        Set<String> seen = new HashSet<>();
        // KILL -- hostile mobs and bosses first.
        add(seen, TaskType.KILL,
                "zombie 2.2 1 120", "skeleton 2.5 1 110", "creeper 3 1 90", "spider 2.2 1 110", "cave_spider 3 1 70",
                "enderman 6 1 50", "witch 8 1 30", "slime 1.5 1 150", "husk 2.5 1 100", "stray 3 1 90",
                "drowned 2.8 1 100", "phantom 5 1 45", "zombie_villager 3.5 1 50", "pillager 4 1 70",
                "vindicator 7 1 35", "evoker 30 1 8", "ravager 30 1 8", "vex 5 1 30", "silverfish 2 1 60",
                "endermite 6 1 20", "guardian 6 1 50", "elder_guardian 110 1 2", "blaze 6 1 50", "ghast 14 1 20",
                "magma_cube 2 1 120", "wither_skeleton 8 1 36", "piglin 4 1 60", "piglin_brute 16 1 16",
                "hoglin 7 1 40", "zoglin 9 1 25", "zombified_piglin 3 1 90", "shulker 12 1 24", "warden 280 1 1",
                "wither 300 1 1", "ender_dragon 300 1 1",
                // passive and neutral mobs
                "cow 1 2 60", "pig 1 2 60", "sheep 1 2 60", "chicken 0.8 2 60", "rabbit 1.5 1 40",
                "squid 1.2 1 50", "glow_squid 2.5 1 30", "cod 1 2 50", "salmon 1 2 50", "pufferfish 2 1 25",
                "tropical_fish 1.5 1 30", "bat 2 1 20", "iron_golem 12 1 12", "polar_bear 5 1 16",
                "strider 3 1 20", "goat 2 1 20", "mooshroom 2 1 20");
        // MINE
        add(seen, TaskType.MINE,
                "stone 0.12 16 1800", "cobblestone 0.12 16 1500", "deepslate 0.2 16 1200", "granite 0.15 16 800",
                "diorite 0.15 16 800", "andesite 0.15 16 800", "tuff 0.2 8 600", "calcite 0.4 8 400",
                "dripstone_block 0.4 8 400", "pointed_dripstone 0.5 4 200", "dirt 0.08 16 1500", "grass_block 0.1 16 1200",
                "gravel 0.15 16 1000", "sand 0.1 16 1500", "red_sand 0.15 16 1000", "clay 0.5 4 400",
                "sandstone 0.2 8 800", "red_sandstone 0.25 8 600", "netherrack 0.06 32 3500", "basalt 0.15 16 1000",
                "blackstone 0.2 16 800", "end_stone 0.2 16 1200", "obsidian 4 1 64", "crying_obsidian 6 1 32",
                "glowstone 1.5 2 120", "soul_sand 0.3 8 600", "soul_soil 0.3 8 600", "magma_block 0.5 4 400",
                "nether_bricks 0.5 8 400", "ice 0.2 8 800", "packed_ice 0.5 4 400", "blue_ice 1.5 2 120",
                "snow_block 0.2 8 800", "snow 0.1 16 800",
                "coal_ore 1.5 2 180", "deepslate_coal_ore 2.5 2 100", "iron_ore 3 2 100", "deepslate_iron_ore 3.2 2 90",
                "copper_ore 1.5 2 180", "deepslate_copper_ore 2 2 140", "gold_ore 5 1 60", "deepslate_gold_ore 5 1 60",
                "nether_gold_ore 2 2 140", "redstone_ore 3 2 100", "deepslate_redstone_ore 3 2 100",
                "lapis_ore 6 1 48", "deepslate_lapis_ore 6 1 48", "diamond_ore 14 1 22", "deepslate_diamond_ore 14 1 22",
                "emerald_ore 20 1 14", "deepslate_emerald_ore 25 1 10", "nether_quartz_ore 1.8 2 160",
                "ancient_debris 60 1 5",
                "gilded_blackstone 5 1 40", "amethyst_cluster 3 1 80", "amethyst_block 1 4 200",
                // wood & plants
                "oak_log 0.4 8 600", "spruce_log 0.4 8 600", "birch_log 0.4 8 600", "jungle_log 0.5 8 500",
                "acacia_log 0.5 8 500", "dark_oak_log 0.5 8 500", "mangrove_log 0.6 8 400", "cherry_log 0.6 8 400",
                "crimson_stem 0.6 8 400", "warped_stem 0.6 8 400", "oak_leaves 0.1 16 800", "bamboo 0.15 16 800",
                "sugar_cane 0.3 8 400", "cactus 0.4 8 300", "pumpkin 0.8 4 300", "melon 0.8 4 300",
                "brown_mushroom_block 0.5 4 300", "red_mushroom_block 0.5 4 300", "cobweb 2 2 60",
                // deep / exotic
                "spawner 60 1 4", "sculk 0.6 8 400", "sculk_sensor 6 1 40", "sculk_shrieker 12 1 20",
                "sculk_catalyst 15 1 16", "moss_block 0.3 8 600", "sea_lantern 2 2 100", "prismarine 1 4 250",
                "prismarine_bricks 1.2 4 200", "wet_sponge 15 1 16", "bookshelf 2 2 80", "terracotta 0.3 16 800",
                "mycelium 0.5 8 400", "podzol 0.4 8 400", "bone_block 1 4 200", "nether_wart_block 0.4 8 400",
                "warped_wart_block 0.4 8 400", "shroomlight 1.5 2 120", "chorus_plant 0.5 8 400",
                "chorus_flower 3 1 40", "purpur_block 0.5 8 400", "end_stone_bricks 0.5 8 400",
                "mossy_cobblestone 1 4 200", "glass 0.3 8 400", "dead_bush 0.5 4 100", "vine 0.3 8 400",
                "lily_pad 0.8 4 150", "mangrove_roots 0.4 8 400", "mud 0.15 16 1000", "glow_lichen 0.5 4 250",
                "hanging_roots 0.4 4 200", "azalea 1 2 100", "big_dripleaf 1 2 100", "spore_blossom 5 1 16",
                "tube_coral_block 0.8 4 200", "brain_coral_block 0.8 4 200", "bubble_coral_block 0.8 4 200",
                "fire_coral_block 0.8 4 200", "horn_coral_block 0.8 4 200",
                "kelp_plant 0.15 16 600", "seagrass 0.15 16 600",
                // nether
                "nether_sprouts 0.2 8 400", "crimson_nylium 0.3 8 500", "warped_nylium 0.3 8 500",
                // raw blocks, bricks and soils
                "raw_iron_block 12 1 20", "raw_copper_block 8 1 30", "cobbled_deepslate 0.2 16 1000",
                "stone_bricks 0.3 8 600", "mossy_stone_bricks 1 4 200", "deepslate_bricks 0.5 8 400",
                "smooth_basalt 0.4 8 400", "rooted_dirt 0.4 8 300", "coarse_dirt 0.2 8 600",
                // flora
                "sweet_berry_bush 0.5 4 150", "fern 0.2 8 300", "poppy 0.3 4 200", "dandelion 0.3 4 200",
                // natural structure blocks
                "bee_nest 20 1 6", "infested_stone 3 1 40");
        // HARVEST -- crops, with an item icon where the block differs from the drop.
        add(seen, TaskType.HARVEST,
                "wheat 0.5 8 500 wheat", "carrots 0.5 8 500 carrot", "potatoes 0.5 8 500 potato",
                "beetroots 0.6 8 400 beetroot", "nether_wart 0.8 4 300", "cocoa 1 4 200");
        // PLANT
        add(seen, TaskType.PLANT,
                "wheat 0.3 8 600", "carrots 0.3 8 600", "potatoes 0.3 8 600", "beetroots 0.3 8 600",
                "nether_wart 0.5 4 400", "cocoa 0.6 4 300",
                "sugar_cane 0.3 8 400", "cactus 0.4 4 300", "bamboo_sapling 0.2 8 400 bamboo",
                "kelp 0.2 8 500", "sweet_berry_bush 0.4 4 300",
                "melon_stem 0.5 4 250", "pumpkin_stem 0.5 4 250",
                "oak_sapling 0.5 4 300", "spruce_sapling 0.5 4 300", "birch_sapling 0.5 4 300",
                "jungle_sapling 0.6 4 250", "acacia_sapling 0.6 4 250", "dark_oak_sapling 0.6 4 250",
                "cherry_sapling 0.8 2 200", "mangrove_propagule 0.8 2 200",
                "poppy 0.3 4 300", "dandelion 0.3 4 300", "cornflower 0.4 4 250", "blue_orchid 0.5 4 200",
                "allium 0.5 4 200", "oxeye_daisy 0.4 4 250", "azure_bluet 0.4 4 250", "lily_of_the_valley 0.5 4 200",
                "red_tulip 0.4 4 250", "sunflower 0.6 4 200", "rose_bush 0.6 4 200", "peony 0.6 4 200",
                "lilac 0.6 4 200", "brown_mushroom 0.5 4 250", "red_mushroom 0.5 4 250",
                "crimson_fungus 0.8 2 200", "warped_fungus 0.8 2 200", "sea_pickle 1 2 150",
                "lily_pad 0.6 4 200", "torchflower_crop 5 1 30", "pitcher_crop 5 1 30",
                "chorus_flower 3 1 40", "azalea 1 2 150", "cave_vines 0.5 4 250", "twisting_vines 0.4 4 300",
                "weeping_vines 0.4 4 300", "moss_carpet 0.2 8 500", "vine 0.3 8 400", "big_dripleaf 1 2 150",
                "small_dripleaf 1.5 2 100", "flowering_azalea 1.5 2 100", "wither_rose 8 1 30");
        // PLACE -- building & decorating.
        add(seen, TaskType.PLACE,
                "torch 0.1 16 800", "cobblestone 0.08 16 1500", "stone_bricks 0.15 16 1000",
                "oak_planks 0.1 16 1200", "spruce_planks 0.1 16 1200", "birch_planks 0.1 16 1200",
                "dark_oak_planks 0.12 16 1000", "jungle_planks 0.12 16 1000", "acacia_planks 0.12 16 1000",
                "cherry_planks 0.14 16 900", "mangrove_planks 0.14 16 900", "bamboo_planks 0.12 16 1000",
                "crimson_planks 0.15 16 800", "warped_planks 0.15 16 800",
                "glass 0.2 8 800", "bricks 0.4 8 500", "ladder 0.15 8 800", "rail 0.4 8 500",
                "powered_rail 2 2 120", "lantern 1 2 200", "campfire 1.5 1 100", "chest 1 2 150",
                "furnace 1 1 150", "crafting_table 0.8 1 100", "bookshelf 1.5 2 150", "white_wool 0.4 8 500",
                "scaffolding 0.2 16 800", "oak_fence 0.2 8 800", "cobblestone_wall 0.15 8 1000",
                "oak_stairs 0.15 8 1000", "oak_slab 0.1 16 1200", "stone_brick_stairs 0.2 8 800",
                "glass_pane 0.1 16 1000", "iron_bars 0.5 8 400", "hay_block 1.2 2 200",
                "redstone_torch 0.6 4 300", "redstone_wire 0.4 8 500", "repeater 1.5 2 120",
                "piston 3 1 60", "observer 3 1 60", "hopper 8 1 30", "tnt 3 1 60", "note_block 1 2 150",
                "jack_o_lantern 1 2 200", "sea_lantern 2 2 120", "glowstone 1.5 2 150",
                "white_concrete 0.25 16 800", "gray_concrete 0.25 16 800", "black_concrete 0.25 16 800",
                "terracotta 0.25 16 800", "smooth_stone 0.2 16 800", "polished_andesite 0.15 16 1000",
                "polished_diorite 0.15 16 1000", "polished_granite 0.15 16 1000", "deepslate_bricks 0.2 16 800",
                "deepslate_tiles 0.2 16 800", "polished_deepslate 0.2 16 800", "nether_bricks 0.3 8 600",
                "quartz_block 1 4 250", "sandstone 0.15 16 1000", "mud_bricks 0.2 16 800",
                "copper_block 3 1 80", "cut_copper 1 4 250", "flower_pot 0.8 2 150",
                "white_bed 2 1 20", "white_carpet 0.15 16 800", "anvil 20 1 6", "enchanting_table 40 1 3",
                "beacon 250 1 1", "ender_chest 30 1 4", "respawn_anchor 60 1 2", "lodestone 150 1 1",
                "brewing_stand 10 1 6", "cauldron 8 1 10", "composter 1 2 100", "barrel 1 2 150",
                "smoker 2 1 60", "blast_furnace 6 1 30", "lectern 4 1 40", "loom 1 1 80",
                "cartography_table 1.5 1 60", "fletching_table 1.5 1 60", "smithing_table 6 1 20",
                "stonecutter 4 1 30", "grindstone 2 1 50", "lightning_rod 3 1 60", "target 2 1 80",
                "daylight_detector 4 1 40", "dispenser 3 1 60", "dropper 2 1 80",
                // fences, walls, doors & the rest of the commons
                "lever 0.3 4 400", "stone_button 0.2 8 500", "oak_door 0.4 4 300", "oak_trapdoor 0.4 4 300",
                "iron_door 6 1 30", "oak_sign 0.3 4 400", "soul_torch 0.3 8 500", "soul_lantern 1.2 2 200",
                "candle 1.5 2 120", "chain 1 4 200", "end_rod 2 2 100", "slime_block 8 1 30",
                "honey_block 6 1 30", "stone 0.1 16 1200", "cobbled_deepslate 0.1 16 1200", "dirt 0.06 16 1500",
                "sand 0.08 16 1200", "gravel 0.1 16 1000", "oak_log 0.25 8 800", "stripped_oak_log 0.3 8 600",
                "oak_fence_gate 0.5 4 300", "stone_pressure_plate 0.4 4 300", "tripwire_hook 3 1 60",
                "comparator 3 1 60", "sticky_piston 5 1 40", "redstone_lamp 3 1 80", "redstone_block 8 1 30",
                "iron_block 30 1 8", "gold_block 40 1 6", "diamond_block 90 1 3", "emerald_block 70 1 4",
                "lapis_block 12 1 20", "coal_block 8 1 30", "bone_block 1 4 250", "prismarine_bricks 1.5 4 200",
                "dark_prismarine 2 2 150", "purpur_block 0.6 8 500", "end_stone_bricks 0.4 8 600",
                "blackstone 0.2 16 800", "polished_blackstone_bricks 0.3 8 600", "smooth_quartz 1.2 4 200",
                "red_nether_bricks 1 4 250", "mossy_cobblestone 0.8 4 300", "packed_mud 0.3 8 600",
                "bamboo_mosaic 0.2 16 800", "chiseled_bookshelf 2 1 80", "decorated_pot 4 1 30",
                "white_banner 3 1 40", "white_stained_glass 0.3 8 600", "tinted_glass 3 1 80",
                "white_glazed_terracotta 1 4 250", "shulker_box 60 1 3", "jukebox 20 1 6", "bell 20 1 6",
                "conduit 250 1 1", "dragon_egg 300 1 1");
        // CRAFT -- food, tools, armor and blocks.
        add(seen, TaskType.CRAFT,
                "bread 1 2 250", "cake 6 1 30", "cookie 0.3 8 600", "pumpkin_pie 2 1 120", "golden_apple 30 1 10",
                "golden_carrot 4 1 60", "mushroom_stew 2 1 100", "rabbit_stew 6 1 40", "beetroot_soup 3 1 80",
                "torch 0.1 16 1500", "ladder 0.2 8 800", "chest 1.2 1 200", "barrel 1.2 1 200", "furnace 1 1 200",
                "crafting_table 0.6 1 200", "bookshelf 3 1 80", "book 1.5 1 150", "paper 0.3 8 600",
                "bow 3 1 60", "arrow 0.3 8 800", "crossbow 12 1 20", "shield 10 1 20", "fishing_rod 3 1 60",
                "flint_and_steel 10 1 20", "shears 20 1 12", "bucket 28 1 10", "compass 40 1 6", "clock 45 1 6",
                "spyglass 15 1 16", "lead 4 2 60",
                "iron_pickaxe 30 1 9", "iron_axe 30 1 9", "iron_shovel 12 1 20", "iron_hoe 20 1 12",
                "iron_sword 20 1 12", "iron_helmet 50 1 6", "iron_chestplate 80 1 3", "iron_leggings 70 1 4",
                "iron_boots 40 1 7",
                "diamond_pickaxe 70 1 4", "diamond_sword 50 1 6", "diamond_axe 70 1 4", "diamond_shovel 25 1 10",
                "diamond_hoe 50 1 6", "diamond_helmet 110 1 2", "diamond_chestplate 180 1 1",
                "diamond_leggings 160 1 1", "diamond_boots 90 1 3",
                "golden_pickaxe 30 1 9", "golden_sword 22 1 12", "golden_axe 30 1 9",
                "golden_helmet 50 1 6", "golden_chestplate 80 1 3", "golden_leggings 70 1 4", "golden_boots 40 1 7",
                "stone_pickaxe 1 1 100", "stone_axe 1 1 100", "stone_sword 1 1 100",
                "stone_shovel 0.6 1 150", "stone_hoe 0.8 1 120",
                "wooden_pickaxe 0.6 1 150", "wooden_sword 0.5 1 150", "wooden_axe 0.6 1 150",
                "leather_helmet 10 1 20", "leather_chestplate 16 1 12", "leather_leggings 14 1 14", "leather_boots 8 1 24",
                // redstone, transport and workstations
                "piston 12 1 24", "sticky_piston 18 1 16", "observer 10 1 30", "hopper 50 1 6", "dropper 6 1 40",
                "dispenser 10 1 30", "repeater 6 1 40", "comparator 10 1 30", "redstone_lamp 10 1 30",
                "tnt 15 1 20", "rail 0.5 16 600", "powered_rail 5 6 60", "detector_rail 4 6 60", "activator_rail 4 6 60",
                "minecart 45 1 6", "chest_minecart 48 1 6", "hopper_minecart 100 1 3", "tnt_minecart 60 1 4",
                "furnace_minecart 48 1 6", "oak_boat 2 1 100", "oak_chest_boat 4 1 60",
                "anvil 150 1 2", "enchanting_table 150 1 2", "beacon 300 1 1", "ender_chest 100 1 3",
                "ender_eye 12 1 24", "brewing_stand 14 1 20", "cauldron 60 1 5", "blast_furnace 50 1 6",
                "smoker 3 1 80", "campfire 2 1 120", "lantern 2 1 120", "soul_lantern 3 1 100", "jukebox 25 1 12",
                "note_block 4 1 60", "lectern 8 1 30", "loom 2 1 100", "cartography_table 3 1 80",
                "fletching_table 3 1 80", "smithing_table 25 1 12", "grindstone 4 1 60", "stonecutter 12 1 24",
                "composter 1.5 1 150", "armor_stand 2 1 100", "item_frame 3 1 80", "painting 2 1 100",
                "white_bed 3 1 60", "flower_pot 1 1 200", "glass_bottle 0.5 3 400", "glass_pane 0.1 16 1500",
                "iron_bars 1 16 250", "iron_door 15 3 18", "iron_trapdoor 30 1 9", "lightning_rod 8 1 30",
                "candle 3 1 80", "firework_rocket 1 3 250", "fire_charge 2 3 120", "lodestone 250 1 1",
                "respawn_anchor 80 1 3", "conduit 300 1 1", "end_crystal 60 1 5", "shulker_box 120 1 2",
                "netherite_ingot 250 1 1",
                // more survival crafts
                "scaffolding 0.3 6 800", "stone_bricks 0.15 16 1500", "bricks 1 2 250",
                "polished_deepslate 0.2 16 1000", "sea_lantern 6 1 40", "glowstone 2 1 120", "sugar 0.4 4 500",
                "fermented_spider_eye 5 1 50", "glistering_melon_slice 4 1 60", "blaze_powder 2 2 120",
                "magma_cream 5 1 50", "turtle_helmet 60 1 4", "daylight_detector 8 1 30", "target 4 1 60",
                "lever 0.4 2 400", "tripwire_hook 3 2 80", "chiseled_bookshelf 2 1 120", "map 6 1 40",
                "writable_book 4 1 60", "carrot_on_a_stick 4 1 60", "warped_fungus_on_a_stick 6 1 40",
                "recovery_compass 200 1 1", "brush 4 1 60", "soul_torch 0.3 8 800",
                "soul_campfire 3 1 80", "chain 6 1 40", "white_wool 1 2 250", "white_carpet 0.3 6 600",
                // wood and decorative blocks
                "oak_planks 0.05 16 3000", "stick 0.03 16 4000",
                "oak_stairs 0.2 8 1000", "oak_slab 0.1 12 1500", "oak_fence 0.4 6 500", "oak_fence_gate 0.8 2 300",
                "oak_door 0.5 3 400", "oak_trapdoor 0.5 2 400", "oak_sign 0.5 3 400", "oak_hanging_sign 1.5 6 150",
                "oak_pressure_plate 0.4 2 500", "oak_button 0.1 4 1000", "bowl 0.3 4 600",
                "cobblestone_wall 0.15 12 1200", "stone_brick_wall 0.2 12 1000", "smooth_stone_slab 0.3 12 800",
                "polished_andesite 0.15 16 1500", "polished_granite 0.15 16 1500", "polished_diorite 0.15 16 1500",
                "chiseled_stone_bricks 0.5 4 400", "mossy_stone_bricks 1 2 250", "mossy_cobblestone 1 2 250",
                "sandstone 0.4 4 600", "cut_sandstone 0.3 8 800", "red_sandstone 0.5 4 500", "quartz_pillar 2 2 120",
                "quartz_bricks 1.5 4 150", "purpur_pillar 1 2 250", "end_stone_bricks 0.4 8 600", "end_rod 3 4 80",
                "prismarine_bricks 3 1 80", "dark_prismarine 4 1 60", "nether_brick_fence 1 6 250",
                "red_nether_bricks 2 1 120", "polished_blackstone 0.2 16 1000", "polished_basalt 0.2 16 1000",
                "deepslate_bricks 0.2 16 1000", "deepslate_tiles 0.25 16 800", "mud_bricks 0.3 8 800",
                "packed_mud 0.5 4 500", "bamboo_mosaic 0.3 8 800", "tinted_glass 6 2 40",
                "white_stained_glass 0.3 8 800", "white_concrete_powder 0.4 8 600", "white_terracotta 0.4 8 600",
                "white_banner 4 1 60", "white_candle 4 1 60", "white_dye 0.4 2 500", "red_dye 0.4 2 500",
                "yellow_dye 0.4 2 500", "blue_dye 0.5 2 400", "black_dye 0.5 2 400", "green_carpet 0.4 6 500",
                "black_bed 4 1 40", "red_bed 4 1 40",
                // misc; entries repeated from above are dropped by key
                "jack_o_lantern 1.2 1 200", "pumpkin_seeds 0.2 8 800", "honeycomb_block 8 1 30", "beehive 10 1 24",
                "golden_helmet 50 1 6", "chest 1.2 1 200", "trapped_chest 5 1 50", "hopper 50 1 6",
                "spectral_arrow 1.5 2 200", "leather_horse_armor 20 1 12", "stone_button 0.2 2 600",
                "stone_pressure_plate 0.5 2 400", "heavy_weighted_pressure_plate 20 1 12",
                "light_weighted_pressure_plate 22 1 12", "redstone_torch 1 2 250", "nether_bricks 0.6 2 400",
                "cut_copper 1 4 250", "waxed_copper_block 8 1 30", "snow_block 0.3 4 800", "clay 0.6 4 400",
                "packed_ice 3 1 80", "blue_ice 25 1 10", "moss_carpet 0.2 6 800",
                "decorated_pot 5 1 40", "flower_banner_pattern 8 1 24");
        // SMELT
        add(seen, TaskType.SMELT,
                "iron_ingot 2 2 150", "gold_ingot 3 2 100", "copper_ingot 0.8 4 350", "glass 0.25 8 1200",
                "stone 0.2 8 1500", "smooth_stone 0.3 8 1000", "brick 0.4 4 700", "nether_brick 0.25 8 1000",
                "charcoal 0.5 4 600", "cooked_beef 0.8 4 350", "cooked_porkchop 0.8 4 350",
                "cooked_chicken 0.8 4 350", "cooked_mutton 0.8 4 350", "cooked_rabbit 1 2 250",
                "cooked_cod 0.8 4 350", "cooked_salmon 0.8 4 350", "baked_potato 0.5 4 600",
                "dried_kelp 0.2 8 1500", "terracotta 0.5 4 600", "cracked_stone_bricks 0.4 4 700",
                "green_dye 0.6 4 400", "lime_dye 1 2 250", "popped_chorus_fruit 1.5 2 200",
                "sponge 12 1 20", "netherite_scrap 60 1 5",
                "quartz 1.5 2 200", "smooth_sandstone 0.3 8 1000", "smooth_red_sandstone 0.4 8 800",
                "smooth_quartz 1 2 250", "deepslate 0.3 8 1000", "cracked_nether_bricks 0.5 4 500",
                "cracked_deepslate_bricks 0.5 4 500", "cracked_deepslate_tiles 0.5 4 500",
                "cracked_polished_blackstone_bricks 0.5 4 500", "white_glazed_terracotta 1 2 250",
                "blue_glazed_terracotta 1 2 250", "red_glazed_terracotta 1 2 250",
                "black_glazed_terracotta 1 2 250", "smooth_basalt 0.4 4 700", "diamond 14 1 20",
                "emerald 20 1 12", "lapis_lazuli 2 2 150", "redstone 1 4 300", "coal 1.5 2 200",
                "iron_nugget 1 2 250", "gold_nugget 1 2 250");
        // BREW -- base, plain, long and strong potions.
        add(seen, TaskType.BREW,
                "awkward 2 3 90", "mundane 2 3 60", "thick 2 3 60", "swiftness 6 1 45", "strength 7 1 40",
                "healing 7 1 40", "regeneration 10 1 30", "fire_resistance 7 1 40", "night_vision 7 1 40",
                "invisibility 10 1 30", "water_breathing 9 1 30", "leaping 8 1 36",
                "slow_falling 12 1 24", "poison 6 1 45", "weakness 5 1 54",
                "slowness 8 1 36", "harming 10 1 30",
                "turtle_master 25 1 12",
                "long_swiftness 8 1 36", "strong_swiftness 8 1 36",
                "long_strength 9 1 30", "strong_strength 9 1 30",
                "strong_healing 9 1 30", "long_regeneration 12 1 24", "strong_regeneration 12 1 24",
                "long_fire_resistance 9 1 30", "long_night_vision 9 1 30", "long_invisibility 12 1 24",
                "long_water_breathing 11 1 27", "long_leaping 10 1 30", "strong_leaping 10 1 30",
                "long_slow_falling 14 1 21",
                "long_poison 8 1 36", "strong_poison 8 1 36", "long_weakness 7 1 42",
                "long_slowness 10 1 30", "strong_slowness 12 1 24", "strong_harming 12 1 24",
                "long_turtle_master 28 1 9", "strong_turtle_master 28 1 9");
        // FISH
        add(seen, TaskType.FISH,
                "cod 3 1 80", "salmon 4 1 60", "pufferfish 10 1 20", "tropical_fish 15 1 12");
        // BREED
        add(seen, TaskType.BREED,
                "cow 3 1 80", "pig 3 1 80", "sheep 3 1 80", "chicken 3 1 80", "rabbit 4 1 60",
                "horse 12 1 16", "wolf 8 1 24", "cat 8 1 24", "fox 10 1 20", "bee 6 1 30",
                "turtle 12 1 16", "panda 15 1 10", "goat 6 1 30", "llama 8 1 24", "axolotl 12 1 16",
                "frog 8 1 24", "hoglin 12 1 16", "strider 10 1 20", "mooshroom 8 1 24",
                "camel 15 1 10", "sniffer 60 1 4",
                "donkey 12 1 16", "ocelot 14 1 12");
        // TAME
        add(seen, TaskType.TAME,
                "wolf 10 1 20", "cat 12 1 16", "horse 10 1 20", "parrot 18 1 10", "llama 10 1 16",
                "donkey 10 1 16", "camel 14 1 10");
        // EAT
        add(seen, TaskType.EAT,
                "apple 0.8 2 120", "bread 0.8 2 150", "cooked_beef 1 2 150", "cooked_porkchop 1 2 150",
                "cooked_chicken 1 2 150", "cooked_mutton 1 2 150", "cooked_rabbit 1.5 1 100",
                "cooked_cod 1 2 150", "cooked_salmon 1 2 150", "baked_potato 0.8 2 150", "carrot 0.5 2 200",
                "golden_carrot 4 1 60", "golden_apple 25 1 8", "enchanted_golden_apple 250 1 1",
                "melon_slice 0.3 4 300", "sweet_berries 0.3 4 300", "glow_berries 0.5 4 250",
                "cookie 0.4 4 300", "pumpkin_pie 2 1 100", "mushroom_stew 2.5 1 80", "rabbit_stew 6 1 40",
                "beetroot_soup 3 1 60", "suspicious_stew 5 1 40", "dried_kelp 0.3 4 300", "honey_bottle 4 1 50",
                "chorus_fruit 3 1 80", "rotten_flesh 1 1 120", "spider_eye 3 1 30", "poisonous_potato 4 1 20",
                "pufferfish 10 1 10",
                "beetroot 0.5 2 200", "potato 0.5 2 200", "tropical_fish 5 1 30", "cod 0.8 2 120",
                "salmon 0.8 2 120", "milk_bucket 3 1 40", "beef 0.8 2 120", "porkchop 0.8 2 120",
                "chicken 1.5 1 60", "mutton 0.8 2 120", "rabbit 1 2 100");
        // USE
        add(seen, TaskType.USE,
                "ender_pearl 6 1 48", "snowball 0.2 8 600", "egg 0.6 4 200", "bone_meal 0.3 8 600",
                "firework_rocket 0.8 4 300", "flint_and_steel 1 2 150", "ender_eye 12 1 20",
                "experience_bottle 5 1 50", "fishing_rod 0.4 8 500", "bow 0.3 8 800", "crossbow 0.5 8 500",
                "trident 2 2 120", "stone_hoe 0.3 8 500", "iron_hoe 0.3 8 600", "shears 0.8 2 250",
                "name_tag 15 1 12", "bucket 0.5 4 300", "water_bucket 0.5 4 300", "lava_bucket 1 2 200",
                "brush 3 1 60", "goat_horn 1 2 100", "honeycomb 2 1 100", "glow_ink_sac 3 1 60",
                "white_dye 0.5 2 250", "map 3 1 40", "splash_potion 5 1 50", "lingering_potion 12 1 20",
                "iron_shovel 0.2 8 800", "iron_axe 0.3 8 500", "saddle 6 1 20", "wheat_seeds 0.3 4 400",
                "carrot 0.4 4 400", "golden_carrot 4 1 50", "spyglass 0.5 4 200", "writable_book 3 1 30",
                "armor_stand 2 1 60", "oak_boat 1.5 1 80",
                "minecart 2 1 60", "end_crystal 40 1 6", "glass_bottle 0.5 4 300", "ink_sac 1 2 150",
                "torch 0.1 16 1000");
        // BURN
        add(seen, TaskType.BURN,
                "rotten_flesh 0.3 8 400", "cobblestone 0.08 16 1500", "dirt 0.08 16 1500",
                "poisonous_potato 1.5 1 80", "wooden_sword 1.5 1 80", "leather_boots 6 1 20",
                "golden_sword 15 1 8", "diamond 30 1 6", "iron_ingot 12 1 12",
                "bone 0.8 4 250", "gunpowder 2 2 120", "string 0.8 4 250", "spider_eye 1.2 2 200",
                "cactus 0.5 4 400", "stick 0.1 16 1200", "paper 0.4 8 500", "book 2 1 100",
                "oak_sapling 0.5 4 400", "feather 0.6 4 300", "egg 0.6 4 300", "wheat 0.6 4 300",
                "emerald 22 1 8", "gold_ingot 14 1 12", "tnt 6 1 30", "ender_pearl 10 1 20",
                "arrow 0.3 8 600", "netherrack 0.05 32 3000", "gravel 0.1 16 1200",
                "wheat_seeds 0.2 16 800", "bamboo 0.15 16 1000", "kelp 0.2 8 800",
                "pufferfish 6 1 20", "slime_ball 2 2 120", "lapis_lazuli 4 1 60", "redstone 3 1 80",
                "coal 3 1 80", "golden_apple 40 1 4", "bread 1.2 2 200");
        // COLLECT
        add(seen, TaskType.COLLECT,
                "rotten_flesh 0.6 4 350", "bone 0.8 4 300", "string 0.8 4 300", "gunpowder 1.8 2 150",
                "spider_eye 1.5 2 150", "ender_pearl 6 1 50", "blaze_rod 5 1 60", "slime_ball 1.5 2 180",
                "leather 1.2 2 200", "feather 0.6 4 350", "egg 0.8 4 300", "white_wool 0.6 4 400",
                "beef 0.6 4 400", "porkchop 0.6 4 400", "chicken 0.6 4 400", "mutton 0.6 4 400",
                "rabbit_hide 1.5 2 120", "rabbit_foot 12 1 12", "ink_sac 1 2 200", "glow_ink_sac 2.5 1 100",
                "phantom_membrane 5 1 50", "ghast_tear 14 1 20", "magma_cream 2.5 1 100",
                "prismarine_shard 2 2 120", "prismarine_crystals 2.5 2 100", "nautilus_shell 15 1 10",
                "shulker_shell 14 1 20", "wither_skeleton_skull 120 1 2",
                "totem_of_undying 60 1 5", "emerald 6 1 50", "arrow 0.4 8 500", "gold_nugget 0.4 8 600",
                "honeycomb 3 1 80", "apple 2.5 1 100", "wheat_seeds 0.15 8 1000", "flint 1 2 250",
                "coal 0.8 4 350", "raw_iron 2 2 150", "raw_gold 3.5 1 80", "raw_copper 0.7 4 400",
                "diamond 12 1 24", "redstone 0.5 8 500", "lapis_lazuli 0.8 4 350", "quartz 0.9 4 300",
                "amethyst_shard 1.2 4 250", "kelp 0.2 8 1000", "sugar_cane 0.3 8 800",
                "melon_slice 0.15 16 1500", "cocoa_beans 0.5 4 500", "nether_wart 0.5 4 500",
                "carrot 0.3 8 800", "potato 0.3 8 800", "wheat 0.5 4 500", "beetroot 0.5 4 500",
                "sweet_berries 0.25 8 1000", "glow_berries 0.5 4 500", "bamboo 0.15 16 1500",
                "cactus 0.4 4 600", "brown_mushroom 0.6 4 400", "red_mushroom 0.6 4 400",
                "scute 8 1 16", "snowball 0.1 16 2000", "clay_ball 0.3 8 800", "glowstone_dust 0.5 4 500",
                "chorus_fruit 0.8 4 300", "cod 1 2 250", "salmon 1 2 250", "pumpkin 0.8 4 300",
                "oak_sapling 0.6 4 400", "stick 0.2 8 800",
                "nether_star 300 1 1", "dragon_breath 12 1 20", "blaze_powder 3 1 80",
                "gold_ingot 4 1 60", "iron_nugget 0.4 8 600", "crossbow 8 1 20",
                "tropical_fish 5 1 40", "pufferfish 5 1 40", "rabbit 1.2 2 200", "goat_horn 20 1 6",
                "turtle_egg 10 1 12", "honey_bottle 4 1 60", "cobweb 3 1 60", "sea_pickle 2 1 100",
                "seagrass 0.3 8 600", "pointed_dripstone 0.5 4 400", "moss_block 0.3 8 600",
                "obsidian 4 1 64", "ice 0.3 8 600", "sponge 20 1 10", "echo_shard 40 1 6",
                "disc_fragment_5 25 1 9", "enchanted_book 30 1 8", "name_tag 20 1 10",
                "saddle 20 1 10", "trident 150 1 1", "heart_of_the_sea 150 1 1",
                "elytra 300 1 1", "dragon_egg 300 1 1");
        // STAT -- vanilla custom statistics, each with an icon item and a skill.
        stat(seen,
                // travel distances, counted in cm
                "walk_one_cm 0.012 200 22000 100 leather_boots ADVENTURE",
                "sprint_one_cm 0.012 200 22000 100 sugar ADVENTURE",
                "swim_one_cm 0.06 50 4500 100 cod ADVENTURE",
                "aviate_one_cm 0.01 500 30000 100 elytra ADVENTURE",
                "boat_one_cm 0.015 200 18000 100 oak_boat ADVENTURE",
                "horse_one_cm 0.012 200 22000 100 saddle ADVENTURE",
                "minecart_one_cm 0.012 200 22000 100 minecart ADVENTURE",
                "pig_one_cm 0.08 50 3000 100 carrot_on_a_stick ADVENTURE",
                "strider_one_cm 0.1 50 2500 100 warped_fungus_on_a_stick ADVENTURE",
                "climb_one_cm 0.1 20 2500 100 ladder ADVENTURE",
                "crouch_one_cm 0.05 50 1500 100 chainmail_boots ADVENTURE",
                "walk_under_water_one_cm 0.08 30 3000 100 turtle_helmet ADVENTURE",
                "walk_on_water_one_cm 0.08 30 3000 100 lily_pad ADVENTURE",
                "fall_one_cm 0.08 20 2500 100 feather ADVENTURE",
                "jump 0.03 50 6000 1 rabbit_foot ADVENTURE",
                // combat
                "mob_kills 2 3 140 1 diamond_sword COMBAT",
                "damage_dealt 0.15 40 1800 10 netherite_sword COMBAT",
                "damage_blocked_by_shield 0.4 10 600 10 shield COMBAT",
                "damage_taken 0.25 20 900 10 iron_chestplate COMBAT",
                "target_hit 1 4 150 1 target COMBAT",
                "raid_win 280 1 1 1 white_banner COMBAT",
                // husbandry / commerce / leisure
                "animals_bred 3 2 90 1 wheat FARMING",
                "fish_caught 2.5 2 110 1 fishing_rod ADVENTURE",
                "traded_with_villager 3 2 90 1 emerald COMMERCE",
                "talked_to_villager 0.5 4 40 1 villager_spawn_egg COMMERCE",
                "enchant_item 12 1 24 1 enchanting_table ARCANA",
                "sleep_in_bed 12 1 6 1 red_bed ADVENTURE",
                "play_noteblock 0.15 8 120 1 note_block BUILDING",
                "tune_noteblock 0.15 8 120 1 note_block BUILDING",
                "bell_ring 0.5 4 40 1 bell ADVENTURE",
                // block interactions
                "eat_cake_slice 1.5 2 60 1 cake FARMING",
                "fill_cauldron 1 2 24 1 cauldron ARCANA",
                "use_cauldron 1 2 24 1 cauldron ARCANA",
                "clean_armor 3 1 8 1 leather_chestplate CRAFTING",
                "clean_banner 3 1 8 1 white_banner CRAFTING",
                "clean_shulker_box 8 1 3 1 shulker_box CRAFTING",
                "pot_flower 1 2 24 1 flower_pot BUILDING",
                // containers and workstations
                "open_chest 0.15 8 150 1 chest ADVENTURE",
                "open_barrel 0.2 8 100 1 barrel ADVENTURE",
                "open_enderchest 0.5 4 40 1 ender_chest ADVENTURE",
                "open_shulker_box 0.5 4 40 1 shulker_box ADVENTURE",
                "interact_with_anvil 3 1 8 1 anvil CRAFTING",
                "interact_with_grindstone 2 1 12 1 grindstone CRAFTING",
                "interact_with_smithing_table 3 1 8 1 smithing_table CRAFTING",
                "interact_with_loom 1.5 1 16 1 loom CRAFTING",
                "interact_with_stonecutter 1 2 24 1 stonecutter CRAFTING",
                "interact_with_cartography_table 2 1 12 1 cartography_table CRAFTING",
                "interact_with_campfire 1 2 24 1 campfire FARMING",
                "interact_with_lectern 1 2 24 1 lectern ARCANA",
                "interact_with_brewingstand 0.8 2 30 1 brewing_stand ARCANA",
                "interact_with_furnace 0.2 8 120 1 furnace CRAFTING",
                "interact_with_blast_furnace 0.4 4 60 1 blast_furnace CRAFTING",
                "interact_with_smoker 0.4 4 60 1 smoker CRAFTING",
                "play_record 5 1 5 1 jukebox ADVENTURE",
                "trigger_trapped_chest 0.5 4 40 1 trapped_chest BUILDING",
                "inspect_hopper 0.5 4 40 1 hopper BUILDING",
                "inspect_dispenser 0.5 4 40 1 dispenser BUILDING",
                "inspect_dropper 0.5 4 40 1 dropper BUILDING",
                "interact_with_beacon 3 1 8 1 beacon ARCANA",
                "drop 0.05 16 400 1 dropper ADVENTURE",
                "sneak_time 0.01 200 2400 20 leather_leggings ADVENTURE");
        // Runs after all literal lists, so a modded template whose key matches one already
        // accepted is dropped in favour of the hand-tuned entry.
        addModded(seen);
        // Logs the accepted count only. Templates skipped for a missing target have already been
        // logged one by one in put(), and duplicates are not counted or logged.
        Progressing.LOGGER.info("Task catalog built with {} task templates", size);
    }

    /** Tasks generated from the registries of other loaded mods. */
    private static void addModded(Set<String> seen) {
        // Scans every registered entity type and turns qualifying ones from non-"minecraft"
        // namespaces into KILL templates. The vanilla ones are handled by the literal KILL list.
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES) {
            // The registry key becomes the template target, so the template points at exactly the
            // id that exists() will later look up.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Skips entries with no key, which would otherwise give a template with a null target.
            // It also skips ids whose m_135827_() equals "minecraft", so only other mods' entries
            // produce generated templates.
            if (id == null || id.m_135827_().equals("minecraft")) {
                continue;
            }
            // hostile modded mobs become kill goals
            if (type.m_20674_() == MobCategory.MONSTER && type.m_20654_()) {
                // Only types whose m_20674_() is MobCategory.MONSTER and whose m_20654_() is true
                // get here. Every such mob receives the same fixed numbers however strong it is:
                // difficulty 3.0, base 1, countMax 80, scale 1, no icon and Skill.COMBAT.
                put(seen, new TaskTemplate(TaskType.KILL, id, null, Skill.COMBAT, 3.0, 1, 80, 1));
            }
        }
        // modded blocks tagged as ores become mine goals
        TagKey<Block> ores = BlockTags.create(new ResourceLocation("forge", "ores"));
        // Same pattern as the entity loop, applied to blocks. The forge:ores tag key is built once
        // above the loop and reused for every block.
        for (Block block : ForgeRegistries.BLOCKS) {
            // As with entities, the registry key is used as the target that exists() checks again
            // in put().
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            // The same null-key and "minecraft" namespace filter as the entity loop, so vanilla
            // ores come only from the MINE list above.
            if (id == null || id.m_135827_().equals("minecraft")) {
                continue;
            }
            // Only blocks that pass the m_204297_().m_203656_(ores) test against the forge:ores
            // tag key become templates. Other modded blocks are ignored.
            if (block.m_204297_().m_203656_(ores)) {
                // Every matched block gets the same values: difficulty 4.0, base 1, countMax 60,
                // scale 1, no icon and Skill.MINING.
                put(seen, new TaskTemplate(TaskType.MINE, id, null, Skill.MINING, 4.0, 1, 60, 1));
            }
        }
        // modded foods become eat goals
        for (Item item : ForgeRegistries.ITEMS) {
            // Same pattern again over items, looking for modded food.
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            // The same filter as the two loops above, so vanilla foods come only from the EAT
            // list.
            if (id == null || id.m_135827_().equals("minecraft")) {
                continue;
            }
            // An item becomes a template only when m_41472_() returns true.
            if (item.m_41472_()) {
                // Fixed values for every qualifying item: difficulty 1.0, base 1, countMax 100,
                // scale 1, no icon and Skill.ADVENTURE.
                put(seen, new TaskTemplate(TaskType.EAT, id, null, Skill.ADVENTURE, 1.0, 1, 100, 1));
            }
        }
    }

    /**
     * Parses each space-separated spec into a template of the given type and hands it to put().
     * Every template from one call gets the same skill, taken from the type's skill field, and the
     * same final constructor argument of 1.
     */
    private static void add(Set<String> seen, TaskType type, String... specs) {
        // Specs are handled in the order given, which is the order their templates land in the
        // type's list and the order that decides which of two specs with the same key is kept.
        for (String spec : specs) {
            // target diff base countMax [icon]
            String[] p = spec.split(" ");
            // The optional fifth token becomes the icon; a four-token spec passes null. For
            // example, "carrots 0.5 8 500 carrot" yields target minecraft:carrots with icon
            // minecraft:carrot, while "nether_wart 0.8 4 300" has no icon. Tokens beyond the fifth
            // are ignored.
            ResourceLocation icon = p.length > 4 ? new ResourceLocation(p[4]) : null;
            // A single-argument ResourceLocation takes the "minecraft" namespace, so every literal
            // spec targets a vanilla id. For "zombie 2.2 1 120", p[1] parses to 2.2 and p[2] and
            // p[3] to 1 and 120. A non-numeric token throws NumberFormatException, and a spec with
            // fewer than four tokens throws ArrayIndexOutOfBoundsException.
            put(seen, new TaskTemplate(type, new ResourceLocation(p[0]), icon, type.skill,
                    Double.parseDouble(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), 1));
        }
    }

    /**
     * Like add() but for STAT templates: each spec carries its own scale, its own icon and its own
     * skill name instead of taking them from the task type.
     */
    private static void stat(Set<String> seen, String... specs) {
        // A spec with fewer than seven tokens throws ArrayIndexOutOfBoundsException on the higher
        // indexes, and extra tokens are ignored.
        for (String spec : specs) {
            // stat diff base countMax scale icon SKILL
            String[] p = spec.split(" ");
            // Traced example: "walk_one_cm 0.012 200 22000 100 leather_boots ADVENTURE" gives
            // target minecraft:walk_one_cm, icon minecraft:leather_boots, skill ADVENTURE,
            // difficulty 0.012, base 200, countMax 22000 and scale 100. The icon is always present
            // here, unlike in add(). Skill.valueOf throws IllegalArgumentException if the last
            // token does not exactly match a Skill constant.
            put(seen, new TaskTemplate(TaskType.STAT, new ResourceLocation(p[0]), new ResourceLocation(p[5]),
                    Skill.valueOf(p[6]), Double.parseDouble(p[1]), Integer.parseInt(p[2]),
                    Integer.parseInt(p[3]), Integer.parseInt(p[4])));
        }
    }

    /**
     * The single entry point for storing templates. It accepts a template, drops a duplicate
     * silently, or logs a warning for a missing target.
     */
    private static void put(Set<String> seen, TaskTemplate template) {
        // Because && short-circuits, seen.add() runs only for templates whose target exists. A
        // template with a missing target therefore never claims its key, and a later template with
        // the same key and a registered target can still be accepted. When the target exists but
        // the key is already in the set, seen.add() returns false and nothing is stored.
        if (exists(template) && seen.add(template.key())) {
            // The list for a type is created on its first accepted template. Later templates of
            // that type are appended, which keeps spec order.
            BY_TYPE.computeIfAbsent(template.type(), t -> new ArrayList<>()).add(template);
            // Incremented only on this path, next to the list insertion, so rejected and duplicate
            // templates never change size().
            size++;
        } else if (!exists(template)) {
            // Reached only when the target is missing. A template whose target exists but whose
            // key was already seen fails both conditions and is dropped without any log entry,
            // which is how the repeated CRAFT entries vanish quietly.
            Progressing.LOGGER.warn("Skipping task with unknown target: {} {}", template.type(), template.target());
        }
    }

    /**
     * Decides whether a template's target is registered. The registry checked depends on the
     * target kind declared on the template's TaskType, not on anything stored in the template
     * itself.
     */
    private static boolean exists(TaskTemplate template) {
        // Holds the id to look up; for literal specs it is always in the "minecraft" namespace,
        // and for modded templates it is the registry key they came from.
        ResourceLocation id = template.target();
        // A switch expression over an enum with no default must name every constant, so adding a
        // new target kind makes this fail to compile until a matching case is added here.
        return switch (template.type().target) {
            // Entity targets are looked up by key in the Forge entity-type registry.
            case ENTITY -> ForgeRegistries.ENTITY_TYPES.containsKey(id);
            // Block targets are checked against the Forge block registry, so a block id that
            // exists only as an item is rejected.
            case BLOCK -> ForgeRegistries.BLOCKS.containsKey(id);
            // Item targets use the Forge item registry. An item that shares a name with a block
            // still needs its own item entry to pass.
            case ITEM -> ForgeRegistries.ITEMS.containsKey(id);
            // Potion targets such as "awkward" or "long_swiftness" from the BREW list are checked
            // against the Forge potion registry.
            case POTION -> ForgeRegistries.POTIONS.containsKey(id);
            // STAT is the only case that uses a BuiltInRegistries field instead of a Forge
            // registry. The id is passed to that field's m_7804_ method.
            case STAT -> BuiltInRegistries.f_256771_.m_7804_(id);
        };
    }
}
