/*
 * Runs a rented storage cellar kept in each player's PlayerProgress, where the arrays storage,
 * storageOwned and storageRent describe the same slots by index and storageTier sets how far a
 * slot may grow past a normal stack. Buying a slot through click fixes that slot's rent at
 * rentToday's price, and collect later charges every non-empty owned slot its fixed rent and
 * releases the empty ones. click, upgrade and stash change the progress in place, then call
 * changed to mark the shared economy data dirty and sync the chosen parts to the player.
 */
package com.dralenor.server;

import com.dralenor.Config;
import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Services;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The cellar: rented slots with stacked storage. */
public final class StorageService
{
    private StorageService() {}

    /**
     * Scales the configured base rent by the day's STORAGE factor from Services.rate, rounds it,
     * and never goes below 1 coin. For example, base 10 with factor 1.26 gives round(12.6) = 13,
     * while factor 0.02 gives round(0.2) = 0, which is lifted to 1.
     */
    public static int rentToday(MinecraftServer server)
    {
        double f = Services.rate(Services.Service.STORAGE, ProgressService.day(server),
                server.m_129783_().m_7328_());
        return (int) Math.max(1, Math.round(Config.STORAGE_RENT.get() * f));
    }

    /** Marks the shared economy data dirty and syncs the player. */
    private static void changed(ServerPlayer player, PlayerProgress p, int mask)
    {
        EconomyData.get(player.f_8924_).m_77762_();
        ProgressService.sync(player, p, mask);
    }

    /** Charges the rent for held slots and releases empty ones. True if anything changed. */
    static boolean collect(ServerPlayer player, PlayerProgress p)
    {
        int held = 0;
        long tax = 0;
        boolean returned = false;
        for (int i = 0; i < p.storage.length; i++)
        {
            if (!p.storageOwned[i]) continue;
            if (p.storageRent[i] < 0) p.storageRent[i] = Config.STORAGE_RENT.get();
            if (p.storage[i].m_41619_())                                            // empty shelf: end of lease
            {
                // Release happens before any charge, so a slot emptied since the last collection
                // pays nothing and has to be bought again.
                p.storageOwned[i] = false;
                p.storageRent[i]  = 0;
                returned          = true;
            }
            else
            {
                held++;
                tax += p.storageRent[i];
            }
        }
        boolean changed = returned;
        if (tax > 0)
        {
            int before = p.coins;
            // The balance may go negative but is clamped at -2,000,000,000 so the int cast cannot
            // wrap, and rub is the amount actually taken. For example, coins of -1,999,999,990
            // with tax 50 end at -2,000,000,000 with rub 10.
            p.coins = (int) Math.max(-2000000000L, before - tax);
            int rub = before - p.coins;
            p.spent += rub;
            p.addHistory(new Offers.HistoryEntry(Offers.HistoryKind.SERVICE, -rub,
                    ProgressService.day(player.f_8924_),
                    Component.m_237110_("history.progressing.storage_rent", held)));
            // Returning true is the only signal this method gives: it neither marks the economy
            // data dirty nor syncs the progress itself.
            Network.toPlayer(player, new Packets.Coins(p.coins, -rub));
            changed = true;
        }
        return changed;
    }

