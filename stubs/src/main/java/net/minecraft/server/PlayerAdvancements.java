// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements: a player's advancement progress, kept in advancements/UUID.json.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Path file;
    private final ServerAdvancementManager manager;
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(Path file, ServerAdvancementManager manager) {
        this.file = file;
        this.manager = manager;
        if (Files.isRegularFile(file)) load();
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** Grants every criterion; true when it was not done before. */
    public boolean awardAll(Advancement advancement) {
        boolean wasDone = m_135996_(advancement).m_8193_();
        if (advancement.getCriteria().isEmpty()) m_135996_(advancement).grantProgress("impossible");
        for (String criterion : advancement.getCriteria()) m_135996_(advancement).grantProgress(criterion);
        return !wasDone;
    }

    public void save() {
        JsonObject root = new JsonObject();
        progress.forEach((advancement, p) -> {
            if (p.completed().isEmpty()) return;
            JsonObject entry = new JsonObject();
            JsonObject criteria = new JsonObject();
            // Criterion times are written as numbers, where vanilla writes each as a formatted
            // date string, so these files do not match vanilla's.
            p.completed().forEach((name, time) -> criteria.addProperty(name, time));
            entry.add("criteria", criteria);
            entry.addProperty("done", p.m_8193_());
            root.add(advancement.getId().toString(), entry);
        });
        root.addProperty("DataVersion", 3465);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save advancements " + file, e);
        }
    }

    private void load() {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                ResourceLocation id = ResourceLocation.m_135820_(e.getKey());
                Advancement advancement = id == null ? null : manager.m_136041_(id);
                if (advancement == null || !e.getValue().isJsonObject()) continue;
                JsonObject criteria = e.getValue().getAsJsonObject().getAsJsonObject("criteria");
                if (criteria == null) continue;
                for (Map.Entry<String, JsonElement> c : criteria.entrySet()) m_135996_(advancement).completed().put(c.getKey(), c.getValue().getAsLong());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read advancements " + file, e);
        }
    }
}
