/*
 * Holds one player's persistent state: currency totals, skill XP, task boards, market orders and
 * listings, rented storage, fund holdings, stores and their bills, progression perks, boss kills,
 * kept items and mail. save writes every persisted field into one NBT compound, and load builds a
 * fresh instance and reads each key back, clamping ranges, dropping empty or unreadable entries
 * and defaulting absent keys. load also converts saves written before some keys existed, such as
 * rescaling TC and deriving business licenses. The history and bill deques hold newest entries
 * first and are trimmed by their add methods. Perk levels are a cache that updatePerks must
 * refresh whenever perks changes.
 */
package com.dralenor.data;

import com.dralenor.economy.Business;
import com.dralenor.economy.Category;
import com.dralenor.economy.Fund;
import com.dralenor.economy.Market;
import com.dralenor.economy.Services;
import com.dralenor.progression.Perks;
import com.dralenor.task.Board;
import com.dralenor.task.Skill;
import com.dralenor.task.Task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only the placed-block set and the tasksDirty and sealed flags are left out of save, so a loaded
 * instance starts with them empty or false.
 */
public final class PlayerProgress {

   public static final int HISTORY_LIMIT = 60; // history entries kept
   public static final int MAX_ORDERS = 9;
   public static final int MAX_ORDER_QUANTITY = 30;
   private static final int PLACED_MEMORY = 1024; // placed positions kept
   public static final int BILL_LIMIT = 80; // bills kept

   public int coins;
   public long earned;
   public long spent;
   public int tasksDone;
   public final int[] skillXp = new int[Skill.VALUES.length];
   public final Deque<Offers.HistoryEntry> history = new ArrayDeque<Offers.HistoryEntry>();

   /**
    * -1 is the value before any day has been recorded; load reads the saved value back as is.
    */
   public long lastDay = -1L;
   public boolean sweepClaimed;
   public boolean initialized;
   public final Map<Board, List<Task>> boards = new EnumMap<Board, List<Task>>(Board.class);

   public final List<Offers.Order> orders = new ArrayList<Offers.Order>();
   // Personal listings, at most one per slot.
   public final Trades.Listing[] listings = new Trades.Listing[Market.SLOTS];
   // Rows of listing slots open (1-9).
   public int listingRows = 1;
   public long marketClock;
   /**
    * Long.MIN_VALUE serves as the unset value, and load restores it whenever the key is absent, as
    * it does for storeLast and phoenixDay.
    */
   public long marketLast = Long.MIN_VALUE;
   // Rented storage slots, indexed by slot.
   public final ItemStack[] storage = new ItemStack[Services.STORAGE_SLOTS];
   // Which slots are owned, and the rent recorded for each (-1 when none was saved).
   public final boolean[] storageOwned = new boolean[Services.STORAGE_SLOTS];
   public final int[] storageRent = new int[Services.STORAGE_SLOTS];
   // Storage tier, clamped to Services.maxStackTier() on load.
   public int storageTier;
   // Fund units and their cost basis in Fund.VALUES order, plus a split count per fund.
   public final double[] fundUnits = new double[Fund.VALUES.length];
   public final double[] fundBasis = new double[Fund.VALUES.length];
   public final int[] fundSplits = new int[Fund.VALUES.length];
   // The service currency (TC), stored ×100 (see tcScale).
   public int tc;
   public long tcEarned;    // cumulative TC received
   public long tcExchanged; // cumulative TC exchanged
   public final List<Store> stores = new ArrayList<Store>();
   public int nextStoreId = 1;
   public final Deque<Store.Bill> bills = new ArrayDeque<Store.Bill>();
   // The stores' own clock, separate from marketClock.
   public long storeClock;
   public long storeLast = Long.MIN_VALUE;
   // Per-item saturation values.
   public final Map<Item, Double> saturation = new IdentityHashMap<Item, Double>();
   public Ventures.Book business = new Ventures.Book();
   public Bay bay = new Bay();
   public final Set<String> questsDone = new HashSet<String>();
   public final Set<String> questsClaimed = new HashSet<String>();

