/*
 * Draws and handles the services tab of the progress screen: a column of service rows on the left
 * and, on the right, a panel for the selected service. Every frame, render first calls validate()
 * so the chosen option matches the latest quote in ClientState, then draws the rows, the inventory
 * and the panel. The panel draws a repair slider, an upgrade preview, a scrolling option list or a
 * rented storage grid, depending on the service. Clicks only send packets to the server; what the
 * tab shows comes from ClientState.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.economy.Services;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The services tab: the list of services on the left, the selected service's panel on the right.
 */
final class ServiceTab extends Tab {
    /**
     * Left column: rows are 13 px tall but start 14 px apart, so each service row has a 1 px gap
     * under it.
     */
    private static final int LEFT_W = 162, ROW_H = 13, ROW_STEP = 14;
    /**
     * The service panel sits PX px right of the tab's left edge and is PW by PH px; IN is its
     * inner width (PW less 8 px padding each side).
     */
    private static final int PX = 172, PW = 204, PH = 190;
    private static final int IN = 188;
    /**
     * Offsets from the panel top: BODY is where the middle region starts, FOOTER is the action
     * row; ROWS list rows are shown, each ROW px apart.
     */
    private static final int BODY = 44, ROW = 16, ROWS = 7, FOOTER = 166;
    private static final int BW = 92;
    /**
     * The storage grid shows 9 columns by 7 visible rows of 18 px cells, indented STORE_X px into
     * the panel.
     */
    private static final int STORE_COLS = 9, STORE_ROWS = 7, STORE_X = 9;
    /** Quick-pick repair percentages. */
    private static final int[] CHIPS = {25, 50, 75, 100};

    private Services.Service selected = Services.Service.REPAIR;
    /**
     * Id of the chosen quote option, or -1 when none is chosen; chosen() resolves it against the
     * current quote.
     */
    private int option = -1;
    /** How much of the selected tool to repair, 5..100. */
    private int percent = 100;
    /**
     * True from a press on the repair slider until mouseReleased, so drags keep moving the knob
     * even outside the track.
     */
    private boolean sliding;
    /**
     * Scrolls the option list of the list services (enchant, purify, blessing).
     */
    private final Scroller scroll = new Scroller();
    /** Scrolls the storage grid. */
    private final Scroller storeScroll = new Scroller();
    /**
     * Last ClientState.serviceRevision that validate() handled; -1 makes the next validate() run.
     */
    private int seenRev = -1;

    ServiceTab(ProgressScreen s) {
        super(s);
    }

    @Override
    int view() {
        // Picks a view code from the service kind: 5 for storage, 3 for services that take an
        // item, 4 for the rest.
        if (selected == Services.Service.STORAGE) return 5;
        return selected.needsItem ? 3 : 4;
    }

    @Override
    Services.Service service() {
        return selected;
    }

    private ItemStack input() {
        // Services that need an item read slot 0 of the menu's service container; the others work
        // on the empty stack, so item-based maths sees zero damage.
        return selected.needsItem ? screen.progressMenu().serviceSlot.m_8020_(0) : ItemStack.f_41583_;
    }

    /** The current quote, but only if it belongs to the selected service. */
    private List<Services.Option> options() {
        // Guards against a stale quote: after switching service, the old service's options stay
        // hidden until the server quotes the new one.
        return ClientState.quotedService == selected.ordinal() ? ClientState.serviceOptions : List.of();
    }

    private Services.Option chosen() {
        // Linear search by id; returns null when nothing is chosen or the chosen id is no longer
        // in the quote.
        for (Services.Option o : options()) if (o.id() == option) return o;
        return null;
    }

    private boolean isList() {
        // These services let the player pick one row from a list; the other non-storage services
        // act on a single option.
        return selected == Services.Service.ENCHANT || selected == Services.Service.PURIFY
                || selected == Services.Service.BLESSING;
    }

