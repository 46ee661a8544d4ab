/*
 * Runs the server side of a player's business: screen actions, supplier routes and tags, and the
 * hourly and morning work done by suppliers and staff. All state lives in the player's
 * PlayerProgress, mainly its Ventures.Book of suppliers, staff, applicants and licenses, plus
 * stores, storage, coins and TC. Client requests enter through action and setup, which run only
 * while the progress menu is open; they change the book, record a bill, send feedback and finish
 * through changed, which flags the economy data and resyncs the screen. A supplier is usable only
 * after giveTag issues a tag item and bind records the container it points at; supply then pulls
 * items from that container. hour runs once per open store hour and morning once per day;
 * rollApplicants refills the hiring list.
 */
package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Store;
import com.dralenor.data.Ventures;
import com.dralenor.economy.Business;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Stores;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/**
 * Server side of the business screen: suppliers, staff, licenses and store
 * fittings, plus the hourly and daily business work.
 */
public final class BusinessService {

    private BusinessService() {}

    // Action ids handled by {@link #action}.
    public static final int SUPPLIER_HIRE = 0;
    public static final int SUPPLIER_TAG = 1;
    public static final int SUPPLIER_UPGRADE = 2;
    public static final int SUPPLIER_FIRE = 3;
    public static final int STAFF_HIRE = 4;
    public static final int STAFF_ASSIGN = 5;
    public static final int STAFF_STRATEGY = 6;
    public static final int STAFF_FIRE = 7;
    public static final int LICENSE = 8;
    public static final int WINDOW = 9;
    public static final int DECOR = 10;
    public static final int STAFF_PAY = 11;
    public static final int STAFF_MODE = 12;
    public static final int STAFF_OFFSET = 13;

    /** Actions are only accepted while the progress menu is open. */
    private static boolean uiOpen(ServerPlayer player) {
        // Looks at the player's currently open menu; with any other menu, or none, action and
        // setup ignore the request entirely.
        return player.f_36096_ instanceof ProgressMenu;
    }

    /**
     * The page argument is a bit mask of Packets.Sync flags. The economy data is flagged on every
     * call, but the resync is sent only while the menu is still open. Every call to action ends
     * here, even for an unknown id or a rejected request.
     */
    static void changed(ServerPlayer player, PlayerProgress progress, int page) {
        EconomyData.get(player.f_8924_).m_77762_();
        if (uiOpen(player)) ProgressService.sync(player, progress, page);
    }

    /** Records a ledger entry dated today. */
    static void bill(ServerPlayer player, PlayerProgress progress, Store.BillKind kind,
                     Component text, int coinDelta, int tcDelta) {
        // The deltas are signed. Callers pass negative amounts for spending and zeros for notices
        // such as quits. The date comes from the server's current day, so the entry is stamped
        // when it is recorded.
        progress.addBill(new Store.Bill(kind, ProgressService.day(player.f_8924_), text, coinDelta, tcDelta));
    }

    static double laborRate(MinecraftServer server) {
        // The rate depends on the current day and the server's world value, so a wage quoted on
        // one day can differ on the next. This is why hireStaff compares its result with the wage
        // the client showed.
        return MarketTrends.laborRate(ProgressService.day(server), server.m_129783_().m_7328_());
    }

    /* --------------------------------------------------------------------- */

