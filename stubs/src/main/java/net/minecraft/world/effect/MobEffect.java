// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: a status effect (beneficial/harmful/neutral, colour).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final String category;
    private final int color;
    private final boolean instant;

    public MobEffect(String category, int color, boolean instant) {
        this.category = category;
        this.color = color;
        this.instant = instant;
    }

    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    public boolean m_19486_() {
        return category.equals("beneficial");
    }

    /** "beneficial", "harmful" or "neutral". */
    public String category() {
        return category;
    }

    public int color() {
        return color;
    }

}
