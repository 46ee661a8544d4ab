// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: draws into a BufferedImage with a depth buffer, pose and scissor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws in software into an RGB BufferedImage with a float depth buffer, where Minecraft's class
 * batches GPU vertices; every shape, glyph and texel ends up in rect and then plot, which apply
 * the pose, the innermost scissor, the depth test and alpha blending.
 */
public class GuiGraphics {
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private static final BufferedImage MISSING = missingTexture();

    private final BufferedImage image;
    private final int width;
    private final int height;
    private final int[] pixels;
    private final float[] depth;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        depth = new float[width * height];
        clearDepth();
    }

    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** Everything drawn next lies above what is already there (vanilla clears depth before the screen). */
    public void clearDepth() {
        Arrays.fill(depth, -Float.MAX_VALUE);
    }

    /** pose(). */
    public PoseStack m_280168_() {
        return pose;
    }

    // ---------------------------------------------------------------- pixels

    private void plot(int px, int py, float z, int argb) {
        if (px < 0 || py < 0 || px >= width || py >= height) return;
        int[] clip = scissors.peek();
        if (clip != null && (px < clip[0] || py < clip[1] || px >= clip[2] || py >= clip[3])) return;
        int i = py * width + px;
        if (z < depth[i]) return;
        int alpha = argb >>> 24;
        if (alpha == 0) return;
        depth[i] = z;
        if (alpha == 255) {
            pixels[i] = argb & 0xFFFFFF;
            return;
        }
        int old = pixels[i];
        int r = mix(old >> 16 & 255, argb >> 16 & 255, alpha);
        int g = mix(old >> 8 & 255, argb >> 8 & 255, alpha);
        int b = mix(old & 255, argb & 255, alpha);
        pixels[i] = r << 16 | g << 8 | b;
    }

    private static int mix(int under, int over, int alpha) {
        return (over * alpha + under * (255 - alpha) + 127) / 255;
    }

    /** A rectangle in local coordinates, transformed by the pose and filled (color per device row). */
    private void rect(float x1, float y1, float x2, float y2, float dz, int top, int bottom) {
        float ax = pose.x(x1), bx = pose.x(x2), ay = pose.y(y1), by = pose.y(y2);
        int left = Math.round(Math.min(ax, bx));
        int right = Math.round(Math.max(ax, bx));
        int up = Math.round(Math.min(ay, by));
        int down = Math.round(Math.max(ay, by));
        float z = pose.z() + dz;
        for (int py = up; py < down; py++) {
            int color = top == bottom ? top : lerpColor(top, bottom, down - up <= 1 ? 0f : (py - up) / (float) (down - up - 1));
            for (int px = left; px < right; px++) plot(px, py, z, color);
        }
    }

    private static int lerpColor(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 255;
            int cb = b >>> shift & 255;
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    // ---------------------------------------------------------------- shapes

    /** fill(x1, y1, x2, y2, argb). */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        rect(x1, y1, x2, y2, 0, color, color);
    }

    /** fillGradient(x1, y1, x2, y2, top, bottom). */
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) {
        rect(x1, y1, x2, y2, 0, top, bottom);
    }

    /** enableScissor: clips to the rectangle (intersected with the one already active). */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] clip = {x1, y1, x2, y2};
        int[] outer = scissors.peek();
        if (outer != null) {
            clip = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissors.push(clip);
    }

    /** disableScissor. */
    public void m_280618_() {
        // Disabling with no scissor active is silently ignored here, while Minecraft's scissor
        // stack throws on underflow.
        scissors.poll();
    }

    /** setColor: shader colour for the next blits. */
    public void m_280246_(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    // ---------------------------------------------------------------- text

    /** drawString(font, text, x, y, color, shadow); returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, text, (float) x, (float) y, color, shadow);
    }

    /** Forge's drawString at a float position. */
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        return text(FormattedCharSequence.of(text, Style.EMPTY), x, y, color, shadow);
    }

    /** drawString(font, line, x, y, color, shadow) for a wrapped line. */
    public int m_280649_(Font font, FormattedCharSequence line, int x, int y, int color, boolean shadow) {
        return text(line, x, y, color, shadow);
    }

    private int text(FormattedCharSequence line, float x, float y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) {
            glyphs(line, x + 1, y + 1, color, true);
        }
        float end = glyphs(line, x, y, color, false);
        return (int) end + (shadow ? 1 : 0);
    }

    private float glyphs(FormattedCharSequence line, float x, float y, int color, boolean shadow) {
        int alpha = color & 0xFF000000;
        for (FormattedCharSequence.Run run : line.runs()) {
            int rgb = run.style().m_131135_() != null ? run.style().m_131135_().m_131265_() : color & 0xFFFFFF;
            String s = run.text();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\u00a7' && i + 1 < s.length()) {
                    ChatFormatting format = code(s.charAt(++i));
                    if (format != null && format.m_126665_() != null) rgb = format.m_126665_();
                    else if (format == null) rgb = color & 0xFFFFFF;
                    continue;
                }
                int argb = alpha | (shadow ? (rgb & 0xFCFCFC) >> 2 : rgb);
                // Glyphs are column bitmaps from Font.glyph, each set bit drawn as a one-pixel
                // rect, not quads sampled from Minecraft's font textures.
                byte[] columns = Font.glyph(c);
                for (int col = 0; col < columns.length; col++) {
                    for (int row = 0; row < 8; row++) {
                        if ((columns[col] >> row & 1) != 0) {
                            rect(x + col, y + row, x + col + 1, y + row + 1, shadow ? 0 : 0.01f, argb, argb);
                        }
                    }
                }
                x += Font.CELL;
            }
        }
        return x;
    }

    private static ChatFormatting code(char c) {
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.toString().length() == 2 && Character.toLowerCase(format.toString().charAt(1)) == Character.toLowerCase(c)) {
                return format;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- items

    /** renderItem: the stack as a 16x16 labelled square, lifted above flat fills. */
    public void m_280480_(ItemStack stack, int x, int y) {
        // Unlike Minecraft, which renders the item's model, this stub draws a bordered square; its
        // colour comes from the display name's hash code, and a label of up to two letters is
        // drawn over it.
        if (stack == null || stack.m_41619_()) return;
        String name = stack.m_41786_().getString();
        int hue = name.hashCode();
        int body = 0xFF000000 | (hue & 0x7F7F7F) + 0x303030;
        int border = 0xFF000000 | (body & 0xFCFCFC) >> 2;
        pose.m_85836_();
        pose.m_252880_(0, 0, 150);
        m_280509_(x, y, x + 16, y + 16, border);
        m_280509_(x + 1, y + 1, x + 15, y + 15, body);
        if (stack.m_41793_()) {
            m_280509_(x + 1, y + 1, x + 15, y + 2, 0xFFB57CFF);
        }
        int luma = ((body >> 16 & 255) * 3 + (body >> 8 & 255) * 6 + (body & 255)) / 10;
        String label = label(name);
        glyphs(FormattedCharSequence.of(label, Style.EMPTY), x + 8 - label.length() * 3, y + 4,
                luma > 140 ? 0xFF101010 : 0xFFFFFFFF, false);
        pose.m_85849_();
    }

    /** Initials of the first two words, or the first two letters of a single word. */
    private static String label(String name) {
        String[] words = name.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) return "?";
        if (words.length == 1) return words[0].length() > 1 ? words[0].substring(0, 2) : words[0];
        return "" + words[0].charAt(0) + words[1].charAt(0);
    }

    /** renderItemDecorations: count (when not 1) and durability bar. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        m_280302_(font, stack, x, y, null);
    }

    /** renderItemDecorations with a count text of the caller's choice (empty = none). */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
        if (stack == null || stack.m_41619_()) return;
        pose.m_85836_();
        pose.m_252880_(0, 0, 200);
        if (stack.m_41613_() != 1 || text != null) {
            String count = text == null ? String.valueOf(stack.m_41613_()) : text;
            drawString(font, count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, 0xFFFFFF, true);
        }
        if (stack.m_41768_() && stack.m_41776_() > 0) {
            float left = Math.max(0f, (stack.m_41776_() - stack.m_41773_()) / (float) stack.m_41776_());
            int bar = Math.round(13 * left);
            int color = java.awt.Color.HSBtoRGB(left / 3f, 1f, 1f);
            m_280509_(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
            m_280509_(x + 2, y + 13, x + 2 + bar, y + 14, color | 0xFF000000);
        }
        pose.m_85849_();
    }

    // ---------------------------------------------------------------- tooltip

    /** renderTooltip(font, lines, mouseX, mouseY): vanilla framed box beside the mouse, kept on screen. */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mx, int my) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.m_92724_(line));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mx + 12;
        int y = my - 12;
        if (x + w > width) x = Math.max(mx - 24 - w, 4);
        if (y + h + 3 > height) y = height - h - 3;
        y = Math.max(y, 4);
        pose.m_85836_();
        pose.m_252880_(0, 0, 400);
        int bg = 0xF0100010;
        m_280509_(x - 3, y - 4, x + w + 3, y - 3, bg);
        m_280509_(x - 3, y + h + 3, x + w + 3, y + h + 4, bg);
        m_280509_(x - 3, y - 3, x + w + 3, y + h + 3, bg);
        m_280509_(x - 4, y - 3, x - 3, y + h + 3, bg);
        m_280509_(x + w + 3, y - 3, x + w + 4, y + h + 3, bg);
        int top = 0x505000FF;
        int bottom = 0x5028007F;
        m_280024_(x - 3, y - 2, x - 2, y + h + 2, top, bottom);
        m_280024_(x + w + 2, y - 2, x + w + 3, y + h + 2, top, bottom);
        m_280509_(x - 3, y - 3, x + w + 3, y - 2, top);
        m_280509_(x - 3, y + h + 2, x + w + 3, y + h + 3, bottom);
        int ty = y;
        for (int i = 0; i < lines.size(); i++) {
            text(lines.get(i), x, ty, 0xFFFFFFFF, true);
            ty += i == 0 ? 12 : 10;
        }
        pose.m_85849_();
    }

    // ---------------------------------------------------------------- textures

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight), tinted by the shader colour. */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(texture, x, y, w, h, u, v, w, h, texW, texH);
    }

    /** blit of a (u, v, regionW, regionH) region stretched over (x, y, w, h). */
    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int regionW, int regionH,
                     int texW, int texH) {
        BufferedImage tex = texture(texture);
        float[] tint = RenderSystem.getShaderColor();
        float sx = tex.getWidth() / (float) texW;
        float sy = tex.getHeight() / (float) texH;
        for (int dy = 0; dy < h; dy++) {
            for (int dx = 0; dx < w; dx++) {
                int tx = Math.min(tex.getWidth() - 1, (int) ((u + (dx + 0.5f) * regionW / w) * sx));
                int ty = Math.min(tex.getHeight() - 1, (int) ((v + (dy + 0.5f) * regionH / h) * sy));
                int argb = tex.getRGB(Math.max(0, tx), Math.max(0, ty));
                int a = Math.round((argb >>> 24) * tint[3]);
                int r = Math.round((argb >> 16 & 255) * tint[0]);
                int g = Math.round((argb >> 8 & 255) * tint[1]);
                int b = Math.round((argb & 255) * tint[2]);
                if (!RenderSystem.blendEnabled() && a > 0) a = 255;
                rect(x + dx, y + dy, x + dx + 1, y + dy + 1, 0, a << 24 | r << 16 | g << 8 | b, a << 24 | r << 16 | g << 8 | b);
            }
        }
    }

    public static boolean hasTexture(ResourceLocation id) {
        return texture(id) != MISSING;
    }

    /** The texture at /assets/namespace/path on the classpath; vanilla's magenta-black checker when absent. */
    private static BufferedImage texture(ResourceLocation id) {
        return TEXTURES.computeIfAbsent(id, key -> {
            String path = "/assets/" + key.m_135827_() + "/" + key.m_135815_();
            try (InputStream in = GuiGraphics.class.getResourceAsStream(path)) {
                return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
            } catch (IOException e) {
                return Optional.empty();
            }
        }).orElse(MISSING);
    }

    private static BufferedImage missingTexture() {
        BufferedImage missing = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                missing.setRGB(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return missing;
    }
}
