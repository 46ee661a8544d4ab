// Stand-in for Forge 47's net.minecraftforge.common.ForgeSpawnEggItem: spawn egg lookup by entity type.
package net.minecraftforge.common;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {
    public ForgeSpawnEggItem(EntityType<?> type, Item.Properties properties) {
        super(type, properties);
    }

    public static SpawnEggItem fromEntityType(EntityType<?> type) {
        return type == null ? null : SpawnEggItem.eggFor(type);
    }
}
