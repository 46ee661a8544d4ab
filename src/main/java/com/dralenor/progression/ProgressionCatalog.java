/*
 * Builds a fixed, ordered table of quests when the class is first used, and exposes it as a
 * read-only list plus a lookup by id. The static block passes each quest through add, which
 * records the quest's position, appends it to the backing list and maps it by id. After the last
 * add, the list is wrapped as ALL. One pass over it then stores the largest row and the smallest
 * and largest column in TOP, MIN_COL and MAX_COL. The entries form one chain of trunk and
 * milestone quests, followed by side branches that each start from a trunk quest and end in a
 * FINAL or SHORTCUT entry. All catalog state is static and is written only while the class
 * initializes; callers read it through ALL, get, size and the three bounds.
 */
package com.dralenor.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, and Java runs field initializers and the static block once, in source
 * order, the first time any of these statics is touched. By the time a caller reads ALL or calls
 * get, the catalog is therefore complete, and the class-initialization guarantee makes the
 * finished map and list visible to any thread that uses the class afterwards.
 */
public final class ProgressionCatalog {
    /**
     * Read-only view over BUILD in insertion order, assigned once at the end of the static block.
     * Mutating calls such as add or set on it throw UnsupportedOperationException. Position i
     * holds the quest whose index field was set to i, so for the 187 entries below the positions
     * run from 0 to 186.
     */
    public static final List<Quest> ALL;
    /**
     * Maps each quest id to its quest for get. It is declared with an initializer above the static
     * block so that it already exists when add first runs. If it were moved below the block, the
     * first add would find it null and fail with a NullPointerException.
     */
    private static final Map<String, Quest> BY_ID = new HashMap<>();
    /**
     * Mutable list that add appends to. It stays private, and add is called only from the static
     * block, so once ALL wraps it nothing changes the order or size that the index values rely on.
     */
    private static final List<Quest> BUILD = new ArrayList<>();
    /**
     * Largest row found across every quest. The scan starts from 0, so the value is never below 0.
     */
    public static final int TOP;
    /**
     * Smallest column across every quest. The scan starts from 0, so this stays at or below 0 even
     * if no quest had a negative column.
     */
    public static final int MIN_COL;
    /**
     * Largest column across every quest, at least 0 for the same reason. MAX_COL - MIN_COL + 1 is
     * the number of columns spanned, for example 14 when the columns run from -6 to 7.
     */
    public static final int MAX_COL;

    /**
     * Blocks instantiation, since the class holds nothing but static state.
     */
    private ProgressionCatalog() {
    }

    /**
     * Registers one quest by stamping its position, appending it and mapping its id. Only the
     * static block calls this, and the order of those calls fixes every index. Inserting or
     * reordering an entry shifts the index of each quest after it, so new entries go at the end
     * wherever stored index values must stay stable.
     */
    private static void add(Quest quest) {
        // The size is read before the append, so the first quest gets 0 and the n-th gets n - 1.
        // With 187 entries, the last one, bosshunter_final, gets 186.
        quest.index = BUILD.size();
        BUILD.add(quest);
        // A repeated id replaces the earlier mapping. get would then return the later quest, while
        // both quests stayed in ALL with different indexes.
        BY_ID.put(quest.id, quest);
    }

    /**
     * Looks up a quest by its exact id string. HashMap.get returns null instead of throwing for an
     * unknown id, and likewise for a null id because every id here is a non-null literal. Callers
     * must therefore check the result.
     */
    public static Quest get(String id) {
        return BY_ID.get(id);
    }

    /**
     * Number of registered quests: 187 for the entries below. Valid index values run from 0 to
     * size() - 1.
     */
    public static int size() {
        return ALL.size();
    }

