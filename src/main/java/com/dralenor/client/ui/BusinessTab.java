/*
 * Draws the business tab of the progress screen and turns clicks on it into requests to the
 * server. The tab has four pages: store upgrades, suppliers, staff and licenses. Every frame, the
 * render methods read the business ledger and the store list from ClientState. The matching click
 * methods repeat the same layout arithmetic to find what was hit, so a position changed on one
 * side must be changed on the other. The supplier item selection is edited locally as a draft and
 * sent only when saved. Firing a supplier or an employee uses a shared armed state that needs a
 * second click within the confirm window.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Store;
import com.dralenor.data.Ventures;
import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.Stores;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.server.BusinessService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The business tab: store upgrades, suppliers, staff and licenses, one page each.
 * <p>
 * The supplier and staff pages list their entries on the left and show the
 * selected one on the right.
 * <p>
 * Destructive actions (firing, dropping a supplier) take two clicks: the
 * first arms the button, a second within three seconds confirms it.
 */
final class BusinessTab extends Tab {

    /**
     * The ordinals index pageLabels, the attention dots in render and the value MarketUi.pageAt
     * returns, so reordering the constants changes which page each tab selects.
     */
    enum Page {
        UPGRADES, SUPPLIERS, STAFF, LICENSES
    }

    // ---- Layout --------------------------------------------------------

    private static final int W = 376;
    /**
     * Total tab height; PAGE_Y leaves 15 pixels for the page tabs, so PAGE_H is 190 - 15 = 175 for
     * every page body.
     */
    private static final int H = 190;
    private static final int PAGE_Y = 15;
    private static final int PAGE_H = H - PAGE_Y;

    /** The upgrades page: one row per store, a name column and five cells. */
    private static final int ROW_H = 44;
    /**
     * Width of the name column on the upgrades page; the five cells start right after it, at 118 +
     * cell * 50, which ends at 368 inside the 376-wide tab.
     */
    private static final int NAME_W = 118;
    private static final int CELLS = 5;

    /** The two column layout the supplier and staff pages share. */
    private static final int LIST_W = 148;
    /**
     * With W = 376 the right panel starts at 148 + 6 = 154, is 222 wide, and its content is INNER
     * = 206 wide after 8 pixels of padding on each side.
     */
    private static final int ITEM_H = 20;
    private static final int RIGHT_X = LIST_W + 6;
    private static final int RIGHT_W = W - RIGHT_X;
    private static final int INNER = RIGHT_W - 16;

    /**
     * Two cards side by side with a 4-pixel gap fill the tab exactly: 186 + 4 + 186 = 376.
     */
    private static final int LICENSE_W = 186;
    /** License cards; rows are 43 apart so no two rectangles overlap. */
    private static final int LICENSE_H = 40;

    /** Milliseconds the second click stays live. */
    private static final long CONFIRM_TIME = 3_000L;

    // ---- State ---------------------------------------------------------

    private Page page = Page.UPGRADES;
    /**
     * Start x and width of each page tab, computed once in init from the label widths and passed
     * to MarketUi for both drawing and hit testing.
     */
    private int[] pageLayout;
    private String[] pageLabels;

    /**
     * Id of the open supplier; -1 opens the hire form instead. A selected id that no longer exists
     * in the ledger is reset to -1 when the page is drawn.
     */
    private int supplier = -1;
    private Business.Pack newPack = Business.Pack.SINGLE;
    /** The supplier the draft belongs to. */
    private int draftFor = Integer.MIN_VALUE;
    /** Which store the draft supplies. */
    private int draftStore = -1;
    /**
     * Items the draft supplier would deliver. The set rejects duplicates and keeps insertion
     * order, which is the order of the ids sent on save.
     */
    private final Set<Item> draftItems = new LinkedHashSet<>();
    /** Whether the draft has been changed since its last save: "Save" lights up only then. */
    private boolean draftDirty;

    /**
     * Id of the open employee; -1 shows the applicant pool. Like the supplier, it is cleared when
     * the ledger no longer has that id.
     */
    private int employee = -1;
    /**
     * Index into the ledger's applicant list, not an id; it falls back to 0 when the list shrinks
     * below it and after each hire.
     */
    private int applicant = 0;
    private Business.Role hireRole = Business.Role.SELLER;

    /**
     * Key of the destructive button that is waiting for its second click, or -1. Supplier firing
     * uses 3 and staff firing 7, so arming one never confirms the other.
     */
    private int armed = -1;
    private long armedAt;

    BusinessTab(ProgressScreen screen) {
        super(screen);
    }

    /**
     * Jumps straight to a page, for example from elsewhere on the screen. The index is clamped, so
     * 7 opens LICENSES and -2 opens UPGRADES. For suppliers, focus becomes the open supplier and
     * draftFor is reset, so the next loadDraft reloads the draft from the ledger. For staff, focus
     * becomes the open employee.
     */
    void open(int page, int focus) {
        this.page = Page.values()[Math.max(0, Math.min(Page.values().length - 1, page))];
        if (this.page == Page.SUPPLIERS) {
            supplier = focus;
            draftFor = Integer.MIN_VALUE;
        }
        if (this.page == Page.STAFF) {
            employee = focus;
        }
    }

    @Override
    void init() {
        // Label keys come from the lower-cased constant names, such as business.page.suppliers.
        // The layout is built after the labels because it measures them with the font.
        pageLabels = new String[Page.values().length];
        for (Page value : Page.values()) {
            pageLabels[value.ordinal()] = str("business.page." + value.name().toLowerCase(Locale.ROOT));
        }
        pageLayout = MarketUi.pageLayout(font, pageLabels, W);
    }

    @Override
    void shown() {
        // Asks for fresh rates every time the tab becomes visible. The prices drawn below read
        // feeRate and laborRate from client state.
        MarketUi.requestRates();
    }

    @Override
    void hidden() {
        // Leaving the tab drops any pending confirmation, so a later first click never counts as a
        // second one.
        armed = -1;
    }

    @Override
    void tick() {
        // Disarms once CONFIRM_TIME has passed on the Util clock. isArmed checks the time on its
        // own as well, so the label reverts even between ticks.
        if (armed >= 0 && Util.m_137550_() - armedAt >= CONFIRM_TIME) {
            armed = -1;
        }
    }

    /**
     * First click arms, a second click on the same thing inside {@link #CONFIRM_TIME}
     * does it. Returns true exactly when the action should be sent.
     */
    private boolean confirm(int action) {
        // Worked case: a click on fire at t arms it. A second click at t + 2000 finds the same key
        // inside 3000 and returns true. A second click at t + 3500 re-arms instead, and a click on
        // a different key moves the arming to that key.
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
        return armed == action && Util.m_137550_() - armedAt < CONFIRM_TIME;
    }

    /** The business ledger held by the client state. */
    private static Ventures.Book book() {
        // Every page reads this ledger fresh on each frame and click, so server updates show up
        // without any copying here.
        return ClientState.business;
    }

    /**
     * Sends a BusinessAction packet with the action code and four integer arguments; callers pass
     * 0 for the slots they do not use.
     */
    private static void send(int action, int a, int b, int c, int d) {
        Network.toServer(new Packets.BusinessAction(action, a, b, c, d));
    }

    // ---- Rendering -----------------------------------------------------

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        // A dot beside a page marks something that needs attention.
        boolean[] dots = new boolean[Page.values().length];
        // Index 1 is SUPPLIERS: a missing chest, an empty chest or unpaid wages on any supplier
        // puts a dot on that page.
        for (Ventures.Supplier value : book().suppliers) {
            dots[1] |= value.status == Ventures.Supplier.NO_CHEST
                    || value.status == Ventures.Supplier.EMPTY
                    || value.status == Ventures.Supplier.UNPAID;
        }
        // Index 2 is STAFF. Because && binds tighter than ||, this flags unpaid wages, a store
        // role with no store, or a shelf role with no slot.
        for (Ventures.Employee value : book().staff) {
            dots[2] |= value.unpaid > 0
                    || value.role.store && value.storeId < 0
                    || value.role.shelf && value.slot < 0;
        }

        MarketUi.pages(g, font, cx(), cy(), pageLabels, pageLayout, page.ordinal(), mx, my, dots);

