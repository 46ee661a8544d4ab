/*
 * Each frame the tab picks one of two views from ClientState.bay: a registration form with a
 * 32-avatar picker, or a profile with stats, a compact avatar switcher and a scrollable parcel
 * list. The typed name and handle live in fields that the edit boxes update as the user types, and
 * init seeds new boxes from them. Clicks become BayAction packets sent to the server; the tab
 * never changes account data itself and shows whatever ClientState holds on the next frame. Hit
 * testing in mouseClicked repeats the layout arithmetic of the render methods, so the two must
 * change together.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Bay;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.server.BayService;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Marketplace account tab: the registration form before an account exists, afterwards the profile with avatar choice and incoming parcels. */
final class BayAccountTab extends Tab {
    /**
     * Avatar picked in the registration grid; it starts at 0 and is set only from gridIndex, so it
     * stays within 0 to 31.
     */
    private int avatar;
    private EditBox nameBox;
    private EditBox nickBox;
    /**
     * Raw typed text; stripping happens only when validating, previewing and sending.
     */
    private String name = "";
    private String nick = "";
    /**
     * Scroll state for the parcel list, laid out in renderParcels and driven by the mouse
     * handlers.
     */
    private final Scroller parcelScroll = new Scroller();

    /**
     * Grid cells step by CELL + 2, so eight columns span 7 * 22 + 20 = 174 pixels and the four
     * rows of 32 avatars span 86.
     */
    private static final int CELL = 20;
    private static final int GRID_COLUMNS = 8;
    /**
     * Offset of the right-hand column shared by the form, the edit boxes and the parcel list,
     * clearing the 176-wide left column.
     */
    private static final int FORM_X = 188;
    private static final int FORM_W = 188;
    private static final int PARCEL_ROW = 20;

    BayAccountTab(ProgressScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // The boxes sit 3 pixels below the 15-high panels that renderForm draws at y + 23 and y +
        // 53, so the text lands inside those frames.
        nameBox = box(cx() + FORM_X + 4, cy() + 26, name, v -> name = v);
        nickBox = box(cx() + FORM_X + 4, cy() + 56, nick, v -> nick = v);
    }

    /**
     * Limits input to Bay.NAME_LENGTH and reports every edit through responder; the last call
     * matches what hidden() does, and render sets it again each frame.
     */
    private EditBox box(int x, int y, String value, Consumer<String> responder) {
        EditBox box = screen.addBox(new EditBox(font, x, y, 178, 10, Component.m_237119_()));
        box.m_94182_(false);
        box.m_94199_(Bay.NAME_LENGTH);
        box.m_94202_(0xFFE9ECF2);
        box.m_94144_(value);
        box.m_94151_(responder);
        box.m_94194_(false);
        return box;
    }

