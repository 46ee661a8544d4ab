/*
 * Holds the trading data model: a Listing for an item the player puts up, each with a list of
 * Haggle threads, each with a list of dialogue Lines. Each level has a save/load pair that turns
 * it into a CompoundTag and back for storage, and Listing and Haggle also have a write/read pair
 * for a network buffer. Both directions nest downward: Listing calls Haggle, and Haggle calls or
 * inlines Line. The buffer form carries fewer fields than the saved form, so a copy built by read
 * keeps defaults for the rest.
 */
package com.dralenor.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Only a holder for the speaker constants and the nested types; the private constructor keeps it
 * from being instantiated.
 */
public final class Trades {

    // who speaks on a line of dialogue
    public static final byte BUYER = 0;
    public static final byte PLAYER = 1;
    public static final byte SYSTEM = 2;

    private Trades() {
    }

    /**
     * One dialogue entry, where who is one of BUYER, PLAYER or SYSTEM; load reads back the same
     * three keys that save writes, so a key renamed in one must be renamed in the other.
     */
    public record Line(byte who, String key, int amount) {

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128344_("who", who);
            t.m_128359_("key", key);
            t.m_128405_("amount", amount);
            return t;
        }

        static Line load(CompoundTag t) {
            return new Line(t.m_128445_("who"), t.m_128461_("key"), t.m_128451_("amount"));
        }
    }

    /**
     * save stores the ordinal, so reordering or inserting constants changes the meaning of every
     * stored state; VALUES caches values() so load can index without building a new array on each
     * call.
     */
    public enum HaggleState {
        OPEN,
        THINKING,
        CLOSED,
        ASKING;

        public static final HaggleState[] VALUES = values();
    }

    // one buyer's negotiation thread: its dialogue lines and its own negotiation state
    public static final class Haggle {

        /**
         * These three are the only fields the constructor sets; every other field keeps its Java
         * default or initializer until load, read or other code fills it in.
         */
        public final int id;
        public final String buyer;
        public final int tint;

        // the current offer on the table
        public int offer;
        public HaggleState state = HaggleState.OPEN;
        public boolean last;

        /**
         * Filled in order by say, and both save and write keep that order.
         */
        public final List<Line> lines = new ArrayList<>();

        public byte persona;
        public int mood;
        public boolean npcSells;
        // -1 when unset
        public byte question = -1;

        public boolean firm;
        // -1 when unset
        public byte lastMove = -1;
        // set only on the wire, never saved
        public boolean peer;

        public int limit;
        public int patience;
        public int round;
        public int counter;

        // world times
        public long expires;
        public long replyAt;

        public int lean;
        public int asked;

        // -1 when unset
        public byte pending = -1;

        public Haggle(int id, String buyer, int tint) {
            this.id = id;
            this.buyer = buyer;
            this.tint = tint;
        }

        public void say(byte who, String key, int amount) {
            lines.add(new Line(who, key, amount));
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", id);
            t.m_128359_("buyer", buyer);
            t.m_128405_("tint", tint);
            t.m_128405_("offer", offer);
            t.m_128344_("state", (byte) state.ordinal());
            t.m_128379_("last", last);
            t.m_128405_("limit", limit);
            t.m_128405_("patience", patience);
            t.m_128405_("round", round);
            t.m_128405_("counter", counter);
            t.m_128356_("expires", expires);
            t.m_128356_("replyAt", replyAt);
            t.m_128344_("persona", persona);
            t.m_128405_("mood", mood);
            t.m_128379_("npcSells", npcSells);
            t.m_128344_("question", question);
            t.m_128379_("firm", firm);
            t.m_128344_("lastMove", lastMove);
            t.m_128405_("lean", lean);
            t.m_128405_("asked", asked);
            t.m_128344_("pending", pending);

            ListTag ls = new ListTag();
            for (Line l : lines) ls.add(l.save());
            t.m_128365_("lines", ls);
            return t;
        }

        public static Haggle load(CompoundTag t) {
            Haggle h = new Haggle(t.m_128451_("id"), t.m_128461_("buyer"), t.m_128451_("tint"));
            h.offer = t.m_128451_("offer");
            // Clamps the stored value into the enum's index range so that a bad value cannot
            // throw: 7 becomes 3 (ASKING) and -2 becomes 0 (OPEN).
            h.state = HaggleState.VALUES[Math.max(0, Math.min(HaggleState.VALUES.length - 1, t.m_128445_("state")))];
            h.last = t.m_128471_("last");

            h.limit = t.m_128451_("limit");
            h.patience = t.m_128451_("patience");
            h.round = t.m_128451_("round");
            h.counter = t.m_128451_("counter");
            h.expires = t.m_128454_("expires");
            h.replyAt = t.m_128454_("replyAt");

            h.persona = t.m_128445_("persona");
            h.mood = t.m_128451_("mood");
            h.npcSells = t.m_128471_("npcSells");
            // When the key check fails, the field falls back to -1, the unset marker, instead of a
            // value that could pass for a set one; lastMove and pending below follow the same
            // rule.
            h.question = t.m_128441_("question") ? t.m_128445_("question") : -1;
            h.firm = t.m_128471_("firm");
            h.lastMove = t.m_128441_("lastMove") ? t.m_128445_("lastMove") : -1;
            h.lean = t.m_128451_("lean");
            h.asked = t.m_128451_("asked");

            h.pending = t.m_128441_("pending") ? t.m_128445_("pending") : -1;

            // 10 = compound tag type
            ListTag ls = t.m_128437_("lines", 10);
            // Lines are rebuilt in their saved order.
            for (int i = 0; i < ls.size(); i++) h.lines.add(Line.load(ls.m_128728_(i)));
            return h;
        }

        /**
         * The buffer has no keys, so the order here must match read exactly. limit, patience,
         * round, counter, expires, replyAt, lean, asked and pending are not sent, so a received
         * copy keeps 0 for these, except pending, which stays at -1.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            // read passes the same 32 for this string and for each line key.
            buf.m_130072_(buyer, 32);
            buf.writeInt(tint);
            buf.m_130130_(offer);
            buf.m_130068_(state);
            buf.writeBoolean(last);

            buf.writeByte(persona);
            // clamped so it fits in a byte
            buf.writeByte(Math.max(-100, Math.min(100, mood)));
            buf.writeBoolean(npcSells);
            buf.writeByte(question);

            buf.writeBoolean(firm);
            buf.writeByte(lastMove);
            // This is the only place peer leaves the object; save never stores it.
            buf.writeBoolean(peer);

            // The count comes first so read knows how many entries follow, and each entry is three
            // values in the order read consumes them.
            buf.m_130130_(lines.size());
            for (Line l : lines) {
                buf.writeByte(l.who);
                buf.m_130072_(l.key, 32);
                buf.m_130130_(l.amount);
            }
        }

        public static Haggle read(FriendlyByteBuf buf) {
            Haggle h = new Haggle(buf.m_130242_(), buf.m_130136_(32), buf.readInt());
            h.offer = buf.m_130242_();
            h.state = buf.m_130066_(HaggleState.class);
            h.last = buf.readBoolean();

            h.persona = buf.readByte();
            // Receives the clamped mood, so a saved mood of 250 arrives as 100.
            h.mood = buf.readByte();
            h.npcSells = buf.readBoolean();
            h.question = buf.readByte();

            h.firm = buf.readBoolean();
            h.lastMove = buf.readByte();
            h.peer = buf.readBoolean();

            // The same count that write sent, so the loop consumes exactly the bytes that were
            // written for the lines.
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++)
                h.lines.add(new Line(buf.readByte(), buf.m_130136_(32), buf.m_130242_()));
            return h;
        }
    }

    // one thing the player has put up for trading, with all of its negotiation threads
    public static final class Listing {

        public final ItemStack stack;
        public int fair;
        public int price;
        public boolean negotiable;
        public boolean listed;
        public long listedAt;

        public final List<Haggle> threads = new ArrayList<>();

        public long nextVisit;

        public int nextThreadId;

        public Listing(ItemStack stack, int fair) {
            this.stack = stack;
            this.fair = fair;
        }

        /**
         * Linear search that returns the first thread with a matching id, or null when none
         * matches.
         */
        public Haggle thread(int id) {
            for (Haggle h : threads) if (h.id == id) return h;
            return null;
        }

        /**
         * Counts every state other than CLOSED. For threads in OPEN, THINKING and CLOSED this
         * returns 2, while waiting returns 1.
         */
        public int openThreads() {
            int n = 0;
            for (Haggle h : threads) if (h.state != HaggleState.CLOSED) n++;
            return n;
        }

        /**
         * Counts only OPEN threads, so THINKING and ASKING threads are left out.
         */
        public int waiting() {
            int n = 0;
            for (Haggle h : threads) if (h.state == HaggleState.OPEN) n++;
            return n;
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // The stack is stored as a nested compound under "item", and load rebuilds it from
            // that same key.
            t.m_128365_("item", stack.m_41739_(new CompoundTag()));
            t.m_128405_("fair", fair);
            t.m_128405_("price", price);
            t.m_128379_("negotiable", negotiable);
            t.m_128379_("listed", listed);
            t.m_128356_("listedAt", listedAt);
            t.m_128356_("nextVisit", nextVisit);
            // nextVisit and nextThreadId are saved here but not sent by write, so a Listing built
            // by read holds 0 for both.
            t.m_128405_("nextThreadId", nextThreadId);
            ListTag ls = new ListTag();
            for (Haggle h : threads) ls.add(h.save());
            t.m_128365_("threads", ls);
            return t;
        }

        public static Listing load(CompoundTag t) {
            Listing l = new Listing(ItemStack.m_41712_(t.m_128469_("item")), t.m_128451_("fair"));
            l.price = t.m_128451_("price");
            l.negotiable = t.m_128471_("negotiable");
            l.listed = t.m_128471_("listed");
            l.listedAt = t.m_128454_("listedAt");
            l.nextVisit = t.m_128454_("nextVisit");
            l.nextThreadId = t.m_128451_("nextThreadId");
            // 10 = compound tag type
            ListTag ls = t.m_128437_("threads", 10);
            for (int i = 0; i < ls.size(); i++) l.threads.add(Haggle.load(ls.m_128728_(i)));
            return l;
        }

        // peer threads are sent after the listing's own threads, in the same format
        public void write(FriendlyByteBuf buf, List<Haggle> peers) {
            buf.writeItemStack(stack, false);
            buf.m_130130_(fair);
            buf.m_130130_(price);
            buf.writeBoolean(negotiable);
            buf.writeBoolean(listed);
            buf.m_130103_(listedAt);
            // Writes one count for both lists together: with 2 own threads and 1 peer, 3 is sent
            // and read loops 3 times.
            buf.m_130130_(threads.size() + peers.size());
            for (Haggle h : threads) h.write(buf);
            for (Haggle h : peers) h.write(buf);
        }

        public static Listing read(FriendlyByteBuf buf) {
            // Reads in the same order write uses. Peer threads end up in the same threads list
            // after the listing's own threads, and only each Haggle's peer flag sets them apart.
            Listing l = new Listing(buf.m_130267_(), buf.m_130242_());
            l.price = buf.m_130242_();
            l.negotiable = buf.readBoolean();
            l.listed = buf.readBoolean();
            l.listedAt = buf.m_130258_();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) l.threads.add(Haggle.read(buf));
            return l;
        }
    }
}
