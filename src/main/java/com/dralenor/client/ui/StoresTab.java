/*
 * Draws and handles the store section of the progress screen in four modes: a grid of store cards,
 * a creation form, a per-store detail view with shelf, stats and manage pages, and an item picker
 * that chooses a shelf's product. render and mouseClicked both dispatch on mode and recompute the
 * same pixel geometry from cx(), cy() and the layout constants, so a position moved in a render
 * method must be moved in the matching click handler too. Store data is read from ClientState on
 * every frame, and changes to a store are requested from the server as Packets.StoreAction
 * messages carrying a StoreService action code, so the view only changes once ClientState does.
 * Typed prices stay in a local drafts map until applied, and selling, closing and marking sold out
 * need a second click within CONFIRM_TIME, tracked by armed and armedAt and expired in tick.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientPerks;
import com.dralenor.client.ClientState;
import com.dralenor.data.Store;
import com.dralenor.data.Ventures;
import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.StockGenerator;
import com.dralenor.economy.Stores;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.server.StoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Store cards with a creation form, a store's detail pages (shelf, stats, manage) and a product picker. */
final class StoresTab extends Tab {

    /**
     * Which screen the tab shows; render, mouseClicked, mouseDragged and mouseScrolled all branch
     * on it.
     */
    private enum Mode { OVERVIEW, CREATE, DETAIL, PICKER }

    /**
     * Sub-page of the detail mode, chosen by the three tabs drawn along the top of the right
     * panel; their order sets each tab's x position through ordinal().
     */
    private enum Page { SHELF, STATS, MANAGE }

    /**
     * W is the usable width of the tab's area; the picker right-aligns its fee text to px + W. H
     * is the height, and the create form places its buttons relative to it.
     */
    private static final int W = 376, H = 190;

    /**
     * Overview cards are CARD_W by CARD_H and sit on a two-column grid whose columns are CARD_X
     * apart and whose rows are CARD_Y apart, so cards keep an 8 pixel gap across and a 5 pixel gap
     * down.
     */
    private static final int CARD_W = 184, CARD_H = 60, CARD_X = 192, CARD_Y = 65;
    /**
     * Width of the detail view's left column (name, shelf grid, meters); the contract chip is
     * right-aligned to it.
     */
    private static final int LEFT_W = 162;

    /**
     * Vertical offsets in the create form: store-type rows start at TYPE_Y and step by TYPE_STEP,
     * and the rent/buy buttons sit at CONTRACT_Y.
     */
    private static final int TYPE_Y = 40, TYPE_STEP = 22, CONTRACT_Y = 142;
    private static final int SUMMARY_Y = 110, CANCEL_W = 64;
    /**
     * The shelf grid starts GRID_X, GRID_Y from the tab origin, inside the left panel that starts
     * at SHELF_PANEL_Y; renderShelves and detailClicked both use these values.
     */
    private static final int SHELF_PANEL_Y = 14, GRID_X = 5, GRID_Y = 19;
    /**
     * Geometry of the right-hand detail page and its tab strip; every detail page and click
     * handler offsets from cx() + RIGHT_X and cy() + PAGE_Y.
     */
    private static final int RIGHT_X = 172, RIGHT_WIDTH = 204, PAGE_Y = 15, PAGE_HEIGHT = 175, PAGE_TAB_W = 66;
    private static final int SHELF_BUTTON = 58;
    /**
     * The picker grid shows PICKER_COLUMNS by PICKER_ROWS 18 pixel cells, 20 by 9 = 180 items per
     * screen, and the scroller moves it one row at a time.
     */
    private static final int PICKER_COLUMNS = 20, PICKER_ROWS = 9, PICKER_Y = 18;
    /**
     * Window for the second click of a two-click action, measured with the same Util clock that
     * sets armedAt.
     */
    private static final long CONFIRM_TIME = 3000L;

    /**
     * Starts on the card grid; openCreate, openStore and setMode move it elsewhere, and render
     * falls back to OVERVIEW when the chosen store no longer exists.
     */
    private Mode mode = Mode.OVERVIEW;

    private Page page = Page.SHELF;

    /**
     * Id of the store shown in DETAIL and PICKER, looked up through ClientState.store on each use
     * rather than held as an object, so fresh server data is picked up automatically.
     */
    private int storeId = -1;

    /**
     * Selected shelf index in the detail view; it may point at a locked shelf (at or above
     * store.slotCount), which renderShelf and shelfClicked treat as the buy-a-shelf page.
     */
    private int slot;

    private EditBox nameBox;

    /**
     * Mirror of the name box text, kept in a field so the form survives init rebuilding the boxes;
     * createReady and the OPEN packet read it trimmed.
     */
    private String name = "";

    private Stores.Type createType = Stores.Type.KIOSK;

    /**
     * True when the form is set to buying the store, false for renting; it picks which price, TC
     * cost, upkeep and cut the form shows.
     */
    private boolean createOwned;

    /**
     * Bit set of Category bits chosen in the form; Category.count gives how many are set and
     * category.bit() toggles one.
     */
    private int createTags;

    private EditBox search;

    /**
     * Mirror of the picker search text; each edit also resets the picker scroll and, through
     * rebuildPicker's cache check, forces the item list to be rebuilt.
     */
    private String query = "";

    private final Scroller pickerScroll = new Scroller();

    /**
     * Items the picker currently offers, rebuilt only when the store, ClientState.revision or the
     * query changes.
     */
    private final List<Item> pickerItems = new ArrayList<>();

    /**
     * Cache keys of pickerItems: the query, store id and ClientState revision it was built from.
     * The starting values of -1 and null never match a real build, so the first render always
     * rebuilds.
     */
    private String pickerQuery;

    private int pickerStore = -1;

    private int pickerRevision = -1;

    /**
     * Single price input reused for every shelf; boxKey tells which shelf's draft it is showing.
     */
    private EditBox priceBox;

    /**
     * Unapplied prices by key(storeId, slot), kept for every shelf the user has edited, so leaving
     * a shelf and coming back shows the typed value instead of the live price.
     */
    private final Map<Integer, Integer> drafts = new HashMap<>();

    /**
     * key of the shelf whose draft the price box shows, or -1 while it must be refilled; the box
     * listener ignores edits while it is -1.
     */
    private int boxKey = -1;

    /**
     * Action code waiting for its confirming click, or -1. The codes 8, 9 and 14 are the close,
     * sell and sold-out buttons; armedAt holds the Util clock reading when it was armed.
     */
    private int armed = -1;

    private long armedAt;

    StoresTab(ProgressScreen screen) {
        super(screen);
    }

    /** Counts shelves that hold a product but ran out of stock, not counting ones marked sold out. */
    static int emptyShelves() {
        // Taken once so every shelf is judged against the same day.
        long today = MarketUi.today();
        int empty = 0;
        for (Store store : ClientState.stores)
            for (int slot = 0; slot < store.slotCount; slot++)
            {
                Store.Slot shelf = store.slots[slot];
                // A shelf counts only if it has a product, its stock is zero or less and soldOut
                // reports false for today; empty shelves and sold-out ones are skipped. Example:
                // two stores with shelves at stock 0, 0 (one sold out) and 5 give 1.
                if (shelf.product != null && shelf.stock <= 0 && !shelf.soldOut(today))
                    empty++;
            }
        return empty;
    }

    /** The paid pricer assigned to this shelf, or null. */
    private static Ventures.Employee pricer(Store store, int slot) {
        // Returns the first staff member who matches role, store and shelf and has nothing unpaid;
        // a pricer with unpaid > 0 is treated as absent, so the shelf page then shows the plain
        // current price.
        for (Ventures.Employee worker : ClientState.business.staff)
            if (worker.role == Business.Role.PRICER && worker.storeId == store.id && worker.slot == slot && worker.unpaid == 0)
                return worker;
        return null;
    }

    /**
     * Leaves the form fields as they were, so a half-filled form is still there when the form is
     * reopened.
     */
    void openCreate() {
        mode = Mode.CREATE;
        screen.unfocus();
    }

    /**
     * Always opens on the first shelf and the shelf page, whatever was selected before.
     */
    void openStore(int id) {
        storeId = id;
        slot = 0;
        page = Page.SHELF;
        mode = Mode.DETAIL;
        screen.unfocus();
    }

