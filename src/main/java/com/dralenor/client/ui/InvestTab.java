/*
 * Draws and handles clicks for an investment tab. It has a column of fund cards, a box with the
 * total invested against ClientState.investLimit, and a detail panel for the selected fund with a
 * price chart, value/paid/profit figures, an amount row and deposit/withdraw buttons. Balances,
 * prices and histories are read from ClientState on every render, so the only state kept here is
 * the selected fund and the amount. init must run before shown, hidden, setAmount or render,
 * because they all use amountBox. mouseClicked recomputes the rectangles that render draws and
 * sends a Packets.Invest through Network for a deposit or a withdrawal.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.economy.Fund;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The fund desk: the funds selected on the left and, for the selected one, its price chart,
 * your stake, and deposit/withdraw controls.
 *
 * <p>The total staked is capped by {@code investLimit}.
 */
final class InvestTab extends Tab {

    /**
     * Cards sit CARD_STEP apart but are only CARD_HEIGHT tall, which leaves a 4-pixel gap between
     * consecutive cards.
     */
    private static final int LEFT_WIDTH = 150;
    private static final int CARD_HEIGHT = 46;
    private static final int CARD_STEP = 50;

    /**
     * The total box starts at 150, below the cards as long as the highest ordinal is 2 (2 * 50 +
     * 46 = 146).
     */
    private static final int TOTAL_Y = 150;
    private static final int PANEL_X = 158;
    private static final int PANEL_WIDTH = 218;
    private static final int PANEL_HEIGHT = 190;
    /**
     * Equals the chart width used in renderChart (PANEL_WIDTH - 16 = 202), so the title,
     * description and chart share the same 8-pixel margins.
     */
    private static final int INNER = PANEL_WIDTH - 16;

    private static final int CHART_Y = 32;
    private static final int CHART_HEIGHT = 62;
    /**
     * Works out to 110, which leaves 16 pixels under the 62-pixel chart for the day count and
     * range caption.
     */
    private static final int STATS_Y = CHART_Y + CHART_HEIGHT + 16;
    private static final int AMOUNT_Y = 150;
    /**
     * The buttons are placed at 168 and are 16 high, so they end at 184, inside PANEL_HEIGHT of
     * 190.
     */
    private static final int BUTTON_Y = AMOUNT_Y + 18;
    private static final int BUTTON_WIDTH = 99;

    /**
     * Lives only on the client and only selects which fund the panel shows and which ordinal goes
     * into Packets.Invest.
     */
    private Fund selected = Fund.VILLAGE;
    private EditBox amountBox;
    /**
     * Starts at 100 and survives hidden/shown, because init writes it back into the box rather
     * than reading from it.
     */
    private int amount = 100;

    InvestTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // The x offset lands 5 pixels inside the 60-wide box that renderPanel draws at left + 18.
        amountBox = screen.numberBox(cx() + PANEL_X + 8 + 18 + 5, cy() + AMOUNT_Y + 3, 50, 6);
        amountBox.m_94144_(String.valueOf(amount));
        // Every edit of the box text goes through ProgressScreen.parse, so amount follows the
        // typed text.
        amountBox.m_94151_(t -> amount = ProgressScreen.parse(t));
    }

    @Override
    void shown() {
        amountBox.m_94194_(true);
    }

    @Override
    void hidden() {
        amountBox.m_94194_(false);
    }

    /** Clamps the amount and keeps the box in sync. */
    private void setAmount(int value) {
        // Keeps 0 to 999_999 and rewrites the box. For example, the minus button at amount 5 with
        // step 10 yields 0, not -5.
        amount = Mth.m_14045_(value, 0, 999_999);
        amountBox.m_94144_(String.valueOf(amount));
    }

    /** How much more can be staked: the lower of the wallet and the total cap left. */
    private int depositRoom() {
        // With 500 coins, a limit of 1000 and 800 invested, this gives min(500, 200) = 200. If
        // invested is already over the limit, the negative room becomes 0.
        return Math.max(0, Math.min(ClientState.coins, ClientState.investLimit - ClientState.invested()));
    }

    /** The latest price move in permille; 0 with only one point on record. */
    private static int changePermille(double[] history) {
        if (history.length < 2) {
            return 0;
        }
        double before = history[history.length - 2];
        // For a history ending in 200 then 203, this is (203 / 200 - 1) * 1000 = 15, shown as
        // "+1.5%".
        return (int) Math.round((history[history.length - 1] / before - 1.0) * 1000.0);
    }

    /** "+1.5%": a permille value shown as a percentage to one decimal. */
    private static String permille(int value) {
        // Only positive values get a sign prefix. 0 gives "0.0%", and -7 already carries its minus
        // and gives "-0.7%".
        return (value > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f%%", value / 10.0);
    }

    private static String quote(double price) {
        return String.format(Locale.ROOT, "%,.2f", price);
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        renderFunds(g, mx, my);
        renderTotal(g, mx, my);
        renderPanel(g, mx, my);
    }

    private void renderFunds(GuiGraphics g, int mx, int my) {
        int x = cx();
        for (Fund fund : Fund.VALUES) {
            // Cards are stacked by ordinal, and mouseClicked uses the same formula to find which
            // card is hit.
            int y = cy() + fund.ordinal() * CARD_STEP;
            boolean active = fund == selected;
            boolean hovered = UI.inside(mx, my, x, y, LEFT_WIDTH, CARD_HEIGHT);

            UI.panel(g, x, y, LEFT_WIDTH, CARD_HEIGHT,
                    active ? 0xFF1B202A : hovered ? 0xFF232A36 : 0xFF14181F,
                    active || hovered ? 0xFF465368 : 0xFF2C3442);
            if (active) {
                g.m_280509_(x + 1, y + 1, x + 3, y + CARD_HEIGHT - 1, fund.color);
            }
            UI.item(g, font, fund.icon(), x + 7, y + 5, false);
            UI.fitted(g, font, fund.displayName().getString(), x + 27, y + 5, LEFT_WIDTH - 33,
                    active ? 0xFFE9ECF2 : 0xFF8892A4);

            double[] history = ClientState.fundHistory[fund.ordinal()];
            int change = changePermille(history);
            // Green for a rise, red for a fall and grey when the last move rounds to zero
            // permille.
            int moveColor = change > 0 ? 0xFF5FD38D : change < 0 ? 0xFFEA6A5E : 0xFF8892A4;
            String move = permille(change);
            UI.textRight(g, font, move, x + LEFT_WIDTH - 7, y + 17, moveColor);
            if (change != 0) {
                // The arrow sits to the left of the right-aligned move text, 9 pixels before the
                // text begins.
                UI.sprite(g, change > 0 ? UI.Sprite.UP : UI.Sprite.DOWN,
                        x + LEFT_WIDTH - 16 - font.m_92895_(move), y + 17, moveColor);
            }
            // The price gets whatever room the move text leaves out of 90 pixels, so a longer move
            // text shrinks the price.
            UI.fitted(g, font, quote(ClientState.fundPrice(fund)), x + 27, y + 17,
                    90 - font.m_92895_(move), 0xFFE9ECF2);

            int value = ClientState.fundValue(fund);
            UI.text(g, font, str("invest.stake"), x + 7, y + 32, 0xFF5A6373);
            if (value > 0) {
                UI.coinsRight(g, font, x + LEFT_WIDTH - 7, y + 32, UI.compact(value), 0xFFF6C445);
            } else {
                UI.textRight(g, font, "-", x + LEFT_WIDTH - 7, y + 32, 0xFF5A6373);
            }
        }
    }

    private void renderTotal(GuiGraphics g, int mx, int my) {
        int x = cx();
        int y = cy() + TOTAL_Y;
        int height = 40;
        UI.panel(g, x, y, LEFT_WIDTH, height, 0xFF1B202A, 0xFF2C3442);
        int invested = ClientState.invested();
        int limit = ClientState.investLimit;
        UI.text(g, font, str("invest.total"), x + 7, y + 7, 0xFF8892A4);
        UI.textRight(g, font, UI.compact(invested) + " / " + UI.compact(limit), x + LEFT_WIDTH - 7, y + 7, 0xFFE9ECF2);
        // A zero or negative limit draws a full bar rather than dividing by it. Otherwise 750 of
        // 1000 fills 0.75, and the bar turns red once invested reaches the limit.
        UI.bar(g, x + 7, y + 20, LEFT_WIDTH - 14, 4, limit <= 0 ? 1.0F : invested / (float) limit,
                invested >= limit ? 0xFFEA6A5E : 0xFFF6C445);
        UI.fitted(g, font, str("invest.limit.short"), x + 7, y + 28, LEFT_WIDTH - 14, 0xFF5A6373);
        if (UI.inside(mx, my, x, y, LEFT_WIDTH, height)) {
            screen.tooltip(List.of(
                    tr("invest.limit.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("invest.limit.desc", UI.number(limit)).m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
    }

    private void renderPanel(GuiGraphics g, int mx, int my) {
        int x = cx() + PANEL_X;
        int y = cy();
        int left = x + 8;
        int right = x + PANEL_WIDTH - 8;
        UI.panel(g, x, y, PANEL_WIDTH, PANEL_HEIGHT, 0xFF1B202A, 0xFF2C3442);

        double[] history = ClientState.fundHistory[selected.ordinal()];

        // Title: name, price and a short description; the long form is in the tooltip.
        String price = quote(ClientState.fundPrice(selected));
        UI.textRight(g, font, price, right, y + 8, 0xFFE9ECF2);
        // The name is drawn after the right-aligned price and is given INNER minus the price width
        // and an 8-pixel gap.
        UI.fitted(g, font, selected.displayName().getString(), left, y + 8,
                INNER - font.m_92895_(price) - 8, selected.color);
        UI.fitted(g, font, selected.description().getString(), left, y + 19, INNER, 0xFF8892A4);
        if (UI.inside(mx, my, left, y + 6, INNER, 22)) {
            screen.tooltip(List.of(
                    selected.displayName().m_6881_().m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_("fund.progressing." + selected.key() + ".long")
                            .m_130940_(ChatFormatting.GRAY)));
        }

        renderChart(g, mx, my, left, y + CHART_Y, history);

        int value = ClientState.fundValue(selected);
        // The stored basis is rounded to whole coins, so profit is an integer difference from the
        // displayed value.
        int basis = (int) Math.round(ClientState.fundBasis[selected.ordinal()]);
        int profit = value - basis;
        int statsY = y + STATS_Y;
        UI.text(g, font, str("invest.value"), left, statsY, 0xFF8892A4);
        UI.coinsRight(g, font, right, statsY, UI.compact(value), value > 0 ? 0xFFF6C445 : 0xFF5A6373);
        UI.text(g, font, str("invest.paid"), left, statsY + 11, 0xFF8892A4);
        UI.coinsRight(g, font, right, statsY + 11, UI.compact(basis), basis > 0 ? 0xFFE9ECF2 : 0xFF5A6373);
        UI.text(g, font, str("invest.profit"), left, statsY + 22, 0xFF8892A4);
        if (basis > 0) {
            // The percentage is profit relative to basis. Value 1150 against basis 1000 gives
            // profit 150 and permille 150, shown as "+15.0%".
            String profitText = (profit > 0 ? "+" : "") + UI.number(profit)
                    + " (" + permille(Math.round(profit * 1000f / basis)) + ")";
            UI.textRight(g, font, profitText, right, statsY + 22,
                    profit > 0 ? 0xFF5FD38D : profit < 0 ? 0xFFEA6A5E : 0xFF8892A4);
        } else {
            UI.textRight(g, font, "-", right, statsY + 22, 0xFF5A6373);
        }

        // Amount row.
        g.m_280509_(left, y + AMOUNT_Y - 6, right, y + AMOUNT_Y - 5, 0xFF2C3442);
        int rowY = y + AMOUNT_Y;
        UI.button(g, font, left, rowY, 16, 14, Component.m_237113_("-"), mx, my, amount > 0, false);
        UI.panel(g, left + 18, rowY, 60, 14, 0xFF0C0F14, amountBox.m_93696_() ? 0xFF9A7420 : 0xFF2C3442);
        UI.button(g, font, left + 80, rowY, 16, 14, Component.m_237113_("+"), mx, my, true, false);
        int room = depositRoom();
        // right - 100 and right - 48 match the rectangles tested in mouseClicked for the Max and
        // All buttons.
        boolean maxHit = UI.button(g, font, x + PANEL_WIDTH - 8 - 100, rowY, 48, 14,
                tr("invest.max"), mx, my, room > 0, false);
        boolean allHit = UI.button(g, font, x + PANEL_WIDTH - 8 - 48, rowY, 48, 14,
                tr("invest.all"), mx, my, value > 0, false);
        if (maxHit) {
            screen.tooltip(List.of(tr("invest.max.hint", UI.number(room)).m_6881_()
                    .m_130940_(ChatFormatting.GRAY)));
        }
        if (allHit) {
            screen.tooltip(List.of(tr("invest.all.hint", UI.number(value)).m_6881_()
                    .m_130940_(ChatFormatting.GRAY)));
        }
        // The hint covers the minus button, the box and the plus button together (18 + 60 + 18
        // pixels wide).
        if (UI.inside(mx, my, left, rowY, 18 + 60 + 18, 14)) {
            screen.tooltip(List.of(tr("invest.amount.hint").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Deposit / withdraw.
        boolean canDeposit = amount > 0 && amount <= room;
        boolean canWithdraw = amount > 0 && value > 0;
        // canDeposit and canWithdraw only decide how the buttons are drawn; mouseClicked repeats
        // the checks against fresh values before sending anything.
        int actionY = y + BUTTON_Y;
        boolean depositHover = UI.button(g, font, left, actionY, BUTTON_WIDTH, 16, tr("invest.deposit"),
                mx, my, canDeposit, true);
        UI.button(g, font, right - BUTTON_WIDTH, actionY, BUTTON_WIDTH, 16,
                tr("invest.withdraw"), mx, my, canWithdraw, false);
        if (depositHover && !canDeposit && amount > 0) {
            // Too little money is reported first, so a limit problem only shows when the wallet
            // would cover the amount.
            String reason = amount > ClientState.coins ? "shop.too_poor" : "invest.limit.reached";
            screen.tooltip(List.of(tr(reason).m_6881_().m_130940_(ChatFormatting.RED)));
        }
    }

    /** The price history as a filled line chart; the range is only stated, never drawn. */
    private void renderChart(GuiGraphics g, int mx, int my, int x, int y, double[] history) {
        int width = PANEL_WIDTH - 16;
        UI.panel(g, x, y, width, CHART_HEIGHT, 0xFF0C0F14, 0xFF2C3442);
        int plotX = x + 2;
        int plotY = y + 3;
        int plotW = width - 4;
        int plotH = CHART_HEIGHT - 6;

        // min and max start at opposite extremes so that the first history point replaces both.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double v : history) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Keep the line centred and give a perfectly flat series somewhere to sit.
        double span = Math.max(max - min, max * 0.004);
        // The span adds 20% padding (10% above, 10% below) around the midpoint. A flat series at
        // 100 gets a span of 0.4, lo of 99.76 and scale of 56 / 0.48, so its line sits 28 pixels
        // up, mid-plot.
        double lo = (min + max) / 2 - span * 0.6;
        double scale = plotH / (span * 1.2);

        // Three gridlines.
        for (int k = 1; k < 4; k++) {
            g.m_280509_(plotX, plotY + plotH * k / 4, plotX + plotW, plotY + plotH * k / 4 + 1, 0xFF151A22);
        }

        int count = history.length;
        // The colour compares the last point with the first, not with the previous one, and a
        // single point counts as rising.
        boolean up = count < 2 || history[count - 1] >= history[0];
        int line = up ? 0xFF5FD38D : 0xFFEA6A5E;
        int fill = UI.withAlpha(line, 0.16f);
        // -1 marks the first column, which has no previous height to connect to.
        int px = -1;
        for (int i = 0; i < plotW; i++) {
            // Each column maps to a fractional index. With 30 points and plotW 198, column 98
            // gives pos 14.43, so points 14 and 15 are blended by 0.43, and the last column lands
            // exactly on point 29.
            double pos = count < 2 ? 0 : i / (double) (plotW - 1) * (count - 1);
            int idx = Math.min(count - 1, (int) pos);
            double v = idx + 1 < count
                    ? Mth.m_14139_(pos - idx, history[idx], history[idx + 1])
                    : history[idx];
            // The offset is clamped to the plot height and subtracted from the bottom row, so
            // higher values are drawn higher.
            int py = plotY + plotH - 1 - Mth.m_14045_((int) Math.round((v - lo) * scale), 0, plotH - 1);
            g.m_280509_(plotX + i, py + 1, plotX + i + 1, plotY + plotH, fill);
            // The line spans from the previous column's height to this one, which keeps steep
            // moves connected instead of leaving gaps.
            int y0 = px < 0 ? py : Math.min(py, px);
            int y1 = px < 0 ? py : Math.max(py, px);
            g.m_280509_(plotX + i, y0, plotX + i + 1, y1 + 1, line);
            px = py;
        }

        UI.text(g, font, str("invest.chart.days", count), x, y + CHART_HEIGHT + 3, 0xFF5A6373);
        UI.textRight(g, font, str("invest.chart.range", quote(min), quote(max)),
                x + width, y + CHART_HEIGHT + 3, 0xFF5A6373);

        // The tooltip needs at least two points, because the index maths divides by count - 1.
        if (count >= 2 && UI.inside(mx, my, plotX, y, plotW, CHART_HEIGHT)) {
            // The index is rounded to the nearest point. With 30 points, an offset of 100 gives
            // 100 / 197 * 29 = 14.72, which becomes 15.
            int index = Mth.m_14045_((int) Math.round((double) (mx - plotX) / (plotW - 1) * (count - 1)),
                    0, count - 1);
            // The cursor snaps to the column of that point: for index 15 it is round(15 / 29 *
            // 197) = 102.
            int cursor = plotX + Math.round(index / (float) (count - 1) * (plotW - 1));
            g.m_280509_(cursor, plotY, cursor + 1, plotY + plotH, UI.withAlpha(0xFFE9ECF2, 0.35f));
            // The last point counts as today, so index 15 of 30 is 14 days ago.
            int daysAgo = count - 1 - index;
            List<Component> lines = new ArrayList<>();
            lines.add(tr(daysAgo == 0 ? "invest.chart.today"
                    : daysAgo == 1 ? "invest.chart.yesterday" : "invest.chart.ago", daysAgo)
                    .m_6881_().m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_(quote(history[index])).m_130940_(ChatFormatting.WHITE));
            if (index > 0) {
                // This shows the change from the previous point, not from the start, and it is
                // skipped for the oldest point.
                int change = (int) Math.round((history[index] / history[index - 1] - 1.0) * 1000.0);
                lines.add(Component.m_237113_(permille(change)).m_130940_(
                        change > 0 ? ChatFormatting.GREEN : change < 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
            }
            screen.tooltip(lines);
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 is handled; any other button falls through as unhandled.
        if (button != 0) {
            return false;
        }
        int x0 = cx();
        int y0 = cy();

        for (Fund fund : Fund.VALUES) {
            if (UI.inside(mx, my, x0, y0 + fund.ordinal() * CARD_STEP, LEFT_WIDTH, CARD_HEIGHT)) {
                if (fund != selected) {
                    selected = fund;
                    UI.click();
                }
                // A click on the already selected card is still consumed, but it plays no sound.
                return true;
            }
        }

        int left = x0 + PANEL_X + 8;
        int right = x0 + PANEL_X + PANEL_WIDTH - 8;
        int rowY = y0 + AMOUNT_Y;
        // Each press moves the amount by 100 when Screen.m_96638_() is true, and by 10 otherwise.
        int step = Screen.m_96638_() ? 100 : 10;
        int value = ClientState.fundValue(selected);

        if (UI.inside(mx, my, left, rowY, 16, 14)) {
            if (amount > 0) {
                setAmount(amount - step);
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, left + 18, rowY, 60, 14)) {
            screen.focusBox(amountBox);
            // Focusing the box returns false, so the click is not reported as consumed here.
            return false;
        }
        if (UI.inside(mx, my, left + 80, rowY, 16, 14)) {
            setAmount(amount + step);
            UI.click();
            return true;
        }
        if (UI.inside(mx, my, right - 100, rowY, 48, 14)) {
            if (depositRoom() > 0) {
                // Max fills in the current deposit room. All fills in the whole current value of
                // the selected fund.
                setAmount(depositRoom());
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, right - 48, rowY, 48, 14)) {
            if (value > 0) {
                setAmount(value);
                UI.click();
            }
            return true;
        }

        int actionY = y0 + BUTTON_Y;
        if (UI.inside(mx, my, left, actionY, BUTTON_WIDTH, 16)) {
            // Room is recomputed at click time so that the amount sent never exceeds the wallet or
            // the remaining cap as ClientState holds them now.
            if (amount > 0 && amount <= depositRoom()) {
                Network.toServer(new Packets.Invest(selected.ordinal(), amount, true));
                UI.click();
            }
            return true;
        }
        if (UI.inside(mx, my, right - BUTTON_WIDTH, actionY, BUTTON_WIDTH, 16)) {
            // Withdrawal only requires a positive amount and a positive value; the amount is sent
            // as is, with the flag false to mark it as a withdrawal rather than a deposit.
            if (amount > 0 && value > 0) {
                Network.toServer(new Packets.Invest(selected.ordinal(), amount, false));
                UI.click();
            }
            return true;
        }
        return false;
    }
}
