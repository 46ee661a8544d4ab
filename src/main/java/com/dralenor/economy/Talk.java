package com.dralenor.economy;

import java.util.Locale;

/**
 * The haggling vocabulary in one place: the villager personas, the moves a party can make in a trade talk,
 * and the questions that can be asked during it.
 */
public final class Talk {

    /**
     * Only holds constants and nested types, so it is never instantiated.
     */
    private Talk() {
    }

    /* ─── trait indices into Persona.traits and the per-trait move weights ─── */
    public static final int WARMTH = 0;
    public static final int GREED = 1;
    public static final int SUSPICION = 2;
    public static final int HASTE = 3;
    public static final int PRIDE = 4;

    /** A villager's temperament: five trait values (WARMTH, GREED, SUSPICION, HASTE, PRIDE) plus patience, starting mood and weight. */
    public enum Persona {
        /**
         * Columns are warmth, greed, suspicion, haste, pride, patience, mood, weight; the weights
         * add up as 26 + 22 + 14 + 14 + 14 + 10 = 100.
         */
        FRIENDLY(  2.0, 0.5, 0.5, 0.5, 0.6,   4,  15, 26),
        HAGGLER  (0.5, 2.0, 1.0, 0.6, 1.0,    5,  -5, 22),
        COLLECTOR(1.0, 0.4, 1.6, 0.3, 1.5,    4,   5, 14),
        BUSY     (0.6, 0.8, 0.6, 2.0, 0.6,    2,   0, 14),
        SKEPTIC  (0.5, 1.0, 2.0, 0.6, 1.0,    4, -10, 14),
        GRUMPY   (0.2, 1.3, 1.0, 1.0, 2.0,    3, -15, 10);

        /** Indexed by persona id (the enum order). */
        public static final Persona[] VALUES = values();

        /**
         * Always holds five values, in the order of the trait indices, because shiftFor and
         * moodFor read exactly five.
         */
        public final double[] traits;
        public final int patience;
        public final int mood;
        /** the weights of all six personas sum to 100 */
        public final int weight;

        Persona(double warmth, double greed, double suspicion, double haste, double pride, int patience, int mood, int weight) {
            this.traits = new double[]{warmth, greed, suspicion, haste, pride};
            this.patience = patience;
            this.mood = mood;
            this.weight = weight;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public double trait(int axis) {
            return traits[axis];
        }

        /** Out-of-range ids are clamped to the first or last persona. */
        public static Persona byId(int id) {
            // For example, byId(-3) gives FRIENDLY and byId(9) gives GRUMPY.
            return VALUES[Math.max(0, Math.min(VALUES.length - 1, id))];
        }
    }

    /** The kind of claim a move makes; NONE claims nothing. */
    public enum Truth {
        NONE, CONDITION, RIVALS, FAIR
    }

