/*
 * Draws the quest catalog as a scrollable skill tree, with a fixed overlay and a detail card for
 * one selected quest. Every colour, badge and count is recomputed each frame from the client's
 * per-quest state, which is ordered so that "at least WAITING" means a quest's goal is met.
 * renderCanvas paints chapter bands, stars, connectors, nodes and the hover tooltip in that order,
 * and renderOverlay then draws the summary, buttons and card on top. The only state the tab owns
 * is the selected quest: canvas clicks set or clear it, the card's close box clears it, and the
 * card's claim button and claim-all send claim packets.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.ProgressionCatalog;
import com.dralenor.progression.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The quest tree rendered as a skill tree.
 *
 * <p>Each node is a square tile framed in a colour that says where the player stands: locked, open, waiting to be claimed or
 * claimed. Milestones and finals carry an extra outer frame. Chapters carry their own backdrop band so the trunk reads as a
 * story. Connectors are lit once the parent is done and the child is no longer locked.</p>
 *
 * <p>Selecting a node shows a detail card at the right edge; its close box dismisses it. A home button recentres the view, and a
 * claim-all button appears while quests are waiting.</p>
 */
final class ProgressionTab extends TreeTab {
    private static final int CELL = 28;
    private static final int CARD_WIDTH = 156;
    private static final int CARD_HEIGHT = 150;
    /**
     * The four states are ordered, so comparisons such as state >= WAITING treat waiting and
     * claimed alike as "goal met". Renumbering them would break connectors, counts and the needs
     * list.
     */
    private static final int LOCKED = 0;
    private static final int OPEN = 1;
    private static final int WAITING = 2;
    private static final int CLAIMED = 3;
    // Chapter start row and backdrop colour.
    private static final int[][] CHAPTERS = {{0, 0xFF13241A}, {11, 0xFF181D24}, {18, 0xFF2A1313}, {24, 0xFF1C1428},
            {36, 0xFF121633}};
    /**
     * Parallel to CHAPTERS: entry i names the band that starts at CHAPTERS[i][0].
     */
    private static final String[] CHAPTER_KEYS = {"surface", "depths", "nether", "end", "legend"};

    /**
     * Null while no detail card is shown. renderOverlay, overCard and overlayClicked all key off
     * it.
     */
    private Quest selected;

    ProgressionTab(final ProgressScreen parent) {
        super(parent);
    }

    @Override
    int cell() { return CELL; }
    @Override
    int topRow() { return ProgressionCatalog.TOP; }
    @Override
    int minCol() { return ProgressionCatalog.MIN_COL; }
    @Override
    int maxCol() { return ProgressionCatalog.MAX_COL; }

    /**
     * Returns LOCKED, OPEN, WAITING or CLAIMED for the quest's index, as reported by the client
     * state.
     */
    private static int state(final Quest q) {
        return ClientState.questState(q.index);
    }

    @Override
    void home() {
        // Frame the furthest unlocked quest on the path.
        Quest focus = null;
        // The loop keeps overwriting focus, so it ends on the last unlocked on-path quest in
        // catalog order, not the first.
        for (Quest q : ProgressionCatalog.ALL) if (q.onPath() && state(q) != LOCKED) focus = q;
        // With nothing unlocked on the path, the view falls back to the catalog's first quest.
        if (focus == null) focus = ProgressionCatalog.ALL.get(0);
        center(0, focus.row);
        // Shift the view by one cell.
        scrollY -= CELL;
        // Clamping after the one-cell shift keeps the view in bounds even when the focus is near
        // an edge.
        clamp();
    }

    /** Quests that are waiting to be claimed. */
    static int waiting() {
        int n = 0;
        // Counts only WAITING quests. The overlay uses this count for the claim-all label, and the
        // click handler uses it to decide whether that button exists.
        for (Quest q : ProgressionCatalog.ALL) if (state(q) == WAITING) n++;
        return n;
    }

