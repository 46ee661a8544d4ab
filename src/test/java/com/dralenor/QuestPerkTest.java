/*
 * Checks quests and the perk web in two ways. Some tests drive a live Game that sends ClaimQuest
 * and BuyPerk packets and read the synced ClientState; others call the catalog and service rules
 * on a bare PlayerProgress. Quests and perks travel as catalog indexes. A ClaimQuest index of -1
 * claims every finished quest, and a negative BuyPerk value picks a branch to reset instead of a
 * perk. A quest's client state reads 2 once finished and 3 once claimed.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.progression.ProgressionCatalog;
import com.dralenor.server.ProgressionService;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QuestPerkTest {
    /**
     * Packets carry this catalog index, never the id string.
     */
    private static int quest(String id) {
        return ProgressionCatalog.get(id).index;
    }

    /**
     * Sends one BuyPerk per id in the given order, and each is pumped to the server before the
     * next. A later perk can therefore have an earlier one as its parent.
     */
    private static void buy(Game game, String... perks) {
        for (String id : perks) game.send(new Packets.BuyPerk(Perks.get(id).index));
    }

    /** Logs in the bag finish the first trunk quest and the lumber chain; claim one, then all (coins, SP, the axe). */
    @Test
    void questsFinishByThemselvesAndAreClaimedOneOrAll() {
        try (Game game = new Game()) {
            // Holding the logs is enough to finish the quests. The ticks give the server time to
            // count them before the state is read.
            game.run("give oak_log 64", "give birch_log 16", "give spruce_log 16", "give jungle_log 16",
                    "give dark_oak_log 16", "give cherry_log 16", "tick 40", "key u");
            assertEquals(2, ClientState.questState(quest("t_log")));
            assertEquals(2, ClientState.questState(quest("lumber_final")));
            int coins = ClientState.coins;
            game.send(new Packets.ClaimQuest(quest("t_log")));
            assertEquals("quest.claimed", Game.feedback());
            assertEquals(coins + 25, ClientState.coins);
            assertEquals(2, ClientState.sp);
            assertEquals(3, ClientState.questState(quest("t_log")));
            game.send(new Packets.ClaimQuest(-1));
            // Claim-all adds six more coin rewards and the 500 on top of the 25 already taken. SP
            // rises by 5 twice and then by 10, and the diamond axe arrives in the inventory.
            assertEquals(coins + 25 + 20 + 30 + 35 + 45 + 50 + 500, ClientState.coins);
            assertEquals(2 + 5 * 2 + 10, ClientState.sp);
            assertTrue(game.run("inventory").get(0).contains("minecraft:diamond_axe"));
            // With everything claimed, a second claim-all finds nothing.
            game.send(new Packets.ClaimQuest(-1));
            assertEquals("quest.nothing", Game.feedback());
        }
    }

    /** Perks need their parents and the points; a branch reset costs 3000 coins and refunds the points. */
    @Test
    void perksBuyWithPointsAndResetABranchForCoins() {
        try (Game game = new Game()) {
            game.run("key u");
            // A new player has no SP, so even the 1-point origin perk is refused.
            buy(game, "origin_1");
            assertEquals("perk.too_poor", Game.feedback());
            game.progress().sp = 3;
            // With 3 SP, regen_1 is refused as locked because its parent origin_1 is not owned,
            // and nothing is spent. Buying both afterwards costs 1 + 2 and leaves 0.
            buy(game, "regen_1");
            assertEquals("perk.locked", Game.feedback());
            buy(game, "origin_1", "regen_1");
            assertEquals("perk.bought", Game.feedback());
            assertEquals(0, ClientState.sp);
            assertTrue(ClientState.ownsPerk(Perks.get("regen_1").index));
            // A branch is chosen by -1 minus its ordinal, so the first branch is -1, the second -2
            // and so on.
            int vitality = -1 - Perks.Branch.VITALITY.ordinal();
            game.send(new Packets.BuyPerk(vitality));
            assertEquals("too_poor", Game.feedback());
            // The reset costs 3000 coins, so 3500 leaves 500. It removes regen_1 and refunds its 2
            // SP, but origin_1 stays.
            game.run("/progressing coins set @s 3500");
            game.send(new Packets.BuyPerk(vitality));
            assertEquals("perk.reset", Game.feedback());
            assertEquals(500, ClientState.coins);
            assertEquals(2, ClientState.sp);
            assertFalse(ClientState.ownsPerk(Perks.get("regen_1").index));
            assertTrue(ClientState.ownsPerk(Perks.get("origin_1").index));
            // A second reset finds nothing of that branch owned.
            game.send(new Packets.BuyPerk(vitality));
            assertEquals("perk.reset_empty", Game.feedback());
        }
    }

    /** Perk web rules: costs and parents, what a reset takes (the children in other branches too), line values. */
    @Test
    void perkWebCostsResetsAndValues() {
        assertEquals(1, Perks.get("origin_1").cost);
        assertEquals(20, Perks.get("regen_5").cost);
        assertEquals(120, Perks.get("ascension_1").cost);
        assertEquals(List.of("night_1"), List.of(Perks.get("ascension_1").parents));

        PlayerProgress progress = new PlayerProgress();
        progress.perks.addAll(Set.of("origin_1", "speed_1", "speed_2", "regen_1"));
        // jump_1 can be bought with this set. speed_2 is refused because it is already owned, and
        // regen_3 is refused with only regen_1 of its line owned.
        assertTrue(ProgressionService.buyable(progress, Perks.get("jump_1")));
        assertFalse(ProgressionService.buyable(progress, Perks.get("speed_2")));
        assertFalse(ProgressionService.buyable(progress, Perks.get("regen_3")));

        Set<String> owned = Set.of("origin_1", "speed_1", "speed_2", "speed_3", "speed_4", "speed_5", "step_1",
                "reach_1", "reach_2", "night_1", "ascension_1", "regen_1");
        // The MOTION reset lists 10 of the 12 owned nodes: ascension_1 is among them although its
        // only parent is night_1, and regen_1 is not. ROOT lists 11, and TRADE lists none.
        List<String> motion = Perks.resetNodes(owned, Perks.Branch.MOTION).stream().map(n -> n.id).toList();
        assertEquals(10, motion.size());
        assertTrue(motion.contains("ascension_1"));
        assertFalse(motion.contains("regen_1"));
        assertEquals(11, Perks.resetNodes(owned, Perks.Branch.ROOT).size());
        assertTrue(Perks.resetNodes(owned, Perks.Branch.TRADE).isEmpty());

        // Line values stop rising: FALL gives 50 at level 4 and at level 9, and REGEN gives 5 at
        // level 2.
        assertEquals(50, Perks.Line.FALL.value(4));
        assertEquals(50, Perks.Line.FALL.value(9));
        assertEquals(5, Perks.Line.REGEN.value(2));
        assertTrue(Perks.capstone(Perks.get("berserk_1")));
        assertFalse(Perks.capstone(Perks.get("step_1")));

        // perk() reads levels that updatePerks works out, so updatePerks must run after ids are
        // added. Two fall perks give 20, and a sealed progress reads 0.
        progress.perks.addAll(Set.of("fall_1", "fall_2"));
        progress.updatePerks();
        assertEquals(20, progress.perk(Perks.Line.FALL));
        progress.sealed = true;
        assertEquals(0, progress.perk(Perks.Line.FALL));
    }

    /** Quest availability: parents done, or a finished shortcut that unlocks the quest. */
    @Test
    void questsOpenByParentsOrShortcut() {
        PlayerProgress progress = new PlayerProgress();
        // t_log is open from the start. t_table opens once t_log is claimed. t_ipick stays shut
        // until the shortcut caver_cut is done, and done is enough without a claim.
        assertTrue(ProgressionService.available(progress, ProgressionCatalog.get("t_log")));
        assertFalse(ProgressionService.available(progress, ProgressionCatalog.get("t_table")));
        progress.questsClaimed.add("t_log");
        assertTrue(ProgressionService.available(progress, ProgressionCatalog.get("t_table")));
        assertFalse(ProgressionService.available(progress, ProgressionCatalog.get("t_ipick")));
        progress.questsDone.add("caver_cut");
        assertTrue(ProgressionService.available(progress, ProgressionCatalog.get("t_ipick")));
    }
}
