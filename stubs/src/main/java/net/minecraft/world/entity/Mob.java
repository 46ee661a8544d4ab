// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: a living entity that can be leashed and persist.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean leashed;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean m_21523_() {
        return leashed;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128379_("Leashed", leashed);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        leashed = tag.m_128471_("Leashed");
    }
}
