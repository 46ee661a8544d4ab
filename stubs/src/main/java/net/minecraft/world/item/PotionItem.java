// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.PotionItem: drinkable (and splash/lingering) potion; its name follows the potion.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Item.Properties properties) {
        super(properties);
    }

    public String descriptionId(ItemStack stack) {
        return net.minecraft.world.item.alchemy.PotionUtils.m_43579_(stack).m_43492_(m_5524_() + ".effect.");
    }
}
