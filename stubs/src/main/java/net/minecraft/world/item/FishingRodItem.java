// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.FishingRodItem: fishing rod item kind.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
