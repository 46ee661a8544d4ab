/*
 * Runs player-to-player haggling threads, kept in the shared World's talks list, over stall
 * listings (where 0) and bay entries (where 1). A thread is opened by stallAction or openBay.
 * Turns then pass between the two sides through act, and the thread ends either settled in deal or
 * ended by close, which hands the guest back anything still in escrow. Each change goes through
 * touch, which marks the economy data dirty and refreshes both parties. tick expires idle threads
 * and later drops closed ones. Side 0 is the owner, side 1 is the guest, and turn holds the side
 * expected to move next.
 */
package com.dralenor.server;

import com.dralenor.data.Bay;
import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.data.Trades;
import com.dralenor.data.World;
import com.dralenor.economy.Talk;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.task.Skill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Player-to-player haggling over stall listings and bay entries. Each {@link World.PeerTalk} holds
 * one guest's thread with an owner, including whatever the guest has put into escrow.
 */
public final class PeerService {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private PeerService() {
    }

    private static World world(MinecraftServer server) {
        return WorldService.world(server);
    }

    private static String name(MinecraftServer server, UUID id) {
        return world(server).name(id);
    }
    
    /** Ticks without a move before an open thread expires. */
    private static final long PATIENCE = 48000L;
    /** Ticks a closed thread is kept before it is removed, unless both sides hid it earlier. */
    private static final long KEEP_CLOSED = 72000L;
    /**
     * Cap on how many open threads one guest may hold at once. openTalks counts stall and bay
     * threads together against it.
     */
    private static final int MAX_TALKS_PER_GUEST = 12;

    private static final int PLAYER_VARIANTS = 2;

    /**
     * Action codes stallAction accepts. Any other value falls through and is ignored.
     */
    public static final int BUY = 0;
    public static final int OPEN = 1;

    // ---- stall threads ----------------------------------------------------------------------

    /** Buys a stall listing outright, or opens the buyer's haggling thread on it (one thread per
     *  buyer per listing). */
    public static void stallAction(ServerPlayer buyer, int action, UUID seller, int index, long listedAt, int price) {
        // Acts only while the buyer has the progress menu open, and never lets a player buy from
        // or haggle with themselves.
        if (!(buyer.f_36096_ instanceof ProgressMenu) || seller.equals(buyer.m_20148_())) {
            return;
        }
        // The client sends the slot, listedAt and price it saw. A missing listing or a changed
        // price means its view is out of date, so it gets a peers resync instead of a sale.
        Trades.Listing listing = stallListing(buyer.f_8924_, seller, index, listedAt);
        if (listing == null || listing.price != price) {
            ProgressService.feedback(buyer, false, "stale");
            ProgressService.sync(buyer, ProgressService.get(buyer), Packets.Sync.PEERS);
            return;
        }
        PlayerProgress progress = ProgressService.get(buyer);
        if (action == BUY) {
            // Coins are checked before any deduction, so a poor buyer leaves both sides untouched.
            if (progress.coins < listing.price) {
                ProgressService.feedback(buyer, false, "too_poor");
                return;
            }
            ProgressService.addCoins(buyer, progress, -listing.price, Offers.HistoryKind.PURCHASE,
                    Component.m_237110_("history.progressing.peer_bought",
                            listing.stack.m_41613_(), listing.stack.m_41786_(), name(buyer.f_8924_, seller)));
            // The buyer is charged first; sellStall then pays the seller, delivers the goods and
            // closes threads on the listing.
            sellStall(buyer.f_8924_, seller, index, listing, buyer.m_20148_(), listing.price);
            ProgressService.sync(buyer, progress, Packets.Sync.PROFILE | Packets.Sync.PEERS);
            return;
        }
        if (action != OPEN) {
            return;
        }
        if (!listing.negotiable) {
            ProgressService.feedback(buyer, false, "stale");
            return;
        }
        World world = world(buyer.f_8924_);
        // A stall thread is keyed by owner, slot index and listedAt. A slot that was relisted
        // carries a new listedAt, so it gets fresh threads rather than matching old ones.
        for (World.PeerTalk talk : world.talks) {
            if (!talk.closed && talk.where == 0 && talk.guest.equals(buyer.m_20148_())
                    && talk.owner.equals(seller) && talk.ref == index && talk.listedAt == listedAt) {
                return; // already open
            }
        }
        // Counted before the thread is created, so at 12 open threads a 13th request is refused.
        if (openTalks(world, buyer.m_20148_()) >= MAX_TALKS_PER_GUEST) {
            ProgressService.feedback(buyer, false, "peer.too_many", MAX_TALKS_PER_GUEST);
            return;
        }
        // The thread opens at the list price with the guest to move (turn 1), because the listing
        // itself stands as the owner's first number.
        World.PeerTalk talk = newTalk(world, seller, buyer.m_20148_(), (byte) 0);
        talk.ref = index;
        talk.listedAt = listedAt;
        talk.ownerSells = true;
        talk.stack = listing.stack.m_41777_();
        talk.lot = listing.stack.m_41613_();
        talk.listPrice = listing.price;
        talk.amount = listing.price;
        talk.turn = 1;
        talk.say((byte) 0, "peer.listed", listing.price);
        ProgressService.feedback(buyer, true, "peer.opened", name(buyer.f_8924_, seller));
        touch(buyer.f_8924_, talk);
    }

