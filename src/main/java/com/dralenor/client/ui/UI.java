package com.dralenor.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.dralenor.Progressing;
import com.dralenor.economy.Stores;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Shared drawing helpers and formats for the menu: panels of a single fill
 * with a one-pixel flat border, coin amounts drawn with the coin sprite, and
 * numbers thousands-separated.
 */
public final class UI {
    private UI() {
    }

    // ---------------------------------------------------------------- sprites

    public static final ResourceLocation ICONS = Progressing.id("textures/gui/icons.png");

    /** The icon sheet is a 64x64 atlas. */
    private static final int ATLAS = 64;

    /** Cells of the icon sheet: u, v, width and height. */
    public enum Sprite {
        /**
         * Each cell's u+w and v+h must stay within the 64-pixel atlas.
         */
        COIN(0, 0, 9, 9),
        COIN_BIG(16, 0, 16, 16),
        CHECK(0, 16, 9, 9),
        CLOCK(16, 16, 9, 9),
        SEARCH(32, 16, 9, 9),
        UP(0, 32, 7, 7),
        DOWN(16, 32, 7, 7),
        TC(32, 0, 9, 9),
        TC_BIG(48, 0, 16, 16),
        STAR(32, 32, 9, 9),
        LOCK(48, 16, 9, 9),
        STORE(48, 32, 9, 9),
        SP(0, 48, 9, 9);

        public final int u;
        public final int v;
        public final int w;
        public final int h;

        Sprite(int u, int v, int w, int h) {
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
        }
    }

    public static void sprite(GuiGraphics g, Sprite sprite, int x, int y) {
        // ATLAS is passed as both texture width and height, so u and v are pixel offsets in the
        // 64x64 sheet.
        g.m_280163_(ICONS, x, y, sprite.u, sprite.v, sprite.w, sprite.h, ATLAS, ATLAS);
    }

    public static void sprite(GuiGraphics g, Sprite sprite, int x, int y, int argb) {
        RenderSystem.enableBlend();
        // Channels are split into 0..1 fractions; the unsigned shift keeps an alpha such as 0xF7
        // positive, where a signed shift would give a negative value. Blend is enabled just before
        // so that alpha takes effect.
        g.m_280246_((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f,
                (argb >>> 24) / 255f);
        g.m_280163_(ICONS, x, y, sprite.u, sprite.v, sprite.w, sprite.h, ATLAS, ATLAS);
        // Resets the tint to opaque white so that every later draw on this GuiGraphics is not
        // colored by it.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    // ---------------------------------------------------------------- palette

    public static final int BG = 0xF7101319;
    public static final int HEADER = 0xFF161A22;
    public static final int CARD = 0xFF1B202A;
    public static final int CARD_HOVER = 0xFF232A36; // lift on hover
    public static final int CARD_DONE = 0xFF14181F;
    public static final int WELL = 0xFF0C0F14;
    public static final int BORDER = 0xFF2C3442;
    public static final int BORDER_LIGHT = 0xFF465368;
    public static final int TEXT = 0xFFE9ECF2;
    public static final int MUTED = 0xFF8892A4;
    public static final int DIM = 0xFF5A6373;
    public static final int GOLD = 0xFFF6C445;
    public static final int GOLD_DARK = 0xFF9A7420;
    public static final int GREEN = 0xFF5FD38D;
    public static final int RED = 0xFFEA6A5E;
    public static final int BLUE = 0xFF6AB4F5;
    public static final int SHADE = 0xB0101319; // modal scrim

    /** The abstract currency's face colors — one definition behind every TC label. */
    public static final int TC = 0xFF5FD4F0;
    public static final int TC_DARK = 0xFF1F6E86;

    /** Specialization point colors. */
    public static final int SP = 0xFF7CF0A0;
    public static final int SP_DARK = 0xFF2C7A48;

    // ---------------------------------------------------------------- shapes

    public static void rect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + h, color);
    }

