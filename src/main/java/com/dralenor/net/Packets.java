/*
 * Defines the message payloads exchanged between client and server, each as a record or class that
 * serializes itself with a write method and rebuilds itself with a static read method. Records
 * whose handle takes a ServerPlayer forward their decoded fields to a server-side service such as
 * ProgressService, StoreService or TradeService. Records with a no-argument handle hand themselves
 * to ClientHandlers, and only on the client distribution. Sync is the large case: on write it
 * pulls live values from a PlayerProgress, Config and server-wide economy data, and on read it
 * fills its own public fields with the result. Its flag mask picks the sections that are present.
 * In every codec, read must consume fields in exactly the order and encoding write produced them,
 * because the buffer carries no field tags.
 */
package com.dralenor.net;

import com.dralenor.Config;
import com.dralenor.client.ClientHandlers;
import com.dralenor.data.Bay;
import com.dralenor.data.EconomyData;
import com.dralenor.data.FundMarket;
import com.dralenor.data.Merchants;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Store;
import com.dralenor.data.Trades;
import com.dralenor.data.Ventures;
import com.dralenor.data.World;
import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.Fund;
import com.dralenor.economy.Market;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Services;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.progression.Perks;
import com.dralenor.progression.ProgressionCatalog;
import com.dralenor.progression.Quest;
import com.dralenor.server.BayService;
import com.dralenor.server.BusinessService;
import com.dralenor.server.DealService;
import com.dralenor.server.MerchantService;
import com.dralenor.server.PeerService;
import com.dralenor.server.ProgressService;
import com.dralenor.server.ProgressionService;
import com.dralenor.server.ServiceDesk;
import com.dralenor.server.StorageService;
import com.dralenor.server.StoreService;
import com.dralenor.server.TradeService;
import com.dralenor.server.WorldService;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** All packet payloads, each carrying its own wire codec. */
public final class Packets {
    /**
     * Only nested types live here; the private constructor stops instances of the outer class from
     * being made.
     */
    private Packets() {}

    /** Client asking the server to open the menu. */
    public record OpenUi() {
        /**
         * The record carries no fields, so write puts nothing on the buffer and read consumes
         * nothing; the packet's arrival alone is the request.
         */
        void write(FriendlyByteBuf buf) {
        }

        static OpenUi read(FriendlyByteBuf buf) {
            return new OpenUi();
        }

        /**
         * Runs for the player who sent the packet, and simply delegates to ProgressService.open.
         */
        void handle(ServerPlayer player) {
            ProgressService.open(player);
        }
    }

    /** Buying {@code quantity} units of a shop slot. */
    public record BuyShop(int index, int itemId, int unitPrice, int quantity) {
        /**
         * Fields go out in declaration order, each through the same buffer call, so the matching
         * read can take four values of one kind in sequence.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(index);
            buf.m_130130_(itemId);
            buf.m_130130_(unitPrice);
            buf.m_130130_(quantity);
        }

        static BuyShop read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the four reads land in index,
            // itemId, unitPrice and quantity in the order write emitted them.
            return new BuyShop(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            // The int itemId is mapped back to an Item with Item.m_41445_ on the server side;
            // unitPrice and quantity are passed on exactly as the client sent them.
            ProgressService.buyShop(player, index, Item.m_41445_(itemId), unitPrice, quantity);
        }
    }

    /**
     * Same layout as BuyShop without the quantity field: index, itemId, price, in that order on
     * the wire.
     */
    public record BuyTrader(int index, int itemId, int price) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(index);
            buf.m_130130_(itemId);
            buf.m_130130_(price);
        }

        static BuyTrader read(FriendlyByteBuf buf) {
            return new BuyTrader(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ProgressService.buyTrader(player, index, Item.m_41445_(itemId), price);
        }
    }

