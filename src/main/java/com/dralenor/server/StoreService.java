/*
 * Runs the server side of player-owned stores and the menu actions that change them. tick() turns
 * elapsed world time into whole simulated hours per store, and each hour() draws a Poisson number
 * of customers who each run customer() to pick a slot, buy or walk out. morning() closes each
 * finished day, folds counters into history and calls settle() when a store's bill falls due,
 * which can evict a rented store. action() checks that the menu is open, dispatches one op and
 * then calls changed(), which marks the economy data dirty and syncs. All of this reads and writes
 * the player's PlayerProgress: its TC and coins, the saturation map, storeClock and storeLast, and
 * its list of stores.
 */
package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Store;
import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.StockGenerator;
import com.dralenor.economy.Stores;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;

import java.util.Iterator;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server side of player stores: opening, stocking, simulated sales, the
 * daily settlement and the store actions sent from the menu.
 */
public final class StoreService
{
    /**
     * Holds only static members and is never instantiated.
     */
    private StoreService() {}

    // ---- action ids ------------------------------------------------------

    public static final int OPEN       = 0;
    /**
     * These ids arrive as op in action(). OPEN and EXCHANGE are handled before any store lookup;
     * every other id needs an existing storeId.
     */
    public static final int SET_PRODUCT = 1;
    public static final int SET_PRICE   = 2;
    public static final int WITHDRAW    = 3;
    public static final int BUY_SLOT    = 4;
    public static final int UPGRADE     = 5;
    public static final int ADVERT      = 6;
    public static final int BUYOUT      = 7;
    public static final int CLOSE       = 8;
    public static final int SELL        = 9;
    /**
     * For REST, arg is the day offset counted from today.
     */
    public static final int REST        = 10;
    public static final int EXCHANGE    = 11;
    /**
     * For DEPOSIT, an arg of 1 moves a single item; any other arg moves the whole stack.
     */
    public static final int DEPOSIT     = 12;
    public static final int SHELF       = 13;
    /**
     * SOLD_OUT is a toggle: marking hands back any stock, unmarking only clears the mark.
     */
    public static final int SOLD_OUT    = 14;

    /** One in-game hour in ticks. */
    private static final long HOUR = 1_000L;
    /** One in-game day in ticks. */
    private static final long DAY = 24_000L;
    /** Longest simulation step allowed per tick (three in-game days). */
    private static final long MAX_STEP = 72_000L;
    /** Cap on customers per store per simulated hour. */
    private static final int MAX_CUSTOMERS_PER_HOUR = 60;
    /** Number of review text variants per review kind. */
    private static final int GOOD_LINES = 4;
    /**
     * A review key is the kind plus a number from 1 to this count, so OK_LINES gives keys ok.1 to
     * ok.3.
     */
    private static final int OK_LINES = 3;
    private static final int PRICEY_LINES = 3;
    private static final int EMPTY_LINES = 3;
    private static final int ODD_LINES = 3;

    // ---- simulation ------------------------------------------------------

    /** <summary>Today's fee rate from the market cycle.</summary> */
    static double feeRate(MinecraftServer server)
    {
        // The rate depends only on the current day and the world seed passed here, so every caller
        // on the same day gets the same value.
        return MarketTrends.feeRate(
            ProgressService.day(server), server.m_129783_().m_7328_());
    }
    /**
     * Same day-and-seed inputs as feeRate; exchange() reads this when converting TC to coins.
     */
    static double exchangeRate(MinecraftServer server)
    {
        return MarketTrends.exchangeRate(
            ProgressService.day(server), server.m_129783_().m_7328_());
    }

    /** <summary>Fair TC price (no fee): base rate times the shared trend.</summary> */
    static double fairTc(Item item, long day, long worldSeed)
    {
        // annotate() turns this into cents, customer() multiplies it by demand to get the price
        // depth, and setProduct() uses it for a new slot's starting price.
        return Stores.fairTc(Values.base(item) * Values.trend(item, day, worldSeed));
    }

    /**
     * <summary>
     * Buyer demand for an item: the shared daily category draw, discounted by
     * how much has been sold recently (saturation, which decays each morning).
     * </summary>
     */
    static double demand(PlayerProgress progress, Item item, long day, long worldSeed)
    {
        // Items not sold recently have no entry, so they default to 0 and get the undiscounted
        // draw; for example a draw of 1200 permille with saturation 5 gives 1.2 / 1.5 = 0.8.
        double saturation = progress.saturation.getOrDefault(item, 0.0);
        return MarketTrends.demandPermille(Category.of(item), day, worldSeed) / 1000.0
            / (1.0 + 0.1 * saturation);
    }

    /** <summary>Plain means undamaged, unenchanted, unnamed and without any tag besides Damage.</summary> */
    static boolean plain(ItemStack stack, Item product)
    {
        // An empty stack or a different item fails before any tag is looked at.
        if (stack.m_41619_() || stack.m_41720_() != product) return false;
        if (stack.m_41768_() || stack.m_41793_() || stack.m_41788_()) return false;
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag at all counts as plain.
        if (tag == null) return true;
        // Any tag key other than Damage disqualifies, so a tag holding only a Damage key still
        // passes this loop.
        for (String key : tag.m_128431_())
            if (!key.equals("Damage")) return false;
        return true;
    }

    /**
     * <summary>
     * Whether an item may be sold in stores at all: it must be tradable and
     * have no variants.
     * </summary>
     */
    public static boolean sellable(Item item)
    {
        // One fixed item is rejected outright before Values is asked.
        if (item == Items.f_41852_) return false;
        // Both conditions are needed: a tradable item that has variants is still refused.
        if (!Values.tradable(item) || StockGenerator.hasVariants(item)) return false;
        return true;
    }

    /**
     * <summary>
     * What the whole store is worth to sell back to the market right now:
     * stocked goods at trend price plus goodwill scaled by reputation,
     * level and reviews, plus half the acquisition cost of owned premises.
     * </summary>
     */
    static int saleValue(Store store, long day, long worldSeed)
    {
        // Stock is valued at base times trend, without the Stores.fairTc step that fairTc()
        // applies.
        double stockWorth = 0.0;
        for (int i = 0; i < store.slotCount; i++)
        {
            Store.Slot slot = store.slots[i];
            if (slot.product != null && slot.stock > 0)
                stockWorth += Values.base(slot.product)
                    * Values.trend(slot.product, day, worldSeed) * slot.stock;
        }
        // With popularity 64 and awareness 50, rep is 0.64^1.5 × 0.5 = 0.512 × 0.5 = 0.256; it is
        // 0 if either value is 0.
        double rep = Math.pow(store.popularity / 100.0, 1.5)
            * (store.awareness / 100.0);
        // With no reviews the factor is neutral 1.0; otherwise it runs from 0.85 at one star to
        // 1.15 at five.
        double stars = store.reviews.isEmpty() ? 1.0
            : 0.85 + 0.075 * (store.stars() - 1.0);
        // Goodwill grows with the level through LEVEL_COST and is multiplied by the store type's
        // cost, so a fresh store with 0 popularity has none.
        double goodwill = rep * stars * (300 + Stores.LEVEL_COST[store.level] * 0.6)
            * store.type.cost;
        // Half of what was paid for owned premises is refunded; rented stores add nothing, because
        // paid only becomes non-zero on buy or buyout.
        double premises = store.owned ? store.paid / 2.0 : 0.0;
        // The cap at 1_073_741_823 keeps the int cast from overflowing when stock value is very
        // large.
        return (int) Math.min(1_073_741_823.0,
            Math.floor(stockWorth + goodwill + premises));
    }

