package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The perk tree tab: a canvas of perk nodes linked parent to child,
 * with a balance panel, a branch legend and, for the selected node,
 * a card with its details, a Buy button and a branch reset button.
 *
 * Left-click selects a node (one click never spends SP); buying and
 * resetting are sent to the server as BuyPerk packets.
 */
final class PerksTab extends TreeTab {

    /** Grid spacing and node size: 22px icons on a 30px grid. */
    private static final int CELL = 30;
    private static final int NODE = 22;

    /** Size of the selected node's card. */
    private static final int CARD_WIDTH = 156;
    private static final int CARD_HEIGHT = 172;

    /** The reset two-click arm window: the second click must come
     *  within 3s or it only re-arms. */
    private static final long CONFIRM_TIME = 3000L;

    /** The selected node (null = nothing selected, no card). */
    private Perks.Node selected;

    /** Reset confirmation arm (which branch is armed + when). */
    private Perks.Branch armed;
    private long armedAt;

    /** Width of the balance panel. */
    private static final int PANEL = 150;

    PerksTab(ProgressScreen screen) {
        super(screen);
    }

    @Override int cell() { return CELL; }
    @Override int margin() { return 32; }
    @Override int topRow() { return Perks.TOP; }
    @Override int minCol() { return Perks.MIN_COL; }
    @Override int maxCol() { return Perks.MAX_COL; }

    /** Opens centered on column 0, row 2. */
    @Override
    void home() {
        center(0, 2);
    }

    // --- Node states ---

    private static boolean owned(Perks.Node n) {
        return ClientState.ownsPerk(n.index);
    }

    /** Buyable when not yet owned and every parent is owned. */
    private static boolean buyable(Perks.Node n) {
        if (owned(n)) return false;
        for (String p : n.parents) {
            Perks.Node parent = Perks.get(p);
            // A parent id that doesn't resolve keeps the node unbuyable for good, while the edge
            // loop just skips it.
            if (parent == null || !owned(parent)) return false;
        }
        return true;
    }

    /**
     * Spent SP is summed from current ownership each time instead of being stored.
     */
    private static int spent() {
        int total = 0;
        for (Perks.Node n : Perks.ALL) {
            if (owned(n)) total += n.cost;
        }
        return total;
    }

    // --- Canvas ---

