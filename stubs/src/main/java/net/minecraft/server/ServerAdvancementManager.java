// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager: the advancements read from data/*/advancements/**.json.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.FrameType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        super(new Gson(), "advancements");
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void m_5787_(Object prepared, ResourceManager manager, ProfilerFiller profiler) {
        advancements.clear();
        ((Map<ResourceLocation, JsonElement>) prepared).forEach((id, json) -> advancements.put(id, parse(id, json.getAsJsonObject())));
    }

    /** Reads the vanilla advancement JSON shape: display {title, description, frame, announce_to_chat}, criteria {name: ...}. */
    private static Advancement parse(ResourceLocation id, JsonObject json) {
        // Parent, rewards, requirements and the display icon are not read, a missing title or
        // description becomes an empty component and empty criteria are accepted, where vanilla
        // reads all of these and rejects the last two cases.
        DisplayInfo display = null;
        if (json.has("display")) {
            JsonObject d = json.getAsJsonObject("display");
            display = new DisplayInfo(component(d.get("title")), component(d.get("description")),
                    d.has("frame") ? FrameType.byName(d.get("frame").getAsString()) : FrameType.TASK,
                    !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean());
        }
        List<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : List.of());
        return new Advancement(id, display, criteria);
    }

    private static Component component(JsonElement json) {
        if (json == null) return Component.m_237119_();
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        return Component.Serializer.m_130701_(json.toString());
    }
}