    static {
        // The 48 trunk and milestone quests come first, and then each side branch in turn. Every
        // prerequisite id named in this block belongs to an entry added above it, so walking ALL
        // from the start reaches each prerequisite before any quest that lists it. This root quest
        // has an empty prerequisite array. Its target begins with '#', which in Minecraft marks a
        // tag, so it matches a group of log items rather than one item id.
        add(new Quest("t_log", Quest.Kind.TRUNK, "", 0, 0, "minecraft:oak_log", Quest.Type.ITEM, "#minecraft:logs", 4, 25, 2, "", 0, new String[0], "", true));
        // Each trunk entry names the entry directly before it as its only prerequisite, and its
        // fifth argument equals its own index, from 0 to 47. t_table is also the prerequisite of
        // farmer_1. Ids are matched only as strings, so renaming a trunk id means updating every
        // entry that names it.
        add(new Quest("t_table", Quest.Kind.TRUNK, "", 0, 1, "minecraft:crafting_table", Quest.Type.ITEM, "minecraft:crafting_table", 1, 30, 2, "", 0, new String[]{"t_log"}, "", false));
        // Also the starting point of the food branch, through food_1.
        add(new Quest("t_wpick", Quest.Kind.TRUNK, "", 0, 2, "minecraft:wooden_pickaxe", Quest.Type.ITEM, "minecraft:wooden_pickaxe", 1, 40, 2, "", 0, new String[]{"t_table"}, "", false));
        // ADVANCEMENT entries give a namespaced advancement id as the target and use a count of 1.
        add(new Quest("t_stone", Quest.Kind.TRUNK, "", 0, 3, "minecraft:cobblestone", Quest.Type.ADVANCEMENT, "minecraft:story/mine_stone", 1, 45, 2, "", 0, new String[]{"t_wpick"}, "", true));
        // Starting point of the caver branch, through caver_1.
        add(new Quest("t_stools", Quest.Kind.TRUNK, "", 0, 4, "minecraft:stone_pickaxe", Quest.Type.ADVANCEMENT, "minecraft:story/upgrade_tools", 1, 55, 2, "", 0, new String[]{"t_stone"}, "", true));
        // Milestones use Type.NONE with an empty target and a count of 1, and sit after every five
        // or six trunk quests. Their tenth and eleventh arguments grow in fixed steps: 300 and 10
        // here, then 600 and 12, 900 and 14, and so on up to 2400 and 24 at m8. Ordinary trunk
        // entries carry 2 in the eleventh position.
        add(new Quest("m1", Quest.Kind.MILESTONE, "", 0, 5, "minecraft:red_bed", Quest.Type.NONE, "", 1, 300, 10, "", 0, new String[]{"t_stools"}, "", false));
        // First trunk quest after a milestone, so its prerequisite is m1 rather than a TRUNK
        // entry. It also starts the miner branch.
        add(new Quest("t_furnace", Quest.Kind.TRUNK, "", 0, 6, "minecraft:furnace", Quest.Type.ITEM, "minecraft:furnace", 1, 65, 2, "", 0, new String[]{"m1"}, "", false));
        add(new Quest("t_coal", Quest.Kind.TRUNK, "", 0, 7, "minecraft:coal", Quest.Type.ITEM, "minecraft:coal", 16, 75, 2, "", 0, new String[]{"t_furnace"}, "", false));
        add(new Quest("t_iron", Quest.Kind.TRUNK, "", 0, 8, "minecraft:iron_ingot", Quest.Type.ADVANCEMENT, "minecraft:story/smelt_iron", 1, 80, 2, "", 0, new String[]{"t_coal"}, "", true));
        add(new Quest("t_ipick", Quest.Kind.TRUNK, "", 0, 9, "minecraft:iron_pickaxe", Quest.Type.ADVANCEMENT, "minecraft:story/iron_tools", 1, 90, 2, "", 0, new String[]{"t_iron"}, "", true));
        // Starting point of the angler branch, and the prerequisite of m2.
        add(new Quest("t_bucket", Quest.Kind.TRUNK, "", 0, 10, "minecraft:bucket", Quest.Type.ITEM, "minecraft:bucket", 1, 95, 2, "", 0, new String[]{"t_ipick"}, "", false));
        add(new Quest("m2", Quest.Kind.MILESTONE, "", 0, 11, "minecraft:iron_block", Quest.Type.NONE, "", 1, 600, 12, "", 0, new String[]{"t_bucket"}, "", false));
        add(new Quest("t_armor", Quest.Kind.TRUNK, "", 0, 12, "minecraft:iron_chestplate", Quest.Type.ADVANCEMENT, "minecraft:story/obtain_armor", 1, 110, 2, "", 0, new String[]{"m2"}, "", true));
        add(new Quest("t_lava", Quest.Kind.TRUNK, "", 0, 13, "minecraft:lava_bucket", Quest.Type.ADVANCEMENT, "minecraft:story/lava_bucket", 1, 115, 2, "", 0, new String[]{"t_armor"}, "", true));
        add(new Quest("t_diamond", Quest.Kind.TRUNK, "", 0, 14, "minecraft:diamond", Quest.Type.ADVANCEMENT, "minecraft:story/mine_diamond", 1, 125, 2, "", 0, new String[]{"t_lava"}, "", true));
        add(new Quest("t_obsidian", Quest.Kind.TRUNK, "", 0, 15, "minecraft:obsidian", Quest.Type.ITEM, "minecraft:obsidian", 10, 130, 2, "", 0, new String[]{"t_diamond"}, "", false));
        add(new Quest("t_enchant", Quest.Kind.TRUNK, "", 0, 16, "minecraft:enchanting_table", Quest.Type.ADVANCEMENT, "minecraft:story/enchant_item", 1, 135, 2, "", 0, new String[]{"t_obsidian"}, "", true));
        add(new Quest("m3", Quest.Kind.MILESTONE, "", 0, 17, "minecraft:diamond_block", Quest.Type.NONE, "", 1, 900, 14, "", 0, new String[]{"t_enchant"}, "", false));
        // Named by jeweler_cut in the string argument that only SHORTCUT entries fill.
        add(new Quest("t_nether", Quest.Kind.TRUNK, "", 0, 18, "minecraft:netherrack", Quest.Type.ADVANCEMENT, "minecraft:story/enter_the_nether", 1, 150, 2, "", 0, new String[]{"m3"}, "", true));
        add(new Quest("t_fortress", Quest.Kind.TRUNK, "", 0, 19, "minecraft:nether_bricks", Quest.Type.ADVANCEMENT, "minecraft:nether/find_fortress", 1, 160, 2, "", 0, new String[]{"t_nether"}, "", true));
        add(new Quest("t_blaze", Quest.Kind.TRUNK, "", 0, 20, "minecraft:blaze_rod", Quest.Type.ADVANCEMENT, "minecraft:nether/obtain_blaze_rod", 1, 165, 2, "", 0, new String[]{"t_fortress"}, "", true));
        add(new Quest("t_brew", Quest.Kind.TRUNK, "", 0, 21, "minecraft:brewing_stand", Quest.Type.ADVANCEMENT, "minecraft:nether/brew_potion", 1, 170, 2, "", 0, new String[]{"t_blaze"}, "", true));
        add(new Quest("t_wart", Quest.Kind.TRUNK, "", 0, 22, "minecraft:nether_wart", Quest.Type.ITEM, "minecraft:nether_wart", 16, 180, 2, "", 0, new String[]{"t_brew"}, "", false));
        add(new Quest("m4", Quest.Kind.MILESTONE, "", 0, 23, "minecraft:golden_apple", Quest.Type.NONE, "", 1, 1200, 16, "", 0, new String[]{"t_wart"}, "", false));
        add(new Quest("t_pearl", Quest.Kind.TRUNK, "", 0, 24, "minecraft:ender_pearl", Quest.Type.ITEM, "minecraft:ender_pearl", 12, 195, 2, "", 0, new String[]{"m4"}, "", false));
        add(new Quest("t_eye", Quest.Kind.TRUNK, "", 0, 25, "minecraft:ender_eye", Quest.Type.ADVANCEMENT, "minecraft:story/follow_ender_eye", 1, 200, 2, "", 0, new String[]{"t_pearl"}, "", true));
        add(new Quest("t_end", Quest.Kind.TRUNK, "", 0, 26, "minecraft:end_stone", Quest.Type.ADVANCEMENT, "minecraft:story/enter_the_end", 1, 205, 2, "", 0, new String[]{"t_eye"}, "", true));
        // Starting point of the endexplorer branch.
        add(new Quest("t_dragon", Quest.Kind.TRUNK, "", 0, 27, "minecraft:dragon_head", Quest.Type.ADVANCEMENT, "minecraft:end/kill_dragon", 1, 215, 2, "", 0, new String[]{"t_end"}, "", true));
        add(new Quest("t_egg", Quest.Kind.TRUNK, "", 0, 28, "minecraft:dragon_egg", Quest.Type.ADVANCEMENT, "minecraft:end/dragon_egg", 1, 220, 2, "", 0, new String[]{"t_dragon"}, "", true));
        add(new Quest("m5", Quest.Kind.MILESTONE, "", 0, 29, "minecraft:end_crystal", Quest.Type.NONE, "", 1, 1500, 18, "", 0, new String[]{"t_egg"}, "", false));
        add(new Quest("t_gateway", Quest.Kind.TRUNK, "", 0, 30, "minecraft:ender_pearl", Quest.Type.ADVANCEMENT, "minecraft:end/enter_end_gateway", 1, 235, 2, "", 0, new String[]{"m5"}, "", true));
        add(new Quest("t_city", Quest.Kind.TRUNK, "", 0, 31, "minecraft:purpur_block", Quest.Type.ADVANCEMENT, "minecraft:end/find_end_city", 1, 240, 2, "", 0, new String[]{"t_gateway"}, "", true));
        add(new Quest("t_elytra", Quest.Kind.TRUNK, "", 0, 32, "minecraft:elytra", Quest.Type.ADVANCEMENT, "minecraft:end/elytra", 1, 250, 2, "", 0, new String[]{"t_city"}, "", true));
        add(new Quest("t_shulker", Quest.Kind.TRUNK, "", 0, 33, "minecraft:shulker_box", Quest.Type.ITEM, "minecraft:shulker_box", 1, 255, 2, "", 0, new String[]{"t_elytra"}, "", false));
        add(new Quest("t_levitate", Quest.Kind.TRUNK, "", 0, 34, "minecraft:shulker_shell", Quest.Type.ADVANCEMENT, "minecraft:end/levitate", 1, 265, 2, "", 0, new String[]{"t_shulker"}, "", true));
        add(new Quest("m6", Quest.Kind.MILESTONE, "", 0, 35, "minecraft:firework_rocket", Quest.Type.NONE, "", 1, 1800, 20, "", 0, new String[]{"t_levitate"}, "", false));
        add(new Quest("t_debris", Quest.Kind.TRUNK, "", 0, 36, "minecraft:ancient_debris", Quest.Type.ADVANCEMENT, "minecraft:nether/obtain_ancient_debris", 1, 275, 2, "", 0, new String[]{"m6"}, "", true));
        add(new Quest("t_netherite", Quest.Kind.TRUNK, "", 0, 37, "minecraft:netherite_ingot", Quest.Type.ITEM, "minecraft:netherite_ingot", 1, 285, 2, "", 0, new String[]{"t_debris"}, "", false));
        add(new Quest("t_narmor", Quest.Kind.TRUNK, "", 0, 38, "minecraft:netherite_chestplate", Quest.Type.ADVANCEMENT, "minecraft:nether/netherite_armor", 1, 290, 2, "", 0, new String[]{"t_netherite"}, "", true));
        add(new Quest("t_skull", Quest.Kind.TRUNK, "", 0, 39, "minecraft:wither_skeleton_skull", Quest.Type.ITEM, "minecraft:wither_skeleton_skull", 3, 300, 2, "", 0, new String[]{"t_narmor"}, "", false));
        // KILL entries give an entity type id as the target. This one asks for a count of 1.
        add(new Quest("t_wither", Quest.Kind.TRUNK, "", 0, 40, "minecraft:nether_star", Quest.Type.KILL, "minecraft:wither", 1, 305, 2, "", 0, new String[]{"t_skull"}, "", false));
        add(new Quest("m7", Quest.Kind.MILESTONE, "", 0, 41, "minecraft:netherite_block", Quest.Type.NONE, "", 1, 2100, 22, "", 0, new String[]{"t_wither"}, "", false));
        add(new Quest("t_beacon", Quest.Kind.TRUNK, "", 0, 42, "minecraft:beacon", Quest.Type.ADVANCEMENT, "minecraft:nether/create_beacon", 1, 320, 2, "", 0, new String[]{"m7"}, "", true));
        // Named by deepdark_cut as its shortcut target, and also the prerequisite of bosshunter_1.
        add(new Quest("t_warden", Quest.Kind.TRUNK, "", 0, 43, "minecraft:echo_shard", Quest.Type.KILL, "minecraft:warden", 1, 325, 2, "", 0, new String[]{"t_beacon"}, "", false));
        add(new Quest("t_totem", Quest.Kind.TRUNK, "", 0, 44, "minecraft:totem_of_undying", Quest.Type.ADVANCEMENT, "minecraft:adventure/totem_of_undying", 1, 335, 2, "", 0, new String[]{"t_warden"}, "", true));
        add(new Quest("t_fullbeacon", Quest.Kind.TRUNK, "", 0, 45, "minecraft:emerald_block", Quest.Type.ADVANCEMENT, "minecraft:nether/create_full_beacon", 1, 340, 2, "", 0, new String[]{"t_totem"}, "", true));
        add(new Quest("t_monsters", Quest.Kind.TRUNK, "", 0, 46, "minecraft:diamond_sword", Quest.Type.ADVANCEMENT, "minecraft:adventure/kill_all_mobs", 1, 345, 2, "", 0, new String[]{"t_fullbeacon"}, "", true));
        // Last trunk entry, at index 47. No later entry lists m8 as a prerequisite.
        add(new Quest("m8", Quest.Kind.MILESTONE, "", 0, 47, "minecraft:enchanted_golden_apple", Quest.Type.NONE, "", 1, 2400, 24, "", 0, new String[]{"t_monsters"}, "", false));
        // Branch entries start here, at index 48. All entries of a branch share the string in the
        // third argument. The first entry's prerequisite is a trunk quest, and each later entry
        // chains to the one before it. Along a branch the fourth argument moves one step further
        // from 0 while the fifth rises by one every second entry, as lumber shows: -1/0, -2/0,
        // -3/1, -4/1, -5/2, -6/2.
        add(new Quest("lumber_1", Quest.Kind.BRANCH, "lumber", -1, 0, "minecraft:oak_log", Quest.Type.ITEM, "#minecraft:logs", 64, 20, 2, "", 0, new String[]{"t_log"}, "", true));
        add(new Quest("lumber_2", Quest.Kind.BRANCH, "lumber", -2, 0, "minecraft:birch_log", Quest.Type.ITEM, "minecraft:birch_log", 16, 30, 2, "", 0, new String[]{"lumber_1"}, "", false));
        add(new Quest("lumber_3", Quest.Kind.BRANCH, "lumber", -3, 1, "minecraft:spruce_log", Quest.Type.ITEM, "minecraft:spruce_log", 16, 35, 2, "", 0, new String[]{"lumber_2"}, "", false));
        add(new Quest("lumber_4", Quest.Kind.BRANCH, "lumber", -4, 1, "minecraft:jungle_log", Quest.Type.ITEM, "minecraft:jungle_log", 16, 45, 2, "", 0, new String[]{"lumber_3"}, "", false));
        add(new Quest("lumber_5", Quest.Kind.BRANCH, "lumber", -5, 2, "minecraft:dark_oak_log", Quest.Type.ITEM, "minecraft:dark_oak_log", 16, 50, 2, "", 0, new String[]{"lumber_4"}, "", false));
        // A FINAL entry closes a branch. FINAL entries are the only ones with a non-empty item
        // string and a positive count in the twelfth and thirteenth arguments, here diamond_axe
        // and 1. Their eleventh argument ranges from 10 to 17, against 2 for ordinary branch
        // steps.
        add(new Quest("lumber_final", Quest.Kind.FINAL, "lumber", -6, 2, "minecraft:cherry_log", Quest.Type.ITEM, "minecraft:cherry_log", 16, 500, 10, "minecraft:diamond_axe", 1, new String[]{"lumber_5"}, "", false));
        // Branches alternate sides by the sign of the fourth argument. Lumber is negative, farmer
        // positive, food negative again, and so on, ending with bosshunter on the positive side.
        add(new Quest("farmer_1", Quest.Kind.BRANCH, "farmer", 1, 1, "minecraft:wheat_seeds", Quest.Type.ADVANCEMENT, "minecraft:husbandry/plant_seed", 1, 25, 2, "", 0, new String[]{"t_table"}, "", true));
        add(new Quest("farmer_2", Quest.Kind.BRANCH, "farmer", 2, 1, "minecraft:wheat", Quest.Type.ITEM, "minecraft:wheat", 32, 30, 2, "", 0, new String[]{"farmer_1"}, "", false));
        add(new Quest("farmer_3", Quest.Kind.BRANCH, "farmer", 3, 2, "minecraft:bread", Quest.Type.ITEM, "minecraft:bread", 16, 40, 2, "", 0, new String[]{"farmer_2"}, "", false));
        add(new Quest("farmer_4", Quest.Kind.BRANCH, "farmer", 4, 2, "minecraft:wheat", Quest.Type.ADVANCEMENT, "minecraft:husbandry/breed_an_animal", 1, 50, 2, "", 0, new String[]{"farmer_3"}, "", true));
        add(new Quest("farmer_5", Quest.Kind.BRANCH, "farmer", 5, 3, "minecraft:bone", Quest.Type.ADVANCEMENT, "minecraft:husbandry/tame_an_animal", 1, 55, 2, "", 0, new String[]{"farmer_4"}, "", true));
        add(new Quest("farmer_final", Quest.Kind.FINAL, "farmer", 6, 3, "minecraft:hay_block", Quest.Type.ITEM, "minecraft:hay_block", 16, 550, 10, "minecraft:golden_carrot", 16, new String[]{"farmer_5"}, "", false));
        add(new Quest("food_1", Quest.Kind.BRANCH, "food", -1, 4, "minecraft:apple", Quest.Type.ITEM, "minecraft:apple", 5, 30, 2, "", 0, new String[]{"t_wpick"}, "", false));
        add(new Quest("food_2", Quest.Kind.BRANCH, "food", -2, 4, "minecraft:sweet_berries", Quest.Type.ITEM, "minecraft:sweet_berries", 16, 35, 2, "", 0, new String[]{"food_1"}, "", false));
        add(new Quest("food_3", Quest.Kind.BRANCH, "food", -3, 5, "minecraft:cooked_beef", Quest.Type.ITEM, "minecraft:cooked_beef", 8, 45, 2, "", 0, new String[]{"food_2"}, "", false));
        add(new Quest("food_4", Quest.Kind.BRANCH, "food", -4, 5, "minecraft:cake", Quest.Type.ITEM, "minecraft:cake", 1, 50, 2, "", 0, new String[]{"food_3"}, "", false));
        add(new Quest("food_final", Quest.Kind.FINAL, "food", -5, 6, "minecraft:pumpkin_pie", Quest.Type.ITEM, "minecraft:pumpkin_pie", 8, 600, 10, "minecraft:golden_apple", 2, new String[]{"food_4"}, "", false));
        add(new Quest("caver_1", Quest.Kind.BRANCH, "caver", 1, 5, "minecraft:torch", Quest.Type.ITEM, "minecraft:torch", 32, 35, 2, "", 0, new String[]{"t_stools"}, "", false));
        // A MINE target can be one block id, as here, or a '#'-prefixed block tag, as in the miner
        // branch.
        add(new Quest("caver_2", Quest.Kind.BRANCH, "caver", 2, 5, "minecraft:stone", Quest.Type.MINE, "minecraft:stone", 500, 45, 2, "", 0, new String[]{"caver_1"}, "", false));
        add(new Quest("caver_3", Quest.Kind.BRANCH, "caver", 3, 6, "minecraft:copper_ingot", Quest.Type.ITEM, "minecraft:copper_ingot", 16, 50, 2, "", 0, new String[]{"caver_2"}, "", false));
        add(new Quest("caver_4", Quest.Kind.BRANCH, "caver", 4, 6, "minecraft:lapis_lazuli", Quest.Type.ITEM, "minecraft:lapis_lazuli", 16, 60, 2, "", 0, new String[]{"caver_3"}, "", false));
        add(new Quest("caver_5", Quest.Kind.BRANCH, "caver", 5, 7, "minecraft:redstone", Quest.Type.ITEM, "minecraft:redstone", 32, 70, 2, "", 0, new String[]{"caver_4"}, "", false));
        // SHORTCUT entries end four branches (caver, jeweler, endexplorer and deepdark) in place
        // of a FINAL. They are the only entries with a non-empty string just before the final
        // boolean, and they carry 6 as the eleventh argument. That string names a trunk quest
        // later in the chain than the branch's starting point: caver starts from t_stools at index
        // 4 and names t_ipick at index 9.
        add(new Quest("caver_cut", Quest.Kind.SHORTCUT, "caver", 6, 7, "minecraft:raw_iron", Quest.Type.ITEM, "minecraft:raw_iron", 24, 230, 6, "", 0, new String[]{"caver_5"}, "t_ipick", false));
        // The '#' prefix makes this a block tag, so any block in the coal ore tag counts rather
        // than a single block id.
        add(new Quest("miner_1", Quest.Kind.BRANCH, "miner", -1, 8, "minecraft:coal_ore", Quest.Type.MINE, "#minecraft:coal_ores", 32, 45, 2, "", 0, new String[]{"t_furnace"}, "", true));
        add(new Quest("miner_2", Quest.Kind.BRANCH, "miner", -2, 8, "minecraft:iron_ore", Quest.Type.MINE, "#minecraft:iron_ores", 32, 50, 2, "", 0, new String[]{"miner_1"}, "", true));
        add(new Quest("miner_3", Quest.Kind.BRANCH, "miner", -3, 9, "minecraft:gold_ore", Quest.Type.MINE, "#minecraft:gold_ores", 16, 60, 2, "", 0, new String[]{"miner_2"}, "", true));
        add(new Quest("miner_4", Quest.Kind.BRANCH, "miner", -4, 9, "minecraft:deepslate", Quest.Type.MINE, "minecraft:deepslate", 500, 70, 2, "", 0, new String[]{"miner_3"}, "", false));
        add(new Quest("miner_final", Quest.Kind.FINAL, "miner", -5, 10, "minecraft:diamond_ore", Quest.Type.MINE, "#minecraft:diamond_ores", 16, 850, 11, "minecraft:diamond_pickaxe", 1, new String[]{"miner_4"}, "", true));
        // Hunter has seven entries, so its fourth argument reaches 7, the largest on the positive
        // side together with netherwalker_final.
        add(new Quest("hunter_1", Quest.Kind.BRANCH, "hunter", 1, 9, "minecraft:iron_sword", Quest.Type.ADVANCEMENT, "minecraft:adventure/kill_a_mob", 1, 50, 2, "", 0, new String[]{"t_coal"}, "", true));
        add(new Quest("hunter_2", Quest.Kind.BRANCH, "hunter", 2, 9, "minecraft:rotten_flesh", Quest.Type.KILL, "minecraft:zombie", 15, 55, 2, "", 0, new String[]{"hunter_1"}, "", false));
        add(new Quest("hunter_3", Quest.Kind.BRANCH, "hunter", 3, 10, "minecraft:bone", Quest.Type.KILL, "minecraft:skeleton", 15, 65, 2, "", 0, new String[]{"hunter_2"}, "", false));
        add(new Quest("hunter_4", Quest.Kind.BRANCH, "hunter", 4, 10, "minecraft:string", Quest.Type.KILL, "minecraft:spider", 15, 70, 2, "", 0, new String[]{"hunter_3"}, "", false));
        add(new Quest("hunter_5", Quest.Kind.BRANCH, "hunter", 5, 11, "minecraft:gunpowder", Quest.Type.KILL, "minecraft:creeper", 10, 80, 2, "", 0, new String[]{"hunter_4"}, "", false));
        add(new Quest("hunter_6", Quest.Kind.BRANCH, "hunter", 6, 11, "minecraft:bow", Quest.Type.ADVANCEMENT, "minecraft:adventure/shoot_arrow", 1, 90, 2, "", 0, new String[]{"hunter_5"}, "", true));
        // Hunter's FINAL uses KILL rather than ITEM, with a count of 5 and a reward pair of
        // golden_apple and 3.
        add(new Quest("hunter_final", Quest.Kind.FINAL, "hunter", 7, 12, "minecraft:glass_bottle", Quest.Type.KILL, "minecraft:witch", 5, 900, 11, "minecraft:golden_apple", 3, new String[]{"hunter_6"}, "", false));
        add(new Quest("smith_1", Quest.Kind.BRANCH, "smith", -1, 12, "minecraft:iron_helmet", Quest.Type.ITEM, "minecraft:iron_helmet", 1, 55, 2, "", 0, new String[]{"t_ipick"}, "", false));
        add(new Quest("smith_2", Quest.Kind.BRANCH, "smith", -2, 12, "minecraft:iron_leggings", Quest.Type.ITEM, "minecraft:iron_leggings", 1, 65, 2, "", 0, new String[]{"smith_1"}, "", false));
        add(new Quest("smith_3", Quest.Kind.BRANCH, "smith", -3, 13, "minecraft:iron_boots", Quest.Type.ITEM, "minecraft:iron_boots", 1, 70, 2, "", 0, new String[]{"smith_2"}, "", false));
        add(new Quest("smith_4", Quest.Kind.BRANCH, "smith", -4, 13, "minecraft:shield", Quest.Type.ADVANCEMENT, "minecraft:story/deflect_arrow", 1, 80, 2, "", 0, new String[]{"smith_3"}, "", true));
        add(new Quest("smith_5", Quest.Kind.BRANCH, "smith", -5, 14, "minecraft:anvil", Quest.Type.ITEM, "minecraft:anvil", 1, 90, 2, "", 0, new String[]{"smith_4"}, "", false));
        add(new Quest("smith_final", Quest.Kind.FINAL, "smith", -6, 14, "minecraft:iron_block", Quest.Type.ITEM, "minecraft:iron_block", 8, 1050, 11, "minecraft:diamond", 4, new String[]{"smith_5"}, "", false));
        add(new Quest("angler_1", Quest.Kind.BRANCH, "angler", 1, 14, "minecraft:fishing_rod", Quest.Type.ITEM, "minecraft:fishing_rod", 1, 60, 2, "", 0, new String[]{"t_bucket"}, "", false));
        add(new Quest("angler_2", Quest.Kind.BRANCH, "angler", 2, 14, "minecraft:cod", Quest.Type.ADVANCEMENT, "minecraft:husbandry/fishy_business", 1, 70, 2, "", 0, new String[]{"angler_1"}, "", true));
        add(new Quest("angler_3", Quest.Kind.BRANCH, "angler", 3, 15, "minecraft:cod", Quest.Type.ITEM, "minecraft:cod", 16, 75, 2, "", 0, new String[]{"angler_2"}, "", false));
        add(new Quest("angler_4", Quest.Kind.BRANCH, "angler", 4, 15, "minecraft:salmon", Quest.Type.ITEM, "minecraft:salmon", 8, 85, 2, "", 0, new String[]{"angler_3"}, "", false));
        add(new Quest("angler_5", Quest.Kind.BRANCH, "angler", 5, 16, "minecraft:cod_bucket", Quest.Type.ADVANCEMENT, "minecraft:husbandry/tactical_fishing", 1, 90, 2, "", 0, new String[]{"angler_4"}, "", true));
        add(new Quest("angler_final", Quest.Kind.FINAL, "angler", 6, 16, "minecraft:nautilus_shell", Quest.Type.ITEM, "minecraft:nautilus_shell", 1, 1100, 11, "minecraft:experience_bottle", 16, new String[]{"angler_5"}, "", false));
        // Jeweler starts from t_diamond at trunk index 14.
        add(new Quest("jeweler_1", Quest.Kind.BRANCH, "jeweler", -1, 16, "minecraft:diamond", Quest.Type.ITEM, "minecraft:diamond", 8, 75, 2, "", 0, new String[]{"t_diamond"}, "", false));
        add(new Quest("jeweler_2", Quest.Kind.BRANCH, "jeweler", -2, 16, "minecraft:emerald", Quest.Type.ITEM, "minecraft:emerald", 5, 85, 2, "", 0, new String[]{"jeweler_1"}, "", false));
        add(new Quest("jeweler_3", Quest.Kind.BRANCH, "jeweler", -3, 17, "minecraft:diamond_chestplate", Quest.Type.ADVANCEMENT, "minecraft:story/shiny_gear", 1, 90, 2, "", 0, new String[]{"jeweler_2"}, "", true));
        add(new Quest("jeweler_4", Quest.Kind.BRANCH, "jeweler", -4, 17, "minecraft:diamond_pickaxe", Quest.Type.ITEM, "minecraft:diamond_pickaxe", 1, 100, 2, "", 0, new String[]{"jeweler_3"}, "", false));
        add(new Quest("jeweler_5", Quest.Kind.BRANCH, "jeweler", -5, 18, "minecraft:amethyst_shard", Quest.Type.ITEM, "minecraft:amethyst_shard", 16, 110, 2, "", 0, new String[]{"jeweler_4"}, "", false));
        // Names t_nether at index 18, four trunk steps past t_diamond, where this branch starts.
        add(new Quest("jeweler_cut", Quest.Kind.SHORTCUT, "jeweler", -6, 18, "minecraft:diamond_block", Quest.Type.ITEM, "minecraft:diamond_block", 1, 430, 6, "", 0, new String[]{"jeweler_5"}, "t_nether", false));
        add(new Quest("village_1", Quest.Kind.BRANCH, "village", 1, 18, "minecraft:golden_apple", Quest.Type.ADVANCEMENT, "minecraft:story/cure_zombie_villager", 1, 80, 2, "", 0, new String[]{"t_obsidian"}, "", true));
        add(new Quest("village_2", Quest.Kind.BRANCH, "village", 2, 18, "minecraft:carved_pumpkin", Quest.Type.ADVANCEMENT, "minecraft:adventure/summon_iron_golem", 1, 90, 2, "", 0, new String[]{"village_1"}, "", true));
        add(new Quest("village_3", Quest.Kind.BRANCH, "village", 3, 19, "minecraft:crossbow", Quest.Type.ADVANCEMENT, "minecraft:adventure/voluntary_exile", 1, 95, 2, "", 0, new String[]{"village_2"}, "", true));
        add(new Quest("village_4", Quest.Kind.BRANCH, "village", 4, 19, "minecraft:emerald", Quest.Type.ITEM, "minecraft:emerald", 32, 105, 2, "", 0, new String[]{"village_3"}, "", false));
        add(new Quest("village_final", Quest.Kind.FINAL, "village", 5, 20, "minecraft:bell", Quest.Type.ADVANCEMENT, "minecraft:adventure/hero_of_the_village", 1, 1400, 12, "minecraft:totem_of_undying", 1, new String[]{"village_4"}, "", true));
        add(new Quest("librarian_1", Quest.Kind.BRANCH, "librarian", -1, 20, "minecraft:book", Quest.Type.ITEM, "minecraft:book", 16, 85, 2, "", 0, new String[]{"t_enchant"}, "", false));
        add(new Quest("librarian_2", Quest.Kind.BRANCH, "librarian", -2, 20, "minecraft:bookshelf", Quest.Type.ITEM, "minecraft:bookshelf", 15, 90, 2, "", 0, new String[]{"librarian_1"}, "", false));
        add(new Quest("librarian_3", Quest.Kind.BRANCH, "librarian", -3, 21, "minecraft:emerald", Quest.Type.ADVANCEMENT, "minecraft:adventure/trade", 1, 100, 2, "", 0, new String[]{"librarian_2"}, "", true));
        add(new Quest("librarian_4", Quest.Kind.BRANCH, "librarian", -4, 21, "minecraft:lapis_block", Quest.Type.ITEM, "minecraft:lapis_block", 8, 110, 2, "", 0, new String[]{"librarian_3"}, "", false));
        // LEVEL entries, like the later COINS, TASKS, STORES, TC, SKILL and BOSSES entries, leave
        // the target string empty. Only the count tells two entries of the same type apart.
        add(new Quest("librarian_5", Quest.Kind.BRANCH, "librarian", -5, 22, "minecraft:experience_bottle", Quest.Type.LEVEL, "", 30, 115, 2, "", 0, new String[]{"librarian_4"}, "", false));
        add(new Quest("librarian_final", Quest.Kind.FINAL, "librarian", -6, 22, "minecraft:enchanted_book", Quest.Type.ITEM, "minecraft:enchanted_book", 10, 1450, 12, "minecraft:experience_bottle", 32, new String[]{"librarian_5"}, "", false));
        add(new Quest("netherwalker_1", Quest.Kind.BRANCH, "netherwalker", 1, 22, "minecraft:quartz", Quest.Type.ITEM, "minecraft:quartz", 32, 95, 2, "", 0, new String[]{"t_fortress"}, "", false));
        add(new Quest("netherwalker_2", Quest.Kind.BRANCH, "netherwalker", 2, 22, "minecraft:glowstone_dust", Quest.Type.ITEM, "minecraft:glowstone_dust", 16, 105, 2, "", 0, new String[]{"netherwalker_1"}, "", false));
        add(new Quest("netherwalker_3", Quest.Kind.BRANCH, "netherwalker", 3, 23, "minecraft:gold_ingot", Quest.Type.ADVANCEMENT, "minecraft:nether/distract_piglin", 1, 110, 2, "", 0, new String[]{"netherwalker_2"}, "", true));
        add(new Quest("netherwalker_4", Quest.Kind.BRANCH, "netherwalker", 4, 23, "minecraft:polished_blackstone_bricks", Quest.Type.ADVANCEMENT, "minecraft:nether/find_bastion", 1, 120, 2, "", 0, new String[]{"netherwalker_3"}, "", true));
        add(new Quest("netherwalker_5", Quest.Kind.BRANCH, "netherwalker", 5, 24, "minecraft:warped_fungus_on_a_stick", Quest.Type.ADVANCEMENT, "minecraft:nether/ride_strider", 1, 130, 2, "", 0, new String[]{"netherwalker_4"}, "", true));
        add(new Quest("netherwalker_6", Quest.Kind.BRANCH, "netherwalker", 6, 24, "minecraft:obsidian", Quest.Type.ADVANCEMENT, "minecraft:nether/fast_travel", 1, 135, 2, "", 0, new String[]{"netherwalker_5"}, "", true));
        add(new Quest("netherwalker_final", Quest.Kind.FINAL, "netherwalker", 7, 25, "minecraft:crimson_nylium", Quest.Type.ADVANCEMENT, "minecraft:nether/explore_nether", 1, 1650, 13, "minecraft:netherite_scrap", 2, new String[]{"netherwalker_6"}, "", true));
        add(new Quest("brewer_1", Quest.Kind.BRANCH, "brewer", -1, 24, "minecraft:glass_bottle", Quest.Type.ITEM, "minecraft:glass_bottle", 16, 105, 2, "", 0, new String[]{"t_brew"}, "", false));
        add(new Quest("brewer_2", Quest.Kind.BRANCH, "brewer", -2, 24, "minecraft:magma_cream", Quest.Type.ITEM, "minecraft:magma_cream", 4, 110, 2, "", 0, new String[]{"brewer_1"}, "", false));
        add(new Quest("brewer_3", Quest.Kind.BRANCH, "brewer", -3, 25, "minecraft:ghast_tear", Quest.Type.ITEM, "minecraft:ghast_tear", 2, 120, 2, "", 0, new String[]{"brewer_2"}, "", false));
        add(new Quest("brewer_4", Quest.Kind.BRANCH, "brewer", -4, 25, "minecraft:fermented_spider_eye", Quest.Type.ITEM, "minecraft:fermented_spider_eye", 4, 130, 2, "", 0, new String[]{"brewer_3"}, "", false));
        add(new Quest("brewer_5", Quest.Kind.BRANCH, "brewer", -5, 26, "minecraft:golden_carrot", Quest.Type.ITEM, "minecraft:golden_carrot", 8, 135, 2, "", 0, new String[]{"brewer_4"}, "", false));
        add(new Quest("brewer_final", Quest.Kind.FINAL, "brewer", -6, 26, "minecraft:potion", Quest.Type.ADVANCEMENT, "minecraft:nether/all_potions", 1, 1750, 13, "minecraft:enchanted_golden_apple", 1, new String[]{"brewer_5"}, "", true));
        add(new Quest("slayer_1", Quest.Kind.BRANCH, "slayer", 1, 27, "minecraft:blaze_powder", Quest.Type.KILL, "minecraft:blaze", 15, 110, 2, "", 0, new String[]{"t_wart"}, "", false));
        add(new Quest("slayer_2", Quest.Kind.BRANCH, "slayer", 2, 27, "minecraft:fire_charge", Quest.Type.ADVANCEMENT, "minecraft:nether/return_to_sender", 1, 115, 2, "", 0, new String[]{"slayer_1"}, "", true));
        add(new Quest("slayer_3", Quest.Kind.BRANCH, "slayer", 3, 28, "minecraft:coal", Quest.Type.KILL, "minecraft:wither_skeleton", 20, 125, 2, "", 0, new String[]{"slayer_2"}, "", false));
        add(new Quest("slayer_4", Quest.Kind.BRANCH, "slayer", 4, 28, "minecraft:ender_pearl", Quest.Type.KILL, "minecraft:enderman", 15, 130, 2, "", 0, new String[]{"slayer_3"}, "", false));
        add(new Quest("slayer_5", Quest.Kind.BRANCH, "slayer", 5, 29, "minecraft:arrow", Quest.Type.ADVANCEMENT, "minecraft:adventure/sniper_duel", 1, 140, 2, "", 0, new String[]{"slayer_4"}, "", true));
        // STAT entries give a namespaced statistic id as the target. Here the count is 500 against
        // the mob_kills statistic.
        add(new Quest("slayer_final", Quest.Kind.FINAL, "slayer", 6, 29, "minecraft:iron_sword", Quest.Type.STAT, "minecraft:mob_kills", 500, 1800, 13, "minecraft:diamond", 8, new String[]{"slayer_5"}, "", true));
        add(new Quest("tinker_1", Quest.Kind.BRANCH, "tinker", -1, 28, "minecraft:redstone", Quest.Type.ITEM, "minecraft:redstone", 64, 115, 2, "", 0, new String[]{"t_pearl"}, "", false));
        add(new Quest("tinker_2", Quest.Kind.BRANCH, "tinker", -2, 28, "minecraft:repeater", Quest.Type.ITEM, "minecraft:repeater", 4, 125, 2, "", 0, new String[]{"tinker_1"}, "", false));
        add(new Quest("tinker_3", Quest.Kind.BRANCH, "tinker", -3, 29, "minecraft:piston", Quest.Type.ITEM, "minecraft:piston", 8, 130, 2, "", 0, new String[]{"tinker_2"}, "", false));
        add(new Quest("tinker_4", Quest.Kind.BRANCH, "tinker", -4, 29, "minecraft:hopper", Quest.Type.ITEM, "minecraft:hopper", 4, 140, 2, "", 0, new String[]{"tinker_3"}, "", false));
        add(new Quest("tinker_5", Quest.Kind.BRANCH, "tinker", -5, 30, "minecraft:observer", Quest.Type.ITEM, "minecraft:observer", 2, 150, 2, "", 0, new String[]{"tinker_4"}, "", false));
        add(new Quest("tinker_final", Quest.Kind.FINAL, "tinker", -6, 30, "minecraft:comparator", Quest.Type.ITEM, "minecraft:comparator", 4, 1950, 14, "minecraft:redstone_block", 16, new String[]{"tinker_5"}, "", false));
        add(new Quest("explorer_1", Quest.Kind.BRANCH, "explorer", 1, 31, "minecraft:red_bed", Quest.Type.ADVANCEMENT, "minecraft:adventure/sleep_in_bed", 1, 120, 2, "", 0, new String[]{"t_eye"}, "", true));
        // Minecraft counts walk_one_cm in centimetres, so a count of 2000000 equals 20 km of
        // walking.
        add(new Quest("explorer_2", Quest.Kind.BRANCH, "explorer", 2, 31, "minecraft:leather_boots", Quest.Type.STAT, "minecraft:walk_one_cm", 2000000, 130, 2, "", 0, new String[]{"explorer_1"}, "", true));
        add(new Quest("explorer_3", Quest.Kind.BRANCH, "explorer", 3, 32, "minecraft:spyglass", Quest.Type.ADVANCEMENT, "minecraft:adventure/spyglass_at_parrot", 1, 135, 2, "", 0, new String[]{"explorer_2"}, "", true));
        add(new Quest("explorer_4", Quest.Kind.BRANCH, "explorer", 4, 32, "minecraft:powder_snow_bucket", Quest.Type.ADVANCEMENT, "minecraft:adventure/walk_on_powder_snow_with_leather_boots", 1, 145, 2, "", 0, new String[]{"explorer_3"}, "", true));
        add(new Quest("explorer_5", Quest.Kind.BRANCH, "explorer", 5, 33, "minecraft:feather", Quest.Type.ADVANCEMENT, "minecraft:adventure/fall_from_world_height", 1, 150, 2, "", 0, new String[]{"explorer_4"}, "", true));
        add(new Quest("explorer_final", Quest.Kind.FINAL, "explorer", 6, 33, "minecraft:compass", Quest.Type.ADVANCEMENT, "minecraft:adventure/adventuring_time", 1, 2000, 14, "minecraft:diamond", 16, new String[]{"explorer_5"}, "", true));
        // Endexplorer starts from t_dragon at trunk index 27.
        add(new Quest("endexplorer_1", Quest.Kind.BRANCH, "endexplorer", -1, 32, "minecraft:chorus_fruit", Quest.Type.ITEM, "minecraft:chorus_fruit", 16, 130, 2, "", 0, new String[]{"t_dragon"}, "", false));
        add(new Quest("endexplorer_2", Quest.Kind.BRANCH, "endexplorer", -2, 32, "minecraft:end_stone", Quest.Type.ITEM, "minecraft:end_stone", 64, 135, 2, "", 0, new String[]{"endexplorer_1"}, "", false));
        add(new Quest("endexplorer_3", Quest.Kind.BRANCH, "endexplorer", -3, 33, "minecraft:purpur_block", Quest.Type.ITEM, "minecraft:purpur_block", 32, 145, 2, "", 0, new String[]{"endexplorer_2"}, "", false));
        add(new Quest("endexplorer_4", Quest.Kind.BRANCH, "endexplorer", -4, 33, "minecraft:shulker_shell", Quest.Type.ITEM, "minecraft:shulker_shell", 4, 150, 2, "", 0, new String[]{"endexplorer_3"}, "", false));
        // Names t_shulker at index 33, six trunk steps past t_dragon, where this branch starts.
        add(new Quest("endexplorer_cut", Quest.Kind.SHORTCUT, "endexplorer", -5, 34, "minecraft:ender_chest", Quest.Type.ITEM, "minecraft:ender_chest", 1, 690, 6, "", 0, new String[]{"endexplorer_4"}, "t_shulker", false));
        add(new Quest("ocean_1", Quest.Kind.BRANCH, "ocean", 1, 35, "minecraft:prismarine_shard", Quest.Type.ITEM, "minecraft:prismarine_shard", 16, 130, 2, "", 0, new String[]{"t_egg"}, "", false));
        add(new Quest("ocean_2", Quest.Kind.BRANCH, "ocean", 2, 35, "minecraft:sponge", Quest.Type.ITEM, "minecraft:sponge", 1, 140, 2, "", 0, new String[]{"ocean_1"}, "", false));
        add(new Quest("ocean_3", Quest.Kind.BRANCH, "ocean", 3, 36, "minecraft:trident", Quest.Type.ADVANCEMENT, "minecraft:adventure/throw_trident", 1, 150, 2, "", 0, new String[]{"ocean_2"}, "", true));
        add(new Quest("ocean_4", Quest.Kind.BRANCH, "ocean", 4, 36, "minecraft:axolotl_bucket", Quest.Type.ADVANCEMENT, "minecraft:husbandry/axolotl_in_a_bucket", 1, 155, 2, "", 0, new String[]{"ocean_3"}, "", true));
        add(new Quest("ocean_5", Quest.Kind.BRANCH, "ocean", 5, 37, "minecraft:heart_of_the_sea", Quest.Type.ITEM, "minecraft:heart_of_the_sea", 1, 165, 2, "", 0, new String[]{"ocean_4"}, "", false));
        add(new Quest("ocean_final", Quest.Kind.FINAL, "ocean", 6, 37, "minecraft:conduit", Quest.Type.ITEM, "minecraft:conduit", 1, 2200, 14, "minecraft:trident", 1, new String[]{"ocean_5"}, "", false));
        add(new Quest("architect_1", Quest.Kind.BRANCH, "architect", -1, 36, "minecraft:stone_bricks", Quest.Type.ITEM, "minecraft:stone_bricks", 128, 145, 2, "", 0, new String[]{"t_city"}, "", false));
        add(new Quest("architect_2", Quest.Kind.BRANCH, "architect", -2, 36, "minecraft:glass", Quest.Type.ITEM, "minecraft:glass", 64, 150, 2, "", 0, new String[]{"architect_1"}, "", false));
        add(new Quest("architect_3", Quest.Kind.BRANCH, "architect", -3, 37, "minecraft:bricks", Quest.Type.ITEM, "minecraft:bricks", 64, 160, 2, "", 0, new String[]{"architect_2"}, "", false));
        add(new Quest("architect_4", Quest.Kind.BRANCH, "architect", -4, 37, "minecraft:quartz_block", Quest.Type.ITEM, "minecraft:quartz_block", 32, 170, 2, "", 0, new String[]{"architect_3"}, "", false));
        add(new Quest("architect_5", Quest.Kind.BRANCH, "architect", -5, 38, "minecraft:deepslate_tiles", Quest.Type.ITEM, "minecraft:deepslate_tiles", 64, 175, 2, "", 0, new String[]{"architect_4"}, "", false));
        add(new Quest("architect_final", Quest.Kind.FINAL, "architect", -6, 38, "minecraft:chiseled_stone_bricks", Quest.Type.ITEM, "minecraft:chiseled_stone_bricks", 16, 2350, 15, "minecraft:lantern", 16, new String[]{"architect_5"}, "", false));
        // Deepdark starts from t_debris at trunk index 36.
        add(new Quest("deepdark_1", Quest.Kind.BRANCH, "deepdark", 1, 39, "minecraft:sculk_sensor", Quest.Type.ADVANCEMENT, "minecraft:adventure/avoid_vibration", 1, 165, 2, "", 0, new String[]{"t_debris"}, "", true));
        add(new Quest("deepdark_2", Quest.Kind.BRANCH, "deepdark", 2, 39, "minecraft:sculk_catalyst", Quest.Type.ADVANCEMENT, "minecraft:adventure/kill_mob_near_sculk_catalyst", 1, 170, 2, "", 0, new String[]{"deepdark_1"}, "", true));
        add(new Quest("deepdark_3", Quest.Kind.BRANCH, "deepdark", 3, 40, "minecraft:echo_shard", Quest.Type.ITEM, "minecraft:echo_shard", 4, 180, 2, "", 0, new String[]{"deepdark_2"}, "", false));
        add(new Quest("deepdark_4", Quest.Kind.BRANCH, "deepdark", 4, 40, "minecraft:recovery_compass", Quest.Type.ITEM, "minecraft:recovery_compass", 1, 190, 2, "", 0, new String[]{"deepdark_3"}, "", false));
        // Names t_warden at index 43, seven trunk steps past t_debris, where this branch starts.
        add(new Quest("deepdark_cut", Quest.Kind.SHORTCUT, "deepdark", 5, 41, "minecraft:sculk", Quest.Type.ITEM, "minecraft:sculk", 64, 870, 6, "", 0, new String[]{"deepdark_4"}, "t_warden", false));
        add(new Quest("archaeologist_1", Quest.Kind.BRANCH, "archaeologist", -1, 40, "minecraft:brush", Quest.Type.ITEM, "minecraft:brush", 1, 170, 2, "", 0, new String[]{"t_netherite"}, "", false));
        add(new Quest("archaeologist_2", Quest.Kind.BRANCH, "archaeologist", -2, 40, "minecraft:brush", Quest.Type.ADVANCEMENT, "minecraft:adventure/salvage_sherd", 1, 175, 2, "", 0, new String[]{"archaeologist_1"}, "", true));
        add(new Quest("archaeologist_3", Quest.Kind.BRANCH, "archaeologist", -3, 41, "minecraft:decorated_pot", Quest.Type.ADVANCEMENT, "minecraft:adventure/craft_decorated_pot_using_only_sherds", 1, 185, 2, "", 0, new String[]{"archaeologist_2"}, "", true));
        add(new Quest("archaeologist_4", Quest.Kind.BRANCH, "archaeologist", -4, 41, "minecraft:sniffer_egg", Quest.Type.ADVANCEMENT, "minecraft:husbandry/obtain_sniffer_egg", 1, 190, 2, "", 0, new String[]{"archaeologist_3"}, "", true));
        add(new Quest("archaeologist_final", Quest.Kind.FINAL, "archaeologist", -5, 42, "minecraft:coast_armor_trim_smithing_template", Quest.Type.ADVANCEMENT, "minecraft:adventure/trim_with_any_armor_pattern", 1, 2700, 16, "minecraft:netherite_upgrade_smithing_template", 1, new String[]{"archaeologist_4"}, "", true));
        add(new Quest("collector_1", Quest.Kind.BRANCH, "collector", 1, 43, "minecraft:honey_bottle", Quest.Type.ADVANCEMENT, "minecraft:husbandry/safely_harvest_honey", 1, 175, 2, "", 0, new String[]{"t_skull"}, "", true));
        add(new Quest("collector_2", Quest.Kind.BRANCH, "collector", 2, 43, "minecraft:honeycomb", Quest.Type.ADVANCEMENT, "minecraft:husbandry/wax_on", 1, 185, 2, "", 0, new String[]{"collector_1"}, "", true));
        add(new Quest("collector_3", Quest.Kind.BRANCH, "collector", 3, 44, "minecraft:golden_carrot", Quest.Type.ADVANCEMENT, "minecraft:husbandry/bred_all_animals", 1, 190, 2, "", 0, new String[]{"collector_2"}, "", true));
        add(new Quest("collector_4", Quest.Kind.BRANCH, "collector", 4, 44, "minecraft:pearlescent_froglight", Quest.Type.ADVANCEMENT, "minecraft:husbandry/froglights", 1, 200, 2, "", 0, new String[]{"collector_3"}, "", true));
        add(new Quest("collector_final", Quest.Kind.FINAL, "collector", 5, 45, "minecraft:apple", Quest.Type.ADVANCEMENT, "minecraft:husbandry/balanced_diet", 1, 2850, 16, "minecraft:enchanted_golden_apple", 2, new String[]{"collector_4"}, "", true));
        // The economy branch uses COINS, TASKS, STORES, TC and SKILL, all with empty targets. Its
        // counts vary widely, from 1 for STORES to 50000 for the COINS final.
        add(new Quest("economy_1", Quest.Kind.BRANCH, "economy", -1, 44, "minecraft:gold_nugget", Quest.Type.COINS, "", 2000, 190, 2, "", 0, new String[]{"t_beacon"}, "", false));
        add(new Quest("economy_2", Quest.Kind.BRANCH, "economy", -2, 44, "minecraft:writable_book", Quest.Type.TASKS, "", 50, 195, 2, "", 0, new String[]{"economy_1"}, "", false));
        add(new Quest("economy_3", Quest.Kind.BRANCH, "economy", -3, 45, "minecraft:barrel", Quest.Type.STORES, "", 1, 205, 2, "", 0, new String[]{"economy_2"}, "", false));
        add(new Quest("economy_4", Quest.Kind.BRANCH, "economy", -4, 45, "minecraft:emerald", Quest.Type.TC, "", 1000, 210, 2, "", 0, new String[]{"economy_3"}, "", false));
        add(new Quest("economy_5", Quest.Kind.BRANCH, "economy", -5, 46, "minecraft:experience_bottle", Quest.Type.SKILL, "", 15, 220, 2, "", 0, new String[]{"economy_4"}, "", false));
        add(new Quest("economy_final", Quest.Kind.FINAL, "economy", -6, 46, "minecraft:gold_block", Quest.Type.COINS, "", 50000, 3000, 17, "minecraft:emerald_block", 8, new String[]{"economy_5"}, "", false));
        // Last branch. Its first entry names t_warden as its prerequisite, the same trunk quest
        // that deepdark_cut names.
        add(new Quest("bosshunter_1", Quest.Kind.BRANCH, "bosshunter", 1, 47, "minecraft:prismarine_crystals", Quest.Type.KILL, "minecraft:elder_guardian", 1, 190, 2, "", 0, new String[]{"t_warden"}, "", false));
        add(new Quest("bosshunter_2", Quest.Kind.BRANCH, "bosshunter", 2, 47, "minecraft:saddle", Quest.Type.KILL, "minecraft:ravager", 1, 200, 2, "", 0, new String[]{"bosshunter_1"}, "", false));
        add(new Quest("bosshunter_3", Quest.Kind.BRANCH, "bosshunter", 3, 48, "minecraft:emerald", Quest.Type.KILL, "minecraft:evoker", 3, 210, 2, "", 0, new String[]{"bosshunter_2"}, "", false));
        add(new Quest("bosshunter_4", Quest.Kind.BRANCH, "bosshunter", 4, 48, "minecraft:nether_star", Quest.Type.KILL, "minecraft:wither", 2, 215, 2, "", 0, new String[]{"bosshunter_3"}, "", false));
        // BOSSES entries have an empty target and rely on the count alone: 5 here and 15 at the
        // FINAL below.
        add(new Quest("bosshunter_5", Quest.Kind.BRANCH, "bosshunter", 5, 49, "minecraft:dragon_head", Quest.Type.BOSSES, "", 5, 225, 2, "", 0, new String[]{"bosshunter_4"}, "", false));
        add(new Quest("bosshunter_final", Quest.Kind.FINAL, "bosshunter", 6, 49, "minecraft:netherite_sword", Quest.Type.BOSSES, "", 15, 3100, 17, "minecraft:nether_star", 2, new String[]{"bosshunter_5"}, "", false));
        // Wrapping happens only after the last add, so ALL reflects the full list. The result is a
        // view over BUILD rather than a copy, and since nothing in the class appends after this
        // line, its contents are fixed from here on.
        ALL = Collections.unmodifiableList(BUILD);
        // The accumulators start at 0 rather than at the first quest's values, so 0 always lies
        // inside the reported ranges. An empty list would leave all three bounds at 0.
        int top = 0;
        int min = 0;
        int max = 0;

        // One pass over every quest that keeps only the extremes, not which quest holds them. For
        // example, quests with columns -6, 0 and 7 and rows up to 49 give MIN_COL -6, MAX_COL 7
        // and TOP 49.
        for(Quest quest : ALL) {
            top = Math.max(top, quest.row);
            min = Math.min(min, quest.col);
            max = Math.max(max, quest.col);
        }

        // The finals are copied from locals once the loop ends, because a static final must be
        // assigned exactly once. Updating the fields on every iteration would not compile.
        TOP = top;
        MIN_COL = min;
        MAX_COL = max;
    }
}
