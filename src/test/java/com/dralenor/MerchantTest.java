/*
 * Drives merchant trades through a live Game. The test spawns a merchant and interacts with it,
 * then reads the deal list the client received in ClientState. It sends MerchantAction packets and
 * checks the feedback key, coins, TC and inventory that come back. A deal is addressed by its
 * index in ClientState.merchantDeals, the item id the client expects there and the merchant's
 * entity id, so a wrong item, a wrong entity or an emptied stock each get their own feedback key.
 * The last test checks Deal's percent and left arithmetic, and that save/load and buffer
 * write/read both keep the fields.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.Merchants;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Merchants, and the deal rules and round trips. */
class MerchantTest {
    /** Spawns a merchant and right-clicks it; returns its entity id. */
    static int openMerchant(Game game, String spawn) {
        // The spawn action's first output line carries the new entity id after a '#', and the
        // regex keeps only those digits. If the line has no '#' followed by digits, replaceAll
        // leaves it whole and parseInt throws.
        String line = game.run("spawn " + spawn).get(0);
        int id = Integer.parseInt(line.replaceAll(".*#(\\d+).*", "$1"));
        game.run("interact " + id);
        return id;
    }

    /**
     * Returns the index of the first deal in the client's list whose buying and tc flags both
     * match, which is the index MerchantAction packets expect. When none matches, the test fails
     * and the message gives the list size.
     */
    static int find(boolean buying, boolean tc) {
        List<Merchants.Deal> deals = ClientState.merchantDeals;
        for (int i = 0; i < deals.size(); i++) if (deals.get(i).buying == buying && deals.get(i).tc == tc) return i;
        throw new AssertionError("no such deal in " + deals.size());
    }

    static String id(Item item) {
        return BuiltInRegistries.f_257033_.getKey(item).toString();
    }

    @Test
    void wanderingTraderSellsForCoinsAndTc() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000");
            int trader = openMerchant(game, "wandering_trader");
            assertTrue(game.player().f_36096_ instanceof ProgressMenu);
            assertEquals(trader, ClientState.merchantId);
            assertEquals(Merchants.WANDERER, ClientState.merchantKind);

            int index = find(false, false);
            Merchants.Deal deal = ClientState.merchantDeals.get(index);
            int itemId = Item.m_41393_(deal.stack.m_41720_());
            // The packet carries the item id the client expects at that index, and an id one off
            // gets the stale answer. The later coin check shows nothing was charged.
            game.send(new Packets.MerchantAction(trader, index, itemId + 1, 1));
            assertEquals("stale", Game.feedback());
            game.send(new Packets.MerchantAction(trader + 1000, index, itemId, 1));
            assertEquals("merchant.gone", Game.feedback());
            game.send(new Packets.MerchantAction(trader, index, itemId, 99)); // buys out the whole stock
            assertEquals("bought", Game.feedback());
            // A requested count of 99 is held to the remaining stock. Coins drop by price times
            // stock, and the inventory gains stack size times stock items.
            assertEquals(100000 - deal.price * deal.stock, ClientState.coins);
            assertEquals(deal.stack.m_41613_() * deal.stock, count(game, deal.stack.m_41720_()));
            game.send(new Packets.MerchantAction(trader, index, itemId, 1));
            assertEquals("sold_out", Game.feedback());

            int tcIndex = find(false, true);
            Merchants.Deal tcDeal = ClientState.merchantDeals.get(tcIndex);
            int tcItem = Item.m_41393_(tcDeal.stack.m_41720_());
            game.send(new Packets.MerchantAction(trader, tcIndex, tcItem, 1));
            assertEquals("store.too_poor_tc", Game.feedback());
            // TC is set directly on the server's saved progress to exactly the price, so a synced
            // TC of 0 afterwards shows the whole price was taken.
            game.progress().tc = tcDeal.price;
            game.send(new Packets.MerchantAction(trader, tcIndex, tcItem, 1));
            assertEquals("bought", Game.feedback());
            assertEquals(0, ClientState.tc);
        }
    }

    @Test
    void onlineTraderBuysThePlayersGoods() {
        try (Game game = new Game()) {
            int trader = openMerchant(game, "villager progressing:online_trader");
            assertEquals(Merchants.ONLINE, ClientState.merchantKind);
            // The online trader buys rather than sells: find(true, false) picks a coin-priced
            // buying deal. A first attempt without the goods is answered merchant.missing.
            int index = find(true, false);
            Merchants.Deal deal = ClientState.merchantDeals.get(index);
            int itemId = Item.m_41393_(deal.stack.m_41720_());
            game.send(new Packets.MerchantAction(trader, index, itemId, 1));
            assertEquals("merchant.missing", Game.feedback());
            // Gives exactly one deal stack's worth. A sale then leaves none of the item and brings
            // coins to deal.price, which means the fresh player starts with no coins.
            game.run("give " + id(deal.stack.m_41720_()) + " " + deal.stack.m_41613_());
            game.send(new Packets.MerchantAction(trader, index, itemId, 1));
            assertEquals("merchant.sold", Game.feedback());
            assertEquals(deal.price, ClientState.coins);
            assertEquals(0, count(game, deal.stack.m_41720_()));
            // sold counts the completed trades on the deal and shows in the client's refreshed
            // list.
            assertEquals(1, ClientState.merchantDeals.get(index).sold);
        }
    }

    static int count(Game game, Item item) {
        return game.player().m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void dealPercentAndRoundTrips() {
        ItemStack emeralds = new ItemStack(BuiltInRegistries.f_257033_.getValue(new ResourceLocation("emerald")), 12);
        Merchants.Deal sells = new Merchants.Deal(emeralds, 75, 100, false, false, Merchants.SHOP_ITEM, 3);
        Merchants.Deal buys = new Merchants.Deal(emeralds, 103, 100, true, true, Merchants.TRADE_ITEM, 5);
        // percent is the distance of the price from the third constructor argument, in percent,
        // whichever side it lies on: 75 against 100 gives 25 and 103 against 100 gives 3. A third
        // argument of 0 gives 0.
        assertEquals(25, sells.percent());
        assertEquals(3, buys.percent());
        assertEquals(0, new Merchants.Deal(emeralds, 5, 0, false, false, (byte) 0, 1).percent());
        sells.sold = 4;
        // The last constructor argument is the stock. With a stock of 3, selling 4 leaves 0 rather
        // than -1; buys, with a stock of 5 and 2 sold, later shows 3 left.
        assertEquals(0, sells.left());
        buys.sold = 2;
        buys.restockDay = 9;

        // One copy goes through save/load and one through a byte buffer read back in write order,
        // and both are checked alike. sells never had restockDay set, and it reads back as -1.
        List<Merchants.Deal> saved = Merchants.load(Merchants.save(List.of(sells, buys)));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        sells.write(buf);
        buys.write(buf);
        List<Merchants.Deal> sent = List.of(Merchants.Deal.read(buf), Merchants.Deal.read(buf));
        for (List<Merchants.Deal> copy : List.of(saved, sent)) {
            assertEquals(12, copy.get(0).stack.m_41613_());
            assertEquals(75, copy.get(0).price);
            assertEquals(-1, copy.get(0).restockDay);
            assertEquals(4, copy.get(0).sold);
            assertTrue(copy.get(1).tc && copy.get(1).buying);
            assertEquals(3, copy.get(1).left());
            assertEquals(9, copy.get(1).restockDay);
        }
    }
}
