/*
 * Draws the shop tab: a searchable, scrollable grid of the offers in ClientState.shop on the left,
 * and a detail panel on the right for the selected offer, with quantity controls and a buy button
 * that sends a Packets.BuyShop to the server. Each render first calls rebuild, which refilters
 * offer indices only when ClientState.revision or the query has changed, and then draws the grid
 * and the panel. The selection is kept as an index into the full shop list together with the item
 * it pointed to. If a list change puts a different item at that index, the selection is cleared.
 * mouseClicked repeats the panel layout, so its hit boxes match what renderPanel drew.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Offers;
import com.dralenor.economy.Pricing;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * Tab Shop — esquerda: grade de ofertas com scroller; direita: ficha do item
 * com seletor de quantidade e compra.
 */
final class ShopTab extends Tab {
    /**
     * Each slot is 18 pixels, so the grid is 9 × 18 = 162 pixels wide, and the detail panel starts
     * 14 pixels past it.
     */
    private static final int COLUMNS = 9, VISIBLE_ROWS = 9, GRID_Y = 18, GRID_WIDTH = COLUMNS * 18;
    private static final int PANEL_X = GRID_WIDTH + 14, PANEL_WIDTH = 200, PANEL_HEIGHT = 190;
    /**
     * One day in world ticks; the restock timer multiplies it by the day number of the next
     * restock.
     */
    private static final long DAY = 24_000L;

    private EditBox search;
    private String query = "";
    private final Scroller scroll = new Scroller();
    /**
     * Indices into ClientState.shop, not the offers themselves, so a selection survives filtering.
     */
    private final List<Integer> visible = new ArrayList<>();
    /**
     * Starts at -1 so the first rebuild never matches the cache and always filters.
     */
    private int builtRevision = -1;
    private String builtQuery;
    /**
     * Index into the full shop list (not into visible); -1 means nothing is selected.
     */
    private int selected = -1;
    /**
     * Remembered so rebuild can tell when the index now points at a different item.
     */
    private Item selectedItem;
    private int quantity = 1;
    /**
     * Up to four non-empty tooltip lines of the selected stack, computed once per selection rather
     * than every frame.
     */
    private List<String> details = List.of();

    ShopTab(ProgressScreen screen) { super(screen); }

