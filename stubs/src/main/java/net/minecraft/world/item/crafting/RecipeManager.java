// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager: recipes parsed from vanilla-shaped data/*/recipes/*.json.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
        super(new Gson(), "recipes");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void m_5787_(Object prepared, ResourceManager manager, ProfilerFiller profiler) {
        // Forge recipe conditions are not checked here, so no file is skipped for failing them as
        // Forge would.
        load((Map<ResourceLocation, JsonElement>) prepared);
    }

    /** Replaces the recipes with those parsed from the given files (id -> JSON), as a reload does. */
    private void load(Map<ResourceLocation, JsonElement> files) {
        recipes.clear();
        files.forEach((id, json) -> {
            try {
                Recipe<?> recipe = parse(id, json.getAsJsonObject());
                if (recipe != null) {
                    recipes.put(id, recipe);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        });
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableCollection(recipes.values());
    }

    private static Recipe<?> parse(ResourceLocation id, JsonObject json) {
        ResourceLocation typeId = new ResourceLocation(json.get("type").getAsString());
        String type = typeId.toString();
        String kind = typeId.m_135815_();
        switch (kind) {
            case "crafting_shaped" -> {
                Map<String, Ingredient> key = new LinkedHashMap<>();
                json.getAsJsonObject("key").entrySet().forEach(e -> key.put(e.getKey(), Ingredient.fromJson(e.getValue())));
                List<Ingredient> slots = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(row -> {
                    for (char c : row.getAsString().toCharArray()) {
                        slots.add(c == ' ' ? Ingredient.f_43901_ : key.get(String.valueOf(c)));
                    }
                });
                return new SimpleRecipe(id, type, slots, result(json.get("result")));
            }
            case "crafting_shapeless" -> {
                List<Ingredient> slots = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(e -> slots.add(Ingredient.fromJson(e)));
                return new SimpleRecipe(id, type, slots, result(json.get("result")));
            }
            case "smelting", "blasting", "smoking", "campfire_cooking" -> {
                float xp = json.has("experience") ? json.get("experience").getAsFloat() : 0;
                // Every cooking type defaults to 200 ticks here, while Minecraft uses 100 for
                // blasting, smoking and campfire cooking.
                int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200;
                return new SmeltingRecipe(id, type, Ingredient.fromJson(json.get("ingredient")), result(json.get("result")), xp, time);
            }
            case "stonecutting" -> {
                ItemStack out = result(json.get("result"));
                out.m_41764_(json.has("count") ? json.get("count").getAsInt() : 1);
                return new SimpleRecipe(id, type, List.of(Ingredient.fromJson(json.get("ingredient"))), out);
            }
            case "smithing_transform" -> {
                return new SmithingTransformRecipe(id, Ingredient.fromJson(json.get("template")), Ingredient.fromJson(json.get("base")),
                        Ingredient.fromJson(json.get("addition")), result(json.get("result")));
            }
            // Other crafting_ types, such as special recipes, become empty recipes here. Any other
            // type gives null and is dropped without a log, while Minecraft throws for an
            // unsupported type.
            default -> {
                return kind.startsWith("crafting_") ? new SimpleRecipe(id, type, List.of(), ItemStack.f_41583_) : null;
            }
        }
    }

    private static ItemStack result(JsonElement json) {
        // A missing result gives EMPTY here, where Minecraft throws, and any result nbt, which
        // Forge reads, is ignored.
        if (json == null) {
            return ItemStack.f_41583_;
        }
        if (json.isJsonPrimitive()) {
            return stack(json.getAsString(), 1);
        }
        JsonObject object = json.getAsJsonObject();
        return stack(object.get("item").getAsString(), object.has("count") ? object.get("count").getAsInt() : 1);
    }

    private static ItemStack stack(String id, int count) {
        ResourceLocation key = new ResourceLocation(id);
        if (!BuiltInRegistries.f_257033_.containsKey(key)) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        Item item = BuiltInRegistries.f_257033_.getValue(key);
        return new ItemStack(item, count);
    }
}
