package com.dralenor.server;

import com.dralenor.data.EconomyData;
import com.dralenor.data.PlantData;
import com.dralenor.data.PlayerProgress;
import com.dralenor.progression.Perks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Nature track's mechanical effects.
 * <ul>
 *   <li>GREEN_THUMB — plants you place grow faster, scaling per perk level.</li>
 *   <li>HARVEST — a chance a mature crop drops extra produce.</li>
 *   <li>REPLANT — breaking a mature crop replants a young one, consuming a seed
 *       from nearby drops or your inventory.</li>
 *   <li>TRAMPLE ward — you no longer trample farmland.</li>
 *   <li>FERTILE — bonemeal spreads to the eight surrounding plants at once.</li>
 *   <li>BREEDER — a chance a bred animal yields a twin baby.</li>
 *   <li>ANGLER — a chance a catch yields a bonus copy of one drop.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "progressing")
public final class NaturePerks {

    private NaturePerks() {}

    /**
     * What counts as a plant for the GREEN_THUMB register: crops (IPlantable),
     * saplings and bonemealable growers, but not grass, nylium or leaves.
     */
    static boolean plant(BlockState state) {
        Block block = state.m_60734_();
        if (!state.m_60823_()
            || block instanceof GrassBlock || block instanceof NyliumBlock
            || block instanceof LeavesBlock || state.m_204336_(BlockTags.f_144274_)) {
            return false;
        }
        return block instanceof IPlantable || block instanceof BonemealableBlock;
    }