   // The progression — see com.dralenor.progression.
   public int sp;        // unspent Skill Points
   public int spEarned;  // SPs ever awarded
   public final Set<String> perks = new HashSet<String>();
   public int[] perkLevels = new int[Perks.Line.VALUES.length];
   public final Map<String, Integer> bossKills = new HashMap<String, Integer>(); // boss -> kills
   public int bossesTotal;
   public long phoenixDay = Long.MIN_VALUE;
   public final List<ItemStack> keptItems = new ArrayList<ItemStack>();
   public int keptXp;
   // Pending mail items and message lines.
   public final List<ItemStack> mailItems = new ArrayList<ItemStack>();
   public final List<String> mailLines = new ArrayList<String>();

   // Blocks this player placed, by long-encoded position, in insertion order;
   // the oldest is dropped past PLACED_MEMORY.
   private final Set<Long> placed = new LinkedHashSet<Long>();

   public boolean tasksDirty;

   // When set, perk() reports no perks.
   public boolean sealed;

   /**
    * Every board gets its own empty list, so board(b) returns a list for each Board.VALUES entry
    * and load can append to it directly. Storage is filled with the empty stack rather than null,
    * so save can check each owned slot for emptiness without a null test, and any slot load finds
    * no item for stays empty.
    */
   public PlayerProgress() {
      for (Board b : Board.VALUES) boards.put(b, new ArrayList<Task>());
      Arrays.fill(storage, ItemStack.f_41583_);
   }

   public List<Task> board(Board b) { return boards.get(b); }

   /**
    * The level is worked out by Skill.level from the raw XP stored at the skill's ordinal.
    */
   public int level(Skill skill) { return Skill.level(skillXp[skill.ordinal()]); }

   /**
    * Counts tasks whose done flag is set; an empty board gives 0.
    */
   public int doneOn(Board b) {
      int n = 0;
      for (Task t : board(b)) if (t.done) n++;
      return n;
   }

   // Nine listing slots per row, rows clamped to 1-9.
   public int listingSlots() { return Math.max(1, Math.min(9, listingRows)) * 9; }

   // Records a service charge at the front, dropping the oldest past the cap.
   public void addBill(Store.Bill bill) {
      // Newest first, so the removeLast calls drop the oldest bills. load keeps this order and
      // reads at most BILL_LIMIT entries.
      bills.addFirst(bill);
      while (bills.size() > BILL_LIMIT) bills.removeLast();
   }

   // Recompute the cached perk levels after a unlock/refund.
   public void updatePerks() { perkLevels = Perks.levels(perks); }

   // The granted perks of a Skill Tree line, or none at all on a sealed run.
   public int perk(Perks.Line line) {
      // Returns 0 without reading perkLevels, so the cached levels remain intact and come back
      // into effect once sealed is cleared.
      if (sealed) return 0;
      return line.value(perkLevels[line.ordinal()]);
   }

   // True for quests done OR already claimed.
   public boolean questDone(String id) { return questsDone.contains(id) || questsClaimed.contains(id); }

   /**
    * Linear scan by id, returning the first match, or null when no store has that id.
    */
   public Store store(int id) {
      for (Store s : stores) if (s.id == id) return s;
      return null;
   }

   /**
    * Same newest-first trimming as addHistory's sibling addBill. load reads saved history back in
    * order without trimming it.
    */
   public void addHistory(Offers.HistoryEntry e) {
      history.addFirst(e);
      while (history.size() > HISTORY_LIMIT) history.removeLast();
   }

   // Records a block as the player's own. Returns false when it was already
   // recorded; past PLACED_MEMORY the oldest entry is dropped.
   public boolean rememberPlaced(long key) {
      // A LinkedHashSet iterates in insertion order, so the first element the iterator returns is
      // the oldest key. Re-adding a key that is already present fails here and leaves its age
      // unchanged.
      if (!placed.add(key)) return false;
      if (placed.size() > PLACED_MEMORY) {
         java.util.Iterator<Long> it = placed.iterator();
         it.next();
         it.remove();
      }
      return true;
   }

   public boolean wasPlaced(long key) { return placed.contains(key); }

