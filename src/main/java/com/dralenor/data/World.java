/*
 * Holds one world's standing market state: shop, trader and black-market offers, item heat,
 * auctions and their results, bay entries, player-to-player talks and a cache of player names.
 * Each rotating list has a day or cycle marker that starts at Long.MIN_VALUE. save writes all of
 * it into one CompoundTag, and load rebuilds a fresh World from that tag. Load drops unusable
 * entries and raises every id counter past ids already in use. Lot, Result and PeerTalk pair their
 * stored data with a per-player view that returns a new object, so a viewer's flags are never
 * written back into the shared record.
 */
package com.dralenor.data;

import com.dralenor.economy.Business;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** The market's standing state for one world. */
public final class World {
    /** added to a peer talk's id when it is shown as a haggle. */
    public static final int PEER_BASE = 1_000_000;
    /**
     * Bay entry ids start here, and load never lets nextEntryId fall below it.
     */
    private static final int FIRST_ENTRY_ID = 1_000_000;
    public static final int MAX_MAIL = 40;

    /**
     * Saved and restored as-is; load reads it with no presence check.
     */
    public long clock;
    /**
     * Long.MIN_VALUE marks "not yet set". Load restores that sentinel whenever the key is absent,
     * so an older save without the key behaves like a new world.
     */
    public long last       = Long.MIN_VALUE;
    public boolean started;

    public final List<Offers.ShopOffer>                shop       = new ArrayList<>();
    public long                                        shopNextDay = Long.MIN_VALUE;
    public final List<Offers.TraderOffer>              trader     = new ArrayList<>();
    public long                                        traderDay   = Long.MIN_VALUE;
    /**
     * Keyed by identity because each registered Item is a single shared instance. Only finite,
     * positive values survive a load.
     */
    public final Map<Item, Double>                     heat       = new IdentityHashMap<>();
    public long                                        heatDay   = Long.MIN_VALUE;
    public final List<Ventures.BlackOffer>             black      = new ArrayList<>();
    public long                                        blackDay  = Long.MIN_VALUE;
    public long                        auctionClock;
    public long                        auctionLast = Long.MIN_VALUE;
    public final List<Lot>                    auctions    = new ArrayList<>();
    public final Deque<Result>                auctionResults = new ArrayDeque<>();
    /**
     * Lot ids start at 1. Load raises this past the highest id among the restored lots.
     */
    public int                         nextLotId   = 1;
    public long                        nextLotAt;
    public final List<Bay.Entry>               bay        = new ArrayList<>();
    public long                        bayCycle   = Long.MIN_VALUE;
    public int                         nextEntryId = FIRST_ENTRY_ID;
    /** negotiations between players. */
    public final List<PeerTalk>                talks      = new ArrayList<>();
    public int                         nextTalkId = 1;
    /** last known player names, for lookups by name. */
    public final Map<UUID, String>             names      = new HashMap<>();

    public static final byte STALL = 0;
    public static final byte BAY   = 1;
    /** the two sides of a peer talk. */
    public static final byte OWNER = 0, GUEST = 1;

    /**
     * Post-increment, so the caller gets the current value and the counter advances. The first
     * call on a new world returns 1_000_000 and the next returns 1_000_001.
     */
    public int entryId() { return nextEntryId++; }

    // === lookups ===

    /** the first player whose stored name matches, ignoring case, or null. */
    public UUID byName(String n) {
        // Scans the whole map in HashMap order. If two players share a name, which one is returned
        // depends on that iteration order, not on who was stored first.
        for (var e : names.entrySet())
            if (e.getValue().equalsIgnoreCase(n)) return e.getKey();
        return null;
    }

    public String name(UUID id) {
        var n = names.get(id);
        // Unknown ids read as "?" rather than null, so callers can format the result directly.
        return n == null ? "?" : n;
    }

