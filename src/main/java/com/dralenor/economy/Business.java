package com.dralenor.economy;

import com.dralenor.data.Store;
import com.dralenor.data.Ventures;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The depth layer of the establishment game: the suppliers you negotiate
 * deliveries from, the staff you employ (every role does one small thing for
 * real), and your pricing strategy — every number in one place.
 */
public final class Business {
    private Business() {}

    // ----- The parties enter the deal ----------------------------------------

    public static final int SUPPLIER_PRICE = 250;
    public static final int MAX_SUPPLIERS = 8;
    public static final int SUPPLIER_PATIENCE = 3;
    public static final int MAX_STAFF = 8;
    public static final int APPLICANTS = 4;
    public static final int MAX_SKILL = 5;
    public static final int STAFF_PATIENCE = 2;
    public static final double MORALE_START = 60;
    public static final double MORALE_PULL = 0.3;
    public static final double MORALE_UNPAID = 20;
    public static final float LOW_PAY_QUIT = 0.04f;
    public static final int LOW_PAY_QUIT_MORALE = 35;

    // ----- Pay structure ------------------------------------------------------

    /** Shelf packs: how many items they hold, what they cost to set up and what they pay a day. */
    public enum Pack {
        SINGLE(1, 100, 6),
        TRIO(3, 240, 13),
        SIX(6, 420, 22),
        FULL(9, 650, 31);

        /**
         * values() returns a fresh array on every call, so it is cached once for the lookups.
         */
        public static final Pack[] VALUES = values();

        public final int items, setupTc;
        private final int wage;

