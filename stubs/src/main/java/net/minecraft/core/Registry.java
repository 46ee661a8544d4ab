// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: id <-> value lookup with raw int ids, iterable.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    int m_7447_(T value);

    T m_7745_(ResourceLocation id);

    boolean m_7804_(ResourceLocation id);

    T m_7942_(int rawId);

    ResourceLocation m_7981_(T value);

    ResourceKey<? extends Registry<T>> key();
}
