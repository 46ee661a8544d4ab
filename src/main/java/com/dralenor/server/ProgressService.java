/*
 * Runs a per-player economy on the server. It keeps each player's PlayerProgress current, handles
 * the work that happens when the day changes, and carries out client requests to buy, sell,
 * invest, order, reroll and recycle. Every handler that moves coins calls get first, so the
 * rollover in refresh runs before any balance or offer is read. Coin changes go through addCoins
 * or debit, and the one exception is the order refund in orderSlot. After a change the handler
 * marks EconomyData dirty and sends the affected sync sections to the player. Shop stock, trader
 * offers and item heat live in shared world state, so purchases and rerolls broadcast those
 * sections to other players as well.
 */
package com.dralenor.server;

import com.dralenor.Config;
import com.dralenor.Sealed;
import com.dralenor.data.EconomyData;
import com.dralenor.data.FundMarket;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Fund;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Pricing;
import com.dralenor.economy.Services;
import com.dralenor.economy.StockGenerator;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;
import com.dralenor.task.TaskGenerator;
import com.dralenor.task.TaskType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * Server-side economy logic: tasks, coins, skills, shop, trader, orders,
 * investments, selling and recycling.
 */
public final class ProgressService {
    /**
     * Length of one economy day in the level's time units. day() divides by it, and every daily
     * roll, order due date and trend lookup is keyed on that day number.
     */
    public static final long DAY_LENGTH = 24000L;
    public static final int SHOP_CYCLE_DAYS = 3;

    /**
     * Ceiling for balances and payouts. Sums are computed as long, clamped to this value and then
     * narrowed back to int.
     */
    static final int MAX_COINS = 2_000_000_000;

    /**
     * Only static members; never instantiated.
     */
    private ProgressService() {}

    /**
     * floorDiv keeps negative times on the earlier day. For example, 50000 gives day 2 and -1
     * gives day -1, where plain division would give 0.
     */
    public static long day(MinecraftServer server) {
        return Math.floorDiv(server.m_129783_().m_46468_(), DAY_LENGTH);
    }

    /* ------------------------------------------------------------------ */
    // Player bootstrap & day rollover
    /* ------------------------------------------------------------------ */

    /** The live {@link PlayerProgress} instance — stored on the world, so always current. */
    public static PlayerProgress get(ServerPlayer player) {
        // The record is fetched from world data by the player's id, so changes made through it
        // persist once the data is marked dirty.
        EconomyData data = EconomyData.get(player.f_8924_);
        PlayerProgress progress = data.player(player.m_20148_());
        // The sealed flag is re-read on every call, so later checks see the player's current state
        // and not a saved one.
        progress.sealed = Sealed.in(player);
        refresh(player, progress, data);
        return progress;
    }

    /** Like {@link #get} but without the daily refresh. */
    public static PlayerProgress peek(ServerPlayer player) {
        // Returns the same stored record as get but skips refresh, so no rollover, board refill or
        // settlement happens and nothing is synced.
        PlayerProgress progress = EconomyData.get(player.f_8924_).player(player.m_20148_());
        progress.sealed = Sealed.in(player);
        return progress;
    }

    /** True while the progress screen is the open menu. */
    private static boolean uiOpen(ServerPlayer player) {
        // Transaction handlers use this as a gate, so requests sent while the screen is closed are
        // ignored.
        return player.f_36096_ instanceof ProgressMenu;
    }

    /** Push the given sections of the player's progress to the client. */
    public static void sync(ServerPlayer player, PlayerProgress progress, int sections) {
        // sections is a bitmask of Packets.Sync flags. Only the flagged parts of the state are
        // sent.
        Network.toPlayer(player, new Packets.Sync(sections, progress, player.f_8924_).forPlayer(player.m_20148_()));
    }

    /** Sends a success or failure message for a GUI action. */
    static void feedback(ServerPlayer player, boolean ok, String key, Object... args) {
        // The key is prefixed into a translation key, and args fill its placeholders on the
        // client.
        Network.toPlayer(player, new Packets.Feedback(
                Component.m_237110_("feedback.progressing." + key, args), ok));
    }