        Pack(int items, int setupTc, int wage) {
            this.items = items;
            // Only the setup cost is scaled by 100 here. The wage stays in the table's unit and is
            // scaled by the labour rate in wage(double).
            this.setupTc = setupTc * 100;
            this.wage = wage;
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public Component displayName() { return Component.m_237115_("business.progressing.pack." + key()); }

        public int wage(double laborRate) {
            // Every pack costs at least 1 a day, even at a labour rate near zero.
            return (int) Math.max(1, Math.round(wage * laborRate));
        }

        public static Pack byId(int id) {
            // Out-of-range ids clamp to the first or last constant instead of throwing. The other
            // byId methods and stockAt do the same.
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))];
        }
    }

    /** What a role pays; applicants arrive posting a personal asking price around this. */
    public enum Role {
        PRICER(11, true, true, -10496784, "name_tag"),
        STOCKER(13, true, false, -2514842, "chest"),
        SELLER(18, true, false, -10497139, "emerald"),
        PROMOTER(13, true, false, -605115, "bell"),
        HOST(12, true, false, -2655302, "cake"),
        CASHIER(14, true, false, -2047904, "gold_nugget"),
        ACCOUNTANT(20, true, false, -4616971, "writable_book"),
        GUARD(15, false, false, -1414562, "iron_sword"),
        ANALYST(17, false, false, -9784075, "spyglass");

        public static final Role[] VALUES = values();

        private final int wage;
        /** Works the block itself and needs an assignment to a store; the rest work the desk. */
        public final boolean store;
        /** Needs a shelf (or a stall) to work at. */
        public final boolean shelf;
        public final int color; // the portrait tile
        private final ResourceLocation iconId;

        Role(int wage, boolean store, boolean shelf, int color, String icon) {
            this.wage = wage;
            this.store = store;
            this.shelf = shelf;
            this.color = color;
            // A bare item name with no namespace resolves in the minecraft namespace.
            this.iconId = new ResourceLocation(icon);
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public Component displayName() { return Component.m_237115_("business.progressing.role." + key()); }

        /** The item drawn as this role's tile. */
        public ItemStack icon() {
            return new ItemStack(ForgeRegistries.ITEMS.getValue(iconId));
        }

        /** What the role costs on a day: market value scaled by the person's skill and asking price. */
        public int wage(int skill, int personal, double laborRate) {
            // The asking price is in thousandths, so 1000 is the market rate. Skill 3 at 1000
            // gives 0.7 + 0.45 = 1.15, so a SELLER costs round(18 * 1.15) = 21 at labour rate 1.
            var factor = (0.7 + 0.15 * clampSkill(skill)) * personal / 1000.0;
            return (int) Math.max(1, Math.round(wage * factor * laborRate));
        }

        public static Role byId(int id) {
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))];
        }
    }

    /** How far above or below the market you price; the slider moves inside the band. */
    public enum Strategy {
        CLEARANCE(0.7, 0.5, 0.77), // sell down overstock
        BARGAIN(0.81, 0.77, 0.85), // undercut the neighbourhood
        FAIR(1.0, 0.86, 1.05), // the going rate
        PREMIUM(1.15, 1.06, 1.25), // your margin buys quality
        TOP(1.35, 1.26, 1.6); // luxury pricing

        public static final Strategy[] VALUES = values();

        public final double factor, low, high;

        Strategy(double factor, double low, double high) {
            this.factor = factor;
            this.low = low;
            this.high = high;
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public Component displayName() { return Component.m_237115_("business.progressing.strategy." + key()); }

        public static Strategy byId(int id) {
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))];
        }
    }

    /** What you pay each day: morale follows, and morale is money. */
    public enum Pay {
        LOW(0.85, 25),
        STANDARD(1.0, 60),
        GOOD(1.25, 80),
        TOP(1.6, 100);

        public static final Pay[] VALUES = values();

        public final double factor;
        public final int morale;

        Pay(double factor, int morale) {
            this.factor = factor;
            this.morale = morale;
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public Component displayName() { return Component.m_237115_("business.progressing.pay." + key()); }

        public static Pay byId(int id) {
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))];
        }
    }

    /** Stock targets, as a percentage of the cap. */
    public static final int[] STOCK_AT = { 25, 50, 75, 100 };

    /** Keeps the price target just inside the strategy's band. */
    private static final double PRICE_MARGIN = 0.01;

    public static final int MAX_FITTING = 3;

    public static int dailyWage(Ventures.Employee employee) {
        return payWage(employee, employee.pay);
    }

    public static int payWage(Ventures.Employee employee, Pay pay) {
        // The payment is at least 1, whatever the base wage and pay level.
        return (int) Math.max(1, Math.round(employee.wage * pay.factor));
    }

    /** Morale drives everything: below half it slows the work, above half it speeds it up. */
    public static double drive(double morale) {
        var m = Math.max(0, Math.min(100, morale));
        // Morale is clamped to 0..100 first. 50 gives 0.95, and the speed reaches 1.0 only at 60.
        return 0.7 + 0.5 * m / 100.0; // 0.7 .. 1.2
    }

    /** Skill sets the ceiling, morale the current speed. */
    public static double power(Ventures.Employee employee) {
        // Skill 1..5 times a drive of 0.7..1.2 spans 0.7..6.0. The role effects below take this
        // number.
        return clampSkill(employee.skill) * drive(employee.morale);
    }

    /** Experience needed to advance from the given skill. */
    public static int xpNeeded(int skill) {
        // Skill 3 needs 12 experience. Out-of-range skills are clamped first.
        return 4 * clampSkill(skill);
    }

    public static double xpGain(double morale) {
        // The gain spans 0.5 at morale 0 to 1.5 at morale 100.
        return 0.5 + Math.max(0, Math.min(100, morale)) / 100.0;
    }

    public static int stockAt(int mode) {
        return STOCK_AT[Math.max(0, Math.min(STOCK_AT.length - 1, mode))];
    }

    // ----- Pricing the shelf --------------------------------------------------

    /** The price factor the offset (in percent) points to, kept inside the strategy's band. */
    public static double priceTarget(Strategy strategy, int offset) {
        var factor = strategy.factor * (1 + offset / 100.0);
        // The result always stays 0.01 inside [low, high], whatever the offset. FAIR with offset
        // 10 asks for 1.10 and gets 1.04.
        return Math.max(strategy.low + PRICE_MARGIN, Math.min(strategy.high - PRICE_MARGIN, factor));
    }

    /** The highest the slider can go before the price leaves the band. */
    public static int maxOffset(Strategy strategy) {
        // The 1e-6 stops a quotient that lands a hair under a whole number, such as 3.9999999,
        // from flooring one step short. FAIR gives (1.04 / 1.0 - 1) * 100 = 4.
        return (int) Math.floor(((strategy.high - PRICE_MARGIN) / strategy.factor - 1) * 100 + 1e-6);
    }

    public static int minOffset(Strategy strategy) {
        // This mirrors maxOffset with ceil and a negative epsilon. FAIR gives (0.87 / 1.0 - 1) *
        // 100 = -13, and TOP gives ceil((1.27 / 1.35 - 1) * 100) = -5.
        return (int) Math.ceil(((strategy.low + PRICE_MARGIN) / strategy.factor - 1) * 100 - 1e-6);
    }

    public static int clampOffset(Strategy strategy, int offset) {
        return Math.max(minOffset(strategy), Math.min(maxOffset(strategy), offset));
    }

    // ----- What the staff actually does ----------------------------------------

    public static int clampSkill(int skill) {
        return Math.max(1, Math.min(MAX_SKILL, skill));
    }

    /** SELLER — extra customers pulled into the store. */
    public static int sellerBonus(double power) {
        // Power 1 pulls 10 customers and power 6 pulls 30.
        return (int) Math.round(6 + 4 * power);
    }

    /** PROMOTER — how far the word about the store reaches. */
    public static double promoterAwareness(double power) {
        return 0.5 + 0.5 * power;
    }

    /** HOST — how much of the complaints a shift soaks up. */
    public static double hostCalm(double power) {
        return 0.12 * power;
    }

    public static double hostDaily(double power) {
        return 0.25 * power;
    }

    /** CASHIER — extra willingness of the customers to buy. */
    public static int cashierBonus(double power) {
        return (int) Math.round(2 + power);
    }

    /** ACCOUNTANT — points shaved off the rent's cut. */
    public static int accountantCut(double power) {
        return (int) Math.round(2 * power);
    }

    /** GUARD — deterrent points against raids. */
    public static int guardRisk(double power) {
        return (int) Math.round(3 * power);
    }

    /** STOCKER — pieces handled per nudge. */
    public static int stockerPieces(double power) {
        return (int) Math.round(32 * power);
    }

    /** ANALYST — the noise left in the report. */
    public static double analystNoise(double power) {
        // Power 6 leaves 0.05, and the floor is 0.03.
        return Math.max(0.03, 0.17 - 0.02 * power);
    }

    /** PRICER — the share of the buyers' pickiness left after a good pricer. */
    public static double pricerSlack(double power) {
        // At power 5 the slack has already reached the 0.15 floor.
        return Math.max(0.15, 1 - 0.17 * power);
    }

    /** Whether the given store rests on this day. */
    public static boolean dayOff(List<Store> stores, int storeId, long day) {
        // A negative store id never has a day off. An id no listed store carries has none either.
        if (storeId < 0) return false;
        for (var store : stores) if (store.id == storeId) return store.resting(day);
        return false;
    }

    /** A role works a store only while nothing is owed to them. */
    private static boolean works(Ventures.Employee employee, Role role, int storeId) {
        // An employee with any unpaid amount counts for no effect, whatever the role.
        return employee.role == role && employee.storeId == storeId && employee.unpaid == 0;
    }

    /** Everything the staff pulls onto the floor today. */
    public static int customerBonus(List<Ventures.Employee> staff, int storeId) {
        var bonus = 0;
        for (var e : staff) if (works(e, Role.SELLER, storeId)) bonus += sellerBonus(power(e));
        return bonus;
    }

    /** The rent's cut, shaved down by the store's accountants. */
    public static int cutPercent(Store store, List<Ventures.Employee> staff) {
        var cut = Stores.cutPercent(store.owned);
        for (var e : staff) if (works(e, Role.ACCOUNTANT, store.id)) cut -= accountantCut(power(e));
        // However many accountants work the store, the cut never falls below 5 percent.
        return Math.max(5, cut);
    }

    /** How willing customers are to buy, raised by décor and cashiers. */
    public static int willingBonus(Store store, List<Ventures.Employee> staff) {
        // Decor stage 2 adds 10 before the cashiers add theirs.
        var bonus = DECOR_BONUS * store.decor;
        for (var e : staff) if (works(e, Role.CASHIER, store.id)) bonus += cashierBonus(power(e));
        return bonus;
    }

    /** What the host softens off the complaints — 0..0.85. */
    public static double calm(List<Ventures.Employee> staff, int storeId) {
        var calm = 0.0;
        for (var e : staff) if (works(e, Role.HOST, storeId)) calm += hostCalm(power(e));
        // Hosts stack, but together they never soften more than 0.85 of the complaints.
        return Math.min(0.85, calm);
    }

    /** The guards' combined deterrent. */
    public static int guardPoints(List<Ventures.Employee> staff) {
        var points = 0;
        // Guards count for every store, so no store assignment is checked, only the role and the
        // pay.
        for (var e : staff) if (e.role == Role.GUARD && e.unpaid == 0) points += guardRisk(power(e));
        return points;
    }

    // ----- Growing ------------------------------------------------------------

    /** Upgrade costs per stage, scaled by 100 when charged. */
    public static final int[] WINDOW_COST = { 0, 400, 1200, 3500 };
    public static final int[] DECOR_COST = { 0, 300, 1000, 3000 };
    public static final int WINDOW_BONUS = 15, DECOR_BONUS = 5;

    // ----- Selling on (licences) --------------------------------------------

    /** Wholesale lots on offer, without and with the licence. */
    public static final int WHOLESALE_LOTS = 10;
    public static final int WHOLESALE_LOTS_LICENSED = 16;
    public static final double WHOLESALE_DISCOUNT = 0.92;

    /** Long-term volume contracts: what they offer, how many run at once. */
    public static final int CONTRACT_OFFERS = 4;
    public static final int MAX_CONTRACTS = 3;
    public static final int MAX_CONTRACTS_EXPORT = 6;
    public static final int EXPORT_BONUS = 10;

    /** The bounds of the reputation bonus. */
    public static final int REPUTATION_MIN = -10;
    public static final int REPUTATION_MAX = 40;

    public static final int MAX_REPORTS = 4;

    /** Auctions: lots put up each round, the listing fee, and its soft close. */
    public static final int AUCTION_LOTS = 4;
    public static final int AUCTION_LOTS_MEMBER = 7;
    public static final int AUCTION_FEE = 10, AUCTION_FEE_MEMBER = 3;
    public static final long SOFT_CLOSE = 400;
    public static final int AUCTION_RESULTS = 6;

    /** The bazaar's offers per round, and how often a rare one turns up. */
    public static final int BLACK_OFFERS = 10;
    public static final float BLACK_RARE_CHANCE = 0.25f;

    public static final int SP_PACK = 8, SP_PACK_PRICE = 1250;
    public static final int SP_PACKS = 3;
    public static final int SP_RISK = 5;

    public static final int BLACK_EXCHANGE_MAX = 2500;
    public static final int BLACK_EXCHANGE_MIN = 20;

    /** The hour the bazaars wake and the hour they dissolve — day-time ticks. */
    public static final long NIGHT_START = 13000, NIGHT_END = 23000;

    /**
     * This is the price of the next stage, in the scaled unit. Stage 0 costs 400 * 100 = 40000,
     * and the last stage or beyond costs 0.
     */
    public static int windowCost(int stage) { return stage >= WINDOW_COST.length - 1 ? 0 : WINDOW_COST[stage + 1] * 100; }

    public static int decorCost(int stage) { return stage >= DECOR_COST.length - 1 ? 0 : DECOR_COST[stage + 1] * 100; }

    /** Trade licences, each unlocking a category or a business feature. */
    public enum License {
        TOOLS(Category.TOOLS, 1200, "iron_pickaxe"),
        ARMOR(Category.ARMOR, 1500, "iron_chestplate"),
        REDSTONE(Category.REDSTONE, 900, "redstone"),
        LOOT(Category.LOOT, 1100, "bone"),
        MAGIC(Category.MAGIC, 2500, "experience_bottle"),
        WHOLESALE(null, 2000, "barrel"),
        EXPORT(null, 2500, "compass"),
        AUCTION(null, 1500, "bell");

        public static final License[] VALUES = values();

        /** The category this licence opens; null for the business licences. */
        public final Category category;

        private final int price;
        private final ResourceLocation iconId;

        License(Category category, int price, String icon) {
            this.category = category;
            this.price = price;
            this.iconId = new ResourceLocation(icon);
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        public Component displayName() { return Component.m_237115_("business.progressing.license." + key()); }

        public ItemStack icon() { return new ItemStack(ForgeRegistries.ITEMS.getValue(iconId)); }

        /**
         * Bits follow declaration order, so any licence mask built from bit() only holds its
         * meaning while the constants keep their order. Inserting or reordering constants moves
         * every later bit, and byId ids shift the same way.
         */
        public int bit() { return 1 << ordinal(); }

        public boolean in(int licenses) { return (licenses & bit()) != 0; }

        public int price(double laborRate) { return (int) Math.round(price * laborRate); }

        public static License byId(int id) { return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))]; }
    }

    /** The licence a category requires, or null where no licence is needed. */
    public static License licenseFor(Category category) {
        // The first licence whose category matches wins. A category no licence names yields null,
        // so licensed() lets it through.
        for (var license : License.VALUES) if (license.category == category) return license;
        return null;
    }

    public static boolean licensed(int licenses, Category category) {
        var license = licenseFor(category);
        return license == null || license.in(licenses);
    }

    public static int maxContracts(int licenses) {
        return License.EXPORT.in(licenses) ? MAX_CONTRACTS_EXPORT : MAX_CONTRACTS;
    }

    public static int reputationBonus(int reputation) {
        return Math.max(REPUTATION_MIN, Math.min(REPUTATION_MAX, reputation));
    }

    // ----- The studies --------------------------------------------------------

    /** A market study: time, accuracy and price trade off. */
    public enum Study {
        BRIEF(3, 0.14, 45, false),
        STUDY(5, 0.05, 160, true);

        public static final Study[] VALUES = values();

        public final int days;
        public final double noise;
        private final int price;
        public final boolean rumors;

        Study(int days, double noise, int price, boolean rumors) {
            this.days = days;
            this.noise = noise;
            this.price = price;
            this.rumors = rumors;
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }

        /**
         * Rounding happens before the scale by 100, so the price is always a whole multiple of 100
         * and at least 100. BRIEF at rate 1.0 costs 4500.
         */
        public int price(double laborRate) { return (int) Math.max(1, Math.round(price * laborRate)) * 100; }

        /** The accuracy a report bought with this study lands at. */
        public int accuracy() { return (int) Math.round(100 - noise * 100 * 1.3); }

        public static Study byId(int id) { return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))]; }
    }

    // ----- The auctions -------------------------------------------------------

    public static int auctionLots(int licenses) { return License.AUCTION.in(licenses) ? AUCTION_LOTS_MEMBER : AUCTION_LOTS; }

    public static int auctionFee(int licenses) { return License.AUCTION.in(licenses) ? AUCTION_FEE_MEMBER : AUCTION_FEE; }

    /** The smallest credible bid on a lot: the start price, then on top of what stands. */
    public static int minBid(int current, int start, boolean anyBid) {
        if (!anyBid) return Math.max(1, start);
        // Long arithmetic keeps current + 5 and current * 1.05 from overflowing. The result is
        // capped at 2^30 - 1. Below 100 the flat +5 wins and above it the 5% step does: 40 gives
        // 45, 200 gives 210.
        return (int) Math.min(1073741823L, Math.max(current + 5L, (long) Math.ceil(current * 1.05)));
    }

    // ----- The underground ----------------------------------------------------

    public static int spPrice(double laborRate) { return (int) Math.round(SP_PACK_PRICE * laborRate); }

    /** The risk a batch carries — a base risk plus what its worth and size add. */
    public static int blackRisk(int baseRisk, int quantity, int worthMc) {
        // Worth 1500 and quantity 8 give 2.5 * log2(4) + 0.8 * log2(8) = 5 + 2.4, which rounds to
        // 7 on top of the base. Negative worth and a quantity below 1 are floored so the
        // logarithms stay at 0 or above.
        return baseRisk + (int) Math.round(2.5 * log2(1 + Math.max(0, worthMc) / 500.0) + 0.8 * log2(Math.max(1, quantity)));
    }

    /** The suspicion a batch raises, growing with its worth and size. */
    public static double blackSuspicion(int worthMc, int quantity) {
        // Worth 500 and quantity 4 give 3 + 2 + 2 = 7.
        return 3 + Math.max(0, worthMc) / 250.0 + log2(Math.max(1, quantity));
    }

    private static double log2(double value) { return Math.log(value) / Math.log(2); }

    /** The raid chance in percent: base risk plus suspicion, minus the guards, kept within 2..60. */
    public static int raidChance(int baseRisk, double suspicion, int guardPoints) {
        // Suspicion counts a quarter. Base 10 with suspicion 8 and no guards gives 12, and any
        // result is held within 2..60.
        return (int) Math.max(2, Math.min(60, Math.round(baseRisk + suspicion / 4 - guardPoints)));
    }

    /** A chance reduced by the smuggler's percentage, never below 1. */
    public static int smuggled(int chance, int smuggler) {
        // Integer division rounds down. Chance 10 with smuggler 25 gives 750 / 100 = 7. A smuggler
        // of 100 or more still leaves 1.
        return Math.max(1, chance * (100 - smuggler) / 100);
    }

    /** An amount with the negotiated percentage taken off. */
    public static int negotiated(int amount, int percent) {
        // Amount 200 at 15 percent gives 170. Zero or negative percentages return the amount
        // unchanged.
        return percent <= 0 ? amount : (int) Math.round(amount * (100 - percent) / 100.0);
    }

    /** Our cash over the bazaar, floored so no rounding ever hands out a cent. */
    public static int blackExchange(int mc, double rate) { return (int) Math.floor(mc * rate * 100 + 1e-6); }

    public static boolean night(long dayTime) {
        // floorMod keeps negative day times inside 0..23999. The night includes 13000 and excludes
        // 23000.
        var t = Math.floorMod(dayTime, 24000L);
        return t >= NIGHT_START && t < NIGHT_END;
    }

    public static long untilNight(long dayTime) {
        var t = Math.floorMod(dayTime, 24000L);
        if (t >= NIGHT_START && t < NIGHT_END) return 0;
        // When the night has already passed, the wait runs to midnight and on to NIGHT_START. t =
        // 23500 gives 500 + 13000 = 13500, and t = 1000 gives 12000.
        return t < NIGHT_START ? NIGHT_START - t : 24000 - t + NIGHT_START;
    }

    public static long untilDawn(long dayTime) {
        var t = Math.floorMod(dayTime, 24000L);
        // This is 0 whenever it is not night. At t = 20000 the wait is 3000.
        return t >= NIGHT_START && t < NIGHT_END ? NIGHT_END - t : 0;
    }
}
