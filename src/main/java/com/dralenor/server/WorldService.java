/*
 * Keeps one server-wide economy World in step with game time, and delivers coins, items and
 * messages to players whether they are online or not. tick records player names and, on its first
 * pass, refunds leading auction bids and empties per-player auction, black and market lists. It
 * then advances world.clock by a clamped game-time step and calls run, which does the daily rolls
 * in morning before the deal, bay and peer ticks. credit, give and tell act on an online player
 * directly and otherwise edit the stored PlayerProgress, which deliverMail later hands over;
 * transfer chains them behind a fee.
 */
package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Ventures;
import com.dralenor.data.World;
import com.dralenor.economy.StockGenerator;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WorldService {

    /**
     * Caps one clock advance: a forward jump in game time of any size adds at most 72,000 to
     * world.clock.
     */
    private static final long MAX_STEP = 72_000L;
    /**
     * Per mille rate: transferFee multiplies the amount by 30 and divides by 1000.
     */
    public static final int TRANSFER_FEE = 30;
    /**
     * Largest amount transfer accepts in one call; 1,000,000 × 30 still fits an int inside
     * transferFee.
     */
    public static final int TRANSFER_MAX = 1_000_000;
    private WorldService() {}

    public static World world(MinecraftServer server) {
        return EconomyData.get(server).world();
    }

    public static long clock(MinecraftServer server) {
        return world(server).clock;
    }

    public static void tick(MinecraftServer server) {
        EconomyData data = EconomyData.get(server);
        World world = data.world();
        List<ServerPlayer> online = server.m_6846_().m_11314_();

        // A name is written only when it differs from the stored one for that UUID, so data is
        // marked only on a first sighting or a rename.
        for (ServerPlayer player : online) {
            String current = player.m_36316_().getName();
            if (!current.equals(world.names.get(player.m_20148_()))) {
                world.names.put(player.m_20148_(), current);
                data.m_77762_();
            }
        }

        // Runs only while started is false and sets it at once. It lifts world.clock to the
        // largest stored marketClock so the clock is never behind any player's, then refunds every
        // auction lot the player leads with a positive bid before the lists are emptied.
        if (!world.started) {
            world.started = true;
            long day = ProgressService.day(server);
            for (PlayerProgress progress : data.players().values()) {
                world.clock = Math.max(world.clock, progress.marketClock);
                for (Ventures.AuctionLot lot : progress.business.auctions) {
                    if (lot.playerLeads && lot.playerBid > 0) {
                        // Summing in long keeps the refund from overflowing: 1,999,999,000 coins
                        // plus a 5,000 bid becomes 2,000,000,000.
                        progress.coins = (int) Math.min(2_000_000_000L, (long) progress.coins + lot.playerBid);
                        progress.addHistory(new Offers.HistoryEntry(Offers.HistoryKind.MARKET, lot.playerBid, day,
                                Component.m_237110_("history.progressing.auction.back", lot.shown.m_41786_())));
                    }
                }
                progress.business.auctions.clear();
                progress.business.black.clear();
                progress.bay.market.clear();
            }
            data.m_77762_();
        }

        // With nobody online the clock freezes and last is not updated, so the step taken at the
        // next login is clamped by MAX_STEP.
        if (online.isEmpty()) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Long.MIN_VALUE means no earlier sample; seeding last with now makes the first step zero.
        if (world.last == Long.MIN_VALUE) {
            world.last = now;
        }
        // clamp the step to [0, MAX_STEP]; an unchanged game time still advances the clock a little
        long delta = Math.max(0, Math.min(MAX_STEP, now - world.last));
        world.last = now;
        // Game time that went backwards is also clamped to 0 and so advances the clock by 10 as
        // well.
        if (delta == 0) {
            delta = 10;
        }
        world.clock += delta;

        data.m_77762_();
        // run comes after the clock update so the services below read the new clock.
        run(server);
    }

    /**
     * morning runs first so the day's stock is rolled before the deal, bay and peer ticks use the
     * same World.
     */
    public static void run(MinecraftServer server) {
        World world = world(server);
        morning(server, world);
        DealService.worldTick(server, world);
        BayService.worldTick(server, world);
        PeerService.tick(server, world);
    }

    static void morning(MinecraftServer server, World world) {
        long day = ProgressService.day(server);
        RandomSource random = server.m_129783_().m_213780_();
        // bit flags of the parts to resync
        int changed = 0;
        if (world.heatDay != day) {
            // Days since the last decay, clamped to 1..30; the very first decay, or a day earlier
            // than heatDay, counts as one step. From heatDay 5 to day 8 gives 3 steps, keep 0.512,
            // so 10 points become 5.12.
            int steps = world.heatDay == Long.MIN_VALUE ? 1 : (int) Math.max(1L, Math.min(30L, day - world.heatDay));
            double keep = Math.pow(0.8D, steps);
            world.heat.replaceAll((item, points) -> points * keep);
            // Entries under 0.1 are dropped so decayed items leave the map instead of lingering
            // near zero.
            world.heat.values().removeIf(points -> points < 0.1D);
            world.heatDay = day;
            changed |= Packets.Sync.SHOP | Packets.Sync.TRADER;
        }
        if (world.traderDay != day) {
            world.traderDay = day;
            world.trader.clear();
            world.trader.addAll(StockGenerator.trader(random));
            // The anomaly roll happens only while fewer than two anomalies are still buyable, with
            // a 7% chance, and only if freakTrader reports success; each trader offer with a
            // non-zero anomaly is then announced.
            if (freaks(world) < 2 && random.m_188501_() < 0.07F && StockGenerator.freakTrader(world.trader, random)) {
                for (Offers.TraderOffer offer : world.trader) {
                    if (offer.anomaly != 0) {
                        announce(server, offer.stack, offer.anomaly, offer.price, offer.normalPrice);
                    }
                }
            }
            changed |= Packets.Sync.TRADER;
        }
        // Rerolls when the shop is empty, when day reaches shopNextDay, or when day lies more than
        // a cycle before shopNextDay, which happens if the day count went backwards.
        if (world.shop.isEmpty() || day >= world.shopNextDay
                || day < world.shopNextDay - ProgressService.SHOP_CYCLE_DAYS) {
            rollShop(world, day, random);
            for (Offers.ShopOffer offer : world.shop) {
                if (offer.anomaly != 0) {
                    announce(server, offer.stack, offer.anomaly, offer.unitPrice, offer.normalPrice);
                }
            }
            changed |= Packets.Sync.SHOP;
        }
        if (world.blackDay != day) {
            world.blackDay = day;
            DealService.rollBlack(world, day, server.m_129783_().m_7328_(), random);
            changed |= Packets.Sync.BUSINESS;
        }
        // The flags gathered above lead to a single data mark and a single broadcast, whatever mix
        // of parts changed.
        if (changed != 0) {
            EconomyData.get(server).m_77762_();
            broadcast(server, changed, null);
        }
    }

    static void rollShop(World world, long day, RandomSource random) {
        world.shop.clear();
        world.shop.addAll(StockGenerator.shop(random));
        // Sets the start of the next cycle: with a 7-day cycle, day 15 gives (2 + 1) × 7 = 21.
        // floorDiv rounds negative days down too.
        world.shopNextDay = (Math.floorDiv(day, ProgressService.SHOP_CYCLE_DAYS) + 1) * ProgressService.SHOP_CYCLE_DAYS;
    }

    /**
     * Replaces trader stock only; traderDay is left alone and nothing is announced.
     */
    static void rollTrader(World world, RandomSource random) {
        world.trader.clear();
        world.trader.addAll(StockGenerator.trader(random));
    }

    /**
     * Counts anomalies players can still buy: shop offers with stock left and trader offers not
     * yet sold.
     */
    static int freaks(World world) {
        int count = 0;
        for (Offers.ShopOffer offer : world.shop) {
            if (offer.anomaly != 0 && offer.left() > 0) {
                count++;
            }
        }
        for (Offers.TraderOffer offer : world.trader) {
            if (offer.anomaly != 0 && !offer.sold) {
                count++;
            }
        }
        return count;
    }

    private static void announce(MinecraftServer server, ItemStack stack, int anomaly, int price, int normal) {
        // Anomaly 1 is shown as a crash in green; any other value is shown as a bubble, with a red
        // price and gold text.
        boolean crash = anomaly == 1;
        Component line = Component.m_237110_(
                crash ? "message.progressing.crash" : "message.progressing.bubble",
                stack.m_41786_().m_6881_().m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(price + " MC").m_130940_(crash ? ChatFormatting.GREEN : ChatFormatting.RED),
                Component.m_237113_(normal + " MC").m_130940_(ChatFormatting.GRAY)
        ).m_130940_(crash ? ChatFormatting.GREEN : ChatFormatting.GOLD);
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            online.m_213846_(line);
        }
    }

    /**
     * Resyncs only players whose open menu is a ProgressMenu; except skips one player, and null
     * skips nobody.
     */
    public static void broadcast(MinecraftServer server, int changes, ServerPlayer except) {
        if (changes == 0) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player != except && player.f_36096_ instanceof ProgressMenu) {
                ProgressService.sync(player, ProgressService.peek(player), changes);
            }
        }
    }

    /** ensures a player standing in the menu sees a change that landed while they wait. */
    public static void refresh(MinecraftServer server, UUID id, int changes) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null && online.f_36096_ instanceof ProgressMenu) {
            ProgressService.sync(online, ProgressService.peek(online), changes);
        }
    }

    public static void credit(MinecraftServer server, UUID id, int amount, Offers.HistoryKind kind, Component reason) {
        if (amount == 0) {
            return;
        }
        // An online player goes through ProgressService.addCoins; otherwise the stored progress is
        // edited here, and an unknown id is ignored.
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) {
            ProgressService.addCoins(online, ProgressService.get(online), amount, kind, reason);
            return;
        }
        EconomyData data = EconomyData.get(server);
        PlayerProgress offline = data.known(id);
        if (offline == null) {
            return;
        }
        int before = offline.coins;
        // a withdrawal never pushes the balance below zero, or below an existing debt
        long desired = amount < 0
                ? Math.max(Math.min(before, 0), Math.min(2_000_000_000L, (long) before + amount))
                : Math.max(-2_000_000_000L, Math.min(2_000_000_000L, (long) before + amount));
        // A withdrawal of 80 from 50 clamps to 0, applying −50; from a debt of −20, withdrawing 10
        // clamps to −20, applying 0. Deposits clamp to ±2,000,000,000.
        offline.coins = (int) desired;
        // applied is the change left after clamping, and it is what earned, spent and the history
        // record; a zero lands in the else branch and still writes a history entry.
        int applied = offline.coins - before;
        if (applied > 0) {
            offline.earned += applied;
        } else {
            offline.spent -= applied;
        }
        offline.addHistory(new Offers.HistoryEntry(kind, applied, ProgressService.day(server), reason));
        data.m_77762_();
    }

    public static int coins(MinecraftServer server, UUID id) {
        PlayerProgress offline = EconomyData.get(server).known(id);
        // Reads stored progress only; an unknown id reads as 0.
        return offline == null ? 0 : offline.coins;
    }

    /** delivers instantly when online, mails the stack when the character is logged out. */
    public static void give(MinecraftServer server, UUID id, ItemStack prototype, int count) {
        if (count <= 0 || prototype.m_41619_()) {
            return;
        }
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) {
            ProgressService.give(online, prototype, count);
            return;
        }
        PlayerProgress offline = EconomyData.get(server).known(id);
        if (offline == null) {
            return;
        }
        // unit is derived from prototype and serves as the key each parcel is matched against. A
        // match absorbs count, summed in long and capped at 1,073,741,823; otherwise unit takes
        // count and becomes a new parcel.
        ItemStack unit = prototype.m_255036_(1);
        for (ItemStack parcel : offline.mailItems) {
            if (ItemStack.m_150942_(parcel, unit)) {
                parcel.m_41764_((int) Math.min(1_073_741_823L, (long) parcel.m_41613_() + count));
                EconomyData.get(server).m_77762_();
                return;
            }
        }
        unit.m_41764_(count);
        offline.mailItems.add(unit);
        EconomyData.get(server).m_77762_();
    }

    /** lands in chat when online, waits in the mail otherwise. */
    public static void tell(MinecraftServer server, UUID id, Component line) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) {
            online.m_213846_(line);
            return;
        }
        PlayerProgress offline = EconomyData.get(server).known(id);
        if (offline == null) {
            return;
        }
        // Lines are kept as JSON text; once over World.MAX_MAIL, the oldest are removed first so
        // the newest survive.
        offline.mailLines.add(Component.Serializer.m_130703_(line));
        while (offline.mailLines.size() > World.MAX_MAIL) {
            offline.mailLines.remove(0);
        }
        EconomyData.get(server).m_77762_();
    }

    static void deliverMail(ServerPlayer player, PlayerProgress progress) {
        if (progress.mailLines.isEmpty() && progress.mailItems.isEmpty()) {
            return;
        }
        if (!progress.mailLines.isEmpty()) {
            // A header with the line count comes first. A line that fails to parse, or parses to
            // null, is skipped without stopping the rest, and the list is cleared afterwards.
            player.m_213846_(Component.m_237110_("message.progressing.mail", progress.mailLines.size())
                    .m_130940_(ChatFormatting.GOLD));
            for (String json : progress.mailLines) {
                try {
                    Component line = Component.Serializer.m_130701_(json);
                    if (line != null) {
                        player.m_213846_(Component.m_237113_(" - ")
                                .m_130940_(ChatFormatting.DARK_GRAY).m_7220_(line));
                    }
                } catch (RuntimeException ignored) {
                }
            }
            progress.mailLines.clear();
        }
        for (ItemStack parcel : progress.mailItems) {
            // Each parcel is handed over with its stored count, then all parcels are cleared and
            // the data is marked.
            ProgressService.give(player, parcel.m_255036_(1), parcel.m_41613_());
        }
        progress.mailItems.clear();
        EconomyData.get(player.f_8924_).m_77762_();
    }

    public static int transferFee(int amount) {
        // Rounds up with a minimum of 1: 100 gives ceil(3.0) = 3, 10 gives ceil(0.3) = 1,
        // 1,000,000 gives 30,000.
        return Math.max(1, (int) Math.ceil(amount * TRANSFER_FEE / 1000D));
    }

    public static void transfer(ServerPlayer player, String recipient, int amount) {
        World world = world(player.f_8924_);
        // A null recipient is treated as an empty name; a name counts only if it resolves to an id
        // with stored progress.
        UUID id = world.byName(recipient == null ? "" : recipient.strip());
        if (id == null || EconomyData.get(player.f_8924_).known(id) == null) {
            ProgressService.feedback(player, false, "transfer.unknown", recipient == null ? "" : recipient.strip());
            return;
        }
        if (id.equals(player.m_20148_())) {
            ProgressService.feedback(player, false, "transfer.self");
            return;
        }
        if (amount < 1 || amount > TRANSFER_MAX) {
            ProgressService.feedback(player, false, "transfer.amount", TRANSFER_MAX);
            return;
        }
        PlayerProgress progress = ProgressService.get(player);
        int fee = transferFee(amount);
        // Compares in long so amount plus fee cannot overflow; the sender pays both, the recipient
        // gets only the amount.
        if (progress.coins < (long) amount + fee) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        String toName = world.name(id);
        String fromName = player.m_36316_().getName();
        // The sender is debited before the recipient is credited, told and refreshed; the sender's
        // feedback, sound and profile sync come last.
        ProgressService.addCoins(player, progress, -(amount + fee), Offers.HistoryKind.TRANSFER,
                Component.m_237110_("history.progressing.transfer.out", toName, fee));
        credit(player.f_8924_, id, amount, Offers.HistoryKind.TRANSFER,
                Component.m_237110_("history.progressing.transfer.in", fromName));
        tell(player.f_8924_, id, Component.m_237110_("message.progressing.transfer.in",
                Component.m_237113_(fromName).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(amount + " MC").m_130940_(ChatFormatting.GOLD)
        ).m_130940_(ChatFormatting.GREEN));
        refresh(player.f_8924_, id, Packets.Sync.PROFILE);
        ProgressService.feedback(player, true, "transfer.sent", amount, toName, fee);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6F, 1.4F);
        ProgressService.sync(player, progress, Packets.Sync.PROFILE);
    }

    public static List<String> recipients(MinecraftServer server, UUID except) {
        World world = world(server);
        List<String> names = new ArrayList<>();
        // Lists each known player's recorded name except the given id; the result is sorted
        // ignoring case.
        for (Map.Entry<UUID, String> entry : world.names.entrySet()) {
            if (!entry.getKey().equals(except) && EconomyData.get(server).known(entry.getKey()) != null) {
                names.add(entry.getValue());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
