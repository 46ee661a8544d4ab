// Stand-in for Minecraft 1.20.1's net.minecraft.client.main.Main: starts the client with the mods and its integrated server, then reads actions.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;

public final class Main {
    /** The client's game clock in milliseconds (Util.m_137550_): 50 ms per tick, never going back within a JVM. */
    static long clockMillis = 1_000_000L;

    private static boolean loaded;
    private static Session running;
    private static PrintStream console;
    private static ByteArrayOutputStream recording;

    private Main() {
    }

    /** Arguments: [worldFolder] [scriptFile]; default world run/world, no script = standard input. */
    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        boolean script = args.length > 1;
        BufferedReader in = script ? Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Session session = start(world);
        try (in) {
            String line;
            while (!session.isStopped() && (line = in.readLine()) != null) {
                if (script && !line.isBlank()) System.out.println("> " + line.strip());
                session.run(line);
            }
        } finally {
            if (!session.isStopped()) session.stop();
        }
    }

    /** Starts the game on the world folder (created with a random seed when new) and logs the local player in. */
    public static Session start(Path world) {
        return start(world, new java.util.Random().nextLong());
    }

    public static synchronized Session start(Path world, long seedForNewWorld) {
        if (running != null && !running.isStopped()) throw new IllegalStateException("A game is running; stop it first");
        loadOnce();
        running = new Session(world, seedForNewWorld);
        return running;
    }

    /** Mod loading happens once per JVM: mods, registries, common and client setup, creative tab contents. */
    private static void loadOnce() {
        if (loaded) return;
        loaded = true;
        console = System.out;
        System.setOut(new PrintStream(new Tee(), true, StandardCharsets.UTF_8));
        Util.clock = () -> clockMillis;
        ModLoader.loadMods(Thread.currentThread().getContextClassLoader());
        DeferredRegister.registerAll();
        ModLoader.loadConfigs(ModConfig.Type.COMMON, Path.of("run", "config"));
        ModLoader.commonSetup();
        ModLoader.clientSetup(Minecraft.m_91087_().f_91066_.keyMappings, ForgeGui.OVERLAYS);
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, Path.of("run", "config"));
        for (var tab : List.of(CreativeModeTabs.f_256788_, CreativeModeTabs.f_256791_, CreativeModeTabs.f_256869_)) {
            ModLoader.buildCreativeTab(tab);
        }
    }

    /** Records what is printed to standard output while the action runs, as lines. */
    static List<String> recordLines(Runnable action) {
        ByteArrayOutputStream outer = recording;
        ByteArrayOutputStream mine = new ByteArrayOutputStream();
        recording = mine;
        try {
            action.run();
        } finally {
            System.out.flush();
            recording = outer;
            if (outer != null) outer.writeBytes(mine.toByteArray());
        }
        List<String> lines = new ArrayList<>();
        for (String line : mine.toString(StandardCharsets.UTF_8).split("\r?\n")) if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    private static final class Tee extends OutputStream {
        @Override
        public void write(int b) {
            console.write(b);
            if (recording != null) recording.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            console.write(b, off, len);
            if (recording != null) recording.write(b, off, len);
        }

        @Override
        public void flush() {
            console.flush();
        }
    }
}