    public PeerTalk talk(int id) {
        // Linear search over all talks. Returns null when no talk has the id, including ids
        // already removed from the list.
        for (var t : talks) if (t.id == id) return t;
        return null;
    }

    // === auctions ===

    public Lot lot(int id) {
        // Matches on the inner auction lot's id, not on the position in the list.
        for (var l : auctions) if (l.lot.id == id) return l;
        return null;
    }

    /** keeps only the six most recent results. */
    public void addResult(Result r) {
        // Newest results go to the front, so trimming from the back discards the oldest first.
        auctionResults.addFirst(r);
        while (auctionResults.size() > Business.AUCTION_RESULTS) auctionResults.removeLast();
    }

    /** An auction lot with its current leader and the players who have joined it. */
    public static final class Lot {
        /**
         * The shared lot data. view never modifies it, and save starts from its tag.
         */
        public final Ventures.AuctionLot       lot;
        /**
         * Null when nobody leads yet. Save then omits leaderId, and load leaves it null.
         */
        public java.util.UUID                  leader;
        public final Set<java.util.UUID> joined = new HashSet<>();
        public boolean members;

        public Lot(Ventures.AuctionLot lot) { this.lot = lot; }

        public Ventures.AuctionLot view(java.util.UUID who) {
            // Round-trips the lot through save and load to get an independent copy. The per-viewer
            // fields set below therefore never touch the stored lot.
            var v = Ventures.AuctionLot.load(lot.save());
            v.playerLeads = who.equals(leader);
            // Only the current leader sees the standing bid as their own. For example, if A leads
            // at a bid of 50, A's view shows playerBid 50 and B's view shows 0.
            v.playerBid   = v.playerLeads ? lot.bid : 0;
            v.joined      = joined.contains(who);
            return v;
        }

        CompoundTag save() {
            var t = lot.save();
            // Written only when a leader exists, matching the presence check in load.
            if (leader != null) t.m_128362_("leaderId", leader);
            ListTag j = new ListTag();
            // Joined players are stored as UUID strings in a list, since the set itself has no tag
            // form.
            for (var id : joined) j.add(StringTag.m_129297_(id.toString()));
            t.m_128365_("joinedIds", j);
            t.m_128379_("members", members);
            return t;
        }

        static Lot load(CompoundTag t) {
            var l = new Lot(Ventures.AuctionLot.load(t));
            if (t.m_128403_("leaderId")) l.leader = t.m_128342_("leaderId");
            // 8 is the NBT string tag type, matching the strings written by save.
            ListTag j = t.m_128437_("joinedIds", 8);
            for (int i = 0; i < j.size(); i++) {
                // A malformed UUID string is skipped, so one bad entry does not stop the remaining
                // ids from loading.
                try { l.joined.add(java.util.UUID.fromString(j.m_128778_(i))); }
                catch (IllegalArgumentException ignored) {}
            }
            l.members = t.m_128471_("members");
            return l;
        }
    }

    /** A finished auction and the player who won it, if any. */
    public record Result(Ventures.AuctionResult result, java.util.UUID winner) {
        public Ventures.AuctionResult view(java.util.UUID who) {
            // Builds a fresh result whose flag is true only when the viewer is the recorded
            // winner. A null winner compares unequal to any viewer, so nobody is marked as having
            // won.
            return new Ventures.AuctionResult(result.stack(), result.price(), result.winner(),
                    who.equals(winner), result.day());
        }
        CompoundTag save() {
            var t = result.save();
            // Omitted for an auction with no winner. load then restores null through the same key
            // check.
            if (winner != null) t.m_128362_("winnerId", winner);
            return t;
        }
        static Result load(CompoundTag t) {
            return new Result(Ventures.AuctionResult.load(t),
                    t.m_128403_("winnerId") ? t.m_128342_("winnerId") : null);
        }
    }

