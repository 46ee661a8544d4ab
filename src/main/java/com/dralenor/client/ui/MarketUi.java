package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Store;
import com.dralenor.economy.Category;
import com.dralenor.economy.MarketTrends;
import com.dralenor.economy.Stores;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

/**
 * The pieces more than one market screen draws the same way: text, rates,
 * store diagnostics, page strips, buttons, meters and charts.
 */
final class MarketUi {
    private MarketUi() {}

    /** Rank colours, indexed by rank, for any place a rank is shown. */
    static final int[] RANK_COLORS = {
            0xFF8892A4, 0xFF9BD45A, 0xFF5FD38D, 0xFF5AC8E0, 0xFFB98CF5, 0xFFF6C445};

    // ── Text ──────────────────────────────────────────────────────────────────

    static Component tr(String key, Object... args) {
        // Every key in these screens lives under the "gui.progressing." prefix.
        return Component.m_237110_("gui.progressing." + key, args);
    }

    static String str(String key, Object... args) {
        return tr(key, args).getString();
    }

    // ── Time ──────────────────────────────────────────────────────────────────

    /** The in-game day, or 0 when there is no world. */
    static long today() {
        Minecraft mc = Minecraft.m_91087_();
        // 24000 ticks make one day, so 50000 ticks is day 2; floorDiv keeps negative tick counts
        // rounding down.
        return mc.f_91073_ == null ? 0 : Math.floorDiv(mc.f_91073_.m_46468_(), 24000L);
    }

    // ── The market's rates, in both units ─────────────────────────────────────

    /** The market's rates by item, rebuilt only when the rates revision changes. */
    private static Map<Item, ClientState.Rate> rateIndex = new IdentityHashMap<>();
    /**
     * -1 forces the index to be built on the first lookup.
     */
    private static int indexedRevision = -1;

    /** Asks the server for the rates while none have arrived yet. */
    static void requestRates() {
        if (ClientState.rates.isEmpty()) Network.toServer(new Packets.RequestRates());
    }

    /** The market rate of an item, or null when it has none. */
    static ClientState.Rate rate(Item item) {
        // The map is rebuilt only when the rates revision moves, so repeated lookups in a frame
        // stay cheap.
        if (indexedRevision != ClientState.ratesRevision) {
            indexedRevision = ClientState.ratesRevision;
            // A fresh map is filled and then swapped in, so rateIndex never holds a half-built
            // index. Keys compare by reference.
            Map<Item, ClientState.Rate> index = new IdentityHashMap<>();
            // If the same item appears twice, the later rate wins.
            for (ClientState.Rate rate : ClientState.rates) index.put(rate.item(), rate);
            rateIndex = index;
        }
        return rateIndex.get(item);
    }

    /** An item's value in TC, with its trend and its category's current demand
     *  applied, or -1 when it has no rate. */
    static double tcValue(Item item) {
        ClientState.Rate rate = rate(item);
        if (rate == null) return -1;
        // Trend is a percentage applied to the MC price: 250 cents with trend 20 gives 2.50 * 1.2
        // = 3.00 MC before conversion.
        double base = Stores.fairTc(rate.cents() / 100.0 * (1 + rate.trend() / 100.0));
        // Demand is in tenths of a percent, so 1000 leaves the value as is and 1200 raises it by a
        // fifth.
        return base * ClientState.demand(Category.of(item)) / 1000.0;
    }

    /** {@link #tcValue} as the text the rows show, "..." while there is no price
     *  to show yet. */
    static String tcText(double tc) {
        // tcAmount takes hundredths of a TC: 3.456 rounds to 346. The -1 from tcValue shows as
        // "...".
        return tc < 0 ? "..." : UI.tcAmount(Math.round(tc * 100));
    }

    /** The colour a 0..100 level reads as: red below 35, gold below 65, green
     *  from there on. */
    static int levelColor(double level) {
        // The bounds fall to the higher band: exactly 35 is gold and exactly 65 is green.
        return level < 35 ? 0xFFEA6A5E : level < 65 ? 0xFFF6C445 : 0xFF5FD38D;
    }

    // ── Store diagnostics ─────────────────────────────────────────────────────