    /** On a new quote: non-list services take the first option; list services drop a choice no longer offered. */
    private void validate() {
        // Runs once per quote revision, so a choice the player makes is not overwritten on later
        // frames.
        if (seenRev == ClientState.serviceRevision) return;
        seenRev = ClientState.serviceRevision;
        List<Services.Option> opts = options();
        // Single-option services auto-select the first offer (or -1 when the quote is empty); list
        // services keep the player's pick while it is still offered.
        if (!isList()) option = opts.isEmpty() ? -1 : opts.get(0).id();
        else if (chosen() == null) option = -1;
    }

    /** What the chosen service costs right now. */
    private int cost(Services.Option opt) {
        // No option means nothing to pay; the footer then shows no price and a disabled button.
        if (opt == null) return 0;
        if (selected != Services.Service.REPAIR) return opt.price();
        ItemStack s = input();
        // Repair is priced by the points actually restored: repairPoints turns the tool's damage
        // and the slider percent into points, and repairCost scales the option's base price by
        // them.
        int pts = Services.repairPoints(s.m_41773_(), percent);
        return Services.repairCost(opt.price(), s.m_41773_(), pts);
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float pt) {
        // validate() must run before drawing so the panel, price and button all use the same
        // chosen option.
        validate();
        renderServices(g, mx, my);
        inventory(g);
        renderPanel(g, mx, my);
    }

