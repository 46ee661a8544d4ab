package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Bay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What the bay tabs draw and say the same way: ratings, spans of game time, listing kinds and marks. */
final class BayUi {
    private BayUi() {}

    private static final long DAY = 24_000L;
    /** What {@link #left} answers for a listing that never expires. */
    private static final long NEVER = Long.MAX_VALUE;
    private static final String[] KINDS = {"sell", "buy", "shop"};

    /** Five stars filled to a rating in tenths of a star, then the rating and the review count. */
    static void stars(GuiGraphics g, Font font, int x, int y, int stars, int reviews) {
        if (reviews <= 0) {
            UI.text(g, font, Tab.str("bay.stars.none"), x, y + 1, 0xFF5A6373);
            return;
        }
        UI.stars(g, x, y, stars / 10.0, 5);
        UI.text(g, font, String.format(Locale.ROOT, "%.1f", stars / 10.0) + " (" + UI.number(reviews) + ")",
                x + 48, y + 1, 0xFF8892A4);
    }

    /** A span of game time, the two largest units: "2d 5h", "3h 20min". */
    static String duration(long ticks) {
        if (ticks == NEVER) return "\u221E";
        long t = Math.max(0, ticks);
        long days = t / DAY, hours = t % DAY / Bay.HOUR, minutes = t % Bay.HOUR * 60 / Bay.HOUR;
        if (days > 0) return hours > 0 ? Tab.str("bay.time.days", days) + " " + Tab.str("bay.time.hours", hours)
                : Tab.str("bay.time.days", days);
        if (hours > 0) return minutes > 0 ? Tab.str("bay.time.hours", hours) + " " + Tab.str("bay.time.minutes", minutes)
                : Tab.str("bay.time.hours", hours);
        return Tab.str("bay.time.minutes", minutes);
    }

    /** The largest unit only, for card corners: "2d", "5h"; empty when the listing never expires. */
    static String shortDuration(long ticks) {
        if (ticks == NEVER) return "";
        long t = Math.max(0, ticks);
        if (t >= DAY) return Tab.str("bay.time.days", t / DAY);
        if (t >= Bay.HOUR) return Tab.str("bay.time.hours", t / Bay.HOUR);
        return Tab.str("bay.time.minutes", t * 60 / Bay.HOUR);
    }

    /** Ticks until a listing expires; other players' listings carry no expiry and never run out. */
    static long left(Bay.Entry e) {
        return e.expires <= 0 ? NEVER : e.expires - ClientState.bayClock();
    }

    /** The accent of a listing kind: sell gold, buy blue, shop green. */
    static int kindColor(byte kind) {
        return switch (kind) {
            case Bay.SELL -> 0xFFF6C445;
            case Bay.BUY -> 0xFF6AB4F5;
            case Bay.SHOP -> 0xFF5FD38D;
            default -> 0xFF8892A4;
        };
    }

    static String kindName(byte kind) {
        return kind >= 0 && kind < KINDS.length ? Tab.str("bay.kind." + KINDS[kind]) : "";
    }

    /** The hover lines of a listing card. */
    static List<Component> tooltip(Bay.Entry e) {
        List<Component> t = new ArrayList<>();
        t.add(Component.m_237113_(e.kind == Bay.SHOP ? "" : e.lot + "x ").m_7220_(e.stack.m_41786_())
                .m_130940_(ChatFormatting.WHITE));
        t.add(Component.m_237113_(kindName(e.kind) + " \u00B7 " + e.seller).m_130940_(ChatFormatting.GRAY));
        String mark = e.kind == Bay.SHOP ? " " + Tab.str("bay.per_piece") : e.negotiable ? " " + Tab.str("bay.vb") : "";
        t.add(Component.m_237113_(Tab.str("bay.price") + " " + UI.number(e.price) + mark)
                .m_130940_(e.kind == Bay.BUY ? ChatFormatting.AQUA : ChatFormatting.GOLD));
        if (e.kind != Bay.BUY)
            t.add(Tab.tr("bay.tip.delivery", delivery(e.delivery)).m_6881_().m_130940_(ChatFormatting.GRAY));
        if (e.kind == Bay.SHOP)
            t.add(Tab.tr("bay.tip.stock", UI.number(e.stock)).m_6881_().m_130940_(ChatFormatting.GRAY));
        else if (e.stock > 1)
            t.add(Tab.tr("bay.tip.lots", e.stock).m_6881_().m_130940_(ChatFormatting.GRAY));
        long left = left(e);
        if (left != NEVER)
            t.add(Tab.tr(e.kind == Bay.SHOP ? "bay.tip.shop_left" : "bay.tip.left", duration(left)).m_6881_()
                    .m_130940_(ChatFormatting.DARK_GRAY));
        if (e.sold) t.add(Tab.tr("bay.sold").m_6881_().m_130940_(ChatFormatting.RED));
        return t;
    }

    /** A find's condition: worn with its durability left, new, or nothing for goods that do not wear. */
    static Component condition(ItemStack stack) {
        if (!stack.m_41763_()) return Component.m_237119_();
        if (!stack.m_41768_()) return Tab.tr("bay.condition.new").m_6881_().m_130940_(ChatFormatting.GREEN);
        int max = Math.max(1, stack.m_41776_());
        int percent = Math.round(100f * (max - stack.m_41773_()) / max);
        return Tab.tr("bay.condition.worn", percent + "%").m_6881_()
                .m_130940_(percent < 50 ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    /** The negotiable or fixed-price mark after a price. */
    static void priceMark(GuiGraphics g, Font font, int x, int y, boolean negotiable) {
        UI.text(g, font, Tab.str(negotiable ? "bay.vb.long" : "bay.fp.long"), x, y,
                negotiable ? 0xFF9A7420 : 0xFF5A6373);
    }

    /** Guide value of one item from the market's rates, 0 when it has none. */
    static double value(Item item) {
        ClientState.Rate rate = MarketUi.rate(item);
        return rate == null ? 0 : rate.cents() / 100.0;
    }

    static String delivery(int ticks) {
        return ticks <= 0 ? Tab.str("bay.delivery.now") : duration(ticks);
    }
}