        // The switch draws only the page body; the page tabs are already drawn above it.
        switch (page) {
            case UPGRADES -> renderUpgrades(g, mx, my);
            case SUPPLIERS -> renderSuppliers(g, mx, my);
            case STAFF -> renderStaff(g, mx, my);
            case LICENSES -> renderLicenses(g, mx, my);
            default -> {}
        }
    }

    private void empty(GuiGraphics g, String title, Component desc) {
        int x = cx(), y = cy() + PAGE_Y;
        UI.panel(g, x, y, W, PAGE_H, UI.CARD, UI.BORDER);
        UI.sprite(g, UI.Sprite.STORE, x + W / 2 - 4, y + 50, UI.MUTED);
        UI.textCentered(g, font, UI.fit(font, title, W - 20), x + W / 2, y + 66, UI.TEXT);
        wrapped(g, desc, x + 40, y + 80, W / 10 * 8, 4, UI.MUTED, true);
    }

    // ---- Upgrades ------------------------------------------------------

    private int cellWidth() {
        // Fixed 50-pixel cell pitch, shared by renderUpgrades and upgradesClicked so that drawn
        // buttons and hit boxes line up.
        return 50;
    }

    private void renderUpgrades(GuiGraphics g, int mx, int my) {
        // Only the first four stores get rows. Rows sit 44 apart and are 42 high, so the fourth
        // ends at 3 * 44 + 42 = 174, inside PAGE_H.
        List<Store> stores = ClientState.stores;
        if (stores.isEmpty()) {
            empty(g, str("business.upgrades.none"), tr("business.upgrades.none.desc"));
            return;
        }

        // One fee quote for every cell below.
        double fee = ClientState.feeRate;
        for (int i = 0; i < Math.min(stores.size(), 4); i++) {
            Store store = stores.get(i);
            int x = cx(), y = cy() + PAGE_Y + i * ROW_H;
            UI.panel(g, x, y, W, ROW_H - 2, UI.CARD, UI.BORDER);
            // A 2-pixel stripe in the store type's colour along the row's left edge.
            g.m_280509_(x + 1, y + 1, x + 3, y + ROW_H - 3, store.type.color);

            g.m_280480_(store.type.icon(), x + 7, y + 5);
            UI.fitted(g, font, store.name, x + 27, y + 5, NAME_W - 30, UI.TEXT);
            UI.fitted(g, font, store.type.displayName().getString(), x + 27, y + 15, NAME_W - 30, store.type.color);
            UI.stars(g, x + 7, y + 28, store.level, 5);

            // Hovering the name column, not the cells, shows the store's level summary.
            if (UI.inside(mx, my, x, y, NAME_W, ROW_H - 2)) {
                screen.tooltip(List.of(
                        Component.m_237113_(store.name).m_130940_(ChatFormatting.WHITE),
                        Stores.levelName(store.level).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("business.upgrades.row.desc").m_6881_().m_130940_(ChatFormatting.GRAY)
                ));
            }

            int w = cellWidth();
            for (int cell = 0; cell < CELLS; cell++) {
                int cellX = x + NAME_W + cell * w;
                // A 1-pixel divider just left of each cell. The cell body starts 2 pixels to the
                // right of the pitch and is w - 4 = 46 wide.
                g.m_280509_(cellX - 2, y + 5, cellX - 1, y + ROW_H - 7, UI.BORDER);
                renderCell(g, mx, my, store, cell, cellX + 2, y, w - 4, fee);
            }
        }
    }

    /**
     * Draws one upgrade track. The switch fills in the label, the current level, the step count,
     * the price and its currency, and the tooltip lines for the track. The code after the switch
     * then draws them in the same way for all five tracks. cost is in time coins unless tc is set
     * to false.
     */
    private void renderCell(GuiGraphics g, int mx, int my, Store store, int cell, int x, int y, int w, double fee) {
        String label;
        int step;
        int level;
        int cost;
        boolean tc = true;
        String now;
        List<Component> lines = new ArrayList<>();

        switch (cell) {
            case 0 -> {
                label = str("business.upgrades.level");
                level = store.level;
                // The store level runs to 5. The next-level line reads VISIBILITY and
                // AWARENESS_CAP at level + 1 only while level < 5, so it never indexes past the
                // top tier.
                step = 5;
                cost = Stores.upgradeCost(store.level);
                now = level + "/" + step;
                lines.add(tr("store.manage.upgrade.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                if (level < step) {
                    lines.add(tr("store.manage.upgrade.line",
                            Math.round(Stores.VISIBILITY[level + 1] * 100) + "%",
                            Stores.AWARENESS_CAP[level + 1] + "%").m_6881_().m_130940_(ChatFormatting.AQUA));
                }
            }
            case 1 -> {
                label = str("business.upgrades.shelf");
                level = store.shelfTier;
                // The shelf track shows capacity instead of a fraction, and it is the only track
                // whose step count comes from Stores.
                step = Stores.maxShelfTier();
                cost = Stores.shelfCost(store.shelfTier);
                now = String.valueOf(store.capacity());
                lines.add(tr("store.shelf.upgrade.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                if (level < step) {
                    lines.add(tr("business.upgrades.shelf.next", Stores.shelfCapacity(store.shelfTier + 1))
                            .m_6881_().m_130940_(ChatFormatting.AQUA));
                }
            }
            case 2 -> {
                label = str("business.upgrades.slots");
                level = store.slotCount;
                step = 9;
                // Slots are paid in coins, not time coins.
                cost = Stores.slotPrice(fee);
                tc = false;
                now = level + "/" + step;
                lines.add(tr("store.slot.locked.long", 9).m_6881_().m_130940_(ChatFormatting.GRAY));
                lines.add(tr(store.owned ? "store.manage.slot.owned" : "store.manage.slot.rented",
                        Stores.slotUpkeep(1)).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            }
            case 3 -> {
                label = str("business.upgrades.window.short");
                level = store.window;
                step = 3;
                cost = Business.windowCost(store.window);
                now = level + "/" + step;
                lines.add(tr("business.upgrades.window.desc", "15%").m_6881_().m_130940_(ChatFormatting.GRAY));
                // Window and decor report their total bonus as level times the per-step
                // percentage; for example, a window level of 2 shows +30%.
                lines.add(tr("business.upgrades.now", "+" + 15 * level + "%").m_6881_().m_130940_(ChatFormatting.AQUA));
            }
            default -> {
                label = str("business.upgrades.decor");
                level = store.decor;
                step = 3;
                cost = Business.decorCost(store.decor);
                now = level + "/" + step;
                lines.add(tr("business.upgrades.decor.desc", "5%").m_6881_().m_130940_(ChatFormatting.GRAY));
                lines.add(tr("business.upgrades.now", "+" + 5 * level + "%").m_6881_().m_130940_(ChatFormatting.AQUA));
            }
        }
        // A track is maxed once its level reaches its step count. The value text then turns gold
        // and the price button becomes a disabled max label.
        boolean maxed = level >= step;

        UI.fitted(g, font, label, x, y + 5, w, UI.DIM);
        UI.fitted(g, font, now, x, y + 15, w, maxed ? UI.GOLD : UI.TEXT);

        // Tier dots, only for tracks of at most five steps. The shelf column
        // shows its capacity instead.
        int dots = Math.min(step, 9);
        if (cell != 1 && dots <= 5) {
            for (int dot = 0; dot < dots; dot++) {
                g.m_280509_(x + w - (dots - dot) * 5, y + 17, x + w - (dots - dot) * 5 + 3, y + 20,
                        dot < level ? UI.GOLD : UI.BORDER_LIGHT);
            }
        }

        // Affordability is checked against whichever balance the track spends, time coins or
        // coins.
        boolean afford = tc ? ClientState.tc >= cost : ClientState.coins >= cost;
        boolean button;
        if (maxed) {
            button = UI.button(g, font, x, y + 26, w, 13, tr("business.upgrades.max"), mx, my, false, false);
        } else {
            button = MarketUi.priceButton(g, font, x, y + 26, w, 13,
                    tc ? UI.tcCompact(cost) : UI.compact(cost), tc, mx, my, afford);
        }

        // The label area and the button share one tooltip.
        if (button || UI.inside(mx, my, x, y + 3, w, 22)) {
            lines.add(0, Component.m_237113_(label).m_130940_(ChatFormatting.GOLD));
            if (maxed) {
                lines.add(tr("store.shelf.upgrade.done").m_6881_().m_130940_(ChatFormatting.GREEN));
            } else if (!afford) {
                lines.add(tr(tc ? "store.too_poor_tc" : "shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
            }
            screen.tooltip(lines);
        }
    }

    /**
     * Uses the same geometry as renderCell's buttons: x at NAME_W + cell * 50 + 2, y at the row
     * top + 26, 46 by 13. Each branch repeats its cap and balance check before sending, so a click
     * on a maxed or unaffordable cell is swallowed without a request. A hit always returns true.
     */
    private boolean upgradesClicked(double x, double y) {
        List<Store> stores = ClientState.stores;
        double fee = ClientState.feeRate;
        int w = cellWidth();
        for (int i = 0; i < Math.min(stores.size(), 4); i++) {
            Store store = stores.get(i);
            int rowY = cy() + PAGE_Y + i * ROW_H;
            for (int cell = 0; cell < CELLS; cell++) {
                if (!UI.inside(x, y, cx() + NAME_W + cell * w + 2, rowY + 26, w - 4, 13)) {
                    continue;
                }
                switch (cell) {
                    case 0 -> {
                        if (store.level < 5
                                && ClientState.tc >= Stores.upgradeCost(store.level)) {
                            // Store level, shelf and slot purchases travel as StoreAction codes 5,
                            // 13 and 4. Window and decor use BusinessService codes instead.
                            storeAction(5, store);
                        }
                    }
                    case 1 -> {
                        if (store.shelfTier < Stores.maxShelfTier()
                                && ClientState.tc >= Stores.shelfCost(store.shelfTier)) {
                            storeAction(13, store);
                        }
                    }
                    case 2 -> {
                        if (store.slotCount < 9 && ClientState.coins >= Stores.slotPrice(fee)) {
                            storeAction(4, store);
                        }
                    }
                    case 3 -> {
                        if (store.window < Business.MAX_FITTING
                                && ClientState.tc >= Business.windowCost(store.window)) {
                            send(BusinessService.WINDOW, store.id, 0, 0, 0);
                            UI.click();
                        }
                    }
                    default -> {
                        if (store.decor < Business.MAX_FITTING
                                && ClientState.tc >= Business.decorCost(store.decor)) {
                            send(BusinessService.DECOR, store.id, 0, 0, 0);
                            UI.click();
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Sends a store action for the given store. */
    private static void storeAction(int action, Store store) {
        // The empty trailing string and zero arguments fill packet fields these upgrades do not
        // use.
        Network.toServer(new Packets.StoreAction(action, store.id, 0, 0, 0, ""));
        UI.click();
    }

    // ---- Two column pages ----------------------------------------------

    /** Left rail: one row per entry. */
    private void listPanel(GuiGraphics g) {
        UI.panel(g, cx(), cy() + PAGE_Y, LIST_W, PAGE_H, UI.CARD, UI.BORDER);
    }

    /** One left rail row: the background, then the painter draws its content. */
    private void listRow(GuiGraphics g, int mx, int my, int index, boolean chosen, RowPainter row) {
        // Row i starts 3 pixels inside the rail at a pitch of ITEM_H; each row is ITEM_H - 1 high,
        // leaving a 1-pixel gap.
        int x = cx() + 3, y = cy() + PAGE_Y + 3 + index * ITEM_H;
        boolean hovered = UI.inside(mx, my, x, y, LIST_W - 6, ITEM_H - 1);
        // The chosen row gets a solid highlight and a dark border; a row that is only hovered gets
        // the same fill at 60% alpha.
        if (chosen || hovered) {
            UI.panel(g, x, y, LIST_W - 6, ITEM_H - 1,
                    chosen ? UI.CARD_HOVER : UI.withAlpha(UI.CARD_HOVER, 0.6F),
                    chosen ? UI.TC_DARK : UI.BORDER);
        }
        row.paint(x, y, chosen, hovered);
    }

    /** The row a left rail click landed on, or -1. */
    private int listIndex(double x, double y, int count) {
        // Integer division maps the click to a row. For example, 47 pixels below the first row's
        // top gives 47 / 20 = 2. The hit box covers exactly count rows, so clicks below the last
        // row return -1.
        int left = cx() + 3, top = cy() + PAGE_Y + 3;
        if (!UI.inside(x, y, left, top, LIST_W - 6, count * ITEM_H)) {
            return -1;
        }
        return (int) (y - top) / ITEM_H;
    }

    private int rightX() {
        return cx() + RIGHT_X;
    }

    private int rightY() {
        return cy() + PAGE_Y;
    }

    // ---- Suppliers -----------------------------------------------------

    private static int statusColor(Ventures.Supplier supplier) {
        // The default branch, which covers IDLE and any status not listed, draws muted.
        return switch (supplier.status) {
            case Ventures.Supplier.READY -> UI.GREEN;
            case Ventures.Supplier.NO_CHEST, Ventures.Supplier.NO_STORE, Ventures.Supplier.UNPAID -> UI.RED;
            case Ventures.Supplier.EMPTY -> UI.GOLD;
            default -> UI.MUTED;
        };
    }

    private static String statusKey(Ventures.Supplier supplier) {
        // IDLE has two texts, depending on whether a chest is bound. The default of the second
        // switch sends any status not named there to the unpaid key.
        if (supplier.status == Ventures.Supplier.IDLE) {
            return supplier.bound() ? "business.supplier.status.setup" : "business.supplier.status.unbound";
        }
        return "business.supplier.status." + switch (supplier.status) {
            case Ventures.Supplier.READY -> "ready";
            case Ventures.Supplier.NO_CHEST -> "no_chest";
            case Ventures.Supplier.EMPTY -> "empty";
            case Ventures.Supplier.NO_STORE -> "no_store";
            default -> "unpaid";
        };
    }

    private void renderSuppliers(GuiGraphics g, int mx, int my) {
        List<Ventures.Supplier> suppliers = book().suppliers;
        // Drops a selection whose supplier has left the ledger, so the page falls back to the hire
        // form instead of showing stale data.
        if (supplier >= 0 && book().supplier(supplier) == null) {
            supplier = -1;
        }

        listPanel(g);
        for (int i = 0; i < suppliers.size(); i++) {
            Ventures.Supplier entry = suppliers.get(i);
            listRow(g, mx, my, i, entry.id == supplier, (x, y, chosen, hover) -> {
                g.m_280480_(new ItemStack(Items.f_42009_), x + 2, y + 1);
                UI.fitted(g, font, str("business.supplier.name", entry.id), x + 21, y + 1, LIST_W - 40, UI.TEXT);
                Store store = ClientState.store(entry.storeId);
                UI.fitted(g, font, store == null ? str("business.no_store") : store.name,
                        x + 21, y + 10, LIST_W - 34, UI.DIM);
                // A 4-by-4 status light near the right edge of the row, coloured by statusColor.
                g.m_280509_(x + LIST_W - 12 - 2, y + 4, x + LIST_W - 8 - 2, y + 8, statusColor(entry));

                if (hover) {
                    screen.tooltip(List.of(
                            tr("business.supplier.name", entry.id).m_6881_().m_130940_(ChatFormatting.GOLD),
                            tr(statusKey(entry)).m_6881_().m_130940_(ChatFormatting.GRAY)));
                }
            });
        }
        // The extra "new" row is offered only while there are fewer than eight suppliers. It
        // counts as chosen when no supplier is open, which is also when the form shows on the
        // right.
        if (suppliers.size() < 8) {
            listRow(g, mx, my, suppliers.size(), supplier == -1, (x, y, chosen, hover) -> {
                UI.textCentered(g, font, "+", x + 9, y + 5, chosen || hover ? UI.TC : UI.MUTED);
                UI.fitted(g, font, str("business.supplier.new"), x + 21, y + 5, LIST_W - 30,
                        chosen || hover ? UI.TEXT : UI.MUTED);
            });
        }

        UI.panel(g, rightX(), rightY(), RIGHT_W, PAGE_H, UI.CARD, UI.BORDER);
        Ventures.Supplier open = book().supplier(supplier);
        if (open == null) {
            renderSupplierForm(g, mx, my);
        } else {
            renderSupplier(g, mx, my, open);
        }
    }

    /**
     * Hire form: a title, a description of up to four lines, a 2-by-2 grid of pack cards, a price
     * summary and the hire button. The pack grid's y depends on the height wrapped returns, which
     * suppliersClicked rebuilds from the wrapped line count.
     */
    private void renderSupplierForm(GuiGraphics g, int mx, int my) {
        int x = rightX() + 8, y = rightY() + 6;
        UI.text(g, font, str("business.supplier.new.title"), x, y, UI.TEXT);
        int desc = wrapped(g, tr("business.supplier.new.desc"), x, y + 12, INNER, 4, UI.DIM, false);

        int packY = y + 14 + desc + 2;
        int packW = (INNER - 4) / 2;
        double labor = book().laborRate;
        for (Business.Pack pack : Business.Pack.VALUES) {
            // Packs go two per row by ordinal, each card 101 wide with a 4-pixel gap and rows 32
            // apart. Ordinal 3, for example, sits at column 1, row 1.
            int cardX = x + pack.ordinal() % 2 * (packW + 4);
            int cardY = packY + pack.ordinal() / 2 * 32;
            boolean on = pack == newPack;
            boolean hover = UI.inside(mx, my, cardX, cardY, packW, 30);
            UI.panel(g, cardX, cardY, packW, 30, on ? UI.CARD_HOVER : UI.WELL,
                    on ? UI.GOLD_DARK : hover ? UI.BORDER_LIGHT : UI.BORDER);
            UI.fitted(g, font, pack.displayName().getString(), cardX + 5, cardY + 3, packW - 10, on ? UI.TEXT : UI.MUTED);
            UI.fitted(g, font, str("business.pack.items", pack.items), cardX + 5, cardY + 12, packW - 10, UI.DIM);
            // The daily wage shown is the pack's wage at the current labor rate. The tooltip shows
            // that rate as a percentage of its base, so a laborRate of 1.2 reads 20%.
            UI.fitted(g, font, str("business.pack.daily", UI.number(pack.wage(labor))), cardX + 5, cardY + 21, packW - 10, UI.GOLD);
            if (hover) {
                screen.tooltip(List.of(
                        pack.displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("business.pack.desc", pack.items).m_6881_().m_130940_(ChatFormatting.GRAY),
                        tr("business.pack.setup", UI.tcAmount(pack.setupTc)).m_6881_().m_130940_(ChatFormatting.AQUA),
                        tr("business.pack.wage", UI.number(pack.wage(labor))).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("business.labor", UI.percent((int) Math.round((labor - 1) * 100))).m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
            }
        }

        // What hiring costs: the price in coins and the setup in time coins.
        int sumY = rightY() + PAGE_H - 46;
        row(g, x, sumY, str("business.supplier.price"), UI.number(250L),
                false, ClientState.coins >= 250);
        row(g, x, sumY + 10, str("business.supplier.setup"), UI.tcAmount(newPack.setupTc),
                true, ClientState.tc >= newPack.setupTc);

        // Hiring needs a free place among the eight, 250 coins and the pack's setup in time coins.
        // The tooltip names the first of these that fails, in that order.
        boolean pass = book().suppliers.size() < 8
                && ClientState.coins >= 250 && ClientState.tc >= newPack.setupTc;
        boolean hire = UI.button(g, font, x, rightY() + PAGE_H - 22, INNER, 16,
                tr("business.supplier.hire"), mx, my, pass, true);
        if (hire) {
            List<Component> lines = new ArrayList<>();
            lines.add(tr("business.supplier.hire.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            if (book().suppliers.size() >= 8) {
                lines.add(tr("business.supplier.max", 8).m_6881_().m_130940_(ChatFormatting.RED));
            } else if (ClientState.coins < 250) {
                lines.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
            } else if (ClientState.tc < newPack.setupTc) {
                lines.add(tr("store.too_poor_tc").m_6881_().m_130940_(ChatFormatting.RED));
            }
            screen.tooltip(lines);
        }
    }

    /**
     * Label on the left, amount right-aligned at INNER in coins or time coins. The amount turns
     * red when the balance is short, and the label is clipped to whatever width the amount leaves.
     */
    private void row(GuiGraphics g, int x, int y, String label, String value, boolean tc, boolean enough) {
        int right = x + INNER;
        int color = enough ? tc ? UI.TC : UI.TEXT : UI.RED;
        int width = tc ? UI.tcRight(g, font, right, y, value, color) : UI.coinsRight(g, font, right, y, value, color);
        UI.fitted(g, font, label, x, y, INNER - width - 4, UI.MUTED);
    }

    /**
     * Reset the draft whenever the open supplier, its store or its saved items
     * change under us, unless it holds unsaved changes for that supplier.
     */
    private void loadDraft(Ventures.Supplier supplier) {
        // Unsaved edits for the same supplier are kept, even if the server data changes meanwhile.
        if (draftFor == supplier.id && draftDirty) {
            return;
        }
        // The draft is also kept when it already matches the ledger: same supplier, same store,
        // and the same item set regardless of order.
        if (draftFor == supplier.id && draftStore == supplier.storeId
                && draftItems.size() == supplier.items.size() && draftItems.containsAll(supplier.items)) {
            return;
        }
        draftFor = supplier.id;
        // A supplier with no store (a negative id) defaults to the first store, or -1 if there are
        // none. Saved items are copied only when the draft store equals the supplier's own store,
        // so a defaulted draft starts empty.
        draftStore = supplier.storeId >= 0 ? supplier.storeId : ClientState.stores.isEmpty() ? -1 : ClientState.stores.get(0).id;
        draftItems.clear();
        if (draftStore == supplier.storeId) {
            draftItems.addAll(supplier.items);
        }
        draftDirty = false;
    }

    private void renderSupplier(GuiGraphics g, int mx, int my, Ventures.Supplier supplier) {
        // Syncs the draft first, because the store chips, the grid and the save button below all
        // read the draft fields.
        loadDraft(supplier);
        int x = rightX() + 8, right = x + INNER, y = rightY() + 6;

        int chip = MarketUi.chip(g, font, right, y - 1, supplier.pack.displayName().getString(), UI.GOLD);
        UI.fitted(g, font, str("business.supplier.name", supplier.id), x, y, INNER - chip - 4, UI.TEXT);
        // A day off at the supplier's store replaces the status text with a green notice.
        boolean dayOff = Business.dayOff(ClientState.stores, supplier.storeId, MarketUi.today());
        UI.fitted(g, font, dayOff ? str("business.day_off") : str(statusKey(supplier)),
                x, y + 11, INNER, dayOff ? UI.GREEN : statusColor(supplier));

        // Where the supplier's chest is bound.
        String where = supplier.bound()
                ? str("business.supplier.chest", supplier.pos.m_123341_() + " " + supplier.pos.m_123342_() + " " + supplier.pos.m_123343_(), dimensionName(supplier))
                : str("business.supplier.chest.none");
        UI.fitted(g, font, where, x, y + 22, INNER, supplier.bound() ? UI.MUTED : UI.GOLD);
        if (UI.inside(mx, my, x, y + 20, INNER, 11)) {
            screen.tooltip(List.of(
                    tr("business.supplier.chest.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.supplier.chest.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
        UI.fitted(g, font, str("business.supplier.line", UI.number(supplier.wage), UI.number(supplier.delivered)),
                x, y + 33, INNER, UI.DIM);

        // Store chips: which store the draft supplies.
        int chipY = y + 46;
        List<Store> stores = ClientState.stores;
        if (stores.isEmpty()) {
            wrapped(g, tr("business.supplier.no_stores"), x, chipY + 4, INNER, 3, UI.DIM, false);
        } else {
            int chipW = 49;
            for (int i = 0; i < stores.size(); i++) {
                Store store = stores.get(i);
                boolean tab = MarketUi.toggle(g, font, x + i * (chipW + 3), chipY, chipW, 12, store.name,
                        store.id == draftStore, store.type.color, mx, my, true);
                if (tab) {
                    screen.tooltip(List.of(
                            Component.m_237113_(store.name).m_130940_(ChatFormatting.WHITE),
                            tr("business.supplier.store.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
                }
            }

            // The store's own nine slots: selecting toggles which items this
            // supplier delivers.
            Store stock = ClientState.store(draftStore);
            if (stock != null) {
                renderSupplierGrid(g, mx, my, supplier, stock, x, chipY + 16);
            }
        }

        // Save, tag and fire, side by side.
        int bottom = rightY() + PAGE_H - 20;
        // Three buttons share INNER: save and tag are (206 - 6) / 3 = 66 wide, and fire takes the
        // remaining 206 - 2 * 69 = 68.
        int half = (INNER - 6) / 3;
        // Save is enabled only while the draft has unsaved changes.
        boolean save = draftDirty;
        boolean saveHover = UI.button(g, font, x, bottom, half, 14, tr("business.supplier.save"),
                mx, my, save, true);
        if (saveHover) {
            screen.tooltip(List.of(tr("business.supplier.save.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
        boolean tag = UI.button(g, font, x + half + 3, bottom, half, 14, tr("business.supplier.tag"),
                mx, my, true, false);
        if (tag) {
            screen.tooltip(List.of(
                    tr("business.supplier.tag").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.supplier.tag.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
        // An armed fire button shows the "sure" text until the confirm window runs out.
        boolean fireArmed = isArmed(3);
        boolean fire = UI.button(g, font, x + 2 * (half + 3), bottom, INNER - 2 * (half + 3), 14,
                fireArmed ? tr("store.manage.sure") : tr("business.supplier.fire"), mx, my, true, fireArmed);
        if (fire) {
            screen.tooltip(List.of(
                    tr("business.supplier.fire.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("store.manage.confirm").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
        }

        // Upgrade: the difference, in TC, between pack and next.
        if (supplier.pack.ordinal() < Business.Pack.VALUES.length - 1) {
            Business.Pack next = Business.Pack.VALUES[supplier.pack.ordinal() + 1];
            int cost = next.setupTc - supplier.pack.setupTc;
            int upY = bottom - 16;
            UI.fitted(g, font, str("business.supplier.upgrade", next.displayName().getString()), x, upY + 3, INNER - 60 - 4, UI.MUTED);
            boolean can = MarketUi.priceButton(g, font, right - 60, upY, 60, 13, UI.tcCompact(cost), true, mx, my, ClientState.tc >= cost);
            if (can) {
                screen.tooltip(List.of(
                        next.displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("business.pack.desc", next.items).m_6881_().m_130940_(ChatFormatting.GRAY),
                        tr("business.pack.wage", UI.number(next.wage(book().laborRate))).m_6881_().m_130940_(ChatFormatting.GOLD)));
            }
        }
    }

    private static String dimensionName(Ventures.Supplier supplier) {
        // Looks up a translation for the dimension's key string and uses the raw string when the
        // lookup check fails.
        String key = "business.progressing.dimension." + supplier.dimension.m_135815_();
        return I18n.m_118936_(key)
                ? I18n.m_118938_(key)
                : supplier.dimension.m_135815_();
    }

    /**
     * Grid x origin, shared by drawing and click testing; it returns its input unchanged.
     */
    private int gridX(int x) {
        return x;
    }

    private void renderSupplierGrid(GuiGraphics g, int mx, int my, Ventures.Supplier supplier, Store store, int x, int y) {
        // A fixed 3-by-3 grid of 18-pixel cells. Slots at or beyond the store's slotCount are
        // drawn as locked blocks and cannot be chosen.
        for (int i = 0; i < 9; i++) {
            int cellX = gridX(x) + i % 3 * 18, cellY = y + i / 3 * 18;
            boolean hover = UI.inside(mx, my, cellX, cellY, 18, 18);
            if (i >= store.slotCount) {
                g.m_280509_(cellX, cellY, cellX + 18, cellY + 18, UI.BORDER);
                g.m_280509_(cellX + 1, cellY + 1, cellX + 17, cellY + 17, UI.CARD_DONE);
                continue;
            }
            UI.slot(g, cellX, cellY);
            Store.Slot shelf = store.slots[i];
            if (shelf.product == null) {
                continue;
            }
            g.m_280480_(new ItemStack(shelf.product), cellX + 1, cellY + 1);

            // An item another supplier already delivers to this store cannot be chosen.
            Ventures.Supplier other = book().supplierOf(store.id, shelf.product);
            boolean taken = other != null && other.id != supplier.id;
            boolean chosen = draftItems.contains(shelf.product);
            if (taken) {
                UI.shade(g, cellX + 1, cellY + 1, 16, 16, UI.SHADE);
            }
            // Outline priority is chosen, then taken, then hover, so a selected cell stays green
            // under the pointer.
            if (chosen) {
                UI.outline(g, cellX, cellY, UI.GREEN);
            } else if (taken) {
                UI.outline(g, cellX, cellY, UI.withAlpha(UI.RED, 0.6F));
            } else if (hover) {
                UI.outline(g, cellX, cellY, UI.BORDER_LIGHT);
            }

            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(tr("store.slot.stock", UI.number(shelf.stock), UI.number(store.capacity())).m_6881_().m_130940_(ChatFormatting.GRAY));
                if (taken) {
                    lines.add(tr("business.supplier.taken", other.id).m_6881_().m_130940_(ChatFormatting.RED));
                } else {
                    lines.add(tr(chosen ? "business.supplier.item.off" : "business.supplier.item.on").m_6881_().m_130940_(ChatFormatting.YELLOW));
                }
                screen.tooltip(new ItemStack(shelf.product), lines);
            }
        }

        // Item count and hint beside the grid.
        int textX = x + 9 * 6 + 6, textW = INNER - (9 * 6 + 6);
        UI.fitted(g, font, str("business.supplier.goods", draftItems.size(), supplier.pack.items),
                textX, y + 2, textW, draftItems.size() > supplier.pack.items ? UI.RED : UI.TEXT);
        wrapped(g, tr("business.supplier.grid.hint"), textX, y + 14, textW, 4, UI.DIM, false);
    }

    private boolean suppliersClicked(double x, double y) {
        List<Ventures.Supplier> suppliers = book().suppliers;
        // The row count includes the "new" row while the list has room, matching what
        // renderSuppliers draws.
        int rows = suppliers.size() + (suppliers.size() < 8 ? 1 : 0);
        int picked = listIndex(x, y, rows);
        if (picked >= 0) {
            // Any rail click discards the draft by resetting draftFor and disarms a pending fire.
            // Picking the "new" row sets the selection to -1.
            supplier = picked < suppliers.size() ? suppliers.get(picked).id : -1;
            draftFor = Integer.MIN_VALUE;
            armed = -1;
            UI.click();
            return true;
        }

        Ventures.Supplier open = book().supplier(supplier);
        int left = rightX() + 8, right = left + INNER;

        if (open == null) {
            // Recomputes the pack grid top from the description's wrapped line count, capped at
            // four lines at 10 pixels each. The packs are then found by the same 2-column
            // arithmetic the form uses.
            int packY = rightY() + 6 + 14 + Math.min(4, font.m_92923_(tr("business.supplier.new.desc"), INNER).size()) * 10 + 2;
            int packW = (INNER - 4) / 2;
            for (Business.Pack pack : Business.Pack.VALUES) {
                if (UI.inside(x, y, left + pack.ordinal() % 2 * (packW + 4), packY + pack.ordinal() / 2 * 32, packW, 30)) {
                    newPack = pack;
                    UI.click();
                    return true;
                }
            }
            // A hit on the hire button is always consumed. The request is sent only if the same
            // three checks as the enabled state pass.
            if (UI.inside(x, y, left, rightY() + PAGE_H - 22, INNER, 16)) {
                if (book().suppliers.size() < 8
                        && ClientState.coins >= 250 && ClientState.tc >= newPack.setupTc) {
                    send(BusinessService.SUPPLIER_HIRE, newPack.ordinal(), 0, 0, 0);
                    UI.click();
                }
                return true;
            }
            return false;
        }

        int chipY = rightY() + 6 + 46, chipW = 49;
        List<Store> stores = ClientState.stores;
        for (int i = 0; i < stores.size(); i++) {
            if (UI.inside(x, y, left + i * (chipW + 3), chipY, chipW, 12)) {
                // The draft holds items of one store only, so switching stores empties it.
                // Clicking the chip that is already selected changes nothing.
                if (draftStore != stores.get(i).id) {
                    draftStore = stores.get(i).id;
                    draftItems.clear();
                    draftDirty = true;
                }
                UI.click();
                return true;
            }
        }

        Store stock = ClientState.store(draftStore);
        int gridY = chipY + 16;
        if (stock != null && UI.inside(x, y, gridX(left), gridY, 54, 54)) {
            // Row times 3 plus column. For example, a click 40 pixels right and 20 down lands at
            // column 2, row 1, which is slot 5. Locked or empty slots are ignored.
            int slot = (int) (y - gridY) / 18 * 3 + (int) (x - gridX(left)) / 18;
            if (slot < stock.slotCount && stock.slots[slot].product != null) {
                Item item = stock.slots[slot].product;
                Ventures.Supplier taken = book().supplierOf(stock.id, item);
                if (taken == null || taken.id == open.id) {
                    // Removing always works. Adding happens only below the pack's item limit, and
                    // taken items never reach this point.
                    if (!draftItems.remove(item) && draftItems.size() < open.pack.items) {
                        draftItems.add(item);
                    }
                    draftDirty = true;
                    UI.click();
                }
            }
            return true;
        }

        int bottom = rightY() + PAGE_H - 20, half = (INNER - 6) / 3;
        if (UI.inside(x, y, left, bottom, half, 14)) {
            // Nothing is sent without a valid store. The items are sent as an int array, one value
            // per item from Item, together with the draft store. Clearing draftDirty lets
            // loadDraft keep or replace the draft once the ledger reflects the save.
            if (draftDirty && draftStore >= 0) {
                int[] ids = draftItems.stream().mapToInt(Item::m_41393_).toArray();
                Network.toServer(new Packets.SupplierSetup(open.id, draftStore, ids));
                draftDirty = false;
                UI.click();
            }
            return true;
        }
        if (UI.inside(x, y, left + half + 3, bottom, half, 14)) {
            send(BusinessService.SUPPLIER_TAG, open.id, 0, 0, 0);
            UI.click();
            return true;
        }
        if (UI.inside(x, y, left + 2 * (half + 3), bottom, INNER - 2 * (half + 3), 14)) {
            // The first click only arms. The confirming click sends the fire request and returns
            // to the hire form straight away.
            if (confirm(3)) {
                send(BusinessService.SUPPLIER_FIRE, open.id, 0, 0, 0);
                supplier = -1;
            }
            UI.click();
            return true;
        }
        // Uses the same hit box as the drawn upgrade button, 16 pixels above the bottom row; the
        // balance check matches its enabled state.
        if (open.pack.ordinal() < Business.Pack.VALUES.length - 1
                && UI.inside(x, y, right - 60, bottom - 16, 60, 13)) {
            Business.Pack next = Business.Pack.VALUES[open.pack.ordinal() + 1];
            if (ClientState.tc >= next.setupTc - open.pack.setupTc) {
                send(BusinessService.SUPPLIER_UPGRADE, open.id, next.ordinal(), 0, 0);
                UI.click();
            }
            return true;
        }
        return false;
    }

    // ---- Staff ---------------------------------------------------------

    private void renderStaff(GuiGraphics g, int mx, int my) {
        List<Ventures.Employee> staff = book().staff;
        // Same stale-selection rule as the supplier page, using the employee id.
        if (employee >= 0 && book().employee(employee) == null) {
            employee = -1;
        }

        listPanel(g);
        for (int i = 0; i < staff.size(); i++) {
            Ventures.Employee entry = staff.get(i);
            listRow(g, mx, my, i, entry.id == employee, (x, y, chosen, hover) -> {
                g.m_280480_(entry.role.icon(), x + 2, y + 1);
                UI.fitted(g, font, entry.name, x + 21, y + 1, LIST_W - 70, UI.TEXT);

                // Five skill pips.
                for (int dot = 0; dot < 5; dot++) {
                    // Skill pips 5 pixels apart near the right edge of the row, gold up to the
                    // skill value.
                    g.m_280509_(x + LIST_W - 36 + dot * 5, y + 4, x + LIST_W - 33 + dot * 5, y + 7,
                            dot < entry.skill ? UI.GOLD : UI.BORDER_LIGHT);
                }
                String where = entry.role.displayName().getString();
                if (entry.role.store) {
                    Store store = ClientState.store(entry.storeId);
                    where += " · " + (store == null ? str("business.no_store") : store.name);
                }
                UI.fitted(g, font, where, x + 21, y + 10, LIST_W - 30, entry.unpaid > 0 ? UI.RED : entry.role.color);
            });
        }
        // The "+" row leads to the applicant pool and shows its size. Like suppliers, staff is
        // capped at eight entries.
        if (staff.size() < 8) {
            listRow(g, mx, my, staff.size(), employee == -1, (x, y, chosen, hover) -> {
                UI.textCentered(g, font, "+", x + 9, y + 5, chosen || hover ? UI.TC : UI.MUTED);
                UI.fitted(g, font, str("business.staff.applicants", book().applicants.size()), x + 21, y + 5, LIST_W - 30,
                        chosen || hover ? UI.TEXT : UI.MUTED);
            });
        }

        UI.panel(g, rightX(), rightY(), RIGHT_W, PAGE_H, UI.CARD, UI.BORDER);
        Ventures.Employee open = book().employee(employee);
        if (open == null) {
            renderApplicants(g, mx, my);
        } else {
            renderEmployee(g, mx, my, open);
        }
    }

    /**
     * Draws five 4-pixel squares ending at right, each 6 pixels apart, gold up to skill.
     */
    private void skillPips(GuiGraphics g, int right, int y, int skill) {
        for (int i = 0; i < 5; i++) {
            int cellX = right - (5 - i) * 6;
            g.m_280509_(cellX, y, cellX + 4, y + 4, i < skill ? UI.GOLD : UI.BORDER_LIGHT);
        }
    }

    /**
     * Role chips are laid out three per row, (206 - 6) / 3 = 66 wide, with rows 14 apart.
     */
    private int roleChipW() {
        return (INNER - 6) / 3;
    }

    private void roleGrid(GuiGraphics g, int mx, int my, int x, int y, Business.Role selected) {
        int w = roleChipW();
        for (Business.Role role : Business.Role.VALUES) {
            int cellX = x + role.ordinal() % 3 * (w + 3);
            int cellY = y + role.ordinal() / 3 * 14;
            boolean on = MarketUi.toggle(g, font, cellX, cellY, w, 12, role.displayName().getString(),
                    role == selected, role.color, mx, my, true);
            if (on) {
                screen.tooltip(List.of(
                        role.displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("business.role." + role.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        }
    }

    /**
     * Hit test matching roleGrid's layout. It returns null when the point misses every chip.
     */
    private Business.Role roleAt(double x, double y, int left, int top) {
        int w = roleChipW();
        for (Business.Role role : Business.Role.VALUES) {
            if (UI.inside(x, y, left + role.ordinal() % 3 * (w + 3),
                    top + role.ordinal() / 3 * 14, w, 12)) {
                return role;
            }
        }
        return null;
    }

    private void renderApplicants(GuiGraphics g, int mx, int my) {
        int x = rightX() + 8, y = rightY() + 5;
        List<Ventures.Applicant> pool = book().applicants;
        // Keeps the selected index valid after the pool shrinks, before any pool.get below.
        if (applicant >= pool.size()) {
            applicant = 0;
        }
        UI.text(g, font, str("business.staff.applicants.title"), x, y, UI.TEXT);
        if (pool.isEmpty()) {
            wrapped(g, tr("business.staff.applicants.none"), x, y + 40, INNER, 4, UI.DIM, true);
            return;
        }

        int cardW = (INNER - 4) / 2;
        for (int i = 0; i < pool.size(); i++) {
            Ventures.Applicant person = pool.get(i);
            // Applicant cards go two per row, 101 wide and 24 apart vertically, starting 11 pixels
            // below the title.
            int cardX = x + i % 2 * (cardW + 4), cardY = y + 11 + i / 2 * 24;
            boolean on = i == applicant;
            boolean hover = UI.inside(mx, my, cardX, cardY, cardW, 22);
            UI.panel(g, cardX, cardY, cardW, 22, on ? UI.CARD_HOVER : UI.WELL, on ? UI.GOLD_DARK : hover ? UI.BORDER_LIGHT : UI.BORDER);
            UI.fitted(g, font, person.name(), cardX + 4, cardY + 3, cardW - 36, on ? UI.TEXT : UI.MUTED);
            skillPips(g, cardX + cardW - 3, cardY + 5, person.skill());

            // Their wage demand against the norm, in percent.
            int mood = Math.round((person.personal() - 1000) / 10F);
            UI.fitted(g, font, str("business.staff.demands", UI.percent(mood)), cardX + 4, cardY + 12, cardW - 8,
                    mood > 5 ? UI.GOLD : mood < -5 ? UI.GREEN : UI.DIM);
            if (hover) {
                screen.tooltip(List.of(
                        Component.m_237113_(person.name()).m_130940_(ChatFormatting.WHITE),
                        tr("business.staff.skill", person.skill(), 5).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("business.staff.demands.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        }

        // The role grid starts at y + 73, the value staffClicked passes to roleAt.
        int roleY = y + 63;
        UI.text(g, font, str("business.staff.role"), x, roleY, UI.MUTED);
        roleGrid(g, mx, my, x, roleY + 10, hireRole);

        Ventures.Applicant chosen = pool.get(applicant);
        // The wage quoted combines the chosen role, the applicant's skill and personal values, and
        // the current labor rate. The same formula is evaluated again on click and sent along with
        // the hire.
        int wage = hireRole.wage(chosen.skill(), chosen.personal(), book().laborRate);
        int descY = roleY + 54;
        wrapped(g, tr("business.role." + hireRole.key() + ".desc"), x, descY, INNER, 2, UI.DIM, false);
        row(g, x, descY + 22, str("business.staff.wage"), UI.number(wage) + str("business.per_day"), false, ClientState.coins >= wage);

        boolean can = book().staff.size() < 8 && ClientState.coins >= wage;
        boolean hire = UI.button(g, font, x, rightY() + PAGE_H - 20, INNER, 14,
                tr("business.staff.hire", chosen.name()), mx, my, can, true);
        if (hire) {
            List<Component> lines = new ArrayList<>();
            lines.add(tr("business.staff.hire.desc", UI.number(wage)).m_6881_().m_130940_(ChatFormatting.GRAY));
            lines.add(tr("business.labor", UI.percent((int) Math.round((book().laborRate - 1) * 100))).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            if (book().staff.size() >= 8) {
                lines.add(tr("business.staff.max", 8).m_6881_().m_130940_(ChatFormatting.RED));
            } else if (ClientState.coins < wage) {
                lines.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
            }
            screen.tooltip(lines);
        }
    }

    /**
     * Employee panel, top to bottom: name and skill, a wage and status line, three stat bars, the
     * role grid, store chips for store roles, then either the pricer's shelf and strategies or a
     * text describing the role's effect. Pay chips and the fire button sit at the bottom.
     */
    private void renderEmployee(GuiGraphics g, int mx, int my, Ventures.Employee person) {
        int x = rightX() + 8, right = x + INNER, y = rightY() + 5;
        g.m_280480_(person.role.icon(), x, y - 1);
        UI.fitted(g, font, person.name, x + 20, y, INNER - 56, UI.TEXT);
        skillPips(g, right, y + 2, person.skill);
        if (UI.inside(mx, my, right - 30, y, 30, 8)) {
            screen.tooltip(List.of(
                    tr("business.staff.skill", person.skill, 5).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.staff.xp.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        boolean dayOff = person.role.store && Business.dayOff(ClientState.stores, person.storeId, MarketUi.today());
        String wage = str("business.staff.wage.line", UI.number(Business.dailyWage(person)));
        UI.textRight(g, font, wage, right, y + 9, UI.GOLD);
        // Unpaid wages take priority over a day off, which takes priority over the since line. The
        // hired day is shown one-based. The line is clipped to stop short of the right-aligned
        // wage text.
        UI.fitted(g, font,
                person.unpaid > 0 ? str("business.staff.unpaid", person.unpaid, 3)
                        : dayOff ? str("business.day_off")
                        : str("business.staff.since", person.hiredDay + 1L, UI.number(person.work)),
                x + 20, y + 9, INNER - 24 - font.m_92895_(wage), person.unpaid > 0 ? UI.RED : dayOff ? UI.GREEN : UI.DIM);

        renderStaffStats(g, mx, my, person, x, y + 20);

        // The role grid sits at y + 33 and the content below it at y + 77; staffClicked uses the
        // same offsets.
        int roleY = y + 33;
        roleGrid(g, mx, my, x, roleY, person.role);
        int below = roleY + 44;

        List<Store> stores = ClientState.stores;
        if (person.role.store) {
            if (stores.isEmpty()) {
                UI.fitted(g, font, str("business.supplier.no_stores"), x, below + 2, INNER, UI.DIM);
            } else {
                int chipW = 49;
                for (int i = 0; i < stores.size(); i++) {
                    Store store = stores.get(i);
                    MarketUi.toggle(g, font, x + i * (chipW + 3), below, chipW, 12, store.name,
                            store.id == person.storeId, store.type.color, mx, my, true);
                }
            }
            // The chip row takes 16 pixels only for roles that work at a store, so everything
            // below moves down just for those roles.
            below += 16;
        }
        Store store = ClientState.store(person.storeId);

        // Pricer view: the shelf grid on the left marks the watched slot in the time-coin colour,
        // and the strategy list sits 60 pixels to its right.
        if (person.role == Business.Role.PRICER && store != null) {
            // The shelf slots; the watched one is outlined.
            for (int i = 0; i < 9; i++) {
                int cellX = x + i % 3 * 18, cellY = below + i / 3 * 18;
                boolean hover = UI.inside(mx, my, cellX, cellY, 18, 18);
                if (i >= store.slotCount) {
                    g.m_280509_(cellX, cellY, cellX + 18, cellY + 18, UI.BORDER);
                    g.m_280509_(cellX + 1, cellY + 1, cellX + 17, cellY + 17, UI.CARD_DONE);
                    continue;
                }
                UI.slot(g, cellX, cellY);
                Store.Slot shelf = store.slots[i];
                if (shelf.product != null) {
                    g.m_280480_(new ItemStack(shelf.product), cellX + 1, cellY + 1);
                }
                if (i == person.slot) {
                    UI.outline(g, cellX, cellY, UI.TC);
                } else if (hover) {
                    UI.outline(g, cellX, cellY, UI.BORDER_LIGHT);
                }
                if (hover && shelf.product != null) {
                    screen.tooltip(new ItemStack(shelf.product), List.of(
                            tr("store.slot.price", UI.tcAmount(shelf.price)).m_6881_().m_130940_(ChatFormatting.AQUA),
                            tr("business.staff.watch").m_6881_().m_130940_(ChatFormatting.YELLOW)));
                }
            }

            // One line per strategy with its price target; the chosen one
            // gets a clamped offset control.
            int stratX = x + 60, stratW = INNER - 60 - 2 - OFFSET_W;
            int stratH = 10, stratGap = 1;
            for (Business.Strategy strategy : Business.Strategy.VALUES) {
                int rowY = below + strategy.ordinal() * (stratH + stratGap);
                boolean on = strategy == person.strategy;
                // The percentage shows the strategy's price target. Only the selected strategy
                // includes the employee's offset; the others are shown at offset 0.
                String name = strategy.displayName().getString() + "  "
                        + Math.round(Business.priceTarget(strategy, on ? person.offset : 0) * 100) + "%";
                boolean hover = MarketUi.toggle(g, font, stratX, rowY, stratW, stratH, name,
                        on, UI.TC, mx, my, true);
                if (hover) {
                    screen.tooltip(List.of(
                            strategy.displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                            tr("business.strategy." + strategy.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                            tr("business.strategy.range",
                                    Math.round(strategy.low * 100) + "%", Math.round(strategy.high * 100) + "%")
                                    .m_6881_().m_130940_(ChatFormatting.DARK_AQUA)));
                }
                if (on) {
                    renderOffset(g, mx, my, person, stratX + stratW + 2, rowY);
                }
            }
        } else {
            // The effect text turns gold for a store role with no store, where it asks the player
            // to pick one.
            wrapped(g, effect(person), x, below + 2, INNER, 3,
                    person.role.store && store == null ? UI.GOLD : UI.MUTED, false);

            // Restock threshold, stockers only.
            if (person.role == Business.Role.STOCKER && store != null) {
                int lineY = rightY() + PAGE_H - 38;
                String label = str("business.stock.at");
                UI.text(g, font, label, x, lineY + 2, UI.MUTED);
                int chipX = x + font.m_92895_(label) + 4;
                // The remaining width after the label is split evenly among the STOCK_AT chips
                // with 3-pixel gaps. Thresholds of 100 or more read as full.
                int chipW = (x + INNER - chipX - 3 * (Business.STOCK_AT.length - 1)) / Business.STOCK_AT.length;
                for (int i = 0; i < Business.STOCK_AT.length; i++) {
                    int threshold = Business.STOCK_AT[i];
                    boolean on = MarketUi.toggle(g, font, chipX + i * (chipW + 3), lineY, chipW, 12,
                            threshold >= 100 ? str("business.stock.full") : threshold + "%", i == person.mode,
                            Business.Role.STOCKER.color, mx, my, true);
                    if (on) {
                        screen.tooltip(List.of(
                                tr("business.stock.at").m_6881_().m_130940_(ChatFormatting.GOLD),
                                tr("business.stock.mode.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
                    }
                }
            }
        }

        // Pay level chips, then the fire button.
        int buttonY = rightY() + PAGE_H - 20;
        // Pay chips share a 148-pixel strip with 3-pixel gaps. The fire button is right-aligned at
        // FIRE_W, so the two do not depend on each other's width.
        int chipW = (148 - 3 * (Business.Pay.VALUES.length - 1)) / Business.Pay.VALUES.length;
        for (Business.Pay pay : Business.Pay.VALUES) {
            int chipX = x + pay.ordinal() * (chipW + 3);
            boolean on = MarketUi.toggle(g, font, chipX, buttonY + 1, chipW, 12,
                    Math.round(pay.factor * 100) + "%", pay == person.pay, UI.GOLD, mx, my, true);
            if (on) {
                List<Component> lines = new ArrayList<>();
                lines.add(pay.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
                lines.add(tr("business.pay.wage", UI.number(Business.payWage(person, pay))).m_6881_().m_130940_(ChatFormatting.YELLOW));
                lines.add(tr("business.pay." + pay.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                lines.add(tr(pay == person.pay ? "business.pay.current" : "business.pay.change").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                screen.tooltip(lines);
            }
        }
        // Staff firing uses confirm key 7, separate from the supplier key 3.
        boolean fireArmed = isArmed(7);
        boolean fire = UI.button(g, font, right - FIRE_W, buttonY, FIRE_W, 14,
                fireArmed ? tr("store.manage.sure") : tr("business.staff.fire"), mx, my, true, fireArmed);
        if (fire) {
            screen.tooltip(List.of(
                    tr("business.staff.fire.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("store.manage.confirm").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
        }
    }

    /** Width of the staff page's fire button. */
    private static final int FIRE_W = 54;

    /** Width of the offset control: two 10px buttons and the value between them. */
    private static final int OFFSET_W = 34;

    /** The +/- for a strategy's clamped discount or markup. */
    private void renderOffset(GuiGraphics g, int mx, int my, Ventures.Employee person, int x, int y) {
        Business.Strategy strategy = person.strategy;
        // The minus and plus buttons are disabled at the strategy's lower and upper bounds.
        // Positive offsets get an explicit plus sign, and zero is drawn dim.
        boolean canDown = person.offset > Business.minOffset(strategy);
        boolean canUp = person.offset < Business.maxOffset(strategy);
        UI.button(g, font, x, y, 10, 10, Component.m_237113_("-"), mx, my, canDown, false);
        String shown = (person.offset > 0 ? "+" : "") + person.offset;
        UI.textCentered(g, font, shown, x + OFFSET_W / 2, y + 1, person.offset == 0 ? UI.DIM : UI.TC);
        UI.button(g, font, x + OFFSET_W - 10, y, 10, 10, Component.m_237113_("+"), mx, my, canUp, false);

        if (UI.inside(mx, my, x, y, OFFSET_W, 10)) {
            screen.tooltip(List.of(
                    tr("business.strategy.offset").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.strategy.offset.desc", strategy.displayName(),
                            Business.minOffset(strategy) + "%", "+" + Business.maxOffset(strategy) + "%")
                            .m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("business.strategy.offset.hint").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
        }
    }

    /** Morale, output and experience, each a label over a bar. */
    private void renderStaffStats(GuiGraphics g, int mx, int my, Ventures.Employee person, int left, int top) {
        // Three columns 66 wide with 4-pixel gaps fill INNER exactly: 66 * 3 + 4 * 2 = 206.
        int w = 66, gap = 4;

        // Morale, with the level the current pay pushes it toward.
        int mood = (int) Math.round(person.morale);
        int moodColor = mood >= 70 ? UI.GREEN : mood >= 45 ? UI.GOLD : UI.RED;
        staffStat(g, left, top, w, str("business.staff.morale", mood + "%"), mood / 100F, moodColor);
        if (UI.inside(mx, my, left, top, w, 12)) {
            screen.tooltip(List.of(
                    tr("business.staff.morale", mood + "%").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.staff.morale.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("business.staff.morale.target", person.pay.displayName(), person.pay.morale + "%").m_6881_().m_130940_(ChatFormatting.YELLOW)));
        }

        // Output: the drive from morale, with the power it yields.
        int drive = (int) Math.round(Business.drive(person.morale) * 100);
        staffStat(g, left + w + gap, top, w, str("business.staff.power", drive + "%"),
                (float) Math.min(1.0, Business.power(person) / 5.0), UI.TC);
        if (UI.inside(mx, my, left + w + gap, top, w, 12)) {
            screen.tooltip(List.of(
                    tr("business.staff.power", drive + "%").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.staff.power.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("business.staff.power.calc", person.skill, drive + "%",
                            UI.decimal(Business.power(person))).m_6881_().m_130940_(ChatFormatting.AQUA)));
        }

        // Experience toward the next skill level; at the top level the bar stays full.
        boolean master = person.skill >= 5;
        int need = Business.xpNeeded(person.skill);
        staffStat(g, left + 2 * (w + gap), top, w,
                master ? str("business.staff.xp.max")
                        : str("business.staff.xp", UI.decimal(person.xp), need),
                master ? 1F : (float) Math.min(1.0, person.xp / need), UI.GOLD);
        if (UI.inside(mx, my, left + 2 * (w + gap), top, w, 12)) {
            screen.tooltip(master
                    ? List.of(
                    tr("business.staff.xp.max").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.staff.xp.master.desc").m_6881_().m_130940_(ChatFormatting.GRAY))
                    : List.of(
                    tr("business.staff.xp", UI.decimal(person.xp), need).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("business.staff.xp.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("business.staff.xp.rate", UI.decimal(Business.xpGain(person.morale))).m_6881_().m_130940_(ChatFormatting.YELLOW)));
        }
    }

    private void staffStat(GuiGraphics g, int x, int y, int w, String label, float fill, int color) {
        UI.fitted(g, font, label, x, y, w, color);
        // The fill is clamped to 0..1 here, so callers may pass values outside that range.
        UI.bar(g, x, y + 9, w, 2, Math.max(0, Math.min(1, fill)), color);
    }

    /** What this person's work will do at this store right now. */
    private Component effect(Ventures.Employee person) {
        // A store role with no valid store gets a prompt instead of a figure, because the effects
        // below are computed for a store.
        if (person.role.store) {
            Store store = ClientState.store(person.storeId);
            if (store == null) {
                return tr("business.staff.pick_store");
            }
        }
        double power = Business.power(person);
        // Each role shows a figure derived from its power. The analyst line, for example, shows 1
        // minus 1.3 times the noise, so a noise of 0.2 reads 74%. Roles not listed fall to the
        // shelf prompt.
        return switch (person.role) {
            case STOCKER -> tr("business.effect.stocker",
                    Business.stockerPieces(power), Business.stockAt(person.mode) + "%");
            case CASHIER -> tr("business.effect.cashier", Business.cashierBonus(power) + "%");
            case ACCOUNTANT -> tr("business.effect.accountant", Business.accountantCut(power));
            case ANALYST -> tr("business.effect.analyst",
                    Math.round((1 - Business.analystNoise(power) * 1.3) * 100) + "%");
            case PROMOTER -> tr("business.effect.promoter",
                    UI.decimal(Business.promoterAwareness(power)));
            case GUARD -> tr("business.effect.guard", Business.guardRisk(power));
            case HOST -> tr("business.effect.host",
                    Math.round(Business.hostCalm(power) * 100) + "%");
            case SELLER -> tr("business.effect.seller", Business.sellerBonus(power) + "%");
            default -> tr("business.staff.pick_shelf");
        };
    }

    private boolean staffClicked(double x, double y) {
        List<Ventures.Employee> staff = book().staff;
        // Same row counting and selection rules as the supplier rail. There is no draft to reset
        // here, only the armed fire button.
        int rows = staff.size() + (staff.size() < 8 ? 1 : 0);
        int picked = listIndex(x, y, rows);
        if (picked >= 0) {
            employee = picked < staff.size() ? staff.get(picked).id : -1;
            armed = -1;
            UI.click();
            return true;
        }

        int left = rightX() + 8, y2 = rightY() + 5;
        Ventures.Employee open = book().employee(employee);
        if (open == null) {
            List<Ventures.Applicant> pool = book().applicants;
            int cardW = (INNER - 4) / 2;
            for (int i = 0; i < pool.size(); i++) {
                // Same card geometry as renderApplicants: two columns 105 apart, rows 24 apart,
                // starting 11 pixels below the title.
                if (UI.inside(x, y, left + i % 2 * (cardW + 4), y2 + 11 + i / 2 * 24, cardW, 22)) {
                    applicant = i;
                    UI.click();
                    return true;
                }
            }
            Business.Role role = roleAt(x, y, left, y2 + 73);
            if (role != null) {
                hireRole = role;
                UI.click();
                return true;
            }
            // applicant is checked against the pool size again because the pool may have changed
            // since the last frame. The wage sent is the one this client computed, and applicant
            // returns to 0 for the next pick.
            if (UI.inside(x, y, left, rightY() + PAGE_H - 20, INNER, 14) && applicant < pool.size()) {
                Ventures.Applicant person = pool.get(applicant);
                int wage = hireRole.wage(person.skill(), person.personal(), book().laborRate);
                if (book().staff.size() < 8 && ClientState.coins >= wage) {
                    send(BusinessService.STAFF_HIRE, applicant, hireRole.ordinal(), wage, 0);
                    applicant = 0;
                    UI.click();
                }
                return true;
            }
            return false;
        }

        Business.Role role = roleAt(x, y, left, y2 + 33);
        if (role != null) {
            if (role != open.role) {
                // A role change keeps the current store and sends -1 for the slot; clicking the
                // current role sends nothing.
                send(BusinessService.STAFF_ASSIGN, open.id, role.ordinal(), open.storeId, -1);
                UI.click();
            }
            return true;
        }
        int below = y2 + 77;
        List<Store> stores = ClientState.stores;
        if (open.role.store) {
            int chipW = 49;
            for (int i = 0; i < stores.size(); i++) {
                if (UI.inside(x, y, left + i * (chipW + 3), below, chipW, 12)) {
                    // The store chips only appear for store roles, so they are tested only then.
                    // Any chip sends an assignment, even for the current store.
                    send(BusinessService.STAFF_ASSIGN, open.id, open.role.ordinal(), stores.get(i).id, -1);
                    UI.click();
                    return true;
                }
            }
            below += 16;
        }
        Store store = ClientState.store(open.storeId);

        if (open.role == Business.Role.PRICER && store != null) {
            if (UI.inside(x, y, left, below, 54, 54)) {
                // Same row-times-3 plus column mapping as the supplier grid. Only an unlocked slot
                // with a product can become the watched slot.
                int slot = (int) (y - below) / 18 * 3 + (int) (x - left) / 18;
                if (slot < store.slotCount && store.slots[slot].product != null) {
                    send(BusinessService.STAFF_ASSIGN, open.id, open.role.ordinal(), store.id, slot);
                    UI.click();
                }
                return true;
            }
            // The offset +/- of the chosen strategy, then the strategies
            // themselves; shift steps by five.
            int stratX = left + 60, stratW = INNER - 60 - 2 - OFFSET_W;
            int offsetX = stratX + stratW + 2, stratY = below + open.strategy.ordinal() * 11;
            // Holding shift moves the offset by five per click instead of one.
            int step = Screen.m_96638_() ? 5 : 1;
            if (UI.inside(x, y, offsetX, stratY, 10, 10)
                    || UI.inside(x, y, offsetX + OFFSET_W - 10, stratY, 10, 10)) {
                // The right half of the 34-pixel control, starting at offsetX + 24, is plus. The
                // result is clamped to the strategy's bounds. For example, offset 3 with a maximum
                // of 5 and a step of 5 sends 5, and a click already at the bound sends nothing.
                boolean up = x >= offsetX + OFFSET_W - 10;
                int nudge = Math.max(Business.minOffset(open.strategy), Math.min(Business.maxOffset(open.strategy),
                        open.offset + (up ? step : -step)));
                if (nudge != open.offset) {
                    send(BusinessService.STAFF_OFFSET, open.id, nudge, 0, 0);
                    UI.click();
                }
                return true;
            }
            for (Business.Strategy strategy : Business.Strategy.VALUES) {
                if (UI.inside(x, y, stratX, below + strategy.ordinal() * 11, stratW, 10)) {
                    if (strategy != open.strategy) {
                        send(BusinessService.STAFF_STRATEGY, open.id, strategy.ordinal(), 0, 0);
                    }
                    UI.click();
                    return true;
                }
            }
        }

        // The stocker chip layout is rebuilt from the same label width and count as in
        // renderEmployee, so the hit boxes match the drawn chips.
        if (open.role == Business.Role.STOCKER && store != null) {
            int lineY = rightY() + PAGE_H - 38;
            int chipX = left + font.m_92895_(str("business.stock.at")) + 4;
            int chipW = (left + INNER - chipX - 3 * (Business.STOCK_AT.length - 1)) / Business.STOCK_AT.length;
            for (int i = 0; i < Business.STOCK_AT.length; i++) {
                if (UI.inside(x, y, chipX + i * (chipW + 3), lineY, chipW, 12)) {
                    if (i != open.mode) {
                        send(BusinessService.STAFF_MODE, open.id, i, 0, 0);
                    }
                    UI.click();
                    return true;
                }
            }
        }

        int buttonY = rightY() + PAGE_H - 20;
        // Same 148-pixel pay strip as drawn. Choosing the current pay level only plays the click.
        int chipW = (148 - 3 * (Business.Pay.VALUES.length - 1)) / Business.Pay.VALUES.length;
        for (Business.Pay pay : Business.Pay.VALUES) {
            if (UI.inside(x, y, left + pay.ordinal() * (chipW + 3), buttonY + 1, chipW, 12)) {
                if (pay != open.pay) {
                    send(BusinessService.STAFF_PAY, open.id, pay.ordinal(), 0, 0);
                }
                UI.click();
                return true;
            }
        }
        if (UI.inside(x, y, left + INNER - FIRE_W, buttonY, FIRE_W, 14)) {
            // The first click arms. The confirming click sends the fire request and returns the
            // panel to the applicant pool.
            if (confirm(7)) {
                send(BusinessService.STAFF_FIRE, open.id, 0, 0, 0);
                employee = -1;
            }
            UI.click();
            return true;
        }
        return false;
    }

    // ---- Licenses ------------------------------------------------------

    private void renderLicenses(GuiGraphics g, int mx, int my) {
        double fee = ClientState.feeRate;
        // The owned licenses come as one int from the ledger, and each license tests itself
        // against it with in.
        int working = book().licenses;

        for (Business.License license : Business.License.VALUES) {
            // Two cards per row, 190 apart horizontally and 43 apart vertically, by ordinal.
            int x = cx() + license.ordinal() % 2 * (LICENSE_W + 4);
            int y = cy() + PAGE_Y + license.ordinal() / 2 * (LICENSE_H + 3);
            boolean owned = license.in(working);
            boolean hover = UI.inside(mx, my, x, y, LICENSE_W, LICENSE_H);

            UI.panel(g, x, y, LICENSE_W, LICENSE_H,
                    owned ? UI.CARD : hover ? UI.CARD_HOVER : UI.CARD_DONE,
                    owned ? UI.GOLD_DARK : hover ? UI.BORDER_LIGHT : UI.BORDER);

            // Accent in the license's market category color.
            int accent = license.category != null ? license.category.color : UI.TC;
            g.m_280509_(x + 1, y + 1, x + 3, y + LICENSE_H - 1, accent);

            g.m_280480_(license.icon(), x + 8, y + 12);
            int right = x + LICENSE_W - 6;
            int price = license.price(fee);
            int button = 62;

            if (owned) {
                MarketUi.chip(g, font, right, y + 5, str("business.license.owned"), UI.GOLD);
            }
            // The name is clipped 60 pixels shorter on owned cards to leave room for the owned
            // chip at the top right.
            UI.fitted(g, font, license.displayName().getString(), x + 30, y + 6, LICENSE_W - 36 - (owned ? 60 : 0),
                    owned ? UI.TEXT : UI.MUTED);
            UI.fitted(g, font, str("business.license." + license.key() + ".short"),
                    x + 30, y + 17, LICENSE_W - 36, UI.DIM);

            if (owned) {
                UI.fitted(g, font, str("business.license.active"), x + 30, y + LICENSE_H - 13, LICENSE_W - 36, UI.GREEN);
            } else {
                // Unowned cards get a 62-wide coin price button at the bottom right;
                // licensesClicked tests the same box.
                MarketUi.priceButton(g, font, right - button, y + LICENSE_H - 15, button, 12,
                        UI.number(price), false, mx, my, ClientState.coins >= price);
            }

            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(license.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
                lines.add(tr("business.license." + license.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
                if (license.category != null) {
                    lines.add(tr("business.license.category", license.category.displayName())
                            .m_6881_().m_130940_(ChatFormatting.DARK_AQUA));
                }
                if (!owned) {
                    lines.add(tr("business.license.price", UI.number(price)).m_6881_().m_130940_(ChatFormatting.GOLD));
                    if (ClientState.coins < price) {
                        lines.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
                    }
                }
                screen.tooltip(lines);
            }
        }
    }

    private boolean licensesClicked(double x, double y) {
        int working = book().licenses;
        for (Business.License license : Business.License.VALUES) {
            int cellX = cx() + license.ordinal() % 2 * (LICENSE_W + 4);
            int cellY = cy() + PAGE_Y + license.ordinal() / 2 * (LICENSE_H + 3);
            int button = 62;
            // Only the price button buys; owned licenses have no button and are skipped. The price
            // sent is the one this client computed from its fee rate.
            int buttonX = cellX + LICENSE_W - 6 - button, buttonY = cellY + LICENSE_H - 15;
            if (!license.in(working) && UI.inside(x, y, buttonX, buttonY, button, 12)) {
                int price = license.price(ClientState.feeRate);
                if (ClientState.coins >= price) {
                    send(BusinessService.LICENSE, license.ordinal(), price, 0, 0);
                    UI.click();
                }
                return true;
            }
        }
        return false;
    }

    /** Whether the current licenses cover the given category. */
    static boolean licensed(Category category) {
        // Reads the license int straight from the client ledger and lets Business decide whether
        // the category is covered.
        return Business.licensed(ClientState.business.licenses, category);
    }

    // ---- Input ---------------------------------------------------------

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button is handled. Other buttons return false, so the screen can handle
        // them elsewhere.
        if (button != 0) {
            return false;
        }
        int pick = MarketUi.pageAt(cx(), cy(), pageLayout, mx, my);
        // A click on a page tab is always consumed. Switching to a different page disarms any
        // pending confirmation.
        if (pick >= 0) {
            Page next = Page.values()[pick];
            if (next != page) {
                page = next;
                armed = -1;
                UI.click();
            }
            return true;
        }
        // The switch covers every Page constant, so each click on a page body reaches exactly one
        // handler.
        return switch (page) {
            case UPGRADES -> upgradesClicked(mx, my);
            case SUPPLIERS -> suppliersClicked(mx, my);
            case STAFF -> staffClicked(mx, my);
            case LICENSES -> licensesClicked(mx, my);
        };
    }

    /**
     * Used by listRow to draw a row's content after its background; the supplier and staff rails
     * pass lambdas that capture their list entry.
     */
    private interface RowPainter {

        /** Draw one rail row: content over the already painted rectangle. */
        void paint(int x, int y, boolean chosen, boolean hovered);
    }
}
