// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: time, rules, seeded random, blocks, containers and entities of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("minecraft:the_nether");
    public static final ResourceKey<Level> END = dimensionKey("minecraft:the_end");
    public static final int SEA_LEVEL = 63;
    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final GameRules gameRules;
    private final DamageSources damageSources = new DamageSources();
    private long gameTime;
    private long dayTime;
    private final Map<Long, BlockState> blocks = new LinkedHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, Container> containers = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();

    public Level(ResourceKey<Level> dimension, boolean clientSide, long seed, GameRules gameRules) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        // The random is seeded from the world seed and the dimension, so runs repeat; Minecraft's
        // level random is not seeded.
        this.f_46441_ = RandomSource.create(seed ^ dimension.m_135782_().hashCode());
        this.gameRules = gameRules;
    }

    public static ResourceKey<Level> dimensionKey(String id) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setGameTime(long time) {
        gameTime = time;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** One tick of time: game time always, day time while doDaylightCycle is on. */
    public void tickTime() {
        gameTime++;
        if (gameRules.m_46207_(GameRules.f_46140_)) dayTime++;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        long key = pos.m_121878_();
        if (state == null || state.m_60795_()) {
            blocks.remove(key);
            blockEntities.remove(key);
            containers.remove(key);
        } else {
            if (blocks.containsKey(key) && blocks.get(key).m_60734_() != state.m_60734_()) {
                blockEntities.remove(key);
                containers.remove(key);
            }
            blocks.put(key, state);
        }
        // Always returns true and sends no neighbour or client updates; Minecraft returns false
        // outside the build height or when the state does not change.
        return true;
    }

    public Map<Long, BlockState> blocks() {
        return blocks;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    /** The item container of the block at a position (a chest, barrel...), or null. */
    public Container containerAt(BlockPos pos) {
        return containers.get(pos.m_121878_());
    }

    public void setContainer(BlockPos pos, Container container) {
        if (container == null) containers.remove(pos.m_121878_());
        else containers.put(pos.m_121878_(), container);
    }

    public Map<Long, Container> containers() {
        return containers;
    }

    /** Loads the chunk holding the position; every chunk is always loaded here. */
    public void m_46745_(BlockPos pos) {
    }

    @Override
    public boolean m_46749_(BlockPos pos) {
        return true;
    }

    /** Sky light by time of day above sea level, darkness below it. */
    @Override
    public int m_46803_(BlockPos pos) {
        // Block light and anything overhead are ignored; Minecraft reads its light engine here.
        if (pos.m_123342_() < SEA_LEVEL - 1) return 0;
        long time = Math.floorMod(dayTime, 24000L);
        return time >= 13000 && time < 23000 ? 4 : 15;
    }

    /**
     * This method and the two sound methods below do nothing here; Minecraft sends them to nearby
     * players.
     */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    /**
     * No EntityJoinLevelEvent is posted and a repeated UUID is not refused, unlike a Forge server
     * level.
     */
    public boolean m_47205_(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        if (entity instanceof Player player) {
            if (!players.contains(player)) players.add(player);
        } else {
            entities.put(entity.m_19879_(), entity);
        }
        return true;
    }

    /** Takes an entity out of the level (called when it is removed); one that was in it fires EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        boolean was = entities.remove(entity.m_19879_()) != null;
        if (entity instanceof Player player) was |= players.remove(player);
        if (was) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        if (entity != null) return entity;
        for (Player player : players) if (player.m_19879_() == id) return player;
        return null;
    }

    public Entity entityByUuid(UUID uuid) {
        for (Player player : players) if (player.m_20148_().equals(uuid)) return player;
        for (Entity entity : entities.values()) if (entity.m_20148_().equals(uuid)) return entity;
        return null;
    }

    public List<Player> players() {
        return players;
    }

    /** Every non-player entity in the level, in spawn order. */
    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        List<Entity> all = entities();
        all.addAll(players);
        for (Entity entity : all) {
            // Only the entity's position is tested; Minecraft checks its bounding box for overlap,
            // so entities that straddle the edge are counted differently.
            if (type.isInstance(entity) && box.contains(entity.m_20182_())) {
                T t = type.cast(entity);
                if (filter == null || filter.test(t)) found.add(t);
            }
        }
        return found;
    }

    /** Ticks every entity (players are ticked by the server). */
    public void tickEntities() {
        for (Entity entity : entities()) {
            if (!entity.isRemoved()) entity.tick();
        }
    }
}
