/*
 * Exercises the bay trading feature end to end through a Game harness, checking feedback keys, the
 * player's PlayerProgress, the world bay listings and the client mirror in ClientState.bay after
 * each step. Every action goes through act, which wraps its numbers into a Packets.BayAction; talk
 * and draft are built on act, and account sets coins, opens the screen and creates the account
 * before returning the progress. Game time moves only through run commands such as time add and
 * tick, so checks on delivery, thinking trades and visitors come after those commands. nameRules
 * and counterRangeAndMiddle call static BayService and Bay helpers directly, without sending any
 * packet.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.Bay;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Trades;
import com.dralenor.economy.Talk;
import com.dralenor.net.Packets;
import com.dralenor.server.BayService;
import com.dralenor.server.WorldService;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class BayTest {
    /**
     * Short form for actions that need one number: b, c and d are sent as zero.
     */
    static void act(Game game, int action, int a, String text) {
        game.send(new Packets.BayAction(action, a, 0, 0, 0, text));
    }

    /**
     * The meaning of a to d depends on the action; for BUY, a is the listing id, b the count and c
     * the price the client expects, which must match the listing or the reply is stale.
     */
    static void act(Game game, int action, int a, int b, int c, int d, String text) {
        game.send(new Packets.BayAction(action, a, b, c, d, text));
    }

    /** A chat move as the chats tab sends it. */
    static void talk(Game game, Bay.Chat chat, int talk, int amount, Talk.Move move) {
        // Packs the chat id into a, the talk kind into b, the amount into c and the move's ordinal
        // into d.
        act(game, BayService.CHAT, chat.id, talk, amount, move.ordinal(), "");
    }

    /** The first world bay listing that passes {@code test}. */
    static Bay.Entry first(Game game, Predicate<Bay.Entry> test) {
        // Sold entries are skipped, so a filled wanted ad is never picked again; orElseThrow fails
        // the test when nothing matches.
        return WorldService.world(game.player().f_8924_).bay.stream().filter(e -> !e.sold && test.test(e)).findFirst().orElseThrow();
    }

    /** Holds a stack on the cursor and drops it on the draft slot of the listings tab. */
    static void draft(Game game, String id, int count) {
        // The stack is set on the cursor first, because DRAFT_PUT takes what the cursor holds.
        game.player().f_36096_.m_142503_(new ItemStack(Items.get(id), count));
        act(game, BayService.DRAFT_PUT, 0, "");
    }

    /** Opens the screen and a bay account; the account costs 1000 of {@code coins}. */
    static PlayerProgress account(Game game, int coins) {
        // The key press opens the screen before the account action is sent.
        game.run("/progressing coins set @s " + coins, "key u");
        // Name and nick travel in one text, split by a newline.
        act(game, BayService.ACCOUNT_CREATE, 0, "Dev Trading\ndev");
        return game.progress();
    }

    /** The account costs 1000 coins, checks name and nick, and the avatar can change. */
    @Test
    void accountIsCreatedAndAvatarChanges() {
        try (Game game = new Game()) {
            // 999 coins is one short of the 1000 the account costs, giving too_poor.
            game.run("/progressing coins set @s 999", "key u");
            act(game, BayService.ACCOUNT_CREATE, 3, "Dev Trading\ndev_1");
            assertEquals("too_poor", Game.feedback());
            game.run("/progressing coins set @s 1500");
            // The nick "dev 1" is refused with bay.name, as nicks may not contain spaces (see the
            // false flag in nameRules).
            act(game, BayService.ACCOUNT_CREATE, 3, "Dev Trading\ndev 1");
            assertEquals("bay.name", Game.feedback());
            // Leading and trailing spaces around the name are dropped, so the stored name is "Dev
            // Trading".
            act(game, BayService.ACCOUNT_CREATE, 3, " Dev Trading \ndev_1");
            assertEquals("bay.account", Game.feedback());
            PlayerProgress p = game.progress();
            // 1500 minus the 1000 account fee leaves 500.
            assertEquals(500, p.coins);
            assertEquals("Dev Trading", p.bay.name);
            act(game, BayService.ACCOUNT_AVATAR, 7, "");
            assertEquals(7, p.bay.avatar);
        }
    }

    @Test
    void nameRules() {
        // With the second argument true, dots, hyphens, underscores, digits and spaces are all
        // accepted.
        assertTrue(BayService.validName("a.b-c_d 9", true));
        assertFalse(BayService.validName("a b", false));
        // Two characters are too few even when spaces are allowed.
        assertFalse(BayService.validName("ab", true));
        // Sixteen characters pass and seventeen fail, so 16 is the longest allowed name.
        assertTrue(BayService.validName("abcdefghijklmnop", false));
        assertFalse(BayService.validName("abcdefghijklmnopq", false));
        assertFalse(BayService.validName("bad!", true));
    }

    /** A find and shop pieces bought, a wanted ad filled; parcels come after their delivery time, and drop at a full pack. */
    @Test
    void browseBuyAndSellIntoWantedAds() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 10000", "key u", "tick 10");
            PlayerProgress p = game.progress();
            // The shop, wanted ad and find are picked with different items so that inventory
            // counts for one are not mixed with another.
            Bay.Entry shop = first(game, e -> e.kind == Bay.SHOP);
            Bay.Entry wanted = first(game, e -> e.kind == Bay.BUY && e.stack.m_41720_() != shop.stack.m_41720_());
            Bay.Entry find = first(game, e -> e.kind == Bay.SELL && e.delivery == 2000
                    && e.stack.m_41720_() != shop.stack.m_41720_() && e.stack.m_41720_() != wanted.stack.m_41720_());
            Item found = find.stack.m_41720_();
            // Sending one coin above the listed price makes the server answer stale instead of
            // buying.
            act(game, BayService.BUY, find.id, 1, find.price + 1, 0, "");
            assertEquals("stale", Game.feedback());
            act(game, BayService.BUY, find.id, 1, find.price, 0, "");
            assertEquals("bay.bought", Game.feedback());
            int coins = 10000 - find.price;
            assertEquals(coins, p.coins);
            // A delayed purchase shows up as a pending parcel on the client, not as items.
            assertEquals(1, ClientState.bay.parcels.size());

            int stock = shop.stock;
            // Five units at shop.price each are charged, and the shop's stock falls by five.
            act(game, BayService.BUY, shop.id, 5, shop.price, 0, "");
            coins -= 5 * shop.price;
            assertEquals(coins, p.coins);
            assertEquals(stock - 5, shop.stock);

            Item item = wanted.stack.m_41720_();
            // Selling into a wanted ad without the items in the pack gives merchant.missing.
            act(game, BayService.SELL_TO, wanted.id, 1, wanted.price, 0, "");
            assertEquals("merchant.missing", Game.feedback());
            game.player().m_150109_().m_36054_(new ItemStack(item, wanted.lot));
            act(game, BayService.SELL_TO, wanted.id, 1, wanted.price, 0, "");
            assertEquals("bay.delivered", Game.feedback());
            assertEquals(coins + wanted.price, p.coins);
            // The whole lot is taken from the pack on delivery.
            assertEquals(0, MerchantTest.count(game, item));
            assertTrue(wanted.sold);

            // After 1000 ticks the 2000-tick parcel has not arrived; after the second 1000 it has,
            // with the full lot and a chat line naming the seller.
            game.run("time add 1000", "tick 10");
            assertEquals(0, MerchantTest.count(game, found));
            List<String> shown = game.run("time add 1000", "tick 10");
            assertEquals(find.lot, MerchantTest.count(game, found));
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[chat] Dev: A parcel arrived") && line.contains(find.seller)), shown::toString);

            Bay.Entry now = first(game, e -> e.kind == Bay.SELL && e.delivery == 0 && e.stack.m_41720_() != found && e.stack.m_41720_() != shop.stack.m_41720_());
            // 2304 stone is 36 stacks of 64, enough to fill the 36 main pack slots, so the instant
            // parcel cannot fit.
            game.run("give stone 2304");
            act(game, BayService.BUY, now.id, 1, now.price, 0, "");
            assertEquals("bay.bought_now", Game.feedback());
            game.run("tick 10");
            assertEquals(0, MerchantTest.count(game, now.stack.m_41720_()));
            // Sums the counts of all item entities of that item lying in the level, which must
            // equal the lot.
            int dropped = game.player().m_284548_().entities().stream().filter(e -> e instanceof ItemEntity i && i.m_32055_().m_41720_() == now.stack.m_41720_())
                    .mapToInt(e -> ((ItemEntity) e).m_32055_().m_41613_()).sum();
            assertEquals(now.lot, dropped);
        }
    }

    /** Haggles on a find and a wanted ad: counter, accept, answer, decline, mark read, delete. */
    @Test
    void chatsHaggleOnListings() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 10000", "key u", "tick 10");
            PlayerProgress p = game.progress();
            Bay.Entry find = first(game, e -> e.kind == Bay.SELL && e.negotiable && e.price >= 20);
            act(game, BayService.CHAT_OPEN, find.id, "");
            assertEquals("bay.chat_open", Game.feedback());
            // Opening the same listing twice keeps a single chat.
            act(game, BayService.CHAT_OPEN, find.id, "");
            assertEquals(1, p.bay.chats.size());
            Bay.Chat chat = p.bay.chats.get(0);
            // The haggle starts at the listing's price.
            assertEquals(find.price, chat.haggle.offer);
            assertEquals(1, ClientState.bay.chats.size());
            // Countering with exactly the current offer gives the trade_counter feedback.
            talk(game, chat, BayService.TALK_COUNTER, find.price, Talk.Move.PLAIN);
            assertEquals("trade_counter", Game.feedback());
            // Accepting needs the amount to equal the current offer; one coin less is stale.
            talk(game, chat, BayService.TALK_ACCEPT, find.price - 1, Talk.Move.PLAIN);
            assertEquals("stale", Game.feedback());
            // one coin off is within the seller's limit and close to the offer: taken after the think delay
            talk(game, chat, BayService.TALK_COUNTER, find.price - 1, Talk.Move.PLAIN);
            assertEquals(Trades.HaggleState.THINKING, chat.haggle.state);
            // 200 ticks cover the think delay: the trade closes, price minus one is charged and a
            // parcel is queued.
            game.run("time add 200", "tick 10");
            assertEquals(Trades.HaggleState.CLOSED, chat.haggle.state);
            assertEquals(10000 - (find.price - 1), p.coins);
            assertEquals(1, p.bay.parcels.size());
            // A closed trade marks the client chat unread until READ is sent; CHAT_DELETE then
            // removes it from the client.
            assertTrue(ClientState.bay.chat(chat.id).unread);
            act(game, BayService.READ, chat.id, "");
            assertFalse(ClientState.bay.chat(chat.id).unread);
            act(game, BayService.CHAT_DELETE, chat.id, "");
            assertNull(ClientState.bay.chat(chat.id));

            Bay.Entry wanted = first(game, e -> e.kind == Bay.BUY && e.negotiable);
            act(game, BayService.CHAT_OPEN, wanted.id, "");
            Bay.Chat ask = p.bay.chats.get(0);
            // Answering while no question is pending is stale.
            talk(game, ask, BayService.TALK_ANSWER, 0, Talk.Move.STILL_YES);
            assertEquals("stale", Game.feedback());
            // the trader asks whether the item is still wanted
            ask.haggle.state = Trades.HaggleState.ASKING;
            ask.haggle.question = (byte) Talk.Question.STILL.ordinal();
            // Countering while a question is pending is stale.
            talk(game, ask, BayService.TALK_COUNTER, ask.haggle.offer + 1, Talk.Move.PLAIN);
            assertEquals("stale", Game.feedback());
            // USE_PROJECT does not answer a STILL question, so the chat keeps asking.
            talk(game, ask, BayService.TALK_ANSWER, 0, Talk.Move.USE_PROJECT);
            assertEquals(Trades.HaggleState.ASKING, ask.haggle.state);
            talk(game, ask, BayService.TALK_ANSWER, 0, Talk.Move.STILL_YES);
            assertEquals(Trades.HaggleState.THINKING, ask.haggle.state);
            game.run("time add 200", "tick 10");
            // After the answer and the think delay the haggle is open again.
            assertEquals(Trades.HaggleState.OPEN, ask.haggle.state);
            // Deleting a chat whose haggle is still open is refused; the same chat object stays in
            // the progress.
            act(game, BayService.CHAT_DELETE, ask.id, "");
            assertEquals(ask, p.bay.chat(ask.id));
            talk(game, ask, BayService.TALK_DECLINE, 0, Talk.Move.PLAIN);
            assertEquals(Trades.HaggleState.CLOSED, ask.haggle.state);

            Bay.Entry other = first(game, e -> e.kind == Bay.SELL && e.negotiable && e.id != find.id);
            act(game, BayService.CHAT_OPEN, other.id, "");
            // The newest chat has the id just below nextId.
            Bay.Chat deal = p.bay.chat(p.bay.nextId - 1);
            int coins = p.coins;
            // Accepting at the offer closes the deal at once, with no think delay, and adds a
            // second parcel.
            talk(game, deal, BayService.TALK_ACCEPT, other.price, Talk.Move.PLAIN);
            assertEquals(Trades.HaggleState.CLOSED, deal.haggle.state);
            assertEquals(coins - other.price, p.coins);
            assertEquals(2, p.bay.parcels.size());
        }
    }

    /** Draft, a find, a wanted ad and a shop listed; shop restocked and repriced; visitors chat, deliver and buy over time. */
    @Test
    void myListingsDrawVisitors() {
        try (Game game = new Game()) {
            // 5000 coins minus the 1000 account fee leaves 4000.
            PlayerProgress p = account(game, 5000);
            draft(game, "iron_ingot", 20);
            assertEquals(20, p.bay.draftCount);
            // The cursor is empty once its stack is in the draft.
            assertTrue(game.player().f_36096_.m_142621_().m_41619_());
            act(game, BayService.DRAFT_TAKE, 0, "");
            assertEquals(20, MerchantTest.count(game, Items.get("iron_ingot")));
            draft(game, "iron_ingot", 20);
            // lots of 6 at their worth (6 x 8 coins), negotiable, sent at once: 3 lots, 2 ingots back
            act(game, BayService.CREATE, Bay.SELL, 48, 6, 1, "");
            assertEquals("bay.listed", Game.feedback());
            Bay.Entry find = p.bay.own.get(0);
            assertEquals(3, find.stock);
            assertEquals(22, MerchantTest.count(game, Items.get("iron_ingot")));
            // 64 cobblestone are worth 32: an ask of 40 meets every trader's demand
            act(game, BayService.CREATE, Bay.BUY, 40, 64, 0, "minecraft:cobblestone");
            // A wanted ad pays its price up front: 4000 minus 40.
            assertEquals(4000 - 40, p.coins);
            draft(game, "oak_log", 64);
            draft(game, "oak_log", 64);
            // Two drafts of 64 logs make one shop of 128 at 4 coins each; it is the third own
            // listing.
            act(game, BayService.CREATE, Bay.SHOP, 4, 1, 0, "");
            Bay.Entry shop = p.bay.own.get(2);
            assertEquals(128, shop.stock);
            act(game, BayService.SHOP_TAKE, shop.id, "");
            assertEquals(64, shop.stock);
            assertEquals(64, MerchantTest.count(game, Items.get("oak_log")));
            // Repricing the shop to 3 is mirrored on the client entry.
            act(game, BayService.SHOP_PRICE, shop.id, 3, 0, 0, "");
            assertEquals("bay.price", Game.feedback());
            assertEquals(3, ClientState.bay.entry(shop.id).price);

            Predicate<Bay.Chat> offer = c -> c.onOwn && c.entryId == find.id && c.haggle.state == Trades.HaggleState.OPEN;
            // Advances up to 20 rounds of 6000 ticks until a visitor offers on the find, the shop
            // has sold and the cobblestone has arrived.
            for (int i = 0; i < 20 && !(p.bay.chats.stream().anyMatch(offer) && shop.soldCount > 0
                    && MerchantTest.count(game, Items.get("cobblestone")) == 64); i++)
                game.run("time add 6000", "tick 10");
            assertEquals(64, MerchantTest.count(game, Items.get("cobblestone")));
            // 3960 is 4000 less the 40 paid for the wanted ad; visitor sales add their earnings.
            assertEquals(3960 + shop.earned + find.earned, p.coins);
            Bay.Chat chat = p.bay.chats.stream().filter(offer).findFirst().orElseThrow();
            int coins = p.coins, sales = p.bay.sales, bid = chat.haggle.offer;
            talk(game, chat, BayService.TALK_ACCEPT, bid, Talk.Move.PLAIN);
            // the bay keeps 5% of the sale
            assertEquals(coins + bid - Math.round(bid / 20.0f), p.coins);
            assertEquals(sales + 1, p.bay.sales);

            act(game, BayService.WITHDRAW, shop.id, "");
            assertEquals("bay.withdrawn", Game.feedback());
            // Withdrawing returns the 64 still in the shop less what was sold, on top of the 64
            // taken before: 128 minus soldCount.
            assertEquals(128 - shop.soldCount, MerchantTest.count(game, Items.get("oak_log")));
            assertFalse(ClientState.bay.own.stream().anyMatch(e -> e.id == shop.id));
        }
    }

    /** Own listings: at most 6 listings and 2 shops; the flags pick delivery (0, 1 or 3 days) and haggling; all kept over a restart. */
    @Test
    void listingLimitsFlagsAndRestart() {
        try (Game game = new Game()) {
            PlayerProgress p = account(game, 5000);
            // 64 cobblestone are worth 32, so no trader comes by for 5 coins
            for (int flags : new int[] { 0, 1, 2, 3, 4, 7, 0 })
                act(game, BayService.CREATE, Bay.BUY, 5, 64, flags, "minecraft:cobblestone");
            assertEquals("bay.max_own", Game.feedback());
            // Six accepted ads cost 6 × 5 = 30 coins.
            assertEquals(4000 - 6 * 5, p.coins);
            // Two shops fit; the third is refused with bay.max_shops, so its 16 logs stay in the
            // draft.
            for (int i = 0; i < 3; i++) {
                draft(game, "oak_log", 16);
                act(game, BayService.CREATE, Bay.SHOP, 4, 1, 1, "");
            }
            assertEquals("bay.max_shops", Game.feedback());
            assertEquals(16, p.bay.draftCount);
            // The checks below read the progress as reloaded after the restart.
            game.restart();
            Bay bay = game.progress().bay;
            // Flag 1 makes a listing negotiable, 2 sets a 24000-tick delivery and 4 a 72000-tick
            // one; with 7, 4 wins. The shops, made with flag 1, show no delay and no haggling.
            assertArrayEquals(new int[] { 0, 0, 24000, 24000, 72000, 72000, 0, 0 }, bay.own.stream().mapToInt(e -> e.delivery).toArray());
            assertEquals(List.of(false, true, false, true, false, true, false, false), bay.own.stream().map(e -> e.negotiable).toList());
            assertEquals(List.of(5, 5, 5, 5, 5, 5, 4, 4), bay.own.stream().map(e -> e.price).toList());
            assertEquals(16, bay.draftCount);
            assertEquals(Items.get("oak_log"), bay.draft.m_41720_());
        }
    }

    /** Counter bounds: below a selling trader's offer, above a buying one's, up to the ask on an own listing. */
    @Test
    void counterRangeAndMiddle() {
        Bay.Chat chat = new Bay.Chat();
        chat.haggle = new Trades.Haggle(1, "Uta88", 0);
        chat.haggle.offer = 60;
        chat.haggle.npcSells = true;
        // A selling trader at 60 lets the player counter from 1 to 59; the middle is 50.
        assertArrayEquals(new int[] { 1, 59 }, Bay.range(chat, null));
        assertEquals(50, Bay.middle(chat, null));
        chat.haggle.npcSells = false;
        // A buying trader at 60 allows 61 up to twice the offer, 120; the middle is 70.
        assertArrayEquals(new int[] { 61, 120 }, Bay.range(chat, null));
        assertEquals(70, Bay.middle(chat, null));
        Bay.Entry own = new Bay.Entry();
        own.price = 150;
        chat.onOwn = true;
        // On an own listing the upper bound is the ask, 150, instead of twice the offer.
        assertArrayEquals(new int[] { 61, 150 }, Bay.range(chat, own));
        assertEquals(110, Bay.middle(chat, own));
        chat.haggle.offer = 1;
        // With an offer of 1 the range starts at 2.
        assertArrayEquals(new int[] { 2, 150 }, Bay.range(chat, own));
        chat.onOwn = false;
        // Off an own listing, twice an offer of 1 is 2, so the range shrinks to the single value
        // 2.
        assertArrayEquals(new int[] { 2, 2 }, Bay.range(chat, null));
    }
}
