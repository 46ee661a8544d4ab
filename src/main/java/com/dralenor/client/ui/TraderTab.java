/*
 * Draws and handles the trader tab's three pages, switched by tabs along the top of the right
 * column. The market page shows the trader's daily offers, the player's orders with an item
 * picker, and a 3x3 sell grid. The own-stall page shows the player's listings, with a price editor
 * for drafts and buyer haggles for listed items, and the stalls page shows other players' listings
 * for buying and guest haggling. Each render reads the synced ClientState directly and each action
 * is sent as a packet, so nothing here changes trade data locally. Selections are kept as indices
 * or snapshots and re-checked against the latest sync, dropping out once it no longer matches; the
 * two edit boxes are built in init and shown or hidden by boxes.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Trades;
import com.dralenor.economy.Market;
import com.dralenor.economy.Pricing;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.server.PeerService;
import com.dralenor.server.TradeService;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The trader tab, in three pages. Market: the trader's 18 daily offers, the player's orders with an
 * item picker to place new ones, and the 3x3 sell grid with its quote. Stall: the player's own
 * listings, priced and listed here, with the buyers' haggles. Stalls: other players' listings,
 * bought outright or haggled over as a guest.
 */
final class TraderTab extends Tab {
    /**
     * The order here fixes each page tab's position, which is the ordinal times 69 px from the
     * left edge of the right column.
     */
    private enum Page { MARKET, STALL, STALLS }

    /**
     * Offers sit in two rows of nine starting 16 px down, orders in one row at 66 px; GRID_W is
     * the 162 px width of a nine-cell row.
     */
    private static final int COLS = 9, OFFERS_Y = 16, ORDERS_Y = 66, GRID_W = COLS * 18;
    private static final int RIGHT_X = 172, RIGHT_W = 204, PICKER_ROWS = 3, LISTING_ROWS = 3, LOT_ROW = 22;
    /**
     * Log and action-strip offsets shared by the own-stall chat and the guest chat.
     */
    private static final int LOG_Y = 76, LOG_H = 62, ACT_Y = 140;
    /**
     * DAY is the length of a game day in ticks; CONFIRM_MS is how long a first cancel click stays
     * armed, in milliseconds.
     */
    private static final long DAY = 24_000L, CONFIRM_MS = 3000L;

    private Page page = Page.MARKET;

    // market page
    private int selectedOffer = -1;
    /**
     * The item of the selected offer at the time it was picked, so offer() can tell when the slot
     * now holds a different offer.
     */
    private Item selectedOfferItem;
    private int selectedOrder = -1;
    private Item selectedOrderItem;
    /**
     * Clock time in milliseconds of the first cancel click; 0 disarms it.
     */
    private long cancelArmedAt;
    /**
     * While set, the picker replaces the offers and orders grid, and offer() and order() return
     * null.
     */
    private boolean picking;
    private Item pickerItem;
    private int orderQuantity = 1;
    private EditBox search;
    /**
     * Mirror of the search text, kept so init can restore it into a freshly created box.
     */
    private String query = "";
    private final Scroller pickerScroll = new Scroller();
    private final List<Item> pickerItems = new ArrayList<>();
    /**
     * The tradable set and the query the picker list was last built from; the set is compared by
     * reference.
     */
    private BitSet pickerBits;
    private String pickerQuery;

    // own stall page
    private int selectedListing = -1;
    /**
     * Haggle id chosen on the selected listing, or -1 to let thread() pick one.
     */
    private int selectedThread = -1;
    private EditBox priceBox;
    /**
     * Draft price as parsed from the price box, capped at Market.MAX_PRICE.
     */
    private int askPrice;
    /**
     * Negotiable flag for the draft being priced; reset to true whenever another draft is
     * selected.
     */
    private boolean negotiable = true;
    private final Scroller listingScroll = new Scroller();
    private final ChatView chat;

    // other players' stalls
    private Packets.PeerListing lot;
    /**
     * Snapshot of the chosen peer lot; lot() resolves it against the latest sync.
     */
    private final Scroller lotScroll = new Scroller();
    /**
     * A separate view from chat, so the guest log keeps its own scroll state.
     */
    private final ChatView guestChat;

    TraderTab(ProgressScreen screen) {
        super(screen);
        chat = new ChatView(screen, font);
        guestChat = new ChatView(screen, font);
    }

    @Override
    int view() {
        // Maps the market page to 1, the own stall to 2 and the other stalls to 0.
        return page == Page.MARKET ? 1 : page == Page.STALL ? 2 : 0;
    }

