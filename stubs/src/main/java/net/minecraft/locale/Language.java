// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language: the en_us table from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static final Pattern VANILLA_NAME = Pattern.compile("(item|block|entity|effect|enchantment)\\.[a-z0-9_.-]+\\.([a-z0-9_/.-]+)");
    private static volatile Map<String, String> table;
    private static volatile Function<String, String> keybindNames = key -> key;

    private Language() {
    }

    public static boolean has(String key) {
        return table().containsKey(key);
    }

    /** The translation; for an unknown vanilla name key the id made readable; otherwise the key itself. */
    public static String get(String key) {
        String value = table().get(key);
        if (value != null) return value;
        var m = VANILLA_NAME.matcher(key);
        // Vanilla returns the key for every missing translation; this stub instead turns an
        // unknown name key into words, so item.minecraft.iron_ingot, whose second group is
        // iron_ingot, reads as Iron Ingot.
        return m.matches() ? readable(m.group(2)) : key;
    }

    /** "iron_ingot" -> "Iron Ingot". */
    private static String readable(String id) {
        StringBuilder b = new StringBuilder();
        for (String word : id.substring(id.lastIndexOf('/') + 1).split("[_.]")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return b.toString();
    }

    /** The client sets this so keybind components read as the bound key. */
    public static void setKeybindNames(Function<String, String> names) {
        keybindNames = names;
    }

    public static String keybindName(String key) {
        return keybindNames.apply(key);
    }

    private static Map<String, String> table() {
        if (table == null) {
            synchronized (Language.class) {
                if (table == null) table = load();
            }
        }
        return table;
    }

    /**
     * Only en_us files are gathered, so the table never follows a language chosen on the client as
     * vanilla's does.
     */
    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        Set<Path> roots = new LinkedHashSet<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (loader != null ? loader : Language.class.getClassLoader()).getResources("assets");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String s = url.toString();
                if (s.startsWith("jar:file:")) roots.add(Paths.get(new URL(s.substring(4, s.indexOf("!/"))).toURI()));
                else if (url.getProtocol().equals("file")) roots.add(Paths.get(url.toURI()).getParent());
            }
        } catch (Exception e) {
            LOGGER.warn("Could not list the classpath assets: {}", e.toString());
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Paths.get(entry).toAbsolutePath().normalize());
        }
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    Path assets = root.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> files = Files.walk(assets, 3)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String rel = root.relativize(file).toString().replace(File.separatorChar, '/');
                            if (LANG_FILE.matcher(rel).matches()) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (LANG_FILE.matcher(e.getName()).matches()) {
                                try (InputStream in = jar.getInputStream(e)) {
                                    read(in, map);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not read language files from {}: {}", root, e.toString());
            }
        }
        return map;
    }

    private static void read(InputStream in, Map<String, String> into) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        // Values are kept as written, while vanilla rewrites format specifiers such as %d or %.2f
        // into %s when it loads a language file.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) into.put(e.getKey(), e.getValue().getAsString());
    }
}
