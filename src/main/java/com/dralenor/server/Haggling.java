package com.dralenor.server;

import com.dralenor.data.Trades;
import com.dralenor.economy.Market;
import com.dralenor.economy.Talk;

import net.minecraft.util.RandomSource;

/**
 * Rules of haggling with an NPC: personas, moves, questions and counter-offers.
 */
final class Haggling {

    private Haggling() {}

    /** Line variants per NPC event. */
    private static final int VARIANTS = 2;

    /** Line variants per question. */
    private static final int QUESTION_VARIANTS = 2;

    /** Line variants for the player's tactic and honest lines. */
    private static final int PLAYER_VARIANTS = 2;

    /** Bounds of how far the limit can be talked away, in thousandths. */
    private static final int MIN_LEAN = -350;
    private static final int MAX_LEAN = 250;

    /** What is true about the trade, used to check the claims a move makes. */
    record Context(boolean itemNew, boolean rivals, boolean fairPrice, int bulk) {}

    /** Where the talking stands after each step. */
    enum Outcome { DEAL, OFFER, LAST, LEAVE, ASK }

    /** The voice a conversation is using. */
    static Talk.Persona persona(Trades.Haggle haggle) {
        return Talk.Persona.byId(haggle.persona);
    }

    /** A weighted draw of a persona. */
    static Talk.Persona roll(RandomSource random) {
        int total = 0;
        for (Talk.Persona persona : Talk.Persona.VALUES) total += persona.weight;
        // Each persona covers a slice as wide as its weight. The fallback is reached only if pick
        // never drops below zero.
        int pick = random.m_188503_(total);
        for (Talk.Persona persona : Talk.Persona.VALUES) {
            pick -= persona.weight;
            if (pick < 0) return persona;
        }
        return Talk.Persona.FRIENDLY;
    }

    /** Starts a conversation with a freshly drawn persona. */
    static void meet(Trades.Haggle haggle, boolean npcSells, RandomSource random) {
        meet(haggle, npcSells, roll(random), random);
    }

    static void meet(Trades.Haggle haggle, boolean npcSells, Talk.Persona persona, RandomSource random) {
        // Stored as an ordinal and read back through Talk.Persona.byId, so both depend on the enum
        // order.
        haggle.persona = (byte) persona.ordinal();
        haggle.npcSells = npcSells;
        haggle.mood = persona.mood + random.m_188503_(21) - 10;
        haggle.patience = persona.patience + random.m_188503_(2);
    }

    /** An NPC line for the given event, in the persona's voice. */
    static void say(Trades.Haggle haggle, String event, int amount, RandomSource random) {
        // Keys look like "p.<persona>.<event>.<n>", with n counting from 1.
        haggle.say((byte) 0, "p." + persona(haggle).key() + "." + event + "." + (1 + random.m_188503_(VARIANTS)), amount);
    }

    /** The player's line for a move; tactics and honest moves have variants. */
    static void sayPlayer(Trades.Haggle haggle, Talk.Move move, int amount, Context context, RandomSource random) {
        String key = Talk.playerLine(move, haggle.npcSells, context.itemNew());
        if (move.tactic || move == Talk.Move.HONEST) key += "." + (1 + random.m_188503_(PLAYER_VARIANTS));
        haggle.say((byte) 1, key, amount);
    }

    // === Limits ==========================================================================

    /** Direction the NPC's offer moves when conceding: down when selling, up when buying. */
    private static int dir(Trades.Haggle haggle) {
        return haggle.npcSells ? -1 : 1;
    }

    /** The NPC's limit after the lean the player has talked into it. */
    static int effective(Trades.Haggle haggle) {
        // Positive lean moves the limit the way the NPC concedes. For example, limit 200 with lean
        // 100 gives 180 when selling and 220 when buying. The result is never below 1.
        double factor = 1.0 + dir(haggle) * haggle.lean / 1000.0;
        return Math.max(1, (int) Math.round(haggle.limit * factor));
    }

