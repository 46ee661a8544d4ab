// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeBlockState: Forge's extra BlockState methods.
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public interface IForgeBlockState {
    /**
     * Level and pos are ignored here; Forge passes them on to the block.
     */
    default boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        BlockState state = (BlockState) this;
        return state.m_60734_().canHarvestWith(player.m_21205_());
    }
}
