/*
 * Completions wait in a first-in, first-out queue, and render takes the next one only once the
 * banner on screen has finished. Each banner slides down from above the screen, holds, then slides
 * back up, all timed against the wall clock. The hold length is chosen when an entry starts, and
 * the chime plays once per entry at that moment. push, reset and render share the queue and the
 * current-entry fields.
 */
package com.dralenor.client;

import com.dralenor.Sealed;
import com.dralenor.client.ui.UI;
import com.dralenor.task.Board;
import com.dralenor.task.Task;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Completion banner across the top of the screen: board title, task line and reward.
 * Completions queue up and show one after another, each with a shorter hold while more are
 * waiting.
 */
public final class TaskBanner implements IGuiOverlay {
    public static final TaskBanner INSTANCE = new TaskBanner();

    private record Entry(Task task, int payout, Board board) {}

    private static final long SLIDE = 240;
    private static final long HOLD = 2800;
    /**
     * Used when other entries are already waiting as this one starts; entries pushed later do not
     * shorten a banner already showing.
     */
    private static final long HOLD_BUSY = 1100;
    private static final int HEIGHT = 30;
    private static final int REST_Y = 6;

    private static final Deque<Entry> QUEUE = new ArrayDeque<>();
    private static Entry current;
    private static long start;
    private static long hold;

    private TaskBanner() {}

    public static void push(Task task, int payout, Board board) {
        QUEUE.addLast(new Entry(task, payout, board));
    }

    /** Drops the queue and the banner on screen. */
    public static void reset() {
        QUEUE.clear();
        current = null;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (Sealed.in(mc.f_91074_)) return;
        long now = Util.m_137550_();
        // A banner lives SLIDE + hold + SLIDE; a lone one lasts 240 + 2800 + 240 = 3280 ms.
        if (current != null && now - start > SLIDE + hold + SLIDE) current = null;
        if (current == null) {
            current = QUEUE.pollFirst();
            if (current == null) return;
            start = now;
            hold = QUEUE.isEmpty() ? HOLD : HOLD_BUSY;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12211_.m_203334_(), 1.5f, 0.6f));
        }
        // This check comes after the dequeue, so with the HUD hidden the queue still advances and
        // chimes still play; only the drawing is skipped.
        if (mc.f_91066_.f_92062_) return;
        long age = now - start;
        float progress;
        if (age < SLIDE) {
            float t = age / (float) SLIDE;
            // Cubic ease-out: halfway through the slide, t = 0.5 gives progress 0.875.
            progress = 1 - (1 - t) * (1 - t) * (1 - t);
        } else if (age < SLIDE + hold) {
            progress = 1;
        } else {
            float t = (age - SLIDE - hold) / (float) SLIDE;
            progress = 1 - t * t;
        }
        Font font = mc.f_91062_;
        Task task = current.task();

        String label = Component.m_237110_("banner.progressing.task_done", current.board().displayName())
                .getString();
        String reward = "+" + UI.compact(current.payout());
        int rewardWidth = UI.coinsWidth(font, reward);
        // Caps the text at 190 px, or less on narrow screens, leaving room for the reward and
        // margins.
        int maxText = Math.min(190, screenWidth - 70 - rewardWidth);
        String title = UI.fit(font, task.sentence().getString(), maxText);
        label = UI.fit(font, label, maxText);

        int textWidth = Math.max(font.m_92895_(label), font.m_92895_(title));
        // 30 px covers the colour stripe and icon, 14 px separates text from reward, and 8 px is
        // right padding.
        int width = 30 + textWidth + 14 + rewardWidth + 8;
        int x = (screenWidth - width) / 2;
        // Progress 0 gives y = -32, just above the screen; progress 1 gives -32 + 38 = 6, which is
        // REST_Y.
        float y = -HEIGHT - 2 + (REST_Y + HEIGHT + 2) * progress;

        // The pose push and pop keep the slide translation from affecting anything drawn after the
        // banner.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, y, 0);
        UI.panel(g, x, 0, width, HEIGHT, 0xF2101319, 0xFF465368);
        g.m_280509_(x + 1, 1, x + 3, HEIGHT - 1, task.skill.color);
        g.m_280480_(task.iconStack(), x + 9, 7);
        g.m_280056_(font, label, x + 30, 6, 0xFFF6C445, false);
        g.m_280056_(font, title, x + 30, 17, 0xFFE9ECF2, false);
        UI.coins(g, font, x + width - 8 - rewardWidth, 11, reward, 0xFFF6C445);
        g.m_280168_().m_85849_();
    }
}
