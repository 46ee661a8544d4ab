/*
 * Draws the market rates tab and handles its mouse input. The left side is one row for the
 * exchange rate followed by one row per category; the right side is a panel chosen by the
 * `selected` field, which the list, the panel and the click handler all share. Each frame `render`
 * calls `rebuild` first, then draws the list, then the panel. `rebuild` keeps a sorted item list
 * for the selected category and only refills it when the selection or `ClientState.ratesRevision`
 * changes. Clicks change the selection, and drags, releases and the wheel go to the item scroller.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.economy.Category;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.StockGenerator;
import com.dralenor.economy.Stores;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Market rates: a list with the exchange rate and each category's demand on the
 * left, and a panel on the right with the selected entry's history chart. For a
 * category the panel also lists its items with their TC value; for the exchange
 * rate it shows the rank bonus and sample exchanges.
 */
final class MarketRatesTab extends Tab {
    private static final int LIST_WIDTH = 164;
    private static final int ROW = 15;

    private static final int PANEL_X = 172;
    private static final int PANEL_W = 204;
    /**
     * The panel content sits inside an 8px margin on each side, so it is 204 - 16 = 188px wide,
     * from `ix = px + 8` to `right = px + PANEL_W - 8`.
     */
    private static final int INNER = PANEL_W - 16;

    private static final int CHART_Y = 32;
    private static final int CHART_H = 56;
    /**
     * The item box starts 118px below the panel top and is 4 * 17 + 4 = 72px tall, so it ends at
     * 190, the same height as the panel.
     */
    private static final int ITEMS_Y = 118;
    private static final int ITEM_ROW = 17;
    private static final int ITEM_ROWS = 4;

    private int selected = -1;            // -1 = exchange rate, otherwise a category index
    private final Scroller itemScroll = new Scroller();

    /** Market items of the selected category, rebuilt only when the rates change. */
    private final List<ClientState.Rate> items = new ArrayList<>();
    /**
     * -2 is never a valid selection, because `selected` is -1 or a category index, so the first
     * `rebuild` always runs.
     */
    private int builtFor = -2;
    private int builtRevision = -1;

    MarketRatesTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void shown() {
        // Sends a request only when no rates are held yet, so switching back to this tab does not
        // ask again.
        MarketUi.requestRates();
    }

    private void rebuild() {
        // Runs every frame, so when neither the selection nor the rates revision has changed it
        // returns at once. When either changes, the list is cleared and the scroll is reset, so an
        // old offset cannot point past a shorter list.
        if (builtFor == selected && builtRevision == ClientState.ratesRevision) return;
        builtFor = selected;
        builtRevision = ClientState.ratesRevision;
        items.clear();
        itemScroll.reset();
        // The exchange rate has no item list, so the list stays empty.
        if (selected < 0) return;

        Category category = Category.VALUES[selected];
        for (ClientState.Rate rate : ClientState.rates) {
            // Items that have variants are left out of the list.
            if (StockGenerator.hasVariants(rate.item())) continue;

            if (Category.of(rate.item()) == category) items.add(rate);
        }
        // Most valuable first.
        items.sort(Comparator.comparingInt(ClientState.Rate::cents).reversed());
    }

    /** The latest change in a series, in the series' own unit. */
    private static int change(int[] series) {
        // For example, {900, 950, 920} gives 920 - 950 = -30. A series with fewer than two points
        // gives 0, which means no trend arrow.
        return series.length < 2 ? 0 : series[series.length - 1] - series[series.length - 2];
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float pt) {
        // `rebuild` runs before `renderPanel` so the item rows match the current selection and
        // revision.
        rebuild();
        renderList(g, mx, my);
        renderPanel(g, mx, my);
    }

