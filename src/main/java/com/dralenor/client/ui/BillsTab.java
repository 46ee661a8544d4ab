/*
 * Draws a two-column money screen from client-side state and handles the mouse input for its two
 * independent scrollers. The left column lists every logged bill with its coin amounts and a hover
 * breakdown, and the header shows what was spent today. The right column is rebuilt each frame by
 * dues(), which turns stores, staff, suppliers, occupied storage and short contracts into Due
 * cards. renderDue then totals what falls due tomorrow, stacks the cards and hands each one to
 * renderStore or renderSmall. Both columns clip to their viewport and skip rows or cards lying
 * wholly outside it.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientPerks;
import com.dralenor.client.ClientState;
import com.dralenor.data.Store;
import com.dralenor.economy.Business;
import com.dralenor.economy.Stores;
import com.dralenor.progression.Perks;
import com.dralenor.server.StoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Every coin owed, in two columns: the rolling bill log on the left, and
 *  what is due next — store bills and quotas, staff wages, supplier usage
 *  fees, storage rent and contract penalties. */
final class BillsTab extends Tab {
    /**
     * Offsets are relative to cx()/cy(). The list column is 226 wide, and the due column starts at
     * 234, leaving an 8-pixel gutter between them.
     */
    private static final int LIST_WIDTH = 226;
    private static final int LIST_Y = 12;
    private static final int LIST_HEIGHT = 178;
    private static final int ROW = 11;
    private static final int DUE_X = 234;
    private static final int DUE_WIDTH = 142;
    private static final int CARD_HEIGHT = 42;
    private static final int SMALL_HEIGHT = 30;
    private static final int GAP = 2;
    /**
     * DUE_Y and DUE_HEIGHT equal LIST_Y and LIST_HEIGHT, so both columns share the same top and
     * bottom edges.
     */
    private static final int DUE_Y = 12;
    private static final int DUE_HEIGHT = 178;

    /**
     * Each column keeps its own scroll offset. The mouse handlers at the end feed both scrollers.
     */
    private final Scroller scroll = new Scroller();
    private final Scroller dueScroll = new Scroller();

    /** One "coming due" entry. Store cards carry the store; the others carry
     *  their own title, line, due date, amount and tooltip. */
    private record Due(Store store, String title, String line, String when,
            int mc, boolean danger, List<Component> tip) {
        /**
         * Store cards are taller (42) because they hold an extra quota row. Every other card is
         * 30.
         */
        int height() {
            return store != null ? CARD_HEIGHT : SMALL_HEIGHT;
        }
    }

    BillsTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float pt) {
        renderList(g, mx, my);
        renderDue(g, mx, my);
    }

    private String signed(int v) {
        // The value is widened to long before Math.abs, so Integer.MIN_VALUE yields a positive
        // magnitude rather than staying negative. For example, -250 becomes "-" followed by the
        // compact form of 250.
        return (v >= 0 ? "+" : "-") + UI.compact(Math.abs((long) v));
    }

    private String signedTc(int hundredths) {
        // Same pattern as signed(), but the amount is in hundredths and is formatted by the
        // TC-specific compactor.
        return (hundredths >= 0 ? "+" : "-") + UI.tcCompact(Math.abs((long) hundredths));
    }

    // ---- the rolling log ----

    private void renderList(GuiGraphics g, int mx, int my) {
        int x = cx(), y = cy() + LIST_Y;
        UI.text(g, font, str("bills.title"), x, cy() + 1, 0xFF8892A4);
        // Only today's outgoing MC entries count. For bills of -30, -20 and +50 dated today,
        // spentToday is 50.
        int spentToday = 0;
        long today = MarketUi.today();
        for (var b : ClientState.bills) {
            if (b.day() == today && b.mc() < 0) {
                spentToday -= b.mc();
            }
        }
        String today$ = str("bills.today", UI.number(spentToday));
        UI.textRight(g, font, today$, x + LIST_WIDTH, cy() + 1, 0xFF5A6373);
        UI.panel(g, x, y, LIST_WIDTH, LIST_HEIGHT, 0xFF1B202A, 0xFF2C3442);
        List<Store.Bill> bills = ClientState.bills;
        int viewport = LIST_HEIGHT - 4;
        // The scrollable content is one ROW per bill. For example, 20 bills give 220 pixels
        // against a 174-pixel viewport, so the list can scroll by 46.
        scroll.layout(x + LIST_WIDTH - 7, y + 3, viewport - 2, bills.size() * ROW, viewport);

        // The empty message replaces the rows entirely. The return also skips the hover code
        // below, which would otherwise index into an empty list.
        if (bills.isEmpty()) {
            wrapped(g, tr("bills.empty"), x + 10, y + LIST_HEIGHT / 2 - 10, LIST_WIDTH - 20,
                    3, 0xFF5A6373, true);
            return;
        }

        g.m_280588_(x + 1, y + 2, x + LIST_WIDTH - 1, y + 2 + viewport);
        int rowRight = x + LIST_WIDTH - 12;
        for (int i = 0; i < bills.size(); i++) {
            // Rows start 3 pixels below the panel top and shift up by the scroll offset.
            int ry = y + 3 + i * ROW - scroll.offset();
            // A row is skipped only when it lies completely above or below the panel, so partly
            // visible rows are still drawn and get cut at the viewport edge.
            if (ry + ROW < y || ry > y + LIST_HEIGHT) {
                continue;
            }
            var b = bills.get(i);
            g.m_280509_(x + 5, ry + 2, x + 8, ry + 5, b.kind().color);
            // MC sits rightmost, TC to its left; the description takes
            // whatever room remains.
            int right = rowRight;
            // Each amount is drawn only when it is nonzero. Its width, plus 6 pixels of spacing,
            // is taken off `right`, so the description shrinks to fit whichever amounts are
            // present.
            if (b.mc() != 0) {
                int w = UI.coinsRight(g, font, right, ry, signed(b.mc()),
                        b.mc() > 0 ? 0xFF5FD38D : 0xFFEA6A5E);
                right -= w + 6;
            }
            if (b.tc() != 0) {
                int w = UI.tcRight(g, font, right, ry, signedTc(b.tc()),
                        b.tc() > 0 ? 0xFF5FD4F0 : 0xFFEA6A5E);
                right -= w + 6;
            }
            // Text starts at x + 12, just right of the kind-colour marker drawn at x + 5 to x + 8.
            int room = right - (x + 12);
            UI.fitted(g, font, b.text().getString(), x + 12, ry, room, 0xFFE9ECF2);
        }
        g.m_280618_();
        scroll.render(g, mx, my);

        // The 10-pixel strip on the right, where the scrollbar sits, is excluded so hovering it
        // shows no tooltip.
        if (UI.inside(mx, my, x, y, LIST_WIDTH - 10, LIST_HEIGHT) && my >= y + 3) {
            // This reverses the row placement above. With offset 0 and the mouse 25 pixels below y
            // + 3, the index is 25 / 11 = 2, the third bill.
            int idx = (my - y - 3 + scroll.offset()) / ROW;
            if (idx >= 0 && idx < bills.size()) {
                var b = bills.get(idx);
                List<Component> lines = new ArrayList<>();
                lines.add(b.text());
                if (b.mc() != 0) {
                    lines.add(Component.m_237113_(signed(b.mc()) + " MC").m_130940_(
                            b.mc() > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
                }
                if (b.tc() != 0) {
                    lines.add(Component.m_237113_(signedTc(b.tc()) + " TC").m_130940_(
                            b.tc() > 0 ? ChatFormatting.AQUA : ChatFormatting.RED));
                }
                lines.add(tr("bills.kind." + b.kind().name().toLowerCase(Locale.ROOT))
                        .m_6881_().m_130940_(ChatFormatting.GRAY));
                // Days are stored zero-based and shown one-based.
                lines.add(tr("profile.history.day", UI.number(b.day() + 1L))
                        .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                screen.tooltip(lines);
            }
        }
    }

    // ---- what is due ----

    /** Everything owed, with when it falls due and a breakdown tooltip
     *  where there is one. */
    private List<Due> dues() {
        List<Due> out = new ArrayList<>();
        long day = MarketUi.today();
        // The negotiator perk level is read once and applied to every fee below through
        // Business.negotiated.
        int neg = ClientPerks.value(Perks.Line.NEGOTIATOR);
        // Stores: one card each for the first four, charged the negotiated
        // upkeep or rent.
        for (int i = 0; i < Math.min(ClientState.stores.size(), 4); i++) {
            Store s = ClientState.stores.get(i);
            // Owned stores pay type upkeep and rented ones pay their period rent. The store card's
            // line is empty because renderStore draws its own content.
            int fee = s.owned ? Stores.upkeep(s.type) : StoreService.periodRent(s);
            int mc = Business.negotiated(fee, neg);
            out.add(new Due(s, s.name, "", "", mc, s.overdue, List.of()));
        }
        var book = ClientState.business;
        long tomorrow = day + 1;
        // Wages: only what falls due tomorrow counts — store staff with a
        // day off tomorrow skip that day's pay.
        if (!book.staff.isEmpty()) {
            // Wages come only from staff not resting tomorrow. Staff on a day off still get a
            // tooltip line but add nothing to the total.
            int total = 0;
            List<Component> tip = new ArrayList<>();
            tip.add(tr("bills.due.wages").m_6881_().m_130940_(ChatFormatting.GOLD));
            for (var e : book.staff) {
                String head = e.name + " (" + e.role.displayName().getString() + "): ";
                if (e.role.store && Business.dayOff(ClientState.stores, e.storeId, tomorrow)) {
                    tip.add(Component.m_237113_(head).m_7220_(tr("bills.due.off"))
                            .m_130940_(ChatFormatting.GREEN));
                } else {
                    int w = Business.negotiated(Business.dailyWage(e), neg);
                    total += w;
                    tip.add(Component.m_237113_(head + UI.number(w) + " MC")
                            .m_130940_(e.unpaid > 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
                }
            }
            tip.add(tr("bills.due.wages.desc", 3)
                    .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            // The count shows every staff member, including those on a day off. The card turns red
            // when current coins cannot cover the total.
            out.add(new Due(null, str("bills.due.wages"),
                    str("bills.due.people", book.staff.size()), str("bills.when.tomorrow"),
                    total, ClientState.coins < total, tip));
        }
        // Suppliers: only those not having a day off tomorrow charge a use fee.
        if (!book.suppliers.isEmpty()) {
            int total = 0;
            List<Component> tip = new ArrayList<>();
            tip.add(tr("bills.due.suppliers").m_6881_().m_130940_(ChatFormatting.GOLD));
            for (var sup : book.suppliers) {
                // Unlike wages, there is no role check here. Any supplier whose store has tomorrow
                // off is skipped.
                if (Business.dayOff(ClientState.stores, sup.storeId, tomorrow)) {
                    tip.add(tr("bills.due.supplier.off", sup.id, sup.pack.displayName())
                            .m_6881_().m_130940_(ChatFormatting.GREEN));
                } else {
                    int w = Business.negotiated(sup.wage, neg);
                    total += w;
                    tip.add(tr("bills.due.supplier.line", sup.id, sup.pack.displayName(),
                            UI.number(w)).m_6881_().m_130940_(
                            sup.unpaid > 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
                }
            }
            tip.add(tr("bills.due.suppliers.desc", 4)
                    .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            out.add(new Due(null, str("bills.due.suppliers"),
                    str("bills.due.suppliers.count", book.suppliers.size()),
                    str("bills.when.tomorrow"), total, ClientState.coins < total, tip));
        }
        // Storage: only owned, occupied slots are charged.
        int occupied = 0, storageRent = 0;
        // The storage arrays are read in parallel by slot index. Storage rent is charged for a
        // slot only when it is owned and holds an item.
        for (int g = 0; g < ClientState.storage.length; g++) {
            if (ClientState.storageOwned[g] && !ClientState.storage[g].m_41619_()) {
                occupied++;
                storageRent += ClientState.storageRents[g];
            }
        }
        if (occupied > 0) {
            out.add(new Due(null, str("bills.due.storage"),
                    str("bills.due.storage.line", occupied), str("bills.when.tomorrow"),
                    storageRent, ClientState.coins < storageRent, List.of(
                    tr("bills.due.storage").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("bills.due.storage.desc").m_6881_().m_130940_(ChatFormatting.GRAY))));
        }
        // Contract penalties hang over any accepted contract still short.
        for (var k : book.contracts) {
            if (k.accepted && k.missing() > 0) {
                // Days left until the deadline decide the label: 0 or less shows today, 1 shows
                // tomorrow, and more shows a count. For example, a deadline of 12 on day 9 shows 3
                // days.
                long left = k.deadline - day;
                String when = left <= 0 ? str("bills.when.today")
                        : left == 1 ? str("bills.when.tomorrow")
                        : str("bills.when.days", left);
                String what = k.missing() + "x " + new ItemStack(
                        k.item).m_41786_().getString();
                // The card is marked dangerous only once the deadline day has arrived or passed.
                // The shown deadline is one-based, like the log's day.
                out.add(new Due(null, k.firm, str("bills.due.contract.line", what), when,
                        k.penalty, left <= 0, List.of(
                        tr("bills.due.contract", k.firm).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("bills.due.contract.desc", what, k.deadline + 1L,
                        UI.number(k.penalty)).m_6881_()
                                .m_130940_(ChatFormatting.GRAY))));
            }
        }
        return out;
    }

    private void renderDue(GuiGraphics g, int mx, int my) {
        int x = cx() + DUE_X, y = cy() + DUE_Y;
        // The list is rebuilt on every frame, so it always reflects the latest client state.
        List<Due> dues = dues();
        // The header carries the grand total of what falls due tomorrow, so
        // it is readable without going through every card.
        int tomorrow = 0;
        long day = MarketUi.today();
        for (Due d : dues) {
            // Non-store cards are matched by their displayed when-label. That counts wages,
            // suppliers, storage and contracts due exactly tomorrow, but not contracts already due
            // today.
            if (d.store() == null) {
                if (d.when().equals(str("bills.when.tomorrow"))) {
                    tomorrow += d.mc();
                }
            } else if (d.store().nextBillDay - day <= 1) {
                tomorrow += d.mc();
            }
        }
        UI.text(g, font, str("bills.due"), x, cy() + 1, 0xFF8892A4);
        if (tomorrow > 0) {
            String total = UI.number(tomorrow);
            int w = UI.coinsRight(g, font, x + DUE_WIDTH, cy() + 1, total,
                    ClientState.coins < tomorrow ? 0xFFEA6A5E : 0xFF5A6373);
            // The hover area is the drawn width of the total, as returned by coinsRight, over a
            // 10-pixel-high strip.
            if (UI.inside(mx, my, x + DUE_WIDTH - w, cy(), w, 10)) {
                screen.tooltip(List.of(
                        tr("bills.due.total", total).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("bills.due.total.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        }
        if (dues.isEmpty()) {
            UI.panel(g, x, y, DUE_WIDTH, DUE_HEIGHT, 0xFF1B202A, 0xFF2C3442);
            wrapped(g, tr("bills.due.none"), x + 8, y + 60,
                    DUE_WIDTH - 16, 4, 0xFF5A6373, true);
            return;
        }
        int total = 0;
        // The content height is every card plus a gap, minus the trailing gap. Two store cards and
        // one small card give 42+2+42+2+30+2-2 = 118, which fits in 178.
        for (Due d : dues) {
            total += d.height() + GAP;
        }
        dueScroll.layout(x + DUE_WIDTH - 3, y, DUE_HEIGHT, total - GAP, DUE_HEIGHT);
        boolean scrolled = dueScroll.max() > 0;
        // When scrolling is possible, cards narrow by 6 pixels so the bar placed at DUE_WIDTH - 3
        // does not cover them.
        int cardWidth = scrolled ? DUE_WIDTH - 6 : DUE_WIDTH;
        g.m_280588_(x, y, x + cardWidth, y + DUE_HEIGHT);
        int cy = y - dueScroll.offset();
        // Hover is tested once against the visible viewport. This keeps parts of cards scrolled
        // out of view from raising tooltips.
        boolean inside = UI.inside(mx, my, x, y, cardWidth, DUE_HEIGHT);
        for (Due d : dues) {
            // As in the log, only cards entirely outside the viewport are skipped, but cy still
            // advances for every card so later positions stay correct.
            if (cy + d.height() >= y && cy <= y + DUE_HEIGHT) {
                if (d.store() != null) {
                    renderStore(g, mx, my, d.store(), x, cy, cardWidth, inside);
                } else {
                    renderSmall(g, mx, my, d, x, cy, cardWidth, inside);
                }
            }
            cy += d.height() + GAP;
        }
        g.m_280618_();
        if (scrolled) {
            dueScroll.render(g, mx, my);
        }
    }

    /** A label/amount card: the title and when it falls due, then the
     *  description and amount on the second line. */
    private void renderSmall(GuiGraphics g, int mx, int my, Due d,
            int x, int cy, int w, boolean inside) {
        int pad = 6;
        int lx = x + pad, rx = x + w - pad, maxW = rx - lx;
        UI.panel(g, x, cy, w, SMALL_HEIGHT, 0xFF1B202A, d.danger() ? 0xFFEA6A5E : 0xFF2C3442);
        g.m_280509_(x + 1, cy + 1, x + 3, cy + SMALL_HEIGHT - 1, 0xFF9A7420);
        UI.textRight(g, font, d.when(), rx, cy + 4,
                d.danger() ? 0xFFEA6A5E : 0xFF5A6373);
        // The due label's width is reserved first, so a long title is trimmed instead of running
        // under it. The amount is always drawn in the warning colour.
        int dateW = font.m_92895_(d.when());
        UI.fitted(g, font, d.title(), lx, cy + 4, maxW - dateW - 4, 0xFFE9ECF2);
        String amount = UI.number(d.mc());
        int amountW = UI.coinsRight(g, font, rx, cy + 16, amount, 0xFFEA6A5E);
        UI.fitted(g, font, d.line(), lx, cy + 16, maxW - amountW - 4, 0xFF8892A4);
        // Cards with an empty tooltip list show nothing on hover.
        if (inside && UI.inside(mx, my, x, cy, w, SMALL_HEIGHT) && !d.tip().isEmpty()) {
            screen.tooltip(d.tip());
        }
    }

    private void renderStore(GuiGraphics g, int mx, int my, Store s,
            int x, int cy, int w, boolean inside) {
        long day = MarketUi.today();
        int pad = 6;
        int lx = x + pad, rx = x + w - pad, maxW = rx - lx;
        UI.panel(g, x, cy, w, CARD_HEIGHT, 0xFF1B202A,
                s.overdue ? 0xFFEA6A5E : 0xFF2C3442);
        g.m_280509_(x + 1, cy + 1, x + 3, cy + CARD_HEIGHT - 1, s.type.color);

        // The day count is clamped at zero, and both 0 and 1 show the tomorrow label, so a bill
        // already due never reads as negative.
        long days = Math.max(0L, s.nextBillDay - day);
        String bill = str(days <= 1 ? "bills.when.tomorrow" : "bills.when.days", days);
        UI.textRight(g, font, bill, rx, cy + 4, 0xFF5A6373);
        int name$ = maxW - font.m_92895_(bill) - 4;
        UI.fitted(g, font, s.name, lx, cy + 4, name$, 0xFFE9ECF2);

        // The fee uses the same derivation as dues(), so the card amount matches what that card
        // contributes to the header total.
        int fee = s.owned ? Stores.upkeep(s.type) : StoreService.periodRent(s);
        fee = Business.negotiated(fee, ClientPerks.value(Perks.Line.NEGOTIATOR));
        String fee$ = UI.number(fee);
        int w$ = UI.coinsRight(g, font, rx, cy + 15, fee$, 0xFFEA6A5E);
        UI.fitted(g, font, str(s.owned ? "bills.upkeep" : "bills.rent"),
                lx, cy + 15, maxW - w$ - 4, 0xFF8892A4);

        // Quota targets come from the server's own rule, given the days the
        // store has been open.
        int open = StoreService.openDays(s);
        int salesQ = StoreService.need(Stores.quotaSales(s.type, s.level), s, open);
        int revQ = StoreService.need(Stores.quotaRevenue(s.type, s.level), s, open);
        // The inner width is split into two columns with a 6-pixel gutter. A full-width card gives
        // maxW 130 and colW 62, and a scrolled one gives 124 and 59.
        int colW = (maxW - 6) / 2;
        // Owned stores have no quota. A rented store whose two targets are both zero is shown as
        // being in grace instead of getting bars.
        if (s.owned) {
            UI.fitted(g, font, str("bills.no_quota"), lx, cy + 27, maxW, 0xFF5A6373);
        } else if (salesQ == 0 && revQ == 0) {
            UI.fitted(g, font, str("bills.grace"), lx, cy + 27, maxW, 0xFF5FD38D);
        } else {
            quota(g, lx, cy + 26, colW, s.periodSales + "/" + salesQ,
                    (float) s.periodSales / Math.max(1, salesQ));
            quota(g, lx + colW + 6, cy + 26, colW,
                    UI.tcCompact(s.periodRevenue) + "/" + UI.tcCompact(revQ) + " TC",
                    (float) s.periodRevenue / Math.max(1, revQ));
        }
        if (inside && UI.inside(mx, my, x, cy, w, CARD_HEIGHT)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_(s.name).m_130940_(ChatFormatting.WHITE));
            lines.add(tr(s.owned ? "bills.tip.owned" : "bills.tip.rented", UI.number(fee))
                    .m_6881_().m_130940_(ChatFormatting.GRAY));
            if (!s.owned) {
                lines.add(tr("bills.tip.quota", salesQ, UI.tcAmount(revQ),
                        UI.number(Stores.penalty(s.type, s.level))).m_6881_()
                        .m_130940_(ChatFormatting.GRAY));
                // Fewer than three open days: add the rest-day note.
                if (open < 3) {
                    lines.add(tr("bills.tip.rest").m_6881_().m_130940_(ChatFormatting.GREEN));
                }
            }
            if (s.overdue) {
                lines.add(tr("bills.tip.overdue").m_6881_().m_130940_(ChatFormatting.RED));
            }
            screen.tooltip(lines);
        }
    }

    private void quota(GuiGraphics g, int x, int y, int w, String text, float frac) {
        // A fraction of 1 or more means the target is met, and it turns both the text and the bar
        // green. Otherwise the text is grey and the bar yellow.
        boolean met = frac >= 1;
        UI.fitted(g, font, text, x, y, w, met ? 0xFF5FD38D : 0xFF8892A4);
        UI.bar(g, x, y + 10, w, 2, frac, met ? 0xFF5FD38D : 0xFFF6C445);
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button is handled. The log scroller gets the click first, and the due
        // scroller is asked only if the log scroller does not take it.
        return button == 0 && (scroll.mouseClicked(mx, my) || dueScroll.mouseClicked(mx, my));
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        return scroll.mouseDragged(my) || dueScroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        // Both scrollers are released unconditionally, so a drag started on either one always
        // ends.
        scroll.mouseReleased();
        dueScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // The two column rectangles do not overlap, so at most one scroller moves. The delta is
        // negated, so a positive wheel delta lowers the offset.
        if (UI.inside(mx, my, cx() + DUE_X, cy() + DUE_Y, DUE_WIDTH, DUE_HEIGHT)) {
            dueScroll.scrollBy(-delta * 30.0);
            return true;
        }
        if (UI.inside(mx, my, cx(), cy() + LIST_Y, LIST_WIDTH, LIST_HEIGHT)) {
            // Each wheel step in the log moves two rows (22 pixels), whereas the due column moves
            // a fixed 30 pixels.
            scroll.scrollBy(-delta * (ROW * 2));
            return true;
        }
        return false;
    }
}
