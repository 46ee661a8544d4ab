package com.dralenor.client;

import com.dralenor.data.Bay;
import com.dralenor.data.Merchants;
import com.dralenor.data.Offers;
import com.dralenor.data.Store;
import com.dralenor.data.Trades;
import com.dralenor.data.Ventures;
import com.dralenor.economy.Category;
import com.dralenor.economy.Fund;
import com.dralenor.economy.Market;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Pricing;
import com.dralenor.economy.Services;
import com.dralenor.economy.Stores;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Everything the screens render, in one place.
 *
 * <p>Filled from the server's {@link Packets.Sync} packets. Each piece keeps its last value
 * if a packet skipped it - the sync flags say which parts a packet carries.
 */
public final class ClientState {
    /**
     * One row of the rate board: the item, its display name, its price in cents and its
     * trend.
     */
    public record Rate(Item item, String name, int cents, int trend) {}

    public static int coins;
    public static long earned;
    public static long spent;
    public static int tasksDone;
    public static int[] skillXp = new int[Skill.VALUES.length];
    public static List<Offers.HistoryEntry> history = new ArrayList<>();
    public static int orderFee = 30;
    public static long orderSalt;
    public static int sweepBonus;
    public static boolean sweepClaimed;
    public static final Map<Board, List<Task>> boards = new EnumMap<>(Board.class);
    public static long shopNextDay;
    public static List<Offers.ShopOffer> shop = new ArrayList<>();
    public static List<Offers.TraderOffer> trader = new ArrayList<>();
    public static List<Offers.Order> orders = new ArrayList<>();
    public static int recycleXp;
    public static List<Rate> rates = new ArrayList<>();
    public static float shopFactor = 1.25f;
    public static float sellFactor = 1f;
    /** Bumped when the rates are reset - the rate screen polls by this instead of by contents. */
    public static int ratesRevision;
    /** Item id the history is for - -1 while there is none. */
    public static int rateHistoryItem = -1;
    public static byte[] rateHistory = new byte[0];
    /** What the stock desk quoted, aligned by index. */
    public static int[] quoteValues = new int[9];
    public static int[] quoteTrends = new int[9];
    public static int quoteTotal;
    /** One bit per stock the desk trades. */
    public static BitSet tradable = new BitSet();
    /** Today's desk rates per service. */
    public static int[] serviceRates = new int[Services.Service.VALUES.length];

    /** Which service the option list below belongs to - -1 is none. */
    public static int quotedService = -1;

    /** What {@link #quotedService} offers right now. */
    public static List<Services.Option> serviceOptions = new ArrayList<>();
    /** Bumped on reset - lets a holding screen re-pick the locked row. */
    public static int serviceRevision;
    /** The fund limit. */
    public static int investLimit = 1000;
    /** Recent price points per fund, oldest first. */
    public static double[][] fundHistory = new double[Fund.VALUES.length][];
    /** What the player owns in each fund - units, not coins. */
    public static double[] fundUnits = new double[Fund.VALUES.length];
    /** What the held units cost - the gain line measures against this. */
    public static double[] fundBasis = new double[Fund.VALUES.length];
    /** Broker shelves for this server, indexed by grid slot; null slots hold nothing. */
    public static Trades.Listing[] listings = new Trades.Listing[Market.SLOTS];
    /** Board pricing. */
    public static int listingRows = 1;
    public static int listingRowPrice = 1000;
    /** The board's clock. */
    public static long marketClock;
    /** Tower pricing. */
    public static int storagePrice = 15;
    public static int storageRent = 20;
    /** The tower for this server, indexed by grid slot. */
    public static boolean[] storageOwned = new boolean[Services.STORAGE_SLOTS];
    public static int[] storageRents = new int[Services.STORAGE_SLOTS];
    public static ItemStack[] storage = emptyStorage();

    private static ItemStack[] emptyStorage() {
        ItemStack[] stacks = new ItemStack[Services.STORAGE_SLOTS];
        // Every slot starts as the same shared stack rather than null, so the grid can read any
        // slot without a null check.
        Arrays.fill(stacks, ItemStack.f_41583_);
        return stacks;
    }
    public static int storageTier;
    public static double skillPerXp;
    /** Saved transfer recipients. */
    public static List<String> recipients = new ArrayList<>();

    /** Peer listings this server carries. */
    public static List<Packets.PeerListing> peerListings = new ArrayList<>();

    /** Haggle state per conversation the player is part of. */
    public static List<Packets.PeerTalkView> peerTalks = new ArrayList<>();

    /**
     * Bumped on every sync that carried the peer market - screens poll by this instead of
     * diffing the lists.
     */
    public static int peerRevision;

    /** Heat per item. */
    public static Map<Item, Integer> heat = new IdentityHashMap<>();