    @Override
    void renderCanvas(GuiGraphics g, int mx, int my) {
        // Edges first: parent → child, lit when both ends are owned,
        // dimmer when only the parent is, tinted by the branch color.
        for (Perks.Node n : Perks.ALL) {
            for (String parentId : n.parents) {
                Perks.Node parent = Perks.get(parentId);
                if (parent == null) continue;
                boolean ownedEdge = owned(parent) && owned(n);
                int color = ownedEdge
                        ? UI.withAlpha(n.line.branch.color, 0.9F)
                        : owned(parent)
                                ? UI.withAlpha(n.line.branch.color, 0.4F)
                                : 0x70465368;
                link(g, parent.col, parent.row, n.col, n.row, color, 2);
            }
        }

        // Nodes: capstone ring + state fill + icon + roman tier, only
        // for nodes within the visible area. Hover is resolved here.
        Perks.Node hovered = null;
        // pulse swings between 0 and 1, which moves an affordable node's border alpha between 0.55
        // and 1.0.
        float pulse = 0.5F + 0.5F * (float) Math.sin(Util.m_137550_() / 260.0D);
        for (Perks.Node n : Perks.ALL) {
            // NODE / 2 = 11 centers the 22px node on its grid point.
            int x = screenX(n.col) - NODE / 2;
            int y = screenY(n.row) - NODE / 2;
            // Culling uses the node's top-left corner with NODE of slack, so partly visible nodes
            // still draw. The 376 x 190 extent must match the canvas size used by cardX and the
            // legend row.
            if (x < cx() - NODE || x > cx() + 376 || y < cy() - NODE || y > cy() + 190) {
                continue;
            }
            int color = n.line.branch.color;
            boolean got = owned(n);
            boolean buy = buyable(n);
            boolean affordable = buy && ClientState.sp >= n.cost;
            boolean over = UI.inside(mx, my, x, y, NODE, NODE);

            int fill = got ? mix(color, 0xFF101319, 0.30F)
                    : buy ? 0xFF1B202A : 0xFF101318;
            int border = got ? color
                    : affordable ? UI.withAlpha(color, 0.55F + 0.45F * pulse)
                    : buy ? UI.withAlpha(color, 0.60F) : 0xFF2C3442;
            // The selection color wins over the hover color when both apply.
            if (over || n == selected) {
                border = n == selected ? 0xFF5FD4F0 : 0xFFE9ECF2;
            }

            // Capstones get an outer ring.
            if (Perks.capstone(n)) {
                UI.panel(g, x - 2, y - 2, NODE + 4, NODE + 4, 0,
                        UI.withAlpha(color, got ? 0.9F : 0.4F));
            }
            UI.panel(g, x, y, NODE, NODE, fill, border);
            g.m_280480_(n.line.icon(), x + 3, y + 3);
            // Only locked nodes are shaded, meaning ones neither owned nor buyable with a parent
            // still missing.
            if (!got && !buy) UI.shade(g, x + 1, y + 1, NODE - 2, NODE - 2, 0xB00B0E13);

            // Stacked lines show their tier: a roman numeral at the
            // node's bottom-right.
            if (n.line.tiers() > 1) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0.0F, 0.0F, 260.0F); // numerals on top of neighbors' icons
                String roman = roman(n.tier);
                g.m_280056_(font, roman, x + NODE - font.m_92895_(roman), y + NODE - 7,
                        got ? 0xFFFFFFFF : 0xFF8892A4, true);
                g.m_280168_().m_85849_();
            }

