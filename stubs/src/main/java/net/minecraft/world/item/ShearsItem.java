// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShearsItem: shears item kind.
package net.minecraft.world.item;

public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
