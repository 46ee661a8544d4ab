/*
 * Client-only wiring on two event buses. On the mod bus it binds the progress menu type to
 * ProgressScreen, registers the open key (U by default, in-game context only) and adds the coin
 * HUD and task banner overlays. On the Forge bus it checks the key at the end of each client tick
 * and sends an OpenUi request to the server, or shows a red sealed message in a sealed dimension.
 * On logout it clears ClientState, CoinHud and TaskBanner so nothing carries over to the next
 * server.
 */
package com.dralenor.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.dralenor.Progressing;
import com.dralenor.Sealed;
import com.dralenor.client.ui.ProgressScreen;
import com.dralenor.menu.ModMenus;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

/** Client wiring: screens, keybind and HUD overlays. */
public final class ClientSetup {
    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.progressing.open",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            "key.categories.progressing");

    private ClientSetup() {}

    @Mod.EventBusSubscriber(modid = Progressing.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The screen binding is queued with enqueueWork so it runs on the main thread instead
            // of during parallel setup.
            event.enqueueWork(() -> MenuScreens.m_96206_(
                    ModMenus.PROGRESS.get(),
                    (menu, inv, title) -> new ProgressScreen(menu, inv, title)));
        }

        @SubscribeEvent
        public static void onKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(OPEN_KEY);
        }

        @SubscribeEvent
        public static void onOverlays(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("coins", CoinHud.INSTANCE);
            event.registerAboveAll("task_banner", TaskBanner.INSTANCE);
        }
    }

    @Mod.EventBusSubscriber(modid = Progressing.MODID, value = Dist.CLIENT)
    public static final class ForgeBus {
        private ForgeBus() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Handling only the END phase means the key is checked once per tick, not twice.
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // The loop repeats while the key reports a press. A press made while the checks below
            // fail is passed over, not kept for later.
            while (OPEN_KEY.m_90859_()) {
                if (mc.f_91074_ != null && mc.f_91080_ == null) {
                    if (Sealed.in(mc.f_91074_)) {
                        mc.f_91074_.m_5661_(
                                Component.m_237115_("feedback.progressing.sealed").m_130940_(ChatFormatting.RED), true);
                        // Skips the request for this press and goes on to any further press;
                        // nothing is sent from a sealed dimension.
                        continue;
                    }
                    // The client only sends the request here and opens no screen itself.
                    Network.toServer(new Packets.OpenUi());
                }
            }
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // All three client caches are cleared together so balances, quotes and banners from
            // one server never show on the next.
            ClientState.reset();
            CoinHud.reset();
            TaskBanner.reset();
        }
    }
}
