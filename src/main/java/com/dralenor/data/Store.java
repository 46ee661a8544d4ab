/*
 * Holds the full state of one store and converts it to and from two forms: a CompoundTag for
 * saving and a FriendlyByteBuf for network sync. Store.save/load and write/read each hand off to
 * the matching Slot and Review methods, and in each pair the reader must take fields in the
 * writer's order. load takes a scale that multiplies the revenue, cut and price fields while
 * counts stay as stored, and it clamps ranges and fills in values for tags the save lacks. Bill
 * and BillKind describe ledger entries, each with its own save and network form.
 */
package com.dralenor.data;

import com.dralenor.economy.Stores;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One store: its building, what's on the shelves, how it's doing, and what it owes.
 */
public final class Store {

    /** Most reviews kept. */
    public static final int REVIEWS = 8;

    public int id;

    public String name = "";
    public Stores.Type type = Stores.Type.KIOSK;

    public boolean owned;

    public int tags;

    /** Level 0..5. */
    public int level;

    /** Shelf tier — see {@link Stores#shelfCapacity}. Kept separate from {@code level}. */
    public int shelfTier;

    /** Window stage 0..3. */
    public int window;

    /** Decor stage 0..3. */
    public int decor;

    /** Slots in use. */
    public int slotCount;

    /** The store's shelf slots. */
    public final Slot[] slots = new Slot[9];

    /** Day the store first opened. */
    public long openedDay;

    /** Next day a bill is due. */
    public long nextBillDay;

    public int rent;

    public int paid;

    public boolean overdue;

    /** Popularity, 0..100. */
    public double popularity = 50;

    /** Awareness, 0..100. */
    public double awareness = 5;

    /**
     * Saved and loaded but never written to or read from the network, so a copy built by read
     * keeps 0.
     */
    public long carry;

    /** The advert runs until this day. */
    public long advertUntil;

    /** Rest days and the fee paid for each. */
    public final Map<Long, Integer> restDays = new TreeMap<>();

    /** Sales and revenue in the current period. */
    public int periodSales;

    public int periodRevenue;

    /** Running totals for today. */
    public int todayCustomers;
    public int todaySales;
    public int todayRevenue;
    public int todayCut;
    public int todayEmpty;
    public int todayPricey;

    /** Daily history over fourteen days. */
    public final int[] revenueHistory = new int[Stores.HISTORY_DAYS];
    /**
     * Holds counts, so unlike revenueHistory it is not multiplied by the load scale.
     */
    public final int[] salesHistory = new int[Stores.HISTORY_DAYS];

    /**
     * Lifetime totals are saved together in one long array in a fixed order; on load totalRevenue
     * and totalCut are scaled, totalSales and totalCustomers are not.
     */
    public long totalSales;
    public long totalRevenue;

    /** Lifetime cuts paid out. */
    public long totalCut;

    /** Lifetime customers. */
    public long totalCustomers;

    /** Newest first, at most eight. */
    public final Deque<Review> reviews = new ArrayDeque<>();

    /** Only sent over the network, not saved. */
    public int saleValue;

    /**
     * Fills every slot up front so no entry of slots is ever null; load and read then fill only
     * the first slotCount and leave the rest at Slot defaults.
     */
    public Store() {
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
    }

    /**
     * A day is a rest day only if it is a key in restDays; the stored fee plays no part.
     */
    public boolean resting(long day) {
        return restDays.containsKey(day);
    }

    /** Slots beyond the type's base slots. */
    public int extraSlots() {
        // Example: slotCount 7 with a baseSlots of 4 gives 3; a count at or below the base gives
        // 0.
        return Math.max(0, slotCount - type.baseSlots);
    }

    /** Shelf capacity for the current tier. */
    public int capacity() {
        return Stores.shelfCapacity(shelfTier);
    }

    /** Slots with a product, stock and a price. */
    public int stocked() {
        int n = 0;
        // Only the first slotCount slots count, and a slot needs a product, positive stock and a
        // positive price, so a priced slot with stock 0 is skipped.
        for (int i = 0; i < slotCount; i++) if (slots[i].product != null && slots[i].stock > 0 && slots[i].price > 0) n++;
        return n;
    }