    /**
     * Brings a player's record up to today. It settles funds, gives starting coins on first
     * contact, and at a day change it rolls boards and matures orders; otherwise it refills
     * boards. sections collects which parts changed so the data is saved and synced only when
     * something did.
     */
    private static void refresh(ServerPlayer player, PlayerProgress p, EconomyData data) {
        long today = day(player.f_8924_);
        RandomSource rand = player.m_217043_();
        int sections = 0;

        // Investments are settled before anything else this day.
        if (data.funds(today, player.f_8924_.m_129783_().m_7328_()).settle(p.fundUnits, p.fundSplits)) {
            sections |= Packets.Sync.INVEST;
        }

        // First contact with the world.
        if (!p.initialized) {
            p.initialized = true;
            p.coins = Config.STARTING_COINS.get();
            sections |= Packets.Sync.PROFILE;
        }

        // Any difference from the stored day counts as a new day, including time moved backwards.
        // DAILY is rerolled entirely, while HARD and SIMPLE are only restocked.
        if (p.lastDay != today) {
            TaskGenerator.fill(player, p, Board.DAILY, TaskGenerator.Mode.REROLL, rand);
            TaskGenerator.fill(player, p, Board.HARD, TaskGenerator.Mode.RESTOCK, rand);
            TaskGenerator.fill(player, p, Board.SIMPLE, TaskGenerator.Mode.RESTOCK, rand);
            // Reset with the daily board so the sweep bonus in advance can be earned again today.
            p.sweepClaimed = false;

            // -1 marks a record that has never rolled over. Otherwise the gap is clamped to 1..30;
            // for example, lastDay 10 and today 45 give 30, and a backward jump gives 1.
            int daysAway = p.lastDay == -1 ? 1 : (int) Math.max(1, Math.min(30, today - p.lastDay));

            // Processing orders mature: arrive, or occasionally get delayed.
            Iterator<Offers.Order> it = p.orders.iterator();
            // Delivered orders wait here until they expire. They are also dropped if time went
            // back before the day they were ordered.
            while (it.hasNext()) {
                Offers.Order o = it.next();
                if (o.delivered) {
                    if (today >= o.expiresDay || today < o.orderedDay) it.remove();
                    continue;
                }
                // A pending order that is not due yet is left alone.
                if (today < o.dueDay) continue;
                // The delay roll happens at most once per order, because delayed stays true. The
                // new due date is orderedDay plus 2 or 3. For example, ordered on day 10, checked
                // on day 12, rolling 1 gives due day 13, a wait of 1 and the singular message.
                if (!o.delayed && rand.m_188501_() < StockGenerator.ORDER_DELAY_CHANCE) {
                    o.delayed = true;
                    o.dueDay = o.orderedDay + 2 + rand.m_188503_(2);
                    // If the new due date is still ahead, the player is told how long it will wait
                    // and delivery is skipped. If it has already passed, the order is delivered
                    // now.
                    if (today < o.dueDay) {
                        long waits = o.dueDay - today;
                        Component what = Component.m_237113_(o.stack.m_41613_() + "x ").m_7220_(o.stack.m_41786_())
                                .m_130940_(ChatFormatting.WHITE);
                        player.m_213846_(Component.m_237110_(waits == 1
                                        ? "message.progressing.order_delayed.one" : "message.progressing.order_delayed", what, waits)
                                .m_130940_(ChatFormatting.GOLD));
                        continue;
                    }
                }
                StockGenerator.deliver(o, today, rand);
            }

            // Skipped on the very first day seen, so storage, stores, business and deals do not
            // run a morning for a player who has no previous day.
            if (p.lastDay != -1) {
                // Storage collects first, then the daily business runs.
                StorageService.collect(player, p);
                StoreService.morning(player, p, today, daysAway);
                BusinessService.morning(player, p, today, player.f_8924_.m_129783_().m_7328_());
                DealService.morning(player, p, today);
            }
            // a deal can be waiting BEFORE the first morning
            DealService.roll(player, p, today);
            sections |= Packets.Sync.STORAGE | Packets.Sync.STORES | Packets.Sync.BUSINESS;
            p.lastDay = today;
            // Recorded only after the orders and mornings above have read the old lastDay and
            // computed daysAway from it.
            sections |= Packets.Sync.PROFILE | Packets.Sync.TASKS | Packets.Sync.TRADER | Packets.Sync.SERVICE | Packets.Sync.INVEST;
        } else {
            // any emptied slot refills immediately.
            for (Board b : Board.VALUES) {
                if (p.board(b).size() < b.size) {
                    TaskGenerator.fill(player, p, b, TaskGenerator.Mode.FILL, rand);
                    sections |= Packets.Sync.TASKS;
                }
            }
        }

        // Saves only when something changed. The screen is synced only if it is open, and a new
        // sell quote is requested because trends or bonuses may have moved.
        if (sections != 0) {
            data.m_77762_();
            if (uiOpen(player)) {
                sync(player, p, sections);
                if (player.f_36096_ instanceof ProgressMenu pm) pm.requestQuote();
            }
        }
    }

    /* ------------------------------------------------------------------ */
    // The market's memory of demand
    /* ------------------------------------------------------------------ */

    /** An item's heat right now, per-mille (0 = cold). */
    public static int heat(MinecraftServer server, net.minecraft.world.item.Item item) {
        // Items with no recorded heat count as 0. Pricing turns the raw accumulated value into
        // per-mille.
        double raw = WorldService.world(server).heat.getOrDefault(item, 0.0);
        return Pricing.heatPermille(raw);
    }

    /** Buying {@code units} warms the item: +1 per purchase plus 0.1 per
     *  unit, the per-unit part capped at 3. */
    private static void warm(MinecraftServer server, Item item, int units) {
        // Heat accumulates in the shared world map. For example, 5 units add 1.5, while 50 or more
        // units add the capped 4.0.
        WorldService.world(server).heat.merge(
                item, 1.0 + Math.min(3.0, units * 0.1), Double::sum);
    }

    /* ------------------------------------------------------------------ */
    // Rerolls
    /* ------------------------------------------------------------------ */

    /** Rerolls the player's tasks, the shop and/or the trader. */
    public static void reroll(ServerPlayer player, boolean tasks, boolean shop, boolean trader) {
        // refresh runs first so that a pending day change cannot later overwrite the reroll.
        EconomyData data = EconomyData.get(player.f_8924_);
        PlayerProgress p = data.player(player.m_20148_());
        refresh(player, p, data);
        RandomSource rand = player.m_217043_();
        int sections = 0;
        if (tasks) {
            // Every board is rerolled, and the sweep flag resets with them.
            for (Board board : Board.VALUES) TaskGenerator.fill(player, p, board, TaskGenerator.Mode.REROLL, rand);
            p.sweepClaimed = false;
            sections |= Packets.Sync.PROFILE | Packets.Sync.TASKS;
        }
        if (shop) {
            // The shop is rolled in shared world data for today's day number, so every player sees
            // the new stock.
            WorldService.rollShop(data.world(), day(player.f_8924_), rand);
            sections |= Packets.Sync.SHOP;
        }
        if (trader) {
            WorldService.rollTrader(data.world(), rand);
            long d = day(player.f_8924_);
            // A trader reroll immediately delivers all of this player's pending orders for today,
            // whatever their due days.
            for (Offers.Order o : p.orders) if (!o.delivered) StockGenerator.deliver(o, d, rand);
            sections |= Packets.Sync.TRADER;
        }
        // Saves even when no flag was set.
        data.m_77762_();
        if (sections != 0 && uiOpen(player)) sync(player, p, sections);
        // broadcast the shop and trader changes
        WorldService.broadcast(player.f_8924_, sections & (Packets.Sync.SHOP | Packets.Sync.TRADER), player);
    }

