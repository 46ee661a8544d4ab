/*
 * Runs custom trading with wandering traders and with villagers of the online-trader profession,
 * in place of the vanilla trade screen. An interaction cancels vanilla handling, claims the
 * merchant for the player, records its entity id on the open ProgressMenu and sends a
 * MerchantSync. Each merchant's deal list lives in its persistent NBT under KEY. deals() loads
 * that list, rolls a new one when needed (daily for wanderers, only when empty for online traders)
 * or restocks sold-out online deals, and writes it back. action() rechecks the merchant through
 * merchant(), reloads the deals, settles coins, TC or items, then stores the updated sold counts
 * and resyncs. closed() drops the claim.
 */
package com.dralenor.server;

import com.dralenor.Config;
import com.dralenor.Sealed;
import com.dralenor.content.ModContent;
import com.dralenor.data.EconomyData;
import com.dralenor.data.Merchants;
import com.dralenor.data.Merchants.Deal;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.economy.Pricing;
import com.dralenor.economy.Values;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Network;
import com.dralenor.net.Packets;
import com.dralenor.task.Skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Trading with villagers and wandering traders.
 *
 * <p>We never touch a vanilla trade list. Each merchant's offers are persisted
 * in its own {@link net.minecraft.world.entity.Entity#getPersistentData() persistent
 * NBT} and rendered by the menu.
 */
@Mod.EventBusSubscriber(modid = "progressing")
public final class MerchantService {
    // Key for the per-merchant persisted data, owned by this class via its store()/deals() api.
    private static final String KEY = "progressing_" + "merchant";

    /** Rows a wandering trader sells for coins, and rows it sells for TC. */
    private static final int WANDERER_MC = 32;
    /**
     * The two tracks are laid out back to back in the wanderer's deal list: indices 0 to 31 price
     * in coins and 32 to 39 price in TC.
     */
    private static final int WANDERER_TC = 8;

    /**
     * Upper bounds on the online trader's sell rows and buy rows. A track ends early once pick()
     * finds nothing.
     */
    private static final int ONLINE_SELLS = 16;
    private static final int ONLINE_BUYS = 16;

    /** Wandering trader discount on cheap goods. */
    private static final double TRADE_DISCOUNT = 0.60;

    /** Wandering trader discount on valuable goods. */
    private static final double SHOP_DISCOUNT = 0.25;

    /** How far the online trader's prices sit from the shop's, either way. */
    private static final double ONLINE_DISCOUNT = 0.03;

    /**
     * Trading distance in blocks. merchant() compares it squared against the squared distance, so
     * 8.0 allows up to 64.
     */
    private static final double REACH = 8.0;

    /** Lot sizes a merchant offers. */
    private static final int[] TIDY = {1, 2, 3, 4, 6, 8, 12, 16, 24, 32, 48, 64};

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private MerchantService() {}

    // ─── Opening ───────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Players rejected by Sealed.in get the vanilla interaction untouched.
        if (Sealed.in(e.getEntity())) return;
        var target = e.getTarget();
        // The extra player check on wanderers lets that interaction fall through to vanilla
        // handling. Villagers qualify only when their age check passes and they have the
        // online-trader profession.
        boolean wanderer = target instanceof WanderingTrader && !e.getEntity().m_6144_();
        boolean online = target instanceof Villager v && !v.m_6162_() && isOnlineTrader(v);
        if (!wanderer && !online) return;

        // The event is cancelled on both sides so vanilla trading does not run. The result is
        // chosen from the level's client flag.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.m_19078_(e.getLevel().f_46443_));

