// Stand-in for Minecraft 1.20.1's net.minecraft.util.GsonHelper: typed JSON access that throws JsonSyntaxException.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject m_13918_(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + describe(element));
    }

    public static JsonObject m_13930_(JsonObject object, String member) {
        if (!object.has(member)) throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonObject");
        return m_13918_(object.get(member), member);
    }

    public static double m_144769_(JsonElement element, String name) {
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsDouble();
        throw new JsonSyntaxException("Expected " + name + " to be a Double, was " + describe(element));
    }

    /**
     * Gives only the kind of value; Minecraft's GsonHelper also adds a shortened copy of the
     * value, so error texts differ.
     */
    private static String describe(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        if (e.getAsJsonPrimitive().isNumber()) return "a number";
        if (e.getAsJsonPrimitive().isBoolean()) return "a boolean";
        return "a string (" + e.getAsString() + ")";
    }
}
