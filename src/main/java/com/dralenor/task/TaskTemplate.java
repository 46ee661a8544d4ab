package com.dralenor.task;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One possible task definition. {@code unit} is the reward per counted unit; {@code min} and
 * {@code max} bound the goal.
 */
public record TaskTemplate(TaskType type, ResourceLocation target, @Nullable ResourceLocation icon, Skill skill,
                           double unit, int min, int max, int divisor) {
    public String key() {
        // Must match Task.key(), so TaskGenerator's used-key set compares templates against tasks
        // already on the boards.
        return type.ordinal() + ":" + target;
    }

    @Override
    @Nullable
    public ResourceLocation icon() {
        return icon;
    }
}
