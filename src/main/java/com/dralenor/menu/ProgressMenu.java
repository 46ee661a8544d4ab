package com.dralenor.menu;

import com.dralenor.economy.Services;
import com.dralenor.server.BayService;
import com.dralenor.server.MerchantService;
import com.dralenor.server.ProgressService;
import com.dralenor.server.ServiceDesk;
import com.dralenor.server.StorageService;
import com.dralenor.server.StoreService;
import com.dralenor.server.TradeService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * One server-backed menu with several views. Switching the view changes which slots are
 * active: the sell grid in the market view, the service slot in the service view, the recycle
 * grid in the recycle view, and the player's inventory in every view but {@link #VIEW_NONE}.
 *
 * <p>Quotes for the current view are computed on the server from the real slot contents.
 * On close, the sell, service and recycle slots give their items back to the player.
 */
public class ProgressMenu extends AbstractContainerMenu {

    /**
     * View numbers double as bit positions in each ViewSlot mask. ALL_VIEWS covers 1 to 8, so a
     * new view needs its bit added there.
     */
    public static final int VIEW_NONE = 0;
    public static final int VIEW_MARKET = 1;
    public static final int VIEW_LISTINGS = 2;
    public static final int VIEW_SERVICE = 3;
    public static final int VIEW_INVENTORY = 4;
    public static final int VIEW_STORAGE = 5;
    public static final int VIEW_RECYCLE = 6;
    public static final int VIEW_STORE = 7;
    public static final int VIEW_BAY = 8;

    /** The sell vessel: a 3×3 grid. */
    public static final int SELL_SLOTS = 9;
    /** The service vessel: a single slot. */
    public static final int SERVICE_INDEX = SELL_SLOTS;
    /**
     * Menu slot layout: sell 0-8, service 9, player inventory 10-45, recycle 46-54. Shift-click
     * ranges depend on this order.
     */
    public static final int FIRST_INVENTORY = SELL_SLOTS + 1;
    public static final int RECYCLE_SLOTS = 9;
    public static final int FIRST_RECYCLE = FIRST_INVENTORY + 36;

    /** Slot origins. */
    public static final int RECYCLE_X = 257, RECYCLE_Y = 83;
    public static final int SELL_X = 189, SELL_Y = 131;
    public static final int SERVICE_X = 192, SERVICE_Y = 46;
    public static final int INVENTORY_X = 9, INVENTORY_Y = 132;
    /** The hotbar row sits below the three main inventory rows. */
    public static final int HOTBAR_Y = INVENTORY_Y + 3 * 18 + 4;

    /** Every view except VIEW_NONE. */
    private static final int ALL_VIEWS = 510;

    public final SimpleContainer sell =
            new SimpleContainer(SELL_SLOTS);
    public final SimpleContainer serviceSlot = new SimpleContainer(1);
    public final SimpleContainer recycle =
            new SimpleContainer(RECYCLE_SLOTS);
    private final Player player;

    public int view = VIEW_NONE;
    public Services.Service service = Services.Service.REPAIR;
    public int focusStore = -1;
    public int focusSlot = -1;
    /** Id of the open merchant, or -1. */
    public int merchant = -1;
    /**
     * Starts true so the first server tick sends a quote for the opening view.
     */
    private boolean quoteDirty = true;

