// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: a pack read from a folder (files read when asked).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    public Path getRoot() { return root; }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        Path p = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(p) ? () -> Files.newInputStream(p) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path ns = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = ns.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> {
                String rel = ns.relativize(f).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryBuild(namespace, rel);
                if (id != null) output.accept(id, () -> Files.newInputStream(f));
            });
        } catch (IOException ignored) {
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        try (Stream<Path> dirs = Files.list(root.resolve(type.getDirectory()))) {
            // Every subfolder counts as a namespace here; Minecraft skips, with a warning, folder
            // names that aren't valid namespaces.
            dirs.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString()));
        } catch (IOException ignored) {
        }
        return out;
    }

    @Override
    public String packId() { return location.id(); }

    /** Opens the pack folder given at construction. */
    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, content); }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return openPrimary(location); }
    }
}