    /** <summary>Fills every store's sale quote and slot figures for syncing.</summary> */
    public static void annotate(PlayerProgress progress, MinecraftServer server)
    {
        // Day and seed are read once, so every store in this pass is priced on the same day.
        long day = ProgressService.day(server);
        long seed = server.m_129783_().m_7328_();
        for (Store store : progress.stores)
        {
            // SELL later recomputes this value and compares it against the figure sent back from
            // the client.
            store.saleValue = saleValue(store, day, seed);
            for (int i = 0; i < store.slotCount; i++)
            {
                Store.Slot slot = store.slots[i];
                // Slots without a product keep whatever figures they had before.
                if (slot.product != null)
                {
                    // Prices are in hundredths of a TC: a fair value of 2.345 TC becomes
                    // Math.round(234.5) = 235 cents.
                    slot.fairCents = (int) Math.min(Integer.MAX_VALUE,
                        Math.round(fairTc(slot.product, day, seed) * 100.0));
                    // A demand of 0.8 is sent as 800 permille.
                    slot.demandPermille = (int) Math.round(
                        demand(progress, slot.product, day, seed) * 1000.0);
                }
            }
        }
    }

    /**
     * Actions are refused and syncing is skipped unless the player's open container is the
     * progress menu.
     */
    private static boolean uiOpen(ServerPlayer player)
    {
        return player.f_36096_ instanceof ProgressMenu;
    }

    /**
     * <summary>Marks the economy data dirty and syncs if the menu is open.</summary>
     */
    private static void changed(ServerPlayer player, PlayerProgress progress, int changes)
    {
        // The data is always marked dirty so changes get saved, even when no sync is sent.
        EconomyData.get(player.f_8924_).m_77762_();
        if (uiOpen(player)) ProgressService.sync(player, progress, changes);
    }

    private static Component named(Store store)
    {
        return Component.m_237113_(store.name);
    }

    /**
     * Every bill is stamped with the current server day, not a day passed in by the caller.
     */
    private static void bill(ServerPlayer player, PlayerProgress progress,
        Store.BillKind kind, Component text, int coins, int tc)
    {
        progress.addBill(new Store.Bill(kind, ProgressService.day(player.f_8924_), text, coins, tc));
    }

    // ---- time advancement ------------------------------------------------

    /**
     * <summary>
     * Advances the store clock by the world time passed since the last call
     * and simulates every full hour for each store.
     * </summary>
     */
    public static void tick(ServerPlayer player, PlayerProgress progress)
    {
        // now is the world time this method counts from; storeLast remembers its value from the
        // previous call.
        long now = player.f_8924_.m_129783_().m_46468_();
        // The first call has no previous time, so it starts from now, and the clock is raised to
        // now but never moved back.
        if (progress.storeLast == Long.MIN_VALUE)
        {
            progress.storeLast = now;
            progress.storeClock = Math.max(progress.storeClock, now);
        }
        // Time that runs backwards, such as a world time set lower, gives 0, and a jump longer
        // than three days simulates only three.
        long delta = Math.max(0L, Math.min(MAX_STEP, now - progress.storeLast));
        progress.storeLast = now;
        // A call where no world time passed, including the first call, still advances the store
        // clock by 10 ticks.
        if (delta == 0) delta = 10;

        // The clock advances even for a player with no stores, so a first store opened later
        // starts from current time.
        progress.storeClock += delta;
        if (progress.stores.isEmpty()) return;

        // day is read once, so every hour in a catch-up of several hours is simulated as the
        // current day.
        long day = ProgressService.day(player.f_8924_);
        long worldSeed = player.f_8924_.m_129783_().m_7328_();
        int changes = 0;

        for (Store store : progress.stores)
        {
            // Each store keeps its own leftover ticks: carry 900 plus a delta of 2500 makes 3400,
            // which runs three hours and leaves 400.
            store.carry += delta;
            while (store.carry >= HOUR)
            {
                store.carry -= HOUR;
                // This is the clock time at the end of the hour being simulated. With storeClock
                // at 30,400 and 3400 carried, the hours land at 4000, 5000 and 6000 after carry
                // drops to 2400, 1400 and 400.
                long timeOfDay = Math.floorMod(progress.storeClock - store.carry, 24_000L);
                // The sync flags from every hour of every store are ORed together so only one sync
                // is sent.
                changes |= hour(player, progress, store, day, worldSeed, timeOfDay);
            }
        }
        // changed() runs only when some hour reported a change.
        if (changes != 0) changed(player, progress, changes);
    }

    /** <summary>How busy the street is right now.</summary> */
    private static double rush(long timeOfDay)
    {
        // Daytime is busiest, dusk slower, night slowest.
        double factor = timeOfDay < 12_000 ? 1.35
            : timeOfDay < 13_000 ? 0.80 : 0.30;
        // Divided by the day's average factor so a full day averages about 1.
        return factor / 0.85;
    }

    /** <summary>Expected customers per day from reach, popularity, type, advert, assortment and bonus.</summary> */
    public static double customersPerDay(Store store, long storeClock, int bonus)
    {
        // A store with no products gets no customers at all, whatever its other figures.
        int products = store.products();
        if (products == 0) return 0.0;
        // For example, with VISIBILITY 1.0 and window 0, awareness 50 gives a reach of 4 + 35 =
        // 39; even 0 awareness keeps a floor of 4.
        double reach = (4.0 + 70.0 * store.awareness / 100.0
                         * Stores.VISIBILITY[store.level])
            * (1.0 + Business.WINDOW_BONUS * store.window / 100.0);
        // Popularity 0 gives a mood of 0.35, popularity 50 gives 0.80, and 100 gives 1.25.
        double mood = 0.35 + 0.009 * store.popularity;
        // An advert counts while its end lies beyond the store clock, not beyond world time.
        double advert = store.advertUntil > storeClock ? 1.6 : 1.0;
        // Three products give an assortment of 1.0, and each extra product adds 0.1, so the
        // example store above expects 39 × 0.8 × 1.0 = 31.2 times type.customers per day.
        double assortment = 0.7 + 0.1 * products;
        return reach * mood * store.type.customers * advert * assortment
            * (100 + bonus) / 100.0;
    }

    /** <summary>Poisson sample (Knuth for small lambda, normal approximation beyond).</summary> */
    private static int poisson(double lambda, RandomSource random)
    {
        // A zero or negative rate returns 0 without drawing a random number.
        if (lambda <= 0) return 0;
        // The normal branch is rounded and floored at 0, but it is not capped here; hour() applies
        // MAX_CUSTOMERS_PER_HOUR.
        if (lambda > 30)
            return (int) Math.max(0, Math.round(lambda + Math.sqrt(lambda) * random.m_188583_()));
        // The Knuth loop multiplies uniform draws until the product drops below e^-lambda; the
        // count also stops at MAX_CUSTOMERS_PER_HOUR.
        double limit = Math.exp(-lambda);
        double product = random.m_188500_();
        int count = 0;
        while (product > limit && count < MAX_CUSTOMERS_PER_HOUR)
        {
            product *= random.m_188500_();
            count++;
        }
        return count;
    }

    /** <summary>Customer bonus for a store: perks plus staff.</summary> */
    public static int customerBonus(PlayerProgress progress, Store store)
    {
        // The result is a percentage that customersPerDay() adds as (100 + bonus) / 100, so 20
        // means 1.2 times as many customers.
        return progress.perk(Perks.Line.STORE) + Business.customerBonus(progress.business.staff, store.id);
    }

