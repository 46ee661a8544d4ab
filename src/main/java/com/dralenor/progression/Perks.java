/*
 * Builds a fixed perk web once, at class load. Each Line constant carries a branch, an icon id and
 * per-tier effect steps, and the static block turns lines into Node objects through chain, which
 * stacks one node per tier down a grid column and links each tier to the one before it. Nodes are
 * stored both in ALL, in insertion order, and in BY_ID for lookup by their "<line>_<tier>" id.
 * Grid bounds and the summed cost are derived after the last node is added. resetNodes and levels
 * read only this static data and a caller-supplied set of owned ids, and neither changes that set.
 */
package com.dralenor.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

// Perk web definition: lines of tiered perks laid out on a grid, grouped into branches.
// Node ids are "<line>_<tier>".
public final class Perks {

    /**
     * ROOT holds the origin and ascension lines, and in resetNodes it stands for every branch at
     * once.
     */
    public enum Branch {
        ROOT(0xFFE9ECF2),
        VITALITY(0xFF5FD38D),
        COMBAT(0xFFEA6A5E),
        MOTION(0xFF6AB4F5),
        CRAFT(0xFFE0A050),
        NATURE(0xFFB5E05A),
        TRADE(0xFFF6C445);

        /**
         * Cached once because values() returns a fresh array on each call.
         */
        public static final Branch[] VALUES = values();
        public final int color;

        Branch(int color) {
            this.color = color;
        }

