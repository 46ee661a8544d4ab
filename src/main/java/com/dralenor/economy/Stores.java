package com.dralenor.economy;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Pricing and progression math for player stores. TC amounts are either whole TC or
 * hundredths of TC (×100), as noted per member.
 */
public final class Stores {
    private Stores() {}

    public enum Type {
        /**
         * Arguments: maxTags, baseSlots, rent and buy in whole TC, traffic multiplier, cost
         * multiplier, color, icon path.
         */
        KIOSK(1, 3, 0, 0, 1.0, 1.0, 0xFFD9A066, "barrel"),
        SPECIALTY(2, 4, 400, 1500, 1.3, 1.6, 0xFF5AC8E0, "smithing_table"),
        DEPARTMENT(4, 5, 2500, 8000, 1.7, 2.6, 0xFFB98CF5, "chest"),
        MEGAMART(Category.COUNT, 6, 8000, 25000, 2.3, 4.0, 0xFFF6C445, "bell");

        public static final Type[] VALUES = values();
        public final int maxTags;
        public final int baseSlots;
        public final int rentTc;   // ×100
        public final int buyTc;    // ×100
        public final double customers; // traffic multiplier
        public final double cost;  // multiplier for rent, upkeep and fees
        public final int color;
        private final ResourceLocation iconId;

        Type(int maxTags, int baseSlots, int rentTc, int buyTc, double customers, double cost, int color, String icon) {
            this.maxTags = maxTags;
            this.baseSlots = baseSlots;
            // Stored in hundredths: a rent of 400 TC becomes 40000.
            this.rentTc = rentTc * 100;
            this.buyTc = buyTc * 100;
            this.customers = customers;
            this.cost = cost;
            this.color = color;
            // A bare path such as "barrel" resolves in the default "minecraft" namespace.
            this.iconId = new ResourceLocation(icon);
        }

        public String key() { return name().toLowerCase(java.util.Locale.ROOT); }
        public net.minecraft.network.chat.Component displayName() {
            return net.minecraft.network.chat.Component.m_237115_("store.progressing.type." + key());
        }
        /** Icon item, looked up in the registry on each call. */
        public net.minecraft.world.item.ItemStack icon() {
            return new net.minecraft.world.item.ItemStack(
                    net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(iconId));
        }

        public int tcPrice(boolean owned) { return owned ? buyTc : rentTc; }

