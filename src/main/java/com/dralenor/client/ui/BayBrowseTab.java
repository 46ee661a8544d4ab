/*
 * Draws and handles input for a paged grid of market listings read from ClientState.bay.market,
 * narrowed by a kind chip and a text search, with a modal detail dialog for one entry. The two
 * ends of the flow are render and mouseClicked, which each recompute the same layout: chips,
 * search frame, pager, cards and dialog. Any coordinate changed in one must be changed in the
 * other. The state kept between calls is filter, page, query, open and quantity. Clicks in the
 * dialog send BayAction packets to the server, and haggling switches the screen to the chats tab.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Bay;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.server.BayService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Noticeboard: browse and filter buy and sell listings, with a detail view on
 *  the selected listing. */
final class BayBrowseTab extends Tab {

    /**
     * Chips step by CHIP_W + 2, so the four chips span 4 * 52 + 3 * 2 = 214 px, just left of the
     * search frame at cx() + 218.
     */
    private static final int CHIP_W = 52;
    /** Top of the listing grid, below the chips and pager row. */
    private static final int GRID_Y = 16;
    /**
     * COLUMNS * ROWS = 32 cards per page; render, mouseClicked and pages() all rely on this
     * product.
     */
    private static final int COLUMNS = 4;
    private static final int ROWS = 8;
    /**
     * Cards step by 94 px across and 21 px down, so a full grid is 374 px wide and ends at y 16 +
     * 8 * 21 - 1 = 183, inside the 376 x 190 area the dialog dims.
     */
    private static final int CARD_W = 92;
    private static final int CARD_H = 20;

    /**
     * The dialog sits at cx() + 62, which centres 252 px in the 376 px tab: (376 - 252) / 2 = 62.
     */
    private static final int DETAIL_W = 252;
    private static final int DETAIL_H = 166;

    /** Chip 0 shows everything; chip i above 0 shows entries of kind i - 1 (0 = sell, 1 = buy, 2 = shop). */
    private static final String[] FILTERS = {"all", "sell", "buy", "shop"};

    /**
     * Index into FILTERS; page is zero-based and is reset to 0 whenever the filter or the query
     * changes.
     */
    private int filter;
    private int page;
    private EditBox search;
    /**
     * Kept outside the box so a re-run of init() restores the typed text.
     */
    private String query = "";
    /** Entry id whose detail view is open, or -1 for the grid. */
    private int open = -1;
    /**
     * Pieces to buy from a shop listing; reset to 1 when a card is opened and re-bounded by the
     * stock on every shop render.
     */
    private int quantity = 1;

    BayBrowseTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // The box sits at cx() + 222, 4 px inside the 92 px frame that render draws at cx() + 218.
        search = screen.addBox(new EditBox(font, cx() + 208 + 6 + 8, cy() + 2, 84, 10, tr("bay.search")));
        search.m_94182_(false);
        search.m_94199_(32);
        search.m_94202_(0xFFE9ECF2);
        search.m_257771_(tr("bay.search").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(query);
        // Resetting page here stops a narrower result list from leaving the view on a page past
        // its end.
        search.m_94151_(text -> {
            query = text;
            page = 0;
        });
        // Stays hidden until shown() runs.
        search.m_94194_(false);
    }

    @Override
    void shown() {
        // The box is visible only while the grid, not the dialog, is showing.
        search.m_94194_(open < 0);
        // Asks the server for rates only when the client holds none yet.
        if (ClientState.rates.isEmpty()) Network.toServer(new Packets.RequestRates());
    }

    @Override
    void hidden() {
        search.m_94194_(false);
        // Leaving the tab closes the dialog, so coming back shows the grid.
        open = -1;
    }

    /** The entries matching the current filter and search. */
    private List<Bay.Entry> visible() {
        List<Bay.Entry> out = new ArrayList<>();
        // Locale.ROOT keeps case folding independent of the user's locale; a blank or
        // whitespace-only query matches every entry.
        String needle = query.toLowerCase(Locale.ROOT).strip();
        for (Bay.Entry e : ClientState.bay.market) {
            // Chip i above 0 keeps kind i - 1, so chip 2 ("buy") keeps kind 1.
            if (filter > 0 && e.kind != filter - 1) continue;
            // An entry passes if the needle occurs in its item's display name or its seller name,
            // ignoring case.
            if (!needle.isEmpty()
                    && !e.stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(needle)
                    && !e.seller.toLowerCase(Locale.ROOT).contains(needle)) continue;
            out.add(e);
        }
        return out;
    }