        /**
         * Lower-cased constant name, e.g. VITALITY gives "vitality"; Locale.ROOT keeps the result
         * the same whatever the system locale is.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // {branch, icon item id, effect added by each tier}. A line has steps.length tiers.
    public enum Line {
        // Origin
        ORIGIN(Branch.ROOT, "nether_star", new int[]{0}),

        // Vitality
        REGEN(Branch.VITALITY, "golden_apple", new int[]{2, 3, 5, 8, 12}),
        HEALTH(Branch.VITALITY, "red_dye", new int[]{2, 2, 2, 2, 2}),
        HUNGER(Branch.VITALITY, "bread", new int[]{10, 10, 15}),
        FALL(Branch.VITALITY, "feather", new int[]{10, 10, 15, 15}),
        SOULBOUND(Branch.VITALITY, "experience_bottle", new int[]{25, 25}),
        LAST_WILL(Branch.VITALITY, "chest", new int[]{1}),
        PHOENIX(Branch.VITALITY, "totem_of_undying", new int[]{1}),
        TOUGHNESS(Branch.VITALITY, "shield", new int[]{3, 3, 3, 4}),
        SECOND_WIND(Branch.VITALITY, "glistering_melon_slice", new int[]{4, 4, 4}),
        IRON_STOMACH(Branch.VITALITY, "rotten_flesh", new int[]{1}),

        // Combat
        DAMAGE(Branch.COMBAT, "iron_sword", new int[]{4, 4, 5, 6, 8}),
        ARMOR(Branch.COMBAT, "iron_chestplate", new int[]{1, 1, 1, 2}),
        CRIT(Branch.COMBAT, "arrow", new int[]{4, 4, 5, 7}),
        KNOCKBACK(Branch.COMBAT, "anvil", new int[]{10, 10, 15}),
        FIRE(Branch.COMBAT, "magma_cream", new int[]{10, 15, 20}),
        THORNS(Branch.COMBAT, "cactus", new int[]{8, 8, 10}),
        LIFESTEAL(Branch.COMBAT, "redstone", new int[]{3, 3, 4}),
        HUNTER(Branch.COMBAT, "leather", new int[]{8, 8, 10, 12}),
        ARCHERY(Branch.COMBAT, "bow", new int[]{6, 6, 8, 10}),
        EXECUTE(Branch.COMBAT, "iron_axe", new int[]{10, 10, 15}),
        SLAYER(Branch.COMBAT, "wither_skeleton_skull", new int[]{10, 15, 20}),
        BERSERK(Branch.COMBAT, "netherite_sword", new int[]{30}),

        // Motion
        SPEED(Branch.MOTION, "sugar", new int[]{3, 3, 4, 5, 6}),
        SWIM(Branch.MOTION, "tropical_fish", new int[]{10, 15, 20}),
        BREATH(Branch.MOTION, "pufferfish", new int[]{25, 25, 25}),
        STEP(Branch.MOTION, "rabbit_foot", new int[]{1}),
        REACH(Branch.MOTION, "spyglass", new int[]{1, 1}),
        NIGHT(Branch.MOTION, "ender_eye", new int[]{1}),
        JUMP(Branch.MOTION, "slime_ball", new int[]{10, 10, 15}),
        ENDER_STEP(Branch.MOTION, "ender_pearl", new int[]{1}),

        // Craft
        MINING(Branch.CRAFT, "iron_pickaxe", new int[]{8, 8, 10, 12, 15}),
        ORE_LUCK(Branch.CRAFT, "raw_gold", new int[]{5, 5, 7, 8}),
        XP(Branch.CRAFT, "lapis_lazuli", new int[]{6, 6, 8, 10, 12}),
        MAGNET(Branch.CRAFT, "lodestone", new int[]{3, 2, 3}),
        REPAIR(Branch.CRAFT, "grindstone", new int[]{1, 1, 1}),
        LUMBER(Branch.CRAFT, "golden_axe", new int[]{15, 15, 20, 25}),
        CAREFUL(Branch.CRAFT, "smithing_table", new int[]{8, 8, 10, 12}),
        SMELTER(Branch.CRAFT, "blast_furnace", new int[]{6, 8, 10, 12}),
        TREASURE(Branch.CRAFT, "diamond", new int[]{1}),

        // Nature
        GREEN_THUMB(Branch.NATURE, "wheat_seeds", new int[]{15, 15, 20, 25, 25}),
        HARVEST(Branch.NATURE, "wheat", new int[]{8, 8, 10, 12}),
        BREEDER(Branch.NATURE, "egg", new int[]{10, 15, 20}),
        TRAMPLE(Branch.NATURE, "leather_boots", new int[]{1}),
        ANGLER(Branch.NATURE, "fishing_rod", new int[]{10, 10, 15}),
        REPLANT(Branch.NATURE, "carrot", new int[]{1}),
        FERTILE(Branch.NATURE, "bone_meal", new int[]{1}),

        // Trade
        TASK_COINS(Branch.TRADE, "gold_ingot", new int[]{4, 4, 5, 6, 8}),
        DISCOUNT(Branch.TRADE, "emerald", new int[]{20, 20, 25, 30}),
        SELL(Branch.TRADE, "gold_nugget", new int[]{3, 3, 4, 5}),
        STORE(Branch.TRADE, "barrel", new int[]{8, 10, 12}),
        EXCHANGE(Branch.TRADE, "amethyst_shard", new int[]{1, 1, 2}),
        BOUNTY(Branch.TRADE, "dragon_head", new int[]{15, 15, 20}),
        NEGOTIATOR(Branch.TRADE, "writable_book", new int[]{5, 5, 5, 5}),
        SMUGGLER(Branch.TRADE, "black_dye", new int[]{20, 20, 30}),
        MAGNATE(Branch.TRADE, "gold_block", new int[]{10}),

        // Ascension
        ASCENSION(Branch.ROOT, "enchanted_golden_apple", new int[]{1});

        /**
         * Shared array indexed by ordinal, as in levels, without copying values() on each use.
         */
        public static final Line[] VALUES = values();
        public final Branch branch;
        private final ResourceLocation iconId;
        /**
         * steps[i] is what tier i+1 adds on top of the tiers below it; the array length fixes the
         * tier count used by tiers() and capstone.
         */
        public final int[] steps;
        /**
         * Filled by icon() on its first call and returned unchanged afterwards.
         */
        private ItemStack icon;

        Line(Branch branch, String icon, int[] steps) {
            this.branch = branch;
            // A bare name such as "golden_apple" has no namespace, so ResourceLocation places it
            // under "minecraft".
            this.iconId = new ResourceLocation(icon);
            this.steps = steps;
        }

