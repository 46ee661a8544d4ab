package com.dralenor.task;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** The three task boards and the reward band their tasks pay from. */
public enum Board {
    /**
     * Arguments are slot count, then the inclusive reward band that TaskGenerator clamps every
     * reward into.
     */
    DAILY(27, 10, 30),
    HARD(18, 100, 300),
    SIMPLE(18, 1, 25);

    /**
     * Cached once so loops don't clone a fresh array on each values() call.
     */
    public static final Board[] VALUES = values();

    /** Reward band used when a daily task is rolled as "elite". */
    public static final int ELITE_MIN = 35;
    public static final int ELITE_MAX = 80;

    /** Number of task slots on the board. */
    public final int size;
    public final int minReward;
    public final int maxReward;

    Board(int size, int minReward, int maxReward) {
        this.size = size;
        this.minReward = minReward;
        this.maxReward = maxReward;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.m_237115_("board.progressing." + key());
    }
}