    /* ------------------------------------------------------------------ */
    // Shop skill: discounts & sell bonus
    /* ------------------------------------------------------------------ */

    /** Effective discount (skill + perks), per-mille. */
    public static int discount(PlayerProgress p) {
        // The perk level is added as per-mille directly. For example, skill 30 plus perk 5 gives
        // 35‰.
        return Skill.discountPermille(p.level(Skill.COMMERCE))
                + p.perk(Perks.Line.DISCOUNT);
    }

    /** Effective sell bonus (skill + perks), per-mille. */
    static int sellBonus(PlayerProgress p) {
        // Each sell perk level is worth 10‰, unlike the discount perk. For example, skill 20 plus
        // perk 3 gives 50‰.
        return Skill.sellBonusPermille(p.level(Skill.COMMERCE))
                + 10 * p.perk(Perks.Line.SELL);
    }

    /* ------------------------------------------------------------------ */
    // Coins: the one true ledger
    /* ------------------------------------------------------------------ */

    public static void addCoins(ServerPlayer player, PlayerProgress p, int delta, Offers.HistoryKind kind, Component label) {
        // A zero delta is ignored entirely and writes no history. Every non-zero delta records a
        // history entry and a Coins packet, even when the clamp applies nothing.
        if (delta == 0) return;
        int before = p.coins;
        // Credits clamp at the cap; debits may ask for more than is there and
        // are charged what there is. Nobody shops themselves into debt.
        long floor = delta < 0 ? Math.min(before, 0) : -MAX_COINS;
        p.coins = (int) Math.max(floor, Math.min(MAX_COINS, (long) before + delta));
        // The amount actually applied, not the amount requested, feeds earned, spent, history and
        // the packet.
        int applied = p.coins - before;
        // admin changes and investments count as neither earned nor spent
        if (kind != Offers.HistoryKind.ADMIN && kind != Offers.HistoryKind.INVEST) {
            if (applied > 0) p.earned += applied; else p.spent -= applied;
        }
        p.addHistory(new Offers.HistoryEntry(kind, applied, day(player.f_8924_), label));
        Network.toPlayer(player, new Packets.Coins(p.coins, applied));
        EconomyData.get(player.f_8924_).m_77762_();
    }

    /** Charges {@code amount}, letting the balance go negative; returns what was charged. */
    static int debit(ServerPlayer player, PlayerProgress p, int amount, Offers.HistoryKind kind, Component label) {
        // Non-positive amounts charge nothing.
        if (amount <= 0) return 0;
        int before = p.coins;
        // Unlike addCoins, only the -MAX_COINS floor applies. For example, a balance of 30 charged
        // 50 becomes -20 and returns 50.
        p.coins = (int) Math.max(-MAX_COINS, (long) before - amount);
        int charged = before - p.coins;
        // Every charge counts as spent, whatever its kind.
        p.spent += charged;
        p.addHistory(new Offers.HistoryEntry(kind, -charged, day(player.f_8924_), label));
        Network.toPlayer(player, new Packets.Coins(p.coins, -charged));
        EconomyData.get(player.f_8924_).m_77762_();
        return charged;
    }

    /* ------------------------------------------------------------------ */
    // Skill selling
    /* ------------------------------------------------------------------ */

    /** Coins per point of banked XP right now: the configured base times
     *  the skill market's rate for today. */
    public static double skillPerXp(MinecraftServer server) {
        // Both the base rate and the market rate are read at call time, so quotes and sales match
        // only within the same day and config.
        return Config.SKILL_SELL_RATE.get() * MarketTrends.skillRate(day(server), server.m_129783_().m_7328_());
    }

