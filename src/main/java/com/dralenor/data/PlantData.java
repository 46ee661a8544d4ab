/*
 * Keeps, for each level, a bounded map from a packed block position to the UUID of the owner of
 * the plant there, stored as the level's saved data under a fixed name. Entries stay in insertion
 * order, and the oldest are evicted once there are more than MAX. The same order is written out
 * and read back, so the age order survives a reload.
 */
package com.dralenor.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data: packed block position → owner of the plant there.
 */
public final class PlantData extends SavedData {
    private static final String NAME = "progressing_plants";
    public static final int MAX = 20_000;

    /** Insertion order; the oldest entry is dropped once there are more than MAX. */
    private final LinkedHashMap<Long, UUID> plants = new LinkedHashMap<Long, UUID>(256, 0.75f, false) {
        // With access order off the map keeps insertion order, so the first entry is the oldest:
        // reaching 20,001 entries drops it back to 20,000.
        @Override protected boolean removeEldestEntry(Map.Entry<Long, UUID> eldest) { return size() > MAX; }
    };

    public static PlantData get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlantData::load, PlantData::new, NAME);
    }

    /**
     * Removing before putting moves an existing position to the newest end; a plain put would keep
     * its old slot and leave it first in line for eviction.
     */
    public void add(BlockPos pos, UUID owner) { plants.remove(pos.m_121878_()); plants.put(pos.m_121878_(), owner); m_77762_(); }

    public boolean isEmpty() { return plants.isEmpty(); }
    public Iterator<Map.Entry<Long, UUID>> iterator() { return plants.entrySet().iterator(); }

    private static PlantData load(CompoundTag tag) {
        PlantData d = new PlantData();
        ListTag list = tag.m_128437_("plants", 10);   // 10 = compound tag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Entries failing the m_128403_ check on owner are skipped, and the size cap also
            // applies here, so a list longer than MAX keeps only its last entries.
            if (t.m_128403_("owner")) d.plants.put(t.m_128454_("pos"), t.m_128342_("owner"));
        }
        return d;
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (var e : plants.entrySet()) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.m_128356_("pos", e.getKey());
            t.m_128362_("owner", e.getValue());
            list.add(t);
        }
        tag.m_128365_("plants", list);
        return tag;
    }
}
