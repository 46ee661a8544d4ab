/*
 * Drives trade-tab deals over DealAction packets and checks the feedback key each deal returns and
 * the coin and tc balances it moves, plus the market-rates request. Most deals are sent first with
 * a price off by one, which should give "stale" and change nothing, and then with the exact price
 * the server quotes.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Ventures;
import com.dralenor.data.World;
import com.dralenor.economy.Business;
import com.dralenor.economy.MarketTrends;
import com.dralenor.net.Packets;
import com.dralenor.server.DealService;
import com.dralenor.server.WorldService;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.Item;

class TradeTest {
    /**
     * The meaning of a, b, c and d depends on the action; for WHOLESALE_BUY below they carry the
     * lot index, an item id and the unit price.
     */
    static void act(Game game, int action, int a, int b, int c, int d) {
        game.send(new Packets.DealAction(action, a, b, c, d));
    }

    /** A wholesale lot, a contract accepted and dropped, a study, an auction bid, the night exchange. */
    @Test
    void tradeTabDeals() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000", "key u", "tick 10");
            PlayerProgress p = game.progress();
            // tc is set straight on the progress; wholesale lots are paid from it, as the balance
            // check below shows.
            p.tc = 1_000_000;
            Ventures.WholesaleLot lot = p.business.wholesale.get(0);
            act(game, DealService.WHOLESALE_BUY, 0, Item.m_41393_(lot.item), lot.unitPrice + 1, 0);
            assertEquals("stale", Game.feedback());
            // The lot's total is read before buying, for the balance check.
            int cost = lot.total();
            act(game, DealService.WHOLESALE_BUY, 0, Item.m_41393_(lot.item), lot.unitPrice, 0);
            assertEquals(1_000_000 - cost, p.tc);

            Ventures.Contract contract = p.business.contracts.get(0);
            act(game, DealService.CONTRACT_ACCEPT, contract.id, 0, 0, 0);
            assertEquals("contract.accepted", Game.feedback());
            assertTrue(contract.accepted);
            // Accepting a contract that is already accepted is refused as stale.
            act(game, DealService.CONTRACT_ACCEPT, contract.id, 0, 0, 0);
            assertEquals("stale", Game.feedback());
            act(game, DealService.CONTRACT_DROP, contract.id, 0, 0, 0);
            assertFalse(p.business.contracts.contains(contract));

            long seed = game.player().f_8924_.m_129783_().m_7328_();
            // The study price is rebuilt from the same research rate, using 0 and the seed; one
            // coin below it is stale.
            int price = Business.Study.BRIEF.price(MarketTrends.researchRate(0, seed));
            act(game, DealService.RESEARCH, Business.Study.BRIEF.ordinal(), price - 1, 0, 0);
            assertEquals("stale", Game.feedback());
            act(game, DealService.RESEARCH, Business.Study.BRIEF.ordinal(), price, 0, 0);
            assertEquals("research.brief", Game.feedback());

            World world = WorldService.world(game.player().f_8924_);
            // Takes the first auction lot whose members flag is false.
            World.Lot entry = world.auctions.stream().filter(l -> !l.members).findFirst().orElseThrow();
            int min = entry.lot.minBid();
            // A bid one below minBid is refused as auction.low; a bid of exactly minBid succeeds
            // and takes that many coins at once.
            act(game, DealService.BID, entry.lot.id, min - 1, 0, 0);
            assertEquals("auction.low", Game.feedback());
            int coins = p.coins;
            act(game, DealService.BID, entry.lot.id, min, 0, 0);
            assertEquals("auction.bid", Game.feedback());
            assertEquals(coins - min, p.coins);

            // The exchange rate is sent in thousandths, rounded, as the quote the server checks.
            int rate = (int) Math.round(MarketTrends.blackExchange(0, seed) * 1000.0);
            // At time 6000 the exchange answers night.closed; at 13000 it is open.
            game.run("time set 6000");
            act(game, DealService.BLACK_EXCHANGE, 100, rate, 0, 0);
            assertEquals("night.closed", Game.feedback());
            game.run("time set 13000");
            // 3000 is expected to exceed the exchange limit, while 100 is within it.
            act(game, DealService.BLACK_EXCHANGE, 3000, rate, 0, 0);
            assertEquals("night.exchange_limit", Game.feedback());
            int tc = p.tc;
            act(game, DealService.BLACK_EXCHANGE, 100, rate, 0, 0);
            assertEquals("night.exchanged", Game.feedback());
            // The tc gain must equal Business.blackExchange for 100 at the same rate.
            assertEquals(tc + Business.blackExchange(100, MarketTrends.blackExchange(0, seed)), p.tc);
        }
    }

    /** The market rates arrive on request. */
    @Test
    void marketRatesArriveOnRequest() {
        try (Game game = new Game()) {
            game.run("key u");
            // ratesRevision is read first because the test only checks that it grows after the
            // request; the reply also brings 14 history entries.
            int before = ClientState.ratesRevision;
            game.send(new Packets.RequestRates());
            assertTrue(ClientState.ratesRevision > before);
            assertEquals(14, ClientState.exchangeHistory.length);
        }
    }
}
