// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.NyliumBlock: crimson/warped nylium.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NyliumBlock extends Block implements BonemealableBlock {
    public NyliumBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
