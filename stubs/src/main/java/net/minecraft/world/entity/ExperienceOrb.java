// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ExperienceOrb: experience lying in the world until a player takes it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spawned orbs never merge or fly: any live non-spectator player within two blocks takes the whole
 * value, while vanilla orbs merge, fly toward players within eight blocks and respect their pickup
 * delay.
 */
public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(typeOf("minecraft:experience_orb"), level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Spawns orbs worth the amount, split into vanilla orb sizes. */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int size = orbSize(amount);
            amount -= size;
            level.m_47205_(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, size));
        }
    }

    private static int orbSize(int value) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
        for (int size : sizes) if (value >= size) return size;
        return 1;
    }

    /** A player within reach takes the orb. */
    @Override
    public void tick() {
        super.tick();
        if (++age >= 6000) {
            m_146870_();
            return;
        }
        for (Player player : m_9236_().players()) {
            if (m_6084_() && player.m_6084_() && !player.m_5833_() && player.m_20280_(this) <= 2.0 * 2.0) {
                player.m_6756_(value);
                m_146870_();
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128405_("Value", value);
        tag.m_128405_("Age", age);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        value = tag.m_128451_("Value");
        age = tag.m_128451_("Age");
    }
}
