package com.dralenor.economy;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The trading rules, for global trade and the marketplace alike: a flat
 * discount plus <b>heat</b>, a permille markup ({@link #heatPermille}) applied
 * before the discount, so prices stay whole money.
 */
public final class Pricing {
    /**
     * Scarcity surcharge: the last unit of a stock costs this much more (50%)
     * than the first, rising linearly with the units already sold.
     */
    public static final double BULK_SURCHARGE = 0.5;
    /** The heat ceiling, in permille. */
    public static final int MAX_HEAT = 1_200;
    /** Permille of heat per point. */
    private static final int HEAT_STEP = 70;

    private Pricing() {}

    /** Heat permille for the given points, capped at {@link #MAX_HEAT}. */
    public static int heatPermille(double points) {
        // Negative points count as 0. For example, 10 points give 700, and the cap is reached at
        // about 17.1 points.
        return (int) Math.min(MAX_HEAT, Math.round(Math.max(0, points) * HEAT_STEP));
    }

    /** A price warmed by heat (ceiling, so thresholds only ever round in the honest direction). */
    public static int heated(int price, int heatPermille) {
        if (heatPermille <= 0) return price;
        // The product is computed in long to avoid int overflow. For example, 99 at 70 permille
        // gives 105.93, which becomes 106.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.ceil(price * (1_000L + heatPermille) / 1_000.0));
    }

    /**
     * The per-unit shop price: the heated unit price times the scarcity
     * surcharge for the {@code index}-th unit sold out of {@code stock}, then
     * the discount.
     */
    public static int shopUnit(int unitPrice, int stock, int index, int discountPermille, int heatPermille) {
        // Index 0 pays x1, and index 5 of a stock of 10 pays x1.25. A stock of 0 divides by 1.
        double scarcity = 1 + BULK_SURCHARGE * index / Math.max(1, stock);
        return discounted((int) Math.round(heated(unitPrice, heatPermille) * scarcity), discountPermille);
    }

    /**
     * The whole-basket price: the {@link #shopUnit sum} of each unit's price,
     * capped at {@link Integer#MAX_VALUE}.
     */
    public static int shopTotal(int unitPrice, int stock, int sold, int quantity, int discountPermille, int heatPermille) {
        long total = 0;
        for (int i = 0; i < quantity; i++) {
            // Unit prices are summed in a long so the cap can apply.
            total += shopUnit(unitPrice, stock, sold + i, discountPermille, heatPermille);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** A trader's price: heated, then discounted. */
    public static int trader(int price, int discountPermille, int heatPermille) {
        return discounted(heated(price, heatPermille), discountPermille);
    }

    /**
     * An order fee: the usual fee with wide jitter (x0.30..3.3), salted per
     * item. Never zero when a fee is due.
     */
    public static int orderFee(int usual, long salt, net.minecraft.world.item.Item item) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
        // Mix the item id into the salt, then avalanche.
        long h = salt ^ (id == null ? 0 : id.toString().hashCode() * -7046029254386353131L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        double unit = (h >>> 11) / 9_007_199_254_740_992.0;
        // u = 0 gives e^-1.2 ≈ 0.30, u = 0.5 gives 1, and u near 1 gives about 3.3.
        double factor = Math.exp((unit - 0.5) * 2.4); // range x0.30..3.3
        // A usual fee of 0 stays 0, and any positive fee is at least 1.
        return (int) Math.max(usual > 0 ? 1 : 0, Math.round(usual * factor));
    }

    /** A discounted price, never rounding a real price down to free. */
    public static int discounted(int price, int discountPermille) {
        // Even a price of 0 or a discount of 1000 permille yields 1.
        return Math.max(1, (int) Math.round(price * (1_000 - discountPermille) / 1_000.0));
    }

    /**
     * What fraction of an item's value a shop pays a player for it: linear in
     * the unit value between 21 and 40, from 2/7 up to 0.625.
     */
    public static double sellRatio(double unitValue) {
        double t = (unitValue - 21d) / 19d;
        t = Math.max(0, Math.min(1, t));
        // This is 2/7 + 19/56·t, reaching 5/8 at a value of 40. A unit value of 30.5 gives about
        // 0.455.
        return 0.2857142857142857 + 0.3392857142857143 * t;
    }
}