    /**
     * Counts open threads where the player is guest, across both stall and bay threads; threads
     * the player owns are not counted.
     */
    private static int openTalks(World world, UUID guest) {
        int count = 0;
        for (World.PeerTalk talk : world.talks) {
            if (!talk.closed && talk.guest.equals(guest)) {
                count++;
            }
        }
        return count;
    }

    private static World.PeerTalk newTalk(World world, UUID owner, UUID guest, byte where) {
        World.PeerTalk talk = new World.PeerTalk();
        // Each new thread takes the world counter's current value as its id, and the counter moves
        // on by one.
        talk.id = world.nextTalkId++;
        talk.owner = owner;
        talk.guest = guest;
        talk.where = where;
        // First deadline; act pushes it forward by PATIENCE on each counter, and tick closes the
        // thread once the clock reaches it.
        talk.expires = world.clock + PATIENCE;
        world.talks.add(talk);
        return talk;
    }

    /** Completes a stall sale: clears the listing, pays the seller, hands the buyer the goods and
     *  closes any threads on the listing. */
    private static void sellStall(MinecraftServer server, UUID seller, int index, Trades.Listing listing,
                                  UUID buyer, int price) {
        // If the seller's progress is unknown, nothing further happens here: no slot cleared, no
        // payment, no goods.
        PlayerProgress sellerProgress = EconomyData.get(server).known(seller);
        if (sellerProgress == null) {
            return;
        }
        // The slot is cleared before payment and delivery, so the same listing cannot be looked up
        // and sold again.
        sellerProgress.listings[index] = null;
        String buyerName = name(server, buyer);
        WorldService.credit(server, seller, price, Offers.HistoryKind.SALE,
                Component.m_237110_("history.progressing.trade_sold",
                        listing.stack.m_41613_(), listing.stack.m_41786_(), buyerName));
        WorldService.give(server, buyer, listing.stack, listing.stack.m_41613_());
        WorldService.tell(server, seller, Component.m_237110_("message.progressing.trade.sold",
                Component.m_237113_(listing.stack.m_41613_() + "x ").m_7220_(listing.stack.m_41786_()).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(buyerName).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(String.valueOf(price)).m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.GRAY));
        ServerPlayer sellerOnline = server.m_6846_().m_11259_(seller);
        if (sellerOnline != null) {
            // Commerce XP is awarded only to players who are online. For a price of 10 the seller
            // gets 3 and the buyer 2; for a price of 2 both get the minimum of 1.
            ProgressService.addSkillXp(sellerOnline, sellerProgress, Skill.COMMERCE, Math.max(1, price / 3));
        }
        ServerPlayer buyerOnline = server.m_6846_().m_11259_(buyer);
        if (buyerOnline != null) {
            ProgressService.addSkillXp(buyerOnline, ProgressService.get(buyerOnline), Skill.COMMERCE,
                    Math.max(1, price / 5));
            ProgressService.feedback(buyerOnline, true, "peer.bought", listing.stack.m_41613_(), listing.stack.m_41786_());
            buyerOnline.m_9236_().m_6263_(null, buyerOnline.m_20185_(), buyerOnline.m_20186_(),
                    buyerOnline.m_20189_(), SoundEvents.f_12509_, SoundSource.PLAYERS, 0.5f, 1.2f);
        }
        // Closes every other open thread on this listing. A thread that deal has already closed is
        // skipped because stallGone matches only open threads.
        stallGone(server, seller, index, listing.listedAt);
        EconomyData.get(server).m_77762_();
        WorldService.refresh(server, seller, Packets.Sync.PROFILE | Packets.Sync.MARKET);
    }