    /**
     * What is wrong with a store, one line per problem.
     */
    static List<Component> issues(Store store) {
        List<Component> out = new ArrayList<>();
        if (store.overdue) out.add(tr("store.issue.overdue"));
        if (store.resting(today())) out.add(tr("store.issue.resting"));
        if (store.products() == 0) out.add(tr("store.issue.nothing"));

        // Only slots that have a product and no stock count; each one is sold out or empty,
        // depending on soldOut(today).
        int empty = 0, soldOut = 0;
        long today = today();
        // Only the first slotCount slots are in use.
        for (int i = 0; i < store.slotCount; i++) {
            Store.Slot s = store.slots[i];
            if (s.product == null || s.stock > 0) continue;
            if (s.soldOut(today)) soldOut++; else empty++;
        }
        if (empty > 0) out.add(tr("store.issue.empty", empty));
        if (soldOut > 0) out.add(tr("store.issue.sold_out", soldOut));
        // At least four pricey events are needed even on a day with no sales; with 10 sales it
        // takes 11.
        if (store.todayPricey > Math.max(3, store.todaySales)) out.add(tr("store.issue.pricey"));
        return out;
    }

    /**
     * The state that overrides everything, as a label and a colour, or null
     * when the shop is simply open.
     */
    static Object[] status(Store store) {
        // Order sets precedence: overdue, then resting, then empty, then sold out, then
        // unconfigured.
        if (store.overdue) return new Object[]{str("store.status.overdue"), 0xFFEA6A5E};
        if (store.resting(today())) return new Object[]{str("store.status.resting"), 0xFF5FD38D};
        long today = today();
        boolean soldOut = false;
        for (int i = 0; i < store.slotCount; i++) {
            Store.Slot slot = store.slots[i];
            if (slot.product == null || slot.stock > 0) continue;
            // One empty slot that is not sold out wins at once, even if sold-out slots came
            // earlier.
            if (!slot.soldOut(today)) return new Object[]{str("store.status.empty"), 0xFFEA6A5E};
            soldOut = true;
        }
        if (soldOut) return new Object[]{str("store.status.sold_out"), 0xFFF6C445};
        // A store with no products but no empty or sold-out slot reads as still being set up.
        if (store.products() == 0) return new Object[]{str("store.status.setup"), 0xFFF6C445};
        return null;
    }

    // ── Pages ─────────────────────────────────────────────────────────────────

    /**
     * Where each page of a strip lands, as x and width pairs. The labels decide
     * the widths, each padded by an equal share of the space left over; the
     * last page takes whatever remains.
     */
    static int[] pageLayout(Font font, String[] labels, int width) {
        final int gap = 2;
        int text = 0;
        for (String label : labels) text += font.m_92895_(label);
        // Leftover space is shared evenly, with at least 4px per page: width 200, three labels of
        // 90px in all gives (200 - 4 - 90) / 3 = 35.
        int pad = Math.max(4, (width - gap * (labels.length - 1) - text) / labels.length);

        int[] out = new int[labels.length * 2];
        int x = 0;
        for (int i = 0; i < labels.length; i++) {
            // The last page takes the exact remainder, so the strip always ends at width. The
            // others are capped at what is left.
            int w = i == labels.length - 1 ? width - x
                    : Math.min(width - x, font.m_92895_(labels[i]) + pad);
            out[i * 2] = x;
            out[i * 2 + 1] = w;
            x += w + gap;
        }
        return out;
    }

    /**
     * A row of page tabs laid out by {@link #pageLayout}. {@code dots}, when
     * given, marks pages with a dot in their corner.
     */
    static void pages(GuiGraphics g, Font font, int x, int y, String[] labels, int[] cells,
                      int active, int mx, int my, boolean[] dots) {
        for (int i = 0; i < labels.length; i++) {
            int px = x + cells[i * 2], w = cells[i * 2 + 1];
            boolean current = i == active;
            boolean hovered = UI.inside(mx, my, px, y, w, 12);
            UI.panel(g, px, y, w, 12,
                    current ? 0xFF1B202A : hovered ? 0xFF232A36 : 0xFF14181F,
                    current ? 0xFF1F6E86 : hovered ? 0xFF465368 : 0xFF2C3442);
            UI.textCentered(g, font, UI.fit(font, labels[i], w - 6), px + w / 2, y + 2,
                    current || hovered ? 0xFFE9ECF2 : 0xFF8892A4);
            // dots may be shorter than labels; pages past its end get no dot.
            if (dots != null && i < dots.length && dots[i]) {
                g.m_280509_(px + w - 5, y + 2, px + w - 2, y + 5, 0xFFF6C445);
            }
        }
    }

    /** The index of the page under the cursor, or -1. */
    static int pageAt(int x, int y, int[] cells, double mx, double my) {
        // cells holds x and width pairs, so there are cells.length / 2 pages; the 12px height
        // matches pages().
        for (int i = 0; i < cells.length / 2; i++) {
            if (UI.inside(mx, my, x + cells[i * 2], y, cells[i * 2 + 1], 12)) return i;
        }
        return -1;
    }

    // ── Widgets ───────────────────────────────────────────────────────────────