   public CompoundTag save() {
      CompoundTag c = new CompoundTag();
      c.m_128405_("coins", coins);
      c.m_128356_("earned", earned);
      c.m_128356_("spent", spent);
      c.m_128405_("tasksDone", tasksDone);
      c.m_128385_("skills", skillXp);
      c.m_128356_("lastDay", lastDay);
      c.m_128379_("sweepClaimed", sweepClaimed);
      c.m_128379_("initialized", initialized);
      ListTag hist = new ListTag();
      for (Offers.HistoryEntry e : history) hist.add(e.save());
      c.m_128365_("history", hist);
      // Each board is written under its own key built from b.key(), and load looks the same keys
      // up for every Board.VALUES entry.
      for (Board b : Board.VALUES) {
         ListTag list = new ListTag();
         for (Task t : board(b)) list.add(t.save());
         c.m_128365_("board_" + b.key(), list);
      }
      ListTag ords = new ListTag();
      for (Offers.Order o : orders) ords.add(o.save());
      c.m_128365_("orders", ords);
      // Sparse per-slot tags: only occupied slots are written, with their index.
      ListTag shelf = new ListTag();
      for (int i = 0; i < listings.length; i++) {
         if (listings[i] == null) continue;
         CompoundTag e = listings[i].save();
         e.m_128405_("slot", i);
         shelf.add(e);
      }
      c.m_128365_("listings", shelf);
      c.m_128405_("listingRows", listingRows);
      c.m_128356_("marketClock", marketClock);
      c.m_128356_("marketLast", marketLast);
      // Doubles are stored as their raw long bits so the values come back exactly as they were
      // saved. For example, 2.5 is written and read back as the same bit pattern.
      c.m_128388_("fundUnits", bits(fundUnits)); // exact bits — doubles must round-trip
      c.m_128388_("fundBasis", bits(fundBasis));
      c.m_128385_("fundSplits", fundSplits);
      // Only owned slots are written. An owned slot that holds no item still gets a tag with its
      // slot and rent, so ownership survives while the slot is empty.
      ListTag vaultTag = new ListTag();
      for (int i = 0; i < storage.length; i++) {
         if (!storageOwned[i]) continue;
         CompoundTag e = new CompoundTag();
         e.m_128405_("slot", i);
         e.m_128405_("rent", storageRent[i]);
         // On load the count is restored from the separate key and raised to at least 1.
         if (!storage[i].m_41619_()) {
            // Item written at a count of one; the real count is stored apart
            e.m_128365_("item", storage[i].m_255036_(1).m_41739_(new CompoundTag()));
            e.m_128405_("count", storage[i].m_41613_());
         }
         vaultTag.add(e);
      }
      c.m_128365_("storage", vaultTag);
      c.m_128405_("storageTier", storageTier);
      // The marker tells load that tc, tcEarned, tcExchanged and the stores' and bills' amounts
      // are already ×100.
      c.m_128405_("tcScale", 100);
      c.m_128405_("tc", tc);
      c.m_128356_("tcEarned", tcEarned);
      c.m_128356_("tcExchanged", tcExchanged);
      c.m_128405_("nextStoreId", nextStoreId);
      c.m_128356_("storeClock", storeClock);
      c.m_128356_("storeLast", storeLast);
      ListTag storesTag = new ListTag();
      for (Store s : stores) storesTag.add(s.save());
      c.m_128365_("stores", storesTag);
      ListTag billsTag = new ListTag();
      for (Store.Bill b : bills) billsTag.add(b.save());
      c.m_128365_("bills", billsTag);
      c.m_128365_("saturation", saveItems(saturation));
      c.m_128365_("business", business.save());
      c.m_128365_("bay", bay.save());
      c.m_128365_("questsDone", strings(questsDone));
      c.m_128365_("questsClaimed", strings(questsClaimed));
      c.m_128405_("sp", sp);
      c.m_128405_("spEarned", spEarned);
      c.m_128365_("perks", strings(perks));
      CompoundTag boss = new CompoundTag();
      // One int entry per boss key, read back by walking every key of the same compound.
      for (Map.Entry<String, Integer> kv : bossKills.entrySet()) boss.m_128405_(kv.getKey(), kv.getValue());
      c.m_128365_("bossKills", boss);
      c.m_128405_("bossesTotal", bossesTotal);
      c.m_128356_("phoenixDay", phoenixDay);
      ListTag keptTag = new ListTag();
      for (ItemStack s : keptItems) keptTag.add(s.m_41739_(new CompoundTag()));
      c.m_128365_("keptItems", keptTag);
      c.m_128405_("keptXp", keptXp);
      ListTag mailTag = new ListTag();
      for (ItemStack s : mailItems) {
         // Count stored apart from the item, which is written at a count of one
         CompoundTag e = new CompoundTag();
         e.m_128365_("item", s.m_255036_(1).m_41739_(new CompoundTag()));
         e.m_128405_("count", s.m_41613_());
         mailTag.add(e);
      }
      c.m_128365_("mailItems", mailTag);
      ListTag mailLinesTag = new ListTag();
      for (String line : mailLines) mailLinesTag.add(net.minecraft.nbt.StringTag.m_129297_(line));
      c.m_128365_("mailLines", mailLinesTag);
      return c;
   }

