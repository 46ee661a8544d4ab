// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.ForgeGui: the HUD, drawing the registered overlays in order.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui {
    /** Overlays by id in drawing order; the launcher hands this map to RegisterGuiOverlaysEvent. */
    public static final Map<ResourceLocation, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();

    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Draws every overlay in order. */
    public void render(GuiGraphics g, float partialTick) {
        for (IGuiOverlay overlay : OVERLAYS.values()) {
            overlay.render(this, g, partialTick, g.guiWidth(), g.guiHeight());
        }
    }
}
