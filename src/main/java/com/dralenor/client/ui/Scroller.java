/*
 * Keeps a fractional row offset between 0 and max() and draws a track with a thumb sized to the
 * share of rows in view. Owners call layout before render and before reading offset(), since
 * layout records the geometry and row counts that max(), the thumb size and dragging all read. A
 * click on the track starts a drag that maps the mouse height to an offset until mouseReleased.
 */
package com.dralenor.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** A vertical scrollbar: a quiet track with a thumb that brightens when hovered or dragged. */
final class Scroller {
    private static final int WIDTH = 4;

    /**
     * x, y and height are pixels; content and view count rows.
     */
    private int x, y, height, content, view;
    /**
     * Stored as a double so dragging can land between rows; offset() rounds it for indexing.
     */
    private double offset;
    private boolean dragging;

    /** Places the bar and sets how many rows there are and how many fit in view. */
    void layout(int x, int y, int height, int content, int view) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.content = content;
        this.view = view;
        offset = Mth.m_14008_(offset, 0, max());
    }

    int max() {
        return Math.max(0, content - view);
    }

    int offset() {
        return (int) Math.round(offset);
    }

    void reset() {
        offset = 0;
    }

    void scrollToEnd() {
        offset = max();
    }

    void scrollBy(double amount) {
        offset = Mth.m_14008_(offset + amount, 0, max());
    }

    private int thumbHeight() {
        if (content <= 0) return height;
        // With height 162, view 9 and content 36, the thumb is round(40.5) = 41 pixels, never
        // under 12 and never over the track height.
        return Mth.m_14045_(Math.round(height * ((float) view / content)), 12, height);
    }

    void render(GuiGraphics g, int mx, int my) {
        g.m_280509_(x, y, x + WIDTH, y + height, 0xFF0C0F14);
        if (max() <= 0) return;

        int thumb = thumbHeight();
        // The thumb top moves in proportion to offset / max() over the free track.
        int top = y + (int) Math.round((height - thumb) * (offset / max()));
        boolean hot = dragging || UI.inside(mx, my, x - 2, y, WIDTH + 4, height);
        g.m_280509_(x, top, x + WIDTH, top + thumb, hot ? 0xFF8892A4 : 0xFF465368);
    }

    /** @return {@code true} when the scrollbar claimed the click. */
    boolean mouseClicked(double mx, double my) {
        if (max() > 0 && UI.inside(mx, my, x - 2, y, WIDTH + 4, height)) {
            dragging = true;
            dragTo(my);
            return true;
        }
        return false;
    }

    boolean mouseDragged(double my) {
        if (!dragging) return false;
        dragTo(my);
        return true;
    }

    void mouseReleased() {
        dragging = false;
    }

    private void dragTo(double my) {
        int thumb = thumbHeight();
        double track = height - thumb;
        if (track <= 0) return;
        // The thumb centre follows the cursor: the mouse height minus half the thumb, over the
        // free track, gives a fraction from 0 to 1 that is scaled by max().
        offset = Mth.m_14008_((my - y - thumb / 2.0) / track, 0, 1) * max();
    }
}
