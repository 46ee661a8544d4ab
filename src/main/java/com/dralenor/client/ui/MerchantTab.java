/*
 * Draws a merchant tab with an info card on the left and a two-section, scrollable deal list on
 * the right, reading all merchant data from ClientState. The merchant kind decides how the
 * sections split deals: by TC pricing for a Wandering Trader, or by whether the merchant is buying
 * for the online store. Drawing and clicking both call visibleDeals with the same section, so a
 * clicked row resolves to the same deal that was drawn there. A left click on a deal sends a
 * MerchantAction packet carrying the merchant id, the deal's index in the full list, the item id
 * and an amount.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.content.ModContent;
import com.dralenor.data.Merchants;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Merchant view: a Wandering Trader or the online store. */
final class MerchantTab extends Tab {
    private static final int LEFT_W = 166;
    /**
     * The offers column starts at 172, leaving a 6-pixel gap after the 166-wide card.
     */
    private static final int RIGHT_X = LEFT_W + 6, RIGHT_W = 204;
    private static final int LIST_Y = 17, ROW = 22;
    private static final int LIST_H = 173;

    /**
     * Only mouseClicked changes this, and it resets the scroll at the same time; visibleDeals
     * compares it against 1.
     */
    private int section; /* 0 buy 1 sell (the second section is the TC list for a Wandering Trader) */
    private final Scroller scroll = new Scroller();

    MerchantTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    int view() {
        return 4;
    }

    private boolean wanderer() {
        // Any merchantKind other than 0 is treated as the online store.
        return ClientState.merchantKind == 0;
    }

    /** Indices of the deals on the shown section. */
    private List<Integer> visibleDeals() {
        List<Integer> out = new ArrayList<>();
        List<Merchants.Deal> deals = ClientState.merchantDeals;
        for (int i = 0; i < deals.size(); i++) {
            Merchants.Deal deal = deals.get(i);
            // Buying deals are ones where the merchant takes items from the player. For example,
            // on a Wandering Trader's section 1 only TC-priced deals are kept, and on the online
            // store's section 0 only non-buying deals are kept.
            boolean inSection = (wanderer() ? deal.tc : deal.buying) == (section == 1);
            if (inSection) out.add(i);
        }
        return out;
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        renderCard(g, mx, my);
        inventory(g);
        renderOffers(g, mx, my);
    }

    private void renderCard(GuiGraphics g, int mx, int my) {
        int x = cx(), y = cy();
        UI.panel(g, x, y, LEFT_W, 82, UI.CARD, wanderer() ? -13739382 : -7711712);
        UI.slot(g, x + 6, y + 6);
        var icon = wanderer() ? new ItemStack(Items.f_42616_)
            : new ItemStack(ModContent.TRADING_DESK_ITEM.get());
        UI.item(g, font, icon, x + 7, y + 7, false);
        UI.fitted(g, font, ClientState.merchantName.getString(), x + 30, y + 7, LEFT_W - 36, UI.TEXT);
        UI.fitted(g, font, str(wanderer() ? "merchant.wanderer" : "merchant.online"), x + 30, y + 17, LEFT_W - 36,
            wanderer() ? UI.BLUE : -1007544);
        String desc = wanderer() ? "merchant.wanderer.desc" : "merchant.online.desc";
        wrapped(g, tr(desc), x + 6, y + 30, LEFT_W - 12, 3, UI.MUTED, false);
        g.m_280509_(x + 6, y + 63, x + LEFT_W - 6, y + 64, UI.BORDER);

        if (wanderer()) {
            Component stay = tr(ClientState.merchantStays ? "merchant.stays" : "merchant.leaves");
            UI.fitted(g, font, stay.getString(), x + 6, y + 68, LEFT_W - 12,
                ClientState.merchantStays ? UI.GREEN : UI.DIM);
            /* Hovering the stay/leave line explains the trap. */
            if (UI.inside(mx, my, x + 6, y + 66, LEFT_W - 12, 11)) {
                // The tooltip is handed to the screen rather than drawn here.
                screen.tooltip(List.of(tr("merchant.trap").m_6881_().m_130940_(ChatFormatting.GRAY)));
            }
        } else {
            UI.fitted(g, font, str("merchant.online.restock"), x + 6, y + 68, LEFT_W - 12, UI.DIM);
        }
    }

