// Stand-in for Minecraft 1.20.1's net.minecraft.stats.ServerStatsCounter: a player's stats, kept in stats/UUID.json of the world.
package net.minecraft.stats;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter extends StatsCounter {
    private static final List<StatType<?>> TYPES = List.of(Stats.f_12949_, Stats.f_12981_, Stats.f_12982_, Stats.f_12983_,
            Stats.f_12984_, Stats.f_12985_, Stats.f_12986_, Stats.f_12987_, Stats.f_12988_);
    private final Path file;
    private boolean dirty;

    public ServerStatsCounter(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                // A malformed file makes the parser throw here, where vanilla logs the parse error
                // and carries on.
                load(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read stats " + file, e);
            }
        }
    }

    @Override
    public void setValue(Player player, Stat<?> stat, int value) {
        super.setValue(player, stat, value);
        dirty = true;
    }

    /** Vanilla layout: {"stats": {"minecraft:mined": {"minecraft:stone": 3}}, "DataVersion": 3465}. */
    public void save() {
        // Writes nothing when no stat changed since load or the last save, where vanilla's save
        // always writes the file.
        if (!dirty) return;
        JsonObject groups = new JsonObject();
        for (Map.Entry<Stat<?>, Integer> e : stats.entrySet()) {
            String[] name = e.getKey().name().split(":", 2);
            String type = name[0].replaceFirst("\\.", ":");
            if (!groups.has(type)) groups.add(type, new JsonObject());
            groups.getAsJsonObject(type).addProperty(name[1].replaceFirst("\\.", ":"), e.getValue());
        }
        JsonObject root = new JsonObject();
        root.add("stats", groups);
        root.addProperty("DataVersion", 3465);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write throws, where vanilla logs the error and carries on.
            throw new UncheckedIOException("Could not save stats " + file, e);
        }
        dirty = false;
    }

    private void load(JsonObject root) {
        JsonObject groups = root.has("stats") ? root.getAsJsonObject("stats") : new JsonObject();
        for (Map.Entry<String, JsonElement> group : groups.entrySet()) {
            StatType<?> type = typeNamed(group.getKey().replace(':', '.'));
            if (type == null) continue;
            for (Map.Entry<String, JsonElement> entry : group.getValue().getAsJsonObject().entrySet()) {
                Stat<?> stat = stat(type, ResourceLocation.m_135820_(entry.getKey()));
                if (stat != null) stats.put(stat, entry.getValue().getAsInt());
            }
        }
    }

    private static StatType<?> typeNamed(String name) {
        for (StatType<?> type : TYPES) if (type.name().equals(name)) return type;
        return null;
    }

    private static <T> Stat<T> stat(StatType<T> type, ResourceLocation id) {
        T value = id == null ? null : type.m_12893_().m_7745_(id);
        return value == null ? null : type.m_12902_(value);
    }
}
