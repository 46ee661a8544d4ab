// Stand-in for Minecraft 1.20.1's crafting recipes (shaped, shapeless, stonecutting, special): ingredients in, a result out.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SimpleRecipe implements Recipe<Object> {
    private final ResourceLocation id;
    private final String type;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public SimpleRecipe(ResourceLocation id, String type, List<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.type = type;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    public boolean m_5598_() {
        return type.contains("crafting_special_") || type.contains("crafting_decorated_pot");
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public List<Ingredient> m_7527_() {
        return ingredients;
    }

    /**
     * Returns a copy, while Minecraft's shaped and shapeless recipes return their stored result
     * stack itself.
     */
    public ItemStack m_8043_(RegistryAccess registries) {
        return result.m_41777_();
    }

    public String type() {
        return type;
    }
}