    @Override
    void init() {
        // The search box is rebuilt on every init: unframed, limited to 40 characters, and showing
        // a dark hint while empty.
        search = screen.addBox(new EditBox(font, cx() + 60, cy() + 3, 106, 10, tr("trader.picker.search")));
        search.m_94182_(false);
        search.m_94199_(40);
        search.m_94202_(0xFFE9ECF2);
        search.m_257771_(tr("trader.picker.search").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        // Restores the previous query; from then on the responder keeps query in step and restarts
        // the picker scroll.
        search.m_94144_(query);
        search.m_94151_(t -> { query = t; pickerScroll.reset(); });
        // Starts hidden; boxes() decides when it shows.
        search.m_94194_(false);
        // The price box sits inside the draft's price field drawn by renderDraft, to the right of
        // its coin icon.
        priceBox = screen.numberBox(cx() + RIGHT_X + 37, cy() + 61, 46, 7);
        // Refilled from askPrice after a rebuild, and left blank when no price is set yet.
        priceBox.m_94144_(askPrice > 0 ? String.valueOf(askPrice) : "");
        // Each edit re-parses the text and caps the result at MAX_PRICE.
        priceBox.m_94151_(t -> askPrice = Math.min(Market.MAX_PRICE, ProgressScreen.parse(t)));
    }

    /**
     * Showing the tab restores the boxes that hidden() turned off.
     */
    @Override void shown() { boxes(); }

    @Override
    void hidden() {
        search.m_94194_(false);
        priceBox.m_94194_(false);
    }

    /** The search box shows in the picker, the price box on a selected draft. */
    private void boxes() {
        // The search box shows only on the market page while picking; the price box only on the
        // stall page with an unlisted draft selected.
        search.m_94194_(page == Page.MARKET && picking);
        Trades.Listing listing = page == Page.STALL ? listing() : null;
        priceBox.m_94194_(listing != null && !listing.listed);
    }

    private long today() {
        // Game day number from the world time, or 0 without a world; a time of 50,000 ticks is day
        // 2.
        return mc.f_91073_ == null ? 0L : Math.floorDiv(mc.f_91073_.m_46468_(), DAY);
    }

    private Offers.TraderOffer offer() {
        // Null while picking, when the index is out of range, or when the offer at the index is no
        // longer the item that was clicked.
        if (picking || selectedOffer < 0 || selectedOffer >= ClientState.trader.size()) return null;
        Offers.TraderOffer offer = ClientState.trader.get(selectedOffer);
        return offer.stack.m_41720_() == selectedOfferItem ? offer : null;
    }

    private Offers.Order order() {
        // Same checks as offer(), applied to the order row.
        if (picking || selectedOrder < 0 || selectedOrder >= ClientState.orders.size()) return null;
        Offers.Order order = ClientState.orders.get(selectedOrder);
        return order.stack.m_41720_() == selectedOrderItem ? order : null;
    }

    private Trades.Listing listing() {
        // Only slots in unlocked rows count; empty slots also give null.
        int slots = ClientState.listingRows * COLS;
        return selectedListing >= 0 && selectedListing < slots ? ClientState.listings[selectedListing] : null;
    }

    /** The shown thread of a listing: the chosen one, else the first waiting on the player (so a new buyer shows). */
    private Trades.Haggle thread(Trades.Listing listing) {
        // There is no thread for drafts, for missing listings, or for listings without haggles.
        if (listing == null || !listing.listed || listing.threads.isEmpty()) return null;
        // A thread picked by id wins as long as it still exists on the listing.
        Trades.Haggle haggle = listing.thread(selectedThread);
        if (haggle != null) return haggle;
        // Otherwise the first OPEN or ASKING thread; failing that the first thread, unless it is
        // CLOSED, in which case the first THINKING one. So [CLOSED, THINKING, OPEN] gives the OPEN
        // one and [CLOSED, THINKING, CLOSED] the THINKING one.
        haggle = listing.threads.get(0);
        for (Trades.Haggle h : listing.threads)
            if (h.state == Trades.HaggleState.OPEN || h.state == Trades.HaggleState.ASKING) return h;
            else if (h.state == Trades.HaggleState.THINKING && haggle.state == Trades.HaggleState.CLOSED) haggle = h;
        return haggle;
    }

    /** The selected lot as it stands in the last sync, or null once it is gone. */
    private Packets.PeerListing lot() {
        if (lot == null) return null;
        // Matched on owner, slot and listing time, so the same slot relisted later counts as a
        // different lot.
        for (Packets.PeerListing l : ClientState.peerListings)
            if (l.owner().equals(lot.owner()) && l.slot() == lot.slot() && l.listedAt() == lot.listedAt()) return l;
        return null;
    }

    /** The newest guest talk on a lot, or null. */
    private static Packets.PeerTalkView talk(Packets.PeerListing lot) {
        Packets.PeerTalkView found = null;
        // The last matching talk in the synced list wins.
        for (Packets.PeerTalkView t : ClientState.peerTalks)
            if (t.owner().equals(lot.owner()) && t.slot() == lot.slot() && t.listedAt() == lot.listedAt()) found = t;
        return found;
    }

    /** The viewer's last named amount in a thread, or {@code fallback}. */
    private static int lastBid(Trades.Haggle haggle, int fallback) {
        // Walks the log backwards to the newest PLAYER line with a positive amount.
        for (int i = haggle.lines.size() - 1; i >= 0; i--) {
            Trades.Line line = haggle.lines.get(i);
            if (line.who() == Trades.PLAYER && line.amount() > 0) return line.amount();
        }
        return fallback;
    }

    private boolean cancelArmed() {
        // True for 3000 ms after the first cancel click.
        return Util.m_137550_() - cancelArmedAt < CONFIRM_MS;
    }

    private void rebuildPicker() {
        // Rebuilds only when the tradable set object or the query has changed, since a rebuild
        // walks the whole item registry.
        if (pickerBits == ClientState.tradable && query.equals(pickerQuery)) return;
        pickerBits = ClientState.tradable;
        pickerQuery = query;
        pickerItems.clear();
        // Case-insensitive substring match on display names; an empty query keeps every tradable
        // item, in registry order.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (Item item : ForgeRegistries.ITEMS)
            if (ClientState.tradable.get(Item.m_41393_(item)) && (needle.isEmpty()
                    || new ItemStack(item).m_41786_().getString().toLowerCase(Locale.ROOT).contains(needle)))
                pickerItems.add(item);
    }

    // -------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Drops a stall selection whose slot is now empty or locked after a sync.
        if (page == Page.STALL && listing() == null) selectedListing = -1;
        // Runs every frame so box visibility follows sync changes, such as a draft becoming
        // listed.
        boxes();
        renderPages(g, mx, my);
        if (page == Page.MARKET) renderMarket(g, mx, my);
        else if (page == Page.STALL) renderStall(g, mx, my);
        else renderStalls(g, mx, my);
    }