    /**
     * An action button labelled with an amount, drawn as TC or as coins.
     * Returns whether it is hovered, so the caller can describe what a disabled
     * button is waiting for.
     */
    static boolean priceButton(GuiGraphics g, Font font, int x, int y, int w, int h,
                               String label, boolean tc, int mx, int my, boolean enabled) {
        boolean hovered = UI.inside(mx, my, x, y, w, h);
        UI.panel(g, x, y, w, h,
                !enabled ? 0xFF14181F : hovered ? 0xFF232A36 : 0xFF1B202A,
                !enabled ? 0xFF2C3442 : hovered ? 0xFF465368 : 0xFF2C3442);
        String fitted = UI.fit(font, label, w - 16);
        int width = tc ? UI.tcWidth(font, fitted) : UI.coinsWidth(font, fitted);
        int color = !enabled ? 0xFF5A6373 : tc ? 0xFF5FD4F0 : 0xFFF6C445;
        // Centres the text, which is 8px tall, within the button.
        int tx = x + (w - width) / 2, ty = y + (h - 8) / 2;
        if (tc) UI.tc(g, font, tx, ty, fitted, color);
        else UI.coins(g, font, tx, ty, fitted, color);
        return hovered;
    }

    /**
     * A settings toggle: a panel filled with the given colour while on, its
     * label fitted to the width. Returns whether it is hovered.
     */
    static boolean toggle(GuiGraphics g, Font font, int x, int y, int w, int h, String label,
                          boolean on, int onColor, int mx, int my, boolean enabled) {
        boolean hovered = UI.inside(mx, my, x, y, w, h);
        UI.panel(g, x, y, w, h,
                on ? UI.withAlpha(onColor, 0.22f) : hovered && enabled ? 0xFF232A36 : 0xFF14181F,
                on ? onColor : hovered && enabled ? 0xFF465368 : 0xFF2C3442);
        UI.textCentered(g, font, UI.fit(font, label, w - 4), x + w / 2, y + (h - 8) / 2,
                on ? 0xFFE9ECF2 : enabled ? 0xFF8892A4 : 0xFF5A6373);
        return hovered;
    }

    /** An outlined tag at the right edge of a row: a state, a change, a count.
     *  Returns the width it took, so the caller can fit the title beside it. */
    static int chip(GuiGraphics g, Font font, int rightX, int y, String text, int color) {
        // 4px of padding on each side of the text.
        int width = font.m_92895_(text) + 8;
        UI.panel(g, rightX - width, y, width, 11,
                UI.withAlpha(color, 0.18f), UI.withAlpha(color, 0.8f));
        g.m_280056_(font, text, rightX - width + 4, y + 2, color, false);
        return width;
    }

    // ── Rows ──────────────────────────────────────────────────────────────────

    /** A shop's contract, as the label and colour every list draws it with. */
    static String contract(Store store) {
        return str(store.owned ? "store.owned" : "store.rented");
    }

    static int contractColor(Store store) {
        return store.owned ? 0xFFF6C445 : 0xFF5FD4F0;
    }

    /**
     * One bar-and-percent meter: the label with the level beside it, and a
     * 2px bar below.
     */
    static void meter(GuiGraphics g, Font font, int x, int y, int width,
                      String label, double percent) {
        String pct = Math.round(percent) + "%";
        UI.fitted(g, font, label, x, y, width - font.m_92895_(pct) - 4, 0xFF8892A4);
        UI.textRight(g, font, pct, x + width, y, levelColor(percent));
        UI.bar(g, x, y + 10, width, 2, (float) (percent / 100.0), levelColor(percent));
    }

    // ── News ──────────────────────────────────────────────────────────────────

    /** An event, as the headline the strip tells. */
    static Component headline(MarketTrends.Event event) {
        String dir = event.rising() ? "up" : "down";
        // Event variants count from 0 and the keys count from 1: variant 0 rising reads
        // "market.event.up.1".
        return tr("market.event." + dir + "." + (event.variant() + 1), event.category().displayName());
    }

    // ── Charts ────────────────────────────────────────────────────────────────

