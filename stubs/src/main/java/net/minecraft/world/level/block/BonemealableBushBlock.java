// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BonemealableBushBlock: bushes bone meal grows (saplings, stems, mushrooms, fungi, tall grass...); vanilla splits these into many classes.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BonemealableBushBlock extends BushBlock implements BonemealableBlock {
    public BonemealableBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