        /**
         * Serves both as part of the translation keys and as the prefix of node ids, e.g.
         * LAST_WILL gives "last_will" and its node "last_will_1".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public int tiers() {
            return steps.length;
        }

        // summed effect of the first `tiers` steps
        public int value(int tiers) {
            // Sums steps up to the smaller of tiers and the line length, so zero or a negative
            // count gives 0 and a count past the end gives the full total; e.g. REGEN value(3) =
            // 2+3+5 = 10 and value(9) = 30.
            int total = 0;
            for (int i = 0; i < Math.min(tiers, steps.length); i++) {
                total += steps[i];
            }
            return total;
        }

        /**
         * Key is "perk.progressing." plus key(), e.g. "perk.progressing.regen"; description and
         * effect append ".desc" and ".effect".
         */
        public Component displayName() {
            return Component.m_237115_("perk.progressing." + key());
        }

        public Component description() {
            return Component.m_237115_("perk.progressing." + key() + ".desc");
        }

        /**
         * For DISCOUNT the raw value is split into whole and tenth digits: value(3) = 65 becomes
         * "6.5", while 40 becomes "4" because a zero remainder drops the decimal; every other line
         * passes the int unchanged as the key's argument.
         */
        public Component effect(int value) {
            // discount is stored in tenths and shown with one decimal
            Object display = this == DISCOUNT
                    ? (value % 10 == 0 ? String.valueOf(value / 10) : (value / 10) + "." + (value % 10))
                    : value;
            return Component.m_237110_("perk.progressing." + key() + ".effect", display);
        }

        public ItemStack icon() {
            // The registry lookup runs only on the first call; a null result falls back to
            // Items.f_42517_, and the same stack is handed out afterwards.
            if (icon == null) {
                Item item = ForgeRegistries.ITEMS.getValue(iconId);
                icon = new ItemStack(item != null ? item : Items.f_42517_);
            }
            return icon;
        }
    }

    // one tier of a line, placed at (col, row) on the web; costs `cost` points and requires all `parents`
    public static final class Node {
        /**
         * Built by chain as "<line key>_<tier>" and used as the BY_ID key, so get, parents and
         * owned sets all refer to nodes by this string.
         */
        public final String id;
        public final Line line;
        /**
         * One-based, matching the suffix of id and the count passed to Line.value.
         */
        public final int tier;
        public final int col, row;
        public final int cost;
        /**
         * Empty only for the origin; chain gives a tier-1 node its roots and every later tier
         * exactly its predecessor.
         */
        public final String[] parents;
        /**
         * Set by add from BUILD.size() just before the node is appended.
         */
        public int index; // position in ALL

        Node(String id, Line line, int tier, int col, int row, int cost, String[] parents) {
            this.id = id;
            this.line = line;
            this.tier = tier;
            this.col = col;
            this.row = row;
            this.cost = cost;
            this.parents = parents;
        }
    }

    /**
     * Filled in the same add call as BUILD; a repeated id would replace the earlier entry here
     * while ALL kept both, so ids must stay unique.
     */
    private static final Map<String, Node> BY_ID = new HashMap<>();
    /**
     * Appended to only during the static block; ALL wraps it read-only once the last node is in.
     */
    private static final List<Node> BUILD = new ArrayList<>();
    public static final List<Node> ALL;
    /**
     * Derived from ALL after the layout is built; with this layout TOP is 14 (the MAGNATE node),
     * MIN_COL is -11 (FALL and TOUGHNESS) and MAX_COL is 13.
     */
    public static final int TOP, MIN_COL, MAX_COL, TOTAL_COST;
    public static final int RESET_COST = 3000;

