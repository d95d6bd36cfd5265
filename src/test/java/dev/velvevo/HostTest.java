package dev.velvevo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;

import standin.Host;

/**
 * Boots the mod through the stand-in host, as the start does (one boot per test class: each class
 * runs in a JVM of its own), and runs console lines, returning what they printed.
 */
public abstract class HostTest {

    protected static Host host;
    /** The run folder; files may be written into it before the boot. */
    protected static final Path run;
    private static final ByteArrayOutputStream CAPTURE = new ByteArrayOutputStream();

    static {
        try {
            run = Files.createTempDirectory("velvevo-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                CAPTURE.write(b);
                original.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                CAPTURE.write(b, off, len);
                original.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Loads the mod with these other mods installed; the world is not open yet. */
    protected static void boot(String... mods) {
        host = Host.boot(run, Set.of(mods), Dist.CLIENT, "Dev");
    }

    /** Loads the mod and opens the world. */
    protected static void start(String... mods) {
        boot(mods);
        host.startServer();
    }

    /** Writes a file under the run folder (e.g. "config/velvevo/quests/index.json"). */
    protected static void write(String path, String text) {
        try {
            Path p = run.resolve(path);
            Files.createDirectories(p.getParent());
            Files.writeString(p, text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String read(String path) {
        try {
            return Files.readString(run.resolve(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs console lines and returns everything they printed. */
    protected static String exec(String... lines) {
        System.out.flush();
        CAPTURE.reset();
        for (String line : lines) host.exec(line);
        System.out.flush();
        return CAPTURE.toString(StandardCharsets.UTF_8);
    }
}
