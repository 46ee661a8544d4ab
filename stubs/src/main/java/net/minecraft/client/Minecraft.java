// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: the client (player, level, screen, font, HUD), its input and frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    /** The window is 854x480 at GUI scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    public static final int GUI_SCALE = 2;

    private static Minecraft instance;

    /** player, level, screen (null = in game). */
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    /** font, options. */
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final ForgeGui gui = new ForgeGui(this);
    private final SoundManager soundManager = new SoundManager();
    private int mouseX = GUI_WIDTH / 2;
    private int mouseY = GUI_HEIGHT / 2;

    private Minecraft() {
        Language.setKeybindNames(KeyMapping::label);
    }

    /** getInstance. */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** getSoundManager. */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** Replaces the current screen (null = back to the game); the old one is told it was removed. */
    public void setScreen(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null && old != screen) old.removed();
        if (old != screen) System.out.println(screen == null ? "[screen] closed" : "[screen] " + screen.getClass().getSimpleName() + " " + screen.getTitle().getString());
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Client tick: the open screen ticks. */
    public void tick() {
        if (f_91080_ != null) f_91080_.tick();
    }

    // ---------------------------------------------------------------- input

    /** A key pressed and released: the screen gets it (and its char, for printable keys); with no screen, key mappings count it. */
    public void pressKey(int key) {
        if (f_91080_ == null) {
            KeyMapping.click(key);
            return;
        }
        f_91080_.m_7933_(key, 0, Screen.modifiers());
        char c = printable(key);
        if (c != 0 && f_91080_ != null) f_91080_.m_5534_(c, Screen.modifiers());
    }

    private static char printable(int key) {
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z) {
            char c = (char) ('a' + key - GLFW.GLFW_KEY_A);
            return Screen.shiftDown ? Character.toUpperCase(c) : c;
        }
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) return (char) ('0' + key - GLFW.GLFW_KEY_0);
        if (key == GLFW.GLFW_KEY_SPACE) return ' ';
        return 0;
    }

    public void pressKey(String name) {
        int key = InputConstants.keyCode(name);
        if (key < 0) throw new IllegalArgumentException("unknown key: " + name);
        pressKey(key);
    }

    /** Text typed into the focused field, char by char. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (f_91080_ != null) f_91080_.m_5534_(c, Screen.modifiers());
        }
    }

    public void hover(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** A click: press and release at (x, y) with button 0 (left) or 1 (right), shift held when asked. */
    public void click(int x, int y, int button, boolean shift) {
        hover(x, y);
        boolean held = Screen.shiftDown;
        Screen.shiftDown = shift || held;
        try {
            if (f_91080_ != null) f_91080_.m_6375_(x, y, button);
            if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
        } finally {
            Screen.shiftDown = held;
        }
    }

    /** Left button pressed at (x1, y1), moved to (x2, y2) in 1 px steps, released there. */
    public void drag(int x1, int y1, int x2, int y2) {
        hover(x1, y1);
        if (f_91080_ == null) return;
        f_91080_.m_6375_(x1, y1, 0);
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        double px = x1;
        double py = y1;
        for (int i = 1; i <= steps && f_91080_ != null; i++) {
            double nx = x1 + (x2 - x1) * i / (double) steps;
            double ny = y1 + (y2 - y1) * i / (double) steps;
            f_91080_.m_7979_(nx, ny, 0, nx - px, ny - py);
            px = nx;
            py = ny;
        }
        hover(x2, y2);
        if (f_91080_ != null) f_91080_.m_6348_(x2, y2, 0);
    }

    public void scroll(int x, int y, double delta) {
        hover(x, y);
        if (f_91080_ != null) f_91080_.m_6050_(x, y, delta);
    }

    // ---------------------------------------------------------------- frames

    /** One frame in GUI pixels: the world backdrop, the HUD overlays, then the screen over them. */
    public BufferedImage renderFrame() {
        GuiGraphics g = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        if (f_91073_ != null) {
            g.m_280024_(0, 0, GUI_WIDTH, GUI_HEIGHT * 3 / 5, 0xFF78A7FF, 0xFFC4DAFF);
            g.m_280024_(0, GUI_HEIGHT * 3 / 5, GUI_WIDTH, GUI_HEIGHT, 0xFF5D9B3F, 0xFF3F6E2A);
        } else {
            g.m_280509_(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF2A2119);
        }
        g.clearDepth();
        if (!f_91066_.f_92062_) gui.render(g, 0f);
        if (f_91080_ != null) {
            g.clearDepth();
            f_91080_.m_88315_(g, mouseX, mouseY, 0f);
        }
        return g.image();
    }

    /** Writes the frame as a PNG at window size (GUI scale 2). */
    public void shot(Path file) throws IOException {
        BufferedImage frame = renderFrame();
        BufferedImage out = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(frame, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(out, "png", file.toFile());
    }
}
