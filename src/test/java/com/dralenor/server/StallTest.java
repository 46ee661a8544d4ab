/*
 * Tests a player's own stall, another player's stall and the Haggling rules behind both. Items go
 * into a stall by shift-clicking the open menu on the client, and ListingAction and HaggleAction
 * packets list, sell and bargain. The test advances game time so visitors arrive and make offers.
 * A second player joins to buy outright and to haggle at a peer stall, with money held in escrow
 * until the owner accepts. The last test calls Haggling directly with a seeded RandomSource to
 * check limits, lean, counters and bounds.
 */
package com.dralenor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.Game;
import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Trades;
import com.dralenor.economy.Market;
import com.dralenor.economy.Talk;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.ClickType;

import org.junit.jupiter.api.Test;

/** Own stall, other players' stalls, and the haggling rules they rest on. */
class StallTest {
    /** Shift-clicks a slot of the open menu on the client, as the screen does. */
    static void shiftClick(Game game, String id) {
        // Works on the client player's open menu, not on the server player.
        var player = Minecraft.m_91087_().f_91074_;
        // The search starts at slot 10 and stops at the first slot whose registry-derived item
        // name equals id, using the same comparison as count.
        int slot = 10;
        while (!BuiltInRegistries.f_257033_.getKey(player.f_36096_.getSlot(slot).m_7993_().m_41720_()).m_135815_().equals(id)) slot++;
        // QUICK_MOVE with button 0 is a shift-click; pumping the session afterwards lets the click
        // take effect before the caller checks any state.
        AbstractContainerScreen.slotClicks.click(player.f_36096_, slot, 0, ClickType.QUICK_MOVE, player);
        game.session.pump();
    }

    /** How many of an item the player carries. */
    static int count(ServerPlayer player, String id) {
        int n = 0;
        // Adds up the sizes of every matching stack in the server player's inventory list, so
        // split stacks are summed.
        for (var stack : player.m_150109_().f_35974_) {
            if (BuiltInRegistries.f_257033_.getKey(stack.m_41720_()).m_135815_().equals(id)) n += stack.m_41613_();
        }
        return n;
    }

    static Trades.Haggle find(Trades.Listing listing, Trades.HaggleState state, Trades.Haggle except) {
        // Returns the first thread in the given state other than except, compared by identity, or
        // null when none matches.
        for (Trades.Haggle h : listing.threads) if (h.state == state && h != except) return h;
        return null;
    }