    private int pages(List<Bay.Entry> entries) {
        // Ceiling division with a floor of one page: 0 entries gives 1, 32 gives 1, 33 gives (33 +
        // 31) / 32 = 2.
        return Math.max(1, (entries.size() + ROWS * COLUMNS - 1) / (ROWS * COLUMNS));
    }

    /**
     * Searches the full market rather than the filtered list, so an open entry stays open even if
     * the search would hide it; returns null once the id is gone.
     */
    private Bay.Entry opened() {
        if (open < 0) return null;
        for (Bay.Entry e : ClientState.bay.market) if (e.id == open) return e;
        return null;
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        Bay.Entry detail = opened();
        // The entry left the market since it was opened, so fall back to the grid.
        if (open >= 0 && detail == null) {
            open = -1;
        }
        search.m_94194_(open < 0);

        // While the dialog is open, grid hover tests get coordinates far off-screen so nothing
        // under the overlay highlights; only renderDetail gets the real mouse.
        int hx = open < 0 ? mx : -1000;
        int hy = open < 0 ? my : -1000;

        int x0 = cx();
        int y0 = cy();
        for (int i = 0; i < FILTERS.length; i++) {
            int x = x0 + i * (CHIP_W + 2);
            boolean active = filter == i;
            boolean hover = UI.inside(hx, hy, x, y0, CHIP_W, 13);
            // The active chip's border is orange for "all" and the kind colour for the others.
            UI.panel(g, x, y0, CHIP_W, 13, active ? 0xFF0C0F14 : hover ? 0xFF232A36 : 0xFF1B202A, active
                    ? (i == 0 ? 0xFFF0A048 : BayUi.kindColor((byte) (i - 1))) : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, str("bay.filter." + FILTERS[i]), CHIP_W - 4), x + CHIP_W / 2, y0 + 3,
                    active ? 0xFFE9ECF2 : 0xFF8892A4);
        }

        // Search box frame.
        int searchX = x0 + 208 + 6 + 4;
        UI.panel(g, searchX, y0, 92, 13, 0xFF0C0F14, 0xFF2C3442);

        List<Bay.Entry> entries = visible();
        int pages = pages(entries);
        // Runs every frame because the entry list can shrink between frames and leave page past
        // the last page.
        page = Mth.m_14045_(page, 0, pages - 1);

        int right = x0 + 376;
        UI.button(g, font, right - 66, y0, 14, 13, Component.m_237113_("<"), hx, hy, page > 0, false);
        UI.textCentered(g, font, str("bay.page", page + 1, pages), right - 33, y0 + 3, 0xFFE9ECF2);
        UI.button(g, font, right - 14, y0, 14, 13, Component.m_237113_(">"), hx, hy, page < pages - 1, false);

        // An empty market shows the loading text; a market with no matches shows the nothing-found
        // text.
        if (ClientState.bay.market.isEmpty()) {
            wrapped(g, tr("bay.loading"), x0 + 40, y0 + 90, 296, 3, 0xFF5A6373, true);
        } else if (entries.isEmpty()) {
            wrapped(g, tr("bay.nothing"), x0 + 40, y0 + 90, 296, 3, 0xFF5A6373, true);
        }

        for (int i = 0; i < ROWS * COLUMNS; i++) {
            // at is the absolute index: slot 5 on page 1 is 32 + 5 = 37.
            int at = page * ROWS * COLUMNS + i;
            if (at >= entries.size()) break;
            int x = x0 + (i % COLUMNS) * (CARD_W + 2);
            int y = y0 + GRID_Y + (i / COLUMNS) * (CARD_H + 1);
            renderCard(g, hx, hy, x, y, entries.get(at));
        }