    static {
        // The origin sits at (0, 0), costs 1 and has no parents; each branch's first line hangs
        // off it through "origin_1".
        add(new Node("origin_1", Line.ORIGIN, 1, 0, 0, 1, new String[0]));

        // Vitality
        chain(Line.REGEN, -9, 1, new int[]{2, 4, 7, 12, 20}, "origin_1");
        // Later lines attach to a tier of an earlier line, e.g. HUNGER tier 1 needs regen_2, and
        // its three tiers fill column -10, rows 3 to 5.
        chain(Line.HUNGER, -10, 3, new int[]{3, 6, 10}, tier(Line.REGEN, 2));
        chain(Line.IRON_STOMACH, -10, 6, new int[]{20}, tier(Line.HUNGER, 3));
        chain(Line.HEALTH, -8, 3, new int[]{8, 14, 22, 32, 45}, tier(Line.REGEN, 2));
        chain(Line.FALL, -11, 6, new int[]{3, 5, 8, 12}, tier(Line.HUNGER, 3));
        chain(Line.TOUGHNESS, -11, 10, new int[]{6, 10, 16, 24}, tier(Line.FALL, 4));
        chain(Line.SOULBOUND, -9, 6, new int[]{15, 25}, tier(Line.REGEN, 5));
        chain(Line.LAST_WILL, -9, 9, new int[]{60}, tier(Line.SOULBOUND, 2));
        chain(Line.SECOND_WIND, -7, 8, new int[]{10, 18, 28}, tier(Line.HEALTH, 5));

        // Several roots all become parents of tier 1, so PHOENIX depends on both health_5 and
        // last_will_1, and resetNodes drops it when either is lost.
        chain(Line.PHOENIX, -8, 12, new int[]{90}, tier(Line.HEALTH, 5), tier(Line.LAST_WILL, 1));

        // Combat
        chain(Line.DAMAGE, -3, 1, new int[]{2, 4, 7, 12, 20}, "origin_1");
        chain(Line.ARMOR, -4, 3, new int[]{4, 8, 13, 20}, tier(Line.DAMAGE, 2));
        chain(Line.CRIT, -2, 3, new int[]{5, 9, 15, 24}, tier(Line.DAMAGE, 2));
        chain(Line.HUNTER, -5, 3, new int[]{4, 8, 13, 20}, tier(Line.DAMAGE, 2));
        chain(Line.ARCHERY, -5, 7, new int[]{5, 9, 15, 24}, tier(Line.HUNTER, 4));
        chain(Line.KNOCKBACK, -4, 7, new int[]{5, 9, 14}, tier(Line.ARMOR, 4));
        chain(Line.SLAYER, -4, 10, new int[]{8, 14, 22}, tier(Line.KNOCKBACK, 3));
        chain(Line.FIRE, -3, 6, new int[]{4, 8, 13}, tier(Line.DAMAGE, 5));
        chain(Line.THORNS, -3, 9, new int[]{8, 14, 22}, tier(Line.FIRE, 3));
        chain(Line.LIFESTEAL, -2, 7, new int[]{10, 18, 30}, tier(Line.CRIT, 4));
        chain(Line.EXECUTE, -2, 10, new int[]{10, 18, 28}, tier(Line.LIFESTEAL, 3));

        chain(Line.BERSERK, -3, 13, new int[]{90}, tier(Line.THORNS, 3), tier(Line.EXECUTE, 3));

        // Motion
        chain(Line.SPEED, 0, 1, new int[]{2, 4, 7, 12, 20}, "origin_1");
        chain(Line.SWIM, 1, 3, new int[]{3, 6, 10}, tier(Line.SPEED, 2));
        chain(Line.JUMP, -1, 3, new int[]{4, 8, 13}, tier(Line.SPEED, 2));
        chain(Line.BREATH, 1, 6, new int[]{3, 6, 10}, tier(Line.SWIM, 3));
        chain(Line.ENDER_STEP, 1, 10, new int[]{45}, tier(Line.BREATH, 3));
        chain(Line.STEP, 0, 6, new int[]{15}, tier(Line.SPEED, 5));
        chain(Line.REACH, 0, 7, new int[]{18, 30}, tier(Line.STEP, 1));
        chain(Line.NIGHT, -1, 9, new int[]{25}, tier(Line.REACH, 2));

        // Craft
        chain(Line.MINING, 3, 1, new int[]{2, 4, 7, 12, 20}, "origin_1");
        chain(Line.XP, 4, 3, new int[]{3, 6, 10, 16, 25}, tier(Line.MINING, 2));
        chain(Line.LUMBER, 5, 3, new int[]{3, 6, 10, 15}, tier(Line.MINING, 2));
        chain(Line.SMELTER, 5, 7, new int[]{5, 9, 15, 24}, tier(Line.LUMBER, 4));
        chain(Line.ORE_LUCK, 2, 4, new int[]{6, 11, 18, 28}, tier(Line.MINING, 3));
        chain(Line.CAREFUL, 2, 8, new int[]{6, 11, 18, 28}, tier(Line.ORE_LUCK, 4));
        chain(Line.MAGNET, 3, 6, new int[]{5, 9, 15}, tier(Line.MINING, 5));
        chain(Line.REPAIR, 4, 8, new int[]{8, 14, 22}, tier(Line.XP, 5));
        chain(Line.TREASURE, 3, 12, new int[]{80}, tier(Line.CAREFUL, 4), tier(Line.REPAIR, 3));

        // Nature
        chain(Line.GREEN_THUMB, 8, 1, new int[]{2, 4, 7, 12, 20}, "origin_1");
        chain(Line.HARVEST, 7, 3, new int[]{4, 8, 13, 20}, tier(Line.GREEN_THUMB, 2));
        chain(Line.BREEDER, 9, 3, new int[]{4, 8, 14}, tier(Line.GREEN_THUMB, 2));
        chain(Line.TRAMPLE, 8, 6, new int[]{6}, tier(Line.GREEN_THUMB, 5));
        chain(Line.ANGLER, 9, 6, new int[]{5, 9, 15}, tier(Line.BREEDER, 3));
        chain(Line.REPLANT, 7, 8, new int[]{30}, tier(Line.HARVEST, 4));
        chain(Line.FERTILE, 8, 10, new int[]{70}, tier(Line.TRAMPLE, 1), tier(Line.REPLANT, 1));

        // Trade
        chain(Line.TASK_COINS, 12, 1, new int[]{2, 4, 7, 12, 20}, "origin_1");
        chain(Line.DISCOUNT, 11, 3, new int[]{4, 8, 13, 20}, tier(Line.TASK_COINS, 2));
        chain(Line.SELL, 13, 3, new int[]{4, 8, 13, 20}, tier(Line.TASK_COINS, 2));
        chain(Line.STORE, 12, 6, new int[]{6, 11, 18}, tier(Line.TASK_COINS, 5));
        chain(Line.EXCHANGE, 13, 7, new int[]{5, 10, 16}, tier(Line.SELL, 4));
        chain(Line.BOUNTY, 11, 7, new int[]{6, 12, 20}, tier(Line.DISCOUNT, 4));
        chain(Line.NEGOTIATOR, 11, 10, new int[]{6, 10, 16, 24}, tier(Line.BOUNTY, 3));
        chain(Line.SMUGGLER, 13, 10, new int[]{8, 14, 22}, tier(Line.EXCHANGE, 3));
        // MAGNATE takes three roots, from three different Trade lines.
        chain(Line.MAGNATE, 12, 14, new int[]{90}, tier(Line.NEGOTIATOR, 4), tier(Line.SMUGGLER, 3), tier(Line.STORE, 3));

        // Ascension
        chain(Line.ASCENSION, 0, 12, new int[]{120}, tier(Line.NIGHT, 1));

        // Wrapped only after the last add, so from here on ALL and BY_ID hold the same nodes.
        ALL = Collections.unmodifiableList(BUILD);
        // Bounds start at the opposite extremes so that the first node sets each one.
        int top = Integer.MIN_VALUE, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, cost = 0;
        for (Node n : ALL) {
            top = Math.max(top, n.row);
            min = Math.min(min, n.col);
            max = Math.max(max, n.col);
            cost += n.cost;
        }
        TOP = top;
        MIN_COL = min;
        MAX_COL = max;
        TOTAL_COST = cost;
    }

