/*
 * Draws one segment per task board, a countdown to the next reset and a scrolling three-column
 * grid of task cards for the selected board, and routes mouse input to them. render draws the
 * segments, then the timer, then the cards, each reading counts, levels and task lists from
 * ClientState. The selected board and the Scroller are the only state kept. Clicking a segment
 * switches the board and resets the scroll, while drag, release and wheel input go to the
 * scroller. Hovering a segment, the clock or a card builds a list of styled lines that is handed
 * to the screen as a tooltip.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/**
 * Tab Tâches : choix de la rotation, minuteur de réinitialisation et grille
 * scrollable des tâches de la rotation choisie.
 */
final class TasksTab extends Tab {

    private static final int SEGMENT_WIDTH = 86;
    private static final int SEGMENT_HEIGHT = 16;

    // Grille des cartes
    private static final int LIST_Y = 22;
    private static final int LIST_HEIGHT = 168;
    private static final int COLUMNS = 3;
    private static final int GAP = 4;
    private static final int CARD_WIDTH = 120;
    private static final int CARD_HEIGHT = 36;

    private static final long DAY = 24000L;
    private static final long BEDTIME = 12542L;

    /**
     * Starts on the daily board and changes only through a segment click in mouseClicked.
     */
    private Board board = Board.DAILY;
    private final Scroller scroll = new Scroller();

    TasksTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        renderSegments(g, mx, my);
        renderTimer(g, mx, my);
        renderCards(g, mx, my);
    }

    private void renderSegments(GuiGraphics g, int mx, int my) {
        for (Board b : Board.VALUES) {
            // Segments sit left to right by ordinal with a 2 pixel gap; mouseClicked uses the same
            // formula for hit testing, so the two must change together.
            int x = cx() + b.ordinal() * (SEGMENT_WIDTH + 2);
            int y = cy();
            boolean active = b == board;
            boolean hovered = UI.inside(mx, my, x, y, SEGMENT_WIDTH, SEGMENT_HEIGHT);
            UI.panel(g, x, y, SEGMENT_WIDTH, SEGMENT_HEIGHT,
                    active ? UI.CARD_HOVER : (hovered ? UI.CARD : UI.WELL),
                    active ? UI.GOLD_DARK : UI.BORDER);
            // The counter's width is reserved first, so the board name is fitted into what
            // remains: 86 - 16 - counterWidth pixels.
            String counter = ClientState.done(b) + "/" + ClientState.board(b).size();
            int counterWidth = font.m_92895_(counter);
            UI.fitted(g, font, b.displayName().getString(), x + 6, y + 4,
                    SEGMENT_WIDTH - 16 - counterWidth, active ? UI.TEXT : UI.MUTED);
            UI.textRight(g, font, counter, x + SEGMENT_WIDTH - 6, y + 4,
                    active ? UI.GOLD : UI.DIM);
            if (hovered) {
                List<Component> tip = new ArrayList<>();
                tip.add(b.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
                tip.add(tr("tasks.board." + b.key()).m_6881_().m_130940_(ChatFormatting.GRAY));
                // The sweep line appears only on the daily board and only when a positive bonus is
                // known; it shows a claimed or an unclaimed message.
                if (b == Board.DAILY && ClientState.sweepBonus > 0) {
                    tip.add(tr(ClientState.sweepClaimed ? "sweep.claimed" : "sweep.desc",
                            UI.number(ClientState.sweepBonus)).m_6881_().m_130940_(ChatFormatting.GREEN));
                }
                screen.tooltip(tip);
            }
        }
    }

    private void renderTimer(GuiGraphics g, int mx, int my) {
        // With no level loaded there is no time to read, so the timer is not drawn.
        if (mc.f_91073_ == null) {
            return;
        }
        // floorMod keeps the time of day in 0..23999 even if the level time is negative; the
        // countdown is DAY - time, so a time of 18000 shows 6000 ticks left.
        long time = Math.floorMod(mc.f_91073_.m_46468_(), DAY);
        boolean advancing = mc.f_91073_.m_46469_().m_46207_(GameRules.f_46140_);
        boolean dusk = time >= BEDTIME;

        // When the game rule read above is off, the countdown is replaced by --:-- and drawn dim.
        String text = str("tasks.reset_in", advancing ? UI.time(DAY - time) : "--:--");
        int right = cx() + 376;
        // Width left for the timer text after the segments and an 18 pixel gap; with two boards it
        // is 376 - 176 - 18 = 182 pixels.
        int left = 376 - Board.VALUES.length * (SEGMENT_WIDTH + 2) - 18;
        text = UI.fit(font, text, left);

        int textWidth = font.m_92895_(text);
        int color = !advancing ? UI.DIM : (dusk ? UI.BLUE : UI.MUTED);
        UI.textRight(g, font, text, right, cy() + 4, color);
        UI.sprite(g, UI.Sprite.CLOCK, right - textWidth - 12, cy() + 3, color);

        // The hover box spans the clock sprite as well as the text, which is why it starts 12
        // pixels left of the text.
        if (UI.inside(mx, my, right - textWidth - 12, cy(), textWidth + 12, SEGMENT_HEIGHT)) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr("tasks.reset.title").m_6881_().m_130940_(ChatFormatting.GOLD));
            tip.add(tr("tasks.reset.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
            if (!advancing) {
                tip.add(tr("tasks.reset.paused").m_6881_().m_130940_(ChatFormatting.RED));
            } else if (dusk) {
                tip.add(tr("tasks.reset.sleep").m_6881_().m_130940_(ChatFormatting.AQUA));
            }
            screen.tooltip(tip);
        }
    }

    private void renderCards(GuiGraphics g, int mx, int my) {
        List<Task> tasks = ClientState.board(board);
        int listX = cx();
        int listY = cy() + LIST_Y;
        // Ceiling division: 7 tasks give (7 + 2) / 3 = 3 rows, so the content is 3 * 40 - 4 = 116
        // pixels tall, with no gap after the last row.
        int rows = (tasks.size() + COLUMNS - 1) / COLUMNS;
        int total = rows * (CARD_HEIGHT + GAP) - GAP;
        // The scroller is laid out before the empty check, so it still gets its geometry when the
        // board has no tasks.
        scroll.layout(listX + 376 - 4, listY, LIST_HEIGHT, total, LIST_HEIGHT);

        if (tasks.isEmpty()) {
            UI.textCentered(g, font, str("tasks.empty"), listX + 188, listY + LIST_HEIGHT / 2 - 4, UI.DIM);
            return;
        }

        // Card hover stops 8 pixels short of the full width, so the strip where the scroller sits
        // never highlights a card.
        boolean hoverList = UI.inside(mx, my, listX, listY, 368, LIST_HEIGHT);
        Task hovered = null;

        // Clipping cuts partly visible cards at the list edges; it must be ended before the
        // scroller and tooltip are drawn.
        g.m_280588_(listX, listY, listX + 376, listY + LIST_HEIGHT);
        for (int i = 0; i < tasks.size(); i++) {
            // Index i maps to column i % 3 and row i / 3; i = 4 lands at listX + 124 and 40 pixels
            // below the top, minus the scroll offset.
            int x = listX + (i % COLUMNS) * (CARD_WIDTH + GAP);
            int y = listY + (i / COLUMNS) * (CARD_HEIGHT + GAP) - scroll.offset();
            // Cards fully above or below the visible band are skipped; cards that are only partly
            // visible are trimmed by the clip.
            if (y + CARD_HEIGHT <= listY || y >= listY + LIST_HEIGHT) {
                continue;
            }
            Task task = tasks.get(i);
            boolean hover = hoverList && UI.inside(mx, my, x, y, CARD_WIDTH, CARD_HEIGHT);
            if (hover) {
                hovered = task;
            }
            renderCard(g, task, x, y, hover);
        }
        g.m_280618_();
        scroll.render(g, mx, my);

        if (hovered != null) {
            screen.tooltip(describe(hovered));
        }
    }

    private void renderCard(GuiGraphics g, Task task, int x, int y, boolean hover) {
        // The reward threshold of 35 on the daily board is tested again in describe; both tests
        // must stay equal.
        boolean elite = board == Board.DAILY && task.reward >= 35;
        // A done task always gets the plain border, which takes precedence over the elite and
        // hover borders.
        int border = task.done ? UI.BORDER : (elite ? UI.GOLD_DARK : (hover ? UI.BORDER_LIGHT : UI.BORDER));
        int fill = task.done ? UI.CARD_DONE : (hover ? UI.CARD_HOVER : UI.CARD);
        UI.panel(g, x, y, CARD_WIDTH, CARD_HEIGHT, fill, border);

        g.m_280480_(task.iconStack(), x + 4, y + 5);
        if (task.done) {
            // Icône assombrie une fois la tâche faite.
            UI.shade(g, x + 4, y + 5, 16, 16, UI.SHADE);
        }

        int tx = x + 24;
        int rightEdge = x + CARD_WIDTH - 5;
        int rightUsed;
        if (task.done) {
            UI.sprite(g, UI.Sprite.CHECK, rightEdge - 9, y + 4, UI.GREEN);
            rightUsed = 9;
        } else {
            // rightUsed is the width the reward text took up, so the title can be narrowed to fit
            // beside it.
            rightUsed = UI.coinsRight(g, font, rightEdge, y + 5, UI.compact(task.reward), UI.GOLD);
        }

        // For a done card this is 115 - 9 - 4 - 24 = 78 pixels measured from the card's left edge.
        int titleWidth = rightEdge - rightUsed - 4 - tx;
        UI.fitted(g, font, task.verb().getString(), tx, y + 5, titleWidth,
                task.done ? UI.DIM : task.skill.color);
        UI.fitted(g, font, task.targetName().getString(), tx, y + 15, rightEdge - tx,
                task.done ? UI.DIM : UI.TEXT);

        String progress = task.done ? str("tasks.done") : UI.compact(task.progress) + "/" + UI.compact(task.goal);
        int pw = font.m_92895_(progress);
        UI.textRight(g, font, progress, rightEdge, y + 26, task.done ? UI.DIM : UI.MUTED);
        // The bar fills the space left of the progress text: 105 - pw, so a 30 pixel label leaves
        // 75 pixels, and labels of 99 pixels or more hide the bar.
        int barWidth = rightEdge - pw - 5 - (x + 5);
        if (barWidth > 6) {
            UI.bar(g, x + 5, y + 29, barWidth, 2, task.fraction(), task.done ? UI.DIM : task.skill.color);
        }
    }

    private List<Component> describe(Task task) {
        List<Component> tip = new ArrayList<>();
        tip.add(task.sentence().m_6881_().m_130940_(task.done ? ChatFormatting.GRAY : ChatFormatting.WHITE));
        tip.add(tr("tasks.progress", UI.number(task.progress), UI.number(task.goal)).m_6881_()
                .m_130940_(ChatFormatting.GRAY));
        int level = ClientState.level(task.skill);
        // The bonus comes from the player's level in the task's skill; at zero, a plain skill line
        // is shown instead.
        int bonus = Skill.taskBonusPercent(level);
        tip.add(tr("tasks.reward", UI.number(task.reward)).m_6881_().m_130940_(ChatFormatting.GOLD));
        if (bonus > 0) {
            tip.add(tr("tasks.bonus", task.skill.displayName(), bonus + "%").m_6881_()
                    .m_130940_(ChatFormatting.GREEN));
        } else {
            tip.add(tr("tasks.skill", task.skill.displayName()).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        }
        if (board == Board.DAILY && task.reward >= 35) {
            tip.add(tr("tasks.elite").m_6881_().m_130940_(ChatFormatting.YELLOW));
        }
        if (task.done) {
            tip.add(tr("tasks.done_hint").m_6881_().m_130940_(ChatFormatting.DARK_GREEN));
        }
        return tip;
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button is handled; other buttons fall through unconsumed.
        if (button != 0) {
            return false;
        }
        for (Board b : Board.VALUES) {
            int x = cx() + b.ordinal() * (SEGMENT_WIDTH + 2);
            if (UI.inside(mx, my, x, cy(), SEGMENT_WIDTH, SEGMENT_HEIGHT)) {
                // Clicking the segment that is already active still consumes the click but keeps
                // the scroll position and plays no sound.
                if (b != board) {
                    board = b;
                    // The new board's list has a different length, so the old offset could point
                    // past its end.
                    scroll.reset();
                    UI.click();
                }
                return true;
            }
        }
        if (scroll.mouseClicked(mx, my)) {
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
        // One wheel step moves half a card row (20 pixels); the sign is flipped so that a positive
        // delta scrolls toward the top.
        scroll.scrollBy(-delta * (CARD_HEIGHT + GAP) / 2.0);
        // The wheel is consumed even when the pointer is outside the list.
        return true;
    }
}