    private void renderOffers(GuiGraphics g, int mx, int my) {
        int x = cx() + RIGHT_X, y = cy();
        String[] tabs = wanderer() ? new String[]{"merchant.tab.mc", "merchant.tab.tc"}
            : new String[]{"merchant.tab.buy", "merchant.tab.sell"};
        // (204 - 2) / 2 = 101, so the two tabs and a 2-pixel gap fill the 204-pixel column
        // exactly.
        int tabW = (RIGHT_W - 2) / 2;
        for (int i = 0; i < 2; i++) {
            boolean active = section == i;
            boolean hover = UI.inside(mx, my, x + i * (tabW + 2), y, tabW, 13);
            UI.panel(g, x + i * (tabW + 2), y, tabW, 13, active ? UI.WELL : hover ? UI.CARD_HOVER : UI.CARD,
                active ? (i == 1 && wanderer() ? UI.TC : UI.GOLD) : UI.BORDER);
            UI.textCentered(g, font, UI.fit(font, str(tabs[i]), tabW - 4), x + i * (tabW + 2) + tabW / 2, y + 3,
                active ? UI.TEXT : UI.MUTED);
        }

        List<Integer> shown = visibleDeals();
        int listY = y + LIST_Y;
        UI.panel(g, x, listY, RIGHT_W, LIST_H, UI.CARD, UI.BORDER);
        if (shown.isEmpty()) {
            wrapped(g, tr("merchant.none"), x + 8, listY + 60, RIGHT_W - 16, 3, UI.DIM, true);
            return;
        }
        // The scrollbar sits in the last 6 pixels of the list. For example, 10 deals make 220
        // pixels of content against a 169-pixel view.
        scroll.layout(x + RIGHT_W - 6, listY + 2, LIST_H - 4, shown.size() * ROW, LIST_H - 4);
        // Clips drawing to the list interior, left of the scrollbar; the call after the loop ends
        // that clip.
        g.m_280588_(x + 1, listY + 1, x + RIGHT_W - 7, listY + LIST_H - 1);
        for (int row = 0; row < shown.size(); row++) {
            int ry = listY + 2 + row * ROW - scroll.offset();
            // Rows lying wholly above or below the list are skipped instead of drawn and then
            // clipped.
            if (ry + ROW < listY || ry > listY + LIST_H) continue;
            renderDeal(g, mx, my, x + 2, ry, RIGHT_W - 10, ClientState.merchantDeals.get(shown.get(row)));
        }
        g.m_280618_();
        scroll.render(g, mx, my);
    }

    /** Count of plain (undamaged, unenchanted, unnamed) {@code item} stacks in the player's main inventory. */
    private int have(Item item) {
        if (mc.f_91074_ == null) return 0;
        int n = 0;
        for (var s : mc.f_91074_.m_150109_().f_35974_)
            if (s.m_41720_() == item && !s.m_41768_() && !s.m_41793_() && !s.m_41788_()) n += s.m_41613_();
        return n;
    }

    private boolean affordable(Merchants.Deal deal) {
        // A buying deal is affordable when the player holds at least one deal stack's worth of the
        // item. Every other deal is checked against TC or coins, depending on how it is priced.
        if (deal.buying) return have(deal.stack.m_41720_()) >= deal.stack.m_41613_();
        return deal.tc ? ClientState.tc >= deal.price : ClientState.coins >= deal.price;
    }

