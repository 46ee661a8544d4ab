/*
 * Mod entry point that wires everything to the mod event bus at load time. It registers the menu
 * and content registries, defers the network channel setup to the common setup phase, and
 * registers the server config spec built in Config so its values load per server.
 */
package com.dralenor;

import com.mojang.logging.LogUtils;
import com.dralenor.content.ModContent;
import com.dralenor.menu.ModMenus;
import com.dralenor.net.Network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/** Mod entry point: registers menus, content, the network channel and the server config. */
@Mod(Progressing.MODID)
public class Progressing {
    public static final String MODID = "progressing";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Progressing() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        ModMenus.MENUS.register(bus);
        ModContent.register(bus);

        // enqueueWork runs the channel registration on the main thread after the parallel setup
        // work, not on a loader thread.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(Network::register));

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.SPEC);
    }

    /**
     * Builds a resource location in this mod's namespace; for example, id("coins") gives
     * progressing:coins.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }
}
