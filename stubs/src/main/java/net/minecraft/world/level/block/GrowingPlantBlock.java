// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.GrowingPlantBlock: kelp, vines and other plants that grow in length.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GrowingPlantBlock extends Block implements BonemealableBlock {
    public GrowingPlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
