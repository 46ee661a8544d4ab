/*
 * Draws the profile tab of a ProgressScreen and handles its input. It shows a left column with the
 * player, the coin balance, lifetime counters and per-board progress; a two-column grid of skill
 * plaques under a header with Market and Progression buttons; and a lower area that holds either a
 * scrolling history list or an inline coin transfer form. Everything shown is read from
 * ClientState on each frame, and actions go to the server through Network.toServer as
 * Packets.SellSkill or Packets.Transfer. Two fields set the mode: `selling` opens a modal sell
 * dialog that takes every click and scroll, and `transferring` swaps the history list for the
 * transfer form and makes its edit boxes visible. mouseClicked, dialogClicked and transferClicked
 * repeat the geometry of the render methods, so the two must change together. init must run before
 * shown or hidden, because both use the boxes it creates.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientState;
import com.dralenor.data.Offers;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.server.WorldService;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;

/**
 * Profile tab: player identity, the balance with its lifetime counters, board
 * progress, the skills with their sell-back dialog, the hooks to the Market,
 * Progression and Bay, and the inline coin transfer panel.
 */
final class ProfileTab extends Tab {
	/**
	 * The side column is 112 wide and the main area starts 8 px past it at 120; 120 + 256 gives
	 * the 376-wide tab that the sell dialog's backdrop covers.
	 */
	private static final int SIDE_W = 112;
	private static final int MAIN_X = 120;
	private static final int MAIN_W = 256;

	/**
	 * Plaques step 130 across (126 plus a 4 px gap) and SKILL_H + 4 = 24 down; renderSkills and
	 * mouseClicked both use these steps.
	 */
	private static final int SKILL_W = 126;
	private static final int SKILL_H = 20;

	/**
	 * The history or transfer area starts 122 below cy() and is 68 tall, so it ends at 190, the
	 * same height as the side column.
	 */
	private static final int HIST_Y = 122;
	private static final int HIST_ROW = 11;
	/**
	 * Holds the pixel scroll offset of the history list; render, drag, release and scroll all go
	 * through this one instance.
	 */
	private final Scroller history = new Scroller();

	/** Non-null while the sell-back confirmation dialog is up. */
	private Skill selling;

	/** Transfer panel state; the panel replaces the history list while open. */
	private boolean transferring;
	/**
	 * The boxes are recreated by init, while typedName and amount outlive them: init hands the
	 * saved values to the new boxes, so a draft survives a re-init.
	 */
	private EditBox nameBox;
	private EditBox amountBox;
	private String typedName = "";
	/**
	 * Capped at 1,000,000 by both the amount box callback and the quick chips.
	 */
	private int amount;
	/**
	 * Quick-add chip values; quickLabel renders them as "+100", "+1K" and "+10K".
	 */
	private static final int[] QUICK = { 100, 1000, 10000 };

	ProfileTab(ProgressScreen screen) {
		super(screen);
	}

