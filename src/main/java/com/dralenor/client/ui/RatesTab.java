/*
 * Shows the rates held in ClientState as a filtered, sorted list on the left and a detail panel
 * for the selected rate on the right. Each render first calls rebuild, which refills the visible
 * list only when the rates revision, the query, the sort mode or the direction has changed since
 * the last build. The list rows, the Scroller and click hit-testing all index into that same
 * visible list, shifted by scroll.offset(). The selection is kept as an Item and looked up again
 * in ClientState.rates on every frame, so it survives re-sorting and refiltering. Showing the tab
 * and clicking a row send requests to the server, and the history chart fills in only once
 * ClientState holds history for the selected item.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.economy.Pricing;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The rates tab: a searchable, sortable list of item rates and the details of the selected
 *  one, with its value, shop price, sell payout and a history chart. */
final class RatesTab extends Tab {
    /**
     * Pixel offsets from cx()/cy(). The list is ROWS rows of ROW pixels (162 tall) starting LIST_Y
     * below the top. The detail panel starts PANEL_X to the right, and INNER is its width inside
     * 8-pixel margins (136 - 16 = 120).
     */
    private static final int
        LIST_WIDTH = 228,
        SEARCH_WIDTH = 102,
        SORT_X = 106,
        SORT_WIDTH = 40,
        LIST_Y = 18,
        ROW = 18,
        ROWS = 9,
        PANEL_X = 240,
        PANEL_WIDTH = 136,
        PANEL_HEIGHT = 190,
        INNER = 120,
        CHART_Y = 116,
        CHART_HEIGHT = 44;

    /**
     * Indexed by sort: 0 is name, 1 is value and 2 is trend, matching the switch in rebuild. Each
     * entry also forms the label key rates.sort.<entry>.
     */
    private static final String[] SORTS = {"name", "value", "trend"};

    private EditBox search;
    private String query = "";
    /**
     * Starts at 0, so the list opens sorted by name.
     */
    private int sort;
    private boolean reversed;
    private final Scroller scroll = new Scroller();

    /**
     * Rates that pass the query, in display order. Rendering and clicks both read this list, so a
     * click picks the row that was drawn under the cursor.
     */
    private final List<ClientState.Rate> visible = new ArrayList<>();
    private int builtRevision = -1;
    /**
     * Starts null, so query.equals(builtQuery) is false and the first rebuild always runs,
     * whatever the revision.
     */
    private String builtQuery;
    private int builtSort = -1;
    private boolean builtReversed;

    /** The selected item, compared by identity with the rates' items. */
    private Item selected;

    RatesTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // The box starts 16 pixels in and is 20 narrower than its frame, which leaves room for the
        // search icon drawn at x0 + 4.
        search = screen.addBox(new EditBox(font,
            cx() + 16, cy() + 3, SEARCH_WIDTH - 20, 10, tr("shop.search")));
        search.m_94182_(false);
        search.m_94199_(40);
        search.m_94202_(0xFFE9ECF2);
        search.m_257771_(tr("shop.search").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(query);
        // Each text the box passes in becomes the query, and the scroll goes back to the top so a
        // shorter filtered list is not viewed past its end.
        search.m_94151_(text -> {
            query = text;
            scroll.reset();
        });
        search.m_94194_(false);
    }

    @Override
    void shown() {
        search.m_94194_(true);
        // Rates are requested again each time the tab is shown, and a new revision makes rebuild
        // run.
        Network.toServer(new Packets.RequestRates());
        // Refresh the history of the item that was selected before.
        if (selected != null) Network.toServer(new Packets.RequestRateHistory(Item.m_41393_(selected)));
    }

    @Override
    void hidden() {
        search.m_94194_(false);
    }

    /**
     * Returns before touching visible when nothing has changed. Filtering is a case-insensitive
     * substring match on the name, with the query trimmed first, so "  IRON " matches "Iron
     * Ingot". A blank query keeps every rate.
     */
    private void rebuild() {
        if (builtRevision == ClientState.ratesRevision && query.equals(builtQuery)
            && builtSort == sort && builtReversed == reversed) return;
        builtRevision = ClientState.ratesRevision;
        builtQuery = query;
        builtSort = sort;
        builtReversed = reversed;
        visible.clear();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (ClientState.Rate rate : ClientState.rates) {
            if (needle.isEmpty() || rate.name().toLowerCase(Locale.ROOT).contains(needle)) {
                visible.add(rate);
            }
        }
        var byName = Comparator.<ClientState.Rate, String>comparing(
            rate -> rate.name().toLowerCase(Locale.ROOT));
        Comparator<ClientState.Rate> order = switch (sort) {
            // Highest first, ties by name.
            case 1 -> Comparator.comparingInt(ClientState.Rate::cents).reversed().thenComparing(byName);
            case 2 -> Comparator.comparingInt(ClientState.Rate::trend).reversed().thenComparing(byName);
            default -> byName;
        };
        // Reversing flips the whole comparator, tie-breaks included, so a reversed value sort
        // lists the cheapest first and orders equal values by name from Z to A.
        visible.sort(reversed ? order.reversed() : order);
    }

