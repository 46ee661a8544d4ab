/*
 * Hooks the mod into server lifetime events on the game bus. It registers the value reload
 * listener, invalidates cached values and categories when tags update, and builds the task catalog
 * and prices once the server starts. It then polls the economy every POLL_INTERVAL ticks. Each
 * poll calls Values.ensure first and, only when that reports a reprice, pushes the catalog to
 * every online player before refreshing their stats, so clients see new prices in the same tick.
 * Logins follow the same ensure-then-send order plus a profile and progression sync, and the
 * /progressing command tree delegates its coin and reroll work to ProgressService.
 */
package com.dralenor.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Category;
import com.dralenor.economy.ValueLoader;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.task.TaskCatalog;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Game-bus subscriber for server lifetime events.
 */
@Mod.EventBusSubscriber(modid = "progressing")
public final class ServerEvents {
    /**
     * Cadence of the economy poll, in server ticks.
     */
    static final int POLL_INTERVAL = 10;

    /**
     * Holds only static event handlers, so no instance is ever created.
     */
    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onReloadListeners(AddReloadListenerEvent event) {
        // Adding ValueLoader here makes it run with the server's other resource reload listeners
        // on each data pack load or reload.
        event.addListener(new ValueLoader());
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only a server data load marks values dirty, so the next ensure call reprices; the
        // category cache is cleared whatever the cause.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            Values.markDirty();
        }
        Category.clearCache();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Builds the catalog and settles prices once at startup, so the first poll and the first
        // login find them ready; the reprice flag is not needed here.
        TaskCatalog.build();
        Values.ensure(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases; acting only in END runs the poll at
        // most once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Polls only when the tick count is a multiple of POLL_INTERVAL: with 10, ticks 0, 10, 20
        // and so on.
        if (server.m_129921_() % POLL_INTERVAL != 0) {
            return;
        }
        // Taken once per poll and reused for every player below, so all players get the same
        // reprice decision.
        boolean repriced = Values.ensure(server);
        // World-level upkeep runs once per poll, after prices are settled and before the
        // per-player pass.
        WorldService.tick(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only a reprice resends the catalog; every poll refreshes live stats.
            if (repriced) {
                ProgressService.sendCatalog(player);
            }
            ProgressService.pollStats(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Prices are settled before the catalog is sent, so a player joining after a data
            // reload but before the next poll still receives current values.
            Values.ensure(player.f_8924_);
            ProgressService.sendCatalog(player);
            // The two sync flags are OR-ed so profile and progression state go out in a single
            // sync call.
            ProgressService.sync(player, ProgressService.get(player), Packets.Sync.PROFILE | Packets.Sync.PROGRESSION);
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("progressing");

        // Needs no permission; the coin total doubles as the command's integer result, so it can
        // be read by execute store.
        root.then(Commands.m_82127_("balance").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            int coins = ProgressService.get(player).coins;
            ctx.getSource().m_288197_(() -> Component.m_237110_("command.progressing.balance.self", coins), false);
            return coins;
        }));

        // The coin branches pass the source check at level 2; add accepts any integer, so a
        // negative amount deducts, while set is bounded below at 0.
        root.then(Commands.m_82127_("coins")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                    int coins = ProgressService.get(target).coins;
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237110_("command.progressing.balance.other",
                                                    target.m_5446_(), coins), false);
                                    return coins;
                                })))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer())
                                        .executes(ctx -> changeCoins(ctx, false)))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                        .executes(ctx -> changeCoins(ctx, true))))));

        // Each reroll literal maps to a fixed combination of the tasks, shop and trader flags; all
        // sets every one.
        root.then(Commands.m_82127_("reroll")
                .requires(source -> source.m_6761_(2))
                .then(rerollBranch("tasks", true, false, false))
                .then(rerollBranch("shop", false, true, false))
                .then(rerollBranch("trader", false, false, true))
                .then(rerollBranch("all", true, true, true)));

        event.getDispatcher().register(root);
    }

    /**
     * Applies one amount to each selected player, always through addCoins so every change is
     * logged as an ADMIN history entry. For set, the delta is the target minus the current
     * balance: setting 50 on a player holding 80 gives delta -30.
     */
    private static int changeCoins(CommandContext<CommandSourceStack> ctx, boolean absolute)
            throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "players");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        for (ServerPlayer target : targets) {
            PlayerProgress progress = ProgressService.get(target);
            int delta = absolute ? amount - progress.coins : amount;
            ProgressService.addCoins(target, progress, delta, Offers.HistoryKind.ADMIN,
                    Component.m_237115_("history.progressing.admin"));
            // A profile sync is sent only when the progress menu is the open container, so an open
            // screen shows the new balance at once.
            if (target.f_36096_ instanceof ProgressMenu) {
                ProgressService.sync(target, progress, Packets.Sync.PROFILE);
            }
        }
        // Flags the economy data once after every target has changed rather than once per player.
        EconomyData.get(ctx.getSource().m_81377_()).m_77762_();
        // The true flag also broadcasts the feedback to other operators, not just the sender.
        ctx.getSource().m_288197_(
                () -> Component.m_237110_(absolute ? "command.progressing.coins.set"
                        : "command.progressing.coins.add", amount, targets.size()), true);
        return targets.size();
    }

    /**
     * Builds one reroll literal that acts either on the sender alone or on an explicit player
     * selector, passing the same three flags to both forms.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> rerollBranch(
            String name, boolean tasks, boolean shop, boolean trader) {
        return Commands.m_82127_(name)
                // Default subject: the player who ran it.
                .executes(ctx -> reroll(ctx, List.of(ctx.getSource().m_81375_()), tasks, shop, trader))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(ctx -> reroll(ctx, EntityArgument.m_91477_(ctx, "players"),
                                tasks, shop, trader)));
    }

    /**
     * Rerolls each target with the chosen flags and reports how many were affected; that count is
     * also the command result.
     */
    private static int reroll(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets,
                              boolean tasks, boolean shop, boolean trader) {
        for (ServerPlayer target : targets) {
            ProgressService.reroll(target, tasks, shop, trader);
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("command.progressing.reroll", targets.size()), true);
        return targets.size();
    }
}
