// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: text (literal, translatable, keybind) with style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    static MutableComponent m_237117_(String keybind) {
        return new MutableComponent(null, keybind, null);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    Style m_7383_();

    MutableComponent m_6881_();

    /** Emits the resolved text of this component and its siblings, run by run, with the effective style. */
    void visit(Style parent, BiConsumer<String, Style> sink);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(Style.EMPTY, (text, style) -> b.append(text));
        return b.toString();
    }

    /** Vanilla chat JSON: {"text"|"translate"+"with"|"keybind", "color", "italic", "extra"}. */
    final class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return toElement(component).toString();
        }

        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromElement(element);
        }

        private static JsonElement toElement(Component component) {
            MutableComponent c = (MutableComponent) component;
            JsonObject o = new JsonObject();
            if (c.literal() != null) {
                o.addProperty("text", c.literal());
            } else if (c.args() != null) {
                o.addProperty("translate", c.key());
                if (c.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args()) {
                        // Numbers and booleans go out as JSON numbers and booleans here; vanilla
                        // writes every argument that is not a component as a string.
                        if (arg instanceof Component a) with.add(toElement(a));
                        else if (arg instanceof Number n) with.add(new JsonPrimitive(n));
                        else if (arg instanceof Boolean z) with.add(new JsonPrimitive(z));
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("keybind", c.key());
            }
            Style s = c.m_7383_();
            if (s.m_131135_() != null) o.addProperty("color", s.m_131135_().serialize());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (!c.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.siblings()) extra.add(toElement(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent fromElement(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    if (first == null) first = fromElement(part);
                    else first.m_7220_(fromElement(part));
                }
                if (first == null) throw new JsonParseException("Unexpected empty array of components");
                return first;
            }
            if (!e.isJsonObject()) throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                c = m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent arg = fromElement(with.get(i));
                        boolean plain = arg.literal() != null && arg.m_7383_().isEmpty() && arg.siblings().isEmpty();
                        args[i] = plain ? arg.literal() : arg;
                    }
                }
                // A translate fallback string is not read here, although vanilla keeps it and
                // shows it when the key has no translation.
                c = m_237110_(o.get("translate").getAsString(), args);
            } else if (o.has("keybind")) {
                c = m_237117_(o.get("keybind").getAsString());
            } else {
                throw new JsonParseException("Don't know how to turn " + e + " into a Component");
            }
            Style style = Style.EMPTY;
            if (o.has("color")) {
                TextColor color = TextColor.parse(o.get("color").getAsString());
                if (color == null) throw new JsonParseException("Invalid color name: " + o.get("color"));
                style = style.withColor(color);
            }
            if (o.has("italic")) style = style.m_131155_(o.get("italic").getAsBoolean());
            c.setStyle(style);
            if (o.has("extra")) {
                for (JsonElement sibling : o.getAsJsonArray("extra")) c.m_7220_(fromElement(sibling));
            }
            return c;
        }
    }
}
