package com.dralenor.economy;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dralenor.Progressing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Loads item value seeds from data/&lt;namespace&gt;/progressing_values/*.json and hands them to Values.
 */
public class ValueLoader extends SimpleJsonResourceReloadListener {

    public ValueLoader() {
        // Files are read from data/<namespace>/progressing_values/.
        super(new Gson(), "progressing_values");
    }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Keeps insertion order, so Values receives the items in the order of their final
        // override.
        Map<String, Double> seeds = new LinkedHashMap<>();
        // Files are read in sorted order; for the same item, a later file overrides an earlier one.
        for (Map.Entry<ResourceLocation, JsonElement> file : new TreeMap<>(files).entrySet()) {
            try {
                JsonObject values = GsonHelper.m_13930_(GsonHelper.m_13918_(file.getValue(), "root"), "values");
                for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                    seeds.remove(entry.getKey()); // re-add at the end, so the insertion order follows the last override
                    seeds.put(entry.getKey(), GsonHelper.m_144769_(entry.getValue(), entry.getKey()));
                }
            } catch (RuntimeException e) {
                Progressing.LOGGER.error("Could not read item values from {}", file.getKey(), e);
            }
        }
        Progressing.LOGGER.info("Loaded {} item value seeds", seeds.size());
        // Runs even when every file fails or none exist, handing Values an empty map.
        Values.setSeeds(seeds);
    }

    protected void m_5787_(Object o, ResourceManager manager, ProfilerFiller filler) {
        apply((Map) o, manager, filler);
    }
}
