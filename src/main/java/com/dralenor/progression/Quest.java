/*
 * Holds one quest's data: grid position, a goal made of type, target and count, rewards and
 * prerequisite ids, plus a mutable index. Icon and reward item stacks are resolved from registry
 * ids on first use and cached. Title, chain name and goal text are built as components from keys
 * derived from the id, chain or type. For ITEM, KILL and MINE goals, goal delegates to targetName,
 * which turns the target string into an item, block or entity name, or falls back to the raw text.
 */
package com.dralenor.progression;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

// a quest node: grid position, goal, rewards and prerequisites
public final class Quest {

    /**
     * BRANCH is the only kind that neither onPath nor ending accepts.
     */
    public enum Kind {TRUNK, MILESTONE, BRANCH, FINAL, SHORTCUT}

    /**
     * ITEM, KILL and MINE goals show count and a name derived from target, NONE shows fixed
     * milestone text, and every other type shows only count.
     */
    public enum Type {NONE, ITEM, ADVANCEMENT, KILL, MINE, STAT, LEVEL, BOSSES, COINS, TASKS, STORES, TC, SKILL}

    public final String id;
    public final Kind kind;
    public final String chain;
    public final int col;
    public final int row;
    private final ResourceLocation iconId;
    public final Type type;
    public final String target;
    public final int count;
    public final int mc;
    public final int sp;
    private final ResourceLocation rewardId;
    public final int rewardCount;
    public final String[] parents;
    public final String unlocks;
    public final boolean customGoal; // the goal is mission text (key .goal), not a type template
    public int index;

    private ItemStack icon;
    private ItemStack reward;

    Quest(String id, Kind kind, String chain, int col, int row, String icon, Type type, String target,
          int count, int mc, int sp, String rewardId, int rewardCount, String[] parents, String unlocks,
          boolean customGoal) {
        this.id = id;
        this.kind = kind;
        this.chain = chain;
        this.col = col;
        this.row = row;
        // Can be null when the string does not parse, since targetName checks the same call for
        // null; stack and icon() then supply a fallback.
        this.iconId = ResourceLocation.m_135820_(icon);
        this.type = type;
        this.target = target;
        this.count = count;
        this.mc = mc;
        this.sp = sp;
        // An empty reward id becomes null, which makes reward() yield ItemStack.f_41583_.
        this.rewardId = rewardId.isEmpty() ? null : ResourceLocation.m_135820_(rewardId);
        this.rewardCount = rewardCount;
        this.parents = parents;
        this.unlocks = unlocks;
        this.customGoal = customGoal;
    }

    private static ItemStack stack(ResourceLocation loc, int count) {
        Item item = loc == null ? null : ForgeRegistries.ITEMS.getValue(loc);
        // A null location, an unknown item or Items.f_41852_ all give ItemStack.f_41583_;
        // otherwise count is raised to at least 1, so rewardCount 0 yields a single item.
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item, Math.max(1, count));
    }

    public ItemStack icon() {
        if (icon == null) {
            icon = stack(iconId, 1);
            // Any stack flagged by m_41619_, including the one stack returns for a missing icon,
            // is replaced by Items.f_42517_, so an unresolved icon still shows an item.
            if (icon.m_41619_()) icon = new ItemStack(Items.f_42517_);
        }
        return icon;
    }

    public ItemStack reward() {
        // The result is cached even when empty, so the lookup runs once per quest.
        if (reward == null) reward = stack(rewardId, rewardCount);
        return reward;
    }

    public boolean onPath() {
        return kind == Kind.TRUNK || kind == Kind.MILESTONE;
    }

    public boolean ending() {
        return kind == Kind.FINAL || kind == Kind.SHORTCUT;
    }

    public Component title() {
        return Component.m_237115_("quest.progressing." + id);
    }

    public Component chainName() {
        return Component.m_237115_("chain.progressing." + chain);
    }

    // per-type goal template; custom missions use their own key instead
    public Component goal() {
        // Custom missions read "quest.progressing.<id>.goal"; otherwise the key is "quest.goal."
        // plus the lower-cased type, e.g. KILL gives "quest.goal.kill" with the count and the
        // entity name as arguments.
        if (customGoal) return Component.m_237115_("quest.progressing." + id + ".goal");
        String key = "quest.goal." + type.name().toLowerCase(Locale.ROOT);
        return switch (type) {
            case ITEM -> Component.m_237110_(key, count, targetName(false));
            case KILL -> Component.m_237110_(key, count, targetName(true));
            case MINE -> Component.m_237110_(key, count, targetName(false));
            case NONE -> Component.m_237115_("quest.goal.milestone");
            default -> Component.m_237110_(key, count);
        };
    }

    private Component targetName(boolean entity) {
        // The leading "#" is stripped only for the lookup; every fallback shows target unchanged,
        // "#" included.
        String raw = target.startsWith("#") ? target.substring(1) : target;
        ResourceLocation loc = ResourceLocation.m_135820_(raw);
        if (loc == null) return Component.m_237113_(target);
        if (entity) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(loc) ? ForgeRegistries.ENTITY_TYPES.getValue(loc) : null;
            return type == null ? Component.m_237113_(target) : type.m_20676_();
        }
        // Items are tried before blocks, so an id that names both shows the item's name.
        Item item = ForgeRegistries.ITEMS.getValue(loc);
        if (item != null && item != Items.f_41852_) return new ItemStack(item).m_41786_();
        Block block = ForgeRegistries.BLOCKS.containsKey(loc) ? ForgeRegistries.BLOCKS.getValue(loc) : null;
        return block == null ? Component.m_237113_(target) : block.m_49954_();
    }
}
