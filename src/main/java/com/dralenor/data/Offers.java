/*
 * Defines the records behind shop offers, one-time trader offers, item orders and history lines.
 * Each can write itself to a tag and read itself back, and can do the same with a network buffer.
 * Tag save and load pair values by key name, so their order is free, but each read method must
 * consume values in exactly the order its write produced them. The anomaly fields hold NORMAL,
 * CRASH or BUBBLE next to normalPrice, the price without an anomaly; both are set after
 * construction and stay 0 until assigned.
 */
package com.dralenor.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Offers, orders and history entries: storage and network serialization.
 */
public final class Offers {
    /**
     * Codes held in the anomaly fields of ShopOffer and TraderOffer, saved and sent as plain ints.
     */
    public static final int NORMAL = 0;
    public static final int CRASH  = 1;   // items cheap
    public static final int BUBBLE = 2;   // items expensive

    /**
     * Shop offer: a stack with limited stock and a unit price.
     * normalPrice is the price without an anomaly.
     */
    public static final class ShopOffer {
        public final ItemStack stack;
        public final int stock;
        public final int unitPrice;
        /**
         * sold is the only count that can change; stock and unitPrice are final, so a new stock or
         * price needs a new ShopOffer.
         */
        public int sold;
        public int anomaly;
        public int normalPrice;
        public ShopOffer(ItemStack stack, int stock, int unitPrice, int sold) {
            this.stack = stack;
            this.stock = stock;
            this.unitPrice = unitPrice;
            this.sold = sold;
        }
        /**
         * Units still available, never below zero: stock 5 with 7 sold gives 0.
         */
        public int left() { return Math.max(0, stock - sold); }

        // save
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128365_("item", stack.m_41739_(new CompoundTag()));
            t.m_128405_("stock", stock);
            t.m_128405_("price", unitPrice);
            t.m_128405_("sold", sold);
            t.m_128405_("anomaly", anomaly);
            t.m_128405_("normalPrice", normalPrice);
            return t;
        }
        public static ShopOffer load(CompoundTag t) {
            ShopOffer o = new ShopOffer(ItemStack.m_41712_(t.m_128469_("item")),
                    t.m_128451_("stock"), t.m_128451_("price"), t.m_128451_("sold"));
            o.anomaly = t.m_128451_("anomaly");
            o.normalPrice = t.m_128451_("normalPrice");
            return o;
        }

        // networking
        public void write(FriendlyByteBuf buf) {
            // The order stack, stock, unitPrice, sold, anomaly, normalPrice must match read below.
            buf.writeItemStack(stack, false);
            buf.m_130130_(stock); buf.m_130130_(unitPrice); buf.m_130130_(sold);
            buf.m_130130_(anomaly); buf.m_130130_(normalPrice);
        }
        public static ShopOffer read(FriendlyByteBuf buf) {
            // Constructor arguments are evaluated left to right, so stock, unitPrice and sold are
            // read in the order write sent them.
            ShopOffer o = new ShopOffer(buf.m_130267_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
            o.anomaly = buf.m_130242_();
            o.normalPrice = buf.m_130242_();
            return o;
        }
    }

    /**
     * Trader offer: one stack at one price, sold once.
     */
    public static final class TraderOffer {
        public final ItemStack stack;
        public final int price;
        /**
         * Only sold, anomaly and normalPrice can change after construction; the stack and price
         * are final.
         */
        public boolean sold;
        public int anomaly;    // NORMAL, CRASH or BUBBLE
        public int normalPrice;
        public TraderOffer(ItemStack stack, int price, boolean sold) {
            this.stack = stack;
            this.price = price;
            this.sold = sold;
        }

        // save
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128365_("item", stack.m_41739_(new CompoundTag()));
            t.m_128405_("price", price);
            t.m_128379_("sold", sold);
            t.m_128405_("anomaly", anomaly);
            t.m_128405_("normalPrice", normalPrice);
            return t;
        }
        public static TraderOffer load(CompoundTag t) {
            TraderOffer o = new TraderOffer(ItemStack.m_41712_(t.m_128469_("item")), t.m_128451_("price"), t.m_128471_("sold"));
            o.anomaly = t.m_128451_("anomaly");
            o.normalPrice = t.m_128451_("normalPrice");
            return o;
        }