    public ProgressMenu(int id, Inventory inventory) {
        super(ModMenus.PROGRESS.get(), id);
        this.player = inventory.f_35978_;

        // Slots must be added in this order; the index constants above assume it.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m_38897_(new ViewSlot(sell, c + r * 3,
                        SELL_X + c * 18, SELL_Y + r * 18, 1 << VIEW_MARKET));
            }
        }
        m_38897_(new ViewSlot(serviceSlot, 0,
                SERVICE_X, SERVICE_Y, 1 << VIEW_SERVICE));

        // Player inventory — index FIRST_INVENTORY + (col + row*9).
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                m_38897_(new ViewSlot(inventory, 9 + c + r * 9,
                        INVENTORY_X + c * 18, INVENTORY_Y + r * 18, ALL_VIEWS));
            }
        }
        for (int c = 0; c < 9; c++) {
            m_38897_(new ViewSlot(inventory, c,
                    INVENTORY_X + c * 18, HOTBAR_Y, ALL_VIEWS));
        }

        // Recycle grid — the last slots.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m_38897_(new ViewSlot(recycle, c + r * 3,
                        RECYCLE_X + c * 18, RECYCLE_Y + r * 18, 1 << VIEW_RECYCLE));
            }
        }

        // Any change to a vessel marks the quote stale. The quote itself is sent later, from the
        // tick.
        recycle.m_19164_(container -> quoteDirty = true);
        sell.m_19164_(container -> quoteDirty = true);
        serviceSlot.m_19164_(container -> quoteDirty = true);
    }

    /** A slot that is only active in the views given as a bit mask. */
    private class ViewSlot extends Slot {
        private final int views;

        ViewSlot(Container container, int index,
                int x, int y, int views) {
            super(container, index, x, y);
            this.views = views;
        }

        @Override
        public boolean m_6659_() {
            // For example, in VIEW_RECYCLE this tests bit 1 << 6 = 64, which only the recycle
            // slots carry.
            return (views & (1 << view)) != 0;
        }
    }

    /** The client asks for a fresh quote; computed next server tick. */
    public void requestQuote() {
        quoteDirty = true;
    }

    /** Compute the pricing signal for the current view. Slot edits fire listeners mid-tick;
     *  the quote always reflects the settled contents. */
    @Override
    public void m_38946_() {
        super.m_38946_();
        // Only the server sends quotes. A client-side menu keeps its flag set and never sends.
        if (!quoteDirty || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The flag is cleared before sending, so an edit made while the quote is built queues one
        // more quote for the next tick.
        quoteDirty = false;
        if (view == VIEW_MARKET) {
            ProgressService.sendQuote(serverPlayer, this);
        } else if (view == VIEW_SERVICE || view == VIEW_INVENTORY) {
            ServiceDesk.sendQuote(serverPlayer, this);
        } else if (view == VIEW_RECYCLE) {
            ProgressService.sendRecycleQuote(serverPlayer, this);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Indices 10-45 are the player's inventory; everything else is a vessel slot.
        if (index >= FIRST_INVENTORY && index < FIRST_RECYCLE) {
            // Shift-click from the player's inventory goes to the current view's vessel;
            // the stash views hand the stack to their service instead.
            if (view == VIEW_RECYCLE) {
                if (!m_38903_(stack, FIRST_RECYCLE, FIRST_RECYCLE + RECYCLE_SLOTS, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (view == VIEW_MARKET) {
                if (!m_38903_(stack, 0, SELL_SLOTS, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (view == VIEW_SERVICE) {
                if (!m_38903_(stack, SERVICE_INDEX, FIRST_INVENTORY, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                // On the client, or in a view with no vessel, nothing moves.
                if (view == VIEW_LISTINGS && player instanceof ServerPlayer sp
                        && TradeService.stash(sp, stack)) {
                    // The slot is cleared only when the stash reports success; otherwise the stack
                    // stays as it was.
                    slot.m_269060_(ItemStack.f_41583_);
                } else if (view == VIEW_STORAGE && player instanceof ServerPlayer sp) {
                    StorageService.stash(sp, stack);
                    // The service may shrink the stack in place. Any remainder stays in the slot
                    // and is marked changed.
                    if (stack.m_41619_()) {
                        slot.m_269060_(ItemStack.f_41583_);
                    } else {
                        slot.m_6654_();
                    }
                } else if (view == VIEW_STORE && player instanceof ServerPlayer sp) {
                    StoreService.stash(sp, this, stack);
                    if (stack.m_41619_()) {
                        slot.m_269060_(ItemStack.f_41583_);
                    } else {
                        slot.m_6654_();
                    }
                } else if (view == VIEW_BAY && player instanceof ServerPlayer sp) {
                    BayService.stash(sp, this, stack);
                    if (stack.m_41619_()) {
                        slot.m_269060_(ItemStack.f_41583_);
                    } else {
                        slot.m_6654_();
                    }
                }
                // Always returning empty here keeps the caller from repeating the move in a loop.
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, FIRST_INVENTORY, FIRST_RECYCLE, true)) {
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved. Returning empty ends the caller's shift-click
        // loop.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    /** Gives the container's contents back to the player unless it is empty. */
    public void returnItems(Player player, Container container) {
        // Empty containers are skipped.
        if (!container.m_7983_()) {
            m_150411_(player, container);
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // Stays open no matter where the player moves.
        return true; // not tied to a block
    }

    /** Items left in the menu are returned, never consumed — closing is always safe. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Items are returned only on the server; the client copy would otherwise duplicate them.
        if (!player.m_9236_().f_46443_) {
            if (player instanceof ServerPlayer serverPlayer) {
                // Called even when merchant is -1.
                MerchantService.closed(serverPlayer, merchant);
            }
            m_150411_(player, sell);
            m_150411_(player, serviceSlot);
            m_150411_(player, recycle);
        }
    }
}
