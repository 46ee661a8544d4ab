/*
 * Assigns registered items a trade value and prices whole stacks from it. When dirtied by setSeeds
 * or markDirty, ensure rebuilds the shared item-to-value table: registry items are split into
 * blocked and candidate, seeds are applied, then recipe costs are relaxed in repeated passes until
 * no value drops or 32 passes have run. Reads go through base, which treats any item missing from
 * the table as worth 0 and so untradable. value and resale add potion effects, enchantments, wear,
 * stack size and container contents on top of the base, while trend gives a separate per-day
 * multiplier. The seeds and table are static state shared by every caller, so new seeds show up
 * only after the next ensure.
 */
package com.dralenor.economy;

import com.dralenor.Progressing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TippedArrowItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item valuation: every item's value is derived from the cheapest way to obtain it,
 * computed as a relaxation over recipes (value(result) <= sum of cheapest ingredient
 * values * an effort multiplier, iterated to a fixed point). Seeded values take
 * precedence over inference; anything not derivable, and anything blocked, is not
 * tradable.
 */
public final class Values {
    private Values() {}

    /**
     * Items in this tag are blocked, so seeds and recipes cannot give them a value: blocked items
     * are removed after seeding and again after relaxation.
     */
    public static final TagKey<Item> UNTRADABLE = ItemTags.create(Progressing.id("untradable"));

    /**
     * These bare paths are checked only under the minecraft namespace, so a modded item with the
     * same path is not blocked by this set.
     */
    private static final Set<String> BLOCKED = Set.of(
            "air", "bedrock", "barrier", "light", "structure_void", "structure_block",
            "jigsaw", "command_block", "chain_command_block", "repeating_command_block",
            "command_block_minecart", "debug_stick", "knowledge_book", "spawner",
            "end_portal_frame", "written_book", "filled_map", "player_head",
            "petrified_oak_slab", "farmland", "dirt_path", "budding_amethyst",
            "reinforced_deepslate", "frogspawn", "chorus_plant", "bundle",
            "suspicious_sand", "suspicious_gravel");

    /**
     * A flat cost added to every cooking recipe in place of the craft multiplier; smelting one
     * ingredient worth 2 gives 2 + 0.4 = 2.4 per result.
     */
    private static final double SMELT_FUEL = 0.4;
    /**
     * Applied to crafting and smithing sums so a made item costs a little more than its parts;
     * four planks at 1 each into one result give 4 * 1.05 = 4.2.
     */
    private static final double CRAFT_EFFORT = 1.05;

    /**
     * Keys are exact ids, "#" tags or '*' patterns; LinkedHashMap keeps insertion order, so within
     * one seeding pass a later key overwrites an earlier one.
     */
    private static Map<String, Double> seeds = new LinkedHashMap<>();
    /**
     * Replaced as a whole by ensure rather than edited in place; identity keys work because each
     * registered item is a single shared instance.
     */
    private static Map<Item, Double> values = new IdentityHashMap<>();
    /**
     * Starts true so the first ensure call builds the table.
     */
    private static boolean dirty = true;

    /** Stacks carrying this tag are worth nothing. */
    public static final String SUPPLIER_TAG = "ProgressingSupplier";

    /**
     * The map is stored as given, without a copy, and takes effect only on the next ensure.
     */
    static void setSeeds(Map<String, Double> loaded) {
        seeds = loaded;
        dirty = true;
    }

    public static void markDirty() {
        dirty = true;
    }

    /** Recompute values if a reload dirtied them. Returns true when values changed. */
    public static boolean ensure(MinecraftServer server) {
        if (!dirty) {
            return false;
        }
        // Cleared before resolving, so if resolve throws, the old table stays and no rebuild is
        // tried until something marks the table dirty again.
        dirty = false;
        values = resolve(server);
        return true;
    }

    // ---- Reads ---------------------------------------------------------------

    public static double base(Item item) {
        // Blocked, unpriced and non-positive items are never in the table, so all of them read as
        // 0.
        Double v = values.get(item);
        return v == null ? 0 : v;
    }

    public static boolean tradable(Item item) {
        return base(item) > 0;
    }

