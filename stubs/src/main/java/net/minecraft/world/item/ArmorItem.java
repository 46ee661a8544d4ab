// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorItem: armour of a material for one slot.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    private final String material;
    private final String slot;
    private final int defense;

    public ArmorItem(String material, String slot, int defense, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.slot = slot;
        this.defense = defense;
    }

    public int m_40404_() {
        return defense;
    }

    public String material() {
        return material;
    }

    /** "helmet", "chestplate", "leggings" or "boots". */
    public String slot() {
        return slot;
    }
}