        // networking
        public void write(FriendlyByteBuf buf) {
            buf.writeItemStack(stack, false);
            buf.m_130130_(price);
            buf.writeBoolean(sold);
            buf.m_130130_(anomaly); buf.m_130130_(normalPrice);
        }
        public static TraderOffer read(FriendlyByteBuf buf) {
            // Reads the stack, price and sold flag in write order; anomaly and normalPrice follow.
            TraderOffer o = new TraderOffer(buf.m_130267_(), buf.m_130242_(), buf.readBoolean());
            o.anomaly = buf.m_130242_();
            o.normalPrice = buf.m_130242_();
            return o;
        }
    }

    /** History entry kind with its display color. */
    public enum HistoryKind {
        TASK(0xFFF6C445),       // gold
        BONUS(0xFFB98CF5),      // violet
        PURCHASE(0xFF5AA9F0),   // blue
        SALE(0xFF5FD38D),       // green
        ORDER(0xFFE08A5B),      // orange
        ADMIN(0xFF8892A4),      // gray
        INVEST(0xFF4FC4B0),     // teal
        SERVICE(0xFFD77BBA),    // pink
        MARKET(0xFF5FD4F0),     // cyan
        TRANSFER(0xFFF0A048);   // orange

        /**
         * A cached copy of values(), so mapping a stored ordinal back to a constant does not build
         * a new array on each lookup.
         */
        public static final HistoryKind[] VALUES = values();
        public final int color;
        HistoryKind(int color) { this.color = color; }
    }

    /** One history line: kind, amount, day and text. */
    public record HistoryEntry(HistoryKind kind, int amount, long day, Component text) {
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // Stored by ordinal, so reordering constants or inserting new ones before existing
            // ones changes what saved entries load as.
            t.m_128344_("kind", (byte) kind.ordinal());
            t.m_128405_("amount", amount);
            t.m_128356_("day", day);
            t.m_128359_("text", Component.Serializer.m_130703_(text));
            return t;
        }
        public static HistoryEntry load(CompoundTag t) {
            // Clamps the stored byte into 0..VALUES.length - 1: with ten kinds, a stored 12 loads
            // as TRANSFER and -3 as TASK, so an unknown kind never throws.
            int ki = Math.max(0, Math.min(HistoryKind.VALUES.length - 1, t.m_128445_("kind")));
            Component c;
            try { c = Component.Serializer.m_130701_(t.m_128461_("text")); }
            catch (RuntimeException e) { c = null; }   // malformed text falls back to empty
            // A null result from the parser is treated like a parse failure and also gives an
            // empty component.
            return new HistoryEntry(HistoryKind.VALUES[ki], t.m_128451_("amount"), t.m_128454_("day"),
                    c == null ? Component.m_237119_() : c);
        }

        // networking
        public void write(FriendlyByteBuf buf) {
            // amount goes as a fixed four-byte int while day and text use their own writers, so
            // read must take kind, amount, day and text in this order.
            buf.m_130068_(kind);
            buf.writeInt(amount);
            buf.m_130103_(day);
            buf.m_130083_(text);
        }
        public static HistoryEntry read(FriendlyByteBuf buf) {
            // Arguments are evaluated left to right, which reads kind, amount, day and text in
            // write order.
            return new HistoryEntry(buf.m_130066_(HistoryKind.class), buf.readInt(), buf.m_130258_(), buf.m_130238_());
        }
    }

    /** Item order; due the day after it was placed unless loaded otherwise. */
    public static final class Order {
        public ItemStack stack;
        public final long orderedDay;
        public final int feePaid;
        public boolean delivered;
        public int price;
        public long expiresDay;
        /**
         * Defaults to the day after orderedDay; load keeps that default when the tag has no due
         * key, while the network form always sends the actual value.
         */
        public long dueDay;
        public boolean delayed;
        public Order(ItemStack stack, long day, int feePaid) {
            this.stack = stack;
            this.orderedDay = day;
            this.feePaid = feePaid;
            this.dueDay = day + 1;
        }

        // save
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128365_("item", stack.m_41739_(new CompoundTag()));
            t.m_128356_("ordered", orderedDay);
            t.m_128405_("fee", feePaid);
            t.m_128379_("delivered", delivered);
            t.m_128405_("price", price);
            t.m_128356_("expires", expiresDay);
            t.m_128356_("due", dueDay);
            t.m_128379_("delayed", delayed);
            return t;
        }
        public static Order load(CompoundTag t) {
            Order o = new Order(ItemStack.m_41712_(t.m_128469_("item")), t.m_128454_("ordered"), t.m_128451_("fee"));
            o.delivered = t.m_128471_("delivered");
            o.price = t.m_128451_("price");
            o.expiresDay = t.m_128454_("expires");
            // Only a present due key overrides the constructor's orderedDay + 1: an order saved on
            // day 40 without a due key loads as due on day 41.
            if (t.m_128441_("due")) o.dueDay = t.m_128454_("due");
            o.delayed = t.m_128471_("delayed");
            return o;
        }

        // networking
        public void write(FriendlyByteBuf buf) {
            buf.writeItemStack(stack, false);
            buf.m_130103_(orderedDay);
            buf.m_130130_(feePaid);
            buf.writeBoolean(delivered);
            buf.m_130130_(price);
            buf.m_130103_(expiresDay);
            buf.m_130103_(dueDay);
            buf.writeBoolean(delayed);
        }
        public static Order read(FriendlyByteBuf buf) {
            // Reads the stack, orderedDay and feePaid in write order; the constructor sets dueDay
            // to orderedDay + 1, and the dueDay that was sent replaces it below.
            Order o = new Order(buf.m_130267_(), buf.m_130258_(), buf.m_130242_());
            o.delivered = buf.readBoolean();
            o.price = buf.m_130242_();
            o.expiresDay = buf.m_130258_();
            o.dueDay = buf.m_130258_();
            o.delayed = buf.readBoolean();
            return o;
        }
    }

    private Offers() {}
}