    @Override
    void renderCanvas(final GuiGraphics g, final int mx, final int my) {
        renderBackground(g);

        // Connectors first so nodes float above them.
        for (Quest q : ProgressionCatalog.ALL) {
            for (String pid : q.parents) {
                Quest parent = ProgressionCatalog.get(pid);
                if (parent == null) continue;
                boolean met = state(parent) >= WAITING;
                boolean lit = met && state(q) != LOCKED;
                // A lit link needs both a finished parent and an unlocked child. A finished parent
                // with a still-locked child gets the amber colour instead. On-path links are also
                // drawn one pixel thicker.
                int color = lit ? (q.onPath() ? 0xFF6FE39A : 0xC05FD38D) : (met ? 0xA0F6C445 : 0x90465368);
                link(g, parent.col, parent.row, q.col, q.row, color, q.onPath() ? 3 : 2);
            }
        }

        Quest hover = null;
        for (Quest q : ProgressionCatalog.ALL) {
            int x = screenX(q.col);
            int y = screenY(q.row);
            // Culls nodes whose centre lies more than 20px outside the 376 by 190 canvas, so nodes
            // partly over an edge are still drawn.
            if (x < cx() - 20 || x > cx() + 376 + 20 || y < cy() - 20 || y > cy() + 190 + 20) continue;
            // Every visible node is drawn before the tooltip, so the tooltip is built after all
            // nodes and lands above them.
            if (drawNode(g, q, x, y, mx, my)) hover = q;
        }

        // Tooltip sits above everything, and is suppressed while the cursor is over the detail card so the two never fight.
        if (hover != null && !overCard(mx, my)) {
            List<Component> tip = new ArrayList<>();
            tip.add(hover.title().m_6881_().m_130940_(kindStyle(hover)));
            tip.add(kindLabel(hover).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            tip.add(hover.goal().m_6881_().m_130940_(ChatFormatting.GRAY));
            tip.add(tr("quest.reward.line", UI.number(hover.mc), hover.sp).m_6881_().m_130940_(ChatFormatting.GOLD));
            // The localisation key takes the numeric state directly, so "quest.state.2" is the
            // waiting text.
            tip.add(tr("quest.state." + state(hover)).m_6881_().m_130940_(state(hover) == WAITING ? ChatFormatting.YELLOW : state(hover) == CLAIMED ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            screen.tooltip(tip);
        }
    }

    /** Chapter bands and a twinkling starfield over the end chapter. */
    private void renderBackground(final GuiGraphics g) {
        // Each chapter is a vertical colour band; adjacent bands blend across up to 56px so the seam never shows.
        for (int i = 0; i < CHAPTERS.length; i++) {
            int from = CHAPTERS[i][0];
            // The last chapter has no successor row, so its band runs to three rows past the
            // catalog's top row.
            int to = i + 1 < CHAPTERS.length ? CHAPTERS[i + 1][0] : ProgressionCatalog.TOP + 3;
            // The first band reaches the canvas bottom. Later bands start half a cell below their
            // start row, which puts each seam between rows rather than through a node.
            int yLow = i == 0 ? cy() + 190 : screenY(from) + CELL / 2;
            int yHigh = i + 1 < CHAPTERS.length ? screenY(to) + CELL / 2 : cy();
            // Skips a band when its lower edge is above the canvas top or its upper edge is below
            // the canvas bottom.
            if (yLow < cy() || yHigh > cy() + 190) continue;
            int a = CHAPTERS[i][1];
            int b = i + 1 < CHAPTERS.length ? CHAPTERS[i + 1][1] : a;
            // The fade height is capped at the band height. A band only 30px tall fades across
            // 30px, not 56px.
            int fade = Math.min(56, yLow - yHigh);
            // The solid part lies between the bottom of the fade and the band's lower edge,
            // clipped to the canvas. The gradient above it blends from the next chapter's colour
            // down into this one.
            g.m_280509_(cx(), Math.max(cy(), yHigh + fade), cx() + 376, Math.min(cy() + 190, yLow), a);
            g.m_280024_(cx(), yHigh, cx() + 376, yHigh + fade, b, a);
            int labelY = yLow - 12;
            // The chapter label sits 12px above the band's lower edge and is drawn only when it
            // fits fully inside the canvas.
            if (labelY > cy() + 2 && labelY < cy() + 190 - 10) {
                String name = str("progression.chapter." + CHAPTER_KEYS[i]);
                g.m_280056_(font, name, cx() + 376 - 6 - font.m_92895_(name), labelY, UI.withAlpha(0xFFE9ECF2, 0.35f), false);
            }
        }
        // Stars above the end band's start — a purely decorative depth cue.
        int skyFrom = screenY(CHAPTERS[3][0]);
        // Each of the 140 stars derives its position from its own index alone, so the field stays
        // identical from frame to frame without any stored state.
        for (int i = 0; i < 140; i++) {
            long h = i * 0x9E3779B97F4A7C15L;
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 32;
            int x = cx() + (int) Math.floorMod(h, 376L);
            // The row is spread over the rows from the end chapter's start to three past the top.
            // Taking the modulus over four times that span and then dividing by four picks a row
            // from these bits.
            int row = CHAPTERS[3][0] + (int) Math.floorMod(h >>> 16, (long) (ProgressionCatalog.TOP + 3 - CHAPTERS[3][0]) * 4) / 4;
            // A pixel offset from 0 to 27 within the row scatters stars vertically inside each
            // cell.
            int y = screenY(row) + (int) Math.floorMod(h >>> 40, (long) CELL);
            // Screen y grows downward, so y > skyFrom means the star sits below the end chapter's
            // starting row and is dropped.
            if (y > skyFrom || y < cy() || y > cy() + 190) continue;
            // Brightness swings between 0.0 and 0.5 alpha. Adding i to the phase keeps
            // neighbouring stars out of step.
            float tw = 0.25f + 0.25f * (float) Math.sin(Util.m_137550_() / 700.0 + i);
            g.m_280509_(x, y, x + 1, y + 1, UI.withAlpha(0xFFFFFFFF, tw));
        }
    }

    /**
     * Tile edge lengths in pixels. The same sizes drive both drawing and hit-testing in at(), so
     * they must agree.
     */
    private static int size(final Quest q) {
        return switch (q.kind) {
            case MILESTONE -> 26;
            case FINAL -> 24;
            case TRUNK, SHORTCUT -> 22;
            case BRANCH -> 20;
        };
    }

    private static int accent(final Quest q) {
        return switch (q.kind) {
            case TRUNK -> 0xFFE9ECF2;
            case MILESTONE -> 0xFFF6C445;
            case FINAL -> 0xFFB98CF5;
            case BRANCH -> 0xFF8892A4;
            case SHORTCUT -> 0xFF6AB4F5;
        };
    }

    /** Draws one node and reports whether the cursor is over it. */
    private boolean drawNode(final GuiGraphics g, final Quest q, final int x, final int y, final int mx, final int my) {
        int r = size(q);
        // Tiles are centred on (x, y). A 26px milestone at x = 100 spans 87 to 113.
        int left = x - r / 2;
        int top = y - r / 2;
        int state = state(q);
        boolean hot = UI.inside(mx, my, left, top, r, r);

        // Pulse runs from 0 to 1. It drives the waiting ring's alpha (0.6 to 1.0) and the halo (0
        // to 0.35).
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.m_137550_() / 260.0);
        int body = switch (state) {
            case CLAIMED -> 0xFF173222;
            case WAITING -> 0xFF3A3014;
            case OPEN -> 0xFF1B202A;
            default -> 0xFF101318;
        };
        int ring = switch (state) {
            case CLAIMED -> 0xFF5FD38D;
            case WAITING -> UI.withAlpha(0xFFF6C445, 0.6f + 0.4f * pulse);
            case OPEN -> accent(q);
            default -> 0xFF2C3442;
        };
        // Selection beats hover: a node that is selected and hovered keeps the cyan ring.
        if (hot || q == selected) ring = q == selected ? 0xFF5FD4F0 : 0xFFE9ECF2;

        // Milestones and finals get an outer frame in their accent colour.
        if (q.kind == Quest.Kind.MILESTONE || q.kind == Quest.Kind.FINAL) {
            // The extra frame sits 2px outside the tile and is dimmed to half alpha while the
            // quest is locked.
            UI.panel(g, left - 2, top - 2, r + 4, r + 4, 0, UI.withAlpha(state == LOCKED ? 0xFF2C3442 : accent(q), state == LOCKED ? 0.5f : 0.9f));
        }
        UI.panel(g, left, top, r, r, body, ring);

        // The waiting halo is drawn after the body, one pixel outside it, so it pulses over the
        // tile's ring.
        if (state == WAITING) UI.panel(g, left - 1, top - 1, r + 2, r + 2, 0, UI.withAlpha(0xFFF6C445, 0.35f * pulse));

        g.m_280480_(q.icon(), x - 8, y - 8);

        // Locked nodes show their icon dimmed — you can see what you are working towards.
        if (state == LOCKED) UI.shade(g, left + 1, top + 1, r - 2, r - 2, 0xB00B0E13);

        // Cheap z-lift so badges never vanish behind a neighbouring node's icon.
        g.m_280168_().m_85836_();
        // The push here must stay paired with the pop below. The card renders at z 300, so it
        // still covers these badges.
        g.m_280168_().m_252880_(0.0F, 0.0F, 260.0F);
        if (state == CLAIMED) UI.sprite(g, UI.Sprite.CHECK, left + r - 8, top + r - 8, 0xFF5FD38D);
        else if (state == WAITING) {
            // Yellow flag hanging off the top-right corner, with a dark "!" drawn on it.
            g.m_280509_(left + r - 6, top - 2, left + r + 1, top + 7, 0xFFF6C445);
            g.m_280056_(font, "!", left + r - 4, top - 1, 0xFF1A1405, false);
        }
        if (q.kind == Quest.Kind.FINAL) UI.sprite(g, UI.Sprite.STAR, left - 4, top - 4, state == LOCKED ? 0xFF5A6373 : 0xFFB98CF5);
        if (q.kind == Quest.Kind.SHORTCUT) UI.sprite(g, UI.Sprite.UP, left - 3, top - 3, state == LOCKED ? 0xFF5A6373 : 0xFF6AB4F5);
        g.m_280168_().m_85849_();
        return hot;
    }

    /** The quest under the cursor, or null. */
    private Quest at(final double mx, final double my) {
        for (Quest q : ProgressionCatalog.ALL) {
            int r = size(q);
            // Uses the same centred size() boxes as drawNode and returns the first match in
            // catalog order.
            if (UI.inside(mx, my, screenX(q.col) - r / 2, screenY(q.row) - r / 2, r, r)) return q;
        }
        return null;
    }

    @Override
    boolean canvasClicked(final double mx, final double my) {
        Quest q = at(mx, my);
        // Clicking the already-selected quest keeps the card and leaves the click unconsumed.
        // Clicking empty space sets selected to null, which closes the card.
        if (q == selected) return false;
        selected = q;
        if (q != null) UI.click();
        return q != null;
    }

    private ChatFormatting kindStyle(final Quest q) {
        return switch (q.kind) {
            case MILESTONE -> ChatFormatting.GOLD;
            case FINAL -> ChatFormatting.LIGHT_PURPLE;
            case SHORTCUT -> ChatFormatting.AQUA;
            default -> ChatFormatting.WHITE;
        };
    }

    private Component kindLabel(final Quest q) {
        return switch (q.kind) {
            case TRUNK -> tr("quest.kind.trunk");
            case BRANCH -> tr("quest.kind.branch", q.chainName());
            case SHORTCUT -> tr("quest.kind.shortcut", q.chainName());
            case MILESTONE -> tr("quest.kind.milestone");
            case FINAL -> tr("quest.kind.final", q.chainName());
        };
    }

    /**
     * The card hugs the canvas's right edge: cx() + 376 - 156 - 4 = cx() + 216.
     */
    private int cardX() { return cx() + 376 - CARD_WIDTH - 4; }
    private int cardY() { return cy() + 4; }

    private boolean overCard(final double mx, final double my) {
        // With no selection there is no card, so nothing counts as over it.
        return selected != null && UI.inside(mx, my, cardX(), cardY(), CARD_WIDTH, CARD_HEIGHT);
    }

    private int pathDone() {
        int n = 0;
        // Counts only trunk quests whose goal is met, claimed or not.
        for (Quest q : ProgressionCatalog.ALL) if (q.kind == Quest.Kind.TRUNK && state(q) >= WAITING) n++;
        return n;
    }

    @Override
    void renderOverlay(final GuiGraphics g, final int mx, final int my) {
        // Progress summary, top-left: the numbers a player actually wants at a glance.
        int pathAll = 0, ms = 0, msDone = 0, allDone = 0;
        for (Quest q : ProgressionCatalog.ALL) {
            if (q.kind == Quest.Kind.TRUNK) pathAll++;
            if (q.kind == Quest.Kind.MILESTONE) { ms++; if (state(q) >= WAITING) msDone++; }
            // Completed totals count waiting quests too, so a goal shows as done before its reward
            // is claimed.
            if (state(q) >= WAITING) allDone++;
        }
        int px = cx() + 4;
        int py = cy() + 4;
        UI.panel(g, px, py, 130, 36, 0xF4101319, 0xFF2C3442);
        UI.fitted(g, font, str("progression.path", pathDone(), pathAll), px + 5, py + 4, 120, 0xFFE9ECF2);
        UI.fitted(g, font, str("progression.milestones", msDone, ms), px + 5, py + 14, 120, 0xFFF6C445);
        UI.fitted(g, font, str("progression.total", allDone, ProgressionCatalog.size()), px + 5, py + 24, 120, 0xFF8892A4);
        if (UI.inside(mx, my, px, py, 130, 36)) screen.tooltip(List.of(tr("progression.help.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("progression.help").m_6881_().m_130940_(ChatFormatting.GRAY)));

        // Home button + claim-all.
        int wp = waiting();
        int bx = cx() + 4;
        int by = cy() + 190 - 20;
        boolean hot = UI.button(g, font, bx, by, 64, 16, tr("progression.home"), mx, my, true, false);
        if (hot) screen.tooltip(List.of(tr("progression.home.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        // The claim-all button exists only while something is waiting. Its rectangle (bx + 68, 96
        // by 16) is repeated in overlayClicked.
        if (wp > 0) UI.button(g, font, bx + 68, by, 96, 16, tr("progression.claim_all", wp), mx, my, true, true);

        if (selected != null) renderCard(g, mx, my, selected);
    }

    /** The detail card for the selected quest. */
    private void renderCard(final GuiGraphics g, final int mx, final int my, final Quest q) {
        int x = cardX();
        int y = cardY();
        int w = CARD_WIDTH;
        int h = CARD_HEIGHT;
        int pad = 8;
        int rx = x + pad;
        int rw = w - pad * 2;
        int state = state(q);

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        UI.panel(g, x, y, w, h, 0xF2161A22, accent(q));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 3, accent(q));

        // Close box in the top-right corner.
        boolean close = UI.inside(mx, my, x + w - pad - 8, y + 5, 10, 10);
        UI.text(g, font, "x", x + w - pad - 6, y + 6, close ? 0xFFE9ECF2 : 0xFF5A6373);

        int cy = y + 8;
        UI.panel(g, rx, cy, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        g.m_280480_(q.icon(), rx + 4, cy + 4);
        wrapped(g, q.title(), rx + 30, cy, rw - 40, 2, 0xFFE9ECF2, false);
        UI.fitted(g, font, kindLabel(q).getString(), rx, y + 36, rw, switch (q.kind) { case MILESTONE -> 0xFFF6C445; case FINAL -> 0xFFB98CF5; case SHORTCUT -> 0xFF6AB4F5; default -> 0xFF8892A4; });

        int gy = y + 48;
        int used = wrapped(g, q.goal(), rx, gy, rw, 3, 0xFFE9ECF2, false);
        // The gap below the goal text is at least 20px, so short goals don't pull the status line
        // up against them.
        int dy = gy + 2 + Math.max(used, 20);

        if (state == OPEN && q.count > 1) {
            // Guards against a progress array shorter than the catalog by treating a missing entry
            // as zero.
            int progress = q.index < ClientState.questProgress.length ? ClientState.questProgress[q.index] : 0;
            // Progress is clamped for display: 7 done of a 5-count goal shows "5 / 5" and a full
            // bar.
            String txt = UI.compact(Math.min(progress, q.count)) + " / " + UI.compact(q.count);
            UI.textRight(g, font, txt, x + w - pad, dy, 0xFFE9ECF2);
            // The bar takes the row's width minus the count text and a 6px gap.
            UI.bar(g, rx, dy + 3, rw - font.m_92895_(txt) - 6, 3, Math.min(1f, progress / (float) q.count), 0xFFF6C445);
        } else {
            UI.fitted(g, font, str("quest.state." + state), rx, dy, rw,
                    state == WAITING ? 0xFFF6C445 : state == CLAIMED ? 0xFF5FD38D : state == OPEN ? 0xFFE9ECF2 : 0xFF5A6373);
        }

        int ry = dy + 14;
        int rxx = rx;
        // Each reward helper returns its drawn width, and rxx advances by that width plus 8px so
        // coins, skill points and the item line up left to right.
        rxx += UI.coins(g, font, rxx, ry, UI.number(q.mc), 0xFFF6C445) + 8;
        rxx += UI.sp(g, font, rxx, ry, String.valueOf(q.sp)) + 8;
        ItemStack reward = q.reward();
        if (!reward.m_41619_()) {
            g.m_280480_(reward, rxx, ry - 4);
            g.m_280370_(font, reward, rxx, ry - 4);
            if (UI.inside(mx, my, rxx, ry - 4, 16, 16)) screen.tooltip(reward, List.of());
        }
        if (q.kind == Quest.Kind.SHORTCUT) {
            // A shortcut's target is looked up by its unlocks id, and the line is omitted when
            // that id resolves to nothing.
            Quest target = ProgressionCatalog.get(q.unlocks);
            if (target != null) UI.fitted(g, font, str("quest.unlocks", target.title().getString()), rx, ry + 12, rw, 0xFF6AB4F5);
        }

        // Action strip at the bottom. Locked quests explain what they need instead of offering a greyed button.
        int ay = y + h - 22;
        // The claim button's rectangle (rx, ay, rw, 16) matches the one tested in overlayClicked.
        if (state == WAITING) UI.button(g, font, rx, ay, rw, 16, tr("quest.claim"), mx, my, true, true);
        else if (state == LOCKED) {
            List<String> need = new ArrayList<>();
            for (String pid : q.parents) {
                Quest p = ProgressionCatalog.get(pid);
                // Only parents whose goal is still unmet are listed. If every parent is done,
                // nothing is shown.
                if (p != null && state(p) < WAITING) need.add(p.title().getString());
            }
            if (!need.isEmpty()) wrapped(g, tr("quest.needs", String.join(", ", need)), rx, ay - 2, rw, 2, 0xFF5A6373, false);
        }
        g.m_280168_().m_85849_();
    }

    @Override
    boolean overlayClicked(final double mx, final double my) {
        // Card clicks are handled first, so the close box and claim button take priority over the
        // home and claim-all buttons.
        if (selected != null && overCard(mx, my)) {
            Quest q = selected;
            int x = cardX();
            int y = cardY();
            int pad = 8;
            if (UI.inside(mx, my, x + CARD_WIDTH - pad - 8, y + 5, 10, 10)) { selected = null; UI.click(); return true; }
            int ay = y + CARD_HEIGHT - 22;
            // Claiming is checked against the live state, so a click on a card that no longer
            // shows a waiting quest sends nothing.
            if (state(q) == WAITING && UI.inside(mx, my, x + pad, ay, CARD_WIDTH - pad * 2, 16)) {
                Network.toServer(new Packets.ClaimQuest(q.index)); UI.click();
            }
            return true;                     // Swallow clicks on the card so they never reach the canvas underneath.
        }
        int bx = cx() + 4;
        int by = cy() + 190 - 20;
        if (UI.inside(mx, my, bx, by, 64, 16)) { home(); UI.click(); return true; }
        if (waiting() > 0 && UI.inside(mx, my, bx + 68, by, 96, 16)) {
            // Sends -1 in place of a quest index, which is how claim-all differs from a single
            // claim.
            Network.toServer(new Packets.ClaimQuest(-1)); UI.click(); return true;
        }
        // Unconsumed clicks fall through to the caller, which can then route them to the canvas.
        return false;
    }
}
