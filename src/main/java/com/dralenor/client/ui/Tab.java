/*
 * Base class for the screen's tabs: it holds the owning ProgressScreen, the client and its font,
 * and gives no-op defaults for the lifecycle, mouse and focus hooks that subclasses override. It
 * also provides shared drawing helpers: translation lookups under one key prefix, an inventory
 * slot grid, price explanation lines and a price banner, a pulsing corner mark for offers off
 * their normal price, and wrapped text.
 */
package com.dralenor.client.ui;

import com.dralenor.economy.Services;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Uma aba da tela — implementa o conteúdo e como reage ao mouse e à roda.
 */
abstract class Tab {
    protected final ProgressScreen screen;
    /**
     * Font and client are fetched when the tab is constructed, so a tab must be created after the
     * client exists.
     */
    protected final Minecraft mc = Minecraft.m_91087_();
    protected final Font font = mc.f_91062_;

    Tab(ProgressScreen screen) { this.screen = screen; }

    /** Canto do conteúdo. */
    protected int cx() { return screen.contentX(); }
    protected int cy() { return screen.contentY(); }

    protected static Component tr(String key, Object... args) {
        // Every key gets the "gui.progressing." prefix, so callers pass only the suffix, e.g.
        // "shop.total".
        return Component.m_237110_("gui.progressing." + key, args);
    }

    protected static String str(String key, Object... args) {
        return tr(key, args).getString();
    }

    void init() {}
    void shown() {}
    void hidden() {}
    void tick() {}

    abstract void render(GuiGraphics g, int mx, int my, float partialTick);

    boolean mouseClicked(double mx, double my, int button) { return false; }
    boolean mouseDragged(double mx, double my) { return false; }
    void mouseReleased() {}
    boolean mouseScrolled(double mx, double my, double delta) { return false; }

    /**
     * The defaults below mean no view, no focused store or slot (-1), and the REPAIR service; tabs
     * override only what applies to them.
     */
    int view() { return 0; }
    int focusStore() { return -1; }
    int focusSlot() { return -1; }

    Services.Service service() { return Services.Service.REPAIR; }

    /** Grade do inventário: 27 + hotbar. */
    protected void inventory(GuiGraphics g) {
        UI.text(g, font, str("trader.inventory"), cx(), cy() + 87, 0xFF8892A4);
        // With these offsets the slots start at x = cx(), the three rows at y = cy() + 97, 115 and
        // 133, and the hotbar at cy() + 155, leaving a 4-pixel gap.
        int x0 = cx() - 8, y0 = cy() - 28 - 6;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                UI.slot(g, x0 + 9 - 1 + col * 18, y0 + 132 - 1 + row * 18);
        for (int col = 0; col < 9; col++)
            UI.slot(g, x0 + 9 - 1 + col * 18, y0 + 190 - 1);
    }

    /** Linhas de tooltip que explicam por que o preço mudou. */
    protected static List<Component> priceNotes(int anomaly, int normalPrice, int heat) {
        List<Component> notes = new ArrayList<>();
        // anomaly 1 is a crash note in green and 2 a bubble note in red; other values add no
        // anomaly line.
        if (anomaly == 1)
            notes.add(tr("freak.crash.tip", UI.number(normalPrice))
                    .m_6881_().m_130940_(ChatFormatting.GREEN));
        else if (anomaly == 2)
            notes.add(tr("freak.bubble.tip", UI.number(normalPrice))
                    .m_6881_().m_130940_(ChatFormatting.RED));
        // Heat is shown in tenths as a percentage; e.g. 125 becomes round(12.5) = 13, shown as
        // "13%".
        if (heat > 0)
            notes.add(tr("heat.tip", (Math.round(heat / 10f) + "%"))
                    .m_6881_().m_130940_(ChatFormatting.GOLD));
        return notes;
    }

    /** Marca de canto de quem sai do preço normal; a borda pulsa devagar. */
    protected static void freakMark(GuiGraphics g, int x, int y, int anomaly) {
        int color = anomaly == 1 ? 0xFF5FD38D : 0xFFEA6A5E;
        // The sine swings the alpha between 0.10 and 1.00, with a period of about 1.4 thousand
        // clock units (2π × 220).
        float pulse = 0.55f + 0.45f * (float) Math.sin(Util.m_137550_() / 220.0);
        UI.outline(g, x, y, UI.withAlpha(color, pulse));
        // marca no canto superior direito, dentro da borda
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 260);
        // Three rows, 5, 3 and 1 pixels wide, ending at the same right edge, form a small triangle
        // in the slot's top-right corner.
        g.m_280509_(x + 12, y + 1, x + 17, y + 2, color);
        g.m_280509_(x + 14, y + 2, x + 17, y + 3, color);
        g.m_280509_(x + 16, y + 3, x + 17, y + 4, color);
        g.m_280168_().m_85849_();
    }

    /** Faixa explicativa do preço (baixa/alta/aquecimento) com tooltip. Devolve false se o
     *  item está no preço normal e nada foi desenhado. */
    protected boolean priceBanner(GuiGraphics g, int mx, int my, int x, int y, int width,
                                  int anomaly, int normalPrice, int heat) {
        String text;
        int color;
        // Anomaly takes priority over heat; with neither, the method returns before drawing
        // anything.
        if (anomaly == 1) {
            text = str("freak.crash", UI.number(normalPrice));
            color = 0xFF5FD38D;
        } else if (anomaly == 2) {
            text = str("freak.bubble", UI.number(normalPrice));
            color = 0xFFEA6A5E;
        } else if (heat > 0) {
            text = str("heat.banner", (Math.round(heat / 10f) + "%"));
            color = 0xFFF6C445;
        } else return false;
        UI.panel(g, x, y, width, 12, UI.withAlpha(color, 0.14f),
                UI.withAlpha(color, 0.70f));
        // A 2-pixel solid accent stripe along the banner's left edge, inside its border.
        g.m_280509_(x + 1, y + 1, x + 3, y + 11, color);
        UI.fitted(g, font, text, x + 6, y + 2, width - 9, color);
        if (UI.inside(mx, my, x, y, width, 12)) {
            List<Component> tip = new ArrayList<>(priceNotes(anomaly, normalPrice, heat));
            // The description line depends on whether an anomaly or only heat caused the banner.
            tip.add(tr(anomaly != 0 ? "freak.desc" : "heat.desc")
                    .m_6881_().m_130940_(ChatFormatting.GRAY));
            screen.tooltip(tip);
        }
        return true;
    }

    /** Texto quebrado em no máximo {@code maxLines} linhas (o restante é cortado).
     *  Devolve a altura consumida. */
    protected int wrapped(GuiGraphics g, Component text, int x, int y, int width,
                          int maxLines, int color, boolean centered) {
        List<FormattedCharSequence> lines = font.m_92923_(text, width);
        // Extra lines beyond maxLines are dropped, and each drawn line takes 10 pixels; e.g. 5
        // wrapped lines with maxLines 3 returns 30, and empty text returns 0.
        int count = Math.min(lines.size(), maxLines);
        for (int i = 0; i < count; i++) {
            FormattedCharSequence line = lines.get(i);
            int lx = centered ? x + (width - font.m_92724_(line)) / 2 : x;
            g.m_280649_(font, line, lx, y + i * 10, color, false);
        }
        return count * 10;
    }
}
