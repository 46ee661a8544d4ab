// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.NetherWartBlock: nether wart on soul sand, age 0..3.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class NetherWartBlock extends BushBlock {
    public static final IntegerProperty f_54967_ = IntegerProperty.m_61631_("age", 0, 3);

    public NetherWartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected IntegerProperty ageProperty() {
        return f_54967_;
    }

    /**
     * ageProperty and growthChance are hooks of this stub's Block; vanilla's NetherWartBlock has
     * no such methods.
     */
    @Override
    protected int growthChance() {
        return 10;
    }
}
