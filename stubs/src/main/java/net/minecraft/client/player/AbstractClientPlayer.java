// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it, with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** getSkinTextureLocation: no skin server here, so the default skin. */
    public ResourceLocation m_108560_() {
        return DEFAULT_SKIN;
    }
}