   /**
    * Set iteration order is not fixed, so the list order can differ between saves, but load puts
    * the entries back into sets, where order does not matter.
    */
   private static ListTag strings(Set<String> set) {
      ListTag t = new ListTag();
      for (String s : set) t.add(net.minecraft.nbt.StringTag.m_129297_(s));
      return t;
   }

   private static void strings(ListTag t, Set<String> into) {
      for (int i = 0; i < t.size(); i++) into.add(t.m_128778_(i));
   }

   /**
    * Items the registry has no key for are skipped, so they are never written.
    */
   private static ListTag saveItems(Map<Item, Double> map) {
      ListTag tag = new ListTag();
      for (Map.Entry<Item, Double> e : map.entrySet()) {
         net.minecraft.resources.ResourceLocation id = ForgeRegistries.ITEMS.getKey(e.getKey());
         if (id == null) continue;
         CompoundTag c = new CompoundTag();
         c.m_128359_("id", id.toString());
         c.m_128347_("value", e.getValue());
         tag.add(c);
      }
      return tag;
   }

   // Reads item ids and values back, skipping unknown items and values that
   // are not finite and positive.
   private static void loadItems(ListTag t, Map<Item, Double> into) {
      // Type 10 is the NBT compound id, so non-compound entries are not returned.
      for (int i = 0; i < t.size(); i++) {
         CompoundTag c = t.m_128728_(i);
         // The id is parsed from the stored string; a string that does not parse gives null, and
         // the entry is then skipped.
         net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(c.m_128461_("id"));
         Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
         double value = c.m_128459_("value");
         // Air is excluded along with missing items, so an id that resolves to the default item
         // does not turn into a saturation entry.
         if (item != null && item != Items.f_41852_ && Double.isFinite(value) && value > 0) into.put(item, value);
      }
   }

   private static long[] bits(double[] src) {
      long[] out = new long[src.length];
      for (int i = 0; i < out.length; i++) out[i] = Double.doubleToLongBits(src[i]);
      return out;
   }

   private static void unbits(long[] src, double[] into) {
      // Only the shorter of the two lengths is copied. If Fund.VALUES has grown since the save,
      // the new funds keep 0.0; if it has shrunk, the extra saved values are ignored.
      for (int i = 0; i < Math.min(src.length, into.length); i++) {
         double v = Double.longBitsToDouble(src[i]);
         // A corrupted save must not seed a fund with NaN or infinity
         into[i] = Double.isFinite(v) ? Math.max(0.0, v) : 0.0;
      }
   }

