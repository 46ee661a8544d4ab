// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CactusBlock: cactus.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.IPlantable;

/**
 * Declares no age property, unlike vanilla's cactus, which has AGE 0 to 15.
 */
public class CactusBlock extends Block implements IPlantable {
    public CactusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
