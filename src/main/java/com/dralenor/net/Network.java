/*
 * Sets up one Forge SimpleChannel and registers each packet type on it with an encoder, a decoder
 * and a handler that runs on the main thread. register() hands out discriminators in call order
 * from the shared nextId counter, so client and server must make the same calls in the same order.
 * Client-to-server handlers run only for a non-null sender that Sealed.in does not flag.
 * Server-to-client handlers get just the message. toPlayer and toServer send through this same
 * channel.
 */
package com.dralenor.net;

import com.dralenor.Progressing;
import com.dralenor.Sealed;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Progressing's packet channel. */
public final class Network {
    /**
     * Both acceptance checks below demand an exact match with this string, so a peer holding a
     * different value fails the version check.
     */
    private static final String VERSION = "15";
    /**
     * The supplier gives the version this side reports; the two predicates accept a remote client
     * or server only when it reports exactly the same string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Progressing.id("main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    /**
     * Each registration takes the current value and then increments it, so a packet's id follows
     * from where its call sits in register().
     */
    private static int nextId;

    private Network() {
    }

    /**
     * Inserting, removing or reordering a line shifts the id of every packet registered after it,
     * so both sides must be built from the same list.
     */
    public static void register() {
        // Client → server
        server(Packets.OpenUi.class, Packets.OpenUi::write, Packets.OpenUi::read, Packets.OpenUi::handle);
        server(Packets.BuyShop.class, Packets.BuyShop::write, Packets.BuyShop::read, Packets.BuyShop::handle);
        server(Packets.BuyTrader.class, Packets.BuyTrader::write, Packets.BuyTrader::read, Packets.BuyTrader::handle);
        server(Packets.OrderSlot.class, Packets.OrderSlot::write, Packets.OrderSlot::read, Packets.OrderSlot::handle);
        server(Packets.PlaceOrder.class, Packets.PlaceOrder::write, Packets.PlaceOrder::read, Packets.PlaceOrder::handle);
        server(Packets.Sell.class, Packets.Sell::write, Packets.Sell::read, Packets.Sell::handle);
        server(Packets.View.class, Packets.View::write, Packets.View::read, Packets.View::handle);
        server(Packets.UseService.class, Packets.UseService::write, Packets.UseService::read, Packets.UseService::handle);
        server(Packets.Invest.class, Packets.Invest::write, Packets.Invest::read, Packets.Invest::handle);
        server(Packets.ListingPut.class, Packets.ListingPut::write, Packets.ListingPut::read, Packets.ListingPut::handle);
        server(Packets.ListingAction.class, Packets.ListingAction::write, Packets.ListingAction::read, Packets.ListingAction::handle);
        server(Packets.HaggleAction.class, Packets.HaggleAction::write, Packets.HaggleAction::read, Packets.HaggleAction::handle);
        server(Packets.StorageClick.class, Packets.StorageClick::write, Packets.StorageClick::read, Packets.StorageClick::handle);
        server(Packets.StorageUpgrade.class, Packets.StorageUpgrade::write, Packets.StorageUpgrade::read, Packets.StorageUpgrade::handle);
        server(Packets.Recycle.class, Packets.Recycle::write, Packets.Recycle::read, Packets.Recycle::handle);
        server(Packets.StoreAction.class, Packets.StoreAction::write, Packets.StoreAction::read, Packets.StoreAction::handle);
        server(Packets.SellSkill.class, Packets.SellSkill::write, Packets.SellSkill::read, Packets.SellSkill::handle);
        server(Packets.ClaimQuest.class, Packets.ClaimQuest::write, Packets.ClaimQuest::read, Packets.ClaimQuest::handle);
        server(Packets.BuyPerk.class, Packets.BuyPerk::write, Packets.BuyPerk::read, Packets.BuyPerk::handle);
        server(Packets.RequestRates.class, Packets.RequestRates::write, Packets.RequestRates::read, Packets.RequestRates::handle);
        server(Packets.RequestRateHistory.class, Packets.RequestRateHistory::write, Packets.RequestRateHistory::read, Packets.RequestRateHistory::handle);
        server(Packets.BusinessAction.class, Packets.BusinessAction::write, Packets.BusinessAction::read, Packets.BusinessAction::handle);
        server(Packets.SupplierSetup.class, Packets.SupplierSetup::write, Packets.SupplierSetup::read, Packets.SupplierSetup::handle);
        server(Packets.DealAction.class, Packets.DealAction::write, Packets.DealAction::read, Packets.DealAction::handle);
        server(Packets.BayAction.class, Packets.BayAction::write, Packets.BayAction::read, Packets.BayAction::handle);
        server(Packets.PeerStall.class, Packets.PeerStall::write, Packets.PeerStall::read, Packets.PeerStall::handle);
        server(Packets.Transfer.class, Packets.Transfer::write, Packets.Transfer::read, Packets.Transfer::handle);
        server(Packets.MerchantAction.class, Packets.MerchantAction::write, Packets.MerchantAction::read, Packets.MerchantAction::handle);

        // Server → client
        client(Packets.Sync.class, Packets.Sync::write, Packets.Sync::read, Packets.Sync::handle);
        // Ids continue on the same counter. The 28 client-to-server packets above take 0 to 27, so
        // Sync gets 28 and Coins 29.
        client(Packets.Coins.class, Packets.Coins::write, Packets.Coins::read, Packets.Coins::handle);
        client(Packets.TaskDone.class, Packets.TaskDone::write, Packets.TaskDone::read, Packets.TaskDone::handle);
        client(Packets.Feedback.class, Packets.Feedback::write, Packets.Feedback::read, Packets.Feedback::handle);
        client(Packets.Quote.class, Packets.Quote::write, Packets.Quote::read, Packets.Quote::handle);
        client(Packets.Catalog.class, Packets.Catalog::write, Packets.Catalog::read, Packets.Catalog::handle);
        client(Packets.ServiceQuote.class, Packets.ServiceQuote::write, Packets.ServiceQuote::read, Packets.ServiceQuote::handle);
        client(Packets.RecycleQuote.class, Packets.RecycleQuote::write, Packets.RecycleQuote::read, Packets.RecycleQuote::handle);
        client(Packets.Rates.class, Packets.Rates::write, Packets.Rates::read, Packets.Rates::handle);
        client(Packets.RateHistory.class, Packets.RateHistory::write, Packets.RateHistory::read, Packets.RateHistory::handle);
        client(Packets.OpenPage.class, Packets.OpenPage::write, Packets.OpenPage::read, Packets.OpenPage::handle);
        client(Packets.MerchantSync.class, Packets.MerchantSync::write, Packets.MerchantSync::read, Packets.MerchantSync::handle);
    }

