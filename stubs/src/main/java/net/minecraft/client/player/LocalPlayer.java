// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: the player at the keyboard; messages go to stdout.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_7578_() {
        return true;
    }

    /** displayClientMessage: printed as "[actionbar] text" or "[chat] text". */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Vanilla shows it on screen instead.
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
