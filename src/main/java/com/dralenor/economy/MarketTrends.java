package com.dralenor.economy;

/**
 * The marketplace's seeded trends: category demand, timed events and daily
 * rate multipliers, all pure functions of the world seed and the day.
 */
public final class MarketTrends {
    /** Number of visual variants an event can have. */
    public static final int EVENT_VARIANTS = 3;

    private MarketTrends() {}

    /**
     * A market event. {@code permille} is the demand shift: positive raises the
     * category's demand, negative lowers it.
     */
    public record Event(Category category, int permille, long start, int length, int variant) {
        public boolean rising() {
            return permille > 0;
        }
    }

    /**
     * Seeded uniform [0,1) noise: pure function of (world seed, a value key, a
     * salt). The key is usually a day (or a slow bucket of one) —
     * {@link #demandPermille} calls with the {@link Category} ordinal instead.
     */
    static double unit(long seed, long key, long salt) {
        // Here * binds before +, and + before ^. Each caller passes its own salt constant so the
        // streams stay independent, and reusing a salt makes two values move together.
        long h = seed ^ key * -7046029254386353131L ^ salt * -4417276706812531889L + 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        // The top 53 bits divided by 2^53 give a value in [0, 1).
        return (h >>> 11) / 9_007_199_254_740_992.0;
    }

    /** Smooth value noise over days: lerp between per-block seeded anchors. */
    private static double drift(long seed, long salt, long day, int span) {
        // floorDiv keeps negative days in the right cell.
        long cell = Math.floorDiv(day, span);
        double t = (day - cell * span) / (double) span;
        // Smoothstep flattens the slope at cell edges. With span 4 and day 6, the cell is 1 and t
        // is 0.5, giving the midpoint of anchors 1 and 2.
        t = t * t * (3 - 2 * t);
        double a = unit(seed, cell, salt);
        double b = unit(seed, cell + 1, salt);
        return a + (b - a) * t;
    }

    /**
     * The market event live on {@code day}, or {@code null}. Events are seeded
     * per-day slots — one has a ~17% chance of starting on any given day and
     * lasts 2–3 days — searched over the previous two days so a live event is
     * found from its first day. Tilted towards rising demand (~70%).
     */
    public static Event event(long day, long seed) {
        // Lengths are 2 or 3 days, so looking back two days covers any live event. The newest
        // qualifying start wins, and longer events would need a wider window.
        for (long d = day; d > day - 3; d--) {
            if (unit(seed, d, 7001) >= 0.17) continue;
            int length = 2 + (int) (unit(seed, d, 7002) * 2);
            if (d + length <= day) continue; // already over
            // unit() is below 1, so the index stays under COUNT.
            Category category = Category.VALUES[(int) (unit(seed, d, 7003) * Category.COUNT)];
            boolean surge = unit(seed, d, 7004) < 0.7;
            int strength = 300 + (int) (unit(seed, d, 7005) * 300);
            int variant = (int) (unit(seed, d, 7006) * EVENT_VARIANTS);
            // A surge adds 300..599 permille and a slump subtracts 150..299.
            return new Event(category, surge ? strength : -strength / 2, d, length, variant);
        }
        return null;
    }

    /**
     * The demand multiplier (permille) for {@code category} on {@code day}: each
     * category sways with its own phase and period, drifts on a slowly wandering
     * undercurrent, and shifts with today's {@link #event} — 0.35..2.20.
     */
    public static int demandPermille(Category category, long day, long seed) {
        int salt = category.ordinal() + 1;
        // The key is ordinal + 1, so category order changes each curve.
        double period = 9 + unit(seed, salt, 7100) * 9; // 9-18 days
        double phase = unit(seed, salt, 7101) * Math.PI * 2;
        double demand = 1.0
                + 0.18 * Math.sin(day / period * Math.PI * 2 + phase)
                + 0.24 * (drift(seed, 7200 + salt, day, 4) - 0.5);
        Event event = event(day, seed);
        if (event != null && event.category() == category) demand += event.permille() / 1000.0;
        return (int) Math.round(Math.max(0.35, Math.min(2.2, demand)) * 1000);
    }

    /**
     * Today's exchange rate: ~1.1 with a drifting undercurrent (±6%) and a
     * little daily shake (±2%).
     */
    public static double exchangeRate(long day, long seed) {
        double drift = drift(seed, 7300, day, 5) - 0.5;
        double shake = unit(seed, day, 7301) - 0.5;
        // The drift gives ±6% and the shake ±2%, so the rate spans about 1.012..1.188.
        return 1.1 * (1.0 + 0.12 * drift + 0.04 * shake);
    }

    /** Today's payment-provider fee multiplier, 0.85..1.20. */
    public static double feeRate(long day, long seed) {
        return 0.85 + 0.35 * unit(seed, day, 7400);
    }

    /** Today's skill price multiplier, 0.85..1.15. */
    public static double skillRate(long day, long seed) {
        return 0.85 + 0.3 * unit(seed, day, 7500);
    }

    /** Today's salt for the patron's item draw, so "today's order" rotates. */
    public static long orderSalt(long day, long seed) {
        // Multiplying by an odd constant spreads the double's bits across the whole long.
        return Double.doubleToLongBits(unit(seed, day, 7600)) * -7046029254386353131L;
    }

    /** Today's labour rate multiplier: a slow drift plus a little daily noise, 0.85..1.25. */
    public static double laborRate(long day, long seed) {
        return 0.85 + 0.30 * drift(seed, 7700, day, 4) + 0.10 * unit(seed, day, 7701);
    }

    /** Today's wholesale rate multiplier: a slow drift plus a little daily noise, 0.85..1.20. */
    public static double wholesaleRate(long day, long seed) {
        return 0.85 + 0.27 * drift(seed, 7800, day, 6) + 0.08 * unit(seed, day, 7801);
    }

    /** Today's black-market rate multiplier, 0.8..1.3, changing daily. */
    public static double blackRate(long day, long seed) {
        return 0.8 + 0.5 * unit(seed, day, 7900);
    }

    /** Today's black-market exchange rate, 0.45..0.70, changing daily. */
    public static double blackExchange(long day, long seed) {
        return 0.45 + 0.25 * unit(seed, day, 8100);
    }

    /** Today's SP rate multiplier, 0.75..1.25. */
    public static double spRate(long day, long seed) {
        return 0.75 + 0.5 * unit(seed, day, 8200);
    }

    /** Today's research rate multiplier, 0.8..1.25. */
    public static double researchRate(long day, long seed) {
        return 0.8 + 0.45 * unit(seed, day, 8000);
    }
}