    /**
     * Linear scan by identity. Returns null when nothing is selected or when the selected item is
     * no longer among the rates; renderPanel then shows the pick prompt instead.
     */
    private ClientState.Rate selectedRate() {
        if (selected == null) return null;
        for (ClientState.Rate rate : ClientState.rates) {
            if (rate.item() == selected) return rate;
        }
        return null;
    }

    /** The item's value in coins. */
    private static double value(ClientState.Rate rate) {
        // Rates carry whole cents, so 1250 cents is 12.5 coins.
        return rate.cents() / 100.0;
    }

    /** What selling one pays: the tiered sell ratio, adjusted by the trend and the sell factor. */
    private static double payout(ClientState.Rate rate) {
        double value = value(rate);
        // With value 12.5, a trend of 10 and a sellFactor of 1.0, the payout is 12.5 ×
        // sellRatio(12.5) × 110 / 100. A trend of -100 makes it zero.
        return value * Pricing.sellRatio(value) * (100 + rate.trend()) / 100.0 * ClientState.sellFactor;
    }

    /** Green for a rising trend, red for a falling one, grey for a flat one. */
    private static int trendColor(int trend) {
        return trend > 0 ? 0xFF5FD38D : trend < 0 ? 0xFFEA6A5E : 0xFF8892A4;
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        rebuild();
        renderList(g, mx, my);
        renderPanel(g, mx, my);
    }

