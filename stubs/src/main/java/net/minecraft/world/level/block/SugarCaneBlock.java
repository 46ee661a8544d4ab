// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SugarCaneBlock: sugar cane.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.IPlantable;

/**
 * Declares no age property, unlike vanilla's sugar cane, which has AGE 0 to 15.
 */
public class SugarCaneBlock extends Block implements IPlantable {
    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