    /** Slots with a product set, stocked or not. */
    public int products() {
        int n = 0;
        for (int i = 0; i < slotCount; i++) if (slots[i].product != null) n++;
        return n;
    }

    /** Average of the kept reviews, 0 until there's one. */
    public double stars() {
        // Example: kept reviews of 5, 4 and 3 stars average to 4.0.
        if (reviews.isEmpty()) return 0;
        double sum = 0;
        for (Review r : reviews) sum += r.stars();
        return sum / reviews.size();
    }

    public void addReview(Review r) {
        // New reviews go to the front, so trimming from the back drops the oldest until at most
        // REVIEWS remain; load and read keep this newest-first order by appending in saved order.
        reviews.addFirst(r);
        while (reviews.size() > REVIEWS) reviews.removeLast();
    }

    /** One shelf position. */
    public static final class Slot {

        public Item product;
        public int stock;
        public int price;
        public int soldToday;
        /** Units ever sold. */
        public long soldTotal;
        public long revenueTotal;

        /**
         * fairCents and demandPermille are sent over the network but not saved, so a loaded slot
         * keeps 0 and 1000.
         */
        public int fairCents;

        public int demandPermille = 1000;

        /** The day it last sold out, or -1. */
        public long soldOutDay = -1;
        /** The day customers were last irritated, or -1. */
        public long irritatedDay = -1;

        /**
         * True only when a sell-out day was recorded, it is not later than day, and stock is still
         * empty. Example: soldOutDay 10, day 12, stock 0 gives true; restocking to 5 makes it
         * false without clearing soldOutDay.
         */
        public boolean soldOut(long day) {
            return soldOutDay >= 0 && soldOutDay <= day && stock <= 0;
        }

        /**
         * Exact match only, so the flag holds just on the recorded day.
         */
        public boolean irritated(long day) {
            return irritatedDay == day;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // The product key is written only when the registry knows the item; without it, load
            // treats the slot as empty.
            if (product != null) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(product);
                if (id != null) t.m_128359_("product", id.toString());
            }
            t.m_128405_("stock", stock);
            t.m_128405_("price", price);
            t.m_128405_("soldToday", soldToday);
            t.m_128356_("soldTotal", soldTotal);
            t.m_128356_("revenueTotal", revenueTotal);
            // The -1 values are written too, so load reads them back unchanged.
            t.m_128356_("soldOut", soldOutDay);
            t.m_128356_("irritated", irritatedDay);
            return t;
        }