    private void renderDeal(GuiGraphics g, int mx, int my, int x, int y, int w, Merchants.Deal deal) {
        boolean hover = UI.inside(mx, my, x, y, w, ROW - 1);
        // A deal with no supply left is drawn dimmed and ignores clicks.
        boolean out = deal.left() <= 0;
        if (hover && !out) g.m_280509_(x, y, x + w, y + ROW - 1, UI.CARD_HOVER);
        UI.slot(g, x + 1, y + 1);
        UI.item(g, font, deal.stack, x + 2, y + 2, true);

        String price = deal.tc ? UI.tcAmount(deal.price) : UI.number(deal.price);
        // A sold-out deal is dim whatever its kind. Otherwise, buying deals show green, then TC
        // deals show TC colour, and coin deals show gold.
        int priceColor = out ? UI.DIM : deal.buying ? UI.GREEN : deal.tc ? UI.TC : UI.GOLD;
        // The price width is measured first so the name is cut short of it, with 6 pixels to
        // spare.
        int priceW = deal.tc ? UI.tcWidth(font, price) : UI.coinsWidth(font, price);
        String name = deal.stack.m_41786_().getString();
        UI.fitted(g, font, name, x + 23, y + 2, w - 23 - priceW - 6, out ? UI.DIM : UI.TEXT);
        if (deal.tc) UI.tcRight(g, font, x + w - 3, y + 2, price, priceColor);
        else UI.coinsRight(g, font, x + w - 3, y + 2, (deal.buying ? "+" : "") + price, priceColor);

        /* Second row: a percent tag when the deal has one, then the remaining supply. */
        int line = y + 12, tagW = 0;
        int markup = deal.percent();
        if (markup != 0) {
            // Prices paid to the player are tagged with a plus and prices charged are tagged with
            // a minus, so a percent of 15 shows "+15%" or "-15%".
            String tag = deal.buying ? "+" + markup + "%" : "-" + markup + "%";
            tagW = font.m_92895_(tag) + 4;
            UI.panel(g, x + 23, line - 1, tagW, 10, -15452126, UI.GREEN);
            g.m_280056_(font, tag, x + 25, line, UI.GREEN, false);
            // The tag takes up its text width plus 8 pixels before the stock text begins.
            tagW += 4;
        }
        String stock = !out ? str("merchant.left", deal.left())
            : deal.restockDay >= 0 ? str("merchant.restock", Math.max(1L, deal.restockDay - ClientState.merchantDay))
            : str("merchant.sold_out");
        UI.fitted(g, font, stock, x + 23 + tagW, line, w - 23 - tagW - 4, out ? UI.RED : UI.DIM);

        if (out) UI.shade(g, x + 1, y + 1, ROW - 4, ROW - 4, -1877994727);
        if (hover) {
            // The item's own tooltip comes first, followed by a blank separator line.
            List<Component> tip = new ArrayList<>(ProgressScreen.m_280152_(mc, deal.stack));
            tip.add(Component.m_237119_());
            if (deal.buying) {
                int have = have(deal.stack.m_41720_());
                tip.add(tr("merchant.tip.buys", deal.stack.m_41613_(), UI.number(deal.price))
                    .m_6881_().m_130940_(ChatFormatting.GREEN));
                tip.add(tr("merchant.tip.normal_sell", UI.number(deal.normal))
                    .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                tip.add(tr("merchant.tip.have", have).m_6881_()
                    .m_130940_(have >= deal.stack.m_41613_() ? ChatFormatting.GRAY : ChatFormatting.RED));
            } else {
                String normal = deal.tc ? UI.tcAmount(deal.normal) + " TC" : UI.number(deal.normal) + " MC";
                tip.add(tr("merchant.tip.normal", normal).m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
                // The kind is consulted only for wanderer sales; 1 picks the shop-item text.
                tip.add(tr(!wanderer() ? "merchant.tip.online"
                    : deal.kind == 1 ? "merchant.tip.shop_item" : "merchant.tip.trade_item")
                    .m_6881_().m_130940_(ChatFormatting.GRAY));
            }
            if (!out) tip.add(tr(deal.buying ? "merchant.tip.click_sell" : "merchant.tip.click")
                .m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            screen.tooltip(tip);
        }
        // An unaffordable deal gets a second shade over its slot; sold-out deals are left out
        // because they are already shaded.
        if (!out && !affordable(deal)) UI.shade(g, x + 1, y + 1, ROW - 4, ROW - 4, 1611666201);
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled; other clicks pass through.
        if (button != 0) return false;
        int x = cx() + RIGHT_X, y = cy();
        int tabW = (RIGHT_W - 2) / 2;
        for (int i = 0; i < 2; i++) {
            if (UI.inside(mx, my, x + i * (tabW + 2), y, tabW, 13)) {
                // Clicking the tab that is already active still consumes the click, but it keeps
                // the scroll position and plays no sound.
                if (section != i) {
                    section = i;
                    scroll.reset();
                    UI.click();
                }
                return true;
            }
        }
        // The scrollbar gets the click before the rows, since it overlaps the list's right edge.
        if (scroll.mouseClicked(mx, my)) return true;
        int listY = y + LIST_Y;
        // The hit area stops 8 pixels short of the right edge so clicks on the scrollbar column
        // never select a row.
        if (!UI.inside(mx, my, x, listY, RIGHT_W - 8, LIST_H)) return false;
        List<Integer> shown = visibleDeals();
        // For example, a click 52 pixels below listY with an offset of 0 gives 50 / 22 = 2, which
        // is the third shown row.
        int row = (int) (my - listY - 2 + scroll.offset()) / ROW;
        // A click on empty space below the last row is consumed without doing anything.
        if (row < 0 || row >= shown.size()) return true;
        int deal = shown.get(row);
        Merchants.Deal entry = ClientState.merchantDeals.get(deal);
        if (entry.left() <= 0) return true;
        /* Shift converts as many as the supply, the price and the inventory all allow. */
        int amount = 1;
        if (Screen.m_96638_()) {
            amount = entry.left();
            // Buying is limited by whole stacks held: with 5 left, a stack of 4 and 10 held,
            // min(5, 10 / 4) = 2. Selling is limited by funds: 250 coins at a price of 60 gives
            // min(left, 4).
            if (entry.buying) amount = Math.min(amount, have(entry.stack.m_41720_()) / Math.max(1, entry.stack.m_41613_()));
            else amount = (int) Math.min(amount, (entry.tc ? ClientState.tc : ClientState.coins) / Math.max(1L, entry.price));
            // The amount is never below 1, so a shift-click with nothing affordable still asks for
            // one.
            amount = Math.max(1, amount);
        }
        // The index sent is the deal's position in the full merchantDeals list, not its row on
        // screen.
        Network.toServer(new Packets.MerchantAction(ClientState.merchantId, deal,
            Item.m_41393_(entry.stack.m_41720_()), amount));
        UI.click();
        return true;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // Drag is forwarded to the scroller, which acts only while its bar is held.
        return scroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        scroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        if (!UI.inside(mx, my, cx() + RIGHT_X, cy() + LIST_Y, RIGHT_W, LIST_H)) return false;
        // One wheel notch scrolls by one row. The sign is flipped because a positive delta means
        // scrolling up.
        scroll.scrollBy(-delta * ROW);
        return true;
    }
}
