// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.language.I18n: lookups in the language table.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    /** exists(key). */
    public static boolean m_118936_(String key) {
        return Language.has(key);
    }

    /** get(key, args): the translation formatted with the arguments. */
    public static String m_118938_(String key, Object... args) {
        String text = Language.get(key);
        try {
            return args.length == 0 ? text : String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + text;
        }
    }
}