    public static int tc;
    public static long tcEarned;
    public static long tcExchanged;
    public static long storeClock;
    public static double feeRate = 1.0;
    /**
     * 14 samples, the same length as each demand row.
     */
    public static double[] exchangeHistory = new double[14];
    /** Counters per category, indexed by {@link Category}, oldest sample first. */
    public static int[][] demand = new int[Category.COUNT][14];
    public static MarketTrends.Event event;
    public static List<Store> stores = new ArrayList<>();
    public static List<Store.Bill> bills = new ArrayList<>();
    public static int storeRevision;
    public static int sp;
    public static int spEarned;
    public static int bossesTotal;
    /** Per-quest state, by quest index. */
    public static byte[] questStates = new byte[0];
    public static int[] questProgress = new int[0];
    /** Which perks are owned, by perk index. */
    public static boolean[] perksOwned = new boolean[0];
    /** Level per perk line, derived from the owned perks. */
    public static int[] perkLevels = new int[Perks.Line.VALUES.length];
    /** Bumped when quests or perks change - screens re-pick against it. */
    public static int progressionRevision;
    /** The business book, as last synced. */
    public static Ventures.Book business = new Ventures.Book();
    public static int businessRevision;
    /** Wall time the business book arrived. */
    public static long businessSyncedAt;
    /** The bay as the client shows it. */
    public static Bay bay = new Bay();
    public static int bayRevision;
    /** Wall time the bay arrived. */
    public static long baySyncedAt;
    /** The bay's clock, estimated from the last sync at 20 ticks a second. */
    public static long bayClock() {
        // Elapsed milliseconds over 50 gives ticks, so 1000 ms since the sync adds 20. Unlike
        // auctionClock there is no floor at zero and no cap.
        long ticks = (Util.m_137550_() - baySyncedAt) / 50L;
        return bay.clock + ticks;
    }

    /** The merchant shown - -1 means none. */
    public static int merchantId = -1;

    public static int merchantKind;

    public static Component merchantName = Component.m_237119_();
    public static List<Merchants.Deal> merchantDeals = new ArrayList<>();
    public static boolean merchantStays;
    public static long merchantDay;

    public static int merchantRevision;

    public static int revision;

    /** A feedback message for the player. */
    public static Component feedbackText;
    public static boolean feedbackSuccess;
    /** When the feedback message last changed. */
    public static long feedbackTime;

    static {
        // Runs reset once so the first frame already sees its starting values. Without it, board()
        // would return null before the first TASKS sync, and the fund histories would still be
        // null.
        reset();
    }

    private ClientState() {}

    /** Clears everything back to the starting values. */
    public static void reset() {
        // Lists and arrays get new objects rather than being cleared, so anything still holding
        // the old ones is not changed under it. Fields not touched here, such as fees, prices,
        // clocks, sync times and the merchant's name and kind, keep whatever the last sync set.
        bay = new Bay();
        recipients = new ArrayList<>();
        peerListings = new ArrayList<>();
        peerTalks = new ArrayList<>();
        merchantId = -1;
        merchantDeals = new ArrayList<>();
        coins = 0;
        earned = 0L;
        spent = 0L;
        tasksDone = 0;
        skillXp = new int[Skill.VALUES.length];
        history = new ArrayList<>();
        sweepClaimed = false;
        // boards is final, so each board gets a fresh empty list. After this, board() returns
        // non-null for every Board.
        for (Board board : Board.VALUES) {
            boards.put(board, new ArrayList<>());
        }
        shop = new ArrayList<>();
        trader = new ArrayList<>();
        orders = new ArrayList<>();
        quoteValues = new int[9];
        quoteTrends = new int[9];
        quoteTotal = 0;
        tradable = new BitSet();
        serviceRates = new int[Services.Service.VALUES.length];
        // Every desk rate reads 100 until a SERVICE sync replaces the array.
        Arrays.fill(serviceRates, 100);
        quotedService = -1;
        serviceOptions = new ArrayList<>();
        // Revision counters only ever go up, never back to zero, so a screen polling them sees the
        // reset as a change.
        serviceRevision++;
        fundHistory = new double[Fund.VALUES.length][];
        // One point at 100 per fund makes fundPrice read 100 and gives each chart a point to draw.
        for (int i = 0; i < fundHistory.length; i++) fundHistory[i] = new double[] {100};
        fundUnits = new double[Fund.VALUES.length];
        fundBasis = new double[Fund.VALUES.length];
        listings = new Trades.Listing[Market.SLOTS];
        listingRows = 1;
        marketClock = 0L;
        storageOwned = new boolean[Services.STORAGE_SLOTS];
        storageRents = new int[Services.STORAGE_SLOTS];
        storage = emptyStorage();
        storageTier = 0;
        rates = new ArrayList<>();
        ratesRevision++;
        rateHistoryItem = -1;
        rateHistory = new byte[0];
        feedbackText = null;
        heat = new IdentityHashMap<>();
        tc = 0;
        tcEarned = 0;
        tcExchanged = 0;
        stores = new ArrayList<>();
        bills = new ArrayList<>();
        event = null;
        // Filled in place, so the array keeps the length of whatever array was last assigned.
        // exchangeRate then reads 1.1.
        Arrays.fill(exchangeHistory, 1.1);
        // Also filled in place, so demand(c) reads 1000 for every category.
        for (int[] row : demand) Arrays.fill(row, 1000);
        storeRevision++;
        sp = 0;
        spEarned = 0;
        questStates = new byte[0];
        questProgress = new int[0];
        perksOwned = new boolean[0];
        perkLevels = new int[Perks.Line.VALUES.length];
        progressionRevision++;
        business = new Ventures.Book();
        businessRevision++;
        revision++;
    }