    /** Sell ALL banked XP in {@code skillIndex}, tied to the quoted price. */
    public static void sellSkill(ServerPlayer player, int skillIndex, int quoted) {
        // An out-of-range index or a closed screen is ignored silently.
        if (!uiOpen(player) || skillIndex < 0 || skillIndex >= Skill.VALUES.length) return;
        PlayerProgress p = get(player);
        Skill skill = Skill.VALUES[skillIndex];
        int xp = p.skillXp[skillIndex];
        // The payout is recomputed on the server from the banked XP and the current rate, and then
        // compared with the client's figure.
        int payout = Skill.saleValue(xp, skillPerXp(player.f_8924_));
        if (payout <= 0) {
            feedback(player, false, "skill_empty");
            return;
        }
        // The quote was the contract: a skill whose worth moved since the page
        // was read never settles at a number nobody agreed to.
        if (payout != quoted) {
            // A mismatch clears nothing. The player gets a stale notice and fresh profile data to
            // quote from again.
            staleOffer(player, p, Packets.Sync.PROFILE);
            return;
        }
        // The level is read before the XP is zeroed so the history line names the level that was
        // sold.
        int level = Skill.level(xp);
        p.skillXp[skillIndex] = 0;
        addCoins(player, p, payout, Offers.HistoryKind.SALE,
                Component.m_237110_("history.progressing.skill_sold", skill.displayName(), level));
        feedback(player, true, "skill_sold", skill.displayName(), payout);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12571_, SoundSource.PLAYERS, 0.7f, 1.0f);
        sync(player, p, Packets.Sync.PROFILE);
    }

    /* ------------------------------------------------------------------ */
    // Task progress
    /* ------------------------------------------------------------------ */

    /** Adds skill XP and announces a level-up. */
    static void addSkillXp(ServerPlayer player, PlayerProgress p, Skill skill, int xp) {
        // Non-positive XP is ignored.
        if (xp <= 0) return;
        int i = skill.ordinal();
        int before = Skill.level(p.skillXp[i]);
        // Addition is done in long and saturates at Integer.MAX_VALUE instead of wrapping
        // negative.
        p.skillXp[i] = (int) Math.min(Integer.MAX_VALUE, (long) p.skillXp[i] + xp);
        int after = Skill.level(p.skillXp[i]);
        // Only a level increase plays the message and sound. Gaining XP within a level is silent.
        if (after > before) {
            player.m_213846_(Component.m_237110_("message.progressing.levelup",
                            skill.displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                            Component.m_237113_(String.valueOf(after)).m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.GRAY));
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.3f);
        }
    }

    /** Creative, spectator and sealed players earn no task progress. */
    private static boolean eligible(ServerPlayer player) {
        return !player.m_7500_() && !player.m_5833_() && !Sealed.in(player);
    }

    /** Add progress from the gameplay hooks. Bulk amounts count in full. */
    public static void progress(ServerPlayer player, TaskType type, ResourceLocation target, int amount) {
        // One event can advance matching tasks on several boards at once. Tasks already done are
        // skipped.
        if (amount <= 0 || target == null || !eligible(player)) return;
        PlayerProgress p = get(player);
        for (Board board : Board.VALUES)
            for (int i = 0; i < p.board(board).size(); i++) {
                Task t = p.board(board).get(i);
                if (t.done || t.type != type || !t.target.equals(target)) continue;
                // Passed as long so a large amount cannot overflow before advance clamps it to the
                // goal.
                advance(player, p, board, t, (long) t.progress + amount);
            }
    }

    /** Re-reads statistics-backed tasks and runs the periodic service ticks.
     *  Re-baselining while ineligible means ineligible play is never credited. */
    public static void pollStats(ServerPlayer player) {
        // Periodic entry point. get runs the rollover before any stat is read, and the market
        // clock and mail are updated before the tasks.
        PlayerProgress p = get(player);
        p.marketClock = WorldService.clock(player.f_8924_);
        WorldService.deliverMail(player, p);
        // sealed players lose the screen
        if (p.sealed && uiOpen(player)) player.m_6915_();
        boolean eligible = eligible(player);
        for (Board board : Board.VALUES)
            for (Task t : p.board(board)) {
                if (t.done || !t.type.statBacked()) continue;
                long value = TaskGenerator.statValue(player, t);
                // The baseline is chosen so that (value - base) / divisor equals the current
                // progress. For example, progress 3, divisor 100 and value 950 give base 650, and
                // a later value of 1100 gives progress 4, not 5.
                if (!eligible) {
                    // re-baseline silently so eligible play isn't retroactively credited
                    t.statBase = value - (long) t.progress * t.divisor;
                    continue;
                }
                // If the stat drops below the baseline, tracking restarts from the new value.
                // Progress is never lowered because advance is only called when now exceeds it.
                if (value < t.statBase) t.statBase = value; // stat reset: re-baseline
                long now = (value - t.statBase) / t.divisor;
                if (now > t.progress) advance(player, p, board, t, now);
            }
        TradeService.tick(player, p);
        StoreService.tick(player, p);
        BayService.tick(player, p);
        ProgressionService.tick(player, p);
        // advance only sets the dirty flag, so several tasks completed in one poll are saved and
        // synced once.
        if (p.tasksDirty) {
            p.tasksDirty = false;
            EconomyData.get(player.f_8924_).m_77762_();
            if (uiOpen(player)) sync(player, p, Packets.Sync.PROFILE | Packets.Sync.TASKS);
        }
    }

    private static void advance(ServerPlayer player, PlayerProgress p, Board board, Task t, long newProgress) {
        // Progress is capped at the goal. Every call marks tasks dirty even if the value did not
        // rise.
        t.progress = (int) Math.min(t.goal, newProgress);
        p.tasksDirty = true;
        if (t.progress < t.goal) return;

        t.done = true;
        p.tasksDone++;

        // The skill and perk percentages add to a base of 100 before the config multiplier. For
        // example, reward 20 with 10% and 5% and a multiplier of 1.0 pays round(23.0) = 23.
        int skillPct = Skill.taskBonusPercent(p.level(t.skill));
        int perkPct = p.perk(Perks.Line.TASK_COINS);
        int total = (int) Math.round(t.reward * (100 + skillPct + perkPct) / 100.0
                * Config.TASK_REWARD_MULTIPLIER.get());
        addCoins(player, p, total, Offers.HistoryKind.TASK, t.sentence());
        // Skill XP uses the base reward, not the boosted coin total.
        addSkillXp(player, p, t.skill, t.reward);

        Network.toPlayer(player, new Packets.TaskDone(t, total, board));

        // Plan the day, earn the sweep.
        if (board == Board.DAILY && !p.sweepClaimed && p.doneOn(Board.DAILY) >= Board.DAILY.size) {
            p.sweepClaimed = true;
            addCoins(player, p, Config.DAILY_SWEEP_BONUS.get(), Offers.HistoryKind.BONUS,
                    Component.m_237115_("history.progressing.sweep"));
        }
    }

    /* ------------------------------------------------------------------ */
    // Quotes & transactions
    /* ------------------------------------------------------------------ */

    /** Open the progress screen — the single entrance for every player feature. */
    public static void open(ServerPlayer player) {
        // Spectators are refused silently. Sealed players get a failure message instead.
        if (player.m_5833_()) return;
        if (Sealed.in(player)) {
            feedback(player, false, "sealed");
            return;
        }
        PlayerProgress p = get(player);
        // If a deal was rolled, the data is saved before the screen opens so the sync includes it.
        if (DealService.roll(player, p, day(player.f_8924_))) EconomyData.get(player.f_8924_).m_77762_();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inv, pl) -> new ProgressMenu(id, inv), Component.m_237115_("gui.progressing.title")));
        // The first sync after opening sends every section.
        sync(player, p, Packets.Sync.ALL);
    }

    /** Ship the tradable item ids to the client. */
    public static void sendCatalog(ServerPlayer player) {
        Network.toPlayer(player, new Packets.Catalog(Values.tradableIds()));
    }

    /** Mirror the player's tab, service and focus from the open screen.
     *  Items left in the slots of other tabs are returned to the player. */
    public static void view(ServerPlayer player, int tab, int service, int store, int position) {
        // Tab numbers outside 0..8 are ignored. The store and slot focus is set before the service
        // index is checked, so a bad service still updates focus.
        if (!(player.f_36096_ instanceof ProgressMenu menu) || tab < 0 || tab > 8) return;
        menu.focusStore = store;
        menu.focusSlot = position;
        if (service < 0 || service >= Services.Service.VALUES.length) return;
        // Items left in the slots that belong to tabs 1, 3 and 6 go back to the player whenever
        // another tab is shown, so nothing stays in a hidden slot.
        if (tab != 1) menu.returnItems(player, menu.sell);
        if (tab != 3) {
            menu.returnItems(player, menu.serviceSlot);
        }
        if (tab != 6) menu.returnItems(player, menu.recycle);
        menu.view = tab;
        menu.service = Services.Service.VALUES[service];
        menu.requestQuote();
        menu.m_38946_();
    }

    /** XP for the recycle slots: their total resale value times the
     *  configured rate, capped at 100000. */
    private static int recycleXp(ProgressMenu menu) {
        double xp = 0;
        for (int i = 0; i < menu.recycle.m_6643_(); i++)
            xp += Values.resale(menu.recycle.m_8020_(i));
        // The epsilon keeps a product like 4.9999999 from flooring to 4. For example, resale 12.5
        // at rate 0.4 gives 5. The result is capped at 100000.
        return (int) Math.min(100_000, Math.floor(xp * Config.RECYCLE_XP.get() + 1e-6));
    }

    /** Sends the recycle XP preview to the client. */
    public static void sendRecycleQuote(ServerPlayer player, ProgressMenu menu) {
        Network.toPlayer(player, new Packets.RecycleQuote(recycleXp(menu)));
    }

    public static void recycle(ServerPlayer player) {
        // Only acts while the recycle tab is showing.
        if (!(player.f_36096_ instanceof ProgressMenu menu) || menu.view != 6) return;
        if (menu.recycle.m_7983_()) {
            feedback(player, false, "recycle_empty");
            return;
        }
        int xp = recycleXp(menu);
        int count = 0;
        // Items are counted before clearing because clearing destroys them. The XP was computed
        // from the same contents just above.
        for (int i = 0; i < menu.recycle.m_6643_(); i++) count += menu.recycle.m_8020_(i).m_41613_();
        menu.recycle.m_6211_();
        // No orb is spawned when the value rounds to 0, but the items are still consumed and the
        // nothing message is shown.
        if (xp > 0) ExperienceOrb.m_147082_(player.m_284548_(), player.m_20182_(), xp);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11998_, SoundSource.PLAYERS, 0.6f, 0.8f);
        feedback(player, true, xp > 0 ? "recycled" : "recycled_nothing", count, xp);
        menu.requestQuote();
        menu.m_38946_();
    }

    /** Ship the client the live price + trend tables so its quotes mirror the
     *  server. Prices ride as cents; trends as signed whole percent. */
    public static void sendRates(ServerPlayer player) {
        // The three arrays are parallel and filled in map iteration order, so the index is the
        // only link between an id, its price and its trend.
        long day = day(player.f_8924_);
        long seed = player.f_8924_.m_129783_().m_7328_();
        Map<Item, Double> values = Values.table();
        int[] ids = new int[values.size()];
        int[] cents = new int[ids.length];
        byte[] trends = new byte[ids.length];
        int i = 0;
        for (Map.Entry<Item, Double> e : values.entrySet()) {
            ids[i] = Item.m_41393_(e.getKey());
            // The price is sent in cents. For example, 1.234 becomes 123, and very large values
            // clamp at Integer.MAX_VALUE.
            cents[i] = (int) Math.min(Integer.MAX_VALUE, Math.round(e.getValue() * 100));
            // The trend factor is sent as signed whole percent. For example, 1.07 becomes 7 and
            // 0.95 becomes -5.
            trends[i] = (byte) (int) Math.round((Values.trend(e.getKey(), day, seed) - 1.0) * 100);
            i++;
        }
        // this player's sell bonus rides along so client previews match the payout
        PlayerProgress sp = get(player);
        // The sell factor sent combines the config multiplier and the player's bonus. For example,
        // 0.5 with a 50‰ bonus gives 0.525.
        Network.toPlayer(player, new Packets.Rates(ids, cents, trends,
                Config.SHOP_PRICE_MULTIPLIER.get().floatValue(),
                (float) (Config.SELL_MULTIPLIER.get() * (1000 + sellBonus(sp)) / 1000.0)));
    }

    /** The last 14 days of an item's trend: one byte per day, oldest first,
     *  today last. */
    public static void sendRateHistory(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Non-tradable items get no reply.
        if (!Values.tradable(item)) return;
        long day = day(player.f_8924_);
        long seed = player.f_8924_.m_129783_().m_7328_();
        byte[] trend = new byte[14];
        for (int i = 0; i < trend.length; i++) {
            // i=0 maps to 13 days ago and i=13 maps to today.
            long d = day - (trend.length - 1 - i);
            trend[i] = (byte) (int) Math.round((Values.trend(item, d, seed) - 1.0) * 100);
        }
        Network.toPlayer(player, new Packets.RateHistory(Item.m_41393_(item), trend));
    }

    /** Buy (deposit) or sell (withdraw) one fund. */
    public static void invest(ServerPlayer player, int fundIdx, int coins, boolean deposit) {
        // A closed screen, a bad fund index or a non-positive amount is ignored.
        if (!uiOpen(player) || fundIdx < 0 || fundIdx >= Fund.VALUES.length || coins <= 0) return;
        PlayerProgress p = get(player);
        Fund fund = Fund.VALUES[fundIdx];
        // The same market object that refresh settled against is used for today's prices.
        FundMarket market = EconomyData.get(player.f_8924_)
                .funds(day(player.f_8924_), player.f_8924_.m_129783_().m_7328_());
        double price = market.price(fund);
        if (deposit) {
            if (p.coins < coins) { feedback(player, false, "too_poor"); return; }
            // total holdings at today's prices may not exceed the limit
            long invested = 0;
            // Each holding is valued at today's price and floored before summing, so the limit
            // compares whole coins.
            for (Fund f : Fund.VALUES) invested += (long) Math.floor(p.fundUnits[f.ordinal()] * market.price(f));
            int limit = Config.INVEST_LIMIT.get();
            // For example, with a limit of 1000, holdings worth 900 and a deposit of 150, the
            // deposit is refused.
            if (invested + coins > limit) {
                feedback(player, false, "invest_limit", limit);
                return;
            }
            // Units bought equal coins divided by price. The basis tracks coins paid in, for
            // comparison against value.
            p.fundUnits[fundIdx] += coins / price;
            p.fundBasis[fundIdx] += coins;
            // INVEST kind, so the deposit is left out of earned and spent.
            addCoins(player, p, -coins, Offers.HistoryKind.INVEST,
                    Component.m_237110_("history.progressing.invested", fund.displayName()));
            feedback(player, true, "invested", coins, fund.displayName());
        } else {
            double value = p.fundUnits[fundIdx] * price;
            // The epsilon stops float error from flooring 125.0 down to 124.
            int payout = (int) Math.min(MAX_COINS, Math.floor(value + 1e-6));
            // withdraw at most what the position is worth
            coins = Math.min(coins, payout);
            if (coins <= 0) { feedback(player, false, "invest_empty"); return; }
            // selling exactly the remaining coin-value empties the position:
            // no float dust can strand a one-cent unit.
            if (coins >= payout) {
                p.fundUnits[fundIdx] = 0;
                p.fundBasis[fundIdx] = 0;
            } else {
                double keep = 1.0 - coins / value;
                p.fundUnits[fundIdx] *= keep;
                p.fundBasis[fundIdx] *= keep;
            }
            addCoins(player, p, coins, Offers.HistoryKind.INVEST,
                    Component.m_237110_("history.progressing.withdrawn", fund.displayName()));
            feedback(player, true, "withdrawn", coins, fund.displayName());
        }
        sync(player, p, Packets.Sync.PROFILE | Packets.Sync.INVEST);
    }

    /** The buy side, pinned: a stale slot or a changed price charges nothing. */
    public static void buyShop(ServerPlayer player, int slot, Item item, int unitPrice, int count) {
        // A closed screen is ignored.
        if (!uiOpen(player)) return;
        PlayerProgress p = get(player);
        List<Offers.ShopOffer> shop = WorldService.world(player.f_8924_).shop;
        if (slot < 0 || slot >= shop.size()) {
            staleOffer(player, p, Packets.Sync.SHOP);
            return;
        }
        Offers.ShopOffer offer = shop.get(slot);
        // Both the item and the unit price the client saw must still match the slot, or nothing is
        // charged.
        if (offer.stack.m_41720_() != item || offer.unitPrice != unitPrice) {
            staleOffer(player, p, Packets.Sync.SHOP);
            return;
        }
        if (offer.left() <= 0) {
            feedback(player, false, "sold_out");
            return;
        }
        // The count is clamped to 1..remaining. For example, asking for 10 with 4 left buys 4.
        count = Math.max(1, Math.min(count, offer.left()));

        int discount = discount(p);
        // The total depends on the offer's stock and sales so far, the buy count, the discount and
        // the heat. Heat is read before warm below, so a purchase does not raise its own price.
        int total = Pricing.shopTotal(offer.unitPrice, offer.stock, offer.sold, count, discount,
                heat(player.f_8924_, offer.stack.m_41720_()));
        if (p.coins < total) {
            feedback(player, false, "too_poor");
            return;
        }

        // Stock is taken and the item warmed before payment. The balance check above guarantees
        // coins are available.
        offer.sold += count;
        // count is a number of offer lots, and each lot is a whole stack. For example, 3 lots of
        // 16 give 48 items.
        int units = count * offer.stack.m_41613_();
        warm(player.f_8924_, offer.stack.m_41720_(), units);
        give(player, offer.stack, units);
        addCoins(player, p, -total, Offers.HistoryKind.PURCHASE,
                Component.m_237110_("history.progressing.bought", units, offer.stack.m_41786_()));
        // Commerce XP is a fifth of the price paid, at least 1. For example, 47 coins give 9.
        addSkillXp(player, p, Skill.COMMERCE, Math.max(1, total / 5));
        feedback(player, true, "bought", units, offer.stack.m_41786_());
        sync(player, p, Packets.Sync.PROFILE | Packets.Sync.SHOP);
        // the stock and the heat just changed: broadcast the shop and trader
        EconomyData.get(player.f_8924_).m_77762_();
        // The shop sold count and item heat are shared, so other viewers get both sections.
        WorldService.broadcast(player.f_8924_, Packets.Sync.SHOP | Packets.Sync.TRADER, player);
    }

    /** A pinned slot found the market different (moved, drained or rerolled):
     *  charge nothing and let the player see the wall as it stands now. */
    private static void staleOffer(ServerPlayer player, PlayerProgress p, int section) {
        // Refreshes only the section that went stale.
        feedback(player, false, "stale");
        sync(player, p, section);
    }

    /** Buys a trader offer, pinned like the shop: a stale slot or a changed
     *  price charges nothing. */
    public static void buyTrader(ServerPlayer player, int idx, Item item, int quotedPrice) {
        if (!uiOpen(player)) return;
        PlayerProgress p = get(player);
        List<Offers.TraderOffer> trader = WorldService.world(player.f_8924_).trader;
        if (idx < 0 || idx >= trader.size()) {
            staleOffer(player, p, Packets.Sync.TRADER);
            return;
        }
        Offers.TraderOffer offer = trader.get(idx);
        // Both the item and the quoted price are pinned, as in the shop.
        if (offer.stack.m_41720_() != item || offer.price != quotedPrice) {
            staleOffer(player, p, Packets.Sync.TRADER);
            return;
        }
        // A trader offer is a single lot. Once bought it stays sold for everyone until the next
        // trader roll.
        if (offer.sold) {
            feedback(player, false, "sold_out");
            return;
        }
        int total = Pricing.trader(offer.price, discount(p),
                heat(player.f_8924_, offer.stack.m_41720_()));
        if (p.coins < total) {
            feedback(player, false, "too_poor");
            return;
        }
        offer.sold = true;
        warm(player.f_8924_, offer.stack.m_41720_(), offer.stack.m_41613_());
        give(player, offer.stack, offer.stack.m_41613_());
        addCoins(player, p, -total, Offers.HistoryKind.PURCHASE,
                Component.m_237110_("history.progressing.bought", offer.stack.m_41613_(), offer.stack.m_41786_()));
        addSkillXp(player, p, Skill.COMMERCE, Math.max(1, total / 5));
        feedback(player, true, "bought", offer.stack.m_41613_(), offer.stack.m_41786_());
        sync(player, p, Packets.Sync.PROFILE | Packets.Sync.TRADER);
        EconomyData.get(player.f_8924_).m_77762_();
        WorldService.broadcast(player.f_8924_, Packets.Sync.SHOP | Packets.Sync.TRADER, player);
    }

    /** What a procurement order of this item costs right now — the menu and
     *  the transaction read the same number. */
    public static int orderFee(MinecraftServer server, Item item) {
        // The fee depends on the day, the world seed, the item and config, so it stays the same
        // within a day.
        return Pricing.orderFee(Config.ORDER_FEE.get(),
                MarketTrends.orderSalt(day(server), server.m_129783_().m_7328_()), item);
    }

    public static void placeOrder(ServerPlayer player, net.minecraft.world.item.Item item, int count, int expectedFee) {
        // Requires an open screen and a tradable item.
        if (!uiOpen(player)) return;
        PlayerProgress p = get(player);
        if (!Values.tradable(item)) {
            feedback(player, false, "order_unknown");
            return;
        }
        // at most nine open orders
        if (p.orders.size() >= PlayerProgress.MAX_ORDERS) {
            feedback(player, false, "order_full");
            return;
        }
        // the fee must match the one the player was shown
        int fee = orderFee(player.f_8924_, item);
        // A fee that changed since the quote charges nothing and refreshes the trader section.
        if (fee != expectedFee) {
            staleOffer(player, p, Packets.Sync.TRADER);
            return;
        }
        if (p.coins < fee) {
            feedback(player, false, "too_poor");
            return;
        }
        // The quantity is clamped to 1..MAX_ORDER_QUANTITY. Only the fee is paid now; the goods
        // are priced at the trader rate when the order is claimed.
        ItemStack stock = new ItemStack(item, Math.max(1, Math.min(PlayerProgress.MAX_ORDER_QUANTITY, count)));
        Component what = Component.m_237113_(stock.m_41613_() + "x ").m_7220_(stock.m_41786_());
        p.orders.add(new Offers.Order(stock, day(player.f_8924_), fee));
        addCoins(player, p, -fee, Offers.HistoryKind.ORDER,
                Component.m_237110_("history.progressing.ordered", what));
        feedback(player, true, "ordered", what);
        sync(player, p, Packets.Sync.PROFILE | Packets.Sync.TRADER);
    }

    /** One slot, two gestures: claim a delivered order, or cancel a pending
     *  one for a refund of its fee. */
    public static void orderSlot(ServerPlayer player, int slot, Item item, boolean claim) {
        // A closed screen is ignored.
        if (!uiOpen(player)) return;
        PlayerProgress p = get(player);
        if (slot < 0 || slot >= p.orders.size()) { staleOffer(player, p, Packets.Sync.TRADER); return; }
        Offers.Order o = p.orders.get(slot);
        // The gesture must fit the order's state: claiming needs a delivered order and cancelling
        // needs a pending one. Anything else is treated as stale.
        if (o.stack.m_41720_() != item || o.delivered != claim) {
            staleOffer(player, p, Packets.Sync.TRADER);
            return;
        }
        if (!claim) {
            // cancellation: the slot closes now and the fee comes back
            p.orders.remove(slot);
            int before = p.coins;
            p.coins = (int) Math.min(MAX_COINS, (long) p.coins + o.feePaid);
            int refund = p.coins - before;
            p.spent = Math.max(0, p.spent - refund);
            p.addHistory(new Offers.HistoryEntry(Offers.HistoryKind.ORDER, refund, day(player.f_8924_),
                    Component.m_237110_("history.progressing.order_cancelled", o.stack.m_41786_())));
            if (refund != 0) Network.toPlayer(player, new Packets.Coins(p.coins, refund));
            EconomyData.get(player.f_8924_).m_77762_();
            feedback(player, true, "order_cancelled", o.stack.m_41786_());
            sync(player, p, Packets.Sync.PROFILE | Packets.Sync.TRADER);
            return;
        }
        // A delivered order is paid at the trader rate for its stored price, with the current
        // discount and heat, on top of the fee already paid.
        int total = Pricing.trader(o.price, discount(p),
                heat(player.f_8924_, o.stack.m_41720_()));
        if (p.coins < total) {
            feedback(player, false, "too_poor");
            return;
        }
        // Removed before the items are handed over.
        p.orders.remove(slot); // the order is fulfilled, not replayable
        warm(player.f_8924_, o.stack.m_41720_(), o.stack.m_41613_());
        give(player, o.stack, o.stack.m_41613_());
        addCoins(player, p, -total, Offers.HistoryKind.PURCHASE,
                Component.m_237110_("history.progressing.bought", o.stack.m_41613_(), o.stack.m_41786_()));
        addSkillXp(player, p, Skill.COMMERCE, Math.max(1, total / 5));
        feedback(player, true, "bought", o.stack.m_41613_(), o.stack.m_41786_());
        sync(player, p, Packets.Sync.PROFILE | Packets.Sync.TRADER);
    }

    public static int sellValue(ServerPlayer player, PlayerProgress p, ItemStack stack) {
        // The resale value covers the whole stack. Non-positive values sell for 0 and are skipped
        // by sell.
        double worth = Values.resale(stack);
        if (worth <= 0) return 0;
        // The per-unit value is what sellRatio is evaluated on, so the stack's size does not
        // change the ratio.
        double one = worth / stack.m_41613_();
        double trend = Values.trend(stack.m_41720_(), day(player.f_8924_), player.f_8924_.m_129783_().m_7328_());
        // The sell bonus is applied as a factor. For example, 50‰ gives 1.05.
        double commerce = (1000 + sellBonus(p)) / 1000.0;
        // For example, worth 64, trend 1.1, bonus factor 1.05, multiplier 1.0 and ratio r give
        // floor(73.92 × r).
        return (int) Math.floor(worth * Pricing.sellRatio(one) * trend * commerce
                * Config.SELL_MULTIPLIER.get());
    }

    /** Per-slot values AND trends (%): the quote tells the whole story. */
    public static void sendQuote(ServerPlayer player, ProgressMenu menu) {
        PlayerProgress p = get(player);
        long day = day(player.f_8924_);
        long seed = player.f_8924_.m_129783_().m_7328_();
        // One entry per sell slot, nine in all. Empty slots report value 0 and trend 0.
        int[] values = new int[9];
        int[] trends = new int[9];
        long total = 0;
        for (int i = 0; i < values.length; i++) {
            ItemStack stack = menu.sell.m_8020_(i);
            if (!stack.m_41619_()) {
                values[i] = sellValue(player, p, stack);
                trends[i] = (int) Math.round((Values.trend(stack.m_41720_(), day, seed) - 1.0) * 100);
                total += values[i];
            }
        }
        // The total is summed as long and clamped into an int.
        Network.toPlayer(player, new Packets.Quote(values, trends, (int) Math.min(Integer.MAX_VALUE, total)));
    }

    public static void sell(ServerPlayer player) {
        // No uiOpen check; only the menu type is tested.
        if (!(player.f_36096_ instanceof ProgressMenu menu)) return;
        PlayerProgress p = get(player);
        long total = 0;
        int count = 0;
        int kinds = 0;
        ItemStack first = ItemStack.f_41583_;
        for (int i = 0; i < menu.sell.m_6643_(); i++) {
            ItemStack stack = menu.sell.m_8020_(i);
            if (stack.m_41619_()) continue;
            int value = sellValue(player, p, stack);
            // Stacks worth nothing stay in their slots. Only sold stacks are cleared, so a total
            // of 0 means nothing was removed.
            if (value <= 0) continue;
            total += value;
            count += stack.m_41613_();
            // kinds counts the first stack and each later stack that differs from it. It stays 1
            // only when every sold stack matches the first, which picks the single-item history
            // label.
            if (first.m_41619_() || !ItemStack.m_41656_(first, stack)) kinds++;
            if (first.m_41619_()) first = stack.m_41777_();
            menu.sell.m_6836_(i, ItemStack.f_41583_);
        }
        if (total <= 0) {
            feedback(player, false, "nothing_to_sell");
            return;
        }

        // The long total is clamped to MAX_COINS before crediting.
        int paid = (int) Math.min(MAX_COINS, total);
        Component label = kinds == 1
                ? Component.m_237110_("history.progressing.sold", count, first.m_41786_())
                : Component.m_237110_("history.progressing.sold_many", count);
        addCoins(player, p, paid, Offers.HistoryKind.SALE, label);
        // Commerce XP is a third of the payout, at least 1. For example, 31 coins give 10.
        addSkillXp(player, p, Skill.COMMERCE, Math.max(1, paid / 3));
        feedback(player, true, "sold", paid);
        menu.requestQuote();
        menu.m_38946_();
        sync(player, p, Packets.Sync.PROFILE);
    }

    /** Fill stacks to the item's real max and drop the overflow at the player. */
    static void give(ServerPlayer player, ItemStack proto, int count) {
        // Each piece is a copy of proto, so the caller's offer stack is never changed. For
        // example, 100 items with a maximum of 64 go out as 64 and then 36.
        while (count > 0) {
            int amount = Math.min(count, proto.m_41741_());
            count -= amount;
            ItemStack piece = proto.m_41777_();
            piece.m_41764_(amount);
            // Whatever the inventory could not take, whether it was refused outright or left a
            // remainder, is dropped as an item entity, and the drop is tagged with the player's
            // id.
            if (!player.m_150109_().m_36054_(piece) || !piece.m_41619_()) {
                ItemEntity drop = player.m_36176_(piece, false);
                if (drop != null) {
                    drop.m_32061_();
                    drop.m_266426_(player.m_20148_());
                    drop.m_32052_(player.m_20148_());
                }
            }
        }
        // The open menu is told to push changes once, after all pieces are placed.
        player.f_36096_.m_38946_();
    }
}
