// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.WanderingTrader: a merchant that leaves when its delay runs out.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;

    public WanderingTrader(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int m_35876_() {
        return despawnDelay;
    }

    public void m_35891_(int delay) {
        despawnDelay = delay;
    }

    @Override
    public void tick() {
        super.tick();
        // The countdown runs on every tick here; the public class runs it only server-side.
        if (despawnDelay > 0 && !m_35306_() && --despawnDelay == 0) m_146870_();
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128405_("DespawnDelay", despawnDelay);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        despawnDelay = tag.m_128451_("DespawnDelay");
    }
}
