// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: the run folder and its config folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** The run folder: system property {@code velvevo.run}, default {@code run}. */
    GAMEDIR,
    /** {@code <run>/config}. */
    CONFIGDIR;

    public Path get() {
        Path game = Path.of(System.getProperty("velvevo.run", "run")).toAbsolutePath().normalize();
        Path p = this == GAMEDIR ? game : game.resolve("config");
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
