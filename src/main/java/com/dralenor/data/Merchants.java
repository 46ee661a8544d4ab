/*
 * Holds the deals that merchants offer and converts each one to and from saved tag data and
 * network buffers. A Deal carries an item stack with its own count, a price, a normal price to
 * compare against, stock against units sold, and a restock day. The list helpers save or load many
 * deals at once, and loading leaves out any deal whose stack reports true from m_41619_. Save and
 * load pair fields by key name, while read must consume values in exactly the order write produced
 * them.
 */
package com.dralenor.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Merchant deals: storage and network serialization.
 */
public final class Merchants {
    public static final int WANDERER = 0;
    public static final int ONLINE = 1;

    public static final byte TRADE_ITEM = 0;
    public static final byte SHOP_ITEM = 1;

    /** One deal with its price, normal price and stock. */
    public static final class Deal {
        public ItemStack stack;   // item and count
        public int price;
        public int normal;
        public boolean tc;
        public boolean buying;
        public byte kind;
        public int stock;
        public int sold;
        /**
         * -1 is the value before any restock day is set; the network form shifts it up by one, so
         * -1 travels as 0.
         */
        public long restockDay = -1;

        public Deal(ItemStack stack, int price, int normal, boolean tc, boolean buying, byte kind, int stock) {
            this.stack = stack; this.price = price; this.normal = normal;
            this.tc = tc; this.buying = buying; this.kind = kind; this.stock = stock;
        }
        /**
         * Clamped at zero: stock 5 with 7 sold gives 0, not -2.
         */
        public int left() { return Math.max(0, stock - sold); }

        /**
         * Signed gap between price and normal in percent, positive when a sale is cheaper than
         * normal or a buy dearer than normal: price 80, normal 100, not buying gives (100 - 80) *
         * 100 / 100 = 20. A normal of zero or less returns 0 instead of dividing by it.
         */
        public int percent() {
            if (normal <= 0) return 0;
            return (int) Math.round((buying ? price - normal : normal - price) * 100.0 / normal);
        }

        // save
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128365_("item", stack.m_41739_(new CompoundTag()));
            t.m_128405_("count", stack.m_41613_());
            t.m_128405_("price", price);
            t.m_128405_("normal", normal);
            t.m_128379_("tc", tc);
            t.m_128379_("buying", buying);
            t.m_128344_("kind", kind);
            t.m_128405_("stock", stock);
            t.m_128405_("sold", sold);
            t.m_128356_("restock", restockDay);
            return t;
        }
        public static Deal load(CompoundTag t) {
            ItemStack s = ItemStack.m_41712_(t.m_128469_("item"));
            // A stored count of 0 or below becomes 1, but only for a stack where m_41619_ is
            // false.
            if (!s.m_41619_()) s.m_41764_(Math.max(1, t.m_128451_("count")));
            Deal d = new Deal(s, t.m_128451_("price"), t.m_128451_("normal"),
                    t.m_128471_("tc"), t.m_128471_("buying"), t.m_128445_("kind"), t.m_128451_("stock"));
            d.sold = t.m_128451_("sold");
            d.restockDay = t.m_128454_("restock");
            return d;
        }

        // networking
        public void write(FriendlyByteBuf buf) {
            // The stack goes out through m_255036_(1), and its real count follows as a separate
            // value that read puts back with a floor of 1; every field here must stay in the same
            // order as in read.
            buf.writeItemStack(stack.m_255036_(1), false);
            buf.m_130130_(stack.m_41613_());
            buf.m_130130_(price); buf.m_130130_(normal);
            buf.writeBoolean(tc); buf.writeBoolean(buying); buf.writeByte(kind);
            buf.m_130130_(stock); buf.m_130130_(sold); buf.m_130103_(restockDay + 1);
        }
        public static Deal read(FriendlyByteBuf buf) {
            ItemStack s = buf.m_130267_();
            int cnt = buf.m_130242_();                 // count travels separately as a VarInt
            if (!s.m_41619_()) s.m_41764_(Math.max(1, cnt));
            // Java evaluates these arguments left to right, so they consume price, normal, tc,
            // buying, kind and stock in the order write sent them.
            Deal d = new Deal(s, buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.readBoolean(), buf.readByte(), buf.m_130242_());
            d.sold = buf.m_130242_();
            // Undoes the +1 from write: a restockDay of -1 is sent as 0 and comes back as -1.
            d.restockDay = buf.m_130258_() - 1;
            return d;
        }
    }

    // save lists
    public static ListTag save(List<Deal> deals) {
        ListTag l = new ListTag();
        for (Deal d : deals) l.add(d.save());
        return l;
    }
    public static List<Deal> load(ListTag l) {
        List<Deal> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            Deal d = Deal.load(l.m_128728_(i));
            // A deal whose stack reports true from m_41619_ is left out, so the result can be
            // shorter than the tag list.
            if (!d.stack.m_41619_()) out.add(d);
        }
        return out;
    }
    public static ListTag list(CompoundTag t, String key) { return t.m_128437_(key, 10); }   // 10 = compound tag

    private Merchants() {}
}
