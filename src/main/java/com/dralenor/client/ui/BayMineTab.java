/*
 * Draws and handles input for the player's own-listings tab of the bay. On the left is a
 * scrollable list of the player's entries; on the right is an editor that drafts a sell listing, a
 * buy order or a shop, or shows one chosen entry. Every frame reads the shared ClientState.bay
 * snapshot, and clicks become BayAction packets through send, so nothing here changes listings
 * directly; the server's reply refreshes ClientState. The mode field picks the editor for both
 * render and mouseClicked, and their hit tests recompute the drawn rectangles, so the two must
 * keep the same geometry. BUY mode can swap the whole tab for an item picker whose filtered list
 * is cached until the query or ClientState.revision changes.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Bay;
import com.dralenor.data.Trades;
import com.dralenor.economy.Market;
import com.dralenor.economy.StockGenerator;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * All positions below are offsets from cx() and cy(), so the mouse hit tests and the render
 * methods must use the same offsets.
 */
final class BayMineTab extends Tab {
    /**
     * NONE shows a hint, SELL, BUY and SHOP are drafts, and VIEW shows the entry whose id is held
     * in viewing.
     */
    private enum Mode {NONE, SELL, BUY, SHOP, VIEW}

    /* Left column — one row per listing */
    private static final int LEFT_W = 166;
    /**
     * The list panel starts LIST_Y below the title and shows LIST_ROWS rows of ROW pixels each (72
     * px); more entries than that scroll.
     */
    private static final int LIST_Y = 12;
    private static final int ROW = 18;
    private static final int LIST_ROWS = 4;

    /* Right column — the editor */
    private static final int RIGHT_X = 172;
    /**
     * The editor panel is RIGHT_W wide; the three intent buttons sit above it in the 17 px between
     * cy() and EDITOR_Y.
     */
    private static final int RIGHT_W = 204;
    private static final int EDITOR_Y = 17;
    private static final int EDITOR_H = 173;

    private static final String[] DELIVERY = {"now", "day", "days"};

    private Mode mode = Mode.NONE;
    /**
     * Holds an entry id, not a list index, so the selection follows the entry if bay.own is
     * reordered; -1 means nothing is chosen.
     */
    private int viewing = -1;

    /* Draft controls */
    private int lot = 1;
    /**
     * The quantity of a buy order, bound to 1..maxStack*9 of the wanted item whenever the BUY
     * editor is drawn.
     */
    private int count = 1;
    private boolean negotiable = true;
    /**
     * Index of the selected delivery chip (0..2); for a sell listing it is packed into the flags
     * from bit 1 upward.
     */
    private int delivery = 1;
    /**
     * The item a buy order asks for; it stays null until one is picked, and the Post button stays
     * disabled until then.
     */
    private Item wanted;
    private EditBox priceBox;
    /**
     * Mirrors the priceBox text and is shared by every editor: a lot price for SELL, a total for
     * BUY and a piece price for SHOP.
     */
    private int price;
    private final Scroller listScroll = new Scroller();

    /* Item picker for BUY mode */
    private boolean picking;
    private EditBox search;
    private String query = "";
    private final Scroller pickerScroll = new Scroller();
    private final List<ItemStack> pickerItems = new ArrayList<>();
    /**
     * The query and revision that pickerItems was last built for; setting pickerRevision to -1
     * forces the next rebuild.
     */
    private String pickerQuery;
    private int pickerRevision = -1;

    /** Set once the seller has typed their own price — keeps the field from being reset to
     *  the listed value while it's open on an existing shop. */
    private boolean priceEdited;

    BayMineTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // The field is created once here, but priceField moves it every frame to wherever the
        // current editor draws it.
        priceBox = screen.numberBox(cx(), cy(), 46, 7);
        // Each edit re-parses the text and caps the result, so typing 2500000 stores 1000000.
        priceBox.m_94151_(t -> price = Math.min(1_000_000, ProgressScreen.parse(t)));
        // When init runs again with a price already set, the text is put back so the field and
        // price agree.
        if (price > 0) priceBox.m_94144_(String.valueOf(price));

        search = screen.addBox(new EditBox(font, cx() + 4, cy() + 3, 150, 10,
                tr("trader.picker.search")));
        search.m_94182_(false);
        search.m_94199_(40);
        search.m_94202_(0xFFE9ECF2);
        search.m_257771_(tr("trader.picker.search").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        // Restores the last query after init, so reopening the picker keeps the previous search.
        search.m_94144_(query);
        search.m_94151_(t -> {
            query = t;
            // A new query shortens or lengthens the list, so the scroll goes back to the top
            // rather than pointing past the end.
            pickerScroll.reset();
        });
        // The search box stays hidden until renderPicker switches it on.
        search.m_94194_(false);
    }

    @Override
    void shown() {
        // Rates are requested only while the client has none, so switching to this tab again does
        // not resend the request.
        if (ClientState.rates.isEmpty()) Network.toServer(new Packets.RequestRates());
    }

    @Override
    void hidden() {
        // Leaves the picker and hides both boxes, so coming back to the tab shows the list and
        // editor again.
        priceBox.m_94194_(false);
        search.m_94194_(false);
        picking = false;
    }

    @Override
    int view() {
        return ClientState.bay.account && !picking ? 8 : 0;
    }

    /** The id of the own shop open in VIEW, or -1. */
    @Override
    int focusSlot() {
        // Reports the shop's id only while one of the player's own shops (kind 2) is open in VIEW.
        Bay.Entry e = viewed();
        return mode == Mode.VIEW && e != null && e.kind == 2 ? e.id : -1;
    }

    /**
     * Looks the chosen id up in bay.own; returns null once the entry has left that list, which
     * render and mouseClicked treat as nothing shown.
     */
    private Bay.Entry viewed() {
        if (viewing < 0) return null;
        for (Bay.Entry e : ClientState.bay.own) if (e.id == viewing) return e;
        return null;
    }