    /**
     * Registers a PLAY_TO_SERVER message; the wrapper below resolves the sending player from the
     * context and passes it to the handler along with the decoded message.
     */
    private static <T> void server(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, T> decoder, BiConsumer<T, ServerPlayer> handler) {
        CHANNEL.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(encoder)
                .decoder(decoder)
                .consumerMainThread((message, ctx) -> {
                    ServerPlayer player = ctx.get().getSender();
                    // A message with no sender, or from a player for whom Sealed.in is true, is
                    // dropped without a reply.
                    if (player != null && !Sealed.in(player)) {
                        handler.accept(message, player);
                    }
                })
                .add();
    }

    /**
     * Client-bound handlers take only the message, because there is no sending player to pass on
     * this side.
     */
    private static <T> void client(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, T> decoder, Consumer<T> handler) {
        CHANNEL.messageBuilder(type, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(encoder)
                .decoder(decoder)
                .consumerMainThread((message, ctx) -> handler.accept(message))
                .add();
    }

    /**
     * Sends to one player's connection; the message's class must be one of those registered in
     * register() for the channel to encode it.
     */
    public static void toPlayer(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Sends to the connected server, where the matching handler registered through server()
     * receives it.
     */
    public static void toServer(Object message) {
        CHANNEL.sendToServer(message);
    }
}
