// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: the integrated server (levels, players, ticks, tasks, data reload, saving).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;





import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldFolder;
    private final long seed;
    private final long savedTime;
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList;
    private int tickCount;

    /** Opens (or creates with the given seed) the world in the folder: level.dat holds seed, time and rules. */
    public MinecraftServer(Path worldFolder, long seedForNewWorld) {
        this.worldFolder = worldFolder;
        CompoundTag data = readLevelDat();
        this.seed = data != null && data.m_128441_("Seed") ? data.m_128454_("Seed") : seedForNewWorld;
        this.savedTime = data != null ? data.m_128454_("Time") : 0L;
        if (data != null) gameRules.load(data.m_128469_("GameRules"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed, worldFolder));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, seed, worldFolder.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, seed, worldFolder.resolve("DIM1")));
        if (data != null) {
            for (ServerLevel level : levels.values()) {
                level.setGameTime(savedTime);
                level.setDayTime(data.m_128454_("DayTime"));
            }
        }
        this.playerList = new PlayerList(this);
        ServerLifecycleHooks.setCurrentServer(this);
    }

    private CompoundTag readLevelDat() {
        Path file = worldFolder.resolve("level.dat");
        if (!Files.isRegularFile(file)) return null;
        try {
            return NbtIo.readCompressed(file).m_128469_("Data");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    /** The game time the world was saved at (0 for a new one): with the seed it seeds the levels' random, so a restart does not replay the rolls. */
    public long savedTime() {
        return savedTime;
    }

    public Path getWorldFolder() {
        return worldFolder;
    }

    public long getSeed() {
        return seed;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /**
     * Always the built-in registries, where vanilla's registry access also holds those loaded from
     * data packs, such as data pack dimensions.
     */
    public RegistryAccess m_206579_() {
        return RegistryAccess.BUILTIN;
    }

    public void m_6937_(TickTask task) {
        tasks.add(task);
    }

    /**
     * Always queues the work for runAllTasks, whereas vanilla runs it at once when called on the
     * server thread outside a running task.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs queued work, including work queued by the tasks themselves. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on server", e);
            }
        }
    }

    /** Reads every data pack (classpath, then datapacks/ of the world): recipes, advancements, then the given listeners. */
    public void reloadResources(List<PreparableReloadListener> listeners) {
        ResourceManager manager = new MultiPackResourceManager(worldFolder.resolve("datapacks"));
        recipeManager.reload(manager);
        // Data pack dimensions (data/NS/dimension/PATH.json) become levels, keeping the overworld's clocks.
        for (ResourceLocation id : manager.listJson("dimension").keySet()) {
            ResourceKey<Level> key = Level.dimensionKey(id.toString());
            if (levels.containsKey(key)) continue;
            ServerLevel level = new ServerLevel(this, key, seed, worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_()));
            level.setGameTime(m_129783_().m_46467_());
            level.setDayTime(m_129783_().m_46468_());
            levels.put(key, level);
        }
        advancements.reload(manager);
        for (PreparableReloadListener listener : listeners) listener.reload(manager);
    }

    /** One server tick with Forge's tick events: queued tasks, each level (time, entities), then each player (food, effects, open menu sync). */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        // Queued tasks run here inside the tick, while vanilla runs them between ticks as it waits
        // for the next one.
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            player.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void setDayTime(long time) {
        for (ServerLevel level : levels.values()) level.setDayTime(time);
    }

    public void addTime(long ticks) {
        for (ServerLevel level : levels.values()) {
            level.setDayTime(level.m_46468_() + ticks);
            level.setGameTime(level.m_46467_() + ticks);
        }
    }

    /** Saves players, levels (saved data, blocks, entities) and level.dat. */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
        CompoundTag data = new CompoundTag();
        data.m_128356_("Seed", seed);
        data.m_128356_("Time", m_129783_().m_46467_());
        data.m_128356_("DayTime", m_129783_().m_46468_());
        data.m_128365_("GameRules", gameRules.save());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        try {
            Files.createDirectories(worldFolder);
            NbtIo.writeCompressed(root, worldFolder.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save level.dat", e);
        }
    }

    /** Logs every player out (menus close, players are saved), saves everything and clears the current server. */
    public void stop() {
        runAllTasks();
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) playerList.remove(player);
        runAllTasks();
        saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