    @Override
    void init() {
        search = screen.addBox(new EditBox(font, cx() + 16, cy() + 3, 142, 10,
                tr("shop.search")));
        search.m_94182_(false);
        search.m_94199_(40);
        search.m_94202_(0xFFE9ECF2);
        search.m_257771_(tr("shop.search").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(query);
        // The callback copies the typed text into query and resets the scroller, so the next
        // rebuild filters again from the top row.
        search.m_94151_(text -> { query = text; scroll.reset(); });
        // The box starts hidden and is only made visible through shown(), so it does not appear
        // while another tab is active.
        search.m_94194_(false);
    }

    @Override void shown() { search.m_94194_(true); }
    @Override void hidden() { search.m_94194_(false); }

    private void rebuild() {
        // A cache check: the list is only rebuilt when the shop revision or the query changed
        // since the last build.
        if (builtRevision == ClientState.revision && query.equals(builtQuery)) return;
        builtRevision = ClientState.revision;
        builtQuery = query;
        visible.clear();
        // An empty or whitespace-only query keeps every offer; otherwise the match is a
        // case-insensitive substring test on the display name.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Offers.ShopOffer> shop = ClientState.shop;
        for (int i = 0; i < shop.size(); i++)
            if (needle.isEmpty() || shop.get(i).stack.m_41786_().getString()
                    .toLowerCase(Locale.ROOT).contains(needle))
                visible.add(i);
        Offers.ShopOffer offer = selectedOffer();
        // Clears the selection when the stored index is out of range or now holds another item,
        // e.g. after a restock reorders the list.
        if (offer == null || offer.stack.m_41720_() != selectedItem) select(-1);
    }

    /** Oferta selecionada (pelo índice original na loja) ou null. */
    private Offers.ShopOffer selectedOffer() {
        return selected >= 0 && selected < ClientState.shop.size()
                ? ClientState.shop.get(selected) : null;
    }

    private void select(int index) {
        // Any new selection, including clearing it, resets the quantity to 1.
        selected = index; quantity = 1;
        Offers.ShopOffer offer = selectedOffer();
        selectedItem = offer == null ? null : offer.stack.m_41720_();
        details = new ArrayList<>();
        if (offer != null) {
            List<Component> tip = offer.stack.m_41651_(mc.f_91074_, TooltipFlag.Default.f_256752_);
            // Starts at 1 to skip the first tooltip line, and stops after four kept lines; blank
            // lines are dropped and do not count.
            for (int i = 1; i < tip.size() && details.size() < 4; i++) {
                String line = tip.get(i).getString().trim();
                if (!line.isEmpty()) details.add(line);
            }
        }
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        rebuild();
        renderGrid(g, mx, my);
        renderPanel(g, mx, my);
    }

    private void renderGrid(GuiGraphics g, int mx, int my) {
        int x0 = cx(), y0 = cy();
        UI.panel(g, x0, y0, GRID_WIDTH, 14, 0xFF0C0F14,
                search.m_93696_() ? 0xFF9A7420 : 0xFF2C3442);
        UI.sprite(g, UI.Sprite.SEARCH, x0 + 4, y0 + 3, 0xFF8892A4);
        // Ceiling division for the row count, e.g. 10 matches give (10 + 8) / 9 = 2 rows.
        int gridY = y0 + GRID_Y, rows = (visible.size() + COLUMNS - 1) / COLUMNS;
        scroll.layout(x0 + GRID_WIDTH + 3, gridY, GRID_WIDTH, rows, VISIBLE_ROWS);
        scroll.render(g, mx, my);

        // Passed to every Pricing call together with the item's heat, so grid tooltips and the
        // panel use the same inputs.
        int hours = ClientState.discount();
        Offers.ShopOffer hovered = null;
        for (int row = 0; row < VISIBLE_ROWS; row++)
            for (int col = 0; col < COLUMNS; col++) {
        int x = x0 + col * 18, y = gridY + row * 18;
        UI.slot(g, x, y);
        // Maps a slot to a position in visible; with the scroller at row 2, slot row 0, column 3
        // gives (0 + 2) × 9 + 3 = 21.
        int list = (row + scroll.offset()) * COLUMNS + col;
        if (list >= visible.size()) continue;
        int index = visible.get(list);
        Offers.ShopOffer offer = ClientState.shop.get(index);
        UI.item(g, font, offer.stack, x + 1, y + 1, true);
        // Sold-out offers are dimmed, and they get no anomaly mark below.
        if (offer.left() <= 0) UI.shade(g, x + 1, y + 1, 16, 16, 0xB0101319);
        if (offer.anomaly != 0 && offer.left() > 0)
            freakMark(g, x, y, offer.anomaly);
        if (index == selected) UI.outline(g, x, y, 0xFFF6C445);
        if (UI.inside(mx, my, x, y, 18, 18)) {
            hovered = offer;
            if (index != selected) UI.outline(g, x, y, 0xFF465368);
        }
            }

        // Tells an empty shop apart from a search that matched nothing.
        if (visible.isEmpty()) UI.textCentered(g, font, UI.fit(font,
                str(ClientState.shop.isEmpty() ? "shop.empty" : "shop.no_match"), GRID_WIDTH - 8),
                x0 + GRID_WIDTH / 2, gridY + 76, 0xFF5A6373);

        // Rodapé: quanto falta para a próxima reposição.
        if (mc.f_91073_ != null) {
            // Cast to long before multiplying so a large day number cannot overflow int; e.g. next
            // day 3 gives 72000, and a read value of 70000 leaves 2000 ticks.
            long left = (long) ClientState.shopNextDay * DAY - mc.f_91073_.m_46468_();
            String timer = str("shop.restock", UI.time(left));
            UI.sprite(g, UI.Sprite.CLOCK, x0, gridY + VISIBLE_ROWS * 18 + 2, 0xFF5A6373);
            UI.fitted(g, font, timer, x0 + 12, gridY + VISIBLE_ROWS * 18 + 3, GRID_WIDTH - 12,
                    0xFF5A6373);
        }
        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            if (hovered.left() <= 0)
                lines.add(tr("shop.sold_out").m_6881_().m_130940_(ChatFormatting.RED));
            else {
                lines.add(tr("shop.tooltip.price",
                        UI.number(Pricing.shopUnit(hovered.unitPrice, hovered.stock,
                        hovered.sold, hours, ClientState.heat(hovered.stack.m_41720_()))))
                        .m_6881_().m_130940_(ChatFormatting.GOLD));
                lines.add(tr("shop.tooltip.stock", hovered.left(), hovered.stock)
                        .m_6881_().m_130940_(ChatFormatting.GRAY));
                lines.addAll(priceNotes(hovered.anomaly, hovered.normalPrice,
                        ClientState.heat(hovered.stack.m_41720_())));
            }
            // The tooltip is drawn after the whole grid loop, so only the last hovered slot (at
            // most one) is shown.
            screen.tooltip(hovered.stack, lines);
        }
    }

