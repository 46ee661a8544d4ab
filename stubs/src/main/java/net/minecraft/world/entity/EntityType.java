// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: an entity kind (category, summonable, tags, death loot).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Holds only a category, a summon flag, a loot string and experience, while vanilla EntityType
 * also carries a factory and size and takes death loot from loot tables.
 */
public class EntityType<T extends Entity> {
    private final MobCategory category;
    private final boolean summonable;
    private String loot = "";
    private int experience = -1;

    public EntityType(MobCategory category, boolean summonable) {
        this.category = category;
        this.summonable = summonable;
    }

    public MobCategory m_20674_() {
        return category;
    }

    public boolean m_20654_() {
        return summonable;
    }

    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.isIn(this, tag);
    }

    /** Death loot ("item*min-max,...") and experience (-1: by category) from content/entity_types.json. */
    public void setLoot(String loot, int experience) {
        this.loot = loot;
        this.experience = experience;
    }

    public String loot() {
        return loot;
    }

    public int experience() {
        return experience;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
