package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dralenor.client.ClientState;
import com.dralenor.data.Offers;
import com.dralenor.data.World;
import com.dralenor.economy.Values;
import com.dralenor.net.Packets;
import com.dralenor.server.WorldService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class EconomyTest {
    /** The Rates tab asks for the rates and one item's 14-day history; both come from the value table. */
    @Test
    void ratesTabShowsRatesAndHistory() {
        try (Game game = new Game()) {
            game.run("key u");
            game.send(new Packets.RequestRates());
            ClientState.Rate planks = ClientState.rates.stream().filter(r -> r.item() == Items.get("oak_planks")).findFirst().orElseThrow();
            // Planks have a base of 1.05, sent in cents.
            assertEquals(105, planks.cents());
            assertEquals(1.25f, ClientState.shopFactor);
            int id = Item.m_41393_(Items.get("oak_planks"));
            game.send(new Packets.RequestRateHistory(id));
            assertEquals(id, ClientState.rateHistoryItem);
            assertEquals(14, ClientState.rateHistory.length);
            long seed = game.session.server().m_129783_().m_7328_();
            // The last history entry is today's trend, sent as a whole percent away from 1.0, so a
            // trend of 1.03 becomes 3.
            assertEquals(Math.round((Values.trend(Items.get("oak_planks"), 0, seed) - 1.0) * 100), ClientState.rateHistory[13]);
        }
    }

    /** Rules: seeds by tag, wildcard and exact id; recipes add 5 % effort per craft, smelting 0.4 fuel; blocked items
     *  stay worthless; a world data pack overrides the mod's seeds and the recipe chain follows. */
    @Test
    void valuesFromSeedsAndRecipes() throws Exception {
        try (Game game = new Game()) {
            assertEquals(4.0, Values.base(Items.get("oak_log")));            // #minecraft:logs
            // 4.0 / 4 = 1.0, plus 5 % effort, gives 1.05.
            assertEquals(1.05, Values.base(Items.get("oak_planks")), 1e-9);  // 1 log -> 4 planks
            // 2 × 1.05 / 4 = 0.525, plus 5 % effort, gives 0.55125.
            assertEquals(0.55125, Values.base(Items.get("stick")), 1e-9);    // 2 planks -> 4 sticks
            // 4 × 1.05 = 4.2, plus 5 % effort, gives 4.41.
            assertEquals(4.41, Values.base(Items.get("crafting_table")), 1e-9);
            assertEquals(2.4, Values.base(Items.get("cooked_beef")), 1e-9);  // beef 2 + fuel 0.4
            assertEquals(0.0, Values.base(Items.get("bedrock")));
            Path pack = game.world.resolve("datapacks/prices/data/test/progressing_values/prices.json");
            Files.createDirectories(pack.getParent());
            // The pack also gives bedrock a value, yet bedrock must stay untradable.
            Files.writeString(pack, "{\"values\": {\"minecraft:oak_log\": 8, \"minecraft:bedrock\": 5}}");
            // Values are read again on start, so the pack only counts after a restart.
            game.restart();
            assertEquals(8.0, Values.base(Items.get("oak_log")));
            // 8 / 4 × 1.05 = 2.1: the recipe chain follows the new log value.
            assertEquals(2.1, Values.base(Items.get("oak_planks")), 1e-9);
            assertFalse(Values.tradable(Items.get("bedrock")));
        }
    }

    /** The shop rerolls every 3 days, the trader every day; heat cools by a fifth a day; the open screen follows. */
    @Test
    void dailyMarket() {
        try (Game game = new Game()) {
            game.run("key u", "tick 10");
            World world = WorldService.world(game.session.server());
            // The shop is rolled on day 0 and rolls again on day 3.
            assertEquals(3, world.shopNextDay);
            assertEquals(world.shop.size(), ClientState.shop.size());
            List<Offers.ShopOffer> shop = List.copyOf(world.shop);
            List<Offers.TraderOffer> trader = List.copyOf(world.trader);
            // A heat of 10 cools by a fifth to 8 after one day.
            world.heat.put(Items.get("stick"), 10.0);
            // One day later the trader rerolls while the shop keeps its offers.
            game.run("time add 24000", "tick 10");
            assertEquals(1, world.traderDay);
            assertNotEquals(trader, world.trader);
            assertEquals(shop, world.shop);
            assertEquals(8.0, world.heat.get(Items.get("stick")), 1e-9);
            assertEquals(world.trader.get(0).price, ClientState.trader.get(0).price);
            // The clock moves two more days to day 3, so the shop rerolls and its next reroll
            // moves to day 6.
            game.run("time add 48000", "tick 10");
            assertNotEquals(shop, world.shop);
            assertEquals(6, world.shopNextDay);
            assertEquals(world.shop.get(0).unitPrice, ClientState.shop.get(0).unitPrice);
        }
    }
}