    private void renderPanel(GuiGraphics g, int mx, int my) {
        int x = cx() + PANEL_X, y = cy();
        UI.panel(g, x, y, PANEL_WIDTH, PANEL_HEIGHT, 0xFF1B202A, 0xFF2C3442);

        Offers.ShopOffer offer = selectedOffer();
        if (offer == null) {
            UI.textCentered(g, font, UI.fit(font, str("shop.pick"), PANEL_WIDTH - 16),
                    x + PANEL_WIDTH / 2, y + PANEL_HEIGHT / 2 - 10, 0xFF8892A4);
            UI.textCentered(g, font, UI.fit(font, str("shop.pick.hint"), PANEL_WIDTH - 16),
                    x + PANEL_WIDTH / 2, y + PANEL_HEIGHT / 2 + 2, 0xFF5A6373);
            return;
        }
        // The contents are inset 10 pixels on each side, giving 180 usable pixels across the
        // 200-pixel panel.
        int cx = x + 10, right = x + PANEL_WIDTH - 10, width = right - cx;
        int hours = ClientState.discount();
        // The current single-unit price is shown in large type under the name.
        int unitNow = Pricing.shopUnit(offer.unitPrice, offer.stock, offer.sold, hours,
                ClientState.heat(offer.stack.m_41720_()));

        // Cabeçalho: ícone ampliado + nome na cor da raridade e a unidade logo abaixo.
        UI.panel(g, cx, y + 10, 40, 40, 0xFF0C0F14, 0xFF2C3442);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx + 4, y + 14, 0);
        g.m_280168_().m_85841_(2f, 2f, 1f);
        g.m_280480_(offer.stack, 0, 0);
        g.m_280168_().m_85849_();
        int tx = cx + 48, tw = right - tx;
        // The rarity colour value can be null; common items and null both use the standard light
        // text, otherwise the value gets a full-alpha byte OR'd in.
        Integer rarity = offer.stack.m_41791_().f_43022_.m_126665_();
        UI.fitted(g, font, offer.stack.m_41786_().getString(), tx, y + 12, tw,
                rarity == null || offer.stack.m_41791_() == Rarity.COMMON
                        ? 0xFFE9ECF2 : 0xFF000000 | rarity);
        String unit = offer.stack.m_41613_() > 1
                ? str("shop.unit.lot", offer.stack.m_41613_()) : str("shop.unit.single");
        UI.fitted(g, font, unit, tx, y + 24, tw, 0xFF8892A4);

        // Preço unitário em destaque.
        int priceY = y + 37;
        int priceEnd = UI.coins(g, font, tx, priceY, UI.compact(unitNow), 0xFFF6C445);
        UI.fitted(g, font, str("shop.per_unit"), tx + priceEnd + 4, priceY, tw - priceEnd - 4,
                0xFF5A6373);

        // Faixa de preço (se houver) e linhas do tooltip do item.
        int info = y + 58;
        int detailCount = details.size();
        // When a banner is drawn it takes 14 pixels and the detail lines are capped at two, so
        // they stay above the stock row at y + 102.
        if (priceBanner(g, mx, my, cx, info - 2, width, offer.anomaly,
                offer.normalPrice, ClientState.heat(offer.stack.m_41720_()))) {
            info += 10 + 4;
            detailCount = Math.min(detailCount, 2);
        }
        for (int i = 0; i < detailCount; i++)
            UI.fitted(g, font, details.get(i), cx, info + i * 10, width, 0xFF8892A4);

