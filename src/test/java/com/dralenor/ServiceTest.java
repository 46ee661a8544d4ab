/*
 * Exercises the service counter, rented storage and recycling through a live Game, plus the pure
 * price and capacity rules in Services. A View packet picks a service. UseService then carries the
 * service number, an option id, an amount and the price the client saw, and the server answers
 * stale when that price differs from its own. Inventory slots are clicked the way the screen
 * clicks them, and the session is pumped so that server replies reach ClientState before the
 * asserts read it.
 */
package com.dralenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Services;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.server.StorageService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.junit.jupiter.api.Test;

/** Service counter, storage, recycling, and the service and storage price rules. */
class ServiceTest {
    /** Clicks the first inventory slot of the open menu holding the item, as the screen does. */
    static void click(Game game, String id, ClickType type) {
        // Scans from the menu's first inventory slot to the first slot whose item path equals id.
        // The loop has no upper bound, so the item must be in the menu.
        var player = Minecraft.m_91087_().f_91074_;
        int slot = ProgressMenu.FIRST_INVENTORY;
        while (!BuiltInRegistries.f_257033_.getKey(player.f_36096_.getSlot(slot).m_7993_().m_41720_()).m_135815_().equals(id)) slot++;
        // Sends the click through the client's click path on the client player's menu. The pump
        // lets the server handle the click and answer.
        AbstractContainerScreen.slotClicks.click(player.f_36096_, slot, 0, type, player);
        game.session.pump();
    }

    /**
     * Finds an option by id in the list the server last sent; orElseThrow fails the test when the
     * id is absent.
     */
    static Services.Option option(int id) {
        return ClientState.serviceOptions.stream().filter(o -> o.id() == id).findFirst().orElseThrow();
    }

    static ProgressMenu menu(Game game) {
        return (ProgressMenu) game.player().f_36096_;
    }

    @Test
    void serviceCounterRepairsUpgradesEnchantsPurifiesAndBlesses() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 100000", "give stone_pickaxe", "key u");
            // The pickaxe gets damage 100 before QUICK_MOVE moves it into the service slot.
            game.player().m_150109_().m_8020_(0).m_41721_(100);
            game.send(new Packets.View(ProgressMenu.VIEW_SERVICE, Services.Service.REPAIR.ordinal(), -1, -1));
            click(game, "stone_pickaxe", ClickType.QUICK_MOVE);
            ItemStack tool = menu(game).serviceSlot.m_8020_(0);
            assertEquals(100, tool.m_41773_());

            int full = option(0).price();
            // repairCost(full, 100, 50) is the price for repairing 50 of the 100 damage points.
            // One coin more than that gets stale.
            int half = Services.repairCost(full, 100, 50);
            game.send(new Packets.UseService(0, 0, 50, half + 1));
            assertEquals("stale", Game.feedback());
            game.send(new Packets.UseService(0, 0, 50, half));
            assertEquals("service.repair", Game.feedback());
            // Damage falls from 100 to 50, and exactly the computed price is charged.
            assertEquals(50, tool.m_41773_());
            assertEquals(100000 - half, ClientState.coins);

            game.send(new Packets.View(ProgressMenu.VIEW_SERVICE, Services.Service.UPGRADE.ordinal(), -1, -1));
            game.send(new Packets.UseService(1, 0, 0, option(0).price()));
            assertEquals("service.upgrade", Game.feedback());
            // The upgrade swaps stone for iron. The 50 used of 131 carries to 250 as 50 * 250 /
            // 131 = 95.4, which is kept as 95.
            ItemStack iron = menu(game).serviceSlot.m_8020_(0);
            assertEquals("iron_pickaxe", BuiltInRegistries.f_257033_.getKey(iron.m_41720_()).m_135815_());
            assertEquals(95, iron.m_41773_()); // the wear share carries up: 50/131 of 250

