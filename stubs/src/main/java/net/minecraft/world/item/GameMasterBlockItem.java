// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.GameMasterBlockItem: operator-only block items (command blocks...).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class GameMasterBlockItem extends BlockItem {
    public GameMasterBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
