// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient: items and/or item tags that fit a recipe slot.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of());
    private final List<String> values;

    private Ingredient(List<String> values) {
        this.values = List.copyOf(values);
    }

    /** From recipe JSON: {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient fromJson(JsonElement json) {
        List<String> values = new ArrayList<>();
        if (json != null && json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> values.add(value(e.getAsJsonObject())));
        } else if (json != null && json.isJsonObject()) {
            values.add(value(json.getAsJsonObject()));
        }
        // An empty array or a null element gives EMPTY here, while Minecraft throws for both.
        return values.isEmpty() ? f_43901_ : new Ingredient(values);
    }

    private static String value(JsonObject json) {
        return json.has("tag") ? "#" + json.get("tag").getAsString() : json.get("item").getAsString();
    }

    public ItemStack[] m_43908_() {
        List<ItemStack> stacks = new ArrayList<>();
        for (String value : values) {
            if (value.startsWith("#")) {
                for (Item item : BuiltInRegistries.f_257033_.getTag(ItemTags.create(new ResourceLocation(value.substring(1))))) {
                    stacks.add(new ItemStack(item));
                }
            } else if (BuiltInRegistries.f_257033_.containsKey(new ResourceLocation(value))) {
                stacks.add(new ItemStack(BuiltInRegistries.f_257033_.getValue(new ResourceLocation(value))));
            }
        }
        return stacks.toArray(new ItemStack[0]);
    }

    public boolean m_43947_() {
        return values.isEmpty();
    }

    public boolean test(ItemStack stack) {
        // A null stack matches an empty ingredient here, while Minecraft's test returns false for
        // null.
        if (stack == null || stack.m_41619_()) {
            return values.isEmpty();
        }
        for (ItemStack candidate : m_43908_()) {
            if (candidate.m_150930_(stack.m_41720_())) {
                return true;
            }
        }
        return false;
    }
}