    /** Whether an amount is within the NPC's current limit. */
    static boolean acceptable(Trades.Haggle haggle, int amount) {
        // A selling NPC accepts amounts at or above the effective limit, and a buying NPC accepts
        // amounts at or below it.
        return dir(haggle) * (amount - effective(haggle)) <= 0;
    }

    // === What a move actually does =======================================================

    /** Whether the claim a move makes holds for this trade. */
    private static boolean truthful(Talk.Move move, boolean playerBuys, Context context) {
        return switch (move.truth) {
            case NONE -> true;
            // Holds when the item is used for a buying player, new for a selling one.
            case CONDITION -> playerBuys != context.itemNew();
            case RIVALS -> context.rivals();
            case FAIR -> context.fairPrice();
        };
    }

    /**
     * Play one move, in all of its senses at once.  Returns whether the conversation survives.
     */
    private static boolean take(Trades.Haggle haggle, Talk.Move move, Context context, RandomSource random) {
        Talk.Persona who = persona(haggle);
        // The player buys exactly when the NPC sells.
        boolean playerBuys = haggle.npcSells;
        double shift = move.shiftFor(who, playerBuys);
        double mood = move.moodFor(who, playerBuys);
        String reaction = null;

        if (!truthful(move, playerBuys, context)) {
            // A false claim may be caught, more likely depending on the persona.
            double catchChance = Math.min(0.9, 0.15 + 0.3 * who.trait(2));
            if (random.m_188500_() < catchChance) {
                shift = -60 - 20 * who.trait(4);
                mood = -30 - 10 * who.trait(2);
                reaction = "lie";
            }
        }

        // Repeating the same tactic backfires.
        boolean repeated = move.tactic && move != Talk.Move.PLAIN && move != Talk.Move.MIDDLE
            && haggle.lastMove == move.ordinal();
        // A caught lie keeps its own penalty. Otherwise a repeat never helps: shift becomes at
        // most -10 and mood at most -8, whatever the move would give.
        if (repeated && reaction == null) {
            shift = Math.min(shift, 0) - 10;
            mood = Math.min(mood, 0) - 8;
            reaction = "again";
        }
        // Recorded even when the move was caught or penalised, so any tactic other than PLAIN or
        // MIDDLE used twice in a row backfires.
        haggle.lastMove = (byte) move.ordinal();

        // Lean stays within -350..250 thousandths. For a buying NPC the limit factor is
        // 0.65..1.25; for a selling NPC it is 0.75..1.35.
        haggle.lean = Math.max(MIN_LEAN, Math.min(MAX_LEAN, haggle.lean + (int) Math.round(shift)));
        haggle.mood = Math.max(-100, Math.min(100, haggle.mood + (int) Math.round(mood)));

        // Strong effects get a reaction line.
        if (reaction == null) {
            if (shift >= 25 || mood >= 10) reaction = "good";
            else if (shift <= -20 || mood <= -10) reaction = "bad";
        }
        if (reaction != null) say(haggle, reaction, 0, random);

        // Checked on the clamped mood. The state is closed here, so callers only need to return
        // LEAVE.
        if (haggle.mood <= -60) {
            haggle.state = Trades.HaggleState.CLOSED;
            say(haggle, haggle.npcSells ? "sleave" : "leave", 0, random);
            return false;
        }
        return true;
    }

    // === Questions =======================================================================

    /** A random question fitting the side of the trade. */
    static Talk.Question question(Trades.Haggle haggle, Context context, RandomSource random) {
        Talk.Question[] open;
        if (haggle.npcSells) {
            open = new Talk.Question[] {
                Talk.Question.USE, Talk.Question.SERIOUS, Talk.Question.PAYMENT };
        } else if (context.bulk() > 1) {
            open = new Talk.Question[] {
                Talk.Question.CONDITION, Talk.Question.STILL, Talk.Question.WHY_PRICE,
                Talk.Question.BULK };
        } else {
            open = new Talk.Question[] {
                Talk.Question.CONDITION, Talk.Question.STILL, Talk.Question.WHY_PRICE };
        }
        return open[random.m_188503_(open.length)];
    }

