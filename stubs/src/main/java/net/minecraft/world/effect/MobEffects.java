// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects: the vanilla effects (defined in content/mob_effects.json).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Looks up only thirteen effects by id in a registry, while vanilla MobEffects creates and
 * registers every vanilla effect itself.
 */
public final class MobEffects {
    public static final MobEffect f_19596_ = get("speed");
    public static final MobEffect f_19598_ = get("haste");
    public static final MobEffect f_19600_ = get("strength");
    public static final MobEffect f_19603_ = get("jump_boost");
    public static final MobEffect f_19604_ = get("nausea");
    public static final MobEffect f_19605_ = get("regeneration");
    public static final MobEffect f_19606_ = get("resistance");
    public static final MobEffect f_19607_ = get("fire_resistance");
    public static final MobEffect f_19608_ = get("water_breathing");
    public static final MobEffect f_19611_ = get("night_vision");
    public static final MobEffect f_19612_ = get("hunger");
    public static final MobEffect f_19621_ = get("luck");
    public static final MobEffect f_19591_ = get("slow_falling");

    private MobEffects() {
    }

    private static MobEffect get(String id) {
        return BuiltInRegistries.MOB_EFFECT.getValue(new ResourceLocation(id));
    }
}
