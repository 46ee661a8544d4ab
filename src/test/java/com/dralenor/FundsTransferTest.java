/*
 * Follows coins through fund deposits and withdrawals, player-to-player transfers with a fee, and
 * mail held for an offline player, and checks the fee function and the fund market's split and
 * merge settlement directly. The in-game tests read results from ClientState and from server-side
 * PlayerProgress. They call game.restart() to take Bob offline, so that a transfer or an accepted
 * haggle must go through WorldService balances, escrow and mail rather than a live player, and the
 * waiting mail is then checked against his next login. The last two tests need no Game and call
 * WorldService.transferFee and FundMarket directly.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.EconomyData;
import com.dralenor.data.FundMarket;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Fund;
import com.dralenor.economy.Talk;
import com.dralenor.net.Packets;
import com.dralenor.server.PeerService;
import com.dralenor.server.ProgressService;
import com.dralenor.server.TradeService;
import com.dralenor.server.WorldService;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/** Investment funds, coin transfers, mail, and the fee and fund settlement rules. */
class FundsTransferTest {
    @Test
    void fundsTakeDepositsUpToTheLimitAndPayBack() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 1500", "key u");
            int village = Fund.VILLAGE.ordinal();
            // 2000 is more than the 1500 balance, so the deposit is refused before the fund limit
            // is checked.
            game.send(new Packets.Invest(village, 2000, true));
            assertEquals("too_poor", Game.feedback());
            // 600 goes in at cost, leaving 900 coins and a VILLAGE position worth 600.
            game.send(new Packets.Invest(village, 600, true));
            assertEquals("invested", Game.feedback());
            assertEquals(900, ClientState.coins);
            assertEquals(600, ClientState.fundValue(Fund.VILLAGE));
            // 402 fits in the 900 still on hand, yet the invest limit refuses it.
            game.send(new Packets.Invest(Fund.NETHER.ordinal(), 402, true));
            assertEquals("invest_limit", Game.feedback());