    /**
     * Two ints followed by a boolean; readBoolean must come last in read to mirror writeBoolean's
     * position in write.
     */
    public record OrderSlot(int index, int itemId, boolean delivered) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(index);
            buf.m_130130_(itemId);
            buf.writeBoolean(delivered);
        }

        static OrderSlot read(FriendlyByteBuf buf) {
            return new OrderSlot(buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }

        void handle(ServerPlayer player) {
            ProgressService.orderSlot(player, index, Item.m_41445_(itemId), delivered);
        }
    }

    /**
     * Carries the item, quantity and fee the client shows; handle converts itemId to an Item
     * before calling ProgressService.placeOrder.
     */
    public record PlaceOrder(int itemId, int quantity, int fee) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(itemId);
            buf.m_130130_(quantity);
            buf.m_130130_(fee);
        }

        static PlaceOrder read(FriendlyByteBuf buf) {
            return new PlaceOrder(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ProgressService.placeOrder(player, Item.m_41445_(itemId), quantity, fee);
        }
    }

    /** Empty action trigger. */
    public record Sell() {
        void write(FriendlyByteBuf buf) {
        }

        static Sell read(FriendlyByteBuf buf) {
            return new Sell();
        }

        void handle(ServerPlayer player) {
            ProgressService.sell(player);
        }
    }

    /**
     * Four ints that ProgressService.view receives in the same order: view, service, focusStore,
     * focusSlot.
     */
    public record View(int view, int service, int focusStore, int focusSlot) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(view);
            buf.m_130130_(service);
            buf.m_130130_(focusStore);
            buf.m_130130_(focusSlot);
        }

        static View read(FriendlyByteBuf buf) {
            return new View(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ProgressService.view(player, view, service, focusStore, focusSlot);
        }
    }

    /**
     * Five ints followed by a string; the 64 passed to m_130072_ in write is paired with the 64
     * passed to m_130136_ in read, so the two numbers have to change together.
     */
    public record StoreAction(int action, int store, int slot, int value, int extra, String text) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(action);
            buf.m_130130_(store);
            buf.m_130130_(slot);
            buf.m_130130_(value);
            buf.m_130130_(extra);
            buf.m_130072_(text, 64);
        }

        static StoreAction read(FriendlyByteBuf buf) {
            return new StoreAction(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130136_(64));
        }

        /**
         * All six fields are forwarded as-is to StoreService.action, which decides what action and
         * the other ints mean.
         */
        void handle(ServerPlayer player) {
            StoreService.action(player, action, store, slot, value, extra, text);
        }
    }

    /**
     * Skill and price travel as two ints, in the order ProgressService.sellSkill takes them.
     */
    public record SellSkill(int skill, int price) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(skill);
            buf.m_130130_(price);
        }

        static SellSkill read(FriendlyByteBuf buf) {
            return new SellSkill(buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ProgressService.sellSkill(player, skill, price);
        }
    }

    /**
     * Unlike most requests here, this one is routed to ServiceDesk.use rather than
     * ProgressService.
     */
    public record UseService(int service, int option, int param, int price) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(service);
            buf.m_130130_(option);
            buf.m_130130_(param);
            buf.m_130130_(price);
        }

        static UseService read(FriendlyByteBuf buf) {
            return new UseService(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ServiceDesk.use(player, service, option, param, price);
        }
    }

    /**
     * The deposit flag follows the two ints on the wire; handle passes fund, amount and deposit to
     * ProgressService.invest unchanged.
     */
    public record Invest(int fund, int amount, boolean deposit) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(fund);
            buf.m_130130_(amount);
            buf.writeBoolean(deposit);
        }

        static Invest read(FriendlyByteBuf buf) {
            return new Invest(buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }

        void handle(ServerPlayer player) {
            ProgressService.invest(player, fund, amount, deposit);
        }
    }

    /**
     * One int slot, handed straight to TradeService.put.
     */
    public record ListingPut(int slot) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
        }

        static ListingPut read(FriendlyByteBuf buf) {
            return new ListingPut(buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            TradeService.put(player, slot);
        }
    }

    /**
     * Three ints and a trailing boolean, read back in the same order and forwarded to
     * TradeService.action.
     */
    public record ListingAction(int slot, int action, int price, boolean negotiable) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
            buf.m_130130_(action);
            buf.m_130130_(price);
            buf.writeBoolean(negotiable);
        }

        static ListingAction read(FriendlyByteBuf buf) {
            return new ListingAction(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }

        void handle(ServerPlayer player) {
            TradeService.action(player, slot, action, price, negotiable);
        }
    }

    /**
     * Five ints forwarded to TradeService.haggle in declaration order.
     */
    public record HaggleAction(int slot, int thread, int action, int amount, int move) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
            buf.m_130130_(thread);
            buf.m_130130_(action);
            buf.m_130130_(amount);
            buf.m_130130_(move);
        }

        static HaggleAction read(FriendlyByteBuf buf) {
            return new HaggleAction(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            TradeService.haggle(player, slot, thread, action, amount, move);
        }
    }

    /**
     * The slot int is followed by two booleans; read takes right before shift, matching write, so
     * swapping either side would exchange the two flags.
     */
    public record StorageClick(int slot, boolean right, boolean shift) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
            buf.writeBoolean(right);
            buf.writeBoolean(shift);
        }

        static StorageClick read(FriendlyByteBuf buf) {
            return new StorageClick(buf.m_130242_(), buf.readBoolean(), buf.readBoolean());
        }

        void handle(ServerPlayer player) {
            StorageService.click(player, slot, right, shift);
        }
    }

    /**
     * Field-less request forwarded to StorageService.upgrade.
     */
    public record StorageUpgrade() {
        void write(FriendlyByteBuf buf) {
        }

        static StorageUpgrade read(FriendlyByteBuf buf) {
            return new StorageUpgrade();
        }

        void handle(ServerPlayer player) {
            StorageService.upgrade(player);
        }
    }

    /**
     * Field-less request forwarded to ProgressService.recycle.
     */
    public record Recycle() {
        void write(FriendlyByteBuf buf) {
        }

        static Recycle read(FriendlyByteBuf buf) {
            return new Recycle();
        }

        void handle(ServerPlayer player) {
            ProgressService.recycle(player);
        }
    }

    public record ClaimQuest(int index) {
        /** Written shifted by one; read undoes the shift. */
        void write(FriendlyByteBuf buf) {
            // Worked example: index -1 goes on the wire as 0 and read turns it back into -1, while
            // index 4 travels as 5.
            buf.m_130130_(index + 1);
        }

        static ClaimQuest read(FriendlyByteBuf buf) {
            return new ClaimQuest(buf.m_130242_() - 1);
        }

        void handle(ServerPlayer player) {
            ProgressionService.claim(player, index);
        }
    }

    /**
     * Unlike ClaimQuest, the index is sent without any shift.
     */
    public record BuyPerk(int index) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(index);
        }

        static BuyPerk read(FriendlyByteBuf buf) {
            return new BuyPerk(buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ProgressionService.buyPerk(player, index);
        }
    }

    /**
     * action uses the same int call as the other records, but a, b, c and d use Netty's fixed
     * four-byte writeInt; read must use readInt for exactly those four, or every later byte would
     * be misread.
     */
    public record BusinessAction(int action, int a, int b, int c, int d) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(action);
            buf.writeInt(a);
            buf.writeInt(b);
            buf.writeInt(c);
            buf.writeInt(d);
        }

        static BusinessAction read(FriendlyByteBuf buf) {
            return new BusinessAction(buf.m_130242_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
        }

        void handle(ServerPlayer player) {
            BusinessService.action(player, action, a, b, c, d);
        }
    }

    /** Supplier setup: goods buy-list + store link. */
    public record SupplierSetup(int supplier, int store, int[] items) {
        /** store is written shifted by one; read undoes the shift. */
        void write(FriendlyByteBuf buf) {
            // Example of the store shift: store -1 is written as 0 and comes back as -1; store 2
            // is written as 3.
            buf.m_130130_(supplier);
            buf.m_130130_(store + 1);
            buf.m_130089_(items);
        }

        static SupplierSetup read(FriendlyByteBuf buf) {
            // The item array is read with m_130116_, which is given Business.Pack.FULL.items;
            // write passes no such value to m_130089_.
            return new SupplierSetup(buf.m_130242_(), buf.m_130242_() - 1, buf.m_130116_(Business.Pack.FULL.items));
        }

        void handle(ServerPlayer player) {
            BusinessService.setup(player, supplier, store, items);
        }
    }

    /**
     * Same wire layout as BusinessAction, but dispatched to DealService.action.
     */
    public record DealAction(int action, int a, int b, int c, int d) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(action);
            buf.writeInt(a);
            buf.writeInt(b);
            buf.writeInt(c);
            buf.writeInt(d);
        }

        static DealAction read(FriendlyByteBuf buf) {
            return new DealAction(buf.m_130242_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
        }

        void handle(ServerPlayer player) {
            DealService.action(player, action, a, b, c, d);
        }
    }

    /**
     * Same layout as BusinessAction plus a string whose 128 appears in both write and read.
     */
    public record BayAction(int action, int a, int b, int c, int d, String text) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(action);
            buf.writeInt(a);
            buf.writeInt(b);
            buf.writeInt(c);
            buf.writeInt(d);
            buf.m_130072_(text, 128);
        }

        static BayAction read(FriendlyByteBuf buf) {
            return new BayAction(buf.m_130242_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.m_130136_(128));
        }

        void handle(ServerPlayer player) {
            BayService.action(player, action, a, b, c, d, text);
        }
    }

    /** Stall haggle act on another player's lot, keyed by owner, slot and listing time. */
    public record PeerStall(int action, UUID owner, int slot, long listedAt, int price) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(action);
            buf.m_130077_(owner);
            buf.m_130130_(slot);
            buf.m_130103_(listedAt);
            buf.m_130130_(price);
        }

        static PeerStall read(FriendlyByteBuf buf) {
            return new PeerStall(buf.m_130242_(), buf.m_130259_(), buf.m_130242_(), buf.m_130258_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            PeerService.stallAction(player, action, owner, slot, listedAt, price);
        }
    }

    /** Send coins to a player by name; only accepted while the progress menu is open. */
    public record Transfer(String name, int amount) {
        /**
         * The name string uses 32 on both write and read sides; amount follows as an int.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(name, 32);
            buf.m_130130_(amount);
        }

        static Transfer read(FriendlyByteBuf buf) {
            return new Transfer(buf.m_130136_(32), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            // When the sender's open menu (f_36096_) is not a ProgressMenu, the packet is dropped
            // with no reply and WorldService.transfer is never called.
            if (player.f_36096_ instanceof ProgressMenu) {
                WorldService.transfer(player, name, amount);
            }
        }
    }

    /** One listed lot of another player as the recipient sees it. */
    public record PeerListing(UUID owner, String name, int slot, long listedAt, ItemStack stack, int price,
            boolean negotiable, int fair) {
    }

    /** A stall negotiation the player takes part in as a guest. */
    public record PeerTalkView(UUID owner, int slot, long listedAt, ItemStack stack, int listPrice, Trades.Haggle haggle) {
    }

    /**
     * Four ints; unlike BuyShop, handle passes itemId to MerchantService.action as a raw int
     * instead of converting it to an Item.
     */
    public record MerchantAction(int merchant, int index, int itemId, int lots) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(merchant);
            buf.m_130130_(index);
            buf.m_130130_(itemId);
            buf.m_130130_(lots);
        }

        static MerchantAction read(FriendlyByteBuf buf) {
            return new MerchantAction(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            MerchantService.action(player, merchant, index, itemId, lots);
        }
    }

    /** Client asks for a rate refresh. */
    public record RequestRates() {
        void write(FriendlyByteBuf buf) {
        }

        static RequestRates read(FriendlyByteBuf buf) {
            return new RequestRates();
        }

        void handle(ServerPlayer player) {
            ProgressService.sendRates(player);
        }
    }

    /** Client asks for one item's rate history. */
    public record RequestRateHistory(int itemId) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(itemId);
        }

        static RequestRateHistory read(FriendlyByteBuf buf) {
            return new RequestRateHistory(buf.m_130242_());
        }

        void handle(ServerPlayer player) {
            ProgressService.sendRateHistory(player, Item.m_41445_(itemId));
        }
    }

    /** Flag-masked state sync; only sections in the mask cross the wire. */
    public static final class Sync {
        /**
         * Each section owns one bit, so ALL, with bits 0 through 12 set, equals 8191.
         */
        public static final int PROFILE = 1 << 0;
        public static final int TASKS = 1 << 1;
        public static final int SHOP = 1 << 2;
        public static final int TRADER = 1 << 3;
        public static final int SERVICE = 1 << 4;
        public static final int INVEST = 1 << 5;
        public static final int MARKET = 1 << 6;
        public static final int STORAGE = 1 << 7;
        public static final int STORES = 1 << 8;
        public static final int PROGRESSION = 1 << 9;
        public static final int BUSINESS = 1 << 10;
        public static final int BAY = 1 << 11;
        public static final int PEERS = 1 << 12;
        public static final int ALL = PROFILE | TASKS | SHOP | TRADER | SERVICE | INVEST | MARKET | STORAGE | STORES
                | PROGRESSION | BUSINESS | BAY | PEERS;

        /**
         * Written first and read first; every later section is present on the wire only if its bit
         * is set here.
         */
        public final int flags;

        /**
         * source and server are used only by write; read constructs the instance with both set to
         * null.
         */
        private final PlayerProgress source;
        private final MinecraftServer server;

        public Sync(int flags, PlayerProgress source, MinecraftServer server) {
            this.flags = flags;
            this.source = source;
            this.server = server;
        }

        /**
         * Fields from here down are filled only by read on the receiving side. write takes its
         * values from source, Config and server state instead, so on a sending instance they stay
         * at their defaults.
         */
        public int coins;
        public long earned;
        public long spent;
        public int tasksDone;
        /**
         * Sized by Skill.VALUES; read fills exactly this many entries with no count prefix, while
         * write iterates source.skillXp, so both sides rely on the same length.
         */
        public int[] skillXp = new int[Skill.VALUES.length];
        public List<Offers.HistoryEntry> history = new ArrayList<>();
        public int orderFee;
        public long orderSalt;
        public int sweepBonus;
        public boolean sweepClaimed;
        public Map<Board, List<Task>> boards = new EnumMap<>(Board.class);
        public long shopNextDay;
        public List<Offers.ShopOffer> shop = new ArrayList<>();
        public List<Offers.TraderOffer> trader = new ArrayList<>();
        public List<Offers.Order> orders = new ArrayList<>();
        /**
         * One entry per Services.Service value, read without a count prefix, holding each rate in
         * hundredths.
         */
        public int[] serviceRates = new int[Services.Service.VALUES.length];
        public int investLimit;
        /**
         * The inner arrays start null and are replaced one per fund when the INVEST section is
         * read.
         */
        public double[][] fundHistory = new double[Fund.VALUES.length][];
        public double[] fundUnits = new double[Fund.VALUES.length];
        public double[] fundBasis = new double[Fund.VALUES.length];
        public int listingRows;
        public int listingRowPrice;
        public long marketClock;
        /**
         * Indexed by market slot; read leaves slots absent from the sync as null.
         */
        public Trades.Listing[] listings = new Trades.Listing[Market.SLOTS];
        public int storagePrice;
        public int storageRent;
        public int storageTier;
        /**
         * The three storage arrays share the Services.STORAGE_SLOTS index space; storageOwned
         * marks which slots the sync reported.
         */
        public int[] storageRents = new int[Services.STORAGE_SLOTS];
        public boolean[] storageOwned = new boolean[Services.STORAGE_SLOTS];
        public ItemStack[] storage = new ItemStack[Services.STORAGE_SLOTS];
        public double skillPerXp;
        public List<String> recipients = new ArrayList<>();
        public List<PeerListing> peerListings = new ArrayList<>();
        public List<PeerTalkView> peerTalks = new ArrayList<>();
        /**
         * An IdentityHashMap keyed by Item instances, compared by reference.
         */
        public Map<Item, Integer> heat = new IdentityHashMap<>();
        public int tc;
        public long tcEarned;
        public long tcExchanged;
        public long storeClock;
        public double feeRate = 1.0;
        /**
         * Holds 14 daily exchange rates, oldest first, so index 13 is today.
         */
        public double[] exchangeHistory = new double[14];
        /**
         * One row per category, each row holding 14 daily values in the same oldest-first order as
         * exchangeHistory.
         */
        public int[][] demand = new int[Category.COUNT][14];
        public MarketTrends.Event event;
        public List<Store> stores = new ArrayList<>();
        public List<Store.Bill> bills = new ArrayList<>();
        public int sp;
        public int spEarned;
        public int bossesTotal;
        /**
         * These three arrays stay empty until a PROGRESSION section replaces them with arrays
         * sized from the local catalog.
         */
        public byte[] questStates = new byte[0];
        public int[] questProgress = new int[0];
        public boolean[] perksOwned = new boolean[0];
        public Ventures.Book business;
        public Bay bay;

        private UUID owner; // who the sections are being built for

        /**
         * Returns this so it can be chained after the constructor. It should be called before
         * write, because owner feeds the recipient list, stall threads, the peer exclusion, the
         * business name, bay browsing and quest progress.
         */
        public Sync forPlayer(UUID uuid) {
            owner = uuid;
            return this;
        }

        /**
         * Every section writes a count before any variable-length list, because read has no other
         * way to know where that list ends.
         */
        void write(FriendlyByteBuf buf) {
            // The mask goes first so the reader can decide, section by section, whether to read
            // anything.
            buf.m_130130_(flags);
            if ((flags & PROFILE) != 0) {
                buf.m_130130_(source.coins);
                buf.m_130103_(source.earned);
                buf.m_130103_(source.spent);
                buf.m_130130_(source.tasksDone);
                // No count precedes the skill values; read relies on both sides having the same
                // Skill.VALUES length.
                for (int xp : source.skillXp) {
                    buf.m_130130_(xp);
                }
                buf.m_130130_(source.history.size());
                for (Offers.HistoryEntry entry : source.history) {
                    entry.write(buf);
                }
                // These two values come from Config at send time, not from the player's saved
                // progress.
                buf.m_130130_(Config.ORDER_FEE.get());
                buf.m_130130_(Config.DAILY_SWEEP_BONUS.get());
                buf.writeBoolean(source.sweepClaimed);
                // The value comes from ProgressService.skillPerXp for the whole server, not from
                // per-player data.
                buf.writeDouble(ProgressService.skillPerXp(server));
                List<String> names = WorldService.recipients(server, owner);
                // Example: with 70 recipient names, the count is written as 64 and only the first
                // 64 names follow, so read stops after 64.
                buf.m_130130_(Math.min(64, names.size()));
                for (int i = 0; i < Math.min(64, names.size()); i++) {
                    buf.m_130072_(names.get(i), 32);
                }
            }
            if ((flags & TASKS) != 0) {
                // One count-prefixed list per board, in Board.VALUES order with no board tag; read
                // puts lists back by walking Board.VALUES in the same order.
                for (Board board : Board.VALUES) {
                    List<Task> list = source.board(board);
                    buf.m_130130_(list.size());
                    for (Task task : list) {
                        task.write(buf);
                    }
                }
            }
            // Fetched once, even when no later section needs it, and shared by the shop, heat,
            // trader, peer, business and bay sections.
            World world = EconomyData.get(server).world();
            if ((flags & SHOP) != 0) {
                buf.m_130103_(world.shopNextDay);
                buf.m_130130_(world.shop.size());
                for (Offers.ShopOffer offer : world.shop) {
                    offer.write(buf);
                }
            }
            // Written at most once per packet: with flags SHOP | TRADER the heat table appears a
            // single time, between the shop and trader data, and read checks the same combined
            // mask.
            if ((flags & (SHOP | TRADER)) != 0) {
                // shared by the shop and trader sections
                buf.m_130130_(world.heat.size());
                for (Item item : world.heat.keySet()) {
                    // The item goes out as an int from Item.m_41393_ and comes back through
                    // Item.m_41445_. The value sent is what ProgressService.heat returns, not the
                    // stored map value.
                    buf.m_130130_(Item.m_41393_(item));
                    buf.m_130130_(ProgressService.heat(server, item));
                }
            }
            if ((flags & TRADER) != 0) {
                // The salt is computed from the current day and server.m_129783_().m_7328_() at
                // send time; it is not stored per player.
                buf.writeLong(MarketTrends.orderSalt(ProgressService.day(server), server.m_129783_().m_7328_()));
                buf.m_130130_(world.trader.size());
                for (Offers.TraderOffer offer : world.trader) {
                    offer.write(buf);
                }
                buf.m_130130_(source.orders.size());
                for (Offers.Order order : source.orders) {
                    order.write(buf);
                }
            }
            if ((flags & (SERVICE | INVEST)) != 0) {
                // day and seed are computed once and shared by the service and invest subsections.
                long day = ProgressService.day(server);
                long seed = server.m_129783_().m_7328_();
                if ((flags & SERVICE) != 0) {
                    for (Services.Service service : Services.Service.VALUES) {
                        // Rates go out as whole hundredths: a rate of 1.235 becomes
                        // Math.round(123.5) = 124 and stays 124 on the client.
                        buf.m_130130_((int) Math.round(Services.rate(service, day, seed) * 100));
                    }
                }
                if ((flags & INVEST) != 0) {
                    FundMarket market = EconomyData.get(server).funds(day, seed);
                    buf.m_130130_(Config.INVEST_LIMIT.get());
                    for (Fund fund : Fund.VALUES) {
                        // For each fund in Fund.VALUES order: a history length, that many doubles,
                        // then the player's units and basis at the fund's ordinal.
                        double[] lead = market.history(fund);
                        buf.m_130130_(lead.length);
                        for (double price : lead) {
                            buf.writeDouble(price);
                        }
                        buf.writeDouble(source.fundUnits[fund.ordinal()]);
                        buf.writeDouble(source.fundBasis[fund.ordinal()]);
                    }
                }
            }
            if ((flags & MARKET) != 0) {
                buf.m_130130_(source.listingRows);
                buf.m_130130_(Config.LISTING_ROW_PRICE.get());
                buf.m_130103_(source.marketClock);
                // Non-null listings are counted in a first pass because the count must reach the
                // wire before the entries.
                int used = 0;
                for (Trades.Listing listing : source.listings) {
                    if (listing != null) {
                        used++;
                    }
                }
                buf.m_130130_(used);
                for (int slot = 0; slot < source.listings.length; slot++) {
                    Trades.Listing listing = source.listings[slot];
                    if (listing != null) {
                        // Each entry is prefixed by its slot index. Listed entries carry their
                        // stall threads; unlisted ones get an empty list.
                        buf.m_130130_(slot);
                        listing.write(buf, listing.listed
                                ? PeerService.stallThreads(server, owner, slot, listing.listedAt) : List.of());
                    }
                }
            }
            if ((flags & PEERS) != 0) {
                // Collects listed lots from all players except the recipient into one list before
                // writing, so the cap below can be applied.
                List<PeerListing> lots = new ArrayList<>();
                for (Map.Entry<UUID, PlayerProgress> other : EconomyData.get(server).players().entrySet()) {
                    if (other.getKey().equals(owner)) {
                        continue; // own lots are sent in the market section
                    }
                    PlayerProgress seller = other.getValue();
                    // Iterates up to seller.listingSlots() rather than the full listings array
                    // length.
                    for (int slot = 0; slot < seller.listingSlots(); slot++) {
                        Trades.Listing listing = seller.listings[slot];
                        if (listing != null && listing.listed) {
                            lots.add(new PeerListing(other.getKey(), world.name(other.getKey()), slot,
                                    listing.listedAt, listing.stack, listing.price, listing.negotiable, listing.fair));
                        }
                    }
                }
                // At most 512 lots are sent. With 600 collected, only the first 512 in the players
                // map's iteration order go out, and the count says 512.
                int count = Math.min(512, lots.size());
                buf.m_130130_(count);
                for (int i = 0; i < count; i++) {
                    PeerListing lot = lots.get(i);
                    buf.m_130077_(lot.owner());
                    buf.m_130072_(lot.name(), 32);
                    buf.m_130130_(lot.slot());
                    buf.m_130103_(lot.listedAt());
                    buf.writeItemStack(lot.stack(), false);
                    buf.m_130130_(lot.price());
                    buf.writeBoolean(lot.negotiable());
                    buf.m_130130_(lot.fair());
                }
                // Guest talks are sent without a cap, each with its owner, ref, listedAt, stack
                // and list price ahead of the haggle view.
                List<World.PeerTalk> guest = PeerService.guestStallTalks(server, owner);
                buf.m_130130_(guest.size());
                for (World.PeerTalk talk : guest) {
                    buf.m_130077_(talk.owner);
                    buf.m_130130_(talk.ref);
                    buf.m_130103_(talk.listedAt);
                    buf.writeItemStack(talk.stack, false);
                    buf.m_130130_(talk.listPrice);
                    // The haggle view is built with byte 1 and the owner's world name; on read it
                    // is decoded by Trades.Haggle.read inside a PeerTalkView.
                    talk.view((byte) 1, world.name(talk.owner)).write(buf);
                }
            }
            if ((flags & STORAGE) != 0) {
                // The slot price comes from Config, and today's rent comes from
                // StorageService.rentToday, not from the player.
                buf.m_130130_(Config.STORAGE_SLOT_PRICE.get());
                buf.m_130130_(StorageService.rentToday(server));
                buf.m_130130_(source.storageTier);
                // Rented slots are counted first so the reader knows how many slot entries follow.
                int owned = 0;
                for (boolean rented : source.storageOwned) {
                    if (rented) {
                        owned++;
                    }
                }
                buf.m_130130_(owned);
                for (int slot = 0; slot < source.storage.length; slot++) {
                    if (source.storageOwned[slot]) {
                        buf.m_130130_(slot);
                        // A negative stored rent is replaced by Config.STORAGE_RENT on the wire,
                        // so the client never receives it.
                        buf.m_130130_(source.storageRent[slot] < 0 ? Config.STORAGE_RENT.get()
                                : source.storageRent[slot]);
                        // The stack goes out through m_255036_(1) and its own count from m_41613_
                        // follows as a separate int; read puts that count back onto the decoded
                        // stack.
                        buf.writeItemStack(source.storage[slot].m_255036_(1), false);
                        buf.m_130130_(source.storage[slot].m_41613_());
                    }
                }
            }
            if ((flags & STORES) != 0) {
                long day = ProgressService.day(server);
                long seed = server.m_129783_().m_7328_();
                buf.m_130130_(source.tc);
                buf.m_130103_(source.tcEarned);
                buf.m_130103_(source.tcExchanged);
                buf.m_130103_(source.storeClock);
                // The fee rate sent is the one MarketTrends reports for today.
                buf.writeDouble(MarketTrends.feeRate(day, seed));
                // history covers the last 14 days, ending today
                for (int i = 0; i < 14; i++) {
                    // Example for day 100: i = 0 writes day 87 and i = 13 writes day 100, so
                    // read's index 13 is today.
                    buf.writeDouble(MarketTrends.exchangeRate(day - (13 - i), seed));
                }
                for (Category category : Category.VALUES) {
                    for (int i = 0; i < 14; i++) {
                        // Categories are written in Category.VALUES order, each with 14 day values
                        // using the same offsets; read walks Category.COUNT rows, so the two must
                        // agree.
                        buf.m_130130_(MarketTrends.demandPermille(category, day - (13 - i), seed));
                    }
                }
                MarketTrends.Event active = MarketTrends.event(day, seed);
                // A boolean marks whether an event follows. permille uses writeInt, and read must
                // match it with readInt.
                buf.writeBoolean(active != null);
                if (active != null) {
                    buf.m_130130_(active.category().ordinal());
                    buf.writeInt(active.permille());
                    buf.m_130103_(active.start());
                    buf.m_130130_(active.length());
                    buf.m_130130_(active.variant());
                }
                // StoreService.annotate is called on source right before its store list is
                // serialized, so whatever it sets is part of the sent data.
                StoreService.annotate(source, server);
                buf.m_130130_(source.stores.size());
                for (Store store : source.stores) {
                    store.write(buf);
                }
                buf.m_130130_(source.bills.size());
                for (Store.Bill bill : source.bills) {
                    bill.write(buf);
                }
            }
            if ((flags & BUSINESS) != 0) {
                // The business name is the online player's profile name when the owner is
                // connected, otherwise world.name(owner).
                ServerPlayer viewer = server.m_6846_().m_11259_(owner);
                source.business.write(buf, ProgressService.day(server), server.m_129783_().m_7328_(), world, owner,
                        viewer == null ? world.name(owner) : viewer.m_36316_().getName());
            }
            if ((flags & BAY) != 0) {
                source.bay.write(buf, world.clock, BayService.browse(server, owner),
                        PeerService.bayChats(server, owner));
            }
            if ((flags & PROGRESSION) != 0) {
                buf.m_130130_(source.sp);
                buf.m_130130_(source.spEarned);
                buf.m_130130_(source.bossesTotal);
                // When the owner is offline, every available quest reports progress 0.
                ServerPlayer player = server.m_6846_().m_11259_(owner);
                List<Quest> quests = ProgressionCatalog.ALL;
                buf.m_130130_(quests.size());
                for (Quest quest : quests) {
                    // Claimed outranks done, which outranks available: a quest in both
                    // questsClaimed and questsDone is sent as 3.
                    int state = source.questsClaimed.contains(quest.id) ? 3
                            : source.questsDone.contains(quest.id) ? 2
                            : ProgressionService.available(source, quest) ? 1 : 0;
                    buf.writeByte(state);
                    // Progress follows only for state 1, clamped so negative values go out as 0;
                    // read reads a progress value only when it sees state 1.
                    if (state == 1) {
                        buf.m_130130_(player == null ? 0
                                : Math.max(0, ProgressionService.current(player, source, quest)));
                    }
                }
                // A count, then one boolean per node in Perks.ALL order, so position alone links
                // each flag to its perk.
                buf.m_130130_(Perks.ALL.size());
                for (Perks.Node node : Perks.ALL) {
                    buf.writeBoolean(source.perks.contains(node.id));
                }
            }
        }

        /**
         * Builds a client-side instance with no source or server; only the public fields are
         * meaningful afterwards.
         */
        static Sync read(FriendlyByteBuf buf) {
            Sync sync = new Sync(buf.m_130242_(), null, null);
            // Slots not reported in a STORAGE section hold ItemStack.f_41583_ rather than null.
            Arrays.fill(sync.storage, ItemStack.f_41583_);
            if ((sync.flags & PROFILE) != 0) {
                sync.coins = buf.m_130242_();
                sync.earned = buf.m_130258_();
                sync.spent = buf.m_130258_();
                sync.tasksDone = buf.m_130242_();
                // Reads exactly skillXp.length values, mirroring the uncounted loop in write.
                for (int i = 0; i < sync.skillXp.length; i++) {
                    sync.skillXp[i] = buf.m_130242_();
                }
                int entries = buf.m_130242_();
                for (int i = 0; i < entries; i++) {
                    sync.history.add(Offers.HistoryEntry.read(buf));
                }
                sync.orderFee = buf.m_130242_();
                sync.sweepBonus = buf.m_130242_();
                sync.sweepClaimed = buf.readBoolean();
                sync.skillPerXp = buf.readDouble();
                int names = buf.m_130242_();
                for (int i = 0; i < names; i++) {
                    sync.recipients.add(buf.m_130136_(32));
                }
            }
            if ((sync.flags & TASKS) != 0) {
                for (Board board : Board.VALUES) {
                    int count = buf.m_130242_();
                    List<Task> list = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        list.add(Task.read(buf));
                    }
                    sync.boards.put(board, list);
                }
            }
            if ((sync.flags & SHOP) != 0) {
                sync.shopNextDay = buf.m_130258_();
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    sync.shop.add(Offers.ShopOffer.read(buf));
                }
            }
            if ((sync.flags & (SHOP | TRADER)) != 0) {
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    // Turns the int back into an Item with Item.m_41445_, pairing with the
                    // m_41393_ call in write.
                    Item item = Item.m_41445_(buf.m_130242_());
                    sync.heat.put(item, buf.m_130242_());
                }
            }
            if ((sync.flags & TRADER) != 0) {
                // orderSalt is read before the trader list because write emits it first.
                sync.orderSalt = buf.readLong();
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    sync.trader.add(Offers.TraderOffer.read(buf));
                }
                count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    sync.orders.add(Offers.Order.read(buf));
                }
            }
            // SERVICE and INVEST are nested in one block in write but read as separate blocks; the
            // byte order is the same because service rates precede the fund data.
            if ((sync.flags & SERVICE) != 0) {
                for (int i = 0; i < sync.serviceRates.length; i++) {
                    sync.serviceRates[i] = buf.m_130242_();
                }
            }
            if ((sync.flags & INVEST) != 0) {
                sync.investLimit = buf.m_130242_();
                for (int i = 0; i < sync.fundHistory.length; i++) {
                    double[] lead = new double[Math.min(buf.m_130242_(), 30)];
                    for (int j = 0; j < lead.length; j++) {
                        lead[j] = buf.readDouble();
                    }
                    sync.fundHistory[i] = lead;
                    sync.fundUnits[i] = buf.readDouble();
                    sync.fundBasis[i] = buf.readDouble();
                }
            }
            if ((sync.flags & MARKET) != 0) {
                sync.listingRows = buf.m_130242_();
                sync.listingRowPrice = buf.m_130242_();
                sync.marketClock = buf.m_130258_();
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    int slot = buf.m_130242_();
                    Trades.Listing listing = Trades.Listing.read(buf);
                    // The listing is always decoded before the slot is checked, so an out-of-range
                    // slot is dropped without leaving its bytes unread.
                    if (slot >= 0 && slot < sync.listings.length) {
                        sync.listings[slot] = listing;
                    }
                }
            }
            if ((sync.flags & PEERS) != 0) {
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    // Argument order mirrors the PEERS write: owner, name, slot, listedAt, stack,
                    // price, negotiable, fair.
                    sync.peerListings.add(new PeerListing(buf.m_130259_(), buf.m_130136_(32), buf.m_130242_(),
                            buf.m_130258_(), buf.m_130267_(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_()));
                }
                int talks = buf.m_130242_();
                for (int i = 0; i < talks; i++) {
                    sync.peerTalks.add(new PeerTalkView(buf.m_130259_(), buf.m_130242_(), buf.m_130258_(),
                            buf.m_130267_(), buf.m_130242_(), Trades.Haggle.read(buf)));
                }
            }
            if ((sync.flags & STORAGE) != 0) {
                sync.storagePrice = buf.m_130242_();
                // Holds today's rent from StorageService.rentToday, not a per-slot value.
                sync.storageRent = buf.m_130242_();
                sync.storageTier = buf.m_130242_();
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    int slot = buf.m_130242_();
                    int rent = buf.m_130242_();
                    ItemStack stack = buf.m_130267_();
                    int amount = buf.m_130242_();
                    // Unless m_41619_ reports true for the decoded stack, the separately sent
                    // amount is applied through m_41764_, with anything below 1 raised to 1.
                    if (!stack.m_41619_()) {
                        stack.m_41764_(Math.max(1, amount));
                    }
                    // Like the market listings, the entry is fully consumed before the range
                    // check, so a bad slot is skipped without desynchronizing the buffer.
                    if (slot >= 0 && slot < sync.storage.length) {
                        sync.storageOwned[slot] = true;
                        sync.storageRents[slot] = rent;
                        sync.storage[slot] = stack;
                    }
                }
            }
            if ((sync.flags & STORES) != 0) {
                sync.tc = buf.m_130242_();
                sync.tcEarned = buf.m_130258_();
                sync.tcExchanged = buf.m_130258_();
                sync.storeClock = buf.m_130258_();
                sync.feeRate = buf.readDouble();
                for (int i = 0; i < 14; i++) {
                    sync.exchangeHistory[i] = buf.readDouble();
                }
                for (int c = 0; c < Category.COUNT; c++) {
                    for (int i = 0; i < 14; i++) {
                        sync.demand[c][i] = buf.m_130242_();
                    }
                }
                if (buf.readBoolean()) {
                    // The category ordinal is clamped into 0..COUNT-1: 99 with five categories
                    // becomes 4, and -3 becomes 0.
                    Category category = Category.VALUES[Math.max(0, Math.min(Category.COUNT - 1, buf.m_130242_()))];
                    sync.event = new MarketTrends.Event(category, buf.readInt(), buf.m_130258_(), buf.m_130242_(),
                            buf.m_130242_());
                }
                int count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    sync.stores.add(Store.read(buf));
                }
                count = buf.m_130242_();
                for (int i = 0; i < count; i++) {
                    sync.bills.add(Store.Bill.read(buf));
                }
            }
            if ((sync.flags & BUSINESS) != 0) {
                sync.business = Ventures.Book.read(buf);
            }
            if ((sync.flags & BAY) != 0) {
                sync.bay = Bay.read(buf);
            }
            if ((sync.flags & PROGRESSION) != 0) {
                sync.sp = buf.m_130242_();
                sync.spEarned = buf.m_130242_();
                sync.bossesTotal = buf.m_130242_();
                int count = buf.m_130242_();
                // Arrays are sized from the local catalog. Extra entries on the wire are still
                // read and then discarded, and quests the server did not send stay at state 0.
                sync.questStates = new byte[ProgressionCatalog.size()];
                sync.questProgress = new int[ProgressionCatalog.size()];
                for (int i = 0; i < count; i++) {
                    byte state = buf.readByte();
                    // Progress is read only for state 1, mirroring the conditional write, so the
                    // following state byte lands in the right place.
                    int progress = state == 1 ? buf.m_130242_() : 0;
                    if (i < sync.questStates.length) {
                        sync.questStates[i] = state;
                        sync.questProgress[i] = progress;
                    }
                }
                count = buf.m_130242_();
                // Sized from the local Perks.ALL; flags beyond that length are read and then
                // dropped.
                sync.perksOwned = new boolean[Perks.ALL.size()];
                for (int i = 0; i < count; i++) {
                    boolean owned = buf.readBoolean();
                    if (i < sync.perksOwned.length) {
                        sync.perksOwned[i] = owned;
                    }
                }
            }
            return sync;
        }

        /**
         * Forge's DistExecutor runs the inner lambda only on the client distribution; the nested
         * supplier keeps ClientHandlers from being referenced on a dedicated server.
         */
        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.sync(this));
        }
    }

    /** Coin balance push with the latest change. */
    public record Coins(int balance, int delta) {
        /**
         * balance uses the same int call as the other records, while delta uses fixed-width
         * writeInt, which read matches with readInt.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(balance);
            buf.writeInt(delta);
        }

        static Coins read(FriendlyByteBuf buf) {
            return new Coins(buf.m_130242_(), buf.readInt());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.coins(this));
        }
    }

    /** Sent to a player when a task on a board is completed. */
    public record TaskDone(Task task, int payout, Board board) {
        /**
         * The task writes itself first, then payout, then the board enum through m_130068_, which
         * read reverses with m_130066_(Board.class).
         */
        void write(FriendlyByteBuf buf) {
            task.write(buf);
            buf.m_130130_(payout);
            buf.m_130068_(board);
        }

        static TaskDone read(FriendlyByteBuf buf) {
            return new TaskDone(Task.read(buf), buf.m_130242_(), buf.m_130066_(Board.class));
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.taskDone(this));
        }
    }

    /**
     * The text is a chat Component serialized with m_130083_; the success flag follows it.
     */
    public record Feedback(Component text, boolean success) {
        void write(FriendlyByteBuf buf) {
            buf.m_130083_(text);
            buf.writeBoolean(success);
        }

        static Feedback read(FriendlyByteBuf buf) {
            return new Feedback(buf.m_130238_(), buf.readBoolean());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.feedback(this));
        }
    }

    /**
     * Two int arrays go out, each through m_130089_, followed by the total; read takes them back
     * in the same order.
     */
    public record Quote(int[] values, int[] trends, int total) {
        void write(FriendlyByteBuf buf) {
            buf.m_130089_(values);
            buf.m_130089_(trends);
            buf.m_130130_(total);
        }

        static Quote read(FriendlyByteBuf buf) {
            return new Quote(buf.m_130100_(), buf.m_130100_(), buf.m_130242_());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.quote(this));
        }
    }

    /**
     * The whole payload is one BitSet, written with m_178350_ and read with m_178384_.
     */
    public record Catalog(BitSet tradable) {
        void write(FriendlyByteBuf buf) {
            buf.m_178350_(tradable);
        }

        static Catalog read(FriendlyByteBuf buf) {
            return new Catalog(buf.m_178384_());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.catalog(this));
        }
    }

    /** The priced options of one service. */
    public record ServiceQuote(int service, List<Services.Option> options) {
        /**
         * The service id and an option count come before the options, each of which serializes
         * itself.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(service);
            buf.m_130130_(options.size());
            for (Services.Option option : options) {
                option.write(buf);
            }
        }

        static ServiceQuote read(FriendlyByteBuf buf) {
            int service = buf.m_130242_();
            int count = buf.m_130242_();
            List<Services.Option> options = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                options.add(Services.Option.read(buf));
            }
            return new ServiceQuote(service, options);
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.serviceQuote(this));
        }
    }

    /** Rate snapshot for the client. */
    public record Rates(int[] ids, int[] cents, byte[] trends, float shopFactor, float sellFactor) {
        /**
         * Three arrays, then the two factors as four-byte floats; read consumes them in the same
         * order.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130089_(ids);
            buf.m_130089_(cents);
            buf.m_130087_(trends);
            buf.writeFloat(shopFactor);
            buf.writeFloat(sellFactor);
        }

        static Rates read(FriendlyByteBuf buf) {
            return new Rates(buf.m_130100_(), buf.m_130100_(), buf.m_130052_(), buf.readFloat(), buf.readFloat());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.rates(this));
        }
    }

    /** Opens the menu on a given page. */
    public record OpenPage(int tab, int page, int arg) {
        /**
         * Named tab constants on OpenPage; the codec itself sends tab as a plain int.
         */
        public static final int BUSINESS = 0;
        public static final int TRADE = 1;
        public static final int MERCHANT = 2;
        public static final int BAY = 3;

        /** arg is written shifted by one; read undoes the shift. */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(tab);
            buf.m_130130_(page);
            // arg -1 travels as 0 and arg 5 as 6; read subtracts one to restore it.
            buf.m_130130_(arg + 1);
        }

        static OpenPage read(FriendlyByteBuf buf) {
            return new OpenPage(buf.m_130242_(), buf.m_130242_(), buf.m_130242_() - 1);
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.openPage(this));
        }
    }

    /** Talk with a specific merchant and its deals. */
    public record MerchantSync(int merchant, int kind, Component name, List<Merchants.Deal> deals, boolean stays,
            long day) {
        /**
         * stays and day are written after the variable-length deal list, so read has to finish the
         * deals before it can reach them.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(merchant);
            buf.m_130130_(kind);
            buf.m_130083_(name);
            buf.m_130130_(deals.size());
            for (Merchants.Deal deal : deals) {
                deal.write(buf);
            }
            buf.writeBoolean(stays);
            buf.m_130103_(day);
        }

        /**
         * Locals are used here because the deal loop must run between the name and the trailing
         * fields.
         */
        static MerchantSync read(FriendlyByteBuf buf) {
            int merchant = buf.m_130242_();
            int kind = buf.m_130242_();
            Component name = buf.m_130238_();
            int count = buf.m_130242_();
            List<Merchants.Deal> deals = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                deals.add(Merchants.Deal.read(buf));
            }
            // The last two arguments read stays and then day, in the order write appended them.
            return new MerchantSync(merchant, kind, name, deals, buf.readBoolean(), buf.m_130258_());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.merchant(this));
        }
    }

    /**
     * A single int carrying the xp quote, handed to ClientHandlers.recycleQuote.
     */
    public record RecycleQuote(int xp) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(xp);
        }

        static RecycleQuote read(FriendlyByteBuf buf) {
            return new RecycleQuote(buf.m_130242_());
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.recycleQuote(this));
        }
    }

    public record RateHistory(int itemId, byte[] trends) {
        /**
         * DAYS is passed to m_130101_ when the trend bytes are read; write sends the array through
         * m_130087_ without it.
         */
        public static final int DAYS = 14;

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(itemId);
            buf.m_130087_(trends);
        }

        static RateHistory read(FriendlyByteBuf buf) {
            return new RateHistory(buf.m_130242_(), buf.m_130101_(DAYS));
        }

        void handle() {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandlers.rateHistory(this));
        }
    }
}
