// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.Villager: a villager with a profession.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Villager extends AbstractVillager {
    private VillagerData data = new VillagerData(null, 1);

    public Villager(EntityType<?> type, Level level) {
        super(type, level);
    }

    public VillagerData m_7141_() {
        return data;
    }

    public void setVillagerData(VillagerData data) {
        this.data = data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        ResourceLocation key = data.m_35571_() == null ? null : ForgeRegistries.VILLAGER_PROFESSIONS.getKey(data.m_35571_());
        // Flat Profession and Level keys are written here; Minecraft instead stores one
        // VillagerData compound holding type, profession and level.
        tag.m_128359_("Profession", key == null ? "minecraft:none" : key.toString());
        tag.m_128405_("Level", data.getLevel());
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        String id = tag.m_128461_("Profession");
        VillagerProfession profession = id.isEmpty() || id.equals("minecraft:none") ? null
                : ForgeRegistries.VILLAGER_PROFESSIONS.getValue(new ResourceLocation(id));
        data = new VillagerData(profession, tag.m_128451_("Level"));
    }
}
