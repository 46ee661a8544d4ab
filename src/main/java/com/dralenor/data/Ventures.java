/*
 * Defines the plain records behind the shop's back-office systems and moves each of them between
 * two formats: save/load to a compound tag for storage, and write/read to a network buffer. In
 * every type the write and read methods must handle fields in the same order, because the buffer
 * carries no keys. Book collects every record list plus the id counters and running totals. Its
 * save/load round-trips the stored state, while its write builds one viewer's snapshot from a
 * World state and today's rates, which its read restores into the rate fields. The load paths
 * clamp values into fixed ranges, drop entries whose item or stack did not resolve, and raise id
 * counters past the ids already in use.
 */
package com.dralenor.data;

import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.MarketTrends;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shop's back office: suppliers, staff, wholesale, contracts, market
 * research, auctions and the black market.
 *
 * <p>Every type here is plain data with NBT save/load and network sync.
 */
public final class Ventures {

    /**
     * Private constructor: the class only groups nested types and static helpers and is never
     * instantiated.
     */
    private Ventures() {
    }

    /**
     * Gives the item's registry key as a string for saving. A null item, or one the registry has
     * no key for, gives an empty string.
     */
    static String itemId(Item item) {
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "" : id.toString();
    }

    /**
     * Inverse of itemId: parses the key and looks it up in the registry. A key that does not
     * parse, an unknown item and the Items.f_41852_ entry all come back as null, so callers test
     * for null rather than for a sentinel item. Book.load drops wholesale lots and contracts whose
     * item is null.
     */
    static Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        return item == null || item == Items.f_41852_ ? null : item;
    }

    /**
     * Sends -1 for a null item and the item's numeric id otherwise, so readItem can tell "no item"
     * apart from any real id.
     */
    static void writeItem(FriendlyByteBuf buf, Item item) {
        buf.m_130130_(item == null ? -1 : Item.m_41393_(item));
    }

    /**
     * Mirror of writeItem. A negative id becomes null without any lookup, and the Items.f_41852_
     * entry is also mapped to null, matching what item() does for saved keys.
     */
    static Item readItem(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        Item item = id < 0 ? null : Item.m_41445_(id);
        return item == Items.f_41852_ ? null : item;
    }

    /**
     * Saves the stack's data from a count-1 form of the stack and keeps the real count under its
     * own Amount key, so the amount does not depend on how the stack data stores counts.
     */
    static CompoundTag saveStack(ItemStack stack) {
        CompoundTag tag = stack.m_255036_(1).m_41739_(new CompoundTag());
        tag.m_128405_("Amount", stack.m_41613_());
        return tag;
    }

    /**
     * Rebuilds the stack, then restores Amount with a floor of 1: Amount 0 gives count 1 and
     * Amount 300 gives 300. An empty stack is left empty, and a tag without Amount keeps whatever
     * count the stack data held.
     */
    static ItemStack loadStack(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag);
        if (!stack.m_41619_() && tag.m_128441_("Amount")) {
            stack.m_41764_(Math.max(1, tag.m_128451_("Amount")));
        }
        return stack;
    }

    /** The stack goes over the wire with its count clamped to 1..64; the real amount follows separately. */
    static void writeStack(FriendlyByteBuf buf, ItemStack stack) {
        // Example: a count of 200 goes into the stack as 64, then 200 follows; a count of 0 goes
        // in as 1, then 0 follows.
        buf.writeItemStack(stack.m_255036_(Math.min(64, Math.max(1, stack.m_41613_()))), false);
        // readStack reads this raw count straight after the stack, so these two writes must stay
        // in this order.
        buf.m_130130_(stack.m_41613_());
    }

    /**
     * The amount rides beside the stack because the synced stack's count is
     * clamped; the real amount is restored from it.
     */
    static ItemStack readStack(FriendlyByteBuf buf) {
        // Reads the stack first, then the count that writeStack always appends.
        ItemStack stack = buf.m_130267_();
        // The count is read even when the stack is empty so that the buffer stays aligned for the
        // fields that follow.
        int count = buf.m_130242_();
        if (!stack.m_41619_()) {
            // The count is applied only to a non-empty stack and is floored at 1, so a count of 0
            // sent with a non-empty stack arrives as 1.
            stack.m_41764_(Math.max(1, count));
        }
        return stack;
    }

    /** A hired supplier serving a storefront. */
    public static final class Supplier {

        /**
         * Looked up by Book.supplier; Book.load raises nextSupplierId above the largest id it
         * loads.
         */
        public int id;
        /**
         * pack.items limits how many entries load() keeps in items.
         */
        public Business.Pack pack = Business.Pack.SINGLE;
        /** Index of the storefront served. */
        public int storeId = -1;
        /**
         * Items delivered to storeId. serves() checks this list with contains, and load() keeps
         * the entries distinct and no more than pack.items.
         */
        public final List<Item> items = new ArrayList<>();
        /** Dimension and position this supplier is bound to. */
        public ResourceLocation dimension;
        public BlockPos pos;
        public int wage;
        public long hiredDay;
        /**
         * Starts at -1. It is written with writeLong and read with readLong, while hiredDay and
         * delivered use m_130103_ and m_130258_; read() follows the same choice field by field.
         */
        public long lastDelivery = -1L;
        public long delivered;
        public int unpaid;
        /**
         * Holds one of the status constants declared below.
         */
        public int status;
        /**
         * Saved and loaded but not written to the buffer, so a Supplier built by read() has token
         * 0.
         */
        public int token;

        /**
         * Status codes for the status field. They are stored and synced as bare ints, so
         * renumbering them changes the meaning of values already saved.
         */
        public static final int IDLE = 0;
        public static final int READY = 1;
        public static final int NO_CHEST = 2;
        public static final int EMPTY = 3;
        public static final int NO_STORE = 4;
        public static final int UNPAID = 5;

        /**
         * True only when both position and dimension are set; a supplier whose dimension failed to
         * parse on load stays unbound.
         */
        public boolean bound() {
            return pos != null && dimension != null;
        }

        /**
         * Matches only the given store index and an item held in items; the item check uses
         * List.contains, which compares with equals.
         */
        public boolean serves(int store, Item item) {
            return storeId == store && items.contains(item);
        }

        /**
         * Items are stored as registry key strings. The location keys are left out entirely when
         * the supplier is unbound, and load() restores a location only when both keys are present.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128405_("pack", pack.ordinal());
            tag.m_128405_("store", storeId);
            ListTag items = new ListTag();
            for (Item item : this.items) {
                items.add(StringTag.m_129297_(itemId(item)));
            }
            tag.m_128365_("items", items);
            if (bound()) {
                tag.m_128359_("dim", dimension.toString());
                tag.m_128356_("pos", pos.m_121878_());
            }
            tag.m_128405_("wage", wage);
            tag.m_128356_("hired", hiredDay);
            tag.m_128356_("last", lastDelivery);
            tag.m_128356_("delivered", delivered);
            tag.m_128405_("unpaid", unpaid);
            tag.m_128405_("status", status);
            tag.m_128405_("token", token);
            // Always set on save. load() rescales the wage only when this flag is absent, so
            // removing it would shrink every wage on the next load.
            tag.m_128379_("mc", true);
            return tag;
        }

        /**
         * Rebuilds a supplier from a tag, clamping wage and unpaid at zero and dropping items that
         * no longer resolve.
         */
        static Supplier load(CompoundTag tag) {
            Supplier s = new Supplier();
            s.id = tag.m_128451_("id");
            // The pack is restored before the items because its item count caps the loop below.
            s.pack = Business.Pack.byId(tag.m_128451_("pack"));
            s.storeId = tag.m_128451_("store");
            ListTag items = tag.m_128437_("items", 8);
            // Stops once pack.items entries are kept, so a tag with more items than the pack
            // allows is trimmed. Keys that do not resolve and duplicates are skipped without
            // counting toward the cap.
            for (int i = 0; i < items.size() && s.items.size() < s.pack.items; i++) {
                Item item = item(items.m_128778_(i));
                if (item != null && !s.items.contains(item)) {
                    s.items.add(item);
                }
            }
            if (tag.m_128441_("dim") && tag.m_128441_("pos")) {
                s.dimension = ResourceLocation.m_135820_(tag.m_128461_("dim"));
                // If the dimension key does not parse, pos also stays null, which leaves the
                // supplier unbound.
                s.pos = s.dimension == null ? null : BlockPos.m_122022_(tag.m_128454_("pos"));
            }
            s.wage = Math.max(0, tag.m_128451_("wage"));
            // Wage conversion for tags without the flag: 5000 becomes round(5000 × 1.10 / 100) =
            // 55, and 20 becomes round(0.22) = 0, which is raised to 1.
            if (!tag.m_128471_("mc")) {
                s.wage = Math.max(1, Math.round(s.wage * 1.10f / 100f));
            }
            s.hiredDay = tag.m_128454_("hired");
            s.lastDelivery = tag.m_128454_("last");
            s.delivered = tag.m_128454_("delivered");
            s.unpaid = Math.max(0, tag.m_128451_("unpaid"));
            s.status = tag.m_128451_("status");
            s.token = tag.m_128451_("token");
            return s;
        }

        /**
         * Sends every field except token, in the exact order read() consumes them.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130130_(pack.ordinal());
            // Shifted by one so the unset value -1 is sent as 0; read() subtracts one.
            buf.m_130130_(storeId + 1);
            buf.m_130130_(items.size());
            for (Item item : items) {
                writeItem(buf, item);
            }
            // A boolean comes before the location so read() knows whether to consume a dimension
            // and a position.
            buf.writeBoolean(bound());
            if (bound()) {
                buf.m_130085_(dimension);
                buf.m_130064_(pos);
            }
            buf.m_130130_(wage);
            buf.m_130103_(hiredDay);
            buf.writeLong(lastDelivery);
            buf.m_130103_(delivered);
            buf.m_130130_(unpaid);
            buf.m_130130_(status);
        }

        /**
         * Restores a supplier from the buffer. Values are taken as sent, apart from the item
         * filter.
         */
        static Supplier read(FriendlyByteBuf buf) {
            Supplier s = new Supplier();
            s.id = buf.m_130242_();
            s.pack = Business.Pack.byId(buf.m_130242_());
            s.storeId = buf.m_130242_() - 1;
            int count = buf.m_130242_();
            for (int i = 0; i < count; i++) {
                Item item = readItem(buf);
                // Every item is still read to keep the buffer aligned, but null items and any past
                // the FULL pack's count are discarded. This path caps at Pack.FULL.items rather
                // than this supplier's own pack and does not check for duplicates.
                if (item != null && i < Business.Pack.FULL.items) {
                    s.items.add(item);
                }
            }
            if (buf.readBoolean()) {
                s.dimension = buf.m_130281_();
                s.pos = buf.m_130135_();
            }
            s.wage = buf.m_130242_();
            s.hiredDay = buf.m_130258_();
            s.lastDelivery = buf.readLong();
            s.delivered = buf.m_130258_();
            s.unpaid = buf.m_130242_();
            s.status = buf.m_130242_();
            return s;
        }
    }

    /** A hired employee. */
    public static final class Employee {

        /**
         * Looked up by Book.employee; Book.load raises nextStaffId above the largest id it loads.
         */
        public int id;
        public String name = "";
        public Business.Role role = Business.Role.SELLER;
        public int skill = 1;
        /** 500–2000. */
        public int personal = 1000;
        public int wage;
        /**
         * Store index, -1 when unassigned; it is sent shifted by one, like slot.
         */
        public int storeId = -1;
        /**
         * -1 when unset; write adds one and read subtracts it.
         */
        public int slot = -1;
        public Business.Strategy strategy = Business.Strategy.FAIR;
        public long hiredDay;
        public int unpaid;
        public long work;
        public Business.Pay pay = Business.Pay.STANDARD;
        /**
         * load() clamps morale to 0..100 and falls back to MORALE_START when the key is missing.
         */
        public double morale = Business.MORALE_START;
        public double xp;
        /** Index into Business.STOCK_AT. */
        public int mode;
        /**
         * Clamped on load by Business.clampOffset, whose range depends on strategy.
         */
        public int offset;

        /**
         * Saves every field by key; the mc flag marks the wage as already on the current scale.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128359_("name", name);
            tag.m_128405_("role", role.ordinal());
            tag.m_128405_("skill", skill);
            tag.m_128405_("personal", personal);
            tag.m_128405_("wage", wage);
            tag.m_128405_("store", storeId);
            tag.m_128405_("slot", slot);
            tag.m_128405_("strategy", strategy.ordinal());
            tag.m_128356_("hired", hiredDay);
            tag.m_128405_("unpaid", unpaid);
            tag.m_128356_("work", work);
            tag.m_128405_("pay", pay.ordinal());
            tag.m_128347_("morale", morale);
            tag.m_128347_("xp", xp);
            tag.m_128405_("mode", mode);
            tag.m_128405_("offset", offset);
            tag.m_128379_("mc", true);
            return tag;
        }

        /**
         * Rebuilds an employee from a tag, clamping each numeric field into its allowed range and
         * filling defaults for keys that are absent.
         */
        static Employee load(CompoundTag tag) {
            Employee e = new Employee();
            e.id = tag.m_128451_("id");
            e.name = tag.m_128461_("name");
            e.role = Business.Role.byId(tag.m_128451_("role"));
            e.skill = Business.clampSkill(tag.m_128451_("skill"));
            // Same 500..2000 range as the field's documented bounds: a stored 3000 becomes 2000
            // and 0 becomes 500.
            e.personal = Math.max(500, Math.min(2000, tag.m_128451_("personal")));
            e.wage = Math.max(0, tag.m_128451_("wage"));
            // Same wage rescale as Supplier.load, applied only when the tag lacks the mc flag.
            if (!tag.m_128471_("mc")) {
                e.wage = Math.max(1, Math.round(e.wage * 1.10f / 100f));
            }
            e.storeId = tag.m_128451_("store");
            e.slot = tag.m_128451_("slot");
            e.strategy = Business.Strategy.byId(tag.m_128451_("strategy"));
            e.hiredDay = tag.m_128454_("hired");
            e.unpaid = Math.max(0, tag.m_128451_("unpaid"));
            e.work = tag.m_128454_("work");
            // A missing pay key falls back to STANDARD; a present value goes through Pay.byId.
            e.pay = Business.Pay.byId(tag.m_128441_("pay") ? tag.m_128451_("pay") : Business.Pay.STANDARD.ordinal());
            e.morale = tag.m_128441_("morale") ? Math.max(0, Math.min(100, tag.m_128459_("morale"))) : Business.MORALE_START;
            e.xp = Math.max(0, tag.m_128459_("xp"));
            // Kept as a valid index into Business.STOCK_AT: if STOCK_AT had three entries, a
            // stored 7 would become 2 and -1 would become 0.
            e.mode = Math.max(0, Math.min(Business.STOCK_AT.length - 1, tag.m_128451_("mode")));
            // Must run after strategy is loaded, because the clamp range depends on the strategy.
            e.offset = Business.clampOffset(e.strategy, tag.m_128451_("offset"));
            return e;
        }

        /**
         * Sends the fields in the order read() expects; name is written with limit 32 and read
         * back with the same limit.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130072_(name, 32);
            buf.m_130130_(role.ordinal());
            buf.m_130130_(skill);
            buf.m_130130_(personal);
            buf.m_130130_(wage);
            // storeId and slot are shifted by one so their unset value -1 is sent as 0.
            buf.m_130130_(storeId + 1);
            buf.m_130130_(slot + 1);
            buf.m_130130_(strategy.ordinal());
            buf.m_130103_(hiredDay);
            buf.m_130130_(unpaid);
            buf.m_130103_(work);
            buf.m_130130_(pay.ordinal());
            // morale and xp are narrowed to float for sync, so values on the receiving side can
            // differ slightly from the stored doubles.
            buf.writeFloat((float) morale);
            buf.writeFloat((float) xp);
            buf.m_130130_(mode);
            // offset uses writeInt and readInt, not the encoding used for the other int fields.
            buf.writeInt(offset);
        }

        /**
         * Only skill is clamped on this path; personal, wage, mode and offset are taken as sent.
         */
        static Employee read(FriendlyByteBuf buf) {
            Employee e = new Employee();
            e.id = buf.m_130242_();
            e.name = buf.m_130136_(32);
            e.role = Business.Role.byId(buf.m_130242_());
            e.skill = Business.clampSkill(buf.m_130242_());
            e.personal = buf.m_130242_();
            e.wage = buf.m_130242_();
            e.storeId = buf.m_130242_() - 1;
            e.slot = buf.m_130242_() - 1;
            e.strategy = Business.Strategy.byId(buf.m_130242_());
            e.hiredDay = buf.m_130258_();
            e.unpaid = buf.m_130242_();
            e.work = buf.m_130258_();
            e.pay = Business.Pay.byId(buf.m_130242_());
            e.morale = buf.readFloat();
            e.xp = buf.readFloat();
            e.mode = buf.m_130242_();
            e.offset = buf.readInt();
            return e;
        }
    }

    /** A job applicant. */
    public record Applicant(String name, int skill, int personal) {

        /**
         * Saves the applicant's name, skill and personal value by key.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("name", name);
            tag.m_128405_("skill", skill);
            tag.m_128405_("personal", personal);
            return tag;
        }

        static Applicant load(CompoundTag tag) {
            // Clamps skill through Business.clampSkill and personal to 500..2000, as Employee.load
            // does.
            return new Applicant(tag.m_128461_("name"), Business.clampSkill(tag.m_128451_("skill")),
                    Math.max(500, Math.min(2000, tag.m_128451_("personal"))));
        }

        /**
         * Field order here must match the argument order in read().
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130072_(name, 32);
            buf.m_130130_(skill);
            buf.m_130130_(personal);
        }

        static Applicant read(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the reads consume name, skill
            // and personal in the order write() sent them; personal is not clamped here.
            return new Applicant(buf.m_130136_(32), Business.clampSkill(buf.m_130242_()), buf.m_130242_());
        }
    }

    /** One offer of the wholesale desk: a number of lots of one item. */
    public static final class WholesaleLot {

        /**
         * Book.load and Book.read drop any lot whose item is null.
         */
        public Item item;
        /** Units per lot. */
        public int count;
        /**
         * Price of a single unit; total() multiplies it by count.
         */
        public int unitPrice;
        /**
         * Number of lots offered; sold counts those already taken, and left() gives the
         * difference.
         */
        public int lots;
        public int sold;
        public int permille;

        /**
         * Never negative: lots 5 with sold 7 gives 0.
         */
        public int left() {
            return Math.max(0, lots - sold);
        }

        /**
         * Price of one lot, computed in long so the product cannot overflow int, then capped at
         * 1073741823. Example: unitPrice 50 and count 64 give 3200; unitPrice 2,000,000 and count
         * 1000 give 2,000,000,000, which is cut to the cap.
         */
        public int total() {
            return (int) Math.min(1073741823L, (long) unitPrice * count);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("item", itemId(item));
            tag.m_128405_("count", count);
            tag.m_128405_("price", unitPrice);
            tag.m_128405_("lots", lots);
            tag.m_128405_("sold", sold);
            tag.m_128405_("permille", permille);
            return tag;
        }

        /**
         * count, unitPrice and lots are floored at 1 and sold at 0; permille is taken as stored.
         */
        static WholesaleLot load(CompoundTag tag) {
            WholesaleLot lot = new WholesaleLot();
            lot.item = item(tag.m_128461_("item"));
            lot.count = Math.max(1, tag.m_128451_("count"));
            lot.unitPrice = Math.max(1, tag.m_128451_("price"));
            lot.lots = Math.max(1, tag.m_128451_("lots"));
            lot.sold = Math.max(0, tag.m_128451_("sold"));
            lot.permille = tag.m_128451_("permille");
            return lot;
        }

        void write(FriendlyByteBuf buf) {
            writeItem(buf, item);
            buf.m_130130_(count);
            buf.m_130130_(unitPrice);
            buf.m_130130_(lots);
            buf.m_130130_(sold);
            buf.m_130130_(permille);
        }

        /**
         * Values are taken as sent, with no clamping.
         */
        static WholesaleLot read(FriendlyByteBuf buf) {
            WholesaleLot lot = new WholesaleLot();
            lot.item = readItem(buf);
            lot.count = buf.m_130242_();
            lot.unitPrice = buf.m_130242_();
            lot.lots = buf.m_130242_();
            lot.sold = buf.m_130242_();
            lot.permille = buf.m_130242_();
            return lot;
        }
    }

    /** A delivery contract with a firm. */
    public static final class Contract {

        /**
         * Looked up by Book.contract; Book.load raises nextContractId above the largest id it
         * loads.
         */
        public int id;
        /**
         * Sent with limit 64, which read() matches.
         */
        public String firm = "";
        public Item item;
        public int amount;
        public int delivered;
        public int reward;
        public int bonusMc;
        public int penalty;
        public int days;
        /**
         * Book.activeContracts counts only contracts with this flag set.
         */
        public boolean accepted;
        public long deadline;

        /**
         * Units still owed: amount 100 with 40 delivered leaves 60, and overdelivery gives 0
         * rather than a negative number.
         */
        public int missing() {
            return Math.max(0, amount - delivered);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128359_("firm", firm);
            tag.m_128359_("item", itemId(item));
            tag.m_128405_("amount", amount);
            tag.m_128405_("delivered", delivered);
            tag.m_128405_("reward", reward);
            tag.m_128405_("bonus", bonusMc);
            tag.m_128405_("penalty", penalty);
            tag.m_128405_("days", days);
            tag.m_128379_("accepted", accepted);
            tag.m_128356_("deadline", deadline);
            return tag;
        }

        /**
         * Floors amount and days at 1 and reward, bonus, penalty and delivered at 0; the bonusMc
         * field is stored under the key "bonus".
         */
        static Contract load(CompoundTag tag) {
            Contract c = new Contract();
            c.id = tag.m_128451_("id");
            c.firm = tag.m_128461_("firm");
            c.item = item(tag.m_128461_("item"));
            c.amount = Math.max(1, tag.m_128451_("amount"));
            c.delivered = Math.max(0, tag.m_128451_("delivered"));
            c.reward = Math.max(0, tag.m_128451_("reward"));
            c.bonusMc = Math.max(0, tag.m_128451_("bonus"));
            c.penalty = Math.max(0, tag.m_128451_("penalty"));
            c.days = Math.max(1, tag.m_128451_("days"));
            c.accepted = tag.m_128471_("accepted");
            c.deadline = tag.m_128454_("deadline");
            return c;
        }

        /**
         * Sends every field, firm with limit 64, in the order read() consumes them.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130072_(firm, 64);
            writeItem(buf, item);
            buf.m_130130_(amount);
            buf.m_130130_(delivered);
            buf.m_130130_(reward);
            buf.m_130130_(bonusMc);
            buf.m_130130_(penalty);
            buf.m_130130_(days);
            buf.writeBoolean(accepted);
            buf.m_130103_(deadline);
        }

        static Contract read(FriendlyByteBuf buf) {
            Contract c = new Contract();
            c.id = buf.m_130242_();
            c.firm = buf.m_130136_(64);
            c.item = readItem(buf);
            c.amount = buf.m_130242_();
            c.delivered = buf.m_130242_();
            c.reward = buf.m_130242_();
            c.bonusMc = buf.m_130242_();
            c.penalty = buf.m_130242_();
            c.days = buf.m_130242_();
            c.accepted = buf.readBoolean();
            c.deadline = buf.m_130258_();
            return c;
        }
    }

    /** A market research report. Current while its forecast still covers today. */
    public static final class Report {

        /**
         * Restored through Study.byId on both load and read.
         */
        public Business.Study study = Business.Study.BRIEF;
        public boolean analyst;
        /** Day the report was produced. */
        public long day;
        /** [category][day] forecast values. */
        public int[][] forecast = new int[Category.COUNT][0];
        /**
         * -1 means no rumor. load() resets values at or above Category.COUNT to -1, and sync
         * shifts the value by one.
         */
        public int rumorCategory = -1;
        public boolean rumorUp;
        public long rumorDay;

        /**
         * Number of forecast days, taken from the first row; a forecast with no rows gives 0.
         */
        public int days() {
            return forecast.length == 0 ? 0 : forecast[0].length;
        }

        /**
         * Inclusive bound: a report from day 10 with 5 forecast days is current through day 15,
         * and one with 0 days only through its own day.
         */
        public boolean current(long today) {
            return day + days() >= today;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("study", study.ordinal());
            tag.m_128379_("analyst", analyst);
            tag.m_128356_("day", day);
            ListTag rows = new ListTag();
            for (int[] row : forecast) {
                rows.add(new IntArrayTag(row));
            }
            tag.m_128365_("forecast", rows);
            tag.m_128405_("rumor", rumorCategory);
            tag.m_128379_("rumorUp", rumorUp);
            tag.m_128356_("rumorDay", rumorDay);
            return tag;
        }

        /**
         * Rebuilds the forecast as a full Category.COUNT by days grid, whatever shape the stored
         * rows had.
         */
        static Report load(CompoundTag tag) {
            Report r = new Report();
            r.study = Business.Study.byId(tag.m_128451_("study"));
            r.analyst = tag.m_128471_("analyst");
            r.day = tag.m_128454_("day");
            ListTag rows = tag.m_128437_("forecast", 11);
            // The row length comes from the first stored row. Shorter rows leave trailing zeros
            // and longer rows are cut to that length.
            int days = rows.isEmpty() ? 0 : rows.m_128767_(0).length;
            r.forecast = new int[Category.COUNT][days];
            // Stored rows beyond Category.COUNT are ignored, and categories with no stored row
            // stay all zero.
            for (int c = 0; c < Math.min(rows.size(), Category.COUNT); c++) {
                int[] row = rows.m_128767_(c);
                System.arraycopy(row, 0, r.forecast[c], 0, Math.min(row.length, days));
            }
            r.rumorCategory = tag.m_128451_("rumor");
            // Only the upper bound is checked here; a stored negative value is kept as it is.
            if (r.rumorCategory >= Category.COUNT) {
                r.rumorCategory = -1;
            }
            r.rumorUp = tag.m_128471_("rumorUp");
            r.rumorDay = tag.m_128454_("rumorDay");
            return r;
        }

        /**
         * Sends the day count, then the grid flattened category by category. read() assumes
         * Category.COUNT rows of that length, so both sides need the same category count.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(study.ordinal());
            buf.writeBoolean(analyst);
            buf.m_130103_(day);
            buf.m_130130_(days());
            for (int[] row : forecast) {
                for (int value : row) {
                    buf.m_130130_(value);
                }
            }
            // Shifted by one so the no-rumor value -1 is sent as 0.
            buf.m_130130_(rumorCategory + 1);
            buf.writeBoolean(rumorUp);
            buf.m_130103_(rumorDay);
        }

        static Report read(FriendlyByteBuf buf) {
            Report r = new Report();
            r.study = Business.Study.byId(buf.m_130242_());
            r.analyst = buf.readBoolean();
            r.day = buf.m_130258_();
            // The day count is capped at 16 before the grid is allocated.
            int days = Math.min(16, buf.m_130242_());
            r.forecast = new int[Category.COUNT][days];
            for (int c = 0; c < Category.COUNT; c++) {
                for (int d = 0; d < days; d++) {
                    r.forecast[c][d] = buf.m_130242_();
                }
            }
            // Undoes the shift applied in write().
            r.rumorCategory = buf.m_130242_() - 1;
            r.rumorUp = buf.readBoolean();
            r.rumorDay = buf.m_130258_();
            return r;
        }
    }

    /** A single auction lot. */
    public static final class AuctionLot {

        /**
         * Looked up by Book.lot; Book.load raises nextLotId above the largest id it loads.
         */
        public int id;
        /**
         * Book.load keeps a lot only when both shown and prize are non-empty.
         */
        public ItemStack shown = ItemStack.f_41583_;
        /** Not sent to clients. */
        public ItemStack prize = ItemStack.f_41583_;
        public boolean mystery;
        public int estimate;
        public int start;
        public int bid;
        public boolean anyBid;
        /**
         * Name of the current high bidder, synced with limit 32.
         */
        public String leader = "";
        /**
         * Book.reserved sums playerBid over every lot where this is set.
         */
        public boolean playerLeads;
        public int playerBid;
        public long end;
        public int bids;
        public int bidders;
        /**
         * ceiling and nextNpc are saved but not included in write(), so a lot built by read() has
         * both at 0.
         */
        public int ceiling;
        public long nextNpc;
        public boolean joined;
        /**
         * Falls back on load to 7200 ticks before end when the key is missing.
         */
        public long begin;
        public final List<Bid> history = new ArrayList<>();
        /**
         * Upper bound on history, applied by addBid, load and read.
         */
        public static final int HISTORY = 4;

        /**
         * Delegates to Business.minBid with the current bid, the starting price and whether any
         * bid has been placed.
         */
        public int minBid() {
            return Business.minBid(bid, start, anyBid);
        }

        /** Newest first; keeps at most HISTORY entries. */
        public void addBid(String name, int amount, boolean player) {
            // The new bid goes to index 0, then the oldest entries are dropped from the end. With
            // four entries already held, adding a fifth removes the former fourth.
            history.add(0, new Bid(name, amount, player));
            while (history.size() > HISTORY) {
                history.remove(history.size() - 1);
            }
        }

        public record Bid(String name, int amount, boolean player) {
        }

        /**
         * Unlike write(), this stores prize, ceiling and nextNpc, so the saved tag is a superset
         * of what gets synced.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("id", id);
            tag.m_128365_("shown", saveStack(shown));
            tag.m_128365_("prize", saveStack(prize));
            tag.m_128379_("mystery", mystery);
            tag.m_128405_("estimate", estimate);
            tag.m_128405_("start", start);
            tag.m_128405_("bid", bid);
            tag.m_128379_("anyBid", anyBid);
            tag.m_128359_("leader", leader);
            tag.m_128379_("playerLeads", playerLeads);
            tag.m_128405_("playerBid", playerBid);
            tag.m_128356_("end", end);
            tag.m_128405_("bids", bids);
            tag.m_128405_("bidders", bidders);
            tag.m_128405_("ceiling", ceiling);
            tag.m_128356_("nextNpc", nextNpc);
            tag.m_128379_("joined", joined);
            tag.m_128356_("begin", begin);
            ListTag log = new ListTag();
            for (Bid bid : history) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("name", bid.name());
                entry.m_128405_("amount", bid.amount());
                entry.m_128379_("player", bid.player());
                log.add(entry);
            }
            tag.m_128365_("history", log);
            return tag;
        }

        /**
         * Rebuilds a lot from a tag, flooring estimate and start at 1 and the bid amounts at 0.
         */
        static AuctionLot load(CompoundTag tag) {
            AuctionLot lot = new AuctionLot();
            lot.id = tag.m_128451_("id");
            lot.shown = loadStack(tag.m_128469_("shown"));
            lot.prize = loadStack(tag.m_128469_("prize"));
            lot.mystery = tag.m_128471_("mystery");
            lot.estimate = Math.max(1, tag.m_128451_("estimate"));
            lot.start = Math.max(1, tag.m_128451_("start"));
            lot.bid = Math.max(0, tag.m_128451_("bid"));
            lot.anyBid = tag.m_128471_("anyBid");
            lot.leader = tag.m_128461_("leader");
            lot.playerLeads = tag.m_128471_("playerLeads");
            lot.playerBid = Math.max(0, tag.m_128451_("playerBid"));
            lot.end = tag.m_128454_("end");
            lot.bids = tag.m_128451_("bids");
            lot.bidders = tag.m_128451_("bidders");
            lot.ceiling = tag.m_128451_("ceiling");
            lot.nextNpc = tag.m_128454_("nextNpc");
            lot.joined = tag.m_128471_("joined");
            // Without a stored begin time, assume the lot began 7200 ticks before its end.
            lot.begin = tag.m_128441_("begin") ? tag.m_128454_("begin") : lot.end - 7200L;
            // Entries are kept in stored order, newest first, and any past HISTORY are skipped.
            for (Tag entry : tag.m_128437_("history", 10)) {
                CompoundTag bid = (CompoundTag) entry;
                if (lot.history.size() < HISTORY) {
                    lot.history.add(new Bid(bid.m_128461_("name"), bid.m_128451_("amount"), bid.m_128471_("player")));
                }
            }
            return lot;
        }

        /**
         * playerName is the viewer's name; it only decides the player flag on each history entry.
         */
        void write(FriendlyByteBuf buf, String playerName) {
            buf.m_130130_(id);
            writeStack(buf, shown);
            buf.writeBoolean(mystery);
            buf.m_130130_(estimate);
            buf.m_130130_(start);
            buf.m_130130_(bid);
            buf.writeBoolean(anyBid);
            buf.m_130072_(leader, 32);
            buf.writeBoolean(playerLeads);
            buf.m_130130_(playerBid);
            buf.m_130103_(end);
            buf.m_130130_(bids);
            buf.m_130130_(bidders);
            buf.writeBoolean(joined);
            buf.m_130103_(begin);
            buf.m_130130_(history.size());
            for (Bid bid : history) {
                buf.m_130072_(bid.name(), 32);
                buf.m_130130_(bid.amount());
                // The flag is true only when the bid was marked as a player's and the bidder's
                // name equals the viewer's, so other players' bids arrive unmarked.
                buf.writeBoolean(bid.player() && bid.name().equals(playerName));
            }
        }

        /**
         * Restores a lot from the buffer; fields left out by write() keep their defaults, and
         * prize stays empty.
         */
        static AuctionLot read(FriendlyByteBuf buf) {
            AuctionLot lot = new AuctionLot();
            lot.id = buf.m_130242_();
            lot.shown = readStack(buf);
            lot.mystery = buf.readBoolean();
            lot.estimate = buf.m_130242_();
            lot.start = buf.m_130242_();
            lot.bid = buf.m_130242_();
            lot.anyBid = buf.readBoolean();
            lot.leader = buf.m_130136_(32);
            lot.playerLeads = buf.readBoolean();
            lot.playerBid = buf.m_130242_();
            lot.end = buf.m_130258_();
            lot.bids = buf.m_130242_();
            lot.bidders = buf.m_130242_();
            lot.joined = buf.readBoolean();
            lot.begin = buf.m_130258_();
            // The history count is capped at HISTORY before the entries are read.
            int bids = Math.min(HISTORY, buf.m_130242_());
            for (int i = 0; i < bids; i++) {
                lot.history.add(new Bid(buf.m_130136_(32), buf.m_130242_(), buf.readBoolean()));
            }
            return lot;
        }
    }

    /** A finished auction lot. */
    public record AuctionResult(ItemStack stack, int price, String winner, boolean player, long day) {

        /**
         * Saves the stack with saveStack so its full amount survives.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("stack", saveStack(stack));
            tag.m_128405_("price", price);
            tag.m_128359_("winner", winner);
            tag.m_128379_("player", player);
            tag.m_128356_("day", day);
            return tag;
        }

        /**
         * Restores the result by key; price and winner are taken as stored.
         */
        static AuctionResult load(CompoundTag tag) {
            return new AuctionResult(loadStack(tag.m_128469_("stack")), tag.m_128451_("price"),
                    tag.m_128461_("winner"), tag.m_128471_("player"), tag.m_128454_("day"));
        }

        /**
         * writeStack goes first because read() calls readStack as its first argument.
         */
        void write(FriendlyByteBuf buf) {
            writeStack(buf, stack);
            buf.m_130130_(price);
            buf.m_130072_(winner, 32);
            buf.writeBoolean(player);
            buf.m_130103_(day);
        }

        static AuctionResult read(FriendlyByteBuf buf) {
            // Arguments are evaluated left to right, which reproduces the write order: stack,
            // price, winner, player, day.
            return new AuctionResult(readStack(buf), buf.m_130242_(), buf.m_130136_(32), buf.readBoolean(), buf.m_130258_());
        }
    }

    /** One offer of the black market desk. */
    public static final class BlackOffer {

        /**
         * Book.load drops offers whose stack loads empty.
         */
        public ItemStack stack = ItemStack.f_41583_;
        /**
         * Floored at 1 on load, as value is.
         */
        public int price;
        public boolean tc;
        public int value;
        /**
         * Clamped to 0..100 on load.
         */
        public int risk;
        /**
         * Defaults to 1, both here and when the stock key is missing on load.
         */
        public int stock = 1;
        public int sold;
        public boolean rare;
        public boolean sp;

        /**
         * Never negative: stock 3 with sold 5 gives 0.
         */
        public int left() {
            return Math.max(0, stock - sold);
        }

        /**
         * Saves every field by key, so the order of the puts does not matter here, unlike in
         * write().
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("stack", saveStack(stack));
            tag.m_128405_("price", price);
            tag.m_128405_("value", value);
            tag.m_128405_("risk", risk);
            tag.m_128405_("stock", stock);
            tag.m_128405_("sold", sold);
            tag.m_128379_("tc", tc);
            tag.m_128379_("rare", rare);
            tag.m_128379_("sp", sp);
            return tag;
        }

        static BlackOffer load(CompoundTag tag) {
            BlackOffer o = new BlackOffer();
            o.stack = loadStack(tag.m_128469_("stack"));
            o.price = Math.max(1, tag.m_128451_("price"));
            o.value = Math.max(1, tag.m_128451_("value"));
            o.risk = Math.max(0, Math.min(100, tag.m_128451_("risk")));
            // A missing key gives 1 and a stored value is floored at 1.
            o.stock = tag.m_128441_("stock") ? Math.max(1, tag.m_128451_("stock")) : 1;
            o.sold = Math.max(0, tag.m_128451_("sold"));
            o.tc = tag.m_128471_("tc");
            o.rare = tag.m_128471_("rare");
            o.sp = tag.m_128471_("sp");
            return o;
        }

        /**
         * Here tc comes right after the stack, and read() consumes it in that same position.
         */
        void write(FriendlyByteBuf buf) {
            writeStack(buf, stack);
            buf.writeBoolean(tc);
            buf.m_130130_(price);
            buf.m_130130_(value);
            buf.m_130130_(risk);
            buf.m_130130_(stock);
            buf.m_130130_(sold);
            buf.writeBoolean(rare);
            buf.writeBoolean(sp);
        }

        /**
         * Values are taken as sent, with no clamping.
         */
        static BlackOffer read(FriendlyByteBuf buf) {
            BlackOffer o = new BlackOffer();
            o.stack = readStack(buf);
            o.tc = buf.readBoolean();
            o.price = buf.m_130242_();
            o.value = buf.m_130242_();
            o.risk = buf.m_130242_();
            o.stock = buf.m_130242_();
            o.sold = buf.m_130242_();
            o.rare = buf.readBoolean();
            o.sp = buf.readBoolean();
            return o;
        }
    }

    /** Everything the systems remember. */
    public static final class Book {

        /**
         * Tested with Business.License.AUCTION.in in write() to decide whether members-only
         * auction lots go to the viewer.
         */
        public int licenses;

        public final List<Supplier> suppliers = new ArrayList<>();
        /**
         * Next id to hand out; load() keeps it above every loaded supplier's id.
         */
        public int nextSupplierId = 1;

        public final List<Employee> staff = new ArrayList<>();
        public int nextStaffId = 1;
        public final List<Applicant> applicants = new ArrayList<>();

        public final List<WholesaleLot> wholesale = new ArrayList<>();
        public final List<Contract> contracts = new ArrayList<>();
        public int nextContractId = 1;
        /**
         * load() clamps it to -10..40, and sync shifts it by 10.
         */
        public int reputation;
        public int contractsDone;
        public int contractsFailed;

        public final List<Report> reports = new ArrayList<>();

        public final List<AuctionLot> auctions = new ArrayList<>();
        /**
         * Newest first, trimmed to Business.AUCTION_RESULTS by addResult.
         */
        public final Deque<AuctionResult> auctionResults = new ArrayDeque<>();
        public int nextLotId = 1;
        public long auctionClock;
        /** Long.MIN_VALUE when unset. */
        public long auctionLast = Long.MIN_VALUE;
        public long nextLotAt;

        public final List<BlackOffer> black = new ArrayList<>();
        /**
         * Kept between 0 and 100 on load; a value that is not finite loads as 0.
         */
        public double suspicion;
        public int raids;
        /**
         * Counts only for exchangedDay; write() sends 0 when that day is not today.
         */
        public int exchanged;
        public long exchangedDay = Long.MIN_VALUE;
        /**
         * Saved and loaded but never synced.
         */
        public long rolledDay = Long.MIN_VALUE;

        /** Today's rates as received from the server. */
        public double laborRate = 1.0;
        public double wholesaleRate = 1.0;
        public double blackRate = 1.0;
        public double researchRate = 1.0;
        /**
         * Defaults that hold until read() overwrites all five rates from the buffer.
         */
        public double blackExchange = 0.6;

        /**
         * Linear search that returns the first supplier with this id, or null when none matches.
         */
        public Supplier supplier(int id) {
            for (Supplier s : suppliers) {
                if (s.id == id) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Linear search over staff; null when no employee has this id.
         */
        public Employee employee(int id) {
            for (Employee e : staff) {
                if (e.id == id) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Linear search over contracts; null when no contract has this id.
         */
        public Contract contract(int id) {
            for (Contract c : contracts) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Linear search over auctions; null when no lot has this id.
         */
        public AuctionLot lot(int id) {
            for (AuctionLot lot : auctions) {
                if (lot.id == id) {
                    return lot;
                }
            }
            return null;
        }

        /**
         * Returns the first supplier in list order that serves this store and item, so when two
         * match, the one earlier in suppliers wins.
         */
        public Supplier supplierOf(int storeId, Item item) {
            for (Supplier s : suppliers) {
                if (s.serves(storeId, item)) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Only accepted contracts count; offered ones do not.
         */
        public int activeContracts() {
            int n = 0;
            for (Contract c : contracts) {
                if (c.accepted) {
                    n++;
                }
            }
            return n;
        }

        /** Sum of the player's bids on lots they still lead. */
        public long reserved() {
            // Summed as long so that many large bids cannot overflow int.
            long sum = 0;
            for (AuctionLot lot : auctions) {
                if (lot.playerLeads) {
                    sum += lot.playerBid;
                }
            }
            return sum;
        }

        /**
         * With a cap of 10, the eleventh result pushes the oldest off the back.
         */
        public void addResult(AuctionResult result) {
            auctionResults.addFirst(result);
            while (auctionResults.size() > Business.AUCTION_RESULTS) {
                auctionResults.removeLast();
            }
        }

        /**
         * Stores this book's own auction and black-market lists, whereas write() sends those taken
         * from the state argument.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("licenses", licenses);
            tag.m_128365_("suppliers", list(suppliers.stream().map(Supplier::save).toList()));
            tag.m_128405_("nextSupplier", nextSupplierId);
            tag.m_128365_("staff", list(staff.stream().map(Employee::save).toList()));
            tag.m_128405_("nextStaff", nextStaffId);
            tag.m_128365_("applicants", list(applicants.stream().map(Applicant::save).toList()));
            tag.m_128365_("wholesale", list(wholesale.stream().map(WholesaleLot::save).toList()));
            tag.m_128365_("contracts", list(contracts.stream().map(Contract::save).toList()));
            tag.m_128405_("nextContract", nextContractId);
            tag.m_128405_("reputation", reputation);
            tag.m_128405_("contractsDone", contractsDone);
            tag.m_128405_("contractsFailed", contractsFailed);
            tag.m_128365_("reports", list(reports.stream().map(Report::save).toList()));
            tag.m_128365_("auctions", list(auctions.stream().map(AuctionLot::save).toList()));
            tag.m_128365_("auctionResults", list(auctionResults.stream().map(AuctionResult::save).toList()));
            tag.m_128405_("nextLot", nextLotId);
            tag.m_128356_("auctionClock", auctionClock);
            tag.m_128356_("auctionLast", auctionLast);
            tag.m_128356_("nextLotAt", nextLotAt);
            tag.m_128365_("black", list(black.stream().map(BlackOffer::save).toList()));
            tag.m_128347_("suspicion", suspicion);
            tag.m_128405_("raids", raids);
            tag.m_128405_("exchanged", exchanged);
            tag.m_128356_("exchangedDay", exchangedDay);
            tag.m_128356_("rolledDay", rolledDay);
            return tag;
        }

        /**
         * Wraps already-saved entries in a list tag.
         */
        private static ListTag list(List<CompoundTag> entries) {
            ListTag list = new ListTag();
            list.addAll(entries);
            return list;
        }

        /**
         * Rebuilds the book, skipping entries that no longer resolve and repairing id counters and
         * ranges.
         */
        public static Book load(CompoundTag tag) {
            Book b = new Book();
            b.licenses = tag.m_128451_("licenses");
            for (CompoundTag entry : compounds(tag, "suppliers")) {
                b.suppliers.add(Supplier.load(entry));
            }
            // The stored counter is floored at 1, then raised past every loaded id: counter 3 with
            // ids 2 and 7 becomes 8, so a new supplier cannot reuse an id.
            b.nextSupplierId = Math.max(1, tag.m_128451_("nextSupplier"));
            for (Supplier s : b.suppliers) {
                b.nextSupplierId = Math.max(b.nextSupplierId, s.id + 1);
            }
            for (CompoundTag entry : compounds(tag, "staff")) {
                b.staff.add(Employee.load(entry));
            }
            b.nextStaffId = Math.max(1, tag.m_128451_("nextStaff"));
            for (Employee e : b.staff) {
                b.nextStaffId = Math.max(b.nextStaffId, e.id + 1);
            }
            for (CompoundTag entry : compounds(tag, "applicants")) {
                b.applicants.add(Applicant.load(entry));
            }
            for (CompoundTag entry : compounds(tag, "wholesale")) {
                WholesaleLot lot = WholesaleLot.load(entry);
                // A lot whose item no longer resolves is dropped, not kept with a null item.
                if (lot.item != null) {
                    b.wholesale.add(lot);
                }
            }
            for (CompoundTag entry : compounds(tag, "contracts")) {
                Contract c = Contract.load(entry);
                if (c.item != null) {
                    b.contracts.add(c);
                }
            }
            b.nextContractId = Math.max(1, tag.m_128451_("nextContract"));
            for (Contract c : b.contracts) {
                b.nextContractId = Math.max(b.nextContractId, c.id + 1);
            }
            // Example: a stored 55 becomes 40 and -20 becomes -10.
            b.reputation = Math.max(-10, Math.min(40, tag.m_128451_("reputation")));
            b.contractsDone = tag.m_128451_("contractsDone");
            b.contractsFailed = tag.m_128451_("contractsFailed");
            for (CompoundTag entry : compounds(tag, "reports")) {
                b.reports.add(Report.load(entry));
            }
            for (CompoundTag entry : compounds(tag, "auctions")) {
                AuctionLot lot = AuctionLot.load(entry);
                // Both stacks are needed; a lot missing either is dropped.
                if (!lot.shown.m_41619_() && !lot.prize.m_41619_()) {
                    b.auctions.add(lot);
                }
            }
            for (CompoundTag entry : compounds(tag, "auctionResults")) {
                // addLast keeps the saved order, which is newest first because addResult pushes to
                // the front and save streams from front to back. The list is not trimmed on load.
                b.auctionResults.addLast(AuctionResult.load(entry));
            }
            b.nextLotId = Math.max(1, tag.m_128451_("nextLot"));
            for (AuctionLot lot : b.auctions) {
                b.nextLotId = Math.max(b.nextLotId, lot.id + 1);
            }
            b.auctionClock = tag.m_128454_("auctionClock");
            // A missing key restores the unset marker rather than 0.
            b.auctionLast = tag.m_128441_("auctionLast") ? tag.m_128454_("auctionLast") : Long.MIN_VALUE;
            b.nextLotAt = tag.m_128454_("nextLotAt");
            for (CompoundTag entry : compounds(tag, "black")) {
                BlackOffer o = BlackOffer.load(entry);
                if (!o.stack.m_41619_()) {
                    b.black.add(o);
                }
            }
            double suspicion = tag.m_128459_("suspicion");
            // NaN or an infinite value becomes 0; other values are clamped to 0..100.
            b.suspicion = Double.isFinite(suspicion) ? Math.max(0, Math.min(100, suspicion)) : 0.0;
            b.raids = tag.m_128451_("raids");
            b.exchanged = tag.m_128451_("exchanged");
            b.exchangedDay = tag.m_128441_("exchangedDay") ? tag.m_128454_("exchangedDay") : Long.MIN_VALUE;
            b.rolledDay = tag.m_128441_("rolledDay") ? tag.m_128454_("rolledDay") : Long.MIN_VALUE;
            return b;
        }

        /**
         * Copies each compound entry of the list under key into a plain list; a missing key gives
         * an empty list.
         */
        private static List<CompoundTag> compounds(CompoundTag tag, String key) {
            ListTag list = tag.m_128437_(key, 10);
            List<CompoundTag> out = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                out.add(list.m_128728_(i));
            }
            return out;
        }

        /**
         * Builds one viewer's snapshot. The book's own records come first, then auctions, results
         * and black-market offers from state, then today's rates computed from today and seed.
         * read() must consume them in exactly this order.
         */
        public void write(FriendlyByteBuf buf, long today, long seed, World state, UUID viewer, String viewerName) {
            buf.m_130130_(licenses);
            buf.m_130130_(suppliers.size());
            for (Supplier s : suppliers) {
                s.write(buf);
            }
            buf.m_130130_(staff.size());
            for (Employee e : staff) {
                e.write(buf);
            }
            buf.m_130130_(applicants.size());
            for (Applicant a : applicants) {
                a.write(buf);
            }
            buf.m_130130_(wholesale.size());
            for (WholesaleLot lot : wholesale) {
                lot.write(buf);
            }
            buf.m_130130_(contracts.size());
            for (Contract c : contracts) {
                c.write(buf);
            }
            // Shifted by the minimum reputation (-10) so the value is never negative.
            buf.m_130130_(reputation + 10);
            buf.m_130130_(contractsDone);
            buf.m_130130_(contractsFailed);
            buf.m_130130_(reports.size());
            for (Report r : reports) {
                r.write(buf);
            }
            // Holders of the auction license see every lot; everyone else sees only lots not
            // marked members.
            boolean house = Business.License.AUCTION.in(licenses);
            // Built only so the count can be written before the entries. The second loop must use
            // the same filter, or the count and the entries disagree.
            List<AuctionLot> viewable = new ArrayList<>();
            for (World.Lot lot : state.auctions) {
                if (house || !lot.members) {
                    viewable.add(lot.lot);
                }
            }
            buf.m_130130_(viewable.size());
            for (World.Lot lot : state.auctions) {
                if (house || !lot.members) {
                    // Each lot is written through the view made for this viewer, with the viewer's
                    // name deciding the player flag on its history.
                    lot.view(viewer).write(buf, viewerName);
                }
            }
            // Results are not filtered by license; each one is written through its view for this
            // viewer.
            buf.m_130130_(state.auctionResults.size());
            for (World.Result result : state.auctionResults) {
                result.view(viewer).write(buf);
            }
            buf.m_130103_(state.auctionClock);
            buf.m_130103_(state.nextLotAt);
            buf.m_130130_(state.black.size());
            for (BlackOffer o : state.black) {
                o.write(buf);
            }
            buf.writeDouble(suspicion);
            buf.m_130130_(raids);
            // A count from an earlier day is sent as 0.
            buf.m_130130_(exchangedDay == today ? exchanged : 0);
            // blackExchange is written before the four daily rates, and read() assigns them in
            // that same order.
            buf.writeDouble(MarketTrends.blackExchange(today, seed));
            buf.writeDouble(MarketTrends.laborRate(today, seed));
            buf.writeDouble(MarketTrends.wholesaleRate(today, seed));
            buf.writeDouble(MarketTrends.blackRate(today, seed));
            buf.writeDouble(MarketTrends.researchRate(today, seed));
        }

        /**
         * Restores a viewer's snapshot. Fields that write() does not send, such as the id
         * counters, auctionLast, exchangedDay and rolledDay, keep their defaults.
         */
        public static Book read(FriendlyByteBuf buf) {
            Book b = new Book();
            b.licenses = buf.m_130242_();
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                b.suppliers.add(Supplier.read(buf));
            }
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                b.staff.add(Employee.read(buf));
            }
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                b.applicants.add(Applicant.read(buf));
            }
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                // Each lot is read in full before the null check, so dropping one does not
                // misalign the buffer.
                WholesaleLot lot = WholesaleLot.read(buf);
                if (lot.item != null) {
                    b.wholesale.add(lot);
                }
            }
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                Contract c = Contract.read(buf);
                if (c.item != null) {
                    b.contracts.add(c);
                }
            }
            // Undoes the shift of 10 applied in write().
            b.reputation = buf.m_130242_() - 10;
            b.contractsDone = buf.m_130242_();
            b.contractsFailed = buf.m_130242_();
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                b.reports.add(Report.read(buf));
            }
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                // Lots are kept as sent; their prize stacks stay empty because write() never
                // includes them.
                b.auctions.add(AuctionLot.read(buf));
            }
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                b.auctionResults.addLast(AuctionResult.read(buf));
            }
            b.auctionClock = buf.m_130258_();
            b.nextLotAt = buf.m_130258_();
            n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                b.black.add(BlackOffer.read(buf));
            }
            b.suspicion = buf.readDouble();
            b.raids = buf.m_130242_();
            b.exchanged = buf.m_130242_();
            // Overwrites the defaults with the server's values, in the order write() sent them.
            b.blackExchange = buf.readDouble();
            b.laborRate = buf.readDouble();
            b.wholesaleRate = buf.readDouble();
            b.blackRate = buf.readDouble();
            b.researchRate = buf.readDouble();
            return b;
        }
    }
}
