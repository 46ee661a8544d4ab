// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.HopperBlockEntity: only its lookup of the container at a block.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public final class HopperBlockEntity {
    private HopperBlockEntity() {
    }

    public static Container m_59390_(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof Container container) return container;
        return level.containerAt(pos);
    }
}
