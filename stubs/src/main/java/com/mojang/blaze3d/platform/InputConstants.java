// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: key types, and key names to GLFW codes.
package com.mojang.blaze3d.platform;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    /** Named keys (GLFW constants are compile-time, so the native GLFW class is never loaded). */
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_A + c - 'a');
        for (char c = '0'; c <= '9'; c++) KEYS.put(String.valueOf(c), GLFW.GLFW_KEY_0 + c - '0');
        for (int i = 1; i <= 12; i++) KEYS.put("f" + i, GLFW.GLFW_KEY_F1 + i - 1);
        KEYS.put("escape", GLFW.GLFW_KEY_ESCAPE);
        KEYS.put("enter", GLFW.GLFW_KEY_ENTER);
        KEYS.put("tab", GLFW.GLFW_KEY_TAB);
        KEYS.put("backspace", GLFW.GLFW_KEY_BACKSPACE);
        KEYS.put("delete", GLFW.GLFW_KEY_DELETE);
        KEYS.put("space", GLFW.GLFW_KEY_SPACE);
        KEYS.put("left", GLFW.GLFW_KEY_LEFT);
        KEYS.put("right", GLFW.GLFW_KEY_RIGHT);
        KEYS.put("up", GLFW.GLFW_KEY_UP);
        KEYS.put("down", GLFW.GLFW_KEY_DOWN);
        KEYS.put("home", GLFW.GLFW_KEY_HOME);
        KEYS.put("end", GLFW.GLFW_KEY_END);
        KEYS.put("page_up", GLFW.GLFW_KEY_PAGE_UP);
        KEYS.put("page_down", GLFW.GLFW_KEY_PAGE_DOWN);
        KEYS.put("left_shift", GLFW.GLFW_KEY_LEFT_SHIFT);
        KEYS.put("left_control", GLFW.GLFW_KEY_LEFT_CONTROL);
    }

    private InputConstants() {}

    /** GLFW key code for a name such as "u", "escape", "enter", "backspace", "left_shift"; -1 when unknown. */
    public static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        n = switch (n) {
            case "esc" -> "escape";
            case "return" -> "enter";
            case "shift" -> "left_shift";
            case "ctrl", "control" -> "left_control";
            default -> n;
        };
        return KEYS.getOrDefault(n, -1);
    }

    /** "U", "Escape", "Left Shift" for a GLFW key code. */
    public static String keyName(int keyCode) {
        for (Map.Entry<String, Integer> key : KEYS.entrySet()) {
            if (key.getValue() == keyCode) {
                StringBuilder b = new StringBuilder();
                for (String word : key.getKey().split("_")) {
                    if (b.length() > 0) b.append(' ');
                    b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                return b.toString();
            }
        }
        return "Key " + keyCode;
    }
}
