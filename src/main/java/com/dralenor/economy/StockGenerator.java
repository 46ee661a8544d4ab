package com.dralenor.economy;

import com.dralenor.Config;
import com.dralenor.data.Offers.Order;
import com.dralenor.data.Offers.ShopOffer;
import com.dralenor.data.Offers.TraderOffer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stock generation for the shop and the wandering trader. Nothing is hand-listed: stock is
 * drawn from the item registry and priced through {@link Values}.
 */
public final class StockGenerator {

    /**
     * SHOP_SIZE is 32 × 9 = 288 slots. The gear, book and potion sections take at most 44 + 18 +
     * 18 = 80 of them, so at least 208 are left for goods and blocks.
     */
    public static final int SHOP_COLUMNS = 9;
    public static final int SHOP_ROWS = 32;
    public static final int SHOP_SIZE = SHOP_ROWS * SHOP_COLUMNS;
    public static final int TRADER_SIZE = 18;
    public static final int ORDER_HOLD_DAYS = 3;

    /** A shop offer tagged with its shelf section, used for sorting. */
    private record Ranked(int category, ShopOffer offer) {}

    /**
     * These are section quotas. The potion loop fills SHOP_POTIONS carrier potions first, then
     * SHOP_ARROWS arrow lots.
     */
    private static final int SHOP_GEAR = 44;
    private static final int SHOP_BOOKS = 18;
    private static final int SHOP_POTIONS = 14;
    private static final int SHOP_ARROWS = 4;

    /** Stack sizes a trader listing rounds down to. */
    private static final int[] TIDY_COUNTS = {1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64};

    public static final float ORDER_DELAY_CHANCE = 0.10f;

    private StockGenerator() {}

    // ---- shop ---------------------------------------------------------

    public static List<ShopOffer> shop(RandomSource random) {
        double markup = Config.SHOP_PRICE_MULTIPLIER.get();
        List<Item> gear = new ArrayList<>();
        List<Item> blocks = new ArrayList<>();
        List<Item> goods = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            // Variant items (the f_42690_ item, potions, tipped arrows) are kept out of these
            // buckets because the book and potion sections build their variants separately.
            if (!Values.tradable(item) || hasVariants(item)) continue;
            if (new ItemStack(item).m_41763_()) gear.add(item);
            else if (item instanceof BlockItem) blocks.add(item);
            else goods.add(item);
        }
        // Each bucket is shuffled so that taking a prefix below gives a random subset with no
        // repeats.
        shuffle(gear, random);
        shuffle(blocks, random);
        shuffle(goods, random);

        List<Ranked> offers = new ArrayList<>();

        // gear: damageable items, some of them enchanted
        for (int i = 0; i < Math.min(SHOP_GEAR, gear.size()); i++) {
            ItemStack stack = new ItemStack(gear.get(i));
            if (stack.m_41792_() && random.m_188501_() < 0.55f) {
                // The level argument lies in 5..30, and about 20% of calls pass true as the last
                // argument.
                stack = EnchantmentHelper.m_220292_(random, stack, 5 + random.m_188503_(26), random.m_188501_() < 0.2f);
            }
            int qty = random.m_188501_() < 0.15f ? 2 : 1;   // ~15% stock two
            offers.add(new Ranked(0, new ShopOffer(stack, qty, price(stack, markup, random), 0)));
        }
        // books: distinct random non-curse enchanted books
        Set<String> seenBooks = new HashSet<>();
        List<Enchantment> books = new ArrayList<>();
        for (Enchantment enchant : ForgeRegistries.ENCHANTMENTS) {
            if (!enchant.m_6589_() && Values.tradable(Items.f_42690_)) books.add(enchant);
        }
        int booksPlaced = 0;
        // A duplicate only uses up a try. The 200-try cap ends the loop when too few distinct
        // books come up, so fewer than 18 may be placed.
        for (int tries = 0; booksPlaced < SHOP_BOOKS && tries < 200 && !books.isEmpty(); tries++) {
            ItemStack book = randomBook(books, random);
            // Books are deduplicated on the string form of their m_41784_() result. Two books
            // count as one offer only when that string matches.
            if (seenBooks.add(book.m_41784_().toString())) {
                offers.add(new Ranked(1, new ShopOffer(book, 1 + random.m_188503_(2),
                        price(book, markup, random), 0)));
                booksPlaced++;
            }
        }
        // potions + tipped arrows
        List<Potion> potions = brewablePotions();
        int potPlaced = 0;
        for (int tries = 0; potPlaced < SHOP_POTIONS + SHOP_ARROWS && tries < 200 && !potions.isEmpty(); tries++) {
            // The first 14 placements are potions. Once potPlaced reaches 14, every remaining slot
            // is an arrow lot of 8.
            boolean arrow = potPlaced >= SHOP_POTIONS;
            Item basis = arrow ? Items.f_42738_ : randomPotionItem(random);
            if (!Values.tradable(basis)) { potPlaced++; continue; } // carrier not tradable: skip its slot
            ItemStack potion = PotionUtils.m_43549_(new ItemStack(basis, arrow ? 8 : 1),
                    potions.get(random.m_188503_(potions.size())));
            // The key includes the carrier item, so the same potion on two carriers gives two
            // offers. The set is shared with the book keys, which carry no item prefix.
            if (seenBooks.add(basis + potion.m_41784_().toString())) {
                int qty = arrow ? 1 + random.m_188503_(SHOP_ARROWS) : 1 + random.m_188503_(3);
                offers.add(new Ranked(2, new ShopOffer(potion, qty, price(potion, markup, random), 0)));
                potPlaced++;
            }
        }

