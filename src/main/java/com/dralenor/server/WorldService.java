package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Ventures;
import com.dralenor.data.World;
import com.dralenor.economy.StockGenerator;
import com.dralenor.menu.ProgressMenu;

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

    private static final long MAX_STEP = 72_000L;
    public static final int TRANSFER_FEE = 30;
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
        List<ServerPlayer> online = server.getPlayerList().getPlayers();

        for (ServerPlayer player : online) {
            String current = player.getGameProfile().getName();
            if (!current.equals(world.names.get(player.getUUID()))) {
                world.names.put(player.getUUID(), current);
                data.setDirty();
            }
        }

        if (!world.started) {
            world.started = true;
            long day = ProgressService.day(server);
            for (PlayerProgress progress : data.players().values()) {
                world.clock = Math.max(world.clock, progress.marketClock);
                for (Ventures.AuctionLot lot : progress.business.auctions) {
                    if (lot.playerLeads && lot.playerBid > 0) {
                        progress.coins = (int) Math.min(2_000_000_000L, (long) progress.coins + lot.playerBid);
                        progress.addHistory(new Offers.HistoryEntry(Offers.HistoryKind.MARKET, lot.playerBid, day,
                                Component.translatable("history.progressing.auction.back", lot.shown.getHoverName())));
                    }
                }
                progress.business.auctions.clear();
                progress.business.black.clear();
                progress.bay.market.clear();
            }
            data.setDirty();
        }

        if (online.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        if (world.last == Long.MIN_VALUE) {
            world.last = now;
        }
        // clamp the step to [0, MAX_STEP]; an unchanged game time still advances the clock a little
        long delta = Math.max(0, Math.min(MAX_STEP, now - world.last));
        world.last = now;
        if (delta == 0) {
            delta = 10;
        }
        world.clock += delta;

        data.setDirty();
        run(server);
    }

    public static void run(MinecraftServer server) {
        World world = world(server);
        morning(server, world);
        DealService.worldTick(server, world);
        BayService.worldTick(server, world);
        PeerService.tick(server, world);
    }

    static void morning(MinecraftServer server, World world) {
        long day = ProgressService.day(server);
        RandomSource random = server.overworld().getRandom();
        // bit flags of the parts to resync
        int changed = 0;
        if (world.heatDay != day) {
            int steps = world.heatDay == Long.MIN_VALUE ? 1 : (int) Math.max(1L, Math.min(30L, day - world.heatDay));
            double keep = Math.pow(0.8D, steps);
            world.heat.replaceAll((item, points) -> points * keep);
            world.heat.values().removeIf(points -> points < 0.1D);
            world.heatDay = day;
            changed |= 0xc;
        }
        if (world.traderDay != day) {
            world.traderDay = day;
            world.trader.clear();
            world.trader.addAll(StockGenerator.trader(random));
            if (freaks(world) < 2 && random.nextFloat() < 0.07F && StockGenerator.freakTrader(world.trader, random)) {
                for (Offers.TraderOffer offer : world.trader) {
                    if (offer.anomaly != 0) {
                        announce(server, offer.stack, offer.anomaly, offer.price, offer.normalPrice);
                    }
                }
            }
            changed |= 8;
        }
        long pitch = 3L;
        if (world.shop.isEmpty() || day >= world.shopNextDay
                || day < world.shopNextDay - pitch) {
            rollShop(world, day, random);
            for (Offers.ShopOffer offer : world.shop) {
                if (offer.anomaly != 0) {
                    announce(server, offer.stack, offer.anomaly, offer.unitPrice, offer.normalPrice);
                }
            }
            changed |= 4;
        }
        if (world.blackDay != day) {
            world.blackDay = day;
            DealService.rollBlack(world, day, server.overworld().getSeed(), random);
            changed |= 0x400;
        }
        if (changed != 0) {
            EconomyData.get(server).setDirty();
            broadcast(server, changed, null);
        }
    }

    static void rollShop(World world, long day, RandomSource random) {
        world.shop.clear();
        world.shop.addAll(StockGenerator.shop(random));
        long pitch = 3L;
        world.shopNextDay = (Math.floorDiv(day, pitch) + 1) * pitch;
    }

    static void rollTrader(World world, RandomSource random) {
        world.trader.clear();
        world.trader.addAll(StockGenerator.trader(random));
    }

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
        boolean crash = anomaly == 1;
        Component line = Component.translatable(
                crash ? "message.progressing.crash" : "message.progressing.bubble",
                stack.getHoverName().copy().withStyle(ChatFormatting.WHITE),
                Component.literal(price + " MC").withStyle(crash ? ChatFormatting.GREEN : ChatFormatting.RED),
                Component.literal(normal + " MC").withStyle(ChatFormatting.GRAY)
        ).withStyle(crash ? ChatFormatting.GREEN : ChatFormatting.GOLD);
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            online.sendSystemMessage(line);
        }
    }

    public static void broadcast(MinecraftServer server, int changes, ServerPlayer except) {
        if (changes == 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != except && player.containerMenu instanceof ProgressMenu) {
                ProgressService.sync(player, ProgressService.peek(player), changes);
            }
        }
    }

    /** ensures a player standing in the menu sees a change that landed while they wait. */
    public static void refresh(MinecraftServer server, UUID id, int changes) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null && online.containerMenu instanceof ProgressMenu) {
            ProgressService.sync(online, ProgressService.peek(online), changes);
        }
    }

    public static void credit(MinecraftServer server, UUID id, int amount, Offers.HistoryKind kind, Component reason) {
        if (amount == 0) {
            return;
        }
        ServerPlayer online = server.getPlayerList().getPlayer(id);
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
        offline.coins = (int) desired;
        int applied = offline.coins - before;
        if (applied > 0) {
            offline.earned += applied;
        } else {
            offline.spent -= applied;
        }
        offline.addHistory(new Offers.HistoryEntry(kind, applied, ProgressService.day(server), reason));
        data.setDirty();
    }

    public static int coins(MinecraftServer server, UUID id) {
        PlayerProgress offline = EconomyData.get(server).known(id);
        return offline == null ? 0 : offline.coins;
    }

    /** delivers instantly when online, mails the stack when the character is logged out. */
    public static void give(MinecraftServer server, UUID id, ItemStack prototype, int count) {
        if (count <= 0 || prototype.isEmpty()) {
            return;
        }
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            ProgressService.give(online, prototype, count);
            return;
        }
        PlayerProgress offline = EconomyData.get(server).known(id);
        if (offline == null) {
            return;
        }
        ItemStack unit = prototype.copyWithCount(1);
        for (ItemStack parcel : offline.mailItems) {
            if (ItemStack.isSameItemSameTags(parcel, unit)) {
                parcel.setCount((int) Math.min(1_073_741_823L, (long) parcel.getCount() + count));
                EconomyData.get(server).setDirty();
                return;
            }
        }
        unit.setCount(count);
        offline.mailItems.add(unit);
        EconomyData.get(server).setDirty();
    }

    /** lands in chat when online, waits in the mail otherwise. */
    public static void tell(MinecraftServer server, UUID id, Component line) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            online.sendSystemMessage(line);
            return;
        }
        PlayerProgress offline = EconomyData.get(server).known(id);
        if (offline == null) {
            return;
        }
        offline.mailLines.add(Component.Serializer.toJson(line));
        while (offline.mailLines.size() > 40) {
            offline.mailLines.remove(0);
        }
        EconomyData.get(server).setDirty();
    }

    static void deliverMail(ServerPlayer player, PlayerProgress progress) {
        if (progress.mailLines.isEmpty() && progress.mailItems.isEmpty()) {
            return;
        }
        if (!progress.mailLines.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.progressing.mail", progress.mailLines.size())
                    .withStyle(ChatFormatting.GOLD));
            for (String json : progress.mailLines) {
                try {
                    Component line = Component.Serializer.fromJson(json);
                    if (line != null) {
                        player.sendSystemMessage(Component.literal(" - ")
                                .withStyle(ChatFormatting.DARK_GRAY).append(line));
                    }
                } catch (RuntimeException ignored) {
                }
            }
            progress.mailLines.clear();
        }
        for (ItemStack parcel : progress.mailItems) {
            ProgressService.give(player, parcel.copyWithCount(1), parcel.getCount());
        }
        progress.mailItems.clear();
        EconomyData.get(player.server).setDirty();
    }

    public static int transferFee(int amount) {
        return Math.max(1, (int) Math.ceil(amount * TRANSFER_FEE / 1000D));
    }

    public static void transfer(ServerPlayer player, String recipient, int amount) {
        World world = world(player.server);
        UUID id = world.byName(recipient == null ? "" : recipient.strip());
        if (id == null || EconomyData.get(player.server).known(id) == null) {
            ProgressService.feedback(player, false, "transfer.unknown", recipient == null ? "" : recipient.strip());
            return;
        }
        if (id.equals(player.getUUID())) {
            ProgressService.feedback(player, false, "transfer.self");
            return;
        }
        if (amount < 1 || amount > TRANSFER_MAX) {
            ProgressService.feedback(player, false, "transfer.amount", TRANSFER_MAX);
            return;
        }
        PlayerProgress progress = ProgressService.get(player);
        int fee = transferFee(amount);
        if (progress.coins < (long) amount + fee) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        String toName = world.name(id);
        String fromName = player.getGameProfile().getName();
        ProgressService.addCoins(player, progress, -(amount + fee), Offers.HistoryKind.TRANSFER,
                Component.translatable("history.progressing.transfer.out", toName, fee));
        credit(player.server, id, amount, Offers.HistoryKind.TRANSFER,
                Component.translatable("history.progressing.transfer.in", fromName));
        tell(player.server, id, Component.translatable("message.progressing.transfer.in",
                Component.literal(fromName).withStyle(ChatFormatting.WHITE),
                Component.literal(amount + " MC").withStyle(ChatFormatting.GOLD)
        ).withStyle(ChatFormatting.GREEN));
        refresh(player.server, id, 1);
        ProgressService.feedback(player, true, "transfer.sent", amount, toName, fee);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.4F);
        ProgressService.sync(player, progress, 1);
    }

    public static List<String> recipients(MinecraftServer server, UUID except) {
        World world = world(server);
        List<String> names = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : world.names.entrySet()) {
            if (!entry.getKey().equals(except) && EconomyData.get(server).known(entry.getKey()) != null) {
                names.add(entry.getValue());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
