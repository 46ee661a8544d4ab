// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor: a level as events hand it out.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter {
    boolean m_5776_();
}
