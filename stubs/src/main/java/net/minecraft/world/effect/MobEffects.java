// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects: the vanilla effects (defined in content/mob_effects.json).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final MobEffect f_19596_ = get("speed");
    public static final MobEffect f_19597_ = get("slowness");
    public static final MobEffect f_19598_ = get("haste");
    public static final MobEffect f_19599_ = get("mining_fatigue");
    public static final MobEffect f_19600_ = get("strength");
    public static final MobEffect f_19601_ = get("instant_health");
    public static final MobEffect f_19602_ = get("instant_damage");
    public static final MobEffect f_19603_ = get("jump_boost");
    public static final MobEffect f_19604_ = get("nausea");
    public static final MobEffect f_19605_ = get("regeneration");
    public static final MobEffect f_19606_ = get("resistance");
    public static final MobEffect f_19607_ = get("fire_resistance");
    public static final MobEffect f_19608_ = get("water_breathing");
    public static final MobEffect f_19609_ = get("invisibility");
    public static final MobEffect f_19610_ = get("blindness");
    public static final MobEffect f_19611_ = get("night_vision");
    public static final MobEffect f_19612_ = get("hunger");
    public static final MobEffect f_19613_ = get("weakness");
    public static final MobEffect f_19614_ = get("poison");
    public static final MobEffect f_19615_ = get("wither");
    public static final MobEffect f_19616_ = get("health_boost");
    public static final MobEffect f_19617_ = get("absorption");
    public static final MobEffect f_19618_ = get("saturation");
    public static final MobEffect f_19619_ = get("glowing");
    public static final MobEffect f_19620_ = get("levitation");
    public static final MobEffect f_19621_ = get("luck");
    public static final MobEffect f_19590_ = get("unluck");
    public static final MobEffect f_19591_ = get("slow_falling");
    public static final MobEffect f_19592_ = get("conduit_power");
    public static final MobEffect f_19593_ = get("dolphins_grace");
    public static final MobEffect f_19594_ = get("bad_omen");
    public static final MobEffect f_19595_ = get("hero_of_the_village");
    public static final MobEffect f_216964_ = get("darkness");

    private MobEffects() {
    }

    private static MobEffect get(String id) {
        return BuiltInRegistries.MOB_EFFECT.getValue(new ResourceLocation(id));
    }
}
