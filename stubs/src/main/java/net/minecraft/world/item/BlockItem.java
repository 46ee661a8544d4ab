// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem: an item that places a block.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        Block.bindItem(block, this);
    }

    public Block m_40614_() {
        return block;
    }

    /**
     * Vanilla splits the other case into ItemNameBlockItem.
     */
    @Override
    public String m_5524_() {
        // An item that places a block of another id (wheat_seeds -> wheat) keeps its own name.
        return Objects.equals(BuiltInRegistries.f_257033_.getKey(this), BuiltInRegistries.BLOCK.getKey(block))
                ? block.m_7705_() : super.m_5524_();
    }
}
