/*
 * Tracks quest progress, perks and boss and advancement rewards for server players, keeping the
 * results in each player's PlayerProgress. tick periodically measures every open quest with
 * current and marks finished ones done. claim then turns done quests into coins, skill points and
 * items. buyPerk and resetBranch change the perk set, and applyAttributes turns that set into
 * attribute modifiers. Changes that touch state call m_77762_ on EconomyData. They re-sync the
 * client through ProgressService; the sync in tick, bossKilled and advancementEarned only runs
 * while a ProgressMenu is open.
 */
package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.Offers;
import com.dralenor.data.PlayerProgress;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.net.Packets;
import com.dralenor.progression.Perks;
import com.dralenor.progression.ProgressionCatalog;
import com.dralenor.progression.Quest;
import com.dralenor.task.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.advancements.FrameType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

public final class ProgressionService {
    /**
     * Quest checks run at most once every this many server ticks, since each check re-reads stats
     * and inventory for every quest.
     */
    private static final int CHECK_INTERVAL = 40;

    private ProgressionService() {
    }

    /**
     * Claims and perk purchases are only accepted while the player's open container menu is a
     * ProgressMenu, and several methods skip syncing otherwise.
     */
    private static boolean uiOpen(ServerPlayer player) {
        return player.f_36096_ instanceof ProgressMenu;
    }

