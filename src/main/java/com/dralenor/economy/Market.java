package com.dralenor.economy;

import net.minecraft.util.RandomSource;

/**
 * The marketplace's tuning constants and pricing curves, in one place.
 * {@link #interest} says how badly buyers want a listing at its ask, and
 * {@link #visitDelay} turns the ask into when the next buyer comes by.
 */
public final class Market {
    /** Listing-grid columns. */
    public static final int COLUMNS = 9;
    /** Listing-grid rows. */
    public static final int MAX_ROWS = 9;
    /**
     * 9 x 9 = 81 listing slots.
     */
    public static final int SLOTS = COLUMNS * MAX_ROWS;
    /** The ask ceiling. */
    public static final int MAX_PRICE = 1_000_000;
    /** Threads per seller. */
    public static final int MAX_THREADS = 4;
    /** Open (unfinished) threads per seller. */
    public static final int MAX_OPEN_THREADS = 3;

    /** One in-game hour in ticks — {@link #visitDelay} scales it. */
    public static final long HOUR = 1_000;

    private Market() {}

    /**
     * Buyer interest at a given ask vs fair value (stars, 0..4); a fair value
     * below 1 is treated as 1.
     */
    public static int interest(int price, int fair) {
        // For example, an ask of 120 against a fair value of 100 gives a ratio of 1.2, which is 2
        // stars.
        double ratio = (double) price / Math.max(1, fair);
        if (ratio <= 0.70) return 4;
        if (ratio <= 1.00) return 3;
        if (ratio <= 1.35) return 2;
        if (ratio <= 1.80) return 1;
        return 0;
    }

    /**
     * The delay until the next buyer visit: a pacing factor from the ask/fair
     * ratio (clamped to 0.35..12), a size factor growing with the log of the fair
     * value, and a random jitter; never below 1200 ticks.
     */
    public static long visitDelay(int price, int fair, RandomSource random) {
        double ratio = (double) price / Math.max(1, fair);
        // A ratio of 1 gives pace 1 and a ratio of 2 gives about 4.6. The floor applies below a
        // ratio of about 0.62 and the ceiling above about 3.1.
        double pace = Math.max(0.35, Math.min(12.0, Math.pow(ratio, 2.2)));
        // Fair 1 gives 1.5, fair 2..10 gives 1.0, fair 100 gives 1.5 and fair 1000 gives 2.0.
        double size = fair < 2 ? 1.5 : 1.0 + 0.5 * Math.log10(Math.max(10, fair) / 10.0);
        double jitter = 0.5 + 1.1 * random.m_188500_(); // uniform spread, 0.5..1.6
        // At a fair ask with fair 100 this is 7500 x jitter, or 3750..12000 ticks. The floor is
        // 1200 ticks.
        return Math.max(20 * 60, Math.round(HOUR * 5.0 * pace * size * jitter));
    }

    /** Round a suggested ask to a tidy number. */
    public static int nice(double amount) {
        // For example, 237.4 rounds on step 10 to 240. Anything that rounds to 0 becomes 1.
        int step = amount < 20 ? 1 : amount < 100 ? 5 : amount < 1_000 ? 10 : 50;
        return Math.max(1, (int) Math.round(amount / step) * step);
    }

    /** The price nudge buttons' step size for an ask: fine near small prices, coarse near large ones. */
    public static int step(int price) {
        if (price < 40) return 1;
        if (price < 200) return 5;
        if (price < 1_000) return 10;
        if (price < 5_000) return 50;
        return 250;
    }
}
