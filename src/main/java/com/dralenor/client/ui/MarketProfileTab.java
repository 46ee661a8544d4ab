/*
 * Draws the market profile dashboard: a left card with the player's face, rank, TC balance,
 * lifetime stats, popularity and awareness meters and rank progress, beside a right column of
 * three panels for TC exchange, market news and up to four stores. Every figure is read from
 * ClientState on each frame. The only local state is the exchange amount, which the edit box, the
 * minus, plus and all buttons, and the payout preview all share. init must run before shown,
 * hidden or render, since they use amountBox. mouseClicked rebuilds the same rectangles that
 * render draws, so the two must change together.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientPerks;
import com.dralenor.client.ClientState;
import com.dralenor.data.Store;
import com.dralenor.economy.Category;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Stores;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.server.StoreService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

// -----------------------------------------------------------------------------------------
// Profile: a personal dashboard
// -----------------------------------------------------------------------------------------

final class MarketProfileTab extends Tab {
    /**
     * The left card is 150 px wide and the right column starts at 158, leaving an 8 px gap between
     * them.
     */
    private static final int LEFT_WIDTH = 150;
    private static final int RIGHT_X = 158;
    private static final int RIGHT_WIDTH = 218;

    /**
     * Vertical offsets from cy(): exchange spans 0 to 50, news 54 to 118 and stores 122 to 190,
     * with 4 px between panels, so the column ends level with the 190 px card.
     */
    private static final int EXCHANGE_HEIGHT = 50;
    private static final int EXCHANGE_ROW = 30;
    private static final int NEWS_Y = 54;
    private static final int NEWS_HEIGHT = 64;
    private static final int STORES_Y = 122;
    private static final int STORES_HEIGHT = 68;
    /**
     * Height of one store row, shared by the drawing code and the click hit test.
     */
    private static final int ROW = 12;

    private EditBox amountBox;
    /**
     * Same unit as ClientState.tc, since the exchange button compares the two directly.
     */
    private int amount = 10000;

    MarketProfileTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // x is left padding 8, plus 16 to clear the minus button, plus 14 to clear the TC sprite,
        // which puts the box inside the 54 px field panel drawn in renderExchange.
        amountBox = screen.tcBox(cx() + RIGHT_X + 8 + 16 + 14, cy() + EXCHANGE_ROW + 3, 38, 7);
        amountBox.m_94144_(ProgressScreen.tcInput(amount));
        // The responder re-parses on each edit, so the payout preview and the exchange button's
        // enabled state follow the typed text.
        amountBox.m_94151_(text -> amount = ProgressScreen.parseTc(text));
    }

    @Override
    void shown() {
        // The box is made visible only while this tab is shown; hidden() turns it off again.
        amountBox.m_94194_(true);
        // Fresh rates are requested each time the tab opens, so the quote and payout do not use
        // stale data.
        MarketUi.requestRates();
    }

    @Override
    void hidden() {
        amountBox.m_94194_(false);
    }

    private void setAmount(int value) {
        // The value is clamped before it is written back to the box, so minus at amount 500 with
        // step 1000 gives 0, not -500.
        amount = Mth.m_14045_(value, 0, 999999900);
        amountBox.m_94144_(ProgressScreen.tcInput(amount));
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Each panel draws and hovers independently, so the order only decides which tooltip
        // request comes last.
        renderCard(g, mx, my);
        renderExchange(g, mx, my);
        renderNews(g, mx, my);
        renderStores(g, mx, my);
    }

    private void renderCard(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy();
        int left = x + 8;
        int right = x + LEFT_WIDTH - 8;
        int inner = right - left;
        UI.panel(g, x, y, LEFT_WIDTH, 190, UI.CARD, UI.BORDER);
        // rank indexes RANK_COLORS and RANK_AT, and rank + 1 is read further down only after the
        // bounds check.
        int rank = ClientState.rank();

        // With no local player, the face and name are skipped but the rank line below is still
        // drawn.
        if (mc.f_91074_ != null) {
            UI.rect(g, left - 1, y + 7, 22, 22, MarketUi.RANK_COLORS[rank]);
            PlayerFaceRenderer.m_280354_(g, mc.f_91074_.m_108560_(), left, y + 8, 20);
            UI.fitted(g, font, mc.f_91074_.m_36316_().getName(), left + 28, y + 9, inner - 28, UI.TEXT);
        }
        UI.fitted(g, font, str("market.rank." + rank), left + 28, y + 20, inner - 28,
                MarketUi.RANK_COLORS[rank]);
        // Hovering the avatar and name area shows the rank and its exchange bonus percent.
        if (UI.inside(mx, my, left, y + 6, inner, 24)) {
            screen.tooltip(List.of(
                    tr("market.rank." + rank).m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("market.rank.desc", Stores.exchangeBonusPercent(rank)).m_6881_()
                            .m_130940_(ChatFormatting.GRAY)));
        }

        g.m_280509_(left, y + 34, right, y + 35, UI.BORDER);
        UI.text(g, font, str("market.tc"), left, y + 39, UI.MUTED);
        UI.sprite(g, UI.Sprite.TC_BIG, left, y + 50);
        UI.fitted(g, font, UI.tcCompact(ClientState.tc), left + 20, y + 54, inner - 20,
                UI.TC);
        if (UI.inside(mx, my, left, y + 38, inner, 30)) {
            screen.tooltip(List.of(
                    tr("tc.exact", UI.tcAmount(ClientState.tc)).m_6881_()
                            .m_130940_(ChatFormatting.AQUA),
                    tr("tc.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Lifetime totals are summed across every store into longs, so large per-store counts can
        // add up without int overflow.
        long sales = 0;
        long customers = 0;
        for (Store store : ClientState.stores) {
            sales += store.totalSales;
            customers += store.totalCustomers;
        }
        // Rows start at y + 74 and each stat advances 10, so the five rows end at y + 124, just
        // above the divider at y + 126.
        int row = y + 74;
        row = stat(g, left, right, row, "market.earned",
                UI.tcCompact(ClientState.tcEarned), UI.TC);
        row = stat(g, left, right, row, "market.exchanged",
                UI.tcCompact(ClientState.tcExchanged), UI.TEXT);
        row = stat(g, left, right, row, "market.sales", UI.compact(sales), UI.TEXT);
        row = stat(g, left, right, row, "market.customers", UI.compact(customers), UI.TEXT);
        // The last stat's returned y is unused because nothing follows it in this block.
        stat(g, left, right, row, "market.stores", ClientState.stores.size() + " / 4", UI.TEXT);

        g.m_280509_(left, y + 126, right, y + 127, UI.BORDER);
        double popularity = MarketUi.popularity();
        double awareness = MarketUi.awareness();
        // A negative popularity is treated as no data, and both meters fall back to dashes and
        // empty dim bars.
        if (popularity < 0) {
            UI.text(g, font, str("market.popularity"), left, y + 131, UI.MUTED);
            UI.textRight(g, font, "-", right, y + 131, UI.DIM);
            UI.bar(g, left, y + 141, inner, 3, 0, UI.DIM);
            UI.text(g, font, str("market.awareness"), left, y + 148, UI.MUTED);
            UI.textRight(g, font, "-", right, y + 148, UI.DIM);
            UI.bar(g, left, y + 158, inner, 3, 0, UI.DIM);
        } else {
            MarketUi.meter(g, font, left, y + 131, inner, str("market.popularity"), popularity);
            MarketUi.meter(g, font, left, y + 148, inner, str("market.awareness"), awareness);
        }
        if (UI.inside(mx, my, left, y + 129, inner, 32)) {
            screen.tooltip(List.of(
                    tr("market.popularity").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("market.popularity.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
                    tr("market.awareness.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // The progress bar shows how far tcEarned has moved from this rank's threshold to the next
        // one. For example, thresholds 1000 and 5000 with 3000 earned give (3000 - 1000) / 4000 =
        // 0.5. At the last rank there is no next threshold, so only the top-rank text is shown.
        if (rank + 1 < Stores.RANK_AT.length) {
            long from = Stores.RANK_AT[rank];
            long to = Stores.RANK_AT[rank + 1];
            UI.fitted(g, font, str("market.rank.next", str("market.rank." + (rank + 1))),
                    left, y + 167, inner, UI.DIM);
            UI.bar(g, left, y + 178, inner, 3,
                    (float) ((double) (ClientState.tcEarned - from) / (to - from)),
                    MarketUi.RANK_COLORS[rank + 1]);
            if (UI.inside(mx, my, left, y + 165, inner, 18)) {
                screen.tooltip(List.of(tr("market.rank.progress",
                        UI.tcAmount(ClientState.tcEarned), UI.tcAmount(to)).m_6881_()
                        .m_130940_(ChatFormatting.GRAY)));
            }
        } else {
            UI.fitted(g, font, str("market.rank.top"), left, y + 167, inner, UI.GOLD);
        }
    }

    /**
     * Draws one label and value row: the value is right-aligned, the label is cut to fit the space
     * left of it with a 4 px gap, and the call returns the next row's y, 10 px lower.
     */
    private int stat(GuiGraphics g, int left, int right, int y, String key, String value,
                     int color) {
        int width = font.m_92895_(value);
        UI.fitted(g, font, str(key), left, y, right - left - width - 4, UI.MUTED);
        UI.textRight(g, font, value, right, y, color);
        return y + 10;
    }

    /**
     * Preview of what the server exchange would pay for the current amount at the current rate and
     * combined bonus.
     */
    private int payout() {
        return Stores.exchange(amount, ClientState.exchangeRate(), exchangeBonus());
    }

    /**
     * Bonus percent is the rank's exchange bonus plus the EXCHANGE perk line value, so both
     * sources add linearly.
     */
    static int exchangeBonus() {
        return Stores.exchangeBonusPercent(ClientState.rank())
                + ClientPerks.value(Perks.Line.EXCHANGE);
    }

    private void renderExchange(GuiGraphics g, int mx, int my) {
        int x = cx() + RIGHT_X;
        int y = cy();
        int left = x + 8;
        int right = x + RIGHT_WIDTH - 8;
        UI.panel(g, x, y, RIGHT_WIDTH, EXCHANGE_HEIGHT, UI.CARD, UI.BORDER);
        UI.text(g, font, str("market.exchange.title"), left, y + 6, UI.TEXT);

        double[] history = ClientState.exchangeHistory;
        double rate = ClientState.exchangeRate();
        // The current rate is compared with the previous history point. With fewer than two
        // points, before equals rate, so the quote is drawn muted with no arrow.
        double before = history.length > 1 ? history[history.length - 2] : rate;
        String quote = str("market.exchange.rate", UI.decimal(rate * 10));
        // A 1e-9 tolerance keeps floating-point noise from turning the quote green or red.
        int color = rate > before + 1e-9 ? UI.GREEN
                : rate < before - 1e-9 ? UI.RED : UI.MUTED;
        UI.textRight(g, font, quote, right, y + 6, color);
        if (rate != before) {
            // The arrow sits 9 px left of the right-aligned quote text.
            UI.sprite(g, rate > before ? UI.Sprite.UP : UI.Sprite.DOWN,
                    right - font.m_92895_(quote) - 9, y + 6, color);
        }
        int bonus = exchangeBonus();
        String result = "= " + UI.number(payout()) + " MC";
        UI.textRight(g, font, result, right, y + 17,
                amount >= 1000 ? UI.GOLD : UI.DIM);
        // The note is shrunk to whatever space the right-aligned result leaves, with a 6 px gap.
        UI.fitted(g, font, str("market.exchange.note", bonus,
                        UI.tcAmount(1000L)), left, y + 17,
                right - left - font.m_92895_(result) - 6, UI.DIM);

        int rowY = y + EXCHANGE_ROW;
        // Geometry must match mouseClicked: minus at left, field at left + 16 to left + 70, plus
        // at left + 72, all at left + 88 to left + 120, and exchange from left + 124 to right.
        UI.button(g, font, left, rowY, 14, 14, Component.m_237113_("-"), mx, my, amount > 0, false);
        UI.panel(g, left + 16, rowY, 54, 14, 0xFF0C0F14,
                amountBox.m_93696_() ? UI.TC_DARK : UI.BORDER);
        UI.sprite(g, UI.Sprite.TC, left + 19, rowY + 2);
        UI.button(g, font, left + 72, rowY, 14, 14, Component.m_237113_("+"), mx, my, true, false);
        UI.button(g, font, left + 88, rowY, 32, 14, tr("invest.all"), mx, my,
                ClientState.tc > 0, false);
        if (UI.inside(mx, my, left, rowY, 120, 14)) {
            screen.tooltip(List.of(
                    tr("market.exchange.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // The button is enabled only when amount is at least 1000 and no more than the current
        // balance.
        boolean can = amount >= 1000 && amount <= ClientState.tc;
        boolean over = UI.button(g, font, left + 124, rowY, right - left - 124, 14,
                tr("market.exchange.button"), mx, my, can, true);
        if (over) {
            List<Component> lines = new ArrayList<>();
            lines.add(tr("market.exchange.title").m_6881_().m_130940_(ChatFormatting.GOLD));
            lines.add(tr("market.exchange.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            // Only one failure reason is shown, and an amount above the balance takes priority
            // over one below the minimum.
            if (amount > ClientState.tc) {
                lines.add(tr("store.too_poor_tc").m_6881_().m_130940_(ChatFormatting.RED));
            } else if (amount < Stores.MIN_EXCHANGE) {
                lines.add(tr("market.exchange.min", UI.tcAmount(Stores.MIN_EXCHANGE)).m_6881_()
                        .m_130940_(ChatFormatting.RED));
            }
            screen.tooltip(lines);
        }
    }

    private void renderNews(GuiGraphics g, int mx, int my) {
        int x = cx() + RIGHT_X;
        int y = cy() + NEWS_Y;
        int left = x + 8;
        int right = x + RIGHT_WIDTH - 8;
        UI.panel(g, x, y, RIGHT_WIDTH, NEWS_HEIGHT, UI.CARD, UI.BORDER);
        UI.text(g, font, str("market.news"), left, y + 6, UI.MUTED);
        // The day is shown 1-based, so today() of 0 reads as day 1.
        UI.textRight(g, font, str("profile.history.day", UI.number(MarketUi.today() + 1L)), right,
                y + 6, UI.DIM);

        MarketTrends.Event event = ClientState.event;
        if (event != null) {
            int color = event.rising() ? UI.GREEN : UI.RED;
            g.m_280509_(left, y + 18, left + 2, y + 36, color);
            wrapped(g, MarketUi.headline(event), left + 6, y + 18, right - left - 6, 2, color, false);
            if (UI.inside(mx, my, left, y + 16, right - left, 22)) {
                // Days left is the event's end day minus today, floored at 1. For example, start
                // 10, length 5 and today 13 give 10 + 5 - 13 = 2.
                long days = Math.max(1L, event.start() + event.length() - MarketUi.today());
                screen.tooltip(List.of(
                        MarketUi.headline(event).m_6881_().m_130940_(event.rising()
                                ? ChatFormatting.GREEN : ChatFormatting.RED),
                        tr("market.event.effect", event.category().displayName(),
                                UI.percent(event.permille() / 10)).m_6881_()
                                .m_130940_(ChatFormatting.GRAY),
                        tr("market.event.left", days).m_6881_()
                                .m_130940_(ChatFormatting.DARK_GRAY)));
            }
        } else {
            wrapped(g, tr("market.news.calm"), left, y + 18, right - left, 2, UI.DIM,
                    false);
        }

        // Both searches start at MINERALS and use strict comparisons, so on a tie the category
        // already held is kept.
        Category best = Category.MINERALS;
        Category worst = Category.MINERALS;
        for (Category category : Category.VALUES) {
            if (ClientState.demand(category) > ClientState.demand(best)) {
                best = category;
            }
            if (ClientState.demand(category) < ClientState.demand(worst)) {
                worst = category;
            }
        }
        // Demand is divided by 10 before the percent sign is added.
        String hot = str("market.news.hot", best.displayName().getString(),
                ClientState.demand(best) / 10 + "%");
        String cold = str("market.news.cold", worst.displayName().getString(),
                ClientState.demand(worst) / 10 + "%");
        UI.sprite(g, UI.Sprite.UP, left, y + 41, UI.GREEN);
        UI.fitted(g, font, hot, left + 10, y + 41, right - left - 10, UI.GREEN);
        UI.sprite(g, UI.Sprite.DOWN, left, y + 52, UI.RED);
        UI.fitted(g, font, cold, left + 10, y + 52, right - left - 10, UI.RED);
    }

    private void renderStores(GuiGraphics g, int mx, int my) {
        int x = cx() + RIGHT_X;
        int y = cy() + STORES_Y;
        int left = x + 8;
        int right = x + RIGHT_WIDTH - 8;
        UI.panel(g, x, y, RIGHT_WIDTH, STORES_HEIGHT, UI.CARD, UI.BORDER);
        UI.text(g, font, str("market.your_stores"), left, y + 6, UI.MUTED);
        UI.textRight(g, font, ClientState.stores.size() + " / 4", right, y + 6, UI.DIM);

        List<Store> stores = ClientState.stores;
        // With no stores, the panel shows a message and an open-first-store button, then returns
        // before the row loop.
        if (stores.isEmpty()) {
            wrapped(g, tr("market.no_stores"), left, y + 19, right - left, 2, UI.DIM,
                    false);
            UI.button(g, font, left, y + STORES_HEIGHT - 22, right - left, 16,
                    tr("market.open_first"), mx, my, true, true);
            return;
        }
        // At most four rows fit in the panel, matching the "/ 4" count in the header.
        for (int i = 0; i < Math.min(stores.size(), 4); i++) {
            Store store = stores.get(i);
            int rowY = y + 19 + i * ROW;
            boolean hovered = UI.inside(mx, my, left - 3, rowY - 2, right - left + 6, ROW);
            if (hovered) {
                UI.rect(g, left - 3, rowY - 2, right - left + 6, ROW, 0xFF232A36);
            }
            UI.rect(g, left, rowY + 1, 6, 6, store.type.color);
            // Right to left: net income always ends in the same column.
            String net = "+" + UI.tcCompact(store.todayRevenue - store.todayCut);
            // tcRight returns the width it drew, and the 34 px bar is placed 10 px left of the net
            // text.
            int netWidth = UI.tcRight(g, font, right, rowY, net, UI.TC);
            int barX = right - netWidth - 44;
            // Store popularity is on a 0 to 100 scale and is divided by 100 to get the bar's fill
            // fraction.
            UI.bar(g, barX, rowY + 3, 34, 2, (float) (store.popularity / 100.0),
                    MarketUi.levelColor(store.popularity));
            List<Component> issues = MarketUi.issues(store);
            int nameRight = barX - 6;
            // A small marker flags stores with issues, red when overdue and gold otherwise, and
            // the name is shortened by 7 px to make room.
            if (!issues.isEmpty()) {
                g.m_280509_(nameRight - 4, rowY + 2, nameRight - 1, rowY + 5,
                        store.overdue ? UI.RED : UI.GOLD);
                nameRight -= 7;
            }
            UI.fitted(g, font, store.name, left + 10, rowY, nameRight - left - 10, UI.TEXT);

            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.m_237113_(store.name).m_130940_(ChatFormatting.WHITE));
                lines.add(store.type.displayName().m_6881_().m_130946_(" - ")
                        .m_7220_(Stores.levelName(store.level)).m_130940_(ChatFormatting.GRAY));
                lines.add(tr("market.row.popularity", Math.round(store.popularity) + "%")
                        .m_6881_().m_130940_(ChatFormatting.GRAY));
                lines.add(tr("market.row.today", store.todaySales,
                        UI.tcAmount(store.todayRevenue - store.todayCut)).m_6881_()
                        .m_130940_(ChatFormatting.AQUA));
                for (Component issue : issues) {
                    lines.add(issue.m_6881_().m_130940_(ChatFormatting.RED));
                }
                lines.add(tr("market.row.open").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                screen.tooltip(lines);
            }
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled; other buttons fall through.
        if (button != 0) {
            return false;
        }
        int left = cx() + RIGHT_X + 8;
        int right = cx() + RIGHT_X + RIGHT_WIDTH - 8;
        int rowY = cy() + EXCHANGE_ROW;
        // The step is 1000, or 10000 while Screen.m_96638_() is true.
        int step = (Screen.m_96638_() ? 100 : 10) * 100;
        if (UI.inside(mx, my, left, rowY, 14, 14)) {
            if (amount > 0) {
                setAmount(amount - step);
                UI.click();
            }
            return true;
        }
        // Clicking the field focuses the box and returns false, leaving the click unconsumed here.
        if (UI.inside(mx, my, left + 16, rowY, 54, 14)) {
            screen.focusBox(amountBox);
            return false;
        }
        if (UI.inside(mx, my, left + 72, rowY, 14, 14)) {
            setAmount(amount + step);
            UI.click();
            return true;
        }
        if (UI.inside(mx, my, left + 88, rowY, 32, 14)) {
            if (ClientState.tc > 0) {
                // "All" sets amount to the whole balance, which setAmount then clamps.
                setAmount(ClientState.tc);
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, left + 124, rowY, right - left - 124, 14)) {
            // The same check as the enabled state in renderExchange, so a disabled button click
            // sends nothing but is still consumed.
            if (amount >= 1000 && amount <= ClientState.tc) {
                Network.toServer(new Packets.StoreAction(StoreService.EXCHANGE,
                        -1, -1, amount, 0, ""));
                UI.click();
            }
            return true;
        }
        int y = cy() + STORES_Y;
        // The tab at MARKET_STORES is cast to StoresTab; a different tab type there would throw
        // here.
        StoresTab stores = (StoresTab) screen.tab(ProgressScreen.MARKET_STORES);
        // With no stores, any click that reaches this point is consumed, but only the open-first
        // button's rectangle opens the create flow.
        if (ClientState.stores.isEmpty()) {
            if (UI.inside(mx, my, left, y + STORES_HEIGHT - 22, right - left, 16)) {
                stores.openCreate();
                screen.openMarket(ProgressScreen.MARKET_STORES);
            }
            return true;
        }
        for (int i = 0; i < Math.min(ClientState.stores.size(), 4); i++) {
            int rowY2 = y + 19 + i * ROW;
            // Uses the same rectangle as the hover highlight in renderStores, so the row that
            // lights up is the row that opens.
            if (UI.inside(mx, my, left - 3, rowY2 - 2, right - left + 6, ROW)) {
                stores.openStore(ClientState.stores.get(i).id);
                screen.openMarket(ProgressScreen.MARKET_STORES);
                return true;
            }
        }
        return false;
    }
}
