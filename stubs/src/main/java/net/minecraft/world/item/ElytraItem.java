// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ElytraItem: elytra item kind.
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Item.Properties properties) {
        super(properties);
    }
}
