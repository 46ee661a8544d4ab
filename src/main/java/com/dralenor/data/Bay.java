/*
 * Holds one player's trading state: profile, ratings, own listings, chats with their haggles,
 * incoming parcels and a draft item. It moves that state two ways: save and load go to NBT, and
 * write and read go to a network buffer. The two paths differ. NBT keeps own listings, chats,
 * parcels, the draft and nextId, while the market list, clock and draftValue exist only in the
 * network form and come from the caller of write. Entry, Chat and Parcel follow the same pattern,
 * and each read must consume fields in exactly the order its write produced them.
 */
package com.dralenor.data;

import com.dralenor.economy.Market;
import com.dralenor.economy.Values;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public final class Bay {
    /**
     * SIZE is derived, 32 * 6 = 192, so changing PAGE or PAGES changes it too.
     */
    public static final int PAGE = 32, PAGES = 6, SIZE = PAGE * PAGES;
    public static final int SHOPS = 8, SHOP_DAYS = 6, SHOP_CELLS = 9;
    public static final int ACCOUNT_PRICE = 1_000, AVATARS = 32, NAME_LENGTH = 16;
    public static final int MAX_OWN = 6, MAX_OWN_SHOPS = 2, MAX_CHATS = 24;
    public static final int FEE = 50;
    public static final long HOUR = 1_000L;

    /**
     * Values for Entry.kind; ownShops counts SHOP entries, and display always shows them as one
     * item.
     */
    public static final byte SELL = 0, BUY = 1, SHOP = 2;

    /**
     * With HOUR at 1_000, these are 0, 2, 6, 24 and 48 HOURs, and OWN_DELIVERY is 0, 24 and 72.
     */
    public static final int[] DELIVERY = {0, 2_000, 6_000, 24_000, 48_000};
    public static final int[] OWN_DELIVERY = {0, 24_000, 72_000};

    public boolean account;
    public int avatar;
    public String name = "", nick = "";
    public long since;
    public int sales, purchases;
    public int ratingSum, ratingCount;
    /**
     * market is filled only by read; save and load leave it out, and write takes the market list
     * from its caller instead.
     */
    public final List<Entry> market = new ArrayList<>();
    public final List<Entry> own = new ArrayList<>();
    public final List<Chat> chats = new ArrayList<>();
    public final List<Parcel> parcels = new ArrayList<>();
    /**
     * The draft counts only while draftCount is above zero; load and read reset it to the empty
     * stack otherwise.
     */
    public ItemStack draft = ItemStack.f_41583_;
    public int draftCount, nextId = 1;
    /**
     * draftValue and clock are set only by read, from the sender's data, and are never saved.
     */
    public int draftValue;
    public long clock;

    /**
     * Mean star rating, returning 0.0 when there are no ratings to avoid dividing by zero; for
     * example, ratingSum 14 over ratingCount 3 gives about 4.67.
     */
    public double rating() {
        return ratingCount == 0 ? 0.0 : (double) ratingSum / ratingCount;
    }

    /**
     * Searches market first, then own, and returns the first entry with that id, or null when
     * neither list holds it.
     */
    public Entry entry(int id) {
        for (Entry entry : market)
            if (entry.id == id) return entry;
        for (Entry entry : own)
            if (entry.id == id) return entry;
        return null;
    }

    public Chat chat(int id) {
        for (Chat chat : chats)
            if (chat.id == id) return chat;
        return null;
    }

    public int ownShops() {
        int count = 0;
        for (Entry entry : own) if (entry.kind == SHOP) count++;
        return count;
    }

    public int waiting() {
        int count = 0;
        for (Chat chat : chats) if (chat.haggle.state == Trades.HaggleState.OPEN || chat.haggle.state == Trades.HaggleState.ASKING) count++;
        return count;
    }

    /**
     * Returns {low, high} bounds for a counteroffer. When the NPC sells, the player must go below
     * its offer, so the bounds are 1 to offer - 1. Otherwise the player must go above it. The top
     * is the listing's price when the chat is on the player's own listing and the entry was found,
     * and twice the offer otherwise; for example, offer 40 gives 41 to 80, and the max keeps offer
     * 0 at 1 to 1.
     */
    public static int[] range(Chat chat, Entry entry) {
        Trades.Haggle h = chat.haggle;
        if (h.npcSells) return new int[]{1, h.offer - 1};
        int top = chat.onOwn && entry != null ? entry.price : Math.max(h.offer + 1, h.offer * 2);
        return new int[]{h.offer + 1, top};
    }

    /**
     * Suggested counter price, passed through Market.nice. On an own listing it is the midpoint of
     * offer and list price, so 60 and 100 give 80.0. Otherwise it is 15% below an NPC's selling
     * offer or 15% above its buying offer, so 200 gives 170.0 or 230.0 before Market.nice.
     */
    public static int middle(Chat chat, Entry entry) {
        Trades.Haggle h = chat.haggle;
        if (chat.onOwn && entry != null) return Market.nice((h.offer + entry.price) / 2.0);
        return Market.nice(h.npcSells ? h.offer * 0.85 : h.offer * 1.15);
    }

    /**
     * One listing, from the market or the player's own; kind is SELL, BUY or SHOP. The item is
     * kept as a single-count stack, and quantities live in lot and stock.
     */
    public static final class Entry {
        public int id;
        public byte kind;
        public boolean own;
        public String seller = "";
        public int avatar;
        public byte persona;
        public int stars, reviews;
        public ItemStack stack = ItemStack.f_41583_;
        public int lot = 1, stock = 1, price;
        public boolean negotiable;
        public int delivery;
        public long expires, listedAt;
        public boolean sold;
        public int fair, soldCount, earned;
        public long nextVisit;

        /**
         * Stack used for showing the entry. Its count is lot clamped between 1 and the item's max
         * stack size, and always 1 for a SHOP; for example, lot 100 of a 64-stack item shows 64,
         * and lot 0 shows 1.
         */
        public ItemStack display() {
            return stack.m_255036_(Math.max(1, Math.min(stack.m_41741_(), kind == SHOP ? 1 : lot)));
        }

        /**
         * Writes every field, including nextVisit, which the network form leaves out; the item is
         * stored with count 1.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128344_("kind", kind);
            tag.m_128379_("own", own);
            tag.m_128359_("seller", seller);
            tag.m_128405_("avatar", avatar);
            tag.m_128344_("persona", persona);
            tag.m_128405_("stars", stars);
            tag.m_128405_("reviews", reviews);
            tag.m_128365_("item", stack.m_255036_(1).m_41739_(new CompoundTag()));
            tag.m_128405_("lot", lot);
            tag.m_128405_("stock", stock);
            tag.m_128405_("price", price);
            tag.m_128379_("negotiable", negotiable);
            tag.m_128405_("delivery", delivery);
            tag.m_128356_("expires", expires);
            tag.m_128356_("listedAt", listedAt);
            tag.m_128379_("sold", sold);
            tag.m_128405_("fair", fair);
            tag.m_128405_("soldCount", soldCount);
            tag.m_128405_("earned", earned);
            tag.m_128356_("nextVisit", nextVisit);
            return tag;
        }

        public static Entry load(CompoundTag tag) {
            Entry entry = new Entry();
            entry.id = tag.m_128451_("id");
            entry.kind = tag.m_128445_("kind");
            entry.own = tag.m_128471_("own");
            entry.seller = tag.m_128461_("seller");
            entry.avatar = tag.m_128451_("avatar");
            entry.persona = tag.m_128445_("persona");
            entry.stars = tag.m_128451_("stars");
            entry.reviews = tag.m_128451_("reviews");
            entry.stack = ItemStack.m_41712_(tag.m_128469_("item"));
            // lot is floored at 1, so a missing or zero value loads as 1; other missing keys come
            // back as 0, false or empty.
            entry.lot = Math.max(1, tag.m_128451_("lot"));
            entry.stock = tag.m_128451_("stock");
            entry.price = tag.m_128451_("price");
            entry.negotiable = tag.m_128471_("negotiable");
            entry.delivery = tag.m_128451_("delivery");
            entry.expires = tag.m_128454_("expires");
            entry.listedAt = tag.m_128454_("listedAt");
            entry.sold = tag.m_128471_("sold");
            entry.fair = tag.m_128451_("fair");
            entry.soldCount = tag.m_128451_("soldCount");
            entry.earned = tag.m_128451_("earned");
            entry.nextVisit = tag.m_128454_("nextVisit");
            return entry;
        }

        /**
         * The network form sends the own argument, not the field, so Bay.write marks market
         * entries false and own ones true. nextVisit is not sent and stays 0 on the reading side.
         * writeUtf rejects a seller name longer than 48 characters.
         */
        public void write(FriendlyByteBuf data, boolean own) {
            data.m_130130_(id);
            data.writeByte(kind);
            data.writeBoolean(own);
            data.m_130072_(seller, 48);
            data.m_130130_(avatar);
            data.writeByte(persona);
            data.m_130130_(stars);
            data.m_130130_(reviews);
            data.writeItemStack(stack.m_255036_(1), false);
            data.m_130130_(lot);
            data.m_130130_(stock);
            data.m_130130_(price);
            data.writeBoolean(negotiable);
            data.m_130130_(delivery);
            data.m_130103_(expires);
            data.m_130103_(listedAt);
            data.writeBoolean(sold);
            data.m_130130_(fair);
            data.m_130130_(soldCount);
            data.m_130130_(earned);
        }

        /**
         * Reads fields in the exact order write emits them; unlike load, it does not floor lot
         * here.
         */
        public static Entry read(FriendlyByteBuf data) {
            Entry entry = new Entry();
            entry.id = data.m_130242_();
            entry.kind = data.readByte();
            entry.own = data.readBoolean();
            entry.seller = data.m_130136_(48);
            entry.avatar = data.m_130242_();
            entry.persona = data.readByte();
            entry.stars = data.m_130242_();
            entry.reviews = data.m_130242_();
            entry.stack = data.m_130267_();
            entry.lot = data.m_130242_();
            entry.stock = data.m_130242_();
            entry.price = data.m_130242_();
            entry.negotiable = data.readBoolean();
            entry.delivery = data.m_130242_();
            entry.expires = data.m_130258_();
            entry.listedAt = data.m_130258_();
            entry.sold = data.readBoolean();
            entry.fair = data.m_130242_();
            entry.soldCount = data.m_130242_();
            entry.earned = data.m_130242_();
            return entry;
        }
    }

    /**
     * A conversation tied to an entry by entryId, with its own copy of the item, lot, kind and
     * list price. haggle has no default, so save and write need it set first.
     */
    public static final class Chat {
        public int id;
        public int entryId;
        public boolean onOwn;
        public ItemStack stack = ItemStack.f_41583_;
        public int lot = 1;
        public byte entryKind;
        public int listPrice;
        public int avatar;
        public boolean unread;
        public Trades.Haggle haggle;

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128405_("entry", entryId);
            tag.m_128379_("onOwn", onOwn);
            tag.m_128365_("item", stack.m_255036_(1).m_41739_(new CompoundTag()));
            tag.m_128405_("lot", lot);
            tag.m_128344_("kind", entryKind);
            tag.m_128405_("listPrice", listPrice);
            tag.m_128405_("avatar", avatar);
            tag.m_128379_("unread", unread);
            tag.m_128365_("haggle", haggle.save());
            return tag;
        }

        public static Chat load(CompoundTag tag) {
            Chat chat = new Chat();
            chat.id = tag.m_128451_("id");
            chat.entryId = tag.m_128451_("entry");
            chat.onOwn = tag.m_128471_("onOwn");
            chat.stack = ItemStack.m_41712_(tag.m_128469_("item"));
            // lot is floored at 1 on load, as in Entry.load.
            chat.lot = Math.max(1, tag.m_128451_("lot"));
            chat.entryKind = tag.m_128445_("kind");
            chat.listPrice = tag.m_128451_("listPrice");
            chat.avatar = tag.m_128451_("avatar");
            chat.unread = tag.m_128471_("unread");
            chat.haggle = Trades.Haggle.load(tag.m_128469_("haggle"));
            return chat;
        }

        public void write(FriendlyByteBuf data) {
            data.m_130130_(id);
            data.m_130130_(entryId);
            data.writeBoolean(onOwn);
            data.writeItemStack(stack.m_255036_(1), false);
            data.m_130130_(lot);
            data.writeByte(entryKind);
            data.m_130130_(listPrice);
            data.m_130130_(avatar);
            data.writeBoolean(unread);
            haggle.write(data);
        }

        public static Chat read(FriendlyByteBuf data) {
            Chat chat = new Chat();
            chat.id = data.m_130242_();
            chat.entryId = data.m_130242_();
            chat.onOwn = data.readBoolean();
            chat.stack = data.m_130267_();
            chat.lot = data.m_130242_();
            chat.entryKind = data.readByte();
            chat.listPrice = data.m_130242_();
            chat.avatar = data.m_130242_();
            chat.unread = data.readBoolean();
            chat.haggle = Trades.Haggle.read(data);
            return chat;
        }
    }

    /**
     * A quantity of items, kept as a single-count stack plus count, with an arrival time and a
     * sender name that the network form limits to 48 characters.
     */
    public static final class Parcel {
        public ItemStack stack = ItemStack.f_41583_;
        public int count;
        public long arrives;
        public String from = "";

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("item", stack.m_255036_(1).m_41739_(new CompoundTag()));
            tag.m_128405_("count", count);
            tag.m_128356_("arrives", arrives);
            tag.m_128359_("from", from);
            return tag;
        }

        public static Parcel load(CompoundTag tag) {
            Parcel parcel = new Parcel();
            parcel.stack = ItemStack.m_41712_(tag.m_128469_("item"));
            parcel.count = tag.m_128451_("count");
            parcel.arrives = tag.m_128454_("arrives");
            parcel.from = tag.m_128461_("from");
            return parcel;
        }

        public void write(FriendlyByteBuf data) {
            data.writeItemStack(stack.m_255036_(1), false);
            data.m_130130_(count);
            data.m_130103_(arrives);
            data.m_130072_(from, 48);
        }

        public static Parcel read(FriendlyByteBuf data) {
            Parcel parcel = new Parcel();
            parcel.stack = data.m_130267_();
            parcel.count = data.m_130242_();
            parcel.arrives = data.m_130258_();
            parcel.from = data.m_130136_(48);
            return parcel;
        }
    }

    /**
     * Writes only persistent state and leaves out market, clock and draftValue. Own listings go
     * through list, and chats and parcels are built inline the same way.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("account", account);
        tag.m_128405_("avatar", avatar);
        tag.m_128359_("name", name);
        tag.m_128359_("nick", nick);
        tag.m_128356_("since", since);
        tag.m_128405_("sales", sales);
        tag.m_128405_("purchases", purchases);
        tag.m_128405_("ratingSum", ratingSum);
        tag.m_128405_("ratingCount", ratingCount);
        tag.m_128365_("own", list(own));
        ListTag chats = new ListTag();
        for (Chat chat : this.chats) chats.add(chat.save());
        tag.m_128365_("chats", chats);
        ListTag parcels = new ListTag();
        for (Parcel parcel : this.parcels) parcels.add(parcel.save());
        tag.m_128365_("parcels", parcels);
        tag.m_128365_("draft", draft.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128405_("draftCount", draftCount);
        tag.m_128405_("nextId", nextId);
        return tag;
    }

    private static ListTag list(List<Entry> entries) {
        ListTag tag = new ListTag();
        for (Entry entry : entries) tag.add(entry.save());
        return tag;
    }

    public static Bay load(CompoundTag nbt) {
        Bay bay = new Bay();
        bay.account = nbt.m_128471_("account");
        bay.avatar = nbt.m_128451_("avatar");
        bay.name = nbt.m_128461_("name");
        bay.nick = nbt.m_128461_("nick");
        bay.since = nbt.m_128454_("since");
        bay.sales = nbt.m_128451_("sales");
        bay.purchases = nbt.m_128451_("purchases");
        bay.ratingSum = nbt.m_128451_("ratingSum");
        bay.ratingCount = nbt.m_128451_("ratingCount");
        ListTag own = nbt.m_128437_("own", 10);
        for (int i = 0; i < own.size(); i++) bay.own.add(Entry.load(own.m_128728_(i)));
        ListTag chats = nbt.m_128437_("chats", 10);
        for (int i = 0; i < chats.size(); i++) bay.chats.add(Chat.load(chats.m_128728_(i)));
        ListTag parcels = nbt.m_128437_("parcels", 10);
        for (int i = 0; i < parcels.size(); i++) bay.parcels.add(Parcel.load(parcels.m_128728_(i)));
        bay.draftCount = nbt.m_128451_("draftCount");
        // The draft stack is read back only when draftCount is positive, so a leftover tag with a
        // zero count loads as empty.
        bay.draft = bay.draftCount > 0 ? ItemStack.m_41712_(nbt.m_128469_("draft")) : ItemStack.f_41583_;
        // nextId never loads below 1, so a save without it restarts numbering at 1.
        bay.nextId = Math.max(1, nbt.m_128451_("nextId"));
        return bay;
    }

    /**
     * Builds the client view. The clock and market come from the caller, not this object, and the
     * chat count covers this.chats plus peerChats, so read gets them back as one list. Each
     * section is a count followed by its items, in the order read expects.
     */
    public void write(FriendlyByteBuf data, long clock, List<Entry> market, List<Chat> peerChats) {
        data.m_130103_(clock);
        data.writeBoolean(account);
        data.m_130130_(avatar);
        data.m_130072_(name, 32);
        data.m_130072_(nick, 32);
        data.m_130103_(since);
        data.m_130130_(sales);
        data.m_130130_(purchases);
        data.m_130130_(ratingSum);
        data.m_130130_(ratingCount);
        data.m_130130_(market.size());
        for (Entry entry : market) entry.write(data, false);
        data.m_130130_(own.size());
        for (Entry entry : own) entry.write(data, true);
        data.m_130130_(chats.size() + peerChats.size());
        for (Chat chat : chats) chat.write(data);
        for (Chat chat : peerChats) chat.write(data);
        data.m_130130_(parcels.size());
        for (Parcel parcel : parcels) parcel.write(data);
        data.writeItemStack(draft.m_255036_(1), false);
        data.m_130130_(draftCount);
        // resale value of one draft item, sent in hundredths
        data.m_130130_(draftCount > 0 ? (int) Math.round(Values.resale(draft.m_255036_(1)) * 100.0) : 0);
    }

    /**
     * Mirrors write. draftValue arrives in hundredths, so 235 means a resale of 2.35, and the
     * draft is emptied when draftCount is not positive.
     */
    public static Bay read(FriendlyByteBuf data) {
        Bay bay = new Bay();
        bay.clock = data.m_130258_();
        bay.account = data.readBoolean();
        bay.avatar = data.m_130242_();
        bay.name = data.m_130136_(32);
        bay.nick = data.m_130136_(32);
        bay.since = data.m_130258_();
        bay.sales = data.m_130242_();
        bay.purchases = data.m_130242_();
        bay.ratingSum = data.m_130242_();
        bay.ratingCount = data.m_130242_();
        int marketSize = data.m_130242_();
        for (int i = 0; i < marketSize; i++) bay.market.add(Entry.read(data));
        int ownSize = data.m_130242_();
        for (int i = 0; i < ownSize; i++) bay.own.add(Entry.read(data));
        int chatCount = data.m_130242_();
        for (int i = 0; i < chatCount; i++) bay.chats.add(Chat.read(data));
        int parcelCount = data.m_130242_();
        for (int i = 0; i < parcelCount; i++) bay.parcels.add(Parcel.read(data));
        bay.draft = data.m_130267_();
        bay.draftCount = data.m_130242_();
        bay.draftValue = data.m_130242_();
        if (bay.draftCount <= 0) bay.draft = ItemStack.f_41583_;
        return bay;
    }
}
