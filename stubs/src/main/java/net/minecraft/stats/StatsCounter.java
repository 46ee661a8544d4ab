// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatsCounter: a player's statistic values.
package net.minecraft.stats;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new LinkedHashMap<>();

    public int m_13015_(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min(Integer.MAX_VALUE, (long) m_13015_(stat) + amount));
    }
}