    // ---- bay chats --------------------------------------------------------------------------

    /** Opens the guest's chat on a negotiable bay entry. When the owner is the one buying, the
     *  guest's goods go into escrow up front. */
    static void openBay(ServerPlayer buyer, PlayerProgress progress, UUID owner,
                        PlayerProgress data, Bay.Entry entry) {
        World world = world(buyer.f_8924_);
        // Only a negotiable entry that is in stock and not of kind 2 can start a chat.
        if (!entry.negotiable || entry.kind == 2 || entry.stock <= 0) {
            ProgressService.feedback(buyer, false, "stale");
            return;
        }
        for (World.PeerTalk talk : world.talks) {
            // Bay duplicates are matched on entry id and guest alone, so each guest has at most
            // one open chat per entry.
            if (!talk.closed && talk.where == 1 && talk.ref == entry.id
                    && talk.guest.equals(buyer.m_20148_())) {
                return; // already open
            }
        }
        if (openTalks(world, buyer.m_20148_()) >= MAX_TALKS_PER_GUEST) {
            ProgressService.feedback(buyer, false, "peer.too_many", MAX_TALKS_PER_GUEST);
            return;
        }
        // Kind 0 means the owner sells and the guest buys. Any other allowed kind means the owner
        // is buying and the guest supplies the goods.
        boolean ownerSells = entry.kind == 0;
        ItemStack goods = ItemStack.f_41583_;
        if (!ownerSells) {
            // The guest's goods go into escrow now, so an accepted deal can always be delivered.
            if (MerchantService.countPlain(buyer.m_150109_(), entry.stack.m_41720_()) < entry.lot) {
                ProgressService.feedback(buyer, false, "merchant.missing", entry.lot, entry.stack.m_41786_());
                return;
            }
            MerchantService.takePlain(buyer.m_150109_(), entry.stack.m_41720_(), entry.lot);
            buyer.f_36096_.m_38946_();
            // A single item is kept as a template; the escrowed quantity lives in goodsCount.
            goods = entry.stack.m_255036_(1);
        }
        World.PeerTalk talk = newTalk(world, owner, buyer.m_20148_(), (byte) 1);
        talk.ref = entry.id;
        talk.ownerSells = ownerSells;
        talk.stack = entry.stack.m_255036_(1);
        talk.lot = entry.lot;
        talk.entryKind = entry.kind;
        talk.listPrice = entry.price;
        talk.avatar = entry.avatar;
        talk.amount = entry.price;
        talk.turn = 1;
        // goods and goodsCount are set only when items were taken into escrow, so refund has
        // nothing to return for owner-sells chats.
        if (!goods.m_41619_()) {
            talk.goods = goods;
            talk.goodsCount = entry.lot;
        }
        talk.say((byte) 0, ownerSells ? "peer.listed" : "peer.wanted", entry.price);
        ProgressService.feedback(buyer, true, "bay.chat_open", entry.seller);
        touch(buyer.f_8924_, talk);
    }

