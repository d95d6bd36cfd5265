package dev.velvevo.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Local-world identity for per-world client state. Singleplayer keys by the
 * save folder name; multiplayer keys by the server address.
 */
public final class WorldKey {
    private WorldKey() {}

    public static String current() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer sp = mc.getSingleplayerServer();
        if (sp != null) {
            try {
                Path root = sp.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                // Keys by the save folder name. legacy() keys by the level name instead.
                return "sp:" + root.getFileName();
            } catch (Exception e) {
                // If the path lookup throws, the level-name key is used instead.
                return legacy();
            }
        }
        // The server-list address is preferred, then the socket's remote address. All unconnected
        // states share the "unknown" key.
        if (mc.getCurrentServer() != null) return "mp:" + mc.getCurrentServer().ip;
        if (mc.getConnection() != null)
            return "mp:" + mc.getConnection().getConnection().getRemoteAddress();
        return "unknown";
    }

    private static String legacy() {
        IntegratedServer sp = Minecraft.getInstance().getSingleplayerServer();
        // Returns null outside singleplayer, which migrate() treats as nothing to migrate.
        return sp == null ? null : "sp:" + sp.getWorldData().getLevelName();
    }

    /** Re-keys a per-world JSON section from the old level-name id to the
     *  folder id (dropping the old "#links" entry), only when no folder entry
     *  exists yet. */
    public static void migrate(Path file) {
        String key = current();
        String old = legacy();
        // Nothing to do in multiplayer or when both keys are already the same.
        if (old == null || old.equals(key)) return;
        try {
            if (!java.nio.file.Files.exists(file)) return;
            JsonObject all = JsonParser.parseString(
                    java.nio.file.Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // An existing folder entry is never overwritten, so after one successful run later
            // calls do nothing.
            if (all.has(key) || !all.has(old)) return;
            all.add(key, all.get(old));
            all.remove(old);
            // The old "#links" entry is discarded, not carried over to the new key.
            all.remove(old + "#links");
            // Any failure ends migration silently. A later call tries again while the old key is
            // still present.
            java.nio.file.Files.writeString(file, new GsonBuilder().setPrettyPrinting().create()
                    .toJson(all), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
