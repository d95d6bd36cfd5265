// Stand-in for Minecraft's net.minecraft.tags.TagLoader: fills registry tags from every data/<ns>/tags/<registry>/**.json
// on the class path ({"replace": bool, "values": ["ns:id", "#ns:tag", {"id": "...", "required": false}]}).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ClasspathResources;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft, which reads tag files from data packs through a resource manager, this stub
 * scans the class path on each call to loadFromClasspath and writes the results straight into the
 * built-in registries.
 */
public final class TagLoader {
    private static final Pattern TAG_FILE = Pattern.compile("data/([a-z0-9_.-]+)/tags/(.+)\\.json");
    private static final Map<String, String> LEGACY_DIRS = Map.of("blocks", "block", "items", "item",
            "entity_types", "entity_type", "fluids", "fluid", "game_events", "game_event");

    private TagLoader() {}

    private record Entry(String id, boolean tag, boolean required) {}

    /** Loads the tag files of every registry in BuiltInRegistries.REGISTRY; returns how many tags were filled. */
    public static int loadFromClasspath() {
        Map<String, Map<ResourceLocation, List<Entry>>> byDir = new LinkedHashMap<>();
        for (Map.Entry<String, URL> f : ClasspathResources.find("data", TAG_FILE).entrySet()) {
            Matcher m = TAG_FILE.matcher(f.getKey());
            if (!m.matches()) continue;
            String rest = m.group(2);
            int slash = rest.indexOf('/');
            if (slash < 0) continue;
            String dir = rest.substring(0, slash);
            String tagPath = rest.substring(slash + 1);
            if (dir.equals("worldgen")) {
                int s2 = rest.indexOf('/', slash + 1);
                if (s2 < 0) continue;
                dir = rest.substring(0, s2);
                tagPath = rest.substring(s2 + 1);
            }
            dir = LEGACY_DIRS.getOrDefault(dir, dir);
            ResourceLocation tagId = ResourceLocation.tryBuild(m.group(1), tagPath);
            if (tagId == null) continue;
            try (InputStream in = f.getValue().openStream()) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                List<Entry> entries = byDir.computeIfAbsent(dir, d -> new LinkedHashMap<>()).computeIfAbsent(tagId, t -> new ArrayList<>());
                if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                if (o.has("values")) for (JsonElement v : o.getAsJsonArray("values")) {
                    String id = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    boolean required = !v.isJsonObject() || !v.getAsJsonObject().has("required") || v.getAsJsonObject().get("required").getAsBoolean();
                    entries.add(id.startsWith("#") ? new Entry(id.substring(1), true, required) : new Entry(id, false, required));
                }
            } catch (Exception e) {
                System.err.println("[tags] Failed to read " + f.getKey() + ": " + e);
            }
        }
        int n = 0;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            Map<ResourceLocation, List<Entry>> tags = byDir.get(registry.key().location().getPath());
            if (tags != null) n += apply(registry, tags);
        }
        return n;
    }

    private static <T> int apply(Registry<T> registry, Map<ResourceLocation, List<Entry>> raw) {
        for (ResourceLocation tagId : raw.keySet()) {
            TagKey<T> key = TagKey.create(registry.key(), tagId);
            HolderSet.Named<T> set = registry.getOrCreateTag(key);
            Set<Holder<T>> out = new LinkedHashSet<>(set.contents());
            resolve(registry, raw, tagId, out, new HashSet<>());
            set.bind(new ArrayList<>(out));
        }
        return raw.size();
    }

    private static <T> void resolve(Registry<T> registry, Map<ResourceLocation, List<Entry>> raw, ResourceLocation tagId,
                                    Set<Holder<T>> out, Set<ResourceLocation> visiting) {
        if (!visiting.add(tagId)) return;
        List<Entry> entries = raw.get(tagId);
        if (entries == null) {
            // A tag not from files: take what the registry already has (e.g. filled by code).
            registry.getTag(TagKey.create(registry.key(), tagId)).ifPresent(s -> out.addAll(s.contents()));
            return;
        }
        for (Entry e : entries) {
            ResourceLocation id = ResourceLocation.tryParse(e.id());
            if (id == null) continue;
            if (e.tag()) resolve(registry, raw, id, out, visiting);
            else {
                var holder = registry.getHolder(id);
                // A missing required entry is only logged and skipped here, so the rest of the tag
                // still loads; Minecraft instead leaves the whole tag unloaded when any required
                // reference is missing.
                if (holder.isPresent()) out.add(holder.get());
                else if (e.required()) System.err.println("[tags] Unknown entry " + id + " in tag " + tagId + " of " + registry.key().location());
            }
        }
    }
}
