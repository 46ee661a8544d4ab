/*
 * Exercises player-run stores through StoreAction packets: opening, stocking, pricing,
 * advertising, resting, buying out, selling and closing, plus billing, fines and eviction as game
 * days pass, and the Stores and StoreService formulas on their own. Every action goes through act,
 * which packs an operation code with store id, slot, value, extra and text, and the server answers
 * with a key read from Game.feedback(). The tests keep the Store objects taken from the live
 * PlayerProgress, so stock, sales, rent and flags are read straight after each action. Costs are
 * rebuilt from the day's fee rate, which is why fee(game) is fetched again after days pass.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Store;
import com.dralenor.economy.Category;
import com.dralenor.economy.Stores;
import com.dralenor.net.Packets;
import com.dralenor.economy.MarketTrends;
import com.dralenor.server.ProgressService;
import com.dralenor.server.StoreService;

import org.junit.jupiter.api.Test;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class StoreTest {
    /**
     * OPEN takes its categories as a bit mask in the slot field; every test store uses this single
     * bit.
     */
    static final int BUILDING = Category.BUILDING.bit();

    static void act(Game game, int op, int store, int slot, int value, int extra, String text) {
        game.send(new Packets.StoreAction(op, store, slot, value, extra, text));
    }

    /**
     * Opens a rented kiosk with the BUILDING tag and returns the player's last store, the one just
     * opened.
     */
    static Store open(Game game, String name) {
        act(game, StoreService.OPEN, 0, BUILDING, Stores.Type.KIOSK.ordinal(), 0, name);
        assertEquals("store.opened", Game.feedback());
        PlayerProgress p = game.progress();
        return p.stores.get(p.stores.size() - 1);
    }

    /**
     * Counts penalty bills across all of the player's stores.
     */
    static long penalties(PlayerProgress p) {
        return p.bills.stream().filter(b -> b.kind() == Store.BillKind.PENALTY).count();
    }


    static Store store(Game game, int id) {
        return game.progress().store(id);
    }

    /**
     * Today's fee rate from MarketTrends, taken from the day number and the seed read off the
     * server.
     */
    static double fee(Game game) {
        return MarketTrends.feeRate(ProgressService.day(game.player().f_8924_), game.player().f_8924_.m_129783_().m_7328_());
    }

    /** The profile dashboard is synced and TC exchange answers for too little, then pays at the day's rate. */
    @Test
    void marketProfileExchangesTc() {
        try (Game game = new Game()) {
            game.run("key u");
            PlayerProgress p = game.progress();
            p.tc = 1500;
            // 999 is too little and 2000 exceeds the 1500 held; both get the same key and nothing
            // moves.
            act(game, StoreService.EXCHANGE, 0, 0, 999, 0, "");
            assertEquals("store.exchange_amount", Game.feedback());
            act(game, StoreService.EXCHANGE, 0, 0, 2000, 0, "");
            assertEquals("store.exchange_amount", Game.feedback());
            act(game, StoreService.EXCHANGE, 0, 0, 1200, 0, "");
            assertEquals("store.exchanged", Game.feedback());
            long seed = game.player().f_8924_.m_129783_().m_7328_();
            // Day 0 rate recomputed to match the coins paid; 1500 - 1200 leaves the 300 TC checked
            // below.
            int gained = Stores.exchange(1200, MarketTrends.exchangeRate(0, seed), 0);
            assertEquals(gained, p.coins);
            assertEquals(gained, ClientState.coins);
            assertEquals(300, ClientState.tc);
            assertEquals(1200, ClientState.tcExchanged);
            assertEquals(Store.BillKind.EXCHANGE, ClientState.bills.get(0).kind());
        }
    }

    /** Open, stock and price a shelf, customers buy over a day, then slot, level, advert, rest, buy out and sell. */
    @Test
    void storeTradesThroughItsLife() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000", "key u");
            PlayerProgress p = game.progress();
            p.tc = 1_000_000;
            double fee = fee(game);
            // Leading, trailing and repeated spaces are collapsed, giving "Stone Barn".
            Store s = open(game, "  Stone   Barn ");
            assertEquals("Stone Barn", s.name);
            // Opening a rented kiosk charges its opening rent plus the price of its one tag, both
            // at today's fee.
            assertEquals(100000 - Stores.rentOpenPrice(Stores.Type.KIOSK, fee) - Stores.tagPrice(fee), p.coins);
            Item stone = Items.get("stone");
            // Flint is refused for a BUILDING store, while stone is accepted.
            act(game, StoreService.SET_PRODUCT, s.id, 0, Item.m_41393_(Items.get("flint")), 0, "");
            assertEquals("store.wrong_tag", Game.feedback());
            act(game, StoreService.SET_PRODUCT, s.id, 0, Item.m_41393_(stone), 0, "");
            assertEquals("store.product", Game.feedback());
            game.player().f_36096_.m_142503_(new ItemStack(stone, 64));
            // Value 0 moves all of the given stone onto the shelf, 64 units.
            act(game, StoreService.DEPOSIT, s.id, 0, 0, 0, "");
            assertEquals(64, s.slots[0].stock);
            act(game, StoreService.SET_PRICE, s.id, 0, 1, 0, "");
            act(game, StoreService.ADVERT, s.id, 0, 0, 0, "");
            assertEquals("store.advertised", Game.feedback());
            // Adverts are paid in TC, not coins.
            assertEquals(1_000_000 - Stores.advertCost(0), p.tc);

            game.run("tick 10", "time add 24000", "tick 10");       // the store clock starts at the first poll
            assertTrue(s.totalSales > 0 && s.slots[0].stock == 64 - s.totalSales, "customers bought stone");
            // The earnings arrive as TC: total revenue minus the total cut.
            assertEquals(s.totalRevenue - s.totalCut, p.tcEarned);
            game.player().f_36096_.m_142503_(new ItemStack(stone, 5));
            act(game, StoreService.DEPOSIT, s.id, 0, 0, 0, "");
            // Withdrawing empties the shelf, including the 5 just added.
            act(game, StoreService.WITHDRAW, s.id, 0, 0, 0, "");
            assertEquals("store.withdrawn", Game.feedback());
            assertEquals(0, s.slots[0].stock);

            int coins = p.coins;
            // Fetched again because a day has passed and the rate can differ.
            fee = fee(game);
            act(game, StoreService.BUY_SLOT, s.id, 0, 0, 0, "");
            // One bought slot takes the kiosk from 3 slots to 4.
            assertEquals(4, s.slotCount);
            assertEquals(coins - Stores.slotPrice(fee), p.coins);
            int rent = s.rent;
            act(game, StoreService.UPGRADE, s.id, 0, 0, 0, "");
            assertEquals(1, s.level);
            // An upgrade multiplies rent by 1.3, rounded.
            assertEquals(Math.round(rent * 1.3), s.rent);
            act(game, StoreService.REST, s.id, 0, 1, 0, "");
            assertEquals("store.rest_on", Game.feedback());
            act(game, StoreService.BUYOUT, s.id, 0, 0, 0, "");
            assertEquals("store.bought_out", Game.feedback());
            assertTrue(s.owned);
            // The rest booked while rented keeps its rented rest fee after the buyout.
            assertTrue(s.restDays.containsValue(Stores.restFee(false, fee)));

            coins = p.coins;
            int quote = ClientState.stores.get(0).saleValue;
            // The value sent must equal the current quote; any other value answers stale and the
            // store stays.
            act(game, StoreService.SELL, s.id, 0, quote + 5000, 0, "");
            assertEquals("stale", Game.feedback());
            act(game, StoreService.SELL, s.id, 0, quote, 0, "");
            assertEquals("store.sold", Game.feedback());
            assertTrue(p.stores.isEmpty() && ClientState.stores.isEmpty());
            assertEquals(coins + quote, p.coins);
            assertEquals(Store.BillKind.SALE, ClientState.bills.get(0).kind());
        }
    }

    /** Rent and upkeep each bill day, fines from the second period, eviction after two bills in the red. */
    @Test
    void billsChargeRentUpkeepFinesAndEvict() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000", "key u");
            Store rented = open(game, "Rented");
            // With extra 1 the specialty store costs buyTc in TC; with 0 TC it is refused, and
            // granting exactly buyTc leaves 0 after opening.
            act(game, StoreService.OPEN, 0, BUILDING, Stores.Type.SPECIALTY.ordinal(), 1, "Owned");
            assertEquals("store.too_poor_tc", Game.feedback());
            game.progress().tc = Stores.Type.SPECIALTY.buyTc;
            act(game, StoreService.OPEN, 0, BUILDING, Stores.Type.SPECIALTY.ordinal(), 1, "Owned");
            Store owned = game.progress().stores.get(1);
            assertEquals(0, game.progress().tc);
            // 72000 ticks are three days, one billing period; starting from 0 coins, every charge
            // shows as a negative balance.
            game.run("/progressing coins set @s 0", "time add 72000", "tick 10");
            PlayerProgress p = game.progress();
            int rent = StoreService.periodRent(rented), upkeep = Stores.upkeep(Stores.Type.SPECIALTY);
            // The first bill charges the kiosk's rent and the owned store's upkeep; the first
            // period has no quota, so there is no fine, but the unpaid bill marks the kiosk
            // overdue.
            assertEquals(-(rent + upkeep), p.coins);
            assertEquals(0, penalties(p));
            assertTrue(rented.overdue);

            game.run("time add 72000", "tick 10");
            int fine = Stores.penalty(Stores.Type.KIOSK, 0);
            // The second period adds another rent and upkeep plus two kiosk fines; the owned store
            // has no quota.
            assertEquals(-2 * (rent + upkeep + fine), p.coins);   // sales and revenue both missed
            assertEquals(2, penalties(p));
            // After two bills in the red the rented kiosk is evicted, leaving only the owned
            // store.
            assertEquals(java.util.List.of(owned), p.stores);
            assertTrue(p.bills.stream().anyMatch(b -> b.kind() == Store.BillKind.EVICTION));
        }
    }

    /** Close fee and stock return; rest runs; duplicate products; name and store limits. */
    @Test
    void storeActionsAnswerTheirLimits() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000", "key u");
            act(game, StoreService.OPEN, 0, BUILDING, 0, 0, " \u00A7 ");
            assertEquals("store.name", Game.feedback());
            // A kiosk takes exactly one category bit; two bits answer store.tags, and TOOLS alone
            // answers store.license.
            act(game, StoreService.OPEN, 0, BUILDING | Category.FOOD.bit(), 0, 0, "Two");
            assertEquals("store.tags", Game.feedback());
            act(game, StoreService.OPEN, 0, Category.TOOLS.bit(), 0, 0, "Tools");
            assertEquals("store.license", Game.feedback());
            Store s = open(game, "Shop");
            int stone = Item.m_41393_(Items.get("stone"));
            act(game, StoreService.SET_PRODUCT, s.id, 0, stone, 0, "");
            // The same product cannot sit in two slots of one store.
            act(game, StoreService.SET_PRODUCT, s.id, 1, stone, 0, "");
            assertEquals("store.duplicate", Game.feedback());
            act(game, StoreService.REST, s.id, 0, 1, 0, "");
            act(game, StoreService.REST, s.id, 0, 2, 0, "");
            // Days 1, 2 and 3 in a row: the third answers store.rest_run, so only days 1 and 2 are
            // booked.
            act(game, StoreService.REST, s.id, 0, 3, 0, "");
            assertEquals("store.rest_run", Game.feedback());
            int coins = game.progress().coins;
            act(game, StoreService.REST, s.id, 0, 2, 0, "");      // toggled off: refunded
            assertEquals("store.rest_off", Game.feedback());
            assertEquals(coins + Stores.restFee(false, fee(game)), game.progress().coins);

            game.player().f_36096_.m_142503_(new ItemStack(Items.get("stone"), 10));
            act(game, StoreService.DEPOSIT, s.id, 0, 1, 0, "");   // one at a time
            assertEquals(1, s.slots[0].stock);
            // Turns the sold-out flag on; refilling while it is on answers sold_out_refilled and
            // marks slot 0 irritated on day 0.
            act(game, StoreService.SOLD_OUT, s.id, 0, 0, 0, "");
            assertEquals("store.sold_out_on", Game.feedback());
            game.player().f_36096_.m_142503_(new ItemStack(Items.get("stone"), 5));
            act(game, StoreService.DEPOSIT, s.id, 0, 0, 0, "");
            assertEquals("store.sold_out_refilled", Game.feedback());
            assertTrue(s.slots[0].irritated(0));

            coins = game.progress().coins;
            // Computed before closing, while the store still exists to give its period rent.
            int closeFee = Stores.closeFee(s.type, false, StoreService.periodRent(s));
            act(game, StoreService.CLOSE, s.id, 0, 0, 0, "");
            assertEquals("store.closed", Game.feedback());
            assertEquals(coins - closeFee, game.progress().coins);
            // Closing returns the shelf stock to the player.
            assertTrue(game.run("inventory").stream().anyMatch(l -> l.contains("minecraft:stone")));
            // The closed store's id no longer exists, so a second close answers stale.
            act(game, StoreService.CLOSE, s.id, 0, 0, 0, "");
            assertEquals("stale", Game.feedback());
        }
    }

    /** The store formulas: quotas, fines, rent, fees, exchange rounding, ranks and scaled targets. */
    @Test
    void storeFormulas() {
        assertEquals(6, Stores.quotaSales(Stores.Type.KIOSK, 0));
        assertEquals(15, Stores.quotaSales(Stores.Type.SPECIALTY, 2));
        assertEquals(15600, Stores.quotaRevenue(Stores.Type.SPECIALTY, 1));
        assertEquals(234, Stores.penalty(Stores.Type.DEPARTMENT, 2));
        assertEquals(269, Stores.rent(Stores.Type.SPECIALTY, 2, 1.0));
        assertEquals(600, Stores.closeFee(Stores.Type.MEGAMART, true, 0));
        // A rented kiosk with rent 0 still pays 1 to close.
        assertEquals(1, Stores.closeFee(Stores.Type.KIOSK, false, 0));
        // With the first argument true, resting is free even at a fee rate of 2.0.
        assertEquals(0, Stores.restFee(true, 2.0));
        assertEquals(40000, Stores.upgradeCost(0));
        // There is no upgrade past level 5, so its cost is 0.
        assertEquals(0, Stores.upgradeCost(5));
        assertEquals(14000, Stores.advertCost(2));
        assertEquals(250, Stores.shelfCapacity(9));
        assertEquals(16, Stores.slotUpkeep(2));
        // 10000 TC at rate 1.1 give 110 coins, 1.1 per 100 TC.
        assertEquals(110, Stores.exchange(10000, 1.1, 0));
        assertEquals(123, Stores.exchange(12345, 0.97, 3));
        assertEquals(0, Stores.rank(49_999));
        assertEquals(1, Stores.rank(50_000));
        assertEquals(5, Stores.rank(20_000_000));
        // TC is kept in hundredths: -123405 prints as -1,234.05, with digit grouping.
        assertEquals("-1,234.05", Stores.tcText(-123405));

        Store s = new Store();
        s.openedDay = 10;
        s.nextBillDay = 13;
        // Opened on day 10 and billed on day 13: periods are three days, and the first carries no
        // quota.
        assertEquals(0, StoreService.need(6, s, 3), "first period has no quota");
        s.nextBillDay = 16;
        s.restDays.put(14L, 0);
        // The period from day 13 to 16, with day 14 resting, leaves 2 open days.
        assertEquals(2, StoreService.openDays(s));
        // need scales the quota by the third argument over the 3-day period, rounding up: 6 x 2 /
        // 3 = 4 and 6 x 1 / 3 = 2.
        assertEquals(4, StoreService.need(6, s, 2));
        assertEquals(2, StoreService.need(6, s, 1));
        s.owned = true;
        // An owned store has no sales quota.
        assertEquals(0, StoreService.need(6, s, 3));
        assertEquals(0.0, StoreService.customersPerDay(s, 0, 0));
    }

    /** Issues 8, 12: a rented store resting the middle day of its period is held to ceil(quota x 2 / 3) sales. */
    @Test
    void restDayScalesTheSalesQuotaAtSettlement() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000", "key u");
            Store below = open(game, "Below");
            Store at = open(game, "At");
            // 72000 ticks reach the first bill day, which settles without a quota.
            game.run("time add 72000", "tick 10");       // first bill day: no quota yet
            PlayerProgress p = game.progress();
            assertEquals(0, penalties(p));
            // Rest on the middle day of the second period (today + 1).
            act(game, StoreService.REST, below.id, 0, 1, 0, "");
            act(game, StoreService.REST, at.id, 0, 1, 0, "");
            assertEquals("store.rest_on", Game.feedback());

            int quota = Stores.quotaSales(Stores.Type.KIOSK, 0);          // 6
            int need = (int) Math.ceil(quota * 2 / 3.0);                   // 4
            // Below sells 3 of the 4 needed and At exactly 4; revenue is set high so that only the
            // sales quota can fail.
            below.periodSales = need - 1;
            at.periodSales = need;
            below.periodRevenue = at.periodRevenue = 1_000_000;
            int coins = p.coins;
            // Three separate days reach the second bill day, each one ticked so that the rest day
            // is passed day by day.
            for (int d = 0; d < 3; d++) game.run("time add 24000", "tick 10");
            int rent = StoreService.periodRent(below) + StoreService.periodRent(at);
            assertEquals(1, penalties(p));
            // Both rents are charged and only Below pays the one kiosk fine.
            assertEquals(coins - rent - Stores.penalty(Stores.Type.KIOSK, 0), p.coins);
            assertFalse(below.resting(below.nextBillDay - 5), "past rest days are dropped after settling");
        }
    }
}
