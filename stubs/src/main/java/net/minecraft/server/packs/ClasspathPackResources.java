// Stand-in helper (no Minecraft counterpart): the class path's data/ and assets/ folders (folders and jars) as one pack, e.g. the "vanilla" pack.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;
import org.jetbrains.annotations.Nullable;

public class ClasspathPackResources implements PackResources {
    private final String id;
    private final List<Path> dirs = new ArrayList<>();
    private final List<Path> jars = new ArrayList<>();

    public ClasspathPackResources(String id) {
        this.id = id;
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry);
            if (Files.isDirectory(p)) dirs.add(p);
            else if (Files.isRegularFile(p) && entry.endsWith(".jar")) jars.add(p);
        }
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation rl) {
        String rel = type.getDirectory() + "/" + rl.getNamespace() + "/" + rl.getPath();
        for (Path d : dirs) {
            Path f = d.resolve(rel);
            if (Files.isRegularFile(f)) return () -> Files.newInputStream(f);
        }
        for (Path j : jars) {
            try (JarFile jar = new JarFile(j.toFile())) {
                if (jar.getEntry(rel) != null) return () -> openJarEntry(j, rel);
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private static InputStream openJarEntry(Path jarPath, String rel) throws IOException {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry e = jar.getJarEntry(rel);
            if (e == null) throw new IOException("Missing " + rel);
            return new java.io.ByteArrayInputStream(jar.getInputStream(e).readAllBytes());
        }
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String prefix = type.getDirectory() + "/" + namespace + "/";
        for (Path d : dirs) {
            Path ns = d.resolve(prefix);
            Path dir = ns.resolve(path);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(Files::isRegularFile).sorted().forEach(f -> {
                    ResourceLocation rl = ResourceLocation.tryBuild(namespace, ns.relativize(f).toString().replace('\\', '/'));
                    if (rl != null) output.accept(rl, () -> Files.newInputStream(f));
                });
            } catch (IOException ignored) {
            }
        }
        String full = prefix + path + "/";
        for (Path j : jars) {
            try (JarFile jar = new JarFile(j.toFile())) {
                jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(full)).forEach(e -> {
                    ResourceLocation rl = ResourceLocation.tryBuild(namespace, e.getName().substring(prefix.length()));
                    if (rl != null) output.accept(rl, () -> openJarEntry(j, e.getName()));
                });
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new HashSet<>();
        String prefix = type.getDirectory() + "/";
        for (Path d : dirs) {
            try (Stream<Path> s = Files.list(d.resolve(type.getDirectory()))) {
                s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
            } catch (IOException ignored) {
            }
        }
        for (Path j : jars) {
            try (JarFile jar = new JarFile(j.toFile())) {
                jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(prefix)).forEach(n -> {
                    String rest = n.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    if (slash > 0) out.add(rest.substring(0, slash));
                });
            } catch (IOException ignored) {
            }
        }
        return out;
    }

    @Override
    public String packId() { return id; }
}
