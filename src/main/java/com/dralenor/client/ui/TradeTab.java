/*
 * Draws and handles the Trade tab, which has five pages picked from a strip of page tabs:
 * wholesale lots, delivery contracts, market research, auctions and the night market with its coin
 * exchange strip. Each page has a render method and a click method that work out the same
 * rectangles from the shared layout constants, so a change to one must be copied to the other. All
 * data is read from ClientState.business and the client's coin and TC balances. Each action is
 * sent to the server as a DealAction packet with an action code and four ints. Contract drops and
 * black-market buys need a second click on the same key within CONFIRM_TIME, tracked through the
 * armed and armedAt fields.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientPerks;
import com.dralenor.client.ClientState;
import com.dralenor.data.Store;
import com.dralenor.data.Ventures;
import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.Stores;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.server.DealService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * The Trade book: wholesale lots, contracts, market research, auctions and the night market,
 * one page at a time, chosen from the page tabs at the top.
 */
final class TradeTab extends Tab {

    /**
     * The ordinal of each page indexes pageLabels, the dots array built in render and the segment
     * number returned by MarketUi.pageAt, so the order here sets the order of the tabs on screen.
     */
    enum Page { WHOLESALE, CONTRACTS, RESEARCH, AUCTION, NIGHT }

    /**
     * The page drawn and clicked. It changes through open() or a click on a page tab.
     */
    private Page page = Page.WHOLESALE;
    /**
     * Built once in init from the translated page names, in ordinal order.
     */
    private String[] pageLabels;
    /**
     * Tab positions computed by MarketUi.pageLayout from the labels and the full width W. They are
     * used both to draw the tabs and to find which tab was clicked.
     */
    private int[] pageLayout;

    /**
     * Width of the whole tab area. Most panels and hit rectangles are placed by offsets from cx()
     * and cy() inside this width.
     */
    private static final int W = 376;
    /**
     * Height of the tab area. The night exchange strip is placed SWAP_H above its bottom edge.
     */
    private static final int H = 190;
    /**
     * Vertical offset of page content below the page tab strip.
     */
    private static final int PAGE_Y = 15;
    private static final int PAGE_H = H - PAGE_Y;             // 175
    private static final int LOT_ROW = 22;
    /**
     * List panels start 14 below the page top, so 29 below cy(). The line of headers above them
     * sits in that gap.
     */
    private static final int LIST_Y = PAGE_Y + 14;
    private static final int LIST_H = PAGE_H - 14;            // 161
    /**
     * Column width of 186. Two columns plus a 4 pixel gap fill W exactly (186 + 4 + 186 = 376),
     * for contracts and for the research study cards.
     */
    private static final int COLUMN_W = 106 + 80;
    /**
     * Height of one contract card. Cards are stepped by CONTRACT_H + 2, so 38 pixels per row.
     */
    private static final int CONTRACT_H = 36;
    // Research table: width of the category name column.
    private static final int NAME_COL = 92;
    /**
     * The forecast table shows today plus the five following days. With 46 pixel day columns after
     * the 92 pixel name column, the table is 368 pixels wide and fits inside W.
     */
    private static final int DAY_COLUMNS = 6;

    // ---- Wholesale
    private boolean toShelves = true;
    /**
     * Scroll state of the wholesale lot list. render lays it out and draws its bar, and the click,
     * drag, release and wheel handlers move it.
     */
    private final Scroller lotScroll = new Scroller();

    // ---- Contracts
    private final Scroller contractScroll = new Scroller();

    // ---- Research
    private int report;

    // ---- Auction
    // Two master-detail panes: the lot list left, the selected lot's desk right.
    private static final int AUCTION_LIST_W = 170;
    /**
     * Row height of the auction lot list. It is used the same way by renderLotRow positions and by
     * the row hit test in auctionClicked.
     */
    private static final int AUCTION_ROW = 22;
    /**
     * The bid desk starts at 176, 6 pixels right of the 170 pixel lot list.
     */
    private static final int BID_X = AUCTION_LIST_W + 6;       // right pane
    /**
     * The desk takes the remaining 200 pixels of W.
     */
    private static final int BID_W = W - BID_X;
    /**
     * ARGB colour used for the name, the border and the estimate text of mystery lots.
     */
    private static final int MYSTERY = 0xFFB98CF5;
    /**
     * Holds the selected lot's id, not its list index, so the selection follows the lot when the
     * list changes order. -1 means none, and selectedLot then falls back to the first lot.
     */
    private int lot = -1;
    /**
     * Number entry for the bid. Created in init and moved to the desk position on each frame that
     * the auction page is drawn.
     */
    private EditBox bidBox;
    /**
     * Kept up to date by the bid box's responder and by setBid. The render method also resets it
     * to the floor when the lot changes.
     */
    private int bidDraft;
    // Desk layout is shared by render and hit-testing so the input and quick values cannot drift.
    private static final int BID_INPUT_Y = PAGE_H - 49;
    private static final int BID_QUICK_Y = PAGE_H - 32;
    private static final int BID_BUTTON_Y = PAGE_H - 18;
    /** Lot the bid draft belongs to. */
    private int bidFor = -1;
    /** Key of the action waiting for a confirming second click, or -1. */
    private int armed = -1;
    /**
     * Time of the click that armed the current key, taken from the same clock that tick, confirm
     * and isArmed compare against.
     */
    private long armedAt;
    /**
     * Window for the second click. After this, tick clears the armed key and the button goes back
     * to its normal label.
     */
    private static final long CONFIRM_TIME = 3000L;

    // ---- Night
    private final Scroller nightScroll = new Scroller();
    /** Selected black offer index; rows stay selectable while the market is closed. */
    private int blackSel = -1;
    /**
     * Quantity for the selected black offer. renderBlackDetail clamps it to 1..left on each frame,
     * and a new selection resets it to 1.
     */
    private int blackQty = 1;
    /**
     * Purple accent for the night market header border, the selected row border and the focused
     * exchange box.
     */
    private static final int NIGHT_COLOR = 0xFF9A4FD0;
    private static final int NIGHT_DARK = 0xFF3B1F52;
    /**
     * The night offer list is 206 wide, 36 wider than the auction list. The detail pane takes the
     * rest of W after a 4 pixel gap.
     */
    private static final int NIGHT_LIST_W = AUCTION_LIST_W + 36;
    private static final int NIGHT_ROW = 22;
    /**
     * Gold tint for rare offers: their names, star sprites, borders and stock text.
     */
    private static final int RARE_COLOR = 0xFFFFC94D;
    // The coin exchange strip under the night panes.
    private static final int SWAP_H = 20;

    TradeTab(ProgressScreen screen) {
        super(screen);
    }

    /** Which page to show. */
    void open(int page) {
        // Clamps the requested index into the enum range before indexing. For example, open(7)
        // shows NIGHT and open(-2) shows WHOLESALE.
        this.page = Page.values()[Math.max(0, Math.min(Page.values().length - 1, page))];
    }

    @Override
    void init() {
        // Labels are stored by ordinal, so pageLabels[i] names Page.values()[i]. Each label is
        // looked up under trade.page. plus the lower-case enum name.
        pageLabels = new String[Page.values().length];
        for (Page value : Page.values())
            pageLabels[value.ordinal()] = str("trade.page." + value.name().toLowerCase(Locale.ROOT));
        // The layout must be rebuilt whenever the labels or the font change, which is why it is
        // done in init rather than once at construction.
        pageLayout = MarketUi.pageLayout(font, pageLabels, W);

        // Placed by the auction desk on every frame.
        bidBox = screen.numberBox(cx() + BID_X + 8 + 30, cy() + PAGE_Y + BID_INPUT_Y + 3, 60, 9);
        // Each edit to the text is parsed straight into bidDraft, so the desk's floor checks and
        // tooltips see what the player typed on the same frame.
        bidBox.m_94151_(s -> bidDraft = ProgressScreen.parse(s));
        // Forces renderAuction to reset the draft to the current floor the next time a lot is
        // shown.
        bidFor = -1;

        // The exchange box sits in the strip under the night panes.
        swapBox = screen.numberBox(cx() + 140, cy() + H - 15, 44, 5);
        // Shows the starting draft of 100 in the box before the responder is attached, so the text
        // and swapDraft agree from the start.
        swapBox.m_94144_(String.valueOf(swapDraft));
        swapBox.m_94151_(s -> swapDraft = ProgressScreen.parse(s));
    }

    @Override
    void shown() {
        // Asks for fresh rates each time the tab is shown, so the wholesale and research rates
        // read from the book are updated.
        MarketUi.requestRates();
    }

    @Override
    void hidden() {
        // Both edit boxes are hidden when the tab goes away, and any pending confirmation is
        // dropped so a later click cannot complete it.
        bidBox.m_94194_(false);
        swapBox.m_94194_(false);
        armed = -1;
    }

    @Override
    void tick() {
        // Lets an armed button fall back to its normal label once the window has passed, even if
        // the mouse does not move.
        if (armed >= 0 && Util.m_137550_() - armedAt >= CONFIRM_TIME) armed = -1;
    }

    /** Two clicks to commit: true only for a second click on the same key within CONFIRM_TIME. */
    private boolean confirm(int key) {
        // One clock reading serves both the comparison and the new armedAt, so a first click and
        // its timestamp agree.
        long now = Util.m_137550_();
        // A second click on a different key does not confirm. It falls through and arms the new
        // key instead, so drop and buy keys cannot complete each other.
        if (armed == key && now - armedAt < CONFIRM_TIME) {
            // Disarms after a successful confirm, so a third click starts a new two-click cycle.
            armed = -1;
            return true;
        }
        armed = key;
        armedAt = now;
        return false;
    }

    /**
     * Read-only check used while drawing. Unlike confirm it changes no state, so hovering or
     * redrawing cannot arm or fire anything.
     */
    private boolean isArmed(int key) {
        return armed == key && Util.m_137550_() - armedAt < CONFIRM_TIME;
    }

    private static Ventures.Book book() {
        // Every page reads its lists, rates and licences from the one book held in
        // ClientState.business.
        return ClientState.business;
    }

    private static void send(int action, int a, int b, int c, int d) {
        // Every server request from this tab goes through here. The meaning of the four int
        // arguments depends on the action code.
        Network.toServer(new Packets.DealAction(action, a, b, c, d));
    }

    private long dayTime() {
        // Returns 0 when no level is loaded, so the night market checks in renderNight and
        // nightClicked still get a day time to work with.
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46468_();
    }

    /** Whether the night market is open in the client's world. */
    static boolean nightOpen() {
        // Static so it needs no tab instance. It reads the level from the Minecraft instance and
        // reports closed when there is no level.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && Business.night(level.m_46468_());
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float pt) {
        // Hide the edit boxes of pages that are not shown.
        if (page != Page.AUCTION) bidBox.m_94194_(false);
        if (page != Page.NIGHT) swapBox.m_94194_(false);

        // One notice dot per page tab, indexed by ordinal. Pages that no branch below sets stay
        // without a dot.
        boolean[] dots = new boolean[Page.values().length];
        for (Ventures.AuctionLot l : book().auctions)
            dots[Page.AUCTION.ordinal()] |= l.playerLeads;
        // The night dot follows whether the market is open right now.
        dots[Page.NIGHT.ordinal()] = nightOpen();
        for (Ventures.Contract c : book().contracts)
            dots[Page.CONTRACTS.ordinal()] |=
                c.accepted && c.deadline <= MarketUi.today();
        MarketUi.pages(g, font, cx(), cy(), pageLabels, pageLayout, page.ordinal(),
            mx, my, dots);

        // Only the current page is drawn. Its click handler in mouseClicked must use the same
        // geometry as the render method picked here.
        switch (page) {
            case WHOLESALE -> renderWholesale(g, mx, my);
            case CONTRACTS -> renderContracts(g, mx, my);
            case RESEARCH -> renderResearch(g, mx, my);
            case AUCTION -> renderAuction(g, mx, my);
            case NIGHT -> renderNight(g, mx, my);
        }
    }

    // ---- Wholesale

