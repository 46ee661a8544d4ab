// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: a fixed-cell 5x8 bitmap font, every char 6 px wide, lines 9 px.
package net.minecraft.client.gui;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every char takes the same 6 px cell here, unlike vanilla's fonts, whose glyph widths differ per
 * char, so measured widths, cut prefixes and wrap points don't match the game's.
 */
public class Font {
    public static final int CELL = 6;

    /** Columns of ASCII 0x20..0x7E, five bytes a glyph, bit 0 the top row. */
    private static final String GLYPHS =
            "0000000000" + "00005f0000" + "0007000700" + "147f147f14" + "242a7f2a12" + "2313086462" + "3649562050"
            + "0008070300" + "001c224100" + "0041221c00" + "2a1c7f1c2a" + "08083e0808" + "0080703000" + "0808080808"
            + "0000606000" + "2010080402" + "3e5149453e" + "00427f4000" + "7249494946" + "2141494d33" + "1814127f10"
            + "2745454539" + "3c4a494931" + "4121110907" + "3649494936" + "464949291e" + "0000140000" + "0040340000"
            + "0008142241" + "1414141414" + "0041221408" + "0201590906" + "3e415d594e" + "7c1211127c" + "7f49494936"
            + "3e41414122" + "7f4141413e" + "7f49494941" + "7f09090901" + "3e41415173" + "7f0808087f" + "00417f4100"
            + "2040413f01" + "7f08142241" + "7f40404040" + "7f021c027f" + "7f0408107f" + "3e4141413e" + "7f09090906"
            + "3e4151215e" + "7f09192946" + "2649494932" + "03017f0103" + "3f4040403f" + "1f2040201f" + "3f4038403f"
            + "6314081463" + "0304780403" + "6159494d43" + "007f414141" + "0204081020" + "004141417f" + "0402010204"
            + "4040404040" + "0003070800" + "2054547840" + "7f28444438" + "3844444428" + "384444287f" + "3854545418"
            + "00087e0902" + "18a4a49c78" + "7f08040478" + "00447d4000" + "2040403d00" + "7f10284400" + "00417f4000"
            + "7c04780478" + "7c08040478" + "3844444438" + "fc18242418" + "18242418fc" + "7c08040408" + "4854545424"
            + "04043f4424" + "3c4040207c" + "1c2040201c" + "3c4030403c" + "4428102844" + "4c9090907c" + "4464544c44"
            + "0008364100" + "0000770000" + "0041360800" + "0201020402";
    /** A few non-ASCII chars the mod's texts use: ellipsis, dashes, middle dot, times, arrow. */
    private static final String EXTRA = "\u2026\u2014\u2013\u2500\u00b7\u00d7\u2192";
    private static final String EXTRA_GLYPHS = "4000400040" + "0808080808" + "0808080808" + "0808080808" + "0000080000"
            + "2214081422" + "08082a1c08";
    private static final byte[] BOX = {(byte) 0x7f, 0x41, 0x41, 0x41, (byte) 0x7f};
    /** Parsed once: text is drawn every frame. */
    private static final byte[][] ASCII = table(GLYPHS);
    private static final byte[][] EXTRAS = table(EXTRA_GLYPHS);

    /** width(String): pixel width; formatting codes take no room. */
    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += CELL;
        }
        return width;
    }

    /** width(FormattedCharSequence). */
    public int m_92724_(FormattedCharSequence line) {
        return m_92895_(line.text());
    }

    /** plainSubstrByWidth: the longest prefix that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (width + CELL > maxWidth) return text.substring(0, i);
            width += CELL;
        }
        return text;
    }

    /** split: word-wraps the text into lines no wider than the width, keeping each run's style. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<Character> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit(Style.EMPTY, (s, style) -> {
            for (char c : s.toCharArray()) {
                chars.add(c);
                styles.add(style);
            }
        });
        // Wrapping counts chars, not pixels: maxWidth 100 fits 16 chars a line, and still one when
        // the width is under 6.
        int perLine = Math.max(1, maxWidth / CELL);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int n = chars.size();
        while (start <= n) {
            int end = start;
            int lastSpace = -1;
            while (end < n && chars.get(end) != '\n' && end - start < perLine) {
                if (chars.get(end) == ' ') lastSpace = end;
                end++;
            }
            int next;
            if (end >= n || chars.get(end) == '\n') {
                next = end + 1;
            } else if (chars.get(end) == ' ') {
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(line(chars, styles, start, end));
            if (end >= n) break;
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Character> chars, List<Style> styles, int from, int to) {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        Style current = null;
        for (int i = from; i < to; i++) {
            if (current != null && !styles.get(i).equals(current)) {
                runs.add(new FormattedCharSequence.Run(b.toString(), current));
                b.setLength(0);
            }
            current = styles.get(i);
            b.append(chars.get(i));
        }
        if (current != null) runs.add(new FormattedCharSequence.Run(b.toString(), current));
        return () -> runs;
    }

    /** Five columns of the glyph for a char (accents dropped; unknown chars are a box). */
    public static byte[] glyph(char c) {
        int extra = EXTRA.indexOf(c);
        if (extra >= 0) return EXTRAS[extra];
        if (c < 0x20 || c > 0x7e) {
            // Unlike vanilla, which has glyphs for accented letters, this draws the base letter
            // left by NFD decomposition (é as e), and a box for chars with none.
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            c = base.isEmpty() ? '?' : base.charAt(0);
            if (c < 0x20 || c > 0x7e) return BOX;
        }
        return ASCII[c - 0x20];
    }

    private static byte[][] table(String glyphs) {
        byte[][] table = new byte[glyphs.length() / 10][5];
        for (int g = 0; g < table.length; g++) {
            for (int i = 0; i < 5; i++) table[g][i] = (byte) Integer.parseInt(glyphs.substring(g * 10 + i * 2, g * 10 + i * 2 + 2), 16);
        }
        return table;
    }
}
