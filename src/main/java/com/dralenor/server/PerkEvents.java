/*
 * Hooks Forge events to apply perk effects: each handler reads the player's perk levels through
 * ProgressService (get or peek) and scales speeds, damage, experience, drops, food or effects to
 * match. Login, respawn and dimension changes push perk attributes through ProgressionService.
 * Break speed and jump also run on the client, where levels come from ClientPerks instead. Death
 * is handled in two passes on the same event: a high-priority Phoenix pass that can cancel it,
 * then a lowest-priority pass that stores hotbar items and part of the experience in
 * PlayerProgress, which onRespawn later hands back and clears. The only state held here is the
 * per-player Second Wind trigger time.
 */
package com.dralenor.server;

import com.dralenor.Sealed;
import com.dralenor.client.ClientPerks;
import com.dralenor.data.PlayerProgress;
import com.dralenor.menu.ProgressMenu;
import com.dralenor.progression.Perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Event hooks for every perk effect. Most hooks look up the player's perk levels and do nothing
 *  when the relevant perk is at zero. */
@Mod.EventBusSubscriber(modid = "progressing")
public final class PerkEvents {

    /**
     * Holds only static handlers and the Second Wind map, so it is never instantiated.
     */
    private PerkEvents() {}

    /** Second Wind's cooldown, in ticks (three minutes). */
    private static final long SECOND_WIND_COOLDOWN = 3_600;

    /** Last Second Wind trigger tick per player. */
    private static final Map<UUID, Long> SECOND_WIND = new HashMap<>();

    // ------------------------------------------------------------------ lifecycle

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Perk attributes are rebuilt from stored progress on login; non-server entities are
        // ignored.
        if (event.getEntity() instanceof ServerPlayer player)
            ProgressionService.applyAttributes(player, ProgressService.get(player));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Attributes are reapplied before the End check, so they hold after both a death respawn
        // and an End exit.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerProgress data = ProgressService.get(player);
        ProgressionService.applyAttributes(player, data);
        if (event.isEndConquered()) return; // leaving the End is not a death -- nothing kept to hand back
        player.m_21153_(player.m_21233_());
        // Stacks saved by the Last Will pass of onFinalDeath are handed back at their own counts,
        // then the list is cleared so a later respawn cannot return them twice.
        for (ItemStack stack : data.keptItems) ProgressService.give(player, stack, stack.m_41613_());
        data.keptItems.clear();
        // Experience saved by Soulbound is granted once and zeroed for the same reason; zero means
        // nothing was kept.
        if (data.keptXp > 0) {
            player.m_6756_(data.keptXp);
            data.keptXp = 0;
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // Needs all three: a server player, a target dimension Sealed.is accepts, and a
        // ProgressMenu as the open container. The travel itself is never cancelled.
        if (event.getEntity() instanceof ServerPlayer player
                && Sealed.is(event.getDimension())
                && player.f_36096_ instanceof ProgressMenu) {
            player.m_6915_(); // close the progress menu before entering a sealed dimension
        }
    }

