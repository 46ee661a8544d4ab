/*
 * Task is one board entry: fixed definition fields (type, target, optional icon, skill, goal,
 * reward, divisor) plus mutable progress state. Display text and icon are looked up in the Forge
 * registries when asked for, and only the icon is cached. There are two serialization paths. NBT
 * save/load keeps every field. The buffer write/read pair leaves out divisor and statBase, so a
 * task rebuilt from a buffer has divisor 1 and statBase 0, and the two methods must handle fields
 * in the same order.
 */
package com.dralenor.task;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** A single task instance sitting on a player's board. */
public final class Task {
    /**
     * type.target picks which registry targetName and resolveIcon search for target.
     */
    public final TaskType type;
    public final ResourceLocation target;
    /** Explicit display icon — wins over the type-derived one, which then becomes a fallback. */
    @Nullable
    public final ResourceLocation icon;
    public final Skill skill;
    public final int goal;
    public final int reward;
    /**
     * The constructor raises this to at least 1, so a stored 0 or a negative value becomes 1.
     */
    public final int divisor;

    /**
     * Mutable progress state; fraction() reads it, and done overrides progress entirely.
     */
    public int progress;
    public boolean done;
    /** Stat-backed tasks snapshot the player's stat at creation; progress is the delta. */
    public long statBase;

    /**
     * Filled once by iconStack() and never cleared, so registry changes after the first call are
     * not reflected.
     */
    private ItemStack iconCache;

    public Task(TaskType type, ResourceLocation target, @Nullable ResourceLocation icon,
                Skill skill, int goal, int reward, int divisor) {
        this.type = type;
        this.target = target;
        this.icon = icon;
        this.skill = skill;
        this.goal = goal;
        this.reward = reward;
        this.divisor = Math.max(1, divisor);
    }

    /** Stable identity used to deduplicate tasks. */
    public String key() {
        // Same format as TaskTemplate.key(), so the generator's used set can compare tasks and
        // templates directly; for example, ordinal 0 with target minecraft:zombie gives
        // "0:minecraft:zombie". Reordering TaskType constants changes every key.
        return type.ordinal() + ":" + target;
    }

    public float fraction() {
        // A done task always reports 1. Otherwise the ratio is capped, so progress 7 with goal 5
        // yields 1.0 rather than 1.4.
        return done ? 1f : Math.min(1f, progress / (float) goal);
    }

    /** "Kill", "Mine", … */
    public Component verb() {
        return Component.m_237115_("task.progressing.verb." + type.key());
    }

    /** The thing the verb applies to, resolved against the current registries. */
    public Component targetName() {
        // Each registry case that finds no entry breaks out to the literal-id fallback at the end.
        // STAT builds a translation key from the id's path only.
        switch (type.target) {
            case ENTITY: {
                EntityType<?> entity = ForgeRegistries.ENTITY_TYPES.containsKey(target)
                        ? ForgeRegistries.ENTITY_TYPES.getValue(target) : null;
                if (entity != null) {
                    return entity.m_20676_();
                }
                break;
            }
            case BLOCK: {
                Block block = ForgeRegistries.BLOCKS.containsKey(target)
                        ? ForgeRegistries.BLOCKS.getValue(target) : null;
                if (block != null) {
                    return block.m_49954_();
                }
                break;
            }
            case ITEM: {
                Item item = ForgeRegistries.ITEMS.containsKey(target)
                        ? ForgeRegistries.ITEMS.getValue(target) : null;
                if (item != null) {
                    return item.m_41466_();
                }
                break;
            }
            case POTION: {
                Potion potion = ForgeRegistries.POTIONS.containsKey(target)
                        ? ForgeRegistries.POTIONS.getValue(target) : null;
                if (potion != null) {
                    // The potion's name key is built with the potion item's description id plus
                    // ".effect." as the prefix. The target's path prefix then adds a suffix, so a
                    // "strong_" id gets " II" appended and a "long_" id gets " +".
                    MutableComponent name = Component.m_237115_(
                            potion.m_43492_(Items.f_42589_.m_5524_() + ".effect."));
                    String path = target.m_135815_();
                    if (path.startsWith("long_")) {
                        name.m_130946_(" +");
                    } else if (path.startsWith("strong_")) {
                        name.m_130946_(" II");
                    }
                    return name;
                }
                break;
            }
            case STAT:
                return Component.m_237115_("task.progressing.stat." + target.m_135815_());
            default:
                break;
        }
        // Reached for unregistered targets, where the raw id string is shown as plain text.
        return Component.m_237113_(target.toString());
    }

    /** e.g. "Craft 1 Wooden Planks" */
    public Component sentence() {
        return Component.m_237110_("task.progressing.sentence", verb(), targetName(), goal);
    }

    /** Icon for rendering: explicit icon, then spawn egg / block item / item / potion for the target, else fallback. */
    public ItemStack iconStack() {
        if (iconCache == null) {
            iconCache = resolveIcon();
        }
        return iconCache;
    }

