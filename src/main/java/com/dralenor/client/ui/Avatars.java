package com.dralenor.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/** The 32 built-in avatars: 8x8 pixel faces drawn as filled squares. */
final class Avatars {
    private Avatars() {}

    /**
     * Every index from 0 to 31 has its own pair of skin (bits 0-1) and hair (bits 2-4), so no two
     * built-in faces share both colors.
     */
    static final int COUNT = 32;

    private static final int[] SKIN = {0xFFF2C9A0, 0xFFDDA676, 0xFFA8714A, 0xFF6E4630};
    private static final int[] HAIR = {0xFF3B2A1A, 0xFF6B4423, 0xFFD8B25A, 0xFFB0442A, 0xFF1C1C1E, 0xFFBFBFBF, 0xFF3F6FB5, 0xFF7B4FA3};
    private static final int[] EYES = {0xFF3A5DA8, 0xFF3F7A3A, 0xFF5A3A1E, 0xFF2B2B2B};
    private static final int[] CAPS = {0xFFB83A2E, 0xFF2E6FB8, 0xFF3F9A4A, 0xFFE0B040};

    /**
     * Alpha is always forced opaque. Each channel is clamped at 0xff, so a factor above 1
     * saturates instead of spilling into the next channel.
     */
    private static int shade(int color, float factor) {
        int r = Math.min(0xff, Math.round(((color >> 16) & 0xff) * factor));
        int g = Math.min(0xff, Math.round(((color >> 8) & 0xff) * factor));
        int b = Math.min(0xff, Math.round((color & 0xff) * factor));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** Color of one cell of an avatar's face; skin, hair, eyes, cap and style all derive from the index. */
    private static int pixel(int index, int x, int y) {
        int skin = SKIN[index & 3];
        int hair = HAIR[(index >> 2) & 7];
        // Mixes the index so that style does not follow skin. For example, index 9 gives 45 + 1 =
        // 46, and 46 & 3 = 2, which is a beard.
        int style = (index * 5 + (index >> 3)) & 3; // 0 plain, 1 long sides, 2 beard, 3 cap
        int eye = EYES[(index >> 1) & 3];
        int cap = CAPS[(index >> 2) & 3];

        // Checked before the hairline, so a cap replaces rows 0 and 1 entirely.
        if (style == 3 && y <= 1) {
            return y == 1 && (x == 0 || x == 7) ? shade(cap, 0.75f) : cap;
        }
        if (y == 0 || (y == 1 && (x <= 1 || x >= 6)) || (y == 1 && style != 3)) {
            return hair;  // hairline
        }
        if (style == 1 && (x == 0 || x == 7) && y <= 5) {
            return hair;
        }
        if (y == 3) {
            if (x == 1 || x == 5) {
                return 0xFFFFFFFF;
            }
            if (x == 2 || x == 6) {
                return eye;
            }
        }
        if (y == 4 && (x == 3 || x == 4)) {
            return shade(skin, 0.82f); // nose
        }
        // The beard comes before the mouth, so it covers the mouth. The mouth cells are shaded
        // darker instead.
        if (style == 2 && y >= 5 && x >= 1 && x <= 6) { // beard over the lower face
            return y == 5 && (x == 3 || x == 4) ? shade(hair, 0.8f) : hair;
        }
        if (y == 5 && x >= 2 && x <= 5) {
            return shade(skin, 0.68f); // mouth
        }
        if (y == 7) {
            return shade(skin, 0.9f);
        }
        return skin;
    }

    /** Draws one avatar with each cell scale pixels wide. */
    static void draw(GuiGraphics g, int index, int x, int y, int scale) {
        // Negative or oversized indexes wrap, for example -1 becomes 31.
        index = Math.floorMod(index, COUNT);
        for (int py = 0; py < 8; py++) {
            for (int px = 0; px < 8; px++) {
                int sx = x + px * scale;
                int sy = y + py * scale;
                g.m_280509_(sx, sy, sx + scale, sy + scale, pixel(index, px, py));
            }
        }
    }

    /** An avatar ringed by a 1 pixel border in the given color. */
    static void framed(GuiGraphics g, int index, int x, int y, int scale, int ring) {
        // The frame is 8*scale + 2 square, and the face sits 1 pixel inside it.
        int size = 8 * scale;
        UI.rect(g, x, y, size + 2, size + 2, ring);
        draw(g, index, x + 1, y + 1, scale);
    }
}
