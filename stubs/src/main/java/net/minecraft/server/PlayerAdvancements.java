// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: one player's advancement progress; awards, rewards, announcements; saved as JSON.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

/**
 * Tracks one player's criteria for each advancement. load reads the JSON file into saved, and
 * getOrStartProgress turns a saved entry into live progress the first time that advancement is
 * requested. award runs the completion steps once, on the grant that finishes the advancement.
 * reload moves obtained criteria back into saved, stamped with the current time, before rebuilding
 * progress. save writes saved entries and any live entries that have progress.
 */
public class PlayerAdvancements {
    private final Path file;
    private ServerPlayer player;
    private final Map<ResourceLocation, AdvancementProgress> progress = new LinkedHashMap<>();
    /** Saved criteria of advancements not loaded (yet): id -> criterion -> obtained time. */
    private final Map<ResourceLocation, Map<String, Instant>> saved = new LinkedHashMap<>();

    public PlayerAdvancements(Path file, ServerPlayer player) {
        this.file = file;
        this.player = player;
        load();
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        AdvancementProgress p = progress.get(holder.id());
        if (p == null) {
            p = new AdvancementProgress();
            p.update(holder.value());
            Map<String, Instant> s = saved.remove(holder.id());
            if (s != null) for (String c : s.keySet()) p.grantProgress(c);
            progress.put(holder.id(), p);
        }
        return p;
    }

    /** Grants a criterion; on completion gives the rewards, posts AdvancementEarnEvent and announces it. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        if (!wasDone && p.isDone()) {
            holder.value().rewards().grant(player);
            holder.value().display().filter(DisplayInfo::shouldAnnounceChat).ifPresent(d -> {
                // This stub sends a literal English message and ignores the announceAdvancements
                // game rule, whereas Minecraft sends a translatable announcement only when that
                // rule is on.
                String verb = switch (d.getType()) {
                    case CHALLENGE -> " has completed the challenge ";
                    case GOAL -> " has reached the goal ";
                    case TASK -> " has made the advancement ";
                };
                player.server.getPlayerList().broadcastSystemMessage(Component.literal(player.getGameProfile().getName()
                        + verb + "[" + d.getTitle().getString() + "]"), false);
            });
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, holder));
        }
        return true;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }

    /** After a data reload: re-links progress to the new advancements, keeping obtained criteria by name. */
    public void reload(ServerAdvancementManager manager) {
        for (Map.Entry<ResourceLocation, AdvancementProgress> e : progress.entrySet()) {
            Map<String, Instant> got = new LinkedHashMap<>();
            for (String c : e.getValue().getCompletedCriteria()) got.put(c, Instant.now());
            if (!got.isEmpty()) saved.merge(e.getKey(), got, (a, b) -> { a.putAll(b); return a; });
        }
        progress.clear();
        for (AdvancementHolder h : manager.getAllAdvancements()) getOrStartProgress(h);
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                if (id == null || !e.getValue().isJsonObject()) continue;
                JsonObject criteria = e.getValue().getAsJsonObject().getAsJsonObject("criteria");
                if (criteria == null) continue;
                Map<String, Instant> got = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> c : criteria.entrySet()) {
                    try {
                        got.put(c.getKey(), Instant.parse(c.getValue().getAsString()));
                    } catch (RuntimeException ex) {
                        got.put(c.getKey(), Instant.now());
                    }
                }
                saved.put(id, got);
            }
        } catch (Exception ignored) {
        }
    }

    public void save() {
        JsonObject root = new JsonObject();
        saved.forEach((id, got) -> {
            JsonObject criteria = new JsonObject();
            got.forEach((c, t) -> criteria.addProperty(c, t.toString()));
            JsonObject o = new JsonObject();
            o.add("criteria", criteria);
            o.addProperty("done", false);
            root.add(id.toString(), o);
        });
        progress.forEach((id, p) -> {
            if (!p.hasProgress()) return;
            JsonObject criteria = new JsonObject();
            for (String c : p.getCompletedCriteria()) {
                CriterionProgress cp = p.getCriterion(c);
                criteria.addProperty(c, (cp != null && cp.getObtained() != null ? cp.getObtained() : Instant.now()).toString());
            }
            JsonObject o = new JsonObject();
            o.add("criteria", criteria);
            o.addProperty("done", p.isDone());
            root.add(id.toString(), o);
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException ignored) {
        }
    }
}
