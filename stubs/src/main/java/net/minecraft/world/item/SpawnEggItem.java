// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SpawnEggItem: the spawn egg of an entity type.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_TYPE = new IdentityHashMap<>();
    private final EntityType<?> type;

    /**
     * Takes no egg colours, unlike Minecraft's constructor.
     */
    public SpawnEggItem(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
        BY_TYPE.put(type, this);
    }

    public EntityType<?> type() {
        return type;
    }

    public static SpawnEggItem eggFor(EntityType<?> type) {
        return BY_TYPE.get(type);
    }
}
