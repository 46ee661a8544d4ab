/*
 * Keeps the mod's server-wide save data in the overworld's data storage under the name
 * "progressing": per-player progress keyed by UUID, a fund market and a world record. get loads it
 * from disk or creates it empty. Changes reach disk only after the data is marked dirty, which
 * player does when it creates a player and funds does when advancing reports a change.
 */
package com.dralenor.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class EconomyData extends SavedData {
    private static final String NAME = "progressing";
    private final Map<UUID, PlayerProgress> players = new HashMap<>();
    private FundMarket funds = new FundMarket();
    private World world = new World();

    public static EconomyData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(EconomyData::load, EconomyData::new, NAME);
    }

    /**
     * Creates an entry and marks the data dirty on first lookup only; known returns null for an
     * unseen player and creates nothing.
     */
    public PlayerProgress player(UUID id) {
        return players.computeIfAbsent(id, key -> {
            m_77762_();
            return new PlayerProgress();
        });
    }

    public World world() {
        return world;
    }

    public Map<UUID, PlayerProgress> players() {
        return players;
    }

    public PlayerProgress known(UUID id) {
        return players.get(id);
    }

    public FundMarket funds(long day, long worldSeed) {
        if (funds.advance(day, worldSeed)) m_77762_();
        return funds;
    }

    private static EconomyData load(CompoundTag tag) {
        EconomyData data = new EconomyData();
        // Player entries without an id are skipped. funds always loads, from an empty tag when
        // absent, while world is replaced only if a compound is stored.
        ListTag list = tag.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128403_("id")) data.players.put(entry.m_128342_("id"), PlayerProgress.load(entry.m_128469_("data")));
        }
        data.funds = FundMarket.load(tag.m_128469_("funds"));
        if (tag.m_128425_("world", 10)) data.world = World.load(tag.m_128469_("world"));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, PlayerProgress> entry : players.entrySet()) {
            CompoundTag player = new CompoundTag();
            player.m_128362_("id", entry.getKey());
            player.m_128365_("data", entry.getValue().save());
            list.add(player);
        }
        tag.m_128365_("players", list);
        tag.m_128365_("funds", funds.save());
        tag.m_128365_("world", world.save());
        return tag;
    }
}
