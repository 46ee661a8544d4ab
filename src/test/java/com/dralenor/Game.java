package com.dralenor;

import com.dralenor.client.ClientState;
import com.dralenor.data.PlayerProgress;
import com.dralenor.net.Network;
import com.dralenor.server.ProgressService;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.main.Session;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in game with the mod, started on a fresh world for one test and driven as a player drives it. */
public final class Game implements AutoCloseable {
    public final Path world;
    public Session session;

    public Game() {
        // A fixed seed gives the same seed-based rates and offers on every run.
        this(20240601L);
    }

    public Game(long seed) {
        try {
            // Each game gets its own temporary world directory, so tests never share saved data.
            world = Files.createTempDirectory("progressing-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        session = Main.start(world, seed);
        freshClient();
    }

    /** Tests share one JVM: a new game starts with the client's screen memory of a newly started client. */
    private static void freshClient() {
        try {
            java.lang.reflect.Field lastTab = com.dralenor.client.ui.ProgressScreen.class.getDeclaredField("lastTab");
            lastTab.setAccessible(true);
            // This static field lasts across tests in one JVM and would otherwise reopen the last
            // tab a previous test used.
            lastTab.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs launcher actions, one a line, and returns what the player was shown. */
    public List<String> run(String... actions) {
        return session.run(actions);
    }

    /** Sends a packet from the client as its screen does and lets the server answer. */
    public void send(Object packet) {
        Network.toServer(packet);
        // Pumping lets the server answer before this returns, so tests can read ClientState right
        // away.
        session.pump();
    }

    public ServerPlayer player() {
        return session.player();
    }

    public PlayerProgress progress() {
        return ProgressService.get(player());
    }

    /** The key of the last feedback line the client got, without its "feedback.progressing." prefix. */
    public static String feedback() {
        Component text = ClientState.feedbackText;
        if (text == null) return null;
        // Only the translation key is compared, not the rendered text.
        String key = JsonParser.parseString(Component.Serializer.m_130703_(text)).getAsJsonObject().get("translate").getAsString();
        return key.substring("feedback.progressing.".length());
    }

    /** Quits and starts the game again on the same world. */
    public void restart() {
        session.stop();
        // The world directory is kept, so saved player and world data carry over the restart.
        session = Main.start(world, 0L);
    }

    @Override
    public void close() {
        // A session that is already stopped is not stopped twice.
        if (!session.isStopped()) session.stop();
    }
}
