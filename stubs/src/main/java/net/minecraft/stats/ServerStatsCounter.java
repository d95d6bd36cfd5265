// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a server player's stats, saved as JSON under world/stats/<uuid>.json (custom stats only).
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * This stub reads and writes only minecraft:custom stats and silently ignores read and write
 * failures, unlike Minecraft, which saves every stat type.
 */
public class ServerStatsCounter extends StatsCounter {
    private final Path file;

    public ServerStatsCounter(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject custom = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                        .getAsJsonObject("stats").getAsJsonObject("minecraft:custom");
                if (custom != null) for (Map.Entry<String, com.google.gson.JsonElement> e : custom.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                    if (id != null) stats.put(Stats.CUSTOM.get(id), e.getValue().getAsInt());
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void save() {
        JsonObject custom = new JsonObject();
        stats.forEach((stat, v) -> {
            if (stat.getType() == Stats.CUSTOM) custom.addProperty(stat.getValue().toString(), v);
        });
        JsonObject all = new JsonObject();
        all.add("minecraft:custom", custom);
        JsonObject root = new JsonObject();
        root.add("stats", all);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException ignored) {
        }
    }
}