    public static void click(ServerPlayer player, int index, boolean right, boolean shift)
    {
        if (!(player.f_36096_ instanceof ProgressMenu menu) || menu.view != 5)
            return;

        PlayerProgress p = ProgressService.get(player);
        if (index < 0 || index >= p.storage.length) return;

        // Clicking an unowned slot buys it and moves no items: the one-off price is charged and
        // the slot's rent is fixed at today's rate, which collect then charges.
        if (!p.storageOwned[index])
        {
            int price = Config.STORAGE_SLOT_PRICE.get();
            if (p.coins < price) { ProgressService.feedback(player, false, "too_poor"); return; }
            p.storageOwned[index] = true;
            p.storageRent[index]  = rentToday(player.f_8924_);
            ProgressService.addCoins(player, p, -price, Offers.HistoryKind.SERVICE,
                    Component.m_237115_("history.progressing.storage_slot"));
            ProgressService.feedback(player, true, "storage_bought");
            changed(player, p, Packets.Sync.PROFILE | Packets.Sync.STORAGE);
            return;
        }

        ItemStack stored = p.storage[index];
        ItemStack carried = menu.m_142621_();

        if (shift)   // sweep the whole slot to the inventory
        {
            if (stored.m_41619_()) return;
            player.m_150109_().m_36054_(stored); // moves what fits; the stack shrinks accordingly
            if (stored.m_41619_()) p.storage[index] = ItemStack.f_41583_;
        }
        else if (carried.m_41619_())   // take
        {
            if (stored.m_41619_()) return;
            // A left click takes the whole stack and a right click takes half, rounded up, so 7
            // gives (7+1)/2 = 4. Either amount is capped at a normal stack, because an upgraded
            // slot can hold more than the cursor can carry.
            int wanted = right ? (stored.m_41613_() + 1) / 2 : stored.m_41613_();
            menu.m_142503_(stored.m_41620_(Math.min(wanted, stored.m_41741_())));
            if (stored.m_41619_()) p.storage[index] = ItemStack.f_41583_;
        }
        else if (stored.m_41619_())    // place
        {
            // A right click splits one item off the carried stack. A left click moves the carried
            // stack object itself into storage, so the cursor is cleared to stop both places
            // sharing one stack.
            p.storage[index] = right ? carried.m_41620_(1) : carried;
            if (!right) menu.m_142503_(ItemStack.f_41583_);
        }
        else if (ItemStack.m_150942_(stored, carried))  // top up the stack
        {
            int room  = Services.storageCapacity(stored, p.storageTier) - stored.m_41613_();
            // Room is the tier capacity minus the stored count. It is negative when the slot
            // already holds more than that, and max(0, …) then moves nothing. A right click moves
            // at most one item.
            int moved = Math.max(0, Math.min(right ? 1 : carried.m_41613_(), room));
            stored.m_41769_(moved);
            carried.m_41774_(moved);
        }
        else    // swap — refused while the slot holds more than a normal stack
        {
            if (stored.m_41613_() > stored.m_41741_()) return;
            p.storage[index] = carried;
            menu.m_142503_(stored);
        }
        menu.m_38946_();
        changed(player, p, Packets.Sync.STORAGE);
    }

    public static void upgrade(ServerPlayer player)
    {
        if (!(player.f_36096_ instanceof ProgressMenu menu) || menu.view != 5)
            return;
        PlayerProgress p = ProgressService.get(player);
        // STACK_PRICES and STACK_TIERS are read at the new tier index; going from tier 2 to tier 3
        // reads index 3.
        if (p.storageTier >= Services.maxStackTier()) return;

        int tier  = p.storageTier + 1;
        int price = Services.STACK_PRICES[tier];
        if (p.coins < price) { ProgressService.feedback(player, false, "too_poor"); return; }
        p.storageTier = tier;
        ProgressService.addCoins(player, p, -price, Offers.HistoryKind.SERVICE,
                Component.m_237110_("history.progressing.storage_upgrade", Services.STACK_TIERS[tier]));
        ProgressService.feedback(player, true, "storage_upgraded", Services.STACK_TIERS[tier]);
        changed(player, p, Packets.Sync.PROFILE | Packets.Sync.STORAGE);
    }

    /** Tops up same-item slots, then fills an empty owned slot; whatever's left stays in the stack. */
    public static void stash(ServerPlayer player, ItemStack stack)
    {
        PlayerProgress p = ProgressService.get(player);
        int before = stack.m_41613_();

        for (int i = 0; i < p.storage.length && !stack.m_41619_(); i++)
        {
            ItemStack s = p.storage[i];
            if (!p.storageOwned[i] || s.m_41619_() || !ItemStack.m_150942_(s, stack)) continue;
            int room  = Services.storageCapacity(s, p.storageTier) - s.m_41613_();
            int moved = Math.max(0, Math.min(stack.m_41613_(), room));
            s.m_41769_(moved);
            stack.m_41774_(moved);
        }
        for (int i = 0; i < p.storage.length && !stack.m_41619_(); i++)
            if (p.storageOwned[i] && p.storage[i].m_41619_())
            {
                // Whatever remains after topping up goes, at any size, into the first empty owned
                // slot as a copy, and the incoming stack is zeroed, which ends the loop.
                p.storage[i] = stack.m_41777_();
                stack.m_41764_(0);
            }

        // An unchanged count means nothing was stored, so the player gets only the full message
        // and nothing is synced.
        if (stack.m_41613_() == before)
        {
            ProgressService.feedback(player, false, "storage_full");
            return;
        }
        changed(player, p, Packets.Sync.STORAGE);
    }
}
