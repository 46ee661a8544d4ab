// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor: RGB colour, named when it is a ChatFormatting colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor of(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.m_126665_(), format.getName()) : null;
    }

    public static TextColor of(int rgb) {
        return new TextColor(rgb & 0xFFFFFF, null);
    }

    /** "#RRGGBB" or a colour name; null when neither. */
    public static TextColor parse(String text) {
        if (text.startsWith("#")) {
            try {
                return of(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        return format == null ? null : of(format);
    }

    public int m_131265_() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        // Only the RGB value is compared here, so a named colour equals an unnamed one of the same
        // RGB; Minecraft's TextColor also compares the name.
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