            if (over) hovered = n;
        }

        // The card is drawn above the tree, so a node's tooltip is suppressed while the pointer is
        // over the card.
        if (hovered != null && !overCard(mx, my)) {
            List<Component> tip = new ArrayList<>();
            tip.add(hovered.line.displayName().m_6881_()
                    .m_130946_(" " + roman(hovered.tier))
                    .m_130940_(ChatFormatting.GOLD));
            tip.add(hovered.line.effect(hovered.line.value(hovered.tier))
                    .m_6881_().m_130940_(ChatFormatting.GRAY));
            tip.add(owned(hovered)
                    ? tr("perk.owned").m_6881_().m_130940_(ChatFormatting.GREEN)
                    : tr("perk.cost", hovered.cost).m_6881_().m_130940_(ChatFormatting.AQUA));
            screen.tooltip(tip);
        }
    }

    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) * t + ((b >> 16) & 0xFF) * (1 - t));
        int gr = Math.round(((a >> 8) & 0xFF) * t + ((b >> 8) & 0xFF) * (1 - t));
        int bl = Math.round((a & 0xFF) * t + (b & 0xFF) * (1 - t));
        // Alpha is forced opaque. Mixing 0xFFFF0000 with black at t = 0.30 gives red 77 (76.5
        // rounded), so the result is 0xFF4D0000.
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }

    /** Tier stacks are short; anything past V prints as plain digits. */
    static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }

    @Override
    boolean canvasClicked(double mx, double my) {
        // Select on hit; clicking the selected node again deselects it.
        for (Perks.Node n : Perks.ALL) {
            int x = screenX(n.col) - NODE / 2;
            int y = screenY(n.row) - NODE / 2;
            if (UI.inside(mx, my, x, y, NODE, NODE)) {
                // Clicking the selected node again toggles it off.
                selected = n == selected ? null : n;
                UI.click();
                return true;
            }
        }
        // A click on empty space clears the selection but reports the click as unhandled.
        selected = null; // click-empty deselects
        return false;
    }

    // --- Overlay chrome ---

    /** The card sits in the top-right corner of the canvas. */
    private int cardX() { return cx() + 376 - CARD_WIDTH - 4; }
    private int cardY() { return cy() + 4; }

    private boolean overCard(double mx, double my) {
        return selected != null && UI.inside(mx, my, cardX(), cardY(), CARD_WIDTH, CARD_HEIGHT);
    }

    @Override
    void renderOverlay(GuiGraphics g, int mx, int my) {
        // Balance panel top-left: free SP, SP spent out of the full tree
        // cost, and SP earned.
        int px = cx() + 4;
        int py = cy() + 4;
        UI.panel(g, px, py, PANEL, 36, 0xF4101319, 0xFF2C3442);
        UI.sp(g, font, px + 5, py + 5, UI.number(ClientState.sp));
        UI.fitted(g, font, str("perk.available"), px + 5 + UI.spWidth(font, UI.number(ClientState.sp)) + 4, py + 5,
                PANEL - 10 - UI.spWidth(font, UI.number(ClientState.sp)) - 4, 0xFF8892A4);
        UI.fitted(g, font, str("perk.spent", UI.number(spent()), UI.number(Perks.TOTAL_COST)),
                px + 5, py + 15, PANEL - 10, 0xFF5A6373);
        UI.fitted(g, font, str("perk.earned", UI.number(ClientState.spEarned)),
                px + 5, py + 25, PANEL - 10, 0xFF5A6373);
        if (UI.inside(mx, my, px, py, PANEL, 36)) {
            screen.tooltip(List.of(
                    tr("perk.help.title").m_6881_().m_130940_(ChatFormatting.GOLD),
                    tr("perk.help").m_6881_().m_130940_(ChatFormatting.GRAY)));
        }

        // Branch legend: a panel with a colored swatch and the localized
        // name of each branch except the root.
        int legend = 0;
        for (Perks.Branch b : Perks.Branch.VALUES) {
            if (b != Perks.Branch.ROOT) {
                // Locale.ROOT keeps the key lowercase the same way in every user locale.
                legend += 8 + font.m_92895_(str("perk.branch." + b.name().toLowerCase(Locale.ROOT))) + 5;
            }
        }
        // The legend sits along the bottom edge of the canvas.
        int ly = cy() + 190 - 16;
        UI.panel(g, px, ly - 2, legend + 6, 13, 0xF4101319, 0xFF2C3442);
        int lx = px + 4;
        for (Perks.Branch b : Perks.Branch.values()) {
            if (b == Perks.Branch.ROOT) continue;
            String label = str("perk.branch." + b.name().toLowerCase(Locale.ROOT));
            g.m_280509_(lx, ly + 2, lx + 5, ly + 7, b.color);
            lx += 8 + UI.text(g, font, label, lx + 8, ly + 1, UI.withAlpha(0xFFE9ECF2, 0.8F)) + 5;
        }

        if (selected != null) renderCard(g, mx, my, selected);
    }

    /** The node card: icon, name + tier, description, current and next
     *  effect, the buy button (or an owned mark) and the reset row. */
    private void renderCard(GuiGraphics g, int mx, int my, Perks.Node n) {
        int x = cardX();
        int y = cardY();
        int pad = 8; // inset — text must never touch the panel border
        int left = x + pad;
        int width = CARD_WIDTH - pad * 2;
        int color = n.line.branch.color;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F); // card above the tree
        UI.panel(g, x, y, CARD_WIDTH, CARD_HEIGHT, 0xF2161A22, color);
        g.m_280509_(x + 1, y + 1, x + CARD_WIDTH - 1, y + 3, color); // branch accent rail (full width)

        // Close button at the top right, below the card's top inset.
        boolean hoverClose = UI.inside(mx, my, left + width - 8, y + 5, 10, 10);
        // The hover box at left + width - 8 works out to x + 140. That equals cardX() + CARD_WIDTH
        // - 16, the close hit box in overlayClicked, so keep the two in step.
        UI.text(g, font, "x", left + width - 6, y + 6, hoverClose ? 0xFFE9ECF2 : 0xFF5A6373);

        // Header row: a framed icon badge on the left, the name and the
        // tier beside it.
        UI.panel(g, left, y + 8, 24, 24, 0xFF0C0F14, 0xFF2C3442);
        g.m_280480_(n.line.icon(), left + 4, y + 12);
        UI.fitted(g, font, n.line.displayName().getString(), left + 30, y + 10,
                width - 40, 0xFFE9ECF2);
        UI.fitted(g, font, str("perk.tier", n.tier, n.line.tiers()), left + 30, y + 21,
                width - 30, color);

        // Description, then the current effect, then — for a tier you
        // don't own yet — the effect after buying it.
        int lines = y + 38;
        lines += wrapped(g, n.line.description(), left, lines, width, 4, 0xFF8892A4, false) + 4;
        // The current effect comes from the line's owned level, not this node's tier. Level 0
        // shows the "none" text.
        int level = ClientState.perkLevels[n.line.ordinal()];
        Component now = level > 0 ? n.line.effect(n.line.value(level)) : tr("perk.none");
        lines += wrapped(g, Component.m_237113_(str("perk.now") + " " + now.getString()),
                left, lines, width, 2, 0xFFE9ECF2, false);
        // The "then" line appears only for an unowned tier and previews that tier's value.
        if (!owned(n)) {
            wrapped(g, Component.m_237113_(str("perk.then") + " " + n.line.effect(n.line.value(n.tier)).getString()),
                    left, lines + 1, width, 2, 0xFF5FD38D, false);
        }

        // Button stack at a fixed anchor measured up from the card bottom.
        int buyY = y + CARD_HEIGHT - 40;
        renderReset(g, mx, my, n, left, y + CARD_HEIGHT - 20, width);
        if (owned(n)) {
            UI.fitted(g, font, str("perk.owned"), left, buyY + 4, width, 0xFF5FD38D);
        } else {
            boolean buy = buyable(n);
            // affordable ignores parents here. The tooltip therefore says locked before too poor
            // whenever a parent is missing.
            boolean affordable = ClientState.sp >= n.cost;
            boolean hover = UI.button(g, font, left, buyY, width, 16,
                    tr("perk.buy", n.cost), mx, my, buy && affordable, true);
            if (hover && (!buy || !affordable)) {
                screen.tooltip(List.of(
                        tr(buy ? "perk.too_poor" : "perk.locked")
                                .m_6881_().m_130940_(ChatFormatting.RED)));
            }
        }
        g.m_280168_().m_85849_();
    }

    // --- Branch reset ---

    /** Snapshot of owned node ids for reset planning. */
    private static Set<String> ownedIds() {
        // A fresh set is built on every call, and renderReset calls this every frame.
        Set<String> owned = new HashSet<>();
        for (Perks.Node n : Perks.ALL) {
            if (PerksTab.owned(n)) owned.add(n.id);
        }
        return owned;
    }

    /** True if {@code branch} is currently two-click armed and the
     *  confirmation window hasn't expired. */
    private boolean resetArmed(Perks.Branch branch) {
        // The window is measured against the moment of arming: a second click 2999 after armedAt
        // confirms, one at 3000 re-arms.
        return armed == branch && Util.m_137550_() - armedAt < CONFIRM_TIME;
    }

    /** The reset row for the selected node's branch (the root resets the
     *  whole tree): previews how many nodes go and the SP refunded, and
     *  arms/confirms a 3000-coin reset. */
    private void renderReset(GuiGraphics g, int mx, int my, Perks.Node n,
            int x, int y, int w) {
        Perks.Branch branch = n.line.branch;
        List<Perks.Node> dies = Perks.resetNodes(ownedIds(), branch);
        int refund = 0;
        for (Perks.Node d : dies) refund += d.cost;
        // The reset button is enabled only when the branch has owned nodes and the coins cover
        // RESET_COST.
        boolean affordable = !dies.isEmpty() && ClientState.coins >= Perks.RESET_COST;

        String key = branch == Perks.Branch.ROOT
                ? "perk.reset.tree" : "perk.reset.branch";
        Component label = resetArmed(branch)
                ? tr("perk.reset.confirm")
                : tr(key, UI.number(Perks.RESET_COST));
        boolean hover = UI.button(g, font, x, y, w, 14, label, mx, my, affordable, false);
        if (hover) {
            List<Component> tip = new ArrayList<>();
            tip.add(tr(key, UI.number(Perks.RESET_COST))
                    .m_6881_().m_130940_(ChatFormatting.GOLD));
            tip.add(tr("perk.reset.desc",
                    tr("perk.branch." + branch.key()), refund, dies.size())
                    .m_6881_().m_130940_(ChatFormatting.GRAY));
            if (dies.isEmpty()) {
                tip.add(tr("perk.reset.empty").m_6881_().m_130940_(ChatFormatting.RED));
            } else if (ClientState.coins < Perks.RESET_COST) {
                tip.add(tr("shop.too_poor").m_6881_().m_130940_(ChatFormatting.RED));
            }
            screen.tooltip(tip);
        }
    }

    @Override
    boolean overlayClicked(double mx, double my) {
        // Returning false outside the card lets the click reach the canvas. Inside, the card takes
        // it even when a node lies underneath.
        if (selected == null || !overCard(mx, my)) return false; // the card owns its rect
        // Close via the x.
        if (UI.inside(mx, my, cardX() + CARD_WIDTH - 16, cardY() + 5, 10, 10)) {
            selected = null;
            UI.click();
            return true;
        }
        // Branch reset (two-click arm): the first click arms, a second
        // click within the confirm window sends the reset.
        int buttonGap = 8;
        // These hit boxes repeat renderCard's layout: cardX() + 8 is the card's padded left edge
        // and CARD_WIDTH - 16 = 140 is its padded width. Buy sits at CARD_HEIGHT - 40 and reset at
        // CARD_HEIGHT - 20.
        int resetY = cardY() + CARD_HEIGHT - 20;
        if (UI.inside(mx, my, cardX() + buttonGap, resetY, CARD_WIDTH - buttonGap * 2, 14)) {
            Perks.Branch branch = selected.line.branch;
            // The click repeats the render-time checks (something to reset, coins at least
            // RESET_COST) instead of trusting the button's enabled look, so a disabled row never
            // arms or sends.
            if (!Perks.resetNodes(ownedIds(), branch).isEmpty()
                    && ClientState.coins >= Perks.RESET_COST) {
                if (resetArmed(branch)) {
                    // Disarming before sending means a third click starts a new two-click cycle
                    // rather than sending a second reset.
                    armed = null;
                    // A reset travels in the same BuyPerk packet as a purchase, with the branch
                    // encoded as a negative number: ordinal 0 sends -1 and ordinal 3 sends -4. It
                    // stays apart from node purchases only while node indices are zero or more.
                    Network.toServer(new Packets.BuyPerk(-branch.ordinal() - 1));
                } else {
                    // A first click, or one after the window expired, only arms. Arming another
                    // branch replaces the earlier arm, since just one branch is tracked.
                    armed = branch;
                    armedAt = Util.m_137550_();
                }
                UI.click();
            }
            // A click on the reset row is consumed even when the row is disabled, so it never
            // falls through to the buy check below.
            return true;
        }
        // Buy button: sends one packet and never spends SP locally.
        if (!owned(selected) && UI.inside(mx, my,
                cardX() + buttonGap, cardY() + CARD_HEIGHT - 40, CARD_WIDTH - buttonGap * 2, 16)
                && buyable(selected) && ClientState.sp >= selected.cost) {
            // Nothing changes locally; the node shows as owned only once ClientState reports it.
            Network.toServer(new Packets.BuyPerk(selected.index));
            UI.click();
        }
        return true; // a click on the card body is always swallowed
    }

}