    public static int questState(int index) {
        // An index past the synced array reads as state 0. A negative index still throws.
        return index < questStates.length ? questStates[index] : 0;
    }

    public static boolean ownsPerk(int index) {
        // An index past the synced array reads as not owned.
        return index < perksOwned.length && perksOwned[index];
    }

    public static int heat(Item item) {
        Integer h = heat.get(item);
        // An item with no entry has heat 0. The map compares keys by reference, so lookups need
        // the same Item instance.
        return h == null ? 0 : h;
    }

    public static double exchangeRate() {
        // The newest sample is last. An empty array from a sync would throw here.
        return exchangeHistory[exchangeHistory.length - 1];
    }

    public static int rank() {
        return Stores.rank(tcEarned);
    }

    public static Store store(int id) {
        for (Store s : stores) if (s.id == id) return s;
        return null;
    }

    public static int demand(Category c) {
        int[] series = demand[c.ordinal()];
        // Samples run oldest first, so the last one is the current value.
        return series[series.length - 1];
    }

    public static List<Task> board(Board board) {
        return boards.get(board);
    }

    public static int done(Board board) {
        int n = 0;
        // Relies on board() being non-null, which reset guarantees for every Board.
        for (Task task : board(board)) if (task.done) n++;
        return n;
    }

    public static int level(Skill skill) {
        return Skill.level(skillXp[skill.ordinal()]);
    }

    public static double fundPrice(Fund fund) {
        double[] h = fundHistory[fund.ordinal()];

        // An empty history means nothing arrived yet - show the starting price, not zero.
        return h.length == 0 ? 100 : h[h.length - 1];
    }

    public static int fundValue(Fund fund) {
        // The 1e-6 stops a float product just under a whole coin from losing it: 0.29 units at 100
        // gives 28.999999999999996, which floors to 28 without it and 29 with it.
        return (int) Math.floor(fundUnits[fund.ordinal()] * fundPrice(fund) + 1.0E-6);
    }

    public static int invested() {
        int sum = 0;
        // Each fund is floored before summing, so the total can fall a coin or two below the floor
        // of the exact sum.
        for (Fund fund : Fund.VALUES) sum += fundValue(fund);
        return sum;
    }

    public static int waitingOffers() {
        int n = 0;
        // Empty grid slots are null and are skipped.
        for (Trades.Listing listing : listings) if (listing != null) n += listing.waiting();
        return n;
    }

    public static int waitingPeers() {
        int n = 0;
        for (Packets.PeerTalkView talk : peerTalks) {
            // Only OPEN haggles count as waiting.
            if (talk.haggle().state == Trades.HaggleState.OPEN) n++;
        }
        return n;
    }

    public static int orderFee(Item item) {
        return Pricing.orderFee(orderFee, orderSalt, item);
    }

    /** The order fee scaled down by e^-1.2, at least 1 while fees are on. */
    public static int minOrderFee() {
        // e^-1.2 is about 0.301. A fee of 30 gives round(9.04) = 9, and a fee of 1 rounds to 0 and
        // is lifted to 1. A fee of 0 or below gives 0.
        return Math.max(orderFee > 0 ? 1 : 0, (int) Math.round(orderFee * Math.exp(-1.2)));
    }

    /**
     * The auction clock, in ticks: the synced value plus the ticks since it arrived at 20 a
     * second, with the added ticks capped at 12000.
     */
    public static long auctionClock() {
        // The clamp stops a clock that went backwards from subtracting ticks. The 12000-tick cap
        // is 10 minutes at 20 ticks a second.
        long since = Math.max(0L, Util.m_137550_() - businessSyncedAt) / 50L;

        return business.auctionClock + Math.min(since, 12000L);
    }