    /** Puts a question to the player. */
    static void ask(Trades.Haggle haggle, Talk.Question question, RandomSource random) {
        haggle.asked++;
        haggle.question = (byte) question.ordinal();
        haggle.state = Trades.HaggleState.ASKING;
        haggle.say((byte) 0, "q." + question.key() + "." + (1 + random.m_188503_(QUESTION_VARIANTS)), 0);
    }

    // === One exchange, both directions ==================================================

    /**
     * Read the player's counter, decide what they do next, and say it.
     */
    static Outcome reply(Trades.Haggle haggle, Talk.Move move, Context context, RandomSource random) {
        // Read before take, which may change lean and so what fits.
        int counter = haggle.counter;
        haggle.round++;
        if (!take(haggle, move, context, random)) return Outcome.LEAVE;

        int dir = dir(haggle);
        boolean fits = acceptable(haggle, counter);

        if (haggle.firm) {
            // A firm counter is taken if it fits; otherwise one last offer or a walkout.
            if (fits) return deal(haggle, counter, random);
            // Cleared so a failed firm counter is judged only once.
            haggle.firm = false;
            if (haggle.mood >= 30 && random.m_188501_() < 0.5F) {
                haggle.offer = Market.nice(effective(haggle));
                haggle.last = true;
                haggle.state = Trades.HaggleState.OPEN;
                say(haggle, haggle.npcSells ? "slast" : "last", haggle.offer, random);
                return Outcome.LAST;
            }
            return leave(haggle, random);
        }

        if (fits) {
            // An acceptable counter is taken after the first round, when close to the offer, or by chance.
            boolean close = Math.abs(counter - haggle.offer) <= Math.max(1.0, haggle.offer * 0.08);
            // Mood 50 gives 0.7, and meeting in the middle adds 0.2 to make 0.9. Mood -100 gives
            // 0.3.
            double chance = 0.5 + haggle.mood / 250.0 + (move == Talk.Move.MIDDLE ? 0.2 : 0.0);
            if (haggle.round >= 2 || close || random.m_188500_() < chance) {
                return deal(haggle, counter, random);
            }
        }

        int patience = haggle.patience + (haggle.mood > 40 ? 1 : 0) - (haggle.mood < -30 ? 1 : 0);
        // After a final offer, a counter that was not taken ends the talk.
        if (haggle.last || haggle.round > patience) return leave(haggle, random);

        // Sometimes ask a question instead, at most twice per conversation.
        if (haggle.asked < 2 && random.m_188501_() < 0.22F) {
            ask(haggle, question(haggle, context, random), random);
            return Outcome.ASK;
        }

        // Concede part of the way toward the counter or the limit, more in a good mood.
        int ceiling = fits ? counter : effective(haggle);
        // Clamped to 0.15..0.8. A draw of 0.5 at mood 40 gives 0.3 + 0.175 + 0.1 = 0.575.
        double share = Math.max(0.15, Math.min(0.8, 0.3 + 0.35 * random.m_188500_() + haggle.mood / 400.0));
        // Ceil makes any nonzero gap move at least one. Selling from 200 toward 150 with share 0.5
        // gives 175.
        int moved = haggle.offer + dir * (int) Math.ceil(Math.abs(ceiling - haggle.offer) * share);
        moved = Market.nice(moved);
        // Clamped after Market.nice so the adjusted value cannot go back past the offer or beyond
        // the ceiling.
        moved = dir > 0 ? Math.max(haggle.offer, Math.min(ceiling, moved))
                        : Math.min(haggle.offer, Math.max(ceiling, moved));

        haggle.state = Trades.HaggleState.OPEN;
        // No movement, reaching the limit or running out of patience all make this offer final.
        boolean stuck = moved == haggle.offer || moved == effective(haggle);
        stuck = stuck || haggle.round >= patience;
        haggle.offer = moved;
        if (stuck) {
            // No room left: this is the final offer.
            haggle.last = true;
            say(haggle, haggle.npcSells ? "slast" : "last", haggle.offer, random);
            return Outcome.LAST;
        }
        say(haggle, haggle.npcSells ? "drop" : "raise", haggle.offer, random);
        return Outcome.OFFER;
    }

