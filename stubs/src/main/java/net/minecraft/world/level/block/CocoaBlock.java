// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CocoaBlock: cocoa pod on a jungle log, age 0..2.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CocoaBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty f_51736_ = IntegerProperty.m_61631_("age", 0, 2);

    public CocoaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected IntegerProperty ageProperty() {
        return f_51736_;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Block log = BuiltInRegistries.BLOCK.getValue(new ResourceLocation(properties.survivesOn == null ? "jungle_log" : properties.survivesOn));
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] side : sides) {
            // Any of the four sides counts, but only that exact block; Minecraft checks just the
            // facing side, against the jungle_logs tag.
            if (level.m_8055_(pos.m_7918_(side[0], 0, side[1])).m_60734_() == log) {
                return true;
            }
        }
        return false;
    }
}