   public static PlayerProgress load(CompoundTag c) {
      PlayerProgress p = new PlayerProgress();
      p.coins = c.m_128451_("coins");
      p.earned = c.m_128454_("earned");
      p.spent = c.m_128454_("spent");
      p.tasksDone = c.m_128451_("tasksDone");
      int[] skills = c.m_128465_("skills");
      // A missing key reads as an empty array, and copying the shorter length keeps any extra
      // skills at 0 XP.
      System.arraycopy(skills, 0, p.skillXp, 0, Math.min(skills.length, p.skillXp.length));
      p.lastDay = c.m_128454_("lastDay");
      p.sweepClaimed = c.m_128471_("sweepClaimed");
      p.initialized = c.m_128471_("initialized");
      ListTag hist = c.m_128437_("history", 10);
      // History is restored in saved order and not trimmed; a later addHistory trims it back to
      // HISTORY_LIMIT.
      for (int i = 0; i < hist.size(); i++) p.history.addLast(Offers.HistoryEntry.load(hist.m_128728_(i)));
      for (Board b : Board.VALUES) {
         ListTag list = c.m_128437_("board_" + b.key(), 10);
         for (int i = 0; i < list.size(); i++) {
            Task task = Task.load(list.m_128728_(i));
            if (task != null) p.board(b).add(task);
         }
      }
      ListTag ords = c.m_128437_("orders", 10);
      for (int i = 0; i < ords.size(); i++) {
         Offers.Order o = Offers.Order.load(ords.m_128728_(i));
         // Orders whose stack loads as empty are dropped rather than kept as blank orders.
         if (!o.stack.m_41619_()) p.orders.add(o);
      }
      ListTag shelf = c.m_128437_("listings", 10);
      for (int i = 0; i < shelf.size(); i++) {
         CompoundTag e = shelf.m_128728_(i);
         int slot = e.m_128451_("slot");
         Trades.Listing l = Trades.Listing.load(e);
         // Out-of-range slots and empty listings are skipped
         if (slot >= 0 && slot < p.listings.length && !l.stack.m_41619_()) p.listings[slot] = l;
      }
      // Clamped with the same 1-9 range that listingSlots uses; an absent key means one row.
      p.listingRows = c.m_128441_("listingRows") ? Math.max(1, Math.min(9, c.m_128451_("listingRows"))) : 1;
      p.marketClock = c.m_128454_("marketClock");
      p.marketLast = c.m_128441_("marketLast") ? c.m_128454_("marketLast") : Long.MIN_VALUE;
      unbits(c.m_128467_("fundUnits"), p.fundUnits);
      unbits(c.m_128467_("fundBasis"), p.fundBasis);
      ListTag vaultTag = c.m_128437_("storage", 10);
      for (int i = 0; i < vaultTag.size(); i++) {
         CompoundTag e = vaultTag.m_128728_(i);
         int slot = e.m_128451_("slot");
         if (slot < 0 || slot >= p.storage.length) continue;
         // A slot counts as owned just by appearing in the list, whether or not it holds an item.
         p.storageOwned[slot] = true;
         // -1 when no rent was recorded
         p.storageRent[slot] = e.m_128441_("rent") ? e.m_128451_("rent") : -1;
         if (e.m_128441_("item")) {
            ItemStack s = ItemStack.m_41712_(e.m_128469_("item"));
            if (e.m_128441_("count") && !s.m_41619_()) s.m_41764_(Math.max(1, e.m_128451_("count")));
            p.storage[slot] = s;
         }
      }
      p.storageTier = Math.max(0, Math.min(Services.maxStackTier(), c.m_128451_("storageTier")));
      int[] splits = c.m_128465_("fundSplits");
      System.arraycopy(splits, 0, p.fundSplits, 0, Math.min(splits.length, p.fundSplits.length));
      // For example, a save without the marker holding tc 5 loads as 500, and one with the marker
      // holding 500 stays 500.
      int scale = c.m_128441_("tcScale") ? 1 : 100; // saves without tcScale stored whole TC
      // The product is computed as a long and clamped to 0..1073741823 before the int cast, so a
      // large old value cannot overflow.
      p.tc = (int) Math.max(0L, Math.min(1073741823L, (long) c.m_128451_("tc") * scale));
      // Unlike tc, the cumulative totals are scaled without any clamp.
      p.tcEarned = c.m_128454_("tcEarned") * scale;
      p.tcExchanged = c.m_128454_("tcExchanged") * scale;
      p.nextStoreId = Math.max(1, c.m_128451_("nextStoreId"));
      p.storeClock = c.m_128454_("storeClock");
      p.storeLast = c.m_128441_("storeLast") ? c.m_128454_("storeLast") : Long.MIN_VALUE;
      ListTag storesTag = c.m_128437_("stores", 10);
      for (int i = 0; i < storesTag.size(); i++) {
         Store s = Store.load(storesTag.m_128728_(i), scale);
         p.stores.add(s);
         // Keeps new ids clear of existing ones even when the saved counter lags. For example, a
         // saved nextStoreId of 1 with stores 3 and 7 becomes 8.
         p.nextStoreId = Math.max(p.nextStoreId, s.id + 1);
      }
      ListTag billsTag = c.m_128437_("bills", 10);
      // Saved bills are newest first, so reading the first BILL_LIMIT entries and appending each
      // keeps the newest ones in their order.
      for (int i = 0; i < Math.min(BILL_LIMIT, billsTag.size()); i++) p.bills.addLast(Store.Bill.load(billsTag.m_128728_(i), scale));
      loadItems(c.m_128437_("saturation", 10), p.saturation);
      if (c.m_128425_("bay", 10)) p.bay = Bay.load(c.m_128469_("bay"));
      // Saves without a business tag derive licenses from the categories of
      // the stores already owned.
      if (c.m_128425_("business", 10)) {
         p.business = Ventures.Book.load(c.m_128469_("business"));
      } else {
         // Every pairing of owned store and category is checked, and each license whose category
         // matches a store's tags is OR-ed in, so a license shared by several stores sets its bit
         // only once.
         for (Store s : p.stores) for (Category cat : Category.VALUES) {
            Business.License lic = Business.licenseFor(cat);
            if (lic != null && cat.in(s.tags)) p.business.licenses |= lic.bit();
         }
      }
      // Type 8 is the NBT string id; entries of other types are not returned.
      strings(c.m_128437_("questsDone", 8), p.questsDone);
      strings(c.m_128437_("questsClaimed", 8), p.questsClaimed);
      // Unspent points are floored at 0, while spEarned is read as stored.
      p.sp = Math.max(0, c.m_128451_("sp"));
      p.spEarned = c.m_128451_("spEarned");
      strings(c.m_128437_("perks", 8), p.perks);
      // Must run after perks is filled, because perkLevels is otherwise left at the constructor's
      // all-zero array.
      p.updatePerks();
      CompoundTag boss = c.m_128469_("bossKills");
      for (String key : boss.m_128431_()) p.bossKills.put(key, boss.m_128451_(key));
      p.bossesTotal = c.m_128451_("bossesTotal");
      // phoenixDay falls back to Long.MIN_VALUE, the same unset value the field starts with.
      p.phoenixDay = c.m_128441_("phoenixDay") ? c.m_128454_("phoenixDay") : Long.MIN_VALUE;
      ListTag keptTag = c.m_128437_("keptItems", 10);
      for (int i = 0; i < keptTag.size(); i++) {
         // Kept items are saved as whole stacks with their own count, unlike storage and mail, and
         // empty stacks are dropped.
         ItemStack s = ItemStack.m_41712_(keptTag.m_128728_(i));
         if (!s.m_41619_()) p.keptItems.add(s);
      }
      p.keptXp = c.m_128451_("keptXp");
      ListTag mailTag = c.m_128437_("mailItems", 10);
      for (int i = 0; i < mailTag.size(); i++) {
         CompoundTag e = mailTag.m_128728_(i);
         ItemStack s = ItemStack.m_41712_(e.m_128469_("item"));
         // Entries whose item is empty or whose separate count is not positive are dropped; a
         // positive count is applied as stored, with no upper clamp.
         if (!s.m_41619_() && e.m_128451_("count") > 0) {
            s.m_41764_(e.m_128451_("count"));
            p.mailItems.add(s);
         }
      }
      ListTag mailLinesTag = c.m_128437_("mailLines", 8);
      // Mail lines come back in saved order, which is the list's order at save time.
      for (int i = 0; i < mailLinesTag.size(); i++) p.mailLines.add(mailLinesTag.m_128778_(i));
      return p;
   }
}
