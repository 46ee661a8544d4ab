// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatType: a family of stats over a registry (mined blocks, crafted items...).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class StatType<T> {
    private final MappedRegistry<T> registry;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(MappedRegistry<T> registry) {
        this.registry = registry;
    }

    public synchronized Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public MappedRegistry<T> m_12893_() {
        return registry;
    }

    String name() {
        ResourceLocation id = BuiltInRegistries.STAT_TYPE.getKey(this);
        return id == null ? "unregistered" : id.toString().replace(':', '.');
    }

    String keyOf(T value) {
        ResourceLocation id = registry.getKey(value);
        return id == null ? String.valueOf(value) : id.toString().replace(':', '.');
    }
}
