// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Recipe: a recipe with ingredients and a result.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    boolean m_5598_();

    ResourceLocation m_6423_();

    List<Ingredient> m_7527_();

    ItemStack m_8043_(RegistryAccess registries);

    /** The recipe type id from its JSON, e.g. "minecraft:crafting_shaped". */
    String type();
}
