/*
 * Intercepts Forge interaction events whenever BusinessService.tagId returns zero or more for the
 * held item. Block clicks are cancelled as a success and handed to BusinessService.bind, and both
 * kinds of entity interaction are cancelled as a failure. HIGH priority makes these handlers act
 * before listeners at normal priority.
 */
package com.dralenor.server;

import com.dralenor.Sealed;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Right-clicking a block with a supplier tag binds it; using the tag on entities is blocked. */
@Mod.EventBusSubscriber(modid = "progressing")
public final class SupplierEvents
{
    private SupplierEvents() {}

    // Cancels the click so it doesn't reach the block itself.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event)
    {
        if (BusinessService.tagId(event.getItemStack()) < 0) return;
        // When Sealed.in holds for the player, the click is left alone and proceeds as usual.
        if (Sealed.in(event.getEntity())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The click is cancelled on either side, but binding happens only for a server player.
        if (event.getEntity() instanceof ServerPlayer player)
            BusinessService.bind(player, event.getItemStack(), event.getLevel(), event.getPos());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event)
    {
        // Unlike block clicks, entity use is blocked without a Sealed check.
        if (BusinessService.tagId(event.getItemStack()) < 0) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event)
    {
        if (BusinessService.tagId(event.getItemStack()) < 0) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }
}
