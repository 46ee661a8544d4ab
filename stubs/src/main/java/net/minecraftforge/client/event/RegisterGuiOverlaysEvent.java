// Stand-in for Forge's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: mods add HUD overlays (mod bus).
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> aboveAll;

    /** Overlays registered "above all" land in the given map, in order, under modid:id. */
    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> aboveAll) {
        this.aboveAll = aboveAll;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
        if (aboveAll.containsKey(key)) throw new IllegalStateException("Overlay already registered: " + key);
        aboveAll.put(key, overlay);
    }
}
