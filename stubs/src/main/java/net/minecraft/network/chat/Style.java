// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: immutable text style (colour, italic).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null);
    private final TextColor color;
    private final Boolean italic;

    private Style(TextColor color, Boolean italic) {
        this.color = color;
        this.italic = italic;
    }

    public TextColor m_131135_() {
        return color;
    }

    public Boolean italic() {
        return italic;
    }

    public Style withColor(TextColor color) {
        return new Style(color, italic);
    }

    public Style m_131140_(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.of(format));
    }

    public Style m_131155_(Boolean italic) {
        return new Style(color, italic);
    }

    /**
     * Every non-colour format sets italic, unlike vanilla.
     */
    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? m_131140_(format) : m_131155_(true);
    }

    /** This style with every unset property taken from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, italic != null ? italic : parent.italic);
    }

    public boolean isEmpty() {
        return color == null && italic == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.italic, italic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, italic);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", italic=" + italic + "}";
    }
}