    /** The owner's bay entry a talk refers to, if it is still in stock and unsold — or null. */
    private static BayService.Found bayEntry(MinecraftServer server, World.PeerTalk talk) {
        // A missing owner, a sold entry or an entry with no stock all count as gone, and the
        // caller closes the talk.
        PlayerProgress owner = EconomyData.get(server).known(talk.owner);
        if (owner == null) {
            return null;
        }
        for (Bay.Entry entry : owner.bay.own) {
            if (entry.id == talk.ref && entry.stock > 0 && !entry.sold) {
                return new BayService.Found(entry, talk.owner, owner);
            }
        }
        return null;
    }

    // ---- the hub ----------------------------------------------------------------------------

    /** Hides a closed thread from this player's side. */
    public static void hide(ServerPlayer player, int talkId) {
        World.PeerTalk talk = world(player.f_8924_).talk(talkId);
        // Only closed threads can be hidden. Once both sides have hidden one, tick removes it on
        // its next pass.
        if (talk == null || !talk.involves(player.m_20148_()) || !talk.closed) {
            return;
        }
        if (talk.side(player.m_20148_()) == 0) {
            talk.ownerHidden = true;
        } else {
            talk.guestHidden = true;
        }
        touch(player.f_8924_, talk);
    }

    /** Marks a thread as read for this player's side. */
    public static void read(ServerPlayer player, int talkId) {
        World.PeerTalk talk = world(player.f_8924_).talk(talkId);
        if (talk == null || !talk.involves(player.m_20148_())) {
            return;
        }
        if (talk.side(player.m_20148_()) == 0) {
            talk.ownerUnread = false;
        } else {
            talk.guestUnread = false;
        }
        // Only marks the data dirty; no refresh is sent, so clients see the change on their next
        // sync.
        EconomyData.get(player.f_8924_).m_77762_();
    }

    // ---- the shared parley verbs ------------------------------------------------------------

