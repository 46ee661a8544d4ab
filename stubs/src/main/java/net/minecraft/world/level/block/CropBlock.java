// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock: an aged crop on farmland (wheat, carrots...).
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends BushBlock implements BonemealableBlock {
    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public BlockState m_52289_(int age) {
        // Ages out of range are clamped here; Minecraft's setValue throws for them.
        return withAge(age);
    }

    public boolean m_52307_(BlockState state) {
        return ageOf(state) >= maxAge();
    }

    @Override
    protected int growthChance() {
        return 3;
    }

    public int bonemealGrowth(RandomSource random) {
        return 2 + random.m_188503_(4);
    }
}
