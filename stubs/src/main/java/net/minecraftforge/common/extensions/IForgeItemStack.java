// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeItemStack: Forge's extra ItemStack methods.
package net.minecraftforge.common.extensions;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

public interface IForgeItemStack {
    FoodProperties getFoodProperties(LivingEntity entity);

    boolean hasCraftingRemainingItem();

    ItemStack getCraftingRemainingItem();
}
