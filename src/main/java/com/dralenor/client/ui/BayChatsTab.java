/*
 * Lists the player's bay chats on the left, sorted by liveliness, and shows the selected one on
 * the right through a ChatView log and action strip. The selection is held only as a chat id and
 * looked up in ClientState.bay on every frame and click, so a sync that replaces the bay keeps it
 * as long as the id survives. focusEntry can ask for a listing's chat before it exists; render
 * then watches pendingEntry and switches to that listing's chat once one that is not closed
 * arrives. Reading, deleting and each chat move go to the server as BayAction packets.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Bay;
import com.dralenor.data.Trades;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.server.BayService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** The player's bay chats: the list on the left, the selected one as a chat with its offer controls on the right. */
final class BayChatsTab extends Tab {

    /* Left column — one row per chat */
    private static final int LEFT_W = 166;
    /**
     * The list panel starts 12 px below the tab top; 8 rows of 22 px give a 176 px viewport, drawn
     * inside a 178 px panel.
     */
    private static final int LIST_Y = 12;
    private static final int ROW = 22;
    private static final int LIST_ROWS = 8;

    /* Right column — the selected chat */
    private static final int RIGHT_X = 172;
    private static final int RIGHT_W = 204;
    private static final int LOG_Y = 32;
    private static final int LOG_H = 106;
    /**
     * Places the action strip so it ends at y 190, the same height as the empty right-hand panel.
     */
    private static final int ACTIONS_Y = 190 - ChatView.ACTIONS_HEIGHT;
    /**
     * Width of the delete button, centred under the actions of a closed chat in both drawing and
     * click handling.
     */
    private static final int DELETE_W = 100;

    private final ChatView chatView;
    /**
     * Pixel scroll of the chat list; the content height handed to it is the chat count times ROW.
     */
    private final Scroller listScroll = new Scroller();
    /** Id of the chat shown on the right, or -1; the bay is replaced on every sync, so only the id is kept. */
    private int selected = -1;
    /** A listing whose chat was asked for and has not arrived yet, or -1. */
    private int pendingEntry = -1;

    BayChatsTab(ProgressScreen screen) {
        super(screen);
        chatView = new ChatView(screen, font);
    }

    /** Shows the chat about a listing; when it is not open yet, the one that arrives with the next sync. */
    void focusEntry(int entryId) {
        // Picks the chat by state group, so an open chat beats a waiting or closed one for the
        // same listing.
        Bay.Chat c = best(entryId);
        selected = c == null ? -1 : c.id;
        // The request stays pending unless a chat that is not CLOSED was found; with only a closed
        // chat, that chat is shown meanwhile and render swaps to a fresh one when a sync delivers
        // it.
        pendingEntry = c != null && c.haggle.state != Trades.HaggleState.CLOSED ? -1 : entryId;
    }

    @Override
    void shown() {
        // With nothing pending, a selection whose id no longer resolves to a chat falls back to
        // the top of the sorted list, or to -1 when there are no chats.
        if (pendingEntry < 0 && ClientState.bay.chat(selected) == null) {
            List<Bay.Chat> chats = chats();
            selected = chats.isEmpty() ? -1 : chats.get(0).id;
        }
    }

    @Override
    void hidden() {
        // Drops a pending request so a sync arriving while the tab is hidden cannot move the
        // selection later.
        pendingEntry = -1;
    }

    /** Open and asking first, then waiting, then closed; unread before read inside each. */
    private static int rank(Bay.Chat c) {
        int state = switch (c.haggle.state) {
            case OPEN, ASKING -> 0;
            case THINKING -> 1;
            default -> 2;
        };
        // Yields 0 to 5: for example an unread OPEN chat is 0, a read THINKING one 3, and a read
        // CLOSED one 5.
        return state * 2 + (c.unread ? 0 : 1);
    }

    private List<Bay.Chat> chats() {
        // Sorts a copy so the synced list keeps its order; List.sort is stable, so chats of equal
        // rank stay in sync order.
        List<Bay.Chat> chats = new ArrayList<>(ClientState.bay.chats);
        chats.sort(Comparator.comparingInt(BayChatsTab::rank));
        return chats;
    }

    /** The liveliest and then newest chat about a listing, or null. */
    private static Bay.Chat best(int entryId) {
        // Compares only the state group (rank / 2) and replaces on equality, so among chats in the
        // same group the last one in the synced list wins; the unread flag plays no part here.
        Bay.Chat best = null;
        for (Bay.Chat c : ClientState.bay.chats)
            if (c.entryId == entryId && (best == null || rank(c) / 2 <= rank(best) / 2)) best = c;
        return best;
    }

