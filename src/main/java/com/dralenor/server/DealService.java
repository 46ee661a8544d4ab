/*
 * Runs the player-facing business actions and the world-wide auction and night market on the
 * server. The packet entry point `action` first checks that a ProgressMenu is open. It then rolls
 * the player's daily board if the day has changed, dispatches on the action code and finally syncs
 * through BusinessService.changed. `roll` and `morning` keep per-player daily state: wholesale
 * lots, contract offers, contract deadlines and suspicion decay. `worldTick` drives a shared
 * auction clock that stocks two houses, plays NPC bids and settles ended lots. `treasure`,
 * `jackpot` and `rollBlack` build lots and stall goods from the fixed tables, and most purchase
 * requests must repeat the id and price the client saw or they are refused as "stale".
 */
package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Store;
import com.dralenor.data.Ventures;
import com.dralenor.data.World;
import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Stores;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side actions for the money ventures: wholesale deals, contracts, research, the auction house and the night market. Client packets name the entry they mean; stale rolls are refused. */
public final class DealService {
    /**
     * Action codes matched by the switch in action. Any other value still rolls the board and
     * syncs, but otherwise does nothing.
     */
    public static final int WHOLESALE_BUY = 0;
    public static final int CONTRACT_ACCEPT = 1;
    public static final int CONTRACT_DELIVER = 2;
    public static final int CONTRACT_DROP = 3;
    public static final int RESEARCH = 4;
    public static final int BID = 5;
    public static final int BLACK_BUY = 6;
    public static final int BLACK_EXCHANGE = 7;

    /** Cap on how far the auction clock advances in one world tick. */
    private static final long MAX_STEP = 1200L;

    /**
     * Lot sizes for stackable goods. tidy picks the largest step not above the raw amount and the
     * cap, so a raw 300 with cap 256 becomes 256.
     */
    private static final int[] TIDY = {8, 16, 24, 32, 48, 64, 96, 128, 192, 256, 384, 512};
    /**
     * Steps for items whose max stack size is 1, keeping lots of gear small. Every entry is below
     * both caps, so the cap never bites here.
     */
    private static final int[] TIDY_SMALL = {1, 2, 3, 4, 6, 8, 12, 16};

    /**
     * Issuer names for contracts, picked uniformly by contract().
     */
    static final String[] FIRMS = {"Eisenwerk Nord", "Grünhof & Söhne", "Brückenbau Kessler", "Hafenkontor Weller",
            "Bäckerei Morgenrot", "Steinmetz Albrecht", "Alchemie Vossberg", "Gilde der Schmiede", "Zimmerei Holt",
            "Kaufhaus Lindner", "Kartografen-Zunft", "Tiefbau Brenner", "Gasthaus Zum Kessel", "Werft Sturmwind",
            "Gärtnerei Blum", "Turmwacht Kaserne", "Laternenwerk Funke", "Bibliothek Federkiel", "Minenkontor Graustein",
            "Webstube Ilse"};

    /**
     * Enchantment registry paths that premiumBook may put on a book. A path that looks up to null
     * is skipped there.
     */
    private static final String[] PREMIUM = {"mending", "efficiency", "protection", "sharpness", "unbreaking", "fortune",
            "looting", "power", "silk_touch", "feather_falling", "infinity", "swift_sneak", "depth_strider", "respiration"};
    /**
     * Item paths for enchanted gear in ordinary treasure. item() turns a missing, air or
     * untradable entry into null, and gear() then returns an empty stack.
     */
    private static final String[] GEAR = {"diamond_pickaxe", "diamond_sword", "diamond_axe", "diamond_shovel",
            "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots", "netherite_pickaxe",
            "netherite_sword", "netherite_axe", "netherite_chestplate", "netherite_helmet", "netherite_boots",
            "netherite_leggings", "bow", "crossbow", "trident", "fishing_rod"};

    /**
     * Table row for treasure piles: an item path plus the bounds that pile() uses to roll the
     * count.
     */
    private record Rare(String id, int min, int max) {}

    /**
     * The ordinary treasure table, rolled with stack capping through treasure(). These tables are
     * filled in the static block below.
     */
    private static final Rare[] RARES;
    /**
     * Minerals for the first one or two night-stall goods. They are rolled uncapped, so a count
     * can exceed one stack.
     */
    private static final Rare[] MINERALS;
    /**
     * Jackpot piles, rolled uncapped by jackpot().
     */
    private static final Rare[] JACKPOTS;
    /**
     * Gear pool for jackpot gear, which passes a mending chance of 1.0 to gear().
     */
    private static final String[] NETHERITE_GEAR;
    /**
     * Contraband piles, reachable only through treasure(rng, true).
     */
    private static final Rare[] CONTRABAND;
    static {
        RARES = new Rare[] {
                new Rare("elytra", 1, 1), new Rare("totem_of_undying", 1, 2), new Rare("trident", 1, 1),
                new Rare("nether_star", 1, 1), new Rare("heart_of_the_sea", 1, 1), new Rare("beacon", 1, 1),
                new Rare("enchanted_golden_apple", 1, 2), new Rare("dragon_head", 1, 1), new Rare("wither_skeleton_skull", 1, 3),
                new Rare("sniffer_egg", 1, 1), new Rare("netherite_ingot", 1, 4), new Rare("music_disc_pigstep", 1, 1),
                new Rare("music_disc_otherside", 1, 1), new Rare("music_disc_5", 1, 1), new Rare("netherite_upgrade_smithing_template", 1, 2),
                new Rare("silence_armor_trim_smithing_template", 1, 1), new Rare("ward_armor_trim_smithing_template", 1, 1),
                new Rare("eye_armor_trim_smithing_template", 1, 1), new Rare("vex_armor_trim_smithing_template", 1, 1),
                new Rare("spire_armor_trim_smithing_template", 1, 1), new Rare("shulker_shell", 4, 8),
                new Rare("echo_shard", 4, 12), new Rare("diamond_block", 2, 6), new Rare("ancient_debris", 3, 8),
                new Rare("emerald_block", 4, 10), new Rare("golden_apple", 4, 12), new Rare("experience_bottle", 32, 64),
                new Rare("conduit", 1, 1), new Rare("recovery_compass", 1, 1)};
        // Several ranges here run past 64, for example copper_ingot up to 256. rollBlack rolls
        // this table uncapped, so such counts survive into offer.stock.
        MINERALS = new Rare[] {
                new Rare("diamond", 4, 24), new Rare("netherite_ingot", 1, 3), new Rare("netherite_scrap", 2, 8),
                new Rare("ancient_debris", 2, 6), new Rare("iron_ingot", 32, 160), new Rare("copper_ingot", 64, 256),
                new Rare("gold_ingot", 16, 96), new Rare("emerald", 8, 48), new Rare("lapis_lazuli", 32, 128),
                new Rare("redstone", 64, 256), new Rare("coal", 64, 256), new Rare("quartz", 32, 128),
                new Rare("amethyst_shard", 16, 64), new Rare("raw_iron", 32, 128), new Rare("raw_gold", 16, 64),
                new Rare("diamond_block", 1, 4)};
        JACKPOTS = new Rare[] {
                new Rare("dragon_egg", 1, 1), new Rare("elytra", 1, 1), new Rare("nether_star", 1, 2),
                new Rare("beacon", 1, 1), new Rare("netherite_block", 1, 1), new Rare("netherite_ingot", 3, 8),
                new Rare("enchanted_golden_apple", 2, 5), new Rare("totem_of_undying", 2, 4), new Rare("heart_of_the_sea", 1, 2),
                new Rare("conduit", 1, 1), new Rare("dragon_head", 1, 1), new Rare("netherite_upgrade_smithing_template", 2, 4),
                new Rare("shulker_box", 2, 4), new Rare("diamond_block", 8, 16)};
        NETHERITE_GEAR = new String[] {"netherite_pickaxe", "netherite_sword", "netherite_axe", "netherite_shovel",
                "netherite_helmet", "netherite_chestplate", "netherite_leggings", "netherite_boots"};
        // Only treasure(rng, true) reads this table, and only on a roll below 0.3.
        CONTRABAND = new Rare[] {
                new Rare("tnt", 16, 48), new Rare("gunpowder", 32, 64), new Rare("wither_skeleton_skull", 1, 2),
                new Rare("ghast_tear", 4, 12), new Rare("blaze_rod", 16, 32), new Rare("ender_pearl", 8, 16),
                new Rare("diamond", 8, 24), new Rare("netherite_scrap", 2, 6), new Rare("totem_of_undying", 1, 1)};
    }

