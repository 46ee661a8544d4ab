/*
 * Static receivers that copy each incoming server packet into the shared ClientState fields read
 * by the screens and HUD, bumping a revision counter where a change must be noticed. Coin and
 * feedback packets also play sounds, task completions go to TaskBanner, and an open-page packet
 * primes merchant state before asking ProgressScreen for a page. Handlers replace whole fields
 * rather than merging into them.
 */
package com.dralenor.client;

import com.dralenor.client.ui.ProgressScreen;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Client-side receivers for packets. */
public final class ClientHandlers {
    private ClientHandlers() {}

    public static void sync(Packets.Sync sync) {
        ClientState.apply(sync);
    }

    public static void coins(Packets.Coins packet) {
        ClientState.coins = packet.balance();
        // The delta drives both the HUD change and the sound below: a positive delta plays one
        // sound, a negative delta another, and zero stays silent.
        CoinHud.onChange(packet.balance(), packet.delta());

        Minecraft mc = Minecraft.m_91087_();
        if (packet.delta() > 0) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.25f, 0.35f));
        } else if (packet.delta() < 0) {
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12019_, 0.7f, 0.4f));
        }
    }

    public static void taskDone(Packets.TaskDone packet) {
        TaskBanner.push(packet.task(), packet.payout(), packet.board());
    }

    public static void feedback(Packets.Feedback packet) {
        ClientState.feedbackText = packet.text();
        ClientState.feedbackSuccess = packet.success();
        // Stamps when this feedback arrived, stored next to its text and success flag.
        ClientState.feedbackTime = Util.m_137550_();
        if (!packet.success()) {
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12507_, 1.0f, 0.5f));
        }
    }

    public static void quote(Packets.Quote packet) {
        // A quote whose arrays differ in length from the current ones is ignored whole, so the
        // client's quote arrays keep the length they started with.
        if (packet.values().length != ClientState.quoteValues.length
                || packet.trends().length != ClientState.quoteTrends.length) {
            return;
        }
        ClientState.quoteValues = packet.values();
        ClientState.quoteTrends = packet.trends();
        ClientState.quoteTotal = packet.total();
    }

    public static void serviceQuote(Packets.ServiceQuote packet) {
        ClientState.quotedService = packet.service();
        ClientState.serviceOptions = packet.options();
        // Incremented on every service quote, even if the contents are unchanged.
        ClientState.serviceRevision++;
    }

    public static void rates(Packets.Rates packet) {
        // Takes the shortest of the three parallel arrays so no index runs past one. For example,
        // 5 ids, 5 cents and 4 trends give 4 entries.
        int count = Math.min(packet.ids().length, Math.min(packet.cents().length, packet.trends().length));
        List<ClientState.Rate> rates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Item item = Item.m_41445_(packet.ids()[i]);
            // Ids that resolve to this item are dropped, so the list can end up shorter than
            // count; cents and trends are still read at the same index i.
            if (item == Items.f_41852_) {
                continue;
            }
            // The display name is resolved once here, from a fresh stack of the item.
            rates.add(new ClientState.Rate(item, new ItemStack(item).m_41786_().getString(),
                    packet.cents()[i], packet.trends()[i]));
        }
        ClientState.rates = rates;
        ClientState.shopFactor = packet.shopFactor();
        ClientState.sellFactor = packet.sellFactor();
        ClientState.ratesRevision++;
    }

    public static void rateHistory(Packets.RateHistory packet) {
        ClientState.rateHistoryItem = packet.itemId();
        ClientState.rateHistory = packet.trends();
    }

    public static void recycleQuote(Packets.RecycleQuote packet) {
        ClientState.recycleXp = packet.xp();
    }

    public static void merchant(Packets.MerchantSync packet) {
        ClientState.merchantId = packet.merchant();
        ClientState.merchantKind = packet.kind();
        ClientState.merchantName = packet.name();
        ClientState.merchantDeals = packet.deals();
        ClientState.merchantStays = packet.stays();
        ClientState.merchantDay = packet.day();
        ClientState.merchantRevision++;
    }

    public static void openPage(Packets.OpenPage packet) {
        // For tab 2, arg becomes the merchant id, and the deals and name are cleared before the
        // page request. This way, data left from another merchant is not shown until a merchant
        // sync arrives.
        if (packet.tab() == 2) {
            ClientState.merchantId = packet.arg();
            ClientState.merchantDeals = new ArrayList<>();
            ClientState.merchantName = Component.m_237119_();
            ClientState.merchantRevision++;
        }
        ProgressScreen.request(packet.tab(), packet.page(), packet.arg());
    }

    public static void catalog(Packets.Catalog packet) {
        ClientState.tradable = packet.tradable();
        ClientState.revision++;
    }
}