    /**
     * Switching mode closes the picker. Drafts that use a price start from an empty field, and BUY
     * also resets count to 1. Lot, negotiable, delivery and wanted carry over between modes.
     */
    private void setMode(Mode m) {
        mode = m;
        picking = false;
        search.m_94194_(false);
        if (m == Mode.SELL || m == Mode.SHOP) {
            price = 0;
            priceBox.m_94144_("");
        } else if (m == Mode.BUY) {
            price = 0;
            priceBox.m_94144_("");
            count = 1;
        }
        screen.unfocus();
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float pt) {
        Bay bay = ClientState.bay;
        // The price field is switched off at the start of each frame, and only priceField switches
        // it back on, so it vanishes in NONE, in the picker and in non-shop views.
        priceBox.m_94194_(false);

        if (!bay.account) {
            renderNoAccount(g, mx, my);
            return;
        }
        // Falls back to the hint when the viewed entry has disappeared from bay.own.
        if (mode == Mode.VIEW && viewed() == null) mode = Mode.NONE;

        // The picker takes the whole tab; list, inventory and editor are not drawn behind it.
        if (picking) {
            renderPicker(g, mx, my);
            return;
        }
        search.m_94194_(false);

        renderList(g, mx, my);
        inventory(g);
        renderEditor(g, mx, my);
    }

    private void renderNoAccount(GuiGraphics g, int mx, int my) {
        int w = 240;
        // Centres the 240 px panel in the 376 px tab: (376 - 240) / 2 = 68.
        int x = cx() + (376 - w) / 2;
        int y = cy() + 50;
        UI.panel(g, x, y, w, 80, 0xFF1B202A, 0xFF8A5420);
        UI.textCentered(g, font, str("bay.mine.no_account"), x + w / 2, y + 10, 0xFFF0A048);
        wrapped(g, tr("bay.mine.no_account.desc", UI.number(1000L)),
                x + 10, y + 24, w - 20, 3, 0xFF8892A4, true);
        // The button lands at cy() + 108, the rectangle mouseClicked tests when there is no
        // account.
        UI.button(g, font, x + w / 2 - 60, y + 58, 120, 16, tr("bay.mine.to_account"), mx, my, true, true);
    }

    /* ── List ──────────────────────────────────────────────── */

    private void renderList(GuiGraphics g, int mx, int my) {
        Bay bay = ClientState.bay;
        int x = cx();
        int y = cy();

        // Plain listings are counted as all own entries minus shops, each against its own limit.
        UI.text(g, font, str("bay.mine.title", bay.own.size() - bay.ownShops(), Bay.MAX_OWN,
                bay.ownShops(), Bay.MAX_OWN_SHOPS), x, y + 1, 0xFF8892A4);

        int lx = x;
        int ly = y + LIST_Y;
        int lh = LIST_ROWS * ROW;
        UI.panel(g, lx, ly, LEFT_W, lh + 2, 0xFF1B202A, 0xFF2C3442);

        if (bay.own.isEmpty()) {
            wrapped(g, tr("bay.mine.empty"), lx + 6, ly + 22, LEFT_W - 12, 3, 0xFF5A6373, true);
            return;
        }

        // The content height is entries times ROW in pixels, so listScroll.offset() is a pixel
        // offset here.
        listScroll.layout(lx + LEFT_W - 6, ly + 2, lh - 2, bay.own.size() * ROW, lh);
        // Rows are drawn between m_280588_ and m_280618_ over the panel's inside, leaving the 6 px
        // scrollbar strip at the right.
        g.m_280588_(lx + 1, ly + 1, lx + LEFT_W - 7, ly + lh + 1);
        for (int i = 0; i < bay.own.size(); i++) {
            Bay.Entry e = bay.own.get(i);
            // Row i sits at ly + 1 + i*ROW, shifted up by the scroll; mouseClicked inverts this
            // same formula.
            int ry = ly + 1 + i * ROW - listScroll.offset();
            // Skips rows wholly above or below the panel; partly visible rows are still drawn.
            if (ry + ROW < ly || ry > ly + lh) continue;
            boolean on = mode == Mode.VIEW && e.id == viewing;
            boolean hov = UI.inside(mx, my, lx + 1, ry, LEFT_W - 8, ROW);
            if (on || hov) g.m_280509_(lx + 1, ry, lx + LEFT_W - 7, ry + ROW, on ? 0xFF0C0F14 : 0xFF232A36);

            g.m_280509_(lx + 2, ry + 2, lx + 4, ry + ROW - 2, BayUi.kindColor(e.kind));
            UI.item(g, font, e.display(), lx + 6, ry + 1, true);

            String price = UI.compact(e.price);
            int pw = UI.coinsWidth(font, price);
            // The name gets what is left after the 25 px icon column, the price width and a 12 px
            // gap.
            int tw = LEFT_W - 25 - pw - 12;
            UI.fitted(g, font, e.stack.m_41786_().getString(), lx + 25, ry + 5, tw, 0xFFE9ECF2);
            UI.coinsRight(g, font, x + LEFT_W - 9, ry + 5, price,
                    e.kind == 1 ? 0xFF6AB4F5 : 0xFFF6C445);

            /* Unanswered message */
            if (waiting(e)) g.m_280509_(lx + 4, ry + 1, lx + 7, ry + 4, 0xFFF6C445);

            if (hov) screen.tooltip(ownTooltip(e));
        }
        g.m_280618_();
        listScroll.render(g, mx, my);
    }

    /**
     * True when any chat on this entry has a haggle in state OPEN or ASKING.
     */
    private static boolean waiting(Bay.Entry e) {
        for (Bay.Chat c : ClientState.bay.chats)
            if (c.entryId == e.id && (c.haggle.state == Trades.HaggleState.OPEN
                    || c.haggle.state == Trades.HaggleState.ASKING)) return true;
        return false;
    }

    private List<Component> ownTooltip(Bay.Entry e) {
        List<Component> t = new ArrayList<>();
        // Shops omit the "lot x" prefix, because they sell per piece.
        t.add(Component.m_237113_(e.kind == 2 ? "" : e.lot + "x ").m_7220_(e.stack.m_41786_())
                .m_130940_(ChatFormatting.WHITE));
        t.add(Component.m_237113_(BayUi.kindName(e.kind)).m_130940_(ChatFormatting.GRAY));
        t.add(status(e).m_6881_().m_130940_(ChatFormatting.GRAY));
        if (waiting(e)) t.add(tr("bay.mine.waiting").m_6881_().m_130940_(ChatFormatting.GOLD));
        return t;
    }

