// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BrushItem: brush item kind.
package net.minecraft.world.item;

public class BrushItem extends Item {
    public BrushItem(Item.Properties properties) {
        super(properties);
    }
}