    private ItemStack resolveIcon() {
        // An explicit icon is used only if it is a registered item; otherwise the type-derived
        // lookup below runs.
        if (icon != null && ForgeRegistries.ITEMS.containsKey(icon)) {
            return new ItemStack(ForgeRegistries.ITEMS.getValue(icon));
        }
        Item found = null;
        switch (type.target) {
            case ENTITY:
                if (ForgeRegistries.ENTITY_TYPES.containsKey(target)) {
                    EntityType<?> entity = ForgeRegistries.ENTITY_TYPES.getValue(target);
                    // Entity types with no spawn egg leave found null and end up on the type's
                    // fallback icon.
                    SpawnEggItem egg = ForgeSpawnEggItem.fromEntityType(entity);
                    if (egg != null) {
                        found = egg;
                    }
                }
                break;
            case BLOCK:
                if (ForgeRegistries.BLOCKS.containsKey(target)) {
                    found = ForgeRegistries.BLOCKS.getValue(target).m_5456_();
                }
                break;
            case ITEM:
                if (ForgeRegistries.ITEMS.containsKey(target)) {
                    found = ForgeRegistries.ITEMS.getValue(target);
                }
                break;
            case POTION:
                if (ForgeRegistries.POTIONS.containsKey(target)) {
                    // Potions return a potion-item stack carrying that potion straight away,
                    // skipping the fallback check below.
                    return PotionUtils.m_43549_(new ItemStack(Items.f_42589_),
                            ForgeRegistries.POTIONS.getValue(target));
                }
                break;
            default:
                break;
        }
        // A missing result, or one equal to the item compared here, is replaced by the type's
        // fallbackIcon().
        if (found == null || found == Items.f_41852_) {
            found = type.fallbackIcon();
        }
        return new ItemStack(found);
    }

    // --- persistence -----------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Type and skill are stored as ordinal bytes, so reordering either enum changes what
        // existing saves load as.
        tag.m_128344_("type", (byte) type.ordinal());
        tag.m_128359_("target", target.toString());
        if (icon != null) {
            tag.m_128359_("icon", icon.toString());
        }
        tag.m_128344_("skill", (byte) skill.ordinal());
        tag.m_128405_("goal", goal);
        tag.m_128405_("reward", reward);
        tag.m_128405_("divisor", divisor);
        tag.m_128405_("progress", progress);
        tag.m_128379_("done", done);
        tag.m_128356_("statBase", statBase);
        return tag;
    }

    /** Returns null for entries with an out-of-range type or skill or an unparsable target. */
    @Nullable
    public static Task load(CompoundTag tag) {
        int typeIndex = tag.m_128445_("type");
        int skillIndex = tag.m_128445_("skill");
        ResourceLocation target = ResourceLocation.m_135820_(tag.m_128461_("target"));
        // Ordinals outside the enum ranges or an unparsable target make the whole entry load as
        // null instead of throwing.
        if (typeIndex < 0 || typeIndex >= TaskType.VALUES.length
                || skillIndex < 0 || skillIndex >= Skill.VALUES.length || target == null) {
            return null;
        }
        ResourceLocation icon = tag.m_128441_("icon")
                ? ResourceLocation.m_135820_(tag.m_128461_("icon")) : null;
        // Goal is raised to at least 1 here, so a stored 0 loads as 1.
        Task task = new Task(TaskType.VALUES[typeIndex], target, icon,
                Skill.VALUES[skillIndex],
                Math.max(1, tag.m_128451_("goal")), tag.m_128451_("reward"), tag.m_128451_("divisor"));
        // Progress state is restored after construction because the constructor takes only
        // definition fields.
        task.progress = tag.m_128451_("progress");
        task.done = tag.m_128471_("done");
        task.statBase = tag.m_128454_("statBase");
        return task;
    }

    // --- wire ------------------------------------------------------------------

    public void write(FriendlyByteBuf buf) {
        // Field order here must match read(): type, target, icon flag and icon, skill, goal,
        // reward, progress, done.
        buf.m_130068_(type);
        buf.m_130085_(target);
        buf.writeBoolean(icon != null);
        if (icon != null) {
            buf.m_130085_(icon);
        }
        buf.m_130068_(skill);
        buf.m_130130_(goal);
        buf.m_130130_(reward);
        buf.m_130130_(progress);
        buf.writeBoolean(done);
    }

    public static Task read(FriendlyByteBuf buf) {
        TaskType type = buf.m_130066_(TaskType.class);
        ResourceLocation target = buf.m_130281_();
        ResourceLocation icon = buf.readBoolean() ? buf.m_130281_() : null;
        Skill skill = buf.m_130066_(Skill.class);
        // Divisor is not sent, so the receiving side rebuilds it as 1, and statBase keeps its
        // default of 0.
        Task task = new Task(type, target, icon, skill, buf.m_130242_(), buf.m_130242_(), 1);
        task.progress = buf.m_130242_();
        task.done = buf.readBoolean();
        return task;
    }
}
