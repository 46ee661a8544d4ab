// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: a status effect (beneficial, harmful or neutral).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final String category;

    public MobEffect(String category) {
        this.category = category;
    }

    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        // Unregistered gives effect.unregistered here; Minecraft gives
        // effect.unregistered_sadface.
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    public boolean m_19486_() {
        return category.equals("beneficial");
    }
}