    /** Body in the body fill, one pixel of border all the way around. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // Each edge stops one pixel short of the corners, so the four corner pixels are never
        // painted. For w=10 the top edge covers x+1 to x+9, which is 8 pixels.
        g.m_280509_(x + 1, y, x + w - 1, y + 1, border);
        g.m_280509_(x + 1, y + h - 1, x + w - 1, y + h, border);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, border);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, border);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** A vanilla-style inset slot around one 16x16 item: 18px, well body, border-colored rim. */
    public static void slot(GuiGraphics g, int x, int y) {
        // 18 pixels in total, with a 1-pixel rim around a 16x16 well that fits one item.
        g.m_280509_(x, y, x + 18, y + 18, BORDER);
        g.m_280509_(x + 1, y + 1, x + 17, y + 17, WELL);
    }

    /** A progress bar: a well of the full length with the filled part drawn over it from the left. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float fraction, int color) {
        g.m_280509_(x, y, x + w, y + h, WELL);
        // The fraction is clamped to 0..1 before rounding, so overfull or negative progress cannot
        // draw past the well.
        int filled = Math.round(w * Math.max(0f, Math.min(1f, fraction)));
        // For example, w=100 and fraction 0.004 round to 0 pixels, so the bar is forced to 1
        // pixel.
        if (fraction > 0f && filled < 1) {
            filled = 1; // a non-zero bar always shows something
        }
        if (filled > 0) {
            g.m_280509_(x, y, x + filled, y + h, color);
        }
    }

    /**
     * A single-pixel outline around an 18px frame, drawn raised in depth so
     * that what is rendered at the slot does not cover it.
     */
    public static void outline(GuiGraphics g, int x, int y, int color) {
        g.m_280168_().m_85836_();
        // Depth 260 puts the outline above the 250 used by shade, so a highlighted slot stays
        // visible over a scrim. The push and pop keep the shift from leaking into later draws.
        g.m_280168_().m_252880_(0, 0, 260);
        g.m_280509_(x, y, x + 18, y + 1, color);
        g.m_280509_(x, y + 17, x + 18, y + 18, color);
        g.m_280509_(x, y + 1, x + 1, y + 17, color);
        g.m_280509_(x + 17, y + 1, x + 18, y + 17, color);
        g.m_280168_().m_85849_();
    }

    /**
     * A right-aligned whole-percent change, with an up or down arrow before it
     * unless it is zero. Returns the width drawn.
     */
    public static int trendRight(GuiGraphics g, Font font, int right, int y, int percent, int color) {
        String label = percent(percent);
        int tw = font.m_92895_(label);
        g.m_280056_(font, label, right - tw, y, color, false);
        if (percent == 0) {
            return tw;
        }
        // The arrow is placed 9 pixels left of the label. With a 7-pixel UP or DOWN sprite this
        // leaves a 2-pixel gap, which matches the extra 9 returned.
        sprite(g, percent > 0 ? Sprite.UP : Sprite.DOWN, right - tw - 9, y, color);
        return tw + 9;
    }

    public static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // The box is half-open, so a pixel on a shared edge belongs to only one of two adjacent
        // boxes.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    // ---------------------------------------------------------------- widgets

    /**
     * A themed button: card fill, one-pixel border that brightens on hover,
     * label centered. {@code primary} fills it gold for the single main action.
     * Returns whether the mouse is over it.
     */
    public static boolean button(GuiGraphics g, Font font, int x, int y, int w, int h,
                                 Component label, int mouseX, int mouseY, boolean enabled,
                                 boolean primary) {
        boolean hoverOver = inside(mouseX, mouseY, x, y, w, h);
        int fill;
        int border;
        int textColor;
        // A disabled button ignores both primary and hover.
        if (!enabled) {
            fill = CARD_DONE;
            border = BORDER;
            textColor = DIM;
        } else if (primary) {
            fill = hoverOver ? 0xFFFFD766 : GOLD;
            border = GOLD_DARK;
            textColor = 0xFF1A1405;
        } else {
            fill = hoverOver ? CARD_HOVER : CARD;
            border = hoverOver ? BORDER_LIGHT : BORDER;
            textColor = TEXT;
        }
        panel(g, x, y, w, h, fill, border);
        // The label is ellipsized to leave 3 pixels of padding on each side, and centered for an
        // 8-pixel-tall line.
        String text = fit(font, label.getString(), w - 6);
        g.m_280056_(font, text, x + (w - font.m_92895_(text)) / 2, y + (h - 8) / 2, textColor, false);
        return hoverOver;
    }