    /** One negotiation between two players. */
    public static final class PeerTalk {
        public int                       id;
        public java.util.UUID            owner, guest;
        /**
         * Compared elsewhere against STALL or BAY. It is saved and loaded as a byte.
         */
        public byte                      where;
        public int                       ref;
        public long                      listedAt;
        /** whether the owner is the seller. */
        public boolean                   ownerSells = true;
        public ItemStack                 stack      = ItemStack.f_41583_;
        /**
         * Defaults to 1, and load clamps a stored zero or negative value back to 1.
         */
        public int                       lot        = 1;
        public byte                      entryKind;
        public int                       listPrice;
        public int                       avatar;
        /**
         * Starts on the guest's side. view reports OPEN for whichever side equals turn and
         * THINKING for the other.
         */
        public byte                      turn    = GUEST;
        public int                       amount;
        public boolean                   closed;
        /**
         * Load floors this at 0, so a negative stored amount is read back as 0.
         */
        public int                       escrow;
        public ItemStack                 goods = ItemStack.f_41583_;
        /**
         * Goods are only meaningful while this is above zero. Save and load both skip the goods
         * stack otherwise.
         */
        public int                       goodsCount;
        public long                      expires;
        public long                      closedAt;
        // whose move it was last, and whose reading the thread has had
        public boolean                   ownerUnread, guestUnread;
        public boolean                   ownerHidden, guestHidden;
        /**
         * -1 until a side has moved. view passes the viewer's own value through as lastMove.
         */
        public byte                      ownerMove = -1, guestMove = -1;
        public final List<Trades.Line>   lines   = new ArrayList<>();

        public boolean involves(java.util.UUID who) {
            // The equals calls run on who, so a null who would throw here, while a null owner or
            // guest simply fails to match.
            return who.equals(owner) || who.equals(guest);
        }
        /**
         * Any UUID that is not the owner is treated as the guest, including a player who is not in
         * the talk at all.
         */
        public byte side(java.util.UUID who) { return who.equals(owner) ? OWNER : GUEST; }

        public void say(byte who, String key, int amount) {
            // Stored speaker codes are 1 for the owner and 0 for the guest. view relies on these
            // codes when it swaps them for the guest.
            lines.add(new Trades.Line(who == OWNER ? (byte) 1 : (byte) 0, key, amount));
        }
        /**
         * Code 2 marks a system line. view never swaps it.
         */
        public void system(String key) { lines.add(new Trades.Line((byte) 2, key, 0)); }

        public boolean buys(byte who) {
            // Whether this side is the buyer. If the owner sells, the owner does not buy and the
            // guest does, and the reverse when ownerSells is false.
            return who == OWNER ? !ownerSells : ownerSells;
        }

        /** The talk as a haggle seen from one side; for the guest the speakers are swapped. */
        public Trades.Haggle view(byte who, String otherName) {
            // Offsets the id by PEER_BASE to form the haggle id. The colour constant depends only
            // on which side is viewing.
            var h = new Trades.Haggle(PEER_BASE + id, otherName, who == OWNER ? 0xFF6FC3DF : 0xFFE0B84A);
            h.peer = true;
            h.offer  = amount;
            // From the viewer's seat the other party plays the seller's role whenever the viewer
            // buys.
            h.npcSells = buys(who);
            // A closed talk is CLOSED for both sides. Otherwise the side whose turn it is sees
            // OPEN and the other sees THINKING.
            h.state = closed ? Trades.HaggleState.CLOSED
                    : turn == who ? Trades.HaggleState.OPEN : Trades.HaggleState.THINKING;
            h.lastMove = who == OWNER ? ownerMove : guestMove;
            for (var l : lines) {
                byte w = l.who();
                // For the guest, owner lines (1) become 0 and guest lines (0) become 1. Each
                // viewer therefore sees the same code for their own lines: stored code 1 for the
                // owner, and the swapped code 1 for the guest.
                if (who == GUEST && w != 2) w = w == 1 ? (byte) 0 : (byte) 1;
                h.lines.add(new Trades.Line(w, l.key(), l.amount()));
            }
            return h;
        }

