// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: the online players, operators, login/logout and player files.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<String> ops = new LinkedHashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        Path file = opsFile();
        if (Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) if (!line.isBlank()) ops.add(line.trim());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Path opsFile() {
        // Vanilla keeps operators in ops.json with a permission level per entry, while this stub
        // keeps one UUID per line in the world's ops.txt, with no levels.
        return server.getWorldFolder().resolve("ops.txt");
    }

    private Path playerFile(UUID id) {
        return server.getWorldFolder().resolve("playerdata").resolve(id + ".dat");
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId().toString());
    }

    public void op(GameProfile profile) {
        if (ops.add(profile.getId().toString())) saveOps();
    }

    private void saveOps() {
        try {
            Files.createDirectories(opsFile().getParent());
            Files.write(opsFile(), ops, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the player from its saved file (or fresh at spawn) and puts it in its level; the caller fires the login event. */
    public ServerPlayer login(GameProfile profile) {
        ServerPlayer existing = m_11259_(profile.getId());
        // A second login with the same UUID gets back the player already online, where vanilla
        // disconnects the older connection.
        if (existing != null) return existing;
        CompoundTag saved = null;
        Path file = playerFile(profile.getId());
        if (Files.isRegularFile(file)) {
            try {
                saved = NbtIo.readCompressed(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read player " + file, e);
            }
        }
        ServerLevel level = server.m_129783_();
        if (saved != null && saved.m_128441_("Dimension")) {
            ServerLevel other = server.m_129880_(Level.dimensionKey(saved.m_128461_("Dimension")));
            if (other != null) level = other;
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        // A player with no saved file starts at the fixed spot (0.5, sea level + 1, 0.5), not at
        // the world spawn point as in vanilla.
        if (saved != null) player.load(saved);
        else player.setPos(0.5, Level.SEA_LEVEL + 1, 0.5);
        players.add(player);
        level.m_47205_(player);
        return player;
    }

    /** Saves the player, closes its menu and takes it out of the world; the caller fires the logout event first. */
    public void remove(ServerPlayer player) {
        if (player.f_36096_ != player.inventoryMenu) player.doCloseContainer();
        save(player);
        players.remove(player);
        player.m_9236_().removeEntity(player);
    }

    public void save(ServerPlayer player) {
        CompoundTag tag = player.save(new CompoundTag());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        Path file = playerFile(player.m_20148_());
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save player " + file, e);
        }
        player.saveExtras();
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    /** Moves a player to another level (the caller fires the dimension events). */
    public void changeDimension(ServerPlayer player, ServerLevel destination) {
        player.m_9236_().removeEntity(player);
        destination.m_47205_(player);
    }

    public void broadcastSystemMessage(Component message, boolean actionBar) {
        for (ServerPlayer player : List.copyOf(players)) player.m_5661_(message, actionBar);
    }
}