    private DealService() {}

    /**
     * Requests are honoured only while the player's f_36096_ holds a ProgressMenu, so packets sent
     * with the screen closed are dropped without feedback.
     */
    private static boolean uiOpen(ServerPlayer player) {
        return player.f_36096_ instanceof ProgressMenu;
    }

    /**
     * Clamps a long into 0..1073741823 so that sums done in long arithmetic fit back into the int
     * tc fields. A negative input becomes 0.
     */
    private static int clampTc(long value) {
        return (int)Math.max(0, Math.min(1073741823L, value));
    }

    /* ---------------------------------------------------------------- rolls */

    /** Roll the board once per game day; accepted contracts are kept. */
    static boolean roll(ServerPlayer player, PlayerProgress progress, long day) {
        // The book holds all per-player venture state touched by this class: wholesale lots,
        // contracts, reports, reputation, suspicion and counters.
        Ventures.Book book = progress.business;
        // Returns false when already rolled today, so action can call roll on every packet without
        // rerolling. rolledDay is written before any rolling happens.
        if (book.rolledDay == day) return false;
        book.rolledDay = day;
        // The seed comes from the server's m_129783_ level and is the same for every player, so
        // trend-based fair prices agree between players. rng is the player's own source, so picks
        // differ per player.
        long seed = player.f_8924_.m_129783_().m_7328_();
        RandomSource rng = player.m_217043_();
        BusinessService.rollApplicants(progress, rng);
        rollWholesale(progress, day, seed, rng);
        book.contracts.removeIf(contract -> !contract.accepted); // accepted ones survive
        // CONTRACT_OFFERS attempts at new offers. A null from contract() (empty pool) just means
        // fewer offers that day.
        for (int i = 0; i < Business.CONTRACT_OFFERS; i++) {
            Ventures.Contract contract = contract(progress, day, seed, rng);
            if (contract != null) book.contracts.add(contract);
        }
        // Reports whose current(day) is false are dropped here as well as in addReport.
        book.reports.removeIf(report -> !report.current(day));
        return true;
    }

    /** Morning: lapse overdue contracts and bleed the back-alley suspicion down. */
    static void morning(ServerPlayer player, PlayerProgress progress, long day) {
        Ventures.Book book = progress.business;
        // An explicit iterator lets overdue contracts be removed while the list is walked. Offers
        // that were never accepted are not checked here.
        Iterator<Ventures.Contract> it = book.contracts.iterator();
        while (it.hasNext()) {
            Ventures.Contract contract = it.next();
            // deadline is the last allowed day, because accepting sets day + days - 1. A contract
            // accepted on day 10 with 3 days has deadline 12 and lapses in the morning of day 13.
            if (contract.accepted && day > contract.deadline) {
                it.remove();
                // dropped=false makes fail send a chat message instead of feedback, since no
                // request is being answered.
                fail(player, progress, contract, false);
            }
        }
        // Suspicion shrinks by 30% each morning and snaps to zero below 0.5. For example 25
        // becomes 17.5 and then 12.25, while 0.6 becomes 0.42 and then 0.
        book.suspicion *= 0.7;
        if (book.suspicion < 0.5) book.suspicion = 0;
    }

    /* ------------------------------------------------------------ packet api */

    public static void action(ServerPlayer player, int action, int a, int b, int c, int d) {
        if (!uiOpen(player)) return;
        PlayerProgress progress = ProgressService.get(player);
        long day = ProgressService.day(player.f_8924_);
        // Rolling before the switch means a packet that arrives on a new day acts on the fresh
        // board. Index-and-price requests built from yesterday's board then fail their checks as
        // stale.
        roll(player, progress, day);
        // Default sync set, widened by some cases. It is sent even when the action was refused.
        int sync = Packets.Sync.PROFILE | Packets.Sync.STORES | Packets.Sync.BUSINESS;
        switch (action) {
            // a is the lot index, b the item id, c the unit price the client saw, and d == 1 asks
            // to shelve the goods into the stores.
            case WHOLESALE_BUY -> buyWholesale(player, progress, a, b, c, d == 1);
            case CONTRACT_ACCEPT -> {
                // Looks up by the id in a. Only an offered, not yet accepted contract can be
                // taken.
                Ventures.Contract contract = progress.business.contract(a);
                if (contract == null || contract.accepted) {
                    ProgressService.feedback(player, false, "stale");
                } else if (progress.business.activeContracts() >= Business.maxContracts(progress.business.licenses)) {
                    ProgressService.feedback(player, false, "contract.max", Business.maxContracts(progress.business.licenses));
                } else {
                    contract.accepted = true;
                    // Today counts as the first day: 2 days accepted on day 5 gives deadline 6.
                    contract.deadline = day + contract.days - 1L;
                    ProgressService.feedback(player, true, "contract.accepted", contract.firm);
                }
            }
            case CONTRACT_DELIVER -> {
                deliver(player, progress, progress.business.contract(a));
                // Delivery can draw from progress.storage, so storage is resynced too.
                sync |= Packets.Sync.STORAGE;
            }
            case CONTRACT_DROP -> {
                Ventures.Contract contract = progress.business.contract(a);
                // Dropping an unaccepted offer does nothing. Dropping an accepted contract removes
                // it and costs the same penalty and reputation as a lapse.
                if (contract != null && contract.accepted) {
                    progress.business.contracts.remove(contract);
                    fail(player, progress, contract, true);
                }
            }
            // a selects the study, and b is the price the client saw.
            case RESEARCH -> research(player, progress, Business.Study.byId(a), b, day);
            // a is the lot id, and b is the bid amount in coins.
            case BID -> bid(player, progress, a, b);
            case BLACK_BUY -> {
                // a is the stall index, b the item id, c the unit price and d the requested count.
                // PROGRESSION is synced because skill points may change.
                buyBlack(player, progress, a, b, c, d, day);
                sync |= Packets.Sync.PROGRESSION;
            }
            // a is the coin amount, and b is the rate in permille as shown to the client.
            case BLACK_EXCHANGE -> exchange(player, progress, a, b, day);
            default -> {}
        }
        BusinessService.changed(player, progress, sync);
    }

    /* -------------------------------------------------------------- rolling */

