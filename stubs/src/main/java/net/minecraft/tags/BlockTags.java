// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags: block tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13061_ = create(new ResourceLocation("base_stone_overworld"));
    public static final TagKey<Block> f_13062_ = create(new ResourceLocation("base_stone_nether"));
    public static final TagKey<Block> f_144274_ = create(new ResourceLocation("dirt"));
    public static final TagKey<Block> f_144280_ = create(new ResourceLocation("mineable/axe"));

    private BlockTags() {
    }

    public static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.BLOCK, id);
    }
}