    private void renderWholesale(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy() + PAGE_Y;

        // Wholesale price level relative to normal.
        double rate = book().wholesaleRate;
        // The rate is a factor of normal price, turned into a signed percent. A rate of 1.15 gives
        // +15 shown in red, 0.90 gives -10 in green, and 1.0 gives 0 in the muted colour.
        int pct = (int) Math.round((rate - 1.0) * 100.0);
        String state = str("trade.wholesale.level", UI.percent(pct));
        UI.text(g, font, state, x, y + 2, pct > 0 ? UI.RED : pct < 0 ? UI.GREEN : UI.MUTED);
        // The hover area is the measured width of the level text and 11 pixels tall, matching the
        // header line.
        if (UI.inside(mx, my, x, y, font.m_92895_(state), 11)) {
            screen.tooltip(List.of(tr("trade.wholesale.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.wholesale.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
        // Wholesale license chip.
        if (Business.License.WHOLESALE.in(book().licenses)) {
            // The chip sits 60 pixels past the end of the level text plus 8, so it moves with the
            // width of the translated level string.
            int chipX = x + 8 + font.m_92895_(state) + 60;
            MarketUi.chip(g, font, chipX, y, str("trade.wholesale.permit"), UI.GOLD);
        }

        // Destination: a small toggle, not a second set of buttons.
        boolean shelf = MarketUi.toggle(g, font, x + W - 110, y, 110, 11,
            str("trade.wholesale.shelves"), toShelves, UI.TC, mx, my, true);
        if (shelf) {
            screen.tooltip(List.of(tr("trade.wholesale.shelves").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.wholesale.shelves.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // The list panel sits LIST_Y below cy(), so 14 below the header line.
        int ly = cy() + LIST_Y;
        UI.panel(g, x, ly, W, LIST_H, UI.CARD, UI.BORDER);

        List<Ventures.WholesaleLot> lots = book().wholesale;
        // The visible height is the panel less 2 pixels top and bottom. Rows are drawn and
        // hit-tested only inside this band.
        int viewH = LIST_H - 4;
        // The content height is one 22 pixel row per lot, so 10 lots give 220 against a 157 pixel
        // view and leave room to scroll.
        lotScroll.layout(x + W - 7, ly + 3, LIST_H - 6, lots.size() * LOT_ROW, viewH);

        // With no lots a message replaces the list, and the scroller stays laid out for zero
        // content.
        if (lots.isEmpty()) {
            wrapped(g, tr("trade.wholesale.none"), x + 40, ly + LIST_H / 2 - 10,
                W - 80, 3, UI.DIM, true);
            return;
        }

        // Limits drawing to the list's inner band until the matching call after the loop, so rows
        // scrolled partly out of view are cut at the panel edge.
        g.m_280588_(x + 1, ly + 2, x + W - 1, ly + 2 + viewH);
        int rightEdge = x + W - 12;
        for (int i = 0; i < lots.size(); i++) {
            // The row top moves up by the scroll offset. With offset 22 the second lot is drawn
            // where the first would be.
            int ry = ly + 3 + i * LOT_ROW - lotScroll.offset();
            // Skips rows wholly above or below the panel. Rows that only partly show are still
            // drawn and are cut off at the panel edge.
            if (ry + LOT_ROW < ly || ry > ly + LIST_H) continue;

            Ventures.WholesaleLot entry = lots.get(i);
            // The extra vertical check stops rows that are scrolled under the panel edge from
            // being hovered or showing a tooltip.
            boolean over = UI.inside(mx, my, x + 2, ry, W - 12, LOT_ROW - 1) && my >= ly + 2 && my < ly + 2 + viewH;
            if (over) UI.panel(g, x + 3, ry, W - 14, LOT_ROW - 1, UI.CARD_HOVER, UI.BORDER);

            ItemStack stack = new ItemStack(entry.item);
            g.m_280480_(stack, x + 6, ry + 2);

            // Names of sold-out lots are dimmed, which matches the sold-out label drawn in place
            // of the price button.
            UI.fitted(g, font, stack.m_41786_().getString(), x + 26, ry + 2, 140,
                entry.left() > 0 ? UI.TEXT : UI.DIM);
            UI.fitted(g, font, str("trade.wholesale.lot", UI.number(entry.count), entry.left()),
                x + 26, ry + 11, 140, UI.DIM);

            String unit = str("trade.wholesale.unit", UI.tcAmount(entry.unitPrice));
            UI.text(g, font, unit, x + 172, ry + 6, UI.TC);

            // Unit price relative to the fair price.
            int delta = Math.round((entry.permille - 1000) / 10F);
            UI.textRight(g, font, UI.percent(delta), x + 286, ry + 6,
                delta <= -40 ? UI.GREEN : delta < 0 ? -6564774 : UI.RED);

            // A lot can be bought only if stock remains and the TC balance covers the whole lot
            // total.
            boolean afford = entry.left() > 0 && ClientState.tc >= entry.total();
            if (entry.left() <= 0) {
                UI.textRight(g, font, str("shop.sold_out"), rightEdge, ry + 6, UI.RED);
            } else {
                MarketUi.priceButton(g, font, rightEdge - 74, ry + 3, 74, 14,
                    UI.tcCompact(entry.total()), true, mx, my, afford);
            }

            if (over) {
                List<Component> tip = new ArrayList<>();
                // Works the fair unit price back from the discount. A unit price of 90 at permille
                // 900 gives 90 * 1000 / 900 = 100. The Math.max guard keeps a permille of 0 from
                // dividing by zero.
                double fair = entry.unitPrice * 1000.0 / Math.max(1, entry.permille);
                tip.add(tr("trade.wholesale.tip.unit", UI.tcAmount(entry.unitPrice), UI.tcAmount(Math.round(fair)))
                    .m_6881_().m_130940_(ChatFormatting.AQUA));
                tip.add(tr("trade.wholesale.tip.total", UI.number(entry.count), UI.tcAmount(entry.total()))
                    .m_6881_().m_130940_(ChatFormatting.GOLD));
                // How many shelves carry this item.
                int racks = shelvesFor(entry);
                tip.add(tr(racks > 0 ? "trade.wholesale.tip.shelves" : "trade.wholesale.tip.no_shelf", racks)
                    .m_6881_().m_130940_(racks > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
                // The too-poor line appears only for lots that still have stock, since sold-out
                // lots already show their own label.
                if (!afford && entry.left() > 0)
                    tip.add(tr("store.too_poor_tc").m_6881_().m_130940_(ChatFormatting.RED));
                // The tooltip passes the item stack as well, so it shows alongside the item.
                screen.tooltip(stack, tip);
            }
        }
        // Ends the clipping begun before the loop. The scrollbar is drawn after it, so it is not
        // clipped.
        g.m_280618_();
        lotScroll.render(g, mx, my);
    }

    /** Number of shelf slots in the player's stores that stock this lot's item. */
    private static int shelvesFor(Ventures.WholesaleLot entry) {
        // Counts slots, not stores, so a store with the item in two slots adds 2. Items are
        // matched by identity against each slot's product.
        int count = 0;
        for (Store store : ClientState.stores)
            for (int i = 0; i < store.slotCount; i++) {
                if (store.slots[i].product == entry.item) count++;
            }
        return count;
    }

    private boolean wholesaleClicked(double mx, double my) {
        int x = cx();
        int y = cy() + PAGE_Y;
        // Same rectangle as the destination toggle drawn in renderWholesale.
        if (UI.inside(mx, my, x + W - 110, y, 110, 11)) {
            toShelves = !toShelves;
            UI.click();
            return true;
        }
        // The scrollbar gets the click before the rows, so a press on the bar does not also hit a
        // price button under it.
        if (lotScroll.mouseClicked(mx, my)) return true;

        int ly = cy() + LIST_Y;
        // Clicks outside the list's visible band are ignored, so buttons scrolled under the panel
        // edge cannot be pressed.
        if (my < ly + 2 || my >= ly + LIST_H - 2) return false;
        int rightEdge = x + W - 12;
            List<Ventures.WholesaleLot> lots = book().wholesale;
            for (int i = 0; i < lots.size(); i++) {
                int ry = ly + 3 + i * LOT_ROW - lotScroll.offset();
                // Only the price button area of a row reacts. The rest of the row does nothing
                // when clicked.
                if (!UI.inside(mx, my, rightEdge - 74, ry + 3, 74, 14)) continue;

                Ventures.WholesaleLot entry = lots.get(i);
                // Repeats the render-time afford test. A disabled button still takes the click
                // (returns true) but sends nothing.
                if (entry.left() > 0 && ClientState.tc >= entry.total()) {
                    // Sends the row index together with the item's numeric id and the unit price
                    // shown, plus 1 or 0 for the shelves or stock destination.
                    send(DealService.WHOLESALE_BUY, i, Item.m_41393_(entry.item), entry.unitPrice, toShelves ? 1 : 0);
                    UI.click();
                }
                return true;
            }
        return false;
    }

    // ---- Contracts

    private void renderContracts(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy() + PAGE_Y;

        Ventures.Book book = book();
        // The reputation bonus picks the colour: positive is green, negative red, zero muted.
        int bonus = Business.reputationBonus(book.reputation);
        String rep = str("trade.contracts.reputation", book.reputation, UI.percent(bonus));
        UI.text(g, font, rep, x, y + 2,
            bonus > 0 ? UI.GREEN : bonus < 0 ? UI.RED : UI.MUTED);
        if (UI.inside(mx, my, x, y, font.m_92895_(rep), 11)) {
            screen.tooltip(List.of(
                tr("trade.contracts.reputation.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.contracts.reputation.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
        // The done and failed counts are drawn right-aligned against the panel edge at x + W.
        UI.textRight(g, font, str("trade.contracts.record",
            book.contractsDone, book.contractsFailed), x + W, y + 2, UI.DIM);

        // One list fans out into two panes.
        List<Ventures.Contract> offers = new ArrayList<>();
        List<Ventures.Contract> running = new ArrayList<>();
        // Splits contracts by accepted state, keeping book order within each list.
        // contractsClicked does the same split, so row indices match between drawing and clicking.
        for (Ventures.Contract c : book.contracts) (c.accepted ? running : offers).add(c);

        int ly = cy() + LIST_Y;
        // Licences set how many contracts may run at once. The running header shows the count used
        // against this cap.
        int slots = Business.maxContracts(book.licenses);
        UI.text(g, font, str("trade.contracts.offers"), x, ly - 1, UI.MUTED);
        UI.textRight(g, font, str("trade.contracts.running", running.size(), slots),
            x + W, ly - 1, UI.MUTED);
        // The two panes start 10 below the headers and run to the list bottom, so each is 151
        // pixels tall.
        int py = ly + 10;
        int ph = LIST_H - 10;

        // Offers.
        if (offers.isEmpty()) {
            UI.panel(g, x, py, COLUMN_W, ph, UI.CARD_DONE, UI.BORDER);
            wrapped(g, tr("trade.contracts.no_offers"), x + 10, py + ph / 2 - 10,
                COLUMN_W - 20, 3, UI.DIM, true);
        }
        // Shows at most four offers, unscrolled. Four cards take 3 * 38 + 36 = 150 pixels, which
        // fits the 151 pixel pane.
        for (int i = 0; i < Math.min(4, offers.size()); i++) {
            // Accept is enabled only while fewer contracts are running than the licence cap.
            renderOffer(g, mx, my, offers.get(i), x, py + i * (CONTRACT_H + 2), running.size() < slots);
        }

        // In-progress contracts.
        int px = x + COLUMN_W + 4;
        if (running.isEmpty()) {
            UI.panel(g, px, py, COLUMN_W, ph, UI.CARD_DONE, UI.BORDER);
            wrapped(g, tr("trade.contracts.none_running"), px + 10, py + ph / 2 - 10,
                COLUMN_W - 20, 3, UI.DIM, true);
            return;
        }
        // The running list scrolls with 38 pixels per card. Its bar sits just inside the pane's
        // right edge.
        contractScroll.layout(px + COLUMN_W - 4, py, ph, running.size() * (CONTRACT_H + 2), ph);
        // Running cards are clipped to their pane, so a card scrolled partly out of view is cut at
        // the pane border.
        g.m_280588_(px, py, px + COLUMN_W, py + ph);
        for (int i = 0; i < running.size(); i++) {
            int ry = py + i * (CONTRACT_H + 2) - contractScroll.offset();
            if (ry + CONTRACT_H < py || ry > py + ph) continue;
            // The last argument tells the card whether the mouse is inside the pane vertically.
            // Cards clipped away then show no hover or tooltip.
            renderRunning(g, mx, my, running.get(i), px, ry, my >= py && my < py + ph);
        }
        g.m_280618_();
        // The scrollbar is drawn only when the content is taller than the pane.
        if (contractScroll.max() > 0) contractScroll.render(g, mx, my);
    }

    /** Both card kinds open with the same demand line, used for offers and deliveries alike. */
    private void contractHead(GuiGraphics g, Ventures.Contract c, int x, int y) {
        ItemStack stack = new ItemStack(c.item);
        g.m_280480_(stack, x + 5, y + 3);
        // The demand line is the amount and item name, for example "12x Bread", with the firm name
        // on the line below.
        UI.fitted(g, font, c.amount + "x " + stack.m_41786_().getString(),
            x + 25, y + 3, 154, UI.TEXT);
        UI.fitted(g, font, c.firm, x + 25, y + 12, 154, UI.DIM);
    }

    private void renderOffer(GuiGraphics g, int mx, int my, Ventures.Contract c, int x, int y, boolean roomy) {
        boolean over = UI.inside(mx, my, x, y, COLUMN_W, CONTRACT_H);
        UI.panel(g, x, y, COLUMN_W, CONTRACT_H, over ? UI.CARD_HOVER : UI.CARD, UI.BORDER);
        contractHead(g, c, x, y);

        // The reward is drawn first; the days text gets the width it leaves.
        int pay = UI.tcRight(g, font, x + COLUMN_W - 68, y + 24, "+" + UI.tcAmount(c.reward), UI.TC);
        UI.fitted(g, font, str("trade.contracts.days", c.days), x + 6, y + 24, 112 - pay - 6, UI.MUTED);

        // The button's hover result is reused to show the full offer tooltip. It shows even when
        // the button is disabled, so the "full" line can explain why.
        boolean accept = UI.button(g, font, x + COLUMN_W - 62, y + 21, 56, 12,
            tr("trade.contracts.accept"), mx, my, roomy, true);
        if (over || accept) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_(c.firm).m_130940_(ChatFormatting.GOLD));
            tip.add(tr("trade.contracts.tip.want", c.amount,
                new ItemStack(c.item).m_41786_(), c.days).m_6881_().m_130940_(ChatFormatting.GRAY));
            tip.add(tr("trade.contracts.tip.reward", UI.tcAmount(c.reward)).m_6881_().m_130940_(ChatFormatting.AQUA));
            // The bonus line appears only when the contract carries a positive bonus.
            if (c.bonusMc > 0) tip.add(tr("trade.contracts.tip.bonus", UI.number(c.bonusMc))
                .m_6881_().m_130940_(ChatFormatting.GOLD));
            tip.add(tr("trade.contracts.tip.penalty", UI.number(c.penalty)).m_6881_().m_130940_(ChatFormatting.RED));
            if (!roomy) tip.add(tr("trade.contracts.full").m_6881_().m_130940_(ChatFormatting.RED));
            screen.tooltip(tip);
        }
    }

    /** One accepted contract: progress, time left, and the deliver and drop buttons. */
    private void renderRunning(GuiGraphics g, int mx, int my, Ventures.Contract c, int x, int y, boolean inView) {
        long today = MarketUi.today();
        // Days left count down to the deadline day. Zero or below marks the contract overdue.
        long daysLeft = c.deadline - today;
        boolean overdue = daysLeft <= 0;

        // Overdue contracts get a red border.
        boolean over = inView && UI.inside(mx, my, x, y, COLUMN_W, CONTRACT_H);
        UI.panel(g, x, y, COLUMN_W, CONTRACT_H, over ? UI.CARD_HOVER : UI.CARD,
            overdue ? UI.RED : UI.BORDER);
        contractHead(g, c, x, y);

        // The fraction delivered, with the amount raised to at least 1 so a zero amount cannot
        // divide by zero. 3 of 12 fills a quarter of the bar.
        float ratio = (float) c.delivered / Math.max(1, c.amount);
        UI.bar(g, x + 6, y + 21, 106, 2, ratio, UI.GREEN);
        // The label reads "today" for overdue contracts, a singular form for exactly one day, and
        // a count otherwise.
        String left = overdue ? str("trade.contracts.today")
            : daysLeft == 1 ? str("trade.contracts.left_one") : str("trade.contracts.left", daysLeft);
        UI.fitted(g, font, c.delivered + "/" + c.amount + " · " + left,
            x + 6, y + 25, 106, overdue ? UI.RED : UI.MUTED);

        // Deliver hands over goods; dropping the contract needs a confirming second click.
        boolean aim = UI.button(g, font, x + COLUMN_W - 70, y + 21, 46, 12,
            tr("trade.contracts.deliver"), mx, my, true, true);
        // Drop keys are offset by 1000 so they sit in a separate band from the 2000-based
        // black-market buy keys, which share the armed field.
        boolean dropArmed = isArmed(1000 + c.id);
        // While armed, the drop button shows "!" and is highlighted, signalling that the next
        // click within CONFIRM_TIME drops the contract.
        boolean drop = UI.button(g, font, x + COLUMN_W - 22, y + 21, 16, 12,
            Component.m_237113_(dropArmed ? "!" : "x"), mx, my, true, dropArmed);

        // Tooltips only while the mouse is inside the visible list.
        if (!inView) return;
        // Only one tooltip shows: deliver first, then drop, then the whole card.
        if (aim) {
            screen.tooltip(List.of(
                tr("trade.contracts.deliver").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.contracts.deliver.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        } else if (drop) {
            screen.tooltip(List.of(
                tr("trade.contracts.drop").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.contracts.drop.desc", UI.number(c.penalty)).m_6881_().m_130940_(ChatFormatting.GRAY),
                tr("store.manage.confirm").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
        } else if (over) {
            screen.tooltip(List.of(
                Component.m_237113_(c.firm).m_130940_(ChatFormatting.GOLD),
                tr("trade.contracts.tip.reward", UI.tcAmount(c.reward)).m_6881_().m_130940_(ChatFormatting.AQUA),
                tr("trade.contracts.tip.missing", c.missing()).m_6881_().m_130940_(ChatFormatting.GRAY),
                tr("trade.contracts.tip.deadline", c.deadline + 1L).m_6881_().m_130940_(ChatFormatting.GRAY),
                tr("trade.contracts.tip.penalty", UI.number(c.penalty)).m_6881_().m_130940_(ChatFormatting.RED)));
        }
    }

    private boolean contractsClicked(double mx, double my) {
        // Rebuilds the offer and running split in the same order as renderContracts, so list
        // indices map to the same cards that were drawn.
        Ventures.Book book = book();
        List<Ventures.Contract> offers = new ArrayList<>();
        List<Ventures.Contract> running = new ArrayList<>();
        for (Ventures.Contract c : book.contracts) (c.accepted ? running : offers).add(c);

        int x = cx();
        int py = cy() + LIST_Y + 10;
        int ph = LIST_H - 10;

        // Offers: [Accept]
        for (int i = 0; i < Math.min(4, offers.size()); i++) {
            // Offer cards are not scrolled, so their rows are at fixed steps of 38 from the pane
            // top.
            int ry = py + i * (CONTRACT_H + 2);
            if (!UI.inside(mx, my, x + COLUMN_W - 62, ry + 21, 56, 12)) continue;
            // The running cap is checked again here. A click on a full book takes the click but
            // sends nothing.
            if (running.size() < Business.maxContracts(book.licenses)) {
                send(DealService.CONTRACT_ACCEPT, offers.get(i).id, 0, 0, 0);
                UI.click();
            }
            return true;
        }

        // In-progress: [Deliver], and [x] drops the contract on a confirming second click.
        int px = x + COLUMN_W + 4;
        // The scrollbar takes the click first. After that, clicks outside the pane's height are
        // ignored so buttons on clipped cards cannot fire.
        if (contractScroll.mouseClicked(mx, my)) return true;
        if (my < py || my >= py + ph) return false;
        for (int i = 0; i < running.size(); i++) {
            // Uses the same scroll offset as renderContracts, so each hit rectangle lines up with
            // its drawn button.
            int ry = py + i * (CONTRACT_H + 2) - contractScroll.offset();
            Ventures.Contract c = running.get(i);
            // Deliver sends at once, with no confirmation step.
            if (UI.inside(mx, my, px + COLUMN_W - 70, ry + 21, 46, 12)) {
                send(DealService.CONTRACT_DELIVER, c.id, 0, 0, 0);
                UI.click();
                return true;
            }
            if (UI.inside(mx, my, px + COLUMN_W - 22, ry + 21, 16, 12)) {
                // The first click only arms the 1000 + id key and the button changes to "!". A
                // second click within CONFIRM_TIME sends the drop. Both clicks play the click
                // sound.
                if (confirm(1000 + c.id)) send(DealService.CONTRACT_DROP, c.id, 0, 0, 0);
                UI.click();
                return true;
            }
        }
        return false;
    }

    // ---- Research

    private void renderResearch(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy() + PAGE_Y;

        // The studies across the top, at today's research rate.
        double rate = book().researchRate;
        // One card per study, laid out left to right across the top of the page.
        for (Business.Study s : Business.Study.VALUES) {
            // Cards step by one column plus the gap, 190 pixels, like the contract panes.
            int sx = x + s.ordinal() * (COLUMN_W + 4);
            // Study prices scale with today's research rate from the book. researchClicked works
            // out the price the same way before sending.
            int price = s.price(rate);
            boolean over = UI.inside(mx, my, sx, y, COLUMN_W, 32);
            UI.panel(g, sx, y, COLUMN_W, 32, over ? UI.CARD_HOVER : UI.CARD, UI.BORDER);

            // The brief study gets one icon and every other study gets another.
            g.m_280480_(new ItemStack(s == Business.Study.BRIEF ? Items.f_42516_ : Items.f_42614_), sx + 5, y + 8);
            // Details go to the tooltip.
            UI.fitted(g, font, str("trade.research." + s.key()), sx + 25, y + 5, 86, UI.TEXT);
            UI.fitted(g, font, str("trade.research.line", s.days, s.accuracy() + "%"),
                sx + 25, y + 17, 86, UI.DIM);
            // The TC balance decides the price button state. researchClicked repeats this test
            // before sending.
            boolean affordable = ClientState.tc >= price;
            boolean buy = MarketUi.priceButton(g, font, sx + COLUMN_W - 70, y + 9, 64, 14,
                UI.tcCompact(price), true, mx, my, affordable);

            // The tooltip lists the study's name and description, the rate as a signed percent,
            // and a too-poor line when the price is out of reach.
            if (over || buy) {
                List<Component> tip = new ArrayList<>();
                tip.add(tr("trade.research." + s.key()).m_6881_().m_130940_(ChatFormatting.GOLD));
                tip.add(tr("trade.research." + s.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                tip.add(tr("trade.research.rate", UI.percent((int) Math.round((rate - 1.0) * 100.0)))
                    .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                if (!affordable) tip.add(tr("store.too_poor_tc").m_6881_().m_130940_(ChatFormatting.RED));
                screen.tooltip(tip);
            }
        }

        // Report header line and the forecast table below it.
        List<Ventures.Report> reports = book().reports;
        // The report title line sits 37 below the page top, with the table panel 12 lower.
        int ry = y + 37;
        int ty = ry + 12;
        // The table panel is 190 - 15 - 49 = 126 tall, so it ends at the bottom of the page area.
        int th = H - PAGE_Y - 49;
        UI.panel(g, x, ty, W, th, UI.CARD, UI.BORDER);

        // With no reports the header stays and a message fills the table panel.
        if (reports.isEmpty()) {
            UI.text(g, font, str("trade.research.reports"), x, ry, UI.MUTED);
            wrapped(g, tr("trade.research.none"), x + 40, ty + 50,
                W - 80, 4, UI.DIM, true);
            return;
        }

        // Goes back to the first report if the list shrank below the saved index, so the get below
        // stays in range.
        if (report >= reports.size()) report = 0;
        Ventures.Report r = reports.get(report);

        // Arrows page through the reports.
        boolean prev = report > 0;
        boolean next = report < reports.size() - 1;
        UI.button(g, font, x, ry - 2, 12, 11, Component.m_237113_("<"), mx, my, prev, false);
        UI.button(g, font, x + 14, ry - 2, 12, 11, Component.m_237113_(">"), mx, my, next, false);

        // Analyst reports use their own title key, and others use one per study. The report day is
        // shown one higher, and a "2/3" counter is added only when there is more than one report.
        String title = str(r.analyst ? "trade.research.title.analyst" : "trade.research.title." + r.study.key(), r.day + 1L)
            + (reports.size() > 1 ? "  " + (report + 1) + "/" + reports.size() : "");
        // The title is capped at 200 pixels, and that width decides how much room is left for the
        // rumour.
        int titleW = Math.min(200, font.m_92895_(title));
        UI.fitted(g, font, title, x + 30, ry, titleW, UI.TEXT);

        // The report's rumor, right-aligned in the room the title leaves.
        Component hint = rumor(r);
        if (hint != null) {
            String text = hint.getString();
            // The rumour gets what is left of W after the 30 pixel arrow area, the title and a 10
            // pixel gap, and is fitted into that room.
            int room = W - 30 - titleW - 10;
            UI.textRight(g, font, UI.fit(font, text, room), x + W, ry,
                r.rumorCategory >= 0 ? UI.GOLD : UI.DIM);
            if (UI.inside(mx, my, x + W - room, ry - 1, room, 10)) {
                screen.tooltip(List.of(
                    tr("trade.research.rumor.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    hint.m_6881_().m_130940_(ChatFormatting.WHITE),
                    tr("trade.research.rumor.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        }
        renderTable(g, mx, my, r, x, ty);
    }

    /**
     * A report with a rumour category gives an up or down message naming the category and the day
     * shown one higher.
     */
    private Component rumor(Ventures.Report r) {
        if (r.rumorCategory >= 0) {
            Category cat = Category.VALUES[r.rumorCategory];
            return tr(r.rumorUp ? "trade.research.rumor.up" : "trade.research.rumor.down",
                cat.displayName(), r.rumorDay + 1L);
        }
        // Studies that can carry rumours, when this is not an analyst report, say plainly that
        // none was found. Any other report gets null and shows no rumour text.
        if (r.study.rumors && !r.analyst) return tr("trade.research.rumor.none");
        return null;
    }

    /**
     * Forecast table: categories down, the next six days across. The first column checks the
     * forecast against today's actual demand; the rest show the predictions.
     */
    private void renderTable(GuiGraphics g, int mx, int my, Ventures.Report r, int x, int ty) {
        // The columns always start at today, whatever day the report was made.
        long today = MarketUi.today();
        int dw = 46;
        int cy = ty + 4;

        // The first header says "today", and later ones give the day number shown one higher.
        for (int d = 0; d < DAY_COLUMNS; d++) {
            long day = today + d;
            String head = d == 0 ? str("trade.research.today") : str("trade.research.day", day + 1);
            UI.textCentered(g, font, UI.fit(font, head, dw - 2),
                x + NAME_COL + d * dw + dw / 2, cy, d == 0 ? UI.TEXT : UI.MUTED);
        }
        // A one pixel line under the headers, 4 pixels in from each side of the panel.
        g.m_280509_(x + 4, cy + 10, x + W - 4, cy + 11, UI.BORDER);
        for (Category entry : Category.VALUES) {
            // Category rows step by 10 pixels, placed by the category's ordinal.
            int ry = cy + 13 + entry.ordinal() * 10;
            UI.rect(g, x + 6, ry + 2, 5, 5, entry.color);
            UI.fitted(g, font, entry.displayName().getString(), x + 14, ry, NAME_COL - 18, UI.MUTED);

            for (int d = 0; d < DAY_COLUMNS; d++) {
                long day = today + d;
                // Maps the table day onto the report's forecast index. The forecast starts the day
                // after the report. A report from day 5 read on day 6 puts today at index 0. Read
                // on day 5 itself, the offset is -1 and the column has no prediction.
                int offset = (int) (day - r.day - 1);
                int cellX = x + NAME_COL + d * dw + dw / 2;
                boolean over = UI.inside(mx, my, cellX - dw / 2, ry - 1, dw, 10);

                // Left column scores demand against NOW; the rest are predictions of future days.
                int truth = d == 0 ? ClientState.demand(entry) : -1;
                // Days before the forecast starts or past its length have no prediction.
                if (offset < 0 || offset >= r.days()) {
                    // Nothing was predicted for this day; today still shows the actual demand.
                    if (d == 0) {
                        // Demand is kept in permille and shown divided by 10 as a whole percent,
                        // so 1080 shows as "108%".
                        UI.textCentered(g, font, truth / 10 + "%", cellX, ry, demandColor(truth));
                        if (over) screen.tooltip(List.of(tr("trade.research.actual",
                            entry.displayName(), truth / 10 + "%").m_6881_().m_130940_(ChatFormatting.GRAY)));
                    } else {
                        UI.textCentered(g, font, "-", cellX, ry, UI.DIM);
                    }
                    continue;
                }

                // The forecast array is indexed first by category ordinal, then by day offset.
                int prediction = r.forecast[entry.ordinal()][offset];
                if (d == 0) {
                    // A prediction counts as a hit within 10% of the actual demand.
                    boolean hit = Math.abs(prediction - truth) <= truth * 0.10;
                    UI.textCentered(g, font, prediction / 10 + "% " + (hit ? "✔" : "✘"),
                        cellX, ry, hit ? UI.GREEN : UI.RED);
                    if (over) screen.tooltip(List.of(tr("trade.research.check",
                        prediction / 10 + "%", truth / 10 + "%")
                        .m_6881_().m_130940_(hit ? ChatFormatting.GREEN : ChatFormatting.RED)));
                } else {
                    UI.textCentered(g, font, prediction / 10 + "%", cellX, ry, demandColor(prediction));
                    if (over) screen.tooltip(List.of(tr("trade.research.predicted",
                        entry.displayName(), prediction / 10 + "%", day + 1)
                        .m_6881_().m_130940_(ChatFormatting.GRAY)));
                }
            }
        }
    }

    /** Text color for a demand level in permille. */
    private static int demandColor(int permille) {
        // Bands in permille: 1150 or more is green, 1030 to 1149 the warm colour, 971 to 1029
        // plain text, 851 to 970 the orange colour, and 850 or less red.
        return permille >= 1150 ? UI.GREEN : permille >= 1030 ? -6564774
            : permille <= 850 ? UI.RED : permille <= 970 ? -2061733 : UI.TEXT;
    }

    private boolean researchClicked(double mx, double my) {
        int x = cx();
        int y = cy() + PAGE_Y;
        double rate = book().researchRate;
        for (Business.Study s : Business.Study.VALUES) {
            int sx = x + s.ordinal() * (COLUMN_W + 4);
            // Matches the price button rectangle drawn in renderResearch. The rest of the card
            // takes no clicks.
            if (UI.inside(mx, my, sx + COLUMN_W - 70, y + 9, 64, 14)) {
                int price = s.price(rate);
                // The TC test is repeated here. A click the player cannot afford is taken without
                // sending.
                if (ClientState.tc >= price) {
                    // Sends the study's ordinal along with the price the player saw.
                    send(DealService.RESEARCH, s.ordinal(), price, 0, 0);
                    // Jumps back to the first report after a purchase is sent.
                    report = 0;
                    UI.click();
                }
                return true;
            }
        }

        // Report navigation arrows.
        int ry = y + 37;
        // The arrow rectangles match those drawn above the table. A click on a disabled arrow
        // falls through and returns false.
        if (UI.inside(mx, my, x, ry - 2, 12, 11) && report > 0) { report--; UI.click(); return true; }
        if (UI.inside(mx, my, x + 14, ry - 2, 12, 11)
            && report < book().reports.size() - 1) { report++; UI.click(); return true; }
        return false;
    }

    // ---- Auction

    private Ventures.AuctionLot selectedLot() {
        // Looks the selection up by id. When that gives null and lots exist, the first lot is
        // selected and its id stored. With no lots the result is null.
        List<Ventures.AuctionLot> lots = book().auctions;
        Ventures.AuctionLot entry = book().lot(lot);
        if (entry == null && !lots.isEmpty()) {
            entry = lots.get(0);
            lot = entry.id;
        }
        return entry;
    }

    private void renderAuction(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy() + PAGE_Y;
        // Auction times come from a separate auction clock, not from the level's day time.
        long now = ClientState.auctionClock();
        List<Ventures.AuctionLot> lots = book().auctions;

        // == Master pane: the lot list.
        UI.panel(g, x, y, AUCTION_LIST_W, PAGE_H, UI.CARD, UI.BORDER);
        // Marks where the lot rows end, so the results block can start just below them.
        int listEnd = y + 3 + lots.size() * AUCTION_ROW;
        if (lots.isEmpty()) {
            // With no lots, the wait until the next lot is shown, clamped so it never goes below
            // zero.
            long left = Math.max(0L, book().nextLotAt - now);
            UI.textCentered(g, font, UI.fit(font, str("trade.auction.hall"), AUCTION_LIST_W - 16),
                x + AUCTION_LIST_W / 2, y + 22, UI.MUTED);
            wrapped(g, tr("trade.auction.empty", UI.time(left)),
                x + 8, y + 36, AUCTION_LIST_W - 16, 3, UI.DIM, true);
            // Moves the results below the heading and up to three wrapped message lines: 22 + 11 +
            // 33, so 66 below the page top.
            listEnd = y + 22 + 11 + 3 * 11;
        }
        for (int i = 0; i < lots.size(); i++)
            renderLotRow(g, mx, my, lots.get(i), x, y + 3 + i * AUCTION_ROW, now);

        // Recent results stay reachable under the live list.
        renderResults(g, mx, my, x, listEnd + 2, y + PAGE_H - 3);

        // == Detail pane: the selected lot's desk, bid desk as one unit.
        int bx = x + BID_X;
        UI.panel(g, bx, y, BID_W, PAGE_H, UI.CARD, UI.BORDER);
        // Reading the selection here can also select the first lot when the stored id no longer
        // exists.
        Ventures.AuctionLot entry = selectedLot();

        int px = bx + 8;
        int right = bx + BID_W - 8;
        int innerW = right - px;
        // With nothing to show the bid box is hidden, and the desk shows the hall rules and the
        // fee for the current licences.
        if (entry == null) {
            bidBox.m_94194_(false);
            UI.panel(g, px, y + 8, 24, 24, UI.WELL, UI.BORDER);
            UI.sprite(g, UI.Sprite.CLOCK, px + 8, y + 16, UI.DIM);
            UI.fitted(g, font, str("trade.auction.hall"), px + 30, y + 10, innerW - 30, UI.TEXT);
            UI.fitted(g, font, str("trade.auction.fee",
                Business.auctionFee(book().licenses) + "%"), px + 30, y + 21, innerW - 30, UI.DIM);
            wrapped(g, tr("trade.auction.rules", UI.time(400L)),
                px, y + 44, innerW, 6, UI.MUTED, false);
            return;
        }

        // Icon square, name, and a rarity-tinted border.
        int tint = entry.mystery ? MYSTERY : rarityColor(entry.shown);
        UI.panel(g, px, y + 6, 24, 24, UI.WELL, entry.mystery ? MYSTERY : UI.withAlpha(tint, 0.55F));
        UI.item(g, font, entry.shown, px + 4, y + 10, true);
        // Hovering the icon shows the item's own tooltip with no extra lines.
        if (UI.inside(mx, my, px, y + 6, 24, 24)) screen.tooltip(entry.shown, List.of());

        UI.fitted(g, font, entry.shown.m_41786_().getString(), px + 30, y + 8, innerW - 30, tint);
        UI.fitted(g, font, str(entry.mystery ? "trade.auction.estimate.mystery" : "trade.auction.estimate",
            UI.number(entry.estimate)),
            px + 30, y + 19, innerW - 30, entry.mystery ? MYSTERY : UI.MUTED);
        if (entry.mystery && UI.inside(mx, my, px + 30, y + 17, innerW - 30, 10)) {
            screen.tooltip(List.of(
                Component.m_237115_("item.progressing.sealed_crate").m_130940_(ChatFormatting.LIGHT_PURPLE),
                tr("trade.auction.mystery.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Lot state: leading, outbid, closing, open or no bids yet.
        long left = Math.max(0L, entry.end - now);
        boolean closing = left < 400L;
        // Leading takes priority over outbid, outbid over closing, and closing over plain open,
        // for both the state colour and its label.
        int state = entry.playerLeads ? UI.GREEN : entry.joined ? UI.RED : closing ? UI.GOLD : UI.MUTED;
        String stateText = str(entry.playerLeads ? "trade.auction.state.lead"
            : entry.joined ? "trade.auction.state.outbid"
            : closing ? "trade.auction.state.closing"
            : entry.anyBid ? "trade.auction.state.open" : "trade.auction.state.none");
        int stateY = y + 34;
        UI.panel(g, px, stateY, innerW, 12, UI.withAlpha(state, 0.16F), UI.withAlpha(state, 0.55F));
        String bidders = str("trade.auction.bids.short", entry.bids, entry.bidders);
        // The bid count text is capped at half the desk width, and the state label gets the rest
        // less 12 pixels of padding.
        int bidW = Math.min(font.m_92895_(bidders), innerW / 2);
        UI.fitted(g, font, stateText, px + 4, stateY + 2, innerW - bidW - 12, state);
        UI.textRight(g, font, UI.fit(font, bidders, bidW), right - 4, stateY + 2, UI.DIM);
        if (UI.inside(mx, my, px, stateY, innerW, 12)) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr(entry.playerLeads ? "trade.auction.leading"
                : entry.joined ? "trade.auction.outbid" : "trade.auction.open")
                .m_6881_().m_130940_(entry.playerLeads ? ChatFormatting.GREEN
                    : entry.joined ? ChatFormatting.RED : ChatFormatting.GOLD));
            if (entry.playerLeads) tip.add(tr("trade.auction.held", UI.number(entry.playerBid))
                .m_6881_().m_130940_(ChatFormatting.GRAY));
            tip.add(tr("trade.auction.rules", UI.time(400L))
                .m_6881_().m_130940_(ChatFormatting.GRAY));
            screen.tooltip(tip);
        }

        // Current bid + value-ratio bar. The ratio colour names the value with red / gold / green.
        int shown = entry.anyBid ? entry.bid : entry.start;
        int py = y + 50;
        UI.text(g, font, str(entry.anyBid ? "trade.auction.current" : "trade.auction.start"), px, py, UI.MUTED);
        UI.coinsRight(g, font, right, py, UI.number(shown),
            entry.playerLeads ? UI.GREEN : UI.GOLD);

        // The bar spans 0-200% of the estimate, with a mark at 100%.
        double ratio = shown / (double) Math.max(1, entry.estimate);

        int rc = ratioColor(ratio);
        int ratioY = py + 11;
        // The bar covers 0 to 200% of the estimate, so the ratio is halved. 1.5 fills three
        // quarters, and values above 2 are passed above 1.
        UI.bar(g, px, ratioY, innerW, 4, (float) (ratio / 2.0), rc);
        // A one pixel tick at half width marks a price equal to the estimate.
        g.m_280509_(px + innerW / 2, ratioY - 1, px + innerW / 2 + 1, ratioY + 5, UI.TEXT);
        int labelY = ratioY + 7;
        String ratioText = str("trade.auction.ratio", Math.round(ratio * 100.0) + " %");
        // The ratio label takes at most two thirds of the desk, and the leader name is fitted into
        // what remains.
        int ratioW = Math.min(font.m_92895_(ratioText), innerW * 2 / 3);
        UI.fitted(g, font, ratioText, px, labelY, ratioW, rc);

        // The leader shares the ratio row, fitted into the room the ratio label leaves.
        String leader = entry.anyBid ? (entry.playerLeads ? str("trade.auction.you") : entry.leader) : "-";
        UI.textRight(g, font, UI.fit(font, leader, innerW - ratioW - 8), right, labelY,
            entry.playerLeads ? UI.GREEN : UI.TEXT);
        // The hover area is measured on the full leader string, not on the fitted version drawn.
        if (UI.inside(mx, my, right - font.m_92895_(leader), labelY - 1, font.m_92895_(leader), 10)) {
            screen.tooltip(List.of(Component.m_237113_(str("trade.auction.leader", leader))));
        }

        // The ratio tooltip covers both the bar and its label.
        if (UI.inside(mx, my, px, ratioY - 1, innerW, 7) || UI.inside(mx, my, px, labelY - 1, ratioW, 10)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_(ratioText).m_130940_(ratio > 1.10 ? ChatFormatting.RED
                : ratio > 0.80 ? ChatFormatting.GOLD : ChatFormatting.GREEN));
            tip.add(tr("trade.auction.ratio.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            if (entry.mystery) tip.add(tr("trade.auction.ratio.mystery")
                .m_6881_().m_130940_(ChatFormatting.LIGHT_PURPLE));
            screen.tooltip(tip);
        }

        // Remaining time + fill bar.
        int ty = labelY + 12;
        // Time colours: red under 400, gold under 1200, plain otherwise. The fill bar uses the
        // same bands.
        int timeColor = closing ? UI.RED : left < 1200L ? UI.GOLD : UI.TEXT;
        UI.text(g, font, str("trade.auction.ends"), px, ty, UI.MUTED);
        UI.textRight(g, font, UI.time(left), right, ty, timeColor);
        // The full auction window is at least 1, so the remaining fraction cannot divide by zero.
        long window = Math.max(1L, entry.end - entry.begin);
        UI.bar(g, px, ty + 10, innerW, 2, (float) left / window,
            closing ? UI.RED : left < 1200L ? UI.GOLD : UI.TC);
        if (closing && UI.inside(mx, my, px, ty - 1, innerW, 13)) {
            screen.tooltip(List.of(tr("trade.auction.state.closing").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.auction.closing", UI.time(400L))
                    .m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Bid history: up to three lines, each with bidder and amount.
        int hy = ty + 16;
        if (entry.history.isEmpty())
            UI.fitted(g, font, str("trade.auction.history.none"), px, hy + 9, innerW, UI.DIM);
        // At most three history lines are shown. The first is highlighted with the state colour
        // and the rest are dimmed unless they are the player's own bids.
        for (int i = 0; i < Math.min(3, entry.history.size()); i++) {
            Ventures.AuctionLot.Bid b = entry.history.get(i);
            int by = hy + i * 9;
            int c = b.player() ? UI.GREEN : i == 0 ? UI.TEXT : UI.DIM;
            String amount = UI.number(b.amount());
            int amountW = UI.coinsWidth(font, amount);
            g.m_280509_(px, by + 3, px + 2, by + 5, i == 0 ? state : UI.BORDER_LIGHT);
            UI.fitted(g, font, b.player() ? str("trade.auction.you") : b.name(),
                px + 6, by, innerW - amountW - 10, c);
            UI.coinsRight(g, font, right, by, amount,
                i == 0 ? (b.player() ? UI.GREEN : UI.GOLD) : UI.DIM);
        }

        // Minimum bid; a leading player has to go above their own bid.
        int floor = entry.playerLeads ? entry.bid + 1 : entry.minBid();
        // The draft resets to the floor when the lot changes or when it has fallen below the floor
        // while the box is not focused. Text being typed is not overwritten.
        if (bidFor != entry.id || (!bidBox.m_93696_() && bidDraft < floor)) {
            bidFor = entry.id;
            bidDraft = floor;
            bidBox.m_94144_(String.valueOf(floor));
        }
        // The input row sits at BID_INPUT_Y. The box is moved and made visible each frame so it
        // follows the desk, and auctionClicked uses the same row.
        int inputY = y + BID_INPUT_Y;
        g.m_280509_(px, inputY - 4, right, inputY - 3, UI.BORDER);
        bidBox.m_252865_(px + 30);
        bidBox.m_253211_(inputY + 3);
        bidBox.m_94194_(true);
        // The minus button is enabled only while the draft is above the floor.
        UI.button(g, font, px, inputY, 14, 14, Component.m_237113_("-"), mx, my, bidDraft > floor, false);
        UI.panel(g, px + 16, inputY, innerW - 32, 14, UI.WELL, bidBox.m_93696_() ? UI.GOLD_DARK : UI.BORDER);
        UI.sprite(g, UI.Sprite.COIN, px + 18, inputY + 2);
        UI.button(g, font, right - 14, inputY, 14, 14, Component.m_237113_("+"), mx, my, true, false);
        if (UI.inside(mx, my, px, inputY, innerW, 14) && !bidBox.m_93696_()) {
            screen.tooltip(List.of(tr("trade.auction.input").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Quick-bid chips: minimum, +10% and +25% over the current price.
        int quickY = y + BID_QUICK_Y;
        // Three chips share the width less two 3 pixel gaps. auctionClicked works out the same
        // quickW.
        int quickW = (innerW - 6) / 3;
        String[] quickKeys = {"trade.auction.quick.min", "trade.auction.quick.10", "trade.auction.quick.25"};
        for (int i = 0; i < 3; i++) {
            UI.button(g, font, px + i * (quickW + 3), quickY, quickW, 11,
                tr(quickKeys[i]), mx, my, true, false);
        }

        // A leader pays only the increase over their existing bid. At playerBid 800 and a draft of
        // 900, 100 coins are due. A new bidder pays the full draft.
        int extra = entry.playerLeads ? bidDraft - entry.playerBid : bidDraft;
        // The bid button is enabled only when the draft reaches the floor, adds a positive amount,
        // and the coin balance covers that amount. auctionClicked checks the same three things.
        boolean affordable = bidDraft >= floor && extra > 0 && ClientState.coins >= extra;
        int cy = y + BID_BUTTON_Y;
        Component label = tr(entry.playerLeads ? "trade.auction.raise" : "trade.auction.bid",
            UI.number(bidDraft));
        boolean hot = UI.button(g, font, px, cy, innerW, 14, label, mx, my, affordable, true);

        if (hot) {
            // Licences set the fee percent.
            int rate = Business.auctionFee(book().licenses);
            // The fee is the rounded percent of the draft. At 1000 and 5% it is 50, shown as a
            // total of 1050. Negative drafts count as 0.
            int fee = (int) Math.round(Math.max(0, bidDraft) * rate / 100.0);
            List<Component> tip = new ArrayList<>();
            tip.add(tr("trade.auction.total", UI.number(bidDraft), UI.number(fee),
                UI.number(bidDraft + fee)).m_6881_().m_130940_(ChatFormatting.GOLD));
            if (extra > 0) tip.add(tr("trade.auction.due", UI.number(extra)).m_6881_().m_130940_(ChatFormatting.GRAY));
            tip.add(tr("trade.auction.bid.desc", rate + "%").m_6881_().m_130940_(ChatFormatting.GRAY));
            // Only the first problem is listed, with a draft below the floor taking priority over
            // not enough coins.
            if (bidDraft < floor) tip.add(tr("trade.auction.too_low", UI.number(floor))
                .m_6881_().m_130940_(ChatFormatting.RED));
            else if (ClientState.coins < extra) tip.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
            screen.tooltip(tip);
        }
    }

    private void renderLotRow(GuiGraphics g, int mx, int my, Ventures.AuctionLot entry, int x, int y, long now) {
        // Rows compare by lot id, matching how the selection is stored.
        boolean selected = entry.id == lot;
        // The row's hover rectangle is the same one auctionClicked tests to select a lot.
        boolean over = UI.inside(mx, my, x + 3, y, AUCTION_LIST_W - 6, AUCTION_ROW - 1);
        if (selected || over)
            UI.panel(g, x + 3, y, AUCTION_LIST_W - 6, AUCTION_ROW - 1,
                selected ? UI.CARD_HOVER : UI.withAlpha(UI.CARD_HOVER, 0.6F),
                selected ? UI.TC_DARK : UI.BORDER);

        // A left bar marks lots the player leads (green) or was outbid on (red).
        if (entry.playerLeads)
            g.m_280509_(x + 4, y + 2, x + 5, y + AUCTION_ROW - 3, UI.GREEN);
        else if (entry.joined)
            g.m_280509_(x + 4, y + 2, x + 5, y + AUCTION_ROW - 3, UI.RED);

        UI.item(g, font, entry.shown, x + 7, y + 2, true);
        int tx = x + 27;
        int edge = x + AUCTION_LIST_W - 7;
        UI.fitted(g, font, entry.shown.m_41786_().getString(), tx, y + 2, edge - tx,
            entry.mystery ? MYSTERY : rarityColor(entry.shown));

        // Row 2 carries the clock. Its colour follows time pressure, not player relation.
        long left = Math.max(0L, entry.end - now);
        String time = UI.time(left);
        // The row clock uses the same 400 and 1200 bands as the desk, and is dim when time is
        // plentiful.
        int tc = left < 400L ? UI.RED : left < 1200L ? UI.GOLD : UI.DIM;
        UI.textRight(g, font, time, edge, y + 11, tc);
        int price = entry.anyBid ? entry.bid : entry.start;
        // The price is drawn first and returns its width, so the ratio percent can be placed right
        // after it.
        int used = UI.coins(g, font, tx, y + 11, UI.compact(price),
            entry.playerLeads ? UI.GREEN : entry.joined ? UI.RED : UI.GOLD);
        double ratio = price / (double) Math.max(1, entry.estimate);
        String pct = Math.round(ratio * 100.0) + "%";
        // The percent is drawn only if it fits between the price and the clock text with 4 pixels
        // to spare on each side.
        if (tx + used + 4 + font.m_92895_(pct) < edge - font.m_92895_(time) - 4)
            UI.text(g, font, pct, tx + used + 4, y + 11, UI.withAlpha(ratioColor(ratio), 0.8F));

        long window = Math.max(1L, entry.end - entry.begin);
        // The thin bar shows remaining time. While the clock is dim, the bar uses the TC colour.
        UI.bar(g, tx, y + AUCTION_ROW - 3, edge - tx, 1, (float) left / window,
            UI.withAlpha(tc == UI.DIM ? UI.TC : tc, 0.7F));

        if (over) {
            List<Component> tip = new ArrayList<>();
            // The row tooltip repeats the leading, outbid or open state and the price-to-estimate
            // ratio.
            tip.add(tr(entry.playerLeads ? "trade.auction.leading" : entry.joined ? "trade.auction.outbid" : "trade.auction.open")
                .m_6881_().m_130940_(entry.playerLeads ? ChatFormatting.GREEN : entry.joined ? ChatFormatting.RED : ChatFormatting.GRAY));
            tip.add(tr("trade.auction.ratio", Math.round(ratio * 100.0) + " %").m_6881_().m_130940_(ChatFormatting.GRAY));
            screen.tooltip(entry.shown, tip);
        }
    }

    /** The same three thresholds the desk tooltip uses, for a price/estimate ratio. */
    private static int ratioColor(double ratio) {
        // Above 1.10 is red, above 0.80 up to 1.10 gold, and 0.80 or below green. A ratio of
        // exactly 0.80 is green.
        return ratio > 1.10 ? UI.RED : ratio > 0.80 ? UI.GOLD : UI.GREEN;
    }

    /** Rarity tint for a lot's name; common items use the plain text color. */
    private static int rarityColor(ItemStack stack) {
        // The rarity's formatting colour may be null, which falls back to the text colour, as
        // common items do.
        Integer tint = stack.m_41791_().f_43022_.m_126665_();
        // Sets the top byte to 0xFF so the RGB tint becomes a fully opaque ARGB colour.
        return tint == null || stack.m_41791_() == Rarity.COMMON ? UI.TEXT : 0xFF000000 | tint;
    }

    /** Recent auction results under the lot list. */
    private void renderResults(GuiGraphics g, int mx, int my, int x, int y, int stop) {
        int left = x + 6;
        int edge = x + AUCTION_LIST_W - 7;
        // Results get 10 pixel rows below a 13 pixel header. A 70 pixel space gives (70 - 13) / 10
        // = 5 rows.
        int rows = (stop - y - 13) / 10;
        if (rows < 1) return;

        g.m_280509_(x + 3, y, x + AUCTION_LIST_W - 3, y + 1, UI.BORDER);
        UI.text(g, font, str("trade.auction.results"), left, y + 4, UI.MUTED);
        // Works on a copy of the results list rather than the book's list directly.
        List<Ventures.AuctionResult> results = new ArrayList<>(book().auctionResults);

        int ry = y + 15;
        if (results.isEmpty()) {
            UI.fitted(g, font, str("trade.auction.no_results"), left, ry, edge - left, UI.DIM);
            return;
        }
        for (int i = 0; i < Math.min(rows, results.size()); i++) {
            Ventures.AuctionResult entry = results.get(i);
            int r = ry + i * 10;
            // An empty winner name marks a lot that closed without a sale. It shows a no-bids
            // label instead of a price.
            boolean passed = entry.winner().isEmpty();
            String price = passed ? str("trade.auction.no_bids") : UI.compact(entry.price());
            // Coin prices are measured with the coin icon included, so the item name leaves room
            // for it.
            int priceW = passed ? font.m_92895_(price) : UI.coinsWidth(font, price);
            UI.fitted(g, font, entry.stack().m_41786_().getString(), left, r, edge - left - priceW - 6,
                entry.player() ? UI.GREEN : UI.DIM);
            if (passed) UI.textRight(g, font, price, edge, r, UI.DIM);
            else UI.coinsRight(g, font, edge, r, price,
                entry.player() ? UI.GREEN : UI.MUTED);
            if (UI.inside(mx, my, left, r - 1, edge - left, 10)) {
                // The tooltip names the winner and price, uses a separate text when the player
                // won, and uses the no-bid text when nobody bid.
                String text = passed ? str("trade.auction.result.none", entry.stack().m_41786_().getString())
                    : str(entry.player() ? "trade.auction.result.you" : "trade.auction.result",
                        entry.stack().m_41786_().getString(),
                        entry.player() ? "" : entry.winner(), UI.number(entry.price()));
                screen.tooltip(entry.stack(), List.of(Component.m_237113_(text)
                    .m_130940_(entry.player() ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                    tr("trade.auction.result.day", entry.day() + 1L).m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
            }
        }
    }

    private boolean auctionClicked(double mx, double my) {
        int x = cx();
        int y = cy() + PAGE_Y;

        // The lot list.
        List<Ventures.AuctionLot> lots = book().auctions;
        // Rows are tested at the same 22 pixel steps renderAuction draws them. Lots in the results
        // block below are not clickable.
        for (int i = 0; i < lots.size(); i++) {
            if (UI.inside(mx, my, x + 3, y + 3 + i * AUCTION_ROW, AUCTION_LIST_W - 6, AUCTION_ROW - 1)) {
                lot = lots.get(i).id;
                // Clearing bidFor makes the next frame reset the draft to the new lot's floor.
                // Unfocusing stops the old text from carrying over.
                bidFor = -1;
                screen.unfocus();
                UI.click();
                return true;
            }
        }

        Ventures.AuctionLot entry = selectedLot();
        // With no lots the desk has no buttons, so the click is not taken.
        if (entry == null) return false;

        int px = x + BID_X + 8;
        int right = x + BID_X + BID_W - 8;
        int innerW = right - px;
        int inputY = y + BID_INPUT_Y;
        int floor = entry.playerLeads ? entry.bid + 1 : entry.minBid();
        // The step is 5% of the larger of floor and draft, or 25% with shift held, and at least 1.
        // A draft of 300 steps by 15, or 75 with shift. A draft of 10 steps by 1.
        int nudge = Math.max(1, (int) Math.round(Math.max(floor, bidDraft)
            * (Screen.m_96638_() ? 0.25 : 0.05)));

        if (UI.inside(mx, my, px, inputY, 14, 14)) {
            // Minus never goes below the floor.
            setBid(Math.max(floor, bidDraft - nudge));
            return true;
        }
        // Focusing returns false so the click is not taken here.
        if (UI.inside(mx, my, px + 16, inputY, innerW - 32, 14)) {
            screen.focusBox(bidBox);
            return false;
        }
        if (UI.inside(mx, my, right - 14, inputY, 14, 14)) {
            // Plus starts from at least the floor and is capped at 1073741823 using long maths, so
            // a very large draft cannot wrap to a negative int.
            setBid((int) Math.min(1073741823L, (long) Math.max(floor, bidDraft) + nudge));
            return true;
        }

        // Quick buttons never go below the minimum bid.
        int quickY = y + BID_QUICK_Y;
        int quickW = (innerW - 6) / 3;
        // The first chip ignores its 0.0 factor and sets the floor. The others scale the current
        // price and round up, but never go below the floor. A current bid of 1000 gives 1250 for
        // the 25% chip.
        double[] quickMul = {0.0, 1.10, 1.25};
        int base = entry.anyBid ? entry.bid : entry.start;
        for (int i = 0; i < 3; i++)
            if (UI.inside(mx, my, px + i * (quickW + 3), quickY, quickW, 11)) {
                setBid(i == 0 ? floor : Math.max(floor, (int) Math.ceil(base * quickMul[i])));
                return true;
            }

        if (UI.inside(mx, my, px, y + BID_BUTTON_Y, innerW, 14)) {
            // The same extra and floor rules as the drawn button. A click the player cannot make
            // is taken but sends nothing.
            int extra = entry.playerLeads ? bidDraft - entry.playerBid : bidDraft;
            if (bidDraft < floor || extra <= 0 || ClientState.coins < extra) return true;
            // Sends the lot id and the full drafted amount. For a leader, this is the new total
            // bid, not the increase.
            send(DealService.BID, entry.id, bidDraft, 0, 0);
            screen.unfocus();
            UI.click();
            return true;
        }
        return false;
    }

    private void setBid(int value) {
        // Sets the box text as well, so the shown value and bidDraft stay equal after button
        // changes.
        bidDraft = value;
        bidBox.m_94144_(String.valueOf(value));
        UI.click();
    }

    // ---- Night

    private int nightTop() {
        // Offer panes start 28 below the page top, under the 24 pixel header strip and a 4 pixel
        // gap.
        return cy() + PAGE_Y + 28;
    }

    private int nightHeight() {
        // 124 pixels tall. The panes end at page top + 152, leaving the bottom for the exchange
        // strip.
        return PAGE_H - 51;
    }

    private Ventures.BlackOffer selectedBlack() {
        List<Ventures.BlackOffer> list = book().black;
        // The selection is a list index, checked against the current size. If the list shrinks
        // below it, this gives null instead of a stale offer.
        return blackSel >= 0 && blackSel < list.size() ? list.get(blackSel) : null;
    }

    /** Raid chance in percent for buying the given quantity, after the smuggler perk. */
    private static int blackChance(Ventures.BlackOffer b, int bought) {
        // The total paid is worked out in long and capped before the int cast, then converted to
        // coin worth for the risk step.
        int tc = blackWorth(b, (int) Math.min(1073741823L, (long) b.price * bought));
        // Risk for the offer, quantity and worth is combined with the book's suspicion and the
        // guard points of its staff, then reduced by the smuggler perk value.
        int chance = Business.raidChance(
            Business.blackRisk(b.risk, bought, tc), book().suspicion, Business.guardPoints(book().staff));
        return Business.smuggled(chance, ClientPerks.value(Perks.Line.SMUGGLER));
    }

    /** Coin worth of a payment; TC prices are converted. */
    private static int blackWorth(Ventures.BlackOffer b, int paid) {
        // TC prices go through Stores.exchange before being compared with coin amounts. Coin
        // prices are used as they are.
        return b.tc ? Stores.exchange(paid, 1.1, 0) : paid;
    }

    private static boolean affordable(Ventures.BlackOffer b, int paid) {
        // Checks against the balance in the offer's own currency.
        return b.tc ? ClientState.tc >= paid : ClientState.coins >= paid;
    }

    private static String priceText(Ventures.BlackOffer b, int amount) {
        return b.tc ? UI.tcCompact(amount) : UI.number(amount);
    }

    private static String offerName(Ventures.BlackOffer b) {
        // SP offers show a title key instead of the stack's item name.
        return b.sp ? str("trade.night.sp.title", 8)
            : b.stack.m_41786_().getString();
    }

    /** Top strip stays visible while closed: the heat meter is most interesting when you cannot act. */
    private void renderNight(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy() + PAGE_Y;
        Ventures.Book b = book();
        long time = dayTime();
        // Uses dayTime(), which falls back to 0 without a level, so the page still draws.
        boolean open = Business.night(time);

        // The header strip spans the page width, with the night colour as its border.
        UI.panel(g, x, y, W, 24, -15463396, NIGHT_COLOR);
        g.m_280480_(new ItemStack(Items.f_42545_), x + 5, y + 4);
        UI.text(g, font, str("trade.night.title"), x + 26, y + 4, -2508545);
        // While open, the strip shows time until dawn. While closed, it shows time until night
        // opens.
        String span = open ? str("trade.night.open", UI.time(Business.untilDawn(time)))
            : str("trade.night.closed", UI.time(Business.untilNight(time)));
        UI.fitted(g, font, span, x + 26, y + 14, 170, open ? UI.GREEN : UI.MUTED);

        // Suspicion meter.
        int guards = Business.guardPoints(b.staff);
        int meterX = x + W - 130;
        // Suspicion is read as a percent: red above 50, gold above 20, muted otherwise.
        String sus = str("trade.night.suspicion", Math.round(b.suspicion) + "%");
        UI.text(g, font, sus, meterX, y + 4,
            b.suspicion > 50 ? UI.RED : b.suspicion > 20 ? UI.GOLD : UI.MUTED);
        // The meter fills by suspicion over 100 and turns red above 50.
        UI.bar(g, meterX, y + 15, 122, 3, (float) (b.suspicion / 100.0),
            b.suspicion > 50 ? UI.RED : UI.GOLD);
        if (UI.inside(mx, my, meterX, y, 130, 24)) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr("trade.night.suspicion.title").m_6881_().m_130940_(ChatFormatting.GOLD));
            tip.add(tr("trade.night.suspicion.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            if (guards > 0) tip.add(tr("trade.night.guards", guards).m_6881_().m_130940_(ChatFormatting.GREEN));
            tip.add(tr("trade.night.raids", b.raids).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            screen.tooltip(tip);
        }

        // Offer list on the left, the selected offer's detail on the right.
        List<Ventures.BlackOffer> list = b.black;
        int top = nightTop();
        int height = nightHeight();
        UI.panel(g, x, top, NIGHT_LIST_W, height, -15068638, NIGHT_DARK);
        int view = height - 4;
        // Offers use 22 pixel rows, and the view is the pane less 4 pixels.
        nightScroll.layout(x + NIGHT_LIST_W - 7, top + 3, height - 6, list.size() * NIGHT_ROW, view);

        // An empty list shows a message. The loop below then draws no rows.
        if (list.isEmpty())
            wrapped(g, tr("trade.night.none"), x + 12, top + height / 2 - 10,
                NIGHT_LIST_W - 24, 3, UI.DIM, true);

        // Rows are clipped to the inner band of the list pane, like the wholesale list.
        g.m_280588_(x + 1, top + 2, x + NIGHT_LIST_W - 1, top + 2 + view);
        int edge = x + NIGHT_LIST_W - 11;
        for (int i = 0; i < list.size(); i++) {
            int ry = top + 3 + i * NIGHT_ROW - nightScroll.offset();
            // Rows wholly outside the pane are skipped, and rows partly visible are clipped.
            if (ry + NIGHT_ROW < top || ry > top + height) continue;
            Ventures.BlackOffer offer = list.get(i);

            // Hover also needs the mouse inside the clipped band, so hidden rows show no tooltip.
            boolean over = UI.inside(mx, my, x + 2, ry, NIGHT_LIST_W - 12, NIGHT_ROW - 1)
                && my >= top + 2 && my < top + 2 + view;
            boolean sel = i == blackSel;
            // The row edge shows the kind of offer: SP edge for SP offers, faded gold for rare
            // ones, the plain border otherwise.
            int edgeColor = offer.sp ? UI.SP_DARK : offer.rare ? UI.withAlpha(RARE_COLOR, 0.6F) : UI.BORDER;
            // Selected and hovered rows get a filled panel. Rare and SP rows get a darker one even
            // when idle.
            if (sel || over)
                UI.panel(g, x + 3, ry, NIGHT_LIST_W - 14, NIGHT_ROW - 1,
                    sel ? -14017736 : -14543314, sel ? NIGHT_COLOR : edgeColor);
            else if (offer.rare || offer.sp)
                UI.panel(g, x + 3, ry, NIGHT_LIST_W - 14, NIGHT_ROW - 1, -14871514, edgeColor);

            // A row with no stock left is dimmed throughout.
            boolean gone = offer.left() <= 0;
            UI.item(g, font, offer.stack, x + 6, ry + 2, true);

            int tx = x + 26;
            int nameColor = gone ? UI.DIM
                : offer.sp ? UI.SP : offer.rare ? RARE_COLOR : UI.TEXT;
            // The name gets the width the measured price leaves.
            String price = priceText(offer, offer.price);
            int priceW = offer.tc ? UI.tcWidth(font, price) : UI.coinsWidth(font, price);
            UI.fitted(g, font, offerName(offer), tx, ry + 2, edge - tx - priceW - 6, nameColor);
            if (offer.tc)
                UI.tcRight(g, font, edge, ry + 2, price, gone ? UI.DIM : UI.TC);
            else UI.coinsRight(g, font, edge, ry + 2, price, gone ? UI.DIM : UI.GOLD);

            // The stock line is "gone" when sold out, stock out of total for SP offers, and
            // otherwise stock left with the discount percent.
            String stock = gone ? str("trade.night.gone")
                : offer.sp ? str("trade.night.sp.left", offer.left(), offer.stock)
                : str("trade.night.left", UI.number(offer.left()), UI.percent(discount(offer)));
            UI.fitted(g, font, stock, tx, ry + 11, edge - tx - 14,
                gone ? UI.DIM : offer.rare ? UI.withAlpha(RARE_COLOR, 0.75F) : UI.DIM);
            if (offer.rare && !gone)
                UI.sprite(g, UI.Sprite.STAR, edge - 9, ry + 11, RARE_COLOR);

            if (over) {
                List<Component> tip = new ArrayList<>();
                if (offer.rare) tip.add(tr("trade.night.rare").m_6881_().m_130940_(ChatFormatting.GOLD));
                if (offer.sp) tip.add(tr("trade.night.sp.desc", 8)
                    .m_6881_().m_130940_(ChatFormatting.GREEN));
                tip.add(tr("trade.night.tip.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                if (!open) tip.add(tr("trade.night.tip.closed").m_6881_().m_130940_(ChatFormatting.DARK_PURPLE));
                // SP offers have no item to show in the tooltip, so they get a plain text tooltip.
                if (offer.sp) screen.tooltip(tip);
                else screen.tooltip(offer.stack, tip);
            }
        }
        g.m_280618_();
        nightScroll.render(g, mx, my);

        // The detail pane and the exchange strip are drawn after the list, using the same open
        // flag.
        renderBlackDetail(g, mx, my, open);
        renderSwap(g, mx, my, open);
    }

    /** Offer price relative to its value, in percent. */
    private static int discount(Ventures.BlackOffer b) {
        // TC prices are divided by 100 and multiplied by 1.1 to compare with the coin value. A TC
        // price of 1000 against value 10 gives 11, so +10%. A coin price of 70 against value 100
        // gives -30%.
        double paid = b.tc ? b.price / 100.0 * 1.1 : b.price;
        return (int) Math.round((paid / Math.max(1, b.value) - 1.0) * 100.0);
    }

    /** Detail pane for the selected black-market offer: quantity, total, raid chance and buy button. */
    private void renderBlackDetail(GuiGraphics g, int mx, int my, boolean open) {
        // The detail pane starts just right of the list and takes the rest of W.
        int x = cx() + NIGHT_LIST_W + 4;
        int y = nightTop();
        int w = W - NIGHT_LIST_W - 4;
        int h = nightHeight();
        Ventures.BlackOffer selected = selectedBlack();
        // The pane border turns gold for a selected rare offer.
        UI.panel(g, x, y, w, h, -15068638, selected != null && selected.rare ? UI.withAlpha(RARE_COLOR, 0.7F) : NIGHT_DARK);

        int px = x + 7;
        int right = x + w - 7;
        int innerW = right - px;
        if (selected == null) {
            wrapped(g, tr("trade.night.pick"), px, y + h / 2 - 14, innerW, 4, UI.DIM, true);
            return;
        }

        Ventures.BlackOffer entry = selected;
        int left = entry.left();
        // Clamps the quantity into 1..left, and keeps it at 1 when stock is gone. With 3 left and
        // a quantity of 5, it becomes 3.
        blackQty = Math.max(1, Math.min(blackQty, Math.max(1, left)));

        UI.panel(g, px, y + 5, 22, 22, UI.WELL, entry.sp ? UI.SP_DARK : entry.rare ? RARE_COLOR : UI.BORDER);
        UI.item(g, font, entry.stack, px + 3, y + 8, true);
        // SP offers skip the item tooltip on the icon.
        if (UI.inside(mx, my, px, y + 5, 22, 22) && !entry.sp) screen.tooltip(entry.stack, List.of());

        UI.fitted(g, font, offerName(entry), px + 27, y + 6, innerW - 27,
            entry.sp ? UI.SP : entry.rare ? RARE_COLOR : UI.TEXT);
        String name = entry.sp ? str("trade.night.sp.rate", UI.percent(discount(entry)))
            : str("trade.night.value", UI.compact(entry.value), UI.percent(discount(entry)));
        // Discounts of 30% or more show in green.
        UI.fitted(g, font, name, px + 27, y + 17, innerW - 27, discount(entry) <= -30 ? UI.GREEN : UI.MUTED);

        int qy = y + 32;
        UI.text(g, font, str("trade.night.stock", UI.number(left)), px, qy + 3,
            left > 0 ? UI.MUTED : UI.RED);
        int qx = right - 90;
        // Quantity buttons work only while the market is open and stock remains. nightClicked also
        // refuses these clicks while closed.
        boolean stocked = open && left > 0;
        UI.button(g, font, qx, qy, 14, 13, Component.m_237113_("-"), mx, my, stocked && blackQty > 1, false);
        UI.panel(g, qx + 15, qy, 30, 13, UI.WELL, UI.BORDER);
        // Shows 0 when the offer is sold out, although blackQty itself stays at 1.
        UI.textCentered(g, font, String.valueOf(left > 0 ? blackQty : 0), qx + 30, qy + 3, UI.TEXT);
        UI.button(g, font, qx + 46, qy, 14, 13, Component.m_237113_("+"), mx, my, stocked && blackQty < left, false);
        // MAX is enabled under the same condition as plus, and nightClicked sets the quantity from
        // affordableBlack.
        UI.button(g, font, qx + 61, qy, 29, 13, tr("shop.max"), mx, my, stocked && blackQty < left, false);
        if (UI.inside(mx, my, qx, qy, 90, 13))
            screen.tooltip(List.of(tr("shop.quantity.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // The total is computed in long and capped before the int cast, the same way nightClicked
        // prices the purchase.
        int price = (int) Math.min(1073741823L, (long) entry.price * blackQty);
        int py = qy + 18;
        UI.text(g, font, str("trade.night.total"), px, py, UI.MUTED);
        if (entry.tc) UI.tcRight(g, font, right, py, priceText(entry, price),
            affordable(entry, price) ? UI.TC : UI.RED);
        else UI.coinsRight(g, font, right, py, priceText(entry, price),
            affordable(entry, price) ? UI.GOLD : UI.RED);

        // Raid chance and suspicion gain for the chosen quantity.
        int chance = blackChance(entry, blackQty);
        UI.text(g, font, str("trade.night.raid"), px, py + 11, UI.MUTED);
        UI.textRight(g, font, chance + "%", right, py + 11, chance >= 25 ? UI.RED : chance >= 12 ? UI.GOLD : UI.GREEN);
        // Suspicion gain is based on the coin worth of the total and the quantity, and shows red
        // at 15 or more.
        double heat = Business.blackSuspicion(blackWorth(entry, price), blackQty);
        UI.text(g, font, str("trade.night.heat"), px, py + 22, UI.MUTED);
        UI.textRight(g, font, "+" + Math.round(heat) + "%", right, py + 22, heat >= 15 ? UI.RED : UI.GOLD);
        if (UI.inside(mx, my, px, py + 9, innerW, 22))
            screen.tooltip(List.of(tr("trade.night.raid.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // The buy button sits 19 above the pane bottom. nightClicked tests top + height - 19.
        int buttonY = y + h - 19;
        boolean affordableTotal = affordable(entry, price);
        // The label shows sold out first, then the confirm text while this offer's 2000-based key
        // is armed, then the amount bought: quantity times 8 SP, or quantity times the stack size
        // of the item.
        Component label = left <= 0 ? tr("trade.night.gone")
            : isArmed(2000 + blackSel) ? tr("trade.night.confirm.short")
            : tr("trade.night.buy", entry.sp ? blackQty * 8 + " SP" : String.valueOf(blackQty * entry.stack.m_41613_()));
        // Enabled only when open, in stock and affordable. The tooltip shows the risk even when
        // the button is disabled.
        boolean hot = UI.button(g, font, px, buttonY, innerW, 14, label, mx, my, stocked && affordableTotal, true);
        if (hot) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr("trade.night.tip.risk", chance + "%").m_6881_().m_130940_(ChatFormatting.RED));
            if (!open) tip.add(tr("trade.night.tip.closed").m_6881_().m_130940_(ChatFormatting.DARK_PURPLE));
            else if (!affordableTotal) tip.add(tr(entry.tc ? "store.too_poor_tc" : "shop.too_poor")
                .m_6881_().m_130940_(ChatFormatting.RED));
            screen.tooltip(tip);
        }
        // While closed, the pane is drawn as usual and then shaded over.
        if (!open) UI.shade(g, x + 1, y + 1, w - 2, h - 2, 0x90101319);
    }

    // ---- Night exchange

    private EditBox swapBox;
    /**
     * Starting amount for the exchange, shown in the box by init.
     */
    private int swapDraft = 100;

    /** Exchange room left under the limit. */
    private int swapRoom() {
        // Room left before the 2500 limit, never below 0. With 2400 already exchanged, 100 remain.
        return Math.max(0, 2500 - book().exchanged);
    }

    /** The coin-to-TC exchange strip. Shown all day, usable only while the night market is open. */
    private void renderSwap(GuiGraphics g, int mx, int my, boolean open) {
        int x = cx();
        // The strip sits along the bottom SWAP_H pixels of the tab, below the night panes.
        int y = cy() + H - SWAP_H;

        UI.panel(g, x, y, W, SWAP_H, -15463396, NIGHT_DARK);

        // The exchange rate comes from the book. The click handler sends it back in thousandths.
        double rate = book().blackExchange;
        String cut = str("trade.night.swap", UI.decimal(rate));
        UI.fitted(g, font, cut, x + 6, y + 6, 104, open ? -2508545 : UI.DIM);
        if (UI.inside(mx, my, x, y, 110, SWAP_H)) {
            screen.tooltip(List.of(
                tr("trade.night.swap.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("trade.night.swap.desc", UI.decimal(0.9090909090909091))
                    .m_6881_().m_130940_(ChatFormatting.GRAY),
                tr("trade.night.swap.room", UI.number(swapRoom())).m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
        }

        // The box is moved here each frame, and is visible only while the market is open.
        swapBox.m_252865_(x + 132);
        swapBox.m_253211_(y + 6);
        swapBox.m_94194_(open);
        // Minus is enabled only above 20, the lowest amount the strip accepts.
        UI.button(g, font, x + 112, y + 3, 14, 14, Component.m_237113_("-"), mx, my,
            open && swapDraft > 20, false);
        UI.panel(g, x + 128, y + 3, 54, 14, UI.WELL, swapBox.m_93696_() ? NIGHT_COLOR : UI.BORDER);
        // The edit box is hidden while closed; a dash stands in for it.
        if (!open) UI.textCentered(g, font, "-", x + 155, y + 6, UI.DIM);
        UI.button(g, font, x + 184, y + 3, 14, 14, Component.m_237113_("+"), mx, my, open, false);

        // The TC to be received for the drafted coins at the current rate, shown on the button.
        int cash = Business.blackExchange(swapDraft, rate);
        // The button needs the market open, an amount of at least 20, no more than the room left,
        // and enough coins.
        boolean affordable = open && swapDraft >= 20
            && swapDraft <= swapRoom() && ClientState.coins >= swapDraft;
        boolean hot = UI.button(g, font, x + 202, y + 3, 168, 14,
            tr("trade.night.swap.button", UI.number(swapDraft), UI.tcAmount(cash)),
            mx, my, affordable, false);
        if (hot) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr("trade.night.swap.title").m_6881_().m_130940_(ChatFormatting.GOLD));
            // The tooltip shows only the first problem: closed, then over the room left, then
            // under 20, then too few coins. If there is none, it notes the suspicion cost.
            if (!open) tip.add(tr("trade.night.tip.closed").m_6881_().m_130940_(ChatFormatting.DARK_PURPLE));
            else if (swapDraft > swapRoom())
                tip.add(tr("trade.night.swap.room", UI.number(swapRoom())).m_6881_().m_130940_(ChatFormatting.RED));
            else if (swapDraft < 20)
                tip.add(tr("trade.night.swap.min", 20).m_6881_().m_130940_(ChatFormatting.RED));
            else if (ClientState.coins < swapDraft)
                tip.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
            else tip.add(tr("trade.night.swap.suspicion").m_6881_().m_130940_(ChatFormatting.GRAY));
            screen.tooltip(tip);
        }
    }

    private boolean swapClicked(double mx, double my) {
        int x = cx();
        int y = cy() + H - SWAP_H;
        // Steps by 50, or 500 with shift held.
        int step = Screen.m_96638_() ? 500 : 50;

        if (UI.inside(mx, my, x + 112, y + 3, 14, 14)) {
            // Minus stops at 20.
            setSwap(Math.max(20, swapDraft - step));
            return true;
        }
        // Focusing the box returns false so the click is not taken here.
        if (UI.inside(mx, my, x + 128, y + 3, 54, 14)) {
            screen.focusBox(swapBox);
            return false;
        }
        if (UI.inside(mx, my, x + 184, y + 3, 14, 14)) {
            // Plus is capped at the room left, but never below 20. With 100 room left and a draft
            // of 80, it stops at 100.
            setSwap(Math.min(Math.max(20, swapRoom()), swapDraft + step));
            return true;
        }
        if (UI.inside(mx, my, x + 202, y + 3, 168, 14)) {
            // The same checks as the drawn button. A click that fails them is taken without
            // sending.
            if (swapDraft < 20 || swapDraft > swapRoom() || ClientState.coins < swapDraft)
                return true;
            // The rate shown is sent along in thousandths.
            send(DealService.BLACK_EXCHANGE, swapDraft,
                (int) Math.round(book().blackExchange * 1000.0), 0, 0);
            screen.unfocus();
            UI.click();
            return true;
        }
        return false;
    }

    private void setSwap(int value) {
        swapDraft = value;
        swapBox.m_94144_(String.valueOf(value));
        UI.click();
    }

    /** The quantity the MAX button picks: as many as the player can afford, at least one. */
    private int affordableBlack(Ventures.BlackOffer b) {
        // Uses the balance in the offer's own currency.
        long money = b.tc ? ClientState.tc : ClientState.coins;
        // Free offers fit all remaining stock. Otherwise, whole units are counted: 500 money at
        // price 120 fits 4.
        long fit = b.price <= 0 ? b.left() : money / b.price;
        // Capped by stock and raised to at least 1. With 3 left, 4 becomes 3. With too little
        // money, the fit of 0 still gives 1.
        return (int) Math.max(1, Math.min(b.left(), fit));
    }

    private boolean nightClicked(double mx, double my) {
        int x = cx();
        int top = nightTop();
        int height = nightHeight();

        // The scrollbar takes the click before any row or button.
        if (nightScroll.mouseClicked(mx, my)) return true;
        List<Ventures.BlackOffer> list = book().black;

        // Picking a row selects it, even while the market is closed.
        if (UI.inside(mx, my, x, top + 2, NIGHT_LIST_W - 8, height - 4)) {
            for (int i = 0; i < list.size(); i++) {
                int ry = top + 3 + i * NIGHT_ROW - nightScroll.offset();
                if (!UI.inside(mx, my, x + 2, ry, NIGHT_LIST_W - 12, NIGHT_ROW - 1)) continue;
                // Picking a different offer resets the quantity to 1 and clears any armed buy, so
                // a confirm cannot carry over to another offer.
                if (blackSel != i) {
                    blackSel = i;
                    blackQty = 1;
                    armed = -1;
                }
                UI.click();
                return true;
            }
            return false;
        }

        boolean open = Business.night(dayTime());
        // While closed, every button outside the list, including the exchange strip, ignores
        // clicks.
        if (!open) return false;
        if (swapClicked(mx, my)) return true;
        Ventures.BlackOffer entry = selectedBlack();
        if (entry == null) return false;

        // Same inner left edge as renderBlackDetail: list width, gap and 7 pixels of padding.
        int px = x + NIGHT_LIST_W + 4 + 7;
        // Equals the detail pane's right padding, since that pane ends at x + W.
        int right = x + W - 7;
        int innerW = right - px;
        // The quantity row is 32 below the pane top, as drawn.
        int qy = top + 32;

        // Shift steps the quantity by ten.
        int qx = right - 90;
        int left = entry.left();
        // Shift steps the quantity by 10 instead of 1.
        int step = Screen.m_96638_() ? 10 : 1;
        if (UI.inside(mx, my, qx, qy, 14, 13)) {
            // Minus only acts above 1. Changing the quantity clears any armed buy, so the confirm
            // applies to the amount shown.
            if (blackQty > 1) {
                blackQty = Math.max(1, blackQty - step);
                armed = -1;
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, qx + 46, qy, 14, 13)) {
            // Plus is capped at the stock left.
            if (blackQty < left) {
                blackQty = Math.min(left, blackQty + step);
                armed = -1;
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, qx + 61, qy, 29, 13)) {
            if (blackQty < left) {
                // MAX picks the largest quantity the balance covers, within stock.
                blackQty = affordableBlack(entry);
                armed = -1;
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, px, top + height - 19, innerW, 14)) {
            // Uses the same capped total as the detail pane. A sold-out or unaffordable buy is
            // taken but sends nothing.
            int price = (int) Math.min(1073741823L, (long) entry.price * blackQty);
            if (left <= 0 || !affordable(entry, price)) return true;
            // Buying takes a confirming second click.
            if (confirm(2000 + blackSel))
                send(DealService.BLACK_BUY, blackSel, Item.m_41393_(entry.stack.m_41720_()),
                    entry.price, blackQty);
            else {
                // The first click posts a feedback message asking for confirmation. It is not
                // marked as a success.
                ClientState.feedbackText = tr("trade.night.confirm");
                ClientState.feedbackSuccess = false;
                ClientState.feedbackTime = Util.m_137550_();
            }
            UI.click();
            return true;
        }
        return false;
    }

    // ---- Events

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 is handled. Other buttons fall through to other handlers.
        if (button != 0) return false;

        // The page tabs are checked before the page itself, so they work on every page.
        int segment = MarketUi.pageAt(cx(), cy(), pageLayout, mx, my);
        if (segment >= 0) {
            Page next = Page.values()[segment];
            // Clicking the current tab is taken but changes nothing. Switching pages drops any
            // armed confirm and unfocuses the edit boxes.
            if (next != page) {
                page = next;
                armed = -1;
                screen.unfocus();
                UI.click();
            }
            return true;
        }

        // Each page handler uses the same rectangles as its render method. A false result lets the
        // click reach other handlers.
        return switch (page) {
            case WHOLESALE -> wholesaleClicked(mx, my);
            case CONTRACTS -> contractsClicked(mx, my);
            case RESEARCH -> researchClicked(mx, my);
            case AUCTION -> auctionClicked(mx, my);
            case NIGHT -> nightClicked(mx, my);
        };
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // All three lists can be dragged regardless of which one is being looked at.
        return lotScroll.mouseDragged(my) || contractScroll.mouseDragged(my)
            || nightScroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        // All three scrollers are released, so a drag that ends after a page change does not leave
        // one stuck.
        lotScroll.mouseReleased();
        contractScroll.mouseReleased();
        nightScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double dy) {
        // Only pages with a scroller take the wheel. Auction and research return false.
        int step = switch (page) {
            case WHOLESALE -> {
                // One notch up (dy = 1) scrolls back 22 pixels, one full lot row.
                lotScroll.scrollBy(-dy * LOT_ROW);
                yield 1;
            }
            case AUCTION -> 0;
            case NIGHT -> {
                nightScroll.scrollBy(-dy * NIGHT_ROW);
                yield 1;
            }
            case CONTRACTS -> {
                // Contracts scroll one 38 pixel card per notch. The other lists scroll one row per
                // notch.
                contractScroll.scrollBy(-dy * (CONTRACT_H + 2));
                yield 1;
            }
            case RESEARCH -> 0;
        };
        // A non-zero step means the scroll was handled here.
        return step != 0;
    }
}
