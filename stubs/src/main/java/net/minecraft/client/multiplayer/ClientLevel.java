// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension (client side).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, long seed, GameRules gameRules) {
        super(dimension, true, seed, gameRules);
    }

    /** Copies the server level's clocks, as the time packets do every second in vanilla. */
    public void syncTime(Level server) {
        setGameTime(server.m_46467_());
        setDayTime(server.m_46468_());
    }
}