	@Override
	void init() {
		int fx = cx() + MAIN_X;
		int ty = cy() + HIST_Y;
		// Placed 2 px inside the 110 by 14 recipient frame that renderTransfer draws at fx + 64,
		// fy + 5.
		nameBox = screen.addBox(new EditBox(font, fx + 66, ty + 9, 104, 10, tr("transfer.to")));
		nameBox.m_94182_(false);
		nameBox.m_94199_(16);
		nameBox.m_94202_(0xFFE9ECF2);
		nameBox.m_257771_(tr("transfer.to.hint").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
		nameBox.m_94144_(typedName);
		// The callback copies each string it receives into typedName, which recipient(), cycle()
		// and the status line read.
		nameBox.m_94151_(s -> typedName = s);
		nameBox.m_94194_(false);
		// Sits inside the 66-wide amount frame at fx + 64, to the right of the coin sprite drawn
		// at fx + 67.
		amountBox = screen.numberBox(fx + 66 + 12, ty + 27, 50, 7);
		// A zero amount is passed as an empty string rather than "0".
		amountBox.m_94144_(amount > 0 ? String.valueOf(amount) : "");
		// Parsed values above the cap are clamped, so typing 2500000 leaves amount at 1,000,000.
		amountBox.m_94151_(s -> amount = Math.min(1_000_000, ProgressScreen.parse(s)));
	}

	@Override
	void shown() {
		// Restores box visibility from transferring, so a tab left with the transfer panel open
		// comes back with it open.
		showBoxes();
	}

	@Override
	void hidden() {
		// Leaving the tab drops any pending sale, but transferring, typedName and amount are kept
		// for the next visit.
		selling = null;
		nameBox.m_94194_(false);
		amountBox.m_94194_(false);
	}

	private void showBoxes() {
		nameBox.m_94194_(transferring);
		amountBox.m_94194_(transferring);
	}

	/**
	 * The single place that toggles the panel; opening focuses the name box and closing drops
	 * focus.
	 */
	private void setTransferring(boolean on) {
		transferring = on;
		showBoxes();
		if (on) screen.focusBox(nameBox);
		else screen.unfocus();
	}

	/** The typed name resolved to the authoritative recipient, or null. */
	private String recipient() {
		// Matches case-insensitively after stripping spaces and returns the list's own spelling,
		// so " alex " finds "Alex" and yields "Alex"; the first match wins, and an empty list
		// gives null.
		String typed = typedName.strip();
		for (String name : ClientState.recipients)
			if (name.equalsIgnoreCase(typed)) return name;
		return null;
	}

	/** Step through the recipient list from the current position, filling in
	 *  the exact name. */
	private void cycle(int dir) {
		// An exact match picks the current index, and a prefix match makes the step land on that
		// match. With [Alex, Bea, Cody]: typed "be" and dir +1 gives idx 0 and then Bea; typed
		// "Bea" and dir +1 gives Cody.
		var list = ClientState.recipients;
		if (list.isEmpty()) return;
		int idx = -1;
		String typed = typedName.strip().toLowerCase(Locale.ROOT);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).toLowerCase(Locale.ROOT).equals(typed)) idx = i;
		if (idx < 0) { // partial prefix jumps near the first real match
			for (int i = 0; i < list.size() && idx < 0; i++)
				if (list.get(i).toLowerCase(Locale.ROOT).startsWith(typed)) idx = dir > 0 ? i - 1 : i + 1;
			// With no match at all, a forward step lands on the first name and a backward step
			// from 0 wraps to the last.
			if (idx < 0) idx = dir > 0 ? -1 : 0;
		}
		// floorMod keeps the result in range in both directions: from Alex with dir -1,
		// floorMod(-1, 3) = 2 picks Cody.
		idx = Math.floorMod(idx + dir, list.size());
		nameBox.m_94144_(list.get(idx));
	}

	private static String quickLabel(int value) {
		// Integer division drops the remainder, so 1500 would also read "+1K".
		return value >= 1000 ? "+" + value / 1000 + "K" : "+" + value;
	}

	/** The transfer fee for the given amount. */
	private static int fee(int value) {
		// Non-positive amounts cost nothing and skip WorldService.transferFee; both the preview
		// and the click check call this, so they agree.
		return value <= 0 ? 0 : WorldService.transferFee(value);
	}

	// --- Rendering ----------------------------------------------------------

	@Override
	void render(GuiGraphics g, int mx, int my, float pt) {
		// Hover effects are suppressed behind the sell dialog.
		int hx = selling == null ? mx : -1000;
		// -1000 lies outside every hit box, so the panes show no hover or tooltip behind the
		// dialog, which alone gets the real coordinates.
		int hy = selling == null ? my : -1000;
		renderSide(g, hx, hy);
		renderSkills(g, hx, hy);
		renderHistory(g, hx, hy);
		// Drawn last so it lies over the panes.
		if (selling != null) renderSellDialog(g, mx, my);
	}

	/** Instant sale value of a skill at its current XP. */
	private int salePrice(Skill skill) {
		// Used by the tooltip hint, the dialog, the confirm gate and the packet, so all of them
		// use the same figure.
		return Skill.saleValue(ClientState.skillXp[skill.ordinal()], ClientState.skillPerXp);
	}

	// --- Sell-back confirmation ----------------------------------------------

	/** Dialog geometry, centered in the main area. */
	private static final int DLG_W = 220;
	private static final int DLG_H = 112;

	private int dx() {
		// Centers the 220-wide dialog in the 256-wide main area: (256 - 220) / 2 = 18.
		return cx() + MAIN_X + (MAIN_W - DLG_W) / 2;
	}

	private int dy() {
		// Centers the dialog in the 190-tall tab: (190 - 112) / 2 = 39.
		return cy() + (190 - DLG_H) / 2;
	}

	/** Modal confirmation dialog over a skill sale; selling takes a second
	 *  deliberate click. */
	private void renderSellDialog(GuiGraphics g, int mx, int my) {
		Skill skill = selling;
		int xp = ClientState.skillXp[skill.ordinal()];
		int level = Skill.level(xp);
		int price = salePrice(skill);
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 300); // above the rest of the tab
		// Spans the whole 376 by 190 tab, including the side column, behind the dialog.
		g.m_280509_(cx(), cy(), cx() + 376, cy() + 190, 0xC0080A0E);
		int x = dx(), y = dy();
		int ix0 = x + 10, ix1 = x + DLG_W - 10;
		UI.panel(g, x, y, DLG_W, DLG_H, 0xFF1B202A, 0xFF465368);
		g.m_280509_(x + 1, y + 1, x + DLG_W - 1, y + 3, skill.color);
		UI.text(g, font, str("profile.sell.title"), ix0, y + 9, 0xFF8892A4);
		// Identity row: skill icon, name and current level.
		UI.panel(g, ix0, y + 22, 24, 24, 0xFF0C0F14, 0xFF2C3442);
		g.m_280480_(skill.icon(), ix0 + 4, y + 26);
		UI.fitted(g, font, skill.displayName().getString(), ix0 + 30, y + 23, ix1 - ix0 - 30, 0xFFE9ECF2);
		UI.fitted(g, font, str("profile.sell.level", level, UI.number(xp)),
				ix0 + 30, y + 35, ix1 - ix0 - 30, skill.color);
		// The price and the conversion rate.
		UI.text(g, font, str("profile.sell.price"), ix0, y + 54, 0xFF8892A4);
		UI.coinsRight(g, font, ix1, y + 54, UI.number(price), 0xFFF6C445);
		UI.fitted(g, font, str("profile.sell.rate", String.format(Locale.ROOT, "%.3f",
				ClientState.skillPerXp)), ix0, y + 65, ix1 - ix0, 0xFF5A6373);
		// Warning about what the sale costs.
		wrapped(g, tr("profile.sell.warning"), ix0, y + 76, ix1 - ix0, 1, 0xFFEA6A5E, false);
		// The button row sits 22 above the bottom; Cancel is 70 wide and Confirm fills the rest
		// from ix0 + 74, the same rectangles dialogClicked tests.
		int by = y + DLG_H - 22;
		UI.button(g, font, ix0, by, 70, 16, tr("profile.sell.cancel"), mx, my, true, false);
		UI.button(g, font, ix0 + 74, by, ix1 - ix0 - 74, 16,
				tr("profile.sell.confirm", UI.number(price)), mx, my, price > 0, true);
		g.m_280168_().m_85849_();
	}

	private boolean dialogClicked(double mx, double my) {
		int x = dx(), y = dy();
		int ix0 = x + 10, ix1 = x + DLG_W - 10;
		int by = y + DLG_H - 22;
		// The price is read again at click time and sent with the skill's ordinal; if it has
		// fallen to zero, the dialog closes without sending.
		if (UI.inside(mx, my, ix0 + 74, by, ix1 - ix0 - 74, 16)) {
			int price = salePrice(selling);
			if (price > 0) {
				Network.toServer(new Packets.SellSkill(selling.ordinal(), price));
				UI.click();
			}
			selling = null;
			return true;
		}
		// Cancel and any click outside the dialog close it; clicks inside but off both buttons
		// leave it open.
		if (UI.inside(mx, my, ix0, by, 70, 16) || !UI.inside(mx, my, x, y, DLG_W, DLG_H)) {
			selling = null;
			UI.click();
		}
		// Returns true on every path, so no click reaches the tab beneath while the dialog is up.
		return true;
	}

	/** Left column: who you are, the balance with its lifetime counters, and
	 *  the per-board progress. */
	private void renderSide(GuiGraphics g, int mx, int my) {
		int x = cx(), y = cy();
		UI.panel(g, x, y, SIDE_W, 190, 0xFF1B202A, 0xFF2C3442);
		int ix0 = x + 8, ix1 = x + SIDE_W - 8;
		int iw = ix1 - ix0;

		// Identity.
		if (mc.f_91074_ != null) {
			int fx = x + SIDE_W / 2 - 16;
			UI.rect(g, fx - 1, y + 7, 34, 34, 0xFF465368);
			PlayerFaceRenderer.m_280354_(g, mc.f_91074_.m_108560_(), fx, y + 8, 32);
			String name = UI.fit(font, mc.f_91074_.m_36316_().getName(), iw);
			UI.textCentered(g, font, name, x + SIDE_W / 2, y + 45, 0xFFE9ECF2);
		}

		// The ⛃ balance: large, with the lifetime counters beneath it.
		g.m_280509_(ix0, y + 57, ix1, y + 58, 0xFF2C3442);
		UI.text(g, font, str("profile.balance"), ix0, y + 62, 0xFF8892A4);
		UI.sprite(g, UI.Sprite.COIN_BIG, ix0, y + 72);
		UI.fitted(g, font, UI.compact(ClientState.coins), ix0 + 20, y + 76, iw - 20,
				ClientState.coins < 0 ? 0xFFEA6A5E : 0xFFF6C445);
		// Counter rows are 10 apart: earned at 93, spent 103, tasks 113, day 123, which keeps them
		// clear of the divider at 134.
		int ry = y + 93;
		ry = stat(g, ix0, ix1, ry, "profile.earned", UI.compact(ClientState.earned), 0xFF5FD38D);
		ry = stat(g, ix0, ix1, ry, "profile.spent", UI.compact(ClientState.spent), 0xFFEA6A5E);
		ry = stat(g, ix0, ix1, ry, "profile.tasks_done", UI.number(ClientState.tasksDone), 0xFFE9ECF2);
		// Divides by 24000 and counts from 1, so 30000 gives day 2; it shows 0 when mc.f_91073_ is
		// null.
		long day = mc.f_91073_ == null ? 0L : Math.floorDiv(mc.f_91073_.m_46468_(), 24000L) + 1L;
		stat(g, ix0, ix1, ry, "profile.day", UI.number(day), 0xFFE9ECF2);

		// Per-board completion.
		g.m_280509_(ix0, y + 134, ix1, y + 135, 0xFF2C3442);
		int by = y + 139;
		for (Board board : Board.VALUES) {
			// total is clamped to 1 so the fraction never divides by zero; the label still shows
			// the real size, so an empty board reads "0/0" with an empty yellow bar.
			int done = ClientState.done(board), total = Math.max(1, ClientState.board(board).size());
			UI.fitted(g, font, board.displayName().getString(), ix0, by, iw - 34, 0xFF8892A4);
			UI.textRight(g, font, done + "/" + ClientState.board(board).size(), ix1, by, 0xFFE9ECF2);
			// The hover zone below spans the 14 px of label and bar; rows advance 17.
			UI.bar(g, ix0, by + 10, iw, 3, done / (float) total, done >= total ? 0xFF5FD38D : 0xFFF6C445);
			// Hovering the daily board shows the sweep bonus.
			if (board == Board.DAILY && ClientState.sweepBonus > 0 && UI.inside(mx, my, ix0, by, iw, 14))
				screen.tooltip(List.of(Component.m_237115_("gui.progressing.sweep.title").m_130940_(ChatFormatting.GOLD),
						Component.m_237110_(ClientState.sweepClaimed ? "gui.progressing.sweep.claimed"
								: "gui.progressing.sweep.desc", UI.number(ClientState.sweepBonus))
								.m_130940_(ChatFormatting.GRAY)));
			by += 17;
		}
	}

	/** A label / value counter row; returns the next row's y. */
	private int stat(GuiGraphics g, int ix0, int ix1, int y, String key, String value, int color) {
		int vw = font.m_92895_(value);
		// The label is squeezed to leave the value's width plus a 4 px gap.
		UI.fitted(g, font, str(key), ix0, y, ix1 - ix0 - vw - 4, 0xFF8892A4);
		UI.textRight(g, font, value, ix1, y, color);
		return y + 10;
	}

	/** The skills: plaques two per row with level and XP. */
	private void renderSkills(GuiGraphics g, int mx, int my) {
		int x0 = cx() + MAIN_X, y0 = cy();
		UI.text(g, font, str("profile.skills"), x0, y0 + 1, 0xFF8892A4);
		// The Market and Progression hooks sit on the same header line.
		renderMarketButton(g, mx, my, x0 + MAIN_W - 76, y0 - 1);
		renderProgressionButton(g, mx, my, progressionButtonX(), y0 - 1);

		for (int i = 0; i < Skill.VALUES.length; i++) {
			Skill skill = Skill.VALUES[i];
			// Index 3, for example, lands in column 1, row 1: x0 + 130 and y0 + 13 + 24 = y0 + 37.
			int x = x0 + (i % 2) * 130, y = y0 + 13 + (i / 2) * (SKILL_H + 4);
			boolean hovered = UI.inside(mx, my, x, y, SKILL_W, SKILL_H);
			UI.panel(g, x, y, SKILL_W, SKILL_H, hovered ? 0xFF232A36 : 0xFF1B202A,
					hovered ? 0xFF465368 : 0xFF2C3442);
			int xp = ClientState.skillXp[i];
			int level = Skill.level(xp);
			// Level 50 is treated as the top, so the bar is drawn full instead of using into /
			// need.
			boolean maxed = level >= 50;
			int into = Skill.xpInLevel(xp), need = Skill.xpToNext(level);

			g.m_280480_(skill.icon(), x + 2, y + 2);
			String lv = str("profile.level", level);
			int lvw = font.m_92895_(lv);
			UI.fitted(g, font, skill.displayName().getString(), x + 22, y + 3, 104 - lvw - 8, 0xFFE9ECF2);
			UI.textRight(g, font, lv, x + SKILL_W - 4, y + 3, skill.color);
			UI.bar(g, x + 22, y + 14, 100, 2, maxed ? 1f : into / (float) need, skill.color);

			if (hovered) {
				List<Component> lines = new ArrayList<>();
				lines.add(skill.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
				lines.add(skill.description().m_6881_().m_130940_(ChatFormatting.GRAY));
				lines.add(Component.m_237119_());
				lines.add(maxed
						? tr("profile.skill.maxed").m_6881_().m_130940_(ChatFormatting.GREEN)
						: tr("profile.skill.xp", UI.number(into), UI.number(need)).m_6881_()
						.m_130940_(ChatFormatting.GRAY));
				// Commerce shows its discount, converted from permille by percent(); every other
				// skill shows a task bonus.
				if (skill == Skill.COMMERCE)
					lines.add(tr("profile.skill.bonus.commerce",
							percent(Skill.discountPermille(level))).m_6881_().m_130940_(ChatFormatting.GREEN));
				else
					lines.add(tr("profile.skill.bonus.task", Skill.taskBonusPercent(level) + "%").m_6881_().m_130940_(ChatFormatting.GREEN));
				// The sellback price as an at-a-glance hint; clicking the
				// plaque asks for confirmation.
				int price = salePrice(skill);
				// The hint appears only when a sale is possible, matching the click gate in
				// mouseClicked.
				if (price > 0) {
					lines.add(Component.m_237119_());
					lines.add(tr("profile.skill.sell", UI.number(price))
							.m_6881_().m_130940_(ChatFormatting.GOLD));
				}
				screen.tooltip(lines);
			}
		}
	}

	/** The Progression hook, left of the Market button. */
	private int progressionButtonX() {
		// The Market button starts at x0 + 180; 4 px of gap and 82 px of width put this one at x0
		// + 94.
		return cx() + MAIN_X + MAIN_W - 76 - 4 - 82;
	}

	private void renderProgressionButton(GuiGraphics g, int mx, int my, int x, int y) {
		boolean hovered = UI.inside(mx, my, x, y, 82, 12);
		UI.panel(g, x, y, 82, 12, hovered ? 0xFF1C4A2C : 0xFF143822, hovered ? 0xFF7CF0A0 : 0xFF2C7A48);
		UI.sprite(g, UI.Sprite.SP, x + 3, y + 2);
		UI.fitted(g, font, str("profile.progression"), x + 15, y + 2, 82 - 18, hovered ? 0xFFE9ECF2 : 0xFF7CF0A0);
		int waiting = ProgressionTab.waiting();
		// A small marker in the top-right corner flags waiting items.
		if (waiting > 0) g.m_280509_(x + 82 - 4, y + 1, x + 82 - 1, y + 4, 0xFFF6C445);
		if (hovered) {
			List<Component> lines = new ArrayList<>();
			lines.add(tr("profile.progression").m_6881_().m_130940_(ChatFormatting.GREEN));
			lines.add(tr("profile.progression.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
			lines.add(tr("perk.sp.amount", UI.number(ClientState.sp))
					.m_6881_().m_130940_(ChatFormatting.DARK_GREEN));
			if (waiting > 0)
				lines.add(tr("progression.waiting", waiting)
						.m_6881_().m_130940_(ChatFormatting.GOLD));
			screen.tooltip(lines);
		}
	}

	/** The Market hook, on the skills header line. */
	private void renderMarketButton(GuiGraphics g, int mx, int my, int x, int y) {
		boolean hovered = UI.inside(mx, my, x, y, 76, 12);
		UI.panel(g, x, y, 76, 12, hovered ? 0xFF16404E : 0xFF10303B, hovered ? 0xFF5FD4F0 : 0xFF1F6E86);
		UI.sprite(g, UI.Sprite.TC, x + 3, y + 2);
		UI.fitted(g, font, str("profile.market"), x + 15, y + 2, 76 - 18, hovered ? 0xFFE9ECF2 : 0xFF5FD4F0);
		if (hovered)
			screen.tooltip(List.of(tr("profile.market").m_6881_().m_130940_(ChatFormatting.AQUA),
					tr("profile.market.desc").m_6881_().m_130940_(ChatFormatting.GRAY),
					tr("tc.exact", UI.tcAmount(ClientState.tc))
							.m_6881_().m_130940_(ChatFormatting.DARK_AQUA)));
	}

	private static String percent(int permille) {
		// Permille to a percent with one decimal when needed: 125 gives "12.5%" and 120 gives
		// "12%".
		return permille % 10 == 0 ? permille / 10 + "%" : permille / 10 + "." + permille % 10 + "%";
	}

	/** The Bay hook, on the history header line. */
	private int bayButtonX() {
		// Right-aligned in the main area, 64 wide.
		return cx() + MAIN_X + MAIN_W - 64;
	}

	private int bayButtonY() {
		// 14 px above the history area, on the header text line drawn at y - 11.
		return cy() + HIST_Y - 14;
	}

	private void renderBayButton(GuiGraphics g, int mx, int my) {
		int x = bayButtonX(), y = bayButtonY();
		boolean hovered = UI.inside(mx, my, x, y, 64, 12);
		UI.panel(g, x, y, 64, 12, hovered ? 0xFF4A3216 : 0xFF38250F,
				hovered ? 0xFFF0A048 : 0xFF8A5420);
		// Avatar 0 is used when there is no bay account.
		Avatars.draw(g, ClientState.bay.account ? ClientState.bay.avatar : 0, x + 3, y + 2, 1);
		UI.fitted(g, font, str("profile.bay"), x + 14, y + 2, 64 - 17,
				hovered ? 0xFFE9ECF2 : 0xFFF0A048);
		int waiting = ClientState.bay.waiting();
		if (waiting > 0) g.m_280509_(x + 64 - 4, y + 1, x + 64 - 1, y + 4, 0xFFF6C445);
		if (hovered) {
			List<Component> lines = new ArrayList<>();
			lines.add(tr("profile.bay").m_6881_().m_130940_(ChatFormatting.GOLD));
			lines.add(tr("profile.bay.desc").m_6881_().m_130940_(ChatFormatting.GRAY));
			if (waiting > 0) lines.add(tr("bay.waiting", waiting)
					.m_6881_().m_130940_(ChatFormatting.YELLOW));
			screen.tooltip(lines);
		}
	}

	/** The Transfer hook, left of the Bay button. Toggles the inline panel. */
	private int transferButtonX() {
		// 4 px of gap plus this button's own 70 px width.
		return bayButtonX() - 4 - 70;
	}

	private void renderTransferButton(GuiGraphics g, int mx, int my) {
		int x = transferButtonX(), y = bayButtonY();
		boolean hovered = UI.inside(mx, my, x, y, 70, 12);
		boolean active = transferring;
		UI.panel(g, x, y, 70, 12, active ? 0xFF3A2F14 : hovered ? 0xFF2E2614 : 0xFF241E10,
				active || hovered ? 0xFFF6C445 : 0xFF9A7420);
		UI.sprite(g, UI.Sprite.COIN, x + 3, y + 2);
		UI.fitted(g, font, str(active ? "transfer.back" : "transfer.button"), x + 14, y + 2, 70 - 17,
				active || hovered ? 0xFFE9ECF2 : 0xFFF6C445);
		if (hovered)
			screen.tooltip(List.of(tr("transfer.title").m_6881_().m_130940_(ChatFormatting.GOLD),
					tr("transfer.desc", "3%").m_6881_().m_130940_(ChatFormatting.GRAY)));
	}

	/** The inline transfer panel — recipient + amount + send, in place of the
	 *  history list. Server gates have the final word; the button state here
	 *  mirrors them for instant feedback. */
	private void renderTransfer(GuiGraphics g, int mx, int my) {
		int fx = cx() + MAIN_X, fy = cy() + HIST_Y;
		int ix0 = fx + 8, ix1 = fx + MAIN_W - 8;
		// The same 256 by 68 footprint as the history panel it replaces.
		UI.panel(g, fx, fy, MAIN_W, 68, 0xFF1B202A, 0xFF9A7420);

		// Row 1: recipient with cycle buttons and a live status.
		String to = recipient();
		boolean known = to != null;
		int ty = fy + 9;
		UI.text(g, font, str("transfer.to"), ix0, ty, 0xFF8892A4);
		UI.button(g, font, fx + 48, fy + 5, 14, 14, Component.m_237113_("<"),
				mx, my, !ClientState.recipients.isEmpty(), false);
		UI.panel(g, fx + 64, fy + 5, 110, 14, 0xFF0C0F14,
				nameBox.m_93696_() ? 0xFF9A7420 : known ? 0xFF5FD38D : 0xFF2C3442);
		UI.button(g, font, fx + 176, fy + 5, 14, 14, Component.m_237113_(">"),
				mx, my, !ClientState.recipients.isEmpty(), false);
		// Blank input shows the recipient count; otherwise it shows whether the typed name
		// resolves.
		String status = typedName.isBlank()
				? str("transfer.players", ClientState.recipients.size())
				: known ? str("transfer.found") : str("transfer.unknown");
		UI.fitted(g, font, status, fx + 194, ty, ix1 - fx - 194,
				typedName.isBlank() ? 0xFF5A6373 : known ? 0xFF5FD38D : 0xFFEA6A5E);

		// Row 2: amount + quick chips.
		int ay = fy + 27;
		UI.text(g, font, str("transfer.amount"), ix0, ay, 0xFF8892A4);
		UI.panel(g, fx + 64, fy + 23, 66, 14, 0xFF0C0F14, amountBox.m_93696_() ? 0xFF9A7420 : 0xFF2C3442);
		UI.sprite(g, UI.Sprite.COIN, fx + 67, fy + 25);
		int cxp = fx + 134;
		for (int chip : QUICK) {
			UI.button(g, font, cxp, fy + 23, 38, 14, Component.m_237113_(quickLabel(chip)),
					mx, my, true, false);
			cxp += 40;
		}

		// Row 3: the fee line + the total the sender will lose.
		int sy = fy + 42;
		int f = fee(amount);
		// Summed as a long so a large fee cannot overflow int; if the fee were 30, then 1000 sent
		// against a balance of 1020 would total 1030 and fail.
		long total = (long) amount + f;
		boolean affordable = total <= ClientState.coins;
		// px advances by each call's return value, chaining the fee, " = " and the total on one
		// line.
		int px = ix0 + UI.text(g, font, str("transfer.fee", "3%"), ix0, sy, 0xFF5A6373);
		px += UI.coins(g, font, px + 3, sy, UI.number(f), 0xFF8892A4) + 3;
		px += UI.text(g, font, " = ", px, sy, 0xFF5A6373);
		UI.coins(g, font, px, sy, UI.number(total), amount <= 0 ? 0xFF5A6373
				: affordable ? 0xFFF6C445 : 0xFFEA6A5E);

		// Send — the server gates have the final word; these states mirror them.
		boolean can = known && amount > 0 && affordable;
		// The label shows the first unmet condition in order: recipient, amount, then funds.
		Component label = !known ? tr("transfer.pick")
				: amount <= 0 ? tr("transfer.enter")
				: !affordable ? tr("shop.too_poor")
				: tr("transfer.send", UI.number(amount), to);
		// The send button is anchored at the bottom right, 18 px above the panel's bottom edge,
		// and transferClicked tests the same rectangle.
		boolean overSend = UI.button(g, font, ix1 - 150, fy + 68 - 18, 150, 14, label, mx, my, can, true);
		// The after-balance on hover; red when over budget.
		if (overSend && amount > 0)
			screen.tooltip(List.of(tr("transfer.title").m_6881_().m_130940_(ChatFormatting.GOLD),
					tr("transfer.after", UI.number(ClientState.coins - total))
							.m_6881_().m_130940_(affordable ? ChatFormatting.GRAY : ChatFormatting.RED)));
		// Cancel — the panel's other way out, styled quiet.
		UI.button(g, font, ix0, fy + 68 - 18, 60, 14, tr("transfer.cancel"),
				mx, my, true, false);
	}

	private boolean transferClicked(double mx, double my) {
		int fx = cx() + MAIN_X, fy = cy() + HIST_Y;
		int ix0 = fx + 8, ix1 = fx + MAIN_W - 8;
		if (UI.inside(mx, my, fx + 48, fy + 5, 14, 14)) { cycle(-1); UI.click(); return true; }
		if (UI.inside(mx, my, fx + 176, fy + 5, 14, 14)) { cycle(1); UI.click(); return true; }
		// Focusing a box returns false, so the click is not consumed here.
		if (UI.inside(mx, my, fx + 64, fy + 5, 110, 14)) { screen.focusBox(nameBox); return false; }
		if (UI.inside(mx, my, fx + 64, fy + 23, 66, 14)) { screen.focusBox(amountBox); return false; }
		int cxp = fx + 134;
		for (int chip : QUICK) {
			if (UI.inside(mx, my, cxp, fy + 23, 38, 14)) {
				// Chips add and clamp: 995,000 plus 10,000 gives 1,000,000.
				amount = Math.min(1_000_000, amount + chip);
				amountBox.m_94144_(String.valueOf(amount));
				UI.click();
				return true;
			}
			cxp += 40;
		}
		if (UI.inside(mx, my, ix0, fy + 68 - 18, 60, 14)) { setTransferring(false); UI.click(); return true; }
		if (UI.inside(mx, my, ix1 - 150, fy + 68 - 18, 150, 14)) {
			String to = recipient();
			// Repeats the render checks at click time; on success the amount is cleared and the
			// panel closed, but typedName is kept.
			if (to != null && amount > 0 && (long) amount + fee(amount) <= ClientState.coins) {
				Network.toServer(new Packets.Transfer(to, amount));
				amount = 0;
				amountBox.m_94144_("");
				setTransferring(false);
				UI.click();
			}
			// A click on the send button is consumed even when nothing is sent.
			return true;
		}
		// Consumes any other click inside the panel.
		return UI.inside(mx, my, fx, fy, MAIN_W, 68);
	}

	/** The recent activity log. */
	private void renderHistory(GuiGraphics g, int mx, int my) {
		int x = cx() + MAIN_X, y = cy() + HIST_Y;
		UI.text(g, font, str(transferring ? "transfer.title" : "profile.history"), x, y - 11,
				transferring ? 0xFFF6C445 : 0xFF8892A4);
		// The header buttons are drawn in both modes, so the panel can always be toggled.
		renderBayButton(g, mx, my);
		renderTransferButton(g, mx, my);
		if (transferring) { renderTransfer(g, mx, my); return; }

		UI.panel(g, x, y, MAIN_W, 68, 0xFF1B202A, 0xFF2C3442);
		List<Offers.HistoryEntry> entries = ClientState.history;
		int listHeight = 64;
		// Content height is 11 px per entry, scrolled within a 64 px view.
		history.layout(x + MAIN_W - 7, y + 3, 62, entries.size() * HIST_ROW, listHeight);
		if (entries.isEmpty()) {
			UI.textCentered(g, font, UI.fit(font, str("profile.history.empty"), MAIN_W - 12),
					x + MAIN_W / 2, y + 34 - 4, 0xFF5A6373);
			return;
		}
		g.m_280588_(x + 1, y + 2, x + MAIN_W - 1, y + 2 + listHeight);
		int amountRight = x + MAIN_W - 12;
		for (int i = 0; i < entries.size(); i++) {
			int ry = y + 3 + i * HIST_ROW - history.offset();
			// Skips rows that lie wholly outside the panel.
			if (ry + HIST_ROW < y || ry > y + 68) continue;
			Offers.HistoryEntry entry = entries.get(i);
			g.m_280509_(x + 5, ry + 2, x + 8, ry + 5, entry.kind().color);
			// The absolute value is taken as a long, so the most negative int still gets a
			// positive magnitude; -250 renders as "-" followed by compact(250).
			String amount = (entry.amount() >= 0 ? "+" : "-") + UI.compact(Math.abs((long) entry.amount()));
			int amountW = UI.coinsRight(g, font, amountRight, ry, amount,
					entry.amount() >= 0 ? 0xFF5FD38D : 0xFFEA6A5E);
			UI.fitted(g, font, entry.text().getString(), x + 12, ry,
					amountRight - amountW - 6 - (x + 12), 0xFFE9ECF2);
		}
		g.m_280618_();
		history.render(g, mx, my);
		// The right 10 px are left to the scrollbar, so hovering it shows no entry tooltip.
		if (UI.inside(mx, my, x, y, MAIN_W - 10, 68)) {
			// With offset 0, a pointer at y + 28 gives 25 / 11 = 2, the third entry.
			int idx = (my - y - 3 + history.offset()) / HIST_ROW;
			if (my >= y + 3 && idx >= 0 && idx < entries.size()) {
				Offers.HistoryEntry entry = entries.get(idx);
				screen.tooltip(List.of(entry.text(),
						tr("profile.history.day", UI.number(entry.day() + 1L))
								.m_6881_().m_130940_(ChatFormatting.DARK_GRAY)));
			}
		}
	}

	// --- Input --------------------------------------------------------------

	@Override
	boolean mouseClicked(double mx, double my, int button) {
		// The open dialog takes clicks of every button before the left-button filter.
		if (selling != null) return dialogClicked(mx, my);
		// Apart from the dialog, only the left button acts.
		if (button != 0) return false;
		int x0 = cx() + MAIN_X, y0 = cy();
		// Market hook in the skills header line.
		if (UI.inside(mx, my, x0 + MAIN_W - 76, y0 - 1, 76, 12)) {
			screen.openMarket(ProgressScreen.MARKET_FIRST);
			return true;
		}
		if (UI.inside(mx, my, progressionButtonX(), y0 - 1, 82, 12)) {
			screen.openProgression(ProgressScreen.PROGRESSION_FIRST);
			return true;
		}
		// Bay hook in the history header line.
		if (UI.inside(mx, my, bayButtonX(), bayButtonY(), 64, 12)) {
			screen.openBay(ProgressScreen.BAY_FIRST);
			return true;
		}
		if (UI.inside(mx, my, transferButtonX(), bayButtonY(), 70, 12)) {
			setTransferring(!transferring);
			UI.click();
			return true;
		}
		// The transfer panel occupies the history area while it is open.
		if (transferring && UI.inside(mx, my, cx() + MAIN_X, cy() + HIST_Y, MAIN_W, 68))
			return transferClicked(mx, my);
		for (int i = 0; i < Skill.VALUES.length; i++) {
			int x = x0 + (i % 2) * 130, y = y0 + 13 + (i / 2) * (SKILL_H + 4);
			if (UI.inside(mx, my, x, y, SKILL_W, SKILL_H)) {
				// Open the confirmation dialog; a zero price cannot sell.
				if (salePrice(Skill.VALUES[i]) > 0) {
					selling = Skill.VALUES[i];
					UI.click();
				}
				return true;
			}
		}
		// Clicks that miss everything else go to the history scroller.
		return history.mouseClicked(mx, my);
	}

	@Override
	boolean mouseDragged(double mx, double my) {
		return history.mouseDragged(my);
	}

	@Override
	void mouseReleased() {
		history.mouseReleased();
	}

	@Override
	boolean mouseScrolled(double mx, double my, double delta) {
		// Both modes swallow scrolling so the hidden history cannot move.
		if (selling != null || transferring) return true; // dialogs are modal
		int x = cx() + MAIN_X, y = cy() + HIST_Y;
		if (!UI.inside(mx, my, x, y, MAIN_W, 68)) return false;
		// One notch moves 22 px, two rows, with the sign inverted before it is passed.
		history.scrollBy(-delta * HIST_ROW * 2);
		return true;
	}
}
