// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (Forge ctor): a key binding counting its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.key = keyCode;
        ALL.add(this);
    }

    /** consumeClick: true once for every press not yet consumed. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** matches(keysym, scancode). */
    public boolean m_90832_(int keysym, int scancode) {
        return type == InputConstants.Type.KEYSYM ? keysym == key : scancode == key;
    }

    /** A key pressed with no screen open: counts a click on every mapping bound to it. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == keyCode) mapping.clickCount++;
        }
    }

    /** The bound key's label for a mapping name ("key.progressing.open" -> "U"); the name itself when unknown. */
    public static String label(String name) {
        for (KeyMapping mapping : ALL) {
            if (mapping.name.equals(name)) return InputConstants.keyName(mapping.key);
        }
        return name;
    }
}
