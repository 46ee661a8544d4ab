package com.dralenor;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Knows the dimensions in which the pack's menus and perks stay off, recognised by the
 * namespace of the dimension key.
 */
public final class Sealed {
    private static final Set<String> NAMESPACES = Set.of("chance");

    private Sealed() {}

    public static boolean is(ResourceKey<Level> dimension) {
        // Only the namespace is compared, so every dimension of a listed namespace counts as
        // sealed.
        return NAMESPACES.contains(dimension.m_135782_().m_135827_());
    }

    public static boolean in(Entity entity) {
        // A null entity counts as not sealed.
        return entity != null && is(entity.m_9236_().m_46472_());
    }
}
