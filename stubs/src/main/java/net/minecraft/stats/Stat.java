// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stat: one statistic (a stat type applied to a value).
package net.minecraft.stats;

public final class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** "minecraft.mined:minecraft.stone" style name, as vanilla saves it. */
    public String name() {
        return type.name() + ":" + type.keyOf(value);
    }

    @Override
    public String toString() {
        return name();
    }
}
