package com.dralenor.client.ui;

import com.dralenor.data.Trades;
import com.dralenor.economy.Market;
import com.dralenor.economy.Talk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The chat pane of a haggle: draws the log of a {@link Trades.Haggle} as bubbles,
 * the answer buttons while a question is asked, and — while the deal is
 * {@link Trades.HaggleState#OPEN} — the offer, counter and tactic controls.
 *
 * <p>It keeps only the log's scroller, the counter price and the chosen tactic.
 * The screen draws it, forwards clicks, and handles whatever {@link Click} it returns.
 */
final class ChatView {

    /** What a click in the action area asks for. */
    record Click(int action, int amount, int move) {
    }

    /** Height of the three action rows. */
    static final int ACTIONS_HEIGHT = 48;
    /**
     * These are the action codes in Click.action. The amount is filled only for ACCEPT and
     * COUNTER, and the move only for COUNTER and ANSWER.
     */
    static final int ACCEPT = 0;
    static final int DECLINE = 1;
    static final int COUNTER = 2;
    static final int ANSWER = 3;

    /** Widest a chat bubble may grow before wrapping. */
    private static final int BUBBLE_WIDTH = 128;

    private final ProgressScreen screen;
    private final Font font;

    /** Scroller of the chat log. */
    final Scroller scroll = new Scroller();
    /** Chat-log fingerprint: scroll to the newest words whenever it changes. */
    private long logKey = -1L;

    /** The price the player is about to counter with. */
    private int counter;
    /** Identity of the quote {@link #counter} was seeded from. */
    private long counterKey = -1L;

    /** Chosen tactic, as an index into {@link Talk.Move#TACTICS}. */
    private int tactic;

    ChatView(ProgressScreen screen, Font font) {
        this.screen = screen;
        this.font = font;
    }

    /** The currently chosen tactic. */
    private Talk.Move move() {
        // floorMod keeps any value of tactic inside the array, including a negative one.
        return Talk.Move.TACTICS[Math.floorMod(tactic, Talk.Move.TACTICS.length)];
    }

    // -------------------------------------------------------------------------
    // Speech log
    // -------------------------------------------------------------------------

    /** Who is said to be on the other end of a thread, by their localised label. */
    static String personaLabel(Trades.Haggle haggle) {
        // In a peer thread the other side is always labelled as a player. Otherwise the label
        // comes from the persona's key.
        return haggle.peer ? Tab.str("talk.persona.player")
                : Tab.str("talk.persona." + Talk.Persona.byId(haggle.persona).key());
    }

    private record Bubble(List<FormattedCharSequence> lines, byte who, int width, int height) {
    }

    /** Draws a thread so far as a chat log, newest words last. */
    void renderLog(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height,
            Trades.Haggle haggle, long serial) {
        UI.panel(graphics, x, y, width, height, 0xFF0C0F14, 0xFF2C3442);

        // Measure first so the scroller knows the content height.
        List<Bubble> bubbles = new ArrayList<>();
        // Wrapping is narrowed on small panes so a bubble fits beside the scrollbar.
        int textWidth = Math.min(BUBBLE_WIDTH, width - 30);
        // The starting 4 matches the top padding used when drawing (y + 4).
        int content = 4;
        for (Trades.Line said : haggle.lines) {
            Component text = Tab.tr("chat." + said.key(), UI.number(said.amount()));
            List<FormattedCharSequence> lines = font.m_92923_(text, textWidth);
            int bubbleWidth = 0;
            for (FormattedCharSequence row : lines) {
                bubbleWidth = Math.max(bubbleWidth, font.m_92724_(row));
            }
            // Each side gets 4 pixels of padding, and each row is 10 pixels tall plus 4 pixels.
            // For example, two rows give a height of 24.
            Bubble bubble = new Bubble(lines, said.who(), bubbleWidth + 8, lines.size() * 10 + 4);
            bubbles.add(bubble);
            // The 3-pixel gap must match the advance in the drawing loop, or the scroll height
            // drifts from what is drawn.
            content += bubble.height + 3;
        }
        boolean thinking = haggle.state == Trades.HaggleState.THINKING;
        if (thinking) {
            // This is the 14-pixel typing indicator plus the 3-pixel gap.
            content += 17;
        }

        // One pixel of panel border is left at the top and bottom.
        int inner = height - 2;
        scroll.layout(x + width - 5, y + 1, inner, content, inner);

        // Scroll-to-end fingerprint. Each new line adds 2 and the typing indicator adds 1, so a
        // new line and the start or end of thinking both change it. For example, serial 1 with 3
        // lines while thinking gives 31 + 6 + 1 = 38.
        long fill = serial * 31L + haggle.lines.size() * 2L + (thinking ? 1 : 0);
        if (fill != logKey) {
            logKey = fill;
            scroll.scrollToEnd();
        }
        // The scrollbar is drawn only when the content overflows.
        if (scroll.max() > 0) {
            scroll.render(graphics, mouseX, mouseY);
        }

        // The 14 pixels left out keep bubbles clear of the scrollbar column.
        int area = width - 14;
        graphics.m_280588_(x + 1, y + 1, x + width - 6, y + height - 1);
        int top = y + 4 - scroll.offset();
        for (Bubble bubble : bubbles) {
            // Speaker 2 is a deal note. Speaker 1 is the player, whose bubbles sit on the right in
            // gold. Any other value is drawn on the left.
            if (bubble.who == 2) {
                // A note about the deal, centred rather than drawn in a bubble.
                for (int row = 0; row < bubble.lines.size(); row++) {
                    FormattedCharSequence line = bubble.lines.get(row);
                    graphics.m_280649_(font, line, x + 4 + (area - font.m_92724_(line)) / 2, top + 2 + row * 10, 0xFF5A6373, false);
                }
            } else {
                boolean mine = bubble.who == 1;
                int bubbleX = mine ? x + 4 + area - bubble.width : x + 4;
                UI.panel(graphics, bubbleX, top, bubble.width, bubble.height,
                        mine ? 0xFF3A2F14 : 0xFF232A36,
                        mine ? 0xFF9A7420 : 0xFF465368);
                for (int row = 0; row < bubble.lines.size(); row++) {
                    graphics.m_280649_(font, bubble.lines.get(row), bubbleX + 4, top + 3 + row * 10,
                            mine ? 0xFFFFE9A8 : 0xFFE9ECF2, false);
                }
            }
            top += bubble.height + 3;
        }
        if (thinking) {
            // Typing indicator: three dots, one lit at a time.
            UI.panel(graphics, x + 4, top, 28, 14, 0xFF232A36, 0xFF465368);
            // One dot is lit at a time, cycling 0, 1, 2 and stepping every 300 units of the clock
            // value.
            int lit = (int) ((Util.m_137550_() / 300L) % 3);
            for (int dot = 0; dot < 3; dot++) {
                int dx = x + 4 + 7 + dot * 6;
                graphics.m_280509_(dx, top + 6, dx + 2, top + 8, dot == lit ? 0xFFE9ECF2 : 0xFF5A6373);
            }
        }
        graphics.m_280618_();
    }

    /** Scrolls the chat log; returns whether the pointer was over it. */
    boolean logScrolled(double mouseX, double mouseY, int x, int y, int width, int height, double amount) {
        if (UI.inside(mouseX, mouseY, x, y, width, height)) {
            // Only the sign of the amount is used, so every wheel notch moves 12 pixels however
            // large the amount is.
            scroll.scrollBy(-Math.signum(amount) * 12.0);
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    /**
     * Draws the action area of a thread: the answers to a question, or — while
     * the deal is open — the price line, the counter and the tactic picker.
     *
     * @param suggest the price a fresh counter is seeded with
     * @param serial  a fingerprint of the quote; the counter resets when it changes
     */
    void renderActions(GuiGraphics graphics, int mouseX, int mouseY, int x, int right, int y,
            Trades.Haggle haggle, int minCounter, int maxCounter, int middlePrice, int suggest, long serial) {
        int span = right - x;
        // THINKING and CLOSED show only a status line, with no controls.
        if (haggle.state == Trades.HaggleState.THINKING) {
            UI.textCentered(graphics, font, UI.fit(font, Tab.str("stall.thinking", haggle.buyer), span),
                    (x + right) / 2, y + 17, 0xFF8892A4);
            return;
        }
        if (haggle.state == Trades.HaggleState.CLOSED) {
            UI.textCentered(graphics, font, UI.fit(font, Tab.str("stall.closed"), span), (x + right) / 2, y + 17, 0xFF5A6373);
            return;
        }
        if (haggle.state == Trades.HaggleState.ASKING) {
            renderAnswers(graphics, mouseX, mouseY, x, right, y, haggle);
            return;
        }

        // Reseed the counter whenever the quote changes.
        long fill = serial * 131L + haggle.offer;
        if (fill != counterKey) {
            counterKey = fill;
            counter = suggest;
        }
        boolean countering = minCounter <= maxCounter;
        Talk.Move move = move();
        // MIDDLE overrides the stepped price on every frame with the clamped middle price. That is
        // why the steppers are locked below and in clicked().
        if (move == Talk.Move.MIDDLE && countering) {
            counter = Mth.m_14045_(middlePrice, minCounter, maxCounter);
        }
        // Clamped on every frame so the counter stays in range when the bounds move. For example,
        // with bounds 100..400 a counter of 450 becomes 400. With no valid range (min > max) it
        // shows max(1, maxCounter), so a max of 0 shows 1.
        counter = countering ? Mth.m_14045_(counter, minCounter, maxCounter) : Math.max(1, maxCounter);

        // row 1 — the price and the accept button
        int labelWidth = UI.text(graphics, font, Tab.str(haggle.last ? "stall.offer.last" : "stall.offer"),
                x, y + 3, haggle.last ? 0xFFF6C445 : 0xFF8892A4);
        UI.coins(graphics, font, x + labelWidth + 5, y + 3, UI.number(haggle.offer), 0xFFF6C445);
        UI.button(graphics, font, right - 70, y, 70, 14, Tab.tr(haggle.npcSells ? "talk.buy" : "stall.accept"), mouseX, mouseY, true, true);

        // row 2 — the counter price with its steppers, the counter button and decline
        int row = y + 17;
        // The steppers are disabled with no valid range, and under MIDDLE, whose price is fixed by
        // middlePrice.
        boolean walkingLocked = !countering || move == Talk.Move.MIDDLE;
        UI.button(graphics, font, x, row, 14, 14, Component.m_237113_("-"), mouseX, mouseY, !walkingLocked && counter > minCounter, false);
        UI.panel(graphics, x + 16, row, 44, 14, 0xFF0C0F14, 0xFF2C3442);
        UI.textCentered(graphics, font, UI.tight(counter), x + 38, row + 3, countering ? 0xFFE9ECF2 : 0xFF5A6373);
        UI.button(graphics, font, x + 62, row, 14, 14, Component.m_237113_("+"), mouseX, mouseY, !walkingLocked && counter < maxCounter, false);
        boolean counterHover = UI.button(graphics, font, x + 80, row, 52, 14, Tab.tr("stall.counter"), mouseX, mouseY, countering, false);
        UI.button(graphics, font, right - 52, row, 52, 14, Tab.tr("stall.decline"), mouseX, mouseY, true, false);
        // The tooltip covers the counter button and the whole 76-pixel stepper and price block.
        if (counterHover || UI.inside(mouseX, mouseY, x, row, 76, 14)) {
            screen.tooltip(List.of(
                    Tab.tr("stall.counter.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    Tab.tr(haggle.npcSells ? "talk.counter.buy" : "stall.counter.desc", UI.number(maxCounter))
                            .m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // row 3 — the tactic picker
        int toneRow = y + 34;
        UI.button(graphics, font, x, toneRow, 14, 14, Component.m_237113_("<"), mouseX, mouseY, true, false);
        UI.button(graphics, font, right - 14, toneRow, 14, 14, Component.m_237113_(">"), mouseX, mouseY, true, false);
        boolean toneHover = UI.inside(mouseX, mouseY, x + 16, toneRow, span - 32, 14);
        UI.panel(graphics, x + 16, toneRow, span - 32, 14, toneHover ? 0xFF232A36 : 0xFF1B202A, toneHover ? 0xFF465368 : 0xFF2C3442);
        String toneLabel = Tab.str("talk.tone", Tab.str("talk.move." + move.key()));
        UI.textCentered(graphics, font, UI.fit(font, toneLabel, span - 38), (x + right) / 2, toneRow + 3,
                // dimmed when it would repeat the previous tactic
                haggle.lastMove == move.ordinal() && move != Talk.Move.PLAIN && move != Talk.Move.MIDDLE
                        ? 0xFF5A6373 : 0xFFE9ECF2);
        if (toneHover) {
            List<Component> lines = new ArrayList<>();
            lines.add(Tab.tr("talk.move." + move.key()).m_6881_().m_130940_(ChatFormatting.GOLD));
            // a sample line in that tone, with the current counter price
            lines.add(Tab.tr("chat." + Talk.playerLine(move, haggle.npcSells, true) + ".1", UI.number(counter))
                    .m_6881_().m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            lines.add(Tab.tr("talk.move." + move.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            if (haggle.lastMove == move.ordinal() && move != Talk.Move.PLAIN && move != Talk.Move.MIDDLE) {
                lines.add(Tab.tr("talk.repeat").m_6881_().m_130940_(ChatFormatting.RED));
            }
            lines.add(Tab.tr("talk.tone.hint").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            screen.tooltip(lines);
        }
    }

    /** Answer buttons for the current question, replacing the offer controls. */
    private void renderAnswers(GuiGraphics graphics, int mouseX, int mouseY, int x, int right, int y, Trades.Haggle haggle) {
        Talk.Question question = Talk.Question.byId(haggle.question);
        if (question == null) {
            return;
        }
        for (int i = 0; i < question.answers.length; i++) {
            Talk.Move answer = question.answers[i];
            int row = y + i * 17;
            boolean over = UI.button(graphics, font, x, row, right - x, 14,
                    Tab.tr("talk.answer." + answer.key()), mouseX, mouseY, true, false);
            if (over) {
                screen.tooltip(List.of(
                        Tab.tr("talk.answer." + answer.key()).m_6881_().m_130940_(ChatFormatting.GOLD),
                        Tab.tr("talk.answer." + answer.key() + ".desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        }
    }

    /** Answers a click inside {@link #renderActions}'s panel, or {@code null}. */
    Click clicked(double mouseX, double mouseY, int x, int right, int y, Trades.Haggle haggle,
            int minCounter, int maxCounter, int middlePrice) {
        if (haggle.state == Trades.HaggleState.ASKING) {
            Talk.Question question = Talk.Question.byId(haggle.question);
            if (question == null) {
                return null;
            }
            // The hit rows use the same 17-pixel pitch and 14-pixel height as renderAnswers. Both
            // must change together, or clicks land on the wrong answer.
            for (int i = 0; i < question.answers.length; i++) {
                if (UI.inside(mouseX, mouseY, x, y + i * 17, right - x, 14)) {
                    UI.click();
                    // An answer carries the chosen move's ordinal. The amount is always 0.
                    return new Click(ANSWER, 0, question.answers[i].ordinal());
                }
            }
            return null;
        }
        // Only an OPEN deal takes price or tactic clicks. THINKING and CLOSED have no controls to
        // hit.
        if (haggle.state != Trades.HaggleState.OPEN) {
            return null;
        }
        // This hit box must match the accept button drawn in renderActions. The same holds for
        // each box below.
        if (UI.inside(mouseX, mouseY, right - 70, y, 70, 14)) {
            UI.click();
            return new Click(ACCEPT, haggle.offer, 0);
        }

        boolean countering = minCounter <= maxCounter;
        Talk.Move move = move();
        // The step scales with the larger of the cap and the offer. It is multiplied by 5 while
        // Screen.m_96638_() is true.
        int step = Market.step(Math.max(maxCounter, haggle.offer)) * (Screen.m_96638_() ? 5 : 1);
        int row = y + 17;
        // A click on a stepper changes only local state and returns null, even when the stepper is
        // disabled. The screen gets nothing to handle.
        if (UI.inside(mouseX, mouseY, x, row, 14, 14)) {
            if (countering && move != Talk.Move.MIDDLE && counter > minCounter) {
                // The result is held at the floor. For example, counter 130, step 50 and minimum
                // 100 give 100.
                counter = Math.max(minCounter, counter - step);
                UI.click();
            }
            return null;
        }
        if (UI.inside(mouseX, mouseY, x + 62, row, 14, 14)) {
            if (countering && move != Talk.Move.MIDDLE && counter < maxCounter) {
                counter = Math.min(maxCounter, counter + step);
                UI.click();
            }
            return null;
        }
        if (UI.inside(mouseX, mouseY, x + 80, row, 52, 14)) {
            if (!countering) {
                return null;
            }
            UI.click();
            // the middle tactic sends the clamped middle price instead of the counter box
            return new Click(COUNTER, move == Talk.Move.MIDDLE ? Mth.m_14045_(middlePrice, minCounter, maxCounter) : counter, move.ordinal());
        }
        if (UI.inside(mouseX, mouseY, right - 52, row, 52, 14)) {
            UI.click();
            return new Click(DECLINE, 0, 0);
        }

        int toneRow = y + 34;
        if (UI.inside(mouseX, mouseY, x, toneRow, 14, 14)) {
            // floorMod wraps index 0 round to the last tactic instead of going negative.
            tactic = Math.floorMod(tactic - 1, Talk.Move.TACTICS.length);
            UI.click();
            return null;
        }
        // A click on the tactic label advances like the right arrow. The width right − x − 32
        // equals the drawn span − 32.
        if (UI.inside(mouseX, mouseY, right - 14, toneRow, 14, 14) || UI.inside(mouseX, mouseY, x + 16, toneRow, right - x - 32, 14)) {
            tactic = Math.floorMod(tactic + 1, Talk.Move.TACTICS.length);
            UI.click();
            return null;
        }
        return null;
    }
}