    /** The day's wholesale lots (ten, sixteen when licensed), favouring categories the player's stores carry. */
    private static void rollWholesale(PlayerProgress progress, long day, long seed, RandomSource rng) {
        Ventures.Book book = progress.business;
        book.wholesale.clear();
        boolean licensed = Business.License.WHOLESALE.in(book.licenses);
        // mask ORs the tags of every store. An item whose category is in the mask goes into fit as
        // well as pool.
        int mask = 0;
        for (Store store : progress.stores) mask |= store.tags;
        List<Item> fit = new ArrayList<>();
        List<Item> pool = new ArrayList<>();
        // pool holds sellable items with base value from 0.3 to 400. fit is the part of it
        // matching the stores' categories.
        for (Item item : Values.table().keySet()) {
            double base = Values.base(item);
            if (!StoreService.sellable(item) || base < 0.3 || base > 400) continue; // dust and hoards stay off the deal floor
            pool.add(item);
            if (Category.of(item).in(mask)) fit.add(item);
        }
        // With no pool the list stays empty for the rest of the day, because rolledDay was already
        // set.
        if (pool.isEmpty()) return;
        // rate scales every lot's price. A wholesale licence multiplies in WHOLESALE_DISCOUNT.
        double rate = MarketTrends.wholesaleRate(day, seed) * (licensed ? Business.WHOLESALE_DISCOUNT : 1.0);
        int lots = licensed ? Business.WHOLESALE_LOTS_LICENSED : Business.WHOLESALE_LOTS;
        List<Item> used = new ArrayList<>();
        // At most 200 attempts, so a small pool with many repeats can give fewer rows than lots.
        for (int tries = 0; book.wholesale.size() < lots && tries < 200; tries++) {
            // Takes from fit on a roll below 0.7 when fit is non-empty, else from the whole pool.
            List<Item> from = !fit.isEmpty() && rng.m_188501_() < 0.7F ? fit : pool;
            Item item = from.get(rng.m_188503_(from.size()));
            if (used.contains(item)) continue; // one row per product
            double fair = StoreService.fairTc(item, day, seed);
            // An item with no fair price is skipped without being marked used, so it can be drawn
            // again.
            if (fair <= 0) continue;
            used.add(item);
            // Mostly discounted stock; a few deep clearance deals and a few priced near or above fair value.
            float roll = rng.m_188501_();
            // Example for the common branch: roll 0.5 with draws 0.2 and 0.6 averages to 0.4,
            // giving 0.38 + 0.47 × 0.4 = 0.568 of fair value.
            double factor = roll < 0.08F ? 0.25 + 0.15 * rng.m_188500_()
                    : roll < 0.14F ? 0.95 + 0.2 * rng.m_188500_()
                    : 0.38 + 0.47 * (rng.m_188500_() + rng.m_188500_()) / 2.0;
            Ventures.WholesaleLot lot = new Ventures.WholesaleLot();
            lot.item = item;
            // unitPrice is stored ×100 and is at least 1. Fair 2.0, factor 0.568 and rate 1.0 give
            // round(113.6) = 114.
            lot.unitPrice = (int)Math.max(1L, Math.round(fair * factor * rate * 100.0));
            // permille is price over fair value in thousandths; 114 / 200 × 1000 = 570. The sort
            // at the end of this method uses it.
            lot.permille = (int)Math.round(lot.unitPrice / (fair * 100.0) * 1000.0);
            int stackMax = new ItemStack(item).m_41741_();
            // The count comes from a money budget divided by the discounted unit value. A budget
            // of 200 at 1.136 each gives round(176.06) = 176, which tidy cuts to 128.
            double budget = 40.0 + rng.m_188500_() * (licensed ? 700 : 360);
            int amount = (int)Math.round(budget / Math.max(0.01, fair * factor));
            // Unstackable items use the small steps. The cap is 512 with a licence and 256
            // without.
            lot.count = tidy(amount, stackMax <= 1 ? TIDY_SMALL : TIDY, licensed ? 512 : 256);
            // lots is how many times this row can be bought, and each purchase delivers count
            // items.
            lot.lots = 1 + rng.m_188503_(3);
            book.wholesale.add(lot);
        }
        book.wholesale.sort((x, y) -> Integer.compare(x.permille, y.permille)); // cheapest relative to fair value first
    }

    /**
     * Returns the largest step not above amount or cap, given steps in ascending order as both
     * tables are. When amount is below every step, steps[0] is kept: amount 5 with TIDY gives 8,
     * and 300 with cap 256 gives 256.
     */
    private static int tidy(int amount, int[] steps, int cap) {
        int result = steps[0];
        for (int step : steps) if (step <= amount && step <= cap) result = step;
        return result;
    }

    /* ----------------------------------------------------------- wholesale */