    /** accept = take the standing number · decline = walk away · counter = name a new number with
     *  a tactic move. Only the player whose turn it is may act. */
    public static void act(ServerPlayer player, int talkId, int action, int value, int move) {
        if (!(player.f_36096_ instanceof ProgressMenu)) {
            return;
        }
        MinecraftServer server = player.f_8924_;
        World world = world(server);
        World.PeerTalk talk = world.talk(talkId);
        UUID who = player.m_20148_();
        // Rejects unknown, foreign, closed or out-of-turn actions. touch resends the thread so the
        // player's stale view catches up.
        if (talk == null || !talk.involves(who) || talk.closed || talk.turn != talk.side(who)) {
            ProgressService.feedback(player, false, "stale");
            if (talk != null) {
                touch(server, talk);
            }
            return;
        }
        byte side = talk.side(who);
        byte other = side == 0 ? (byte) 1 : (byte) 0;
        PlayerProgress progress = ProgressService.get(player);
        // buy tells whether the acting side is the buyer, which decides which direction a counter
        // may move.
        boolean buy = talk.buys(side);
        switch (action) {
            case 0 -> {
                // The accept carries the number the player saw; if it has moved since, the tap is stale.
                if (value != talk.amount) {
                    ProgressService.feedback(player, false, "stale");
                    return;
                }
                talk.say(side, "you.accept", talk.amount);
                deal(player, progress, talk, side, talk.amount);
            }
            case 1 -> {
                talk.say(side, "you.decline", 0);
                close(server, talk, world.clock);
            }
            case 2 -> {
                Talk.Move chosen = Talk.Move.byId(move);
                // Counters must move toward the other side. With amount 100 and list price 120, an
                // owner who is selling may name 101 to 120, while a buyer may name 1 to 99.
                // Non-tactic moves are refused.
                int ceiling = side == 0 && talk.ownerSells ? talk.listPrice : 1_000_000;
                boolean ok = chosen.tactic && (buy
                        ? value >= 1 && value < talk.amount
                        : value > talk.amount && value <= ceiling);
                if (!ok) {
                    ProgressService.feedback(player, false, "trade_counter");
                    return;
                }
                // Only a guest who is buying keeps coins in escrow. Each counter takes or returns
                // the difference from the previous bid: with escrow 80, a bid of 90 takes 10, and
                // a bid of 70 returns 10.
                if (side == 1 && buy) {
                    // Bid escrow: the buyer's coins follow their standing offer, topped up or
                    // returned as they go up or down.
                    int delta = value - talk.escrow;
                    if (delta > 0 && progress.coins < delta) {
                        ProgressService.feedback(player, false, "too_poor");
                        return;
                    }
                    if (delta != 0) {
                        ProgressService.addCoins(player, progress, -delta, Offers.HistoryKind.MARKET,
                                Component.m_237110_(delta > 0 ? "history.progressing.peer_reserve"
                                        : "history.progressing.peer_back", talk.stack.m_41786_()));
                    }
                    talk.escrow = value;
                }
                // The chat line key depends on the move, the buying side and the stack; tactic and
                // honest moves get a variant suffix.
                String key = Talk.playerLine(chosen, buy, !talk.stack.m_41768_());
                if (chosen.tactic || chosen == Talk.Move.HONEST) {
                    key += "." + (1 + player.m_217043_().m_188503_(2)); // one of two line variants
                }
                talk.say(side, key, value);
                // The counter becomes the standing number, the turn passes to the other side, and
                // the idle deadline restarts.
                talk.amount = value;
                talk.turn = other;
                talk.expires = world.clock + PATIENCE;
                // The move is recorded for the acting side, and the waiting side is flagged
                // unread.
                if (side == 0) {
                    talk.ownerMove = (byte) chosen.ordinal();
                    talk.guestUnread = true;
                } else {
                    talk.guestMove = (byte) chosen.ordinal();
                    talk.ownerUnread = true;
                }
                UUID waiting = side == 0 ? talk.guest : talk.owner;
                ServerPlayer online = server.m_6846_().m_11259_(waiting);
                // The waiting player gets a chat message when they are offline or not looking at
                // the progress menu.
                if (online == null || !(online.f_36096_ instanceof ProgressMenu)) {
                    WorldService.tell(server, waiting, Component.m_237110_("message.progressing.peer.offer",
                            Component.m_237113_(player.m_36316_().getName()).m_130940_(ChatFormatting.WHITE),
                            Component.m_237113_(String.valueOf(value)).m_130940_(ChatFormatting.GOLD),
                            Component.m_237113_(talk.lot + "x ").m_7220_(talk.stack.m_41786_()).m_130940_(ChatFormatting.WHITE))
                            .m_130940_(ChatFormatting.GRAY));
                }
            }
            // Unknown actions return before touch, so nothing is saved or refreshed.
            default -> {
                return;
            }
        }
        touch(server, talk);
    }