    /** The moves of a talk. Tactic moves are picked freely; the rest are answers to a Question. */
    public enum Move {
        // -------- tactics --------
        PLAIN   (true, Truth.NONE,      0, new double[]{ 0, 0, 0, 0, 0}, 0, new double[]{ 0, 0, 0, 0, 0}),
        /**
         * Columns are tactic, truth, shift, shift weights, mood, mood weights; each weight array
         * needs five entries in trait-index order.
         */
        MIDDLE  (true, Truth.NONE,     20, new double[]{ 5,-8, 0, 0, 0}, 6, new double[]{ 0, 0, 0, 0, 0}),
        PLEA    (true, Truth.NONE,      0, new double[]{40,-35, 0, 0, 0}, 0, new double[]{12,-6, 0, 0,-5}),
        CONDITION(true, Truth.CONDITION,15, new double[]{ 0, 0,15, 0,10}, 2, new double[]{ 0, 0, 0, 0, 0}),
        FIRM    (true, Truth.NONE,     10, new double[]{ 0, 0, 0,25,-15}, -4, new double[]{0, 0, 0, 0,-4}),
        CHARM   (true, Truth.NONE,      0, new double[]{30, 0,-15, 0,-10}, 0, new double[]{14, 0, 0, 0, -6}),
        RIVALS  (true, Truth.RIVALS,   15, new double[]{ 0, 0, 0,20,12}, -3, new double[]{ 0, 0, 0, 0, 0}),
        QUICK   (true, Truth.NONE,      8, new double[]{ 0, 0, 0,28, 0},  2, new double[]{ 0, 0, 0, 6, 0}),
        // -------- answers to questions --------
        HONEST      (false, Truth.NONE,    0, new double[]{0,0, 10,0,0},  0, new double[]{8,0, 6,0,0}),
        BRAG        (false, Truth.CONDITION,25, new double[]{0,0, 0, 0,10}, 0, new double[]{0,0,0,0,0}),
        DODGE       (false, Truth.NONE,   -5, new double[]{0,0,0,0,0},     -4, new double[]{0,0,-8,0,0}),
        STILL_YES   (false, Truth.NONE,    0, new double[]{0,0,0,0,0},      4, new double[]{0,0,0,0,0}),
        STILL_RIVALS(false, Truth.RIVALS, 15, new double[]{0,0,0,20,10},  -2, new double[]{0,0,0,0,0}),
        STILL_TODAY (false, Truth.NONE,   10, new double[]{0,0,-15,25,0}, -2, new double[]{0,0,-6,0,0}),
        PRICE_FAIR  (false, Truth.FAIR,   15, new double[]{0,0,15,0,0},    3, new double[]{0,0,0,0,0}),
        PRICE_QUALITY(false, Truth.NONE,  10, new double[]{0,-10,0,0,20},  0, new double[]{0,0,0,0,0}),
        PRICE_GIVE  (false, Truth.NONE, -45, new double[]{0,0,0,0,0},     10, new double[]{10,0,0,0,0}),
        BULK_YES    (false, Truth.NONE, -35, new double[]{0,0,0,0,0},     12, new double[]{0,4,0,0,0}),
        BULK_NO     (false, Truth.NONE,   5, new double[]{0,0,0,0,0},     -2, new double[]{0,-4,0,0,0}),
        BULK_MORE   (false, Truth.NONE,  -5, new double[]{0,0,0,0,0},      4, new double[]{0,0,0,0,0}),
        USE_PROJECT (false, Truth.NONE,   0, new double[]{20,0,0,0,10},   0, new double[]{10,0,0,0,0}),
        USE_RESELL  (false, Truth.NONE,   0, new double[]{-10,10,0,0,-30},0, new double[]{-4,4,0,0,-8}),
        USE_NONE    (false, Truth.NONE,  -5, new double[]{-25,0,0,0,15},  0, new double[]{-12,0,0,0,8}),
        SERIOUS_YES (false, Truth.NONE,  10, new double[]{0,0,0,20,0},    5, new double[]{0,0,0,0,0}),
        SERIOUS_HAGGLE(false, Truth.NONE, 0, new double[]{0,15,0,-20,0},  0, new double[]{0,6,0,-8,0}),
        PAY_NOW     (false, Truth.NONE,   5, new double[]{0,0,0,20,0},     4, new double[]{0,0,0,0,0}),
        PAY_LATER   (false, Truth.NONE, -10, new double[]{0,0,0,-25,0},    0, new double[]{0,0,0,-10,0});

        /**
         * Move ids span tactics and answers alike, so reordering constants changes what byId
         * returns for stored ids.
         */
        public static final Move[] VALUES = values();

        /** the tactic moves, in declaration order */
        public static final Move[] TACTICS = {PLAIN, MIDDLE, PLEA, CONDITION, FIRM, CHARM, RIVALS, QUICK};

        public final boolean tactic;
        public final Truth truth;
        /** base shift, before the persona's traits are applied */
        public final int shift;
        /** per-trait weights added to the shift, each scaled by the persona's trait value */
        public final double[] shiftWeights;
        /** base mood change, before the persona's traits are applied */
        public final int mood;
        /** per-trait weights added to the mood change, each scaled by the persona's trait value */
        public final double[] moodWeights;