    /**
     * The NPC reacts to an answer; one that improved the lean may also improve the offer.
     */
    static Outcome answered(Trades.Haggle haggle, Talk.Move answer, Context context, RandomSource random) {
        // Cleared first, so no question stays open even if the NPC walks out.
        haggle.question = -1;
        int before = haggle.lean;
        if (!take(haggle, answer, context, random)) return Outcome.LEAVE;
        haggle.state = Trades.HaggleState.OPEN;

        int dir = dir(haggle);
        int target = effective(haggle);
        // Only a gain in lean that leaves the limit beyond the offer in the conceding direction
        // moves the offer, by 30% of the gap.
        if (haggle.lean > before && dir * (target - haggle.offer) > 0) {
            int moved = Market.nice(haggle.offer + dir * Math.ceil(Math.abs(target - haggle.offer) * 0.3));
            moved = dir > 0 ? Math.max(haggle.offer, Math.min(target, moved))
                            : Math.min(haggle.offer, Math.max(target, moved));
            if (moved != haggle.offer) {
                haggle.offer = moved;
                say(haggle, haggle.npcSells ? "drop" : "raise", moved, random);
                return Outcome.OFFER;
            }
        }
        say(haggle, haggle.npcSells ? "shold" : "hold", haggle.offer, random);
        return Outcome.OFFER;
    }

    private static Outcome deal(Trades.Haggle haggle, int amount, RandomSource random) {
        haggle.state = Trades.HaggleState.CLOSED;
        say(haggle, haggle.npcSells ? "sdeal" : "deal", amount, random);
        return Outcome.DEAL;
    }

    private static Outcome leave(Trades.Haggle haggle, RandomSource random) {
        haggle.state = Trades.HaggleState.CLOSED;
        say(haggle, haggle.npcSells ? "sleave" : "leave", 0, random);
        return Outcome.LEAVE;
    }

    /** Records the player's counter and schedules the NPC's reply. */
    static int counter(Trades.Haggle haggle, Talk.Move move, int amount, int ask, Context context, long now, RandomSource random) {
        // Meeting in the middle always lands strictly better than the current offer.
        if (move == Talk.Move.MIDDLE) {
            // The midpoint of the offer and the ask. A buying player's result is kept at or below
            // the offer minus 1 and at least 1. A selling player's result is at least the offer
            // plus 1 and at most the ask, or offer plus 1 if the ask is lower.
            amount = Market.nice((haggle.offer + ask) / 2.0);
            amount = haggle.npcSells ? Math.max(1, Math.min(haggle.offer - 1, amount))
                                     : Math.max(haggle.offer + 1, Math.min(Math.max(haggle.offer + 1, ask), amount));
        }
        haggle.counter = amount;
        haggle.firm = move == Talk.Move.FIRM;
        haggle.pending = (byte) move.ordinal();
        haggle.state = Trades.HaggleState.THINKING;
        // The reply is scheduled after a random delay, so answers do not arrive instantly.
        haggle.replyAt = now + 40 + random.m_188503_(100);
        sayPlayer(haggle, move, amount, context, random);
        return amount;
    }

    /** Records the player's answer and schedules the NPC's reaction. */
    static void answer(Trades.Haggle haggle, Talk.Move answer, Context context, long now, RandomSource random) {
        haggle.pending = (byte) answer.ordinal();
        haggle.state = Trades.HaggleState.THINKING;
        haggle.replyAt = now + 30 + random.m_188503_(80);
        sayPlayer(haggle, answer, 0, context, random);
    }

    /** Whether the pending move is an answer rather than a tactic. */
    static boolean answering(Trades.Haggle haggle) {
        // A negative pending value means nothing is pending.
        return haggle.pending >= 0 && !Talk.Move.byId(haggle.pending).tactic;
    }

    /**
     * Whether a launched answer belongs to the question that is actually open.
     */
    static boolean answers(Trades.Haggle haggle, Talk.Move move) {
        Talk.Question question = Talk.Question.byId(haggle.question);
        // With no open question, no move counts as an answer.
        if (question == null) return false;
        for (Talk.Move option : question.answers) if (option == move) return true;
        return false;
    }

}
