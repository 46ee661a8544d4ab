/*
 * Registers the trading desk block and its item, a point-of-interest type built from the desk's
 * block states, and a villager profession whose job site is that point of interest, all through
 * four deferred registers under the "progressing" namespace. The register suppliers run later,
 * when the registries fire, so the item, point of interest and profession can call
 * TRADING_DESK.get() or use DESK_POI at that point. register must be given the event bus before
 * those events, so the entries and the creative-tab listener are attached in time.
 */
package com.dralenor.content;

import com.google.common.collect.ImmutableSet;
import com.dralenor.Progressing;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModContent {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "progressing");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "progressing");
    public static final DeferredRegister<PoiType> POI_TYPES = DeferredRegister.create(ForgeRegistries.POI_TYPES, "progressing");
    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(ForgeRegistries.VILLAGER_PROFESSIONS, "progressing");

    public static final String ONLINE_TRADER = "online_trader";

    /**
     * The block copies the properties of an existing vanilla block and defines none of its own.
     */
    public static final RegistryObject<Block> TRADING_DESK = BLOCKS.register("trading_desk",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50621_)));
    public static final RegistryObject<Item> TRADING_DESK_ITEM = ITEMS.register("trading_desk",
            () -> new BlockItem(TRADING_DESK.get(), new Item.Properties()));

    public static final ResourceKey<PoiType> DESK_POI = ResourceKey.m_135785_(Registries.f_256805_, Progressing.id(ONLINE_TRADER));
    /**
     * Every block state of the desk counts as this point of interest; the two 1 arguments are the
     * ticket count and valid range that the PoiType constructor takes.
     */
    public static final RegistryObject<PoiType> DESK_POI_TYPE = POI_TYPES.register(ONLINE_TRADER,
            () -> new PoiType(ImmutableSet.copyOf(TRADING_DESK.get().m_49965_().m_61056_()), 1, 1));
    /**
     * Both job-site predicates match a holder only when it is keyed by DESK_POI, so that key must
     * name the same entry that POI_TYPES registers under ONLINE_TRADER.
     */
    public static final RegistryObject<VillagerProfession> ONLINE_TRADER_PROFESSION = PROFESSIONS.register(ONLINE_TRADER,
            () -> new VillagerProfession(ONLINE_TRADER, holder -> holder.m_203565_(DESK_POI),
                    holder -> holder.m_203565_(DESK_POI), ImmutableSet.of(), ImmutableSet.of(), SoundEvents.f_12565_));

    private ModContent() {
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        POI_TYPES.register(bus);
        PROFESSIONS.register(bus);
        bus.addListener(ModContent::creativeTabs);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Only one vanilla tab gets the desk item; events for every other tab are ignored.
        if (event.getTabKey() == CreativeModeTabs.f_256791_) event.accept(TRADING_DESK_ITEM);
    }
}
