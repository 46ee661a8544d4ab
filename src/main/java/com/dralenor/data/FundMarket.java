package com.dralenor.data;

import com.dralenor.economy.Fund;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * Simulated fund prices: each day's return comes from the fund, the world seed and the day.
 * Keeps a rolling price history per fund and splits or merges prices that leave the allowed range.
 */
public final class FundMarket {
    public static final int HISTORY = 30;
    private static final double START_PRICE = 100.0;
    private static final double SPLIT_ABOVE = 1000.0;   // split once a price grows this large
    private static final double MERGE_BELOW = 10.0;     // merge once a price falls below this

    /** History by ordinal: [d-29 … d] (if available). */
    private final double[][] prices = new double[Fund.VALUES.length][];
    /** Split count per fund: +n means held units are multiplied by 10^n. */
    private final int[] splits = new int[Fund.VALUES.length];
    /**
     * Long.MIN_VALUE means the market has never advanced; the next advance then builds a full
     * history.
     */
    private long day = Long.MIN_VALUE;

    public FundMarket() {
        for (int i = 0; i < prices.length; i++) prices[i] = new double[] { START_PRICE };
    }

    /** Advances the market to {@code today}. On first run fills the history; otherwise replays at most HISTORY missed days. */
    public boolean advance(long today, long worldSeed) {
        if (today == day) return false;
        long planned;
        // The first run appends 29 days to the single start price, giving exactly HISTORY (30)
        // entries.
        if (day == Long.MIN_VALUE) planned = HISTORY - 1L;
        else planned = today > day ? Math.min(today - day, HISTORY) : 1L;
        // Oldest day first, so each return compounds on the previous day's price.
        for (long j = planned - 1; j >= 0; j--) {
            long d = today - j;
            for (Fund f : Fund.VALUES) appendSilently(f.ordinal(), price(f) * (1.0 + f.step(worldSeed, d)));
        }
        // Rescaling runs once after the replay, so prices may leave the range midway. The whole
        // history is scaled together, which keeps past returns intact.
        for (int i = 0; i < prices.length; i++) normalize(i);
        day = today;
        return true;
    }

    /** Splits prices that grew too large and merges ones that fell too low, rescaling the whole history. */
    private void normalize(int fi) {
        // Keeps the latest price in [10, 1000): 1234 becomes 123.4 with one more split, and 8
        // becomes 80 with one fewer.
        while (price(Fund.VALUES[fi]) >= SPLIT_ABOVE) { scale(fi, 0.1); splits[fi]++; }
        while (price(Fund.VALUES[fi]) < MERGE_BELOW) { scale(fi, 10.0); splits[fi]--; }
    }

    private void scale(int fi, double k) {
        double[] h = prices[fi];
        for (int i = 0; i < h.length; i++) h[i] *= k;
    }

    /** Applies splits the holder has not seen yet to their units; returns whether anything changed. Does not touch prices. */
    public boolean settle(double[] units, int[] applied) {
        boolean changed = false;
        for (int fi = 0; fi < splits.length; fi++) {
            // This is negative for merges, which divide units: da = -2 turns 500 units into 5.
            // Both arrays must be at least as long as the fund list.
            int da = splits[fi] - applied[fi];
            if (da == 0) continue;
            units[fi] *= Math.pow(10.0, da);
            applied[fi] = splits[fi];
            changed = true;
        }
        return changed;
    }

    private void appendSilently(int fi, double price) {
        double[] old = prices[fi];
        // At most HISTORY-1 old entries are kept, so the result never exceeds HISTORY and the
        // oldest drops first.
        int keep = Math.min(old.length, HISTORY - 1);
        double[] nu = new double[keep + 1];
        System.arraycopy(old, old.length - keep, nu, 0, keep);
        nu[nu.length - 1] = price;
        prices[fi] = nu;
    }

    public double price(Fund f) {
        double[] h = prices[f.ordinal()];
        return h[h.length - 1];
    }

    /**
     * Returns the live array. A later append replaces it, but normalize rescales it in place.
     */
    public double[] history(Fund f) { return prices[f.ordinal()]; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("day", day);
        tag.m_128385_("splits", splits);
        for (Fund f : Fund.VALUES) {
            tag.m_128388_(f.key(), Arrays.stream(prices[f.ordinal()]).mapToLong(Double::doubleToLongBits).toArray());
        }
        return tag;
    }

    public static FundMarket load(CompoundTag tag) {
        FundMarket m = new FundMarket();
        // Without a day the data counts as never written, and a fresh market is returned.
        if (!tag.m_128441_("day")) return m;
        m.day = tag.m_128454_("day");
        int[] sp = tag.m_128465_("splits");
        System.arraycopy(sp, 0, m.splits, 0, Math.min(sp.length, m.splits.length));
        for (Fund f : Fund.VALUES) {
            long[] bits = tag.m_128467_(f.key());
            if (bits.length == 0) continue;
            // Keeps only the newest HISTORY entries if more were saved.
            int n = Math.min(bits.length, HISTORY);
            double[] h = new double[n];
            for (int i = 0; i < n; i++) {
                double v = Double.longBitsToDouble(bits[bits.length - n + i]);
                h[i] = Double.isFinite(v) && v > 0 ? v : START_PRICE;   // replace corrupt values
            }
            m.prices[f.ordinal()] = h;
        }
        // Loaded or replaced prices may lie outside the range, so they are rescaled and the split
        // counts adjusted.
        for (int fi = 0; fi < m.prices.length; fi++) m.normalize(fi);
        return m;
    }
}