            game.send(new Packets.View(ProgressMenu.VIEW_SERVICE, Services.Service.ENCHANT.ordinal(), -1, -1));
            // The first enchant option is used. Its id then names the enchantment Purify removes,
            // and the enchantment count goes from one to none.
            Services.Option enchant = ClientState.serviceOptions.get(0);
            game.send(new Packets.UseService(2, enchant.id(), 0, enchant.price()));
            assertEquals("service.enchant", Game.feedback());
            assertEquals(1, EnchantmentHelper.m_44831_(menu(game).serviceSlot.m_8020_(0)).size());

            game.send(new Packets.View(ProgressMenu.VIEW_SERVICE, Services.Service.PURIFY.ordinal(), -1, -1));
            game.send(new Packets.UseService(3, enchant.id(), 0, option(enchant.id()).price()));
            assertEquals("service.purify", Game.feedback());
            assertTrue(EnchantmentHelper.m_44831_(menu(game).serviceSlot.m_8020_(0)).isEmpty());

            // Hurting and starving the player first lets the blessing show its effect: food back
            // to 20 and health back to its maximum.
            game.run("hurt 6", "food 2");
            game.send(new Packets.View(ProgressMenu.VIEW_SERVICE, Services.Service.BLESSING.ordinal(), -1, -1));
            int feast = option(1_000_002).price();
            // One coin short of the feast price gets too_poor. The exact amount succeeds and
            // leaves 0.
            game.run("/progressing coins set @s " + (feast - 1));
            game.send(new Packets.UseService(4, 1_000_002, 0, feast));
            assertEquals("too_poor", Game.feedback());
            game.run("/progressing coins set @s " + feast);
            game.send(new Packets.UseService(4, 1_000_002, 0, feast));
            assertEquals("service.blessing", Game.feedback());
            assertEquals(0, ClientState.coins);
            assertEquals(20, game.player().m_36324_().m_38702_());
            assertEquals(game.player().m_21233_(), game.player().m_21223_());
        }
    }

    @Test
    void storageRentsStoresSwapsUpgradesAndChargesRent() {
        try (Game game = new Game()) {
            game.run("/progressing coins set @s 3000", "give diamond 10", "give iron_ingot 5", "give gold_ingot 3", "key u", "tick 10");
            game.send(new Packets.View(ProgressMenu.VIEW_STORAGE, 0, -1, -1));
            PlayerProgress p = game.progress();
            // A click on a storage slot that is not owned rents it. After renting slots 0 and 1
            // the balance is 2970, and slot 0 records the day's rent.
            game.send(new Packets.StorageClick(0, false, false));
            assertEquals("storage_bought", Game.feedback());
            game.send(new Packets.StorageClick(1, false, false));
            assertEquals(2970, ClientState.coins);
            int rent = StorageService.rentToday(game.session.server());
            assertEquals(rent, p.storageRent[0]);

            // PICKUP lifts the ten diamonds onto the cursor, and a click on rented slot 0 puts
            // them in. The next click, with iron on the cursor, swaps the two.
            click(game, "diamond", ClickType.PICKUP);
            game.send(new Packets.StorageClick(0, false, false));
            assertEquals(10, ClientState.storage[0].m_41613_());
            click(game, "iron_ingot", ClickType.PICKUP);
            game.send(new Packets.StorageClick(0, false, false)); // swap: iron in, diamonds on the cursor
            assertEquals("iron_ingot", BuiltInRegistries.f_257033_.getKey(p.storage[0].m_41720_()).m_135815_());
            assertEquals(10, menu(game).m_142621_().m_41613_());
            // The diamonds still on the cursor go into rented slot 1, which empties the cursor
            // before the shift-click.
            game.send(new Packets.StorageClick(1, false, false));
            game.send(new Packets.StorageClick(0, false, true)); // shift takes the iron back to the inventory
            assertTrue(p.storage[0].m_41619_());

            click(game, "gold_ingot", ClickType.QUICK_MOVE); // stash into the free rented slot
            assertEquals(3, p.storage[0].m_41613_());
            // Slot 0 now holds the gold and slot 1 the diamonds, so the iron has no rented slot
            // left.
            click(game, "iron_ingot", ClickType.QUICK_MOVE);
            assertEquals("storage_full", Game.feedback());

            // The upgrade raises storageTier from 0 to 1 and costs 2500 here, taking 2970 to 470.
            game.send(new Packets.StorageUpgrade());
            assertEquals("storage_upgraded", Game.feedback());
            assertEquals(1, ClientState.storageTier);
            assertEquals(470, ClientState.coins);

            // Next morning: the two full slots pay their rent; an emptied one is given back.
            game.send(new Packets.StorageClick(2, false, false));
            // Slot 2 is rented just before, and 470 minus its 15 leaves 455. A day (24000 ticks)
            // later slot 2 is still empty and is handed back, while the two full slots each pay
            // one rent.
            game.run("time add 24000", "tick 10");
            assertFalse(p.storageOwned[2]);
            assertEquals(455 - 2 * rent, p.coins);
        }
    }

    @Test
    void recycleTurnsItemsIntoExperience() {
        try (Game game = new Game()) {
            game.run("give diamond 3", "key u");
            game.send(new Packets.View(ProgressMenu.VIEW_RECYCLE, 0, -1, -1));
            // Recycling an empty grid is refused with recycle_empty.
            game.send(new Packets.Recycle());
            assertEquals("recycle_empty", Game.feedback());
            // QUICK_MOVE puts all three diamonds into the recycle grid, and the client is told the
            // XP the grid would give before anything is spent.
            click(game, "diamond", ClickType.QUICK_MOVE);
            assertEquals(27, ClientState.recycleXp); // 3 × 60 resale at 0.15 XP each
            game.send(new Packets.Recycle());
            assertEquals("recycled", Game.feedback());
            // After recycling, the grid is empty.
            assertTrue(menu(game).recycle.m_7983_());
        }
    }

    @Test
    void servicePricesAndStorageCapacity() {
        // The cases fit full times repaired over damage, rounded up: 100 * 10 / 50 = 20 and 7 * 1
        // / 3 = 2.33, taken to 3. Repairing 80 of 50 costs the full 100, a full of 0 still costs
        // 1, and no damage costs 0.
        assertEquals(20, Services.repairCost(100, 50, 10));
        assertEquals(3, Services.repairCost(7, 3, 1));
        assertEquals(100, Services.repairCost(100, 50, 80));
        assertEquals(1, Services.repairCost(0, 50, 10));
        assertEquals(0, Services.repairCost(100, 0, 5));
        // The cases read as a percentage rounded up: 50 at 10 gives 5, 3 at 10 gives 0.3, taken to
        // 1, and 0 at 50 gives 0.
        assertEquals(5, Services.repairPoints(50, 10));
        assertEquals(1, Services.repairPoints(3, 10));
        assertEquals(0, Services.repairPoints(0, 50));

        ItemStack diamonds = new ItemStack(BuiltInRegistries.f_257033_.getValue(new ResourceLocation("diamond")));
        ItemStack pearls = new ItemStack(BuiltInRegistries.f_257033_.getValue(new ResourceLocation("ender_pearl")));
        ItemStack pickaxe = new ItemStack(BuiltInRegistries.f_257033_.getValue(new ResourceLocation("iron_pickaxe")));
        // Capacity grows with the tier from the stack size and stops rising: diamonds hold 64 at
        // tier 0 and 250 at both tier 3 and tier 9. Pearls hold 25 at tier 1, and an unstackable
        // pickaxe holds 1 even at tier 3.
        assertEquals(64, Services.storageCapacity(diamonds, 0));
        assertEquals(250, Services.storageCapacity(diamonds, 3));
        assertEquals(250, Services.storageCapacity(diamonds, 9));
        assertEquals(25, Services.storageCapacity(pearls, 1));
        assertEquals(1, Services.storageCapacity(pickaxe, 3));

        // Over 50 days with a fixed seed, the repair rate stays within 0.8 and just under 1.25 of
        // the base.
        for (long day = 0; day < 50; day++) {
            double rate = Services.rate(Services.Service.REPAIR, day, 20240601L);
            assertTrue(rate >= 0.8 && rate < 1.25, "rate " + rate);
        }
    }
}
