/*
 * A tabbed container screen with 21 tabs split into five groups: main, market, progression, bay
 * and merchant. Only the current group's tabs are drawn in the header strip, and any group other
 * than main gets a back button that returns to tab 0. The static request() stores a tab, page and
 * argument, and the next constructed screen uses them once. Every frame, syncView copies the
 * current tab's view, service and focus into the menu, and it sends a Packets.View only when one
 * of them changed. Mouse input hits the back button and tab strip first and then goes to the
 * current tab; while an edit box is being typed in, every key goes to it.
 */
package com.dralenor.client.ui;

import com.dralenor.client.ClientSetup;
import com.dralenor.client.ClientState;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ProgressScreen extends AbstractContainerScreen<ProgressMenu> {

    public static final int WIDTH = 392;
    public static final int HEIGHT = 232;
    /** Height of the tab strip at the top of the panel. */
    public static final int HEADER = 28;
    /** Side padding of the content area. */
    public static final int PAD = 8;
    public static final int CONTENT_WIDTH = WIDTH - PAD * 2;
    /**
     * The content starts 6 below the header (see contentY) and keeps PAD free at the bottom: 232 -
     * 28 - 6 - 8 = 190.
     */
    public static final int CONTENT_HEIGHT = HEIGHT - HEADER - 6 - PAD;

    /**
     * The order must match the tabs array built in the constructor and the index constants below.
     * Each key becomes the label key "gui.progressing.tab." + key.
     */
    private static final String[] TAB_KEYS = {"profile", "tasks", "shop", "trader",
            "service", "invest", "rates", "recycle",
            "market.profile", "market.stores", "market.business", "market.trade", "market.rates", "market.bills",
            "progression.quests", "progression.perks",
            "bay.browse", "bay.chats", "bay.mine", "bay.account", "merchant"};
    private static final int TRADER_TAB = 3;
    /**
     * Indices into TAB_KEYS and tabs. The *_FIRST values and MERCHANT are group boundaries used by
     * group(), so moving a tab means updating them.
     */
    static final int MARKET_FIRST = 8;
    static final int MARKET_STORES = 9;
    static final int MARKET_BUSINESS = 10;
    static final int MARKET_TRADE = 11;
    static final int PROGRESSION_FIRST = 14;
    static final int BAY_FIRST = 16;
    static final int BAY_CHATS = 17;
    static final int BAY_MINE = 18;
    static final int BAY_ACCOUNT = 19;
    static final int MERCHANT = 20;
    private static final int TAB_GAP = 1;
    private static final int BALANCE_WIDTH = 52;
    private static final int MARKET_BALANCE_WIDTH = 124;
    private static final int BACK_WIDTH = 18;
    /**
     * How long feedback stays drawn after ClientState.feedbackTime, on the same Util.m_137550_()
     * clock that renderBalance divides by 1000.0.
     */
    private static final long FEEDBACK_TIME = 2600;

    /** Last opened tab, remembered in-session and reset on client restart. */
    private static int lastTab = 0;
    /** Page and argument requested for the next Business or Trade open; -1 = none. */
    private static int requestedPage = -1;
    /**
     * Read only together with requestedPage, and only by BusinessTab.open.
     */
    private static int requestedArg = -1;
    private static boolean merchantRequested; // set by request, cleared when the screen is created

    /**
     * Indexed exactly like TAB_KEYS. The label, x and width arrays are filled by layoutTabs, and
     * each tabX is relative to the panel's left edge.
     */
    private final Tab[] tabs;
    private final String[] tabLabels = new String[TAB_KEYS.length];
    private final int[] tabX = new int[TAB_KEYS.length];
    private final int[] tabWidth = new int[TAB_KEYS.length];
    private int current;

    /**
     * Values last sent to the server. A -1 differs from any real view, so the next syncView sends
     * a packet.
     */
    private int sentView = -1;
    private int sentService = -1;
    private int sentStore = -1;
    private int sentSlot = -1;
    /**
     * Saved in m_7286_ because renderBalance receives no mouse position.
     */
    private int balanceMouseX;
    private int balanceMouseY;

    /**
     * Collected during a frame and cleared at the start of m_88315_. The last tooltip() call in a
     * frame wins.
     */
    private List<FormattedCharSequence> tooltip;
    /**
     * A -1 means the value is not set yet, so the first frame snaps to the real value instead of
     * easing up from zero.
     */
    private double shownBalance = -1;
    private double shownTc = -1;
    /**
     * Starts at 0, so the first frame's dt is clamped to 0.1 seconds.
     */
    private long lastFrame;

    public ProgressScreen(ProgressMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = WIDTH;
        f_97727_ = HEIGHT;
        tabs = new Tab[]{
                new ProfileTab(this), new TasksTab(this), new ShopTab(this),
                new TraderTab(this), new ServiceTab(this), new InvestTab(this),
                new RatesTab(this), new RecycleTab(this),
                new MarketProfileTab(this), new StoresTab(this),
                new BusinessTab(this), new TradeTab(this), new MarketRatesTab(this),
                new BillsTab(this), new ProgressionTab(this), new PerksTab(this),
                new BayBrowseTab(this), new BayChatsTab(this), new BayMineTab(this),
                new BayAccountTab(this), new MerchantTab(this)
        };
        // Clamps lastTab into range, so a bad static value can never index outside tabs.
        current = Math.max(0, Math.min(tabs.length - 1, lastTab));
        // The merchant tab opens only right after request(2, …). Otherwise a reopen that
        // remembered MERCHANT falls back to tab 0.
        if (current == MERCHANT && !merchantRequested) current = 0;
        merchantRequested = false;
        // A pending page is applied only if the start tab is Business or Trade. It is cleared in
        // every case, so it is never applied twice.
        if (requestedPage >= 0) {
            if (current == MARKET_BUSINESS) ((BusinessTab) tabs[current]).open(requestedPage, requestedArg);
            else if (current == MARKET_TRADE) ((TradeTab) tabs[current]).open(requestedPage);
            requestedPage = -1;
        }
    }

    /** Makes the next opened screen start on the requested tab/page once. */
    public static void request(int tab, int page, int arg) {
        // Tab 2 selects merchant and leaves page and arg unused. Tab 3 maps page 0..3 to the Bay
        // tabs: request(3, 7, 0) clamps to 3 and opens BAY_ACCOUNT (19). Tab 1 opens Trade and any
        // other value opens Business, both with the page stored. For example, request(1, 2, 5)
        // later calls TradeTab.open(2) and ignores 5.
        if (tab == 2) { lastTab = MERCHANT; merchantRequested = true; return; }
        // tab 3: opens the Bay tab chosen by page.
        if (tab == 3) { lastTab = BAY_FIRST + Math.max(0, Math.min(3, page)); return; }
        lastTab = tab == 1 ? MARKET_TRADE : MARKET_BUSINESS;
        requestedPage = page;
        requestedArg = arg;
    }

    int contentX() {
        return f_97735_ + PAD;
    }

    int contentY() {
        return f_97736_ + HEADER + 6;
    }

    ProgressMenu progressMenu() {
        return f_97732_;
    }

    /**
     * Hands the box to the inherited m_142416_ and returns its result, so tabs can register
     * widgets through the screen.
     */
    EditBox addBox(EditBox box) {
        return m_142416_(box);
    }

    void focusBox(EditBox box) {
        // The previously focused box gets m_93692_(false) before focus moves, unless it is the
        // same box.
        if (m_7222_() instanceof EditBox old && old != box) {
            old.m_93692_(false);
        }
        m_7522_(box);
    }

    /** A borderless digits-only input. */
    EditBox numberBox(int x, int y, int width, int digits) {
        EditBox box = addBox(new EditBox(f_96547_, x, y, width, 10, Component.m_237119_()));
        box.m_94182_(false);
        box.m_94199_(digits);
        box.m_94202_(0xFFE9ECF2);
        // The filter allows only ASCII digits. The empty string passes because allMatch holds on
        // no characters.
        box.m_94153_(text -> text.chars().allMatch(c -> c >= '0' && c <= '9'));
        box.m_94194_(false);
        return box;
    }

    /**
     * Empty text, and text that overflows int such as "99999999999", both give 0.
     */
    static int parse(String text) {
        if (text.isEmpty()) return 0;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A {@code .} | {@code ,} decimal input with up to two fraction digits, stored in hundredths. */
    EditBox tcBox(int x, int y, int width, int digits) {
        // Three extra characters leave room for one separator and two fraction digits.
        EditBox box = numberBox(x, y, width, digits + 3);
        // With digits 4, "1234,5" and "12." pass, but "12.345" and "12345" are rejected.
        box.m_94153_(text -> text.matches("\\d{0," + digits + "}([.,]\\d{0,2})?"));
        return box;
    }

    /** Decimal TC text ({@code .} or {@code ,}) to whole hundredths. */
    static int parseTc(String text) {
        // The -1 limit keeps a trailing empty part: "7." splits into ["7", ""] and gives 700.
        // Parts after a second separator are ignored.
        String[] parts = text.replace(',', '.').split("\\.", -1);
        long whole = parts[0].isEmpty() ? 0 : parse(parts[0]);
        // The fraction is padded and then cut to two digits: "12,5" gives "50" and 1250 in total;
        // ".05" gives 5.
        String fraction = parts.length > 1 ? (parts[1] + "00").substring(0, 2) : "00";
        // whole is a long, so times 100 cannot overflow before the result is capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, whole * 100 + parse(fraction));
    }

    /** Whole hundredths to editable decimal text. */
    static String tcInput(long hundredths) {
        long whole = hundredths / 100;
        long fraction = hundredths % 100;
        // 1250 gives "12.50", 700 gives "7" and 5 gives "0.05". Locale.ROOT keeps the digits the
        // same whatever the player's locale is.
        return fraction == 0 ? String.valueOf(whole)
                : whole + "." + String.format(Locale.ROOT, "%02d", fraction);
    }

    void unfocus() {
        if (m_7222_() instanceof EditBox box) box.m_93692_(false);
        m_7522_(null);
    }

    void tooltip(List<Component> lines) {
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            // Each line is split by f_96547_.m_92923_ at a limit of 200, and the pieces are added
            // in order.
            wrapped.addAll(f_96547_.m_92923_(line, 200));
        }
        tooltip = wrapped;
    }

    /** Item tooltip with optional extra lines appended after the item info. */
    void tooltip(ItemStack stack, List<Component> extra) {
        List<Component> lines = new ArrayList<>(m_280152_(f_96541_, stack));
        // A blank spacer line is added only when there are extra lines.
        if (!extra.isEmpty()) {
            lines.add(Component.m_237119_());
            lines.addAll(extra);
        }
        tooltip(lines);
    }

    @Override
    protected List<Component> m_280553_(ItemStack stack) {
        List<Component> lines = new ArrayList<>(super.m_280553_(stack));
        // Slots with index below 9 get a quote line from ClientState, so quoteValues and
        // quoteTrends must hold at least 9 entries.
        if (f_97734_ != null && f_97734_.f_40219_ < 9) {
            int value = ClientState.quoteValues[f_97734_.f_40219_];
            lines.add(Component.m_237119_());
            if (value > 0) {
                int trend = ClientState.quoteTrends[f_97734_.f_40219_];
                lines.add(Component.m_237110_("gui.progressing.sell.value",
                        UI.number(value)).m_130940_(ChatFormatting.GOLD));
                // A trend of 3 shows as green "+3%", -2 as red "-2%", and 0 as green "+0%".
                lines.add(Component.m_237110_("gui.progressing.sell.trend",
                                (trend >= 0 ? "+" : "") + trend + "%")
                        .m_130940_(trend >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
            } else {
                lines.add(Component.m_237115_("gui.progressing.sell.worthless")
                        .m_130940_(ChatFormatting.RED));
            }
        }
        return lines;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Labels and positions must exist before tabs lay out their own widgets. Every tab is
        // initialised, but only the current one is shown.
        layoutTabs();
        for (Tab tab : tabs) {
            tab.init();
        }
        tabs[current].shown();
        // Forces a fresh Packets.View after each init, even if nothing changed.
        sentView = -1;
        syncView();
    }

    private static int group(int index) {
        // Indices 0-7 give 0, 8-13 give 1, 14-15 give 2, 16-19 give 3, and 20 gives 4.
        return index < MARKET_FIRST ? 0
                : index < PROGRESSION_FIRST ? 1
                : index < BAY_FIRST ? 2
                        : index < MERCHANT ? 3 : 4;
    }

    /** Outside the main tab group (market, progression, bay or merchant). */
    boolean marketMode() {
        // Also controls the back button and the second currency panel.
        return group(current) != 0;
    }

    /** Opens a Market sub-tab from anywhere. */
    void openMarket(int tab) {
        // The index is clamped to the market range 8..13, so openMarket(2) opens tab 8.
        select(Math.max(MARKET_FIRST, Math.min(PROGRESSION_FIRST - 1, tab)));
    }

    void openProgression(int tab) {
        select(Math.max(PROGRESSION_FIRST, Math.min(PROGRESSION_FIRST + 1, tab)));
    }

    void openBay(int tab) {
        select(Math.max(BAY_FIRST, Math.min(BAY_ACCOUNT, tab)));
    }

    Tab tab(int index) {
        return tabs[index];
    }

    private void layoutTabs() {
        // Each group gets its own row. The other groups start at PAD + 22 so the 18-wide back
        // button and its divider fit. Each space leaves room at the right for the balance panels
        // that group shows.
        layoutTabs(0, MARKET_FIRST, PAD, CONTENT_WIDTH - 58);
        layoutTabs(MARKET_FIRST, PROGRESSION_FIRST, PAD + 22, CONTENT_WIDTH - 152);
        layoutTabs(PROGRESSION_FIRST, BAY_FIRST, PAD + 22, CONTENT_WIDTH - 152);
        layoutTabs(BAY_FIRST, MERCHANT, PAD + 22, CONTENT_WIDTH - 80);
        layoutTabs(MERCHANT, TAB_KEYS.length, PAD + 22, Math.min(140, CONTENT_WIDTH - 152));
    }

    /**
     * Example for the main group: space 318 and 8 tabs give room 311. With 250 px of label text,
     * padding is (311 - 250) / 8 = 7, and each width is at most 311 / 8 + 12 = 50. Every group has
     * at least one tab, so count is never zero.
     */
    private void layoutTabs(int from, int to, int start, int space) {
        int count = to - from;
        int text = 0;
        for (int i = from; i < to; i++) {
            tabLabels[i] = Component.m_237115_("gui.progressing.tab." + TAB_KEYS[i]).getString();
            text += f_96547_.m_92895_(tabLabels[i]);
        }
        int room = space - TAB_GAP * (count - 1);
        // Clamped to 2..14, so labels that are too wide still get 2 px and sparse rows do not
        // spread too far.
        int padding = Math.max(2, Math.min(14, (room - text) / count));
        int x = start;
        for (int i = from; i < to; i++) {
            int width = Math.min(f_96547_.m_92895_(tabLabels[i]) + padding, room / count + 12);
            // The label is passed to UI.fit with the final width less 2.
            tabLabels[i] = UI.fit(f_96547_, tabLabels[i], width - 2);
            tabX[i] = x;
            tabWidth[i] = width;
            x += width + TAB_GAP;
        }
    }

    private boolean tabVisible(int index) {
        return group(index) == group(current);
    }

    /**
     * The menu fields are written on every call, but the packet is sent only when one of the four
     * values changed, so a steady view sends nothing per frame.
     */
    private void syncView() {
        int view = tabs[current].view();
        int service = tabs[current].service().ordinal();
        int focusStore = tabs[current].focusStore();
        int focusSlot = tabs[current].focusSlot();
        f_97732_.view = view;
        f_97732_.service = tabs[current].service();
        f_97732_.focusStore = focusStore;
        f_97732_.focusSlot = focusSlot;
        if (view != sentView || service != sentService || focusStore != sentStore || focusSlot != sentSlot) {
            sentView = view;
            sentService = service;
            sentStore = focusStore;
            sentSlot = focusSlot;
            Network.toServer(new Packets.View(view, service, focusStore, focusSlot));
        }
    }

    private void select(int index) {
        // Reselecting the current tab does nothing, so hidden and shown are not called on it.
        if (index == current) return;
        // Dropping focus first keeps a box of the old tab from still taking keys.
        unfocus();
        tabs[current].hidden();
        current = index;
        // Stored so that the next screen opens on this tab, with the merchant exception in the
        // constructor.
        lastTab = index;
        tabs[current].shown();
        UI.click();
    }

    @Override
    protected void m_181908_() {
        tabs[current].tick();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // Cleared before drawing so that only tooltips set in this frame are shown.
        tooltip = null;
        syncView();
        m_280273_(g);
        super.m_88315_(g, mx, my, partialTick);
        // Drawn after super, so the feedback box lies over the background and tab content.
        renderFeedback(g);
        // The custom tooltip is drawn only when f_97732_.m_142621_().m_41619_() holds; otherwise
        // m_280072_ runs instead.
        if (tooltip != null && f_97732_.m_142621_().m_41619_()) {
            g.m_280245_(f_96547_, tooltip, mx, my);
        } else {
            m_280072_(g, mx, my);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mx, int my) {
        int l = f_97735_;
        int t = f_97736_;

        UI.panel(g, l, t, WIDTH, HEIGHT, 0xF7101319, 0xFF2C3442);
        g.m_280509_(l + 1, t + 1, l + WIDTH - 1, t + HEADER, 0xFF161A22);
        g.m_280509_(l + 1, t + HEADER, l + WIDTH - 1, t + HEADER + 1, 0xFF2C3442);

        // The back button's tooltip is set before the tabs and balance render, so any tooltip they
        // set replaces it.
        if (marketMode()) {
            boolean hovered = UI.inside(mx, my, l + PAD, t + 5, BACK_WIDTH, 18);
            UI.panel(g, l + PAD, t + 5, BACK_WIDTH, 18,
                    hovered ? 0xFF232A36 : 0xFF14181F, hovered ? 0xFF465368 : 0xFF2C3442);
            UI.textCentered(g, f_96547_, "<", l + PAD + BACK_WIDTH / 2 + 1, t + 10,
                    hovered ? 0xFFE9ECF2 : 0xFF8892A4);
            if (hovered) tooltip(List.of(Component.m_237115_("gui.progressing.market.back")
                    .m_130940_(ChatFormatting.GRAY)));
            g.m_280509_(l + PAD + BACK_WIDTH + 2, t + 8, l + PAD + BACK_WIDTH + 3, t + 20, 0xFF2C3442);
        }

        for (int i = 0; i < tabs.length; i++) {
            if (!tabVisible(i)) continue;
            int x = l + tabX[i];
            int y = t + 5;
            int width = tabWidth[i];
            boolean active = i == current;
            boolean hovered = UI.inside(mx, my, x, y, width, 18);
            if (active) {
                UI.panel(g, x, y, width, 18, 0xFF1B202A, 0xFF2C3442);
                g.m_280509_(x + 5, y + 16, x + width - 5, y + 17, 0xFFF6C445);
            } else if (hovered) {
                UI.panel(g, x, y, width, 18, 0xFF232A36, 0xFF2C3442);
            }
            UI.textCentered(g, f_96547_, tabLabels[i], x + width / 2, y + 4,
                    active ? 0xFFE9ECF2 : hovered ? 0xFFE9ECF2 : 0xFF8892A4);
            // Small corner markers: yellow for waiting offers, quests or chats, and red for stores
            // with empty shelves.
            if (i == TRADER_TAB && ClientState.waitingOffers() > 0) {
                g.m_280509_(x + width - 5, y + 2, x + width - 2, y + 5, 0xFFF6C445);
            }
            if (i == MARKET_STORES && StoresTab.emptyShelves() > 0) {
                g.m_280509_(x + width - 5, y + 2, x + width - 2, y + 5, 0xFFEA6A5E);
            }
            if (i == PROGRESSION_FIRST && ProgressionTab.waiting() > 0) {
                g.m_280509_(x + width - 5, y + 2, x + width - 2, y + 5, 0xFFF6C445);
            }
            if (i == BAY_CHATS && ClientState.bay.waiting() > 0) {
                g.m_280509_(x + width - 5, y + 2, x + width - 2, y + 5, 0xFFF6C445);
            }
        }

        balanceMouseX = mx;
        balanceMouseY = my;
        // The balance is drawn after the tab content so it stays above it.
        tabs[current].render(g, mx, my, partialTick);
        renderBalance(g, l, t);
    }

    private void renderBalance(GuiGraphics g, int l, int t) {
        long now = Util.m_137550_();
        // dt is capped at 0.1 seconds, so after a pause one frame closes at most 1 - e^-1, about
        // 63%, of the gap.
        double dt = Math.min(0.1, (now - lastFrame) / 1000.0);
        lastFrame = now;
        if (shownBalance < 0) shownBalance = ClientState.coins;
        // At 60 frames per second, dt is about 0.0167 and each frame closes about 15% of the gap
        // to the real balance.
        shownBalance += (ClientState.coins - shownBalance) * (1.0 - Math.exp(-dt * 10));
        // The display snaps once it is within 0.5, so the eased value ends exactly on the balance.
        if (Math.abs(ClientState.coins - shownBalance) < 0.5) shownBalance = ClientState.coins;

        String amount = UI.tight(Math.round(shownBalance));
        int width = UI.coinsWidth(f_96547_, amount) + 12;
        int x = l + WIDTH - PAD - width;
        UI.panel(g, x, t + 6, width, 16, 0xFF0C0F14, 0xFF2C3442);
        UI.coins(g, f_96547_, x + 6, t + 10, amount, ClientState.coins < 0 ? 0xFFEA6A5E : 0xFFF6C445);
        if (UI.inside(balanceMouseX, balanceMouseY, x, t + 6, width, 16)) {
            tooltip(List.of(Component.m_237110_("gui.progressing.balance.exact",
                    UI.number(ClientState.coins)).m_130940_(ChatFormatting.GOLD)));
        }

        // Bay (group 3) shows only coins. Progression shows skill points and returns. Market and
        // merchant ease and show TC. The second panel sits 4 px left of the coin panel.
        if (marketMode() && group(current) != 3) {
            if (group(current) == 2) {
                String sp = UI.number(ClientState.sp);
                int spWidth = UI.spWidth(f_96547_, sp) + 12;
                int spX = x - 4 - spWidth;
                UI.panel(g, spX, t + 6, spWidth, 16, 0xFF0C0F14, 0xFF2C7A48);
                UI.sp(g, f_96547_, spX + 6, t + 10, sp);
                if (UI.inside(balanceMouseX, balanceMouseY, spX, t + 6, spWidth, 16)) {
                    tooltip(List.of(Component.m_237115_("gui.progressing.perk.sp")
                                    .m_130940_(ChatFormatting.GREEN),
                            Component.m_237115_("gui.progressing.perk.sp.desc")
                                    .m_130940_(ChatFormatting.GRAY)));
                }
                return;
            }
            if (shownTc < 0) shownTc = ClientState.tc;
            shownTc += (ClientState.tc - shownTc) * (1.0 - Math.exp(-dt * 10));
            if (Math.abs(ClientState.tc - shownTc) < 0.5) shownTc = ClientState.tc;
            String tc = UI.tcTight(Math.round(shownTc));
            int tcWidth = UI.tcWidth(f_96547_, tc) + 12;
            int tcX = x - 4 - tcWidth;
            UI.panel(g, tcX, t + 6, tcWidth, 16, 0xFF0C0F14, 0xFF1F6E86);
            UI.tc(g, f_96547_, tcX + 6, t + 10, tc, 0xFF5FD4F0);
            if (UI.inside(balanceMouseX, balanceMouseY, tcX, t + 6, tcWidth, 16)) {
                tooltip(List.of(Component.m_237110_("gui.progressing.tc.exact",
                                UI.tcAmount(ClientState.tc)).m_130940_(ChatFormatting.AQUA),
                        Component.m_237115_("gui.progressing.tc.desc").m_130940_(ChatFormatting.GRAY)));
            }
        }
    }

    private void renderFeedback(GuiGraphics g) {
        Component text = ClientState.feedbackText;
        // Nothing is drawn without a message or once FEEDBACK_TIME has passed since
        // ClientState.feedbackTime.
        if (text == null || Util.m_137550_() - ClientState.feedbackTime > FEEDBACK_TIME) return;
        String line = UI.fit(f_96547_, text.getString(), CONTENT_WIDTH - 44);
        int width = f_96547_.m_92895_(line) + 18;
        // The box is centered horizontally, 13 above the panel bottom, and its text is cut to fit
        // CONTENT_WIDTH - 44.
        int x = f_97735_ + (WIDTH - width) / 2;
        int y = f_97736_ + HEIGHT - 13;
        int accent = ClientState.feedbackSuccess ? 0xFF5FD38D : 0xFFEA6A5E;
        // The m_85836_ and m_85849_ calls bracket the 350 offset, so it applies only to this box.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 350.0F);
        UI.panel(g, x, y, width, 16, 0xFF1B202A, accent);
        g.m_280509_(x + 1, y + 1, x + 3, y + 15, accent);
        g.m_280056_(f_96547_, line, x + 10, y + 4, 0xFFE9ECF2, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Overridden with no body. All text on the screen comes from m_7286_ and the tabs.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
    }

    private EditBox typingBox() {
        // Returns a box only when it is the focused listener and both m_93696_ and m_94213_ hold;
        // otherwise null.
        return m_7222_() instanceof EditBox box && box.m_93696_() && box.m_94213_() ? box : null;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        EditBox typing = typingBox();
        // A click outside the box being typed in drops its focus, and the same click is still
        // handled below.
        if (typing != null && !typing.m_5953_(mx, my)) {
            unfocus();
        }
        // Only the left button changes tabs. The back button goes to tab 0 and is checked before
        // the tab strip.
        if (button == 0) {
            if (marketMode() && UI.inside(mx, my, f_97735_ + PAD, f_97736_ + 5, BACK_WIDTH, 18)) {
                select(0);
                return true;
            }
            for (int i = 0; i < tabs.length; i++) {
                if (tabVisible(i)
                        && UI.inside(mx, my, f_97735_ + tabX[i], f_97736_ + 5, tabWidth[i], 18)) {
                    select(i);
                    return true;
                }
            }
        }
        // The current tab gets the click first, and super gets it only if the tab returns false.
        return tabs[current].mouseClicked(mx, my, button) || super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Drags reach the tab only with button 0. Other drags and unhandled ones go to super.
        if (button == 0 && tabs[current].mouseDragged(mx, my)) {
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // The tab is told about every release, whatever the button, before super runs.
        tabs[current].mouseReleased();
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        return tabs[current].mouseScrolled(mx, my, delta) || super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // While a text field is being edited, every key goes to the field; the rest of the
        // screen (the open key) stays out of the way until Esc leaves the field.
        EditBox typing = typingBox();
        if (typing != null) {
            if (key == 256) { // Esc
                unfocus();
            } else {
                typing.m_7933_(key, scanCode, modifiers);
            }
            return true;
        }
        // The open key calls m_7379_ only when no box is being typed in, so typing its letter into
        // a field does not trigger it.
        if (ClientSetup.OPEN_KEY.m_90832_(key, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }
}