    @Override
    void init() {
        // The boxes are rebuilt each time init runs, so their text is restored from the name and
        // query fields instead of being lost.
        nameBox = screen.addBox(new EditBox(font, cx() + 4, cy() + 13, 178, 10, tr("store.create.name")));
        nameBox.m_94182_(false);
        nameBox.m_94199_(20);
        nameBox.m_94202_(0xFFE9ECF2);
        nameBox.m_257771_(tr("store.create.name.hint").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        nameBox.m_94144_(name);
        // Every edit is copied into name, which createReady and the create click read.
        nameBox.m_94151_(text -> name = text);
        nameBox.m_94194_(false);

        search = screen.addBox(new EditBox(font, cx() + 76, cy() + 3, 150, 10, tr("trader.picker.search")));

        search.m_94182_(false);
        search.m_94199_(40);
        search.m_94202_(0xFFE9ECF2);
        search.m_257771_(tr("trader.picker.search").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(query);
        // Resetting the scroll keeps the first rows of a shorter result list in view.
        search.m_94151_(text ->
        {
            query = text;
            pickerScroll.reset();
        });
        search.m_94194_(false);

        // Placed in the shelf page's price field: right panel x, plus 8 margin, 16 for the minus
        // button and 14 more past the TC sprite; y is the step row at PAGE_Y + 81.
        priceBox = screen.tcBox(cx() + RIGHT_X + 8 + 16 + 14, cy() + PAGE_Y + 81 + 3, 40, 7);
        // Typed text is parsed into a price, capped at Stores.MAX_PRICE and saved as the draft of
        // the shelf the box belongs to. While boxKey is -1 the text is being replaced by code, and
        // nothing is stored.
        priceBox.m_94151_(text -> {
            if (boxKey >= 0)
                drafts.put(boxKey, Math.min(Stores.MAX_PRICE, ProgressScreen.parseTc(text)));
        });

        // Forces the next shelf render to fill the fresh box from the draft or live price.
        boxKey = -1;
    }

    @Override
    void shown() {
        // Asks for current rates each time the tab appears, since the fee rate feeds almost every
        // price shown here.
        MarketUi.requestRates();
    }

    @Override
    void hidden() {
        // Hides all three boxes so none stays visible over another tab; render turns the right one
        // back on.
        nameBox.m_94194_(false);

        search.m_94194_(false);

        priceBox.m_94194_(false);

        // A pending confirmation does not survive leaving the tab.
        armed = -1;
    }

    @Override
    int view() {
        // Reports 7 to the screen while a single store is open and 0 otherwise.
        return mode == Mode.DETAIL ? 7 : 0;
    }

    @Override
    int focusStore() {
        // Tells the screen which store and shelf are in focus, but only in DETAIL; the picker and
        // other modes report -1.
        return mode == Mode.DETAIL ? storeId : -1;
    }

    @Override
    int focusSlot() {
        return mode == Mode.DETAIL ? slot : -1;
    }

    private Store store() {
        // Can return null once the store is gone; render checks for that before calling any detail
        // or picker method, which all assume a store.
        return ClientState.store(storeId);
    }

    private static int key(int storeId, int slot) {
        // Packs store and shelf into one map key, e.g. store 3, shelf 2 gives 50. Keys stay
        // distinct only while the shelf index is below 16.
        return storeId * 16 + slot;
    }

    private void setMode(Mode next) {
        // Shared mode switch for clicks: besides setting the mode it drops any pending
        // confirmation and clears box focus.
        mode = next;

        armed = -1;

        screen.unfocus();

        if (next == Mode.PICKER)
        {
            // Entering the picker starts with an empty search that already has focus, so the user
            // can type straight away.
            search.m_94144_("");
            screen.focusBox(search);
        }
    }

    /** Dangerous actions need a second click within the confirm time. */
    private boolean confirm(int action) {
        // First click on an action arms it and returns false; a click on the same action before
        // CONFIRM_TIME passes disarms it and returns true. Example: click sell at 1000, click sell
        // at 2500 → the difference 1500 is below 3000 → confirmed. A click at 4500 would only
        // re-arm it.
        long now = Util.m_137550_();

        if (armed == action && now - armedAt < CONFIRM_TIME) {
            armed = -1;
            return true;
        }

        armed = action;
        armedAt = now;

        return false;
    }

    private boolean isArmed(int action) {
        // Read-only check used by render to show the "sure?" label and accent while the window is
        // open.
        return armed == action && Util.m_137550_() - armedAt < CONFIRM_TIME;
    }

    private static void send(int action, int storeId, int slot, int value) {
        // The fifth field stays 0 and the text empty for every action sent here; only store
        // creation fills them.
        Network.toServer(new Packets.StoreAction(action, storeId, slot, value, 0, ""));
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float pt) {
        // The store can disappear from ClientState while it is open (sold, closed, or gone after
        // an update); falling back here keeps the detail and picker code from ever seeing a null
        // store.
        if ((mode == Mode.DETAIL || mode == Mode.PICKER) && store() == null)
            mode = Mode.OVERVIEW;

        // Each box is visible only in the mode that uses it. The price box is hidden everywhere
        // but the shelf page, and renderShelf decides its visibility there.
        nameBox.m_94194_(mode == Mode.CREATE);
        search.m_94194_(mode == Mode.PICKER);
        if (mode != Mode.DETAIL || page != Page.SHELF) priceBox.m_94194_(false);

        switch (mode) {
            case OVERVIEW -> renderOverview(g, mx, my);
            case CREATE -> renderCreate(g, mx, my);
            case DETAIL -> renderDetail(g, mx, my);
            case PICKER -> renderPicker(g, mx, my);
        }
    }

    private int cardX(int i) {
        // Cards fill two columns left to right, then move down, e.g. index 3 lands at cx() + 192,
        // cy() + 65.
        return cx() + (i % 2) * CARD_X;
    }

    private int cardY(int i) {
        return cy() + (i / 2) * CARD_Y;
    }

    private void renderOverview(GuiGraphics g, int mx, int my) {
        List<Store> stores = ClientState.stores;

        // At most four store cards are drawn. The "new store" card takes the next free grid cell,
        // and the info card always takes cell 5, the second column of the third row.
        for (int i = 0; i < Math.min(stores.size(), 4); i++)
            renderCard(g, mx, my, stores.get(i), cardX(i), cardY(i));

        if (stores.size() < Stores.MAX_STORES)
            renderNewCard(g, mx, my, cardX(stores.size()), cardY(stores.size()));

        renderInfoCard(g, mx, my, cardX(5), cardY(5));
    }

    private void renderCard(GuiGraphics g, int mx, int my, Store store, int x, int y) {
        boolean hover = UI.inside(mx, my, x, y, CARD_W, CARD_H);
        // Hover lightens both the fill and the border; the same rectangle is the hit area in
        // overviewClicked.
        UI.panel(g, x, y, CARD_W, CARD_H, hover ? 0xFF232A36 : 0xFF1B202A, hover ? 0xFF465368 : 0xFF2C3442);

        // Thin bar down the left edge in the store type's color.
        g.m_280509_(x + 1, y + 1, x + 3, y + CARD_H - 1, store.type.color);

        int left = x + 8;
        int right = x + CARD_W - 7;
        g.m_280480_(store.type.icon(), left, y + 5);

        // The contract chip is drawn first so its width can be reserved, and the name is clipped
        // to the space left of it.
        int chipWidth = MarketUi.chip(g, font, right, y + 5, MarketUi.contract(store), MarketUi.contractColor(store));

        UI.fitted(g, font, store.name, left + 20, y + 6, right - chipWidth - 4 - (left + 20), 0xFFE9ECF2);

        UI.stars(g, left + 20, y + 16, store.level, 5);
        // The level name starts 48 pixels after the stars (six 8-pixel steps) and takes the rest
        // of the row.
        UI.fitted(g, font, Stores.levelName(store.level).getString(), left + 20 + 6 * 8, y + 17,
                right - left - 20 - 6 * 8, 0xFFF6C445);

        // Two meters share the row with an 8 pixel gap; each gets half of what remains.
        int half = (right - left - 8) / 2;
        MarketUi.meter(g, font, left, y + 29, half, str("store.liked"), store.popularity);
        MarketUi.meter(g, font, left + half + 8, y + 29, half, str("store.known"), store.awareness);

        // status is either null or a pair of display text and an Integer color; its text width is
        // reserved so the sales line never overlaps it.
        Object[] status = MarketUi.status(store);
        // Today's line shows sales count and revenue after the cut, e.g. 1200 revenue with a 150
        // cut shows 1050.
        String today = str("store.card.today", store.todaySales,
                UI.tcCompact(store.todayRevenue - store.todayCut));

        int statusWidth = 0;
        if (status != null) {
            statusWidth = font.m_92895_((String) status[0]);
            UI.textRight(g, font, (String) status[0], right, y + 47, (Integer) status[1]);
        }

        UI.fitted(g, font, today, left, y + 47, right - left - statusWidth - 6, 0xFF5FD4F0);

        // The tooltip lists every issue MarketUi reports for the store, in red, between the type
        // name and the "open" hint.
        if (hover) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_(store.name).m_130940_(ChatFormatting.WHITE));
            lines.add(store.type.displayName().m_6881_().m_130940_(ChatFormatting.GRAY));

            for (Component issue : MarketUi.issues(store))
                lines.add(issue.m_6881_().m_130940_(ChatFormatting.RED));

            lines.add(tr("market.row.open").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            screen.tooltip(lines);
        }
    }

    private void renderNewCard(GuiGraphics g, int mx, int my, int x, int y) {
        boolean hover = UI.inside(mx, my, x, y, CARD_W, CARD_H);
        UI.panel(g, x, y, CARD_W, CARD_H, hover ? 0xFF232A36 : 0xFF14181F, hover ? 0xFF5FD4F0 : 0xFF2C3442);

        // Dashed top border: 3 pixel dashes every 6 pixels starting 4 pixels in and stopping
        // before the last 4.
        for (int dash = 4; dash < CARD_W - 4; dash += 6)
            g.m_280509_(x + dash, y + 3, x + dash + 3, y + 4, 0xFF465368);

        UI.textCentered(g, font, "+", x + CARD_W / 2, y + 14, hover ? 0xFF5FD4F0 : 0xFF8892A4);

        UI.textCentered(g, font, UI.fit(font, str("store.new"), CARD_W - 12), x + CARD_W / 2, y + 26,
                hover ? 0xFFE9ECF2 : 0xFF8892A4);

        // The "from" price is the cheapest way in: renting a kiosk with one category tag at the
        // current fee rate.
        String open = str("store.new.from", UI.number(Stores.rentOpenPrice(Stores.Type.KIOSK, ClientState.feeRate)
                + Stores.tagPrice(ClientState.feeRate)));
        UI.textCentered(g, font, UI.fit(font, open, CARD_W - 12), x + CARD_W / 2, y + 40, 0xFF5A6373);
    }

    private void renderInfoCard(GuiGraphics g, int mx, int my, int x, int y) {
        UI.panel(g, x, y, CARD_W, CARD_H, 0xFF1B202A, 0xFF2C3442);

        int left = x + 8;
        int right = x + CARD_W - 8;
        double rate = ClientState.feeRate;

        UI.text(g, font, str("store.info.title"), left, y + 5, 0xFF8892A4);
        // Shows how far the fee rate is from 1.0 as a percentage: 1.15 gives +15 in red, 0.9 gives
        // -10 in green, and exactly 1.0 shows 0 in grey.
        int percent = (int) Math.round((rate - 1) * 100);
        UI.textRight(g, font, UI.percent(percent), right, y + 5,
                percent > 0 ? 0xFFEA6A5E : percent < 0 ? 0xFF5FD38D : 0xFF8892A4);

        int half = (right - left) / 2;
        // Six reference prices in a two-by-three layout, all for a kiosk or a single unit at the
        // current rate, each row 12 pixels below the last.
        info(g, left, y + 17, half - 4, "store.info.rent", Stores.rentOpenPrice(Stores.Type.KIOSK, rate));
        info(g, left + half + 4, y + 17, half - 4, "store.info.buy", Stores.buyPrice(Stores.Type.KIOSK, rate));
        info(g, left, y + 29, half - 4, "store.info.tag", Stores.tagPrice(rate));
        info(g, left + half + 4, y + 29, half - 4, "store.info.slot", Stores.slotPrice(rate));
        info(g, left, y + 41, half - 4, "store.info.change", Stores.changeFee(false, rate));
        info(g, left + half + 4, y + 41, half - 4, "store.info.rest", Stores.restFee(false, rate));

        if (UI.inside(mx, my, x, y, CARD_W, CARD_H))
            screen.tooltip(List.of(
                    tr("store.info.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("store.info.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    private void info(GuiGraphics g, int x, int y, int width, String key, int amount) {
        String text = UI.number(amount);
        // The coin amount is measured first and right-aligned, and the label is clipped to what is
        // left of the half width.
        int coins = UI.coinsWidth(font, text);

        UI.fitted(g, font, str(key), x, y, width - coins - 4, 0xFF5A6373);
        UI.coinsRight(g, font, x + width, y, text, 0xFFE9ECF2);
    }

    private int createMc() {
        double rate = ClientState.feeRate;
        // Coin total for the form: the buy or rent-and-open price of the chosen type, plus one tag
        // price per chosen category. Example: base 500 and tag price 100 with 2 categories gives
        // 700. TC costs are not included here.
        int price = createOwned ? Stores.buyPrice(createType, rate) : Stores.rentOpenPrice(createType, rate);
        return price + Stores.tagPrice(rate) * Category.count(createTags);
    }

    private boolean createReady() {
        int categories = Category.count(createTags);

        // All must hold: a non-blank name, between 1 and the type's maxTags categories, enough
        // coins for createMc(), enough TC for the type's TC price under the chosen contract, and
        // fewer stores than Stores.MAX_STORES.
        return !name.trim().isEmpty() && categories >= 1 && categories <= createType.maxTags
                && ClientState.coins >= createMc()
                && ClientState.tc >= createType.tcPrice(createOwned)
                && ClientState.stores.size() < Stores.MAX_STORES;
    }

    /**
     * Create form layout: HALF_W is each contract button, MID_X the offset of the right column,
     * and FORM_LEFT and FORM_RIGHT the widths of the left and right columns.
     */
    private static final int HALF_W = 91, MID_X = 194, FORM_LEFT = 186, FORM_RIGHT = 182;

    private void renderCreate(GuiGraphics g, int mx, int my) {
        int x = cx(), y = cy();
        double rate = ClientState.feeRate;

        UI.text(g, font, str("store.create.name"), x, y, 0xFF8892A4);

        // The border color follows whether the name box reports focus; the box itself is
        // positioned inside this frame by init.
        UI.panel(g, x, y + 10, FORM_LEFT, 14, 0xFF0C0F14, nameBox.m_93696_() ? 0xFF1F6E86 : 0xFF2C3442);
        UI.text(g, font, str("store.create.type"), x, y + TYPE_Y - 10, 0xFF8892A4);

        for (Stores.Type type : Stores.Type.VALUES) {
            // One 20 pixel row per store type, 22 pixels apart, ordered by ordinal();
            // createClicked uses the same formula.
            int ty = y + TYPE_Y + type.ordinal() * TYPE_STEP;
            boolean selected = type == createType;
            boolean hover = UI.inside(mx, my, x, ty, FORM_LEFT, 20);

            UI.panel(g, x, ty, FORM_LEFT, 20, selected ? 0xFF1B202A : hover ? 0xFF232A36 : 0xFF14181F,
                    selected ? type.color : hover ? 0xFF465368 : 0xFF2C3442);

            g.m_280480_(type.icon(), x + 3, ty + 2);

            int tcW = 0;
            // TC price depends on the contract, so switching rent/buy can add, change or remove
            // the TC label on each row; it turns red when ClientState.tc is short.
            int tc = type.tcPrice(createOwned);
            if (tc > 0)
                tcW = UI.tcRight(g, font, x + FORM_LEFT - 5, ty + 6, UI.tcCompact(tc),
                        ClientState.tc >= tc ? 0xFF5FD4F0 : 0xFFEA6A5E);

            UI.fitted(g, font, type.displayName().getString(), x + 23, ty + 2, FORM_LEFT - 30 - tcW,
                    selected ? 0xFFE9ECF2 : 0xFF8892A4);
            UI.fitted(g, font, str("store.create.type.line", type.maxTags, type.baseSlots),
                    x + 23, ty + 11, FORM_LEFT - 30 - tcW, 0xFF5A6373);

            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(type.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
                lines.add(tr("store.type." + type.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                // The type's customers factor is shown as a rounded percentage, e.g. 0.8 gives
                // 80%.
                lines.add(tr("store.create.type.customers", Math.round(type.customers * 100.0) + "%")
                        .m_6881_().m_130940_(ChatFormatting.GRAY));

                if (type.rentTc > 0 || type.buyTc > 0)
                    lines.add(tr("store.create.type.tc", UI.tcAmount(type.rentTc), UI.tcAmount(type.buyTc))
                            .m_6881_().m_130940_(ChatFormatting.AQUA));
                screen.tooltip(lines);
            }
        }

        UI.text(g, font, str("store.create.contract"), x, y + CONTRACT_Y - 10, 0xFF8892A4);

        // Index 0 is rent and 1 is buy; the second button starts HALF_W + 4 to the right.
        for (int i = 0; i < 2; i++) {
            boolean owned = i == 1;
            int ox = x + i * (HALF_W + 4);
            boolean selected = owned == createOwned;
            boolean hover = UI.inside(mx, my, ox, y + CONTRACT_Y, HALF_W, 16);

            UI.panel(g, ox, y + CONTRACT_Y, HALF_W, 16,
                    selected ? 0xFF1B202A : hover ? 0xFF232A36 : 0xFF14181F,
                    selected ? 0xFF9A7420 : hover ? 0xFF465368 : 0xFF2C3442);

            UI.textCentered(g, font, UI.fit(font, str(owned ? "store.create.buy" : "store.create.rent"),
                    HALF_W - 6), ox + HALF_W / 2, y + CONTRACT_Y + 4, selected ? 0xFFE9ECF2 : 0xFF8892A4);

            if (hover)
                screen.tooltip(List.of(
                        tr(owned ? "store.create.buy" : "store.create.rent").m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr(owned ? "store.create.buy.desc" : "store.create.rent.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Short contract note under the buttons with the cut percent of the chosen contract,
        // wrapped to at most 2 lines.
        wrapped(g, tr(createOwned ? "store.create.buy.short" : "store.create.rent.short",
                Stores.cutPercent(createOwned)), x, y + CONTRACT_Y + 21, FORM_LEFT, 2, 0xFF5A6373, false);

        int rightX = x + MID_X;
        int categories = Category.count(createTags);
        UI.text(g, font, str("store.create.tags", categories, createType.maxTags), rightX, y, 0xFF8892A4);

        for (Category category : Category.VALUES) {
            // Categories sit in two columns 93 pixels apart and rows 16 apart, starting TAG_Y
            // below the form top, in ordinal order.
            int cx = rightX + (category.ordinal() % 2) * 93;
            int cy = y + TAG_Y + (category.ordinal() / 2) * 16;
            boolean selected = category.in(createTags);
            boolean licensed = BusinessTab.licensed(category);

            // A tag can be clicked into the set only if it is licensed and either already chosen
            // or there is room under maxTags; unusable tags are drawn dimmed.
            boolean usable = licensed && (selected || categories < createType.maxTags);
            boolean hover = UI.inside(mx, my, cx, cy, TAG_W, 14);

            UI.panel(g, cx, cy, TAG_W, 14,
                    selected ? UI.withAlpha(category.color, 0.22f)
                            : hover && usable ? 0xFF232A36 : 0xFF14181F,
                    selected ? category.color : hover && usable ? 0xFF465368 : 0xFF2C3442);

            UI.rect(g, cx + 4, cy + 4, 6, 6, usable ? category.color : UI.withAlpha(category.color, 0.35f));
            // Unlicensed tags reserve 13 pixels at the right for the lock icon drawn just below.
            UI.fitted(g, font, category.displayName().getString(), cx + 13, cy + 3, TAG_W - 13 - (licensed ? 2 : 13),
                    selected ? 0xFFE9ECF2 : usable ? 0xFF8892A4 : 0xFF5A6373);

            if (!licensed)
                UI.sprite(g, UI.Sprite.LOCK, cx + TAG_W - 11, cy + 3, 0xFFF6C445);

            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(category.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
                lines.add(tr("category." + category.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                lines.add(tr("store.create.tag.price", UI.number(Stores.tagPrice(rate))).m_6881_()
                        .m_130940_(ChatFormatting.DARK_GRAY));

                if (!licensed) {
                    // For a locked tag the tooltip names the license that unlocks it and its price
                    // at the current rate.
                    Business.License needed = Business.licenseFor(category);
                    lines.add(tr("store.create.tag.license", needed.displayName(), UI.number(needed.price(rate)))
                            .m_6881_().m_130940_(ChatFormatting.RED));
                }

                screen.tooltip(lines);
            }
        }


        // Cost summary box at the bottom right; each summary call draws one row and returns the y
        // of the next.
        int summaryY = y + SUMMARY_Y;
        UI.panel(g, rightX, summaryY, FORM_RIGHT, 80, 0xFF1B202A, 0xFF2C3442);

        int innerX = rightX + 7;
        int rightEdge = rightX + FORM_RIGHT - 7;
        // Same base price as createMc, shown on its own row so the tags are itemised separately.
        int base = createOwned ? Stores.buyPrice(createType, rate) : Stores.rentOpenPrice(createType, rate);
        int row = summaryY + 6;
        row = summary(g, innerX, rightEdge, row, str(createOwned ? "store.create.sum.buy"
                : "store.create.sum.open"), base, false);
        row = summary(g, innerX, rightEdge, row, str("store.create.sum.tags", categories),
                Stores.tagPrice(rate) * categories, false);

        // The TC row appears only when this type and contract cost TC.
        int tcPrice = createType.tcPrice(createOwned);
        if (tcPrice > 0)
            row = summary(g, innerX, rightEdge, row, str("store.create.sum.type"), tcPrice, true);

        // Owned stores show fixed upkeep and rented ones show rent; rent is computed with 0 as its
        // middle argument.
        int upkeep = createOwned ? Stores.upkeep(createType) : Stores.rent(createType, 0, rate);
        row = summary(g, innerX, rightEdge, row, str(createOwned ? "store.create.sum.upkeep" : "store.create.sum.rent"), upkeep, false);

        UI.fitted(g, font, str("store.create.sum.cut", Stores.cutPercent(createOwned)), innerX, row,
                rightEdge - innerX, 0xFF5A6373);

        // Buttons sit 22 pixels above the bottom of the tab area: summaryY + 190 - 110 - 22 =
        // summaryY + 58.
        int buttonY = summaryY + H - SUMMARY_Y - 22;
        UI.button(g, font, innerX, buttonY, CANCEL_W, 16, tr("profile.sell.cancel"), mx, my, true, false);

        int buttonX = innerX + CANCEL_W + 4;
        boolean ready = createReady();
        boolean hover = UI.button(g, font, buttonX, buttonY, rightEdge - buttonX, 16,
                tr("store.create.open", UI.number(createMc())), mx, my, ready, true);

        // The reason comes from the first failing check in this order: name, no tag, store limit,
        // coins; if none of those fail the TC shortfall message is used.
        if (hover && !ready) {
            String why = name.trim().isEmpty() ? "store.create.need_name"
                    : categories == 0 ? "store.create.need_tag"
                    : ClientState.stores.size() >= Stores.MAX_STORES ? "store.create.max"
                    : ClientState.coins < createMc() ? "shop.too_poor" : "store.too_poor_tc";

            screen.tooltip(List.of(tr(why, 4).m_6881_().m_130940_(ChatFormatting.RED)));
        }
    }

    private int summary(GuiGraphics g, int left, int right, int y, String label, int amount, boolean tc) {
        // Draws the amount right-aligned, in TC or coins, and clips the label to the space left.
        // TC amounts turn red when ClientState.tc is below them.
        String text = tc ? UI.tcAmount(amount) : UI.number(amount);
        int width = tc
                ? UI.tcRight(g, font, right, y, text, ClientState.tc >= amount ? 0xFF5FD4F0 : 0xFFEA6A5E)
                : UI.coinsRight(g, font, right, y, text, 0xFFE9ECF2);

        UI.fitted(g, font, label, left, y, right - left - width - 4, 0xFF8892A4);

        // Rows are 10 pixels apart.
        return y + 10;
    }

    private void renderDetail(GuiGraphics g, int mx, int my) {
        Store store = store();

        // Guards against a slot index left over that is past the shelf grid.
        if (slot >= Stores.MAX_SLOTS)
            slot = 0;

        int x = cx(), y = cy();
        // Back button in the top-left corner; detailClicked tests the same 14 by 12 box.
        boolean backHover = UI.inside(mx, my, x, y, 14, 12);

        UI.panel(g, x, y, 14, 12, backHover ? 0xFF232A36 : 0xFF14181F, backHover ? 0xFF465368 : 0xFF2C3442);

        UI.textCentered(g, font, "<", x + 7, y + 2, backHover ? 0xFFE9ECF2 : 0xFF8892A4);

        if (backHover)
            screen.tooltip(List.of(tr("store.back").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // As on the cards, the chip width is reserved before the name is clipped.
        int chipWidth = MarketUi.chip(g, font, x + LEFT_W, y, MarketUi.contract(store), MarketUi.contractColor(store));

        UI.fitted(g, font, store.name, x + 18, y + 2, LEFT_W - 22 - chipWidth, 0xFFE9ECF2);

        int leftY = y + SHELF_PANEL_Y;

        UI.panel(g, x, leftY, LEFT_W, 70, 0xFF1B202A, 0xFF2C3442);

        renderShelves(g, mx, my, store);

        // Info column to the right of the 3x3 shelf grid, starting 64 pixels in, with 92 pixels of
        // width.
        int infoX = x + 64, innerW = 92;
        UI.fitted(g, font, Stores.levelName(store.level).getString(), infoX, leftY + 5, innerW, 0xFFF6C445);
        UI.stars(g, infoX, leftY + 15, store.level, 5);

        MarketUi.meter(g, font, infoX, leftY + 27, innerW, str("store.liked"), store.popularity);

        MarketUi.meter(g, font, infoX, leftY + 42, innerW, str("store.known"), store.awareness);

        // On a rest day the customer count is replaced by a green resting label.
        boolean resting = store.resting(MarketUi.today());

        UI.fitted(g, font, resting ? str("store.status.resting")
                        : str("store.customers.today", store.todayCustomers),
                infoX, leftY + 58, innerW, resting ? 0xFF5FD38D : 0xFF5A6373);

        // Hovering the meters and customer line shows exact values. The expected customers per day
        // combine the store clock, the player's STORE perk value and the staff bonus for this
        // store.
        if (UI.inside(mx, my, infoX, leftY + 25, innerW, 44)) {
            List<Component> lines = new ArrayList<>();
            lines.add(tr("store.liked.title", Math.round(store.popularity) + "%").m_6881_().m_130940_(ChatFormatting.GOLD));
            lines.add(tr("market.popularity.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            lines.add(tr("store.known.title", Math.round(store.awareness) + "%",
                    Stores.AWARENESS_CAP[store.level] + "%").m_6881_().m_130940_(ChatFormatting.GOLD));
            lines.add(tr("market.awareness.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            lines.add(tr("store.customers.rate", Math.round(StoreService.customersPerDay(store, ClientState.storeClock,
                    ClientPerks.value(Perks.Line.STORE) + Business.customerBonus(ClientState.business.staff, store.id))))
                    .m_6881_().m_130940_(ChatFormatting.AQUA));

            screen.tooltip(lines);
        }

        // Drawn between the left column and the page tabs.
        inventory(g);

        for (Page def : Page.values()) {
            // Page tabs are 66 wide on a 68 pixel step, leaving a 2 pixel gap; the label key is
            // built from the enum name in lower case.
            int tabX = x + RIGHT_X + def.ordinal() * 68;
            boolean active = def == page;
            boolean hover = UI.inside(mx, my, tabX, y, PAGE_TAB_W, 12);

            UI.panel(g, tabX, y, PAGE_TAB_W, 12, active ? 0xFF1B202A : hover ? 0xFF232A36 : 0xFF14181F,
                    active ? 0xFF1F6E86 : hover ? 0xFF465368 : 0xFF2C3442);

            UI.textCentered(g, font, UI.fit(font, str("store.page." + def.name().toLowerCase(Locale.ROOT)),
                    PAGE_TAB_W - 6), tabX + PAGE_TAB_W / 2, y + 2, active ? 0xFFE9ECF2 : 0xFF8892A4);
        }

        int pageX = x + RIGHT_X;

        UI.panel(g, pageX, y + PAGE_Y, RIGHT_WIDTH, PAGE_HEIGHT, 0xFF1B202A, 0xFF2C3442);

        // Only the active page is drawn over the shared right panel.
        switch (page) {
            case SHELF -> renderShelf(g, mx, my, store);
            case STATS -> renderStats(g, mx, my, store);
            case MANAGE -> renderManage(g, mx, my, store);
        }
    }

    private void renderShelves(GuiGraphics g, int mx, int my, Store store) {
        int sx = cx() + GRID_X, sy = cy() + GRID_Y;
        // carrying decides whether the tooltip offers the drop hint, and detailClicked uses the
        // same test to choose a deposit.
        boolean carrying = !screen.progressMenu().m_142621_().m_41619_();

        for (int i = 0; i < Stores.MAX_SLOTS; i++) {
            // Nine cells, three per row, 18 pixels each: cell 4 sits at column 1, row 1.
            int x = sx + (i % 3) * 18;
            int y = sy + (i / 3) * 18;
            boolean hover = UI.inside(mx, my, x, y, 18, 18);

            // Cells past slotCount are drawn locked, with the shelf price in their tooltip, and
            // skip the rest of the loop.
            if (i >= store.slotCount) {
                g.m_280509_(x, y, x + 18, y + 18, 0xFF2C3442);
                g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF14181F);

                UI.sprite(g, UI.Sprite.LOCK, x + 5, y + 4, hover ? 0xFF8892A4 : 0xFF5A6373);

                if (hover)
                    screen.tooltip(List.of(
                            tr("store.slot.locked").m_6881_().m_130940_(ChatFormatting.GOLD),
                            tr("store.slot.locked.desc", UI.number(Stores.slotPrice(ClientState.feeRate)))
                                    .m_6881_().m_130940_(ChatFormatting.GRAY)));
                continue;
            }

            UI.slot(g, x, y);

            Store.Slot shelf = store.slots[i];

            if (shelf.product == null) {
                UI.textCentered(g, font, "+", x + 9, y + 5, hover ? 0xFF5FD4F0 : 0xFF5A6373);
            } else {
                // A stack count is overlaid only when more than one is in stock; at zero the icon
                // is shaded and outlined.
                ItemStack stack = new ItemStack(shelf.product);
                g.m_280480_(stack, x + 1, y + 1);
                if (shelf.stock > 0)
                    g.m_280302_(font, stack, x + 1, y + 1, shelf.stock > 1 ? UI.tight(shelf.stock) : "");
                else {
                    UI.shade(g, x + 1, y + 1, 16, 16, 0xB0101319);
                    // A zero-stock shelf is outlined gold when it is marked sold out today and red
                    // when it simply ran out.
                    UI.outline(g, x, y, UI.withAlpha(shelf.soldOut(MarketUi.today()) ? 0xFFF6C445 : 0xFFEA6A5E, 0.8f));
                }
            }

            // The selected shelf's outline takes precedence over the hover outline.
            if (i == slot)
                UI.outline(g, x, y, 0xFF5FD4F0);
            else if (hover)
                UI.outline(g, x, y, 0xFF465368);

            if (hover) {
                if (shelf.product == null) {
                    screen.tooltip(List.of(tr("store.slot.empty").m_6881_().m_130940_(ChatFormatting.GRAY)));
                } else {
                    List<Component> lines = new ArrayList<>();
                    lines.add(tr("store.slot.stock", UI.number(shelf.stock), UI.number(store.capacity()))
                            .m_6881_().m_130940_(ChatFormatting.GRAY));
                    lines.add(tr("store.slot.price", UI.tcAmount(shelf.price)).m_6881_().m_130940_(ChatFormatting.AQUA));

                    if (shelf.soldOut(MarketUi.today()))
                        lines.add(tr("store.sold_out.tip").m_6881_().m_130940_(ChatFormatting.GOLD));

                    // The supplier line appears when the business has a supplier for this product
                    // at this store.
                    Ventures.Supplier supplier = ClientState.business.supplierOf(store.id, shelf.product);

                    if (supplier != null)
                        lines.add(tr("store.slot.supplier", supplier.id).m_6881_().m_130940_(ChatFormatting.DARK_AQUA));

                    // Only staff of this store are listed: a pricer only on its own shelf, and
                    // every stocker of the store on every shelf. Unpaid staff are shown in red
                    // with an unpaid label.
                    for (Ventures.Employee worker : ClientState.business.staff) {
                        if (worker.storeId != store.id) continue;

                        if (worker.role == Business.Role.PRICER && worker.slot == i)
                            lines.add((worker.unpaid > 0 ? tr("store.slot.pricer.unpaid", worker.name)
                                    : tr("store.slot.pricer", worker.name, worker.strategy.displayName().getString()
                                    + (worker.offset == 0 ? "" : " " + (worker.offset > 0 ? "+" : "") + worker.offset + "%")))
                                    .m_6881_().m_130940_(worker.unpaid > 0 ? ChatFormatting.RED : ChatFormatting.AQUA));
                        else
                        if (worker.role == Business.Role.STOCKER)
                            lines.add((worker.unpaid > 0 ? tr("store.slot.stocker.unpaid", worker.name)
                                    : tr("store.slot.stocker", worker.name, Business.stockAt(worker.mode) + "%"))
                                    .m_6881_().m_130940_(worker.unpaid > 0 ? ChatFormatting.RED : ChatFormatting.GOLD));
                    }

                    // Shown only while something is being carried, matching the deposit branch in
                    // detailClicked.
                    if (carrying)
                        lines.add(tr("store.slot.drop").m_6881_().m_130940_(ChatFormatting.YELLOW));

                    screen.tooltip(new ItemStack(shelf.product), lines);
                }
            }
        }
    }

    /**
     * The unapplied draft for the selected shelf if one exists, else the live price. It reads the
     * slot field, so it is only correct for the shelf currently selected.
     */
    private int draft(Store store, Store.Slot shelf) {
        Integer value = drafts.get(key(store.id, slot));
        return value == null ? shelf.price : value;
    }

    /** Rates a price against what customers want to pay, from 0 (cheap) to 4 (far too dear). */
    private static int verdict(double ratio) {
        // Thresholds on price divided by the wanted price: up to 0.85 → 0, up to 1.05 → 1, up to
        // 1.25 → 2, up to 1.6 → 3, above → 4. Example: 1.2 gives 2.
        if (ratio <= 0.85) return 0;
        if (ratio <= 1.05) return 1;
        if (ratio <= 1.25) return 2;
        if (ratio <= 1.6) return 3;
        return 4;
    }

    /**
     * Indexed by verdict: 0 and 1 share green, then yellow, orange and red.
     */
    private static final int[] VERDICT_COLORS = {0xFF5FD38D, 0xFF5FD38D, 0xFFF6C445, 0xFFE08A5B, 0xFFEA6A5E};

    /**
     * Tag tiles of the create form start TAG_Y below its top and are TAG_W wide.
     */
    private static final int TAG_Y = 10, TAG_W = 89;

    private void renderShelf(GuiGraphics g, int mx, int my, Store store) {
        int px = cx() + RIGHT_X, py = cy() + PAGE_Y;
        int left = px + 8, right = px + RIGHT_WIDTH - 8;
        double rate = ClientState.feeRate;

        // A locked shelf shows the purchase page; the buy button is enabled only below MAX_SLOTS
        // and with enough coins, the same test shelfClicked makes before sending.
        if (slot >= store.slotCount) {
            priceBox.m_94194_(false);

            UI.sprite(g, UI.Sprite.LOCK, px + RIGHT_WIDTH / 2 - 4, py + 30, 0xFF8892A4);
            UI.textCentered(g, font, UI.fit(font, str("store.slot.locked"), RIGHT_WIDTH - 16), px + RIGHT_WIDTH / 2, py + 46, 0xFFE9ECF2);
            wrapped(g, tr("store.slot.locked.long", 9), left, py + 60, RIGHT_WIDTH - 16, 4, 0xFF8892A4, true);

            int price = Stores.slotPrice(rate);

            boolean can = store.slotCount < Stores.MAX_SLOTS && ClientState.coins >= price;
            UI.button(g, font, left, py + 175 - 26, RIGHT_WIDTH - 16, 18,
                    tr("store.slot.buy", UI.number(price)), mx, my, can, true);

            return;
        }

        Store.Slot shelf = store.slots[slot];

        // An empty shelf lists the store's tag categories, since those limit which items the
        // picker offers.
        if (shelf.product == null) {
            priceBox.m_94194_(false);

            UI.panel(g, px + RIGHT_WIDTH / 2 - 14, py + 20, 28, 28, 0xFF0C0F14, 0xFF2C3442);
            UI.textCentered(g, font, "+", px + RIGHT_WIDTH / 2, py + 30, 0xFF5FD4F0);

            UI.textCentered(g, font, UI.fit(font, str("store.slot.empty.title"), RIGHT_WIDTH - 16), px + RIGHT_WIDTH / 2, py + 56, 0xFFE9ECF2);

            List<String> lines = new ArrayList<>();
            for (Category category : Category.VALUES)
                if (category.in(store.tags)) lines.add(category.displayName().getString());

            wrapped(g, tr("store.slot.empty.desc", String.join(", ", lines)), left, py + 70, RIGHT_WIDTH - 16, 4, 0xFF8892A4, true);

            UI.button(g, font, left, py + 175 - 26, RIGHT_WIDTH - 16, 18,
                    tr("store.slot.choose"), mx, my, true, true);

            return;
        }

        // A shelf marked sold out today gets its own page in place of the price and stats
        // controls.
        if (shelf.soldOut(MarketUi.today())) {
            renderSoldOut(g, mx, my, store, shelf, px, py, left);
            return;
        }

        ItemStack stack = new ItemStack(shelf.product);
        Category category = Category.of(shelf.product);

        UI.panel(g, left, py + 7, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        g.m_280480_(stack, left + 4, py + 11);

        if (UI.inside(mx, my, left, py + 7, 24, 24))
            screen.tooltip(stack, List.of());

        UI.fitted(g, font, stack.m_41786_().getString(), left + 30, py + 9, RIGHT_WIDTH - 46, 0xFFE9ECF2);
        UI.fitted(g, font, category.displayName().getString(), left + 30, py + 20, RIGHT_WIDTH - 46, category.color);

        // Shared limit for every shelf of the store, shown as stock over capacity.
        int capacity = store.capacity();

        UI.text(g, font, str("store.shelf.stock"), left, py + 38, 0xFF8892A4);

        UI.textRight(g, font, UI.number(shelf.stock) + " / " + UI.number(capacity),
                right, py + 38, shelf.stock > 0 ? 0xFFE9ECF2 : 0xFFEA6A5E);

        // Fill is capped at 1 for the bar. The bar is red when empty, yellow under 20% full, else
        // green.
        float fill = (float) shelf.stock / capacity;

        UI.bar(g, left, py + 49, RIGHT_WIDTH - 16, 3, Math.min(1, fill),
                shelf.stock <= 0 ? 0xFFEA6A5E : fill < 0.2f ? 0xFFF6C445 : 0xFF5FD38D);

        Ventures.Supplier supplier = ClientState.business.supplierOf(store.id, shelf.product);
        // Priority for the source line: irritated first, then a supplier, then the plain restock
        // hint.
        String source = shelf.irritated(MarketUi.today()) ? str("store.shelf.irritated") :
                supplier != null ? str("store.shelf.supplied", supplier.id) : str("store.shelf.restock");

        UI.fitted(g, font, source, left, py + 57, 126,
                shelf.irritated(MarketUi.today()) ? 0xFFEA6A5E : supplier != null ? 0xFF5FD4F0 : 0xFF5A6373);

        if (UI.inside(mx, my, left, py + 55, 126, 11) && shelf.irritated(MarketUi.today()))
            screen.tooltip(List.of(
                    tr("store.shelf.irritated").m_6881_().m_130940_(ChatFormatting.RED),
                    tr("store.shelf.irritated.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // Upgrade button in the top-right of the stock section; shelfClicked tests the same
        // rectangle.
        renderShelfUpgrade(g, mx, my, store, right - SHELF_BUTTON, py + 55);

        // The price customers want is the fair price scaled by demand in thousandths. Example:
        // fairCents 250 and demandPermille 1200 give 2.50 * 1.2 = 3.00 TC.
        double fairTc = shelf.fairCents / 100.0;
        double wanted = fairTc * shelf.demandPermille / 1000.0;

        UI.text(g, font, str("store.shelf.price"), left, py + 70, 0xFF8892A4);

        String fairText = str("store.shelf.fair", MarketUi.tcText(wanted));

        UI.textRight(g, font, fairText, right, py + 70, 0xFF5A6373);

        if (UI.inside(mx, my, right - font.m_92895_(fairText), py + 68, font.m_92895_(fairText), 12))
            screen.tooltip(List.of(
                    tr("store.shelf.fair.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("store.shelf.fair.desc", MarketUi.tcText(fairTc), shelf.demandPermille / 10 + "%")
                            .m_6881_().m_130940_(ChatFormatting.GRAY)));

        int key = key(store.id, slot);

        // Refill the price box only when another shelf is shown, so typing is not overwritten.
        if (boxKey != key) {
            // boxKey is -1 while the text is replaced, so the box listener, which ignores edits
            // when boxKey is below 0, does not store the refill as a draft.
            boxKey = -1;

            priceBox.m_94144_(ProgressScreen.tcInput(draft(store, shelf)));

            boxKey = key;
        }

        priceBox.m_94194_(true);

        // Draft and live price are both in cents, the units the fair button and apply click use.
        int draft = draft(store, shelf);
        int stepY = py + 81;

        // Minus is enabled above 1 and plus below MAX_PRICE, matching the clamps in shelfClicked.
        UI.button(g, font, left, stepY, 14, 14, Component.m_237113_("-"), mx, my, draft > 1, false);

        UI.panel(g, left + 16, stepY, 56, 14, 0xFF0C0F14,
                priceBox.m_93696_() ? 0xFF1F6E86 : 0xFF2C3442);

        UI.sprite(g, UI.Sprite.TC, left + 18, stepY + 2);
        UI.button(g, font, left + 74, stepY, 14, 14, Component.m_237113_("+"), mx, my, draft < Stores.MAX_PRICE, false);

        if (UI.inside(mx, my, left, stepY, 88, 14) && !priceBox.m_93696_())
            screen.tooltip(List.of(tr("store.shelf.price.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // The fair button is enabled only when a wanted price exists; the boolean it returns
        // decides whether its tooltip is shown.
        boolean anyFair = UI.button(g, font, left + 90, stepY, 30, 14, tr("store.shelf.fair.button"), mx, my, wanted > 0, false);

        if (anyFair)
            screen.tooltip(List.of(tr("store.shelf.fair.button.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // Rates the draft against the wanted price. Example: draft 360 cents against 3.00 TC
        // wanted gives 3.60 / 3.00 = 1.2, verdict 2. No draft or no wanted price counts as 4.
        int level = draft > 0 && wanted > 0 ? verdict(draft / 100.0 / wanted) : 4;
        // Four rising bars, 4, 7, 10 and 13 pixels tall. 4 - level of them are lit in the verdict
        // color: verdict 0 lights all four and verdict 4 lights none.
        for (int i = 0; i < 4; i++) {
            int barH = 4 + i * 3;
            int tone = (4 - level) > i ? VERDICT_COLORS[level] : 0xFF2C3442;
            g.m_280509_(left + 126 + i * 4, stepY + 14 - barH, left + 129 + i * 4, stepY + 14, tone);
        }

        UI.fitted(g, font, str("store.verdict." + level), left + 144, stepY + 3, right - left - 144, VERDICT_COLORS[level]);

        if (UI.inside(mx, my, left + 124, stepY, right - left - 124, 14))
            screen.tooltip(List.of(
                    tr("store.verdict." + level).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("store.verdict.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        int applyY = py + 99;

        // Apply appears only when the draft differs from the live price and is positive; otherwise
        // the slot shows the active pricer or the current price.
        boolean changed = draft != shelf.price && draft > 0;
        Ventures.Employee at = pricer(store, slot);

        if (changed) {
            boolean applied = UI.button(g, font, left, applyY, 96, 14, tr("store.shelf.apply"), mx, my, true, true);
            // Hovering apply on a shelf with a paid pricer warns that the manual price overrides
            // that pricer.
            if (applied && at != null)
                screen.tooltip(List.of(
                        tr("store.shelf.pricer.override", at.name).m_6881_().m_130940_(ChatFormatting.GOLD)));
        } else if (at != null) {
            UI.fitted(g, font, str("store.shelf.pricer", at.name), left, applyY + 3, 96, 0xFF5FD4F0);
            if (UI.inside(mx, my, left, applyY, 96, 14))
                screen.tooltip(List.of(
                        tr("store.shelf.pricer", at.name).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("store.shelf.pricer.desc", at.strategy.displayName(), UI.tcAmount(shelf.price))
                                .m_6881_().m_130940_(ChatFormatting.GRAY)));
        } else {
            UI.fitted(g, font, str("store.shelf.current", UI.tcAmount(shelf.price)), left, applyY + 3, 96, 0xFF5A6373);
        }

        // Demand relative to normal: 1200 permille shows 120% and counts as +20 (green), 800 as
        // -20 (red), 1000 as neutral grey.
        int moodPercent = shelf.demandPermille / 10 - 100;
        String mood = str("store.shelf.demand", shelf.demandPermille / 10 + "%");

        UI.textRight(g, font, mood, right, applyY + 3,
                moodPercent > 0 ? 0xFF5FD38D : moodPercent < 0 ? 0xFFEA6A5E : 0xFF8892A4);

        if (UI.inside(mx, my, right - font.m_92895_(mood), applyY, font.m_92895_(mood), 14))
            screen.tooltip(List.of(
                    tr("store.shelf.demand.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("store.shelf.demand.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // Sold counts and total revenue for this shelf, in 10 pixel rows.
        int statsY = py + 119;
        stat(g, left, right, statsY, "store.shelf.sold_today", UI.number(shelf.soldToday), 0xFFE9ECF2);
        stat(g, left, right, statsY + 10, "store.shelf.sold_total", UI.number(shelf.soldTotal), 0xFFE9ECF2);

        String revenue = UI.tcCompact(shelf.revenueTotal);
        UI.fitted(g, font, str("store.shelf.revenue"), left, statsY + 20, RIGHT_WIDTH - 16 - UI.tcWidth(font, revenue) - 4, 0xFF8892A4);

        UI.tcRight(g, font, right, statsY + 20, revenue, 0xFF5FD4F0);

        // Bottom row of three buttons: (204 - 16 - 6) / 3 = 60 pixels each with 3 pixel gaps; the
        // swap button takes the remaining 62 so the row fills exactly.
        int actionsY = py + 175 - 20;
        int third = (RIGHT_WIDTH - 16 - 6) / 3;

        boolean take = UI.button(g, font, left, actionsY, third, 14, tr("store.shelf.take"), mx, my, shelf.stock > 0, false);

        if (take)
            screen.tooltip(List.of(tr("store.shelf.take.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // While the sold-out action is armed its button says "sure" and uses the accent style.
        boolean odd = isArmed(14);

        boolean clearance = UI.button(g, font, left + third + 3, actionsY, third, 14,
                odd ? tr("store.manage.sure") : tr("store.sold_out"), mx, my, true, odd);

        if (clearance) {
            List<Component> lines = new ArrayList<>();
            lines.add(tr("store.sold_out").m_6881_().m_130940_(ChatFormatting.GOLD));
            lines.add(tr("store.sold_out.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            // The tooltip mentions leftover stock only when there is some.
            if (shelf.stock > 0) lines.add(tr("store.sold_out.stock", UI.number(shelf.stock)).m_6881_().m_130940_(ChatFormatting.YELLOW));
            lines.add(tr("store.manage.confirm").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            screen.tooltip(lines);
        }

        boolean swap = UI.button(g, font, left + (third + 3) * 2, actionsY, RIGHT_WIDTH - 16 - (third + 3) * 2, 14,
                tr("store.shelf.swap"), mx, my, true, false);

        if (swap) {
            // The swap tooltip shows the change fee, or the free message when the fee is zero.
            int fee = Stores.changeFee(store.owned, rate);

            screen.tooltip(List.of(
                    tr("store.shelf.swap").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr(fee > 0 ? "store.shelf.swap.fee" : "store.shelf.swap.free", UI.number(fee))
                            .m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
    }

    private void renderSoldOut(GuiGraphics g, int mx, int my, Store store, Store.Slot shelf, int px, int py, int left) {
        // The price box has no place on this page, so it is hidden here.
        priceBox.m_94194_(false);

        int cx = px + RIGHT_WIDTH / 2;

        ItemStack stack = new ItemStack(shelf.product);

        UI.panel(g, cx - 14, py + 14, 28, 28, 0xFF0C0F14, 0xFF9A7420);
        g.m_280480_(stack, cx - 8, py + 20);
        UI.shade(g, cx - 13, py + 15, 26, 26, 0x80101319);

        // The sign panel is 16 pixels wider than its text and centred on the panel.
        int signW = font.m_92895_(str("store.sold_out.sign")) + 16;

        UI.panel(g, cx - signW / 2, py + 48, signW, 16, UI.withAlpha(0xFFF6C445, 0.18f), 0xFFF6C445);

        UI.textCentered(g, font, str("store.sold_out.sign"), cx, py + 52, 0xFFF6C445);

        UI.textCentered(g, font, UI.fit(font, stack.m_41786_().getString(), RIGHT_WIDTH - 16), cx, py + 70, 0xFFE9ECF2);

        wrapped(g, tr("store.sold_out.long"), left, py + 82, RIGHT_WIDTH - 16, 7, 0xFF8892A4, true);

        // Full-width button in the bottom action row; shelfClicked sends SOLD_OUT for this shelf
        // when it is clicked.
        boolean lift = UI.button(g, font, left, py + 175 - 20, RIGHT_WIDTH - 16, 14, tr("store.sold_out.lift"), mx, my, true, false);

        if (lift)
            screen.tooltip(List.of(tr("store.sold_out.lift.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    private void renderShelfUpgrade(GuiGraphics g, int mx, int my, Store store, int x, int y) {
        int tier = store.shelfTier;

        // At the top tier the label shows only the current capacity and the button is disabled.
        boolean maxed = tier >= Stores.maxShelfTier();
        int cost = Stores.shelfCost(tier);
        boolean canAfford = ClientState.tc >= cost;

        Component label = maxed ? tr("store.shelf.upgrade.max", Stores.shelfCapacity(tier))
                : tr("store.shelf.upgrade", Stores.shelfCapacity(tier), Stores.shelfCapacity(tier + 1));

        // The tooltip is built only when UI.button returns true, as the hover check for this
        // button.
        if (!UI.button(g, font, x, y, SHELF_BUTTON, 12, label, mx, my, !maxed && canAfford, false))
            return;

        List<Component> lines = new ArrayList<>();
        lines.add(tr("store.shelf.upgrade.title").m_6881_().m_130940_(ChatFormatting.GOLD));
        lines.add(tr("store.shelf.upgrade.now", Stores.shelfCapacity(tier)).m_6881_().m_130940_(ChatFormatting.WHITE));

        if (maxed)
            lines.add(tr("store.shelf.upgrade.done").m_6881_().m_130940_(ChatFormatting.GREEN));
        else
            lines.add(tr("store.shelf.upgrade.next", Stores.shelfCapacity(tier + 1), UI.tcAmount(cost))
                    .m_6881_().m_130940_(ChatFormatting.AQUA));

        lines.add(tr("store.shelf.upgrade.desc").m_6881_().m_130940_(ChatFormatting.GRAY));

        // The TC shortfall line is added only while another tier exists.
        if (!maxed && !canAfford)
            lines.add(tr("store.too_poor_tc").m_6881_().m_130940_(ChatFormatting.RED));

        screen.tooltip(lines);
    }

    private void stat(GuiGraphics g, int left, int right, int y, String label, String value, int color) {
        // The value is right-aligned and the label clipped so the two never overlap.
        UI.fitted(g, font, str(label), left, y, right - left - font.m_92895_(value) - 4, 0xFF8892A4);
        UI.textRight(g, font, value, right, y, color);
    }

    private void renderStats(GuiGraphics g, int mx, int my, Store store) {
        int px = cx() + RIGHT_X, py = cy() + PAGE_Y;
        int left = px + 8, right = px + RIGHT_WIDTH - 8;

        // Fourteen past days followed by today.
        int[] days = new int[Stores.HISTORY_DAYS + 1];
        // The past days come first, so index HISTORY_DAYS is today and bar order runs from oldest
        // to newest.
        System.arraycopy(store.revenueHistory, 0, days, 0, Stores.HISTORY_DAYS);

        days[Stores.HISTORY_DAYS] = store.todayRevenue;

        long total = 0;
        // peak starts at 1 so the scaling below never divides by zero; a week with no revenue
        // draws only flat stubs.
        int peak = 1;
        for (int value : days) {
            total += value;
            peak = Math.max(peak, value);
        }

        UI.text(g, font, str("store.stats.chart"), left, py + 6, 0xFF8892A4);

        UI.tcRight(g, font, right, py + 6, UI.tcCompact(total), 0xFF5FD4F0);

        int chartY = py + 17, chartH = 40;

        UI.panel(g, left, chartY, RIGHT_WIDTH - 16, chartH, 0xFF0C0F14, 0xFF2C3442);

        // Bars share the chart width, minus 4 pixels of padding, equally: with 15 days (204 - 20)
        // / 15 = 12 pixels per bar, drawn 10 wide.
        int barW = (RIGHT_WIDTH - 20) / days.length;

        for (int i = 0; i < days.length; i++) {
            int bx = left + 2 + i * barW;
            // Scaled to the 34 usable pixels: a day at half the peak gets 17 pixels. Days that
            // round to 0 get a 1 pixel grey stub instead.
            int height = Math.round((float) ((chartH - 6) * days[i]) / peak);
            boolean today = i == days.length - 1;
            boolean hover = UI.inside(mx, my, bx, chartY, barW, chartH);

            int color = today ? 0xFF5FD4F0 : hover ? 0xFFF6C445 : UI.withAlpha(0xFF5FD4F0, 0.55f);

            if (height > 0)
                g.m_280509_(bx, chartY + chartH - 3 - height, bx + barW - 2, chartY + chartH - 3, color);
            else
                g.m_280509_(bx, chartY + chartH - 4, bx + barW - 2, chartY + chartH - 3, 0xFF2C3442);

            if (hover) {
                // Days ago counts back from today: the first bar is HISTORY_DAYS days ago and the
                // last is 0.
                int daysAgo = days.length - 1 - i;
                // Past sales come from salesHistory at the same index as the revenue bar, and
                // today from todaySales.
                int sold = today ? store.todaySales : store.salesHistory[i];
                screen.tooltip(List.of(
                        MarketUi.ago(daysAgo).m_6881_().m_130940_(ChatFormatting.GRAY),
                        tr("store.stats.day", UI.tcAmount(days[i]), UI.number(sold))
                                .m_6881_().m_130940_(ChatFormatting.AQUA)));
            }
        }

        int rowsY = py + 63, lineH = 10;

        // The cut percent depends on the store and its staff, so it can differ from the bare
        // contract percent.
        int cut = Business.cutPercent(store, ClientState.business.staff);
        stat(g, left, right, rowsY, "store.stats.customers", UI.number(store.todayCustomers), 0xFFE9ECF2);
        stat(g, left, right, rowsY + lineH, "store.stats.sold", UI.number(store.todaySales), 0xFFE9ECF2);
        tcStat(g, left, right, rowsY + lineH * 2, str("store.stats.gross"), store.todayRevenue, 0xFFE9ECF2);
        // The cut is passed negated so it reads as a deduction, and net is revenue minus cut.
        tcStat(g, left, right, rowsY + lineH * 3, str("store.stats.cut", cut), -store.todayCut, 0xFFEA6A5E);
        tcStat(g, left, right, rowsY + lineH * 4, str("store.stats.net"),
                store.todayRevenue - store.todayCut, 0xFF5FD4F0);

        // Shows customers lost to empty shelves and to high prices today.
        UI.fitted(g, font, str("store.stats.missed", store.todayEmpty, store.todayPricey),
                left, rowsY + lineH * 5 + 1, RIGHT_WIDTH - 16, 0xFF5A6373);

        if (UI.inside(mx, my, left, rowsY + lineH * 5 - 1, RIGHT_WIDTH - 16, 12))
            screen.tooltip(List.of(tr("store.stats.missed.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        int reviewsY = py + 129;

        g.m_280509_(left, reviewsY - 3, right, reviewsY - 2, 0xFF2C3442);
        UI.text(g, font, str("store.reviews"), left, reviewsY, 0xFF8892A4);

        // With no reviews only a placeholder is shown and the average is skipped.
        if (store.reviews.isEmpty())
        {
            UI.fitted(g, font, str("store.reviews.none"), left, reviewsY + 13, RIGHT_WIDTH - 16, 0xFF5A6373);
            return;
        }

        double av = store.stars();
        // Formatted with Locale.ROOT so the decimal separator does not depend on the player's
        // locale.
        String score = String.format(Locale.ROOT, "%.1f", av);
        UI.textRight(g, font, score + " (" + store.reviews.size() + ")", right, reviewsY, 0xFFF6C445);

        // Up to three reviews are listed inline, 11 pixels apart; the hover tooltip below lists
        // them all.
        int shown = 0;
        for (Store.Review entry : store.reviews) {
            if (shown >= 3) break;

            int rowY = reviewsY + 12 + shown * 11;
            UI.stars(g, left, rowY, entry.stars(), 5);

            String line = entry.name() + ": " + str("review." + entry.key());

            UI.fitted(g, font, line, left + 48, rowY + 1, 140, 0xFFE9ECF2);
            shown++;
        }

        if (UI.inside(mx, my, left, reviewsY, RIGHT_WIDTH - 16, 46)) {
            List<Component> lines = new ArrayList<>();

            lines.add(tr("store.reviews").m_6881_().m_130940_(ChatFormatting.GOLD));

            for (Store.Review entry : store.reviews)
                lines.add(Component.m_237113_("★".repeat(entry.stars()) + "☆".repeat(5 - entry.stars()) + " ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(entry.name() + ": ").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(tr("review." + entry.key()).m_6881_().m_130940_(ChatFormatting.GRAY)));

            screen.tooltip(lines);
        }
    }

    private void tcStat(GuiGraphics g, int left, int right, int y, String label, int amount, int color) {
        String text = UI.tcAmount(amount);
        // Right-aligns the TC amount and fits the label into what is left.
        int width = UI.tcRight(g, font, right, y, text, color);

        UI.fitted(g, font, label, left, y, right - left - width - 4, 0xFF8892A4);
    }

    private void renderManage(GuiGraphics g, int mx, int my, Store store) {
        int px = cx() + RIGHT_X, py = cy() + PAGE_Y;
        int left = px + 8, right = px + RIGHT_WIDTH - 8;
        double rate = ClientState.feeRate;

        UI.text(g, font, str("store.manage.level"), left, py + 6, 0xFF8892A4);
        UI.textRight(g, font, Stores.levelName(store.level).getString(), right, py + 6, 0xFFF6C445);

        // Level 5 is the top: below it the next level and upgrade cost are shown, at it a disabled
        // button.
        if (store.level < 5) {
            int next = store.level + 1;
            UI.fitted(g, font, str("store.manage.next", Stores.levelName(next).getString()), left, py + 17, RIGHT_WIDTH - 16, 0xFF5A6373);

            int cost = Stores.upgradeCost(store.level);
            boolean hover = UI.button(g, font, left, py + 28, RIGHT_WIDTH - 16, 14,
                    tr("store.manage.upgrade", UI.tcAmount(cost)), mx, my, ClientState.tc >= cost, true);

            // The upgrade tooltip opens from the button or from the "next level" line above it,
            // and notes rent-only effects for rented stores.
            if (hover || UI.inside(mx, my, left, py + 15, RIGHT_WIDTH - 16, 12)) {
                List<Component> lines = new ArrayList<>();
                lines.add(tr("store.manage.upgrade.title", Stores.levelName(next)).m_6881_().m_130940_(ChatFormatting.GOLD));
                lines.add(tr("store.manage.upgrade.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                // Shows the next level's visibility as a percentage and its awareness cap, both
                // read from arrays indexed by level.
                lines.add(tr("store.manage.upgrade.line", Math.round(Stores.VISIBILITY[next] * 100.0) + "%",
                        Stores.AWARENESS_CAP[next] + "%").m_6881_().m_130940_(ChatFormatting.AQUA));
                if (!store.owned) lines.add(tr("store.manage.upgrade.rent").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                if (ClientState.tc < cost) lines.add(tr("store.too_poor_tc").m_6881_().m_130940_(ChatFormatting.RED));
                screen.tooltip(lines);
            }
        } else {
            UI.fitted(g, font, str("store.manage.top"), left, py + 17, RIGHT_WIDTH - 16, 0xFFF6C445);
            UI.button(g, font, left, py + 28, RIGHT_WIDTH - 16, 14, tr("store.manage.top.button"), mx, my, false, true);
        }

        int halfW = 92;

        int advert = Stores.advertCost(store.level);
        // Remaining advert time on the store clock; a positive value shows the running countdown
        // in green.
        long advertLeft = store.advertUntil - ClientState.storeClock;
        UI.fitted(g, font, advertLeft > 0 ? str("store.manage.advert.running", UI.time(advertLeft)) : str("store.manage.advert"),
                left, py + 46 + 3, RIGHT_WIDTH - 16 - halfW - 4, advertLeft > 0 ? 0xFF5FD38D : 0xFF8892A4);

        boolean hoverAdvert = UI.button(g, font, right - halfW, py + 46, halfW, 14,
                tr("store.manage.advert.button", UI.tcAmount(advert)), mx, my, ClientState.tc >= advert, false);

        if (hoverAdvert)
            screen.tooltip(List.of(
                    tr("store.manage.advert").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("store.manage.advert.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));

        int slotPrice = Stores.slotPrice(rate);

        UI.fitted(g, font, str("store.manage.slots", store.slotCount, Stores.MAX_SLOTS), left, py + 63 + 3,
                RIGHT_WIDTH - 16 - halfW - 4, 0xFF8892A4);

        // Enabled only below MAX_SLOTS with enough coins, matching manageClicked and the
        // locked-shelf page.
        boolean hoverSlot = UI.button(g, font, right - halfW, py + 63, halfW, 14, tr("store.manage.slot.button", UI.number(slotPrice)),
                mx, my, store.slotCount < Stores.MAX_SLOTS && ClientState.coins >= slotPrice, false);

        if (hoverSlot)
            screen.tooltip(List.of(
                    tr("store.slot.locked.long", 9).m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr(store.owned ? "store.manage.slot.owned" : "store.manage.slot.rented",
                            Stores.slotUpkeep(1)).m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));

        int restY = py + 80;
        UI.text(g, font, str("store.manage.rest"), left, restY + 3, 0xFF8892A4);

        long today = MarketUi.today();
        // One chip for each of the next REST_AHEAD days, starting tomorrow; a day is active when
        // restDays holds it as a key.
        for (int i = 1; i <= Stores.REST_AHEAD; i++) {
            long day = today + i;
            int dayX = restX(right, i);

            boolean active = store.restDays.containsKey(day);
            boolean hover = UI.inside(mx, my, dayX, restY, 38, 14);

            UI.panel(g, dayX, restY, 38, 14, active ? UI.withAlpha(0xFF5FD38D, 0.25f) : hover ? 0xFF232A36 : 0xFF0C0F14,
                    active ? 0xFF5FD38D : hover ? 0xFF465368 : 0xFF2C3442);

            // The chip label is given day + 1.
            UI.textCentered(g, font, UI.fit(font, str("store.manage.rest.day", day + 1), 34),
                    dayX + 19, restY + 3, active ? 0xFF5FD38D : 0xFF8892A4);

            if (hover) {
                int fee = Stores.restFee(store.owned, rate);

                // Active chips show the amount stored for that day in restDays; inactive ones show
                // the current rest fee, or the free message when it is zero.
                screen.tooltip(List.of(
                        tr("store.manage.rest").m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("store.manage.rest.desc", 2).m_6881_().m_130940_(ChatFormatting.GRAY),
                        tr(active ? "store.manage.rest.cancel" : fee > 0 ? "store.manage.rest.fee" : "store.manage.rest.free",
                                UI.number(active ? (long) store.restDays.get(day) : fee)).m_6881_().m_130940_(ChatFormatting.AQUA)));
            }
        }

        int yy = py + 102;

        g.m_280509_(left, yy - 4, right, yy - 3, 0xFF2C3442);

        // Owned stores show upkeep and rented ones the period rent, each with the staff-adjusted
        // cut.
        String bill = store.owned ? str("store.manage.terms.owned", UI.number(Stores.upkeep(store.type)),
                Business.cutPercent(store, ClientState.business.staff))
                : str("store.manage.terms.rented", UI.number(StoreService.periodRent(store)),
                Business.cutPercent(store, ClientState.business.staff));

        UI.fitted(g, font, bill, left, yy, RIGHT_WIDTH - 16, 0xFF8892A4);

        // Days until the next bill, never below 0; 0 or 1 both use the "tomorrow" wording.
        long due = Math.max(0, store.nextBillDay - today);

        UI.fitted(g, font, str(due <= 1 ? "store.manage.due.tomorrow" : "store.manage.due", due),
                left, yy + 11, RIGHT_WIDTH - 16, 0xFF5A6373);

        // Fee for closing, which depends on type, contract and period rent; the close button is
        // enabled only with enough coins to pay it.
        int fee = Stores.closeFee(store.type, store.owned, StoreService.periodRent(store));
        int feeY = yy + 22;
        // Sale value and close fee share one row, each in half of it: (204 - 16 - 4) / 2 = 92
        // pixels.
        int feeHalf = (RIGHT_WIDTH - 16 - 4) / 2;

        String worth = UI.number(store.saleValue);
        int worthW = UI.coinsRight(g, font, left + feeHalf, feeY, worth, 0xFFF6C445);
        UI.fitted(g, font, str("store.manage.worth"), left, feeY, feeHalf - worthW - 4, 0xFF8892A4);

        String costText = UI.number(fee);

        int costW = UI.coinsRight(g, font, right, feeY, costText, 0xFFEA6A5E);
        UI.fitted(g, font, str("store.manage.fee"), left + feeHalf + 4, feeY, feeHalf - costW - 4, 0xFF8892A4);

        int actY = py + 136;

        // Rented stores get a buyout button priced at the normal buy price; owned ones show what
        // was paid instead.
        if (!store.owned) {
            int buyout = Stores.buyPrice(store.type, rate);
            boolean hover = UI.button(g, font, left, actY, RIGHT_WIDTH - 16, 14, tr("store.manage.buyout", UI.number(buyout)),
                    mx, my, ClientState.coins >= buyout, true);
            if (hover)
                screen.tooltip(List.of(
                        tr("store.manage.buyout.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("store.manage.buyout.desc", Stores.cutPercent(true)).m_6881_().m_130940_(ChatFormatting.GRAY)));
        } else {
            UI.fitted(g, font, str("store.manage.owned", UI.number(store.paid)), left, actY + 3, RIGHT_WIDTH - 16, 0xFFF6C445);
        }

        // Sell and close sit 19 pixels lower, at py + 155, the same row manageClicked tests.
        actY += 19;
        int halfW2 = (RIGHT_WIDTH - 16 - 4) / 2;

        // 9 and 8 are the armed codes for sell and close; the same codes are passed to confirm in
        // manageClicked.
        boolean sellArmed = isArmed(9);
        boolean closeArmed = isArmed(8);
        boolean sell = UI.button(g, font, left, actY, halfW2, 14, sellArmed ? tr("store.manage.sure") : tr("store.manage.sell"),
                mx, my, true, sellArmed);
        boolean close = UI.button(g, font, left + halfW2 + 4, actY, halfW2, 14, closeArmed ? tr("store.manage.sure") : tr("store.manage.close"),
                mx, my, ClientState.coins >= fee, closeArmed);

        // Each tooltip also opens from its matching value in the fee row above, so the worth and
        // fee text explain themselves.
        if (sell || UI.inside(mx, my, left, feeY - 1, halfW2, 10))
            screen.tooltip(List.of(
                    tr("store.manage.sell.title", UI.number(store.saleValue)).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("store.manage.sell.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("store.manage.confirm").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));

        if (close || UI.inside(mx, my, left + halfW2 + 4, feeY - 1, halfW2, 10))
            screen.tooltip(List.of(
                    tr("store.manage.close.title", UI.number(fee)).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr(store.owned ? "store.manage.close.owned" : "store.manage.close.rented").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("store.manage.confirm").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
    }

    /** Left edge of the rest-day chip for the given number of days ahead (1 to 3). */
    private static int restX(int right, int offset) {
        // Chips are 40 pixels apart and end 2 pixels short of right: offset 3 gives right - 38 and
        // offset 1 gives right - 118.
        return right - (3 - offset + 1) * 40 + 2;
    }

    private void rebuildPicker(Store store) {
        // Skips the rebuild, which walks the whole item registry, unless the store,
        // ClientState.revision or the query changed since the last build.
        if (pickerStore == store.id && pickerRevision == ClientState.revision && query.equals(pickerQuery))
            return;

        pickerStore = store.id;
        pickerRevision = ClientState.revision;
        pickerQuery = query;
        pickerItems.clear();

        // Matching is a case-insensitive substring test against the display name, using
        // Locale.ROOT.
        String needle = query.trim().toLowerCase(Locale.ROOT);

        for (Item item : ForgeRegistries.ITEMS) {
            // An item is left out when ClientState.tradable is false at its Item.m_41393_ value,
            // when StockGenerator reports variants for it, or when its category is not among the
            // store's tags.
            if (!ClientState.tradable.get(Item.m_41393_(item)) || StockGenerator.hasVariants(item) || !Category.of(item).in(store.tags))
                continue;

            if (needle.isEmpty() || new ItemStack(item).m_41786_().getString().toLowerCase(Locale.ROOT).contains(needle))
                pickerItems.add(item);
        }
    }

    private void renderPicker(GuiGraphics g, int mx, int my) {
        Store store = store();

        // Rebuilt before drawing so the grid and scroller always use the current list.
        rebuildPicker(store);

        int px = cx(), py = cy();

        UI.button(g, font, px, py, 54, 14, tr("trader.picker.back"), mx, my, true, false);

        UI.panel(g, px + 60, py, 170, 14, 0xFF0C0F14, search.m_93696_() ? 0xFF1F6E86 : 0xFF2C3442);

        UI.sprite(g, UI.Sprite.SEARCH, px + 64, py + 3, 0xFF8892A4);

        // current is null when the selected shelf is locked; the change fee applies only when it
        // already holds a product.
        Store.Slot current = slot < store.slotCount ? store.slots[slot] : null;

        int fee = current == null || current.product == null ? 0 : Stores.changeFee(store.owned, ClientState.feeRate);

        String feeText = fee > 0 ? str("store.picker.fee", UI.number(fee)) : str("store.picker.free");

        UI.textRight(g, font, UI.fit(font, feeText, 136), px + W, py + 3,
                fee > 0 ? 0xFFF6C445 : 0xFF5FD38D);

        int gridX = px + 2, gridY = py + PICKER_Y;
        // Rows rounded up: 45 items in 20 columns give (45 + 19) / 20 = 3 rows.
        int rows = (pickerItems.size() + PICKER_COLUMNS - 1) / PICKER_COLUMNS;

        // The scrollbar sits 4 pixels right of the grid and spans its 9 visible rows.
        pickerScroll.layout(gridX + PICKER_COLUMNS * 18 + 4, gridY, PICKER_ROWS * 18, rows, PICKER_ROWS);
        pickerScroll.render(g, mx, my);

        Item hovered = null;
        for (int row = 0; row < PICKER_ROWS; row++)
            for (int col = 0; col < PICKER_COLUMNS; col++) {
                int x = gridX + col * 18, y = gridY + row * 18;

                UI.slot(g, x, y);

                // The scroll offset is in rows: offset 2, row 1, column 3 gives (1 + 2) * 20 + 3 =
                // 63. Cells past the list stay empty.
                int index = (row + pickerScroll.offset()) * PICKER_COLUMNS + col;

                if (index >= pickerItems.size())
                    continue;

                Item item = pickerItems.get(index);

                g.m_280480_(new ItemStack(item), x + 1, y + 1);

                boolean taken = false;
                // Items already on any shelf of this store are shaded, and get a red hover outline
                // because pickerClicked refuses them.
                for (int s = 0; s < store.slotCount; s++)
                    if (store.slots[s].product == item) taken = true;

                if (taken)
                    UI.shade(g, x + 1, y + 1, 16, 16, 0xB0101319);

                if (UI.inside(mx, my, x, y, 18, 18)) {
                    hovered = item;
                    UI.outline(g, x, y, taken ? 0xFFEA6A5E : 0xFF5FD4F0);
                }
            }

        // With no matches a hint is centred over the empty grid.
        if (pickerItems.isEmpty())
            UI.textCentered(g, font, str("shop.no_match"), px + W / 2, gridY + 76, 0xFF5A6373);

        UI.fitted(g, font, str("store.picker.hint"), px, gridY + PICKER_ROWS * 18 + 3, W, 0xFF5A6373);

        if (hovered != null) {
            ItemStack stack = new ItemStack(hovered);

            List<Component> lines = new ArrayList<>();
            lines.add(Category.of(hovered).displayName().m_6881_().m_130940_(ChatFormatting.DARK_AQUA));

            lines.add(tr("store.picker.value", MarketUi.tcText(MarketUi.tcValue(hovered))).m_6881_().m_130940_(ChatFormatting.AQUA));

            lines.add(tr("store.picker.click").m_6881_().m_130940_(ChatFormatting.GOLD));
            screen.tooltip(stack, lines);
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Overview and create respond only to the left button, and detail takes any button. In the
        // picker a non-left click returns true straight away.
        return switch (mode) {
            case OVERVIEW -> button == 0 && overviewClicked(mx, my);
            case CREATE -> button == 0 && createClicked(mx, my);
            case DETAIL -> detailClicked(mx, my, button);
            case PICKER -> button != 0 || pickerClicked(mx, my);
        };
    }

    private boolean overviewClicked(double mx, double my) {
        List<Store> stores = ClientState.stores;
        // Hit areas mirror renderOverview: four store cards, then the new-store card at the next
        // cell while below MAX_STORES.
        for (int i = 0; i < Math.min(stores.size(), 4); i++)
            if (UI.inside(mx, my, cardX(i), cardY(i), CARD_W, CARD_H)) {
                openStore(stores.get(i).id);
                UI.click();
                return true;
            }

        if (stores.size() < Stores.MAX_STORES
                && UI.inside(mx, my, cardX(stores.size()), cardY(stores.size()), CARD_W, CARD_H)) {
            setMode(Mode.CREATE);
            UI.click();
            return true;
        }

        return false;
    }

    private boolean createClicked(double mx, double my) {
        int x = cx(), y = cy();

        // Focuses the name box and returns false, so the click carries on to the box itself.
        if (UI.inside(mx, my, x, y + 10, FORM_LEFT, 14)) {
            screen.focusBox(nameBox);
            return false;
        }

        for (Stores.Type type : Stores.Type.VALUES)
            if (UI.inside(mx, my, x, y + TYPE_Y + type.ordinal() * TYPE_STEP, FORM_LEFT, 20)) {
                // A new type may allow fewer tags. The loop clears the highest set bit until the
                // count fits, e.g. 0b1011 with maxTags 2 becomes 0b0011.
                createType = type;

                // Drop the highest categories until the new type allows the rest.
                while (Category.count(createTags) > type.maxTags)
                    createTags &= ~Integer.highestOneBit(createTags);
                UI.click();
                return true;
            }

        for (int i = 0; i < 2; i++)
            if (UI.inside(mx, my, x + i * (HALF_W + 4), y + CONTRACT_Y, HALF_W, 16)) {
                createOwned = i == 1;
                UI.click();
                return true;
            }

        int rightX = x + MID_X;

        for (Category category : Category.VALUES) {
            int cx = rightX + (category.ordinal() % 2) * 93;
            int cy = y + TAG_Y + (category.ordinal() / 2) * 16;
            if (!UI.inside(mx, my, cx, cy, TAG_W, 14)) continue;

            // Clicking a locked tag only clears its bit and plays no click sound.
            if (!BusinessTab.licensed(category)) {
                createTags &= ~category.bit();
                return true;
            }

            // Chosen tags toggle off. A new tag is added while there is room; with maxTags 1 it
            // replaces the current tag, and with a larger full set the click changes nothing.
            if (category.in(createTags))
                createTags &= ~category.bit();
            else if (Category.count(createTags) < createType.maxTags)
                createTags |= category.bit();
            else if (createType.maxTags == 1)
                createTags = category.bit();
            UI.click();
            return true;
        }

        int summaryY = y + SUMMARY_Y;

        int innerX = rightX + 7;
        int rightEdge = rightX + FORM_RIGHT - 7;

        int buttonY = summaryY + H - SUMMARY_Y - 22;

        if (UI.inside(mx, my, innerX, buttonY, CANCEL_W, 16)) {
            setMode(Mode.OVERVIEW);
            UI.click();
            return true;
        }

        int createX = innerX + CANCEL_W + 4;

        if (UI.inside(mx, my, createX, buttonY, rightEdge - createX, 16)) {
            // The button is hit-tested even when disabled; the packet goes out only when
            // createReady passes, and the click is consumed either way.
            if (createReady()) {
                // Packet layout for OPEN: store id -1, tag bits in the slot field, type ordinal as
                // value, 1 for buy or 0 for rent, then the trimmed name.
                Network.toServer(new Packets.StoreAction(StoreService.OPEN,
                        -1, createTags, createType.ordinal(), createOwned ? 1 : 0, name.trim()));
                UI.click();
                // The name and tags are reset for the next form; type and contract keep their last
                // choice.
                name = "";
                nameBox.m_94144_("");
                createTags = 0;
                setMode(Mode.OVERVIEW);
            }
            return true;
        }

        return false;
    }

    private boolean detailClicked(double mx, double my, int button) {
        Store store = store();
        int x = cx(), y = cy();

        int sx = x + GRID_X, sy = y + GRID_Y;
        // The 54 by 54 area is the 3x3 grid of 18 pixel cells. Example: a click 40 right and 20
        // down gives row 1, column 2, shelf 5.
        if (UI.inside(mx, my, sx, sy, 54, 54)) {
            int picked = (int) ((my - sy) / 18) * 3 + (int) ((mx - sx) / 18);
            // Selecting another shelf clears box focus, so the price box does not keep focus for
            // the wrong shelf.
            if (picked != slot) {
                slot = picked;

                screen.unfocus();
            }

            boolean carrying = !screen.progressMenu().m_142621_().m_41619_();

            // While carrying, a click on a shelf with a product deposits into it, with 1 as the
            // value for the right button and 0 otherwise. A left click on an empty, unlocked shelf
            // with nothing carried switches to the shelf page.
            if (carrying && picked < store.slotCount && store.slots[picked].product != null)
                send(StoreService.DEPOSIT, store.id, picked, button == 1 ? 1 : 0);
            else if (button == 0 && picked < store.slotCount && store.slots[picked].product == null && !carrying)
                page = Page.SHELF;

            UI.click();
            return true;
        }

        // Everything below the grid reacts to the left button only.
        if (button != 0) return false;

        if (UI.inside(mx, my, x, y, 14, 12)) {
            setMode(Mode.OVERVIEW);
            UI.click();
            return true;
        }

        for (Page def : Page.values())
            if (UI.inside(mx, my, x + RIGHT_X + def.ordinal() * 68, y, PAGE_TAB_W, 12)) {
                // Switching pages drops any pending confirmation and box focus; clicking the
                // active tab is still consumed.
                if (def != page) {
                    page = def;
                    armed = -1;
                    screen.unfocus();

                    UI.click();
                }

                return true;
            }

        // The stats page has no controls, so its clicks are not consumed.
        return switch (page) {
            case SHELF -> shelfClicked(mx, my, store);
            case STATS -> false;
            case MANAGE -> manageClicked(mx, my, store);
        };
    }

    private boolean shelfClicked(double mx, double my, Store store) {
        int px = cx() + RIGHT_X + 8, py = cy() + PAGE_Y;
        int left = px, right = px + RIGHT_WIDTH - 16;

        // The branches below mirror renderShelf's four layouts (locked, empty, sold out, normal),
        // so each tests only the buttons its page draws.
        if (slot >= store.slotCount) {
            if (UI.inside(mx, my, left, py + 175 - 26, RIGHT_WIDTH - 16, 18)) {
                if (store.slotCount < Stores.MAX_SLOTS && ClientState.coins >= Stores.slotPrice(ClientState.feeRate)) {
                    send(StoreService.BUY_SLOT, store.id, 0, 0);

                    UI.click();
                }
                return true;
            }
            return false;
        }

        Store.Slot shelf = store.slots[slot];

        if (shelf.product == null) {
            if (UI.inside(mx, my, left, py + 175 - 26, RIGHT_WIDTH - 16, 18)) {
                setMode(Mode.PICKER);
                UI.click();
                return true;
            }
            return false;
        }

        if (shelf.soldOut(MarketUi.today())) {
            if (UI.inside(mx, my, left, py + 175 - 20, RIGHT_WIDTH - 16, 14)) {
                send(StoreService.SOLD_OUT, store.id, slot, 0);
                UI.click();
                return true;
            }
            return false;
        }

        // Checks tier and TC again before sending, matching the disabled state of the upgrade
        // button.
        if (UI.inside(mx, my, right - SHELF_BUTTON, py + 55, SHELF_BUTTON, 12)) {
            if (store.shelfTier < Stores.maxShelfTier() && ClientState.tc >= Stores.shelfCost(store.shelfTier)) {
                send(StoreService.SHELF, store.id, 0, 0);
                UI.click();
            }
            return true;
        }

        int key = key(store.id, slot), draft = draft(store, shelf);
        int stepY = py + 81;
        // Price steps are 10 cents, or 100 when Screen.m_96638_() is true.
        int step = Screen.m_96638_() ? 100 : 10;

        if (UI.inside(mx, my, left, stepY, 14, 14)) {
            // Draft is clamped to at least 1 cent here and to MAX_PRICE on the plus button, the
            // same limits that enable the buttons.
            setDraft(key, Math.max(1, draft - step));
            return true;
        }
        // Returns false so the click also reaches the price box.
        if (UI.inside(mx, my, left + 16, stepY, 56, 14)) {
            screen.focusBox(priceBox);
            return false;
        }
        if (UI.inside(mx, my, left + 74, stepY, 14, 14)) {
            setDraft(key, Math.min(Stores.MAX_PRICE, draft + step));
            return true;
        }

        if (UI.inside(mx, my, left + 90, stepY, 30, 14)) {
            // Same wanted-price formula as renderShelf, converted to cents and clamped to
            // 1..MAX_PRICE: 3.00 TC becomes 300.
            double fair = shelf.fairCents / 100.0 * shelf.demandPermille / 1000.0;
            if (fair > 0)
                setDraft(key, (int) Math.max(1L, Math.min(Stores.MAX_PRICE, Math.round(fair * 100))));
            return true;
        }

        if (UI.inside(mx, my, left, py + 99, 96, 14)) {
            // Sends only a changed, positive draft. The draft stays in the map after sending until
            // the field is refilled or the product changes.
            if (draft != shelf.price && draft > 0) {
                send(StoreService.SET_PRICE, store.id, slot, draft);
                screen.unfocus();
                UI.click();
            }
            return true;
        }

        int actionsY = py + 175 - 20;
        int third = (RIGHT_WIDTH - 16 - 6) / 3;

        if (UI.inside(mx, my, left, actionsY, third, 14)) {
            // The withdraw button does nothing on an empty shelf, matching its disabled state.
            if (shelf.stock > 0) {
                // Shift takes everything (0), otherwise one stack.
                int max = Screen.m_96638_() ? 0 : new ItemStack(shelf.product).m_41741_();

                send(StoreService.WITHDRAW, store.id, slot, max);
                UI.click();
            }
            return true;
        }

        if (UI.inside(mx, my, left + third + 3, actionsY, third, 14)) {
            // The first click only arms code 14 and the second within CONFIRM_TIME sends; both
            // play the click sound.
            if (confirm(14))
                send(StoreService.SOLD_OUT, store.id, slot, 0);
            UI.click();
            return true;
        }

        // Swap reuses the picker; the change fee shown there is charged by whatever the server
        // does with SET_PRODUCT.
        if (UI.inside(mx, my, left + (third + 3) * 2, actionsY, RIGHT_WIDTH - 16 - (third + 3) * 2, 14)) {
            setMode(Mode.PICKER);

            UI.click();
            return true;
        }

        return false;
    }

    /**
     * Clearing boxKey makes the next render refill the price box from the new draft, so button
     * steps and the fair button show up in the field.
     */
    private void setDraft(int key, int value) {
        drafts.put(key, value);

        boxKey = -1;

        UI.click();
    }

    private boolean manageClicked(double mx, double my, Store store) {
        int left = cx() + RIGHT_X + 8, right = left + RIGHT_WIDTH - 16;
        int py = cy() + PAGE_Y;
        double rate = ClientState.feeRate;

        // Hit areas follow renderManage from top to bottom: upgrade, advert, extra shelf, rest
        // days, buyout, then sell and close.
        if (UI.inside(mx, my, left, py + 28, RIGHT_WIDTH - 16, 14)) {
            if (store.level < 5 && ClientState.tc >= Stores.upgradeCost(store.level))
            {
                send(StoreService.UPGRADE, store.id, 0, 0);
                UI.click();
            }
            return true;
        }

        int halfW = 92;
        if (UI.inside(mx, my, right - halfW, py + 46, halfW, 14)) {
            if (ClientState.tc >= Stores.advertCost(store.level)) {
                send(StoreService.ADVERT, store.id, 0, 0);

                UI.click();
            }
            return true;
        }

        if (UI.inside(mx, my, right - halfW, py + 63, halfW, 14)) {
            if (store.slotCount < Stores.MAX_SLOTS && ClientState.coins >= Stores.slotPrice(rate)) {
                send(StoreService.BUY_SLOT, store.id, 0, 0);

                UI.click();
            }
            return true;
        }

        // The value sent is the number of days ahead, 1 to REST_AHEAD. Clicks on active and
        // inactive chips send the same action.
        for (int i = 1; i <= Stores.REST_AHEAD; i++) {
            if (UI.inside(mx, my, restX(right, i), py + 80, 38, 14)) {
                send(StoreService.REST, store.id, 0, i);
                UI.click();
                return true;
            }
        }

        // The buyout area is live only for rented stores, since owned ones show plain text there.
        if (!store.owned && UI.inside(mx, my, left, py + 136, RIGHT_WIDTH - 16, 14)) {
            if (ClientState.coins >= Stores.buyPrice(store.type, rate)) {
                send(StoreService.BUYOUT, store.id, 0, 0);

                UI.click();
            }
            return true;
        }

        int btnY = py + 155;
        int halfW2 = (RIGHT_WIDTH - 16 - 4) / 2;

        if (UI.inside(mx, my, left, btnY, halfW2, 14)) {
            if (confirm(9))
            {
                // Sends the sale value shown to the player with the request and goes back to the
                // overview at once, without waiting for the server.
                send(StoreService.SELL, store.id, 0, store.saleValue);
                setMode(Mode.OVERVIEW);
            }
            UI.click();
            return true;
        }
        if (UI.inside(mx, my, left + halfW2 + 4, btnY, halfW2, 14)) {
            // The coin check comes before confirm, so a player who cannot pay the fee cannot arm
            // close at all.
            if (ClientState.coins >= Stores.closeFee(store.type, store.owned, StoreService.periodRent(store))) {
                if (confirm(8))
                {
                    send(StoreService.CLOSE, store.id, 0, 0);
                    setMode(Mode.OVERVIEW);
                }
                UI.click();
            }
            return true;
        }

        return false;
    }

    private boolean pickerClicked(double mx, double my) {
        Store store = store();
        int x = cx(), y = cy();

        // Back returns to the detail view of the same store and shelf.
        if (UI.inside(mx, my, x, y, 54, 14)) {
            setMode(Mode.DETAIL);
            UI.click();
            return true;
        }

        // The scrollbar gets the click before the search field and grid.
        if (pickerScroll.mouseClicked(mx, my)) return true;

        // Returns false so the search box itself also receives the click.
        if (UI.inside(mx, my, x + 60, y, 170, 14)) {
            screen.focusBox(search);
            return false;
        }

        int gridX = x + 2, gridY = y + PICKER_Y;
        if (UI.inside(mx, my, gridX, gridY, PICKER_COLUMNS * 18, PICKER_ROWS * 18)) {
            // Same row and column arithmetic as renderPicker, with the scroll offset in rows.
            int index = ((int) ((my - gridY) / 18) + pickerScroll.offset()) * PICKER_COLUMNS + (int) ((mx - gridX) / 18);

            // Ignored when the cell is past the list or the selected shelf is locked.
            if (index < pickerItems.size() && slot < store.slotCount) {
                Item item = pickerItems.get(index);

                // An item can sit on only one shelf of a store.
                for (int s = 0; s < store.slotCount; s++)
                    if (store.slots[s].product == item) return true;

                // The item is sent as its Item.m_41393_ value, the same value the tradable filter
                // uses.
                send(StoreService.SET_PRODUCT, store.id, slot, Item.m_41393_(item));

                // The old shelf's draft is dropped and the box refilled, so a price typed for the
                // previous product does not carry over.
                drafts.remove(key(store.id, slot));

                boxKey = -1;
                UI.click();
                setMode(Mode.DETAIL);
            }

            return true;
        }

        // Any other left click in picker mode is consumed, so it cannot reach anything behind the
        // picker.
        return true;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // Drags only move the picker's scrollbar, and only in picker mode.
        return mode == Mode.PICKER && pickerScroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        pickerScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        if (mode != Mode.PICKER) return false;

        // One row per wheel notch: a positive delta scrolls up by one and a negative delta down by
        // one.
        pickerScroll.scrollBy(-Math.signum(delta));
        return true;
    }

    @Override
    void tick() {
        // Clears an expired confirmation, so the "sure" label disappears once the window passes
        // even without another click.
        if (armed >= 0 && Util.m_137550_() - armedAt >= CONFIRM_TIME)
            armed = -1;
    }

}
