// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.PlayerFaceRenderer: a skin's face (and hat) drawn at a size.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    /** A plain default face (8x8: h hair, s skin, w eye white, e eye, m mouth) for skins not on the classpath. */
    private static final String FACE = "hhhhhhhhhhhhhhhhhsssssshssssssssswessewsssssssssssmmmmssssssssss";

    private PlayerFaceRenderer() {}

    /** draw(graphics, skin, x, y, size): face at (8, 8) and hat layer at (40, 8) of the 64x64 skin. */
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
        if (!GuiGraphics.hasTexture(skin)) {
            for (int i = 0; i < 64; i++) {
                int color = switch (FACE.charAt(i)) {
                    case 'h' -> 0xFF3B2A1A;
                    case 'w' -> 0xFFFFFFFF;
                    case 'e' -> 0xFF4A3CA0;
                    case 'm' -> 0xFF8A4C3A;
                    default -> 0xFFC69C7E;
                };
                int px = i % 8;
                int py = i / 8;
                g.m_280509_(x + px * size / 8, y + py * size / 8, x + (px + 1) * size / 8, y + (py + 1) * size / 8, color);
            }
            return;
        }
        g.blit(skin, x, y, size, size, 8, 8, 8, 8, 64, 64);
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 1);
        g.blit(skin, x, y, size, size, 40, 8, 8, 8, 64, 64);
        g.m_280168_().m_85849_();
    }
}
