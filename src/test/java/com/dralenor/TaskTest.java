/*
 * Exercises the task boards, task payouts and the Skill formulas through a Game harness that runs
 * commands and sends packets, and that exposes the server-side PlayerProgress and the client's
 * ClientState mirror. The tests mostly edit progress directly, by marking tasks done or swapping
 * in hand-built tasks. They then run commands and check coins, skill XP and task state on both
 * sides. Each Game is opened in try-with-resources, so it is closed even when an assertion fails.
 * skillCurves needs no game and checks the static Skill rules on their own.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.net.Packets;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;
import com.dralenor.task.TaskGenerator;
import com.dralenor.task.TaskType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class TaskTest {
    /**
     * Builds a task whose skill is the one its type carries and passes null and 1 for the two
     * remaining constructor arguments; target must parse as a "namespace:path" resource location.
     */
    private static Task task(TaskType type, String target, int goal, int reward) {
        return new Task(type, new ResourceLocation(target), null, type.skill, goal, reward, 1);
    }

    /** Marks every rolled task done so only the tasks a test puts on a board can move. */
    private static void settle(PlayerProgress p) {
        for (Board board : Board.VALUES) p.board(board).forEach(t -> t.done = true);
    }

    /** 27/18/18 rolled on the first day and synced; a new day rerolls Daily and replaces finished Hard tasks only. */
    @Test
    void boardsRollAndANewDayRerolls() {
        try (Game game = new Game()) {
            // The checks that follow read ClientState, so the test expects this key press to sync
            // every board to the client.
            game.run("key u");
            for (Board board : Board.VALUES) {
                // Each board holds exactly board.size tasks on the server and the same count on
                // the client.
                assertEquals(board.size, game.progress().board(board).size());
                assertEquals(board.size, ClientState.boards.get(board).size());
            }
            PlayerProgress p = game.progress();
            // Keys are captured before the day passes, so a reroll shows up as a different key
            // list.
            List<String> daily = p.board(Board.DAILY).stream().map(Task::key).toList();
            // Hard slot 0 is marked finished and slot 1 is left open, to show that the new day
            // replaces only the finished one.
            Task finished = p.board(Board.HARD).get(0), open = p.board(Board.HARD).get(1);
            finished.done = true;
            // 24000 ticks is one Minecraft day; ten more ticks then run so the server handles the
            // change.
            game.run("time add 24000", "tick 10");
            assertNotEquals(daily, p.board(Board.DAILY).stream().map(Task::key).toList());
            assertTrue(p.board(Board.DAILY).stream().noneMatch(t -> t.done));
            // These are compared by identity: slot 0 must hold a new, unfinished Task object,
            // while slot 1 must be the very same object, not a copy.
            assertTrue(p.board(Board.HARD).get(0) != finished && !p.board(Board.HARD).get(0).done);
            assertTrue(p.board(Board.HARD).get(1) == open);
            // After one day passes, lastDay is expected to read 1.
            assertEquals(1, p.lastDay);
            // The rerolled Daily board is expected on the client as well.
            assertEquals(p.board(Board.DAILY).get(0).key(), ClientState.boards.get(Board.DAILY).get(0).key());
        }
    }

    /** Kills, mining (not self-placed blocks), eating count; a finished task pays coins and skill XP, the
     *  last Daily pays the sweep bonus; creative play gets nothing. */
    @Test
    void playAdvancesTasksAndPays() {
        try (Game game = new Game()) {
            PlayerProgress p = game.progress();
            settle(p);
            p.board(Board.DAILY).get(0).done = false;
            // settle left every other Daily task done, so finishing this 20-coin bread task
            // completes the whole Daily board, and the test expects the 100-coin sweep bonus on
            // top.
            p.board(Board.DAILY).set(0, task(TaskType.EAT, "minecraft:bread", 1, 20));
            p.board(Board.SIMPLE).set(0, task(TaskType.KILL, "minecraft:zombie", 2, 10));
            Task mine = task(TaskType.MINE, "minecraft:stone", 3, 5);
            // Goal 3 and reward 5; it is held in a local so its progress and done flag can be read
            // directly later.
            p.board(Board.SIMPLE).set(1, mine);
            game.run("give bread", "food 10", "eat bread");
            // 20 for the bread task plus the 100-coin sweep bonus gives 120.
            assertEquals(20 + 100, p.coins);
            assertTrue(p.sweepClaimed);
            // Skill XP is expected to equal the task's reward, 20, credited to the skill of the
            // EAT type.
            assertEquals(20, p.skillXp[Skill.ADVENTURE.ordinal()]);
            game.run("kill zombie");
            // The first kill only brings the zombie task to 1 of 2, so the only extra coins are
            // the advancement's 20.
            assertEquals(120 + 20, p.coins); // the first kill also earns the Monster Hunter advancement (task frame)
            game.run("kill zombie");
            // The second kill finishes the task: 140 + 10 = 150, and its reward of 10 also becomes
            // 10 Combat XP.
            assertEquals(150, p.coins);
            assertEquals(10, p.skillXp[Skill.COMBAT.ordinal()]);
            // The bread and zombie tasks are the two finished ones; the mining task is still open.
            assertEquals(2, p.tasksDone);
            game.run("break stone");
            assertEquals(1, mine.progress);
            // A block the player placed and then broke is expected not to count, so progress stays
            // at 1.
            game.run("give stone", "place stone ~5 ~ ~", "break ~5 ~ ~");
            assertEquals(1, mine.progress);
            // Breaking stone in creative mode must not advance the task either.
            game.player().setGameMode(GameType.CREATIVE);
            game.run("break stone");
            assertEquals(1, mine.progress);
            game.player().setGameMode(GameType.SURVIVAL);
            // Two more survival breaks reach the goal of 3 and pay 5 coins: 150 + 5 = 155.
            game.run("break stone", "break stone");
            assertTrue(mine.done);
            assertEquals(155, p.coins);
        }
    }

    /** Selling a skill's XP pays Skill.saleValue at the quoted price; stale and skill_empty otherwise. */
    @Test
    void sellingSkillXp() {
        try (Game game = new Game()) {
            // Mining XP is set directly on the server; the key press then syncs the per-XP rate to
            // ClientState.skillPerXp.
            game.progress().skillXp[Skill.MINING.ordinal()] = 500;
            game.run("key u");
            // The price is computed from the client's rate, the way the client would quote it.
            int price = Skill.saleValue(500, ClientState.skillPerXp);
            assertTrue(price > 0);
            // A quote one coin off is rejected as stale and pays nothing, so the server checks the
            // quote against its own price.
            game.send(new Packets.SellSkill(Skill.MINING.ordinal(), price + 1));
            assertEquals("stale", Game.feedback());
            assertEquals(0, game.progress().coins);
            game.send(new Packets.SellSkill(Skill.MINING.ordinal(), price));
            assertEquals(price, game.progress().coins);
            // The sale empties the skill: the client sees 0 Mining XP, and a repeat sale is
            // refused as skill_empty.
            assertEquals(0, ClientState.skillXp[Skill.MINING.ordinal()]);
            game.send(new Packets.SellSkill(Skill.MINING.ordinal(), price));
            assertEquals("skill_empty", Game.feedback());
        }
    }

    /** Boss bounties (doubled the first time) and advancement coins by frame. */
    @Test
    void bossBountiesAndAdvancementCoins() {
        try (Game game = new Game()) {
            // 3020 is 3000 for a first wither, which is double the bounty, plus 20 for the Monster
            // Hunter advancement.
            game.run("kill wither");
            assertEquals(3000 + 20, game.progress().coins); // with the Monster Hunter advancement
            game.run("kill wither");
            // The second kill pays the single bounty: 4520 - 3020 = 1500.
            assertEquals(4520, game.progress().coins);
            assertEquals(2, game.progress().bossKills.get("minecraft:wither"));
            // Paid by frame: kill_all_mobs is a challenge (+180), end/elytra is a goal (+60) and
            // shoot_arrow is a task (+20), which matches the 20 paid for Monster Hunter.
            game.run("advancement adventure/kill_all_mobs");
            assertEquals(4700, game.progress().coins);
            game.run("advancement end/elytra");
            assertEquals(4760, game.progress().coins);
            game.run("advancement adventure/shoot_arrow");
            assertEquals(4780, game.progress().coins);
        }
    }

    /** Rules: level curve, sale value, task bonus cap. */
    @Test
    void skillCurves() {
        // Going from level 0 to 1 costs 80 XP, so 79 is still level 0; going from level 1 to 2
        // costs 125, so 205 reaches level 2.
        assertEquals(80, Skill.xpToNext(0));
        assertEquals(0, Skill.level(79));
        assertEquals(1, Skill.level(80));
        assertEquals(2, Skill.level(80 + 125));
        // 85 XP is level 1 with 85 - 80 = 5 XP into the level.
        assertEquals(5, Skill.xpInLevel(85));
        // No XP sells for nothing, whatever the rate.
        assertEquals(0, Skill.saleValue(0, 0.25));
        assertEquals(128, Skill.saleValue(500, 0.25)); // level 3: floor(125 * 1.03)
        // The expected results are 25 percent for 40 and 100 permille, a 10 percent discount, for
        // 30.
        assertEquals(25, Skill.taskBonusPercent(40));
        assertEquals(100, Skill.discountPermille(30));
    }

    /** Rules: every rolled task pays inside its board's band (Daily: normal or elite), keys are unique across
     *  boards, and a restock replaces only finished tasks. */
    @Test
    void rollsStayInTheirBands() {
        try (Game game = new Game()) {
            // A fresh PlayerProgress is used so the game's own boards stay untouched; the game's
            // player serves only as fill's player argument.
            PlayerProgress p = new PlayerProgress();
            // A fixed seed makes every roll the same on each run.
            RandomSource random = RandomSource.create(7);
            for (Board board : Board.VALUES) TaskGenerator.fill(game.player(), p, board, TaskGenerator.Mode.REROLL, random);
            Set<String> keys = new HashSet<>();
            for (Board board : Board.VALUES) {
                assertEquals(board.size, p.board(board).size());
                for (Task t : p.board(board)) {
                    // Set.add returns false on a duplicate and the assertion then fails with the
                    // key as its message; keys must be unique across all boards, not only within
                    // one.
                    assertTrue(keys.add(t.key()), t.key());
                    boolean normal = t.reward >= board.minReward && t.reward <= board.maxReward;
                    // Daily tasks may instead pay within the elite band, from ELITE_MIN to
                    // ELITE_MAX inclusive.
                    boolean elite = board == Board.DAILY && t.reward >= Board.ELITE_MIN && t.reward <= Board.ELITE_MAX;
                    assertTrue(normal || elite, board + " " + t.key() + " pays " + t.reward);
                    assertTrue(t.goal >= 1);
                }
            }
            Task kept = p.board(Board.HARD).get(1);
            p.board(Board.HARD).get(0).done = true;
            // RESTOCK on Hard must give finished slot 0 a fresh open task, while open slot 1 keeps
            // the same object.
            TaskGenerator.fill(game.player(), p, Board.HARD, TaskGenerator.Mode.RESTOCK, random);
            assertFalse(p.board(Board.HARD).get(0).done);
            assertTrue(p.board(Board.HARD).get(1) == kept);
        }
    }
}
