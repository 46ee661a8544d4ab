package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class PerkEffectsTest {
    /** Grants perks straight into the saved data (the web's costs and parents are QuestPerkTest's). */
    private static void grant(Game game, String... perks) {
        // The perks go in without their parents or points, so any combination can be tested.
        game.progress().perks.addAll(List.of(perks));
        // Line values are only read back after updatePerks, as perkWebCostsResetsAndValues shows
        // for Fall.
        game.progress().updatePerks();
    }

    /** Bought perks act at once, after a death and on the next login; fall and soulbound act in play. */
    @Test
    void boughtPerksActInPlayAndAfterRespawnAndLogin() {
        try (Game game = new Game()) {
            game.run("key u");
            // The costs of the twelve perks below add up to exactly 91, so the check for 0
            // afterwards proves every buy went through.
            game.progress().sp = 91;
            // Each perk comes after its parents; out of order, a buy would answer perk.locked and
            // the points would not reach 0.
            for (String id : List.of("origin_1", "regen_1", "regen_2", "health_1", "regen_3", "regen_4", "regen_5",
                    "soulbound_1", "hunger_1", "hunger_2", "hunger_3", "fall_1")) {
                game.send(new Packets.BuyPerk(Perks.get(id).index));
            }
            assertEquals(0, game.progress().sp);
            assertEquals(22f, game.player().m_21233_());
            game.run("key escape");
            // 13 blocks: 10 damage, 10 % less with Fall I.
            assertTrue(game.run("fall 13").contains("[fall] Dev fell 13 blocks: health 20.0 -> 11.0"));
            game.run("xp 100", "die", "respawn");
            // Soulbound I keeps a quarter of the 100 points.
            assertEquals(25, game.player().totalExperience);
            assertEquals(22f, game.player().m_21233_());
            // Restarting reloads the saved perks; the value still being 22 shows they apply again
            // on login.
            game.restart();
            assertEquals(22f, game.player().m_21233_());
        }
    }

    private static LivingEntity spawn(Game game, String type) {
        String line = game.run("spawn " + type).get(0);
        // The entity id is the number after '#' in the first output line; a line without one makes
        // parseInt throw.
        int id = Integer.parseInt(line.replaceAll(".*#(\\d+).*", "$1"));
        return (LivingEntity) game.player().m_284548_().m_6815_(id);
    }

    /** Hit formulas: toughness cuts damage taken, thorns returns a share, execute and berserk raise damage dealt, lifesteal heals. */
    @Test
    void combatPerksScaleHits() {
        try (Game game = new Game()) {
            grant(game, "toughness_1", "thorns_1", "execute_1", "berserk_1", "lifesteal_1", "lifesteal_2", "lifesteal_3");
            LivingEntity zombie = spawn(game, "zombie");
            // Toughness I: 10 -> 9.7 taken; Thorns I sends 8 % of that back.
            game.run("hurt 10 " + zombie.m_19879_());
            // 20 - 9.7 = 10.3.
            assertEquals(10.3f, game.player().m_21223_(), 1e-4f);
            // Thorns works from the 9.7 actually taken, not the 10 dealt: 8 % of 9.7 = 0.776.
            assertEquals(20f - 0.776f, zombie.m_21223_(), 1e-4f);
            // A fist hits for 1; the zombie under 35 % takes Execute's +10 %, Lifesteal III heals 10 % of the hit.
            zombie.m_21153_(5f);
            game.run("attack " + zombie.m_19879_());
            // 5 - 1.1 = 3.9 on the zombie; 10.3 + 0.11 = 10.41 on the player.
            assertEquals(3.9f, zombie.m_21223_(), 1e-4f);
            assertEquals(10.41f, game.player().m_21223_(), 1e-4f);
            // Under 40 % of his own health the attacker adds Berserk's +30 %.
            game.run("hurt 5");
            game.run("attack " + zombie.m_19879_());
            // The bonuses add rather than multiply: 1 × (1 + 0.10 + 0.30) = 1.4, so 3.9 - 1.4 =
            // 2.5 and lifesteal returns 0.14.
            assertEquals(2.5f, zombie.m_21223_(), 1e-4f);
            assertEquals(10.41f - 4.85f + 0.14f, game.player().m_21223_(), 1e-4f);
        }
    }

    /** Play formulas: Replant puts a young crop back, Light Step spares farmland, Fertile spreads bone meal that takes, Hunger feeds more, Iron Stomach refuses hunger, XP adds its share. */
    @Test
    void craftAndNaturePerksInPlay() {
        try (Game game = new Game()) {
            grant(game, "replant_1", "trample_1", "fertile_1", "hunger_1", "iron_stomach_1", "xp_1", "xp_2");
            // The wheat at age 7 is full grown; breaking it is what Replant acts on.
            game.run("give wheat_seeds 3", "setblock ~3 ~-1 ~ farmland", "setblock ~3 ~ ~ wheat 7", "break ~3 ~ ~");
            var level = game.player().m_284548_();
            var state = level.m_8055_(game.player().m_20183_().m_7918_(3, 0, 0));
            assertEquals("minecraft:wheat", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
            // Age 0 means a young crop was put back, not the grown one.
            assertEquals(0, state.m_60734_().ageOf(state));
            // The coordinates in the message are those of the farmland, one block below the crop.
            assertTrue(game.run("trample ~3 ~-1 ~").contains("[trample] the farmland at 3 63 0 stays farmland"));
            // Bone meal on a grown crop is refused and not spent, so it grows no neighbour; on a young one it does.
            game.run("give bone_meal", "setblock ~5 ~-1 ~ farmland", "setblock ~6 ~-1 ~ farmland", "setblock ~5 ~ ~ wheat 7",
                    "setblock ~6 ~ ~ wheat", "bonemeal ~5 ~ ~");
            var neighbour = game.player().m_20183_().m_7918_(6, 0, 0);
            assertEquals(0, state.m_60734_().ageOf(level.m_8055_(neighbour)));
            // Only one bone meal was given, so this second use can only work because the refused
            // one was not spent.
            game.run("setblock ~5 ~ ~ wheat", "bonemeal ~5 ~ ~");
            assertTrue(state.m_60734_().ageOf(level.m_8055_(neighbour)) > 0);
            // Bread feeds 5; Hunger I adds max(1, round(5 * 10 %)) = 1.
            assertTrue(game.run("give bread", "food 10", "eat bread").contains("[eat] Dev ate minecraft:bread: food 10 -> 16"));
            assertTrue(game.run("effect hunger").contains("[effect] Dev did not get hunger"));
            assertTrue(game.run("xp 50").get(0).startsWith("[xp] Dev gained 56 xp"));
        }
    }
}
