// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent: the one concrete component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Keeps literal, translatable or keybind content in three fields of its own instead of a
 * ComponentContents object as in vanilla, and its visit always walks every part, where vanilla's
 * visitors can stop early by returning a value.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** literal != null: literal text; args != null: translatable key; otherwise keybind key. */
    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    String literal() {
        return literal;
    }

    String key() {
        return key;
    }

    Object[] args() {
        return args;
    }

    public List<Component> siblings() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) m_130940_(format);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, args == null ? null : args.clone());
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public void visit(Style parent, BiConsumer<String, Style> sink) {
        Style own = style.applyTo(parent);
        if (literal != null) {
            if (!literal.isEmpty()) sink.accept(literal, own);
        } else if (args == null) {
            sink.accept(Language.keybindName(key), own);
        } else {
            visitTranslation(own, sink);
        }
        for (Component sibling : siblings) sibling.visit(own, sink);
    }

    /** Vanilla's rule: only %s, %n$s and %% are understood; any other pattern shows the template as it is. */
    private void visitTranslation(Style own, BiConsumer<String, Style> sink) {
        String template = Language.get(key);
        List<Object> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(template);
        int next = 0, end = 0;
        while (m.find(end)) {
            if (m.start() > end) parts.add(template.substring(end, m.start()));
            String conversion = m.group(2);
            if ("%".equals(conversion) && m.group(1) == null) {
                parts.add("%");
            } else if ("s".equals(conversion)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) {
                    sink.accept(template, own);
                    return;
                }
                parts.add(args[index] instanceof Component c ? c : String.valueOf(args[index]));
            } else {
                sink.accept(template, own);
                return;
            }
            end = m.end();
        }
        if (end < template.length()) parts.add(template.substring(end));
        for (Object part : parts) {
            if (part instanceof Component c) c.visit(own, sink);
            else if (!((String) part).isEmpty()) sink.accept((String) part, own);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.literal, literal) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        // Gives the JSON text, where vanilla's toString gives a debugging form built from the
        // contents, siblings and style.
        return Serializer.m_130703_(this);
    }
}
