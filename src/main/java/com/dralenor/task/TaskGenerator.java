package com.dralenor.task;

import com.dralenor.data.PlayerProgress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** Fills boards from the catalog, scaling the goal so the reward lands in the target band. */
public final class TaskGenerator {
    /** Chance that a daily roll uses the elite band {@link Board#ELITE_MIN}..{@link Board#ELITE_MAX}. */
    private static final float ELITE_CHANCE = 0.18f;

    /** How {@link #fill} treats tasks that are already on the board. */
    public enum Mode {
        /** Clears the board and rolls every slot. */
        REROLL,
        /** Replaces only the completed entries. */
        RESTOCK,
        /** Only fills empty slots; existing tasks are kept. */
        FILL
    }

    private TaskGenerator() {
    }

    /** Tops {@code board} up to capacity under the given {@link Mode} and writes each new
     * task's stat baseline from {@code player}. */
    public static void fill(ServerPlayer player, PlayerProgress data, Board board, Mode mode, RandomSource random) {
        List<Task> tasks = data.board(board);
        if (mode == Mode.REROLL) {
            tasks.clear();
        }
        // Drop entries beyond the board's capacity.
        while (tasks.size() > board.size) {
            tasks.remove(tasks.size() - 1);
        }

        // Keys on every board are taken, except completed entries a restock is about to replace.
        Set<String> used = new HashSet<>();
        for (Board other : Board.VALUES) {
            for (Task task : data.board(other)) {
                // Completed tasks on this board are about to be replaced by a restock, so their
                // keys stay free to roll again.
                if (other == board && mode == Mode.RESTOCK && task.done) {
                    continue;
                }
                used.add(task.key());
            }
        }

        // Roll missing slots and, on restock, completed ones.
        for (int i = 0; i < board.size; i++) {
            boolean missing = i >= tasks.size();
            // FILL and REROLL roll only slots past the end of the list. REROLL emptied the list
            // above, so every slot rolls.
            if (!missing && !(mode == Mode.RESTOCK && tasks.get(i).done)) {
                continue;
            }
            Task task = roll(board, random, used);
            if (task == null) {
                // Stops at the first slot that cannot be rolled, leaving the rest of the board
                // short.
                return; // no template fits
            }
            // The baseline is taken now, so progress counts only stat gains made after the task
            // appears.
            task.statBase = statValue(player, task);
            // Recorded before the next slot rolls, so one fill does not repeat a key until roll()
            // starts allowing duplicates.
            used.add(task.key());
            if (missing) {
                tasks.add(task);
            } else {
                tasks.set(i, task);
            }
        }
    }

    /** Picks a template + goal whose reward lands in the board's band. Unused templates are
     * preferred for the first 500 attempts; after that duplicates are allowed. Templates whose
     * reward range lies entirely outside the band are rejected. */
    @Nullable
    private static Task roll(Board board, RandomSource random, Set<String> used) {
        // Only types that actually have templates take part in the weighted pick.
        int totalWeight = 0;
        for (TaskType type : TaskType.VALUES) {
            if (!TaskCatalog.of(type).isEmpty()) {
                // Empty types are left out of the total, so the weighted pick below always lands
                // on a type with templates.
                totalWeight += type.weight;
            }
        }
        if (totalWeight == 0) {
            return null;
        }

        for (int attempt = 0; attempt < 600; attempt++) {
            boolean ignoreUsed = attempt >= 500;
            int bandMin = board.minReward;
            int bandMax = board.maxReward;
            // Elite is re-rolled on every attempt, so one daily slot may switch bands between
            // attempts.
            if (board == Board.DAILY && random.m_188501_() < ELITE_CHANCE) {
                bandMin = Board.ELITE_MIN;
                bandMax = Board.ELITE_MAX;
            }
            int roll = random.m_188503_(totalWeight);
            // Only a placeholder. roll is below the summed weight of non-empty types, so the loop
            // always assigns a candidate.
            TaskType type = TaskType.KILL;
            for (TaskType candidate : TaskType.VALUES) {
                if (TaskCatalog.of(candidate).isEmpty()) {
                    continue;
                }
                roll -= candidate.weight;
                if (roll < 0) {
                    type = candidate;
                    break;
                }
            }
            List<TaskTemplate> pool = TaskCatalog.of(type);
            TaskTemplate template = pool.get(random.m_188503_(pool.size()));
            if (ignoreUsed || !used.contains(template.key())) {
                double costMin = template.unit() * template.min();
                double costMax = template.unit() * template.max();
                // Skip templates that cannot land anywhere inside the band.
                if (costMax < bandMin || costMin > bandMax) {
                    // E.g. unit 2.0 with goals 5..20 costs 10..40, which overlaps DAILY but never
                    // HARD's 100..300.
                    continue;
                }
                // Pick a target reward in the overlap, skewed toward the low end.
                double lo = Math.max(bandMin, costMin);
                double hi = Math.min(bandMax, costMax);
                // Raising a uniform value to 1.5 biases toward lo. The median lands about 35% of
                // the way from lo to hi.
                double value = lo + (hi - lo) * Math.pow(random.m_188500_(), 1.5);
                // The goal is derived from the target reward, tidied, then clamped back into the
                // template's bounds.
                int goal = Mth.m_14045_(tidy((int) Math.round(value / template.unit())),
                        template.min(), template.max());
                // The reward is recomputed from the final goal, so tidying moves it. E.g. unit 1.5
                // and value 28 give 18.67, which rounds to 19, tidies to 20, and pays 30.
                int reward = Mth.m_14045_((int) Math.round(goal * template.unit()), bandMin, bandMax);
                return new Task(template.type(), template.target(), template.icon(), template.skill(),
                        goal, reward, template.divisor());
            }
        }
        return null;
    }

    /** Rounds amounts so they read like something a person would write. */
    private static int tidy(int amount) {
        if (amount <= 12) {
            // Small counts stay exact. Any value at or below 0 becomes 1.
            return Math.max(1, amount);
        }
        if (amount <= 50) {
            // E.g. 47 becomes 45 and 13 becomes 15.
            return Math.round(amount / 5f) * 5;
        }
        if (amount <= 300) {
            return Math.round(amount / 10f) * 10;
        }
        if (amount <= 2000) {
            return Math.round(amount / 50f) * 50;
        }
        return Math.round(amount / 100f) * 100;
    }

    /** Current raw statistic backing a stat-mode task (0 for other types). */
    public static long statValue(ServerPlayer player, Task task) {
        if (task.type == TaskType.USE) {
            if (!ForgeRegistries.ITEMS.containsKey(task.target)) {
                return 0L;
            }
            Item item = ForgeRegistries.ITEMS.getValue(task.target);
            // The running use count for this item. The task snapshots it at creation, and progress
            // is measured from that snapshot.
            return player.m_8951_().m_13015_(Stats.f_12982_.m_12902_(item));
        }
        if (task.type == TaskType.STAT) {
            // A stat id that does not resolve gives 0.
            ResourceLocation stat = BuiltInRegistries.f_256771_.m_7745_(task.target);
            return stat == null ? 0L : player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(stat));
        }
        return 0L;
    }
}
