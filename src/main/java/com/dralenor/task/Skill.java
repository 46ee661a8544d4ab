package com.dralenor.task;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** The eight progression skills. Every task trains one. */
public enum Skill {
    COMBAT("iron_sword", 0xFFEA6A5E),
    MINING("iron_pickaxe", 0xFF8FB4D9),
    FARMING("wheat", 0xFF9BD45A),
    CRAFTING("crafting_table", 0xFFD9A066),
    BUILDING("bricks", 0xFFE08A5B),
    ARCANA("experience_bottle", 0xFFB98CF5),
    ADVENTURE("compass", 0xFF5AC8E0),
    COMMERCE("emerald", 0xFF5FD38D);

    public static final Skill[] VALUES = values();
    public static final int MAX_LEVEL = 50;

    private final ResourceLocation iconId;
    public final int color;

    Skill(String icon, int color) {
        this.iconId = new ResourceLocation(icon);
        this.color = color;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.m_237115_("skill.progressing." + key());
    }

    public Component description() {
        return Component.m_237115_("skill.progressing." + key() + ".desc");
    }

    public ItemStack icon() {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(iconId));
    }

    /** XP needed to climb from {@code level} to {@code level + 1}. */
    public static int xpToNext(int level) {
        // Linear cost: level 0 needs 80, level 1 needs 125, level 10 needs 530.
        return 80 + 45 * level;
    }

    /** Level reached with {@code xp}, capped at {@link #MAX_LEVEL}. */
    public static int level(int xp) {
        int level = 0;
        // Spends each level's cost in turn. Reaching the cap of 50 takes 80*50 + 45*(0+1+…+49) =
        // 4000 + 55125 = 59125 XP.
        while (level < MAX_LEVEL && xp >= xpToNext(level)) {
            xp -= xpToNext(level);
            level++;
        }
        return level;
    }

    /** XP earned inside the current level (progress bar numerator). */
    public static int xpInLevel(int xp) {
        int level = 0;
        while (level < MAX_LEVEL && xp >= xpToNext(level)) {
            xp -= xpToNext(level);
            level++;
        }
        // At the cap the bar shows no progress, and XP beyond 59125 is not reported.
        return level >= MAX_LEVEL ? 0 : xp;
    }

    // --- per-level bonus curves ------------------------------------------------

    /** Sale value of {@code units} XP: +1% per level those XP amount to. */
    public static int saleValue(int units, double pricePerUnit) {
        if (units <= 0) {
            return 0;
        }
        // The XP amount itself sets the bonus level. 300 units at 1.0 reach level 2 (205 ≤ 300 <
        // 375) and pay 300 * 1.02 = 306.
        double total = units * pricePerUnit * (1 + level(units) / 100.0);
        // The epsilon keeps a total like 305.9999999 from flooring one short. The min caps very
        // large totals before the int cast.
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(total + 1.0E-6));
    }

    /** Task bonus: +1% per level, capped at +25%. */
    public static int taskBonusPercent(int level) {
        return Math.min(level, 25);
    }

    /** Market discount permille from Commerce: 0.4% per level, capped at 10%. */
    public static int discountPermille(int commerceLevel) {
        // Level 25 already reaches the 100 permille cap, as in sellBonusPermille.
        return Math.min(commerceLevel * 4, 100);
    }

    /** Sell bonus permille from Commerce: 0.4% per level, capped at 10%. */
    public static int sellBonusPermille(int commerceLevel) {
        return Math.min(commerceLevel * 4, 100);
    }
}
