// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potions: the potion constants the mod reads (all potions come from content/potions.json).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Potions {
    public static final Potion f_43598_ = BuiltInRegistries.POTION.getValue(new ResourceLocation("empty"));
    public static final Potion f_43599_ = BuiltInRegistries.POTION.getValue(new ResourceLocation("water"));

    private Potions() {
    }
}