    private void renderList(GuiGraphics g, int mx, int my) {
        int x = cx(), y = cy();
        UI.panel(g, x, y, LIST_WIDTH, 190, 0xFF1B202A, 0xFF2C3442);

        // The first row (i = -1) is the exchange rate, the rest are the categories.
        for (int i = -1; i < Category.COUNT; i++) {
            // i = -1 puts the exchange row at y + 3, and category 0 goes one row lower at y + 18.
            int ry = y + 3 + (i + 1) * ROW;
            boolean current = i == selected;
            boolean hovered = UI.inside(mx, my, x + 2, ry, LIST_WIDTH - 4, ROW - 1);
            if (current || hovered) {
                UI.rect(g, x + 2, ry, LIST_WIDTH - 4, ROW - 1, current ? 0xFF232A36 : 0xFF1F2530);
            }
            // Draws a 2px accent stripe at the left edge of the selected row, in cyan for the
            // exchange rate or in the category colour.
            if (current) g.m_280509_(x + 2, ry, x + 4, ry + ROW - 1, i < 0 ? 0xFF5FD4F0 : Category.VALUES[i].color);

            String label;
            String value;
            int direction;
            if (i < 0) {
                UI.sprite(g, UI.Sprite.TC, x + 8, ry + 3);
                label = str("rates.exchange");
                double[] series = ClientState.exchangeHistory;
                value = UI.decimal(ClientState.exchangeRate());
                // The sign of the difference between the last two history points picks an up
                // arrow, a down arrow or no arrow.
                direction = (int) Math.signum(series[series.length - 1] - series[series.length - 2]);
            } else {
                Category category = Category.VALUES[i];
                UI.rect(g, x + 9, ry + 4, 6, 6, category.color);
                label = category.displayName().getString();
                int[] series = ClientState.demand[i];
                // Demand is kept in tenths of a percent and shown truncated, so 1234 reads as
                // "123%".
                value = series[series.length - 1] / 10 + "%";
                direction = Integer.signum(change(series));
            }

            int trend = direction > 0 ? 0xFF5FD38D : direction < 0 ? 0xFFEA6A5E : 0xFF8892A4;
            // Reserves 9px for the arrow when there is one. The label is then fitted into whatever
            // space the value and arrow leave.
            int valueWidth = font.m_92895_(value) + (direction != 0 ? 9 : 0);
            UI.textRight(g, font, value, x + LIST_WIDTH - 8, ry + 3, trend);
            if (direction != 0) {
                // Puts the arrow just left of the value text, using the full reserved width from
                // the right edge.
                UI.sprite(g, direction > 0 ? UI.Sprite.UP : UI.Sprite.DOWN, x + LIST_WIDTH - 8 - valueWidth, ry + 3, trend);
            }
            UI.fitted(g, font, label, x + 20, ry + 3, LIST_WIDTH - 32 - valueWidth, current ? 0xFFE9ECF2 : 0xFF8892A4);

            // Marks the category the current market event is about.
            if (i >= 0 && ClientState.event != null && ClientState.event.category() == Category.VALUES[i]) {
                // Draws a 2x2 dot between the colour swatch and the label, green if the event
                // raises demand and red if it lowers it.
                g.m_280509_(x + 17, ry + 2, x + 19, ry + 4,
                        ClientState.event.rising() ? 0xFF5FD38D : 0xFFEA6A5E);
            }
        }
    }

    private void renderPanel(GuiGraphics g, int mx, int my) {
        int px = cx() + PANEL_X, py = cy();
        int ix = px + 8;
        int right = px + PANEL_W - 8;
        UI.panel(g, px, py, PANEL_W, 190, 0xFF1B202A, 0xFF2C3442);

        // The exchange rate has a panel of its own.
        if (selected < 0) {
            renderExchange(g, mx, my, ix, right, py);
            return;
        }

        Category category = Category.VALUES[selected];
        int[] raw = ClientState.demand[selected];
        String value = raw[raw.length - 1] / 10 + "%";
        UI.textRight(g, font, value, right, py + 8, 0xFFE9ECF2);
        UI.fitted(g, font, category.displayName().getString(), ix, py + 8,
                INNER - font.m_92895_(value) - 6, category.color);
        UI.fitted(g, font, str("rates.demand.sub"), ix, py + 19, INNER, 0xFF8892A4);

        // The demand history, in percent.
        double[] series = new double[raw.length];
        // Converts the tenths to percent for the chart. The tooltip rounds each value to a whole
        // percent.
        for (int i = 0; i < raw.length; i++) series[i] = raw[i] / 10.0;
        MarketUi.chart(this, g, mx, my, ix, py + CHART_Y, INNER, CHART_H, series,
                index -> List.of(
                        MarketUi.ago(series.length - 1 - index).m_6881_().m_130940_(ChatFormatting.GRAY),
                        Component.m_237113_(Math.round(series[index]) + "%").m_130940_(ChatFormatting.WHITE)));

        // Finds the lowest and highest raw values. They are shown truncated to whole percent, the
        // same way as the headline value.
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int d : raw) { low = Math.min(low, d); high = Math.max(high, d); }
        int chartBottom = py + CHART_Y + CHART_H + 3;
        UI.text(g, font, str("invest.chart.days", raw.length), ix, chartBottom, 0xFF5A6373);
        UI.textRight(g, font, str("rates.range", low / 10 + "%", high / 10 + "%"), right, chartBottom, 0xFF5A6373);