    /** One hour of trade for one store.  Returns the sync flags for what changed. */
    private static int hour(ServerPlayer player, PlayerProgress progress, Store store,
        long day, long worldSeed, long timeOfDay)
    {
        // A resting store, or one with no products, skips everything below, including
        // BusinessService.hour.
        if (store.resting(day) || store.products() == 0) return 0;
        RandomSource random = player.m_217043_();

        // Business staff act before shelf events and customers, and their sync flags are kept in
        // the return value.
        int changes = BusinessService.hour(player, progress, store, day, worldSeed);

        // Calm from staff softens popularity losses.
        double calm = Business.calm(progress.business.staff, store.id);

        // Shelf-side events first: empty shelves and irritated visitors.
        for (int i = 0; i < store.slotCount; i++)
        {
            // A calm of 0.25, for example, turns the −0.06 empty-shelf loss into −0.045.
            Store.Slot slot = store.slots[i];
            if (slot.product == null) continue;

            // An empty shelf that is not marked sold out costs popularity every simulated hour it
            // stays empty.
            if (slot.stock <= 0 && !slot.soldOut(day))
                adjust(store, -0.06 * (1.0 - calm));

            // An irritated slot that is stocked again has a 12% chance per hour to cost popularity
            // and a 35% chance after that of a two- or three-star review.
            if (slot.irritated(day) && slot.stock > 0 && random.m_188501_() < 0.12F)
            {
                adjust(store, -0.8 * (1.0 - calm));
                if (random.m_188501_() < 0.35F)
                    review(player, store, day, 2 + random.m_188503_(2), "odd", ODD_LINES);
                changes |= Packets.Sync.STORES;
            }
        }

        // The daily expectation is spread over 24 hours and weighted by rush; the example's 31.2
        // per day gives about 1.3 × 1.588 ≈ 2.06 expected customers in a daytime hour.
        int customers = Math.min(MAX_CUSTOMERS_PER_HOUR,
            poisson(customersPerDay(store, progress.storeClock, customerBonus(progress, store)) / 24.0 * rush(timeOfDay), random));

        for (int customer = 0; customer < customers; customer++)
            customer(player, progress, store, day, worldSeed, calm);

        // Any customer changes store counters, so STORES is added even when every one of them
        // walked out.
        return customers > 0 ? changes | Packets.Sync.STORES : changes;
    }

    /** <summary>Nudges popularity, clamped to 0..100.</summary> */
    static void adjust(Store store, double delta)
    {
        // Popularity is a double clamped to 0..100, so small nudges such as −0.045 accumulate.
        store.popularity = Math.max(0, Math.min(100, store.popularity + delta));
    }

    /** <summary>Grows awareness up to this level's cap.</summary> */
    static void aware(Store store, double gain)
    {
        // Awareness already at or above this level's cap is left unchanged, never lowered.
        double cap = Stores.AWARENESS_CAP[store.level];
        if (store.awareness < cap)
            store.awareness = Math.min(cap, store.awareness + gain);
    }

    private static void review(ServerPlayer player, Store store, long day,
        int stars, String kind, int variants)
    {
        // The reviewer name is drawn from TradeService.NAMES.
        RandomSource random = player.m_217043_();
        String name = TradeService.NAMES[random.m_188503_(TradeService.NAMES.length)];
        // Stars are clamped to 1..5 and the text is a key such as good.3, resolved on display.
        store.addReview(new Store.Review(name, Math.max(1, Math.min(5, stars)),
            kind + "." + (1 + random.m_188503_(variants)), day));
    }