        /** Price and revenue are multiplied by {@code scale}. */
        void load(CompoundTag t, int scale) {
            // Reset first so a missing, unparseable or unknown id leaves the slot empty.
            product = null;
            if (t.m_128441_("product")) {
                ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("product"));
                Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                // An item equal to this Items constant is also treated as no product, the same
                // rule read applies.
                if (it != null && it != Items.f_41852_) product = it;
            }
            // An empty slot gets no stock, and negative saved stock becomes 0.
            stock = product == null ? 0 : Math.max(0, t.m_128451_("stock"));
            // Multiplied as a long so a large price times scale can't wrap, then held to
            // 0..100,000,000. Example: a saved price of 250 with scale 100 loads as 25,000.
            price = (int) Math.max(0, Math.min(100_000_000L, (long) t.m_128451_("price") * scale));
            soldToday = t.m_128451_("soldToday");
            soldTotal = t.m_128454_("soldTotal");
            // Revenue is scaled like price; soldToday and soldTotal are unit counts and are not.
            revenueTotal = t.m_128454_("revenueTotal") * scale;
            // Absent keys give -1, the same value as the field defaults.
            soldOutDay = t.m_128441_("soldOut") ? t.m_128454_("soldOut") : -1;
            irritatedDay = t.m_128441_("irritated") ? t.m_128454_("irritated") : -1;
        }

        void write(FriendlyByteBuf b) {
            // Items go over the wire as their numeric id, with -1 for an empty slot; read applies
            // the same -1 rule.
            b.m_130130_(product == null ? -1 : Item.m_41393_(product));
            b.m_130130_(stock);
            b.m_130130_(price);
            b.m_130130_(soldToday);
            b.m_130103_(soldTotal);
            b.m_130103_(revenueTotal);
            b.m_130130_(fairCents);
            b.m_130130_(demandPermille);
            b.writeLong(soldOutDay);
            b.writeLong(irritatedDay);
        }

        void read(FriendlyByteBuf b) {
            // Fields are read in exactly the order write sent them, so a change to one must be
            // mirrored in the other.
            int pid = b.m_130242_();
            product = pid < 0 ? null : Item.m_41445_(pid);
            if (product == Items.f_41852_) product = null;
            stock = b.m_130242_();
            price = b.m_130242_();
            soldToday = b.m_130242_();
            soldTotal = b.m_130258_();
            revenueTotal = b.m_130258_();
            fairCents = b.m_130242_();
            demandPermille = b.m_130242_();
            soldOutDay = b.readLong();
            irritatedDay = b.readLong();
        }
    }

    /** A named customer's review. */
    public record Review(String name, int stars, String key, long day) {

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("name", name);
            // Stars fit in one byte because load clamps them to 1..5.
            t.m_128344_("stars", (byte) stars);
            t.m_128359_("key", key);
            t.m_128356_("day", day);
            return t;
        }

        static Review load(CompoundTag t) {
            // Stars outside 1..5 are clamped, so a bad save can't give a zero- or six-star review.
            return new Review(t.m_128461_("name"), Math.max(1, Math.min(5, t.m_128445_("stars"))),
                    t.m_128461_("key"), t.m_128454_("day"));
        }

        void write(FriendlyByteBuf b) {
            // The limit of 32 here must stay equal to the one read uses for each string.
            b.m_130072_(name, 32);
            b.writeByte(stars);
            b.m_130072_(key, 32);
            b.m_130103_(day);
        }

        static Review read(FriendlyByteBuf b) {
            // Arguments are evaluated left to right, matching write's order of name, stars, key,
            // day; the star byte is taken as sent.
            return new Review(b.m_130136_(32), b.readByte(), b.m_130136_(32), b.m_130258_());
        }
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("id", id);
        t.m_128359_("name", name);
        // Type is stored by ordinal, so reordering Stores.Type constants would change which type
        // existing saves load as.
        t.m_128405_("type", type.ordinal());
        t.m_128379_("owned", owned);
        t.m_128405_("tags", tags);
        t.m_128405_("level", level);
        t.m_128405_("shelfTier", shelfTier);
        t.m_128405_("window", window);
        t.m_128405_("decor", decor);
        t.m_128405_("slotCount", slotCount);
        ListTag slotList = new ListTag();
        // Only slots in use are saved; load reads back at most slotCount entries.
        for (int i = 0; i < slotCount; i++) slotList.add(slots[i].save());
        t.m_128365_("slots", slotList);
        t.m_128356_("opened", openedDay);
        t.m_128356_("nextBill", nextBillDay);
        t.m_128405_("rent", rent);
        // A constant 3 is written every time; load checks it to decide whether rent needs the 1.5
        // adjustment.
        t.m_128405_("period", 3);
        t.m_128405_("paid", paid);
        t.m_128379_("overdue", overdue);
        t.m_128347_("popularity", popularity);
        t.m_128347_("awareness", awareness);
        t.m_128356_("carry", carry);
        t.m_128356_("advertUntil", advertUntil);
        ListTag rests = new ListTag();
        // TreeMap iteration writes rest days in ascending day order.
        for (Map.Entry<Long, Integer> e : restDays.entrySet()) {
            CompoundTag r = new CompoundTag();
            r.m_128356_("day", e.getKey());
            r.m_128405_("fee", e.getValue());
            rests.add(r);
        }
        t.m_128365_("rest", rests);
        t.m_128405_("periodSales", periodSales);
        t.m_128405_("periodRevenue", periodRevenue);
        // Today's six counters share one int array in this fixed order, which load and write use
        // too.
        t.m_128385_("today", new int[]{todayCustomers, todaySales, todayRevenue, todayCut, todayEmpty, todayPricey});
        t.m_128385_("revenueHistory", revenueHistory);
        t.m_128385_("salesHistory", salesHistory);
        t.m_128388_("totals", new long[]{totalSales, totalRevenue, totalCut, totalCustomers});
        ListTag revs = new ListTag();
        // The deque is walked front to back, so reviews are saved newest first.
        for (Review r : reviews) revs.add(r.save());
        t.m_128365_("reviews", revs);
        return t;
    }

    public static Store load(CompoundTag t, int scale) {
        Store s = new Store();
        s.id = t.m_128451_("id");
        s.name = t.m_128461_("name");
        // Passes the saved ordinal to Stores.Type.byId.
        s.type = Stores.Type.byId(t.m_128451_("type"));
        s.owned = t.m_128471_("owned");
        s.tags = t.m_128451_("tags");
        // Level is held to 0..5.
        s.level = Math.max(0, Math.min(5, t.m_128451_("level")));
        s.shelfTier = Math.max(0, Math.min(Stores.maxShelfTier(), t.m_128451_("shelfTier")));
        if (!t.m_128441_("shelfTier")) { // worlds saved before shelf tiers existed: carry their shelves over
            // Example: level 2 gives a target of 256, and shelfTier climbs from its clamped value
            // until Stores.shelfCapacity reaches at least 256 or the top tier is hit.
            int cap = 64 << s.level;
            while (s.shelfTier < Stores.maxShelfTier() && Stores.shelfCapacity(s.shelfTier) < cap) s.shelfTier++;
        }
        s.window = fit(t.m_128451_("window"));
        s.decor = fit(t.m_128451_("decor"));
        // Never fewer than the type's base slots nor more than Stores.MAX_SLOTS; type is set
        // above, so baseSlots is the loaded type's. Saved slot entries beyond this count are
        // ignored.
        s.slotCount = Math.max(s.type.baseSlots, Math.min(Stores.MAX_SLOTS, t.m_128451_("slotCount")));
        // 10 is the NBT tag id for compounds, so only compound entries are listed.
        ListTag slotList = t.m_128437_("slots", 10);
        for (int i = 0; i < Math.min(slotList.size(), s.slotCount); i++) s.slots[i].load(slotList.m_128728_(i), scale);
        s.openedDay = t.m_128454_("opened");
        s.nextBillDay = t.m_128454_("nextBill");
        s.rent = t.m_128451_("rent");
        // A period below 3, which includes a save without the key, scales rent by 1.5 once.
        // Example: rent 200 loads as 300, and the next save writes period 3 so it isn't scaled
        // again.
        if (t.m_128451_("period") < 3) s.rent = (int) Math.round(s.rent * 1.5);
        s.paid = t.m_128451_("paid");
        s.overdue = t.m_128471_("overdue");
        // NaN or infinite values become 0; others are held to 0..100.
        s.popularity = clamp(t.m_128459_("popularity"));
        s.awareness = clamp(t.m_128459_("awareness"));
        s.carry = t.m_128454_("carry");
        s.advertUntil = t.m_128454_("advertUntil");
        ListTag rests = t.m_128437_("rest", 10);
        // If a day appears twice in the list, the last fee read wins.
        for (int i = 0; i < rests.size(); i++) s.restDays.put(rests.m_128728_(i).m_128454_("day"), rests.m_128728_(i).m_128451_("fee"));
        s.periodSales = t.m_128451_("periodSales");
        // Revenue and cut fields are multiplied by scale as they load; counts such as periodSales
        // stay as stored.
        s.periodRevenue = t.m_128451_("periodRevenue") * scale;
        int[] today = t.m_128465_("today");
        // A missing or short array leaves all six counters at 0.
        if (today.length >= 6) {
            s.todayCustomers = today[0];
            s.todaySales = today[1];
            s.todayRevenue = today[2] * scale;
            s.todayCut = today[3] * scale;
            s.todayEmpty = today[4];
            s.todayPricey = today[5];
        }
        {
            int[] ints = t.m_128465_("revenueHistory");
            // copy fills only what fits, so a shorter saved array leaves later days at 0 and a
            // longer one is cut to HISTORY_DAYS.
            copy(ints, s.revenueHistory);
            for (int i = 0; i < s.revenueHistory.length; i++) s.revenueHistory[i] *= scale;
        }
        copy(t.m_128465_("salesHistory"), s.salesHistory);
        long[] totals = t.m_128467_("totals");
        if (totals.length >= 4) {
            s.totalSales = totals[0];
            // Example: with scale 100 a saved totalRevenue of 42 loads as 4200.
            s.totalRevenue = totals[1] * scale;
            s.totalCut = totals[2] * scale;
            s.totalCustomers = totals[3];
        }
        ListTag revs = t.m_128437_("reviews", 10);
        // Appending in saved order keeps newest first; entries past REVIEWS, the older ones, are
        // dropped.
        for (int i = 0; i < Math.min(REVIEWS, revs.size()); i++) s.reviews.addLast(Review.load(revs.m_128728_(i)));
        return s;
    }

    private static void copy(int[] from, int[] to) {
        // Copies min(from.length, to.length) entries from the start; any remaining entries in to
        // keep their values.
        System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }

    /**
     * Window and decor stages are held to 0..3.
     */
    private static int fit(int v) {
        return Math.max(0, Math.min(3, v));
    }

    private static double clamp(double v) {
        return Double.isFinite(v) ? Math.max(0, Math.min(100, v)) : 0;
    }

    /**
     * Field order here is the wire format and must match read line for line; carry is left out and
     * saleValue is added at the end.
     */
    public void write(FriendlyByteBuf b) {
        b.m_130130_(id);
        // The name limit of 80 matches the one read passes.
        b.m_130072_(name, 80);
        b.m_130130_(type.ordinal());
        b.writeBoolean(owned);
        b.m_130130_(tags);
        b.m_130130_(level);
        b.m_130130_(shelfTier);
        b.m_130130_(window);
        b.m_130130_(decor);
        b.m_130130_(slotCount);
        for (int i = 0; i < slotCount; i++) slots[i].write(b);
        b.m_130103_(openedDay);
        b.m_130103_(nextBillDay);
        b.m_130130_(rent);
        b.m_130130_(paid);
        b.writeBoolean(overdue);
        b.writeDouble(popularity);
        b.writeDouble(awareness);
        b.m_130103_(advertUntil);
        b.m_130130_(restDays.size());
        for (Map.Entry<Long, Integer> e : restDays.entrySet()) {
            b.m_130103_(e.getKey());
            b.m_130130_(e.getValue());
        }
        b.m_130130_(periodSales);
        b.m_130130_(periodRevenue);
        // The today counters and both histories go as int arrays; read passes 6 and 14 for them,
        // which must cover what is sent.
        b.m_130089_(new int[]{todayCustomers, todaySales, todayRevenue, todayCut, todayEmpty, todayPricey});
        b.m_130089_(revenueHistory);
        b.m_130089_(salesHistory);
        b.m_130103_(totalSales);
        b.m_130103_(totalRevenue);
        b.m_130103_(totalCut);
        b.m_130103_(totalCustomers);
        b.m_130130_(reviews.size());
        for (Review r : reviews) r.write(b);
        b.m_130130_(saleValue);
    }

    public static Store read(FriendlyByteBuf b) {
        Store s = new Store();
        s.id = b.m_130242_();
        s.name = b.m_130136_(80);
        s.type = Stores.Type.byId(b.m_130242_());
        s.owned = b.readBoolean();
        s.tags = b.m_130242_();
        s.level = Math.max(0, Math.min(5, b.m_130242_()));
        // Clamped as in load, but without the fallback for a missing tier.
        s.shelfTier = Math.max(0, Math.min(Stores.maxShelfTier(), b.m_130242_()));
        s.window = fit(b.m_130242_());
        s.decor = fit(b.m_130242_());
        // Unlike load, the lower bound is 0 rather than baseSlots.
        s.slotCount = Math.max(0, Math.min(Stores.MAX_SLOTS, b.m_130242_()));
        for (int i = 0; i < s.slotCount; i++) s.slots[i].read(b);
        s.openedDay = b.m_130258_();
        s.nextBillDay = b.m_130258_();
        s.rent = b.m_130242_();
        s.paid = b.m_130242_();
        s.overdue = b.readBoolean();
        // Popularity and awareness are taken as sent, without load's clamp.
        s.popularity = b.readDouble();
        s.awareness = b.readDouble();
        s.advertUntil = b.m_130258_();
        int rests = b.m_130242_();
        // Key is read before value, matching write's order.
        for (int i = 0; i < rests; i++) s.restDays.put(b.m_130258_(), b.m_130242_());
        s.periodSales = b.m_130242_();
        s.periodRevenue = b.m_130242_();
        int[] today = b.m_130116_(6);
        // Counters are set only when at least six arrived, as in load.
        if (today.length >= 6) {
            s.todayCustomers = today[0];
            s.todaySales = today[1];
            s.todayRevenue = today[2];
            s.todayCut = today[3];
            s.todayEmpty = today[4];
            s.todayPricey = today[5];
        }
        // copy accepts a received array shorter than the field, leaving later days at 0.
        copy(b.m_130116_(14), s.revenueHistory);
        copy(b.m_130116_(14), s.salesHistory);
        s.totalSales = b.m_130258_();
        s.totalRevenue = b.m_130258_();
        s.totalCut = b.m_130258_();
        s.totalCustomers = b.m_130258_();
        // Every review is read even past REVIEWS so the buffer is positioned at saleValue
        // afterwards; only the first REVIEWS are kept.
        int n = b.m_130242_();
        for (int i = 0; i < n; i++) {
            Review r = Review.read(b);
            if (i < REVIEWS) s.reviews.addLast(r);
        }
        s.saleValue = b.m_130242_();
        return s;
    }

    /** Kind of a bill entry, with its display colour. */
    public enum BillKind {
        /**
         * Each constant carries a display colour as a signed int; bills are saved by ordinal in a
         * byte, so new kinds belong at the end to keep saved bills' meaning.
         */
        OPEN(-2061733), BUY(-605115), TAGS(-2514842), RENT(-1414562),
        UPKEEP(-7826780), SLOT(-10835472), CHANGE(-2655302), PENALTY(-45233), CUT(-4616971),
        UPGRADE(-10496784), ADVERT(-10827552), EXCHANGE(-10497139),
        CLOSE(-7826780), SALE(-10497139), REST(-6564774),
        TYPE(-10496784), EVICTION(-45233), SUPPLIER(-2514842),
        WAGE(-2047904), LICENSE(-605115), WHOLESALE(-7359271), CONTRACT(-10497139),
        RESEARCH(-9784075), AUCTION(-4616971), NIGHT(-6664240), FITTING(-2655302);

        /**
         * Cached once because values() returns a new array on each call; load indexes it by saved
         * ordinal.
         */
        public static final BillKind[] VALUES = values();

        public final int color;

        BillKind(int color) {
            this.color = color;
        }
    }

    /** One bill entry: what happened, when, and its two amounts. */
    public record Bill(BillKind kind, long day, Component text, int mc, int tc) {

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // The ordinal fits the byte while there are no more than 127 kinds.
            t.m_128344_("kind", (byte) kind.ordinal());
            t.m_128356_("day", day);
            // The text is stored as a string through Component.Serializer, and load parses it back
            // the same way.
            t.m_128359_("text", Component.Serializer.m_130703_(text));
            t.m_128405_("mc", mc);
            t.m_128405_("tc", tc);
            return t;
        }

        /** @param scale multiplier applied to the stored {@code tc} */
        public static Bill load(CompoundTag t, int scale) {
            // An out-of-range saved ordinal is clamped, so unknown kinds load as the first or last
            // BillKind.
            int ord = Math.max(0, Math.min(BillKind.VALUES.length - 1, t.m_128445_("kind")));
            Component c = null;
            // Text that fails to parse, or parses to null, becomes an empty component, so a bad
            // entry still loads.
            try { c = Component.Serializer.m_130701_(t.m_128461_("text")); } catch (RuntimeException ignored) { }
            // Only tc is multiplied by scale; mc is kept as stored. Example: tc 5 with scale 100
            // loads as 500.
            return new Bill(BillKind.VALUES[ord], t.m_128454_("day"), c == null ? Component.m_237119_() : c,
                    t.m_128451_("mc"), t.m_128451_("tc") * scale);
        }

        public void write(FriendlyByteBuf b) {
            // mc and tc go as fixed four-byte ints after the kind, day and text, the order read
            // takes them in.
            b.m_130068_(kind);
            b.m_130103_(day);
            b.m_130083_(text);
            b.writeInt(mc);
            b.writeInt(tc);
        }

        public static Bill read(FriendlyByteBuf b) {
            // Arguments are evaluated left to right, so this reads kind, day, text, mc, tc in
            // write's order.
            return new Bill(b.m_130066_(BillKind.class), b.m_130258_(), b.m_130238_(), b.readInt(), b.readInt());
        }
    }
}