        // Estoque restante.
        int left = offer.left();
        String stock = left + " / " + offer.stock;
        UI.text(g, font, str("shop.stock"), cx, y + 102, 0xFF8892A4);
        UI.textRight(g, font, stock, right, y + 102, left > 0 ? 0xFFE9ECF2 : 0xFFEA6A5E);
        UI.bar(g, cx, y + 102 + 11, width, 3,
                (float) left / offer.stock,
                left > 0 ? 0xFF5FD38D : 0xFFEA6A5E);

        // Seletor de quantidade ( - [ n ] + ) limitado ao estoque.
        quantity = Math.max(1, Math.min(quantity, Math.max(1, left)));
        // quantity was clamped just above to 1..left (1 when sold out), e.g. 12 with 5 left
        // becomes 5; buyable gates all three buttons.
        boolean buyable = left > 0;
        UI.button(g, font, cx, y + 123, 20, 16, Component.m_237113_("-"), mx, my,
                buyable && quantity > 1, false);
        UI.panel(g, cx + 22, y + 123, 44, 16, 0xFF0C0F14, 0xFF2C3442);
        UI.textCentered(g, font, String.valueOf(buyable ? quantity : 0), cx + 44, y + 127,
                0xFFE9ECF2);
        UI.button(g, font, cx + 68, y + 123, 20, 16, Component.m_237113_("+"), mx, my,
                buyable && quantity < left, false);
        UI.button(g, font, cx + 92, y + 123, 40, 16, tr("shop.max"), mx, my,
                buyable && quantity < left, false);
        if (UI.inside(mx, my, cx, y + 123, 132, 16))
            screen.tooltip(List.of(tr("shop.quantity.hint").m_6881_()
                    .m_130940_(ChatFormatting.GRAY)));