    @Override
    void hidden() {
        nameBox.m_94194_(false);
        nickBox.m_94194_(false);
    }

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        Bay bay = ClientState.bay;
        // Decided per frame, so once the server confirms an account the next frame shows the
        // profile with no rebuild.
        boolean form = !bay.account;
        nameBox.m_94194_(form);
        nickBox.m_94194_(form);
        if (form) {
            renderGrid(g, mx, my, cx(), cy() + 12, avatar);
            UI.text(g, font, str("bay.account.pick"), cx(), cy(), 0xFF8892A4);
            renderForm(g, mx, my);
        } else {
            renderProfile(g, mx, my, bay);
        }
    }

    // The avatar grid: eight per row, highlighted frame on the picked one, lit on hover

    private void renderGrid(GuiGraphics g, int mx, int my, int x, int y, int selected) {
        // Avatar i goes to column i % 8 and row i / 8; avatar 19, for example, lands at x + 66, y
        // + 44, drawn at scale 2 as 16 pixels inside the 20-pixel cell.
        for (int i = 0; i < Avatars.COUNT; i++) {
            int ax = x + (i % GRID_COLUMNS) * (CELL + 2);
            int ay = y + (i / GRID_COLUMNS) * (CELL + 2);
            boolean active = i == selected;
            boolean hovered = UI.inside(mx, my, ax, ay, CELL, CELL);
            UI.panel(g, ax, ay, CELL, CELL,
                active ? 0xFF0C0F14 : hovered ? 0xFF232A36 : 0xFF1B202A,
                active ? 0xFFF0A048 : hovered ? 0xFF465368 : 0xFF2C3442);
            Avatars.draw(g, i, ax + 2, ay + 2, 2);
        }
    }

    /**
     * Returns -1 for points outside the grid or in the 2-pixel gaps between cells.
     */
    private int gridIndex(double mx, double my, int x, int y) {
        for (int i = 0; i < Avatars.COUNT; i++) {
            int ax = x + (i % GRID_COLUMNS) * (CELL + 2);
            int ay = y + (i / GRID_COLUMNS) * (CELL + 2);
            if (UI.inside(mx, my, ax, ay, CELL, CELL)) {
                return i;
            }
        }
        return -1;
    }

    // Registration: name and marketplace handle, the 1,000 coin fee

    private boolean nameOk() {
        // Name and handle go through the same BayService check on stripped text, differing only in
        // its flag.
        return BayService.validName(name.strip(), true);
    }

    private boolean nickOk() {
        return BayService.validName(nick.strip(), false);
    }

    private void renderForm(GuiGraphics g, int mx, int my) {
        int x = cx() + FORM_X;
        int y = cy();

        UI.text(g, font, str("bay.account.title"), x, y, 0xFFF0A048);
        UI.text(g, font, str("bay.account.name"), x, y + 14, 0xFF8892A4);
        // When the first condition fails, the border turns red only for non-empty invalid text, so
        // an empty field is not marked as an error.
        UI.panel(g, x, y + 23, FORM_W, 15, 0xFF0C0F14, nameBox.m_93696_() ? 0xFFF0A048
            : !name.isEmpty() && !nameOk() ? 0xFFEA6A5E : 0xFF2C3442);
        UI.text(g, font, str("bay.account.nick"), x, y + 44, 0xFF8892A4);
        UI.panel(g, x, y + 53, FORM_W, 15, 0xFF0C0F14, nickBox.m_93696_() ? 0xFFF0A048
            : !nick.isEmpty() && !nickOk() ? 0xFFEA6A5E : 0xFF2C3442);
        UI.fitted(g, font, str("bay.account.rules"), x, y + 71, FORM_W, 0xFF5A6373);

        // Preview card: the face beside both names

        int cardY = y + 86;
        UI.panel(g, x, cardY, FORM_W, 40, 0xFF1B202A, 0xFF2C3442);
        Avatars.framed(g, avatar, x + 5, cardY + 5, 3, 0xFF465368);
        UI.fitted(g, font, name.isBlank() ? str("bay.account.name.example") : name.strip(),
            x + 34, cardY + 8, FORM_W - 38, name.isBlank() ? 0xFF5A6373 : 0xFFE9ECF2);
        UI.fitted(g, font, "@" + (nick.isBlank() ? str("bay.account.nick.example") : nick.strip()),
            x + 34, cardY + 20, FORM_W - 38, 0xFF5A6373);
        wrapped(g, tr("bay.account.desc"), x, cardY + 46, FORM_W, 3, 0xFF8892A4, false);

        // The same three conditions are checked again in mouseClicked, because here they only
        // affect how the button looks.
        boolean can = nameOk() && nickOk() && ClientState.coins >= Bay.ACCOUNT_PRICE;
        boolean over = UI.button(g, font, x, y + 190 - 18, FORM_W, 16,
            tr("bay.account.create", UI.number(Bay.ACCOUNT_PRICE)), mx, my, can, true);
        // The tooltip covers only missing coins; invalid names are shown by the red borders.
        if (over && ClientState.coins < Bay.ACCOUNT_PRICE) {
            screen.tooltip(List.of(tr("bay.account.too_poor").m_6881_().m_130940_(ChatFormatting.RED)));
        }
    }

    // The profile: card, sales balance, change face, parcel bank

    private void renderProfile(GuiGraphics g, int mx, int my, Bay bay) {
        int x = cx();
        int y = cy();
        int w = 176;

        // The account card: big face, names, rating, age

        UI.panel(g, x, y, w, 62, 0xFF1B202A, 0xFF8A5420);
        // At scale 6 the face is 48 pixels plus a 1-pixel ring on each side, 50 in all, so text at
        // x + 64 clears it.
        Avatars.framed(g, bay.avatar, x + 6, y + 6, 6, 0xFFF0A048);
        int tx = x + 64;
        UI.fitted(g, font, bay.name, tx, y + 8, w - 70, 0xFFE9ECF2);
        UI.fitted(g, font, "@" + bay.nick, tx, y + 19, w - 70, 0xFF5A6373);
        // The rating is scaled by ten and rounded, so 4.36 becomes 44.
        BayUi.stars(g, font, tx, y + 31, (int) Math.round(bay.rating() * 10.0), bay.ratingCount);
        // A since value of 0 is displayed as 1.
        UI.fitted(g, font, str("bay.account.since", UI.number(bay.since + 1L)), tx, y + 45, w - 70, 0xFF8892A4);

        // Balance sheet

        int statY = y + 68;
        UI.text(g, font, str("bay.account.sales"), x, statY, 0xFF8892A4);
        UI.textRight(g, font, UI.number(bay.sales), x + w, statY, 0xFFE9ECF2);
        UI.text(g, font, str("bay.account.purchases"), x, statY + 11, 0xFF8892A4);
        UI.textRight(g, font, UI.number(bay.purchases), x + w, statY + 11, 0xFFE9ECF2);
        UI.text(g, font, str("bay.account.listings"), x, statY + 22, 0xFF8892A4);
        UI.textRight(g, font, UI.number(bay.own.size()), x + w, statY + 22, 0xFFE9ECF2);

        // Change face: click another avatar to switch

        UI.text(g, font, str("bay.account.change"), x, statY + 38, 0xFF8892A4);
        int gridY = statY + 49;
        // Sixteen per row on an 11-pixel step gives two rows across the card's 176 width; each
        // 10-pixel square leaves a 1-pixel border around the 8-pixel face.
        for (int i = 0; i < Avatars.COUNT; i++) {
            int ax = x + (i % 16) * 11;
            int ay = gridY + (i / 16) * 11;
            boolean active = i == bay.avatar;
            boolean hovered = UI.inside(mx, my, ax, ay, 10, 10);
            UI.rect(g, ax, ay, 10, 10, active ? 0xFFF0A048 : hovered ? 0xFF465368 : 0xFF2C3442);
            Avatars.draw(g, i, ax + 1, ay + 1, 1);
        }

        renderParcels(g, mx, my, bay);
    }

    // The parcel list: incoming items with sender and arrival time

    private void renderParcels(GuiGraphics g, int mx, int my, Bay bay) {
        int x = cx() + FORM_X;
        int y = cy();
        UI.text(g, font, str("bay.account.parcels", bay.parcels.size()), x, y, 0xFF8892A4);

        int listY = y + 12;
        int height = 178;
        UI.panel(g, x, listY, FORM_W, height, 0xFF1B202A, 0xFF2C3442);
        if (bay.parcels.isEmpty()) {
            wrapped(g, tr("bay.account.parcels.none"), x + 8, listY + 60, FORM_W - 16, 4, 0xFF5A6373, true);
            return;
        }
        // The content height is one row per parcel; twelve parcels give 240 pixels against 174
        // visible.
        parcelScroll.layout(x + FORM_W - 6, listY + 2, height - 4, bay.parcels.size() * PARCEL_ROW, height - 4);

        g.m_280588_(x + 1, listY + 1, x + FORM_W - 7, listY + height - 1);
        // The clock is read once so every countdown in this frame uses the same time.
        long clock = ClientState.bayClock();
        for (int i = 0; i < bay.parcels.size(); i++) {
            Bay.Parcel parcel = bay.parcels.get(i);
            int rowY = listY + 2 + i * PARCEL_ROW - parcelScroll.offset();
            // Only rows lying wholly outside the panel are skipped; partly visible rows are still
            // drawn.
            if (rowY + PARCEL_ROW < listY || rowY > listY + height) {
                continue;
            }
            // The icon count is clamped between 1 and a limit taken from the stack, while the text
            // shows the full parcel.count, such as 200x.
            UI.item(g, font, parcel.stack.m_255036_(Math.max(1, Math.min(parcel.count, parcel.stack.m_41741_()))),
                x + 4, rowY + 1, true);
            UI.fitted(g, font, parcel.count + "x " + parcel.stack.m_41786_().getString(),
                x + 24, rowY + 1, FORM_W - 34, 0xFFE9ECF2);
            String from = str("bay.account.parcel.from", parcel.from);
            String when = str("bay.account.parcel.in", BayUi.duration(parcel.arrives - clock));
            // The sender text is narrowed by the countdown's width plus a 4-pixel gap so the
            // right-aligned time never overlaps it.
            UI.fitted(g, font, from, x + 24, rowY + 11, FORM_W - 34 - font.m_92895_(when) - 4, 0xFF5A6373);
            UI.textRight(g, font, when, x + FORM_W - 10, rowY + 11, 0xFFF0A048);
        }
        g.m_280618_();
        parcelScroll.render(g, mx, my);
    }

    // Input

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) {
            return false;
        }
        Bay bay = ClientState.bay;
        // Without an account, clicks are tested against the form layout, using the same
        // coordinates as renderForm.
        if (!bay.account) {
            int index = gridIndex(mx, my, cx(), cy() + 12);
            if (index >= 0) {
                avatar = index;
                UI.click();
                return true;
            }
            int x = cx() + FORM_X;
            // The click on the button is consumed even when the checks fail, so it does not reach
            // other handlers; name and handle travel as one string joined by a newline.
            if (UI.inside(mx, my, x, cy() + 190 - 18, FORM_W, 16)) {
                if (nameOk() && nickOk() && ClientState.coins >= Bay.ACCOUNT_PRICE) {
                    // action 0 creates the account with the chosen avatar, name and handle
                    Network.toServer(new Packets.BayAction(BayService.ACCOUNT_CREATE, avatar, 0, 0, 0,
                        name.strip() + "\n" + nick.strip()));
                    screen.unfocus();
                    UI.click();
                }
                return true;
            }
            return false;
        }
        // Same position as gridY in renderProfile, where statY is cy() + 68.
        int gridY = cy() + 68 + 49;
        for (int i = 0; i < Avatars.COUNT; i++) {
            int ax = cx() + (i % 16) * 11;
            int ay = gridY + (i / 16) * 11;
            if (UI.inside(mx, my, ax, ay, 10, 10)) {
                // Clicking the current avatar is consumed without sending anything.
                if (i != bay.avatar) {
                    // action 1 switches the avatar
                    Network.toServer(new Packets.BayAction(BayService.ACCOUNT_AVATAR, i, 0, 0, 0, ""));
                    UI.click();
                }
                return true;
            }
        }
        // Any other left click goes to the scroller.
        return parcelScroll.mouseClicked(mx, my);
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        return parcelScroll.mouseDragged(my);
    }

    @Override
    void mouseReleased() {
        parcelScroll.mouseReleased();
    }

    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        // One wheel step scrolls one row; the sign is flipped so a positive delta moves toward the
        // top. The event is claimed even when the form is showing.
        parcelScroll.scrollBy(-delta * PARCEL_ROW);
        return true;
    }
}