        // The dialog is drawn last so it covers the grid.
        if (detail != null) renderDetail(g, mx, my, detail);
    }

    private void renderCard(GuiGraphics g, int mx, int my, int x, int y, Bay.Entry e) {
        boolean hover = UI.inside(mx, my, x, y, CARD_W, CARD_H);
        int color = BayUi.kindColor(e.kind);
        UI.panel(g, x, y, CARD_W, CARD_H, hover ? 0xFF232A36 : 0xFF1B202A, hover ? UI.withAlpha(color, 0.8f) : 0xFF2C3442);
        // A 2 px accent strip on the left edge, green for shop listings and the kind colour
        // otherwise.
        g.m_280509_(x + 1, y + 1, x + 3, y + CARD_H - 1, e.kind == 2 ? 0xFF5FD38D : UI.withAlpha(color, 0.85f));

        UI.item(g, font, e.display(), x + 4, y + 2, true);
        UI.fitted(g, font, e.stack.m_41786_().getString(), x + 22, y + 2, CARD_W - 25, 0xFFE9ECF2);

        int priceX = x + 22;
        // coins returns the width it drew, which is used to place the mark after the price.
        int used = UI.coins(g, font, priceX, y + 11, UI.compact(e.price), e.kind == 1 ? 0xFF6AB4F5 : 0xFFF6C445);
        // Shop prices are per piece; negotiable entries get the "vb" mark; other entries get no
        // mark.
        String mark = e.kind == 2 ? str("bay.per_piece") : e.negotiable ? str("bay.vb") : "";
        if (!mark.isEmpty()) {
            g.m_280056_(font, mark, priceX + used + 2, y + 11, e.kind == 2 ? 0xFF5A6373 : 0xFF9A7420, false);
            used += 2 + font.m_92895_(mark);
        }
        String left = BayUi.shortDuration(BayUi.left(e));
        // The time left is drawn only if it fits after the price and mark with a 4 px gap;
        // otherwise it is dropped.
        if (priceX + used + 4 + font.m_92895_(left) <= x + CARD_W - 3) {
            UI.textRight(g, font, left, x + CARD_W - 3, y + 11, 0xFF5A6373);
        }

        if (e.sold) {
            UI.shade(g, x + 1, y + 1, CARD_W - 2, CARD_H - 2, 0xB0101319);
            // The SOLD label is lifted in z so it draws over the item icon already on the card.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 300);
            UI.textCentered(g, font, str("bay.sold"), x + CARD_W / 2, y + 6, 0xFFEA6A5E);
            g.m_280168_().m_85849_();
        }
        if (hover) screen.tooltip(BayUi.tooltip(e));
    }

    private int dialogX() {
        return cx() + 62;
    }

    private int dialogY() {
        return cy() + 12;
    }

    private void renderDetail(GuiGraphics g, int mx, int my, Bay.Entry e) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 320);
        // The z offset of 320 puts the dim overlay and dialog above the grid; the matching pop is
        // at the end of this method.
        g.m_280509_(cx(), cy(), cx() + 376, cy() + 190, 0xC0080A0E);

        int x = dialogX();
        int y = dialogY();
        int left = x + 10;
        int right = x + DETAIL_W - 10;
        int color = BayUi.kindColor(e.kind);
        UI.panel(g, x, y, DETAIL_W, DETAIL_H, 0xFF1B202A, 0xFF465368);
        g.m_280509_(x + 1, y + 1, x + DETAIL_W - 1, y + 3, color);

        UI.text(g, font, BayUi.kindName(e.kind), left, y + 8, color);
        UI.button(g, font, right - 12, y + 6, 12, 12, Component.m_237113_("x"), mx, my, true, false);

        // Seller.
        Avatars.framed(g, e.avatar, left, y + 20, 2, 0xFF465368);
        UI.fitted(g, font, e.seller, left + 22, y + 20, 120, 0xFFE9ECF2);
        BayUi.stars(g, font, left + 22, y + 30, e.stars, e.reviews);
        // Shop listings use their own wording for the time left.
        String expires = str(e.kind == 2 ? "bay.tip.shop_left" : "bay.tip.left", BayUi.duration(BayUi.left(e)));
        UI.textRight(g, font, UI.fit(font, expires, 90), right, y + 25, 0xFF5A6373);

        // Item.
        int iy = y + 46;
        UI.slot(g, left, iy);
        ItemStack shown = e.display();
        UI.item(g, font, shown, left + 1, iy + 1, true);
        if (UI.inside(mx, my, left, iy, 18, 18)) screen.tooltip(shown, List.of());
        // Shop listings omit the lot count because they are sold per piece; others read like "16x
        // " plus the item name.
        String name = (e.kind == 2 ? "" : e.lot + "x ") + e.stack.m_41786_().getString();
        UI.fitted(g, font, name, left + 24, iy, right - left - 24, 0xFFE9ECF2);
        Component condition = e.kind == 1 ? tr("bay.wanted_plain") : BayUi.condition(e.stack);
        // Uses the condition text's style colour, forced opaque by OR with 0xFF000000, or grey
        // when the style has no colour.
        UI.fitted(g, font, condition.getString(), left + 24, iy + 10, right - left - 24,
                condition.m_7383_().m_131135_() == null ? 0xFF8892A4 : 0xFF000000 | condition.m_7383_().m_131135_().m_131265_());

        int ty = iy + 24;
        if (e.kind == 2) {
            renderShop(g, mx, my, e, left, right, ty);
        } else {
            int priceW = UI.text(g, font, str("bay.price"), left, ty, 0xFF8892A4);
            int nextX = UI.coins(g, font, left + priceW + 5, ty, UI.number(e.price), 0xFFF6C445);
            // nextX is the width coins drew, so the mark lands 4 px after the price figures.
            BayUi.priceMark(g, font, left + priceW + 5 + nextX + 4, ty, e.negotiable);
            // The estimate is the per-item value times the lot size; it is hidden when not
            // positive.
            double worth = BayUi.value(e.stack.m_41720_()) * e.lot;
            if (worth > 0) {
                UI.textRight(g, font, str("bay.worth", UI.number(Math.round(worth))), right, ty, 0xFF5A6373);
            }

            ty += 11;
            // Kind 0 shows delivery and, if there is more than one, the lot stock; a buy request
            // instead shows how many the player holds against the lot, green when enough.
            if (e.kind == 0) {
                UI.text(g, font, str("bay.tip.delivery", BayUi.delivery(e.delivery)), left, ty, 0xFF8892A4);
                if (e.stock > 1) UI.textRight(g, font, str("bay.tip.lots", e.stock), right, ty, 0xFF8892A4);
            } else {
                int have = have(e);
                UI.text(g, font, str("bay.have", have, e.lot), left, ty,
                        have >= e.lot ? 0xFF5FD38D : 0xFFEA6A5E);
            }

            ty += 12;
            wrapped(g, tr(e.kind == 0
                    ? (e.negotiable ? "bay.hint.sell.vb" : "bay.hint.sell")
                    : (e.negotiable ? "bay.hint.buy.vb" : "bay.hint.buy")), left, ty, right - left, 3, 0xFF5A6373, false);

            int by = y + DETAIL_H - 22;
            // A sell listing needs coins ≥ price; a buy request needs the player to hold the whole
            // lot; a sold entry disables both.
            boolean can = !e.sold && (e.kind == 0 ? ClientState.coins >= e.price : have(e) >= e.lot);
            Component action = tr(e.kind == 0 ? "bay.buy_now" : "bay.sell_now", UI.number(e.price));
            // For negotiable entries the primary button gets half the width plus 20 px and haggle
            // gets the rest minus a 4 px gap: with 232 px that is 136 and 92.
            int primary = e.negotiable ? (right - left) / 2 + 20 : right - left;
            UI.button(g, font, left, by, primary, 16, action, mx, my, can, true);
            if (e.negotiable) {
                boolean haggle = UI.button(g, font, left + primary + 4, by, right - left - primary - 4,
                        16, tr("bay.haggle"), mx, my, !e.sold, false);
                // The haggle explanation is shown when UI.button returns true for that button.
                if (haggle) screen.tooltip(List.of(tr("bay.haggle").m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("bay.haggle.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        }

        g.m_280168_().m_85849_();
    }

    private int have(Bay.Entry e) {
        // Without a player there is no inventory, so nothing is held.
        if (mc.f_91074_ == null) return 0;
        int count = 0;
        for (ItemStack s : mc.f_91074_.m_150109_().f_35974_) {
            // Counts pieces of the same item across the main inventory list, skipping any stack
            // for which one of the three shown checks holds.
            if (s.m_41720_() == e.stack.m_41720_() && !s.m_41768_() && !s.m_41793_() && !s.m_41788_()) count += s.m_41613_();
        }
        return count;
    }

    /** Shop listings: the stock laid out over a 3x3 grid, the price per piece and a quantity
     *  stepper for the purchase. */
    private void renderShop(GuiGraphics g, int mx, int my, Bay.Entry e, int left, int right, int ty) {
        // Stock is spread over 9 slots, at most max per slot: with max 64 and stock 150 the slots
        // read 64, 64, 22, then empty. Stock beyond 9 * max appears only in the stock text.
        int max = e.stack.m_41741_();
        int stock = e.stock;
        for (int i = 0; i < 9; i++) {
            int sx = left + (i % 3) * 18;
            int sy = ty + (i / 3) * 18;
            UI.slot(g, sx, sy);
            int count = Math.min(max, stock);
            stock -= count;
            if (count > 0) UI.item(g, font, e.stack.m_255036_(count), sx + 1, sy + 1, true);
        }

        int rx = left + 62;
        int priceW = UI.text(g, font, str("bay.price"), rx, ty, 0xFF8892A4);
        priceW += UI.coins(g, font, rx + priceW + 5, ty, UI.number(e.price), 0xFFF6C445) + 5;
        g.m_280056_(font, str("bay.per_piece"), rx + priceW + 2, ty, 0xFF5A6373, false);

        UI.text(g, font, str("bay.tip.stock", UI.number(e.stock)), rx, ty + 11, 0xFF8892A4);
        UI.text(g, font, str("bay.tip.delivery", BayUi.delivery(e.delivery)), rx, ty + 22, 0xFF8892A4);

        // Quantity.
        quantity = Mth.m_14045_(quantity, 1, Math.max(1, e.stock));
        int qy = ty + 36;
        UI.button(g, font, rx, qy, 14, 14, Component.m_237113_("-"), mx, my, quantity > 1, false);
        UI.panel(g, rx + 16, qy, 36, 14, 0xFF0C0F14, 0xFF2C3442);
        UI.textCentered(g, font, UI.number(quantity), rx + 34, qy + 3, 0xFFE9ECF2);
        UI.button(g, font, rx + 54, qy, 14, 14, Component.m_237113_("+"), mx, my, quantity < e.stock, false);
        if (UI.inside(mx, my, rx, qy, 68, 14)) {
            screen.tooltip(List.of(tr("bay.quantity.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Multiplies in long so a large price times quantity cannot overflow int.
        long total = (long) e.price * quantity;
        // Same row as the by used by detailClicked for shop purchases.
        int by = dialogY() + DETAIL_H - 22;
        UI.button(g, font, left, by, right - left, 16, tr("bay.buy_pieces", UI.number(quantity), UI.number(total)),
                mx, my, !e.sold && e.stock > 0 && ClientState.coins >= total, true);
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // While the dialog is open, every click goes to it, whatever the button.
        Bay.Entry detail = opened();
        if (detail != null) return detailClicked(mx, my, detail);

        // The grid responds only to the left button.
        if (button != 0) return false;

        int x0 = cx();
        int y0 = cy();
        for (int i = 0; i < FILTERS.length; i++) {
            if (UI.inside(mx, my, x0 + i * (CHIP_W + 2), y0, CHIP_W, 13)) {
                if (filter != i) {
                    filter = i;
                    page = 0;
                    UI.click();
                }
                return true;
            }
        }
        int searchX = x0 + 208 + 6 + 4;
        // Same rectangle as the search frame drawn in render.
        if (UI.inside(mx, my, searchX, y0, 92, 13)) {
            screen.focusBox(search);
            return true;
        }

        List<Bay.Entry> entries = visible();
        int pages = pages(entries);
        int right = x0 + 376;
        // Pager clicks are consumed even when the page cannot move, so they never fall through to
        // the cards.
        if (UI.inside(mx, my, right - 66, y0, 14, 13)) {
            if (page > 0) {
                page--;
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, right - 14, y0, 14, 13)) {
            if (page < pages - 1) {
                page++;
                UI.click();
            }
            return true;
        }

        for (int i = 0; i < ROWS * COLUMNS; i++) {
            int at = page * ROWS * COLUMNS + i;
            if (at >= entries.size()) break;
            int x = x0 + (i % COLUMNS) * (CARD_W + 2);
            int y = y0 + GRID_Y + (i / COLUMNS) * (CARD_H + 1);
            if (UI.inside(mx, my, x, y, CARD_W, CARD_H)) {
                // Stores the id, not the index, because the filtered list can change while the
                // dialog is open.
                open = entries.get(at).id;
                quantity = 1;
                // Unfocusing stops typing from reaching the search box hidden behind the dialog.
                screen.unfocus();
                UI.click();
                return true;
            }
        }
        return false;
    }

    private boolean detailClicked(double mx, double my, Bay.Entry e) {
        int x = dialogX();
        int y = dialogY();
        int left = x + 10;
        int right = x + DETAIL_W - 10;
        // A click outside the dialog or on its "x" closes it.
        if (!UI.inside(mx, my, x, y, DETAIL_W, DETAIL_H) || UI.inside(mx, my, right - 12, y + 6, 12, 12)) {
            open = -1;
            UI.click();
            return true;
        }

        int by = y + DETAIL_H - 22;
        if (e.kind == 2) {
            int rx = left + 62;
            // Mirrors render's layout: iy = y + 46, ty = iy + 24, then the stepper at ty + 36.
            int qy = y + 46 + 24 + 36;
            // The step is the item's per-stack figure, 8 or 1, chosen by two Screen checks.
            int step = Screen.m_96638_() ? e.stack.m_41741_() : Screen.m_96637_() ? 8 : 1;
            if (UI.inside(mx, my, rx, qy, 14, 14)) {
                quantity = Math.max(1, quantity - step);
                UI.click();
                return true;
            }
            if (UI.inside(mx, my, rx + 54, qy, 14, 14)) {
                // Same bounds as renderShop: never above the stock, and never below 1.
                quantity = Math.min(Math.max(1, e.stock), quantity + step);
                UI.click();
                return true;
            }
            if (UI.inside(mx, my, left, by, right - left, 16) && !e.sold) {
                // Sends the chosen quantity and the shown price per piece.
                Network.toServer(new Packets.BayAction(BayService.BUY, e.id, quantity, e.price, 0, ""));
                UI.click();
            }
            // Any click inside a shop dialog is consumed, so it never reaches the grid.
            return true;
        }

        int primary = e.negotiable ? (right - left) / 2 + 20 : right - left;
        if (UI.inside(mx, my, left, by, primary, 16) && !e.sold) {
            // Action 2 takes a sell listing and 3 fills a buy request, always for one lot.
            int action = e.kind == 0 ? 2 : 3;
            Network.toServer(new Packets.BayAction(action, e.id, 1, e.price, 0, ""));
            UI.click();
            return true;
        }
        // Haggling opens the conversation on the server and tells the chats tab which entry to
        // show. It then closes the dialog and switches tabs.
        if (e.negotiable && UI.inside(mx, my, left + primary + 4, by, right - left - primary - 4, 16) && !e.sold) {
            // Open the conversation about this entry.
            Network.toServer(new Packets.BayAction(BayService.CHAT_OPEN, e.id, 0, 0, 0, ""));
            ((BayChatsTab) screen.tab(ProgressScreen.BAY_CHATS)).focusEntry(e.id);
            open = -1;
            screen.openBay(ProgressScreen.BAY_CHATS);
            return true;
        }
        // Clicks elsewhere in the dialog are swallowed.
        return true;
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // Scrolling is consumed but ignored while the dialog is open.
        if (open >= 0) return true;
        List<Bay.Entry> entries = visible();
        int pages = pages(entries);
        // Positive delta goes back a page; signum turns any delta into -1, 0 or 1. Returns false
        // at either end so the scroll can pass on.
        int next = Mth.m_14045_(page - (int) Math.signum(delta), 0, pages - 1);
        if (next != page) {
            page = next;
            return true;
        }
        return false;
    }
}
