package com.dralenor.task;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The task types. Stat-backed types ({@link #USE}, {@link #STAT}) track progress against a
 * snapshot of the player's vanilla statistics. The type's weight controls how often it is
 * picked; uniqueness on the boards is by template key (type + target).
 */
public enum TaskType {
    /**
     * Arguments are target kind, skill, and relative pick weight. Weights total 113, so KILL's 14
     * is about 12% when every type has templates. Ordinals are saved and form keys, so reordering
     * shifts existing data.
     */
    KILL(Target.ENTITY, Skill.COMBAT, 14),
    MINE(Target.BLOCK, Skill.MINING, 12),
    HARVEST(Target.BLOCK, Skill.FARMING, 5),
    PLANT(Target.BLOCK, Skill.FARMING, 5),
    PLACE(Target.BLOCK, Skill.BUILDING, 8),
    CRAFT(Target.ITEM, Skill.CRAFTING, 12),
    SMELT(Target.ITEM, Skill.CRAFTING, 7),
    BREW(Target.POTION, Skill.ARCANA, 5),
    FISH(Target.ITEM, Skill.ADVENTURE, 3),
    BREED(Target.ENTITY, Skill.FARMING, 5),
    TAME(Target.ENTITY, Skill.FARMING, 2),
    EAT(Target.ITEM, Skill.ADVENTURE, 6),
    USE(Target.ITEM, Skill.ADVENTURE, 6),
    BURN(Target.ITEM, Skill.ADVENTURE, 3),
    /** Pickup — counts items collected. */
    COLLECT(Target.ITEM, Skill.ADVENTURE, 10),
    STAT(Target.STAT, Skill.ADVENTURE, 10);

    public static final TaskType[] VALUES = values();

    public enum Target {ENTITY, BLOCK, ITEM, POTION, STAT}

    public final Target target;
    public final Skill skill;
    public final int weight;

    TaskType(Target target, Skill skill, int weight) {
        this.target = target;
        this.skill = skill;
        this.weight = weight;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether progress is read from the player's statistics. */
    public boolean statBacked() {
        // Only these two get a nonzero snapshot from TaskGenerator.statValue. Every other type
        // gets 0 there.
        return this == USE || this == STAT;
    }

    /** Icon used when no representative item can be derived from the target. */
    public Item fallbackIcon() {
        switch (this) {
            case KILL:
                return Items.f_42383_;
            case MINE:
                return Items.f_42385_;
            case HARVEST:
                return Items.f_42405_;
            case PLANT:
                return Items.f_42404_;
            case PLACE:
                return Items.f_41995_;
            case CRAFT:
                return Items.f_41960_;
            case SMELT:
                return Items.f_41962_;
            case BREW:
                return Items.f_42543_;
            case FISH:
                return Items.f_42523_;
            case BREED:
                return Items.f_42405_;
            case TAME:
                return Items.f_42500_;
            case EAT:
                return Items.f_42406_;
            case USE:
                return Items.f_42398_;
            case BURN:
                return Items.f_42448_;
            case COLLECT:
                return Items.f_42009_;
            case STAT:
            // STAT shares the default branch with any unlisted constant.
            default:
                return Items.f_42522_;
        }
    }
}