    /** The listing as the server bounds the chat by: gone once sold or empty. */
    private static Bay.Entry entryOf(Bay.Chat c) {
        Bay.Entry e = ClientState.bay.entry(c.entryId);
        // Null when the listing is missing, sold or out of stock; callers pass this straight to
        // Bay.range and Bay.middle.
        return e == null || e.sold || e.stock <= 0 ? null : e;
    }

    private static ItemStack display(Bay.Chat c) {
        // Shows the stack at the lot size clamped to 1..max stack size: a lot of 100 of a 64-stack
        // item shows 64, a lot of 0 shows 1.
        return c.stack.m_255036_(Math.max(1, Math.min(c.stack.m_41741_(), c.lot)));
    }

    private static String role(Bay.Chat c) {
        String role = str(c.haggle.npcSells ? "bay.chats.role.buy" : "bay.chats.role.sell");
        // When onOwn is set, the own marker is appended after a middle dot.
        return c.onOwn ? role + " \u00B7 " + str("bay.chats.role.own") : role;
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Checked every frame because the chat asked for by focusEntry only appears with a later
        // sync; a closed chat does not end the wait.
        if (pendingEntry >= 0) {
            Bay.Chat arrived = best(pendingEntry);
            if (arrived != null && arrived.haggle.state != Trades.HaggleState.CLOSED) {
                selected = arrived.id;
                pendingEntry = -1;
            }
        }
        renderList(g, mx, my);
        // The chat is looked up by id on every frame, so an id that vanished simply shows the
        // empty panel.
        renderChat(g, mx, my, ClientState.bay.chat(selected));
    }

    /* ── List ──────────────────────────────────────────────── */

    private void renderList(GuiGraphics g, int mx, int my) {
        List<Bay.Chat> chats = chats();
        int lx = cx();
        int ly = cy() + LIST_Y;
        int lh = LIST_ROWS * ROW;
        // The title carries the chat count and the bay's waiting count.
        UI.text(g, font, str("bay.chats.title", chats.size(), ClientState.bay.waiting()), lx, cy() + 1, 0xFF8892A4);
        UI.panel(g, lx, ly, LEFT_W, lh + 2, 0xFF1B202A, 0xFF2C3442);

        if (chats.isEmpty()) {
            // With no chats only the hint is drawn, and the scroller is neither laid out nor
            // rendered.
            wrapped(g, tr("bay.chats.empty"), lx + 6, ly + 70, LEFT_W - 12, 4, 0xFF5A6373, true);
            return;
        }

        // The scroll bar sits in the last 6 px of the panel; content height is one ROW per chat
        // against the 176 px view.
        listScroll.layout(lx + LEFT_W - 6, ly + 2, lh - 2, chats.size() * ROW, lh);
        // Clips drawing to the list interior, stopping 7 px short of the right edge so rows never
        // paint over the scroll bar.
        g.m_280588_(lx + 1, ly + 1, lx + LEFT_W - 7, ly + lh + 1);
        for (int i = 0; i < chats.size(); i++) {
            Bay.Chat c = chats.get(i);
            Trades.Haggle h = c.haggle;
            // Row top after scrolling; rows wholly outside the panel are skipped, and partly
            // visible ones are drawn and clipped.
            int ry = ly + 1 + i * ROW - listScroll.offset();
            if (ry + ROW < ly || ry > ly + lh) continue;
            boolean on = c.id == selected;
            // Hover needs the pointer inside both the row and the panel, so a row scrolled half
            // out of view does not react beyond the panel edge.
            boolean hov = UI.inside(mx, my, lx + 1, ry, LEFT_W - 8, ROW) && UI.inside(mx, my, lx, ly, LEFT_W, lh + 2);
            if (on || hov) g.m_280509_(lx + 1, ry, lx + LEFT_W - 7, ry + ROW, on ? 0xFF0C0F14 : 0xFF232A36);

            g.m_280509_(lx + 2, ry + 2, lx + 4, ry + ROW - 2, BayUi.kindColor(c.entryKind));
            Avatars.framed(g, c.avatar, lx + 6, ry + 2, 2, h.tint != 0 ? h.tint : 0xFF465368);
            if (c.unread) g.m_280509_(lx + 4, ry + 1, lx + 7, ry + 4, 0xFFF6C445);

            int tx = lx + 27;
            // The text width leaves room for the scroll bar gutter (7), the item icon (20) and the
            // avatar (27): 166 - 54 = 112 px.
            int tw = LEFT_W - 7 - 20 - 27;
            UI.fitted(g, font, h.buyer, tx, ry + 2, tw, 0xFFE9ECF2);
            // The state label is cut to leave 40 px for the offer, which is drawn 4 px after the
            // label's measured width.
            int sw = UI.text(g, font, UI.fit(font, state(c), tw - 40), tx, ry + 12, stateColor(h.state));
            UI.coins(g, font, tx + sw + 4, ry + 12, UI.compact(h.offer),
                    h.state == Trades.HaggleState.CLOSED ? 0xFF5A6373 : 0xFFF6C445);
            UI.item(g, font, display(c), lx + LEFT_W - 7 - 18, ry + 3, true);

            // Tooltip lines: lot and item, then kind and persona, then role.
            if (hov) screen.tooltip(List.of(
                    Component.m_237113_(c.lot + "x ").m_7220_(c.stack.m_41786_()).m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(BayUi.kindName(c.entryKind) + " \u00B7 " + ChatView.personaLabel(h))
                            .m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_(role(c)).m_130940_(ChatFormatting.GRAY)));
        }
        // Clipping ends before the scroll bar is drawn, since the bar lies outside the clipped
        // area.
        g.m_280618_();
        listScroll.render(g, mx, my);
    }

