// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules: named boolean and integer rules with vanilla defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    public static final Key<Boolean> f_46133_ = new Key<>("keepInventory", false);
    public static final Key<Boolean> f_46140_ = new Key<>("doDaylightCycle", true);
    public static final Key<Integer> f_46143_ = new Key<>("randomTickSpeed", 3);
    public static final Key<Boolean> RULE_NATURALREGENERATION = new Key<>("naturalRegeneration", true);
    private final Map<Key<?>, Object> values = new LinkedHashMap<>();

    public boolean m_46207_(Key<Boolean> key) {
        return (Boolean) values.getOrDefault(key, key.defaultValue);
    }

    public int m_46215_(Key<Integer> key) {
        return (Integer) values.getOrDefault(key, key.defaultValue);
    }

    /** Sets a rule from its saved text; false when the name or value is not valid. */
    private boolean set(String name, String text) {
        Key<?> key = KEYS.get(name);
        if (key == null) return false;
        if (key.defaultValue instanceof Boolean) {
            // Text that does not parse leaves the rule unchanged here; Minecraft sets it to false,
            // or to 0 for an integer rule.
            if (!text.equals("true") && !text.equals("false")) return false;
            values.put(key, Boolean.parseBoolean(text));
        } else {
            try {
                values.put(key, Integer.parseInt(text));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Key<?> key : KEYS.values()) tag.m_128359_(key.name, String.valueOf(values.getOrDefault(key, key.defaultValue)));
        return tag;
    }

    public void load(CompoundTag tag) {
        for (String name : tag.m_128431_()) set(name, tag.m_128461_(name));
    }

    public static final class Key<T> {
        private final String name;
        private final T defaultValue;

        Key(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
            KEYS.put(name, this);
        }
    }
}
