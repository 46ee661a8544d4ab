// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: accepts sounds and plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

/**
 * Vanilla plays them.
 */
public class SoundManager {
    /** play(sound). */
    public void m_120367_(SimpleSoundInstance sound) {
    }
}
