// Stand-in for Minecraft 1.20.1's net.minecraft.Util: monotonic millisecond clock.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** The millisecond clock; the launcher sets a game clock (50 ms per tick) so animations are reproducible. */
    public static java.util.function.LongSupplier clock = () -> System.nanoTime() / 1_000_000L;

    public static long m_137550_() {
        return clock.getAsLong();
    }
}
