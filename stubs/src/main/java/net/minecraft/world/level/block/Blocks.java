// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks: the block constants the mod reads (all blocks come from content/blocks.json).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block f_50016_ = get("air");
    public static final Block f_50621_ = get("cartography_table");

    private Blocks() {
    }

    public static Block get(String id) {
        return BuiltInRegistries.BLOCK.getValue(new ResourceLocation(id));
    }
}