    private Perks() {
    }

    /**
     * index is assigned before appending so that it equals the node's position in BUILD and
     * therefore in ALL.
     */
    private static void add(Node node) {
        node.index = BUILD.size();
        BUILD.add(node);
        BY_ID.put(node.id, node);
    }

    // adds one node per tier, stacked down from (col, row); tier 1 requires `roots`, every later tier
    // the one before it. Returns the last tier's id
    private static String chain(Line line, int col, int row, int[] costs, String... roots) {
        String prev = null;
        for (int i = 0; i < costs.length; i++) {
            String id = line.key() + "_" + (i + 1);
            // Tier i+1 goes to row+i in the same column and costs costs[i]; e.g. REGEN from row 1
            // with costs {2,4,7,12,20} yields regen_1 to regen_5 on rows 1 to 5, with regen_3
            // costing 7 and requiring regen_2.
            add(new Node(id, line, i + 1, col, row + i, costs[i], i == 0 ? roots : new String[]{prev}));
            prev = id;
        }
        return prev;
    }

    /**
     * Only formats the id and does not check that such a node exists; parent ids are looked up
     * later, in resetNodes.
     */
    private static String tier(Line line, int tier) {
        return line.key() + "_" + tier;
    }

    /**
     * Returns null for an id that matches no node.
     */
    public static Node get(String id) {
        return BY_ID.get(id);
    }