    /** One line on a listing's stock and sales, or a buy order's reserve. */
    private Component status(Bay.Entry e) {
        // Kind 0 is a sell, 1 a buy order, and any other value is treated as a shop.
        return switch (e.kind) {
            case 0 -> tr("bay.mine.status.sell", e.stock, e.soldCount);
            case 1 -> tr("bay.mine.status.buy", UI.number(e.price));
            default -> tr("bay.mine.status.shop", UI.number(e.stock), UI.number(e.soldCount));
        };
    }

    /* ── Editor ────────────────────────────────────────────── */

    private int ex() {
        return cx() + RIGHT_X;
    }

    private int ey() {
        return cy() + EDITOR_Y;
    }

    private void renderEditor(GuiGraphics g, int mx, int my) {
        int x = ex();
        int y = cy();

        /* Three intents */
        int bw = (RIGHT_W - 6) / 3;
        // The names, modes and loop index run in parallel; i also serves as the kind whose colour
        // outlines the active button.
        String[] names = {"bay.mine.new.sell", "bay.mine.new.buy", "bay.mine.new.shop"};
        Mode[] modes = {Mode.SELL, Mode.BUY, Mode.SHOP};
        // With bw = (204 - 6) / 3 = 66, the buttons start at x, x + 68 and x + 136.
        for (int i = 0; i < 3; i++) {
            boolean on = mode == modes[i];
            boolean hov = UI.inside(mx, my, x + i * (bw + 2), y, bw, 13);
            UI.panel(g, x + i * (bw + 2), y, bw, 13,
                    on ? 0xFF0C0F14 : hov ? 0xFF232A36 : 0xFF1B202A,
                    on ? BayUi.kindColor((byte) i) : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, str(names[i]), bw - 4),
                    x + i * (bw + 2) + bw / 2, y + 3, on ? 0xFFE9ECF2 : 0xFF8892A4);
            if (hov) screen.tooltip(List.of(
                    tr(names[i]).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr(names[i] + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        int ty = ey();
        UI.panel(g, x, ty, RIGHT_W, EDITOR_H, 0xFF1B202A, 0xFF2C3442);
        int left = x + 8;
        int right = x + RIGHT_W - 8;

        switch (mode) {
            case NONE -> wrapped(g, tr("bay.mine.hint"), x + 10, ty + 50, RIGHT_W - 20, 7, 0xFF5A6373, true);
            case SELL -> renderSell(g, mx, my, left, right, ty);
            case BUY -> renderBuy(g, mx, my, left, right, ty);
            case SHOP -> renderShopDraft(g, mx, my, left, right, ty);
            case VIEW -> renderView(g, mx, my, left, right, ty, viewed());
        }
    }

    /** The item a listing is built from, with the count handed over so far. */
    private void renderDraft(GuiGraphics g, int mx, int my, int left, int right, int y) {
        // Shows the draft handed over so far; the icon is capped at one stack while the text gives
        // the full count, so 150 pieces of a 64-stack show a 64 icon and a count of 150.
        Bay bay = ClientState.bay;
        UI.slot(g, left, y);
        boolean hov = UI.inside(mx, my, left, y, 18, 18);
        if (bay.draftCount > 0) {
            UI.item(g, font, bay.draft.m_255036_(Math.min(bay.draftCount,
                    bay.draft.m_41741_())), left + 1, y + 1, false);
            UI.fitted(g, font, bay.draft.m_41786_().getString(), left + 24, y, right - left - 24, 0xFFE9ECF2);
            UI.fitted(g, font, str("bay.mine.stock", UI.number(bay.draftCount)), left + 24, y + 10,
                    right - left - 24, 0xFF8892A4);
            if (hov) screen.tooltip(bay.draft, List.of(tr("bay.mine.draft.take").m_6881_()
                    .m_130940_(ChatFormatting.GRAY)));
        } else {
            if (hov) UI.outline(g, left, y, 0xFFF0A048);
            wrapped(g, tr("bay.mine.draft.hint"), left + 24, y, right - left - 24, 2, 0xFF5A6373, false);
        }
    }

    /**
     * Never below 1, so the lot stepper keeps a valid range even with no draft.
     */
    private int lotMax() {
        return Math.max(1, ClientState.bay.draftCount);
    }

    /** - value +, the one control every quantity here shares. */
    private void stepper(GuiGraphics g, int mx, int my, int x, int y, int value, boolean minus, boolean plus) {
        // The minus button is drawn at x and the plus at x + 58; mouseClicked tests these as right
        // - 72 and right - 14.
        UI.button(g, font, x, y, 14, 14, Component.m_237113_("-"), mx, my, minus, false);
        UI.panel(g, x + 16, y, 40, 14, 0xFF0C0F14, 0xFF2C3442);
        UI.textCentered(g, font, UI.number(value), x + 36, y + 3, 0xFFE9ECF2);
        UI.button(g, font, x + 58, y, 14, 14, Component.m_237113_("+"), mx, my, plus, false);
    }

    private void priceField(GuiGraphics g, int x, int y) {
        // The border changes colour while priceBox.m_93696_() holds.
        UI.panel(g, x, y, 62, 14, 0xFF0C0F14, priceBox.m_93696_() ? 0xFFF0A048 : 0xFF2C3442);
        UI.sprite(g, UI.Sprite.COIN, x + 3, y + 3);
        // The text starts 15 px in, just past the coin sprite.
        priceBox.m_252865_(x + 15);
        priceBox.m_253211_(y + 3);
        priceBox.m_94194_(true);
    }

    /** Two or three options side by side; the labels are cut to fit their width. */
    private void chips(GuiGraphics g, int mx, int my, int x, int y, int w, String[] labels, int selected) {
        // Widths split evenly after 2 px gaps; e.g. 188 px across 2 chips gives 93 each, and 136
        // px across 3 gives 44.
        int cw = (w - 2 * (labels.length - 1)) / labels.length;
        for (int i = 0; i < labels.length; i++) {
            int bx = x + i * (cw + 2);
            boolean on = i == selected;
            boolean hov = UI.inside(mx, my, bx, y, cw, 13);
            UI.panel(g, bx, y, cw, 13, on ? 0xFF0C0F14 : hov ? 0xFF232A36 : 0xFF1B202A, on ? 0xFFF0A048 : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, str(labels[i]), cw - 4), bx + cw / 2, y + 3,
                    on ? 0xFFE9ECF2 : 0xFF8892A4);
        }
    }

    /**
     * Repeats the chips layout arithmetic so a click maps to the chip that was drawn there, or -1.
     */
    private int chipAt(double mx, double my, int x, int y, int w, int count) {
        int cw = (w - 2 * (count - 1)) / count;
        for (int i = 0; i < count; i++) if (UI.inside(mx, my, x + i * (cw + 2), y, cw, 13)) return i;
        return -1;
    }

    /** Four bars for the market interest level of a price. */
    private static final int[] INTEREST_COLORS = {0xFFEA6A5E, 0xFFE08A5B, 0xFFF6C445, 0xFF5FD38D, 0xFF5FD38D};

    /**
     * All lit bars share the colour chosen by the bar count, and unlit ones are dark; the tooltip
     * key ends in that count.
     */
    private void interest(GuiGraphics g, int mx, int my, int x, int y, int bars, String desc) {
        int tw = UI.text(g, font, str("bay.mine.interest"), x, y, 0xFF8892A4);
        for (int i = 0; i < 4; i++)
            g.m_280509_(x + tw + 5 + i * 6, y + 1, x + tw + 9 + i * 6, y + 8,
                    i < bars ? INTEREST_COLORS[bars] : 0xFF0C0F14);
        if (UI.inside(mx, my, x, y - 1, tw + 30, 10))
            screen.tooltip(List.of(tr(desc + "." + bars).m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    /* ── Selling ───────────────────────────────────────────── */

    private void renderSell(GuiGraphics g, int mx, int my, int left, int right, int y) {
        Bay bay = ClientState.bay;
        renderDraft(g, mx, my, left, right, y + 6);

        // The draft can shrink between frames, so the lot is bound to 1..lotMax() before it is
        // drawn.
        lot = Mth.m_14045_(lot, 1, lotMax());
        int ly = y + 30;
        UI.text(g, font, str("bay.mine.lot"), left, ly + 3, 0xFF8892A4);
        stepper(g, mx, my, right - 72, ly, lot, lot > 1, lot < lotMax());

        ly += 17;
        UI.text(g, font, str("bay.mine.price_lot"), left, ly + 3, 0xFF8892A4);
        priceField(g, right - 62, ly);

        ly += 17;
        chips(g, mx, my, left, ly, right - left, new String[]{"bay.vb.long", "bay.fp.long"}, negotiable ? 0 : 1);

        ly += 16;
        UI.text(g, font, str("bay.mine.delivery"), left, ly + 3, 0xFF8892A4);
        chips(g, mx, my, left + 52, ly, right - left - 52,
                new String[]{"bay.delivery.now", "bay.delivery.day", "bay.delivery.days"}, delivery);
        if (UI.inside(mx, my, left, ly, right - left, 13))
            screen.tooltip(List.of(tr("bay.mine.delivery").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("bay.mine.delivery.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        ly += 19;
        // draftValue is read in hundredths per piece: a draftValue of 250 and a lot of 4 give
        // round(2.5 * 4) = 10.
        int fair = (int) Math.round(bay.draftValue / 100.0 * lot);
        if (bay.draftCount > 0) {
            UI.text(g, font, str("bay.mine.worth", UI.number(fair)), left, ly, 0xFF8892A4);
            // Integer division gives whole lots only: 10 pieces in lots of 4 give 2 sales.
            UI.text(g, font, str("bay.mine.sales", bay.draftCount / lot), left, ly + 11, 0xFF5A6373);
            // Bay.FEE is taken as thousandths of the price; the net shown never drops below zero.
            int fee = (int) Math.round(price * Bay.FEE / 1000.0);
            UI.text(g, font, str("bay.mine.net", UI.number(Math.max(0, price - fee)), UI.number(fee)),
                    left, ly + 22, 0xFF8892A4);
            // The sell side passes (price, fair), with fair at least 1; the buy side below passes
            // the guide value first.
            if (price > 0) interest(g, mx, my, left, ly + 33, Market.interest(price, Math.max(1, fair)),
                    "bay.mine.interest.sell");
        }

        int by = y + EDITOR_H - 22;
        UI.button(g, font, left, by, 60, 16, tr("bay.mine.cancel"), mx, my, true, false);
        // Listing is enabled only with stock handed over and a price above zero, the same check
        // mouseClicked makes before sending.
        UI.button(g, font, left + 64, by, right - left - 64, 16, tr("bay.mine.list"),
                mx, my, bay.draftCount > 0 && price > 0, true);
    }

    /* ── Buying ────────────────────────────────────────────── */

    private void renderBuy(GuiGraphics g, int mx, int my, int left, int right, int y) {
        int ly = y + 6;
        UI.slot(g, left, ly);
        boolean hov = UI.inside(mx, my, left, ly, right - left, 18);
        if (wanted != null) {
            ItemStack s = new ItemStack(wanted);
            UI.item(g, font, s, left + 1, ly + 1, false);
            UI.fitted(g, font, s.m_41786_().getString(), left + 24, ly, right - left - 24, 0xFFE9ECF2);
            UI.fitted(g, font, str("bay.mine.pick.change"), left + 24, ly + 10, right - left - 24,
                    hov ? 0xFFF0A048 : 0xFF5A6373);
        } else {
            UI.fitted(g, font, str("bay.mine.pick"), left + 24, ly + 5, right - left - 24,
                    hov ? 0xFFF0A048 : 0xFF8892A4);
        }

        // The cap is nine stacks: 64-stack items allow 576 and 16-stack items allow 144; with no
        // item chosen it is 1.
        int max = wanted == null ? 1 : new ItemStack(wanted).m_41741_() * 9;
        // Binds count again whenever the wanted item changes to one with a smaller stack.
        count = Mth.m_14045_(count, 1, max);
        ly += 24;
        UI.text(g, font, str("bay.mine.count"), left, ly + 3, 0xFF8892A4);
        stepper(g, mx, my, right - 72, ly, count, count > 1, count < max);

        ly += 17;
        UI.text(g, font, str("bay.mine.price_total"), left, ly + 3, 0xFF8892A4);
        priceField(g, right - 62, ly);

        ly += 17;
        chips(g, mx, my, left, ly, right - left, new String[]{"bay.vb.long", "bay.fp.long"}, negotiable ? 0 : 1);

        ly += 19;
        if (wanted != null) {
            // The guide value is per piece, so it is multiplied by count; a value of zero or less
            // hides the guide and the interest bars.
            double value = BayUi.value(wanted) * count;
            if (value > 0)
                UI.text(g, font, str("bay.mine.guide", UI.number(Math.round(value))), left, ly, 0xFF8892A4);
            // The price is the order's total reserve; it turns red above ClientState.coins, and
            // Post is then disabled.
            UI.text(g, font, str("bay.mine.reserve", UI.number(price)), left, ly + 11,
                    price > ClientState.coins ? 0xFFEA6A5E : 0xFF8892A4);
            if (price > 0 && value > 0)
                interest(g, mx, my, left, ly + 22, Market.interest((int) Math.round(value), price),
                        "bay.mine.interest.buy");
        }

        int by = y + EDITOR_H - 22;
        UI.button(g, font, left, by, 60, 16, tr("bay.mine.cancel"), mx, my, true, false);
        UI.button(g, font, left + 64, by, right - left - 64, 16, tr("bay.mine.post"),
                mx, my, wanted != null && price > 0 && price <= ClientState.coins, true);
    }

    /* ── Shop draft ────────────────────────────────────────── */

    private void renderShopDraft(GuiGraphics g, int mx, int my, int left, int right, int y) {
        Bay bay = ClientState.bay;
        renderDraft(g, mx, my, left, right, y + 6);

        /* A mini inventory on the very item it will sell. */
        int gy = y + 30;
        // A preview only (live is false), so no take tooltips appear.
        renderCells(g, mx, my, left, gy, bay.draft, bay.draftCount, false);

        // LIST_SIDE puts the price column past the 54 px, 3x3 cell grid.
        int px = left + LIST_SIDE;
        UI.text(g, font, str("bay.mine.price_piece"), px, gy, 0xFF8892A4);
        priceField(g, px, gy + 10);
        if (bay.draftCount > 0) {
            // The per-piece worth is draftValue in hundredths, rounded and shown as at least 1.
            int each = (int) Math.round((double) bay.draftValue / 100);
            UI.fitted(g, font, str("bay.mine.worth_piece", UI.number(Math.max(1, each))),
                    px, gy + 28, right - px, 0xFF8892A4);
            // Items with a stack size of 1 or less get a warning here and cannot open a shop, as
            // the button condition below requires.
            if (bay.draft.m_41741_() <= 1)
                wrapped(g, tr("bay.mine.shop.stackable"), px, gy + 39, right - px, 2, 0xFFEA6A5E, false);
        }
        wrapped(g, tr("bay.mine.shop.desc"), left, gy + 60, right - left, 4, 0xFF5A6373, false);

        int by = y + EDITOR_H - 22;
        UI.button(g, font, left, by, 60, 16, tr("bay.mine.cancel"), mx, my, true, false);
        UI.button(g, font, left + 64, by, right - left - 64, 16, tr("bay.mine.open_shop"),
                mx, my, bay.draftCount > 0 && price > 0 && bay.draft.m_41741_() > 1, true);
    }

    private static final int LIST_SIDE = 60;

    /** A 3x3 cell grid showing how a stock spreads over stacks. Used both to preview a new
     *  shop and to take stock out of a live one. */
    private void renderCells(GuiGraphics g, int mx, int my, int x, int y, ItemStack item, int stock, boolean live) {
        // An empty stack counts as 64 per cell, so the grid arithmetic never divides stock by the
        // empty stack's size.
        int each = item.m_41619_() ? 64 : item.m_41741_();
        int left = stock;
        // Fills cells in order, one stack each: 150 pieces of a 64-stack give 64, 64, 22 and six
        // empty cells; stock past nine stacks is not drawn.
        for (int i = 0; i < 9; i++) {
            int sx = x + (i % 3) * 18;
            int sy = y + (i / 3) * 18;
            UI.slot(g, sx, sy);
            int amount = Math.min(each, left);
            left -= amount;
            if (amount > 0) {
                UI.item(g, font, item.m_255036_(amount), sx + 1, sy + 1, true);
                if (live && UI.inside(mx, my, sx, sy, 18, 18)) {
                    UI.outline(g, sx, sy, 0xFFF0A048);
                    screen.tooltip(item.m_255036_(amount),
                            List.of(tr("bay.mine.shop.take").m_6881_().m_130940_(ChatFormatting.GRAY)));
                }
            }
        }
    }

    /* ── Listing detail ────────────────────────────────────── */

    private void renderView(GuiGraphics g, int mx, int my, int left, int right, int y, Bay.Entry e) {
        // render resets mode when the entry is gone, but this guard still covers a null reaching
        // here.
        if (e == null) return;

        /* Header: what it is, how long it has been open */
        int accent = BayUi.kindColor(e.kind);
        UI.text(g, font, BayUi.kindName(e.kind), left, y + 6, accent);
        // The age is bayClock() minus listedAt, cut to 110 px so it fits beside the kind name.
        UI.textRight(g, font, UI.fit(font, str("bay.mine.since",
                BayUi.duration(ClientState.bayClock() - e.listedAt)), 110),
                right, y + 6, 0xFF5A6373);

        UI.slot(g, left, y + 18);
        UI.item(g, font, e.display(), left + 1, y + 19, true);
        if (UI.inside(mx, my, left, y + 18, 18, 18)) screen.tooltip(e.display(), List.of());

        int tx = left + 24;
        UI.fitted(g, font, e.stack.m_41786_().getString(), tx, y + 18, right - tx, 0xFFE9ECF2);
        UI.fitted(g, font, status(e).getString(), tx, y + 28, right - tx, 0xFF8892A4);

        int iy = y + 42;
        if (e.kind == 2) {
            renderCells(g, mx, my, left, iy, e.stack, e.stock, true);

            int px = left + LIST_SIDE;
            UI.text(g, font, str("bay.mine.price_piece"), px, iy, 0xFF8892A4);
            /* Open the field on the listed price — once the seller has touched it the
             * keystroke handler owns the value. */
            if (!priceBox.m_93696_() && price != e.price && !priceEdited) {
                price = e.price;
                priceBox.m_94144_(String.valueOf(price));
            }
            priceField(g, px, iy + 10);
            // Set is enabled only for a positive price that differs from the listed one, matching
            // the send check in mouseClicked.
            UI.button(g, font, px + 66, iy + 10, right - px - 66, 14,
                    tr("bay.mine.set_price"), mx, my, price > 0 && price != e.price, false);

            UI.fitted(g, font, str("bay.mine.earned", UI.number(e.earned)), px, iy + 30,
                    right - px, 0xFFF6C445);
            wrapped(g, tr("bay.mine.shop.refill"), left, iy + 60, right - left, 3, 0xFF5A6373, false);
        } else {
            int tw = UI.text(g, font, str("bay.price"), left, iy, 0xFF8892A4);
            int cw = UI.coins(g, font, left + tw + 5, iy, UI.number(e.price), 0xFFF6C445);
            /* Sells carry the mark after the price; buys show it on its own line below. */
            if (e.kind == 0)
                BayUi.priceMark(g, font, left + tw + 5 + cw + 4, iy, e.negotiable);
            iy += 12;
            if (e.kind == 0) {
                UI.text(g, font, str("bay.mine.lot_info", e.lot, e.stock), left, iy, 0xFF8892A4);
                iy += 11;
                UI.text(g, font, str("bay.tip.delivery", BayUi.delivery(e.delivery)), left, iy, 0xFF8892A4);
                iy += 11;
                UI.text(g, font, str("bay.mine.earned", UI.number(e.earned)), left, iy, 0xFFF6C445);
            } else {
                UI.text(g, font, str("bay.mine.wanted", e.lot), left, iy, 0xFF8892A4);
                iy += 11;
                UI.text(g, font, str("bay.mine.reserved", UI.number(e.price)), left, iy, 0xFF8892A4);
                iy += 11;
                BayUi.priceMark(g, font, left, iy, e.negotiable);
            }
            iy += 14;
            wrapped(g, tr(e.kind == 0 ? "bay.mine.view.sell" : "bay.mine.view.buy"),
                    left, iy, right - left, 4, 0xFF5A6373, false);
        }

        int by = y + EDITOR_H - 22;
        // The chats shortcut appears only while a haggle is waiting; mouseClicked tests the same
        // condition.
        if (waiting(e)) UI.button(g, font, left, by, 80, 16, tr("bay.mine.to_chats"), mx, my, true, false);
        // Buy orders are labelled delete and the other kinds withdraw, though both send WITHDRAW;
        // the value UI.button returns decides whether the tooltip shows.
        boolean del = UI.button(g, font, right - 90, by, 90, 16,
                tr(e.kind == 1 ? "bay.mine.delete" : "bay.mine.withdraw"), mx, my, true, false);
        if (del) screen.tooltip(List.of(tr(e.kind == 1 ? "bay.mine.delete.desc" : "bay.mine.withdraw.desc")
                .m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    /* ── Item picker ───────────────────────────────────────── */

    private void rebuildPicker() {
        // Skips work when neither the query nor ClientState.revision has changed since the last
        // build.
        if (pickerRevision == ClientState.revision && query.equals(pickerQuery)) return;
        pickerRevision = ClientState.revision;
        pickerQuery = query;
        pickerItems.clear();

        // Matching is a trimmed, case-insensitive substring test on the display name.
        String needle = query.toLowerCase(Locale.ROOT).strip();
        for (Item item : BuiltInRegistries.f_257033_) {
            // ClientState.tradable is indexed by the item's numeric id.
            if (!ClientState.tradable.get(Item.m_41393_(item))) continue;
            if (StockGenerator.hasVariants(item)) continue;
            ItemStack full = new ItemStack(item);
            // Items whose fresh stack passes the m_41763_ test are left out of the picker.
            if (full.m_41763_()) continue;
            if (!needle.isEmpty() && !full.m_41786_().getString().toLowerCase(Locale.ROOT)
                    .contains(needle)) continue;
            pickerItems.add(full);
        }
    }

    private static final int PICKER_COLUMNS = 20;
    private static final int PICKER_ROWS = 9;

    private void renderPicker(GuiGraphics g, int mx, int my) {
        rebuildPicker();
        search.m_94194_(true);

        int x = cx();
        int y = cy();
        UI.panel(g, x, y, 160, 14, 0xFF0C0F14, 0xFF2C3442);
        UI.textRight(g, font, str("bay.mine.pick.title"), x + 376 - 60, y + 3, 0xFF8892A4);
        UI.button(g, font, x + 376 - 54, y, 54, 14, tr("bay.mine.cancel"), mx, my, true, false);

        int gy = y + 18;
        // Rounds up to whole rows: 41 items in 20 columns give 3 rows.
        int rows = (pickerItems.size() + PICKER_COLUMNS - 1) / PICKER_COLUMNS;
        // Here the scroller counts rows, not pixels, so offset() is the first visible row.
        pickerScroll.layout(x + PICKER_COLUMNS * 18 + 4, gy, PICKER_ROWS * 18,
                rows, PICKER_ROWS);

        int first = pickerScroll.offset();
        for (int row = 0; row < PICKER_ROWS; row++) {
            for (int col = 0; col < PICKER_COLUMNS; col++) {
                // Index of the item shown at this cell once the view is scrolled down by first
                // rows.
                int index = (row + first) * PICKER_COLUMNS + col;
                int sx = x + col * 18;
                int sy = gy + row * 18;
                UI.slot(g, sx, sy);
                // The last row may be partial; cells past the end are drawn empty.
                if (index < pickerItems.size()) {
                    ItemStack s = pickerItems.get(index);
                    UI.item(g, font, s, sx + 1, sy + 1, false);
                    if (UI.inside(mx, my, sx, sy, 18, 18)) {
                        UI.outline(g, sx, sy, 0xFFF0A048);
                        /* Guide value on hover, if the item has one. */
                        double v = BayUi.value(s.m_41720_());
                        screen.tooltip(s, v > 0
                                ? List.of(tr("bay.mine.guide", UI.price(v)).m_6881_()
                                .m_130940_(ChatFormatting.GOLD))
                                : List.of());
                    }
                }
            }
        }
        pickerScroll.render(g, mx, my);

        // Shown when the filter matches nothing.
        if (pickerItems.isEmpty())
            UI.textCentered(g, font, str("bay.mine.pick.none"), x + 180, gy + 70, 0xFF5A6373);
    }

    /**
     * Tests cancel, the search bar, the scrollbar and then the grid; any click inside the grid is
     * consumed, even on an empty cell.
     */
    private boolean pickerClicked(double mx, double my) {
        int x = cx();
        int y = cy();
        if (UI.inside(mx, my, x + 376 - 54, y, 54, 14)) {
            picking = false;
            search.m_94194_(false);
            screen.unfocus();
            UI.click();
            return true;
        }
        if (UI.inside(mx, my, x, y, 160, 14)) {
            screen.focusBox(search);
            return true;
        }
        if (pickerScroll.mouseClicked(mx, my)) return true;

        int gy = y + 18;
        if (UI.inside(mx, my, x, gy, PICKER_COLUMNS * 18, PICKER_ROWS * 18)) {
            // Same arithmetic as renderPicker: the row under the mouse plus the scrolled rows,
            // times 20, plus the column.
            int index = ((int) (my - gy) / 18 + pickerScroll.offset()) * PICKER_COLUMNS
                    + (int) (mx - x) / 18;
            if (index < pickerItems.size()) {
                wanted = pickerItems.get(index).m_41720_();
                // The count is reduced to one stack of the new item at most, and to at least 1.
                count = Math.min(new ItemStack(wanted).m_41741_(), Math.max(count, 1));
                picking = false;
                search.m_94194_(false);
                screen.unfocus();
                UI.click();
            }
            return true;
        }
        return false;
    }

    /* ── Input ─────────────────────────────────────────────── */

    private void send(int action, int target, int price, int quantity, int flags, String base) {
        // Each action also plays the click sound, so callers that send do not call UI.click
        // themselves.
        Network.toServer(new Packets.BayAction(action, target, price, quantity, flags, base));
        UI.click();
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        Bay bay = ClientState.bay;

        // Without an account, only the account button is live, and it is tested at the position
        // renderNoAccount drew it.
        if (!bay.account) {
            int w = 240;
            int x = cx() + (376 - w) / 2;
            if (UI.inside(mx, my, x + w / 2 - 60, cy() + 108, 120, 16)) {
                screen.openBay(ProgressScreen.BAY_ACCOUNT);
                return true;
            }
            return false;
        }

        // The picker gets every mouse button; the left-button-only rule below applies to the
        // normal view.
        if (picking) return pickerClicked(mx, my);
        if (button != 0) return false;

        int x = cx();
        int y = cy();

        /* List */
        int ly = y + LIST_Y;
        // The scrollbar gets the click before the rows, so dragging its strip is not read as
        // choosing an entry.
        if (listScroll.mouseClicked(mx, my)) return true;
        if (UI.inside(mx, my, x, ly, LEFT_W - 8, LIST_ROWS * ROW + 2)) {
            // Inverts the row placement of renderList: the y inside the list plus the pixel
            // offset, divided by ROW.
            int row = (int) (my - ly - 1 + listScroll.offset()) / ROW;
            if (row >= 0 && row < bay.own.size()) {
                mode = Mode.VIEW;
                viewing = bay.own.get(row).id;
                priceEdited = false;
                // Loads the entry's own price and clears priceEdited, so a shop opens with its
                // listed price in the field.
                price = bay.own.get(row).price;
                priceBox.m_94144_(String.valueOf(price));
                screen.unfocus();
                UI.click();
            }
            return true;
        }

        /* Start a listing */
        int rx = ex();
        int bw = (RIGHT_W - 6) / 3;
        Mode[] modes = {Mode.SELL, Mode.BUY, Mode.SHOP};
        for (int i = 0; i < 3; i++) {
            if (UI.inside(mx, my, rx + i * (bw + 2), y, bw, 13)) {
                // Clicking the mode already active does not reset the draft.
                if (mode != modes[i]) setMode(modes[i]);
                UI.click();
                return true;
            }
        }

        int left = ex() + 8;
        int right = ex() + RIGHT_W - 8;
        int ty = ey();
        int by = ty + EDITOR_H - 22;

        switch (mode) {
            case SELL, SHOP -> {
                /* Put the carried stack in, or take handed stock back */
                if (UI.inside(mx, my, left, ty + 6, 18, 18)) {
                    // When the menu's m_142621_ stack is not empty, it is handed in; otherwise any
                    // drafted stock is taken back.
                    if (!screen.progressMenu().m_142621_().m_41619_()) send(BayService.DRAFT_PUT, 0, 0, 0, 0, "");
                    else if (bay.draftCount > 0) send(BayService.DRAFT_TAKE, 0, 0, 0, 0, "");
                    return true;
                }
                // Cancel returns drafted stock before leaving the mode, so none is left behind in
                // the draft.
                if (UI.inside(mx, my, left, by, 60, 16)) {
                    if (bay.draftCount > 0) send(BayService.DRAFT_TAKE, 0, 0, 0, 0, "");
                    setMode(Mode.NONE);
                    return true;
                }
                if (mode == Mode.SELL) {
                    // A plain click steps by 1; the two Screen modifier tests step by 16 or 8.
                    int qty = Screen.m_96638_() ? 16 : Screen.m_96637_() ? 8 : 1;
                    int ly2 = ty + 30;
                    if (UI.inside(mx, my, right - 72, ly2, 14, 14)) {
                        lot = Math.max(1, lot - qty);
                        UI.click();
                        return true;
                    }
                    if (UI.inside(mx, my, right - 14, ly2, 14, 14)) {
                        lot = Math.min(lotMax(), lot + qty);
                        UI.click();
                        return true;
                    }
                    // These rows, ty + 64 for price type and ty + 80 for delivery, match where
                    // renderSell drew the chips.
                    int picked = chipAt(mx, my, left, ty + 64, right - left, 2);
                    if (picked >= 0) {
                        negotiable = picked == 0;
                        UI.click();
                        return true;
                    }
                    picked = chipAt(mx, my, left + 52, ty + 80, right - left - 52, 3);
                    if (picked >= 0) {
                        delivery = picked;
                        UI.click();
                        return true;
                    }
                    if (UI.inside(mx, my, left + 64, by, right - left - 64, 16)
                            && bay.draftCount > 0 && price > 0) {
                        // Flags pack negotiable in bit 0 and the delivery index above it:
                        // negotiable with delivery 2 gives 1 | 4 = 5.
                        send(BayService.CREATE, Bay.SELL, price, lot, (negotiable ? 1 : 0) | (delivery << 1), "");
                        setMode(Mode.NONE);
                        return true;
                    }
                } else if (UI.inside(mx, my, left + 64, by, right - left - 64, 16)
                        && bay.draftCount > 0 && price > 0) {
                    // A shop is created with quantity 1 and no flags; its price is per piece.
                    send(BayService.CREATE, Bay.SHOP, price, 1, 0, "");
                    setMode(Mode.NONE);
                    return true;
                }
            }
            case BUY -> {
                // Clicking anywhere on the item row opens the picker, with a forced rebuild and
                // the search box focused.
                if (UI.inside(mx, my, left, ty + 6, right - left, 18)) {
                    picking = true;
                    pickerRevision = -1;
                    screen.focusBox(search);
                    UI.click();
                    return true;
                }
                // Recomputes the nine-stack cap the way renderBuy does, so plus stops where the
                // stepper shows it disabled.
                int max = wanted == null ? 1 : new ItemStack(wanted).m_41741_() * 9;
                int qty = Screen.m_96638_() ? 16 : Screen.m_96637_() ? 8 : 1;
                int ly2 = ty + 30;
                if (UI.inside(mx, my, right - 72, ly2, 14, 14)) {
                    count = Math.max(1, count - qty);
                    UI.click();
                    return true;
                }
                if (UI.inside(mx, my, right - 14, ly2, 14, 14)) {
                    count = Math.min(max, count + qty);
                    UI.click();
                    return true;
                }
                int picked = chipAt(mx, my, left, ty + 64, right - left, 2);
                if (picked >= 0) {
                    negotiable = picked == 0;
                    UI.click();
                    return true;
                }
                if (UI.inside(mx, my, left, by, 60, 16)) {
                    setMode(Mode.NONE);
                    return true;
                }
                if (UI.inside(mx, my, left + 64, by, right - left - 64, 16) && wanted != null && price > 0) {
                    // The item is sent as its registry key string in the base argument.
                    String base = BuiltInRegistries.f_257033_.m_7981_(wanted).toString();
                    send(BayService.CREATE, Bay.BUY, price, count, negotiable ? 1 : 0, base);
                    setMode(Mode.NONE);
                    return true;
                }
            }
            case VIEW -> {
                Bay.Entry e = viewed();
                if (e == null) return false;
                if (UI.inside(mx, my, right - 90, by, 90, 16)) {
                    // Every kind uses WITHDRAW, and the view closes at once without waiting for
                    // the server.
                    send(BayService.WITHDRAW, e.id, 0, 0, 0, "");
                    mode = Mode.NONE;
                    return true;
                }
                if (waiting(e) && UI.inside(mx, my, left, by, 80, 16)) {
                    ((BayChatsTab) screen.tab(ProgressScreen.BAY_CHATS)).focusEntry(e.id);
                    screen.openBay(ProgressScreen.BAY_CHATS);
                    return true;
                }
                if (e.kind == 2) {
                    int gy = ey() + 42;
                    if (UI.inside(mx, my, left, gy, 3 * 18, 3 * 18)) {
                        // The cell index is row*3 + column; the take is sent only for a cell that
                        // holds stock: with 70 stock in 64-stacks, cells 0 and 1 qualify, while
                        // cell 2 (128 < 70) does not.
                        int cell = (int) (my - gy) / 18 * 3 + (int) (mx - left) / 18;
                        if (cell * e.stack.m_41741_() < e.stock)
                            send(BayService.SHOP_TAKE, e.id, 0, 0, 0, "");
                        return true;
                    }
                    int px = left + LIST_SIDE;
                    if (UI.inside(mx, my, px, gy + 10, 62, 14)) {
                        // Marks the price as the seller's own, so renderView stops reloading the
                        // listed price into the field.
                        priceEdited = true;
                        screen.focusBox(priceBox);
                        return true;
                    }
                    if (UI.inside(mx, my, px + 66, gy + 10, right - px - 66, 14)
                            && price > 0 && price != e.price) {
                        send(BayService.SHOP_PRICE, e.id, price, 0, 0, "");
                        // Clears the flag after sending, so the field follows the listed price
                        // again once the server's update arrives.
                        priceEdited = false;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // Only the active scroller follows a drag.
        if (picking) return pickerScroll.mouseDragged(my);
        return listScroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        // Both scrollers are released, since a drag may have started before the picker opened or
        // closed.
        pickerScroll.mouseReleased();
        listScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        if (picking) {
            // The picker moves one row per wheel notch; the list moves ROW pixels per unit of
            // delta.
            pickerScroll.scrollBy(-Math.signum(delta));
            return true;
        }
        if (UI.inside(mx, my, cx(), cy() + LIST_Y, LEFT_W, LIST_ROWS * ROW)) {
            listScroll.scrollBy(-delta * ROW);
            return true;
        }
        return false;
    }
}