        // the remaining space goes to mundane goods and blocks; goods get at least half of it,
        // more when there are too few blocks to fill the rest
        int free = SHOP_SIZE - offers.size();
        // Example: with free = 208 and 150 blocks, nGoods = max(104, 58) = 104 and nBlocks = 104.
        // With 40 blocks, nGoods = 168 and nBlocks = 40. If goods run short, slots can stay empty.
        int nGoods = Math.min(goods.size(), Math.max(free / 2, free - blocks.size()));
        int nBlocks = Math.min(blocks.size(), free - nGoods);
        for (int i = 0; i < nGoods; i++) offers.add(new Ranked(3, bulkOffer(goods.get(i), markup, random)));
        for (int i = 0; i < nBlocks; i++) offers.add(new Ranked(4, bulkOffer(blocks.get(i), markup, random)));
        // layout: by section, each section sorted most expensive first
        offers.sort(Comparator.comparingInt(Ranked::category)
                .thenComparing(r -> -r.offer().unitPrice));
        List<ShopOffer> out = new ArrayList<>(offers.size());
        for (Ranked r : offers) out.add(r.offer());

        // shop anomalies: ~16% of days one good is mispriced out of the blue; ~4% of days a
        // second one joins it. Crash = a fraction of the normal price; flip = many times it.
        float anomalyRoll = random.m_188501_();
        // A roll below 0.04 gives two anomalies, a roll in 0.04..0.16 gives one. The second call
        // cannot pick the first slot again because that offer's anomaly is no longer 0.
        int anomalies = anomalyRoll < 0.04f ? 2 : anomalyRoll < 0.16f ? 1 : 0;
        for (int i = 0; i < anomalies; i++) freak(out, random);
        return out;
    }

    private static void freak(List<ShopOffer> out, RandomSource random) {
        boolean crash = random.m_188499_();
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            ShopOffer o = out.get(i);
            if (o.anomaly != 0) continue;
            // A crash only hits offers priced 40 or more; a flip only hits offers priced 5..150. A
            // flip at 150 can reach 150 × 48 = 7200.
            if (crash ? o.unitPrice >= 40 : (o.unitPrice >= 5 && o.unitPrice <= 150)) eligible.add(i);
        }
        if (eligible.isEmpty()) return;
        int slot = eligible.get(random.m_188503_(eligible.size()));
        ShopOffer old = out.get(slot);
        // The anomalous offer keeps 1 to 3 units, never more than its old stock. Anomaly and
        // normalPrice are set after construction.
        ShopOffer freaked = new ShopOffer(old.stack, Math.min(old.stock, 1 + random.m_188503_(3)),
                freakPrice(old.unitPrice, crash, random), 0);
        freaked.anomaly = crash ? 1 : 2;
        // normalPrice records the unit price from before the anomaly.
        freaked.normalPrice = old.unitPrice;
        out.set(slot, freaked);
    }

    private static int freakPrice(int normal, boolean crash, RandomSource random) {
        // The crash factor is 0.08..0.25. The flip factor is 8 + 40·u·v: its range is 8..48, but
        // it is skewed low, since the product of two uniforms averages 0.25 (mean about 18).
        double f = crash ? 0.08 + random.m_188500_() * 0.17
                : 8 + 40 * random.m_188500_() * random.m_188500_();
        // Math.round returns a long here, so normal × 48 cannot wrap. The result is clamped to
        // 1..Integer.MAX_VALUE / 2.
        return (int) Math.max(1, Math.min((long) Integer.MAX_VALUE / 2, Math.round(normal * f)));
    }

    /** Anomaly for a trader listing: one eligible offer is repriced far below (crash) or far
     *  above (flip) its normal price, in place. Returns false if no offer qualifies. */
    public static boolean freakTrader(List<TraderOffer> list, RandomSource random) {
        boolean crash = random.m_188499_();
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            TraderOffer o = list.get(i);
            if (o.anomaly != 0) continue;
            // Unlike the shop, a trader flip has no lower price bound.
            if (crash ? o.price >= 40 : o.price <= 150) eligible.add(i);
        }
        if (eligible.isEmpty()) return false;
        int slot = eligible.get(random.m_188503_(eligible.size()));
        TraderOffer old = list.get(slot);
        TraderOffer freaked = new TraderOffer(old.stack, freakPrice(old.price, crash, random), false);
        freaked.anomaly = crash ? 1 : 2;
        freaked.normalPrice = old.price;
        list.set(slot, freaked);
        return true;
    }

    /** Lot size follows unit value: cheap items sell in bigger lots, capped at the stack size. */
    private static ShopOffer bulkOffer(Item item, double markup, RandomSource random) {
        double unit = Values.base(item);
        int maxStack = new ItemStack(item).m_41741_();
        // Lot size by unit value: below 0.75 gives 16, below 2 gives 8, below 5 gives 4, below 12
        // gives 2, otherwise 1. It is then capped by the m_41741_() result.
        int qty = unit < 0.75 ? 16 : unit < 2 ? 8 : unit < 5 ? 4 : unit < 12 ? 2 : 1;
        qty = Math.min(qty, maxStack);
        ItemStack stack = new ItemStack(item, qty);
        int p = price(stack, markup, random);
        // unstackables: one or two; pricey lots: one or two; everything else is stocked
        // to a random total worth of about 80–600.
        int count;
        if (maxStack == 1) count = random.m_188501_() < 0.3f ? 2 : 1;
        else if (p >= 300) count = 1 + random.m_188503_(2);
        else count = Mth.m_14045_(Math.round(((80 + random.m_188503_(520)) / (float) p)), 1, 64);
        return new ShopOffer(stack, count, p, 0);
    }

    // ---- itinerant merchant -------------------------------------------

    /** Wandering-trader listing (up to 18 offers) drawn from vanilla registry items, sorted by price. */
    public static List<TraderOffer> trader(RandomSource random) {
        double markup = Config.TRADER_PRICE_MULTIPLIER.get();
        List<Item> pool = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            // Only items in the "minecraft" namespace enter the pool. Items with no registry key
            // are skipped.
            if (id == null || !id.m_135827_().equals("minecraft")) continue;
            if (Values.tradable(item) && !hasVariants(item)) pool.add(item);
        }
        List<TraderOffer> list = new ArrayList<>();
        if (pool.isEmpty()) return list;
        Set<Item> used = new HashSet<>();
        int guard = 0;
        // Repeats and rejected picks also use up draws, so guard stops the loop at 4000 and the
        // list may end shorter than TRADER_SIZE.
        while (list.size() < TRADER_SIZE && guard++ < 4000) {
            Item pick = pool.get(random.m_188503_(pool.size()));
            if (used.contains(pick)) continue;
            double value = Values.base(pick);
            boolean delivery = random.m_188501_() < 0.12f;
            // A non-delivery pick is kept with probability 1 / (1 + value/6): value 6 keeps half,
            // value 60 about 9%. The 12% delivery rolls skip this filter.
            if (!delivery && random.m_188500_() > 1.0 / (1 + value / 6.0)) continue; // junk is common
            used.add(pick);
            ItemStack stack = new ItemStack(pick);
            if (stack.m_41741_() > 1) {
                // wanted is (4..53) / value, rounded, and tidyCount snaps it down. Example: value
                // 2 and a draw of 34 give 17, which becomes 16.
                int wanted = (int) Math.round((4 + random.m_188503_(50)) / value);
                stack.m_41764_(tidyCount(wanted, stack.m_41741_()));
            }
            // Trader wear settings are cap 0.85, enchant chance 0.25 and level 5..24. The order
            // delivery path uses 0.8, 0.30 and 5..29.
            wear(stack, random, 0.85f, 0.25f, 20);
            list.add(new TraderOffer(stack, price(stack, markup, random), false));
        }
        // freakTrader later replaces entries in place, so the price order is not restored after an
        // anomaly.
        list.sort(Comparator.comparingInt(o -> o.price));
        return list;
    }

    /** Fulfil a special order: the ordered item arrives as a fresh random variant. */
    public static void deliver(Order order, long nowDay, RandomSource random) {
        // books arrive as a random enchanted book, potions and arrows with a random brewable
        // potion, anything else possibly worn and enchanted
        Item base = order.stack.m_41720_();
        // A stored quantity below 1 is raised to 1.
        int qty = Math.max(1, order.stack.m_41613_());
        ItemStack stack = new ItemStack(base);
        if (base == Items.f_42690_) {
            List<Enchantment> all = new ArrayList<>(ForgeRegistries.ENCHANTMENTS.getValues());
            if (!all.isEmpty()) stack = randomBook(all, random);
        } else if (base instanceof net.minecraft.world.item.PotionItem
                || base instanceof net.minecraft.world.item.TippedArrowItem) {
            List<Potion> brewed = brewablePotions();
            if (!brewed.isEmpty()) stack = PotionUtils.m_43549_(stack, brewed.get(random.m_188503_(brewed.size())));
        } else {
            wear(stack, random, 0.8f, 0.30f, 25);
        }
        // The ordered quantity is reapplied because the stack may have been replaced by a new
        // variant above.
        stack.m_41764_(qty);
        order.stack = stack;
        order.delivered = true;
        order.price = price(stack, 1.0, random); // no markup on orders
        // the delivered order is held for ORDER_HOLD_DAYS days from delivery
        order.expiresDay = nowDay + ORDER_HOLD_DAYS;
    }

    // ---- shared mechanics ---------------------------------------------

    private static void wear(ItemStack stack, RandomSource random, float wearCap, float enchantChance, int levelCap) {
        if (!stack.m_41763_()) return;
        if (stack.m_41792_() && random.m_188501_() < enchantChance) {
            EnchantmentHelper.m_220292_(random, stack, 5 + random.m_188503_(levelCap), false);
        }
        // This runs after enchanting. Damage is the m_41776_() result × a uniform draw × wearCap,
        // truncated, so with a cap of 0.8 it is at most 80% of that value.
        stack.m_41721_((int) (stack.m_41776_() * random.m_188501_() * wearCap));
    }

    /** Random enchanted book: any enchantment from the pool, level skewed upward. */
    private static ItemStack randomBook(List<Enchantment> pool, RandomSource random) {
        Enchantment enchant = pool.get(random.m_188503_(pool.size()));
        // span counts the levels from m_44702_() to m_6586_() inclusive; for example, 1..5 gives
        // 5. In 35% of rolls the level is the higher of two draws, which skews it upward.
        int span = enchant.m_6586_() - enchant.m_44702_() + 1;
        int level = enchant.m_44702_() + Math.max(random.m_188503_(span),
                random.m_188501_() < 0.35f ? random.m_188503_(span) : 0);
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(enchant, level));
    }

    private static Item randomPotionItem(RandomSource random) {
        float roll = random.m_188501_();
        // Carrier split: 60% f_42589_, 25% f_42736_, 15% f_42739_.
        return roll < 0.60f ? Items.f_42589_ : roll < 0.85f ? Items.f_42736_ : Items.f_42739_;
    }

    private static List<Potion> brewablePotions() {
        List<Potion> brewable = new ArrayList<>();
        for (Potion potion : ForgeRegistries.POTIONS) {
            if (!potion.m_43488_().isEmpty()) brewable.add(potion); // skip potions without effects
        }
        return brewable;
    }

    public static boolean hasVariants(Item item) {
        return item == Items.f_42690_
                || item instanceof net.minecraft.world.item.PotionItem
                || item instanceof net.minecraft.world.item.TippedArrowItem;
    }

    private static int price(ItemStack stack, double multiplier, RandomSource random) {
        // Example: value 10, multiplier 1.5 and swing 1.1 give 16.5, which rounds up to 17. The
        // price is never below 1.
        return Math.max(1, (int) Math.ceil(Values.value(stack) * multiplier * swing(random)));
    }

    /** Random price waver: lognormal around 1.0, clamped to 0.85..1.20. */
    public static double swing(RandomSource random) {
        // A drawn value below about -1.8 or above about 2.0 hits a bound, since ln(0.85)/0.09 ≈
        // -1.8 and ln(1.2)/0.09 ≈ 2.0.
        return Mth.m_14008_(Math.exp(random.m_188583_() * 0.09), 0.85, 1.20);
    }

    private static int tidyCount(int wanted, int maxStack) {
        int tidy = 1;
        for (int candidate : TIDY_COUNTS) {
            // This keeps the largest tidy count no greater than both wanted and maxStack. wanted =
            // 20 with maxStack = 16 gives 16; a wanted of 0 or less still gives 1.
            if (candidate <= wanted && candidate <= maxStack) tidy = candidate;
        }
        return tidy;
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        // This is a Fisher–Yates shuffle. j must range over 0..i inclusive for every order to be
        // equally likely.
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }
}