    /** A plant placed by a GREEN_THUMB player joins the tend register. */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!plant(event.getPlacedBlock())) return;
        if (ProgressService.peek(player).perk(Perks.Line.GREEN_THUMB) <= 0) return;
        PlantData.get(level).add(event.getPos(), player.m_20148_());
    }

    /** Once a second, give tended plants bonus random ticks scaled by their owner's perk. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
            || level.m_46467_() % 20 != 0) return;
        PlantData data = PlantData.get(level);
        if (data.isEmpty()) return;
        int randomTickSpeed = level.m_46469_().m_46215_(GameRules.f_46143_);
        if (randomTickSpeed <= 0) return;
        double baseChance = 20.0 * randomTickSpeed / 4096.0;  // vanilla natural chance per second

        EconomyData economy = EconomyData.get(level.m_7654_());
        // Each owner's perk is read once per pass, however many plants they tend. It is looked up
        // by UUID in the economy data rather than from a live player.
        Map<UUID, Integer> perkCache = new HashMap<>();
        RandomSource rng = level.f_46441_;
        boolean dirty = false;
        var it = data.iterator();
        while (it.hasNext()) {
            var entry = it.next();
            BlockPos pos = BlockPos.m_122022_(entry.getKey());
            // Positions that fail this check stay in the register and are tried again on the next
            // pass. Only positions that no longer hold a plant are removed.
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!plant(state)) {  // broken (or replaced) out from under the register
                it.remove();
                dirty = true;
                continue;
            }
            int perk = perkCache.computeIfAbsent(entry.getValue(),
                uuid -> economy.player(uuid).perk(Perks.Line.GREEN_THUMB));
            if (perk <= 0 || rng.m_188500_() >= baseChance * perk / 100.0) continue;
            state.m_222972_(level, pos, rng);
        }
        // The data is flagged only when entries were dropped, because bonus ticks leave the
        // register unchanged.
        if (dirty) data.m_77762_();
    }

    /** HARVEST and REPLANT for a mature crop broken by a non-creative player. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState state = event.getState();
        if (!(state.m_60734_() instanceof CropBlock crop) || !crop.m_52307_(state)) return;

        PlayerProgress progress = ProgressService.peek(player);
        BlockPos pos = event.getPos();

        // HARVEST: a chance to drop the crop's loot a second time.
        int harvest = progress.perk(Perks.Line.HARVEST);
        // A roll out of 100 below the perk, so the perk value acts as a percent chance. For
        // example, 25 passes on rolls 0 to 24.
        if (harvest > 0 && player.m_217043_().m_188503_(100) < harvest) {
            for (ItemStack drop : Block.m_49874_(state, level, pos, null, player, player.m_21205_())) {
                Block.m_49840_(level, pos, drop);
            }
        }

        // REPLANT: queued as a server task, since the crop is still in place while this event fires.
        if (progress.perk(Perks.Line.REPLANT) > 0) {
            ItemStack seedStack = crop.m_7397_(level, pos, state);
            // This return leaves onBreak entirely, so HARVEST must stay above REPLANT or it would
            // be skipped for crops without a seed item.
            if (seedStack.m_41619_()) return;
            // The GREEN_THUMB status is captured at break time and is not re-read when the queued
            // task runs.
            boolean thumb = progress.perk(Perks.Line.GREEN_THUMB) > 0;
            Item seed = seedStack.m_41720_();
            player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_(),
                () -> replant(player, level, pos, crop, seed, thumb)));
        }
    }

    /** Plant the crop's youngest stage for a queued replant, if the seed is still at hand. */
    private static void replant(ServerPlayer player, ServerLevel level, BlockPos pos,
                                CropBlock crop, Item seed, boolean tend) {
        // The replant goes ahead only if the spot has been emptied by then. Anything placed there
        // in between is left alone.
        if (!level.m_8055_(pos).m_60795_()) return;
        BlockState young = crop.m_52289_(0);
        if (!young.m_60710_(level, pos)) return;
        // The seed is consumed only after the position checks pass, so a failed replant costs
        // nothing.
        if (!take(player, level, pos, seed)) return;
        level.m_7731_(pos, young, 3);
        level.m_5594_(null, pos, SoundEvents.f_11839_, SoundSource.BLOCKS, 0.8F, 1.1F);
        if (tend) PlantData.get(level).add(pos, player.m_20148_());
    }

    /** Consume one unit of the seed — from items lying at the spot first, then inventory. */
    private static boolean take(ServerPlayer player, ServerLevel level, BlockPos pos, Item seed) {
        // Nearby ground items are searched first. This 1.5-block box around the crop covers the
        // seeds its own break just dropped, so those are used before the player's inventory.
        for (ItemEntity item : level.m_6443_(ItemEntity.class,
                new AABB(pos).m_82400_(1.5), e -> e.m_6084_() && e.m_32055_().m_150930_(seed))) {
            item.m_32055_().m_41774_(1);
            if (item.m_32055_().m_41619_()) item.m_146870_();
            // Exactly one unit is taken from the first matching entity, even if several match.
            return true;
        }
        Inventory inv = player.m_150109_();
        // Slots are scanned in index order, and the first stack of the seed pays.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(seed)) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /** TRAMPLE ward: jumping on the field leaves it intact. */
    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ProgressService.peek(player).perk(Perks.Line.TRAMPLE) > 0) {
            event.setCanceled(true);
        }
    }

    /** FERTILE: a bonemeal use also bursts the eight neighbouring plants. */
    @SubscribeEvent
    public static void onBonemeal(BonemealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !(event.getLevel() instanceof ServerLevel level)) return;
        if (ProgressService.peek(player).perk(Perks.Line.FERTILE) <= 0) return;
        BlockPos center = event.getPos();
        BlockState clicked = level.m_8055_(center);
        if (!(clicked.m_60734_() instanceof BonemealableBlock target)
            || !target.m_7370_(level, center, clicked, false)) return;
        RandomSource rng = level.f_46441_;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos pos = center.m_7918_(dx, 0, dz);
                BlockState state = level.m_8055_(pos);
                // Because of plant(), grass, nylium and leaves around the target are not grown.
                if (!plant(state) || !(state.m_60734_() instanceof BonemealableBlock grow)) continue;
                if (!grow.m_7370_(level, pos, state, false)) continue;
                if (grow.m_214167_(level, rng, pos, state)) {
                    grow.m_214148_(level, rng, pos, state);
                }
                level.m_46796_(1505, pos, 0);  // the green bonemeal particles
            }
        }
    }

    /** BREEDER: a bred pair sometimes throws a twin baby. */
    @SubscribeEvent
    public static void onBreed(BabyEntitySpawnEvent event) {
        if (!(event.getCausedByPlayer() instanceof ServerPlayer player) || event.getChild() == null) return;
        int chance = ProgressService.peek(player).perk(Perks.Line.BREEDER);
        if (chance <= 0 || player.m_217043_().m_188503_(100) >= chance) return;
        // Both parents must be AgeableMob to produce the twin. A non-null child alone is not
        // enough.
        if (!(event.getParentA() instanceof AgeableMob a) || !(event.getParentB() instanceof AgeableMob b)) return;
        if (!(a.m_9236_() instanceof ServerLevel level)) return;
        AgeableMob twin = a.m_142606_(level, b);
        if (twin == null) return;
        twin.m_6863_(true);
        // The twin appears at parent A's position with zero rotation.
        twin.m_7678_(a.m_20185_(), a.m_20186_(), a.m_20189_(), 0.0F, 0.0F);
        level.m_47205_(twin);
        level.m_5594_(null, a.m_20183_(), SoundEvents.f_11752_, SoundSource.NEUTRAL, 0.8F, 1.4F);
    }

    /** ANGLER: a catch sometimes yields a bonus copy of one of its drops. */
    @SubscribeEvent
    public static void onFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getDrops().isEmpty()) return;
        int chance = ProgressService.peek(player).perk(Perks.Line.ANGLER);
        if (chance <= 0 || player.m_217043_().m_188503_(100) >= chance) return;
        // One drop is chosen uniformly, and a copy is given so the caught stack itself is
        // untouched.
        ItemStack bonus = event.getDrops().get(player.m_217043_().m_188503_(event.getDrops().size())).m_41777_();
        ProgressService.give(player, bonus, bonus.m_41613_());
    }
}