    private void renderPages(GuiGraphics g, int mx, int my) {
        for (Page p : Page.values()) {
            // Tabs are 66 px wide with 3 px between them.
            int x = cx() + RIGHT_X + p.ordinal() * 69, y = cy();
            boolean active = p == page, hover = UI.inside(mx, my, x, y, 66, 14);
            UI.panel(g, x, y, 66, 14, active ? 0xFF0C0F14 : hover ? 0xFF232A36 : 0xFF1B202A,
                    active ? 0xFFF6C445 : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, str("trader.page." + p.name().toLowerCase(Locale.ROOT)), 58),
                    x + 33, y + 3, active ? 0xFFE9ECF2 : 0xFF8892A4);
            // A gold dot marks pages with something waiting: offers on the own stall, or peer
            // talks.
            int waiting = p == Page.STALL ? ClientState.waitingOffers() : p == Page.STALLS ? ClientState.waitingPeers() : 0;
            if (waiting > 0) g.m_280509_(x + 61, y + 2, x + 64, y + 5, 0xFFF6C445);
        }
    }

    /** Icon well, name in its rarity colour and one line under it, at the top of the right panel. */
    private void head(GuiGraphics g, ItemStack stack, String line, int color) {
        int x = cx() + RIGHT_X + 8, y = cy() + 20;
        UI.panel(g, x, y, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        UI.item(g, font, stack, x + 4, y + 4, true);
        // Items above common rarity are named in their rarity's formatting colour made opaque;
        // common items, or rarities without a colour, use plain white.
        Integer rarity = stack.m_41791_().f_43022_.m_126665_();
        UI.fitted(g, font, stack.m_41786_().getString(), x + 30, y + 3, RIGHT_W - 46,
                rarity == null || stack.m_41791_() == Rarity.COMMON ? 0xFFE9ECF2 : 0xFF000000 | rarity);
        UI.fitted(g, font, line, x + 30, y + 14, RIGHT_W - 46, color);
    }

    /** A label and a coin amount after it, in the right panel. */
    private void amount(GuiGraphics g, String key, int y, int amount, int color) {
        int x = cx() + RIGHT_X + 8;
        // The coins start 5 px after the label's measured width.
        UI.coins(g, font, x + UI.text(g, font, str(key), x, y, 0xFF8892A4) + 5, y, UI.number(amount), color);
    }

    private String condition(ItemStack stack) {
        // Enchantment takes precedence over wear; a damaged item shows remaining and maximum
        // durability.
        if (stack.m_41793_()) return str("trader.enchanted");
        if (stack.m_41768_()) return str("service.durability", stack.m_41776_() - stack.m_41773_(), stack.m_41776_());
        return str("trader.condition.new");
    }

    /** A gold dot lifted above the item drawn in a cell. */
    private static void dot(GuiGraphics g, int x, int y) {
        // The pose is pushed 260 units forward so the dot draws over the item icon, then restored.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 260);
        g.m_280509_(x, y, x + 3, y + 3, 0xFFF6C445);
        g.m_280168_().m_85849_();
    }

    // ---- market page ----

    private void renderMarket(GuiGraphics g, int mx, int my) {
        if (picking) renderPicker(g, mx, my);
        else {
            renderOffers(g, mx, my);
            renderOrders(g, mx, my);
        }
        int px = cx() + RIGHT_X + 8;
        // The detail panel on the right is drawn even when nothing is selected.
        UI.panel(g, cx() + RIGHT_X, cy() + 16, RIGHT_W, 68, 0xFF1B202A, 0xFF2C3442);
        Offers.TraderOffer offer = offer();
        Offers.Order order = order();
        // A valid offer wins over an order, and both win over the order form; with none of them, a
        // hint is shown.
        if (offer != null) renderOffer(g, mx, my, offer);
        else if (order != null) renderOrder(g, mx, my, order);
        else if (picking && pickerItem != null) renderOrderForm(g, mx, my, pickerItem);
        else wrapped(g, tr(picking ? "trader.picker.hint" : "trader.pick"), px, cy() + 40, RIGHT_W - 16, 2,
                0xFF5A6373, true);
        renderSell(g, mx, my);
        inventory(g);
    }

    private void renderOffers(GuiGraphics g, int mx, int my) {
        int x0 = cx(), y0 = cy();
        UI.text(g, font, str("trader.offers"), x0, y0 + 3, 0xFF8892A4);
        if (mc.f_91073_ != null) {
            // Ticks left until the next day boundary: a time of 30,000 leaves 24,000 - 6,000 =
            // 18,000.
            String left = UI.time(DAY - Math.floorMod(mc.f_91073_.m_46468_(), DAY));
            UI.textRight(g, font, left, x0 + GRID_W, y0 + 3, 0xFF5A6373);
            // The clock icon goes 12 px left of the right-aligned time text.
            UI.sprite(g, UI.Sprite.CLOCK, x0 + GRID_W - font.m_92895_(left) - 12, y0 + 2, 0xFF5A6373);
        }
        // The discount and each item's heat feed Pricing.trader, both here and when buying.
        int hours = ClientState.discount();
        for (int i = 0; i < 2 * COLS; i++) {
            // Cell i sits at column i % 9 and row i / 9, across 18 cells.
            int x = x0 + i % COLS * 18, y = y0 + OFFERS_Y + i / COLS * 18;
            UI.slot(g, x, y);
            // Cells past the offer count stay empty.
            if (i >= ClientState.trader.size()) continue;
            Offers.TraderOffer offer = ClientState.trader.get(i);
            int heat = ClientState.heat(offer.stack.m_41720_());
            UI.item(g, font, offer.stack, x + 1, y + 1, true);
            // Sold offers are shaded; unsold ones with an anomaly get its mark instead.
            if (offer.sold) UI.shade(g, x + 1, y + 1, 16, 16, 0xB0101319);
            else if (offer.anomaly != 0) freakMark(g, x, y, offer.anomaly);
            // The outline shows only while offer() still accepts the selection.
            if (i == selectedOffer && offer() != null) UI.outline(g, x, y, 0xFFF6C445);
            if (!UI.inside(mx, my, x, y, 18, 18)) continue;
            List<Component> lines = new ArrayList<>();
            lines.add(offer.sold ? tr("shop.sold_out").m_6881_().m_130940_(ChatFormatting.RED)
                    : tr("trader.tooltip.price", UI.number(Pricing.trader(offer.price, hours, heat)))
                            .m_6881_().m_130940_(ChatFormatting.GOLD));
            lines.addAll(priceNotes(offer.anomaly, offer.normalPrice, heat));
            screen.tooltip(offer.stack, lines);
        }
    }

    private void renderOrders(GuiGraphics g, int mx, int my) {
        int x0 = cx(), y0 = cy();
        List<Offers.Order> orders = ClientState.orders;
        // Header with the order count and limit, and the lowest order fee on the right.
        UI.text(g, font, str("trader.orders", orders.size(), PlayerProgress.MAX_ORDERS), x0, y0 + 55, 0xFF8892A4);
        UI.textRight(g, font, str("trader.order.from", UI.number(ClientState.minOrderFee())), x0 + GRID_W, y0 + 55,
                0xFF5A6373);
        long today = today();
        for (int i = 0; i < PlayerProgress.MAX_ORDERS; i++) {
            int x = x0 + i * 18, y = y0 + ORDERS_Y;
            boolean hover = UI.inside(mx, my, x, y, 18, 18);
            // When every order slot is in use, i never equals orders.size(), so no plus cell is
            // drawn.
            if (i == orders.size()) {
                // The free cell after the orders opens the picker.
                g.m_280509_(x, y, x + 18, y + 18, 0xFF2C3442);
                g.m_280509_(x + 1, y + 1, x + 17, y + 17, hover ? 0xFF232A36 : 0xFF14181F);
                UI.textCentered(g, font, "+", x + 9, y + 5, hover ? 0xFFF6C445 : 0xFF5A6373);
                if (hover) screen.tooltip(List.of(tr("trader.order.new").m_6881_().m_130940_(ChatFormatting.GOLD)));
                continue;
            }
            UI.slot(g, x, y);
            // Cells after the new-order cell are plain empty slots.
            if (i > orders.size()) continue;
            Offers.Order order = orders.get(i);
            UI.item(g, font, order.stack, x + 1, y + 1, true);
            // Undelivered orders are shaded, with a clock lifted above the icon; delivered ones
            // get a green outline.
            if (!order.delivered) {
                UI.shade(g, x + 1, y + 1, 16, 16, 0xB0101319);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 260);
                UI.sprite(g, UI.Sprite.CLOCK, x + 5, y + 5, 0xFF8892A4);
                g.m_280168_().m_85849_();
            } else UI.outline(g, x, y, 0xFF5FD38D);
            if (i == selectedOrder && order() != null) UI.outline(g, x, y, 0xFFF6C445);
            if (hover) screen.tooltip(order.stack, List.of(orderStatus(order, today).m_6881_()
                    .m_130940_(order.delivered ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
        }
    }

    private Component orderStatus(Offers.Order order, long today) {
        // Days left never show below 1: delivered orders count down to expiry, others to their due
        // day, flagged as delayed or not.
        if (order.delivered) return tr("trader.order.expires", Math.max(1L, order.expiresDay - today));
        return tr(order.delayed ? "trader.order.delayed" : "trader.order.due", Math.max(1L, order.dueDay - today));
    }

    private void renderPicker(GuiGraphics g, int mx, int my) {
        // Cheap on most frames, since rebuildPicker returns early when nothing has changed.
        rebuildPicker();
        int x0 = cx(), y0 = cy(), gy = y0 + 18;
        UI.button(g, font, x0, y0, 40, 14, tr("trader.picker.back"), mx, my, true, false);
        // The frame turns gold while the search box has focus.
        UI.panel(g, x0 + 44, y0, 126, 14, 0xFF0C0F14, search.m_93696_() ? 0xFF9A7420 : 0xFF2C3442);
        UI.sprite(g, UI.Sprite.SEARCH, x0 + 48, y0 + 3, 0xFF8892A4);
        // Rows are rounded up, so 20 items make 3 rows.
        int rows = (pickerItems.size() + COLS - 1) / COLS;
        // This scroller works in rows, not pixels: the content is the row count and the view 3
        // rows, so offset() is a row index.
        pickerScroll.layout(x0 + GRID_W + 4, gy, PICKER_ROWS * 18, rows, PICKER_ROWS);
        pickerScroll.render(g, mx, my);
        Item hovered = null;
        for (int row = 0; row < PICKER_ROWS; row++)
            for (int col = 0; col < COLS; col++) {
                int x = x0 + col * 18, y = gy + row * 18;
                UI.slot(g, x, y);
                // Item index from the scrolled row and the column; cells past the list stay empty.
                int index = (row + pickerScroll.offset()) * COLS + col;
                if (index >= pickerItems.size()) continue;
                Item item = pickerItems.get(index);
                g.m_280480_(new ItemStack(item), x + 1, y + 1);
                if (item == pickerItem) UI.outline(g, x, y, 0xFFF6C445);
                else if (UI.inside(mx, my, x, y, 18, 18)) UI.outline(g, x, y, 0xFF465368);
                if (UI.inside(mx, my, x, y, 18, 18)) hovered = item;
            }
        if (pickerItems.isEmpty())
            UI.textCentered(g, font, str("shop.no_match"), x0 + GRID_W / 2, gy + 23, 0xFF5A6373);
        UI.fitted(g, font, str("trader.picker.hint"), x0, gy + PICKER_ROWS * 18 + 4, GRID_W, 0xFF5A6373);
        // Hovering shows the item together with its order fee.
        if (hovered != null)
            screen.tooltip(new ItemStack(hovered), List.of(tr("trader.order.fee",
                    UI.number(ClientState.orderFee(hovered))).m_6881_().m_130940_(ChatFormatting.GOLD)));
    }

    private void renderOffer(GuiGraphics g, int mx, int my, Offers.TraderOffer offer) {
        int px = cx() + RIGHT_X + 8, y0 = cy();
        int heat = ClientState.heat(offer.stack.m_41720_());
        // The shown price includes the discount and heat; the buy button is live only when the
        // offer is unsold and affordable.
        int price = Pricing.trader(offer.price, ClientState.discount(), heat);
        boolean afford = price <= ClientState.coins;
        // Stacks of more than one are labelled as lots with their count.
        String unit = offer.stack.m_41613_() > 1 ? str("shop.unit.lot", offer.stack.m_41613_()) : str("shop.unit.single");
        head(g, offer.stack, unit + " · " + condition(offer.stack), 0xFF8892A4);
        priceBanner(g, mx, my, px, y0 + 47, RIGHT_W - 16, offer.anomaly, offer.normalPrice, heat);
        UI.coins(g, font, px, y0 + 68, UI.number(price), afford ? 0xFFF6C445 : 0xFFEA6A5E);
        // The button label says why it is disabled, checking sold out before too poor.
        Component label = offer.sold ? tr("shop.sold_out") : !afford ? tr("shop.too_poor") : tr("trader.buy");
        UI.button(g, font, px + 118, y0 + 64, 70, 16, label, mx, my, !offer.sold && afford, true);
    }

    private void renderOrder(GuiGraphics g, int mx, int my, Offers.Order order) {
        int px = cx() + RIGHT_X + 8, y0 = cy();
        head(g, order.stack, orderStatus(order, today()).getString(), order.delivered ? 0xFF5FD38D : 0xFF8892A4);
        // An undelivered order shows the refund of the fee paid and a cancel button whose label
        // asks for confirmation while armed.
        if (!order.delivered) {
            amount(g, "trader.order.refund", y0 + 68, order.feePaid, 0xFFF6C445);
            UI.button(g, font, px + 118, y0 + 64, 70, 16,
                    tr(cancelArmed() ? "trader.order.cancel.confirm" : "trader.order.cancel"), mx, my, true, false);
            return;
        }
        // Claiming a delivered order costs the trader price with discount and heat, and the banner
        // shows no anomaly.
        int heat = ClientState.heat(order.stack.m_41720_());
        int price = Pricing.trader(order.price, ClientState.discount(), heat);
        boolean afford = price <= ClientState.coins;
        priceBanner(g, mx, my, px, y0 + 47, RIGHT_W - 16, 0, 0, heat);
        UI.coins(g, font, px, y0 + 68, UI.number(price), afford ? 0xFFF6C445 : 0xFFEA6A5E);
        UI.button(g, font, px + 118, y0 + 64, 70, 16, tr(afford ? "trader.order.claim" : "shop.too_poor"),
                mx, my, afford, true);
    }

    private void renderOrderForm(GuiGraphics g, int mx, int my, Item item) {
        int px = cx() + RIGHT_X + 8, y0 = cy(), y = y0 + 64;
        int fee = ClientState.orderFee(item);
        // Placing an order needs a free order slot and enough coins for the fee.
        boolean full = ClientState.orders.size() >= PlayerProgress.MAX_ORDERS, afford = fee <= ClientState.coins;
        head(g, new ItemStack(item), str("trader.order.fee", UI.number(fee)), afford ? 0xFFF6C445 : 0xFFEA6A5E);
        UI.fitted(g, font, str("trader.order.note"), px, y0 + 49, RIGHT_W - 16, 0xFF5A6373);
        // The minus button is live above 1 and the plus button below the order quantity limit;
        // clicks step by 1, or by 10 with shift.
        UI.button(g, font, px, y, 16, 16, Component.m_237113_("-"), mx, my, orderQuantity > 1, false);
        UI.panel(g, px + 18, y, 30, 16, 0xFF0C0F14, 0xFF2C3442);
        UI.textCentered(g, font, String.valueOf(orderQuantity), px + 33, y + 4, 0xFFE9ECF2);
        UI.button(g, font, px + 50, y, 16, 16, Component.m_237113_("+"), mx, my, orderQuantity < PlayerProgress.MAX_ORDER_QUANTITY, false);
        if (UI.inside(mx, my, px, y, 66, 16))
            screen.tooltip(List.of(tr("shop.quantity.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));
        // A full order list is reported before a lack of coins.
        Component label = full ? tr("trader.order.full") : !afford ? tr("shop.too_poor") : tr("trader.order.place");
        UI.button(g, font, px + 118, y, 70, 16, label, mx, my, !full && afford, true);
    }

    private void renderSell(GuiGraphics g, int mx, int my) {
        int px = cx() + RIGHT_X + 8, y0 = cy();
        UI.text(g, font, str("trader.sell"), px, y0 + 87, 0xFF8892A4);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                UI.slot(g, px + c * 18, y0 + 96 + r * 18);
        // The total reads 0 whenever the sell container is empty, whatever quote was last synced.
        int total = screen.progressMenu().sell.m_7983_() ? 0 : ClientState.quoteTotal;
        UI.text(g, font, str("trader.sell.total"), px + 62, y0 + 98, 0xFF8892A4);
        UI.coinsRight(g, font, px + 188, y0 + 110, UI.number(total), total > 0 ? 0xFFF6C445 : 0xFF5A6373);
        // The sell button is live only for a positive total.
        UI.button(g, font, px + 62, y0 + 134, 126, 16, tr("trader.sell.button"), mx, my, total > 0, true);
        wrapped(g, tr("trader.sell.hint"), px, y0 + 156, RIGHT_W - 16, 3, 0xFF5A6373, false);
    }

    // ---- own stall page ----

    private void renderStall(GuiGraphics g, int mx, int my) {
        int x0 = cx(), y0 = cy(), gy = y0 + 16;
        int slots = ClientState.listingRows * COLS, used = 0;
        // Counts filled slots across the whole listings array.
        for (Trades.Listing l : ClientState.listings) if (l != null) used++;
        UI.text(g, font, str("trader.stall", used, slots), x0, y0 + 3, 0xFF8892A4);
        // The scroll range covers the unlocked rows plus one locked row, at least 3 and at most 9;
        // 4 unlocked rows give 5.
        int rows = Math.max(LISTING_ROWS, Math.min(9, ClientState.listingRows + 1));
        // Row-based like the picker, so offset() counts rows.
        listingScroll.layout(x0 + GRID_W + 4, gy, LISTING_ROWS * 18, rows, LISTING_ROWS);
        listingScroll.render(g, mx, my);
        boolean carrying = !screen.progressMenu().m_142621_().m_41619_();
        for (int row = 0; row < LISTING_ROWS; row++)
            for (int col = 0; col < COLS; col++) {
                int x = x0 + col * 18, y = gy + row * 18;
                // Slot index in the listings array, from the scrolled row and the column.
                int slot = (row + listingScroll.offset()) * COLS + col;
                boolean hover = UI.inside(mx, my, x, y, 18, 18);
                // Slots past the unlocked rows are drawn locked.
                if (slot >= slots) {
                    g.m_280509_(x, y, x + 18, y + 18, 0xFF2C3442);
                    g.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF14181F);
                    UI.sprite(g, UI.Sprite.LOCK, x + 5, y + 5, 0xFF465368);
                    continue;
                }
                UI.slot(g, x, y);
                Trades.Listing listing = ClientState.listings[slot];
                // An empty slot is outlined green when the cursor holds an item, since a click
                // then sends it to this slot; without one, the tooltip explains the slot.
                if (listing == null) {
                    if (hover) UI.outline(g, x, y, carrying ? 0xFF5FD38D : 0xFF465368);
                    if (hover && !carrying)
                        screen.tooltip(List.of(tr("trader.stall.empty").m_6881_().m_130940_(ChatFormatting.GRAY)));
                    continue;
                }
                UI.item(g, font, listing.stack, x + 1, y + 1, true);
                // Drafts are half shaded, and a dot marks listings with haggles waiting.
                if (!listing.listed) UI.shade(g, x + 1, y + 1, 16, 16, 0x80101319);
                if (listing.waiting() > 0) dot(g, x + 14, y + 1);
                if (slot == selectedListing) UI.outline(g, x, y, 0xFFF6C445);
                else if (hover) UI.outline(g, x, y, 0xFF465368);
                if (hover) screen.tooltip(listing.stack, List.of(listing.listed
                        ? tr("trader.tooltip.price", UI.number(listing.price)).m_6881_().m_130940_(ChatFormatting.GOLD)
                        : tr("trader.stall.draft").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        // Rows can be bought until there are 9; the button shows the row price and needs that many
        // coins.
        boolean more = ClientState.listingRows < 9;
        UI.button(g, font, x0, y0 + 72, GRID_W, 12, more ? tr("trader.stall.row", UI.number(ClientState.listingRowPrice))
                : tr("trader.stall.rows_max"), mx, my, more && ClientState.coins >= ClientState.listingRowPrice, false);
        inventory(g);

        UI.panel(g, x0 + RIGHT_X, gy, RIGHT_W, 174, 0xFF1B202A, 0xFF2C3442);
        Trades.Listing listing = listing();
        if (listing == null) {
            wrapped(g, tr("trader.stall.empty"), x0 + RIGHT_X + 8, y0 + 90, RIGHT_W - 16, 3, 0xFF5A6373, true);
            return;
        }
        // Listed items show their haggles; unlisted ones show the pricing form.
        if (listing.listed) renderListed(g, mx, my, listing);
        else renderDraft(g, mx, my, listing);
    }

    private void renderDraft(GuiGraphics g, int mx, int my, Trades.Listing listing) {
        int px = cx() + RIGHT_X + 8, y0 = cy(), y = y0 + 58;
        head(g, listing.stack, str("trader.stall.draft"), 0xFF8892A4);
        // The fair value is shown as the reference for the asking price.
        amount(g, "trader.stall.fair", y0 + 47, listing.fair, 0xFFF6C445);
        UI.button(g, font, px, y, 14, 14, Component.m_237113_("-"), mx, my, askPrice > 1, false);
        UI.panel(g, px + 16, y, 62, 14, 0xFF0C0F14, priceBox.m_93696_() ? 0xFF9A7420 : 0xFF2C3442);
        UI.sprite(g, UI.Sprite.COIN, px + 19, y + 2);
        UI.button(g, font, px + 80, y, 14, 14, Component.m_237113_("+"), mx, my, askPrice < Market.MAX_PRICE, false);
        // The stars rate the asking price against the fair value through Market.interest, on a
        // four-star scale.
        UI.stars(g, px + 100, y + 3, Market.interest(askPrice, listing.fair), 4);
        UI.button(g, font, px, y0 + 76, RIGHT_W - 16, 14,
                tr(negotiable ? "trader.stall.negotiable" : "trader.stall.fixed"), mx, my, true, false);
        // Listing needs a price from 1 to MAX_PRICE; withdrawing is always available.
        boolean valid = askPrice >= 1 && askPrice <= Market.MAX_PRICE;
        UI.button(g, font, px, y0 + 94, 92, 16, tr("trader.stall.list"), mx, my, valid, true);
        UI.button(g, font, px + 96, y0 + 94, 92, 16, tr("trader.stall.withdraw"), mx, my, true, false);
    }

    private void renderListed(GuiGraphics g, int mx, int my, Trades.Listing listing) {
        int px = cx() + RIGHT_X + 8, y0 = cy();
        head(g, listing.stack, str(listing.negotiable ? "trader.stall.negotiable" : "trader.stall.fixed"), 0xFF8892A4);
        amount(g, "trader.stall.asking", y0 + 47, listing.price, 0xFFF6C445);
        UI.stars(g, px + 96, y0 + 46, Market.interest(listing.price, listing.fair), 4);
        // Remove sends the same withdraw action as a draft's withdraw button.
        UI.button(g, font, px + 136, y0 + 45, 52, 12, tr("trader.stall.remove"), mx, my, true, false);
        Trades.Haggle haggle = thread(listing);
        if (haggle == null) {
            wrapped(g, tr("trader.stall.quiet"), px, y0 + 100, RIGHT_W - 16, 3, 0xFF5A6373, true);
            return;
        }
        // One 45 px tab per thread, 47 px apart, up to MAX_THREADS.
        for (int i = 0; i < Math.min(Market.MAX_THREADS, listing.threads.size()); i++) {
            Trades.Haggle h = listing.threads.get(i);
            int x = px + i * 47, y = y0 + 60;
            boolean on = h.id == haggle.id, hover = UI.inside(mx, my, x, y, 45, 12);
            // Threads waiting on the player get an amber frame; the shown thread gets a gold one.
            boolean waiting = h.state == Trades.HaggleState.OPEN || h.state == Trades.HaggleState.ASKING;
            UI.panel(g, x, y, 45, 12, on || hover ? 0xFF232A36 : 0xFF0C0F14,
                    on ? 0xFFF6C445 : waiting ? 0xFF9A7420 : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, h.buyer, 41), x + 23, y + 2,
                    h.state == Trades.HaggleState.CLOSED ? 0xFF5A6373 : 0xFFE9ECF2);
            if (hover) screen.tooltip(List.of(Component.m_237113_(h.buyer).m_130940_(ChatFormatting.GOLD),
                    Component.m_237113_(ChatView.personaLabel(h)).m_130940_(ChatFormatting.GRAY)));
        }
        // Key for the log and actions, distinct for each slot and haggle id while ids stay under
        // 4099; slot 2 and id 5 give 8203.
        long serial = selectedListing * 4099L + haggle.id;
        // The suggested counter lies halfway between the buyer's offer and the asking price,
        // rounded by Market.nice: 80 and 100 give nice(90.0).
        int middle = Market.nice((haggle.offer + listing.price) / 2.0);
        chat.renderLog(g, mx, my, px, y0 + LOG_Y, RIGHT_W - 16, LOG_H, haggle, serial);
        // As seller, the player may answer with anything from one above the buyer's offer up to
        // the asking price.
        chat.renderActions(g, mx, my, px, px + RIGHT_W - 16, y0 + ACT_Y, haggle, haggle.offer + 1, listing.price,
                middle, middle, serial);
    }

    // ---- other players' stalls ----

    private void renderStalls(GuiGraphics g, int mx, int my) {
        int x0 = cx(), y0 = cy(), ly = y0 + 16;
        List<Packets.PeerListing> lots = ClientState.peerListings;
        UI.panel(g, x0, ly, GRID_W + 8, 174, 0xFF1B202A, 0xFF2C3442);
        Packets.PeerListing chosen = lot();
        if (lots.isEmpty()) wrapped(g, tr("trader.stalls.empty"), x0 + 8, ly + 70, GRID_W - 8, 3, 0xFF5A6373, true);
        // Pixel scroll: one LOT_ROW per lot against a 170 px view.
        lotScroll.layout(x0 + GRID_W + 2, ly + 2, 170, lots.size() * LOT_ROW, 170);
        // Clips the rows to the list panel.
        g.m_280588_(x0 + 1, ly + 1, x0 + GRID_W + 1, ly + 173);
        for (int row = 0; row < lots.size(); row++) {
            int y = ly + 2 + row * LOT_ROW - lotScroll.offset();
            // Rows wholly outside the panel are skipped.
            if (y + LOT_ROW < ly || y > ly + 174) continue;
            // The highlighted row is the one equal to the lot resolved from the latest sync.
            renderLot(g, mx, my, x0 + 2, y, lots.get(row), chosen != null && lots.get(row).equals(chosen));
        }
        g.m_280618_();
        lotScroll.render(g, mx, my);

        int px = x0 + RIGHT_X + 8;
        UI.panel(g, x0 + RIGHT_X, ly, RIGHT_W, 174, 0xFF1B202A, 0xFF2C3442);
        if (chosen == null) {
            wrapped(g, tr("trader.stalls.hint"), px, y0 + 90, RIGHT_W - 16, 3, 0xFF5A6373, true);
            return;
        }
        // Buying is live when coins cover the price; the haggle button only on negotiable lots
        // without an active talk.
        boolean afford = ClientState.coins >= chosen.price();
        Packets.PeerTalkView talk = talk(chosen);
        boolean talking = talk != null && talk.haggle().state != Trades.HaggleState.CLOSED;
        head(g, chosen.stack(), str("trader.stalls.seller", chosen.name()), 0xFF8892A4);
        amount(g, "trader.stall.asking", y0 + 47, chosen.price(), afford ? 0xFFF6C445 : 0xFFEA6A5E);
        UI.stars(g, px + 152, y0 + 46, Market.interest(chosen.price(), chosen.fair()), 4);
        UI.button(g, font, px, y0 + 58, 92, 16, tr(afford ? "trader.buy" : "shop.too_poor"), mx, my, afford, true);
        UI.button(g, font, px + 96, y0 + 58, 92, 16, tr(chosen.negotiable() ? "trader.stalls.haggle" : "trader.stall.fixed"),
                mx, my, chosen.negotiable() && !talking, false);
        // With no talk yet, only the hint is shown below the buttons.
        if (talk == null) {
            wrapped(g, tr("trader.stalls.hint"), px, y0 + 100, RIGHT_W - 16, 3, 0xFF5A6373, true);
            return;
        }
        Trades.Haggle haggle = talk.haggle();
        // The suggested amount lies halfway between the seller's offer and the player's own last
        // bid, falling back to the fair value before the player has named one.
        int middle = Market.nice((haggle.offer + lastBid(haggle, chosen.fair())) / 2.0);
        guestChat.renderLog(g, mx, my, px, y0 + LOG_Y, RIGHT_W - 16, LOG_H, haggle, haggle.id);
        // As buyer, the player may bid from 1 up to one below the seller's current offer.
        guestChat.renderActions(g, mx, my, px, px + RIGHT_W - 16, y0 + ACT_Y, haggle, 1, haggle.offer - 1,
                middle, middle, haggle.id);
    }

    private void renderLot(GuiGraphics g, int mx, int my, int x, int y, Packets.PeerListing lot, boolean chosen) {
        int w = GRID_W - 4;
        boolean hover = UI.inside(mx, my, x, y, w, LOT_ROW - 1);
        // Row background on hover or selection, plus a gold bar on the chosen lot.
        if (chosen || hover) g.m_280509_(x, y, x + w, y + LOT_ROW - 1, 0xFF232A36);
        if (chosen) g.m_280509_(x, y, x + 2, y + LOT_ROW - 1, 0xFFF6C445);
        UI.slot(g, x + 3, y + 1);
        UI.item(g, font, lot.stack(), x + 4, y + 2, true);
        // The price is drawn first so the item name can be fitted into the width left of it.
        int priceW = UI.coinsRight(g, font, x + w - 3, y + 2, UI.number(lot.price()),
                ClientState.coins >= lot.price() ? 0xFFF6C445 : 0xFFEA6A5E);
        UI.fitted(g, font, lot.stack().m_41786_().getString(), x + 25, y + 2, w - 31 - priceW, 0xFFE9ECF2);
        // Fixed-price lots add the fixed mark after the seller's name.
        String seller = lot.negotiable() ? lot.name() : lot.name() + " · " + str("trader.stall.fixed");
        UI.fitted(g, font, seller, x + 25, y + 12, w - 32, 0xFF5A6373);
        Packets.PeerTalkView talk = talk(lot);
        // A dot marks lots whose guest talk is OPEN.
        if (talk != null && talk.haggle().state == Trades.HaggleState.OPEN) dot(g, x + w - 5, y + 14);
        if (hover) screen.tooltip(lot.stack(), List.of());
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return false;
        // Page tabs take any left click on them; a click on the current page changes nothing but
        // is still consumed.
        for (Page p : Page.values())
            if (UI.inside(mx, my, cx() + RIGHT_X + p.ordinal() * 69, cy(), 66, 14)) {
                if (p != page) {
                    page = p;
                    boxes();
                    UI.click();
                }
                return true;
            }
        // Any other click goes to the current page.
        return switch (page) {
            case MARKET -> marketClicked(mx, my);
            case STALL -> stallClicked(mx, my);
            case STALLS -> stallsClicked(mx, my);
        };
    }

    private boolean marketClicked(double mx, double my) {
        int x0 = cx(), y0 = cy(), px = x0 + RIGHT_X + 8;
        if (picking) {
            // Picker mode checks the scroll bar, the back button, the search field, then the item
            // grid.
            if (pickerScroll.mouseClicked(mx, my)) return true;
            if (UI.inside(mx, my, x0, y0, 40, 14)) {
                // Leaving the picker clears its item and hides the search box.
                picking = false;
                pickerItem = null;
                boxes();
                UI.click();
                return true;
            }
            if (UI.inside(mx, my, x0 + 44, y0, 126, 14)) {
                // Focus goes to the search box, and the click is reported as unhandled.
                screen.focusBox(search);
                return false;
            }
            if (UI.inside(mx, my, x0, y0 + 18, GRID_W, PICKER_ROWS * 18)) {
                // Picker cell from the click, with the scroll offset in rows: 40 px below the grid
                // top and 60 px across at offset 2 gives (2 + 2) * 9 + 3 = 39.
                int index = ((int) (my - y0 - 18) / 18 + pickerScroll.offset()) * COLS + (int) (mx - x0) / 18;
                if (index < pickerItems.size()) {
                    pickerItem = pickerItems.get(index);
                    // A new pick resets the quantity to 1.
                    orderQuantity = 1;
                    UI.click();
                }
                return true;
            }
        } else {
            // The offers area is two 18 px rows tall.
            if (UI.inside(mx, my, x0, y0 + OFFERS_Y, GRID_W, 36)) {
                // The offer index is row * 9 + column; clicks on empty cells are consumed without
                // selecting anything.
                int i = (int) (my - y0 - OFFERS_Y) / 18 * COLS + (int) (mx - x0) / 18;
                if (i < ClientState.trader.size()) {
                    selectedOffer = i;
                    selectedOfferItem = ClientState.trader.get(i).stack.m_41720_();
                    // Selecting an offer drops the order selection, and the reverse happens below,
                    // so only one detail view shows.
                    selectedOrder = -1;
                    UI.click();
                }
                return true;
            }
            if (UI.inside(mx, my, x0, y0 + ORDERS_Y, GRID_W, 18)) {
                int i = (int) (mx - x0) / 18;
                if (i < ClientState.orders.size()) {
                    selectedOrder = i;
                    selectedOrderItem = ClientState.orders.get(i).stack.m_41720_();
                    selectedOffer = -1;
                    // A new order selection disarms any pending cancel.
                    cancelArmedAt = 0L;
                    UI.click();
                } else if (i == ClientState.orders.size()) {
                    picking = true;
                    pickerItem = null;
                    pickerScroll.reset();
                    boxes();
                    UI.click();
                }
                return true;
            }
        }
        if (UI.inside(mx, my, px + 62, y0 + 134, 126, 16)) {
            // Sells only when the grid holds something and the last quote is positive.
            if (!screen.progressMenu().sell.m_7983_() && ClientState.quoteTotal > 0) {
                Network.toServer(new Packets.Sell());
                UI.click();
            }
            return true;
        }
        // Clicks outside the right detail panel are left unhandled.
        if (!UI.inside(mx, my, x0 + RIGHT_X, y0 + 16, RIGHT_W, 68)) return false;
        // All three detail views share this button position.
        boolean action = UI.inside(mx, my, px + 118, y0 + 64, 70, 16);
        Offers.TraderOffer offer = offer();
        Offers.Order order = order();
        if (offer != null && action) {
            Item item = offer.stack.m_41720_();
            // Re-checks the sold state and affordability using the same discounted price as shown;
            // the packet carries the offer index, the item id and the base price.
            if (!offer.sold && Pricing.trader(offer.price, ClientState.discount(), ClientState.heat(item)) <= ClientState.coins) {
                Network.toServer(new Packets.BuyTrader(selectedOffer, Item.m_41393_(item), offer.price));
                UI.click();
            }
        } else if (order != null && action) {
            Item item = order.stack.m_41720_();
            // Claiming a delivered order repeats the affordability check from renderOrder.
            if (order.delivered) {
                if (Pricing.trader(order.price, ClientState.discount(), ClientState.heat(item)) <= ClientState.coins) {
                    Network.toServer(new Packets.OrderSlot(selectedOrder, Item.m_41393_(item), true));
                    UI.click();
                }
            } else if (cancelArmed()) {
                cancelArmedAt = 0L;
                Network.toServer(new Packets.OrderSlot(selectedOrder, Item.m_41393_(item), false));
                UI.click();
            } else {
                cancelArmedAt = Util.m_137550_();
                UI.click();
            }
        } else if (picking && pickerItem != null) {
            // Shift multiplies quantity steps by ten; the result is clamped between 1 and the
            // order quantity limit.
            int step = Screen.m_96638_() ? 10 : 1;
            if (UI.inside(mx, my, px, y0 + 64, 16, 16) && orderQuantity > 1) {
                orderQuantity = Math.max(1, orderQuantity - step);
                UI.click();
            } else if (UI.inside(mx, my, px + 50, y0 + 64, 16, 16) && orderQuantity < PlayerProgress.MAX_ORDER_QUANTITY) {
                orderQuantity = Math.min(PlayerProgress.MAX_ORDER_QUANTITY, orderQuantity + step);
                UI.click();
            } else if (action) {
                int id = Item.m_41393_(pickerItem), fee = ClientState.orderFee(pickerItem);
                // Placing re-checks for a free slot, that the item is still tradable, and that the
                // fee is affordable.
                if (ClientState.orders.size() < PlayerProgress.MAX_ORDERS && ClientState.tradable.get(id) && fee <= ClientState.coins) {
                    Network.toServer(new Packets.PlaceOrder(id, orderQuantity, fee));
                    UI.click();
                }
            }
        }
        return true;
    }

    private boolean stallClicked(double mx, double my) {
        int x0 = cx(), y0 = cy(), px = x0 + RIGHT_X + 8;
        // The stall grid checks the scroll bar first, then slot clicks using the row offset.
        if (listingScroll.mouseClicked(mx, my)) return true;
        if (UI.inside(mx, my, x0, y0 + 16, GRID_W, LISTING_ROWS * 18)) {
            int slot = ((int) (my - y0 - 16) / 18 + listingScroll.offset()) * COLS + (int) (mx - x0) / 18;
            // Locked slots swallow the click.
            if (slot >= ClientState.listingRows * COLS) return true;
            Trades.Listing listing = ClientState.listings[slot];
            if (listing == null) {
                // On an empty slot, an item held on the cursor is sent for this slot; without one,
                // nothing happens.
                if (!screen.progressMenu().m_142621_().m_41619_()) {
                    Network.toServer(new Packets.ListingPut(slot));
                    UI.click();
                }
                return true;
            }
            // Selecting another listing clears the chosen thread; a draft starts as negotiable and
            // priced at its fair value.
            if (slot != selectedListing) {
                selectedListing = slot;
                selectedThread = -1;
                if (!listing.listed) {
                    negotiable = true;
                    // Setting the box text also updates askPrice through its responder.
                    priceBox.m_94144_(String.valueOf(listing.fair));
                }
                boxes();
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, x0, y0 + 72, GRID_W, 12)) {
            // Buys a listing row only while there are fewer than 9 rows and the row is affordable;
            // the slot field is 0 here.
            if (ClientState.listingRows < 9 && ClientState.coins >= ClientState.listingRowPrice) {
                Network.toServer(new Packets.ListingAction(0, TradeService.ACTION_BUY_ROW, 0, false));
                UI.click();
            }
            return true;
        }
        Trades.Listing listing = listing();
        // Detail clicks need a selected listing and a pointer inside the right panel.
        if (listing == null || !UI.inside(mx, my, x0 + RIGHT_X, y0 + 16, RIGHT_W, 174)) return false;
        if (!listing.listed) {
            // Price steps come from Market.step for the current price, times five with shift.
            int step = Market.step(askPrice) * (Screen.m_96638_() ? 5 : 1);
            if (UI.inside(mx, my, px, y0 + 58, 14, 14)) {
                // Changes go through the box so its text and askPrice stay in step; the price
                // never drops below 1.
                if (askPrice > 1) priceBox.m_94144_(String.valueOf(Math.max(1, askPrice - step)));
            } else if (UI.inside(mx, my, px + 80, y0 + 58, 14, 14)) {
                if (askPrice < Market.MAX_PRICE) priceBox.m_94144_(String.valueOf(Math.min(Market.MAX_PRICE, askPrice + step)));
            } else if (UI.inside(mx, my, px + 16, y0 + 58, 62, 14)) {
                screen.focusBox(priceBox);
                // Clicking the field focuses the box and leaves the click unhandled.
                return false;
            } else if (UI.inside(mx, my, px, y0 + 76, RIGHT_W - 16, 14)) {
                negotiable = !negotiable;
            } else if (UI.inside(mx, my, px, y0 + 94, 92, 16)) {
                // The list action is refused for a price outside 1..MAX_PRICE.
                if (askPrice < 1 || askPrice > Market.MAX_PRICE) return true;
                Network.toServer(new Packets.ListingAction(selectedListing, TradeService.ACTION_LIST, askPrice, negotiable));
            } else if (UI.inside(mx, my, px + 96, y0 + 94, 92, 16)) {
                Network.toServer(new Packets.ListingAction(selectedListing, TradeService.ACTION_WITHDRAW, 0, false));
            } else return true;
            UI.click();
            return true;
        }
        // Remove button of a listed item.
        if (UI.inside(mx, my, px + 136, y0 + 45, 52, 12)) {
            Network.toServer(new Packets.ListingAction(selectedListing, TradeService.ACTION_WITHDRAW, 0, false));
            UI.click();
            return true;
        }
        // Thread tabs select by haggle id, so the choice survives reordering.
        for (int i = 0; i < Math.min(Market.MAX_THREADS, listing.threads.size()); i++)
            if (UI.inside(mx, my, px + i * 47, y0 + 60, 45, 12)) {
                selectedThread = listing.threads.get(i).id;
                UI.click();
                return true;
            }
        Trades.Haggle haggle = thread(listing);
        // Listings without haggles take the click and do nothing more.
        if (haggle == null) return true;
        if (chat.scroll.mouseClicked(mx, my)) return true;
        // The range and middle match those drawn in renderListed.
        ChatView.Click c = chat.clicked(mx, my, px, px + RIGHT_W - 16, y0 + ACT_Y, haggle, haggle.offer + 1,
                listing.price, Market.nice((haggle.offer + listing.price) / 2.0));
        if (c != null) {
            // Pins the answered thread so thread() keeps showing it after its state changes.
            selectedThread = haggle.id;
            Network.toServer(new Packets.HaggleAction(selectedListing, haggle.id, c.action(), c.amount(), c.move()));
        }
        return true;
    }

    private boolean stallsClicked(double mx, double my) {
        int x0 = cx(), y0 = cy(), px = x0 + RIGHT_X + 8, ly = y0 + 16;
        if (lotScroll.mouseClicked(mx, my)) return true;
        List<Packets.PeerListing> lots = ClientState.peerListings;
        if (UI.inside(mx, my, x0, ly, GRID_W + 2, 174)) {
            // Row under the pointer; the my >= ly + 2 check stops clicks in the 2 px top margin
            // from picking row 0, since -1 / 22 truncates to 0.
            int row = (int) (my - ly - 2 + lotScroll.offset()) / LOT_ROW;
            if (row >= 0 && row < lots.size() && my >= ly + 2) {
                lot = lots.get(row);
                UI.click();
            }
            return true;
        }
        Packets.PeerListing chosen = lot();
        if (chosen == null || !UI.inside(mx, my, x0 + RIGHT_X, ly, RIGHT_W, 174)) return false;
        Packets.PeerTalkView talk = talk(chosen);
        // Buy identifies the lot by owner, slot and listing time, and carries the price shown.
        if (UI.inside(mx, my, px, y0 + 58, 92, 16)) {
            if (ClientState.coins >= chosen.price()) {
                Network.toServer(new Packets.PeerStall(PeerService.BUY, chosen.owner(), chosen.slot(),
                        chosen.listedAt(), chosen.price()));
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, px + 96, y0 + 58, 92, 16)) {
            // Opening a haggle repeats the rule that enables the button: a negotiable lot with no
            // talk, or only a closed one.
            if (chosen.negotiable() && (talk == null || talk.haggle().state == Trades.HaggleState.CLOSED)) {
                Network.toServer(new Packets.PeerStall(PeerService.OPEN, chosen.owner(), chosen.slot(),
                        chosen.listedAt(), chosen.price()));
                UI.click();
            }
            return true;
        }
        // Without a talk there is no guest chat to click.
        if (talk == null) return true;
        if (guestChat.scroll.mouseClicked(mx, my)) return true;
        Trades.Haggle haggle = talk.haggle();
        ChatView.Click c = guestChat.clicked(mx, my, px, px + RIGHT_W - 16, y0 + ACT_Y, haggle, 1, haggle.offer - 1,
                Market.nice((haggle.offer + lastBid(haggle, chosen.fair())) / 2.0));
        if (c != null)
            Network.toServer(new Packets.HaggleAction(talk.slot(), haggle.id, c.action(), c.amount(), c.move()));
        return true;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // The first scroller being dragged takes the drag.
        return pickerScroll.mouseDragged(my) || listingScroll.mouseDragged(my) || lotScroll.mouseDragged(my)
                || chat.scroll.mouseDragged(my) || guestChat.scroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        // Every scroller is released, whichever page is showing.
        pickerScroll.mouseReleased();
        listingScroll.mouseReleased();
        lotScroll.mouseReleased();
        chat.scroll.mouseReleased();
        guestChat.scroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        int x0 = cx(), y0 = cy(), px = x0 + RIGHT_X + 8;
        // On the other stalls list, one notch scrolls one LOT_ROW in pixels.
        if (page == Page.STALLS && UI.inside(mx, my, x0, y0 + 16, GRID_W + 8, 174)) {
            lotScroll.scrollBy(-delta * LOT_ROW);
            return true;
        }
        // The picker and the own-stall grid scroll one row per notch, over their top 56 px.
        Scroller grid = page == Page.MARKET ? (picking ? pickerScroll : null) : page == Page.STALL ? listingScroll : null;
        if (grid != null && UI.inside(mx, my, x0, y0 + 16, GRID_W + 8, 56)) {
            grid.scrollBy(-Math.signum(delta));
            return true;
        }
        // On the stall page, other wheel input goes to the log of the shown thread.
        if (page == Page.STALL) return thread(listing()) != null
                && chat.logScrolled(mx, my, px, y0 + LOG_Y, RIGHT_W - 16, LOG_H, delta);
        Packets.PeerListing chosen = page == Page.STALLS ? lot() : null;
        // On the stalls page, it goes to the guest log of the chosen lot.
        return chosen != null && talk(chosen) != null
                && guestChat.logScrolled(mx, my, px, y0 + LOG_Y, RIGHT_W - 16, LOG_H, delta);
    }
}
