// Stand-in for FML's mod loading: finds the @Mod classes next to each META-INF/neoforge.mods.toml on the class path and constructs them.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

final class ModLoading {

    private ModLoading() {
    }

    /** Constructs every @Mod class for this dist: common classes first, then dist-only ones; registers the @GameTestHolder classes' tests. */
    static void construct(IEventBus modBus, Dist dist) {
        // Create's stand-in, when it counts as installed, registers its own recipe type first, as Create does at its start.
        if (ModList.get().isLoaded("create")) com.simibubi.create.content.kinetics.crusher.CrushingRecipe.register();
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : annotated("Lnet/neoforged/fml/common/Mod;")) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && Arrays.asList(mod.dist()).contains(dist)) mods.add(c);
        }
        for (Class<?> c : annotated("Lnet/neoforged/neoforge/gametest/GameTestHolder;")) GameTestRegistry.register(c);
        mods.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0,
                b.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        for (Class<?> c : mods) {
            String id = c.getAnnotation(Mod.class).value();
            if (!ModList.get().isLoaded(id)) ModList.get().add(id, id);
            instantiate(c, modBus, ModList.get().getModContainerById(id).orElseThrow());
        }
    }

    /** The classes beside each mods.toml whose class file names the annotation (a type descriptor), loaded but not initialised. */
    static List<Class<?>> annotated(String descriptor) {
        byte[] marker = descriptor.getBytes(StandardCharsets.UTF_8);
        List<Class<?>> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoading.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                for (String name : classNames(url)) {
                    // This is a raw byte search of the class file for the descriptor string, not a
                    // parse of its annotations.
                    if (hasMarker(name, marker)) out.add(Class.forName(name, false, ModLoading.class.getClassLoader()));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Mod scan failed", e);
        }
        return out;
    }

    private static void instantiate(Class<?> c, IEventBus bus, ModContainer container) {
        try {
            for (Constructor<?> k : c.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                Object[] args = new Object[p.length];
                boolean ok = true;
                for (int i = 0; i < p.length; i++) {
                    // In this stub a Dist parameter always gets Dist.CLIENT, whatever dist
                    // construct was given. FML passes the dist that is running.
                    if (p[i] == IEventBus.class) args[i] = bus;
                    else if (p[i] == ModContainer.class) args[i] = container;
                    else if (p[i] == Dist.class) args[i] = Dist.CLIENT;
                    else ok = false;
                }
                if (ok) {
                    k.newInstance(args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + c.getName(), e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalStateException(c.getName() + " has no constructor the loader can call");
    }

    /** The classes beside the mods.toml: a folder of classes or a jar. */
    private static List<String> classNames(URL toml) throws IOException {
        List<String> out = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class"))
                        .forEach(n -> out.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
                    String rel = root.relativize(f).toString();
                    out.add(rel.substring(0, rel.length() - 6).replace(java.io.File.separatorChar, '.'));
                });
            }
        }
        return out;
    }

    /** Whether the class file names the annotation at all (so the scan loads no other class). */
    private static boolean hasMarker(String name, byte[] marker) throws IOException {
        try (InputStream in = ModLoading.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return false;
            byte[] b = in.readAllBytes();
            outer:
            for (int i = 0; i + marker.length <= b.length; i++) {
                for (int j = 0; j < marker.length; j++) if (b[i + j] != marker[j]) continue outer;
                return true;
            }
            return false;
        }
    }
}