    /** Item ids with a positive value — the tradable set the client mirrors for UI gating. */
    public static java.util.BitSet tradableIds() {
        // Numeric registry ids let the client rebuild the set; every key left in the table has a
        // positive value, so this matches tradable.
        java.util.BitSet set = new java.util.BitSet();
        for (Item item : values.keySet()) {
            set.set(Item.m_41393_(item));
        }
        return set;
    }

    public static double value(ItemStack stack) {
        // Full enchantment weight, with container contents included.
        return value(stack, true, 1.0);
    }

    /**
     * The shop's resale value for a stack: like {@link #value}, but only the fraction
     * {@code ENCHANT_RESALE} of the enchantment component counts.
     *
     * Tuning: {@code ENCHANT_RESALE} is the fraction retained (0.3 = a 70% haircut).
     */
    public static final double ENCHANT_RESALE = 0.3;

    /**
     * Only the enchantment part is scaled; base, potion effects, wear and count are unchanged, and
     * contents are priced with the same factor.
     */
    public static double resale(ItemStack stack) {
        return value(stack, true, ENCHANT_RESALE);
    }

    /**
     * Compute a value. {@code includeContainer} adds the contents of block items such as
     * shulker boxes (valued without their own contents). Potions and tipped arrows also
     * price by their effects.
     *
     * <p>{@code curseFactor} scales the enchantment component: 1.0 is the full computed
     * value; {@code ENCHANT_RESALE} is used for resale (see {@link #resale}).
     */
    private static double value(ItemStack stack, boolean includeContainer, double curseFactor) {
        if (stack.m_41619_()) {
            return 0;
        }
        Item item = stack.m_41720_();
        // A supplier-tagged stack is worth 0 whatever its item, and this also zeroes such stacks
        // inside a container.
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(SUPPLIER_TAG)) {
            return 0;
        }
        double v = base(item);
        // An untradable item stays at 0 even with enchantments, effects or contents.
        if (v <= 0) {
            return 0;
        }
        if (item instanceof PotionItem) {
            v = v + potionValue(stack);
        } else if (item instanceof TippedArrowItem) {
            // Arrows carry an eighth of the effect value: effects summing to 24 add 3 per arrow.
            v = v + potionValue(stack) / 8.0;
        }
        // Enchantments are ADDITIVE on top of the base, not multiplicative. A curse SUBTRACTS.
        double enchants = enchantValue(stack) * curseFactor;
        // Floor: an item whose enchantments net negative keeps at least half its value.
        v = Math.max(v * 0.5, v + enchants);
        // Wear: the value scales DOWN with remaining durability, to a 20% floor.
        if (stack.m_41763_() && stack.m_41776_() > 0) {
            // Clamped to 0..1; 250 damage out of 1000 leaves 0.75, so the multiplier is 0.2 + 0.8
            // * 0.75 = 0.8.
            double frac = 1.0 - (double) stack.m_41773_() / stack.m_41776_();
            v = v * (0.2 + 0.8 * Math.max(0, Math.min(1, frac)));
        }
        // Per-item adjustments come before the count; contents are added afterwards and are not
        // multiplied by stack size.
        v = v * stack.m_41613_();
        // Shulker contents count at face value.
        if (includeContainer && item instanceof BlockItem) {
            // The nested call passes false, so a container inside a container adds only its own
            // value, not what it holds.
            v = v + contentsValue(stack, curseFactor);
        }
        return v;
    }

    /**
     * Each effect adds 10, plus 8 per amplifier step, plus 2 per minute; duration is in ticks at
     * 20 per second. Amplifier 1 for 3600 ticks (3 min) gives 10 + 8 + 6 = 24.
     */
    private static double potionValue(ItemStack stack) {
        // Effect-sum heuristic. Duration is capped at 8 minutes.
        double total = 0;
        for (MobEffectInstance effect : PotionUtils.m_43547_(stack)) {
            // 9600 ticks is the 8-minute cap.
            double sec = Math.min(effect.m_19557_(), 9600) / 20.0;
            total = total + (10 + 8 * effect.m_19564_() + 2.0 * (sec / 60));
        }
        return total;
    }

    // ---- Enchantments (ladder-aware) -------------------------------------------

    /** Trade-value contribution of a stack's enchantments (before the resale split). */
    private static double enchantValue(ItemStack stack) {
        // A curse counts as minus ENCHANT_RESALE times its worth, so a curse worth 2000 subtracts
        // 600 before curseFactor scales the total.
        double total = 0;
        for (java.util.Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
            Enchantment ench = entry.getKey();
            if (ench == null) continue; // defensive: skip a tag that resolved to no enchantment
            double w = enchantWorth(ench, entry.getValue());
            total = total + (ench.m_6589_() ? -ENCHANT_RESALE * w : w);
        }
        return total;
    }

    /**
     * The peak value of one enchantment, in the same scale as item prices. A per-id table
     * for known enchants, a prior by rarity for unknown ones, and a bump for treasure
     * enchantments. Tune by id in {@code ENCHANT_PEAKS}.
     */
    private static final java.util.Map<String, Double> ENCHANT_PEAKS = java.util.Map.ofEntries(
            java.util.Map.entry("minecraft:mending", 4200.0),
            java.util.Map.entry("minecraft:efficiency", 4200.0),
            java.util.Map.entry("minecraft:protection", 4000.0),
            java.util.Map.entry("minecraft:sharpness", 4000.0),
            java.util.Map.entry("minecraft:unbreaking", 3600.0),
            java.util.Map.entry("minecraft:fortune", 4300.0),
            java.util.Map.entry("minecraft:looting", 3800.0),
            java.util.Map.entry("minecraft:power", 3600.0),
            java.util.Map.entry("minecraft:silk_touch", 3400.0),
            java.util.Map.entry("minecraft:feather_falling", 3000.0),
            java.util.Map.entry("minecraft:infinity", 3400.0),
            java.util.Map.entry("minecraft:swift_sneak", 3400.0),
            java.util.Map.entry("minecraft:soul_speed", 2600.0),
            java.util.Map.entry("minecraft:depth_strider", 2600.0),
            java.util.Map.entry("minecraft:respiration", 2400.0),
            java.util.Map.entry("minecraft:frost_walker", 2400.0),
            java.util.Map.entry("minecraft:fire_aspect", 2600.0),
            java.util.Map.entry("minecraft:thorns", 2400.0),
            java.util.Map.entry("minecraft:riptide", 2600.0),
            java.util.Map.entry("minecraft:loyalty", 2400.0),
            java.util.Map.entry("minecraft:multishot", 2400.0),
            java.util.Map.entry("minecraft:quick_charge", 2400.0),
            java.util.Map.entry("minecraft:luck_of_the_sea", 2600.0),
            java.util.Map.entry("minecraft:lure", 2400.0),
            java.util.Map.entry("minecraft:channeling", 2400.0),
            java.util.Map.entry("minecraft:impaling", 2200.0),
            java.util.Map.entry("minecraft:flame", 2200.0),
            java.util.Map.entry("minecraft:sweeping", 2000.0),
            java.util.Map.entry("minecraft:smite", 2200.0),
            java.util.Map.entry("minecraft:piercing", 2000.0),
            java.util.Map.entry("minecraft:blast_protection", 2200.0),
            java.util.Map.entry("minecraft:fire_protection", 2200.0),
            java.util.Map.entry("minecraft:projectile_protection", 2200.0),
            java.util.Map.entry("minecraft:aqua_affinity", 2000.0),
            java.util.Map.entry("minecraft:bane_of_arthropods", 2000.0),
            java.util.Map.entry("minecraft:punch", 1800.0),
            java.util.Map.entry("minecraft:knockback", 1800.0));

    /**
     * Looked up by the full id string; a tuned entry wins over both the rarity prior and the
     * treasure bump.
     */
    public static double enchantPeak(Enchantment ench) {
        ResourceLocation key = ForgeRegistries.ENCHANTMENTS.getKey(ench);
        Double tuned = key == null ? null : ENCHANT_PEAKS.get(key.toString());
        if (tuned != null) return tuned;
        // The switch covers all four rarities, so it needs no default.
        double peak = switch (ench.m_44699_()) {
            case COMMON -> 1800;
            case UNCOMMON -> 2300;
            case RARE -> 2900;
            case VERY_RARE -> 3400;
        };
        // A very rare treasure enchantment with no table entry gets 3400 * 1.25 = 4250.
        if (ench.m_6591_()) peak *= 1.25; // treasure enchantment
        return peak;
    }

    /**
     * The value an enchantment at this level contributes: {@link #enchantPeak} scaled by
     * {@code 0.35 + 0.65 * (level/max)^1.5}, with {@code level/max} capped at 2.
     */
    public static double enchantWorth(Enchantment ench, int level) {
        // Levels below 1 count as 1, and a max level below 1 counts as 1, so the division never
        // divides by zero.
        level = Math.max(1, level);
        // Level 3 of max 5 gives crest 0.6; 0.6^1.5 is about 0.465, so the factor is 0.35 + 0.302
        // = 0.652, about 2608 on a 4000 peak. Max level gives exactly the peak; a crest of 2 gives
        // about 2.19 times it.
        double crest = Math.min(2.0, (double) level / Math.max(1, ench.m_6586_()));
        return enchantPeak(ench) * (0.35 + 0.65 * Math.pow(crest, 1.5));
    }

    /** Read-only view of the table, for admins / export. */
    public static Map<Item, Double> table() {
        // The view wraps the map current at call time; once ensure swaps in a new table, an older
        // view keeps showing the old one.
        return Collections.unmodifiableMap(values);
    }

    private static double contentsValue(ItemStack stack, double curseFactor) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41737_("BlockEntityTag");
        // Tag type 9 is a list; a stack with no block-entity data or no Items list adds nothing.
        if (tag == null || !tag.m_128425_("Items", 9)) {
            return 0;
        }
        // Type 10 asks for compound elements, one per saved stack.
        ListTag items = tag.m_128437_("Items", 10);
        double total = 0;
        for (int i = 0; i < items.size(); i++) {
            // Each saved entry is rebuilt into a stack and valued with includeContainer false.
            total = total + value(ItemStack.m_41712_(items.m_128728_(i)), false, curseFactor);
        }
        return total;
    }

    /**
     * Per-(item, day) price multiplier, 0.85..1.15 — deterministic, seeded by the world
     * seed so markets differ between worlds. No state, no persistence: the multiplier
     * only changes when the day number does.
     */
    public static double trend(Item item, long day, long worldSeed) {
        // An item with no registry key hashes only the seed and the day.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        // Day and id hash are spread by separate odd multipliers before the xor, so changing
        // either input moves many bits.
        long h = worldSeed ^ (day * 0x9E3779B97F4A7C15L)
                ^ (key == null ? 0 : key.toString().hashCode() * 0xC2B2AE3D27D4EB4FL);
        // The shift-and-multiply rounds mix every input bit across the whole word, so adjacent
        // days or ids give unrelated outputs.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits become a double in [0, 1), so the result lies in [0.85, 1.15).
        double unit = (h >>> 11) / (double) (1L << 53);
        return 0.85 + unit * 0.30;
    }

    // ---- Inference -----------------------------------------------------------

    private static boolean blocked(Item item, ResourceLocation key) {
        // Air, spawn eggs and game-master block items are always blocked.
        if (item == Items.f_41852_ || item instanceof SpawnEggItem || item instanceof GameMasterBlockItem) {
            return true;
        }
        if (item.m_204114_().m_203656_(UNTRADABLE)) {
            return true;
        }
        // Matches "creative" anywhere in the namespace or path.
        if (key.toString().contains("creative")) {
            return true;
        }
        // Vanilla ids in the set, and every vanilla id starting with infested_, are blocked.
        return key.m_135827_().equals("minecraft")
                && (BLOCKED.contains(key.m_135815_()) || key.m_135815_().startsWith("infested_"));
    }

    /**
     * One way to make a result: ingredients holds one array of alternatives per slot, count is how
     * many results the recipe yields, and extra is a fixed added cost, nonzero only for cooking.
     */
    private record Entry(Item result, int count, List<Item[]> ingredients, double extra) {}

    private static Map<Item, Double> resolve(MinecraftServer server) {
        long t0 = System.nanoTime();
        Map<Item, Double> result = new IdentityHashMap<>();
        Set<Item> blockedItems = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Item> items = new ArrayList<>();

        // Items without a key are neither candidates nor blocked, so they can never be priced.
        for (Item item : ForgeRegistries.ITEMS) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key == null) {
                continue;
            }
            if (blocked(item, key)) {
                blockedItems.add(item);
            } else {
                items.add(item);
            }
        }

        // Seeds go in first; fixed holds every seeded item so its recipes are skipped below, and
        // no recipe can lower a seed.
        applySeeds(result, blockedItems);
        Set<Item> fixed = Collections.newSetFromMap(new IdentityHashMap<>());
        fixed.addAll(result.keySet());

        net.minecraft.core.RegistryAccess regs = server.m_206579_();
        List<Entry> entries = new ArrayList<>();
        List<SmithingTransformRecipe> smithing = new ArrayList<>();
        for (Recipe<?> recipe : server.m_129894_().m_44051_()) {
            try {
                // Special recipes are skipped; they have no fixed ingredient list to price.
                if (recipe.m_5598_()) {
                    continue;
                }
                ItemStack out = recipe.m_8043_(regs);
                // Recipes yielding nothing, a seeded item or a blocked item are dropped before any
                // work.
                if (out.m_41619_() || fixed.contains(out.m_41720_()) || blockedItems.contains(out.m_41720_())) {
                    continue;
                }
                // Smithing is kept apart because its inputs are matched per role against every
                // priced item, not read as a slot list.
                if (recipe instanceof SmithingTransformRecipe smith) {
                    smithing.add(smith);
                    continue;
                }
                List<Item[]> slots = new ArrayList<>();
                boolean priceable = true;
                for (Ingredient ingredient : recipe.m_7527_()) {
                    // Empty grid cells are skipped, but an ingredient that matches no items makes
                    // the whole recipe unpriceable.
                    if (ingredient.m_43947_()) {
                        continue;
                    }
                    ItemStack[] choices = ingredient.m_43908_();
                    if (choices.length == 0) {
                        priceable = false;
                        break;
                    }
                    Item[] alt = new Item[choices.length];
                    for (int i = 0; i < choices.length; i++) {
                        alt[i] = choices[i].m_41720_();
                    }
                    slots.add(alt);
                }
                // A recipe with no real ingredients would make its result free, so it is dropped.
                if (!priceable || slots.isEmpty()) {
                    continue;
                }
                double extra = recipe instanceof AbstractCookingRecipe ? SMELT_FUEL : 0;
                // The count is at least 1 so the per-result division below never divides by zero.
                entries.add(new Entry(out.m_41720_(), Math.max(1, out.m_41613_()), slots, extra));
            } catch (RuntimeException ignored) {
                // A broken or modded recipe must not take price resolution down with it.
                Progressing.LOGGER.debug("Ignoring recipe {} while pricing items", recipe.m_6423_(), ignored);
            }
        }

        // Entries read values lowered earlier in the same pass, so one pass can carry a price
        // along several recipes; the loop stops early once a pass lowers nothing.
        for (int pass = 0; pass < 32; pass++) {
            boolean changed = false;
            for (Entry entry : entries) {
                double cost = entry.extra;
                boolean ready = true;
                for (Item[] slot : entry.ingredients) {
                    double best = cheapest(result, slot);
                    // A slot with no priced alternative skips the entry for this pass only; a
                    // later pass may price it.
                    if (best < 0) {
                        ready = false;
                        break;
                    }
                    cost = cost + best;
                }
                if (ready) {
                    // Cooking divides (sum + 0.4) by count; crafting divides sum * 1.05 by count,
                    // so three ingredients at 2 making four results give 6 * 1.05 / 4 = 1.575
                    // each.
                    changed |= lower(result, entry.result,
                            cost * (entry.extra > 0 ? 1.0 : CRAFT_EFFORT) / entry.count);
                }
            }
            for (SmithingTransformRecipe smith : smithing) {
                double template = -1, base = -1, addition = -1;
                // For each smithing recipe, every candidate with a value is tested in each pass,
                // keeping the cheapest match for template, base and addition.
                for (Item item : items) {
                    Double value = result.get(item);
                    if (value == null) {
                        continue;
                    }
                    ItemStack stack = new ItemStack(item);
                    if (smith.m_266166_(stack) && (template < 0 || value < template)) {
                        template = value;
                    }
                    if (smith.m_266343_(stack) && (base < 0 || value < base)) {
                        base = value;
                    }
                    if (smith.m_266253_(stack) && (addition < 0 || value < addition)) {
                        addition = value;
                    }
                }
                if (template >= 0 && base >= 0 && addition >= 0) {
                    Item out = smith.m_8043_(regs).m_41720_();
                    // Smithing takes the three cheapest role values times the craft effort and
                    // never divides by the output count.
                    changed |= lower(result, out, (template + base + addition) * CRAFT_EFFORT);
                }
            }
            if (!changed) {
                break;
            }
        }

        // Seeds at or below zero survive relaxation, since lower never replaces an existing value
        // with a larger one, so they are removed here with any blocked item.
        result.keySet().removeAll(blockedItems);
        result.values().removeIf(v -> v <= 0);

        // The untraceable count is candidates minus priced items.
        Progressing.LOGGER.info("Priced {} of {} items ({} seeded, {} without a traceable value) in {} ms",
                result.size(), items.size(), fixed.size(), items.size() - result.size(),
                (System.nanoTime() - t0) / 1_000_000);
        return result;
    }

    /**
     * Three passes of rising priority: wildcards, then tags, then exact ids, each overwriting the
     * one before.
     */
    private static void applySeeds(Map<Item, Double> result, Set<Item> blocked) {
        net.minecraftforge.registries.tags.ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        // Wildcards first, so an exact id can still override a pattern below.
        for (Map.Entry<String, Double> entry : seeds.entrySet()) {
            String id = entry.getKey();
            if (id.startsWith("#") || id.indexOf('*') < 0) {
                continue;
            }
            // The id is quoted whole, and each '*' closes the quote, matches id characters, and
            // reopens it; since ':' is not in the class, "minecraft:*_wool" matches
            // "minecraft:white_wool" but a star never spans the namespace.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                    java.util.regex.Pattern.quote(id).replace("*", "\\E[a-z0-9_./-]*\\Q"));
            for (Item item : ForgeRegistries.ITEMS) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
                if (key != null && pattern.matcher(key.toString()).matches()) {
                    result.put(item, entry.getValue());
                }
            }
        }
        // Tags next, so an exact id can still override a tag.
        for (Map.Entry<String, Double> entry : seeds.entrySet()) {
            String id = entry.getKey();
            if (id.startsWith("#")) {
                // Without a tag manager, tag seeds are ignored.
                if (tags == null) {
                    continue;
                }
                // An id that fails to parse comes back null and is skipped.
                ResourceLocation key = ResourceLocation.m_135820_(id.substring(1));
                if (key == null) {
                    continue;
                }
                for (Item item : tags.getTag(ItemTags.create(key))) {
                    result.put(item, entry.getValue());
                }
            }
        }
        for (Map.Entry<String, Double> entry : seeds.entrySet()) {
            String id = entry.getKey();
            if (id.startsWith("#") || id.indexOf('*') >= 0) {
                continue;
            }
            ResourceLocation key = ResourceLocation.m_135820_(id);
            // Ids that are malformed or not registered are ignored.
            if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) {
                continue;
            }
            result.put(ForgeRegistries.ITEMS.getValue(key), entry.getValue());
        }
        // Blocked items lose even an exact-id seed.
        result.keySet().removeAll(blocked);
    }

    /**
     * Returns -1 when no alternative has a value yet. An item that leaves a remainder is charged
     * its value minus the remainder's value, floored at 0.1: worth 10 leaving one worth 6 costs 4.
     */
    private static double cheapest(Map<Item, Double> result, Item[] slot) {
        double best = -1;
        for (Item item : slot) {
            Double value = result.get(item);
            if (value != null) {
                double cost = value;
                ItemStack stack = new ItemStack(item);
                if (stack.hasCraftingRemainingItem()) {
                    Double refund = result.get(stack.getCraftingRemainingItem().m_41720_());
                    if (refund != null) {
                        cost = Math.max(0.1, cost - refund);
                    }
                }
                if (best < 0 || cost < best) {
                    best = cost;
                }
            }
        }
        return best;
    }

    private static boolean lower(Map<Item, Double> result, Item item, double value) {
        // Air and non-positive values are never stored.
        if (item == Items.f_41852_ || value <= 0) {
            return false;
        }
        Double current = result.get(item);
        // The 1e-9 tolerance keeps rounding noise from counting as a change and forcing extra
        // passes.
        if (current != null && current <= value + 1e-9) {
            return false;
        }
        result.put(item, value);
        return true;
    }
}
