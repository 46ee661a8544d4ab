// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader: loaded chunks and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean m_46749_(BlockPos pos);

    int m_46803_(BlockPos pos);
}