    public static boolean capstone(Node node) {
        // ROOT-branch lines (origin, ascension) always qualify; otherwise only single-tier lines
        // costing at least 45 do, so ENDER_STEP (45) and PHOENIX (90) count while NIGHT (25) does
        // not.
        return node.line.branch == Branch.ROOT || (node.line.tiers() == 1 && node.cost >= 45);
    }

    // nodes lost by resetting a branch (ROOT = every branch), plus every owned node whose parent is
    // no longer owned; the origin always stays
    public static List<Node> resetNodes(Set<String> owned, Branch branch) {
        // Works on a copy, so the caller's set is untouched; owned ids that match no node are
        // never examined.
        Set<String> left = new HashSet<>(owned);
        List<Node> removed = new ArrayList<>();
        // First pass drops every owned non-origin node of the chosen branch, or all of them for
        // ROOT, which also covers ASCENSION since its branch is ROOT.
        for (Node node : ALL) {
            if (node.line != Line.ORIGIN && left.contains(node.id)
                    && (branch == Branch.ROOT || node.line.branch == branch)) {
                left.remove(node.id);
                removed.add(node);
            }
        }
        // Full passes repeat until one removes nothing, so cascades finish whatever the list
        // order; e.g. resetting MOTION removes night_1 in the first pass, and ascension_1 then
        // goes here because its parent is gone.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Node node : ALL) {
                if (node.line != Line.ORIGIN && left.contains(node.id)) {
                    for (String parent : node.parents) {
                        Node above = BY_ID.get(parent);
                        // Origin parents never trigger removal and unknown parent ids are skipped;
                        // a single missing parent is enough to drop the node.
                        if (above != null && above.line != Line.ORIGIN && !left.contains(parent)) {
                            // Taking the id out of left records the loss and keeps the node from
                            // being added to removed a second time.
                            left.remove(node.id);
                            removed.add(node);
                            changed = true;
                            break;
                        }
                    }
                }
            }
        }
        // First-pass nodes come first in ALL order, followed by cascaded nodes in the order they
        // were found.
        return removed;
    }

    // the highest owned tier of each line (0 = none), indexed by line ordinal
    public static int[] levels(java.util.Set<String> owned) {
        // One slot per Line ordinal, each starting at 0.
        int[] lvl = new int[Line.VALUES.length];
        for (String id : owned) {
            Node n = BY_ID.get(id);
            // Keeps the highest tier rather than counting ids, so owning regen_1 and regen_3 gives
            // REGEN level 3 even without regen_2; ids with no node are skipped.
            if (n != null) lvl[n.line.ordinal()] = Math.max(lvl[n.line.ordinal()], n.tier);
        }
        return lvl;
    }
}
