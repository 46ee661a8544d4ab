// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags: item tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> f_13180_ = create(new ResourceLocation("saplings"));
    public static final TagKey<Item> f_13149_ = create(new ResourceLocation("flowers"));
    public static final TagKey<Item> f_13143_ = create(new ResourceLocation("leaves"));

    private ItemTags() {
    }

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.ITEM, id);
    }
}