    /**
     * A quest is available if every parent is done, so one with no parents is always available.
     * Otherwise it is available if any SHORTCUT quest whose unlocks field names this quest is
     * done, even while the parents are not.
     */
    public static boolean available(PlayerProgress progress, Quest quest) {
        boolean direct = true;
        for (String parent : quest.parents) {
            if (!progress.questDone(parent)) {
                direct = false;
                break;
            }
        }
        if (direct) {
            return true;
        }
        for (Quest other : ProgressionCatalog.ALL) {
            if (other.kind == Quest.Kind.SHORTCUT && quest.id.equals(other.unlocks) && progress.questDone(other.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the larger of two item stats added together and the item's total across the three
     * inventory stack lists, not the sum of both. For example, stats of 10 and 2 with 5 items held
     * give 12; stats of 0 with 7 held give 7.
     */
    private static int itemCount(ServerPlayer player, Item item) {
        ServerStatsCounter stats = player.m_8951_();
        int counted = stats.m_13015_(Stats.f_12984_.m_12902_(item))
            + stats.m_13015_(Stats.f_12981_.m_12902_(item));
        int inventory = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) {
                inventory += stack.m_41613_();
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(item)) {
                inventory += stack.m_41613_();
            }
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_150930_(item)) {
                inventory += stack.m_41613_();
            }
        }
        return Math.max(counted, inventory);
    }

    /**
     * A leading "#" marks a tag target; it is stripped so the rest parses as a plain resource
     * location.
     */
    private static ResourceLocation id(String target) {
        return ResourceLocation.m_135820_(target.startsWith("#") ? target.substring(1) : target);
    }

    /**
     * Returns the progress value that tick compares against quest.count. An empty target gives a
     * null id, so target-based types report 0 and never complete.
     */
    public static int current(ServerPlayer player, PlayerProgress progress, Quest quest) {
        ResourceLocation id = quest.target.isEmpty() ? null : id(quest.target);
        boolean tag = quest.target.startsWith("#");
        ServerStatsCounter stats = player.m_8951_();
        switch (quest.type) {
            case ITEM -> {
                if (id == null) {
                    return 0;
                }
                // For a tag, the counts of each member are added, so items matching through
                // several members each add their own count.
                if (tag) {
                    ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
                    if (tags == null) {
                        return 0;
                    }
                    int sum = 0;
                    // If the Forge tag manager is missing, the tag branches return 0 rather than
                    // failing.
                    for (Item item : tags.getTag(TagKey.m_203882_(ForgeRegistries.Keys.ITEMS, id))) {
                        sum += itemCount(player, item);
                    }
                    return sum;
                }
                Item item = ForgeRegistries.ITEMS.getValue(id);
                return item == null ? 0 : itemCount(player, item);
            }
            case MINE -> {
                if (id == null) {
                    return 0;
                }
                if (tag) {
                    ITagManager<Block> tags = ForgeRegistries.BLOCKS.tags();
                    if (tags == null) {
                        return 0;
                    }
                    int sum = 0;
                    for (Block block : tags.getTag(TagKey.m_203882_(ForgeRegistries.Keys.BLOCKS, id))) {
                        sum += stats.m_13015_(Stats.f_12949_.m_12902_(block));
                    }
                    return sum;
                }
                Block block = ForgeRegistries.BLOCKS.getValue(id);
                return block == null ? 0 : stats.m_13015_(Stats.f_12949_.m_12902_(block));
            }
            case KILL -> {
                // containsKey is checked first, so an unknown id yields 0 and not whatever
                // getValue falls back to.
                EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
                return type == null ? 0 : stats.m_13015_(Stats.f_12986_.m_12902_(type));
            }
            case ADVANCEMENT -> {
                Advancement advancement = id == null ? null : player.f_8924_.m_129889_().m_136041_(id);
                // Gives 1 once the advancement's progress reports done, else 0, so such quests
                // need a count of 1.
                return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_() ? 1 : 0;
            }
            case STAT -> {
                ResourceLocation stat = id == null ? null : BuiltInRegistries.f_256771_.m_7745_(id);
                return stat == null ? 0 : stats.m_13015_(Stats.f_12988_.m_12902_(stat));
            }
            case LEVEL -> {
                return player.f_36078_;
            }
            case BOSSES -> {
                return progress.bossesTotal;
            }
            case COINS -> {
                // The long totals are capped at Integer.MAX_VALUE before narrowing, so a huge
                // total cannot wrap to a negative number.
                return (int) Math.min(Integer.MAX_VALUE, progress.earned);
            }
            case TASKS -> {
                return progress.tasksDone;
            }
            case STORES -> {
                // nextStoreId is treated as one past the last store id, so 4 counts as 3 stores.
                return progress.nextStoreId - 1;
            }
            case TC -> {
                // tcEarned is counted in hundredths, so 250 reports 2.
                return (int) Math.min(Integer.MAX_VALUE, progress.tcEarned / 100L);
            }
            case SKILL -> {
                // Uses the highest level across all skills, not their sum.
                int best = 0;
                for (Skill skill : Skill.VALUES) {
                    best = Math.max(best, progress.level(skill));
                }
                return best;
            }
            default -> {
                // Any other type reports the target itself, so the quest completes as soon as it
                // is available.
                return quest.count;
            }
        }
    }

    static void tick(ServerPlayer player, PlayerProgress progress) {
        // Skips players for whom m_5833_ is true, and every tick that is not a multiple of
        // CHECK_INTERVAL.
        if (player.f_8924_.m_129921_() % CHECK_INTERVAL != 0 || player.m_5833_()) {
            return;
        }
        boolean any = false;
        // Several passes so quests unlocked by a just-finished quest are checked in the same tick.
        for (int pass = 0; pass < 4; pass++) {
            boolean grew = false;
            for (Quest quest : ProgressionCatalog.ALL) {
                // Done quests are skipped, so announce fires once per quest per completion.
                if (progress.questDone(quest.id) || !available(progress, quest)) {
                    continue;
                }
                if (current(player, progress, quest) >= quest.count) {
                    // Finished quests only enter questsDone here; rewards wait for claim, which
                    // moves them to questsClaimed.
                    progress.questsDone.add(quest.id);
                    grew = true;
                    announce(player, quest);
                }
            }
            any |= grew;
            // Stops early when a pass finishes nothing, since later passes could not change
            // anything.
            if (!grew) {
                break;
            }
        }
        // Persistence and sync happen once after all passes, not once per quest.
        if (any) {
            EconomyData.get(player.f_8924_).m_77762_();
            if (uiOpen(player)) {
                ProgressService.sync(player, progress, Packets.Sync.PROGRESSION);
            }
        }
    }

    private static void announce(ServerPlayer player, Quest quest) {
        // A milestone wins over an ending quest when choosing the message key; milestones and
        // endings are shown in gold, others in green.
        String key = quest.kind == Quest.Kind.MILESTONE ? "message.progressing.quest.milestone"
            : quest.ending() ? "message.progressing.quest.final" : "message.progressing.quest.done";
        player.m_213846_(Component.m_237110_(key,
                quest.title().m_6881_().m_130940_(ChatFormatting.WHITE),
                Component.m_237117_("key.progressing.open"))
            .m_130940_(quest.kind == Quest.Kind.MILESTONE || quest.ending()
                ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        // Milestones play a different sound, at volume 0.6 instead of 0.4.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            quest.kind == Quest.Kind.MILESTONE ? SoundEvents.f_12496_ : SoundEvents.f_12275_,
            SoundSource.PLAYERS, quest.kind == Quest.Kind.MILESTONE ? 0.6F : 0.4F, 1.2F);
    }

    /**
     * A negative index claims every done quest at once; an index at or past the catalog size
     * claims nothing and reports "quest.nothing".
     */
    public static void claim(ServerPlayer player, int index) {
        if (!uiOpen(player)) {
            return;
        }
        PlayerProgress progress = ProgressService.get(player);
        List<Quest> claims = new ArrayList<>();
        if (index < 0) {
            for (Quest quest : ProgressionCatalog.ALL) {
                if (progress.questsDone.contains(quest.id)) {
                    claims.add(quest);
                }
            }
        } else if (index < ProgressionCatalog.size()) {
            Quest quest = ProgressionCatalog.ALL.get(index);
            if (progress.questsDone.contains(quest.id)) {
                claims.add(quest);
            }
        }
        if (claims.isEmpty()) {
            ProgressService.feedback(player, false, "quest.nothing");
            return;
        }
        int coins = 0;
        int points = 0;
        // Each quest is removed from questsDone before its rewards are added, so a quest is
        // rewarded once per completion. Item rewards are only given when the reward stack is not
        // empty.
        for (Quest quest : claims) {
            progress.questsDone.remove(quest.id);
            progress.questsClaimed.add(quest.id);
            coins += quest.mc;
            points += quest.sp;
            if (!quest.reward().m_41619_()) {
                ProgressService.give(player, quest.reward(), quest.reward().m_41613_());
            }
        }
        // Skill points go into both the spendable sp balance and the lifetime spEarned total.
        progress.sp += points;
        progress.spEarned += points;
        // The history label names the quest when there is one claim, else gives the count.
        Component label = claims.size() == 1
            ? Component.m_237110_("history.progressing.quest", claims.get(0).title())
            : Component.m_237110_("history.progressing.quests", claims.size());
        // All coins from the batch are added in one call, so a multi-claim makes a single history
        // entry.
        ProgressService.addCoins(player, progress, coins, Offers.HistoryKind.BONUS, label);
        ProgressService.feedback(player, true, "quest.claimed", coins, points);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.6F);
        EconomyData.get(player.f_8924_).m_77762_();
        ProgressService.sync(player, progress, Packets.Sync.PROFILE | Packets.Sync.PROGRESSION);
    }

    /**
     * A perk can be bought only if it is not owned and all of its parents are owned, so a root
     * node with no parents just needs to be unowned.
     */
    public static boolean buyable(PlayerProgress progress, Perks.Node node) {
        if (progress.perks.contains(node.id)) {
            return false;
        }
        for (String parent : node.parents) {
            if (!progress.perks.contains(parent)) {
                return false;
            }
        }
        return true;
    }

    public static void buyPerk(ServerPlayer player, int index) {
        // A negative index encodes a branch reset: -1 is branch 0, -2 is branch 1, and so on.
        if (index < 0) {
            if (uiOpen(player)) {
                resetBranch(player, -index - 1);
            }
            return;
        }
        // Purchases are refused without a message when the menu is closed or the index is past the
        // end of Perks.ALL.
        if (!uiOpen(player) || index >= Perks.ALL.size()) {
            return;
        }
        PlayerProgress progress = ProgressService.get(player);
        Perks.Node node = Perks.ALL.get(index);
        // Lock state is checked before cost, so a locked perk reports "perk.locked" even when the
        // player cannot pay.
        if (!buyable(progress, node)) {
            ProgressService.feedback(player, false, "perk.locked");
            return;
        }
        if (progress.sp < node.cost) {
            ProgressService.feedback(player, false, "perk.too_poor");
            return;
        }
        progress.sp -= node.cost;
        progress.perks.add(node.id);
        // updatePerks runs before applyAttributes, which reads the perk levels it produces.
        progress.updatePerks();
        applyAttributes(player, progress);
        ProgressService.feedback(player, true, "perk.bought", node.line.displayName(), node.tier);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8F, 1.2F);
        EconomyData.get(player.f_8924_).m_77762_();
        ProgressService.sync(player, progress, Packets.Sync.PROFILE | Packets.Sync.PROGRESSION);
    }