    /** Commerce's per-mille shop discount, levels plus perks. */
    public static int discount() {
        // Per mille, so a total of 50 means 5% off.
        return Skill.discountPermille(level(Skill.COMMERCE)) + ClientPerks.value(Perks.Line.DISCOUNT);
    }

    /** Applies a sync packet from the server. */
    static void apply(Packets.Sync sync) {
        // Each flagged block stores the packet's own lists and arrays by reference, with no copy
        // made here.
        if ((sync.flags & Packets.Sync.PROFILE) != 0) {
            coins = sync.coins;
            earned = sync.earned;
            spent = sync.spent;
            tasksDone = sync.tasksDone;
            skillXp = sync.skillXp;
            history = sync.history;
            orderFee = sync.orderFee;
            sweepBonus = sync.sweepBonus;
            sweepClaimed = sync.sweepClaimed;
            skillPerXp = sync.skillPerXp;
            recipients = sync.recipients;
        }
        if ((sync.flags & Packets.Sync.PEERS) != 0) {
            peerListings = sync.peerListings;
            peerTalks = sync.peerTalks;
            peerRevision++;
        }
        // Heat rides with either a SHOP or a TRADER sync.
        if ((sync.flags & (Packets.Sync.SHOP | Packets.Sync.TRADER)) != 0) {
            heat = sync.heat;
        }
        if ((sync.flags & Packets.Sync.PROGRESSION) != 0) {
            sp = sync.sp;
            spEarned = sync.spEarned;
            bossesTotal = sync.bossesTotal;
            questStates = sync.questStates;
            questProgress = sync.questProgress;
            perksOwned = sync.perksOwned;
            // Perk index i maps to Perks.ALL.get(i), so the synced array must not be longer than
            // Perks.ALL. Levels are rebuilt from the owned ids each time.
            Set<String> owned = new HashSet<>();
            for (int i = 0; i < perksOwned.length; i++) {
                if (perksOwned[i]) owned.add(Perks.ALL.get(i).id);
            }
            perkLevels = Perks.levels(owned);
            progressionRevision++;
        }
        if ((sync.flags & Packets.Sync.STORES) != 0) {
            tc = sync.tc;
            tcEarned = sync.tcEarned;
            tcExchanged = sync.tcExchanged;
            storeClock = sync.storeClock;
            feeRate = sync.feeRate;
            exchangeHistory = sync.exchangeHistory;
            demand = sync.demand;
            event = sync.event;
            stores = sync.stores;
            bills = sync.bills;
            storeRevision++;
        }
        // A BAY flag with a null bay keeps the old bay, its sync time and its revision.
        if ((sync.flags & Packets.Sync.BAY) != 0 && sync.bay != null) {
            bay = sync.bay;
            // The arrival time is stored so bayClock can extrapolate from it.
            baySyncedAt = Util.m_137550_();
            bayRevision++;
        }
        if ((sync.flags & Packets.Sync.BUSINESS) != 0 && sync.business != null) {
            business = sync.business;
            businessSyncedAt = Util.m_137550_();
            businessRevision++;
        }
        // putAll merges, so boards the packet leaves out keep their old lists.
        if ((sync.flags & Packets.Sync.TASKS) != 0) boards.putAll(sync.boards);
        if ((sync.flags & Packets.Sync.SHOP) != 0) {
            shopNextDay = sync.shopNextDay;
            shop = sync.shop;
            // revision is shared by the shop, trader and market blocks. A screen watching it
            // cannot tell which one changed.
            revision++;
        }
        if ((sync.flags & Packets.Sync.TRADER) != 0) {
            orderSalt = sync.orderSalt;
            trader = sync.trader;
            orders = sync.orders;
            revision++;
        }
        if ((sync.flags & Packets.Sync.SERVICE) != 0) {
            // Only the rates change. quotedService and serviceOptions stay as they were.
            serviceRates = sync.serviceRates;
        }
        if ((sync.flags & Packets.Sync.INVEST) != 0) {
            investLimit = sync.investLimit;
            fundHistory = sync.fundHistory;
            fundUnits = sync.fundUnits;
            fundBasis = sync.fundBasis;
        }
        if ((sync.flags & Packets.Sync.STORAGE) != 0) {
            storagePrice = sync.storagePrice;
            storageRent = sync.storageRent;
            storageOwned = sync.storageOwned;
            storageRents = sync.storageRents;
            storage = sync.storage;
            storageTier = sync.storageTier;
        }
        if ((sync.flags & Packets.Sync.MARKET) != 0) {
            listingRows = sync.listingRows;
            listingRowPrice = sync.listingRowPrice;
            marketClock = sync.marketClock;
            listings = sync.listings;
            revision++;
        }
    }
}
