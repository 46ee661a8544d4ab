// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob: a mob with a baby stage that can breed.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class AgeableMob extends Mob {
    public static final int BABY_START_AGE = -24000;
    private int age;

    public AgeableMob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A baby of the same kind; vanilla leaves the offspring's age and position to the caller. */
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        // Vanilla leaves this abstract; here it builds the caller's own type.
        return create(m_6095_(), level) instanceof AgeableMob baby ? baby : null;
    }

    public boolean m_6162_() {
        return age < 0;
    }

    public void m_6863_(boolean baby) {
        age = baby ? BABY_START_AGE : 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (age < 0) age++;
        else if (age > 0) age--;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128405_("Age", age);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        age = tag.m_128451_("Age");
    }
}