        CompoundTag save() {
            var t = new CompoundTag();
            t.m_128405_("id", id);
            t.m_128362_("owner", owner);
            t.m_128362_("guest", guest);
            t.m_128344_("where", where);
            t.m_128405_("ref", ref);
            t.m_128356_("listedAt", listedAt);
            t.m_128379_("ownerSells", ownerSells);
            // The lot size is kept in its own lot key rather than in the item tag.
            t.m_128365_("item", stack.m_255036_(1).m_41739_(new CompoundTag()));
            t.m_128405_("lot", lot);
            t.m_128344_("kind", entryKind);
            t.m_128405_("listPrice", listPrice);
            t.m_128405_("avatar", avatar);
            t.m_128344_("turn", turn);
            t.m_128405_("amount", amount);
            t.m_128379_("closed", closed);
            t.m_128405_("escrow", escrow);
            // The goods tag and count are written only for a positive count. This is why load
            // checks goodsCount before reading goods.
            if (goodsCount > 0) {
                t.m_128365_("goods", goods.m_255036_(1).m_41739_(new CompoundTag()));
                t.m_128405_("goodsCount", goodsCount);
            }
            t.m_128356_("expires", expires);
            t.m_128356_("closedAt", closedAt);
            t.m_128379_("ownerUnread", ownerUnread);
            t.m_128379_("guestUnread", guestUnread);
            t.m_128379_("ownerHidden", ownerHidden);
            t.m_128379_("guestHidden", guestHidden);
            t.m_128344_("ownerMove", ownerMove);
            t.m_128344_("guestMove", guestMove);
            ListTag ls = new ListTag();
            for (var l : lines) ls.add(l.save());
            t.m_128365_("lines", ls);
            return t;
        }

        /**
         * Reads the tag written by save. World.load only calls it after checking that both owner
         * and guest are present.
         */
        static PeerTalk load(CompoundTag t) {
            var p = new PeerTalk();
            p.id       = t.m_128451_("id");
            p.owner    = t.m_128342_("owner");
            p.guest    = t.m_128342_("guest");
            p.where    = t.m_128445_("where");
            p.ref      = t.m_128451_("ref");
            p.listedAt = t.m_128454_("listedAt");
            p.ownerSells = t.m_128471_("ownerSells");
            p.stack    = ItemStack.m_41712_(t.m_128469_("item"));
            // Clamped so a missing or zero lot reads as 1, matching the field's default.
            p.lot      = Math.max(1, t.m_128451_("lot"));
            p.entryKind = t.m_128445_("kind");
            p.listPrice = t.m_128451_("listPrice");
            p.avatar   = t.m_128451_("avatar");
            p.turn     = t.m_128445_("turn");
            p.amount   = t.m_128451_("amount");
            p.closed   = t.m_128471_("closed");
            p.escrow   = Math.max(0, t.m_128451_("escrow"));
            p.goodsCount = t.m_128451_("goodsCount");
            // With no positive count the goods fall back to the same empty stack used as the field
            // default.
            p.goods    = p.goodsCount > 0 ? ItemStack.m_41712_(t.m_128469_("goods"))
                                          : ItemStack.f_41583_;
            p.expires  = t.m_128454_("expires");
            p.closedAt = t.m_128454_("closedAt");
            p.ownerUnread = t.m_128471_("ownerUnread");
            p.guestUnread = t.m_128471_("guestUnread");
            p.ownerHidden = t.m_128471_("ownerHidden");
            p.guestHidden = t.m_128471_("guestHidden");
            p.ownerMove = t.m_128445_("ownerMove");
            p.guestMove = t.m_128445_("guestMove");
            // 10 is the NBT compound tag type. Each line is saved as a compound.
            ListTag ls = t.m_128437_("lines", 10);
            for (int i = 0; i < ls.size(); i++) p.lines.add(Trades.Line.load(ls.m_128728_(i)));
            return p;
        }
    }

