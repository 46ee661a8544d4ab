/*
 * Runs a simulated classifieds market with three parts: a world roster of generated listings and
 * shops refreshed on the market clock, player-owned stalls that get simulated visitors, and
 * haggling chats with traders. worldTick refreshes the shared roster. tick runs per player to hand
 * over parcels, fire visits and advance chats. action dispatches client requests by the numeric
 * codes below. Trades between players go through find, then buyPeer or fillPeer on the buyer's
 * side and soldToPeer or boughtFromPeer on the owner's side. The static others list caches the
 * world roster and must be refreshed by look before chat context or entry lookup reads it; most
 * mutations end by marking the economy data changed and syncing or broadcasting the bay.
 */
package com.dralenor.server;

import com.dralenor.data.Bay;
import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Trades;
import com.dralenor.data.World;
import com.dralenor.economy.Market;
import com.dralenor.economy.StockGenerator;
import com.dralenor.economy.Talk;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.task.Skill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The bay market: world listings and shops, players' own stalls, and haggling chats on both.
 */
public final class BayService {
    /**
     * Action codes the client sends to action. Peer chats reuse CHAT, CHAT_DELETE and READ with an
     * id offset of 1000000 instead of having codes of their own.
     */
    public static final int ACCOUNT_CREATE = 0;
    public static final int ACCOUNT_AVATAR = 1;
    public static final int BUY = 2;
    public static final int SELL_TO = 3;
    public static final int CHAT_OPEN = 4;
    public static final int CHAT = 5;
    public static final int CHAT_DELETE = 6;
    public static final int DRAFT_PUT = 7;
    public static final int DRAFT_TAKE = 8;
    public static final int CREATE = 9;
    public static final int WITHDRAW = 10;
    public static final int SHOP_TAKE = 11;
    public static final int SHOP_PRICE = 12;
    public static final int READ = 13;
    /**
     * Sub-actions carried in talk's action parameter. They reuse the values 0-3 but are only read
     * inside talk, so they never clash with the account codes above.
     */
    public static final int TALK_ACCEPT = 0;
    public static final int TALK_DECLINE = 1;
    public static final int TALK_COUNTER = 2;
    public static final int TALK_ANSWER = 3;

    private BayService() {}

    /**
     * Actions and syncs are gated on this, so requests that arrive while the progress menu is
     * closed are dropped by action.
     */
    private static boolean uiOpen(ServerPlayer player) {
        return player.f_36096_ instanceof ProgressMenu;
    }

    /**
     * Marks the economy data as changed and, only while the menu is open, pushes a sync. The BAY
     * flag is always ORed in, so callers passing 0 still refresh the bay view.
     */
    private static void changed(ServerPlayer player, PlayerProgress progress, int flags) {
        EconomyData.get(player.f_8924_).m_77762_();
        if (uiOpen(player)) ProgressService.sync(player, progress, flags | Packets.Sync.BAY);
    }

    /**
     * Used after any change other players can see, such as stock or prices. Unlike changed, it
     * broadcasts the bay through WorldService instead of syncing one player's profile.
     */
    private static void spread(ServerPlayer player) {
        EconomyData.get(player.f_8924_).m_77762_();
        WorldService.broadcast(player.f_8924_, Packets.Sync.BAY, player);
    }

    /* ===== tidy sizes: lots are rounded down to one of these counts, never above the max stack size. */

    private static final int[] TIDY = { 1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64 };

    /**
     * Keeps the largest tidy count not above either limit; the loop relies on TIDY being
     * ascending. Example: wanted 50 with max stack 64 gives 48, wanted 50 with max stack 16 gives
     * 16, and wanted 0 still gives 1.
     */
    private static int tidy(int wanted, int maxStack) {
        int best = 1;
        for (int tidy : TIDY) if (tidy <= wanted && tidy <= maxStack) best = tidy;
        return best;
    }

    /* ===== finding and browsing listings ===== */

    /**
     * A resolved listing. {@code owner == null} means a world bay listing; otherwise the listing is in the stall
     * of the player {@code owner}, whose progress is carried along.
     */
    record Found(Bay.Entry entry, UUID owner, PlayerProgress progress) {
        /**
         * True for any player's stall listing, the viewer's own included; callers that must
         * exclude the viewer compare owner themselves.
         */
        boolean peer() {
            return owner != null;
        }
    }

    /**
     * Resolves a listing id for {@code viewer}: their own stall, the world bay, or another player's stall, searched in that order.
     */
    static Found find(net.minecraft.server.MinecraftServer server, UUID viewer, int entryId) {
        EconomyData data = EconomyData.get(server);
        PlayerProgress mine = data.known(viewer);
        // The viewer's own stall is searched first, so an id that matches there resolves to the
        // viewer's listing before the world bay or anyone else's stall is checked.
        if (mine != null) for (Bay.Entry entry : mine.bay.own) if (entry.id == entryId) return new Found(entry, viewer, mine);
        for (Bay.Entry entry : data.world().bay) if (entry.id == entryId) return new Found(entry, null, null);
        // Players without an account are still searched here, unlike in browse.
        for (java.util.Map.Entry<UUID, PlayerProgress> other : data.players().entrySet()) {
            if (other.getKey().equals(viewer)) continue;
            for (Bay.Entry entry : other.getValue().bay.own) if (entry.id == entryId) return new Found(entry, other.getKey(), other.getValue());
        }
        // Null means the id matched nothing; action callers treat it as a stale request.
        return null;
    }

    /**
     * The full browse list for {@code viewer}: the world bay plus every other account holder's own listings that still have stock.
     */
    public static List<Bay.Entry> browse(net.minecraft.server.MinecraftServer server, UUID viewer) {
        EconomyData data = EconomyData.get(server);
        // World listings are copied whatever their state, including sold ones still waiting to be
        // replaced; other players' listings are added only while they have stock.
        List<Bay.Entry> list = new ArrayList<>(data.world().bay);
        for (java.util.Map.Entry<UUID, PlayerProgress> other : data.players().entrySet()) {
            if (other.getKey().equals(viewer) || !other.getValue().bay.account) continue;
            for (Bay.Entry entry : other.getValue().bay.own) if (entry.stock > 0) list.add(entry);
        }
        return list;
    }

    private static Component describe(ItemStack stack, int count) {
        // Builds the "Nx name" fragment used in chat messages, e.g. "16x " followed by the stack's
        // display name.
        return Component.m_237113_(count + "x ").m_7220_(stack.m_41786_());
    }

    /* ===== usernames: random handles for world listings and visiting traders ===== */

    private static final String[] WORDS = { "Handel", "Kiste", "Bau", "Erz", "Hof", "Mine", "Laden", "Kram", "Tausch", "Schatz", "Block", "Pixel", "Creeper", "Lager", "Werk", "Fuchs" };

    /**
     * Combines a trader name and a word in one of five patterns picked uniformly: name plus a
     * number from 10 to 99, name_word, wordname, lowercase name.word, or name + "s" + word.
     */
    private static String username(RandomSource random) {
        String name = TradeService.NAMES[random.m_188503_(TradeService.NAMES.length)];
        String word = WORDS[random.m_188503_(WORDS.length)];
        return switch (random.m_188503_(5)) {
            case 0 -> name + (10 + random.m_188503_(90));
            case 1 -> name + "_" + word;
            case 2 -> word + name;
            case 3 -> name.toLowerCase(java.util.Locale.ROOT) + "." + word.toLowerCase(java.util.Locale.ROOT);
            default -> name + "s" + word;
        };
    }

    /** A listing's face: handle, portrait, haggling persona and reviews. Shops get a shop name instead of a user. */
    private static void person(Bay.Entry entry, RandomSource random) {
        // Shops take a name from SHOP_NAMES; finds and wanted ads get a generated handle.
        entry.seller = entry.kind == 2 ? SHOP_NAMES[random.m_188503_(SHOP_NAMES.length)] : username(random);
        entry.avatar = random.m_188503_(Bay.AVATARS);
        entry.persona = (byte) Haggling.roll(random).ordinal();
        // About 12% of listings have no reviews. The rest get a roll raised to the power 2.2 times
        // 900, which skews toward small counts: a roll of 0.5 gives about 196.
        entry.reviews = random.m_188501_() < 0.12F ? 0 : (int) Math.round(Math.pow(random.m_188500_(), 2.2) * 900);
        // Stars are in tenths, the same scale create uses with rating() × 10: 48 minus six times a
        // half-normal deviation, clamped to 20..50. Most results fall between 42 and 48.
        entry.stars = entry.reviews == 0 ? 0 : Mth.m_14045_((int) Math.round(48 - Math.abs(random.m_188583_()) * 6), 20, 50);
    }

    /* ===== the fixed bay roster: mostly players, a few shops ===== */