    /**
     * <summary>
     * One customer: demand times price appeal pick a slot; the willingness
     * threshold (staff and perks raise it) decides a sale or a walkout that
     * costs popularity.
     * </summary>
     */
    private static void customer(ServerPlayer player, PlayerProgress progress,
        Store store, long day, long worldSeed, double calm)
    {
        // The customer is counted before any outcome, so walkouts and sold-out turn-aways appear
        // in the customer totals too.
        RandomSource random = player.m_217043_();
        store.todayCustomers++;
        store.totalCustomers++;

        // Weighted product choice: demand per price appeal, with empty and
        // sold-out shelves drawing fewer visitors.
        double[] weights = new double[store.slotCount];
        // Slots without a product keep the array's default weight of 0 and can never be chosen.
        double sum = 0.0;
        for (int i = 0; i < store.slotCount; i++)
        {
            Store.Slot slot = store.slots[i];
            if (slot.product == null) continue;
            // Depth is the fair price scaled by demand, floored at 0.01 so the division below
            // stays finite.
            double depth = Math.max(0.01,
                fairTc(slot.product, day, worldSeed) * demand(progress, slot.product, day, worldSeed));
            // Price is in cents, so ratio 1.0 means priced at depth; an unpriced slot is treated
            // as ratio 1. For example demand 1 and fair 2 TC give depth 2, and a price of 200
            // gives ratio 1.0 and weight 1 / 1.4 ≈ 0.71, while a price of 100 gives 1 / 0.9 ≈
            // 1.11.
            double ratio = slot.price <= 0 ? 1.0 : (slot.price / 100.0) / depth;
            double weight = demand(progress, slot.product, day, worldSeed) / (0.4 + ratio);
            // Empty shelves keep 60% of their pull and sold-out shelves 20%, so visitors can still
            // choose them and be turned away below.
            weights[i] = slot.stock > 0 ? weight
                : slot.soldOut(day) ? weight * 0.2 : weight * 0.6;
            sum += weights[i];
        }
        // If no slot has any pull, the customer leaves without touching popularity.
        if (sum <= 0.0) return;

        // A uniform point in 0..sum is walked down the weights; the first slot with positive
        // weight that takes it to 0 or below is chosen.
        double pick = random.m_188500_() * sum;
        int chosen = 0;
        for (int i = 0; i < weights.length; i++)
        {
            pick -= weights[i];
            if (pick <= 0 && weights[i] > 0) { chosen = i; break; }
        }
        Store.Slot slot = store.slots[chosen];

        // A shelf marked sold out turns the customer away without penalty.
        if (slot.soldOut(day)) return;

        // An empty or unpriced shelf counts as an empty visit, costs 0.35 popularity before calm,
        // and has an 8% chance of a one- or two-star review.
        if (slot.stock <= 0 || slot.price <= 0)
        {
            store.todayEmpty++;
            adjust(store, -0.35 * (1.0 - calm));
            if (random.m_188501_() < 0.08F)
                review(player, store, day, 1 + random.m_188503_(2), "empty", EMPTY_LINES);
            return;
        }

        double demand = demand(progress, slot.product, day, worldSeed);
        double depth = Math.max(0.01, fairTc(slot.product, day, worldSeed) * demand);
        double ratio = (slot.price / 100.0) / depth;
        // The random part spans 0.72 to 1.22 and popularity scales it from 0.9 to 1.1. With a draw
        // of 0.5, popularity 50 and no bonus, willingness is 0.97, so a ratio of 1.0 walks out.
        double willingness = (0.72 + 0.5 * random.m_188500_())
            * (0.9 + store.popularity / 500.0)
            * (1.0 + (Business.willingBonus(store, progress.business.staff)
                + progress.perk(Perks.Line.MAGNATE)) / 100.0);
        if (ratio > willingness)
        {
            store.todayPricey++;
            // A walkout costs −0.30 when the price is more than 1.4 times willingness and −0.12
            // otherwise; the ratio 1.0 against 0.97 above costs −0.12.
            adjust(store, (ratio > willingness * 1.4 ? -0.30 : -0.12) * (1.0 - calm));
            if (random.m_188501_() < 0.03F)
                review(player, store, day, 1 + random.m_188503_(2), "pricey", PRICEY_LINES);
            return;
        }

        // Sale.  Stackable goods may sell in bulk, more so when cheap or well priced.
        int quantity = 1;
        // Goods that do not stack always sell one at a time.
        int maxStack = new ItemStack(slot.product).m_41741_();
        if (maxStack > 1)
        {
            // Cheap goods sell in bigger lots: depth 2 gives an appetite of 7, or 9.1 when priced
            // below 0.85 of depth, while a depth of 14 or more always gives 1.
            double appetite = Math.max(1.0, Math.min(24.0, 14.0 / Math.max(1.0, depth)));
            if (ratio < 0.85) appetite *= 1.3;
            // This adds an exponential draw with mean appetite − 1, so the mean lot is about
            // appetite; with appetite 7 and a draw of 0.5, 1 + floor(0.693 × 6) = 5.
            quantity = 1 + (int) (-Math.log(1.0 - random.m_188500_()) * (appetite - 1.0));
            quantity = Math.min(quantity, maxStack);
        }
        // The lot is capped by the stack size and then by the stock on hand, and is never below 1.
        quantity = Math.max(1, Math.min(quantity, slot.stock));

        // Gross is capped at 536_870_911 before the int cast so a huge price times quantity cannot
        // overflow.
        int gross = (int) Math.min(536_870_911L, (long) slot.price * quantity);
        // For example, a gross of 1000 cents with a 7% cut gives a cut of 70 and a net of 930 for
        // the player.
        int cut = (int) Math.round(gross * Business.cutPercent(store, progress.business.staff) / 100.0);
        int net = gross - cut;

        slot.stock -= quantity;
        slot.soldToday += quantity;
        slot.soldTotal += quantity;
        slot.revenueTotal += gross;
        store.todaySales += quantity;
        store.todayRevenue += gross;
        store.todayCut += cut;
        store.periodSales += quantity;
        store.periodRevenue += gross;
        store.totalSales += quantity;
        store.totalRevenue += gross;
        store.totalCut += cut;

        // TC is capped at 1_073_741_823; tcEarned is not capped and feeds the exchange rank.
        progress.tc = (int) Math.min(1_073_741_823L, (long) progress.tc + net);
        progress.tcEarned += net;
        // Each sale adds quantity × base / 100 to saturation; five items with a base of 20 add
        // 1.0, which lowers demand by a factor of 1.1.
        progress.saturation.merge(slot.product, quantity * Values.base(slot.product) / 100.0, Double::sum);

        // The business hook runs after all counters and stock are updated, so it sees the finished
        // sale.
        BusinessService.afterSale(progress, store, chosen, day, worldSeed, random);

        // Cheaper pricing earns more goodwill: +0.35 at or below 0.85 of depth, +0.18 up to 1.05,
        // and +0.06 above that.
        adjust(store, ratio <= 0.85 ? 0.35 : ratio <= 1.05 ? 0.18 : 0.06);
        aware(store, 0.04);

        // A 6% review chance on each sale, with stars falling as the ratio rises.
        if (random.m_188501_() < 0.06F)
        {
            if (ratio <= 0.85) review(player, store, day, 5, "good", GOOD_LINES);
            else if (ratio <= 1.05) review(player, store, day, 4 + random.m_188503_(2), "good", GOOD_LINES);
            else if (ratio <= 1.25) review(player, store, day, 3 + random.m_188503_(2), "ok", OK_LINES);
            else review(player, store, day, 2 + random.m_188503_(2), "ok", OK_LINES);
        }

        // Only the sale that empties the slot triggers this check.
        if (slot.stock == 0)
        {
            // Out of stock: staff may restock from supply, otherwise the player is told.
            if (BusinessService.supply(player, progress, store, chosen, day) == 0)
                player.m_213846_(Component.m_237110_("message.progressing.store.empty",
                    new ItemStack(slot.product).m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE),
                    named(store).m_6881_().m_130940_(ChatFormatting.AQUA))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    // ---- daily close -----------------------------------------------------

    /**
     * <summary>
     * The morning after: decay saturation, fold the finished day into the
     * sliding history, grow awareness, drift popularity toward its resting
     * value, reset the daily counters and settle stores whose bill is due.
     * <paramref name="days"/> is the number of days passed (1 to 14); the
     * history gets the finished day's values followed by zeros.
     * </summary>
     */
    static void morning(ServerPlayer player, PlayerProgress progress, long day, int days)
    {
        // days is clamped to 1..HISTORY_DAYS, so an out-of-range caller still pushes at least the
        // finished day and never more than the history holds.
        days = Math.max(1, Math.min(Stores.HISTORY_DAYS, days));

        // Saturation decays by 40% a day (geometric over the gap).
        double decay = Math.pow(0.6, days);
        // A two-day gap multiplies saturation by 0.36.
        progress.saturation.replaceAll((item, amount) -> amount * decay);
        // Entries below 0.05 are dropped so the map does not keep near-zero items.
        progress.saturation.values().removeIf(amount -> amount < 0.05);

        int sales = 0;
        int net = 0;
        Iterator<Store> iterator = progress.stores.iterator();
        while (iterator.hasNext())
        {
            Store store = iterator.next();

            // The totals are taken before the counters are reset below, and feed the summary
            // message at the end.
            sales += store.todaySales;
            net += store.todayRevenue - store.todayCut;
            // The cut bill records the TC the cut took; progress.tc already received only the net
            // amount at each sale.
            if (store.todayCut > 0)
                bill(player, progress, Store.BillKind.CUT, Component.m_237110_("bill.progressing.cut",
                    Business.cutPercent(store, progress.business.staff), named(store)), 0, -store.todayCut);

            // History: the finished day first, zeros for any further days.
            for (int d = 0; d < days; d++)
            {
                // With days = 3, the history gets the finished day's revenue followed by 0 and 0,
                // and the oldest three entries drop off the front.
                push(store.revenueHistory, d == 0 ? store.todayRevenue : 0);
                push(store.salesHistory, d == 0 ? store.todaySales : 0);
            }

            // The finished day is day − 1, so the resting check looks at that day and not today.
            boolean resting = store.resting(day - 1);

            // Awareness grows by visibility and popularity, doubled if an
            // advert ran during the last day; empty or resting stores gain none.
            if (store.products() > 0 && !resting)
            {
                // The advert counts if it was still running at any point in the last 24,000 ticks
                // of the store clock.
                boolean advertised = store.advertUntil > progress.storeClock - 24_000L;
                // Awareness gain is VISIBILITY × (0.8 + popularity/100), doubled by an advert and
                // capped by aware().
                aware(store, Stores.VISIBILITY[store.level]
                    * (0.8 + store.popularity / 100.0) * (advertised ? 2 : 1));
            }

            // Popularity drifts toward a resting value that rises with level,
            // closing 4% of the gap each morning.
            double target = 50 + 4 * store.level;
            // At level 2 the target is 58, so popularity 40 rises by 18 × 0.04 = 0.72.
            store.popularity += (target - store.popularity) * 0.04;
            // An empty store loses a further 1.5 each morning, clamped at 0.
            if (store.products() == 0) adjust(store, -1.5);

            // Daily counters are reset only after history, awareness and popularity have used
            // them.
            store.todayPricey = store.todayEmpty = store.todayCut = store.todayRevenue
                = store.todaySales = store.todayCustomers = 0;
            // The loop covers the whole slots array, not just the first slotCount slots.
            for (Store.Slot s : store.slots) s.soldToday = 0;

            // Settling goes through the iterator so an evicted store can be removed while looping.
            if (day >= store.nextBillDay)
                if (settle(player, progress, store, day))
                    iterator.remove();
            // Rest days from before the period that is now running are dropped; when settle() just
            // ran, that is the new period.
            store.restDays.keySet().removeIf(d -> d < store.nextBillDay - Stores.BILL_PERIOD);
        }

        // Runs only when something sold; the net figure is the sum over all stores.
        if (sales > 0)
            player.m_213846_(Component.m_237110_("message.progressing.store.summary",
                Component.m_237113_(String.valueOf(sales)).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_("+" + Stores.tcText(net) + " TC").m_130940_(ChatFormatting.AQUA))
                .m_130940_(ChatFormatting.GRAY));
    }

    private static void push(int[] history, int value)
    {
        // Shifts everything one step toward index 0, dropping the oldest value, so the newest
        // value is always last.
        System.arraycopy(history, 1, history, 0, history.length - 1);
        history[history.length - 1] = value;
    }

    /** <summary>What a rented store costs per period, extra slot upkeep included.</summary> */
    public static int periodRent(Store store)
    {
        // Extra-slot upkeep is added before any negotiator discount, which settle() applies.
        return store.rent + Stores.slotUpkeep(store.extraSlots());
    }

    /**
     * <summary>How many of the period's three days the store was not resting.</summary>
     */
    public static int openDays(Store store)
    {
        int open = 0;
        // Counts the BILL_PERIOD days ending the day before nextBillDay, which is the period about
        // to be settled.
        for (long d = store.nextBillDay - Stores.BILL_PERIOD; d < store.nextBillDay; d++)
            if (!store.resting(d)) open++;
        return open;
    }

    /** <summary>Targets scale with the days actually open this period (none for owned stores or the first period).</summary> */
    public static int need(int quota, Store store, int openDays)
    {
        // Owned stores and the first period after opening have no quota. Otherwise a quota of 10
        // with 2 open days needs ceil(6.67) = 7.
        return !store.owned && store.nextBillDay > store.openedDay + Stores.BILL_PERIOD
            ? (int) Math.ceil(quota * openDays / 3.0) : 0;
    }

    /**
     * <summary>
     * Charges rent (or upkeep) and evaluates the period quotas.  Returns
     * true if the store was evicted.
     * </summary>
     */
    private static boolean settle(ServerPlayer player, PlayerProgress progress, Store store, long day)
    {
        // Owned stores pay upkeep only and are never checked against quotas.
        if (store.owned)
        {
            // The negotiator perk discounts upkeep.
            int upkeep = Business.negotiated(Stores.upkeep(store.type), progress.perk(Perks.Line.NEGOTIATOR));
            // The check on coins below reads the balance after these charges.
            ProgressService.debit(player, progress, upkeep, Offers.HistoryKind.MARKET,
                Component.m_237110_("history.progressing.store.upkeep", named(store)));
            bill(player, progress, Store.BillKind.UPKEEP,
                Component.m_237110_("bill.progressing.upkeep", named(store)), -upkeep, 0);
        }
        else
        {
            // Rent and any fines are charged whatever the current balance, so coins may end up
            // negative.
            int rent = Business.negotiated(periodRent(store), progress.perk(Perks.Line.NEGOTIATOR));  // negotiator discount
            ProgressService.debit(player, progress, rent, Offers.HistoryKind.MARKET,
                Component.m_237110_("history.progressing.store.rent", named(store)));
            bill(player, progress, Store.BillKind.RENT,
                Component.m_237110_("bill.progressing.rent", named(store)), -rent, 0);

            // Quotas shrink with the rest days taken in this period.
            int open = openDays(store);
            int needSales = need(Stores.quotaSales(store.type, store.level), store, open);
            int needRevenue = need(Stores.quotaRevenue(store.type, store.level), store, open);
            // The fine is charged once for missed sales and once more for missed revenue, so
            // missing both costs twice.
            int fine = Stores.penalty(store.type, store.level);
            if (store.periodSales < needSales)
            {
                ProgressService.debit(player, progress, fine, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.store.penalty", named(store)));
                bill(player, progress, Store.BillKind.PENALTY,
                    Component.m_237110_("bill.progressing.penalty.sales", named(store),
                        store.periodSales, needSales), -fine, 0);
            }
            if (store.periodRevenue < needRevenue)
            {
                ProgressService.debit(player, progress, fine, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.store.penalty", named(store)));
                bill(player, progress, Store.BillKind.PENALTY,
                    Component.m_237110_("bill.progressing.penalty.revenue", named(store),
                        Stores.tcText(store.periodRevenue), Stores.tcText(needRevenue)), -fine, 0);
            }
        }

        // Period counters are cleared whatever happened above.
        store.periodSales = 0;
        store.periodRevenue = 0;
        // The next bill counts from the day of settling, so after a long absence the new period
        // starts from today.
        store.nextBillDay = day + Stores.BILL_PERIOD;

        // A balance of zero or more after settling clears any earlier overdue mark.
        if (progress.coins >= 0)
        {
            store.overdue = false;
            return false;
        }

        // Two settlements in a row with negative coins lose a rented store;
        // its stock goes back to the player.
        if (!store.owned && store.overdue)
        {
            // Eviction needs two settlements in a row with negative coins and applies only to
            // rented stores; owned stores are only warned.
            returnStock(player, store);
            bill(player, progress, Store.BillKind.EVICTION,
                Component.m_237110_("bill.progressing.eviction", named(store)), 0, 0);
            player.m_213846_(Component.m_237110_("message.progressing.store.evicted",
                named(store).m_6881_().m_130940_(ChatFormatting.AQUA)).m_130940_(ChatFormatting.RED));
            return true;
        }
        // The first negative settlement only sets the flag and warns, and the store stays open.
        store.overdue = true;
        player.m_213846_(Component.m_237110_("message.progressing.store.overdue",
            named(store).m_6881_().m_130940_(ChatFormatting.AQUA)).m_130940_(ChatFormatting.RED));
        return false;
    }

    /** <summary>Gives all stocked goods back to the player (close/eviction).</summary> */
    private static void returnStock(ServerPlayer player, Store store)
    {
        // Stock is zeroed on every slot, including slots that have no product.
        for (int i = 0; i < store.slotCount; i++)
        {
            Store.Slot slot = store.slots[i];
            if (slot.product != null && slot.stock > 0)
                ProgressService.give(player, new ItemStack(slot.product), slot.stock);
            slot.stock = 0;
        }
    }

    // ---- player actions --------------------------------------------------

    /**
     * <summary>
     * Checks payment without deducting.  On shortfall, tells the player which
     * currency ran dry.
     * </summary>
     */
    private static boolean pay(ServerPlayer player, PlayerProgress progress, int coins, int tc)
    {
        // Coins are checked before TC, so a player short of both sees only the coin message.
        if (progress.coins < coins)
        {
            ProgressService.feedback(player, false, "too_poor");
            return false;
        }
        if (progress.tc < tc)
        {
            ProgressService.feedback(player, false, "store.too_poor_tc");
            return false;
        }
        return true;
    }

    private static void spend(ServerPlayer player, PlayerProgress progress,
        int coins, int tc, Component history)
    {
        // Only coin spending is written to history; TC is taken straight from progress, which is
        // why TC-only callers pass a null history.
        if (coins > 0)
            ProgressService.addCoins(player, progress, -coins, Offers.HistoryKind.MARKET, history);
        if (tc > 0)
            progress.tc -= tc;
    }

    /**
     * <summary>Keeps up to 20 allowed chat characters (no section sign), trims and collapses repeated spaces.</summary>
     */
    static String cleanName(String raw)
    {
        // At most 20 characters are kept, counted before trimming, so leading spaces count toward
        // the limit.
        StringBuilder out = new StringBuilder();
        for (char c : raw.toCharArray())
        {
            if (out.length() >= 20) break;
            if (SharedConstants.m_136188_(c) && c != '\u00A7')
                out.append(c);
        }
        // For example "  Shop   One " becomes "Shop One".
        return out.toString().trim().replaceAll(" {2,}", " ");
    }

    /**
     * <summary>Dispatches a store action sent from the menu.</summary>
     */
    public static void action(ServerPlayer player, int op, int storeId,
        int slot, int arg, int extra, String text)
    {
        // Every action is ignored unless the progress menu is open.
        if (!uiOpen(player)) return;
        PlayerProgress progress = ProgressService.get(player);
        // The fee rate is read once per action and passed to whichever handler needs it.
        double fee = feeRate(player.f_8924_);

        if (op == OPEN)
        {
            // OPEN reuses fields: arg is the type id, a non-zero extra means buy, slot carries the
            // tag mask and text is the name.
            open(player, progress, Stores.Type.byId(arg), extra != 0, slot, text, fee);
            return;
        }
        if (op == EXCHANGE)
        {
            exchange(player, progress, arg);
            return;
        }

        Store store = progress.store(storeId);
        if (store == null)
        {
            // An unknown store id means the client view is stale, so a fresh store list is sent.
            ProgressService.feedback(player, false, "stale");
            ProgressService.sync(player, progress, Packets.Sync.STORES);
            return;
        }
        boolean slotValid = slot >= 0 && slot < store.slotCount;
        // An out-of-range slot gives a null target, which each slot action checks itself.
        Store.Slot target = slotValid ? store.slots[slot] : null;

        switch (op)
        {
            case SET_PRODUCT ->
            {
                // A negative arg clears the slot; otherwise arg is an item id.
                if (target != null) setProduct(player, progress, store, target, arg < 0 ? null : Item.m_41445_(arg), fee);
            }
            case SET_PRICE ->
            {
                // Prices are in cents and must lie in 1..100,000,000; an invalid request returns
                // with no sync.
                if (target == null || target.product == null || arg < 1 || arg > 100_000_000) return;
                target.price = arg;
                ProgressService.feedback(player, true, "store.priced",
                    new ItemStack(target.product).m_41786_(), Stores.tcText(arg));
            }
            case WITHDRAW ->
            {
                // Pull unsold goods back.
                if (target == null || target.product == null || target.stock <= 0) return;
                // An arg of 0 or less withdraws the whole stock, and larger requests are capped at
                // the stock.
                int amount = arg <= 0 ? target.stock : Math.min(arg, target.stock);
                target.stock -= amount;
                ProgressService.give(player, new ItemStack(target.product), amount);
                ProgressService.feedback(player, true, "store.withdrawn", amount,
                    new ItemStack(target.product).m_41786_());
            }
            case SOLD_OUT ->
            {
                // Toggles the sold-out mark; marking returns any stock to the player.
                if (target == null || target.product == null) return;
                long today = ProgressService.day(player.f_8924_);
                // A soldOutDay of 0 or more means the slot is marked; unmarking breaks rather than
                // returns so the sync below still runs.
                if (target.soldOutDay >= 0)
                {
                    target.soldOutDay = -1;
                    ProgressService.feedback(player, true, "store.sold_out_off",
                        new ItemStack(target.product).m_41786_());
                    break;
                }
                if (target.stock > 0)
                    ProgressService.give(player, new ItemStack(target.product), target.stock);
                target.stock = 0;
                // Stamping today is what lets deposit() tell a same-day refill from a later one.
                target.soldOutDay = today;
                ProgressService.feedback(player, true, "store.sold_out_on",
                    new ItemStack(target.product).m_41786_());
            }
            case BUY_SLOT ->
            {
                if (store.slotCount >= Stores.MAX_SLOTS)
                {
                    ProgressService.feedback(player, false, "store.slots_max");
                    return;
                }
                int cost = Stores.slotPrice(fee);
                if (!pay(player, progress, cost, 0)) return;
                spend(player, progress, cost, 0, Component.m_237110_(
                    "history.progressing.store.slot", named(store)));
                // The new slot is placed at index slotCount, then the count is raised.
                store.slots[store.slotCount] = new Store.Slot();
                store.slotCount++;
                bill(player, progress, Store.BillKind.SLOT, Component.m_237110_(
                    "bill.progressing.slot", named(store), store.slotCount), -cost, 0);
                ProgressService.feedback(player, true, "store.slot_bought", store.slotCount);
            }
            case UPGRADE ->
            {
                // Level 5 is the top level; a request there returns without syncing.
                if (store.level >= 5) return;
                int cost = Stores.upgradeCost(store.level);
                if (!pay(player, progress, 0, cost)) return;
                spend(player, progress, 0, cost, null);
                // Rent of a rented store scales with its level.
                if (!store.owned)
                    store.rent = (int) Math.round(store.rent * (1 + 0.3 * (store.level + 1)) / (1 + 0.3 * store.level));
                store.level++;
                // Awareness is raised after the level rises, so the new level's higher cap
                // applies.
                aware(store, 3);
                bill(player, progress, Store.BillKind.UPGRADE, Component.m_237110_(
                    "bill.progressing.upgrade", named(store), Stores.levelName(store.level)), 0, -cost);
                ProgressService.feedback(player, true, "store.upgraded", named(store), Stores.levelName(store.level));
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.6F);
            }
            case ADVERT ->
            {
                int cost = Stores.advertCost(store.level);
                if (!pay(player, progress, 0, cost)) return;
                spend(player, progress, 0, cost, null);
                // The advert extends from whichever is later, its current end or now, so buying
                // two in a row gives 48,000 ticks.
                store.advertUntil = Math.max(store.advertUntil, progress.storeClock) + 24_000L;
                aware(store, 6);
                bill(player, progress, Store.BillKind.ADVERT,
                    Component.m_237110_("bill.progressing.advert", named(store)), 0, -cost);
                ProgressService.feedback(player, true, "store.advertised", named(store));
            }
            case BUYOUT ->
            {
                // Buy the rented premises.
                if (store.owned) return;
                int price = Stores.buyPrice(store.type, fee);
                if (!pay(player, progress, price, 0)) return;
                spend(player, progress, price, 0, Component.m_237110_(
                    "history.progressing.store.bought", named(store)));
                store.owned = true;
                // paid is what saleValue() later halves as the premises value.
                store.paid = price;
                // Buying out clears the overdue mark, and an owned store can no longer be evicted.
                store.overdue = false;
                bill(player, progress, Store.BillKind.BUY,
                    Component.m_237110_("bill.progressing.buyout", named(store)), -price, 0);
                ProgressService.feedback(player, true, "store.bought_out", named(store));
            }
            case CLOSE ->
            {
                // Shut the store for good; the stock goes back to the player.
                int closeFee = Stores.closeFee(store.type, store.owned, periodRent(store));
                // If the close fee cannot be paid the action returns before anything is removed or
                // synced.
                if (!pay(player, progress, closeFee, 0)) return;
                spend(player, progress, closeFee, 0, Component.m_237110_(
                    "history.progressing.store.closed", named(store)));
                returnStock(player, store);
                progress.stores.remove(store);
                bill(player, progress, Store.BillKind.CLOSE,
                    Component.m_237110_("bill.progressing.close", named(store)), -closeFee, 0);
                ProgressService.feedback(player, true, "store.closed", named(store));
            }
            case SELL ->
            {
                // Sell the whole store at its current value; refused if that
                // differs too much from the quote the player saw.
                long day = ProgressService.day(player.f_8924_);
                // Recomputed on the server rather than trusting the client's figure.
                int worth = saleValue(store, day, player.f_8924_.m_129783_().m_7328_());
                // The quote must be within the larger of 50 or a tenth of it: a quote of 1000
                // accepts 900 to 1100, and a quote of 200 accepts 150 to 250.
                if (Math.abs(worth - arg) > Math.max(50, arg / 10))
                {
                    ProgressService.feedback(player, false, "stale");
                    break;
                }
                // Stock is not handed back here; its value is already part of worth.
                progress.stores.remove(store);
                ProgressService.addCoins(player, progress, worth, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.store.sold", named(store)));
                bill(player, progress, Store.BillKind.SALE,
                    Component.m_237110_("bill.progressing.sale", named(store)), worth, 0);
                ProgressService.feedback(player, true, "store.sold", named(store), worth);
            }
            case REST -> rest(player, progress, store, arg, fee);
            case DEPOSIT ->
            {
                // The menu is needed both to read the stack in hand and for the call after the
                // deposit.
                if (target == null || !(player.f_36096_ instanceof ProgressMenu menu)) break;
                ItemStack held = menu.m_142621_();
                // An arg of 1 deposits one item; any other value deposits the whole stack.
                deposit(player, store, target, held, arg == 1 ? 1 : held.m_41613_());
                menu.m_38946_();
            }
            case SHELF ->
            {
                // Shelf tiers stop at Stores.maxShelfTier(); each tier is paid in TC.
                if (store.shelfTier >= Stores.maxShelfTier()) return;
                int cost = Stores.shelfCost(store.shelfTier);
                if (!pay(player, progress, 0, cost)) return;
                spend(player, progress, 0, cost, null);
                store.shelfTier++;
                bill(player, progress, Store.BillKind.UPGRADE, Component.m_237110_(
                    "bill.progressing.shelf", named(store), store.capacity()), 0, -cost);
                ProgressService.feedback(player, true, "store.shelf_upgraded", named(store), store.capacity());
            }
            default -> { }
        }
        // Every case that did not return reaches this sync, including an unknown op.
        changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.STORES | Packets.Sync.BUSINESS);
    }

    private static void open(ServerPlayer player, PlayerProgress progress,
        Stores.Type type, boolean buy, int tagMask, String rawName, double fee)
    {
        // The limit is checked before anything else, so a full player learns nothing about the
        // other inputs.
        if (progress.stores.size() >= Stores.MAX_STORES)
        {
            ProgressService.feedback(player, false, "store.max", 4);
            return;
        }
        // Bits outside Category.ALL are dropped before counting, so unknown bits cannot add tags.
        tagMask &= Category.ALL;
        int tags = Category.count(tagMask);
        if (tags < 1 || tags > type.maxTags)
        {
            ProgressService.feedback(player, false, "store.tags", type.maxTags);
            return;
        }
        // Every tagged category needs its license.
        for (Category category : Category.VALUES)
            if (category.in(tagMask) && !Business.licensed(progress.business.licenses, category))
            {
                ProgressService.feedback(player, false, "store.license", category.displayName());
                return;
            }
        // The name is cleaned first, so a name made only of disallowed characters or spaces ends
        // up empty and is refused.
        String name = cleanName(rawName);
        if (name.isEmpty())
        {
            ProgressService.feedback(player, false, "store.name");
            return;
        }

        // Coin costs are the opening price plus a price for each tag, and TC comes from the store
        // type; both are checked before the store is created.
        int openingCost = buy ? Stores.buyPrice(type, fee) : Stores.rentOpenPrice(type, fee);
        int tagCost = Stores.tagPrice(fee) * tags;
        int tc = type.tcPrice(buy);
        if (!pay(player, progress, openingCost + tagCost, tc)) return;

        Store store = new Store();
        // Ids come from a counter on progress, so they keep rising even after stores are closed.
        store.id = progress.nextStoreId++;
        store.name = name;
        store.type = type;
        store.owned = buy;
        store.tags = tagMask;
        store.slotCount = type.baseSlots;
        long day = ProgressService.day(player.f_8924_);
        store.openedDay = day;
        // The first bill falls one period after opening, and need() demands no quota for that
        // period.
        store.nextBillDay = day + Stores.BILL_PERIOD;
        // Starting rent is computed for level 0; UPGRADE rescales it later.
        store.rent = Stores.rent(type, 0, fee);
        // Only a bought store records paid; a rented one keeps 0 until buyout.
        store.paid = buy ? openingCost : 0;
        progress.stores.add(store);

        spend(player, progress, openingCost + tagCost, tc, Component.m_237110_(
            buy ? "history.progressing.store.bought" : "history.progressing.store.opened", named(store)));
        // Coin costs are billed per item, and the TC bill is added only when the type costs TC.
        bill(player, progress, buy ? Store.BillKind.BUY : Store.BillKind.OPEN,
            Component.m_237110_(buy ? "bill.progressing.buy" : "bill.progressing.open", named(store)), -openingCost, 0);
        bill(player, progress, Store.BillKind.TAGS,
            Component.m_237110_("bill.progressing.tags", named(store), tags), -tagCost, 0);
        if (tc > 0)
            bill(player, progress, Store.BillKind.TYPE, Component.m_237110_(
                "bill.progressing.type", named(store), type.displayName()), 0, -tc);
        ProgressService.feedback(player, true, "store.opened", named(store));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12504_, SoundSource.PLAYERS, 0.6F, 1.0F);
        changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.STORES);
    }

    private static void setProduct(ServerPlayer player, PlayerProgress progress,
        Store store, Store.Slot slot, Item product, double fee)
    {
        // Choosing the same product, or clearing an already empty slot, does nothing and charges
        // nothing.
        if (product == slot.product) return;
        if (product != null)
        {
            // Checks run in this order: sellable, store tag, license, then duplicates, and each
            // refusal returns before any fee.
            if (!sellable(product))
            {
                ProgressService.feedback(player, false, "trade_unwanted");
                return;
            }
            if (!Category.of(product).in(store.tags))
            {
                ProgressService.feedback(player, false, "store.wrong_tag");
                return;
            }
            if (!Business.licensed(progress.business.licenses, Category.of(product)))
            {
                ProgressService.feedback(player, false, "store.license", Category.of(product).displayName());
                return;
            }
            // The target slot cannot match here, since its product differs from the new one.
            for (int i = 0; i < store.slotCount; i++)
                if (store.slots[i].product == product)
                {
                    ProgressService.feedback(player, false, "store.duplicate");
                    return;
                }
        }

        // Replacing an existing product costs a fee.
        int cost = slot.product == null ? 0 : Stores.changeFee(store.owned, fee);
        if (cost > 0 && !pay(player, progress, cost, 0)) return;
        if (cost > 0)
        {
            spend(player, progress, cost, 0, Component.m_237110_(
                "history.progressing.store.change", named(store)));
            bill(player, progress, Store.BillKind.CHANGE,
                Component.m_237110_("bill.progressing.change", named(store)), -cost, 0);
        }

        // Leftover stock goes back to the player.
        if (slot.product != null && slot.stock > 0)
            ProgressService.give(player, new ItemStack(slot.product), slot.stock);

        // All sales figures and marks are reset so the new product starts fresh.
        slot.product = product;
        slot.stock = 0;
        slot.soldOutDay = -1;
        slot.irritatedDay = -1;
        slot.soldToday = 0;
        slot.soldTotal = 0;
        slot.revenueTotal = 0;
        if (product != null)
        {
            long day = ProgressService.day(player.f_8924_);
            long worldSeed = player.f_8924_.m_129783_().m_7328_();
            // The starting price is fair × demand in cents, clamped to 1..100,000,000; a fair
            // value of 2.0 with a demand of 0.8 gives 160.
            slot.price = (int) Math.max(1, Math.min(100_000_000L,
                Math.round(fairTc(product, day, worldSeed)
                    * demand(progress, product, day, worldSeed) * 100.0)));
            ProgressService.feedback(player, true, "store.product", new ItemStack(product).m_41786_());
        }
        else
        {
            // A price of 0 makes customer() treat the slot like an empty shelf.
            slot.price = 0;
            ProgressService.feedback(player, true, "store.cleared");
        }
    }

    /**
     * Returns the number of items moved, and 0 after any refusal.
     */
    private static int deposit(ServerPlayer player, Store store, Store.Slot slot, ItemStack held, int amount)
    {
        if (slot.product == null)
        {
            ProgressService.feedback(player, false, "store.no_product");
            return 0;
        }
        if (!plain(held, slot.product))
        {
            // A matching item that is not plain gets a different message from a wrong item.
            ProgressService.feedback(player, false, held.m_41720_() == slot.product ? "store.not_plain" : "store.wrong_item");
            return 0;
        }
        // The amount is capped by what was asked, the stack size and the space left on the shelf;
        // a full shelf gives 0 and is refused.
        int moved = Math.min(Math.min(amount, held.m_41613_()), store.capacity() - slot.stock);
        if (moved <= 0)
        {
            ProgressService.feedback(player, false, "store.full");
            return 0;
        }
        held.m_41774_(moved);
        slot.stock += moved;
        // Refilling a slot marked sold out today irritates visitors; on a
        // later day it just clears the mark.
        long day = ProgressService.day(player.f_8924_);
        if (slot.soldOutDay >= 0)
        {
            // A refill on the same day as the sold-out mark sets irritatedDay, which hour() turns
            // into popularity losses and odd reviews.
            if (slot.soldOutDay == day)
            {
                slot.irritatedDay = day;
                ProgressService.feedback(player, false, "store.sold_out_refilled");
            }
            else
                ProgressService.feedback(player, true, "store.sold_out_back",
                    new ItemStack(slot.product).m_41786_());
            // The sold-out mark is cleared either way once goods are added.
            slot.soldOutDay = -1;
        }
        return moved;
    }

    /**
     * <summary>Deposits a stack into the menu's focused store slot.</summary>
     */
    public static void stash(ServerPlayer player, ProgressMenu menu, ItemStack carried)
    {
        PlayerProgress progress = ProgressService.get(player);
        Store store = progress.store(menu.focusStore);
        // The menu's focused store and slot must both still exist; otherwise nothing happens.
        if (store == null || menu.focusSlot < 0 || menu.focusSlot >= store.slotCount) return;
        if (deposit(player, store, store.slots[menu.focusSlot], carried, carried.m_41613_()) > 0)
            changed(player, progress, Packets.Sync.STORES);
    }

    private static void rest(ServerPlayer player, PlayerProgress progress,
        Store store, int offset, double fee)
    {
        // Offsets start at 1, so today itself can never be set as a rest day.
        if (offset < 1 || offset > Stores.REST_AHEAD) return;
        long day = ProgressService.day(player.f_8924_) + offset;

        // A stored entry means this day is already booked, so this request cancels it.
        Integer paid = store.restDays.get(day);
        if (paid != null)
        {
            // Toggle off: refund what was paid.
            store.restDays.remove(day);
            // The refund is the amount stored when the day was booked, not the current fee.
            if (paid > 0)
            {
                ProgressService.addCoins(player, progress, paid, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.store.rest_back", named(store)));
                bill(player, progress, Store.BillKind.REST,
                    Component.m_237110_("bill.progressing.rest_back", named(store)), paid, 0);
            }
            ProgressService.feedback(player, true, "store.rest_off", named(store));
            return;
        }

        // No more than 2 rest days in a row.
        int run = 1;
        // The run counts the new day plus the booked days directly before and after it; if both
        // neighbours already rest, run is 3.
        for (long d = day - 1; store.restDays.containsKey(d); d--) run++;
        for (long d = day + 1; store.restDays.containsKey(d); d++) run++;
        if (run > Stores.MAX_REST_RUN)
        {
            ProgressService.feedback(player, false, "store.rest_run", Stores.MAX_REST_RUN);
            return;
        }

        // Fees may be 0, and then nothing is charged or billed.
        int cost = Stores.restFee(store.owned, fee);
        if (cost > 0 && !pay(player, progress, cost, 0)) return;
        if (cost > 0)
        {
            spend(player, progress, cost, 0, Component.m_237110_(
                "history.progressing.store.rest", named(store)));
            bill(player, progress, Store.BillKind.REST,
                Component.m_237110_("bill.progressing.rest", named(store)), -cost, 0);
        }
        // Stored even at 0; the stored amount is refunded when toggled off.
        store.restDays.put(day, cost);
        ProgressService.feedback(player, true, "store.rest_on", named(store));
    }

    private static void exchange(ServerPlayer player, PlayerProgress progress, int tcAmount)
    {
        // The amount must lie between MIN_EXCHANGE and the player's TC.
        if (tcAmount < Stores.MIN_EXCHANGE || tcAmount > progress.tc)
        {
            ProgressService.feedback(player, false, "store.exchange_amount", Stores.tcText(Stores.MIN_EXCHANGE));
            return;
        }
        // Rank bonus plus the exchange perk raise the rate.
        int gained = Stores.exchange(tcAmount, exchangeRate(player.f_8924_),
            Stores.exchangeBonusPercent(Stores.rank(progress.tcEarned)) + progress.perk(Perks.Line.EXCHANGE));
        progress.tc -= tcAmount;
        // tcExchanged keeps a running total of all TC exchanged.
        progress.tcExchanged += tcAmount;
        ProgressService.addCoins(player, progress, gained, Offers.HistoryKind.MARKET,
            Component.m_237110_("history.progressing.store.exchange", Stores.tcText(tcAmount)));
        // One bill records both sides: coins gained and TC spent.
        bill(player, progress, Store.BillKind.EXCHANGE,
            Component.m_237115_("bill.progressing.exchange"), gained, -tcAmount);
        ProgressService.feedback(player, true, "store.exchanged", Stores.tcText(tcAmount), gained);
        changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.STORES);
    }
}
