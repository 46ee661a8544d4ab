// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.SmithingTransformRecipe: template + base + addition -> upgraded item.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class SmithingTransformRecipe extends SimpleRecipe {
    private final Ingredient template;
    private final Ingredient base;
    private final Ingredient addition;

    public SmithingTransformRecipe(ResourceLocation id, Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        super(id, "minecraft:smithing_transform", List.of(template, base, addition), result);
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    public boolean m_266166_(ItemStack stack) {
        return template.test(stack);
    }

    public boolean m_266343_(ItemStack stack) {
        return base.test(stack);
    }

    public boolean m_266253_(ItemStack stack) {
        return addition.test(stack);
    }
}
