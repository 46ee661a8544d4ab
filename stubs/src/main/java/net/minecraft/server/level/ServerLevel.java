// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: a server dimension with its seed, saved data, blocks, containers and entities on disk.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps blocks, containers and entities in one compressed world.dat per dimension, where vanilla
 * stores chunks in region files.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final Path folder;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path folder) {
        super(dimension, false, seed ^ server.savedTime(), server.getGameRules());
        this.server = server;
        this.seed = seed;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        loadWorld();
    }

    public long m_7328_() {
        return seed;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public void tick() {
        tickTime();
        tickEntities();
    }

    private Path worldFile() {
        return folder.resolve("world.dat");
    }

    /** Saved data, then blocks, containers and entities (world.dat). */
    public void save() {
        dataStorage.save();
        CompoundTag root = new CompoundTag();
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> e : blocks().entrySet()) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(e.getValue().m_60734_());
            if (id == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Pos", e.getKey());
            tag.m_128359_("Block", id.toString());
            if (e.getValue().m_60734_().age() != null) tag.m_128405_("Age", e.getValue().m_60734_().ageOf(e.getValue()));
            blocks.add(tag);
        }
        root.m_128365_("Blocks", blocks);
        ListTag containers = new ListTag();
        for (Map.Entry<Long, Container> e : containers().entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Pos", e.getKey());
            tag.m_128405_("Size", e.getValue().m_6643_());
            ListTag items = new ListTag();
            for (int i = 0; i < e.getValue().m_6643_(); i++) {
                ItemStack stack = e.getValue().m_8020_(i);
                if (stack.m_41619_()) continue;
                CompoundTag item = stack.m_41739_(new CompoundTag());
                item.m_128344_("Slot", (byte) i);
                items.add(item);
            }
            tag.m_128365_("Items", items);
            containers.add(tag);
        }
        root.m_128365_("Containers", containers);
        ListTag entities = new ListTag();
        for (Entity entity : entities()) if (entity.m_6084_()) entities.add(entity.save(new CompoundTag()));
        root.m_128365_("Entities", entities);
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(root, worldFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save level " + folder, e);
        }
    }

    private void loadWorld() {
        if (!Files.isRegularFile(worldFile())) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(worldFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read level " + folder, e);
        }
        ListTag blocks = root.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag tag = blocks.m_128728_(i);
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.m_128461_("Block")));
            if (block != null) m_7731_(BlockPos.m_122022_(tag.m_128454_("Pos")), block.withAge(tag.m_128451_("Age")), 3);
        }
        ListTag containers = root.m_128437_("Containers", 10);
        for (int i = 0; i < containers.size(); i++) {
            CompoundTag tag = containers.m_128728_(i);
            SimpleContainer container = new SimpleContainer(tag.m_128451_("Size"));
            ListTag items = tag.m_128437_("Items", 10);
            for (int j = 0; j < items.size(); j++) {
                CompoundTag item = items.m_128728_(j);
                container.m_6836_(item.m_128445_("Slot") & 255, ItemStack.m_41712_(item));
            }
            setContainer(BlockPos.m_122022_(tag.m_128454_("Pos")), container);
        }
        ListTag entities = root.m_128437_("Entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = Entity.loadEntity(entities.m_128728_(i), this);
            if (entity != null) m_47205_(entity);
        }
    }
}