    private void renderServices(GuiGraphics g, int mx, int my) {
        int left = cx(), top = cy();
        for (Services.Service s : Services.Service.VALUES) {
            // Row position comes straight from the enum ordinal, the same layout mouseClicked uses
            // for hit-testing.
            int ry = top + s.ordinal() * ROW_STEP;
            boolean sel = s == selected, hov = UI.inside(mx, my, left, ry, LEFT_W, ROW_H);
            UI.panel(g, left, ry, LEFT_W, ROW_H, sel ? 0xFF1B202A : hov ? 0xFF232A36 : 0xFF14181F,
                    sel || hov ? 0xFF465368 : 0xFF2C3442);
            // A narrow gold stripe on the left edge marks the selected row.
            if (sel) g.m_280509_(left + 1, ry + 1, left + 3, ry + ROW_H - 1, 0xFFF6C445);
            // Price rate of the service relative to normal, in percent.
            int brt = ClientState.serviceRates[s.ordinal()] - 100;
            // For example, a rate of 120 gives brt = +20 (red, "high"), 85 gives -15 (green,
            // "low"), and 100 gives 0 (grey, "even").
            int tc = brt < 0 ? 0xFF5FD38D : brt > 0 ? 0xFFEA6A5E : 0xFF8892A4;
            // trendRight returns the width it drew, so the service name gets the remaining 142 -
            // used px.
            int used = UI.trendRight(g, font, left + LEFT_W - 6, ry + 3, brt, tc);
            UI.fitted(g, font, str("service." + s.key()), left + 8, ry + 3, 142 - used,
                    sel ? 0xFFE9ECF2 : 0xFF8892A4);
            // Only the hovered row builds a tooltip, with name, description and the rate shown as
            // an absolute percent.
            if (!hov) continue;
            List<Component> tip = new ArrayList<>();
            tip.add(tr("service." + s.key()).m_6881_().m_130940_(ChatFormatting.GOLD));
            tip.add(tr("service." + s.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            tip.add(tr(brt < 0 ? "service.rate.low" : brt > 0 ? "service.rate.high" : "service.rate.even",
                    Math.abs(brt) + "%").m_6881_()
                    .m_130940_(brt < 0 ? ChatFormatting.GREEN : brt > 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
            screen.tooltip(tip);
        }
    }

    private void renderPanel(GuiGraphics g, int mx, int my) {
        int left = cx() + PX, top = cy();
        int ix = left + 8, right = left + PW - 8;
        UI.panel(g, left, top, PW, PH, 0xFF1B202A, 0xFF2C3442);
        // Storage has its own layout and footer, so it skips the head, middle and action row
        // below.
        if (selected == Services.Service.STORAGE) {
            renderStorage(g, mx, my, left, top);
            return;
        }
        ItemStack item = input();
        List<Services.Option> opts = options();
        Services.Option opt = chosen();

        // ---- head ----
        UI.panel(g, ix, top + 8, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        // Services with no item show their own icon in the head box; item services leave it empty.
        if (!selected.needsItem) UI.item(g, font, selected.icon(), ix + 4, top + 12, false);
        int tx = ix + 30;
        int tw = right - tx;
        // With no item, the head shows the service name and a prompt; otherwise it shows the
        // item's name and status().
        if (item.m_41619_()) {
            UI.fitted(g, font, str("service." + selected.key()), tx, top + 9, tw, 0xFFE9ECF2);
            UI.fitted(g, font, str(selected.needsItem ? "service.insert" : "service.blessing.sub"),
                    tx, top + 20, tw, 0xFF8892A4);
        } else {
            UI.fitted(g, font, item.m_41786_().getString(), tx, top + 9, tw, 0xFFE9ECF2);
            UI.fitted(g, font, status(item), tx, top + 20, tw, 0xFF8892A4);
        }
        g.m_280509_(ix, top + 38, right, top + 39, 0xFF2C3442);

        // ---- per-service specific: middle region ----
        if (selected.needsItem && item.m_41619_()) {
            wrapped(g, tr("service." + selected.key() + ".desc"), ix, top + 78, IN, 4, 0xFF5A6373, true);
        } else if (opts.isEmpty()) {
            wrapped(g, tr("service." + selected.key() + ".none"), ix, top + 82, IN, 4, 0xFF5A6373, true);
        } else if (selected == Services.Service.REPAIR) {
            renderRepair(g, mx, my, ix, right, top, item);
        } else if (selected == Services.Service.UPGRADE) {
            // Upgrade previews only the first option of the quote.
            renderUpgrade(g, mx, my, ix, top, item, opts.get(0));
        } else {
            renderList(g, mx, my, ix, top, opts);
        }

        // ---- action ----
        int cost = cost(opt);
        // The price turns red and the button shows the too-poor label when the cost exceeds the
        // player's coins.
        boolean afford = cost <= ClientState.coins;
        if (opt != null)
            UI.coins(g, font, ix, top + FOOTER + 4, UI.compact(cost), afford ? 0xFFF6C445 : 0xFFEA6A5E);
        Component label = opt != null && !afford ? tr("shop.too_poor")
                : tr("service." + selected.key() + ".action");
        // The action button is enabled only when an option is chosen and affordable; mouseClicked
        // checks the same two conditions again before sending.
        UI.button(g, font, right - BW, top + FOOTER, BW, 16, label, mx, my, opt != null && afford, true);
    }

    /** The storage grid: rented slots, slots still to rent, and the rent due in the footer. */
    private void renderStorage(GuiGraphics g, int mx, int my, int left, int top) {
        int ix = left + 8, right = left + PW - 8, iw = IN;
        int owned = 0, due = 0;
        // Counts rented slots and sums rent only for rented slots that hold something; for
        // example, three rented slots with rents 10, 20 and 30, of which the first two are filled,
        // give owned 3 and due 30.
        for (int i = 0; i < ClientState.storage.length; i++) {
            if (!ClientState.storageOwned[i]) continue;
            owned++;
            if (!ClientState.storage[i].m_41619_()) due += ClientState.storageRents[i];
        }

        // ---- head ----
        UI.panel(g, ix, top + 8, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        UI.item(g, font, selected.icon(), ix + 4, top + 12, false);
        int tx = ix + 30;
        // The upgrade button is 58 px wide at the right of the head row, so the title text is
        // fitted to the space left of it plus 6 px.
        int upW = 58;
        int tw = right - upW - 6 - tx;
        UI.fitted(g, font, str("service.storage"), tx, top + 9, tw, 0xFFE9ECF2);
        UI.fitted(g, font, str("service.storage.sub", owned, ClientState.storage.length),
                tx, top + 20, tw, 0xFF8892A4);
        renderUpgrade(g, mx, my, right - upW, top + 12);
        g.m_280509_(ix, top + 38, right, top + 39, 0xFF2C3442);

        // ---- grid ----
        int gx = left + STORE_X;
        int gy = top + BODY;
        // Total grid rows; the scroller shows STORE_ROWS of them and its offset moves the window
        // one row at a time.
        int rows = ClientState.storage.length / STORE_COLS;
        storeScroll.layout(gx + STORE_COLS * 18 + 4, gy,
                STORE_ROWS * 18, rows, STORE_ROWS);
        storeScroll.render(g, mx, my);
        // Whether the player holds a stack on the cursor; while carrying, rented slots show no
        // tooltip.
        boolean carrying = !screen.progressMenu().m_142621_().m_41619_();
        for (int r = 0; r < STORE_ROWS; r++) {
            for (int c = 0; c < STORE_COLS; c++) {
                int sx = gx + c * 18, sy = gy + r * 18;
                // Slot index for a visible cell: the scrolled row times 9 plus the column, the
                // same formula storageClicked uses.
                int i = (r + storeScroll.offset()) * STORE_COLS + c;
                boolean hov = UI.inside(mx, my, sx, sy, 18, 18);
                if (!ClientState.storageOwned[i]) {
                    // Slot not rented yet: a "+" to rent it.
                    g.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF2C3442);
                    g.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, hov ? 0xFF232A36 : 0xFF14181F);
                    UI.textCentered(g, font, "+", sx + 9, sy + 5, hov ? 0xFFF6C445 : 0xFF5A6373);
                    if (!hov) continue;
                    // Renting costs storagePrice up front; the tooltip also quotes the recurring
                    // storageRent.
                    boolean afford = ClientState.coins >= ClientState.storagePrice;
                    List<Component> tip = new ArrayList<>();
                    tip.add(tr("service.storage.rent.title").m_6881_().m_130940_(ChatFormatting.GOLD));
                    tip.add(tr("service.storage.rent.desc", UI.number(ClientState.storagePrice),
                            UI.number(ClientState.storageRent)).m_6881_().m_130940_(ChatFormatting.GRAY));
                    if (!afford) tip.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
                    screen.tooltip(tip);
                    continue;
                }
                // Rented slot.
                UI.slot(g, sx, sy);
                ItemStack st = ClientState.storage[i];
                if (!st.m_41619_())
                    UI.item(g, font, st, sx + 1, sy + 1, true);
                if (!hov) continue;
                UI.outline(g, sx, sy, 0xFF465368);
                // An empty slot or a carried stack gets no item tooltip; only an empty slot while
                // nothing is carried shows its fee.
                if (st.m_41619_() || carrying) {
                    // Empty slot with nothing carried: show its fee.
                    if (st.m_41619_() && !carrying)
                        screen.tooltip(List.of(
                                tr("service.storage.fee", UI.number(ClientState.storageRents[i]))
                                        .m_6881_().m_130940_(ChatFormatting.GOLD),
                                tr("service.storage.empty").m_6881_().m_130940_(ChatFormatting.GRAY)));
                    continue;
                }
                List<Component> extra = new ArrayList<>();
                // The capacity depends on the storage tier; the fill line appears only when the
                // slot can hold more than one.
                int cap = Services.storageCapacity(st, ClientState.storageTier);
                if (cap > 1)
                    extra.add(tr("service.storage.fill", UI.number(st.m_41613_()), UI.number(cap))
                            .m_6881_().m_130940_(ChatFormatting.GRAY));
                extra.add(tr("service.storage.fee", UI.number(ClientState.storageRents[i]))
                        .m_6881_().m_130940_(ChatFormatting.GOLD));
                screen.tooltip(st, extra);
            }
        }

        // ---- footer: rent due ----
        int fy = gy + STORE_ROWS * 18 + 5;
        // The due amount is grey when zero, red when it exceeds the player's coins, gold
        // otherwise; coinsRight returns its width so the label fits in the rest.
        int used = UI.coinsRight(g, font, right, fy, UI.number(due),
                due == 0 ? 0xFF5A6373 : due > ClientState.coins ? 0xFFEA6A5E : 0xFFF6C445);
        UI.fitted(g, font, str("service.storage.due"), ix, fy, iw - used - 6, 0xFF8892A4);
        if (UI.inside(mx, my, ix, fy - 2, iw, 12))
            screen.tooltip(List.of(tr("service.storage.due.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    /** The storage capacity upgrade button on the head row, with its tooltip. */
    private void renderUpgrade(GuiGraphics g, int mx, int my, int x, int y) {
        int tier = ClientState.storageTier;
        // At the top tier the price is 0, so afford is true and only maxed disables the button.
        boolean maxed = tier >= Services.maxStackTier();
        // The price is that of the next tier, indexed tier + 1 in STACK_PRICES.
        int price = maxed ? 0 : Services.STACK_PRICES[tier + 1];
        boolean afford = ClientState.coins >= price;
        Component lbl = maxed ? tr("service.storage.upgrade.max", Services.STACK_TIERS[tier])
                : tr("service.storage.upgrade", Services.STACK_TIERS[tier], Services.STACK_TIERS[tier + 1]);
        // The tooltip is built only when UI.button returns true for this frame.
        if (!UI.button(g, font, x, y, 58, 16, lbl, mx, my, !maxed && afford, false)) return;
        List<Component> tip = new ArrayList<>();
        tip.add(tr("service.storage.upgrade.title").m_6881_().m_130940_(ChatFormatting.GOLD));
        tip.add(tr("service.storage.upgrade.now", Services.STACK_TIERS[tier]).m_6881_()
                .m_130940_(ChatFormatting.WHITE));
        if (maxed)
            tip.add(tr("service.storage.upgrade.done").m_6881_().m_130940_(ChatFormatting.GREEN));
        else
            tip.add(tr("service.storage.upgrade.next", Services.STACK_TIERS[tier + 1],
                    UI.number(price)).m_6881_().m_130940_(ChatFormatting.YELLOW));
        tip.add(tr("service.storage.upgrade.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
        if (!maxed && !afford) tip.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
        screen.tooltip(tip);
    }

    /** Left and right clicks on the storage grid and its upgrade button. */
    private boolean storageClicked(double mx, double my, int b) {
        // The scroll bar is checked first so that dragging it does not count as a grid click.
        if (b == 0 && storeScroll.mouseClicked(mx, my)) return true;
        int right = cx() + PX + PW - 8;
        // Same rectangle as renderUpgrade draws; a click there is always consumed, but only an
        // affordable left click below the top tier sends the upgrade request.
        if (UI.inside(mx, my, right - 58, cy() + 12, 58, 16)) {
            int tier = ClientState.storageTier;
            if (b == 0 && tier < Services.maxStackTier()
                    && ClientState.coins >= Services.STACK_PRICES[tier + 1]) {
                Network.toServer(new Packets.StorageUpgrade());
                UI.click();
            }
            return true;
        }
        int gx = cx() + PX + STORE_X, gy = cy() + BODY;
        if (!UI.inside(mx, my, gx, gy, STORE_COLS * 18, STORE_ROWS * 18))
            return false;
        // Maps the cursor to a cell, then to a slot index with the scroll offset, as renderStorage
        // does.
        int slot = ((int) (my - gy) / 18 + storeScroll.offset()) * STORE_COLS
                + (int) (mx - gx) / 18;
        // Rented slots always forward the click; unrented ones do so only when the rent-in price
        // is affordable. The packet carries the slot, whether it was a right click, and a static
        // Screen flag.
        if (ClientState.storageOwned[slot] || ClientState.coins >= ClientState.storagePrice) {
            Network.toServer(new Packets.StorageClick(slot, b == 1, Screen.m_96638_()));
            UI.click();
        }
        return true;
    }

    private String status(ItemStack item) {
        // Damageable items show remaining durability as max minus damage; stacks show their count;
        // anything else shows enchanted or new.
        if (item.m_41763_()) {
            int max = item.m_41776_();
            return str("service.durability", max - item.m_41773_(), max);
        }
        if (item.m_41613_() > 1) return str("service.count", item.m_41613_());
        return str(item.m_41793_() ? "trader.enchanted" : "trader.condition.new");
    }

    /** A slider for how much to repair, quick-pick chips, and a bar showing the
     *  tool's durability before and after the repair. */
    private void renderRepair(GuiGraphics g, int mx, int my, int ix, int right, int top, ItemStack item) {
        int max = item.m_41776_();
        int dmg = item.m_41773_();
        // Points to restore for the current percent; the durability line and bar below show the
        // tool before and after this amount.
        int pts = Services.repairPoints(dmg, percent);
        int iw = right - ix;

        UI.text(g, font, str("service.repair.amount"), ix, top + BODY, 0xFF8892A4);
        UI.textRight(g, font, percent + "%", right, top + BODY, 0xFFF6C445);
        int sy = top + BODY + 14;
        g.m_280509_(ix, sy, right, sy + 4, 0xFF0C0F14);
        // The knob travels 182 px (track minus knob width) over 5..100 percent.
        int kx = ix + Math.round(182 * (percent - 5) / 95.0F);
        // The gold fill reaches kx + 3, the middle of the 6 px knob.
        g.m_280509_(ix, sy, kx + 3, sy + 4, 0xFF9A7420);
        boolean grab = sliding || UI.inside(mx, my, ix, sy - 4, iw, 12);
        UI.panel(g, kx, sy - 3, 6, 10,
                grab ? 0xFFFFD766 : 0xFFF6C445, 0xFF9A7420);

        // Quick-pick chips below the slider.
        int cidx = 44;
        int csy = top + BODY + 26;
        for (int i = 0; i < CHIPS.length; i++) {
            // Four 44 px chips 4 px apart span 4 * 44 + 12 = 188 px, the full inner width.
            int cx = ix + i * (cidx + 4);
            boolean on = percent == CHIPS[i];
            boolean hov = UI.inside(mx, my, cx, csy, cidx, 14);
            UI.panel(g, cx, csy, cidx, 14, hov ? 0xFF232A36 : 0xFF0C0F14,
                    on ? 0xFF9A7420 : 0xFF2C3442);
            UI.textCentered(g, font, CHIPS[i] + "%", cx + cidx / 2, csy + 3,
                    on ? 0xFFF6C445 : 0xFF8892A4);
        }

        int dy = top + BODY + 50;
        UI.text(g, font, str("service.repair.durability"), ix, dy, 0xFF8892A4);
        UI.textRight(g, font, (max - dmg) + " > " + (max - dmg + pts) + " / " + max, right, dy, 0xFFE9ECF2);
        int by = dy + 12;
        g.m_280509_(ix, by, right, by + 5, 0xFF0C0F14);
        // Bar widths scale durability to the 188 px bar; for example, max 250 and damage 100 give
        // pre = round(188 * 150 / 250) = 113.
        int pre = Math.round((float) (iw * (max - dmg)) / max);
        int post = Math.round((float) (iw * (max - dmg + pts)) / max);
        // The gold "after" bar is drawn first and the green "before" bar on top, so only the
        // repaired part stays gold.
        g.m_280509_(ix, by, ix + post, by + 5, 0xFFF6C445);
        g.m_280509_(ix, by, ix + pre, by + 5, 0xFF5FD38D);

        wrapped(g, tr("service.repair.note"), ix, dy + 26, IN, 3, 0xFF5A6373, false);
    }

    private void renderUpgrade(GuiGraphics g, int mx, int my, int ix, int top, ItemStack input, Services.Option opt) {
        // Centres the input and preview boxes on the panel's inner width, with a ">" between them.
        int mid = ix + IN / 2, art = top + BODY + 8;
        UI.panel(g, mid - 46, art, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        UI.item(g, font, input, mid - 42, art + 4, true);
        UI.textCentered(g, font, ">", mid, art + 8, 0xFFF6C445);
        UI.panel(g, mid + 22, art, 24, 24, 0xFF0C0F14, 0xFF9A7420);
        UI.item(g, font, opt.preview(), mid + 26, art + 4, true);
        // Hovering the preview box shows the result item's own tooltip with no extra lines.
        if (UI.inside(mx, my, mid + 22, art, 24, 24))
            screen.tooltip(opt.preview(), List.of());
        UI.textCentered(g, font, UI.fit(font, opt.preview().m_41786_().getString(), IN),
                mid, art + 32, 0xFFE9ECF2);
        wrapped(g, tr("service.upgrade.note"), ix, art + 48,
                IN, 4, 0xFF5A6373, true);
    }

    private void renderList(GuiGraphics g, int mx, int my, int ix, int top, List<Services.Option> opts) {
        int ry = top + BODY - 2;
        int rw = 180;
        // The scroller gets the total option count and shows ROWS of them; rows are 14 px tall in
        // 16 px steps, leaving a 2 px gap.
        scroll.layout(ix + IN - 4, ry, ROWS * ROW, opts.size(), ROWS);
        scroll.render(g, mx, my);
        for (int i = 0; i < ROWS; i++) {
            int idx = i + scroll.offset();
            if (idx >= opts.size()) break;
            Services.Option o = opts.get(idx);
            int y = ry + i * ROW;
            boolean on = o.id() == option;
            boolean hov = UI.inside(mx, my, ix, y, rw, 14);
            // Each row is coloured by its base price; the footer cost for a list service is that
            // same price.
            boolean afford = o.price() <= ClientState.coins;
            UI.panel(g, ix, y, rw, 14,
                    on ? 0xFF232A36 : hov ? 0xFF232A36 : 0xFF0C0F14,
                    on ? 0xFF9A7420 : hov ? 0xFF465368 : 0xFF2C3442);
            // Price on the right, the label fitted into the rest.
            int priceW = UI.coinsRight(g, font, ix + rw - 5, y + 3,
                    UI.compact(o.price()), afford ? 0xFFF6C445 : 0xFFEA6A5E);
            UI.fitted(g, font, o.label().getString(), ix + 5, y + 3,
                    rw - 16 - priceW, on ? 0xFFE9ECF2 : 0xFF8892A4);
            if (hov) {
                List<Component> tip = new ArrayList<>();
                tip.add(o.label().m_6881_().m_130940_(ChatFormatting.WHITE));
                // The detail line is added only when it has text.
                if (!o.detail().getString().isEmpty())
                    tip.add(o.detail().m_6881_().m_130940_(ChatFormatting.GRAY));
                tip.add(tr("trader.tooltip.price", UI.number(o.price())).m_6881_().m_130940_(ChatFormatting.GOLD));
                screen.tooltip(tip);
            }
        }
    }

    private void slideTo(double mx) {
        int left = cx() + PX + 8;
        // Inverse of the knob formula: the cursor is offset by half the knob width, then clamped
        // to the 182 px track as 0..1.
        float t = Mth.m_14036_((float) (mx - left - 3.0) / 182.0F, 0.0F, 1.0F);
        // Snaps to multiples of 5; for example, 91 px into the track gives t = 0.5, 52.5 / 5 =
        // 10.5, which rounds to 11, so 55%.
        percent = Mth.m_14045_(Math.round((5.0F + t * 95.0F) / 5.0F) * 5, 5, 100);
    }

    @Override
    boolean mouseClicked(double mx, double my, int b) {
        // Storage takes both left and right clicks.
        if (selected == Services.Service.STORAGE && (b == 0 || b == 1) && storageClicked(mx, my, b))
            return true;
        // Apart from storage, only left clicks are handled.
        if (b != 0) return false;
        int left = cx(), top = cy();
        for (Services.Service s : Services.Service.VALUES) {
            if (!UI.inside(mx, my, left, top + s.ordinal() * ROW_STEP, LEFT_W, ROW_H)) continue;
            // Switching service clears the choice and the list scroll and resets seenRev; clicking
            // the already-selected row is consumed with no change.
            if (s != selected) {
                selected = s;
                option = -1;
                scroll.reset();
                seenRev = -1;           // forces validate() on the next frame
                UI.click();
            }
            return true;
        }
        int ix = left + PX + 8;
        int right = left + PX + PW - 8;
        List<Services.Option> opts = options();
        // The slider and its chips only act while there is a quote.
        if (!opts.isEmpty() && selected == Services.Service.REPAIR) {
            // The press area runs from BODY + 8 to BODY + 22, covering the track drawn at BODY +
            // 14.
            int sy = top + BODY + 8;
            if (UI.inside(mx, my, ix, sy, IN, 14)) {
                sliding = true;
                slideTo(mx);
                return true;
            }
            int csy = top + BODY + 26;
            int cidx = 44;
            for (int i = 0; i < CHIPS.length; i++)
                if (UI.inside(mx, my, ix + i * (cidx + 4), csy, cidx, 14)) {
                    percent = CHIPS[i];
                    UI.click();
                    return true;
                }
        }
        if (!opts.isEmpty() && isList()) {
            // The list scroll bar is checked before the rows.
            if (scroll.mouseClicked(mx, my)) return true;
            int ry = top + BODY - 2;
            if (UI.inside(mx, my, ix, ry, 180, ROWS * ROW)) {
                int i = (int) (my - ry) / ROW + scroll.offset();
                // Clicks in the 2 px gap under a row, or below the last option, select nothing but
                // are still consumed.
                if (i < opts.size() && (int) (my - ry) % ROW < 14) {
                    option = opts.get(i).id();
                    UI.click();
                }
                return true;
            }
        }
        if (UI.inside(mx, my, right - BW, top + FOOTER, BW, 16)) {
            Services.Option opt = chosen();
            // Cost and affordability are checked again here, so a disabled button sends nothing.
            if (opt == null) return true;
            int cost = cost(opt);
            if (cost > ClientState.coins) return true;
            // Only repair sends an amount, the points for the current percent; other services send
            // 0.
            int amt = selected == Services.Service.REPAIR ? Services.repairPoints(input().m_41773_(), percent) : 0;
            // The request carries the service ordinal, option id, amount and the cost the client
            // computed.
            Network.toServer(new Packets.UseService(selected.ordinal(), opt.id(), amt, cost));
            UI.click();
            return true;
        }
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // An active slider drag takes priority over both scrollers.
        if (sliding) {
            slideTo(mx);
            return true;
        }
        // Only the scroller for the current view receives the drag.
        return selected == Services.Service.STORAGE ? storeScroll.mouseDragged(my) : scroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        // Ends every drag at once, so a release never leaves a drag running in another view.
        sliding = false;
        scroll.mouseReleased();
        storeScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double d) {
        if (selected == Services.Service.STORAGE) {
            if (!UI.inside(mx, my, cx() + PX, cy() + BODY, PW, STORE_ROWS * 18)) return false;
            // Scrolls one row per wheel notch; the sign is flipped, so a positive delta moves up.
            storeScroll.scrollBy(-Math.signum(d));
            return true;
        }
        // Outside storage, only list services scroll, and only while the cursor is over the list
        // area.
        if (!isList() || !UI.inside(mx, my, cx() + PX, cy() + BODY - 2, PW, ROWS * ROW)) return false;
        scroll.scrollBy(-Math.signum(d));
        return true;
    }

}
