// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: known player profiles by name and UUID, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.slf4j.LoggerFactory;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Path file;

    /** Reads the profiles saved in the file, if there is one. */
    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                put(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger(GameProfileCache.class).warn("Could not read {}", file, e);
        }
    }

    /** Adds the profile and saves the file. */
    public void add(GameProfile profile) {
        put(profile);
        // Entries are written with no expiry date and no limit on count, unlike Minecraft's
        // usercache.json, which stores an expiry per entry and keeps a bounded number.
        JsonArray all = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            all.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, all.toString());
        } catch (IOException e) {
            LoggerFactory.getLogger(GameProfileCache.class).warn("Could not save {}", file, e);
        }
    }

    private void put(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    /**
     * A miss stays empty in this stub, whereas Minecraft's cache can look the name up through the
     * profile service.
     */
    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
}
