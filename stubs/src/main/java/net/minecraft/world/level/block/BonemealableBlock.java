// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BonemealableBlock: blocks bone meal grows (age steps here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {
    /**
     * In Minecraft these methods have no defaults; each block supplies its own.
     */
    default boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) {
        Block block = state.m_60734_();
        return block.age() == null || block.ageOf(state) < block.maxAge();
    }

    default boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    default void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        Block block = state.m_60734_();
        if (block.age() != null) {
            level.m_7731_(pos, block.withAge(block.ageOf(state) + bonemealGrowth(random)), 2);
        }
    }

    default int bonemealGrowth(RandomSource random) {
        return 1;
    }
}