    /** Re-applies perk attributes after any dimension change. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            ProgressionService.applyAttributes(player, ProgressService.get(player));
    }

    // ------------------------------------------------------------------ regen / breath / magnet / repair / night

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, on the server, and only while the m_6084_ check
        // passes.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !player.m_6084_()) return;
        PlayerProgress data = ProgressService.peek(player);
        boolean any = false;
        // A quick scan of perkLevels lets players without any perk skip every check below.
        for (int level : data.perkLevels) any |= level > 0;
        if (!any) return;
        // Tick counter used by the modulo gates below: regen every 20 ticks, magnet every 4, night
        // every 40, repair at its own interval.
        int time = player.f_19797_;

        // Regen -- slow healing while well fed
        int regen = data.perk(Perks.Line.REGEN);
        // Needs the well-fed value at 18 or more and health below max. Each pass heals 0.25 times
        // level percent, so level 40 gives 0.1 per 20 ticks and level 100 gives 0.25.
        if (regen > 0 && time % 20 == 0 && player.m_36324_().m_38702_() >= 18
                && player.m_21223_() < player.m_21233_()) {
            player.m_5634_(0.25f * regen / 100f);
        }

        // Breath -- chance to regain air under water
        int breath = data.perk(Perks.Line.BREATH);
        // Checked every tick while submerged with air below its maximum: a level-percent roll adds
        // one air point, so level 30 succeeds on about 30 of 100 ticks.
        if (breath > 0 && player.m_5842_()
                && player.m_20146_() < player.m_6062_()
                && player.m_217043_().m_188503_(100) < breath) {
            player.m_20301_(player.m_20146_() + 1);
        }

        // Magnet -- pulls nearby items within a radius equal to the perk level
        int magnet = data.perk(Perks.Line.MAGNET);
        if (magnet > 0 && time % 4 == 0 && !player.m_6144_()) {
            // Sneaking turns the magnet off.
            double radius = magnet;
            // Searches a box around the player's block grown by radius, keeping items that fail
            // the m_32063_ check, pass the m_6084_ check and whose m_19749_ is not this player.
            List<ItemEntity> nearby = player.m_9236_().m_6443_(ItemEntity.class,
                    new AABB(player.m_20183_()).m_82400_(radius),
                    entity -> !entity.m_32063_() && entity.m_6084_() && entity.m_19749_() != player);
            for (ItemEntity item : nearby) {
                // The pull aims half a block above the player's position. Items nearer than 0.5
                // are left alone so they don't jitter on the spot, and items past radius are
                // skipped because the box corners reach beyond the sphere.
                Vec3 pull = player.m_20182_().m_82520_(0, 0.5, 0).m_82546_(item.m_20182_());
                double distance = pull.m_82553_();
                if (distance < 0.5 || distance > radius) continue;
                // Halves the current motion and adds a 0.35-long step toward the target, so speed
                // settles near 0.7 per update (v = 0.5v + 0.35) instead of growing.
                item.m_20256_(item.m_20184_().m_82490_(0.5).m_82549_(pull.m_82541_().m_82490_(0.35)));
            }
        }

        // Repair -- the item in the main hand regains one point every 600/level ticks
        int repair = data.perk(Perks.Line.REPAIR);
        // Interval is integer 600 divided by level: level 1 means every 600 ticks, level 7 every
        // 85 (truncated). Level must not exceed 600, or the divisor becomes zero.
        if (repair > 0 && time % (600 / repair) == 0) {
            ItemStack held = player.m_21205_();
            // Only stacks passing both damage checks are touched; taking one off the stored damage
            // value is the point regained.
            if (held.m_41763_() && held.m_41768_()) held.m_41721_(held.m_41773_() - 1);
        }

        // Night -- Night Vision when deep down and in the dark
        if (data.perk(Perks.Line.NIGHT) > 0 && time % 40 == 0) {
            // Dark means below height 50 with a light reading under 8 at the player's block.
            boolean dark = player.m_20186_() < 50 && player.m_9236_().m_46803_(player.m_20183_()) < 8;
            if (dark) {
                // Reapplied every 40 ticks with a 300-tick duration, so the effect stays on while
                // the player remains in the dark and runs out about 15 seconds after leaving it.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, true, false, true));
            }
        }
    }

    // ------------------------------------------------------------------ mining / lumber / treasure / ore luck / careful / smelter

    /** Faster breaking. Clients compute the same bonus from {@link ClientPerks} so their break
     *  progress matches the server's. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        final int mining;
        final int lumber;
        // Server copies read stored levels; the client branch reads the same two levels from
        // ClientPerks so predicted break progress agrees.
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerProgress data = ProgressService.peek(player);
            mining = data.perk(Perks.Line.MINING);
            lumber = data.perk(Perks.Line.LUMBER);
        } else {
            mining = ClientPerks.mining(event.getEntity());
            lumber = ClientPerks.local(event.getEntity(), Perks.Line.LUMBER);
        }
        // Lumber counts only for states in the tag checked here. The sum is a percent bonus, so
        // mining 20 plus lumber 30 on such a block gives speed times 150/100.
        int percent = mining + (event.getState().m_204336_(BlockTags.f_144280_) ? lumber : 0);
        if (percent > 0) event.setNewSpeed(event.getNewSpeed() * (100 + percent) / 100f);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Players passing the m_7500_ check, and non-server players, get none of these effects.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        PlayerProgress data = ProgressService.peek(player);
        BlockState state = event.getState();
        ItemStack held = player.m_21205_();

        // Careful runs before the harvest check, so wear can be spared even on blocks the tool
        // cannot harvest.
        careful(player, data, held);
        // Treasure and ore luck both need a block the player can harvest.
        if (!state.canHarvestBlock(level, event.getPos(), player)) return;

        // Any treasure level gives the same 1-in-200 roll on blocks in either tag; the level only
        // switches it on.
        if (data.perk(Perks.Line.TREASURE) > 0
                && (state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_13062_))
                && player.m_217043_().m_188503_(200) == 0) {
            // The rolled stack drops at the broken block's position, next to the normal drops.
            Block.m_49840_(level, event.getPos(), treasure(player));
            level.m_5594_(null, event.getPos(), SoundEvents.f_144050_,
                    SoundSource.BLOCKS, 1f, 1.6f);
        }

        // Only blocks in the Forge ore tag.
        if (!state.m_204336_(Tags.Blocks.ORES)) return;
        // Ore luck rolls a level-percent chance to drop the block's whole drop list a second time,
        // rebuilt with the held stack as the tool.
        int luck = data.perk(Perks.Line.ORE_LUCK);
        if (luck > 0 && player.m_217043_().m_188503_(100) < luck) {
            for (ItemStack drop : Block.m_49874_(state, level,
                    event.getPos(), level.m_7702_(event.getPos()), player, held)) {
                Block.m_49840_(level, event.getPos(), drop);
            }
            level.m_5594_(null, event.getPos(), SoundEvents.f_144243_,
                    SoundSource.BLOCKS, 0.8f, 1.4f);
        }
    }

    /**
     * Maps one roll of 0 to 99 to five tiers: 0-9 (10%), 10-24 (15%), 25-49 (25%), 50-69 (20%),
     * 70-99 (30%). The last three roll their own counts: 2 to 5, 1 to 2 and 2 to 4.
     */
    private static ItemStack treasure(ServerPlayer player) {
        int pick = player.m_217043_().m_188503_(100);
        if (pick < 10) return new ItemStack(Items.f_42415_);
        if (pick < 25) return new ItemStack(Items.f_42616_);
        if (pick < 50) return new ItemStack(Items.f_42534_, 2 + player.m_217043_().m_188503_(4));
        if (pick < 70) return new ItemStack(Items.f_151053_, 1 + player.m_217043_().m_188503_(2));
        return new ItemStack(Items.f_151049_, 2 + player.m_217043_().m_188503_(3));
    }