        // The page opens only on the server and for the main hand, so a single click does not open
        // it twice.
        if (e.getHand() == InteractionHand.MAIN_HAND && e.getEntity() instanceof ServerPlayer player) {
            open(player, (AbstractVillager) target);
        }
    }

    public static boolean isOnlineTrader(Villager villager) {
        // Compares the villager's profession against the registered ONLINE_TRADER_PROFESSION by
        // identity.
        return villager.m_7141_().m_35571_() == ModContent.ONLINE_TRADER_PROFESSION.get();
    }

    /** 0 wandering, 1 online trader. */
    private static int kind(AbstractVillager merchant) {
        // Sent to the client in MerchantSync so it can tell the two kinds of merchant apart.
        return merchant instanceof WanderingTrader ? 0 : 1;
    }

    /** Opens the merchant page for the player and claims the merchant for trading. */
    private static void open(ServerPlayer player, AbstractVillager merchant) {
        // Refuses with the busy message when the player check fails, or when the merchant is
        // already claimed by a different player. A merchant the same player already holds can be
        // reopened.
        if (player.m_5833_() || merchant.m_35306_() && merchant.m_7962_() != player) {
            player.m_5661_(Component.m_237115_("message.progressing.merchant.busy"), true);
            return;
        }
        // For wanderers passing either check, the timer is set to 0. sync() reports exactly that
        // zero value as "stays".
        if (merchant instanceof WanderingTrader trader && (trader.m_8077_() || trader.m_21523_())) {
            trader.m_35891_(0);
        }
        // The page packet goes out before the menu is opened. The claim is only taken if the
        // player really ends up in a ProgressMenu.
        Network.toPlayer(player, new Packets.OpenPage(2, 0, merchant.m_19879_()));
        ProgressService.open(player);
        if (player.f_36096_ instanceof ProgressMenu pm) {
            // Stores the entity id on the menu. merchant() later accepts actions only for this id,
            // and closed() releases the claim.
            pm.merchant = merchant.m_19879_();
            merchant.m_7189_(player);
        }
        sync(player, merchant);
    }

    /** Releases the lock on whoever the player was trading with. */
    public static void closed(ServerPlayer player, int entityId) {
        // A negative id means the menu had no merchant, so there is nothing to release.
        if (entityId < 0) return;
        Entity e = player.m_9236_().m_6815_(entityId);
        // The claim is released only if this player still holds it, so another player's session is
        // left untouched.
        if (e instanceof AbstractVillager v && v.m_7962_() == player) v.m_7189_(null);
    }

    /**
     * Returns null unless the player's open menu is bound to this id and the entity is a live
     * AbstractVillager in reach. A villager that lost the online profession also returns null.
     * action() treats null as "merchant gone".
     */
    private static AbstractVillager merchant(ServerPlayer player, int entityId) {
        if (!(player.f_36096_ instanceof ProgressMenu pm) || pm.merchant != entityId) return null;
        Entity e = player.m_9236_().m_6815_(entityId);
        if (!(e instanceof AbstractVillager v) || !v.m_6084_()) return null;
        if (v instanceof Villager villager && !isOnlineTrader(villager)) return null;
        // Squared distance against REACH squared. At 9 blocks, 81 > 64 rejects.
        if (player.m_20280_(v) > REACH * REACH) return null;
        return v;
    }

    /** Sends the current merchant's state to the client. */
    static void sync(ServerPlayer player, AbstractVillager merchant) {
        // Calling deals() here can roll or restock the list and persist it, so the client always
        // receives the current state.
        List<Deal> deals = deals(player, merchant);
        boolean stays = merchant instanceof WanderingTrader w && w.m_35876_() == 0;
        Network.toPlayer(player, new Packets.MerchantSync(merchant.m_19879_(), kind(merchant),
                merchant.m_5446_(), deals, stays, ProgressService.day(player.f_8924_)));
    }

    // ─── Offers ────────────────────────────────────────────────────────────

    /** The persisted deal list, rolled or restocked as needed. */
    private static List<Deal> deals(ServerPlayer player, AbstractVillager merchant) {
        // The day number drives both the wanderer's daily re-roll and the online restock dates.
        long day = ProgressService.day(player.f_8924_);
        CompoundTag tag = merchant.getPersistentData().m_128469_(KEY);
        boolean wanderer = merchant instanceof WanderingTrader;
        // A missing tag or list loads as empty, which forces a fresh roll below.
        List<Deal> deals = Merchants.load(Merchants.list(tag, "deals"));

        // Wanderers re-roll whenever the stored day differs from today. Online traders keep their
        // list until it is empty.
        boolean fresh = deals.isEmpty() || wanderer && tag.m_128454_("day") != day;
        if (fresh) {
            RandomSource rng = merchant.m_217043_();
            deals = wanderer ? rollWanderer(player, rng, day) : rollOnline(rng);
        } else if (!wanderer) {
            // Sold-out deals of the online trader come back once their restock day arrives.
            for (Deal deal : deals) {
                // restockDay is -1 while a deal is in stock. action() sets it to a future day when
                // a deal sells out.
                if (deal.restockDay >= 0 && day >= deal.restockDay) {
                    deal.sold = 0;
                    deal.restockDay = -1;
                }
            }
        }
        // The day and the list are written back on every call, including plain reads, so the
        // stored day always matches the last visit.
        tag.m_128356_("day", day);
        tag.m_128365_("deals", Merchants.save(deals));
        merchant.getPersistentData().m_128365_(KEY, tag);
        return deals;
    }

    /**
     * Persists sold counts after a trade without touching the stored day.
     */
    private static void store(AbstractVillager merchant, List<Deal> deals) {
        CompoundTag tag = merchant.getPersistentData().m_128469_(KEY);
        tag.m_128365_("deals", Merchants.save(deals));
        merchant.getPersistentData().m_128365_(KEY, tag);
    }

    // ─── Rolling ───────────────────────────────────────────────────────────

    /** Sellable items worth the band, split by how valuable they are. */
    private static List<Item> pool(boolean valuable, double min, double max) {
        // Filters the value table by StoreService.sellable and the [min, max] band, then splits it
        // at base value 8. For example, pool(false, 0.2, 15.0) keeps only items worth 0.2 to just
        // under 8.
        List<Item> out = new ArrayList<>();
        for (Item item : Values.table().keySet()) {
            if (!StoreService.sellable(item)) continue;
            double value = Values.base(item);
            if (value < min || value > max) continue;
            if (valuable == (value >= 8)) out.add(item);
        }
        return out;
    }

    private static Item pick(List<Item> pool, Set<Item> taken, boolean valuable, RandomSource rng) {
        // Up to 400 random draws. Each draw can be rejected for being taken already or by the
        // weight roll, so null means the pool is empty or unlucky, not necessarily exhausted.
        for (int attempt = 0; attempt < 400 && !pool.isEmpty(); attempt++) {
            Item item = pool.get(rng.m_188503_(pool.size()));
            if (taken.contains(item)) continue;
            double value = Values.base(item);
            // The pricier the item, the less likely it is kept.
            double weight = valuable ? 1.0 / (1.0 + value / 400.0) : 1.0 / (1.0 + value / 6.0);
            if (rng.m_188500_() > weight) continue;
            // Marks the item as taken, so one roll never lists the same item twice across rows and
            // tracks.
            taken.add(item);
            return item;
        }
        return null;
    }

    /** The largest tidy lot size not above the wanted amount or the stack cap. */
    private static int tidy(int amount, int cap) {
        // Starts at 1, so an amount of 0 or a cap below every size still yields a single item.
        // tidy(20, 64) gives 16, and tidy(20, 16) also gives 16.
        int best = 1;
        for (int s : TIDY) if (s <= amount && s <= cap) best = s;
        return best;
    }

    /** A lot of an item, sized to roughly the given coin budget. */
    private static ItemStack lot(Item item, double coinsTarget) {
        ItemStack stack = new ItemStack(item);
        // Unstackable items are always sold singly, whatever the budget.
        if (stack.m_41741_() <= 1) return stack;
        // The 0.05 floor keeps near-zero values from dividing into huge counts. A base of 0.5 with
        // budget 30 gives 60, which tidies to 48.
        int amount = (int) Math.round(coinsTarget / Math.max(0.05, Values.base(item)));
        stack.m_41764_(tidy(amount, stack.m_41741_()));
        return stack;
    }

    /** What the server shop would charge for this lot, in coins. */
    private static int shopPrice(ItemStack stack) {
        // Rounds up and never goes below 1. A lot valued 10 with multiplier 1.5 costs 15.
        return Math.max(1, (int) Math.ceil(
                Values.value(stack) * ((double) Config.SHOP_PRICE_MULTIPLIER.get())));
    }

    /** The wandering trader's crate: mostly cheap goods, a few items worth climbing for. */
    private static List<Deal> rollWanderer(ServerPlayer player, RandomSource rng, long day) {
        List<Item> cheap = pool(false, 0.2, 15.0);
        List<Item> valuable = pool(true, 8, 4000.0);
        // The world seed is passed to fairTc alongside the day.
        long seed = player.f_8924_.m_129783_().m_7328_();

        Set<Item> taken = new HashSet<>();
        List<Deal> deals = new ArrayList<>();
        // Forty percent of the rows on each track are meant for valuable items.
        boolean[] wantValuable = new boolean[WANDERER_MC + WANDERER_TC];
        // Rounds 32 × 0.4 = 12.8 to 13 valuable coin rows, and 8 × 0.4 = 3.2 to 3 valuable TC
        // rows.
        for (int i = 0; i < Math.round(WANDERER_MC * 0.4F); i++) wantValuable[i] = true;
        for (int i = 0; i < Math.round(WANDERER_TC * 0.4F); i++) wantValuable[WANDERER_MC + i] = true;
        // Each track is shuffled only within its own index range, so the valuable quotas stay on
        // their tracks.
        shuffle(wantValuable, 0, WANDERER_MC, rng);
        shuffle(wantValuable, WANDERER_MC, WANDERER_MC + WANDERER_TC, rng);

        for (int i = 0; i < WANDERER_MC + WANDERER_TC; i++) {
            boolean tc = i >= WANDERER_MC;
            boolean valuableRow = wantValuable[i];
            Item item = pick(valuableRow ? valuable : cheap, taken, valuableRow, rng);
            // When the wanted pool yields nothing, the other pool is tried with its own weighting.
            // A row is dropped only if both fail, so fewer than 40 deals can come back.
            if (item == null) item = pick(valuableRow ? cheap : valuable, taken, !valuableRow, rng);
            if (item == null) continue;

            // Recomputed from the item actually picked, because the fallback may have switched
            // pools.
            valuableRow = Values.base(item) >= 8;
            // Valuable lots aim at 40 to 399 coins of value, cheap lots at 6 to 60.
            ItemStack stack = lot(item, valuableRow ? 40 + rng.m_188503_(360) : 6 + rng.m_188503_(55));
            // The spread runs from 0.9 up to just under 1.15. Cheap goods therefore cost 36% to
            // 46% of full price, and valuable goods about 67% to 86%.
            double spread = 0.9 + 0.25 * rng.m_188500_();
            double margin = valuableRow ? SHOP_DISCOUNT : TRADE_DISCOUNT;
            int full;
            if (tc) {
                // The fair TC price per item, times the lot size and 100, rounded, with a minimum
                // of 1.
                int fair = (int) Math.max(1, Math.round(StoreService.fairTc(item, day, seed) * stack.m_41613_() * 100));
                full = fair;
            } else {
                full = shopPrice(stack);
            }
            // For example, full 100 on a cheap row with spread 1.0 gives 100 × 0.4 = 40.
            int price = (int) Math.max(1, Math.round(full * (1 - margin) * spread));
            // Valuable rows stock 1 or 2 lots, cheap rows 1 to 4.
            int stock = valuableRow ? 1 + rng.m_188503_(2) : 1 + rng.m_188503_(4);
            deals.add(new Deal(stack, price, full, tc, false, valuableRow ? (byte) 1 : 0, stock));
        }
        return deals;
    }

    private static void shuffle(boolean[] a, int from, int to, RandomSource rng) {
        // Fisher–Yates over the half-open range [from, to). Each j is drawn from from..i
        // inclusive.
        for (int i = to - 1; i > from; i--) {
            int j = from + rng.m_188503_(i - from + 1);
            boolean t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** The online trader: prices close to the shop's, real stock. */
    private static List<Deal> rollOnline(RandomSource rng) {
        List<Item> valuable = pool(true, 8, 2500.0);
        List<Item> cheap = pool(false, 0.3, 15.0);
        Set<Item> taken = new HashSet<>();
        List<Deal> deals = new ArrayList<>();

        // Sells: valuable lots slightly under the shop price.
        for (int i = 0; i < ONLINE_SELLS; i++) {
            Item item = pick(valuable, taken, true, rng);
            // A failed pick ends the sell track, so fewer than ONLINE_SELLS rows are possible.
            if (item == null) break;
            ItemStack stack = lot(item, 30 + rng.m_188503_(300));
            int full = shopPrice(stack);
            // 3% off shop price. Full 100 gives 97.
            int price = (int) Math.max(1, Math.round(full * (1 - ONLINE_DISCOUNT)));
            deals.add(new Deal(stack, price, full, false, false, (byte) 1, 3 + rng.m_188503_(6)));
        }

        // Buys: pays slightly more than the shop would.
        for (int i = 0; i < ONLINE_BUYS; i++) {
            // About 70% of buy rows draw from cheap goods. Either pool is picked here with cheap
            // weighting, then valuable weighting is the fallback.
            Item item = pick(rng.m_188501_() < 0.7f ? cheap : valuable, taken, false, rng);
            if (item == null) item = pick(valuable, taken, true, rng);
            if (item == null) break;
            ItemStack stack = lot(item, 6 + rng.m_188503_(40));
            double value = Values.base(item);
            // What the shop would pay for this lot.
            int buy = (int) Math.max(1, Math.floor(
                    Values.value(stack) * Pricing.sellRatio(value) * ((double) Config.SELL_MULTIPLIER.get())));
            // The trader pays the shop's price plus about 3%, with at least +1 once buy reaches
            // 30. Buy 10 stays 10, and buy 40 becomes 41.
            int price = (int) Math.max(buy + (buy >= 30 ? 1 : 0), Math.round(buy * (1 + ONLINE_DISCOUNT)));
            // Buy rows carry the shop's payout as their full price, and stock 4 to 12 lots.
            deals.add(new Deal(stack, price, buy, false, true, value >= 8 ? (byte) 1 : 0, 4 + rng.m_188503_(9)));
        }
        return deals;
    }

    // ─── Trading ───────────────────────────────────────────────────────────

    public static void action(ServerPlayer player, int entityId, int index, int itemId, int amount) {
        // Revalidates binding, liveness, profession and reach on every action, since the packet's
        // entity id comes from the client.
        AbstractVillager merchant = merchant(player, entityId);
        if (merchant == null) {
            ProgressService.feedback(player, false, "merchant.gone");
            return;
        }
        // Reloads through deals(), so a day change can re-roll or restock the list before the
        // index is used.
        List<Deal> deals = deals(player, merchant);
        // The item id check catches a deal list that changed since the client last saw it.
        if (index < 0 || index >= deals.size() || Item.m_41393_(deals.get(index).stack.m_41720_()) != itemId) {
            ProgressService.feedback(player, false, "stale");
            sync(player, merchant);
            return;
        }
        Deal deal = deals.get(index);
        // Clamps the requested lots to 1 through the lots still available. The sold-out check then
        // runs on the reloaded deal.
        amount = Mth.m_14045_(amount, 1, Math.max(1, deal.left()));
        if (deal.left() <= 0) {
            ProgressService.feedback(player, false, "sold_out");
            return;
        }

        PlayerProgress prog = ProgressService.get(player);
        long day = ProgressService.day(player.f_8924_);
        Component name = deal.stack.m_41786_();

        if (deal.buying) {
            // The player hands over goods and takes coins.
            int have = countPlain(player.m_150109_(), deal.stack.m_41720_());
            // Counts only whole lots of plain stacks. With 50 items, lots of 16 and amount 5, lots
            // is 3 and 48 items are taken.
            int lots = Math.min(amount, have / deal.stack.m_41613_());
            if (lots <= 0) {
                ProgressService.feedback(player, false, "merchant.missing", deal.stack.m_41613_(), name);
                return;
            }
            takePlain(player.m_150109_(), deal.stack.m_41720_(), lots * deal.stack.m_41613_());
            int total = deal.price * lots;
            ProgressService.addCoins(player, prog, total, Offers.HistoryKind.SALE,
                    Component.m_237110_("history.progressing.merchant_sold", lots * deal.stack.m_41613_(), name));
            // Selling grants a quarter of the payout as commerce XP, buying a fifth of the cost,
            // each at least 1.
            ProgressService.addSkillXp(player, prog, Skill.COMMERCE, Math.max(1, total / 4));
            ProgressService.feedback(player, true, "merchant.sold", lots * deal.stack.m_41613_(), name, total);
            // amount is rewritten to the lots actually sold, so the sold count below stays exact.
            amount = lots;
        } else {
            // Computed as long so that price × amount can be compared against the balance before
            // any deduction.
            long total = (long) deal.price * amount;
            if (deal.tc) {
                if (prog.tc < total) {
                    ProgressService.feedback(player, false, "store.too_poor_tc");
                    return;
                }
                // TC purchases deduct directly, record no coin history and give no commerce XP.
                prog.tc -= (int) total;
                ProgressService.sync(player, prog, Packets.Sync.STORES);
            } else {
                if (prog.coins < total) {
                    ProgressService.feedback(player, false, "too_poor");
                    return;
                }
                ProgressService.addCoins(player, prog, (int) -total, Offers.HistoryKind.PURCHASE,
                        Component.m_237110_("history.progressing.merchant_bought", amount * deal.stack.m_41613_(), name));
                ProgressService.addSkillXp(player, prog, Skill.COMMERCE, Math.max(1, (int) total / 5));
            }
            ProgressService.give(player, deal.stack, amount * deal.stack.m_41613_());
            ProgressService.feedback(player, true, "bought", amount * deal.stack.m_41613_(), name);
        }

        deal.sold += amount;
        if (deal.left() <= 0 && !(merchant instanceof WanderingTrader)) {
            // Only online traders restock, between one and three days later. Sold-out wanderer
            // deals stay empty until the next daily roll.
            deal.restockDay = day + 1 + player.m_217043_().m_188503_(3);
        }
        store(merchant, deals);
        // Marks the shared economy data dirty so it is saved with the world.
        EconomyData.get(player.f_8924_).m_77762_();

        merchant.m_5496_(deal.buying ? SoundEvents.f_12509_ : SoundEvents.f_12508_, 0.8f, 1f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11871_, SoundSource.PLAYERS, 0.3f, 1.4f);
        // Both the player's profile and the merchant view are resynced after every completed
        // trade.
        ProgressService.sync(player, prog, Packets.Sync.PROFILE);
        sync(player, merchant);
    }

    private static boolean plain(ItemStack s, Item item) {
        // Stacks of the item that fail any of the three checks are not plain, so countPlain and
        // takePlain never count or remove them.
        return s.m_41720_() == item && !s.m_41768_() && !s.m_41793_() && !s.m_41788_();
    }

    static int countPlain(Inventory inv, Item item) {
        int n = 0;
        // Only the inventory's f_35974_ list is scanned.
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            ItemStack s = inv.f_35974_.get(i);
            if (plain(s, item)) n += s.m_41613_();
        }
        return n;
    }

    static void takePlain(Inventory inv, Item item, int amount) {
        // Takes from slots in order until the amount is met. If fewer plain items exist, it
        // removes what is there without failing.
        for (int i = 0; i < inv.f_35974_.size() && amount > 0; i++) {
            ItemStack s = inv.f_35974_.get(i);
            if (!plain(s, item)) continue;
            int take = Math.min(amount, s.m_41613_());
            s.m_41774_(take);
            amount -= take;
        }
        // Marks the inventory changed once, after all stacks are shrunk.
        inv.m_6596_();
    }
}
