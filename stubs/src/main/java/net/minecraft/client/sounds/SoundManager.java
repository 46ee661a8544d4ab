// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: accepts sounds and plays nothing (counts them).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private int played;

    /** play(sound). */
    public void m_120367_(SimpleSoundInstance sound) {
        played++;
    }

}