    /**
     * Handles one business screen action. The meaning of {@code a} to
     * {@code d} depends on the action: supplier, applicant, employee, license
     * or store ids and indices, plus the price or wage the client showed.
     */
    public static void action(ServerPlayer player, int action, int a, int b, int c, int d) {
        // This check comes first, so a closed screen gets no state change and no sync.
        if (!uiOpen(player)) return;
        PlayerProgress progress = ProgressService.get(player);
        Ventures.Book book = progress.business;
        switch (action) {
            // Here a is the pack id.
            case SUPPLIER_HIRE -> hireSupplier(player, progress, Business.Pack.byId(a));
            case SUPPLIER_TAG -> {
                Ventures.Supplier supplier = book.supplier(a);
                if (supplier == null) break;
                // Clearing the location unbinds the supplier until the new tag is used. giveTag
                // then bumps the token, so the previous tag can no longer bind.
                supplier.dimension = null;
                supplier.pos = null;
                supplier.status = 0;
                giveTag(player, supplier);
                ProgressService.feedback(player, true, "supplier.tag", supplier.id);
            }
            case SUPPLIER_UPGRADE -> {
                Ventures.Supplier supplier = book.supplier(a);
                // b must be a valid pack index strictly above the current one. A downgrade or the
                // same pack does nothing apart from the trailing sync.
                if (supplier == null || b <= supplier.pack.ordinal() || b >= Business.Pack.VALUES.length) break;
                Business.Pack to = Business.Pack.byId(b);
                // Only the difference in setup TC is charged. For example, moving from a pack with
                // setupTc 20 to one with 50 costs 30 TC and no coins.
                int fee = to.setupTc - supplier.pack.setupTc;
                if (progress.tc < fee) {
                    ProgressService.feedback(player, false, "store.too_poor_tc");
                    break;
                }
                progress.tc -= fee;
                supplier.pack = to;
                // The wage is recomputed at today's labor rate rather than scaled from the old
                // wage.
                supplier.wage = to.wage(laborRate(player.f_8924_));
                bill(player, progress, Store.BillKind.SUPPLIER,
                        Component.m_237110_("bill.progressing.supplier.upgrade", supplier.id, to.displayName()), 0, -fee);
                ProgressService.feedback(player, true, "supplier.upgraded", supplier.id, to.displayName());
            }
            case SUPPLIER_FIRE -> {
                Ventures.Supplier supplier = book.supplier(a);
                if (supplier == null) break;
                // The supplier is dropped with no refund and no bill, and its route goes with it.
                book.suppliers.remove(supplier);
                ProgressService.feedback(player, true, "supplier.fired", supplier.id);
            }
            // a is an index into the applicant list, b is the role id and c is the wage the client
            // displayed.
            case STAFF_HIRE -> hireStaff(player, progress, a, Business.Role.byId(b), c);
            case STAFF_ASSIGN -> {
                Ventures.Employee employee = book.employee(a);
                if (employee == null) break;
                Business.Role to = Business.Role.byId(b);
                // Wage and slot are reset only when the role really changes. Reassigning the same
                // role keeps the current wage.
                if (to != employee.role) {
                    employee.role = to;
                    // A new role gets the wage computed for that role.
                    employee.wage = to.wage(employee.skill, employee.personal, laborRate(player.f_8924_));
                    employee.slot = -1;
                }
                Store store = progress.store(c);
                // Only roles with the store flag keep a store, and only if c names an existing
                // store; every other case stores -1.
                employee.storeId = to.store && store != null ? store.id : -1;
                // A slot is kept only for shelf roles, and only when d is inside the store. With
                // slotCount 6, d = 5 is kept but d = 6 or -1 becomes -1.
                employee.slot = to.shelf && store != null && d >= 0 && d < store.slotCount ? d : -1;
                ProgressService.feedback(player, true, "staff.assigned", employee.name, to.displayName());
            }
            case STAFF_STRATEGY -> {
                Ventures.Employee employee = book.employee(a);
                if (employee == null) break;
                // The offset is reset because its allowed range depends on the strategy, as
                // clampOffset shows.
                employee.strategy = Business.Strategy.byId(b);
                employee.offset = 0;
                ProgressService.feedback(player, true, "staff.strategy", employee.name,
                        employee.strategy.displayName());
            }
            case STAFF_FIRE -> {
                Ventures.Employee employee = book.employee(a);
                if (employee == null) break;
                book.staff.remove(employee);
                ProgressService.feedback(player, true, "staff.fired", employee.name);
            }
            case LICENSE -> buyLicense(player, progress, Business.License.byId(a), b);
            case WINDOW, DECOR -> fitting(player, progress, progress.store(a), action == WINDOW);
            case STAFF_PAY -> {
                Ventures.Employee employee = book.employee(a);
                // Invalid pay ids and the current level are ignored, so morale changes only on a
                // real change of pay.
                if (employee == null || b < 0 || b >= Business.Pay.VALUES.length) break;
                Business.Pay level = Business.Pay.byId(b);
                if (level == employee.pay) break;
                // A pay cut costs 10 morale and a raise gives 4, clamped to 0..100. Morale 5 after
                // a cut becomes 0; morale 98 after a raise becomes 100.
                employee.morale = Math.max(0, Math.min(100, employee.morale
                        + (level.ordinal() < employee.pay.ordinal() ? -10 : 4)));
                employee.pay = level;
                ProgressService.feedback(player, true, "staff.pay", employee.name, level.displayName());
            }
            case STAFF_MODE -> {
                Ventures.Employee employee = book.employee(a);
                if (employee == null || employee.role != Business.Role.STOCKER) break;
                // The mode is clamped to a valid STOCK_AT index. With four thresholds, b = 9
                // becomes 3 and b = -2 becomes 0.
                employee.mode = Math.max(0, Math.min(Business.STOCK_AT.length - 1, b));
                ProgressService.feedback(player, true, "staff.mode", employee.name,
                        Business.stockAt(employee.mode) + "%");
            }
            case STAFF_OFFSET -> {
                Ventures.Employee employee = book.employee(a);
                if (employee == null || employee.role != Business.Role.PRICER) break;
                // The offset is clamped against the pricer's current strategy before it is stored.
                employee.offset = Business.clampOffset(employee.strategy, b);
                // Reprice the pricer's shelf right away with the new offset.
                Store store = progress.store(employee.storeId);
                // The repricing happens only for a paid pricer on a valid slot of an existing
                // store. Otherwise the new offset simply waits for the next hour or sale.
                if (store != null && employee.slot >= 0 && employee.slot < store.slotCount
                        && employee.unpaid == 0) {
                    keepPrice(progress, employee, store.slots[employee.slot],
                            ProgressService.day(player.f_8924_),
                            player.f_8924_.m_129783_().m_7328_(), player.m_217043_());
                }
            }
            // Unknown action ids change nothing but still reach the sync below.
            default -> {}
        }
        // Profile, stores and business pages are always resent, since any branch may have touched
        // coins, shelves or the book.
        changed(player, progress, Packets.Sync.PROFILE | Packets.Sync.STORES | Packets.Sync.BUSINESS);
    }

