package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;

/** The recycle tab: a 3x3 grid whose contents are destroyed for experience points, with a
 *  preview of the points and of the levels they would give. */
final class RecycleTab extends Tab {
    private static final int
        LEFT_WIDTH = 162,
        PANEL_X = 172,
        PANEL_WIDTH = 204,
        GRID_X = 76,
        GRID_Y = 48,
        /** Colour of a positive experience amount. */
        XP_COLOR = 0xFF9BE35A;

    RecycleTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    int view() {
        return 6;
    }

    /** How many levels the player would gain from the given points, computed locally on the
     *  vanilla curve and capped at a thousand. */
    private int levelsGained(int xp) {
        if (mc.f_91074_ == null) return 0;
        int level = mc.f_91074_.f_36078_;
        float points = mc.f_91074_.f_36080_ * needed(level) + xp;
        int gained = 0;
        while (points >= needed(level) && gained < 1_000) {
            points -= needed(level);
            level++;
            gained++;
        }
        return gained;
    }

    /** The vanilla points needed to pass the given level. */
    private static int needed(int level) {
        // Level 10 costs 27, level 20 costs 62 and level 35 costs 157.
        if (level >= 30) return 112 + (level - 30) * 9;
        return level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        int x0 = cx(), y0 = cy();

        // The explanation of what this tab does.
        UI.panel(g, x0, y0, LEFT_WIDTH, 80, 0xFF1B202A, 0xFF2C3442);
        UI.text(g, font, str("recycle.title"), x0 + 8, y0 + 7, 0xFFE9ECF2);
        wrapped(g, tr("recycle.desc"), x0 + 8, y0 + 20, LEFT_WIDTH - 16, 5, 0xFF8892A4, false);
        inventory(g);

        // The grid and the verdict.
        int x = x0 + PANEL_X;
        int left = x + 8, right = x + PANEL_WIDTH - 8;
        UI.panel(g, x, y0, PANEL_WIDTH, 190, 0xFF1B202A, 0xFF2C3442);

        UI.textCentered(g, font, UI.fit(font, str("recycle.grid"), PANEL_WIDTH - 16),
            x + PANEL_WIDTH / 2, y0 + 12, 0xFF8892A4);

        wrapped(g, tr("recycle.warning"), left, y0 + 24, PANEL_WIDTH - 16, 2, 0xFF5A6373, true);

        for (int i = 0; i < 9; i++) {
            // 18 px slots: i % 3 is the column and i / 3 the row.
            UI.slot(g, x + GRID_X + i % 3 * 18, y0 + GRID_Y + i / 3 * 18);
        }

        ProgressMenu menu = screen.progressMenu();
        boolean filled = !menu.recycle.m_7983_();
        // The recycle XP is ignored while the grid is empty, so a leftover value is never shown.
        int xp = filled ? ClientState.recycleXp : 0;

        int resultY = y0 + GRID_Y + 54 + 10;
        String amount = "+" + UI.number(xp) + " XP";
        UI.textCentered(g, font, amount, x + PANEL_WIDTH / 2, resultY,
            xp > 0 ? XP_COLOR : 0xFF5A6373);

        // The sentence under the verdict: what those points amount to in levels.
        int levels = levelsGained(xp);
        // The checks run in order: an empty grid, then no points, then whole levels, and points
        // short of one level read as partial.
        String note = !filled ? str("recycle.empty")
            : xp <= 0 ? str("recycle.worthless")
            : levels > 0 ? str("recycle.levels", levels)
            : str("recycle.partial");
        UI.textCentered(g, font, UI.fit(font, note, PANEL_WIDTH - 16),
            x + PANEL_WIDTH / 2, resultY + 12, 0xFF8892A4);

        if (UI.inside(mx, my, left, resultY - 2, PANEL_WIDTH - 16, 24)) {
            screen.tooltip(List.of(
                tr("recycle.xp.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                tr("recycle.xp.desc").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        UI.button(g, font, left, y0 + 166, PANEL_WIDTH - 16, 16,
            tr("recycle.button"), mx, my, filled, true);
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return false;
        int left = cx() + PANEL_X + 8;
        if (UI.inside(mx, my, left, cy() + 166, PANEL_WIDTH - 16, 16)) {
            // The grid is checked again here because a click on the disabled button still lands in
            // this area.
            if (!screen.progressMenu().recycle.m_7983_()) {
                Network.toServer(new Packets.Recycle());
                UI.click();
            }
            return true;
        }
        return false;
    }
}
