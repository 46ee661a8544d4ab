// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodProperties: nutrition and saturation of a food item.
package net.minecraft.world.food;

/**
 * This class lacks Minecraft's isMeat getter, fast-food flag and effect list.
 */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean meat;
    private final boolean canAlwaysEat;

    public FoodProperties(int nutrition, float saturationModifier, boolean meat, boolean canAlwaysEat) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.meat = meat;
        this.canAlwaysEat = canAlwaysEat;
    }

    public int m_38744_() {
        return nutrition;
    }

    public float m_38745_() {
        return saturationModifier;
    }

    public boolean canAlwaysEat() {
        return canAlwaysEat;
    }
}