    /**
     * The checks run in a fixed order: supplier limit, coins, then TC. A failing check returns
     * before anything is changed.
     */
    private static void hireSupplier(ServerPlayer player, PlayerProgress progress, Business.Pack pack) {
        Ventures.Book book = progress.business;
        if (book.suppliers.size() >= Business.MAX_SUPPLIERS) {
            ProgressService.feedback(player, false, "supplier.max", Business.MAX_SUPPLIERS);
            return;
        }
        if (progress.coins < Business.SUPPLIER_PRICE) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        if (progress.tc < pack.setupTc) {
            ProgressService.feedback(player, false, "store.too_poor_tc");
            return;
        }
        Ventures.Supplier supplier = new Ventures.Supplier();
        // The post-increment hands out the current counter and advances it, so ids are never
        // reused, even after a supplier is fired.
        supplier.id = book.nextSupplierId++;
        supplier.pack = pack;
        supplier.wage = pack.wage(laborRate(player.f_8924_));
        supplier.hiredDay = ProgressService.day(player.f_8924_);
        book.suppliers.add(supplier);
        // TC is deducted here directly, while coins go through addCoins, which also writes a
        // history entry. The bill records both amounts together.
        progress.tc -= pack.setupTc;
        ProgressService.addCoins(player, progress, -Business.SUPPLIER_PRICE,
                Offers.HistoryKind.MARKET, Component.m_237110_("history.progressing.supplier", supplier.id));
        bill(player, progress, Store.BillKind.SUPPLIER,
                Component.m_237110_("bill.progressing.supplier.hired", supplier.id, pack.displayName()),
                -Business.SUPPLIER_PRICE, -pack.setupTc);
        // The new supplier starts unbound; it delivers nothing until this tag is used on a
        // container.
        giveTag(player, supplier);
        ProgressService.feedback(player, true, "supplier.hired", supplier.id);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12504_, SoundSource.PLAYERS, 0.6F, 1.1F);
    }

    /**
     * Gives the player a new supplier tag. The token is bumped first, so any
     * older tag for this supplier no longer binds.
     */
    private static void giveTag(ServerPlayer player, Ventures.Supplier supplier) {
        supplier.token++;
        ItemStack tag = new ItemStack(Items.f_42656_);
        CompoundTag data = new CompoundTag();
        // These three keys are what tagId and bind read back. The token must equal the supplier's
        // current token for the tag to bind.
        data.m_128405_("Id", supplier.id);
        data.m_128405_("Token", supplier.token);
        // The owner's UUID lets bind refuse a tag that another player holds.
        data.m_128362_("Owner", player.m_20148_());
        tag.m_41784_().m_128365_("ProgressingSupplier", data);
        // The name and the two lore lines are presentation only; the tag's effect comes from the
        // compound stored above.
        tag.m_41714_(Component.m_237110_("item.progressing.supplier_tag", supplier.id)
                .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GOLD)));
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237115_("item.progressing.supplier_tag.lore1")
                        .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.GRAY)))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237115_("item.progressing.supplier_tag.lore2")
                        .m_130938_(s -> s.m_131155_(false).m_131140_(ChatFormatting.DARK_GRAY)))));
        tag.m_41698_("display").m_128365_("Lore", lore);
        ProgressService.give(player, tag, 1);
    }

    private static void hireStaff(ServerPlayer player, PlayerProgress progress, int index,
                                  Business.Role role, int expectedWage) {
        Ventures.Book book = progress.business;
        if (book.staff.size() >= Business.MAX_STAFF) {
            ProgressService.feedback(player, false, "staff.max", Business.MAX_STAFF);
            return;
        }
        // The index refers to the list the client saw. If the list was rerolled or shortened since
        // then, the request is rejected as stale.
        if (index < 0 || index >= book.applicants.size()) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        Ventures.Applicant applicant = book.applicants.get(index);
        // The wage must match the one the client showed.
        int wage = role.wage(applicant.skill(), applicant.personal(), laborRate(player.f_8924_));
        if (wage != expectedWage) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        // The first wage is charged on hiring, so a player needs at least one day's wage in coins.
        if (progress.coins < wage) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        Ventures.Employee employee = new Ventures.Employee();
        // Staff ids come from their own counter, separate from supplier ids, and are never reused.
        employee.id = book.nextStaffId++;
        employee.name = applicant.name();
        employee.role = role;
        employee.skill = applicant.skill();
        employee.personal = applicant.personal();
        employee.wage = wage;
        employee.hiredDay = ProgressService.day(player.f_8924_);
        // Store roles start at the first store in the list, if there is one, with no shelf slot.
        // Other roles keep the default store id.
        if (role.store && !progress.stores.isEmpty()) employee.storeId = progress.stores.get(0).id;
        book.staff.add(employee);
        // Hiring removes the applicant, so the same index now names a different applicant or none.
        book.applicants.remove(index);
        ProgressService.addCoins(player, progress, -wage, Offers.HistoryKind.MARKET,
                Component.m_237110_("history.progressing.wage", employee.name));
        bill(player, progress, Store.BillKind.WAGE,
                Component.m_237110_("bill.progressing.staff.hired", employee.name, role.displayName()), -wage, 0);
        ProgressService.feedback(player, true, "staff.hired", employee.name, role.displayName());
    }

    private static void buyLicense(ServerPlayer player, PlayerProgress progress, Business.License license, int expectedCost) {
        // An owned license returns silently, with no feedback and nothing charged.
        if (license.in(progress.business.licenses)) return;
        // The price follows the current store fee rate and must match the cost the client showed;
        // otherwise the request is stale.
        int cost = license.price(StoreService.feeRate(player.f_8924_));
        if (cost != expectedCost) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        if (progress.coins < cost) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        // Licenses are a bit mask, so OR-ing the bit marks this one owned and leaves the others
        // untouched.
        progress.business.licenses |= license.bit();
        ProgressService.addCoins(player, progress, -cost, Offers.HistoryKind.MARKET,
                Component.m_237110_("history.progressing.license", license.displayName()));
        bill(player, progress, Store.BillKind.LICENSE,
                Component.m_237110_("bill.progressing.license", license.displayName()), -cost, 0);
        ProgressService.feedback(player, true, "license.bought", license.displayName());
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12565_, SoundSource.PLAYERS, 0.7F, 1.0F);
    }

    private static void fitting(ServerPlayer player, PlayerProgress progress, Store store, boolean window) {
        if (store == null) {
            ProgressService.feedback(player, false, "stale");
            return;
        }
        // Window and decor levels are separate counters on the store. A level already at
        // MAX_FITTING is ignored without feedback.
        int level = window ? store.window : store.decor;
        if (level >= Business.MAX_FITTING) return;
        // The cost is looked up by the current level, so it is the price of the next level.
        int cost = window ? Business.windowCost(level) : Business.decorCost(level);
        if (progress.tc < cost) {
            ProgressService.feedback(player, false, "store.too_poor_tc");
            return;
        }
        progress.tc -= cost;
        if (window) store.window++;
        else store.decor++;
        String what = window ? "window" : "decor";
        // level + 1 is the level just reached, shown in the bill and the feedback.
        bill(player, progress, Store.BillKind.FITTING,
                Component.m_237110_("bill.progressing.fitting." + what, Component.m_237113_(store.name), level + 1), 0, -cost);
        ProgressService.feedback(player, true, "fitting." + what, Component.m_237113_(store.name), level + 1);
    }

    /* --------------------------------------------------------------------- */

    /**
     * Saves a supplier's route: the store and the shelved items it delivers.
     * Empty shelves are supplied right away.
     */
    public static void setup(ServerPlayer player, int supplierId, int storeId, int[] itemIds) {
        if (!uiOpen(player)) return;
        PlayerProgress progress = ProgressService.get(player);
        Ventures.Supplier supplier = progress.business.supplier(supplierId);
        Store store = progress.store(storeId);
        // The stale path still resyncs, so the client drops a supplier or store that no longer
        // exists.
        if (supplier == null || store == null) {
            ProgressService.feedback(player, false, "stale");
            changed(player, progress, Packets.Sync.STORES | Packets.Sync.BUSINESS);
            return;
        }
        List<Item> items = new ArrayList<>();
        // Ids are turned into items. Ids that resolve to Items.f_41852_ and repeated items are
        // skipped, so each item is counted once against the pack limit.
        for (int id : itemIds) {
            Item item = Item.m_41445_(id);
            if (item == Items.f_41852_ || items.contains(item)) continue;
            boolean onShelf = false;
            // An item qualifies if any slot of this store currently holds it. Ids for other items
            // are dropped silently.
            for (int i = 0; i < store.slotCount; i++) if (store.slots[i].product == item) onShelf = true;
            if (!onShelf) continue; // only items already on a shelf of this store
            // Each item in a store can have only one supplier. The first conflict aborts the whole
            // save, and the old route stays as it was.
            Ventures.Supplier rival = progress.business.supplierOf(store.id, item);
            if (rival != null && rival != supplier) {
                ProgressService.feedback(player, false, "supplier.taken", new ItemStack(item).m_41786_(), rival.id);
                return;
            }
            items.add(item);
        }
        // The pack limit counts only the items that passed the filter. Exceeding it aborts the
        // save with nothing changed.
        if (items.size() > supplier.pack.items) {
            ProgressService.feedback(player, false, "supplier.too_many", supplier.pack.items);
            return;
        }
        // The route is replaced, not merged: any earlier items of this supplier are gone.
        supplier.storeId = store.id;
        supplier.items.clear();
        supplier.items.addAll(items);
        // Status 4 (store gone) or 0 (unbound) becomes 1 (working) once bound.
        if (supplier.status == Ventures.Supplier.NO_STORE || supplier.status == Ventures.Supplier.IDLE) {
            supplier.status = supplier.bound() ? Ventures.Supplier.READY : Ventures.Supplier.IDLE;
        }
        long day = ProgressService.day(player.f_8924_);
        // Only empty stocked shelves are filled now. supply skips items that no supplier covers
        // and shelves marked sold out.
        for (int i = 0; i < store.slotCount; i++) {
            if (store.slots[i].product != null && store.slots[i].stock <= 0) {
                supply(player, progress, store, i, day);
            }
        }
        ProgressService.feedback(player, true, "supplier.saved", supplier.id, items.size());
        changed(player, progress, Packets.Sync.STORES | Packets.Sync.BUSINESS);
    }

    /* --------------------------------------------------------------------- */

    public static int tagId(ItemStack stack) {
        // Returns -1 for any other item, or for a stack without supplier data.
        CompoundTag tag = stack.m_41783_();
        if (!stack.m_150930_(Items.f_42656_) || tag == null || !tag.m_128441_("ProgressingSupplier")) return -1;
        // Only the id is read; the token is not checked, so an outdated tag still reports its
        // supplier id.
        return tag.m_128469_("ProgressingSupplier").m_128451_("Id");
    }

    /**
     * Binds a supplier tag to the container at {@code pos}. Only the owner's
     * tag with the supplier's current token works; an outdated tag is used up.
     */
    public static void bind(ServerPlayer player, ItemStack stack, Level level, BlockPos pos) {
        CompoundTag data = stack.m_41783_() == null ? null : stack.m_41783_().m_128469_("ProgressingSupplier");
        if (data == null) return;
        // A tag of another owner, or with no owner, is refused and kept.
        if (!data.m_128403_("Owner") || !data.m_128342_("Owner").equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.progressing.supplier.foreign").m_130940_(ChatFormatting.RED), true);
            return;
        }
        PlayerProgress progress = ProgressService.get(player);
        Ventures.Supplier supplier = progress.business.supplier(data.m_128451_("Id"));
        // A tag for a fired supplier, or an outdated token, is used up here.
        if (supplier == null || supplier.token != data.m_128451_("Token")) {
            player.m_5661_(Component.m_237115_("message.progressing.supplier.void").m_130940_(ChatFormatting.RED), true);
            stack.m_41774_(1);
            return;
        }
        // The player must be allowed to interact at pos, and a container must be found there.
        // Otherwise the tag is kept for another try.
        if (!level.m_7966_(player, pos) || HopperBlockEntity.m_59390_(level, pos) == null) {
            player.m_5661_(Component.m_237115_("message.progressing.supplier.no_chest").m_130940_(ChatFormatting.RED), true);
            return;
        }
        // The dimension id and position are stored so chest can find the container later from any
        // level.
        supplier.dimension = level.m_46472_().m_135782_();
        supplier.pos = pos.m_7949_();
        // Without a store the supplier stays unbound in the working sense; setup can later mark it
        // ready.
        supplier.status = supplier.storeId >= 0 ? 1 : 0;
        stack.m_41774_(1);
        // This method does not go through changed, so the economy data is flagged here directly.
        EconomyData.get(player.f_8924_).m_77762_();
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_11748_, SoundSource.BLOCKS, 0.7F, 1.2F);
        player.m_213846_(Component.m_237110_("message.progressing.supplier.bound",
                Component.m_237113_("#" + supplier.id).m_130940_(ChatFormatting.GOLD),
                Component.m_237113_(pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()).m_130940_(ChatFormatting.WHITE)
        ).m_130940_(ChatFormatting.GRAY));
        // Reopen the screen on this supplier's route setup.
        Network.toPlayer(player, new Packets.OpenPage(0, 1, supplier.id));
        ProgressService.open(player);
    }

    private static Container chest(MinecraftServer server, Ventures.Supplier supplier) {
        // An unbound supplier has no container, and supply treats that like a lost chest.
        if (!supplier.bound()) return null;
        // The level is looked up again from the stored dimension id. If that level is not
        // available, the result is null.
        ServerLevel world = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, supplier.dimension));
        if (world == null) return null;
        world.m_46745_(supplier.pos);
        return HopperBlockEntity.m_59390_(world, supplier.pos);
    }

    /**
     * Moves matching items from the supplier's container onto the shelf slot,
     * up to the store's capacity. Returns the units moved.
     */
    static int supply(ServerPlayer player, PlayerProgress progress, Store store, int slot, long day) {
        Store.Slot s = store.slots[slot];
        // Nothing is delivered to an empty or sold-out shelf, or on a store rest day.
        if (s.product == null || s.soldOutDay >= 0 || store.resting(day)) return 0;
        Ventures.Supplier supplier = progress.business.supplierOf(store.id, s.product);
        // Only the supplier whose route covers this store and item can deliver, and not while it
        // has unpaid days.
        if (supplier == null || supplier.unpaid > 0) return 0;

        // Room is measured against the store's capacity. For example, capacity 64 with stock 50
        // leaves room for 14.
        int room = store.capacity() - s.stock;
        if (room <= 0) return 0;

        Container chest = chest(player.f_8924_, supplier);
        if (chest == null) {
            // The status is compared before it is set, so the player is told once when the chest
            // goes missing, not every hour.
            if (supplier.status != Ventures.Supplier.NO_CHEST) {
                supplier.status = Ventures.Supplier.NO_CHEST;
                player.m_213846_(Component.m_237110_("message.progressing.supplier.lost",
                        Component.m_237113_("#" + supplier.id).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.RED));
            }
            return 0;
        }
        int moved = 0;
        // The loop stops once room is filled. With room 14 and matching stacks of 10 and 8, it
        // takes 10, then min(4, 8) = 4, and stops at 14.
        for (int i = 0; i < chest.m_6643_() && moved < room; i++) {
            ItemStack stack = chest.m_8020_(i);
            // Only stacks that StoreService.plain accepts for the product are taken.
            if (StoreService.plain(stack, s.product)) {
                // The count comes from the stack that was actually removed, not from the amount
                // asked for.
                moved += chest.m_7407_(i, Math.min(room - moved, stack.m_41613_())).m_41613_();
            }
        }
        if (moved <= 0) {
            // As with the missing chest, the empty message is sent only when the status first
            // changes to empty.
            if (supplier.status != Ventures.Supplier.EMPTY) {
                supplier.status = Ventures.Supplier.EMPTY;
                player.m_213846_(Component.m_237110_("message.progressing.supplier.empty",
                        Component.m_237113_("#" + supplier.id).m_130940_(ChatFormatting.GOLD),
                        new ItemStack(s.product).m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE)
                ).m_130940_(ChatFormatting.GOLD));
            }
            return 0;
        }
        // The container is flagged changed only when something was removed.
        chest.m_6596_();
        s.stock += moved;
        supplier.delivered += moved;
        supplier.lastDelivery = day;
        // A successful delivery clears any no-chest or empty status.
        supplier.status = 1;
        return moved;
    }

    /* --------------------------------------------------------------------- */

    /**
     * The business work for one open hour of a store: pricers reprice their
     * shelf, stockers refill from storage and suppliers refill empty shelves.
     *
     * @return the sync page flags to send, or 0 when nothing changed
     */
    static int hour(ServerPlayer player, PlayerProgress progress, Store store, long day, long world) {
        // A resting store does no business work that hour.
        if (store.resting(day)) return 0;
        int page = 0;
        for (Ventures.Employee employee : progress.business.staff) {
            // Only staff assigned to this store, and with no unpaid days, work here.
            if (employee.storeId != store.id || employee.unpaid > 0) continue;
            if (employee.role == Business.Role.PRICER) {
                // A pricer acts only on a valid slot of this store, and sets flags only when the
                // price really changed.
                if (employee.slot >= 0 && employee.slot < store.slotCount
                        && keepPrice(progress, employee, store.slots[employee.slot], day, world, player.m_217043_())) {
                    page |= Packets.Sync.STORES | Packets.Sync.BUSINESS;
                }
            } else if (employee.role == Business.Role.STOCKER) {
                // The stocker's power sets how many pieces it may move this hour, and its mode
                // picks the fill threshold in percent.
                int moved = restockFromStorage(progress, store,
                        Business.stockerPieces(Business.power(employee)), Business.stockAt(employee.mode), day);
                if (moved > 0) {
                    employee.work += moved;
                    page |= Packets.Sync.STORAGE | Packets.Sync.STORES | Packets.Sync.BUSINESS;
                }
            }
        }
        // Suppliers refill every empty shelf they cover.
        for (int i = 0; i < store.slotCount; i++) {
            Store.Slot slot = store.slots[i];
            if (slot.product != null && slot.stock <= 0 && supply(player, progress, store, i, day) > 0) {
                page |= Packets.Sync.STORES | Packets.Sync.BUSINESS;
            }
        }
        return page;
    }

    /**
     * Moves the shelf price towards the pricer's target ratio of the market
     * price. A price already within the pricer's slack is left alone; otherwise
     * a new price near the target is set. Returns true when the price changed.
     */
    private static boolean keepPrice(PlayerProgress progress, Ventures.Employee pricer, Store.Slot shelf,
                                     long day, long world, RandomSource random) {
        // An empty shelf, or a market value of zero or less, leaves the price unchanged.
        if (shelf.product == null) return false;
        // The market value is the fair TC price scaled by the player's current demand for the
        // product.
        double market = StoreService.fairTc(shelf.product, day, world)
                * StoreService.demand(progress, shelf.product, day, world);
        if (market <= 0) return false;
        Business.Strategy band = pricer.strategy;
        double target = Business.priceTarget(band, pricer.offset);
        // The slack is the distance from the target to the nearer edge of the strategy band,
        // scaled by the pricer's power. With low 0.9, high 1.3, target 1.1 and slack 0.5, half is
        // 0.2 × 0.5 = 0.1.
        double half = Math.min(target - band.low, band.high - target)
                * Business.pricerSlack(Business.power(pricer));
        // Shelf prices are stored in hundredths, so a price of 230 at market 2.0 gives a ratio of
        // 1.15.
        double ratio = shelf.price / 100.0 / market;
        // A priced shelf within the slack is kept. In the example, 1.15 is 0.05 from the target,
        // so nothing happens. A price of 0 is always repriced.
        if (shelf.price > 0 && Math.abs(ratio - target) <= half) return false;
        // The noise stays within ±0.6 of the slack. The new ratio therefore usually lands inside
        // the slack, and the next call leaves it alone until the market moves.
        double noise = half * 0.6 * (random.m_188500_() * 2 - 1);
        // In the example, the new price lies between round(2.0 × 1.04 × 100) = 208 and 232. It is
        // then clamped to 1..MAX_PRICE.
        int tc = (int) Math.max(1, Math.min(Stores.MAX_PRICE, Math.round(market * (target + noise) * 100)));
        // A rounded price equal to the old one counts as no change, so no work is credited.
        if (tc == shelf.price) return false;
        shelf.price = tc;
        pricer.work++;
        return true;
    }

    /** Lets the pricers of a slot reprice it after a sale. */
    static void afterSale(PlayerProgress progress, Store store, int slot, long day, long world, RandomSource random) {
        // Each matching paid pricer reprices in staff order, and a later one sees the price left
        // by the earlier one.
        for (Ventures.Employee employee : progress.business.staff) {
            if (employee.role == Business.Role.PRICER && employee.storeId == store.id
                    && employee.slot == slot && employee.unpaid == 0) {
                keepPrice(progress, employee, store.slots[slot], day, world, random);
            }
        }
    }

    /** Refills shelves below the threshold from owned storage; returns the units moved. */
    private static int restockFromStorage(PlayerProgress progress, Store store, int budget, int cutOver, long day) {
        int moved = 0;
        // The budget is shared across all slots and falls with every piece moved; slots later in
        // the store may get nothing.
        for (int i = 0; i < store.slotCount && budget > 0; i++) {
            Store.Slot slot = store.slots[i];
            // The threshold is a percentage of capacity, using long math. With capacity 64 and
            // cutOver 50, stock 31 (3100 < 3200) refills and stock 32 is skipped.
            if (slot.product == null || slot.soldOutDay >= 0
                    || slot.stock * 100L >= (long) store.capacity() * cutOver) continue;
            // Only owned storage slots are used. A refill goes up to full capacity, not just to
            // the threshold.
            for (int s = 0; s < progress.storage.length && budget > 0 && slot.stock < store.capacity(); s++) {
                ItemStack held = progress.storage[s];
                if (!progress.storageOwned[s] || !StoreService.plain(held, slot.product)) continue;
                // Each take is limited by the remaining budget, the stack size and the room left
                // on the shelf.
                int take = Math.min(budget, Math.min(held.m_41613_(), store.capacity() - slot.stock));
                held.m_41774_(take);
                // Emptied storage slots are set to the empty stack constant.
                if (held.m_41619_()) progress.storage[s] = ItemStack.f_41583_;
                slot.stock += take;
                budget -= take;
                moved += take;
            }
        }
        return moved;
    }

    /* --------------------------------------------------------------------- */

    /**
     * One morning's business: cleanup of closed stores, supplier and staff
     * wages, and the daily work of promoters, hosts and analysts.
     */
    static void morning(ServerPlayer player, PlayerProgress progress, long day, long world) {
        Ventures.Book book = progress.business;
        // References that died with their store.
        for (Ventures.Supplier supplier : book.suppliers) if (supplier.storeId >= 0 && progress.store(supplier.storeId) == null) {
            supplier.storeId = -1;
            supplier.items.clear();
            supplier.status = Ventures.Supplier.NO_STORE;
        }
        // Staff lose a removed store and their slot. They also lose a slot that no longer fits a
        // store with fewer slots.
        for (Ventures.Employee employee : book.staff) {
            Store store = progress.store(employee.storeId);
            if (employee.storeId >= 0 && store == null) {
                employee.storeId = -1;
                employee.slot = -1;
            } else if (store != null && employee.slot >= store.slotCount) {
                employee.slot = -1;
            }
        }

        // days_off counts the suppliers and store staff skipped for a rest day. It feeds the
        // single rest-day bill at the end.
        int wages = 0, days_off = 0;
        int supplied = 0;
        int negotiator = progress.perk(Perks.Line.NEGOTIATOR);
        Iterator<Ventures.Supplier> it = book.suppliers.iterator();
        while (it.hasNext()) {
            Ventures.Supplier supplier = it.next();
            // A supplier whose store rests today is neither paid nor charged an unpaid day.
            if (Business.dayOff(progress.stores, supplier.storeId, day)) { days_off++; continue; }
            int wage = Business.negotiated(supplier.wage, negotiator);
            // Wages are totalled and deducted once after the loop. Each check uses coins minus
            // what is already owed, so earlier entries are paid first. With 100 coins and wages of
            // 60 and 50, the first is paid and the second goes unpaid, since 40 < 50.
            if (progress.coins - wages >= wage) {
                wages += wage;
                supplied++;
                // A supplier paid again after missed wages resumes work.
                if (supplier.unpaid > 0) supplier.status = supplier.bound() ? Ventures.Supplier.READY : Ventures.Supplier.IDLE;
                supplier.unpaid = 0;
            } else {
                // An unpaid supplier stops delivering, because supply refuses suppliers with
                // unpaid days.
                supplier.unpaid++;
                supplier.status = Ventures.Supplier.UNPAID;
                // Once unpaid days exceed SUPPLIER_PATIENCE, the supplier is removed through the
                // iterator, which keeps the loop valid.
                if (supplier.unpaid > Business.SUPPLIER_PATIENCE) {
                    // More than three unpaid days in a row and the supplier quits.
                    it.remove();
                    bill(player, progress, Store.BillKind.SUPPLIER,
                            Component.m_237110_("bill.progressing.supplier.quit", supplier.id), 0, 0);
                    player.m_213846_(Component.m_237110_("message.progressing.supplier.quit",
                            Component.m_237113_("#" + supplier.id).m_130940_(ChatFormatting.GOLD)
                    ).m_130940_(ChatFormatting.RED));
                } else {
                    player.m_213846_(Component.m_237110_("message.progressing.supplier.unpaid",
                            Component.m_237113_("#" + supplier.id).m_130940_(ChatFormatting.GOLD)
                    ).m_130940_(ChatFormatting.RED));
                }
            }
        }
        // One coin deduction and one bill cover all supplier wages paid this morning.
        if (wages > 0) {
            ProgressService.addCoins(player, progress, -wages, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.supplier_wages", supplied));
            bill(player, progress, Store.BillKind.SUPPLIER,
                    Component.m_237110_("bill.progressing.supplier.wages", supplied), -wages, 0);
        }
        // The totals are reset so staff wages are counted and billed separately from supplier
        // wages.
        wages = 0;
        supplied = 0;

        Iterator<Ventures.Employee> st = book.staff.iterator();
        while (st.hasNext()) {
            Ventures.Employee employee = st.next();
            // Store staff are not paid on their store's day off.
            if (employee.role.store && Business.dayOff(progress.stores, employee.storeId, day)) {
                days_off++;
                continue;
            }
            // The daily wage reflects the pay level, and the negotiator perk applies to staff just
            // as it does to suppliers.
            int wage = Business.negotiated(Business.dailyWage(employee), negotiator);
            if (progress.coins - wages >= wage) {
                employee.unpaid = 0;
                // Morale moves a fraction MORALE_PULL of the way toward the morale of the pay
                // level. With a pull of 0.25, morale 40 moving toward 80 gains 10.
                employee.morale += (employee.pay.morale - employee.morale) * Business.MORALE_PULL;
                // Unhappy staff on low pay may quit (4% chance per morning).
                if (employee.pay == Business.Pay.LOW && employee.morale < Business.LOW_PAY_QUIT_MORALE
                        && player.m_217043_().m_188501_() < Business.LOW_PAY_QUIT) {
                    // A quitting employee is removed before the wage is added, so they are not
                    // paid for this morning.
                    st.remove();
                    bill(player, progress, Store.BillKind.WAGE,
                            Component.m_237110_("bill.progressing.staff.quit_morale", employee.name), 0, 0);
                    player.m_213846_(Component.m_237110_("message.progressing.staff.quit_morale",
                            Component.m_237113_(employee.name).m_130940_(ChatFormatting.WHITE)
                    ).m_130940_(ChatFormatting.RED));
                    continue;
                }
                wages += wage;
                supplied++;
                // Only paid staff gain experience.
                learn(player, employee);
            } else {
                // Unpaid staff lose morale and quit after more than two unpaid days.
                employee.unpaid++;
                // Morale falls by MORALE_UNPAID for each missed day, floored at 0.
                employee.morale = Math.max(0, employee.morale - Business.MORALE_UNPAID);
                if (employee.unpaid > Business.STAFF_PATIENCE) {
                    st.remove();
                    bill(player, progress, Store.BillKind.WAGE,
                            Component.m_237110_("bill.progressing.staff.quit", employee.name), 0, 0);
                    player.m_213846_(Component.m_237110_("message.progressing.staff.quit",
                            Component.m_237113_(employee.name).m_130940_(ChatFormatting.WHITE)
                    ).m_130940_(ChatFormatting.RED));
                } else {
                    player.m_213846_(Component.m_237110_("message.progressing.staff.unpaid",
                            Component.m_237113_(employee.name).m_130940_(ChatFormatting.WHITE)
                    ).m_130940_(ChatFormatting.RED));
                }
            }
        }
        // As with suppliers, a single deduction and bill covers every staff wage paid.
        if (wages > 0) {
            ProgressService.addCoins(player, progress, -wages, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.staff_wages", supplied));
            bill(player, progress, Store.BillKind.WAGE,
                    Component.m_237110_("bill.progressing.staff.wages", supplied), -wages, 0);
        }
        if (days_off > 0) {
            // One entry for all rest days.
            bill(player, progress, Store.BillKind.WAGE, Component.m_237110_("bill.progressing.rest_day_off", days_off), 0, 0);
        }

        // The work.
        for (Ventures.Employee employee : book.staff) {
            // Unpaid staff and store staff on a day off do no work.
            if (employee.unpaid > 0) continue;
            if (employee.role.store && Business.dayOff(progress.stores, employee.storeId, day)) continue;
            Store store = progress.store(employee.storeId);
            // Work runs after wages, so staff removed above are gone and staff unpaid this morning
            // do nothing.
            switch (employee.role) {
                case PROMOTER -> {
                    // Promoters and hosts need an existing store. The continue moves on to the
                    // next employee.
                    if (store == null) continue;
                    StoreService.aware(store, Business.promoterAwareness(Business.power(employee)));
                    employee.work++;
                }
                case HOST -> {
                    if (store == null) continue;
                    StoreService.adjust(store, Business.hostDaily(Business.power(employee)));
                    employee.work++;
                }
                case ANALYST -> {
                    // Analysts need no store. Each adds one brief report whose noise falls as the
                    // analyst's power rises.
                    Ventures.Report brief = DealService.forecast(Business.Study.BRIEF,
                            Business.analystNoise(Business.power(employee)),
                            day, world, player.m_217043_());
                    brief.analyst = true;
                    DealService.addReport(book, brief, day);
                    employee.work++;
                }
                default -> {}
            }
        }
    }

    private static void learn(ServerPlayer player, Ventures.Employee employee) {
        // At maximum skill, experience is cleared and no longer builds up.
        if (employee.skill >= Business.MAX_SKILL) {
            employee.xp = 0; // max skill reached
            return;
        }
        // Experience gained grows with morale, and at most one level is gained per call; any extra
        // experience carries over.
        employee.xp += Business.xpGain(employee.morale);
        int need = Business.xpNeeded(employee.skill);
        if (employee.xp < need) return;
        employee.xp -= need;
        employee.skill++;
        // A skill-up never lowers the wage.
        employee.wage = Math.max(employee.wage,
                employee.role.wage(employee.skill, employee.personal, laborRate(player.f_8924_)));
        // The message shows the daily wage after the skill-up.
        player.m_213846_(Component.m_237110_("message.progressing.staff.skill_up",
                Component.m_237113_(employee.name).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(String.valueOf(employee.skill)).m_130940_(ChatFormatting.GOLD),
                Component.m_237113_(String.valueOf(Business.dailyWage(employee))).m_130940_(ChatFormatting.GOLD)
        ).m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Replaces the applicant list with four new applicants.
     */
    static void rollApplicants(PlayerProgress progress, RandomSource random) {
        List<Ventures.Applicant> applicants = progress.business.applicants;
        // The list is cleared first, so old applicants never block names in the new roll.
        applicants.clear();
        for (int i = 0; i < Business.APPLICANTS; i++) {
            // Try a few times to avoid names already in use.
            String name = TradeService.NAMES[random.m_188503_(TradeService.NAMES.length)];
            // At most seven names are drawn for each applicant. A duplicate can still slip through
            // if every draw is taken.
            for (int tries = 0; tries < 6 && taken(progress, name); tries++) {
                name = TradeService.NAMES[random.m_188503_(TradeService.NAMES.length)];
            }
            // Skill 1 to 3, with a 25% chance of two extra levels.
            int skill = Business.clampSkill(1 + random.m_188503_(3)
                    + (random.m_188501_() < 0.25F ? 2 : 0));
            // Personal ranges from 850 to 1099, plus 80 for skill 4 or higher, giving 930 to 1179.
            int personal = 850 + random.m_188503_(250)
                    + (skill >= 4 ? 80 : 0);
            applicants.add(new Ventures.Applicant(name, skill, personal));
        }
    }

    private static boolean taken(PlayerProgress progress, String name) {
        // The check covers current staff and the applicants added so far in this roll.
        for (Ventures.Employee employee : progress.business.staff) if (employee.name.equals(name)) return true;
        for (Ventures.Applicant applicant : progress.business.applicants) if (applicant.name().equals(name)) return true;
        return false;
    }

    /** A store's display name, or a placeholder when the store no longer exists. */
    static Component name(PlayerProgress progress, int storeId) {
        // Lets a screen show staff or suppliers whose store id no longer matches a store.
        Store store = progress.store(storeId);
        return store == null ? Component.m_237115_("business.progressing.no_store") : Component.m_237113_(store.name);
    }
}
