// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.SmeltingRecipe (and blasting/smoking/campfire, told apart by type).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(ResourceLocation id, String type, Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(id, type, input, result, experience, cookingTime);
    }
}