        Move(boolean tactic, Truth truth, int shift, double[] shiftWeights, int mood, double[] moodWeights) {
            this.tactic = tactic;
            this.truth = truth;
            this.shift = shift;
            this.shiftWeights = shiftWeights;
            this.mood = mood;
            this.moodWeights = moodWeights;
        }

        /** the lower-case name of the move */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Out-of-range ids fall back to PLAIN. */
        public static Move byId(int id) {
            return id >= 0 && id < VALUES.length ? VALUES[id] : PLAIN;
        }

        /** this move's shift against the given persona; `fromPlayer` is true when the player buys, which gives CHARM a pride bonus */
        public double shiftFor(Persona persona, boolean fromPlayer) {
            double shift = this.shift;
            // For example, PLEA against FRIENDLY gives 0 + 40 * 2.0 - 35 * 0.5 = 62.5.
            for (int t = 0; t < 5; t++) {
                shift += shiftWeights[t] * persona.traits[t];
            }
            // For example, CHARM against GRUMPY gives 30 * 0.2 - 15 * 1.0 - 10 * 2.0 = -29, and
            // the buying bonus of 15 * 2.0 lifts it to 1.
            if (this == CHARM && fromPlayer) {
                shift += 15 * persona.traits[PRIDE];
            }
            return shift;
        }

        /** this move's mood change against the given persona; `fromPlayer` is true when the player buys, which gives CHARM a pride bonus */
        public double moodFor(Persona persona, boolean fromPlayer) {
            double mood = this.mood;
            for (int t = 0; t < 5; t++) {
                mood += moodWeights[t] * persona.traits[t];
            }
            if (this == CHARM && fromPlayer) {
                // For example, CHARM against GRUMPY gives 14 * 0.2 - 6 * 2.0 = -9.2, and the
                // buying bonus of 8 * 2.0 lifts it to 6.8.
                mood += 8 * persona.traits[PRIDE];
            }
            return mood;
        }
    }

    /** The questions that can be asked during a talk, each with its possible answer moves. */
    public enum Question {
        CONDITION(false, Move.HONEST, Move.BRAG, Move.DODGE),
        STILL(false, Move.STILL_YES, Move.STILL_RIVALS, Move.STILL_TODAY),
        WHY_PRICE(false, Move.PRICE_FAIR, Move.PRICE_QUALITY, Move.PRICE_GIVE),
        BULK(false, Move.BULK_YES, Move.BULK_NO, Move.BULK_MORE),
        USE(true, Move.USE_PROJECT, Move.USE_RESELL, Move.USE_NONE),
        /**
         * SERIOUS and PAYMENT have only two answers, so answers holds two or three moves.
         */
        SERIOUS(true, Move.SERIOUS_YES, Move.SERIOUS_HAGGLE),
        PAYMENT(true, Move.PAY_NOW, Move.PAY_LATER);

        public static final Question[] VALUES = values();

        public final boolean bySeller;
        /** the moves that answer this question */
        public final Move[] answers;

        Question(boolean bySeller, Move... answers) {
            this.bySeller = bySeller;
            this.answers = answers;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Out-of-range ids give null. */
        public static Question byId(int id) {
            // Callers must handle null, unlike the other byId methods, which fall back to a
            // constant.
            return id >= 0 && id < VALUES.length ? VALUES[id] : null;
        }
    }

    /**
     * The line key for a move as the player said it: tactics get "you.<move>.b" when buying and "you.<move>.s"
     * when selling, HONEST gets "you.honest.new" or "you.honest.used", the rest "you.<move>".
     */
    public static String playerLine(Move move, boolean playerBuys, boolean conditionNew) {
        // Checked before the tactic test because HONEST is not a tactic and would otherwise get
        // plain "you.honest"; conditionNew is ignored for every other move.
        if (move == Move.HONEST) {
            return "you.honest." + (conditionNew ? "new" : "used");
        }
        // For example, FIRM while buying gives "you.firm.b", and PRICE_FAIR gives "you.price_fair"
        // whichever side buys.
        return move.tactic ? "you." + move.key() + (playerBuys ? ".b" : ".s") : "you." + move.key();
    }
}
