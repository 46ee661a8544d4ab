// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.MultiPackResourceManager: the classpath pack plus the world's datapacks/ folders and zips.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> packs = new ArrayList<>();

    /** Packs in order: every class path root holding data/ (folder or jar), then each pack in datapacks/ by name. */
    public MultiPackResourceManager(Path datapacks) {
        // Vanilla takes its pack list from the caller, while this stub finds the packs itself from
        // the class path and the datapacks/ folder.
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                String text = uri.toString();
                Path root = "jar".equals(uri.getScheme()) ? Path.of(URI.create(text.substring(4, text.indexOf("!/"))))
                        : "file".equals(uri.getScheme()) ? Path.of(uri).getParent() : null;
                if (root != null && !packs.contains(root)) packs.add(root);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not list the class path's data folders", e);
        }
        if (datapacks != null && Files.isDirectory(datapacks)) {
            try (Stream<Path> list = Files.list(datapacks)) {
                list.sorted().forEach(packs::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Vanilla's resource manager has no such method; its listResources returns Resource objects
     * keyed by full path, while this gives file text keyed by namespace and path without the
     * folder or .json.
     */
    @Override
    public Map<ResourceLocation, String> listJson(String folder) {
        Map<ResourceLocation, String> found = new LinkedHashMap<>();
        for (Path pack : packs) {
            try {
                if (Files.isDirectory(pack)) readFolder(pack, folder, found);
                else if (Files.isRegularFile(pack) && (pack.toString().endsWith(".jar") || pack.toString().endsWith(".zip"))) readZip(pack, folder, found);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read pack " + pack, e);
            }
        }
        return found;
    }

    private static void readFolder(Path pack, String folder, Map<ResourceLocation, String> found) throws IOException {
        Path data = pack.resolve("data");
        if (!Files.isDirectory(data)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : files) {
            ResourceLocation id = idOf(data.relativize(file).toString().replace(File.separatorChar, '/'), folder);
            if (id != null) found.put(id, Files.readString(file, StandardCharsets.UTF_8));
        }
    }

    private static void readZip(Path pack, String folder, Map<ResourceLocation, String> found) throws IOException {
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith("data/")) continue;
                ResourceLocation id = idOf(name.substring(5), folder);
                if (id != null) found.put(id, new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /** "NS/FOLDER/PATH.json" -> NS:PATH, or null when the file is elsewhere. */
    private static ResourceLocation idOf(String relative, String folder) {
        int slash = relative.indexOf('/');
        if (slash <= 0 || !relative.endsWith(".json")) return null;
        String namespace = relative.substring(0, slash);
        String rest = relative.substring(slash + 1);
        if (!rest.startsWith(folder + "/")) return null;
        String path = rest.substring(folder.length() + 1, rest.length() - 5);
        return ResourceLocation.m_135820_(namespace + ":" + path);
    }
}