    /**
     * A value line over a panel, fitted to its own range. The line is green
     * when the last value is at or above the first and red otherwise; hovering
     * marks the nearest point and shows the tooltip the caller builds for it.
     */
    static void chart(Tab tab, GuiGraphics g, int mx, int my,
                      int x, int y, int width, int height, double[] days,
                      IntFunction<List<Component>> tip) {
        UI.panel(g, x, y, width, height, 0xFF0C0F14, 0xFF2C3442);
        final int pad = 2;
        int left = x + pad, top = y + pad + 1;
        int usable = width - pad * 2, rise = height - pad * 2 - 2;

        // Fit the range to the data, with just enough margin that extremes do
        // not sit flush against the panel: a flat series reads as a line, not as
        // noise, and a real swing fills the space.
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (double day : days) {
            low = Math.min(low, day);
            high = Math.max(high, day);
        }
        // Flat data still gets a span: a series that stays at 50 spans 0.5, and an all-zero series
        // spans a tiny non-zero amount so scale stays finite.
        double span = Math.max(high - low, Math.abs(high) * 0.01 + 0.000001);
        // Centres the data with a 10% margin on each side: low 40 and high 60 give floor 38 and
        // range 24.
        double floor = (low + high) / 2 - span * 0.6;
        double range = span * 1.2;
        int bottom = top + rise;
        // Pixels per unit of value.
        double scale = rise / range;

        // Three grid lines at the quarters.
        for (int i = 1; i < 4; i++) {
            // With a rise of 48 the grid lines fall 12, 24 and 36px below the top.
            int gy = top + rise * i / 4;
            g.m_280509_(left, gy, left + usable, gy + 1, 0xFF151A22);
        }

        // Draw the LINE, not a row of plateaus: each column is joined to its
        // neighbour so a steady climb slopes up instead of stepping. A fill
        // underneath keeps the trend from evaporating into a thin line.
        int count = days.length;
        // With fewer than two points the line is drawn green.
        boolean up = count < 2 || days[count - 1] >= days[0];
        int stroke = up ? 0xFF5FD38D : 0xFFEA6A5E;
        int fill = UI.withAlpha(stroke, 0.16f);
        int previous = -1;
        for (int col = 0; col < usable; col++) {
            // Interpolate between the two points each column falls between.
            double pos = count < 2 ? 0 : (double) col / (usable - 1) * (count - 1);
            // Keeps the index inside the array when pos lands exactly on the last day.
            int day = Math.min(count - 1, (int) pos);
            double value = day + 1 < count
                    ? Mth.m_14139_(pos - day, days[day], days[day + 1])
                    : days[day];
            // Height of the point above the bottom, in pixels.
            int rel = (int) Math.round((value - floor) * scale);
            int cy = bottom - 1 - Mth.m_14045_(rel, 0, rise - 1);

            // Fill runs from just below the point down to the bottom edge.
            g.m_280509_(left + col, cy + 1, left + col + 1, bottom, fill);
            // Join to the previous column so the stroke is continuous.
            int lo = previous < 0 ? cy : Math.min(cy, previous);
            int hi = previous < 0 ? cy : Math.max(cy, previous);
            g.m_280509_(left + col, lo, left + col + 1, hi + 1, stroke);
            previous = cy;
        }

        // Hover: a marker down the point nearest the cursor and its tooltip.
        if (count < 2 || !UI.inside(mx, my, left, y, usable, height)) return;
        int day = Mth.m_14045_(
                (int) Math.round((double) (mx - left) / (usable - 1) * (count - 1)), 0, count - 1);
        // Maps the chosen day back to its column so the marker sits on the point, not under the
        // cursor.
        int scrub = left + Math.round((float) day / (count - 1) * (usable - 1));
        g.m_280509_(scrub, top, scrub + 1, bottom, UI.withAlpha(0xFFE9ECF2, 0.35f));
        tab.screen.tooltip(tip.apply(day));
    }

    /** "today" / "yesterday" / "N days ago", the words a reader expects on a chart. */
    static Component ago(int daysBack) {
        // daysBack is passed as the argument for the "N days ago" key.
        return tr(daysBack == 0 ? "invest.chart.today"
                : daysBack == 1 ? "invest.chart.yesterday" : "invest.chart.ago", daysBack);
    }

    // ── Reputation ────────────────────────────────────────────────────────────

    /**
     * The average popularity of the stores, each weighted by its awareness
     * plus five, or -1 when there are none.
     */
    static double popularity() {
        double sum = 0, weight = 0;
        for (Store s : ClientState.stores) {
            // The extra five means a store with no awareness still counts. Popularity 80 at
            // awareness 15 and 40 at awareness 0 average to (1600 + 200) / 25 = 72.
            double w = s.awareness + 5.0;
            sum += s.popularity * w;
            weight += w;
        }
        // No stores leaves weight at 0, which gives -1.
        return weight <= 0 ? -1 : sum / weight;
    }

    /** The average awareness of the stores, or -1 when there are none. */
    static double awareness() {
        // Guards the division below against an empty store list.
        if (ClientState.stores.isEmpty()) return -1;
        double sum = 0;
        for (Store s : ClientState.stores) sum += s.awareness;
        return sum / ClientState.stores.size();
    }
}