        // Total + compra.
        int total = buyable ? Pricing.shopTotal(offer.unitPrice, offer.stock, offer.sold,
                quantity, hours, ClientState.heat(offer.stack.m_41720_())) : 0;
        // When sold out the total is 0, so canBuy is true, but the label and the buy button still
        // use buyable first.
        boolean canBuy = total <= ClientState.coins;
        UI.text(g, font, str("shop.total"), cx, y + 148, 0xFF8892A4);
        int totalEnd = UI.coinsRight(g, font, right, y + 148, UI.compact(total),
                canBuy ? 0xFFF6C445 : 0xFFEA6A5E);
        // Se o total passa de "n × preço base", mostra o acréscimo percentual ao lado.
        if (buyable) {
            // The baseline is the heated, discounted base unit price times the quantity, with no
            // effect from sales; any difference from shopTotal is shown as a percentage.
            int shown = Pricing.discounted(Pricing.heated(offer.unitPrice,
                    ClientState.heat(offer.stack.m_41720_())), hours) * quantity;
            // Rounded percentage of the extra cost; e.g. a baseline of 200 with a total of 230
            // gives +15%. A zero baseline gives 0 to avoid dividing by zero.
            int markup = shown <= 0 ? 0 : Math.round((total - shown) * 100.0f / shown);
            if (markup > 0) {
                String tag = "+" + markup + "%";
                // Places the tag left of the coin total; it is only drawn if it clears the "total"
                // label on the left.
                int tagX = right - totalEnd - 6 - font.m_92895_(tag);
                if (tagX > cx + font.m_92895_(str("shop.total")) + 4) {
                    UI.text(g, font, tag, tagX, y + 148, 0xFF5A6373);
                    if (UI.inside(mx, my, tagX, y + 146, font.m_92895_(tag), 12))
                        screen.tooltip(List.of(tr("shop.surcharge").m_6881_()
                                .m_130940_(ChatFormatting.GRAY)));
                }
            }
        }
        // Label priority: sold out, then not enough coins, then buy with the item count, which is
        // the quantity times the stack size of one lot.
        Component label = !buyable ? tr("shop.sold_out")
                : !canBuy ? tr("shop.too_poor")
                : tr("shop.buy", quantity * offer.stack.m_41613_());
        UI.button(g, font, cx, y + 164, width, 18, label, mx, my, buyable && canBuy, true);
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the primary button is handled; anything else is reported as unhandled.
        if (button != 0) return false;
        if (scroll.mouseClicked(mx, my)) return true;
        int x0 = cx(), gridY = cy() + GRID_Y;
        if (UI.inside(mx, my, x0, cy(), GRID_WIDTH, 14)) {
            // Clicking the search strip focuses the box but returns false, so the click is not
            // treated as consumed here.
            screen.focusBox(search);
            return false;
        }
        if (UI.inside(mx, my, x0, gridY, GRID_WIDTH, VISIBLE_ROWS * 18)) {
            // Converts the pixel position to a slot; clicks on empty slots past the list still
            // return true, so they do nothing else.
            int col = (int) (mx - x0) / 18, row = (int) (my - gridY) / 18;
            int list = (row + scroll.offset()) * COLUMNS + col;
            if (list < visible.size()) { select(visible.get(list)); UI.click(); }
            return true;
        }
        Offers.ShopOffer offer = selectedOffer();
        if (offer == null) return false;
        // Recomputes the same geometry as renderPanel; changes to the button positions there must
        // be mirrored here.
        int cx = cx() + PANEL_X + 10, y = cy(), width = PANEL_WIDTH - 20;
        int left = offer.left();
        // Holding Shift moves the quantity by 10, still clamped to 1 and to the remaining stock.
        int step = Screen.m_96638_() ? 10 : 1; // Shift anda de 10 em 10
        if (UI.inside(mx, my, cx, y + 123, 20, 16)) {
            if (quantity > 1) { quantity = Math.max(1, quantity - step); UI.click(); }
            return true;
        }
        if (UI.inside(mx, my, cx + 68, y + 123, 20, 16)) {
            if (quantity < left) { quantity = Math.min(left, quantity + step); UI.click(); }
            return true;
        }
        if (UI.inside(mx, my, cx + 92, y + 123, 40, 16)) {
            // Max picks the largest count the coins cover, not simply the full stock.
            if (quantity < left) { quantity = affordableMax(offer); UI.click(); }
            return true;
        }
        if (UI.inside(mx, my, cx, y + 164, width, 18)) {
            // Stock and price are checked again at click time, because coins or sales may have
            // changed since the last frame.
            int total = Pricing.shopTotal(offer.unitPrice, offer.stock, offer.sold, quantity,
                    ClientState.discount(), ClientState.heat(offer.stack.m_41720_()));
            if (left > 0 && total <= ClientState.coins) {
                // Sends the offer index, the item's numeric id, the unit price and the quantity,
                // so the request can be matched against the offer it was made for.
                Network.toServer(new Packets.BuyShop(selected,
                        Item.m_41393_(offer.stack.m_41720_()), offer.unitPrice, quantity));
                UI.click();
            }
            return true;
        }
        return false;
    }

    /** Maior quantidade que as moedas do jogador cobrem, somando o preço de cada unidade.
     *  Limitada ao estoque; no mínimo 1. */
    private int affordableMax(Offers.ShopOffer offer) {
        int hours = ClientState.discount();
        int heat = ClientState.heat(offer.stack.m_41720_());
        long spent = 0;
        // Starts at 1, so the result is 1 even when a single unit costs more than the coins held.
        int best = 1;
        for (int n = 0; n < offer.left(); n++) {
            // Adds each unit's price as if n more had already been sold; e.g. units of 10, 11 and
            // 12 with 25 coins stop after two, giving 2.
            spent += Pricing.shopUnit(offer.unitPrice, offer.stock, offer.sold + n, hours, heat);
            if (spent > ClientState.coins) break;
            best = n + 1;
        }
        return best;
    }

    @Override boolean mouseDragged(double mx, double my) { return scroll.mouseDragged(my); }
    @Override void mouseReleased() { scroll.mouseReleased(); }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // The 172-pixel width covers the 162-pixel grid plus the scroller strip to its right.
        if (!UI.inside(mx, my, cx(), cy() + GRID_Y, 172, VISIBLE_ROWS * 18))
            return false;
        // Moves one row per wheel notch, against the sign of delta, so scrolling up moves the list
        // up.
        scroll.scrollBy(-Math.signum(delta));
        return true;
    }
}
