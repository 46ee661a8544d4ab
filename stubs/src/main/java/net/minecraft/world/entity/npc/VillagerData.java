// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerData: a villager's profession and level.
package net.minecraft.world.entity.npc;

public final class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    /** The profession; null stands for vanilla's "none". */
    public VillagerProfession m_35571_() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }
}