    /** Settles a thread at the agreed number, or closes it when the listing, entry or money is gone. */
    private static void deal(ServerPlayer player, PlayerProgress progress, World.PeerTalk talk, byte side, int price) {
        MinecraftServer server = player.f_8924_;
        World world = world(server);
        // Make sure the guest's bid escrow matches the number actually agreed.
        if (side == 1 && talk.buys((byte) 1) && price != talk.escrow) {
            int delta = price - talk.escrow;
            if (delta > 0 && progress.coins < delta) {
                // Removes the accept line act just added, so the thread stays open at the same
                // number with the same turn.
                talk.lines.remove(talk.lines.size() - 1); // drop the accept line just said
                ProgressService.feedback(player, false, "too_poor");
                return;
            }
            ProgressService.addCoins(player, progress, -delta, Offers.HistoryKind.MARKET,
                    Component.m_237110_(delta > 0 ? "history.progressing.peer_reserve" : "history.progressing.peer_back",
                            talk.stack.m_41786_()));
            talk.escrow = price;
        }
        if (talk.where == 0) {
            // The listing is looked up again by its stored key, so a sold or relisted slot ends
            // the thread as gone.
            Trades.Listing listing = stallListing(server, talk.owner, talk.ref, talk.listedAt);
            if (listing == null || talk.escrow < price) {
                talk.system("peer.gone");
                close(server, talk, world.clock);
                return;
            }
            // After subtracting, escrow normally sits at zero; close refunds anything above the
            // price.
            talk.escrow -= price; // the reserve is the price
            talk.system("peer.deal");
            // Closed before sellStall, so the stallGone call inside it skips this thread, and the
            // refund runs before the sale.
            close(server, talk, world.clock);
            sellStall(server, talk.owner, talk.ref, listing, talk.guest, price);
            historyBought(server, talk, price);
            return;
        }
        BayService.Found found = bayEntry(server, talk);
        if (found == null) {
            talk.system("peer.gone");
            close(server, talk, world.clock);
            return;
        }
        if (talk.ownerSells) {
            // An owner who sells is paid from the guest's bid escrow; a shortfall ends the chat
            // without a deal.
            if (talk.escrow < price) {
                talk.system("peer.no_money");
                close(server, talk, world.clock);
                return;
            }
            talk.escrow -= price;
            // The goods reach the guest as a parcel that arrives after the entry's delivery delay.
            Bay.Parcel parcel = new Bay.Parcel();
            parcel.stack = talk.stack.m_255036_(1);
            parcel.count = talk.lot;
            parcel.from = found.entry().seller;
            parcel.arrives = world.clock + found.entry().delivery;
            PlayerProgress guest = EconomyData.get(server).known(talk.guest);
            if (guest != null) {
                guest.bay.parcels.add(parcel);
                guest.bay.purchases++;
            }
            historyBought(server, talk, price);
            talk.system("peer.deal");
            close(server, talk, world.clock);
            BayService.soldToPeer(server, found, guestName(server, talk), price, 1, player.m_217043_());
        } else {
            // The owner is buying: they must cover whatever the deal exceeds their asking price by.
            int extra = price - found.entry().price;
            if (extra > 0 && WorldService.coins(server, talk.owner) < extra) {
                talk.system("peer.no_money");
                close(server, talk, world.clock);
                return;
            }
            // The escrowed goods are cleared before close, so refund does not send them back to
            // the guest once they belong to the deal.
            talk.goodsCount = 0;
            talk.goods = ItemStack.f_41583_;
            // The guest, who is selling here, is credited the full agreed price.
            WorldService.credit(server, talk.guest, price, Offers.HistoryKind.SALE,
                    Component.m_237110_("history.progressing.bay_sold",
                            talk.lot, talk.stack.m_41786_(), found.entry().seller));
            talk.system("peer.deal");
            close(server, talk, world.clock);
            BayService.boughtFromPeer(server, found, guestName(server, talk), price, world.clock);
        }
        // Reached only by settled bay deals, since the stall path and the failure paths return
        // earlier. All players get a bay resync.
        WorldService.broadcast(server, Packets.Sync.BAY, null);
    }

    private static void historyBought(MinecraftServer server, World.PeerTalk talk, int price) {
        // Tells the guest that the deal went through, naming the lot, the owner and the price.
        WorldService.tell(server, talk.guest, Component.m_237110_("message.progressing.peer.deal",
                Component.m_237113_(talk.lot + "x ").m_7220_(talk.stack.m_41786_()).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(name(server, talk.owner)).m_130940_(ChatFormatting.WHITE),
                Component.m_237113_(String.valueOf(price)).m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GREEN));
    }

    /** The guest's bay shop name when they run an account, else their player name. */
    private static String guestName(MinecraftServer server, World.PeerTalk talk) {
        PlayerProgress guest = EconomyData.get(server).known(talk.guest);
        if (guest != null && guest.bay.account && !guest.bay.name.isEmpty()) {
            return guest.bay.name;
        }
        return name(server, talk.guest);
    }

    // ---- hub views --------------------------------------------------------------------------

