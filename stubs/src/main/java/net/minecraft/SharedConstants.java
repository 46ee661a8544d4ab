// Stand-in for Minecraft 1.20.1's net.minecraft.SharedConstants: allowed chat characters.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static boolean m_136188_(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
