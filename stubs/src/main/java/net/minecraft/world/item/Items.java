// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items: the item constants the mod reads (all items come from content/items.json).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item f_41852_ = get("air");
    public static final Item f_42690_ = get("enchanted_book");
    public static final Item f_42517_ = get("book");
    public static final Item f_42516_ = get("paper");
    public static final Item f_42589_ = get("potion");
    public static final Item f_42736_ = get("splash_potion");
    public static final Item f_42738_ = get("tipped_arrow");
    public static final Item f_42739_ = get("lingering_potion");
    public static final Item f_42656_ = get("name_tag");
    public static final Item f_42616_ = get("emerald");
    public static final Item f_42612_ = get("experience_bottle");
    public static final Item f_42614_ = get("writable_book");
    public static final Item f_42009_ = get("chest");
    public static final Item f_42415_ = get("diamond");
    public static final Item f_42534_ = get("lapis_lazuli");
    public static final Item f_151053_ = get("raw_gold");
    public static final Item f_151049_ = get("amethyst_shard");
    public static final Item f_42584_ = get("ender_pearl");
    public static final Item f_42545_ = get("ender_eye");
    public static final Item f_42383_ = get("iron_sword");
    public static final Item f_42385_ = get("iron_pickaxe");
    public static final Item f_42405_ = get("wheat");
    public static final Item f_42404_ = get("wheat_seeds");
    public static final Item f_41995_ = get("bricks");
    public static final Item f_41960_ = get("crafting_table");
    public static final Item f_41962_ = get("furnace");
    public static final Item f_42543_ = get("brewing_stand");
    public static final Item f_42523_ = get("fishing_rod");
    public static final Item f_42500_ = get("bone");
    public static final Item f_42406_ = get("bread");
    public static final Item f_42398_ = get("stick");
    public static final Item f_42448_ = get("lava_bucket");
    public static final Item f_42522_ = get("compass");

    private Items() {
    }

    /**
     * Minecraft's Items has no lookup method like this one. The constants above are read from the
     * item registry when this class loads, while Minecraft's Items creates and registers these
     * items itself.
     */
    public static Item get(String id) {
        return BuiltInRegistries.f_257033_.getValue(new ResourceLocation(id));
    }
}
