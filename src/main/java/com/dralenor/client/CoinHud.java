package com.dralenor.client;

import com.dralenor.Sealed;
import com.dralenor.client.ui.UI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The coin readout in the top-right corner: balance, and floating +/- numbers for every change.
 *
 * <p>The readout sits below the effect icons: one row down when beneficial effects show
 * icons, two rows down when harmful ones do.
 */
public final class CoinHud implements IGuiOverlay {
    public static final CoinHud INSTANCE = new CoinHud();

    private record Popup(int delta, long start) {}

    private static final int HEIGHT = 17;
    private static final long FADE_IN = 180;
    private static final long HOLD = 2600;
    private static final long FADE_OUT = 700;
    private static final long POPUP_LIFE = 1700;

    private static final List<Popup> POPUPS = new ArrayList<>();
    /**
     * Half of Long.MIN_VALUE keeps now - shownAt from overflowing. The difference stays huge and
     * positive, so the readout counts as fully faded.
     */
    private static long shownAt = Long.MIN_VALUE / 2;
    private static double displayed;
    private static int target;
    private static long lastFrame;

    private CoinHud() {}

    /** Shows the readout for a new balance that changed by {@code delta}. */
    public static void onChange(int balance, int delta) {
        long now = Util.m_137550_();
        long idle = now - shownAt;
        // The readout is visible for 180 + 2600 + 700 = 3480 ms. On a repeat change, 90 ms into
        // the fade-in stays at 90 ms, while 3000 ms in (already fading out) jumps back to 180 ms,
        // fully opaque.
        if (idle > FADE_IN + HOLD + FADE_OUT) {
            // Fully faded: count up from the previous balance.
            displayed = balance - delta;
            shownAt = now;
        } else {
            // Already visible: restart the hold without replaying more fade-in than needed.
            shownAt = now - Math.min(idle, FADE_IN);
        }
        target = balance;
        if (delta != 0) {
            // At most 4 popups are kept, and the oldest is dropped first. A zero change adds none.
            POPUPS.add(new Popup(delta, now));
            while (POPUPS.size() > 4) POPUPS.remove(0);
        }
    }

    /** Hides the readout and drops pending popups. */
    public static void reset() {
        POPUPS.clear();
        // displayed and target are left alone. The next change after a full fade restarts the
        // count anyway.
        shownAt = Long.MIN_VALUE / 2;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (Sealed.in(mc.f_91074_)) return;
        long now = Util.m_137550_();
        long idle = now - shownAt;
        // Capped at 100 ms, so after a pause or on the first frame the number moves at most one
        // short step.
        double dt = Math.min(100, now - lastFrame) / 1000.0;
        lastFrame = now;
        // Popups are dropped whenever the readout is not shown, so stale ones never appear later.
        if (idle > FADE_IN + HOLD + FADE_OUT || mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            POPUPS.clear();
            return;
        }

        // The number chases the balance by itself — a sale adds up instead of jumping.
        displayed += (target - displayed) * (1 - Math.exp(-dt * 9));
        // Within half a coin it snaps to the target, so the count ends exactly. Each 100 ms step
        // closes about 59% of the gap (1 - e^-0.9).
        if (Math.abs(target - displayed) < 0.5) displayed = target;

        float alpha;
        float slide;
        if (idle < FADE_IN) {
            float t = idle / (float) FADE_IN;

            alpha = t;
            // Slides in from 10 px to the right, easing out: halfway through it is 2.5 px off.
            slide = (1 - t) * (1 - t) * 10;
        } else if (idle < FADE_IN + HOLD) {
            alpha = 1;
            slide = 0;
        } else {
            alpha = 1 - (idle - FADE_IN - HOLD) / (float) FADE_OUT;
            slide = 0;
        }
        // Below 6% opacity nothing is drawn.
        if (alpha < 0.06f) return;

        Font font = mc.f_91062_;
        String number = UI.compact(Math.round(displayed));
        int width = UI.coinsWidth(font, number) + 12;
        int x = screenWidth - 8 - width + Math.round(slide);
        int y = 26 + effectRowsOffset(mc);

        UI.panel(g, x, y, width, HEIGHT, UI.withAlpha(0xE0101319, alpha), UI.withAlpha(0xFF2C3442, alpha));
        UI.sprite(g, UI.Sprite.COIN, x + 6, y + 4, UI.withAlpha(0xFFFFFFFF, alpha));
        g.m_280056_(
                font,
                number,
                x + 6 + UI.Sprite.COIN.w + 3,
                y + 5,
                UI.withAlpha(displayed < 0 ? 0xFFEA6A5E : 0xFFF6C445, alpha),
                false);

        // Floating changes stack above the panel's right edge, newest lowest.
        int anchor = x + width - 6;
        POPUPS.removeIf(p -> now - p.start() > POPUP_LIFE);
        int index = 0;
        for (int i = POPUPS.size() - 1; i >= 0; i--, index++) {
            Popup popup = POPUPS.get(i);
            float t = (now - popup.start()) / (float) POPUP_LIFE;
            // A popup ramps up over the first eighth of its life (about 212 ms), then fades as 1 -
            // t², scaled by the panel's alpha.
            float pop = Math.min(1, t * 8) * (1 - t * t) * alpha;
            if (pop < 0.06f) continue;
            // Widened to long before abs so Integer.MIN_VALUE does not stay negative.
            String text = (popup.delta() > 0 ? "+" : "-") + UI.compact(Math.abs((long) popup.delta()));
            // Rises 7 px, easing out.
            float rise = 7 * (1 - (1 - t) * (1 - t));
            g.drawString(
                    font,
                    text,
                    anchor - font.m_92895_(text),
                    y - 11 - rise - index * 9,
                    UI.withAlpha(popup.delta() > 0 ? 0xFF5FD38D : 0xFFEA6A5E, pop),
                    true);
        }
    }

    /** How far down the readout moves to clear the effect icon rows. */
    private static int effectRowsOffset(Minecraft mc) {
        boolean beneficial = false;
        boolean harmful = false;
        for (MobEffectInstance effect : mc.f_91074_.m_21220_()) {
            // Effects without an icon take no space.
            if (!effect.m_19575_()) continue;
            if (effect.m_19544_().m_19486_()) beneficial = true;
            else harmful = true;
        }
        // Harmful icons sit in the second row.
        return harmful ? 52 : (beneficial ? 26 : 0);
    }
}
