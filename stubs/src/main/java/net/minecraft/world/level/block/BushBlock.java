// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BushBlock: plants that sit on soil (flowers, saplings, crops...).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.IPlantable;

public class BushBlock extends Block implements IPlantable {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