    @Test
    void ownStallListsSellsAndHaggles() {
        try (Game game = new Game()) {
            // Dev starts with 5000 coins, 3 diamonds and 20 iron ingots.
            game.run("/progressing coins set @s 5000", "give diamond 3", "give iron_ingot 20", "key u", "tick 10");
            // The View packet is expected to open the stall menu that the shift-clicks then fill:
            // the diamonds go to listing 0 and the iron to listing 1.
            game.send(new Packets.View(2, 0, -1, -1));
            shiftClick(game, "diamond");
            shiftClick(game, "iron_ingot");
            PlayerProgress p = game.progress();
            assertEquals(180, p.listings[0].fair); // 3 diamonds at 60
            assertNotNull(ClientState.listings[1]);

            // Withdrawing listing 1 hands all 20 iron back and clears the client copy; the iron is
            // then put back in.
            game.send(new Packets.ListingAction(1, TradeService.ACTION_WITHDRAW, 0, false));
            assertEquals("trade_withdrawn", Game.feedback());
            assertNull(ClientState.listings[1]);
            assertEquals(20, count(game.player(), "iron_ingot"));
            shiftClick(game, "iron_ingot");

            // Buying a row costs 1000 coins (5000 to 4000) and raises the slot count to 18.
            game.send(new Packets.ListingAction(0, TradeService.ACTION_BUY_ROW, 0, false));
            assertEquals("trade_row", Game.feedback());
            assertEquals(4000, ClientState.coins);
            assertEquals(18, p.listingSlots());

            // A price of 0 is refused with trade_price; a price of 1 lists the diamonds at a
            // single coin, which is why the coins later read 4001.
            game.send(new Packets.ListingAction(0, TradeService.ACTION_LIST, 0, false));
            assertEquals("trade_price", Game.feedback());
            game.send(new Packets.ListingAction(0, TradeService.ACTION_LIST, 1, false));
            assertEquals("trade_listed", Game.feedback());
            Trades.Listing iron = p.listings[1];
            // In integer math, fair * 7 / 5 is 140 percent of fair, rounded down.
            int ask = iron.fair * 7 / 5; // above any visitor's limit: no outright sale, only offers
            game.send(new Packets.ListingAction(1, TradeService.ACTION_LIST, ask, true));
            assertTrue(iron.listed);

            // Visitors come on the market clock: the cheap diamonds sell outright, the iron draws offers.
            List<String> lines = new ArrayList<>();
            Trades.Haggle first = null, second = null;
            // Each round adds 6000 ticks, a quarter day, for at most 60 rounds, and stops once the
            // diamonds are sold and two visitors hold open offers on the iron.
            for (int i = 0; i < 60 && (p.listings[0] != null || second == null); i++) {
                lines.addAll(game.run("time add 6000", "tick 10"));
                first = find(iron, Trades.HaggleState.OPEN, null);
                second = first == null ? null : find(iron, Trades.HaggleState.OPEN, first);
                Trades.Haggle asking = find(iron, Trades.HaggleState.ASKING, null);
                // A visitor asking a question is answered only while fewer than two offers are
                // open.
                if (asking != null && second == null) {
                    // answer the visitor's question with one of its answers
                    Talk.Move answer = Talk.Question.byId(asking.question).answers[0];
                    game.send(new Packets.HaggleAction(1, asking.id, TradeService.HAGGLE_ANSWER, 0, answer.ordinal()));
                    // An answer is expected to move the visitor to THINKING at once.
                    assertEquals(Trades.HaggleState.THINKING, asking.state);
                }
            }
            assertNull(p.listings[0]);
            // The 4000 left after buying the row, plus 1 coin for the diamonds listed at price 1.
            assertEquals(4001, p.coins);
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("[chat] Dev: 3x Diamond sold to ")), lines::toString);
            assertNotNull(second, "two visitors haggling over the iron");

            // A counter equal to the current offer and a counter one above the ask both get
            // trade_counter feedback.
            game.send(new Packets.HaggleAction(1, first.id, TradeService.HAGGLE_COUNTER, first.offer, Talk.Move.PLAIN.ordinal()));
            assertEquals("trade_counter", Game.feedback());
            game.send(new Packets.HaggleAction(1, first.id, TradeService.HAGGLE_COUNTER, ask + 1, Talk.Move.PLAIN.ordinal()));
            assertEquals("trade_counter", Game.feedback());
            // Accepting must quote the exact current offer; one more is stale.
            game.send(new Packets.HaggleAction(1, first.id, TradeService.HAGGLE_ACCEPT, first.offer + 1, 0));
            assertEquals("stale", Game.feedback());

            game.send(new Packets.HaggleAction(1, second.id, TradeService.HAGGLE_DECLINE, 0, 0));
            assertEquals(Trades.HaggleState.CLOSED, second.state);
            // Declining closes the thread and appends a last line keyed you.decline.
            assertEquals("you.decline", second.lines.get(second.lines.size() - 1).key());

