// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.HorseArmorItem: horse armour item kind.
package net.minecraft.world.item;

public class HorseArmorItem extends Item {
    public HorseArmorItem(Item.Properties properties) {
        super(properties);
    }
}
