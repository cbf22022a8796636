// Stand-in for Minecraft's ResourceManager: the data/ folders of the mods on the classpath and of each
// datapack folder, later packs overriding earlier ones.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> dataRoots = new ArrayList<>();

    /** The classpath's data/ folders, then {@code <pack>/data} of each pack in order. */
    public ResourceManager(List<Path> packs) {
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("data"))) {
                dataRoots.add(classpathPath(url));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list the classpath data folders", e);
        }
        for (Path pack : packs) dataRoots.add(pack.resolve("data"));
    }

    /** The path of a classpath resource, in a folder or inside a jar. */
    public static Path classpathPath(URL url) throws Exception {
        URI uri = url.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        return Path.of(uri);
    }

    /** Files under {@code data/<ns>/<path>/}, keyed {@code ns:path/...}, that pass the filter. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Path root : dataRoots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path nsDir : namespaces.sorted().toList()) {
                    Path base = nsDir.resolve(path);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                            String rel = nsDir.relativize(file).toString().replace('\\', '/');
                            String ns = nsDir.getFileName().toString().replace("/", "");
                            ResourceLocation id = ResourceLocation.tryParse(ns + ":" + rel);
                            if (id != null && filter.test(id)) found.put(id, new Resource(file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
