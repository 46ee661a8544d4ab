// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potion: a potion kind with its effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, List<MobEffectInstance> effects) {
        this.name = name;
        this.effects = List.copyOf(effects);
    }

    /** Name key: prefix + the base name ("long_"/"strong_" variants share their base's name). */
    public String m_43492_(String prefix) {
        return prefix + (name != null ? name : String.valueOf(BuiltInRegistries.POTION.getKey(this).m_135815_()));
    }

    public List<MobEffectInstance> m_43488_() {
        return effects;
    }

    public static Potion m_43489_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Potions.f_43598_ : BuiltInRegistries.POTION.m_7745_(key);
    }
}