    /** Whose move it is; a peer's "thinking" is simply their turn. */
    private static String state(Bay.Chat c) {
        return switch (c.haggle.state) {
            case OPEN -> str("bay.chats.state.open");
            case ASKING -> str("bay.chats.state.asking");
            case THINKING -> str("bay.chats.state.thinking");
            default -> str("bay.chats.state.closed");
        };
    }

    /**
     * The colours follow the same three groups as rank.
     */
    private static int stateColor(Trades.HaggleState state) {
        return switch (state) {
            case OPEN, ASKING -> 0xFFF0A048;
            case THINKING -> 0xFF8892A4;
            default -> 0xFF5A6373;
        };
    }

    /* ── The chat ──────────────────────────────────────────── */

    private void renderChat(GuiGraphics g, int mx, int my, Bay.Chat c) {
        int x = cx() + RIGHT_X;
        int y = cy();
        if (c == null) {
            UI.panel(g, x, y, RIGHT_W, 190, 0xFF1B202A, 0xFF2C3442);
            // Says the chat is being opened while a focus request is pending, and otherwise shows
            // a hint to pick one.
            wrapped(g, tr(pendingEntry >= 0 ? "bay.chats.opening" : "bay.chats.hint"),
                    x + 10, y + 80, RIGHT_W - 20, 3, 0xFF5A6373, true);
            return;
        }
        Trades.Haggle h = c.haggle;

        /* Header: face, handle and kind; the item; persona, role and list price */
        Avatars.framed(g, c.avatar, x, y, 3, h.tint != 0 ? h.tint : 0xFF465368);
        int tx = x + 30;
        // Text stops 22 px before the panel's right edge, leaving room for the item slot drawn at
        // RIGHT_W - 18.
        int right = x + RIGHT_W - 22;
        String kind = BayUi.kindName(c.entryKind);
        int kw = font.m_92895_(kind);
        UI.textRight(g, font, kind, right, y, BayUi.kindColor(c.entryKind));
        // The handle is fitted into what is left after the right-aligned kind name plus a 4 px
        // gap.
        UI.fitted(g, font, h.buyer, tx, y, right - tx - kw - 4, 0xFFE9ECF2);
        UI.fitted(g, font, c.lot + "x " + c.stack.m_41786_().getString(), tx, y + 10, right - tx, 0xFFE9ECF2);
        String price = UI.number(c.listPrice);
        int pw = UI.coinsRight(g, font, right, y + 20, price, c.entryKind == Bay.BUY ? 0xFF6AB4F5 : 0xFFF6C445);
        // Persona and role fill the width left of the list price, whose drawn width coinsRight
        // returns.
        UI.fitted(g, font, ChatView.personaLabel(h) + " \u00B7 " + role(c), tx, y + 20, right - tx - pw - 4, 0xFF8892A4);
        UI.slot(g, x + RIGHT_W - 18, y);
        UI.item(g, font, display(c), x + RIGHT_W - 17, y + 1, true);
        if (UI.inside(mx, my, x + RIGHT_W - 18, y, 18, 18)) screen.tooltip(display(c), List.of());

        /* The log and the moves */
        Bay.Entry entry = entryOf(c);
        // The allowed range and the suggested middle come from the chat and its listing, which may
        // be null; mouseClicked recomputes them the same way so clicks match what is drawn.
        int[] r = Bay.range(c, entry);
        int mid = Bay.middle(c, entry);
        chatView.renderLog(g, mx, my, x, y + LOG_Y, RIGHT_W, LOG_H, h, c.id);
        int ay = y + ACTIONS_Y;
        // The default amount is the middle clamped into the range; if the range is inverted the
        // upper bound becomes r[0], so a range of [50, 40] with a middle of 45 yields 50.
        chatView.renderActions(g, mx, my, x, x + RIGHT_W, ay, h, r[0], r[1], mid,
                Mth.m_14045_(mid, r[0], Math.max(r[0], r[1])), c.id);
        // The delete button exists only for closed chats, 32 px below the top of the action strip.
        if (h.state == Trades.HaggleState.CLOSED)
            UI.button(g, font, x + (RIGHT_W - DELETE_W) / 2, ay + 32, DELETE_W, 14, tr("bay.chats.delete"),
                    mx, my, true, false);

        /* Reading it clears the unread mark, here and on the server */
        if (c.unread) {
            // Clearing the flag locally right after sending keeps the packet from going out again
            // on the next frame.
            Network.toServer(new Packets.BayAction(BayService.READ, c.id, 0, 0, 0, ""));
            c.unread = false;
        }
    }