    // ---------------------------------------------------------------- text

    public static int text(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.m_280056_(font, text, x, y, color, false);
        return font.m_92895_(text);
    }

    public static void textRight(GuiGraphics g, Font font, String text, int right, int y, int color) {
        g.m_280056_(font, text, right - font.m_92895_(text), y, color, false);
    }

    public static void textCentered(GuiGraphics g, Font font, String text, int centerX, int y, int color) {
        // Integer halving shifts text with an odd width half a pixel to the left.
        g.m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, false);
    }

    /** Ellipsizes rather than letting a column push into its neighbor. */
    public static String fit(Font font, String text, int maxWidth) {
        // A non-positive width yields an empty string instead of measuring anything.
        if (maxWidth <= 0) {
            return "";
        }
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int space = maxWidth - font.m_92895_(ellipsis);
        // When even the ellipsis does not fit, the text is cut to the width with no ellipsis at
        // all.
        if (space <= 0) {
            return font.m_92834_(text, maxWidth);
        }
        // Trailing spaces are dropped so the ellipsis does not follow a gap.
        return font.m_92834_(text, space).stripTrailing() + ellipsis;
    }

    public static void fitted(GuiGraphics g, Font font, String text, int x, int y, int maxWidth, int color) {
        g.m_280056_(font, fit(font, text, maxWidth), x, y, color, false);
    }

    // ---------------------------------------------------------------- currency

    /** Width a coin amount occupies, so callers can right-align amount + sprite. */
    public static int coinsWidth(Font font, String amount) {
        // This must match the layout in coins: the sprite, a 3-pixel gap, then the text.
        return Sprite.COIN.w + 3 + font.m_92895_(amount);
    }

    /** A coin amount as the coin sprite then the number. Returns the width drawn. */
    public static int coins(GuiGraphics g, Font font, int x, int y, String amount, int color) {
        // The sprite is raised by 1 pixel relative to the text line.
        sprite(g, Sprite.COIN, x, y - 1);
        g.m_280056_(font, amount, x + Sprite.COIN.w + 3, y, color, false);
        return coinsWidth(font, amount);
    }

    /** Right-aligned coin amount; returns the width it occupies. */
    public static int coinsRight(GuiGraphics g, Font font, int right, int y, String amount, int color) {
        int width = coinsWidth(font, amount);
        coins(g, font, right - width, y, amount, color);
        return width;
    }

    // ----------------------------------------------- abstract currency ("TC")

    /** Width the abstract currency's amount occupies. */
    public static int tcWidth(Font font, String amount) {
        return Sprite.TC.w + 3 + font.m_92895_(amount);
    }

    /** Abstract currency as the {@code TC} sprite then the amount. Returns the width drawn. */
    public static int tc(GuiGraphics g, Font font, int x, int y, String amount, int color) {
        sprite(g, Sprite.TC, x, y - 1);
        g.m_280056_(font, amount, x + Sprite.TC.w + 3, y, color, false);
        return tcWidth(font, amount);
    }

    /** Right-aligned abstract-currency amount; returns the width it occupies. */
    public static int tcRight(GuiGraphics g, Font font, int right, int y, String amount, int color) {
        int width = tcWidth(font, amount);
        tc(g, font, right - width, y, amount, color);
        return width;
    }

    // ------------------------------------------------ specialization points ("SP")

    /** Width a specialization-point amount occupies. */
    public static int spWidth(Font font, String amount) {
        // Measures the same amount + " SP" string that sp draws, so the width and the drawing
        // agree.
        return Sprite.SP.w + 3 + font.m_92895_(amount + " SP");
    }

    /** Specialization points as the {@code SP} sprite then the number. */
    public static int sp(GuiGraphics g, Font font, int x, int y, String amount) {
        sprite(g, Sprite.SP, x, y - 1);
        g.m_280056_(font, amount + " SP", x + Sprite.SP.w + 3, y, SP, false);
        return spWidth(font, amount);
    }

    /** Stars as the star sprite at a fixed pitch, filled from the left. */
    public static void stars(GuiGraphics g, int x, int y, double value, int count) {
        for (int i = 0; i < count; i++) {
            // The value is rounded, so 3.5 fills 4 stars. The 9-pixel pitch equals the STAR width,
            // leaving no gap.
            sprite(g, Sprite.STAR, x + i * 9, y, i < Math.round(value) ? GOLD : BORDER_LIGHT);
        }
    }

    public static String decimal(double value) {
        // Locale.ROOT keeps '.' as the decimal mark whatever the player's locale. The same holds
        // for the other formats here.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** A stack, optionally with its count and durability decorations. */
    public static void item(GuiGraphics g, Font font, ItemStack stack, int x, int y, boolean decorations) {
        g.m_280480_(stack, x, y);
        if (decorations) {
            g.m_280370_(font, stack, x, y);
        }
    }

    /**
     * Shade everything already drawn with a plain fill. The quad is lifted
     * above the rest of the screen so it is not painted over.
     */
    public static void shade(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280168_().m_85836_();
        // Depth 250 sits just under outline's 260.
        g.m_280168_().m_252880_(0, 0, 250);
        g.m_280509_(x, y, x + w, y + h, color);
        g.m_280168_().m_85849_();
    }

    // ---------------------------------------------------------------- formats

    public static String number(long value) {
        // The grouping separator is always ',' under Locale.ROOT, so 1234567 gives "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** A whole-percent change as it is shown everywhere: {@code +4%}, {@code -12%}, {@code 0%}. */
    public static String percent(int value) {
        return (value > 0 ? "+" : "") + value + "%";
    }

    /** Prices under 10 with a fraction keep one decimal; everything else is a whole number. */
    public static String price(double value) {
        // This also applies to negatives. 4.5 gives "4.5", 4.02 gives "4", and 12.7 gives "13".
        if (value < 10 && Math.abs(value - Math.rint(value)) > 0.04) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return number(Math.round(value));
    }

    /** {@code 12000} -> {@code 12.0k}, {@code 540000} -> {@code 540k}; positive values under 10,000 stay literal. */
    public static String tight(long value) {
        long magnitude = Math.abs(value);
        // Only positive values keep four literal digits. 1500 gives "1,500", while -1500 gives
        // "-1.5k".
        if (magnitude < 1000 || value > 0 && magnitude < 10000) {
            return number(value);
        }
        // At 99950 and above, one decimal would show "100.0k", so whole thousands take over.
        if (magnitude < 99950) {
            return String.format(Locale.ROOT, "%.1fk", value / 1000.0);
        }
        if (magnitude < 999500) {
            return String.format(Locale.ROOT, "%.0fk", value / 1000.0);
        }
        return compact(value);
    }

    /** The abstract currency's text, from hundredths. */
    public static String tcAmount(long hundredths) {
        return Stores.tcText(hundredths);
    }

    public static String tcCompact(long hundredths) {
        // Integer division truncates toward zero. The switch to compact happens at 100,000 whole
        // units, and the hundredths are dropped.
        long whole = hundredths / 100;
        return Math.abs(whole) < 100000 ? tcAmount(hundredths) : compact(whole);
    }

    public static String tcTight(long hundredths) {
        long whole = hundredths / 100;
        // Below 1,000 whole units the full currency text is kept.
        return Math.abs(whole) < 1000 ? tcAmount(hundredths) : tight(whole);
    }

    /** {@code 9241500} -> {@code 9.24M}; small numbers keep their separators. */
    public static String compact(long value) {
        long magnitude = Math.abs(value);
        if (magnitude < 1_000_000) {
            return number(value);
        }
        if (magnitude < 1_000_000_000) {
            return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
        }
        return String.format(Locale.ROOT, "%.2fB", value / 1_000_000_000.0);
    }

    /** {@code 6:59:12} or {@code 04:05}, from game ticks. */
    public static String time(long ticks) {
        // At 20 ticks per second, negatives clamp to 0. 72000 ticks gives "1:00:00" and 1200 gives
        // "01:00".
        long seconds = Math.max(0, ticks) / 20;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, secs);
    }

    /** The same color at a fraction of its own alpha. */
    public static int withAlpha(int color, float fraction) {
        // Scales the color's existing alpha rather than replacing it. For example, 0xF7 at 0.5
        // gives 123.5, which rounds to 124 (0x7C).
        int alpha = Math.round(Math.max(0f, Math.min(1f, fraction)) * (color >>> 24));
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    public static void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }
}
