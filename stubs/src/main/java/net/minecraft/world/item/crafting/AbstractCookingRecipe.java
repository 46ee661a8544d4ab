// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.AbstractCookingRecipe: smelting/blasting/smoking/campfire recipes.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractCookingRecipe extends SimpleRecipe {
    private final float experience;
    /**
     * No getter exposes the cooking time here, unlike the public class.
     */
    private final int cookingTime;

    protected AbstractCookingRecipe(ResourceLocation id, String type, Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(id, type, List.of(input), result);
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public float m_43750_() {
        return experience;
    }
}