    // === persistence ===

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128356_("clock", clock);
        t.m_128356_("last", last);
        t.m_128379_("started", started);
        ListTag s = new ListTag();
        for (var o : shop)  s.add(o.save());
        t.m_128365_("shop", s);
        t.m_128356_("shopNextDay", shopNextDay);
        ListTag tr = new ListTag();
        for (var o : trader) tr.add(o.save());
        t.m_128365_("trader", tr);
        t.m_128356_("traderDay", traderDay);
        ListTag hl = new ListTag();
        for (var e : heat.entrySet()) {
            // Items without a registry key are left out of the save, because their heat could not
            // be matched to an item on load.
            var id = ForgeRegistries.ITEMS.getKey(e.getKey());
            if (id == null) continue;
            var he = new CompoundTag();
            he.m_128359_("id", id.toString());
            he.m_128347_("value", e.getValue());
            hl.add(he);
        }
        t.m_128365_("heat", hl);
        t.m_128356_("heatDay", heatDay);
        ListTag bl = new ListTag();
        for (var o : black) bl.add(o.save());
        t.m_128365_("black", bl);
        t.m_128356_("blackDay", blackDay);
        ListTag al = new ListTag();
        for (var l : auctions) al.add(l.save());
        t.m_128365_("auctions", al);
        ListTag ar = new ListTag();
        // The deque is written front to back, newest first. load appends in the same order, so the
        // order survives a round trip.
        for (var r : auctionResults) ar.add(r.save());
        t.m_128365_("auctionResults", ar);
        t.m_128405_("nextLot", nextLotId);
        t.m_128356_("nextLotAt", nextLotAt);
        t.m_128356_("auctionClock", auctionClock);
        t.m_128356_("auctionLast", auctionLast);
        ListTag bay = new ListTag();
        for (var e : this.bay) bay.add(e.save());
        t.m_128365_("bay", bay);
        t.m_128356_("bayCycle", bayCycle);
        t.m_128405_("nextEntry", nextEntryId);
        ListTag tl = new ListTag();
        for (var p : talks) tl.add(p.save());
        t.m_128365_("talks", tl);
        t.m_128405_("nextTalk", nextTalkId);
        CompoundTag nm = new CompoundTag();
        // Names are stored as a compound keyed by the UUID string, which load parses back.
        for (var e : names.entrySet()) nm.m_128359_(e.getKey().toString(), e.getValue());
        t.m_128365_("names", nm);
        return t;
    }

    public static World load(CompoundTag t) {
        World w = new World();
        w.clock = t.m_128454_("clock");
        w.last  = t.m_128441_("last")  ? t.m_128454_("last")  : Long.MIN_VALUE;
        w.started = t.m_128471_("started");
        ListTag s = t.m_128437_("shop", 10);
        for (int i = 0; i < s.size(); i++) {
            var o = Offers.ShopOffer.load(s.m_128728_(i));
            // Offers whose stack fails the m_41619_ check are dropped. The trader and black lists
            // below apply the same rule.
            if (!o.stack.m_41619_()) w.shop.add(o);
        }
        w.shopNextDay = t.m_128441_("shopNextDay") ? t.m_128454_("shopNextDay") : Long.MIN_VALUE;
        ListTag tr = t.m_128437_("trader", 10);
        for (int i = 0; i < tr.size(); i++) {
            var o = Offers.TraderOffer.load(tr.m_128728_(i));
            if (!o.stack.m_41619_()) w.trader.add(o);
        }
        w.traderDay = t.m_128441_("traderDay") ? t.m_128454_("traderDay") : Long.MIN_VALUE;
        ListTag hl = t.m_128437_("heat", 10);
        for (int i = 0; i < hl.size(); i++) {
            CompoundTag he = hl.m_128728_(i);
            // A heat entry whose item no longer resolves, or whose value is not positive, is dropped.
            var id = ResourceLocation.m_135820_(he.m_128461_("id"));
            var item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            double heatValue = he.m_128459_("value");
            // Rejects the fallback item and non-finite values as well as zero or negative heat.
            // For example, a value of 0.0 or NaN leaves that item out of the map.
            if (item != null && item != Items.f_41852_
                    && java.lang.Double.isFinite(heatValue)
                    && heatValue > 0D)
                w.heat.put(item, heatValue);
        }
        w.heatDay = t.m_128441_("heatDay") ? t.m_128454_("heatDay") : Long.MIN_VALUE;
        ListTag bl = t.m_128437_("black", 10);
        for (int i = 0; i < bl.size(); i++) {
            var o = Ventures.BlackOffer.load(bl.m_128728_(i));
            if (!o.stack.m_41619_()) w.black.add(o);
        }
        w.blackDay = t.m_128441_("blackDay") ? t.m_128454_("blackDay") : Long.MIN_VALUE;
        ListTag al = t.m_128437_("auctions", 10);
        for (int i = 0; i < al.size(); i++) {
            var l = Lot.load(al.m_128728_(i));
            // A lot is kept only if both its shown and prize stacks pass the emptiness check.
            if (!l.lot.shown.m_41619_() && !l.lot.prize.m_41619_()) w.auctions.add(l);
        }
        ListTag ar = t.m_128437_("auctionResults", 10);
        for (int i = 0; i < ar.size(); i++) w.auctionResults.addLast(Result.load(ar.m_128728_(i)));
        w.nextLotId = Math.max(1, t.m_128451_("nextLot"));
        // Guards against reusing a live lot id. For example, a stored nextLot of 3 with a restored
        // lot of id 7 yields 8.
        for (var l : w.auctions) w.nextLotId = Math.max(w.nextLotId, l.lot.id + 1);
        w.nextLotAt = t.m_128454_("nextLotAt");
        w.auctionClock = t.m_128454_("auctionClock");
        w.auctionLast = t.m_128441_("auctionLast") ? t.m_128454_("auctionLast") : Long.MIN_VALUE;
        ListTag bay = t.m_128437_("bay", 10);
        for (int i = 0; i < bay.size(); i++) w.bay.add(Bay.Entry.load(bay.m_128728_(i)));
        w.bayCycle = t.m_128441_("bayCycle") ? t.m_128454_("bayCycle") : Long.MIN_VALUE;
        // Never below 1_000_000, even for a save without the key.
        w.nextEntryId = Math.max(FIRST_ENTRY_ID, t.m_128451_("nextEntry"));
        ListTag tl = t.m_128437_("talks", 10);
        for (int i = 0; i < tl.size(); i++) {
            var ct = tl.m_128728_(i);
            // A talk missing either party is skipped.
            if (ct.m_128403_("owner") && ct.m_128403_("guest")) {
                var p = PeerTalk.load(ct);
                w.talks.add(p);
                // Raises the counter past every loaded talk, so a new talk cannot take an id
                // already in the list.
                w.nextTalkId = Math.max(w.nextTalkId, p.id + 1);
            }
        }
        // Takes the larger of the stored counter and the loaded ids. For example, a stored 5 with
        // a talk of id 9 gives 10, and a stored 12 with that talk keeps 12.
        w.nextTalkId = Math.max(w.nextTalkId, t.m_128451_("nextTalk"));
        CompoundTag nm = t.m_128469_("names");
        for (String k : nm.m_128431_()) {
            // Keys that do not parse as UUIDs are skipped, and the remaining names still load.
            try { w.names.put(java.util.UUID.fromString(k), nm.m_128461_(k)); }
            catch (IllegalArgumentException ignored) {}
        }
        return w;
    }
}
