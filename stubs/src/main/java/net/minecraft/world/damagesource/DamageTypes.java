// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: damage type keys (registry filled from content/misc.json).
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> f_268440_ = key("thorns");

    private DamageTypes() {
    }

    public static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation(id));
    }

    /** Whether a damage type is in a damage type tag (from content/tags.json). */
    public static boolean is(ResourceKey<DamageType> type, TagKey<DamageType> tag) {
        DamageType value = BuiltInRegistries.DAMAGE_TYPE.m_7745_(type.m_135782_());
        return value != null && BuiltInRegistries.DAMAGE_TYPE.isIn(value, tag);
    }
}
