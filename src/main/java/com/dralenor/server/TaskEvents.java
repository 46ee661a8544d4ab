/*
 * Turns Forge gameplay events into ProgressService.progress calls, each carrying a TaskType, a
 * registry id and an amount, and credits only ServerPlayer actors. State guards against counting
 * twice: onPlace records positions in PlayerProgress so that onBreak skips player-placed blocks
 * for MINE, and onBrew stamps a flag into the potion's tag. Handlers marked LOWEST see an event
 * after other listeners, and the rest run at Forge's normal priority.
 */
package com.dralenor.server;

import com.dralenor.data.PlayerProgress;
import com.dralenor.task.TaskType;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.brewing.PlayerBrewedPotionEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Funnels Forge events into task progress. */
@Mod.EventBusSubscriber(modid = "progressing")
public final class TaskEvents
{
    private TaskEvents() {}

    private static long positionKey(Level level, BlockPos pos)
    {
        // Combines the position's packed long with the dimension id's hash shifted left by 40, so
        // onPlace and onBreak build the same key for one spot. Only the low 24 bits of the hash
        // survive the shift.
        return pos.m_121878_() ^ ((long) level.m_46472_().m_135782_().hashCode() << 40);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onKill(LivingDeathEvent event)
    {
        // Credit goes to the entity the damage source names, and a player dying by their own hand
        // counts for nothing.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        if (event.getEntity() == player) return;
        ProgressService.progress(player, TaskType.KILL,
                ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_()), 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event)
    {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof Level level)) return;
        BlockState state = event.getState();
        ResourceLocation block = ForgeRegistries.BLOCKS.getKey(state.m_60734_());

        // One break can count both HARVEST, if the crop is ripe, and MINE, if the spot was never
        // recorded as placed.
        if (isRipe(state))
            ProgressService.progress(player, TaskType.HARVEST, block, 1);

        PlayerProgress p = ProgressService.get(player);
        if (!p.wasPlaced(positionKey(level, event.getPos())))   // player-placed blocks don't count as mined
            ProgressService.progress(player, TaskType.MINE, block, 1);
    }

    /**
     * Crop blocks use their own check, nether wart and cocoa compare a state property with the
     * fixed thresholds 3 and 2, and any other block is never ripe.
     */
    private static boolean isRipe(BlockState state)
    {
        Block block = state.m_60734_();
        if (block instanceof CropBlock crop) return crop.m_52307_(state);
        if (block instanceof NetherWartBlock) return state.m_61143_(NetherWartBlock.f_54967_) >= 3;
        if (block instanceof CocoaBlock) return state.m_61143_(CocoaBlock.f_51736_) >= 2;
        return false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof Level level)) return;
        PlayerProgress p = ProgressService.get(player);
        // rememberPlaced returning false means the spot is already recorded, so a spot is credited
        // once however often a block is placed there again.
        if (!p.rememberPlaced(positionKey(level, event.getPos()))) return; // already counted this spot

        Block block = event.getPlacedBlock().m_60734_();
        // Count the block by the one its item places, e.g. a wall variant as its standing form.
        Block logical = Block.m_49814_(block.m_5456_());
        // When the item maps back to the block compared here, the placed block's own id is used
        // instead.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(logical == Blocks.f_50016_ ? block : logical);

        ProgressService.progress(player, TaskType.PLACE, id, 1);
        // The same id is offered to both PLACE and PLANT, and ProgressService decides which tasks
        // it matches.
        ProgressService.progress(player, TaskType.PLANT, id, 1);
    }

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getCrafting().m_41619_()) return;
        ItemStack stack = event.getCrafting();
        ProgressService.progress(player, TaskType.CRAFT, ForgeRegistries.ITEMS.getKey(stack.m_41720_()), stack.m_41613_());
    }

    @SubscribeEvent
    public static void onSmelt(PlayerEvent.ItemSmeltedEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getSmelting().m_41619_()) return;
        ItemStack stack = event.getSmelting();
        ProgressService.progress(player, TaskType.SMELT, ForgeRegistries.ITEMS.getKey(stack.m_41720_()), stack.m_41613_());
    }

    /**
     * Tag key written onto brewed stacks so that each one is credited once.
     */
    private static final String BREWED_MARK = "ProgressingBrewed";

    @SubscribeEvent
    public static void onBrew(PlayerBrewedPotionEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getStack();
        Potion potion =
                PotionUtils.m_43579_(stack);
        // An empty stack, or a potion equal to either of the two constants compared here, earns
        // nothing.
        if (stack.m_41619_()
                || potion == Potions.f_43598_
                || potion == Potions.f_43599_) return;
        // The bottle is marked so it counts only once.
        CompoundTag tag = stack.m_41784_();
        // Later brew events for a stack that already carries the mark return here, and the mark
        // stays on the item.
        if (tag.m_128471_(BREWED_MARK)) return;
        tag.m_128379_(BREWED_MARK, true);
        ProgressService.progress(player, TaskType.BREW, ForgeRegistries.POTIONS.getKey(potion), 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFish(ItemFishedEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Each drop counts by its own stack size.
        for (ItemStack loot : event.getDrops())
            ProgressService.progress(player, TaskType.FISH, ForgeRegistries.ITEMS.getKey(loot.m_41720_()), loot.m_41613_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreed(BabyEntitySpawnEvent event)
    {
        if (!(event.getCausedByPlayer() instanceof ServerPlayer player) || event.getChild() == null) return;
        ProgressService.progress(player, TaskType.BREED, ForgeRegistries.ENTITY_TYPES.getKey(event.getChild().m_6095_()), 1);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTame(AnimalTameEvent event)
    {
        if (!(event.getTamer() instanceof ServerPlayer player)) return;
        ProgressService.progress(player, TaskType.TAME, ForgeRegistries.ENTITY_TYPES.getKey(event.getAnimal().m_6095_()), 1);
    }

    @SubscribeEvent
    public static void onConsume(LivingEntityUseItemEvent.Finish event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getItem().m_41619_()) return;
        // A finished use counts 1, whatever the stack size.
        ProgressService.progress(player, TaskType.EAT, ForgeRegistries.ITEMS.getKey(event.getItem().m_41720_()), 1);
    }

    @SubscribeEvent
    public static void onPickup(PlayerEvent.ItemPickupEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemEntity entity = event.getOriginalEntity();
        if (entity == null || entity.m_19749_() != null) return; // ignore items with an owner
        ItemStack stack = event.getStack();
        if (stack.m_41619_()) return;
        ProgressService.progress(player, TaskType.COLLECT, ForgeRegistries.ITEMS.getKey(stack.m_41720_()), stack.m_41613_());
    }

    @SubscribeEvent
    public static void onItemGone(EntityLeaveLevelEvent event)
    {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        if (item.m_146911_() != Entity.RemovalReason.DISCARDED) return; // only destroyed items count
        ItemStack stack = item.m_32055_();
        if (stack.m_41619_()) return;
        if (!item.m_6060_() && !item.m_20077_()) return; // must have burned: on fire or in lava
        // Credit goes to the item's owner, so ownerless drops never count toward BURN, which is
        // the opposite of onPickup, where only ownerless items count toward COLLECT.
        if (item.m_19749_() instanceof ServerPlayer player)
            ProgressService.progress(player, TaskType.BURN, ForgeRegistries.ITEMS.getKey(stack.m_41720_()), stack.m_41613_());
    }
}