            // The exact offer sells: listing 1 is cleared and the client balance rises by the
            // offer.
            game.send(new Packets.HaggleAction(1, first.id, TradeService.HAGGLE_ACCEPT, first.offer, 0));
            assertEquals("trade_sold", Game.feedback());
            assertNull(p.listings[1]);
            assertEquals(4001 + first.offer, ClientState.coins);
        }
    }

    @Test
    void guestBuysOutrightAndHaggles() {
        try (Game game = new Game()) {
            // Dev starts with only 100 coins this time.
            game.run("/progressing coins set @s 100", "give diamond 3", "give iron_ingot 20", "key u", "tick 10");
            game.send(new Packets.View(2, 0, -1, -1));
            shiftClick(game, "diamond");
            shiftClick(game, "iron_ingot");
            // The diamonds are listed at 150 and the iron at 40.
            game.send(new Packets.ListingAction(0, TradeService.ACTION_LIST, 150, false));
            game.send(new Packets.ListingAction(1, TradeService.ACTION_LIST, 40, true));
            PlayerProgress dev = game.progress();
            // listedAt is kept because every PeerStall request below names the listing by its slot
            // together with this time.
            long diamondsAt = dev.listings[0].listedAt, ironAt = dev.listings[1].listedAt;

            // Bob buys and haggles from the client.
            var devId = game.player().m_20148_();
            // Bob joins and gets 100 coins; "as Bob" then makes game.player() and game.progress()
            // refer to Bob.
            game.run("join Bob", "tick 10", "/progressing coins set Bob 100", "as Bob", "key u");
            ServerPlayer bob = game.player();
            PlayerProgress bobs = game.progress();

            // Bob holds 100 against an ask of 150, so the buy fails and his coins stay at 100.
            game.send(new Packets.PeerStall(PeerService.BUY, devId, 0, diamondsAt, 150));
            assertEquals(100, bobs.coins); // too poor
            bobs.coins = 200;
            // Quoting 149 against an ask of 150 is stale and changes nothing.
            game.send(new Packets.PeerStall(PeerService.BUY, devId, 0, diamondsAt, 149));
            assertEquals(200, bobs.coins); // a stale price buys nothing
            // Bob pays 150 (200 to 50) and gets the 3 diamonds; Dev's listing clears and Dev goes
            // from 100 to 250 coins.
            game.send(new Packets.PeerStall(PeerService.BUY, devId, 0, diamondsAt, 150));
            assertEquals(50, bobs.coins);
            assertEquals(3, count(bob, "diamond"));
            assertNull(dev.listings[0]);
            assertEquals(250, dev.coins);

            // OPEN starts a haggle over the iron; the test then takes the first talk in the world
            // that is still open.
            game.send(new Packets.PeerStall(PeerService.OPEN, devId, 1, ironAt, 40));
            var talk = WorldService.world(game.session.server()).talks.stream().filter(t -> !t.closed).findFirst().orElseThrow();
            // Peer talks are addressed as 1_000_000 plus the talk id; 45 is above the ask of 40,
            // so nothing goes into escrow.
            game.send(new Packets.HaggleAction(1, 1_000_000 + talk.id, 2, 45, Talk.Move.PLAIN.ordinal())); // a buyer may not bid above the ask
            assertEquals(0, talk.escrow);
            // A bid of 30 moves 30 of Bob's coins into escrow, taking him from 50 to 20.
            game.send(new Packets.HaggleAction(1, 1_000_000 + talk.id, 2, 30, Talk.Move.PLAIN.ordinal()));
            assertEquals(30, talk.escrow);
            assertEquals(20, bobs.coins);

            // Dev, the owner, answers from the client.
            game.run("as Dev", "key u");
            // Back as Dev, accepting at 29 does not match the escrowed 30 and is stale.
            game.send(new Packets.HaggleAction(1, 1_000_000 + talk.id, TradeService.HAGGLE_ACCEPT, 29, 0));
            assertEquals("stale", Game.feedback());
            // Accepting at 30 closes the talk, releases the escrow to Dev (250 to 280) and hands
            // Bob the 20 iron.
            game.send(new Packets.HaggleAction(1, 1_000_000 + talk.id, TradeService.HAGGLE_ACCEPT, 30, 0));
            assertTrue(talk.closed);
            assertEquals(0, talk.escrow);
            assertEquals(280, ClientState.coins);
            assertEquals(20, count(bob, "iron_ingot"));
            assertNull(dev.listings[1]);
        }
    }

    @Test
    void haggleLimitsLeanAndCounters() {
        // Seed 7 keeps every random step of this test the same on each run.
        RandomSource random = RandomSource.create(7);
        Trades.Haggle buyer = new Trades.Haggle(0, "Alma", 0);
        // meet takes false for a buyer here and true for the seller below.
        Haggling.meet(buyer, false, Talk.Persona.FRIENDLY, random);
        buyer.limit = 100;
        // With a lean of 0 the effective limit is the limit itself, and any amount up to and
        // including 100 is acceptable.
        assertEquals(100, Haggling.effective(buyer));
        assertTrue(Haggling.acceptable(buyer, 100));
        assertFalse(Haggling.acceptable(buyer, 101));
        buyer.lean = 250;
        // Lean is in thousandths and raises a buyer's limit: 100 * 1.250 = 125, and a lean of -350
        // gives 100 * 0.650 = 65.
        assertEquals(125, Haggling.effective(buyer));
        buyer.lean = -350;
        assertEquals(65, Haggling.effective(buyer));

        Trades.Haggle seller = new Trades.Haggle(1, "Bruno", 0);
        Haggling.meet(seller, true, Talk.Persona.FRIENDLY, random);
        seller.limit = 100;
        seller.lean = 250;
        // For a seller the lean works the other way: 100 * (1 - 0.250) = 75, the lowest amount
        // accepted.
        assertEquals(75, Haggling.effective(seller));
        assertTrue(Haggling.acceptable(seller, 75));
        assertFalse(Haggling.acceptable(seller, 74));
        seller.limit = 1;
        // Even at a limit of 1, the effective limit is expected to stay 1, not 0.
        assertEquals(1, Haggling.effective(seller));

        // Meeting in the middle always lands strictly past the current offer, never beyond the ask.
        Haggling.Context context = new Haggling.Context(true, false, true, 1);
        buyer.offer = 96;
        // With an offer of 96 and an ask of 97, the counter reaches 97, one past the offer and
        // capped at the ask.
        assertEquals(97, Haggling.counter(buyer, Talk.Move.MIDDLE, 0, 97, context, 1000, random));
        assertEquals(Trades.HaggleState.THINKING, buyer.state);
        // Countering at time 1000 schedules the reply 40 to 139 ticks later.
        assertTrue(buyer.replyAt >= 1040 && buyer.replyAt < 1140);
        buyer.offer = 40;
        // With an offer of 40 and an ask of 47, the midpoint 43.5 comes out as 45, the value
        // Market.nice gives for 43.5 below.
        assertEquals(45, Haggling.counter(buyer, Talk.Move.MIDDLE, 0, 47, context, 0, random));
        seller.offer = 10;
        // A seller at 10 with an ask of 9 moves down to 9.
        assertEquals(9, Haggling.counter(seller, Talk.Move.MIDDLE, 0, 9, context, 0, random));

        // A firm counter: FIRM talks a friendly buyer's limit up by 14 thousandths, so 101 is taken and 102 is not.
        for (int amount : new int[] {101, 102}) {
            Trades.Haggle h = new Trades.Haggle(2, "Cedric", 0);
            Haggling.meet(h, false, Talk.Persona.FRIENDLY, random);
            h.mood = 15;
            h.limit = 100;
            h.offer = 80;
            // Counters at 101 or 102 against an offer of 80 and an ask of 120.
            Haggling.counter(h, Talk.Move.FIRM, amount, 120, context, 0, random);
            Haggling.Outcome outcome = Haggling.reply(h, Talk.Move.FIRM, context, random);
            assertEquals(14, h.lean);
            // A lean of 14 makes the effective limit 100 * 1.014 = 101.4, so 101 ends in DEAL and
            // 102 in LEAVE, and the thread closes either way.
            assertEquals(amount == 101 ? Haggling.Outcome.DEAL : Haggling.Outcome.LEAVE, outcome);
            assertEquals(Trades.HaggleState.CLOSED, h.state);
        }

        // The lean stays within its bounds; an answer must belong to the open question.
        Trades.Haggle asked = new Trades.Haggle(3, "Dalia", 0);
        Haggling.meet(asked, false, Talk.Persona.FRIENDLY, random);
        asked.limit = 100;
        asked.offer = 50;
        // The lean starts 10 above the -350 floor the test expects.
        asked.lean = -340;
        Haggling.ask(asked, Talk.Question.WHY_PRICE, random);
        // STILL_YES is not an answer to WHY_PRICE, while PRICE_GIVE is.
        assertFalse(Haggling.answers(asked, Talk.Move.STILL_YES));
        assertTrue(Haggling.answers(asked, Talk.Move.PRICE_GIVE));
        assertEquals(Haggling.Outcome.OFFER, Haggling.answered(asked, Talk.Move.PRICE_GIVE, context, random));
        // The lean is expected to end at the -350 floor, 10 below its start, and the offer to stay
        // at 50.
        assertEquals(-350, asked.lean);
        assertEquals(50, asked.offer);
        asked.lean = 240;
        Haggling.reply(asked, Talk.Move.PLEA, context, random);
        // Starting from 240, a PLEA leaves the lean at the 250 ceiling.
        assertEquals(250, asked.lean);

        // Market.nice is expected to give 45 for 43.5, 19 for 19.4 and 1250 for 1234.
        assertEquals(45, Market.nice(43.5));
        assertEquals(19, Market.nice(19.4));
        assertEquals(1250, Market.nice(1234));
    }
}
