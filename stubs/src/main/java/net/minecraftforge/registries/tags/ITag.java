// Stand-in for Forge 47's net.minecraftforge.registries.tags.ITag: the members of one tag.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    boolean contains(V value);

    boolean isEmpty();
}
