package com.dralenor.economy;

import java.util.Locale;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The three investment funds. Each has its own return distribution:
 * <ul>
 *   <li><b>Village</b> — the steady domestic index: small gains that never
 *       booms and never crashes.</li>
 *   <li><b>Guild</b> — the merchants' guild: decent growth, and every so often
 *       a boom — or a bust.</li>
 *   <li><b>Nether</b> — the riskiest: big booms and deep crashes.</li>
 * </ul>
 */
public enum Fund {
    /**
     * Arguments are per-day drift and sigma, then boom chance/min/max and crash chance/min/max.
     * For example, NETHER has a 6% chance of +20..70% and a 6% chance of -15..45%.
     */
    VILLAGE("emerald", -10497139,
            0.0004, 0.003,
            0.00, 0.00, 0.00,   // boom: chance, min, max
            0.00, 0.00, 0.00),  // crash: never

    GUILD("gold_ingot", -605115,
            0.0008, 0.018,
            0.03, 0.06, 0.14,
            0.03, 0.06, 0.13),

    NETHER("blaze_powder", -1414562,
            0.0015, 0.05,
            0.06, 0.20, 0.70,
            0.06, 0.15, 0.45);

    public static final Fund[] VALUES = values();

    private final ResourceLocation iconId;
    public final int color;
    private final double drift, sigma;
    private final double boomChance, boomMin, boomMax;
    private final double crashChance, crashMin, crashMax;

    Fund(String icon, int color,
            double drift, double sigma,
            double boomChance, double boomMin, double boomMax,
            double crashChance, double crashMin, double crashMax) {
        this.iconId = new ResourceLocation(icon);
        this.color = color;
        this.drift = drift;
        this.sigma = sigma;
        this.boomChance = boomChance;
        this.boomMin = boomMin;
        this.boomMax = boomMax;
        this.crashChance = crashChance;
        this.crashMin = crashMin;
        this.crashMax = crashMax;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.m_237115_("fund.progressing." + key());
    }

    public Component description() {
        return Component.m_237115_("fund.progressing." + key() + ".desc");
    }

    public ItemStack icon() {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(iconId));
    }

    /**
     * One day's return for this fund. Deterministic in (worldSeed, day), seeded
     * per fund; never below -60%.
     */
    public double step(long worldSeed, long day) {
        // A fresh Random is seeded on every call, so one (seed, day, fund) always yields the same
        // return. The draws run gaussian, then jump, then size, and adding a draw shifts every
        // later value.
        Random r = new Random(worldSeed * 31L + day * -7046029254386353131L + ordinal() * -4417276706812531889L);
        double rate = drift + sigma * r.nextGaussian();
        double jump = r.nextDouble();
        if (jump < boomChance) {
            rate += boomMin + (boomMax - boomMin) * r.nextDouble();
        } else if (jump < boomChance + crashChance) {
            rate -= crashMin + (crashMax - crashMin) * r.nextDouble();
        }
        // The floor keeps 1 + rate at or above 0.4.
        return Math.max(-0.60, rate);
    }
}