    /**
     * Removing nothing is reported before the coin check, so an empty branch never reports
     * "too_poor".
     */
    private static void resetBranch(ServerPlayer player, int branchIndex) {
        if (branchIndex < 0 || branchIndex >= Perks.Branch.VALUES.length) {
            return;
        }
        PlayerProgress progress = ProgressService.get(player);
        Perks.Branch branch = Perks.Branch.VALUES[branchIndex];
        List<Perks.Node> removed = Perks.resetNodes(progress.perks, branch);
        if (removed.isEmpty()) {
            ProgressService.feedback(player, false, "perk.reset_empty");
            return;
        }
        // The coin check only ensures progress.coins covers RESET_COST; the cost itself is charged
        // through addCoins with a negative amount.
        if (progress.coins < Perks.RESET_COST) {
            ProgressService.feedback(player, false, "too_poor");
            return;
        }
        int refund = 0;
        // Each removed node refunds its full cost, so nodes costing 2 and 3 give back 5 points.
        for (Perks.Node node : removed) {
            progress.perks.remove(node.id);
            refund += node.cost;
        }
        progress.sp += refund;
        Component name = Component.m_237115_("gui.progressing.perk.branch." + branch.key());
        ProgressService.addCoins(player, progress, -Perks.RESET_COST, Offers.HistoryKind.PURCHASE,
            Component.m_237110_("history.progressing.perk_reset", name));
        progress.updatePerks();
        applyAttributes(player, progress);
        ProgressService.feedback(player, true, "perk.reset", name, refund);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11998_, SoundSource.PLAYERS, 0.8F, 1.0F);
        EconomyData.get(player.f_8924_).m_77762_();
        ProgressService.sync(player, progress, Packets.Sync.PROFILE | Packets.Sync.PROGRESSION);
    }

    /**
     * These fixed ids let set find and replace the same modifier on every call, so reapplying
     * perks never stacks modifiers.
     */
    private static final java.util.UUID HEALTH_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b01");

    private static final java.util.UUID ARMOR_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b02");

    private static final java.util.UUID DAMAGE_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b03");

    private static final java.util.UUID SPEED_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b04");

    private static final java.util.UUID KNOCKBACK_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b05");

    private static final java.util.UUID SWIM_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b06");

    private static final java.util.UUID REACH_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b07");

    private static final java.util.UUID ATTACK_REACH_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b08");

    private static final java.util.UUID STEP_ID = java.util.UUID.fromString("4d3d7a1e-5b1a-4f0e-9a43-1d6c0f1a0b09");

    /**
     * Removes any existing modifier with this id, then adds a new one only when amount is
     * non-zero. A zero amount therefore clears the bonus, and a missing attribute is skipped.
     */
    private static void set(ServerPlayer player, Attribute attribute, java.util.UUID id, String name,
        double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        instance.m_22120_(id);
        if (amount != 0.0) {
            instance.m_22125_(new AttributeModifier(id, "progressing:" + name, amount, op));
        }
    }

    public static void applyAttributes(ServerPlayer player, PlayerProgress progress) {
        // Each ascension level adds 4 to health, and 5 percentage points to both damage and speed.
        // For example, a health perk of 6 with ascension 2 adds 14 health.
        int ascension = progress.perk(Perks.Line.ASCENSION);
        set(player, Attributes.f_22276_, HEALTH_ID, "health",
            progress.perk(Perks.Line.HEALTH) + 4 * ascension, AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22284_, ARMOR_ID, "armor",
            progress.perk(Perks.Line.ARMOR), AttributeModifier.Operation.ADDITION);
        set(player, Attributes.f_22281_, DAMAGE_ID, "damage",
            (progress.perk(Perks.Line.DAMAGE) + 5 * ascension) / 100.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        set(player, Attributes.f_22279_, SPEED_ID, "speed",
            (progress.perk(Perks.Line.SPEED) + 5 * ascension) / 100.0, AttributeModifier.Operation.MULTIPLY_BASE);
        set(player, Attributes.f_22278_, KNOCKBACK_ID, "knockback",
            progress.perk(Perks.Line.KNOCKBACK) / 100.0, AttributeModifier.Operation.ADDITION);
        set(player, ForgeMod.SWIM_SPEED.get(), SWIM_ID, "swim",
            progress.perk(Perks.Line.SWIM) / 100.0, AttributeModifier.Operation.MULTIPLY_BASE);
        set(player, ForgeMod.BLOCK_REACH.get(), REACH_ID, "reach",
            progress.perk(Perks.Line.REACH), AttributeModifier.Operation.ADDITION);
        set(player, ForgeMod.ENTITY_REACH.get(), ATTACK_REACH_ID, "attack_reach",
            progress.perk(Perks.Line.REACH) * 0.5, AttributeModifier.Operation.ADDITION);
        set(player, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_ID, "step",
            progress.perk(Perks.Line.STEP) > 0 ? 0.5 : 0.0, AttributeModifier.Operation.ADDITION);
        // After lowering a maximum, for example through a branch reset, current health above it is
        // cut down to match.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Besides the four listed types and the Forge bosses tag, any entity outside the "minecraft"
     * namespace with an m_21233_ value of at least 150 counts as a boss.
     */
    public static boolean isBoss(LivingEntity entity) {
        if (entity instanceof EnderDragon || entity instanceof WitherBoss
            || entity instanceof Warden
            || entity instanceof ElderGuardian) {
            return true;
        }
        if (entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && !id.m_135827_().equals("minecraft") && entity.m_21233_() >= 150.0f;
    }

    private static int bounty(LivingEntity entity) {
        if (entity instanceof EnderDragon) {
            return 2500;
        }
        if (entity instanceof WitherBoss) {
            return 1500;
        }
        if (entity instanceof Warden) {
            return 1200;
        }
        if (entity instanceof ElderGuardian) {
            return 350;
        }
        // Other bosses pay 5 per point of m_21233_, kept between 300 and 3000: 200 gives 1000, and
        // 40 gives 200, which is raised to 300.
        return Math.max(300, Math.min(3000, Math.round(entity.m_21233_() * 5.0f)));
    }

    public static void bossKilled(LivingEntity boss, ServerPlayer killer) {
        // Returns at once when the level's f_46443_ flag is set or there is no server.
        if (boss.m_9236_().f_46443_ || boss.m_20194_() == null) {
            return;
        }
        List<ServerPlayer> hunters = new ArrayList<>();
        // Rewards everyone in the boss's level within 128 blocks, compared as a squared distance
        // of 16384, plus the killer. It skips players for whom m_5833_ or m_7500_ is true.
        for (ServerPlayer online : boss.m_20194_().m_6846_().m_11314_()) {
            if (online.m_9236_() == boss.m_9236_() && !online.m_5833_() && !online.m_7500_()
                && (online == killer || online.m_20280_(boss) < 128.0 * 128.0)) {
                hunters.add(online);
            }
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(boss.m_6095_());
        // Kills are keyed by entity id string, with "unknown" when the type has no registry key.
        String key = id == null ? "unknown" : id.toString();
        int base = bounty(boss);
        for (ServerPlayer player : hunters) {
            PlayerProgress progress = ProgressService.get(player);
            // First-kill status is read before merge increments the count; otherwise it could
            // never be true.
            boolean first = !progress.bossKills.containsKey(key);
            progress.bossKills.merge(key, 1, Integer::sum);
            progress.bossesTotal++;
            // A first kill doubles the base, then the bounty perk adds its percent. Base 1000,
            // first kill and perk 10 give round(2000 * 110 / 100) = 2200.
            int reward = (int) Math.round(base * (first ? 2 : 1)
                * (100 + progress.perk(Perks.Line.BOUNTY)) / 100.0);
            ProgressService.addCoins(player, progress, reward, Offers.HistoryKind.BONUS,
                Component.m_237110_("history.progressing.boss", boss.m_5446_()));
            player.m_213846_(Component.m_237110_(first
                        ? "message.progressing.boss.first" : "message.progressing.boss",
                    boss.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE),
                    Component.m_237113_(reward + " MC").m_130940_(ChatFormatting.GOLD))
                .m_130940_(ChatFormatting.YELLOW));
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7F, 1.0F);
            if (uiOpen(player)) {
                ProgressService.sync(player, progress, Packets.Sync.PROFILE | Packets.Sync.PROGRESSION);
            }
        }
    }

    public static void advancementEarned(ServerPlayer player, Advancement advancement) {
        DisplayInfo display = advancement.m_138320_();
        // Advancements without display info pay nothing, as do players for whom m_5833_ or m_7500_
        // is true.
        if (display == null || player.m_5833_() || player.m_7500_()) {
            return;
        }
        // Challenges pay 180, goals 60 and other frames 20, scaled by the bounty perk: a goal with
        // perk 25 pays 75.
        int base = display.m_14992_() == FrameType.CHALLENGE ? 180
            : display.m_14992_() == FrameType.GOAL ? 60 : 20;
        PlayerProgress progress = ProgressService.get(player);
        int reward = (int) Math.round(base * (100 + progress.perk(Perks.Line.BOUNTY)) / 100.0);
        ProgressService.addCoins(player, progress, reward, Offers.HistoryKind.BONUS,
            Component.m_237110_("history.progressing.advancement", display.m_14977_()));
        if (uiOpen(player)) {
            ProgressService.sync(player, progress, Packets.Sync.PROFILE);
        }
    }
}
