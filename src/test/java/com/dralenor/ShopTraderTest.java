/*
 * Drives a running Game through scripted input and packets to check buying from the shop, the
 * daily trader and orders, and selling from the sell grid, then checks the Pricing arithmetic on
 * its own. Each scenario test opens its own Game in try-with-resources, seeds coins with the
 * progressing command and opens the screen with "key u". It then reads the server's answer from
 * Game.feedback() and the synced values from ClientState. Expected balances are rebuilt from
 * Pricing calls, so the assertions follow the formulas rather than fixed totals.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.Offers;
import com.dralenor.economy.Pricing;
import com.dralenor.net.Packets;
import com.dralenor.server.ProgressService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class ShopTraderTest {
    /**
     * Scripted input lines passed to game.run, used only by sellGridPaysTheQuote to reach the sell
     * grid, put the first and second hotbar stacks in it and press Sell.
     */
    private static final String TRADER_TAB = "click 148 14", HOTBAR_0 = "click 34 202 shift", HOTBAR_1 = "click 52 202 shift",
            SELL_ALL = "click 330 179";

    /**
     * Sums m_41613_ over every slot of game.player().m_150109_() whose stack matches item by
     * m_150930_, so stacks split across slots add up; an item never present gives 0.
     */
    private static int count(Game game, Item item) {
        int count = 0;
        for (int i = 0; i < game.player().m_150109_().m_6643_(); i++) {
            if (game.player().m_150109_().m_8020_(i).m_150930_(item)) count += game.player().m_150109_().m_8020_(i).m_41613_();
        }
        return count;
    }

    /**
     * Packets carry items as this numeric id, next to the slot index and the price the client saw.
     */
    private static int id(Item item) {
        return Item.m_41393_(item);
    }

    /** A quantity of a shop slot costs the scarcity-priced total; stale, sold_out and too_poor charge nothing. */
    @Test
    void shopSellsAQuantity() {
        try (Game game = new Game()) {
            game.run("tick 10", "/progressing coins set @s 100000", "key u");
            // Takes the first slot selling 16 per unit with at least 3 units left, so buying 2
            // yields 32 items and units remain for the stale and clamping checks.
            int slot = 0;
            while (ClientState.shop.get(slot).stack.m_41613_() != 16 || ClientState.shop.get(slot).left() < 3) slot++;
            Offers.ShopOffer offer = ClientState.shop.get(slot);
            Item item = offer.stack.m_41720_();
            // Priced before the buy from the synced offer, so the expectation does not depend on
            // what the purchase changes.
            int total = Pricing.shopTotal(offer.unitPrice, offer.stock, 0, 2, 0, 0);
            game.send(new Packets.BuyShop(slot, id(item), offer.unitPrice, 2));
            assertEquals("bought", Game.feedback());
            assertEquals(100000 - total, ClientState.coins);
            assertEquals(32, count(game, item));
            assertEquals(2, ClientState.shop.get(slot).sold);
            // One purchase of 32 units warms the item by 1 + 3 (capped) points: 280 permille.
            assertEquals(280, ProgressService.heat(game.player().f_8924_, item));
            int coins = ClientState.coins;
            // The price sent must equal the current unit price; one coin over is refused as stale.
            game.send(new Packets.BuyShop(slot, id(item), offer.unitPrice + 1, 1));
            assertEquals("stale", Game.feedback());
            // A request for 999 is clamped to what is left, so the item count ends at 16 times the
            // full stock.
            game.send(new Packets.BuyShop(slot, id(item), offer.unitPrice, 999));
            assertEquals(16 * offer.stock, count(game, item));
            assertTrue(ClientState.coins < coins);
            game.send(new Packets.BuyShop(slot, id(item), offer.unitPrice, 1));
            assertEquals("sold_out", Game.feedback());
            game.run("/progressing coins set @s 0");
            // Uses the next slot, which still has stock, so the refusal can only come from the
            // empty balance.
            Offers.ShopOffer other = ClientState.shop.get(slot + 1);
            game.send(new Packets.BuyShop(slot + 1, id(other.stack.m_41720_()), other.unitPrice, 1));
            assertEquals("too_poor", Game.feedback());
        }
    }

    /** 18 offers a day, each sold once at its price. */
    @Test
    void traderSellsEachOfferOnce() {
        try (Game game = new Game()) {
            game.run("tick 10", "/progressing coins set @s 100000", "key u");
            assertEquals(18, ClientState.trader.size());
            Offers.TraderOffer offer = ClientState.trader.get(0);
            Item item = offer.stack.m_41720_();
            game.send(new Packets.BuyTrader(0, id(item), offer.price));
            assertEquals("bought", Game.feedback());
            assertEquals(100000 - offer.price, ClientState.coins);
            assertEquals(offer.stack.m_41613_(), count(game, item));
            assertTrue(ClientState.trader.get(0).sold);
            // Once an offer's sold flag is set, the same request is refused.
            game.send(new Packets.BuyTrader(0, id(item), offer.price));
            assertEquals("sold_out", Game.feedback());
            game.run("/progressing coins set @s 0");
            Offers.TraderOffer other = ClientState.trader.get(1);
            game.send(new Packets.BuyTrader(1, id(other.stack.m_41720_()), other.price));
            assertEquals("too_poor", Game.feedback());
        }
    }

    /** Orders cost the shown fee, nine at most; a pending one cancels for its fee; next day they arrive (or say they are late) and are claimed at their price. */
    @Test
    void ordersArriveAndAreClaimedOrCancelled() {
        try (Game game = new Game()) {
            game.run("tick 10", "key u");
            Item diamond = Items.f_42415_;
            int fee = ClientState.orderFee(diamond);
            game.send(new Packets.PlaceOrder(id(diamond), 3, fee));
            assertEquals("too_poor", Game.feedback());
            // The balance is still 0, so even a fee of 1 would be too much; answering
            // order_unknown shows the item is checked before the coins.
            game.send(new Packets.PlaceOrder(id(Items.get("bedrock")), 1, 1));
            assertEquals("order_unknown", Game.feedback());
            game.run("/progressing coins set @s 10000");
            for (int i = 0; i < 9; i++) game.send(new Packets.PlaceOrder(id(diamond), 3, fee));
            // The tenth order is refused without charge, as the balance of 10000 - 9 x fee below
            // confirms.
            game.send(new Packets.PlaceOrder(id(diamond), 3, fee));
            assertEquals("order_full", Game.feedback());
            assertEquals(10000 - 9 * fee, ClientState.coins);
            // Slot 8 is the last of the nine; cancelling it refunds its fee, leaving eight
            // charged.
            game.send(new Packets.OrderSlot(8, id(diamond), false));
            assertEquals("order_cancelled", Game.feedback());
            assertEquals(10000 - 8 * fee, ClientState.coins);
            assertEquals(8, ClientState.orders.size());

            // One day is 24000 ticks; the lines printed during it are kept to count the delay
            // notices.
            List<String> shown = game.run("time add 24000", "tick 10");
            for (Offers.Order order : game.progress().orders) {
                assertTrue(order.delivered || order.delayed && order.dueDay > 1, "neither delivered nor delayed");
            }
            long late = game.progress().orders.stream().filter(o -> !o.delivered).count();
            // There must be exactly one "is delayed" line per late order, however many are late.
            assertEquals(late, shown.stream().filter(line -> line.contains("is delayed")).count(), shown.toString());
            // Restarting reloads the saved progress, so the claim below also runs on orders read
            // back from the save.
            game.restart();
            game.run("key u");
            int slot = 0;
            while (!ClientState.orders.get(slot).delivered) slot++;
            Offers.Order order = ClientState.orders.get(slot);
            int coins = ClientState.coins;
            // The flag true claims the delivered goods instead of cancelling; the price charged is
            // Pricing.trader of the stored price with both other arguments 0.
            game.send(new Packets.OrderSlot(slot, id(diamond), true));
            assertEquals("bought", Game.feedback());
            assertEquals(3, count(game, diamond));
            assertEquals(coins - Pricing.trader(order.price, 0, 0), ClientState.coins);
            assertEquals(7, ClientState.orders.size());
        }
    }

    /** The sell grid is quoted per slot and Sell pays the quoted total; a grid of worthless items sells nothing. */
    @Test
    void sellGridPaysTheQuote() {
        try (Game game = new Game()) {
            game.run("give diamond 3", "give dirt 5", "tick 10", "key u", TRADER_TAB, HOTBAR_0);
            int quoted = ClientState.quoteValues[0];
            assertTrue(quoted > 0);
            assertEquals(quoted, ClientState.quoteTotal);
            game.run(SELL_ALL);
            assertEquals("sold", Game.feedback());
            // The balance started at 0, so after selling it equals the quoted total.
            assertEquals(quoted, ClientState.coins);
            assertEquals(0, count(game, Items.f_42415_));
            // Dirt is worth nothing here: the button stays off, and the packet alone sells nothing.
            game.run(HOTBAR_1);
            assertEquals(0, ClientState.quoteTotal);
            game.send(new Packets.Sell());
            assertEquals("nothing_to_sell", Game.feedback());
            assertEquals(quoted, ClientState.coins);
        }
    }

    /** Pricing: heat, the scarcity surcharge, discounts that never make a price free, and the sell ratio. */
    @Test
    void pricesWarmRiseWithScarcityAndDiscount() {
        // Negative heat clamps to 0 and heat is capped at 1200 permille.
        assertEquals(0, Pricing.heatPermille(-2));
        assertEquals(91, Pricing.heatPermille(1.3));
        assertEquals(1200, Pricing.heatPermille(100));
        // 100 heated by 91 permille gives 110, not 109.1 rounded to 109, so the heated price
        // rounds up.
        assertEquals(110, Pricing.heated(100, 91));
        assertEquals(100, Pricing.heated(100, 0));
        // Units 0..3 of a stock of 4 at 10: 10, 11.25, 12.5, 13.75, rounded.
        assertEquals(13, Pricing.shopUnit(10, 4, 2, 0, 0));
        assertEquals(48, Pricing.shopTotal(10, 4, 0, 4, 0, 0));
        // A fourth argument of 40 lowers unit 2 from 12.5 to 12.
        assertEquals(12, Pricing.shopUnit(10, 4, 2, 40, 0));
        assertEquals(108, Pricing.trader(100, 20, 91));
        // A discount of 900 on a price of 1 still leaves 1.
        assertEquals(1, Pricing.discounted(1, 900));
        // The sell ratio is 2/7 for small values and 0.625 from 40 up; 30.5 sits exactly midway
        // between the two.
        assertEquals(2 / 7.0, Pricing.sellRatio(5), 1e-9);
        assertEquals(0.625, Pricing.sellRatio(40), 1e-9);
        assertEquals(0.625, Pricing.sellRatio(400), 1e-9);
        assertEquals((2 / 7.0 + 0.625) / 2, Pricing.sellRatio(30.5), 1e-9);
    }

    /** Order fees: the usual fee jittered x0.30..3.3 per item and salt, never free when a fee is due, free when none is. */
    @Test
    void orderFeesJitterWithinBounds() {
        Set<Integer> seen = new HashSet<>();
        for (long salt = 0; salt < 500; salt++) {
            int fee = Pricing.orderFee(30, salt, Items.f_42415_);
            // 30 x 0.30 = 9 and 30 x 3.3 = 99; the upper check sits one above.
            assertTrue(fee >= 9 && fee <= 100, "fee " + fee);
            seen.add(fee);
            assertEquals(fee, Pricing.orderFee(30, salt, Items.f_42415_));
            assertTrue(Pricing.orderFee(1, salt, Items.f_42415_) >= 1);
            assertEquals(0, Pricing.orderFee(0, salt, Items.f_42415_));
        }
        // More than 40 distinct fees from 500 salts shows the salt really varies the fee.
        assertTrue(seen.size() > 40, "fees barely vary: " + seen);
    }
}
