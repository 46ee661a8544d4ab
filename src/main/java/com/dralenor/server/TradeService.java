/*
 * Runs a player's trade post on the server: listed items are visited by simulated buyers who
 * purchase, negotiate or pass, and menu clicks stock, price, withdraw and haggle over those items.
 * tick walks each listed slot, and run replays the events due on the player's market clock in time
 * order, handing each to visit, reply or the expiry step. visit and open create buyer threads
 * through newThread, and every completed deal goes through sell. The shared state is the listings
 * array in PlayerProgress and each listing's thread list, both changed in place; changed marks the
 * economy data for saving and syncs the menu only while it is open. put and stash create unlisted
 * drafts, ACTION_LIST must run before any buyer visits, and haggle checks each move against the
 * thread's state before applying it.
 */
package com.dralenor.server;

import com.dralenor.Config;
import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Trades;
import com.dralenor.economy.Market;
import com.dralenor.economy.Talk;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.task.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The secondhand trade post, from the player's side. A player stocks up to
 * {@link PlayerProgress#listingSlots()} items. Each listed item is visited by buyers on the market clock;
 * a buyer may purchase outright, open a negotiation, or walk on.
 * A negotiation is one {@link Trades.Haggle} inside its listing, so its words persist while the menu
 * is closed.
 */
public final class TradeService {
    /**
     * Action codes read by action; ACTION_BUY_ROW ignores the slot, while the other two need a
     * filled slot.
     */
    public static final int ACTION_LIST = 0;
    public static final int ACTION_WITHDRAW = 1;
    public static final int ACTION_BUY_ROW = 2;

    /**
     * Move codes read by haggle: ANSWER is valid only while a thread is ASKING, where DECLINE is
     * the only other permitted move, and the rest need an OPEN thread.
     */
    public static final int HAGGLE_ACCEPT = 0;
    public static final int HAGGLE_DECLINE = 1;
    public static final int HAGGLE_COUNTER = 2;
    /** An answer to the buyer's question. */
    public static final int HAGGLE_ANSWER = 3;

    /**
     * Caps how many events run handles for one listing per tick, so a clock far ahead cannot loop
     * without end; events left due simply run on a later tick.
     */
    private static final int MAX_EVENTS = 64;

    /** Buyer names, picked at random for each new visitor. */
    static final String[] NAMES = {
            "Alma", "Bruno", "Cedric", "Dalia", "Edda", "Falk", "Greta", "Hugo", "Ilse", "Jorin",
            "Kaja", "Lasse", "Mira", "Nils", "Oda", "Pelle", "Quirin", "Runa", "Sven", "Tilda",
            "Ulf", "Vera", "Wim", "Xaver", "Ylva", "Zeno", "Bjarne", "Carla", "Enno", "Frieda",
            "Gero", "Henni", "Ivo", "Jette", "Korbin", "Lotte", "Merle", "Noah", "Ottilie", "Piet",
            "Anton", "Bente", "Clemens", "Doro", "Emil", "Fenja", "Gustav", "Hanne", "Isidor", "Juna",
            "Kasimir", "Liv", "Magnus", "Nele", "Oskar", "Paula", "Rasmus", "Selma", "Theo", "Uta",
            "Valentin", "Wanda", "Yannik", "Zora", "Arvid", "Britta", "Detlef", "Elfi", "Ferdinand",
            "Gisela", "Helmut", "Inka", "Jakob", "Klara", "Leopold", "Mathilda", "Norbert", "Rosi",
            "Siegfried", "Trude", "Waltraud", "Kalle"
    };

    /** Avatar tints for buyers. */
    private static final int[] TINTS = {
            -2061733, -10835472, -10497139, -4616971, -1414562, -10827552, -2514842,
            -2655302, -6564774, -7359271
    };

    /**
     * Only static methods exist here, so no instance is made.
     */
    private TradeService() {}

    /**
     * Context flags: the negated result of the stack's m_41768_, whether more than one thread is
     * open, whether the price is within 15% of fair (fair 100 allows up to 115), and the stack
     * count.
     */
    private static Haggling.Context context(Trades.Listing listing) {
        return new Haggling.Context(!listing.stack.m_41768_(), listing.openThreads() > 1,
                listing.price <= listing.fair * 1.15, listing.stack.m_41613_());
    }

    /**
     * Builds the count followed by "x " and the stack's m_41786_ component, e.g. "3x " then the
     * name.
     */
    private static Component describe(ItemStack stack) {
        return Component.m_237113_(stack.m_41613_() + "x ").m_7220_(stack.m_41786_());
    }

    /**
     * Menu syncs are sent only when this is true, and chat notices about offers only when it is
     * false.
     */
    private static boolean uiOpen(ServerPlayer player) {
        return player.f_36096_ instanceof ProgressMenu;
    }

    /**
     * The economy data is marked for saving on every change; sections is a bit mask of
     * Packets.Sync flags, pushed only while the menu is open.
     */
    private static void changed(ServerPlayer player, PlayerProgress progress, int sections) {
        EconomyData.get(player.f_8924_).m_77762_();
        if (uiOpen(player)) {
            ProgressService.sync(player, progress, sections);
        }
    }

    /* ==================================================================================
       Server tick: visitors check the items over
       ================================================================================== */

    /**
     * Runs the market for one player: every listed item processes the events due on the
     * player's market clock.
     */
    public static void tick(ServerPlayer player, PlayerProgress progress) {
        // Changes from all slots are collected, so the profile, market and peer syncs go out once
        // per tick rather than once per slot.
        boolean dirty = false;
        // Only unlocked slots are scanned; entries past listingSlots() receive no visitors.
        int slots = progress.listingSlots();
        for (int slot = 0; slot < slots; slot++) {
            Trades.Listing listing = progress.listings[slot];
            // Empty slots and drafts not yet listed are skipped.
            if (listing == null || !listing.listed) continue;
            dirty |= run(player, progress, slot, listing);
        }
        if (dirty) {
            // PROFILE is included because a sale changes coins and skill experience.
            changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.MARKET);
            // Other players see this stall through the PEERS section, so they are updated as well.
            WorldService.broadcast(player.f_8924_, Packets.Sync.PEERS, player);
        }
    }

    /** Processes the due events of one item in clock order, reporting whether anything happened. */
    private static boolean run(ServerPlayer player, PlayerProgress progress, int slot, Trades.Listing listing) {
        // The clock is read once; every event scheduled at or before it is due, even if several
        // fell between ticks.
        RandomSource random = player.m_217043_();
        long clock = progress.marketClock;
        boolean dirty = false;
        // Each pass picks the earliest due event among the visit timer and every thread: kind 0 is
        // a visit, 1 a thread reply, 2 a thread expiry.
        for (int guard = 0; guard < MAX_EVENTS; guard++) {
            int kind = -1;
            long when = Long.MAX_VALUE;
            Trades.Haggle subject = null;
            // A due visit becomes the first candidate, so it wins ties against thread events.
            if (listing.nextVisit <= clock) {
                kind = 0;
                when = listing.nextVisit;
            }
            // Strict less-than keeps the earlier candidate on ties, so among threads the first in
            // list order wins. Example at clock 600: visit at 500, reply at 400, expiry at 450
            // picks the reply at 400 first.
            for (Trades.Haggle haggle : listing.threads) {
                // THINKING threads wait to answer the player's last move at replyAt.
                if (haggle.state == Trades.HaggleState.THINKING && haggle.replyAt <= clock
                        && haggle.replyAt < when) {
                    kind = 1;
                    when = haggle.replyAt;
                    subject = haggle;
                } else if ((haggle.state == Trades.HaggleState.OPEN || haggle.state == Trades.HaggleState.ASKING)
                        && haggle.expires <= clock && haggle.expires < when) {
                    kind = 2;
                    when = haggle.expires;
                    subject = haggle;
                }
            }
            // Nothing further is due, so the listing has caught up with the clock.
            if (kind < 0) break;
            dirty = true;
            if (kind == 0) {
                // The next visit counts from the due time, not the clock, so missed visits replay
                // at their own spacing.
                listing.nextVisit = when + Market.visitDelay(listing.price, listing.fair, random);
                // A sale empties the slot, so processing stops at once and the tick counts as
                // changed.
                if (visit(player, progress, slot, listing, when, random)) return true;
            } else if (kind == 1) {
                if (reply(player, progress, slot, listing, subject, when, random)) return true;
            } else {
                // A lapsed thread closes, drops any pending question and records an expiry line.
                subject.state = Trades.HaggleState.CLOSED;
                subject.question = -1;
                Haggling.say(subject, "expire", 0, random);
            }
        }
        return dirty;
    }

    /** A fresh, named visitor, or null when the listing has no room for another thread. */
    private static Trades.Haggle newThread(Trades.Listing listing, RandomSource random) {
        // When the list is full, only the first CLOSED thread is removed to make room; active
        // threads stay.
        if (listing.threads.size() >= Market.MAX_THREADS) {
            for (int i = 0; i < listing.threads.size(); i++) {
                if (listing.threads.get(i).state == Trades.HaggleState.CLOSED) {
                    listing.threads.remove(i);
                    break;
                }
            }
        }
        // Still full means no closed thread existed, so no visitor thread is created.
        if (listing.threads.size() >= Market.MAX_THREADS) return null;
        String name = NAMES[random.m_188503_(NAMES.length)];
        // Up to eight redraws try to avoid a name already used in this listing; after that a
        // duplicate is kept.
        for (int attempt = 0; attempt < 8 && taken(listing, name); attempt++) {
            name = NAMES[random.m_188503_(NAMES.length)];
        }
        // Ids come from a per-listing counter, so they remain distinct within the listing even
        // after threads are removed.
        Trades.Haggle haggle = new Trades.Haggle(listing.nextThreadId++, name,
                TINTS[random.m_188503_(TINTS.length)]);
        Haggling.meet(haggle, false, random);
        listing.threads.add(haggle);
        return haggle;
    }

    /**
     * Compares buyer names exactly against each thread of the listing.
     */
    private static boolean taken(Trades.Listing listing, String name) {
        for (Trades.Haggle haggle : listing.threads) if (haggle.buyer.equals(name)) return true;
        return false;
    }

    /** One visitor's look at the price: buy, step in to negotiate, or walk on. */
    private static boolean visit(ServerPlayer player, PlayerProgress progress, int slot, Trades.Listing listing,
            long when, RandomSource random) {
        // With too many open negotiations the visitor leaves no trace at all.
        if (listing.openThreads() >= Market.MAX_OPEN_THREADS) return false;
        // Appetite is the visitor's limit as a share of fair value: 4% of visitors go to 1.0 to
        // 1.35, the rest 0.5 to 0.95, centred near 0.725 because two uniform draws are summed.
        double appetite = random.m_188501_() < 0.04F
                ? 1.0 + 0.35 * random.m_188500_()
                : 0.5 + 0.225 * (random.m_188500_() + random.m_188500_());
        // The limit is at least 1; fair 100 with appetite 0.8 gives 80.
        int limit = Math.max(1, (int) Math.round(listing.fair * appetite));
        int price = listing.price;
        // The price is within the visitor's limit: they may still try to talk it down first.
        if (price <= limit) {
            // Only negotiable listings above 1 coin priced in the top fifth of the limit may
            // haggle, then with 55% chance. Limit 80, price 70: 70 exceeds 64, so haggling is
            // possible.
            boolean haggles = listing.negotiable && price > 1 && price > limit * 0.8
                    && random.m_188501_() < 0.55F;
            // The opening is 70% to 92% of the price, passed through Market.nice and capped at
            // price - 1.
            int opening = haggles
                    ? Math.min(price - 1, Market.nice(price * (0.7 + 0.22 * random.m_188500_())))
                    : price;
            if (haggles && opening < price) {
                // The buyer could pay the full price, so the price itself is their ceiling in the
                // thread.
                open(player, listing, random, when, opening, price);
                return false;
            }
            // Buying outright; without room for a new thread the buyer still gets a name.
            Trades.Haggle haggle = newThread(listing, random);
            String buyer = haggle == null ? NAMES[random.m_188503_(NAMES.length)] : haggle.buyer;
            sell(player, progress, slot, listing, buyer, price);
            return true;
        }
        // Over the limit but at most 1.9 times it, a negotiable listing gets a low offer that can
        // rise to the limit; limit 80 covers prices 81 to 152.
        if (listing.negotiable && price <= limit * 1.9) {
            // The opening is 60% to 88% of the limit through Market.nice, capped at price - 1; an
            // opening below 1 opens nothing.
            int opening = Math.min(price - 1,
                    Market.nice(limit *
                            (0.6 + 0.28 * random.m_188500_())));
            if (opening >= 1) open(player, listing, random, when, opening, limit);
        } else if (random.m_188501_() < 0.6F) {
            // Price out of reach: the visitor leaves a closed thread saying they passed.
            Trades.Haggle haggle = newThread(listing, random);
            // With no room for a thread the pass is not recorded.
            if (haggle != null) {
                haggle.state = Trades.HaggleState.CLOSED;
                Haggling.say(haggle, "pass", 0, random);
            }
        }
        return false;
    }

    /** Opens a visitor who offers {@code offer} and can be talked up to {@code limit}. */
    private static void open(ServerPlayer player, Trades.Listing listing, RandomSource random, long when,
            int offer, int limit) {
        Trades.Haggle haggle = newThread(listing, random);
        // No thread room means the offer is dropped with no notice or sound.
        if (haggle == null) return;
        haggle.offer = offer;
        // The ceiling never falls below the offer.
        haggle.limit = Math.max(offer, limit);
        // The offer window is 24000 to 59999 ticks after the visit time.
        haggle.expires = when + 24000L
                + random.m_188503_(36000);
        Haggling.say(haggle, "open", offer, random);
        // In 30% of new threads the buyer also asks a question built from the listing context.
        if (random.m_188501_() < 0.3F) {
            Haggling.ask(haggle, Haggling.question(haggle, context(listing), random), random);
        }
        if (!uiOpen(player)) {
            player.m_213846_(Component.m_237110_("message.progressing.trade.offer",
                    Component.m_237113_(haggle.buyer).m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(String.valueOf(offer)).m_130940_(ChatFormatting.GOLD),
                    describe(listing.stack).m_6881_().m_130940_(ChatFormatting.WHITE)
            ).m_130940_(ChatFormatting.GRAY));
        }
        // The sound plays at the player's position for each opened thread, whether or not the menu
        // is open.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12508_, SoundSource.PLAYERS, 0.5F, 1.1F);
    }

    /**
     * The visitor answers the player's pending move. On a deal the item is sold; if the visitor
     * stays, the offer window is extended. Returns true when the sale happened.
     */
    private static boolean reply(ServerPlayer player, PlayerProgress progress, int slot, Trades.Listing listing,
            Trades.Haggle haggle, long when, RandomSource random) {
        // The context is taken before the pending move is consumed.
        Haggling.Context context = context(listing);
        // pending holds the player's last move id; it is read, then reset to -1 before the outcome
        // is computed.
        Talk.Move move = Talk.Move.byId(haggle.pending);
        // A thread that is answering takes the question path; otherwise the ordinary reply to a
        // counter runs.
        boolean answer = Haggling.answering(haggle);
        haggle.pending = -1;
        Haggling.Outcome outcome = answer
                ? Haggling.answered(haggle, move, context, random)
                : Haggling.reply(haggle, move, context, random);
        if (outcome == Haggling.Outcome.DEAL) {
            // The deal sells at haggle.counter, not at haggle.offer.
            sell(player, progress, slot, listing, haggle.buyer, haggle.counter);
            return true;
        }
        // On LEAVE the window is not renewed and no notice goes out.
        if (outcome == Haggling.Outcome.LEAVE) return false;
        // Any other outcome renews the window to 24000 to 47999 ticks after the reply time,
        // shorter than an opening window.
        haggle.expires = when + 24000L
                + random.m_188503_(24000);
        if (!uiOpen(player)) {
            player.m_213846_(Component.m_237110_("message.progressing.trade.offer",
                    Component.m_237113_(haggle.buyer).m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(String.valueOf(haggle.offer)).m_130940_(ChatFormatting.GOLD),
                    describe(listing.stack).m_6881_().m_130940_(ChatFormatting.WHITE)
            ).m_130940_(ChatFormatting.GRAY));
        }
        return false;
    }

    /* ==================================================================================
       Selling
       ================================================================================== */

    private static void sell(ServerPlayer player, PlayerProgress progress, int slot, Trades.Listing listing,
            String buyer, int amount) {
        // The slot is emptied first; callers stop processing this listing once it is sold.
        progress.listings[slot] = null;
        // Peers looking at the stall learn that this stock is gone.
        PeerService.stallGone(player.f_8924_, player.m_20148_(), slot, listing.listedAt);
        // Coins are credited with a SALE history entry naming the count, the item and the buyer.
        ProgressService.addCoins(player, progress, amount, Offers.HistoryKind.SALE,
                Component.m_237110_("history.progressing.trade_sold",
                        listing.stack.m_41613_(), listing.stack.m_41786_(), buyer));
        // Commerce experience is a third of the amount, at least 1: 10 coins give 3, 2 coins give
        // 1.
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, amount / 3));
        // The sale message is sent in chat whether or not the menu is open.
        player.m_213846_(Component.m_237110_("message.progressing.trade.sold",
                describe(listing.stack).m_6881_().m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(buyer).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(String.valueOf(amount)).m_130940_(ChatFormatting.GOLD)
        ).m_130940_(ChatFormatting.GRAY));
        // The menu additionally gets positive feedback when it is showing.
        if (uiOpen(player)) {
            ProgressService.feedback(player, true, "trade_sold", buyer, amount);
        }
    }

    /* ==================================================================================
       Client actions, one per click
       ================================================================================== */

    private static Trades.Listing draft(ItemStack stack) {
        // A draft is unlisted and priced at its resale value rounded, at least 1; ACTION_LIST
        // later sets the real price and recomputes fair.
        return new Trades.Listing(stack, Math.max(1, (int) Math.round(Values.resale(stack))));
    }

    public static void put(ServerPlayer player, int slot) {
        // Works only with the trade menu open, using the stack carried on the cursor.
        if (!(player.f_36096_ instanceof ProgressMenu menu)) return;
        PlayerProgress progress = ProgressService.get(player);
        ItemStack carried = menu.m_142621_();
        // Empty cursors and out-of-range slots are ignored without feedback.
        if (carried.m_41619_() || slot < 0 || slot >= progress.listingSlots()) return;
        if (progress.listings[slot] != null) {
            ProgressService.feedback(player, false, "trade_occupied");
            return;
        }
        // Items without value cannot be stocked.
        if (Values.value(carried) <= 0.0) {
            ProgressService.feedback(player, false, "trade_unwanted");
            return;
        }
        // The whole carried stack becomes one listing.
        progress.listings[slot] = draft(carried.m_41777_());
        menu.m_142503_(ItemStack.f_41583_);
        menu.m_38946_();
        changed(player, progress, Packets.Sync.MARKET);
    }

    /** Puts a copy of the stack into the first free listing slot; false when it is unwanted or none is free. */
    public static boolean stash(ServerPlayer player, ItemStack stack) {
        PlayerProgress progress = ProgressService.get(player);
        // The value check comes first, so "trade_unwanted" wins over "trade_full".
        if (Values.value(stack) <= 0.0) {
            ProgressService.feedback(player, false, "trade_unwanted");
            return false;
        }
        int slots = progress.listingSlots();
        // The lowest free unlocked slot is used.
        for (int slot = 0; slot < slots; slot++) {
            if (progress.listings[slot] == null) {
                progress.listings[slot] = draft(stack.m_41777_());
                changed(player, progress, Packets.Sync.MARKET);
                return true;
            }
        }
        ProgressService.feedback(player, false, "trade_full");
        return false;
    }

    /**
     * One menu click; price and negotiable are read only for ACTION_LIST.
     */
    public static void action(ServerPlayer player, int slot, int action, int price, boolean negotiable) {
        if (!uiOpen(player)) return;
        PlayerProgress progress = ProgressService.get(player);
        if (action == ACTION_BUY_ROW) {
            // The row price is read from Config on every purchase.
            int cost = Config.LISTING_ROW_PRICE.get();
            // Nine rows is the cap whatever the player can afford.
            if (progress.listingRows >= 9) {
                ProgressService.feedback(player, false, "trade_rows_max");
                return;
            }
            if (progress.coins < cost) {
                ProgressService.feedback(player, false, "too_poor");
                return;
            }
            // The row count rises before the charge, so the history entry names the new row.
            progress.listingRows++;
            ProgressService.addCoins(player, progress, -cost, Offers.HistoryKind.PURCHASE,
                    Component.m_237110_("history.progressing.trade_row", progress.listingRows));
            ProgressService.feedback(player, true, "trade_row", progress.listingRows);
            changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.MARKET);
            return;
        }
        // A missing or out-of-range slot means the client view is stale.
        if (slot < 0 || slot >= progress.listingSlots() || progress.listings[slot] == null) {
            ProgressService.feedback(player, false, "stale");
            // Re-send, so the client stops offering stock that is no longer there.
            ProgressService.sync(player, progress, Packets.Sync.MARKET);
            return;
        }
        Trades.Listing listing = progress.listings[slot];

        // Withdrawing works for listed and unlisted stock; the listing's threads go with it.
        if (action == ACTION_WITHDRAW) {
            progress.listings[slot] = null;
            // Only listed stock is shown to peers, so only then is PeerService told.
            if (listing.listed) {
                PeerService.stallGone(player.f_8924_, player.m_20148_(), slot, listing.listedAt);
            }
            ProgressService.give(player, listing.stack, listing.stack.m_41613_());
            ProgressService.feedback(player, true, "trade_withdrawn", listing.stack.m_41786_());
            changed(player, progress, Packets.Sync.MARKET);
            return;
        }
        // Listing an item already listed does nothing, and unknown action codes fall through
        // silently.
        if (action == ACTION_LIST && !listing.listed) {
            // Prices must lie from 1 to 1000000.
            if (price < 1 || price > 1000000) {
                ProgressService.feedback(player, false, "trade_price");
                return;
            }
            // Fair value is recomputed when listing, since it drives visitor limits and visit
            // delays.
            listing.fair = Math.max(1, (int) Math.round(Values.resale(listing.stack)));
            listing.price = price;
            listing.negotiable = negotiable;
            listing.listed = true;
            // listedAt, taken from the market clock, is passed to PeerService whenever this stock
            // goes.
            listing.listedAt = progress.marketClock;
            // The first visit is scheduled from the current clock.
            listing.nextVisit = progress.marketClock
                    + Market.visitDelay(price, listing.fair, player.m_217043_());
            ProgressService.feedback(player, true, "trade_listed", listing.stack.m_41786_(), price);
            changed(player, progress, Packets.Sync.MARKET);
            WorldService.broadcast(player.f_8924_, Packets.Sync.PEERS, player);
        }
    }

    /* ==================================================================================
       Negotiating within one buyer's thread
       ================================================================================== */

    /**
     * One move within one buyer's thread. Thread ids from 1000000 up belong to peer trades and
     * are handed to {@link PeerService}. Moves that do not fit the thread's state are rejected.
     */
    public static void haggle(ServerPlayer player, int slot, int threadId, int action, int amount, int moveId) {
        if (!uiOpen(player)) return;
        PlayerProgress progress = ProgressService.get(player);
        // Peer ids are shifted down by 1000000, so PeerService sees its own numbering from 0.
        if (threadId >= 1000000) {
            PeerService.act(player, threadId - 1000000, action, amount, moveId);
            return;
        }
        // Out-of-range slots, empty slots and unlisted items give no thread, so the move counts as
        // stale.
        Trades.Listing listing = slot >= 0 && slot < progress.listingSlots() ? progress.listings[slot] : null;
        Trades.Haggle haggle = listing == null || !listing.listed ? null : listing.thread(threadId);
        boolean asking = haggle != null && haggle.state == Trades.HaggleState.ASKING;
        // ASKING threads allow only ANSWER or DECLINE; OPEN threads allow every move except
        // ANSWER; any other state allows none.
        boolean allowed = haggle != null && (asking
                ? (action == HAGGLE_ANSWER || action == HAGGLE_DECLINE)
                : (haggle.state == Trades.HaggleState.OPEN && action != HAGGLE_ANSWER));
        if (!allowed) {
            ProgressService.feedback(player, false, "stale");
            ProgressService.sync(player, progress, Packets.Sync.MARKET);
            return;
        }
        RandomSource random = player.m_217043_();
        Talk.Move move = Talk.Move.byId(moveId);
        switch (action) {
            case HAGGLE_ACCEPT -> {
                // The amount must equal the current offer, so a click based on an older offer gets
                // a resync instead of a sale.
                if (amount != haggle.offer) {
                    ProgressService.feedback(player, false, "stale");
                    ProgressService.sync(player, progress, Packets.Sync.MARKET);
                    return;
                }
                sell(player, progress, slot, listing, haggle.buyer, haggle.offer);
                // PROFILE is synced too, since the sale changed coins and experience.
                changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.MARKET);
            }
            case HAGGLE_DECLINE -> {
                haggle.state = Trades.HaggleState.CLOSED;
                haggle.question = -1;
                // Records the player's decline as a line from speaker 1.
                haggle.say((byte) 1, "you.decline", 0);
                changed(player, progress, Packets.Sync.MARKET);
            }
            case HAGGLE_COUNTER -> {
                // A counter needs a tactic move and must lie above the buyer's offer and at most
                // the asking price; offer 60, price 100 allows 61 to 100.
                if (!move.tactic || amount <= haggle.offer || amount > listing.price) {
                    ProgressService.feedback(player, false, "trade_counter");
                    return;
                }
                // The market clock is passed so Haggling can time the buyer's reply.
                Haggling.counter(haggle, move, amount, listing.price, context(listing),
                        progress.marketClock, random);
                changed(player, progress, Packets.Sync.MARKET);
            }
            case HAGGLE_ANSWER -> {
                // The move must fit the buyer's open question; otherwise nothing changes.
                if (!Haggling.answers(haggle, move)) {
                    ProgressService.feedback(player, false, "stale");
                    return;
                }
                Haggling.answer(haggle, move, context(listing), progress.marketClock, random);
                changed(player, progress, Packets.Sync.MARKET);
            }
            // Unknown action codes do nothing.
            default -> { }
        }
    }
}