    /** The owner's threads on one of their stall listings, seen from the owner's side. */
    public static List<Trades.Haggle> stallThreads(MinecraftServer server, UUID seller, int index, long listedAt) {
        List<Trades.Haggle> out = new ArrayList<>();
        for (World.PeerTalk talk : world(server).talks) {
            // Closed threads stay listed until the owner hides them.
            if (talk.where == 0 && talk.owner.equals(seller) && talk.ref == index
                    && talk.listedAt == listedAt && !talk.ownerHidden) {
                out.add(talk.view((byte) 0, name(server, talk.guest)));
            }
        }
        return out;
    }

    /** The guest's stall threads that they haven't hidden. */
    public static List<World.PeerTalk> guestStallTalks(MinecraftServer server, UUID guest) {
        List<World.PeerTalk> out = new ArrayList<>();
        for (World.PeerTalk talk : world(server).talks) {
            // Includes both open and closed threads; only the guest's hide flag filters them.
            if (talk.where == 0 && talk.guest.equals(guest) && !talk.guestHidden) {
                out.add(talk);
            }
        }
        return out;
    }

    /** The viewer's bay chats in both roles: as guest on others' entries and as owner of their own. */
    public static List<Bay.Chat> bayChats(MinecraftServer server, UUID viewer) {
        List<Bay.Chat> out = new ArrayList<>();
        for (World.PeerTalk talk : world(server).talks) {
            if (talk.where != 1 || !talk.involves(viewer)) {
                continue;
            }
            byte side = talk.side(viewer);
            // Each viewer's own hide flag decides whether the chat is shown to them.
            if (side == 0 ? talk.ownerHidden : talk.guestHidden) {
                continue;
            }
            Bay.Chat chat = new Bay.Chat();
            chat.id = 1_000_000 + talk.id; // offset into its own id range
            chat.entryId = talk.ref;
            chat.onOwn = side == 0;
            chat.stack = talk.stack.m_255036_(1);
            chat.lot = talk.lot;
            chat.entryKind = talk.entryKind;
            chat.listPrice = talk.listPrice;
            // The owner sees the guest's current avatar; the guest sees the one stored with the entry.
            chat.avatar = side == 0 ? avatarOf(server, talk.guest) : talk.avatar;
            chat.unread = side == 0 ? talk.ownerUnread : talk.guestUnread;
            String other = side == 0 ? guestName(server, talk) : ownerName(server, talk);
            chat.haggle = talk.view(side, other);
            out.add(chat);
        }
        return out;
    }

    private static int avatarOf(MinecraftServer server, UUID id) {
        PlayerProgress progress = EconomyData.get(server).known(id);
        return progress == null ? 0 : progress.bay.avatar;
    }

    /** The owner's bay shop name when they run an account, else their player name. */
    private static String ownerName(MinecraftServer server, World.PeerTalk talk) {
        PlayerProgress owner = EconomyData.get(server).known(talk.owner);
        if (owner != null && owner.bay.account && !owner.bay.name.isEmpty()) {
            return owner.bay.name;
        }
        return name(server, talk.owner);
    }

    /** How many open threads of one kind (stall or bay) are waiting on this player's move — badge count. */
    public static int waiting(MinecraftServer server, UUID who, byte type) {
        int count = 0;
        for (World.PeerTalk talk : world(server).talks) {
            // A thread counts only while it is open and the viewer's side holds the turn.
            if (!talk.closed && talk.where == type && talk.involves(who) && talk.turn == talk.side(who)) {
                count++;
            }
        }
        return count;
    }

    // ---- upkeep -----------------------------------------------------------------------------

    private static int flags(World.PeerTalk talk) {
        // Stall and bay threads refresh different sets of sync flags.
        return talk.where == 0 ? 4161 : 2049;
    }

    /** Marks the data dirty and refreshes both parties of a changed thread. */
    private static void touch(MinecraftServer server, World.PeerTalk talk) {
        EconomyData.get(server).m_77762_();
        // Both parties are refreshed whether or not they are online; this mirrors how
        // WorldService.refresh is called elsewhere here.
        WorldService.refresh(server, talk.owner, flags(talk));
        WorldService.refresh(server, talk.guest, flags(talk));
    }