        /**
         * An out-of-range id clamps to the nearest end: -1 gives KIOSK and 9 gives MEGAMART.
         */
        public static Type byId(int id) { return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))]; }
    }

    // ---- tunables --------------------------------------------------------

    /** Hundredths per TC. */
    public static final int TC = 100;
    public static final double EXCHANGE_BASE = 1.1;
    public static final int MAX_STORES = 4;
    public static final int MAX_SLOTS = 9;
    public static final int NAME_LENGTH = 20;
    public static final int MAX_PRICE = 100_000_000;
    /** Days per billing period. */
    public static final int BILL_PERIOD = 3;
    public static final int MAX_LEVEL = 5;
    public static final int MAX_REST_RUN = 2;
    public static final int REST_AHEAD = 3;
    /** Days of sales history kept. */
    public static final int HISTORY_DAYS = 14;
    public static final int MIN_EXCHANGE = 1000;
    /** Whole-TC cost to reach each level (index = target level). */
    public static final int[] LEVEL_COST = {0, 400, 1500, 5000, 15000, 50000};
    /** Customer-traffic bonus per level. */
    public static final double[] VISIBILITY = {1.0, 1.3, 1.7, 2.2, 2.8, 3.6};
    /** Max demand awareness (0-100) per level. */
    public static final int[] AWARENESS_CAP = {35, 50, 64, 78, 90, 100};
    /** Display-shelf tiers: stock capacity per shelf, and the whole-TC cost to reach each tier. */
    public static final int[] SHELF_TIERS = {64, 100, 200, 250};
    /**
     * SHELF_COST is indexed like SHELF_TIERS. Tier 0 is the starting tier and costs 0.
     */
    public static final int[] SHELF_COST = {0, 250, 900, 2500};
    /** Lifetime-TC milestones for the cashier rank. */
    public static final long[] RANK_AT = {0L, 50_000L, 300_000L, 1_500_000L, 6_000_000L, 20_000_000L};

    // ---- building values (whole TC) ---------------------------------------

    public static int rentOpenPrice(Type type, double repMult) { return (int) Math.round(300 * type.cost * repMult); }
    public static int buyPrice(Type type, double repMult) { return (int) Math.round(3000 * type.cost * repMult); }
    public static int tagPrice(double repMult) { return (int) Math.round(60 * repMult); }
    public static int slotPrice(double repMult) { return (int) Math.round(125 * repMult); }
    public static int changeFee(boolean owned, double repMult) { return owned ? 0 : (int) Math.round(25 * repMult); }
    public static int restFee(boolean owned, double repMult) { return owned ? 0 : (int) Math.round(20 * repMult); }

    public static int closeFee(Type type, boolean owned, int rentPerDay) {
        // An owned DEPARTMENT pays 150 × 2.6 = 390. A rented store pays one day's rent, at least
        // 1.
        return owned ? (int) Math.round(150 * type.cost) : Math.max(1, rentPerDay);
    }

    // ---- monthly bill (whole TC) ------------------------------------------

    public static int rent(Type type, int level, double lockedMult) {
        // Example: SPECIALTY at level 2 with lockedMult 1 gives 105 × 1.6 × 1.6 = 268.8, which
        // rounds to 269.
        return (int) Math.round(105 * type.cost * (1.0 + 0.30 * level) * lockedMult);
    }

    public static int upkeep(Type type) { return (int) Math.round(12 * type.cost); }

    public static int slotUpkeep(int extraSlots) { return 8 * Math.max(0, extraSlots); }

    // ---- monthly quota ----------------------------------------------------

    public static int quotaSales(Type type, int level) { return 6 + 3 * level + 3 * type.ordinal(); }

    public static int quotaRevenue(Type type, int level) {
        // This is rounded in whole TC, then scaled: DEPARTMENT at level 1 gives 60 × 1.7 × 2 = 204
        // TC, or 20400.
        return (int) Math.round(60 * type.customers * (1 + level)) * TC;
    }

    /** Missed-quota fine (whole TC). */
    public static int penalty(Type type, int level) {
        // KIOSK at level 0 pays 45; MEGAMART at level 5 pays 45 × 4 × 3.5 = 630.
        return (int) Math.round(45 * type.cost * (1.0 + 0.5 * level));
    }

    /** Sales cut percent: 20 for owned stores, 60 for rented ones. */
    public static int cutPercent(boolean owned) { return owned ? 20 : 60; }

    // ---- level / shelves / adverts ----------------------------------------

    public static int upgradeCost(int level) { return level >= MAX_LEVEL ? 0 : LEVEL_COST[level + 1] * TC; }

    /** Stock capacity of a shelf tier (tier clamped to the valid range). */
    public static int shelfCapacity(int tier) { return SHELF_TIERS[Math.max(0, Math.min(maxShelfTier(), tier))]; }
    public static int maxShelfTier() { return SHELF_TIERS.length - 1; }
    /** TC price (×100) of NEXT shelf upgrade from `tier`. */
    public static int shelfCost(int tier) {
        // Example: from tier 1 the next upgrade costs 900 TC, or 90000. At the top tier it returns
        // 0.
        return tier >= maxShelfTier() ? 0 : SHELF_COST[tier + 1] * TC;
    }

    /** Advert price (×100) at the given level. */
    public static int advertCost(int currentLevel) {
        // Level 0 costs 60 TC (6000), and each level adds 40 TC.
        return (60 + 40 * currentLevel) * TC;
    }

    // ---- cashier ranks ------------------------------------------------------

    public static int rank(long lifetimeTc) {
        int rank = 0;
        // Example: 400_000 lifetime TC gives rank 2.
        for (int i = 0; i < RANK_AT.length; i++) if (lifetimeTc >= RANK_AT[i]) rank = i;
        return rank;
    }

    /** Exchange bonus per rank: 0%..+5% (applied inside the floor). */
    public static int exchangeBonusPercent(int rank) { return rank; }

    // ---- exchange -----------------------------------------------------------

    /** Fair TC value of an amount at the base exchange rate. */
    public static double fairTc(double usd) { return usd / Stores.EXCHANGE_BASE; }

    /** Converts an amount in hundredths of TC at the given rate plus a percent bonus,
     *  rounded down. */
    public static int exchange(int totalUsd, double rate, int bonusPct) {
        // The 1e-6 stops a result like 168.9999999 from flooring one lower. Example: 15000 at rate
        // 1.1 with a bonus of 3 gives 150 × 1.1 × 1.03 = 169.95, which floors to 169.
        return (int) Math.floor(totalUsd / (double) TC * rate * (100 + bonusPct) / 100.0 + 1e-6);
    }

    // ---- formatting ----------------------------------------------------------

    public static String tcText(long usd) {
        // The sign is handled apart from the digits. -123456 gives "-1,234.56", and 50000 gives
        // "500".
        long a = Math.abs(usd);
        String whole = String.format(java.util.Locale.ROOT, "%,d", a / TC);
        String text = a % TC == 0 ? whole : whole + String.format(java.util.Locale.ROOT, ".%02d", a % TC);
        return usd < 0 ? "-" + text : text;
    }

    public static Component levelName(int level) {
        // The level is clamped to 0..MAX_LEVEL before it builds the key.
        return Component.m_237115_("store.progressing.level." + Math.max(0, Math.min(MAX_LEVEL, level)));
    }
}