    /**
     * Shared by block breaking and melee hits: with a level-percent chance it takes one point off
     * the held stack's damage value, offsetting that use's wear, only for stacks passing both
     * damage checks.
     */
    private static void careful(ServerPlayer player, PlayerProgress data, ItemStack held) {
        int careful = data.perk(Perks.Line.CAREFUL);
        if (careful > 0 && held.m_41763_() && held.m_41768_()
                && player.m_217043_().m_188503_(100) < careful) {
            held.m_41721_(held.m_41773_() - 1);
        }
    }

    @SubscribeEvent
    public static void onSmelted(PlayerEvent.ItemSmeltedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int smelter = ProgressService.peek(player).perk(Perks.Line.SMELTER);
        ItemStack taken = event.getSmelting();
        if (smelter <= 0 || taken.m_41619_()) return;
        // Rolls once per item taken, so taking 16 at level 25 doubles about 4. The extras are a
        // fresh stack of the same item, without the original's extra data.
        int doubled = 0;
        for (int i = 0; i < taken.m_41613_(); i++) {
            if (player.m_217043_().m_188503_(100) < smelter) doubled++;
        }
        if (doubled > 0) {
            ProgressService.give(player, new ItemStack(taken.m_41720_()), doubled);
        }
    }

    // ------------------------------------------------------------------ fall / jump / ender step

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Players only; mobs keep vanilla fall damage
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Level is a percent cut of the multiplier, clamped at zero: level 40 turns 1.0 into 0.6,
        // and 100 or more removes fall damage entirely.
        int protect = ProgressService.peek(player).perk(Perks.Line.FALL);
        if (protect > 0) {
            event.setDamageMultiplier(event.getDamageMultiplier() * Math.max(0, 100 - protect) / 100f);
        }
    }

    /** Client-side, since the client drives the player's own movement. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        // The f_46443_ check limits this to the client-side copy of a player; other entities
        // return early.
        if (!(event.getEntity() instanceof Player player) || !player.m_9236_().f_46443_) return;
        int jump = ClientPerks.local(player, Perks.Line.JUMP);
        if (jump <= 0) return;
        Vec3 velocity = player.m_20184_();
        // Only the vertical component is scaled: level 20 multiplies it by 1.2, leaving horizontal
        // motion untouched.
        player.m_20334_(velocity.f_82479_, velocity.f_82480_ * (100 + jump) / 100.0, velocity.f_82481_);
    }

    @SubscribeEvent
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        ServerPlayer player = event.getPlayer();
        // A null player or a zero Ender Step level leaves the teleport unchanged.
        if (player == null || ProgressService.peek(player).perk(Perks.Line.ENDER_STEP) <= 0) return;
        // Any Ender Step level zeroes the teleport's damage; outside m_7500_ mode there is also a
        // flat 35-in-100 chance of getting one item back.
        event.setAttackDamage(0);
        if (!player.m_7500_() && player.m_217043_().m_188503_(100) < 35) {
            ProgressService.give(player, new ItemStack(Items.f_42584_), 1);
        }
    }

    // ------------------------------------------------------------------ iron stomach / hunger

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FoodProperties food = event.getItem().getFoodProperties(player);
        int hunger = ProgressService.peek(player).perk(Perks.Line.HUNGER);
        if (food != null && hunger > 0) {
            // Extra is the value from m_38744_ times level percent, rounded, at least 1: 6 at
            // level 25 gives round(1.5) = 2, and 1 at level 10 still gives 1. The second food
            // value is passed on unchanged.
            int extra = Math.max(1, Math.round(food.m_38744_() * hunger / 100f));
            player.m_36324_().m_38707_(extra, food.m_38745_());
        }
    }

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MobEffect effect = event.getEffectInstance().m_19544_();
        // Denying the Applicable result stops either of the two compared effects from landing
        // while Iron Stomach is above zero.
        if ((effect == MobEffects.f_19612_ || effect == MobEffects.f_19604_)
                && ProgressService.peek(player).perk(Perks.Line.IRON_STOMACH) > 0) {
            event.setResult(Event.Result.DENY);
        }
    }

    // ------------------------------------------------------------------ xp / combat

    /** Flat percentage bonus on gained experience. Fractional remainders roll, so small bonuses
     *  still pay out on average. */
    @SubscribeEvent
    public static void onXp(PlayerXpEvent.XpChange event) {
        // Losses and zero changes pass through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0) return;
        PlayerProgress data = ProgressService.peek(player);
        // Each Ascension level counts as 5 percent on top of the XP level: XP 10 with Ascension 2
        // gives 20.
        int percent = data.perk(Perks.Line.XP) + 5 * data.perk(Perks.Line.ASCENSION);
        if (percent <= 0) return;
        float exact = event.getAmount() * (100 + percent) / 100f;
        int whole = (int) exact;
        // Example: 7 points at 20 percent is 8.4, so the amount becomes 8, or 9 with a 0.4 chance.
        if (player.m_217043_().m_188501_() < exact - whole) whole++;
        event.setAmount(whole);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Damage of this type is left untouched by every perk below.
        if (source.m_276093_(DamageTypes.f_268440_)) return;

        // Attacker bonuses apply when a server player is credited with the hit, excluding
        // self-damage.
        if (source.m_7639_() instanceof ServerPlayer attacker && victim != attacker) {
            PlayerProgress data = ProgressService.peek(attacker);
            int damage = 0;
            if (source.m_7640_() instanceof Projectile) damage += data.perk(Perks.Line.ARCHERY);
            // Execute compares the victim's health before this hit to 35 percent of its max.
            if (victim.m_21223_() < victim.m_21233_() * 0.35f) damage += data.perk(Perks.Line.EXECUTE);
            if (ProgressionService.isBoss(victim)) damage += data.perk(Perks.Line.SLAYER);
            // Berserk checks the attacker's own health, not the target's
            if (attacker.m_21223_() < attacker.m_21233_() * 0.4f) damage += data.perk(Perks.Line.BERSERK);
            // Bonuses add before multiplying: archery 10 plus execute 20 gives 130 percent, not
            // 1.1 times 1.2.
            if (damage > 0) event.setAmount(event.getAmount() * (100 + damage) / 100f);

            // The direct source is the attacker only without a projectile, so crit, lifesteal and
            // Careful skip ranged hits.
            if (source.m_7640_() == attacker) {
                int crit = data.perk(Perks.Line.CRIT);
                if (crit > 0 && attacker.m_217043_().m_188503_(100) < crit) {
                    // Crit multiplies the already boosted amount, turning the 130 percent example
                    // into 195 percent.
                    event.setAmount(event.getAmount() * 1.5f);
                    attacker.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                            SoundEvents.f_12313_, SoundSource.PLAYERS, 0.8f, 1.2f);
                }
                int steal = data.perk(Perks.Line.LIFESTEAL);
                // Lifesteal heals a level percent of the amount at this point, which comes before
                // any victim-side reductions below when the victim is also a player.
                if (steal > 0) attacker.m_5634_(event.getAmount() * steal / 100f);
                careful(attacker, data, attacker.m_21205_()); // Careful also spares the weapon
            }
        }

        // Victim reductions run after attacker bonuses, so in PvP the boosted amount is what gets
        // reduced.
        if (victim instanceof ServerPlayer player) {
            PlayerProgress data = ProgressService.peek(player);
            int fire = data.perk(Perks.Line.FIRE);
            if (fire > 0 && source.m_269533_(DamageTypeTags.f_268745_)) {
                // Fire and toughness stack multiplicatively: fire 50 and toughness 20 leave 0.5
                // times 0.8 = 40 percent of damage in the tag checked.
                event.setAmount(event.getAmount() * Math.max(0, 100 - fire) / 100f);
            }
            int tough = data.perk(Perks.Line.TOUGHNESS);
            if (tough > 0) event.setAmount(event.getAmount() * Math.max(0, 100 - tough) / 100f);

            int thorns = data.perk(Perks.Line.THORNS);
            Entity killer = source.m_7639_();
            if (thorns > 0 && killer instanceof LivingEntity lethal
                    && killer != player && source.m_7640_() == killer) {
                // Reflects a level percent of the reduced amount at a living attacker, other than
                // the player, that is also the direct source, so shooters are not hit back.
                lethal.m_6469_(player.m_269291_().m_269374_(player), event.getAmount() * thorns / 100f);
            }

            // Second Wind sees the amount after every reduction.
            secondWind(player, data, event.getAmount());
        }
    }

    /** After all the reductions: if this hit leaves the player alive but under 30% health, grants
     *  absorption equal to the perk level, at most once per cooldown. */
    private static void secondWind(ServerPlayer player, PlayerProgress data, float damage) {
        int wind = data.perk(Perks.Line.SECOND_WIND);
        if (wind <= 0) return;
        // Health after the hit is estimated as current health minus the final amount; absorption
        // is not part of this sum.
        float after = player.m_21223_() - damage;
        // A lethal hit or one leaving 30 percent or more passes. Max 20, health 10, damage 5
        // leaves 5, under 6, so it triggers.
        if (after <= 0 || after >= player.m_21233_() * 0.3f) return;
        long now = player.m_9236_().m_46467_();
        // Cooldown is measured against the m_46467_ time of the player's level; a player's first
        // trigger has no entry.
        Long last = SECOND_WIND.get(player.m_20148_());
        if (last != null && now - last < SECOND_WIND_COOLDOWN && now >= last) return; // now < last: game time was reset
        SECOND_WIND.put(player.m_20148_(), now);
        // Keeps the larger of the current m_6103_ value and the level, so a bigger existing amount
        // is not lowered.
        player.m_7911_(Math.max(player.m_6103_(), wind));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 0.7f, 1.6f);
    }

    // ------------------------------------------------------------------ hunter

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Player deaths and bosses never get Hunter copies.
        if (dead instanceof Player || ProgressionService.isBoss(dead)) return;
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            int hunter = ProgressService.peek(player).perk(Perks.Line.HUNTER);
            if (hunter <= 0) return;
            List<ItemEntity> extra = new ArrayList<>();
            for (ItemEntity drop : event.getDrops()) {
                ItemStack stack = drop.m_32055_();
                // Each drop rolls on its own; only stacks passing the m_41753_ check can be
                // copied.
                if (!stack.m_41753_() || player.m_217043_().m_188503_(100) >= hunter) continue;
                // Copies go to a separate list and are added after the loop, so the drop
                // collection is not changed while it is being iterated.
                extra.add(new ItemEntity(dead.m_9236_(), drop.m_20185_(), drop.m_20186_(), drop.m_20189_(), stack.m_41777_()));
            }
            event.getDrops().addAll(extra);
        }
    }

    // ------------------------------------------------------------------ phoenix / last will / soulbound

    /** High priority, so Phoenix can cancel the death before the lower-priority handlers run. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerProgress data = ProgressService.get(player);
        // The value from ProgressService.day is compared with phoenixDay to allow one use per day.
        long today = ProgressService.day(player.f_8924_);

        // Phoenix -- once per day
        if (data.perk(Perks.Line.PHOENIX) > 0 && data.phoenixDay != today
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            // Cancelling this event keeps the player alive, so the lowest-priority handler does
            // not run; storing today is what enforces once per day.
            event.setCanceled(true);
            data.phoenixDay = today;
            // Sets the value to 4 or 30 percent of max, whichever is larger: max 20 gives 6.
            player.m_21153_(Math.max(4f, player.m_21233_() * 0.3f));
            player.m_21219_();
            // Three timed effects follow: 200, 400 and 100 ticks at amplifiers 1, 0 and 2.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 400, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 2));
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12513_, SoundSource.PLAYERS, 1f, 1.3f);
            // Sends a component built from the phoenix translation key, styled gold.
            player.m_213846_(Component.m_237115_("message.progressing.phoenix").m_130940_(ChatFormatting.GOLD));
        }
    }

    /** Lowest priority: runs once the death stands. Keeps Last Will and Soulbound items and
     *  experience for players, and credits boss kills otherwise. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer player) {
            PlayerProgress data = ProgressService.get(player);
            // Nothing to keep when keepInventory is on.
            if (player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
            // Last Will copies inventory slots 0 to 8 into keptItems and empties them; onRespawn
            // returns them.
            if (data.perk(Perks.Line.LAST_WILL) > 0) {
                for (int slot = 0; slot < 9; slot++) {
                    ItemStack stack = player.m_150109_().m_8020_(slot);
                    if (!stack.m_41619_()) {
                        data.keptItems.add(stack.m_41777_());
                        player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                    }
                }
            }
            int soulbound = data.perk(Perks.Line.SOULBOUND);
            if (soulbound > 0) {
                // Works in long and caps at Integer.MAX_VALUE: level 50 on a 1000-point total
                // keeps 500.
                data.keptXp = (int) Math.min(Integer.MAX_VALUE, (long) totalXp(player) * soulbound / 100L);
            }
            return;
        }
        // Other deaths count as boss kills only on the server, for bosses where Sealed.in is
        // false.
        if (dead.m_9236_().f_46443_ || !ProgressionService.isBoss(dead) || Sealed.in(dead)) return;
        // Prefers the player in the damage source, then the player from m_21232_, else null;
        // bossKilled is called even with null.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer direct ? direct
                : dead.m_21232_() instanceof ServerPlayer credited ? credited : null;
        ProgressionService.bossKilled(dead, killer);
    }

    @SubscribeEvent
    public static void onXpDrop(LivingExperienceDropEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int soulbound = ProgressService.peek(player).perk(Perks.Line.SOULBOUND);
        // Integer division truncates: 37 points at level 25 gives 37 * 75 / 100 = 27.
        if (soulbound > 0) event.setDroppedExperience(event.getDroppedExperience() * (100 - soulbound) / 100);
    }

    // ------------------------------------------------------------------ helpers

    /** Total experience points, not levels. */
    private static int totalXp(Player player) {
        // Piecewise total-points formula for the level: level 16 gives 256 + 96 = 352, level 30
        // gives 2250 - 1215 + 360 = 1395. The rounded product of f_36080_ and m_36323_ is then
        // added.
        int level = player.f_36078_;
        int points;
        if (level <= 16) points = level * level + 6 * level;
        else if (level <= 31) points = (int) (2.5 * level * level - 40.5 * level + 360);
        else points = (int) (4.5 * level * level - 162.5 * level + 2220);
        return points + Math.round(player.f_36080_ * player.m_36323_());
    }

    /** Forwards every earned advancement to the progression service. */
    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            ProgressionService.advancementEarned(player, event.getAdvancement());
    }

}