        // The headline of the current event, when it concerns this category.
        MarketTrends.Event event = ClientState.event;
        // Sits one line below the days/range caption, which is at +3 under the chart.
        int eventY = py + CHART_Y + CHART_H + 15;
        if (event != null && event.category() == category) {
            int stripe = event.rising() ? 0xFF5FD38D : 0xFFEA6A5E;
            g.m_280509_(ix, eventY - 1, ix + 2, eventY + 9, stripe);
            UI.fitted(g, font, MarketUi.headline(event).getString(), ix + 6, eventY, INNER - 6, stripe);
        } else {
            UI.fitted(g, font, str("rates.no_news"), ix, eventY, INNER, 0xFF5A6373);
        }

        // The items of this category.
        renderItems(g, mx, my, ix, right, py + ITEMS_Y);
    }

    private void renderItems(GuiGraphics g, int mx, int my, int ix, int right, int y) {
        int listHeight = ITEM_ROWS * ITEM_ROW;
        UI.panel(g, ix, y, INNER, listHeight + 4, 0xFF0C0F14, 0xFF2C3442);

        // Keeps a 6px column at the right for the scrollbar. The scroller is told the item count
        // and that 4 rows are visible.
        int listX = right - 6;
        itemScroll.layout(listX, y + 2, listHeight, items.size(), ITEM_ROWS);
        // The scrollbar is drawn only when there are more items than rows.
        if (itemScroll.max() > 0) itemScroll.render(g, mx, my);

        if (items.isEmpty()) {
            // The rates arrive a network trip after the tab opens, and a category
            // can genuinely have nothing for sale; say which one is happening.
            String key = ClientState.rates.isEmpty() ? "rates.loading" : "rates.empty";
            UI.textCentered(g, font, UI.fit(font, str(key), INNER - 8), ix + INNER / 2, y + listHeight / 2 - 2, 0xFF5A6373);
            return;
        }

        // Between the icon and the scrollbar.
        int nameLeft = ix + 23;
        // Names run from just after the 16px icon to the TC value, which is right-aligned 4px
        // before the scrollbar column.
        int valueRight = listX - 4;
        for (int row = 0; row < ITEM_ROWS; row++) {
            // The scroll offset picks which item is shown in each of the 4 visible rows.
            int i = row + itemScroll.offset();
            if (i >= items.size()) break;
            ClientState.Rate rate = items.get(i);
            int ry = y + 2 + row * ITEM_ROW;
            boolean hovered = UI.inside(mx, my, ix + 1, ry, INNER - 10, ITEM_ROW);
            if (hovered) UI.rect(g, ix + 1, ry, INNER - 10, ITEM_ROW, 0xFF232A36);

            g.m_280480_(new ItemStack(rate.item()), ix + 3, ry);

            // The item's value in TC at the current demand of its category.
            double tc = MarketUi.tcValue(rate.item());
            String tcPrice = MarketUi.tcText(tc);
            // `tcRight` returns the width it drew, which is used to fit the name beside it.
            int shown = UI.tcRight(g, font, valueRight, ry + 4, tcPrice, 0xFF5FD4F0);

            // The name gets the space between `nameLeft` and the value, with a 6px gap.
            UI.fitted(g, font, rate.name(), nameLeft, ry + 4, valueRight - shown - 6 - nameLeft, 0xFFE9ECF2);

            if (hovered) {
                // The TC value, the MC price and a hint.
                screen.tooltip(new ItemStack(rate.item()), List.of(
                        tr("rates.item.tc", MarketUi.tcText(tc)).m_6881_().m_130940_(ChatFormatting.AQUA),
                        tr("rates.item.mc", UI.price(rate.cents() / 100.0)).m_6881_().m_130940_(ChatFormatting.GOLD),
                        tr("rates.item.hint").m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
            }
        }
    }

    private void renderExchange(GuiGraphics g, int mx, int my, int ix, int right, int py) {
        double rate = ClientState.exchangeRate();
        String now = UI.decimal(rate) + " MC";
        UI.textRight(g, font, now, right, py + 8, 0xFFE9ECF2);
        UI.fitted(g, font, str("rates.exchange"), ix, py + 8, INNER - font.m_92895_(now) - 6, 0xFF5FD4F0);
        UI.fitted(g, font, str("rates.exchange.sub"), ix, py + 19, INNER, 0xFF8892A4);

        double[] series = ClientState.exchangeHistory;
        MarketUi.chart(this, g, mx, my, ix, py + CHART_Y, INNER, CHART_H, series,
                index -> List.of(
                        MarketUi.ago(series.length - 1 - index).m_6881_().m_130940_(ChatFormatting.GRAY),
                        Component.m_237113_(UI.decimal(series[index]) + " MC").m_130940_(ChatFormatting.WHITE)));
        // Finds the lowest and highest rate over the whole history for the range caption under the
        // chart.
        double low = Double.MAX_VALUE, high = 0;
        for (double v : series) { low = Math.min(low, v); high = Math.max(high, v); }
        int chartBottom = py + CHART_Y + CHART_H + 3;
        UI.text(g, font, str("invest.chart.days", series.length), ix, chartBottom, 0xFF5A6373);
        UI.textRight(g, font, str("rates.range", UI.decimal(low), UI.decimal(high)),
                right, chartBottom, 0xFF5A6373);

        // The player's rank and its exchange bonus.
        int rank = ClientState.rank();
        // The rank line sits one pixel lower than the event line on the category panel.
        int sy = py + CHART_Y + CHART_H + 16;
        UI.fitted(g, font, str("rates.exchange.rank", str("market.rank." + rank),
                        Stores.exchangeBonusPercent(rank)), ix, sy, INNER, MarketUi.RANK_COLORS[rank]);

        // What a few sample TC amounts exchange to at the current rate and bonus.
        int[] amounts = {10_000, 100_000, 1_000_000};
        for (int i = 0; i < amounts.length; i++) {
            // The three sample lines are 11px apart, at sy + 14, + 25 and + 36.
            int ly = sy + 14 + i * 11;
            UI.tc(g, font, ix, ly, UI.tcAmount(amounts[i]), 0xFF5FD4F0);
            UI.text(g, font, "->", ix + 60, ly, 0xFF5A6373);
            UI.coinsRight(g, font, right, ly,
                    UI.number(Stores.exchange(amounts[i], rate, MarketProfileTab.exchangeBonus())), 0xFFF6C445);
        }

        // The description starts at sy + 50, below the last sample line, and is wrapped to at most
        // three lines.
        wrapped(g, tr("rates.exchange.desc"), ix, sy + 50, INNER, 3, 0xFF5A6373, false);
    }

    @Override boolean mouseClicked(double mx, double my, int button) {
        // Only the left button selects rows or works the scrollbar.
        if (button != 0) return false;
        int x = cx(), y = cy();
        for (int i = -1; i < Category.COUNT; i++) {
            // Uses the same row geometry as `renderList`, so the two must change together.
            if (UI.inside(mx, my, x + 2, y + 3 + (i + 1) * ROW, LIST_WIDTH - 4, ROW - 1)) {
                // Clicking the row that is already selected still consumes the click, but plays no
                // sound.
                if (i != selected) { selected = i; UI.click(); }
                return true;
            }
        }
        // A click outside the rows goes to the scrollbar.
        return itemScroll.mouseClicked(mx, my);
    }

    @Override boolean mouseDragged(double mx, double my) {
        return itemScroll.mouseDragged(my);
    }

    @Override void mouseReleased() {
        itemScroll.mouseReleased();
    }

    @Override boolean mouseScrolled(double mx, double my, double delta) {
        // Only a category's item list scrolls.
        if (selected < 0 || !UI.inside(mx, my, cx() + PANEL_X, cy() + ITEMS_Y, PANEL_W, ITEM_ROWS * ITEM_ROW + 4)) return false;
        // Only the sign of the wheel delta is used, so each notch moves one row, and a positive
        // delta moves toward the top.
        itemScroll.scrollBy(-Math.signum(delta));
        return true;
    }
}
