// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: one-line text field with cursor, filter, responder and hint.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * A single-line field with no selection, whose filter and responder are checked on every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int cursor;
    private int displayPos;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue: replaces the text when the filter accepts it. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursor(value.length());
        changed();
    }

    public String getValue() {
        return value;
    }

    /** setResponder: called with the text after every edit. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setFilter: edits that would make the text fail it are refused. */
    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setMaxLength. */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    /** setBordered. */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setTextColor. */
    public void m_94202_(int color) {
        textColor = color;
    }

    /** setVisible. */
    public void m_94194_(boolean visible) {
        this.visible = visible;
    }

    /** isVisible. */
    public boolean m_94213_() {
        return visible;
    }

    /** setHint: grey placeholder shown while empty and unfocused. */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canType() {
        return visible && m_93696_() && active;
    }

    private void insert(char c) {
        String add = value.length() < maxLength ? String.valueOf(c) : "";
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        moveCursor(cursor + add.length());
        changed();
    }

    private void delete(int count) {
        int from = Math.max(0, Math.min(cursor, cursor + count));
        int to = Math.min(value.length(), Math.max(cursor, cursor + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        moveCursor(from);
        changed();
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private void moveCursor(int pos) {
        cursor = Math.max(0, Math.min(value.length(), pos));
        displayPos = Math.min(displayPos, value.length());
        if (cursor < displayPos) displayPos = cursor;
        while (font.m_92895_(value.substring(displayPos, cursor)) > innerWidth()) displayPos++;
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canType() || !allowed(c)) return false;
        insert(c);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canType()) return false;
        switch (key) {
            // Only these six keys act; Minecraft's field also handles selection, select-all,
            // clipboard keys and Ctrl word jumps, which this stub ignores.
            case GLFW.GLFW_KEY_BACKSPACE -> delete(-1);
            case GLFW.GLFW_KEY_DELETE -> delete(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursor(0);
            case GLFW.GLFW_KEY_END -> moveCursor(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onClick(double mx, double my) {
        int offset = (int) mx - x - (bordered ? 4 : 0);
        moveCursor(displayPos + font.m_92834_(value.substring(displayPos), offset).length());
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = bordered ? x + 4 : x;
        int ty = bordered ? y + (height - 8) / 2 : y;
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        if (!shown.isEmpty()) g.m_280056_(font, shown, tx, ty, textColor, true);
        if (hint != null && value.isEmpty() && !m_93696_()) {
            g.m_280649_(font, FormattedCharSequence.of(hint), tx, ty, textColor, true);
        }
        if (m_93696_()) {
            int cx = tx + font.m_92895_(value.substring(displayPos, cursor));
            // The cursor is drawn on every frame, whereas Minecraft blinks it; in a full field
            // with the cursor at the end, this stub still shows the underscore where Minecraft
            // draws the bar.
            if (cursor < value.length()) {
                g.m_280509_(cx, ty - 1, cx + 1, ty + 10, 0xFFD0D0D0);
            } else {
                g.m_280056_(font, "_", cx, ty, textColor, true);
            }
        }
    }
}
