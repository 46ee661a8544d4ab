// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TieredItem: a tool of a tier (wooden..netherite) and a kind (sword, pickaxe...).
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final String tier;
    private final int tierLevel;
    private final String toolKind;

    public TieredItem(String tier, int tierLevel, String toolKind, Item.Properties properties) {
        super(properties);
        this.tier = tier;
        this.tierLevel = tierLevel;
        this.toolKind = toolKind;
    }

    public String tier() {
        return tier;
    }

    /** Harvest level: wooden/golden 0, stone 1, iron 2, diamond 3, netherite 4. */
    public int tierLevel() {
        return tierLevel;
    }

    /** "sword", "pickaxe", "axe", "shovel" or "hoe". */
    public String toolKind() {
        return toolKind;
    }
}
