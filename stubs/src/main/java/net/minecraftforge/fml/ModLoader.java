// Stand-in plumbing for Forge's mod loading (no single Forge counterpart): finds mods by META-INF/mods.toml, constructs them, registers subscribers, fires setup.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ModLoader {
    private record LoadedMod(String modId, Object instance, EventBus bus) {
    }

    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final byte[] MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    private static final List<LoadedMod> MODS = new ArrayList<>();

    private ModLoader() {
    }

    /** Finds every mods.toml root on the class path, constructs its mods and registers their subscribers. */
    public static void loadMods(ClassLoader loader) {
        try {
            Enumeration<URL> found = loader.getResources(MODS_TOML);
            while (found.hasMoreElements()) {
                Path toml = toPath(found.nextElement());
                loadRoot(toml.getParent().getParent(), Files.readString(toml), loader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.provider().getPath(uri);
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void loadRoot(Path root, String toml, ClassLoader loader) throws IOException {
        List<String> modIds = new ArrayList<>();
        String table = "";
        // Only single-line modId = "..." entries inside [[mods]] tables are picked up, whereas
        // Forge's loader parses the whole TOML file.
        for (String line : toml.split("\r?\n")) {
            if (line.strip().startsWith("[")) table = line.replaceAll("#.*", "").strip();
            Matcher m = MOD_ID.matcher(line);
            if (table.equals("[[mods]]") && m.find()) modIds.add(m.group(1));
        }

        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                // A class is chosen when the annotation descriptor appears anywhere in its bytes,
                // and is then checked by loading it; Forge reads annotations with an ASM scan
                // instead of a raw byte search.
                boolean mod = contains(bytes, MOD_DESC);
                boolean sub = contains(bytes, SUBSCRIBER_DESC);
                if (!mod && !sub) continue;
                Class<?> type = loadClass(root.relativize(file), loader);
                if (mod && type.isAnnotationPresent(Mod.class)) modClasses.add(type);
                if (sub && type.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(type);
            }
        }

        for (String modId : modIds) {
            Class<?> main = modClasses.stream().filter(c -> c.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class in " + root));
            EventBus bus = new EventBus(modId);
            ModLoadingContext.get().setActive(modId, bus);
            Object instance;
            try {
                instance = main.getConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Constructing mod " + modId + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod class " + main.getName() + " needs a public no-argument constructor", e);
            }
            for (Class<?> type : subscribers) {
                Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
                String owner = sub.modid().isEmpty() ? modIds.get(0) : sub.modid();
                if (!owner.equals(modId) || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? bus : MinecraftForge.EVENT_BUS).register(type);
            }
            MODS.add(new LoadedMod(modId, instance, bus));
        }
        ModLoadingContext.get().setActive("minecraft", null);
    }

    private static Class<?> loadClass(Path relative, ClassLoader loader) {
        String name = relative.toString().replace(relative.getFileSystem().getSeparator(), ".");
        name = name.substring(0, name.length() - ".class".length());
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load scanned class " + name, e);
        }
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /** Posts a fresh event to each mod's bus with that mod active; setup events then run their enqueued work. */
    public static void postOnModBuses(Supplier<? extends Event> events) {
        // Mods get each event one after another on the calling thread, whereas Forge dispatches
        // setup events such as FMLCommonSetupEvent to mods in parallel and runs their enqueued
        // work afterwards.
        for (LoadedMod mod : MODS) {
            ModLoadingContext.get().setActive(mod.modId(), mod.bus());
            try {
                Event event = events.get();
                mod.bus().post(event);
                if (event instanceof ParallelDispatchEvent setup) setup.runEnqueuedWork();
            } finally {
                ModLoadingContext.get().setActive("minecraft", null);
            }
        }
    }

    /** Loads every registered config of the type from the folder (SERVER: the world's serverconfig/). */
    public static void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : ModLoadingContext.getConfigs()) {
            if (config.getType() == type) config.load(folder);
        }
    }

    public static void commonSetup() {
        postOnModBuses(FMLCommonSetupEvent::new);
    }

    /** Client setup, then key mappings and HUD overlays into the game's lists. */
    public static void clientSetup(List<KeyMapping> keyMappings, Map<ResourceLocation, IGuiOverlay> overlays) {
        postOnModBuses(FMLClientSetupEvent::new);
        postOnModBuses(() -> new RegisterKeyMappingsEvent(keyMappings));
        postOnModBuses(() -> new RegisterGuiOverlaysEvent(overlays));
    }

    /** The items mods add to one creative tab. */
    public static List<ItemStack> buildCreativeTab(ResourceKey<CreativeModeTab> tab) {
        List<ItemStack> items = new ArrayList<>();
        postOnModBuses(() -> new BuildCreativeModeTabContentsEvent(tab, items));
        return items;
    }
}