    private static void buyWholesale(ServerPlayer player, PlayerProgress progress, int index, int itemId, int unitPrice, boolean restock) {
        List<Ventures.WholesaleLot> lots = progress.business.wholesale;
        // Index, item id and unit price must all match the current row. This way a reroll or
        // reorder between screen and click is refused instead of buying a different row.
        if (index < 0 || index >= lots.size() || Item.m_41393_(lots.get(index).item) != itemId || lots.get(index).unitPrice != unitPrice) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        Ventures.WholesaleLot lot = lots.get(index);
        if (lot.left() <= 0) {
            ProgressService.feedback(player, false, "sold_out");
            return;
        }
        // The full cost comes off progress.tc before any goods move. There is no partial purchase.
        int cost = lot.total();
        if (progress.tc < cost) {
            ProgressService.feedback(player, false, "store.too_poor_tc");
            return;
        }
        progress.tc -= cost;
        // sold counts purchases against the row's limit that left() checks.
        lot.sold++;
        int left = lot.count;
        int shelved = 0;
        long day = ProgressService.day(player.f_8924_);
        // With restock, goods go into every slot holding this product, up to each store's
        // capacity, in store and slot order, until none are left.
        if (restock) for (Store store : progress.stores) { // fill this product's slots everywhere it is sold
            for (int i = 0; i < store.slotCount && left > 0; i++) {
                Store.Slot slot = store.slots[i];
                if (slot.product != lot.item) continue;
                int space = Math.max(0, store.capacity() - slot.stock);
                int put = Math.min(space, left);
                if (put > 0) {
                    if (slot.soldOutDay == day) slot.irritatedDay = day; // refilled the same day it sold out
                    slot.soldOutDay = -1L;
                    slot.stock += put;
                    left -= put;
                    shelved += put;
                }
            }
        }
        if (left > 0) ProgressService.give(player, new ItemStack(lot.item), left); // shelves full or not asked: the rest goes to the player
        Component name = new ItemStack(lot.item).m_41786_();
        BusinessService.bill(player, progress, Store.BillKind.WHOLESALE, Component.m_237110_("bill.progressing.wholesale", lot.count, name), 0, -cost);
        // The feedback key depends on whether anything was shelved. count, name and shelved are
        // passed in both cases.
        ProgressService.feedback(player, true, shelved > 0 ? "wholesale.shelved" : "wholesale.bought", lot.count, name, shelved);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11724_, SoundSource.PLAYERS, 0.7F, 1.0F);
    }

    /* ------------------------------------------------------------- orders */

    private static Ventures.Contract contract(PlayerProgress progress, long day, long seed, RandomSource rng) {
        Ventures.Book book = progress.business;
        List<Item> pool = new ArrayList<>();
        for (Item item : Values.table().keySet()) {
            double base = Values.base(item);
            // Contracts only ask for stackable goods with base value 0.3 to 150, a narrower band
            // than wholesale's 400.
            if (StoreService.sellable(item) && base >= 0.3 && base <= 150 && new ItemStack(item).m_41741_() > 1) pool.add(item);
        }
        // An empty pool gives null, which roll skips.
        if (pool.isEmpty()) return null;
        Item item = pool.get(rng.m_188503_(pool.size()));
        double trend = Values.trend(item, day, seed);
        // Spend grows only with positive reputation: 60 + draw × (300 + 25 × rep). At reputation 8
        // with draw 0.5 that is 60 + 0.5 × 500 = 310.
        double spend = 60.0 + rng.m_188500_() * (300 + 25 * Math.max(0, book.reputation));
        // The amount is spend over the trended base value: 310 / (2.0 × 1.0) = 155. It is clamped
        // to 4..640, and anything above 16 is rounded down to a multiple of 8, here 152.
        int amount = (int)Math.round(spend / (Values.base(item) * trend));
        amount = Math.max(4, Math.min(640, amount));
        if (amount > 16) amount = (amount / 8) * 8; // tidy round numbers at size
        double fair = StoreService.fairTc(item, day, seed);
        // boost adds reputationBonus as a percentage, plus 0.1 with the export licence. A bonus of
        // 5 with export gives 1.15.
        double boost = 1.0 + Business.reputationBonus(book.reputation) / 100.0 + (Business.License.EXPORT.in(book.licenses) ? 0.1 : 0);
        Ventures.Contract contract = new Ventures.Contract();
        // Ids come from a per-book counter, so a request can name a contract by id even after the
        // offers around it are rerolled.
        contract.id = book.nextContractId++;
        contract.firm = FIRMS[rng.m_188503_(FIRMS.length)];
        contract.item = item;
        contract.amount = amount;
        // The reward is stored ×100 and clamped. Fair 2.0 for 152 items with draw 0.4 (×1.4) and
        // boost 1.15 gives 2.0 × 152 × 1.4 × 1.15 × 100 = 48944.
        contract.reward = clampTc(Math.round(fair * amount * (1.2 + 0.5 * rng.m_188500_()) * boost * 100.0));
        contract.bonusMc = rng.m_188501_() < 0.25F ? (int)Math.round(trend * Values.base(item) * amount * 0.1) : 0; // the occasional fat one
        // The penalty is 30% of the trended base value, with a floor of 10: 2.0 × 152 × 0.3 =
        // 91.2, rounded to 91.
        contract.penalty = (int)Math.max(10, Math.round(trend * Values.base(item) * amount * 0.3));
        contract.days = 2 + rng.m_188503_(4);
        return contract;
    }

    /**
     * Takes up to the missing count from inventory slots first, then from owned storage slots,
     * counting only stacks that plain() accepts for the contract item. A partial delivery is kept,
     * and completing the order pays out and removes the contract.
     */
    private static void deliver(ServerPlayer player, PlayerProgress progress, Ventures.Contract contract) {
        if (contract == null || !contract.accepted) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        // missing() is what is still owed. Both loops stop once moved reaches it, so no more is
        // ever taken.
        int need = contract.missing();
        int moved = 0;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_() && moved < need; i++) { // carried first, then the storage
            ItemStack stack = inv.m_8020_(i);
            if (StoreService.plain(stack, contract.item)) {
                int take = Math.min(need - moved, stack.m_41613_());
                // Stacks are shrunk in place. The inventory is marked changed once, after both
                // loops, and only if something moved.
                stack.m_41774_(take);
                moved += take;
            }
        }
        for (int i = 0; i < progress.storage.length && moved < need; i++) {
            ItemStack stack = progress.storage[i];
            // Only slots the player owns are drawn from, even if others hold matching items.
            if (progress.storageOwned[i] && StoreService.plain(stack, contract.item)) {
                int take = Math.min(need - moved, stack.m_41613_());
                stack.m_41774_(take);
                // An emptied storage slot is reset to the empty stack constant rather than left as
                // a zero-count stack.
                if (stack.m_41619_()) progress.storage[i] = ItemStack.f_41583_;
                moved += take;
            }
        }
        Component name = new ItemStack(contract.item).m_41786_();
        // Nothing matched, so nothing changes apart from the sync that action sends anyway.
        if (moved <= 0) {
            ProgressService.feedback(player, false, "contract.nothing", name);
            return;
        }
        inv.m_6596_();
        player.f_36096_.m_38946_();
        contract.delivered += moved;
        if (contract.missing() > 0) { // a partial drop counts toward the order
            ProgressService.feedback(player, true, "contract.delivered", moved, name, contract.missing());
            return;
        }
        Ventures.Book book = progress.business;
        book.contracts.remove(contract);
        // The reward is added in long arithmetic and clamped, so a large reward cannot wrap the
        // int.
        progress.tc = clampTc((long)progress.tc + contract.reward);
        progress.tcEarned += contract.reward;
        // bonusMc is paid separately as coins, with its own history entry.
        if (contract.bonusMc > 0) ProgressService.addCoins(player, progress, contract.bonusMc, Offers.HistoryKind.MARKET,
                Component.m_237110_("history.progressing.contract", contract.firm));
        // Reputation rises by one per completed contract, capped at 40. fail lowers it by two,
        // down to REPUTATION_MIN.
        book.reputation = Math.min(40, book.reputation + 1);
        book.contractsDone++;
        BusinessService.bill(player, progress, Store.BillKind.CONTRACT, Component.m_237110_("bill.progressing.contract.done", contract.firm, contract.amount, name),
                contract.bonusMc, contract.reward);
        ProgressService.feedback(player, true, "contract.done", contract.firm, Stores.tcText(contract.reward));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /**
     * Shared by the morning lapse and the player's drop. Both callers remove the contract first,
     * and this method counts the failure, costs two reputation and debits the penalty through
     * ProgressService.debit.
     */
    private static void fail(ServerPlayer player, PlayerProgress progress, Ventures.Contract contract, boolean dropped) {
        Ventures.Book book = progress.business;
        book.reputation = Math.max(Business.REPUTATION_MIN, book.reputation - 2);
        book.contractsFailed++;
        ProgressService.debit(player, progress, contract.penalty, Offers.HistoryKind.MARKET, Component.m_237110_("history.progressing.contract_penalty", contract.firm));
        Component name = new ItemStack(contract.item).m_41786_();
        BusinessService.bill(player, progress, Store.BillKind.CONTRACT, Component.m_237110_(dropped ? "bill.progressing.contract.dropped" : "bill.progressing.contract.failed",
                contract.firm, name), -contract.penalty, 0);
        // A drop answers the player's request through feedback. A lapse happens in the morning
        // pass, so it goes to chat with the penalty in red.
        if (dropped) {
            ProgressService.feedback(player, true, "contract.dropped", contract.firm, contract.penalty);
        } else {
            player.m_213846_(Component.m_237110_("message.progressing.contract.failed", Component.m_237113_(contract.firm).m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(contract.penalty + " MC").m_130940_(ChatFormatting.RED)).m_130940_(ChatFormatting.GOLD));
        }
    }

    /* ----------------------------------------------------------- research */

    private static void research(ServerPlayer player, PlayerProgress progress, Business.Study study, int price, long day) {
        long seed = player.f_8924_.m_129783_().m_7328_();
        // The price is recomputed from today's seed-based research rate. A client price that no
        // longer matches is refused as stale.
        int real = study.price(MarketTrends.researchRate(day, seed));
        if (price != real) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        if (progress.tc < real) {
            ProgressService.feedback(player, false, "store.too_poor_tc");
            return;
        }
        progress.tc -= real;
        // The true demand values come from MarketTrends by seed, while the noise and rumor rolls
        // use the player's own random source.
        addReport(progress.business, forecast(study, study.noise, day, seed, player.m_217043_()), day);
        // Both the bill and the feedback key are built from study.key().
        BusinessService.bill(player, progress, Store.BillKind.RESEARCH, Component.m_237115_("bill.progressing.research." + study.key()), 0, -real);
        ProgressService.feedback(player, true, "research." + study.key());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /** A research report: noisy per-category demand guesses for the coming days, plus an optional rumor about an event starting in that span, sometimes false. */
    static Ventures.Report forecast(Business.Study study, double noise, long day, long seed, RandomSource rng) {
        Ventures.Report report = new Ventures.Report();
        report.study = study;
        report.day = day;
        // The grid is indexed [category ordinal][day offset], one column for each of the
        // study.days days after today.
        report.forecast = new int[Category.COUNT][study.days];
        for (Category category : Category.VALUES) {
            for (int d = 0; d < study.days; d++) {
                // The day offset starts at one, so d = 0 is tomorrow.
                int truth = MarketTrends.demandPermille(category, day + 1 + d, seed);
                // Noise is multiplicative and scaled by the noise argument, then clamped to
                // 350..2200. Truth 1000 with a draw of 0.5 and noise 0.2 gives 1100.
                double guess = truth * (1.0 + rng.m_188583_() * noise);
                report.forecast[category.ordinal()][d] = (int)Math.round(Mth.m_14008_(guess, 350.0, 2200.0));
            }
        }
        if (study.rumors) {
            MarketTrends.Event coming = null;
            // Looks for the first event that starts inside the span, and stops once one is found.
            for (int d = 1; d <= study.days && coming == null; d++) {
                MarketTrends.Event event = MarketTrends.event(day + d, seed);
                // Only a genuinely fresh start — a rumor about the second day of an event already in motion is stale news.
                if (event != null && event.start() == day + d) coming = event;
            }
            // The chance of a false rumor is 0.15 when a real event is coming and 0.12 otherwise.
            boolean lies = rng.m_188501_() < (coming != null ? 0.15F : 0.12F);
            // A truthful rumor copies the event's category, direction and start day.
            if (coming != null && !lies) {
                report.rumorCategory = coming.category().ordinal();
                report.rumorUp = coming.rising();
                report.rumorDay = coming.start();
            } else if (lies) {
                // A lie invents a category, a direction (up on a draw below 0.7) and a day inside
                // the span. With no event and no lie, the rumor fields are not set here.
                report.rumorCategory = rng.m_188503_(Category.COUNT);
                report.rumorUp = rng.m_188501_() < 0.7F;
                report.rumorDay = day + 1 + rng.m_188503_(study.days);
            }
        }
        return report;
    }

    /**
     * Expired reports go first and the new one is inserted at the front. Because the order is
     * newest first, trimming from the end always removes the oldest.
     */
    static void addReport(Ventures.Book book, Ventures.Report report, long day) {
        // Drop expired reports and keep at most four.
        book.reports.removeIf(old -> !old.current(day));
        book.reports.add(0, report); // newest first
        while (book.reports.size() > Business.MAX_REPORTS) book.reports.remove(book.reports.size() - 1);
    }

    /* ------------------------------------------------------------ auction */

    /**
     * World-level tick: advance the auction clock, stock the open house and the members' lots, run each live lot's NPC bids and settle ended lots.
     */
    static void worldTick(MinecraftServer server, World world) {
        // gt is the game time of the server's m_129783_ level. The auction clock follows it, not
        // wall time.
        long gt = server.m_129783_().m_46467_();
        // On the first tick after load, auctionLast is unset (Long.MIN_VALUE), so it is seeded and
        // no time is added.
        if (world.auctionLast == Long.MIN_VALUE) world.auctionLast = gt;
        // Each step is clamped to 0..MAX_STEP, so a forward jump of 24000 adds only 1200 and a
        // backward jump adds nothing.
        world.auctionClock += Math.max(0L, Math.min(MAX_STEP, gt - world.auctionLast));
        world.auctionLast = gt;
        long clock = world.auctionClock;
        RandomSource rng = server.m_129783_().m_213780_();
        boolean changed = false;
        // Two houses, stocked separately: the public one and the members' vault.
        int openLots = 0, vaultLots = 0;
        for (World.Lot lot : world.auctions) {
            if (lot.members) vaultLots++; else openLots++;
        }
        // Target sizes: four lots in the open house and three in the members' vault.
        int openWanted = 4, vaultWanted = 3;
        boolean fresh = world.auctions.isEmpty();
        // A lot is added only when a house is short and the restock time has come, or at once when
        // no lots exist at all.
        if ((openLots < openWanted || vaultLots < vaultWanted) && (clock >= world.nextLotAt || fresh)) {
            int want = fresh ? 7 : 1; // an empty house is stocked all at once, then trickles
            for (int i = 0; i < want; i++) {
                boolean vaultLot = openLots >= openWanted; // the open house fills first
                if (vaultLot && vaultLots >= vaultWanted) break;
                Ventures.AuctionLot lot = lot(world, rng, clock);
                // A failed roll still uses up one of the want attempts, so a fresh house can start
                // with fewer than seven lots.
                if (lot == null) continue;
                World.Lot entry = new World.Lot(lot);
                entry.members = vaultLot;
                world.auctions.add(entry);
                if (vaultLot) vaultLots++; else openLots++;
                changed = true;
            }
            // The next restock time is set even when no lot was added: 300 clock units plus a
            // random extra.
            world.nextLotAt = clock + 300 + rng.m_188503_(900);
        }
        Iterator<World.Lot> it = world.auctions.iterator();
        while (it.hasNext()) {
            World.Lot entry = it.next();
            Ventures.AuctionLot lot = entry.lot;
            // Catches up on every NPC bid due by now, but never at or after end. A long clock step
            // can therefore play several bids in one tick.
            while (lot.nextNpc <= Math.min(clock, lot.end - 1)) {
                changed |= npcBid(server, entry, rng);
                long gap = Math.max(1, lot.end - lot.nextNpc); // bids bunch toward the end
                // The mean wait is a fifth of the remaining time, clamped to 60..900. 3000 left
                // gives 600, and 200 left gives 60.
                double mean = Mth.m_14008_(gap / 5.0, 60, 900);
                // The -log(1 - u) form gives a random wait with that mean, plus a floor of 20 that
                // keeps nextNpc moving forward so the loop ends.
                lot.nextNpc += 20 + (long)(-Math.log(1.0 - rng.m_188500_()) * mean);
            }
            // An ended lot leaves the list before settle runs, so settle works on an entry that is
            // no longer listed.
            if (clock >= lot.end) {
                it.remove();
                settle(server, world, entry);
                changed = true;
            }
        }
        if (changed) {
            // The data is marked dirty and broadcast at most once per tick, and only when a lot
            // was added, bid on or settled.
            EconomyData.get(server).m_77762_();
            WorldService.broadcast(server, Packets.Sync.PROFILE | Packets.Sync.BUSINESS, null);
        }
    }

    /** One rival NPC bid; {@code false} when no bid was placed. */
    private static boolean npcBid(MinecraftServer server, World.Lot entry, RandomSource rng) {
        Ventures.AuctionLot lot = entry.lot;
        // next is the lowest acceptable new bid. Once it passes ceiling, NPCs stop bidding on this
        // lot.
        int next = lot.minBid();
        if (next > lot.ceiling) return false; // out of range - riding out the clock
        if (entry.leader == null && lot.anyBid && rng.m_188501_() < 0.45F) return false; // the hall ignored it this round
        // A little over the minimum, capped at the ceiling.
        int bump = (int)Math.min(lot.ceiling, Math.ceil(next * (1.0 + rng.m_188500_() * 0.12)));
        // Keeps the bump at or above next even after the ceiling cap. next 100 with a draw of 0.5
        // gives ceil(106) = 106.
        bump = Math.max(next, bump);
        if (entry.leader != null) refund(server, entry, true); // refund and notify the outbid player
        String name = TradeService.NAMES[rng.m_188503_(TradeService.NAMES.length)];
        for (int i = 0; i < 4 && name.equals(lot.leader); i++) name = TradeService.NAMES[rng.m_188503_(TradeService.NAMES.length)]; // a different hand, when we can manage it
        lot.leader = name;
        lot.bid = bump;
        lot.anyBid = true;
        lot.bids++;
        // NPC bids are recorded with false here, while bid() passes true for players.
        lot.addBid(name, bump, false);
        return true;
    }

    /** Hand the leading player's bid back (online or off), optionally tell them they were outbid, and clear the leader. */
    private static void refund(MinecraftServer server, World.Lot entry, boolean beaten) {
        Ventures.AuctionLot lot = entry.lot;
        UUID old = entry.leader;
        if (old == null) return;
        // The whole current bid goes back to the old leader. Nothing is credited when the bid is
        // zero, but the leader is still cleared.
        if (lot.bid > 0) WorldService.credit(server, old, lot.bid, Offers.HistoryKind.MARKET,
                Component.m_237110_("history.progressing.auction.back", lot.shown.m_41786_()));
        if (beaten) WorldService.tell(server, old, Component.m_237110_("message.progressing.auction.outbid",
                lot.shown.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE)).m_130940_(ChatFormatting.GOLD));
        // bid() and npcBid both set a new leader right after this returns.
        entry.leader = null;
    }

    /**
     * The lot must exist and still be running, and a vault lot needs the AUCTION licence. A player
     * already leading who raises their own bid pays only the difference.
     */
    private static void bid(ServerPlayer player, PlayerProgress progress, int id, int amount) {
        World world = WorldService.world(player.f_8924_);
        World.Lot entry = world.lot(id);
        long clock = world.auctionClock;
        if (entry == null || clock >= entry.lot.end || entry.members && !Business.License.AUCTION.in(progress.business.licenses)) {
            ProgressService.feedback(player, false, "auction.over");
            return;
        }
        Ventures.AuctionLot lot = entry.lot;
        boolean topping = player.m_20148_().equals(entry.leader);
        // The current leader may raise by any amount above the bid, even below minBid. Everyone
        // else must meet minBid.
        if (amount < lot.minBid() && !(topping && amount > lot.bid)) {
            ProgressService.feedback(player, false, "auction.low", lot.minBid());
            return;
        }
        // Leading at 200 and bidding 260 charges 60. A newcomer bidding 260 pays all 260, and the
        // old leader gets 200 back.
        int charge = topping ? amount - lot.bid : amount;
        // Nothing is charged or changed when the charge would be zero or less.
        if (charge <= 0) return;
        if (progress.coins < charge) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        if (!topping && entry.leader != null) refund(player.f_8924_, entry, true); // hand the previous leader's money back
        ProgressService.addCoins(player, progress, -charge, Offers.HistoryKind.MARKET, Component.m_237110_("history.progressing.auction.bid", lot.shown.m_41786_()));
        entry.leader = player.m_20148_();
        // joined gets each bidding player, so settle can tell the ones who did not win.
        entry.joined.add(player.m_20148_());
        lot.bid = amount;
        lot.anyBid = true;
        lot.bids++;
        lot.leader = player.m_36316_().getName();
        lot.addBid(lot.leader, amount, true);
        if (lot.end - clock < Business.SOFT_CLOSE) lot.end = clock + Business.SOFT_CLOSE; // late bids extend the lot
        lot.nextNpc = Math.min(lot.nextNpc, clock + 60 + player.m_217043_().m_188503_(240)); // the hall wakes up too
        ProgressService.feedback(player, true, "auction.bid", amount, lot.shown.m_41786_());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), (SoundEvent)SoundEvents.f_12215_.m_203334_(), SoundSource.PLAYERS, 0.8F, 1.2F);
        // The lots are shared world data, so the change is saved and broadcast to players other
        // than the bidder straight away.
        EconomyData.get(player.f_8924_).m_77762_();
        WorldService.broadcast(player.f_8924_, Packets.Sync.BUSINESS, player);
    }

    /** Settle an ended lot: deliver the prize to the leading player (online or off), record the result and notify the other bidders. */
    private static void settle(MinecraftServer server, World world, World.Lot entry) {
        long day = ProgressService.day(server);
        Ventures.AuctionLot lot = entry.lot;
        UUID winnerId = entry.leader;
        // winner is null when there is no player leader or no known record for them. Such a lot
        // takes the unsold branch.
        PlayerProgress winner = winnerId == null ? null : EconomyData.get(server).known(winnerId);
        if (winner != null) {
            // The fee is a licence-dependent percentage of the final bid. It is charged on top,
            // because the bid itself was taken when it was placed; bid 500 at 5% gives a fee of
            // 25.
            int fee = (int)Math.round(lot.bid * Business.auctionFee(winner.business.licenses) / 100.0);
            // The hidden prize is given, not the shown item, which matters for sealed crates.
            WorldService.give(server, winnerId, lot.prize, lot.prize.m_41613_());
            if (fee > 0) WorldService.credit(server, winnerId, -fee, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.auction.fee", lot.prize.m_41786_()));
            // The bill shows bid plus fee as spent, since both have left the winner's coins by
            // now.
            winner.addBill(new Store.Bill(Store.BillKind.AUCTION, day, Component.m_237110_("bill.progressing.auction",
                    lot.prize.m_41613_(), lot.prize.m_41786_()), -(lot.bid + fee), 0));
            // The result keeps a copy of the real prize and the winner's id.
            world.addResult(new World.Result(new Ventures.AuctionResult(lot.prize.m_41777_(), lot.bid, lot.leader, true, day), winnerId));
            WorldService.tell(server, winnerId, Component.m_237110_("message.progressing.auction.won",
                    lot.shown.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(lot.bid + " MC").m_130940_(ChatFormatting.GOLD),
                    Component.m_237113_(fee + " MC").m_130940_(ChatFormatting.GRAY)).m_130940_(ChatFormatting.GREEN));
            // For sealed crates, only the winner learns the contents and their value.
            if (lot.mystery) WorldService.tell(server, winnerId, Component.m_237110_("message.progressing.auction.reveal",
                    Component.m_237113_(lot.prize.m_41613_() + "x ").m_7220_(lot.prize.m_41786_()).m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_(Math.round(Values.value(lot.prize)) + " MC").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
            ServerPlayer online = server.m_6846_().m_11259_(winnerId);
            if (online != null) online.m_9236_().m_6263_(null, online.m_20185_(), online.m_20186_(), online.m_20189_(),
                    SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5F, 1.6F);
        } else {
            // A lot won by an NPC or left unsold records the shown item. With no bids at all, the
            // price is 0 and the leader name is empty.
            world.addResult(new World.Result(new Ventures.AuctionResult(lot.shown.m_41777_(), lot.anyBid ? lot.bid : 0,
                    lot.anyBid ? lot.leader : "", false, day), null));
        }
        // Every player who bid but didn't win is told the final leader and price, including when
        // an NPC won.
        for (UUID loser : entry.joined) {
            if (loser.equals(winnerId)) continue;
            WorldService.tell(server, loser, Component.m_237110_("message.progressing.auction.lost",
                    lot.shown.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(lot.leader).m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(lot.bid + " MC").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
        }
    }

    /** One auction lot rolled from the treasure tables; some are sealed crates with a hidden prize. */
    private static Ventures.AuctionLot lot(World world, RandomSource rng, long clock) {
        // Up to 20 attempts. Empty or worthless treasure is rerolled, and null is returned if
        // every attempt fails.
        for (int tries = 0; tries < 20; tries++) {
            // A new mystery flag is drawn with each attempt, true on a draw below 0.15.
            boolean mystery = rng.m_188501_() < 0.15F;
            ItemStack prize = treasure(rng, false);
            double worth = Values.value(prize);
            if (prize.m_41619_() || worth <= 0) continue;
            Ventures.AuctionLot lot = new Ventures.AuctionLot();
            lot.id = world.nextLotId++;
            lot.prize = prize;
            lot.mystery = mystery;
            if (mystery) { // sealed crate: prize hidden, estimate with some error
                lot.shown = new ItemStack(Items.f_42009_);
                lot.shown.m_41714_(Component.m_237115_("item.progressing.sealed_crate").m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.LIGHT_PURPLE)));
                ListTag lore = new ListTag();
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237115_("item.progressing.sealed_crate.lore")
                        .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
                lot.shown.m_41698_("display").m_128365_("Lore", lore);
                // The estimate is the true worth times exp(draw × 0.6), with a floor of 20, so a
                // crate's guide can be far off. Worth 400 with a draw of 0.5 gives 400 × e^0.3,
                // about 540.
                lot.estimate = (int)Math.max(20, Math.round(worth * Math.exp(rng.m_188583_() * 0.6)));
            } else {
                lot.shown = prize.m_41777_();
                lot.estimate = (int)Math.max(1, Math.round(worth));
            }
            // Crates are priced from the estimate rather than the hidden worth, so start and
            // ceiling follow what bidders are shown.
            double center = mystery ? lot.estimate : worth;
            lot.start = (int)Math.max(5, Math.round(center * (0.06 + 0.12 * rng.m_188500_()))); // opening bids are low
            // ceiling is the most NPCs will bid: center × exp(-0.05 + draw × 0.33), with that
            // factor clamped to 0.35..1.9, and never below start. Center 1000 with draw 0 gives
            // about 951.
            lot.ceiling = (int)Math.max(lot.start, Math.round(center * Mth.m_14008_(Math.exp(-0.05 + rng.m_188583_() * 0.33), 0.35, 1.9)));
            lot.bidders = 1 + rng.m_188503_(5);
            lot.begin = clock;
            // A lot runs 2400 clock units plus a random extra. Player bids near the end can push
            // end out further.
            lot.end = clock + 2400 + rng.m_188503_(4800);
            lot.nextNpc = clock + 200 + rng.m_188503_(1000); // let visitors see the board before the hall wakes up
            return lot;
        }
        return null;
    }

    /* ------------------------------------------------ generated treasure */

    private static Item item(String path) {
        // Returns null for an unknown path, for air, or for an item that Values.tradable rejects.
        // Callers turn null into an empty stack.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(path));
        return item == null || item == Items.f_41852_ || !Values.tradable(item) ? null : item;
    }

    /**
     * Can return null, which premiumBook and gear both check.
     */
    private static Enchantment enchantment(String path) {
        return ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation(path));
    }

    /** A treasure pile: a premium book, enchanted gear, rare loot, or (for contraband stalls) crime goods. */
    static ItemStack treasure(RandomSource rng, boolean contraband) {
        // Contraband stalls take contraband on a roll below 0.3. The same roll then falls through,
        // so for them books cover only 0.3 to 0.38 and gear 0.38 to 0.6.
        float roll = rng.m_188501_();
        if (contraband && roll < 0.3F) return pile(CONTRABAND, rng);
        if (roll < 0.38F) return premiumBook(rng, rng.m_188501_() < 0.25F ? 2 : 1);
        if (roll < 0.6F) return gear(rng, GEAR, 0.3F);
        return pile(RARES, rng);
    }

    /** A big-ticket night prize: a multi-enchantment book, enchanted netherite gear, or a jackpot pile. */
    static ItemStack jackpot(RandomSource rng) {
        // Gear from the netherite pool always tries to add mending. Piles here are uncapped, so a
        // count can exceed the item's stack limit.
        float roll = rng.m_188501_();
        if (roll < 0.3F) return premiumBook(rng, 2 + rng.m_188503_(2)); // two or three premium enchantments on one book
        if (roll < 0.5F) return gear(rng, NETHERITE_GEAR, 1.0F);
        return pile(JACKPOTS, rng, false);
    }

    /**
     * Collects up to wanted distinct, mutually compatible enchantments from PREMIUM in at most 16
     * tries, each at the level m_6586_ gives. It returns the empty stack if none could be added.
     */
    private static ItemStack premiumBook(RandomSource rng, int wanted) {
        ItemStack book = new ItemStack(Items.f_42690_);
        // LinkedHashMap keeps the picks in the order they were added to the book.
        Map<Enchantment, Integer> picked = new LinkedHashMap<>();
        for (int tries = 0; picked.size() < wanted && tries < 16; tries++) {
            Enchantment enchantment = enchantment(PREMIUM[rng.m_188503_(PREMIUM.length)]);
            if (enchantment == null || picked.containsKey(enchantment)) continue;
            boolean compatible = true;
            // A candidate is kept only if m_44695_ accepts it against every pick so far.
            for (Enchantment present : picked.keySet()) compatible &= enchantment.m_44695_(present);
            if (compatible) picked.put(enchantment, enchantment.m_6586_());
        }
        if (picked.isEmpty()) return ItemStack.f_41583_;
        for (Map.Entry<Enchantment, Integer> pick : picked.entrySet()) {
            EnchantedBookItem.m_41153_(book, new EnchantmentInstance(pick.getKey(), pick.getValue()));
        }
        return book;
    }

    /**
     * Picks a base item from the pool and enchants it through EnchantmentHelper with 30 and a flag
     * that is true on a draw below 0.35. Then, with chance mendingChance, it may add mending.
     */
    private static ItemStack gear(RandomSource rng, String[] pool, float mendingChance) {
        Item base = item(pool[rng.m_188503_(pool.length)]);
        if (base == null) return ItemStack.f_41583_;
        ItemStack stack = EnchantmentHelper.m_220292_(rng, new ItemStack(base), 30, rng.m_188501_() < 0.35F);
        if (rng.m_188501_() < mendingChance) {
            Enchantment mending = enchantment("mending");
            Map<Enchantment, Integer> book = EnchantmentHelper.m_44831_(stack);
            // Mending is added only if m_6081_ accepts it for the stack, it is not already
            // present, and it is compatible with every enchantment present. The map is then
            // written back onto the stack.
            if (mending != null && mending.m_6081_(stack) && !book.containsKey(mending)) {
                boolean compatible = true;
                for (Enchantment present : book.keySet()) compatible &= mending.m_44695_(present);
                if (compatible) {
                    book.put(mending, 1);
                    EnchantmentHelper.m_44865_(book, stack);
                }
            }
        }
        return stack;
    }

    /**
     * The two-argument form caps the pile at one stack.
     */
    private static ItemStack pile(Rare[] table, RandomSource rng) { return pile(table, rng, true); }

    private static ItemStack pile(Rare[] table, RandomSource rng, boolean capStack) {
        Rare prize = table[rng.m_188503_(table.length)];
        Item prizeItem = item(prize.id());
        if (prizeItem == null) return ItemStack.f_41583_;
        // The count is min plus a draw bounded by max - min + 1, so a 4..8 row starts at 4.
        int count = prize.min() + rng.m_188503_(prize.max() - prize.min() + 1);
        // Capped piles fit in one stack; uncapped ones may exceed it.
        return new ItemStack(prizeItem, capStack ? Math.min(count, new ItemStack(prizeItem).m_41741_()) : count);
    }

    /** Tonight's night-market stall: a skill-point offer, then minerals, jackpots and treasure. */
    static void rollBlack(World world, long day, long seed, RandomSource rng) {
        // The stall is world-wide and rebuilt from scratch. The skill-point offer is added first,
        // so it is always index 0.
        List<Ventures.BlackOffer> stall = world.black;
        stall.clear();
        double discount = MarketTrends.blackRate(day, seed);
        Ventures.BlackOffer sp = new Ventures.BlackOffer(); // skill points, priced by today's rate
        sp.sp = true;
        sp.stack = new ItemStack(Items.f_42612_);
        sp.stock = Business.SP_PACKS; // three a night, shared between players
        sp.price = Business.spPrice(MarketTrends.spRate(day, seed));
        sp.value = 1250;
        sp.risk = Business.SP_RISK;
        stall.add(sp);
        int minerals = rng.m_188501_() < 0.5F ? 2 : 1; // the first one or two goods are minerals
        List<Ventures.BlackOffer> rolled = new ArrayList<>();
        // At most 80 attempts. Rejected goods do not count, so the stall can end up with fewer
        // than BLACK_OFFERS goods.
        for (int tries = 0; rolled.size() < Business.BLACK_OFFERS && tries < 80; tries++) {
            int type = rolled.size() < minerals ? 2 : rng.m_188501_() < Business.BLACK_RARE_CHANCE ? 1 : 0; // a quarter of the rest are jackpots
            ItemStack booty = type == 2 ? pile(MINERALS, rng, false) : type == 1 ? jackpot(rng) : treasure(rng, true);
            if (booty.m_41619_()) continue;
            boolean sameKind = false;
            // The same item twice is rejected, except the book item that premiumBook produces,
            // which may repeat.
            for (Ventures.BlackOffer other : rolled) sameKind |= other.stack.m_41720_() == booty.m_41720_() && booty.m_41720_() != Items.f_42690_;
            if (sameKind) continue;
            // The offer is listed by unit, and stock holds the pile's count.
            ItemStack unit = booty.m_255036_(1);
            double value = Values.value(unit);
            if (value <= 0 || value * booty.m_41613_() < 20) continue; // dust and small-money piles never make it on the barrow
            Ventures.BlackOffer offer = new Ventures.BlackOffer();
            offer.stack = unit;
            offer.stock = booty.m_41613_();
            offer.value = (int)Math.max(1, Math.round(value));
            offer.rare = type == 1;
            double buy;
            if (type == 1) { // jackpots: not subject to tonight's rate, high raid risk
                buy = value * (0.5 + 0.2 * rng.m_188500_());
                offer.risk = (int)Math.round(16 + rng.m_188500_() * 10);
            } else if (type == 2) { // minerals: low risk, rising with the discount
                double factor = 0.45 + 0.35 * rng.m_188500_();
                buy = value * factor * discount;
                // Risk rises as the factor falls. Factor 0.45 adds 10.5 to the base of 4, and
                // factor 0.8 adds nothing, before the random extra.
                offer.risk = (int)Math.round(4 + (0.8 - factor) * 30 + rng.m_188500_() * 5);
            } else { // regular goods: risk rises faster with the discount
                double factor = 0.42 + 0.38 * rng.m_188500_();
                buy = value * factor * discount;
                // Regular goods carry a steeper slope: factor 0.42 adds 15.2 to the base of 6.
                offer.risk = (int)Math.round(6 + (0.8 - factor) * 40 + rng.m_188500_() * 6);
            }
            offer.tc = rng.m_188501_() < 0.4F; // most goods sell for coin; some want clean money
            // tc offers turn the coin price into a tc price via Stores.fairTc, stored ×100. Coin
            // offers use the rounded price, at least 1.
            offer.price = offer.tc ? (int)Math.max(1, Math.round(Stores.fairTc(buy) * 100.0)) : (int)Math.max(1, Math.round(buy));
            rolled.add(offer);
        }
        // List.sort is stable, so the goods behind the jackpots keep their rolled order.
        rolled.sort((x, y) -> Boolean.compare(y.rare, x.rare)); // jackpots first
        stall.addAll(rolled);
    }

    private static void buyBlack(ServerPlayer player, PlayerProgress progress, int id, int itemId, int price, int requested, long day) {
        Ventures.Book book = progress.business;
        // Buying works only when Business.night accepts the level's m_46468_ value.
        if (!Business.night(player.f_8924_.m_129783_().m_46468_())) {
            ProgressService.feedback(player, false, "night.closed");
            return;
        }
        List<Ventures.BlackOffer> stall = WorldService.world(player.f_8924_).black;
        if (id < 0 || id >= stall.size()) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        Ventures.BlackOffer offer = stall.get(id);
        // The item id and unit price must match what the client saw, because the stall is rerolled
        // for everyone.
        if (Item.m_41393_(offer.stack.m_41720_()) != itemId || offer.price != price) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        if (offer.left() <= 0) {
            ProgressService.feedback(player, false, "sold_out");
            return;
        }
        // The requested count is clamped to 1..left(). Asking for 0 buys 1, and asking for 50 with
        // 12 left buys 12.
        int amount = Math.max(1, Math.min(requested, offer.left()));
        // Price is per unit; the total is capped.
        int total = (int)Math.min(1073741823L, (long)offer.price * amount);
        // tc offers check progress.tc, and others check coins.
        if (offer.tc ? progress.tc < total : progress.coins < total) {
            ProgressService.feedback(player, false, offer.tc ? "store.too_poor_tc" : "too_poor");
            return;
        }
        // grossMc expresses a tc total in coins through Stores.exchange. Risk, fine and suspicion
        // all use it, and coin totals are used as they are.
        int grossMc = offer.tc ? Stores.exchange(total, 1.1, 0) : total;
        // The raid chance combines the offer's risk, the amount and grossMc with current suspicion
        // and staff guard points. The SMUGGLER perk then adjusts it.
        int chance = Business.raidChance(Business.blackRisk(offer.risk, amount, grossMc), book.suspicion, Business.guardPoints(book.staff));
        chance = Business.smuggled(chance, progress.perk(Perks.Line.SMUGGLER));
        // Stock is used up before the raid roll, so a raided purchase still empties that much of
        // the shared stall.
        offer.sold += amount;
        EconomyData.get(player.f_8924_).m_77762_(); // the stall's stock is shared by all players
        WorldService.broadcast(player.f_8924_, Packets.Sync.BUSINESS, player);
        Component label = offer.sp ? Component.m_237113_(amount * 8 + " SP")
                : Component.m_237113_(amount * offer.stack.m_41613_() + "x ").m_7220_(offer.stack.m_41786_());
        // Payment is taken before the roll, and a raid does not give it back.
        if (offer.tc) progress.tc -= total;
        else ProgressService.addCoins(player, progress, -total, Offers.HistoryKind.MARKET, Component.m_237110_("history.progressing.night", label));
        int billMc = offer.tc ? 0 : total;
        int billTc = offer.tc ? total : 0;
        // chance works as a percentage: a raid happens when m_188503_(100) comes out below it.
        if (player.m_217043_().m_188503_(100) < chance) { // busted: the goods are lost, a fine is due, suspicion climbs
            // The fine is half of grossMc, on top of the lost payment. 400 gross gives a fine of
            // 200.
            int fine = (int)Math.round(grossMc * 0.5);
            ProgressService.debit(player, progress, fine, Offers.HistoryKind.MARKET, Component.m_237115_("history.progressing.raid"));
            // A raid adds a flat 25 suspicion, capped at 100. A buy that gets through adds
            // blackSuspicion instead.
            book.suspicion = Math.min(100.0, book.suspicion + 25);
            book.raids++;
            BusinessService.bill(player, progress, Store.BillKind.NIGHT, Component.m_237110_("bill.progressing.raid", label), -(billMc + fine), -billTc);
            player.m_213846_(Component.m_237110_("message.progressing.raid", label.m_6881_().m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(fine + " MC").m_130940_(ChatFormatting.RED)).m_130940_(ChatFormatting.DARK_RED));
            ProgressService.feedback(player, false, "night.raid", fine);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.0F, 0.7F);
            return;
        }
        book.suspicion = Math.min(100.0, book.suspicion + Business.blackSuspicion(grossMc, amount));
        // Skill points come as amount × SP_PACK. Goods come as amount times the unit stack's
        // count.
        if (offer.sp) progress.sp += amount * Business.SP_PACK;
        else ProgressService.give(player, offer.stack, amount * offer.stack.m_41613_());
        BusinessService.bill(player, progress, Store.BillKind.NIGHT, Component.m_237110_("bill.progressing.night", label), -billMc, -billTc);
        ProgressService.feedback(player, true, "night.bought", label);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), offer.sp ? SoundEvents.f_12275_ : SoundEvents.f_11888_,
                SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    /** Exchange coin for clean money at the night rate; capped per calendar day by a running counter. */
    private static void exchange(ServerPlayer player, PlayerProgress progress, int mc, int rateCent, long day) {
        Ventures.Book book = progress.business;
        if (!Business.night(player.f_8924_.m_129783_().m_46468_())) {
            ProgressService.feedback(player, false, "night.closed");
            return;
        }
        double rate = MarketTrends.blackExchange(day, player.f_8924_.m_129783_().m_7328_());
        // Compared in permille so client and server agree exactly.
        if ((int)Math.round(rate * 1000.0) != rateCent) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        // The daily counter resets on the first exchange of a new day, not in morning.
        if (book.exchangedDay != day) {
            book.exchangedDay = day;
            book.exchanged = 0;
        }
        final int DAILY = 2500; // MC per day
        int room = DAILY - book.exchanged;
        // After 2000 exchanged, room is 500, so a request for 600 is refused and the message shows
        // 500.
        if (mc < Business.BLACK_EXCHANGE_MIN || mc > room) {
            ProgressService.feedback(player, false, "night.exchange_limit", Business.BLACK_EXCHANGE_MIN, Math.max(0, room));
            return;
        }
        if (progress.coins < mc) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        // Business.blackExchange converts the coin amount at the rate into the gain, which is
        // added to tc with clamping.
        int gained = Business.blackExchange(mc, rate);
        ProgressService.addCoins(player, progress, -mc, Offers.HistoryKind.MARKET, Component.m_237115_("history.progressing.night_exchange"));
        progress.tc = clampTc((long)progress.tc + gained);
        // The counter tracks coins in. Suspicion then rises by mc / 250, so a full 2500 in one day
        // adds 10.
        book.exchanged += mc;
        book.suspicion = Math.min(100.0, book.suspicion + mc / 250.0); // the exchange raises suspicion
        BusinessService.bill(player, progress, Store.BillKind.NIGHT, Component.m_237115_("bill.progressing.night_exchange"), -mc, gained);
        ProgressService.feedback(player, true, "night.exchanged", mc, Stores.tcText(gained));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.6F, 0.6F);
    }

    /** Marks the shared economy data for saving. */
    static void dirty(ServerPlayer player) {
        EconomyData.get(player.f_8924_).m_77762_();
    }
}