            game.send(new Packets.Invest(village, 100, false));
            assertEquals("withdrawn", Game.feedback());
            assertEquals(1000, ClientState.coins);
            // The 500 left in the position comes back, restoring 1500 coins, and the VILLAGE units
            // fall to exactly 0.
            game.send(new Packets.Invest(village, 1_000_000, false)); // at most what the position is worth
            assertEquals(1500, ClientState.coins);
            assertEquals(0.0, game.progress().fundUnits[village]);
            // With no units left, even a withdrawal of 1 is refused as empty.
            game.send(new Packets.Invest(village, 1, false));
            assertEquals("invest_empty", Game.feedback());
        }
    }

    @Test
    void transfersChargeTheFeeAndReachOfflinePlayersByMail() {
        try (Game game = new Game()) {
            game.run("join Bob", "tick 10", "/progressing coins set @s 1200", "key u");
            // An unknown name, the sender's own name and an amount of 0 are each rejected with a
            // separate key.
            game.send(new Packets.Transfer("Nobody", 10));
            assertEquals("transfer.unknown", Game.feedback());
            game.send(new Packets.Transfer("Dev", 10));
            assertEquals("transfer.self", Game.feedback());
            game.send(new Packets.Transfer("Bob", 0));
            assertEquals("transfer.amount", Game.feedback());
            // 1216 is more than the 1200 balance.
            game.send(new Packets.Transfer("Bob", 1180)); // 1180 + 36 fee
            assertEquals("too_poor", Game.feedback());
            // The fee of 3 comes on top, so Dev pays 103 (1200 → 1097) while Bob receives the full
            // 100.
            game.send(new Packets.Transfer("Bob", 100));
            assertEquals("transfer.sent", Game.feedback());
            assertEquals(1097, ClientState.coins);
            ServerPlayer bob = game.session.server().m_6846_().getPlayerByName("Bob");
            assertEquals(100, ProgressService.get(bob).coins);

            UUID bobId = bob.m_20148_();
            // After the restart Bob is offline, so the next transfer lands in his stored balance,
            // which is read by UUID.
            game.restart();
            game.run("key u");
            // 500 plus a fee of 15 costs 515, and Bob's stored balance grows from 100 to 600.
            game.send(new Packets.Transfer("Bob", 500));
            assertEquals(1097 - 515, ClientState.coins);
            assertEquals(600, WorldService.coins(game.session.server(), bobId));
            // On rejoining, Bob is shown a chat line naming Dev and the 500.
            List<String> lines = game.run("join Bob", "tick 10");
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("[chat] Bob: ") && l.contains("Dev") && l.contains("500")), lines::toString);
        }
    }

    @Test
    void mailDeliversItemsAndLinesOnTheNextLogin() {
        try (Game game = new Game()) {
            game.run("give iron_ingot 20", "key u", "tick 10");
            game.send(new Packets.View(2, 0, -1, -1));
            ServiceTest.click(game, "iron_ingot", ClickType.QUICK_MOVE);
            game.send(new Packets.ListingAction(0, TradeService.ACTION_LIST, 40, true));
            // listedAt, together with slot 0 and 40, identifies the listing that Bob opens from
            // Dev's stall.
            long listedAt = game.progress().listings[0].listedAt;
            game.run("join Bob", "tick 10", "/progressing coins set Bob 100");
            ServerPlayer bob = game.session.server().m_6846_().getPlayerByName("Bob");
            UUID bobId = bob.m_20148_();
            ProgressService.open(bob);
            PeerService.stallAction(bob, PeerService.OPEN, game.player().m_20148_(), 0, listedAt, 40);
            int talk = WorldService.world(game.session.server()).talks.get(0).id;
            // Bob offers 30 on the open talk with a plain move, and his 30 coins go into escrow.
            PeerService.act(bob, talk, 2, 30, Talk.Move.PLAIN.ordinal());

            game.restart(); // Bob is offline now, his 30 coins held in escrow
            game.run("key u");
            // Haggles are addressed by 1 000 000 plus the talk id; accepting pays Dev the escrowed
            // 30.
            game.send(new Packets.HaggleAction(0, 1_000_000 + talk, TradeService.HAGGLE_ACCEPT, 30, 0));
            assertEquals(30, ClientState.coins);
            // known() returns offline Bob's stored progress, where the 20 iron ingots and his
            // notice lines wait as mail.
            PlayerProgress waiting = EconomyData.get(game.session.server()).known(bobId);
            assertEquals(20, waiting.mailItems.get(0).m_41613_());
            assertFalse(waiting.mailLines.isEmpty());

            // Logging in delivers the mail: 20 ingots reach his inventory, both mail lists empty,
            // at least two chat lines appear, and his coins read 100 - 30 = 70.
            List<String> lines = game.run("join Bob", "tick 10");
            bob = game.session.server().m_6846_().getPlayerByName("Bob");
            assertEquals(20, bob.m_150109_().f_35974_.stream().filter(s -> BuiltInRegistries.f_257033_.getKey(s.m_41720_()).m_135815_().equals("iron_ingot")).mapToInt(s -> s.m_41613_()).sum());
            assertTrue(waiting.mailItems.isEmpty() && waiting.mailLines.isEmpty());
            assertTrue(lines.stream().filter(l -> l.startsWith("[chat] Bob: ")).count() >= 2, lines::toString);
            assertEquals(70, waiting.coins);
        }
    }

    @Test
    void transferFeeRoundsUpToThreePercent() {
        // The fee is 3 % rounded up with a minimum of 1: 33 gives 0.99 → 1, 34 gives 1.02 → 2, and
        // 1001 gives 30.03 → 31.
        assertEquals(1, WorldService.transferFee(1));
        assertEquals(1, WorldService.transferFee(33));
        assertEquals(2, WorldService.transferFee(34));
        assertEquals(3, WorldService.transferFee(100));
        assertEquals(30, WorldService.transferFee(1000));
        assertEquals(31, WorldService.transferFee(1001));
        assertEquals(30000, WorldService.transferFee(WorldService.TRANSFER_MAX));
    }

    @Test
    void fundSplitsAndMergesSettleOnHeldUnits() {
        // Builds a saved tag by hand for day 5, with each history value stored as the raw bits of
        // a double.
        CompoundTag tag = new FundMarket().save();
        tag.m_128356_("day", 5L);
        tag.m_128388_(Fund.VILLAGE.key(), new long[] {Double.doubleToLongBits(800.0), Double.doubleToLongBits(1500.0)});
        tag.m_128388_(Fund.NETHER.key(), new long[] {Double.doubleToLongBits(5.0)});
        FundMarket market = FundMarket.load(tag);
        // On load, VILLAGE comes out at a tenth of its stored values (1500 → 150, 800 → 80),
        // NETHER at ten times (5 → 50), and GUILD, which has no entry, at the default 100.
        assertEquals(150.0, market.price(Fund.VILLAGE), 1e-9);
        assertEquals(80.0, market.history(Fund.VILLAGE)[0], 1e-9);
        assertEquals(50.0, market.price(Fund.NETHER), 1e-9);
        assertEquals(100.0, market.price(Fund.GUILD), 1e-9);

        double[] units = {2.0, 3.0, 40.0};
        int[] applied = new int[3];
        // Settling scales the held units the same way in reverse: VILLAGE 2 → 20, NETHER 40 → 4
        // and GUILD unchanged; the second call returns false because applied already counts these
        // steps.
        assertTrue(market.settle(units, applied));
        assertEquals(20.0, units[0], 1e-9);
        assertEquals(3.0, units[1], 1e-9);
        assertEquals(4.0, units[2], 1e-9);
        assertFalse(market.settle(units, applied));

        // Saved and loaded, the market keeps its prices and split counts.
        FundMarket again = FundMarket.load(market.save());
        assertEquals(150.0, again.price(Fund.VILLAGE), 1e-9);
        assertFalse(again.settle(units, applied));
        // Advancing to day 5, the stored day, changes nothing; day 6 returns true and gives GUILD
        // a second history entry.
        assertFalse(again.advance(5L, 1L));
        assertTrue(again.advance(6L, 1L));
        assertEquals(2, again.history(Fund.GUILD).length);
    }
}