    private static Item pick(List<Item> pool, RandomSource random, double sweet, double minValue, boolean stackable) {
        // Draws up to 300 random items and returns the first that passes the value floor, the
        // optional stackable rule and the price-weighted acceptance roll. It returns null when
        // none pass or the pool is empty, and every caller must handle that.
        for (int tries = 0; tries < 300 && !pool.isEmpty(); tries++) {
            Item item = pool.get(random.m_188503_(pool.size()));
            double value = Values.base(item);
            if (value < minValue || stackable && new ItemStack(item).m_41741_() <= 1) continue;
            // Acceptance falls off as value grows, without fading to nothing; a smaller sweet divisor
            // favours cheaper items more strongly.
            if (random.m_188500_() > 1.0 / (1.0 + value / sweet)) continue;
            return item;
        }
        return null;
    }

    /** Delivery time of a world find: one of the five bay delivery times, weighted toward the faster ones. */
    private static int delivery(RandomSource random) {
        // The thresholds give DELIVERY indexes 0 to 4 weights of 20%, 25%, 25%, 20% and 10%.
        float roll = random.m_188501_();
        int index = roll < 0.2F ? 0 : roll < 0.45F ? 1 : roll < 0.7F ? 2 : roll < 0.9F ? 3 : 4;
        return Bay.DELIVERY[index];
    }

    /** Rolls one world listing: a find for sale (65%) or a wanted ad. */
    private static Bay.Entry rollEntry(List<Item> pool, int id, long clock, RandomSource random) {
        Bay.Entry entry = new Bay.Entry();
        entry.id = id;
        // Kind 0 is a find the world sells and kind 1 a wanted ad the world buys with. Kind 2, a
        // shop, is only made by rollShop.
        entry.kind = random.m_188501_() < 0.65F ? (byte) 0 : (byte) 1;
        boolean find = entry.kind == 0;
        // Wanted ads use the smaller sweet divisor, so they lean harder toward cheap items than
        // finds do.
        Item item = pick(pool, random, find ? 80.0 : 40.0, 0.2, false);
        if (item == null) return null;
        ItemStack stack = new ItemStack(item);
        boolean worn = false;
        if (stack.m_41763_()) {
            if (!find) {
                // Wanted ads never ask for damageable items: pick a stackable one instead.
                item = pick(pool, random, 40.0, 0.2, true);
                if (item == null) return null;
                stack = new ItemStack(item);
            } else {
                // Enchantable finds are enchanted 35% of the time at a level from 5 to 29, before
                // any wear is applied.
                if (stack.m_41792_() && random.m_188501_() < 0.35F)
                    stack = EnchantmentHelper.m_220292_(random, stack, 5 + random.m_188503_(25), false);
                worn = random.m_188501_() < 0.6F;
                // Worn finds carry damage of 10% to 60% of their maximum durability, and this
                // lowers the listing factor below.
                if (worn) stack.m_41721_((int) (stack.m_41776_() * (0.1 + 0.5 * random.m_188500_())));
            }
        }
        // The listing keeps a single-item copy; lot says how many items one purchase delivers.
        entry.stack = stack.m_255036_(1);

        // The 0.05 floor keeps the division below from exploding on near-worthless items.
        double unit = Math.max(0.05, Values.value(entry.stack));
        if (stack.m_41741_() <= 1) {
            entry.lot = 1;
        } else {
            // Lot worth a few hundred coins at most, rounded down to a tidy count.
            entry.lot = tidy((int) Math.round((10 + random.m_188503_(find ? 300 : 240)) / unit), stack.m_41741_());
        }

        // fair is the worth of a whole lot, at least 1, and the factor below scales it into the
        // asking price.
        entry.fair = Math.max(1, (int) Math.round(Values.value(entry.stack.m_255036_(entry.lot))));
        // Finds list at 80-97% of worth (worn ones at 70-88%), wanted ads offer 60-88%.
        double factor = find
                ? (worn ? 0.70 + 0.18 * random.m_188500_() : 0.80 + 0.17 * random.m_188500_())
                : 0.60 + 0.28 * random.m_188500_();
        // Example: fair 200 with a worn-find factor of 0.75 gives 150 before Market.nice adjusts
        // it.
        entry.price = Math.max(1, Market.nice(entry.fair * factor));
        entry.negotiable = random.m_188501_() < (find ? 0.55F : 0.50F);
        entry.delivery = find ? delivery(random) : 0;
        // Most listings hold a single lot; a few carry several.
        entry.stock = random.m_188501_() < (find ? 0.25F : 0.15F) ? 2 + random.m_188503_(find ? 5 : 2) : 1;
        entry.listedAt = clock;
        // Listings live 12000 to 71999 ticks on the market clock before refresh replaces them.
        entry.expires = clock + 12000L + random.m_188503_(60000);
        person(entry, random);
        return entry;
    }

    private static final String[] SHOP_NAMES = {
            "Kiste & Krempel", "Erzlager Graustein", "Hofladen Blum", "Bauhof Kessler", "Grubenkontor",
            "Krämerstube", "Tauschbörse Nord", "Lagerhaus Weller", "Schatzkammer", "Der Fuchsbau",
            "Steinbruch Albrecht", "Holzhandel Holt", "Gartenzwerg & Co.", "Markthalle Süd", "Fundgrube",
            "Werkstatt Funke", "Blockwerk", "Zur goldenen Spitzhacke", "Restposten Rudi", "Kisten-Kalle" };

    private static Bay.Entry rollShop(List<Item> pool, int id, long clock, long until, RandomSource random) {
        // Shop items must be stackable and worth at least 1.5. A shop sells single items at 62-80%
        // of base value, holds 3 to 9 full stacks, and takes one of the first three DELIVERY
        // times.
        Item item = pick(pool, random, 60.0, 1.5, true);
        if (item == null) return null;
        Bay.Entry entry = new Bay.Entry();
        entry.id = id;
        entry.kind = 2;
        entry.stack = new ItemStack(item);
        entry.lot = 1;
        double base = Values.base(item);
        entry.fair = Math.max(1, (int) Math.round(base));
        entry.price = Math.max(1, (int) Math.round(base * (0.62 + 0.18 * random.m_188500_())));
        entry.stock = entry.stack.m_41741_() * (3 + random.m_188503_(7));
        entry.delivery = Bay.DELIVERY[random.m_188503_(3)];
        entry.listedAt = clock;
        // Shops expire at the cycle end refresh computes, not after a random lifetime.
        entry.expires = until;
        // First restock visit falls 8000-35999 ticks from now; refresh schedules later visits the
        // same way.
        entry.nextVisit = clock + 8000L + random.m_188503_(28000);
        person(entry, random);
        return entry;
    }

    static void worldTick(net.minecraft.server.MinecraftServer server, World world) {
        // Only when refresh reports a change is the data marked and the bay broadcast, with null
        // passed instead of a player.
        if (refresh(server, world, world.clock, server.m_129783_().m_213780_())) {
            EconomyData.get(server).m_77762_();
            WorldService.broadcast(server, Packets.Sync.BAY, null);
        }
    }

    /** Ticks per in-game day; the bay's shop cycle lasts six days. */
    private static final long DAY = 24000L;

    private static boolean refresh(net.minecraft.server.MinecraftServer server, World world, long clock, RandomSource random) {
        List<Bay.Entry> market = world.bay;
        long day = ProgressService.day(server);
        // Days are grouped into cycles of SHOP_DAYS days; a change in the cycle number is what
        // retires every shop.
        long cycle = Math.floorDiv(day, Bay.SHOP_DAYS);
        // Converts the cycle end to the market clock by adding the level ticks left until day
        // (cycle+1) × SHOP_DAYS. Example with six-day cycles: on day 8 the cycle is 1, so shops
        // expire when the level time reaches day 12.
        long until = clock + ((cycle + 1) * Bay.SHOP_DAYS * DAY - server.m_129783_().m_46468_());
        List<Item> pool = null;
        boolean dirty = false;
        // A roster of the wrong size, including the empty one on a new world, is rebuilt from
        // scratch instead of patched.
        if (market.size() != Bay.SIZE) {
            pool = pool();
            market.clear();
            // eight random slots become shops that trade until the cycle turns
            List<Integer> shops = new ArrayList<>();
            while (shops.size() < Bay.SHOPS) {
                int index = random.m_188503_(Bay.SIZE);
                if (!shops.contains(index)) shops.add(index);
            }
            for (int i = 0; i < Bay.SIZE; i++) {
                Bay.Entry entry = shops.contains(i)
                        ? rollShop(pool, world.entryId(), clock, until, random)
                        : rollEntry(pool, world.entryId(), clock, random);
                // If any roll fails, the partial roster is discarded and the size stays wrong, so
                // the rebuild is tried again on the next tick.
                if (entry == null) {
                    market.clear();
                    return false;
                }
                market.add(entry);
            }
            // Recording the cycle here stops the next refresh from replacing the fresh shops
            // straight away.
            world.bayCycle = cycle;
            return true;
        }
        // Shops are replaced when the cycle turns, other listings when they expire.
        boolean replenish = world.bayCycle != cycle;
        world.bayCycle = cycle;
        for (int i = 0; i < market.size(); i++) {
            Bay.Entry entry = market.get(i);
            boolean shop = entry.kind == 2;
            // Entries are kept while they are shops and the cycle is unchanged, or listings that
            // have not yet expired; everything else falls through to replacement.
            if (shop ? !replenish : clock < entry.expires) {
                // shops restock a few stacks on each visit, up to nine stacks
                if (shop && clock >= entry.nextVisit) {
                    entry.nextVisit = clock + 8000L + random.m_188503_(28000);
                    // Example: a 64-stack item caps at 576; at stock 500 a visit adds 64 to 192
                    // items and the result is clipped to 576.
                    int flood = entry.stack.m_41741_() * 9;
                    if (entry.stock < flood) {
                        entry.stock = Math.min(flood, entry.stock + entry.stack.m_41741_() * (1 + random.m_188503_(3)));
                        // Restocking clears sold, so a shop emptied by buyShop can be bought from
                        // again.
                        entry.sold = false;
                        dirty = true;
                    }
                }
                continue;
            }
            // The pool is built lazily, only once some entry actually needs replacing.
            if (pool == null) pool = pool();
            Bay.Entry fresh = shop ? rollShop(pool, world.entryId(), clock, until, random) : rollEntry(pool, world.entryId(), clock, random);
            // A failed roll leaves the old expired entry in place, and it is tried again on the
            // next tick.
            if (fresh != null) {
                market.set(i, fresh);
                dirty = true;
            }
        }
        return dirty;
    }

