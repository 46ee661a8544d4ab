// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.AbstractVillager: a merchant that trades with one player at a time.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractVillager extends AgeableMob {
    private Player tradingPlayer;

    public AbstractVillager(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean m_35306_() {
        return tradingPlayer != null;
    }

    public void m_7189_(Player player) {
        tradingPlayer = player;
    }

    public Player m_7962_() {
        return tradingPlayer;
    }

    /** A trading player who left or died no longer holds the merchant. */
    @Override
    public void tick() {
        super.tick();
        if (tradingPlayer != null && (!tradingPlayer.m_6084_() || tradingPlayer.m_9236_() != m_9236_())) tradingPlayer = null;
    }
}