    private void renderList(GuiGraphics g, int mx, int my) {
        int x0 = cx(), y0 = cy();

        UI.panel(g, x0, y0, SEARCH_WIDTH, 14, 0xFF0C0F14, search.m_93696_() ? 0xFF9A7420 : 0xFF2C3442);
        UI.sprite(g, UI.Sprite.SEARCH, x0 + 4, y0 + 3, 0xFF8892A4);

        // The sort modes: the active one simply renders lit; a second click flips it around.
        for (int i = 0; i < SORTS.length; i++) {
            // Buttons sit SORT_WIDTH + 2 apart, at SORT_X, SORT_X + 42 and SORT_X + 84.
            // mouseClicked repeats this formula, so both must change together.
            int x = x0 + SORT_X + i * (SORT_WIDTH + 2);
            boolean active = sort == i;
            boolean hovered = UI.inside(mx, my, x, y0, SORT_WIDTH, 14);
            UI.panel(g, x, y0, SORT_WIDTH, 14, hovered ? 0xFF232A36 : active ? 0xFF1B202A : 0xFF14181F,
                active ? 0xFF9A7420 : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, str("rates.sort." + SORTS[i]), SORT_WIDTH - 4),
                x + SORT_WIDTH / 2, y0 + 3, active ? 0xFFF6C445 : 0xFF8892A4);
            if (hovered) screen.tooltip(List.of(tr("rates.sort.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        int listY = y0 + LIST_Y;
        // Layout runs every frame with the current number of visible rows, so the stored offset is
        // re-evaluated against the new maximum after the list is filtered down.
        scroll.layout(x0 + LIST_WIDTH + 3, listY, ROWS * ROW, visible.size(), ROWS);
        scroll.render(g, mx, my);

        for (int row = 0; row < ROWS; row++) {
            int index = row + scroll.offset();
            int y = listY + row * ROW;
            // Rows past the end are drawn as blank bars so the list keeps its full height.
            if (index >= visible.size()) {
                UI.rect(g, x0, y, LIST_WIDTH, ROW - 1, 0xFF14181F);
                continue;
            }

            ClientState.Rate rate = visible.get(index);
            boolean active = rate.item() == selected;
            boolean hovered = UI.inside(mx, my, x0, y, LIST_WIDTH, ROW - 1);
            UI.rect(g, x0, y, LIST_WIDTH, ROW - 1, active ? 0xFF232A36 : hovered ? 0xFF232A36 : 0xFF1B202A);
            if (active) g.m_280509_(x0, y, x0 + 2, y + ROW - 1, 0xFFF6C445);

            g.m_280480_(new ItemStack(rate.item()), x0 + 4, y);

            UI.trendRight(g, font, x0 + LIST_WIDTH - 5, y + 5, rate.trend(), trendColor(rate.trend()));
            // The name gets whatever room the price leaves.
            int used = UI.coinsRight(g, font, x0 + LIST_WIDTH - 48, y + 5, UI.price(value(rate)), 0xFFF6C445);
            UI.fitted(g, font, rate.name(), x0 + 24, y + 5,
                LIST_WIDTH - 72 - used - 6, active ? 0xFFE9ECF2 : 0xFF8892A4);
        }

        // An empty ClientState.rates is treated as still loading. Otherwise an empty visible list
        // means the query matched nothing.
        if (visible.isEmpty()) {
            UI.textCentered(g, font, UI.fit(font,
                str(ClientState.rates.isEmpty() ? "rates.loading" : "shop.no_match"), LIST_WIDTH - 8),
                x0 + LIST_WIDTH / 2, listY + ROWS * ROW / 2 - 5, 0xFF5A6373);
        }
        UI.fitted(g, font, str("rates.count", visible.size()),
            x0, listY + ROWS * ROW + 3, LIST_WIDTH, 0xFF5A6373);
    }

    private void renderPanel(GuiGraphics g, int mx, int my) {
        int x = cx() + PANEL_X, y0 = cy();
        int left = x + 8, right = x + PANEL_WIDTH - 8;
        UI.panel(g, x, y0, PANEL_WIDTH, PANEL_HEIGHT, 0xFF1B202A, 0xFF2C3442);

        ClientState.Rate rate = selectedRate();
        if (rate == null) {
            wrapped(g, tr("rates.pick"), left, y0 + 70, INNER, 2, 0xFF8892A4, true);
            wrapped(g, tr("rates.pick.hint"), left, y0 + 96, INNER, 4, 0xFF5A6373, true);
            return;
        }

        ItemStack stack = new ItemStack(rate.item());

        // Header: the big icon, the name, and the trend.
        UI.panel(g, left, y0 + 8, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        UI.item(g, font, stack, left + 4, y0 + 12, false);

        int textX = left + 30;
        UI.fitted(g, font, rate.name(), textX, y0 + 9, right - textX, 0xFFE9ECF2);
        UI.trendRight(g, font, textX + 9 + font.m_92895_(UI.percent(rate.trend())),
            y0 + 20, rate.trend(), trendColor(rate.trend()));
        if (UI.inside(mx, my, left, y0 + 8, INNER, 24)) screen.tooltip(stack, List.of());

        g.m_280509_(left, y0 + 38, right, y0 + 39, 0xFF2C3442);

        double value = value(rate);
        double payout = payout(rate);
        int rowY = y0 + 44;
        row(g, left, right, rowY, "rates.value", value, 0xFFF6C445);
        row(g, left, right, rowY + 12, "rates.shop", value * ClientState.shopFactor, 0xFFE9ECF2);
        // The sell amount is green only when selling one pays at least one coin.
        row(g, left, right, rowY + 24, "rates.sell", payout, payout >= 1 ? 0xFF5FD38D : 0xFF5A6373);

        int stackSize = stack.m_41741_();
        if (stackSize > 1) {
            UI.text(g, font, str("rates.stack", stackSize), left, rowY + 36, 0xFF8892A4);
            // The total for a stack is floored to whole coins: a payout of 0.75 with a stackSize
            // of 64 shows 48.
            UI.coinsRight(g, font, right, rowY + 36,
                UI.number((long) Math.floor(payout * stackSize)), 0xFF5FD38D);
        }

        if (UI.inside(mx, my, left, rowY - 2, INNER, 48)) {
            screen.tooltip(List.of(tr("rates.rows.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        renderHistory(g, mx, my, left, y0, rate);
    }

    private void row(GuiGraphics g, int left, int right, int y, String key, double amount, int color) {
        UI.text(g, font, str(key), left, y, 0xFF8892A4);
        UI.coinsRight(g, font, right, y, UI.price(amount), color);
    }

    private void renderHistory(GuiGraphics g, int mx, int my,
                               int left, int y0, ClientState.Rate rate) {
        UI.text(g, font, str("rates.history"), left, y0 + CHART_Y - 12, 0xFF8892A4);

        int top = y0 + CHART_Y;
        UI.panel(g, left, top, INNER, CHART_HEIGHT, 0xFF0C0F14, 0xFF2C3442);

        // ClientState holds history for one item at a time. Until it holds this item's history,
        // the chart shows only its zero line.
        byte[] history = ClientState.rateHistoryItem == Item.m_41393_(rate.item())
            ? ClientState.rateHistory : new byte[0];
        int zero = top + CHART_HEIGHT / 2;
        g.m_280509_(left + 2, zero, left + INNER - 2, zero + 1, 0xFF2C3442);
        if (history.length == 0) return;

        // One bar per entry, the latest on the right.
        int barWidth = (INNER - 6) / history.length;
        int startX = left + (INNER - barWidth * history.length) / 2;
        // reach is 19. Bar height caps the trend magnitude at 15, so a trend of 6 draws round(6 /
        // 15 × 19) = 8 pixels, and a trend of 0 still draws 1.
        int reach = CHART_HEIGHT / 2 - 3;
        int sum = 0, hovered = -1;
        for (int i = 0; i < history.length; i++) {
            int trend = history[i];
            sum += trend;
            int height = Math.max(1, Math.round(Math.min(15, Math.abs(trend)) / 15f * reach));
            int barX = startX + i * barWidth;
            boolean today = i == history.length - 1;
            int color = trend >= 0 ? 0xFF5FD38D : 0xFFEA6A5E;
            if (!today) color = UI.withAlpha(color, .6f);
            // Non-negative bars grow up from the zero line, and negative bars grow down from one
            // pixel below it so they do not cover the line.
            if (trend >= 0) g.m_280509_(barX, zero - height, barX + barWidth - 1, zero, color);
            else g.m_280509_(barX, zero + 1, barX + barWidth - 1, zero + 1 + height, color);
            if (UI.inside(mx, my, barX, top, barWidth, CHART_HEIGHT)) hovered = i;
        }

        // The average is the sentence under the chart: the shape says the rest.
        int average = Math.round((float) sum / history.length);
        UI.fitted(g, font, str("rates.average", UI.percent(average)),
            left, top + CHART_HEIGHT + 4, INNER, 0xFF5A6373);

        if (hovered >= 0) {
            // The last entry counts as 0 days ago, so with 30 entries, hovering index 27 reads as
            // 2 days ago.
            int ago = history.length - 1 - hovered;
            int trend = history[hovered];
            screen.tooltip(List.of(
                tr(ago == 0 ? "invest.chart.today" : ago == 1 ? "invest.chart.yesterday" : "invest.chart.ago", ago)
                    .m_6881_().m_130940_(ChatFormatting.GRAY),
                Component.m_237113_(UI.percent(trend)).m_130940_(
                    trend > 0 ? ChatFormatting.GREEN : trend < 0 ? ChatFormatting.RED : ChatFormatting.GRAY)));
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled; other buttons fall through to the caller.
        if (button != 0) return false;
        if (scroll.mouseClicked(mx, my)) return true;

        int x0 = cx(), y0 = cy();
        if (UI.inside(mx, my, x0, y0, SEARCH_WIDTH, 14)) {
            screen.focusBox(search);
            return false;
        }
        for (int i = 0; i < SORTS.length; i++) {
            if (UI.inside(mx, my, x0 + SORT_X + i * (SORT_WIDTH + 2), y0, SORT_WIDTH, 14)) {
                // A second click on the active mode turns the order around.
                if (sort == i) reversed = !reversed;
                else { sort = i; reversed = false; }
                scroll.reset();
                UI.click();
                return true;
            }
        }

        int listY = y0 + LIST_Y;
        if (UI.inside(mx, my, x0, listY, LIST_WIDTH, ROWS * ROW)) {
            // Each 18-pixel row maps to one index: 40 pixels below listY is row 2, plus the scroll
            // offset. A click below the last rate selects nothing but is still consumed.
            int index = (int) (my - listY) / ROW + scroll.offset();
            if (index < visible.size()) {
                selected = visible.get(index).item();
                // The history of the new selection is requested at once. The chart stays empty
                // until the reply replaces ClientState.rateHistory.
                Network.toServer(new Packets.RequestRateHistory(Item.m_41393_(selected)));
                UI.click();
            }
            return true;
        }
        return false;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        return scroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        scroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // The 10 extra pixels of width take in the scrollbar beside the list.
        if (!UI.inside(mx, my, cx(), cy() + LIST_Y, LIST_WIDTH + 10, ROWS * ROW)) return false;
        // Each wheel step moves exactly one row, whatever its size. A positive delta moves toward
        // the top.
        scroll.scrollBy(-Math.signum(delta));
        return true;
    }
}