    /** Every valued item the store treats as sellable. */
    private static List<Item> pool() {
        List<Item> list = new ArrayList<>();
        for (Item item : Values.table().keySet()) if (StoreService.sellable(item)) list.add(item);
        return list;
    }

    /* ===== own stalls and chats ===== */

    /** Visit pace multiplier per own delivery speed: faster shipping draws visitors sooner. */
    private static final double[] DELIVERY_PACE = { 0.8, 1.0, 1.5 };

    /** At most this many open chats per own listing. */
    private static final int MAX_CHATS_PER_ENTRY = 3;

    /**
     * Per-player bay tick: hands over due parcels, runs visits on own listings and advances chats.
     */
    public static void tick(ServerPlayer player, PlayerProgress progress) {
        Bay bay = progress.bay;
        long clock = progress.marketClock;
        RandomSource random = player.m_217043_();
        boolean dirty = false, shared = false;
        // Refreshes the cached world roster before chats read it through context and entryOf.
        look(player.f_8924_);

        // due parcels go straight to the inventory
        for (Iterator<Bay.Parcel> it = bay.parcels.iterator(); it.hasNext(); ) {
            Bay.Parcel parcel = it.next();
            if (clock < parcel.arrives) continue;
            // Removing through the iterator lets the parcel list shrink while it is walked.
            it.remove();
            ProgressService.give(player, parcel.stack, parcel.count);
            player.m_213846_(Component.m_237110_("message.progressing.bay.parcel", describe(parcel.stack, parcel.count).m_6881_().m_130940_(ChatFormatting.WHITE), Component.m_237113_(parcel.from).m_130940_(ChatFormatting.WHITE)).m_130940_(ChatFormatting.GRAY));
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), net.minecraft.sounds.SoundEvents.f_12019_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 0.8F);
            dirty = true;
        }
        // visitors come by own listings
        for (Bay.Entry entry : new ArrayList<>(bay.own)) {
            if (clock < entry.nextVisit) continue;
            // The next visit is scheduled before the visit runs, so the time is set even when the
            // visit closes the listing.
            entry.nextVisit = clock + visitDelay(entry, random);
            visit(player, progress, entry, clock, random);
            dirty = true;
            // Visits change stock that other players can see, which is why the broadcast runs at
            // the end.
            shared = true;
        }
        // chats: due replies, and expiry of open ones
        for (Bay.Chat chat : new ArrayList<>(bay.chats)) {
            Trades.Haggle haggle = chat.haggle;
            // A THINKING chat is answered once replyAt has passed. An OPEN or ASKING chat closes
            // by itself once expires has passed, with a farewell line chosen by which side the
            // trader takes.
            if (haggle.state == Trades.HaggleState.THINKING && clock >= haggle.replyAt) {
                reply(player, progress, chat, clock, random);
                dirty = true;
            } else if ((haggle.state == Trades.HaggleState.OPEN || haggle.state == Trades.HaggleState.ASKING) && clock >= haggle.expires) {
                haggle.state = Trades.HaggleState.CLOSED;
                haggle.question = -1;
                Haggling.say(haggle, haggle.npcSells ? "sexpire" : "expire", 0, random);
                chat.unread = true;
                dirty = true;
            }
        }
        // The profile sync runs only when something changed, and the broadcast only when an own
        // listing was visited.
        if (dirty) changed(player, progress, Packets.Sync.PROFILE);
        if (shared) spread(player);
    }

    /**
     * Ticks until the next visitor to an own listing.
     */
    private static long visitDelay(Bay.Entry entry, RandomSource random) {
        // Finds pass the ask and then the worth, while wanted ads pass the two in reverse order,
        // with the offer floored at 1. Shops use eight units' worth and half the delay; the other
        // kinds take 0.8 of it.
        return switch (entry.kind) {
            case 0 -> Math.round(Market.visitDelay(entry.price, entry.fair, random) * DELIVERY_PACE[deliveryIndex(entry.delivery)] * 0.8);
            case 1 -> Math.round(Market.visitDelay(entry.fair, Math.max(1, entry.price), random) * 0.8);
            default -> Math.round(Market.visitDelay(entry.price * 8, entry.fair * 8, random) * 0.5);
        };
    }

    /** Index into Bay.OWN_DELIVERY for a stored delivery ticks value. */
    private static int deliveryIndex(int ticks) {
        // Tick values not found in OWN_DELIVERY fall back to index 1, whose pace is 1.0.
        for (int i = 0; i < Bay.OWN_DELIVERY.length; i++) if (Bay.OWN_DELIVERY[i] == ticks) return i;
        return 1;
    }

    private static int openChats(Bay bay, Bay.Entry entry) {
        int count = 0;
        for (Bay.Chat chat : bay.chats) if (chat.entryId == entry.id && chat.haggle.state != Trades.HaggleState.CLOSED) count++;
        return count;
    }

    private static void visit(ServerPlayer player, PlayerProgress progress, Bay.Entry entry, long clock, RandomSource random) {
        Bay bay = progress.bay;
        switch (entry.kind) {
            case 0 -> {
                // An empty find draws no visitor action at all.
                if (entry.stock <= 0) return;
                // The visitor's limit is usually 55-99% of worth, rarely up to 130%; asks above it may
                // still draw a lower offer.
                double appetite = random.m_188501_() < 0.05F
                        ? 1.0 + 0.3 * random.m_188500_()
                        : 0.55 + 0.22 * (random.m_188500_() + random.m_188500_());
                int limit = Math.max(1, (int) Math.round(entry.fair * appetite));
                boolean roomForMore = openChats(bay, entry) < MAX_CHATS_PER_ENTRY;
                if (entry.price <= limit) {
                    // Sometimes (40%) the visitor haggles for less instead of buying at the ask.
                    if (entry.negotiable && roomForMore && entry.price > 1 && random.m_188501_() < 0.4F) {
                        // Offers 72-92% of the ask and always stays at least one coin below it.
                        int offer = Math.min(entry.price - 1, Market.nice(entry.price * (0.72 + 0.2 * random.m_188500_())));
                        ownChat(player, bay, entry, false, offer, entry.price, clock, random);
                    } else sellOwn(player, progress, entry, username(random), entry.price, clock, random);
                } else if (entry.negotiable && roomForMore && entry.price <= limit * 1.8) {
                    int offer = Math.min(entry.price - 1, Market.nice(limit * (0.6 + 0.28 * random.m_188500_())));
                    if (offer >= 1) ownChat(player, bay, entry, false, offer, limit, clock, random);
                }
            }
            case 1 -> {
                // The visiting seller's demand is 75-115% of the lot's worth; if the ad already
                // pays that much, the trade happens at once at the listed price.
                int demand = Math.max(1, Market.nice(entry.fair * (0.75 + 0.4 * random.m_188500_())));
                if (entry.price >= demand) buyOwn(player, progress, entry, username(random), entry.price, clock, random);
                else if (entry.negotiable && openChats(bay, entry) < MAX_CHATS_PER_ENTRY && demand <= entry.price * 1.7) {
                    // the trader's floor lies between the listed price and most of the demand
                    int floor = Math.max(entry.price, (int) Math.round(demand * (0.82 + 0.13 * random.m_188500_())));
                    ownChat(player, bay, entry, true, demand, floor, clock, random);
                }
            }
            default -> {
                // Shops priced above 110% of worth get no buyers. Otherwise a buyer takes 1 to
                // most items, where most is a quarter stack plus 0-7, capped by stock: a 64-stack
                // item with stock 100 gives most between 16 and 23.
                if (entry.stock <= 0 || entry.price > entry.fair * 1.1) return;
                int most = Math.max(1, Math.min(entry.stock, entry.stack.m_41741_() / 4 + random.m_188503_(8)));
                int count = 1 + random.m_188503_(most);
                int amount = entry.price * count;
                // Shop sales pay the fee like sellOwn but add no rating.
                int net = amount - fee(amount);
                entry.stock -= count;
                entry.soldCount += count;
                entry.earned += net;
                bay.sales++;
                ProgressService.addCoins(player, progress, net, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_shop", count, entry.stack.m_41786_()));
                ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, amount / 4));
                // Emptied shops stay listed; the owner is told only while the menu is closed.
                if (!uiOpen(player) && entry.stock <= 0) player.m_213846_(Component.m_237110_("message.progressing.bay.shop_empty", entry.stack.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE)).m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /** A visiting trader opens a chat on an own listing; {@code npcSells} says which side of the listing they take. */
    private static void ownChat(ServerPlayer player, Bay bay, Bay.Entry entry, boolean npcSells, int offer, int limit, long clock, RandomSource random) {
        Bay.Chat chat = newChat(bay, entry, true, random);
        Trades.Haggle haggle = new Trades.Haggle(chat.id, username(random), 0);
        Haggling.meet(haggle, npcSells, random);
        haggle.offer = offer;
        haggle.limit = Math.max(1, limit);
        // Chats stay open 24000 to 47999 ticks before tick closes them.
        haggle.expires = clock + 24000L + random.m_188503_(24000);
        chat.haggle = haggle;
        chat.avatar = random.m_188503_(Bay.AVATARS);
        Haggling.say(haggle, npcSells ? "sopen" : "open", offer, random);
        // 30% of visitors follow their opening line with a question built from the chat's context.
        if (random.m_188501_() < 0.3F)
            Haggling.ask(haggle, Haggling.question(haggle, context(bay, chat, entry), random), random);
        chat.unread = true;
        notify(player, chat, offer);
    }

    private static void notify(ServerPlayer player, Bay.Chat chat, int offer) {
        // Pings go to chat messages only while the menu is closed; the unread flag covers the open
        // case.
        if (uiOpen(player)) return;
        player.m_213846_(Component.m_237110_("message.progressing.bay.chat", Component.m_237113_(chat.haggle.buyer).m_130940_(ChatFormatting.WHITE), describe(chat.stack, chat.lot).m_6881_().m_130940_(ChatFormatting.WHITE), Component.m_237113_(String.valueOf(offer)).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
    }

    private static Bay.Chat newChat(Bay bay, Bay.Entry entry, boolean onOwn, RandomSource random) {
        // Keeps the list under MAX_CHATS by removing the first closed chat, or the oldest at index
        // 0 if all are open. An open chat dropped this way disappears without a closing line.
        while (bay.chats.size() >= Bay.MAX_CHATS) {
            int drop = -1;
            for (int i = 0; i < bay.chats.size(); i++) if (bay.chats.get(i).haggle.state == Trades.HaggleState.CLOSED) { drop = i; break; }
            bay.chats.remove(drop >= 0 ? drop : 0);
        }
        Bay.Chat chat = new Bay.Chat();
        // Chat ids come from the player's own counter, separate from listing ids.
        chat.id = bay.nextId++;
        chat.entryId = entry.id;
        chat.onOwn = onOwn;
        // The chat copies the item, lot, kind and price so it can still be shown after the listing
        // is gone.
        chat.stack = entry.stack.m_255036_(1);
        chat.lot = entry.lot;
        chat.entryKind = entry.kind;
        chat.listPrice = entry.price;
        bay.chats.add(chat);
        return chat;
    }

    /** A visitor buys one lot of an own listing: coins minus the fee, a rating, and the listing closes when empty. */
    private static void sellOwn(ServerPlayer player, PlayerProgress progress, Bay.Entry entry, String buyer, int amount, long clock, RandomSource random) {
        Bay bay = progress.bay;
        // The owner gets the gross amount minus the fee; earned keeps the running net.
        int net = amount - fee(amount);
        entry.stock--;
        entry.soldCount++;
        entry.earned += net;
        bay.sales++;
        int index = deliveryIndex(entry.delivery);
        // A buyer rates 5 stars, minus one with 50% chance at delivery index 2 and minus one with
        // 8% chance. Both together give 3, and the clamp keeps the result within 1 to 5.
        int stars = Mth.m_14045_(5 - (index == 2 && random.m_188501_() < 0.5F ? 1 : 0) - (random.m_188501_() < 0.08F ? 1 : 0), 1, 5);
        bay.ratingSum += stars;
        bay.ratingCount++;
        ProgressService.addCoins(player, progress, net, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_sold", entry.lot, entry.stack.m_41786_(), buyer));
        // A sale gives a third of the gross amount as commerce XP, at least 1.
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, amount / 3));
        player.m_213846_(Component.m_237110_("message.progressing.bay.sold", describe(entry.stack, entry.lot).m_6881_().m_130940_(ChatFormatting.WHITE), Component.m_237113_(buyer).m_130940_(ChatFormatting.WHITE), Component.m_237113_(String.valueOf(amount)).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
        // Closing removes the listing and closes its chats, so no chat can settle on a sold-out
        // lot.
        if (entry.stock <= 0) closeOwn(bay, entry, "sys.done");
    }

    /** A trader delivers one bundle for your wanted ad: the coin comes out of the escrow you paid when you posted. */
    private static void buyOwn(ServerPlayer player, PlayerProgress progress, Bay.Entry entry, String seller, int amount, long clock, RandomSource random) {
        Bay bay = progress.bay;
        // Settlement price can differ from the escrow; the difference is charged or refunded now
        int extra = amount - entry.price;
        // Example: an escrow of 100 settled at 120 charges 20 more, and one settled at 85 refunds
        // 15.
        if (extra > 0) {
            if (progress.coins < extra) return; // not enough for the difference: no deal
            ProgressService.addCoins(player, progress, -extra, Offers.HistoryKind.PURCHASE, Component.m_237110_("history.progressing.bay_bought", entry.lot, entry.stack.m_41786_(), seller));
        } else if (extra < 0)
            ProgressService.addCoins(player, progress, -extra, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_refund", entry.stack.m_41786_()));

        Bay.Parcel parcel = new Bay.Parcel();
        parcel.stack = entry.stack.m_255036_(1);
        parcel.count = entry.lot;
        parcel.from = seller;
        // The parcel takes a random world delivery time, not the listing's own delivery setting.
        parcel.arrives = clock + delivery(random);
        bay.parcels.add(parcel);
        bay.purchases++;
        player.m_213846_(Component.m_237110_("message.progressing.bay.found", describe(entry.stack, entry.lot).m_6881_().m_130940_(ChatFormatting.WHITE), Component.m_237113_(seller).m_130940_(ChatFormatting.WHITE), Component.m_237113_(String.valueOf(amount)).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
        // A wanted ad holds a single bundle, so any delivery closes it.
        closeOwn(bay, entry, "sys.done");
    }

    /** Removes an own listing and closes every open chat on it. */
    private static void closeOwn(Bay bay, Bay.Entry entry, String reason) {
        // Removal is passed to PeerService.bayGone with the same reason key before the listing's
        // haggle chats are closed.
        bay.own.remove(entry);
        PeerService.bayGone(entry.id, reason);
        for (Bay.Chat chat : bay.chats) {
            if (chat.entryId != entry.id || chat.haggle.state == Trades.HaggleState.CLOSED) continue;
            chat.haggle.state = Trades.HaggleState.CLOSED;
            chat.haggle.question = -1;
            // Each chat closed here gets the reason key, such as sys.done or sys.withdrawn, as its
            // last line.
            chat.haggle.say((byte) 2, reason, 0);
        }
    }

    /** The bay keeps 5% of a sale. */
    private static int fee(int amount) {
        // Bay.FEE is counted in thousandths of the amount and rounded to the nearest coin.
        return (int) Math.round(amount * Bay.FEE / 1000.0);
    }

    /**
     * Snapshot of the world roster, set by look. cheaperElsewhere, betterBuyerElsewhere and
     * entryOf read it, so they see an older roster unless look ran first in the current call.
     */
    private static List<Bay.Entry> others = List.of();

    /**
     * Compares prices per item. Example: a chat at 60 for a lot of 4 costs 15 each, so another
     * unsold find or shop of the same item at 28 for 2, 14 each, counts as cheaper.
     */
    private static boolean cheaperElsewhere(Bay bay, Bay.Chat chat, int amount) {
        double unit = (double) amount / Math.max(1, chat.lot);
        for (Bay.Entry other : others)
            if (other.id != chat.entryId && !other.sold && other.kind != 1 && other.stack.m_41720_() == chat.stack.m_41720_()
                    && (double) other.price / Math.max(1, other.lot) < unit)
                return true;
        return false;
    }

    /**
     * Counterpart of cheaperElsewhere for buying chats: looks for an unsold wanted ad of the same
     * item that pays more per item.
     */
    private static boolean betterBuyerElsewhere(Bay bay, Bay.Chat chat, int amount) {
        double unit = (double) amount / Math.max(1, chat.lot);
        for (Bay.Entry other : others)
            if (other.id != chat.entryId && !other.sold && other.kind == 1 && other.stack.m_41720_() == chat.stack.m_41720_()
                    && (double) other.price / Math.max(1, other.lot) > unit)
                return true;
        return false;
    }

    private static Haggling.Context context(Bay bay, Bay.Chat chat, Bay.Entry entry) {
        Trades.Haggle haggle = chat.haggle;
        // fair falls back to the chat's list price once the listing is gone.
        int fair = entry != null ? entry.fair : chat.listPrice;
        if (haggle.npcSells) {
            boolean used = chat.stack.m_41768_();
            return new Haggling.Context(!used, cheaperElsewhere(bay, chat, haggle.offer), false, chat.lot);
        }
        // trader buys: rivals are other open chats on an own listing, or better-paying wanted ads elsewhere
        boolean rivals = chat.onOwn ? entry != null && openChats(bay, entry) > 1 : betterBuyerElsewhere(bay, chat, haggle.offer);
        int price = chat.onOwn && entry != null ? entry.price : haggle.offer;
        // The third flag says the price is within 115% of fair; with fair 100, prices up to 115
        // qualify.
        return new Haggling.Context(!chat.stack.m_41768_(), rivals, price <= fair * 1.15, chat.lot);
    }

    private static Bay.Entry entryOf(Bay bay, Bay.Chat chat) {
        // Looks in the player's own stall first, then in the cached world roster. A sold or empty
        // listing counts as gone, which settle turns into a sys.gone line.
        Bay.Entry entry = bay.entry(chat.entryId);
        if (entry == null) for (Bay.Entry other : others) if (other.id == chat.entryId) entry = other;
        return entry == null || entry.sold || entry.stock <= 0 ? null : entry;
    }

    private static void look(net.minecraft.server.MinecraftServer server) {
        // Must run at the start of each entry point that reaches chat code; tick and action both
        // call it first.
        others = WorldService.world(server).bay;
    }

    /** The trader answers the player's pending move once the think delay is over. */
    private static void reply(ServerPlayer player, PlayerProgress progress, Bay.Chat chat, long clock, RandomSource random) {
        Bay bay = progress.bay;
        Trades.Haggle haggle = chat.haggle;
        Bay.Entry entry = entryOf(bay, chat);
        Haggling.Context context = context(bay, chat, entry);
        // The pending move is read here and reset to -1 so it cannot be replayed on a later tick.
        Talk.Move move = Talk.Move.byId(haggle.pending);
        boolean answer = Haggling.answering(haggle);
        haggle.pending = -1;
        // answered handles a reply to the trader's question; reply handles an ordinary counter
        // move.
        Haggling.Outcome outcome = answer ? Haggling.answered(haggle, move, context, random)
                                          : Haggling.reply(haggle, move, context, random);
        chat.unread = true;
        // A deal settles at haggle.counter, the last amount the player sent. LEAVE ends with no
        // further step; any other outcome keeps the chat going for another 24000-47999 ticks.
        if (outcome == Haggling.Outcome.DEAL) settle(player, progress, chat, haggle.counter, clock, random);
        else if (outcome != Haggling.Outcome.LEAVE) {
            haggle.expires = clock + 24000L + random.m_188503_(24000);
            notify(player, chat, haggle.offer);
        }
    }

    /** Closes a chat on an agreed price and carries out the trade. */
    private static void settle(ServerPlayer player, PlayerProgress progress, Bay.Chat chat, int amount, long clock, RandomSource random) {
        Bay bay = progress.bay;
        Trades.Haggle haggle = chat.haggle;
        // The chat closes first, so it stays closed even when the trade below fails.
        haggle.state = Trades.HaggleState.CLOSED;
        haggle.question = -1;
        Bay.Entry entry = entryOf(bay, chat);
        if (entry == null) { haggle.say((byte) 2, "sys.gone", 0); return; }

        if (chat.onOwn) {
            if (entry.kind == 0) sellOwn(player, progress, entry, haggle.buyer, amount, clock, random);
            else if (entry.kind == 1) {
                // For own wanted ads only the excess over the escrow has to be affordable.
                if (amount - entry.price > progress.coins) { haggle.say((byte) 2, "sys.no_money", 0); return; }
                buyOwn(player, progress, entry, haggle.buyer, amount, clock, random);
            }
            return;
        }
        // Chats on world listings either buy from a find or deliver to a wanted ad; a failure is
        // reported inside the chat.
        if (entry.kind == 0) {
            if (!purchase(player, progress, entry, amount, haggle.buyer, clock))
                haggle.say((byte) 2, "sys.no_money", 0);
        } else if (entry.kind == 1) {
            if (!deliver(player, progress, entry, amount, haggle.buyer)) haggle.say((byte) 2, "sys.no_items", 0);
        }
    }

    /**
     * You buy one lot of a world listing: coin out, parcel queued at the listing's delivery time.
     */
    private static boolean purchase(ServerPlayer player, PlayerProgress progress, Bay.Entry entry, int amount, String seller, long clock) {
        // Affordability is checked before anything changes, so a false return leaves coins, stock
        // and parcels untouched.
        if (progress.coins < amount) return false;
        Bay bay = progress.bay;
        ProgressService.addCoins(player, progress, -amount, Offers.HistoryKind.PURCHASE, Component.m_237110_("history.progressing.bay_bought", entry.lot, entry.stack.m_41786_(), seller));
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, amount / 5));
        Bay.Parcel parcel = new Bay.Parcel();
        parcel.stack = entry.stack.m_255036_(1);
        parcel.count = entry.lot;
        parcel.from = seller;
        parcel.arrives = clock + entry.delivery;
        bay.parcels.add(parcel);
        bay.purchases++;
        entry.stock--;
        // On the last lot the listing is marked sold and its expiry pulled in, so refresh replaces
        // it 1000 ticks later.
        if (entry.stock <= 0) {
            entry.sold = true;
            // sold-out listings stay visible a little while before they are replaced
            entry.expires = clock + 1000;
        }
        ProgressService.feedback(player, true, entry.delivery == 0 ? "bay.bought_now" : "bay.bought", entry.lot, entry.stack.m_41786_());
        spread(player);
        return true;
    }

    /** You sell a wanted ad one bundle straight from your pack: items out, coin in right now. */
    private static boolean deliver(ServerPlayer player, PlayerProgress progress, Bay.Entry entry, int amount, String buyer) {
        Item item = entry.stack.m_41720_();
        // Only plain items are counted and taken through MerchantService; if the inventory holds
        // less than the whole lot, nothing is taken.
        if (MerchantService.countPlain(player.m_150109_(), item) < entry.lot) return false;
        MerchantService.takePlain(player.m_150109_(), item, entry.lot);
        player.f_36096_.m_38946_();
        // paid in full, no fee taken
        ProgressService.addCoins(player, progress, amount, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_sold", entry.lot, entry.stack.m_41786_(), buyer));
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, amount / 3));
        progress.bay.sales++;
        entry.stock--;
        if (entry.stock <= 0) {
            entry.sold = true;
            entry.expires = progress.marketClock + 1000; // sold-out listings stay visible a little while
        }
        ProgressService.feedback(player, true, "bay.delivered", entry.lot, entry.stack.m_41786_(), amount);
        spread(player);
        return true;
    }

    /* ===== actions ===== */

    public static void action(ServerPlayer player, int action, int a, int b, int c, int d, String text) {
        if (!uiOpen(player)) return;
        // Every step below works on this player's stored progress and reads the market clock from
        // it.
        PlayerProgress progress = ProgressService.get(player);
        Bay bay = progress.bay;
        long clock = progress.marketClock;
        RandomSource random = player.m_217043_();
        // Refreshes the cached roster before any chat code reads it.
        look(player.f_8924_);
        // chat actions with ids from 1000000 up address player-to-player talks
        boolean peerChat = a >= 1000000 && (action == CHAT || action == CHAT_DELETE || action == READ);
        if (peerChat) {
            // Example: a = 1000042 addresses peer talk 42.
            int talk = a - 1000000;
            switch (action) {
                case CHAT -> PeerService.act(player, talk, b, c, d);
                case CHAT_DELETE -> PeerService.hide(player, talk);
                default -> PeerService.read(player, talk);
            }
            return;
        }
        switch (action) {
            case ACCOUNT_CREATE -> createAccount(player, progress, a, text);
            case ACCOUNT_AVATAR -> {
                // The avatar index must be 0..31 and an account must exist; the new face is copied
                // onto every own listing.
                if (bay.account && a >= 0 && a < 32) {
                    bay.avatar = a;
                    for (Bay.Entry own : bay.own) own.avatar = a; // your listings carry your face
                    spread(player);
                }
            }
            case BUY -> {
                Found found = find(player.f_8924_, player.m_20148_(), a);
                Bay.Entry entry = found == null ? null : found.entry();
                // A request is stale if the listing is gone, is the player's own, is sold or
                // empty, is a wanted ad, or no longer has the price c the client saw. This stops a
                // price change between view and click from charging more.
                if (entry == null || found.owner() != null && found.owner().equals(player.m_20148_()) || entry.sold || entry.stock <= 0 || entry.kind == 1 || entry.price != c)
                    ProgressService.feedback(player, false, "stale");
                else if (found.peer()) {
                    if (!bay.account) {
                        ProgressService.feedback(player, false, "bay.no_account");
                        // break leaves the switch, so the closing sync at the end still runs.
                        break;
                    }
                    // shop stalls sell any count up to their stock
                    buyPeer(player, progress, found, entry.kind == 2 ? Mth.m_14045_(b, 1, entry.stock) : 1, entry.price, clock);
                } else if (entry.kind == 2) buyShop(player, progress, entry, Mth.m_14045_(b, 1, entry.stock), clock);
                else if (!purchase(player, progress, entry, entry.price, entry.seller, clock))
                    ProgressService.feedback(player, false, "too_poor");
            }
            case SELL_TO -> {
                Found found = find(player.f_8924_, player.m_20148_(), a);
                Bay.Entry entry = found == null ? null : found.entry();
                // Same staleness rules as BUY, but only wanted ads qualify.
                if (entry == null || found.owner() != null && found.owner().equals(player.m_20148_()) || entry.sold || entry.stock <= 0 || entry.kind != 1 || entry.price != c)
                    ProgressService.feedback(player, false, "stale");
                else if (found.peer()) {
                    if (!bay.account) {
                        ProgressService.feedback(player, false, "bay.no_account");
                        break;
                    }
                    fillPeer(player, progress, found, entry.price, clock);
                } else if (!deliver(player, progress, entry, entry.price, entry.seller))
                    ProgressService.feedback(player, false, "merchant.missing", entry.lot, entry.stack.m_41786_());
            }
            case CHAT_OPEN -> {
                Found found = find(player.f_8924_, player.m_20148_(), a);
                // Other players' stalls go to PeerService. World listings and the player's own ids
                // fall through to openChat, which rejects own ones.
                if (found != null && found.peer() && !found.owner().equals(player.m_20148_())) {
                    if (!bay.account) {
                        ProgressService.feedback(player, false, "bay.no_account");
                        break;
                    }
                    PeerService.openBay(player, progress, found.owner(), found.progress(), found.entry());
                } else openChat(player, progress, a, clock, random);
            }
            case CHAT -> talk(player, progress, a, b, c, d, clock, random);
            case CHAT_DELETE -> {
                Bay.Chat chat = bay.chat(a);
                // Only closed chats can be deleted.
                if (chat != null && chat.haggle.state == Trades.HaggleState.CLOSED) bay.chats.remove(chat);
            }
            case DRAFT_PUT -> {
                // the carried stack goes into the focused own shop, or else into the draft
                if (player.f_36096_ instanceof ProgressMenu menu && !menu.m_142621_().m_41619_()) {
                    ItemStack carried = menu.m_142621_();
                    stash(player, menu, carried);
                    menu.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
                    menu.m_38946_();
                }
            }
            case DRAFT_TAKE -> returnDraft(player, bay);
            case CREATE -> create(player, progress, a, b, c, d, text, clock, random);
            case WITHDRAW -> {
                withdraw(player, progress, a);
                spread(player);
            }
            case SHOP_TAKE -> {
                Bay.Entry entry = bay.entry(a);
                // Takes at most one full stack per request from the player's own shop.
                if (entry != null && entry.own && entry.kind == 2 && entry.stock > 0) {
                    int take = Math.min(entry.stock, entry.stack.m_41741_());
                    entry.stock -= take;
                    ProgressService.give(player, entry.stack, take);
                    spread(player);
                }
            }
            case SHOP_PRICE -> {
                Bay.Entry entry = bay.entry(a);
                // Prices are limited to 1..1000000, the same range create enforces.
                if (entry != null && entry.own && b >= 1 && b <= 1000000) {
                    entry.price = b;
                    ProgressService.feedback(player, true, "bay.price", entry.stack.m_41786_(), b);
                    spread(player);
                }
            }
            case READ -> {
                Bay.Chat chat = bay.chat(a);
                // Returning here skips the closing sync when there was nothing unread.
                if (chat == null || !chat.unread) return;
                chat.unread = false;
            }
            default -> { }
        }
        // Every action that does not return early ends with a profile sync that also includes the
        // bay.
        changed(player, progress, Packets.Sync.PROFILE);
    }

    /* ===== trades with other players' stalls ===== */

    /** The name a player trades under: their bay name once they have an account, otherwise their profile name. */
    static String tradeName(ServerPlayer player, PlayerProgress progress) {
        return progress.bay.account && !progress.bay.name.isEmpty() ? progress.bay.name : player.m_36316_().getName();
    }

    /**
     * You buy from another player's stall: coin out, parcel queued, and the seller credited.
     */
    private static void buyPeer(ServerPlayer player, PlayerProgress progress, Found found, int count, int price, long clock) {
        Bay.Entry entry = found.entry();
        // Shops charge per item and other listings per lot. Example: a shop price of 3 for 40
        // items totals 120.
        long total = (long) (entry.kind == 2 ? (long) price * count : price);
        if (progress.coins < total) { ProgressService.feedback(player, false, "too_poor"); return; }
        int pieces = entry.kind == 2 ? count : entry.lot;
        ProgressService.addCoins(player, progress, (int) -total, Offers.HistoryKind.PURCHASE, Component.m_237110_("history.progressing.bay_bought", pieces, entry.stack.m_41786_(), entry.seller));
        // Buying gives a fifth of the total as commerce XP, at least 1.
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, (int) total / 5));
        Bay.Parcel parcel = new Bay.Parcel();
        parcel.stack = entry.stack.m_255036_(1);
        parcel.count = pieces;
        parcel.from = entry.seller;
        // The parcel travels at the seller's chosen delivery time.
        parcel.arrives = clock + entry.delivery;
        progress.bay.parcels.add(parcel);
        progress.bay.purchases++;
        ProgressService.feedback(player, true, entry.delivery == 0 ? "bay.bought_now" : "bay.bought", pieces, entry.stack.m_41786_());
        // units is the item count for shops and one lot for other listings.
        soldToPeer(player.f_8924_, found, tradeName(player, progress), (int) total, entry.kind == 2 ? count : 1, player.m_217043_());
        spread(player);
    }

    /**
     * The seller's side of a sale to another player: fee taken, stall and rating updated, the owner credited and told.
     */
    static void soldToPeer(net.minecraft.server.MinecraftServer server, Found found, String buyer, int amount, int units, RandomSource random) {
        Bay.Entry entry = found.entry();
        Bay bay = found.progress().bay;
        // The stall lives in the owner's stored progress; the net coin goes to the owner through
        // WorldService.credit.
        int net = amount - fee(amount);
        entry.stock -= units;
        entry.soldCount += units;
        entry.earned += net;
        bay.sales++;
        // Shops get no rating, matching the shop branch of visit.
        if (entry.kind != 2) {
            int index = deliveryIndex(entry.delivery);
            int stars = Mth.m_14045_(5 - (index == 2 && random.m_188501_() < 0.5F ? 1 : 0) - (random.m_188501_() < 0.08F ? 1 : 0), 1, 5);
            bay.ratingSum += stars;
            bay.ratingCount++;
        }
        int pieces = entry.kind == 2 ? units : entry.lot;
        WorldService.credit(server, found.owner(), net, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_sold", pieces, entry.stack.m_41786_(), buyer));
        WorldService.tell(server, found.owner(), Component.m_237110_("message.progressing.bay.sold", describe(entry.stack, pieces).m_6881_().m_130940_(ChatFormatting.WHITE), Component.m_237113_(buyer).m_130940_(ChatFormatting.WHITE), Component.m_237113_(String.valueOf(amount)).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
        // Emptied shops stay listed; other listings close once their stock runs out.
        if (entry.stock <= 0 && entry.kind != 2) closeOwn(bay, entry, "sys.done");
        EconomyData.get(server).m_77762_();
        WorldService.refresh(server, found.owner(), Packets.Sync.PROFILE | Packets.Sync.BAY);
    }

    /** You fill another player's wanted ad from your pack: the bundle is taken and paid for now. */
    private static void fillPeer(ServerPlayer player, PlayerProgress progress, Found found, int amount, long clock) {
        Bay.Entry entry = found.entry();
        Item item = entry.stack.m_41720_();
        // The whole lot must be in the pack, or the fill is refused before anything moves.
        if (MerchantService.countPlain(player.m_150109_(), item) < entry.lot) { ProgressService.feedback(player, false, "merchant.missing", entry.lot, entry.stack.m_41786_()); return; }
        MerchantService.takePlain(player.m_150109_(), item, entry.lot);
        player.f_36096_.m_38946_();
        // The filler gets the listed price in full, with no fee taken.
        ProgressService.addCoins(player, progress, amount, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_sold", entry.lot, entry.stack.m_41786_(), entry.seller));
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, amount / 3));
        progress.bay.sales++;
        ProgressService.feedback(player, true, "bay.delivered", entry.lot, entry.stack.m_41786_(), amount);
        // The owner's side runs only after the items and coins have moved here.
        boughtFromPeer(player.f_8924_, found, tradeName(player, progress), amount, clock);
        spread(player);
    }

    /** The wanter's side of a delivery: their bundle is queued and the listing is closed. */
    static void boughtFromPeer(net.minecraft.server.MinecraftServer server, Found found, String seller, int amount, long clock) {
        Bay.Entry entry = found.entry();
        Bay bay = found.progress().bay;
        // settle at the delivery price: the escrow difference is charged or refunded now
        int extra = amount - entry.price;
        // A negative credit charges the owner. fillPeer passes the listed price, so on that path
        // extra is 0 and no entry is written.
        if (extra != 0)
            WorldService.credit(server, found.owner(), -extra, extra > 0 ? Offers.HistoryKind.PURCHASE : Offers.HistoryKind.SALE,
                    extra > 0 ? Component.m_237110_("history.progressing.bay_bought", entry.lot, entry.stack.m_41786_(), seller)
                              : Component.m_237110_("history.progressing.bay_refund", entry.stack.m_41786_()));
        Bay.Parcel parcel = new Bay.Parcel();
        parcel.stack = entry.stack.m_255036_(1);
        parcel.count = entry.lot;
        parcel.from = seller;
        parcel.arrives = clock; // due at once
        bay.parcels.add(parcel);
        bay.purchases++;
        WorldService.tell(server, found.owner(), Component.m_237110_("message.progressing.bay.found", describe(entry.stack, entry.lot).m_6881_().m_130940_(ChatFormatting.WHITE), Component.m_237113_(seller).m_130940_(ChatFormatting.WHITE), Component.m_237113_(String.valueOf(amount)).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GRAY));
        // A wanted ad holds one bundle, so the listing always closes after a delivery.
        closeOwn(bay, entry, "sys.done");
        EconomyData.get(server).m_77762_();
        WorldService.refresh(server, found.owner(), Packets.Sync.PROFILE | Packets.Sync.BAY);
    }

    /**
     * Opens a bay account for 1000 coins.
     *
     * @param text "name\nnick": the account name (spaces allowed) and the nick on separate lines
     */
    private static void createAccount(ServerPlayer player, PlayerProgress progress, int avatar, String text) {
        Bay bay = progress.bay;
        if (bay.account) return;
        // Splitting with limit -1 keeps empty trailing parts, so "Name\n" yields an empty nick
        // that validName rejects.
        String[] parts = text == null ? new String[0] : text.split("\n", -1);
        String name = parts.length > 0 ? parts[0].strip() : "";
        String nick = parts.length > 1 ? parts[1].strip() : "";
        if (!validName(name, true) || !validName(nick, false)) { ProgressService.feedback(player, false, "bay.name"); return; }
        // A bad avatar index returns silently, unlike the name check.
        if (avatar < 0 || avatar >= Bay.AVATARS) return;
        if (progress.coins < Bay.ACCOUNT_PRICE) { ProgressService.feedback(player, false, "too_poor"); return; }
        // Coins are taken only after every check has passed, so a refused request costs nothing.
        ProgressService.addCoins(player, progress, -Bay.ACCOUNT_PRICE, Offers.HistoryKind.PURCHASE, Component.m_237115_("history.progressing.bay_account"));
        bay.account = true;
        bay.avatar = avatar;
        bay.name = name;
        bay.nick = nick;
        bay.since = ProgressService.day(player.f_8924_);
        ProgressService.feedback(player, true, "bay.account", name);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), net.minecraft.sounds.SoundEvents.f_12275_, net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.3F);
    }

    /** 3-16 characters: letters, digits, underscore, dash, dot, and spaces where allowed. */
    public static boolean validName(String value, boolean spaces) {
        // Length must be 3..Bay.NAME_LENGTH. Character.isLetterOrDigit accepts any Unicode letter
        // or digit, umlauts included.
        if (value.length() < 3 || value.length() > Bay.NAME_LENGTH) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.' && !(spaces && c == ' ')) return false;
        }
        return true;
    }

    /** You buy stock off a shop's bay stall: price times amount from the wallet, the parcel travels at the stall's pace. */
    private static void buyShop(ServerPlayer player, PlayerProgress progress, Bay.Entry entry, int count, long clock) {
        // The product is taken as a long so it cannot overflow before the coin check; e.g. 2000 ×
        // 64 = 128000.
        long total = (long) entry.price * count;
        if (progress.coins < total) { ProgressService.feedback(player, false, "too_poor"); return; }
        ProgressService.addCoins(player, progress, (int) -total, Offers.HistoryKind.PURCHASE, Component.m_237110_("history.progressing.bay_bought", count, entry.stack.m_41786_(), entry.seller));
        ProgressService.addSkillXp(player, progress, Skill.COMMERCE, Math.max(1, (int) total / 5));
        entry.stock -= count;
        // sold is cleared again when refresh restocks the shop.
        if (entry.stock <= 0) entry.sold = true;
        Bay.Parcel parcel = new Bay.Parcel();
        parcel.stack = entry.stack.m_255036_(1);
        parcel.count = count;
        parcel.from = entry.seller;
        parcel.arrives = clock + entry.delivery;
        progress.bay.parcels.add(parcel);
        progress.bay.purchases++;
        ProgressService.feedback(player, true, entry.delivery == 0 ? "bay.bought_now" : "bay.bought", count, entry.stack.m_41786_());
        spread(player);
    }

    private static void openChat(ServerPlayer player, PlayerProgress progress, int entryId, long clock, RandomSource random) {
        Bay bay = progress.bay;
        Found found = find(player.f_8924_, player.m_20148_(), entryId);
        Bay.Entry entry = found != null && !found.peer() ? found.entry() : null;
        // Only negotiable world finds and wanted ads can be haggled; own, sold and shop listings
        // are reported as stale.
        if (entry == null || entry.own || entry.sold || !entry.negotiable || entry.kind == 2) { ProgressService.feedback(player, false, "stale"); return; }
        for (Bay.Chat existing : bay.chats)
            if (existing.entryId == entryId && existing.haggle.state != Trades.HaggleState.CLOSED) return; // one open chat per listing

        boolean npcSells = entry.kind == 0;
        Bay.Chat chat = newChat(bay, entry, false, random);
        Trades.Haggle haggle = new Trades.Haggle(chat.id, entry.seller, 0);
        Talk.Persona persona = Talk.Persona.byId(entry.persona);
        Haggling.meet(haggle, npcSells, persona, random);
        // The trader opens at the listed price.
        haggle.offer = entry.price;
        // The trader's hidden limit: a seller goes down to roughly 70-85% of the ask, a buyer up to roughly
        // 104-122% of it, shifted by the persona's greed.
        double greed = persona.trait(1);
        // Example: an ask of 100 with greed 0.5 and a roll of 0.5 gives a seller floor of 100 ×
        // 0.775 ≈ 78, or a buyer ceiling of 100 × 1.115 ≈ 112.
        haggle.limit = npcSells
                ? Math.max(1, (int) Math.round(entry.price * (0.70 + 0.05 * greed + 0.10 * random.m_188500_())))
                : (int) Math.round(entry.price * (1.04 + 0.18 * random.m_188500_() - 0.03 * greed));
        haggle.expires = clock + 24000L + random.m_188503_(24000);
        chat.haggle = haggle;
        // The chat shows the listing's avatar.
        chat.avatar = entry.avatar;
        Haggling.say(haggle, npcSells ? "sgreet" : "bgreet", entry.price, random);
        ProgressService.feedback(player, true, "bay.chat_open", entry.seller);
    }

    /**
     * A player move in a chat: accept, decline, counter, or answer the trader's question.
     */
    private static void talk(ServerPlayer player, PlayerProgress progress, int chatId, int action, int amount, int moveId, long clock, RandomSource random) {
        Bay bay = progress.bay;
        Bay.Chat chat = bay.chat(chatId);
        Trades.Haggle haggle = chat == null ? null : chat.haggle;
        // While a question is pending only an answer or a decline is accepted; in the open state
        // any move except an answer is accepted.
        boolean asking = haggle != null && haggle.state == Trades.HaggleState.ASKING;
        boolean allowed = haggle != null && (asking
                ? (action == TALK_ANSWER || action == TALK_DECLINE)
                : haggle.state == Trades.HaggleState.OPEN && action != TALK_ANSWER);
        if (!allowed) { ProgressService.feedback(player, false, "stale"); return; }
        chat.unread = false;
        Bay.Entry entry = entryOf(bay, chat);
        Talk.Move move = Talk.Move.byId(moveId);

        switch (action) {
            case TALK_ACCEPT -> {
                // Accept must name the current offer, so accepting a price that changed in the
                // meantime is rejected as stale.
                if (amount != haggle.offer) { ProgressService.feedback(player, false, "stale"); return; }
                haggle.say((byte) 1, "you.accept", haggle.offer);
                settle(player, progress, chat, haggle.offer, clock, random);
            }
            case TALK_DECLINE -> {
                haggle.state = Trades.HaggleState.CLOSED;
                haggle.question = -1;
                haggle.say((byte) 1, "you.decline", 0);
            }
            case TALK_COUNTER -> {
                // Bay.range gives the allowed counter bounds; amounts outside them, or moves that
                // are not tactics, are refused.
                int[] range = Bay.range(chat, entry);
                if (!move.tactic || amount < range[0] || amount > range[1]) {
                    ProgressService.feedback(player, false, "trade_counter");
                    return;
                }
                // The reference price is the own listing's price, or else 70% of the trader's
                // offer when they sell and 130% when they buy: an offer of 100 gives 70 or 130.
                int ask = chat.onOwn && entry != null ? entry.price
                        : haggle.npcSells ? (int) Math.round(haggle.offer * 0.70) : (int) Math.round(haggle.offer * 1.30);
                int sent = Haggling.counter(haggle, move, amount, ask, context(bay, chat, entry), clock, random);
                // Whatever Haggling.counter returns is clamped into the range; the max guards
                // against a reversed range.
                haggle.counter = Mth.m_14045_(sent, range[0], Math.max(range[0], range[1]));
            }
            case TALK_ANSWER -> {
                if (!Haggling.answers(haggle, move)) { ProgressService.feedback(player, false, "stale"); return; }
                Haggling.answer(haggle, move, context(bay, chat, entry), clock, random);
            }
        }
    }

    /* ===== own listings ===== */

    private static int draftLimit(ItemStack stack) {
        // Both shops and drafts hold at most nine stacks, e.g. 576 items of a 64-stack item.
        return stack.m_41741_() * 9;
    }

    /** Puts {@code stack} into the focused own shop if there is one, otherwise into the listing draft. */
    public static void stash(ServerPlayer player, ProgressMenu menu, ItemStack stack) {
        PlayerProgress progress = ProgressService.get(player);
        Bay bay = progress.bay;
        if (!bay.account) { ProgressService.feedback(player, false, "bay.no_account"); return; }
        if (Values.value(stack) <= 0) { ProgressService.feedback(player, false, "trade_unwanted"); return; }
        // The menu's focusSlot is used as an own listing id; a negative value means no shop is
        // focused.
        Bay.Entry shop = menu.focusSlot >= 0 ? bay.entry(menu.focusSlot) : null;
        if (shop != null && shop.own && shop.kind == 2) {
            // Only stacks with the same item and data as the shop's item are accepted.
            if (!ItemStack.m_150942_(shop.stack, stack)) { ProgressService.feedback(player, false, "bay.wrong_item", shop.stack.m_41786_()); return; }
            // Example: a 64-stack shop at 560 has room for 16, so a carried 32 gives 16 and keeps
            // 16.
            int put = Math.min(stack.m_41613_(), draftLimit(shop.stack) - shop.stock);
            if (put <= 0) { ProgressService.feedback(player, false, "bay.full"); return; }
            shop.stock += put;
            stack.m_41774_(put);
            changed(player, progress, 0);
            spread(player);
            return;
        }
        if (bay.draftCount > 0 && !ItemStack.m_150942_(bay.draft, stack)) { ProgressService.feedback(player, false, "bay.wrong_item", bay.draft.m_41786_()); return; }
        // An empty draft takes the incoming stack as its prototype.
        ItemStack proto = bay.draftCount > 0 ? bay.draft : stack.m_255036_(1);
        int put = Math.min(stack.m_41613_(), draftLimit(proto) - bay.draftCount);
        if (put <= 0) { ProgressService.feedback(player, false, "bay.full"); return; }
        bay.draft = proto.m_255036_(1);
        bay.draftCount += put;
        stack.m_41774_(put);
        changed(player, progress, 0);
    }

    private static void returnDraft(ServerPlayer player, Bay bay) {
        // Hands the whole draft back and resets it to empty with a count of 0.
        if (bay.draftCount <= 0) return;
        ProgressService.give(player, bay.draft, bay.draftCount);
        bay.draft = ItemStack.f_41583_;
        bay.draftCount = 0;
    }

    /**
     * Turns the draft or an escrow into a standing listing. Bit 0 of flags marks it negotiable, the bits above pick the delivery speed.
     */
    private static void create(ServerPlayer player, PlayerProgress progress, int kind, int price, int lot, int flags, String itemText, long clock, RandomSource random) {
        Bay bay = progress.bay;
        if (!bay.account) { ProgressService.feedback(player, false, "bay.no_account"); return; }
        // Price must be 1..1000000 for every kind.
        if (price < 1 || price > 1000000) { ProgressService.feedback(player, false, "trade_price"); return; }
        boolean shop = kind == Bay.SHOP;
        // Shops and other listings are capped separately.
        int listings = bay.own.size() - bay.ownShops();
        if (shop ? bay.ownShops() >= Bay.MAX_OWN_SHOPS : listings >= Bay.MAX_OWN) {
            ProgressService.feedback(player, false, shop ? "bay.max_shops" : "bay.max_own", shop ? Bay.MAX_OWN_SHOPS : Bay.MAX_OWN);
            return;
        }
        Bay.Entry entry = new Bay.Entry();
        entry.id = WorldService.world(player.f_8924_).entryId();
        entry.kind = (byte) kind;
        entry.own = true;
        entry.seller = bay.name;
        entry.avatar = bay.avatar;
        // The listing copies the account's current rating in tenths and its review count at the
        // moment of listing.
        entry.stars = bay.ratingCount == 0 ? 0 : (int) Math.round(bay.rating() * 10);
        entry.reviews = bay.ratingCount;
        entry.price = price;
        // Shops are never negotiable.
        entry.negotiable = (flags & 1) != 0 && !shop;
        // flags >> 1 is clamped, so an out-of-range speed picks the nearest end. Example: flags 5
        // is negotiable with speed index 2.
        entry.delivery = Bay.OWN_DELIVERY[Mth.m_14045_(flags >> 1, 0, Bay.OWN_DELIVERY.length - 1)];
        entry.listedAt = clock;
        switch (kind) {
            case 0 -> {
                if (bay.draftCount <= 0) { ProgressService.feedback(player, false, "bay.no_draft"); return; }
                // The draft is split into whole lots; the remainder goes back to the player.
                lot = Mth.m_14045_(lot, 1, bay.draftCount);
                entry.stack = bay.draft.m_255036_(1);
                entry.lot = lot;
                entry.stock = bay.draftCount / lot;
                int rest = bay.draftCount - entry.stock * lot;
                bay.draft = ItemStack.f_41583_;
                bay.draftCount = 0;
                if (rest > 0) ProgressService.give(player, entry.stack, rest);
                // worth of one lot at resale value
                entry.fair = Math.max(1, (int) Math.round(Values.resale(entry.stack) * lot));
            }
            case 1 -> {
                // A null id means the text did not parse as a resource location.
                ResourceLocation id = ResourceLocation.m_135820_(itemText);
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null || !StoreService.sellable(item) || StockGenerator.hasVariants(item)) { ProgressService.feedback(player, false, "trade_unwanted"); return; }
                ItemStack stack = new ItemStack(item);
                lot = Mth.m_14045_(lot, 1, stack.m_41741_() * 9);
                // The escrow is one lot's price, held until withdraw refunds it or a delivery
                // settles it.
                long escrow = (long) price * 1;
                if (progress.coins < escrow) { ProgressService.feedback(player, false, "too_poor"); return; }
                ProgressService.addCoins(player, progress, (int) -escrow, Offers.HistoryKind.PURCHASE, Component.m_237110_("history.progressing.bay_reserve", lot, stack.m_41786_()));
                entry.stack = stack;
                entry.lot = lot;
                entry.stock = 1;
                // worth of the whole lot at base value
                entry.fair = Math.max(1, (int) Math.round(Values.base(item) * lot));
            }
            case 2 -> {
                // Shops need a stackable draft, and the whole draft becomes stock sold one item at
                // a time.
                if (bay.draftCount <= 0 || bay.draft.m_41741_() <= 1) { ProgressService.feedback(player, false, bay.draftCount <= 0 ? "bay.no_draft" : "bay.shop_stackable"); return; }
                entry.stack = bay.draft.m_255036_(1);
                entry.lot = 1;
                entry.stock = bay.draftCount;
                bay.draft = ItemStack.f_41583_;
                bay.draftCount = 0;
                entry.fair = Math.max(1, (int) Math.round(Values.resale(entry.stack)));
            }
            // Unknown kinds return before anything is added, leaving the draft as it was.
            default -> { return; }
        }
        // The first visitor is scheduled from the listing's own price, worth and delivery speed.
        entry.nextVisit = clock + visitDelay(entry, random);
        bay.own.add(entry);
        spread(player);
        ProgressService.feedback(player, true, "bay.listed", entry.stack.m_41786_());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), net.minecraft.sounds.SoundEvents.f_11713_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    private static void withdraw(ServerPlayer player, PlayerProgress progress, int id) {
        Bay bay = progress.bay;
        Bay.Entry entry = bay.entry(id);
        // Only the player's own listings can be withdrawn.
        if (entry == null || !entry.own) return;
        switch (entry.kind) {
            case 0 -> {
                // Unsold finds go back to the pack
                if (entry.stock > 0) ProgressService.give(player, entry.stack, entry.stock * entry.lot);
            }
            // Wanted ads refund the escrow at the listed price.
            case 1 -> ProgressService.addCoins(player, progress, entry.price, Offers.HistoryKind.SALE, Component.m_237110_("history.progressing.bay_refund", entry.stack.m_41786_()));
            default -> {
                if (entry.stock > 0) ProgressService.give(player, entry.stack, entry.stock);
            }
        }
        closeOwn(bay, entry, "sys.withdrawn");
        ProgressService.feedback(player, true, "bay.withdrawn", entry.stack.m_41786_());
    }
}