    /* ── Input ─────────────────────────────────────────────── */

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled.
        if (button != 0) return false;

        /* List */
        int ly = cy() + LIST_Y;
        // The list scroll bar gets the first chance at the click.
        if (listScroll.mouseClicked(mx, my)) return true;
        if (UI.inside(mx, my, cx(), ly, LEFT_W - 8, LIST_ROWS * ROW + 2)) {
            List<Bay.Chat> chats = chats();
            // Maps the click to a sorted-list index: 50 px below the list top with a 22 px scroll
            // offset gives (49 + 22) / 22 = row 3.
            int row = (int) (my - ly - 1 + listScroll.offset()) / ROW;
            // Clicks below the last row are still consumed but change nothing.
            if (row >= 0 && row < chats.size()) {
                selected = chats.get(row).id;
                // A manual pick cancels any pending focus request.
                pendingEntry = -1;
                UI.click();
            }
            return true;
        }

        /* The chat */
        Bay.Chat c = ClientState.bay.chat(selected);
        if (c == null) return false;
        int x = cx() + RIGHT_X;
        int ay = cy() + ACTIONS_Y;
        if (c.haggle.state == Trades.HaggleState.CLOSED
                && UI.inside(mx, my, x + (RIGHT_W - DELETE_W) / 2, ay + 32, DELETE_W, 14)) {
            Network.toServer(new Packets.BayAction(BayService.CHAT_DELETE, c.id, 0, 0, 0, ""));
            // Clears the selection so the right panel shows the hint right away.
            selected = -1;
            UI.click();
            return true;
        }
        // The log's scroll bar is checked before the actions.
        if (chatView.scroll.mouseClicked(mx, my)) return true;
        Bay.Entry entry = entryOf(c);
        int[] r = Bay.range(c, entry);
        // Uses the same range and middle as renderChat, so the hit areas line up with the drawn
        // buttons.
        ChatView.Click k = chatView.clicked(mx, my, x, x + RIGHT_W, ay, c.haggle, r[0], r[1], Bay.middle(c, entry));
        // The chosen move is sent with its action, amount and move fields; the local chat is left
        // unchanged.
        if (k != null) Network.toServer(new Packets.BayAction(BayService.CHAT, c.id, k.action(), k.amount(), k.move(), ""));
        // Clicks inside the action strip are consumed even when they miss every button.
        return k != null || UI.inside(mx, my, x, ay, RIGHT_W, ChatView.ACTIONS_HEIGHT);
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        // Whichever scroller is being dragged consumes the drag; the log's scroller is asked
        // first.
        return chatView.scroll.mouseDragged(my) || listScroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        // Both scrollers are released, since the release can come after the pointer has left
        // either one.
        chatView.scroll.mouseReleased();
        listScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // The log scrolls first when a chat is shown and the pointer is over it.
        if (ClientState.bay.chat(selected) != null
                && chatView.logScrolled(mx, my, cx() + RIGHT_X, cy() + LOG_Y, RIGHT_W, LOG_H, delta)) return true;
        if (UI.inside(mx, my, cx(), cy() + LIST_Y, LEFT_W, LIST_ROWS * ROW + 2)) {
            // One notch moves one row; the sign is flipped so that scrolling up lowers the offset.
            listScroll.scrollBy(-delta * ROW);
            return true;
        }
        return false;
    }
}