    static void tick(MinecraftServer server, World world) {
        // Walks every thread once per call, using the iterator so threads can be removed while
        // iterating.
        long now = world.clock;
        boolean changed = false;
        Iterator<World.PeerTalk> it = world.talks.iterator();
        while (it.hasNext()) {
            World.PeerTalk talk = it.next();
            // Expiry fires once the clock reaches the deadline (>=). Removal below needs the keep
            // time to be strictly exceeded.
            if (!talk.closed && now >= talk.expires) {
                // Timed out: closing sends the guest's escrow and goods home.
                talk.system("peer.expired");
                close(server, talk, now);
                changed = true;
                touch(server, talk);
            }
            // A thread closed at clock 1000 is removed once the clock passes 73000, or as soon as
            // both sides have hidden it. A thread expired in this same pass is kept, since its
            // close time is now.
            if (talk.closed && ((now - talk.closedAt > KEEP_CLOSED) || (talk.ownerHidden && talk.guestHidden))) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            // One dirty mark covers removals, which send no refresh to clients.
            EconomyData.get(server).m_77762_();
        }
    }

    /** Closes a thread; it stays visible until hidden or cleaned up. */
    private static void close(MinecraftServer server, World.PeerTalk talk, long now) {
        // closedAt starts the KEEP_CLOSED countdown in tick.
        talk.closed = true;
        talk.closedAt = now;
        // The close is news for both sides.
        talk.ownerUnread = true;
        talk.guestUnread = true;
        refund(server, talk);
    }

    /** Returns whatever the guest still has in escrow: coins and goods. */
    private static void refund(MinecraftServer server, World.PeerTalk talk) {
        // Coins are credited back and escrow is zeroed, so a later refund cannot pay twice.
        if (talk.escrow > 0) {
            WorldService.credit(server, talk.guest, talk.escrow, Offers.HistoryKind.MARKET,
                    Component.m_237110_("history.progressing.peer_back", talk.stack.m_41786_()));
            talk.escrow = 0;
        }
        // Goods are given back and cleared, so a later refund cannot give them twice.
        if (talk.goodsCount > 0) {
            WorldService.give(server, talk.guest, talk.goods, talk.goodsCount);
            talk.goods = ItemStack.f_41583_;
            talk.goodsCount = 0;
        }
    }

    /** A stall listing disappeared: closes the open threads that hang on it. */
    static void stallGone(MinecraftServer server, UUID seller, int index, long listedAt) {
        World world = world(server);
        for (World.PeerTalk talk : world.talks) {
            if (!talk.closed && talk.where == 0 && talk.owner.equals(seller)
                    && talk.ref == index && talk.listedAt == listedAt) {
                talk.system("peer.gone");
                close(server, talk, world.clock);
                touch(server, talk);
            }
        }
        // All players get a peers resync, even when no thread was closed.
        WorldService.broadcast(server, Packets.Sync.PEERS, null);
    }

    /** A bay entry was removed: closes the open talks that hang on it. */
    static void bayGone(int entryId, String reason) {
        // Has no server parameter, so it takes the running server; with none running it does
        // nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        World world = world(server);
        for (World.PeerTalk talk : world.talks) {
            if (!talk.closed && talk.where == 1 && talk.ref == entryId) {
                // A withdrawn entry gets its own message; every other reason reads as gone.
                talk.system("sys.withdrawn".equals(reason) ? "peer.withdrawn" : "peer.gone");
                close(server, talk, world.clock);
                touch(server, talk);
            }
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Trades.Listing stallListing(MinecraftServer server, UUID seller, int index, long listedAt) {
        PlayerProgress progress = EconomyData.get(server).known(seller);
        // Rejects unknown sellers and slot indexes outside the seller's listing slots before
        // reading the array.
        if (progress == null || index < 0 || index >= progress.listingSlots()) {
            return null;
        }
        Trades.Listing listing = progress.listings[index];
        // The slot must still hold a listed item with the same listedAt; a relisted slot returns
        // null.
        return (listing != null && listing.listed && listing.listedAt == listedAt) ? listing : null;
    }
}
