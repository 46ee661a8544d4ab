// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: access to the registries (all built in here).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) BuiltInRegistries.byKey(key.m_135782_());
    }
}
