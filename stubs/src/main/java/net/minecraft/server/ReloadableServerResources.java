// Stand-in for Minecraft's net.minecraft.server.ReloadableServerResources: reads the JSON data of the selected packs (tags, recipes) for a reload.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReloadableServerResources {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReloadableServerResources.class);

    private ReloadableServerResources() {}

    /** Every {@code <dir>/**.json} as parsed JSON, keyed by the id without folder and extension. */
    public static Map<ResourceLocation, JsonElement> readJson(ResourceManager resources, String dir) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, res) -> {
            ResourceLocation id = strip(file, dir);
            try (Reader r = res.openAsReader()) {
                JsonElement json = JsonParser.parseReader(r);
                if (conditionsMet(json)) out.put(id, json);
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        return out;
    }

    /** NeoForge's load conditions ("neoforge:conditions"); the stand-in knows "neoforge:mod_loaded". */
    private static boolean conditionsMet(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("neoforge:conditions")) return true;
        for (JsonElement c : json.getAsJsonObject().getAsJsonArray("neoforge:conditions")) {
            var o = c.getAsJsonObject();
            // Only neoforge:mod_loaded is checked in this stub, and every other condition type
            // counts as met; NeoForge evaluates its other condition types too, such as
            // neoforge:not or neoforge:item_exists, and leaves the file out when one fails.
            if (o.get("type").getAsString().equals("neoforge:mod_loaded")
                    && !net.neoforged.fml.ModList.get().isLoaded(o.get("modid").getAsString())) return false;
        }
        return true;
    }

    private static ResourceLocation strip(ResourceLocation file, String dir) {
        String p = file.getPath();
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), p.substring(dir.length() + 1, p.length() - 5));
    }

    /**
     * Adds the data-pack tags ({@code tags/<registry path>/**.json}, all packs merged) to the registries' tags.
     * Entries are "id", "#tag" or {"id": ..., "required": ...}; unknown ids are skipped. Nothing is removed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void loadTags(MultiPackResourceManager resources) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            if (!(registry instanceof MappedRegistry mapped)) continue;
            String dir = "tags/" + registry.key().location().getPath();
            Map<ResourceLocation, List<String>> raw = new LinkedHashMap<>();
            resources.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
                ResourceLocation tag = strip(file, dir);
                List<String> values = new java.util.ArrayList<>();
                for (Resource res : stack) {
                    try (Reader r = res.openAsReader()) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                        // The "required" flag is ignored here, so an unknown id is skipped whether
                        // it is required or not; Minecraft instead fails to load a tag whose
                        // required entry cannot be found.
                        for (JsonElement v : o.getAsJsonArray("values"))
                            values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                    } catch (Exception e) {
                        LOGGER.error("Couldn't read tag {} from {}", tag, res.sourcePackId(), e);
                    }
                }
                raw.put(tag, values);
            });
            for (ResourceLocation tag : raw.keySet()) {
                TagKey key = TagKey.create((net.minecraft.resources.ResourceKey) registry.key(), tag);
                for (ResourceLocation id : resolve(tag, raw, registry, new HashSet<>())) mapped.addToTag(key, id);
            }
        }
    }

    private static Set<ResourceLocation> resolve(ResourceLocation tag, Map<ResourceLocation, List<String>> raw,
                                                 Registry<?> registry, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> out = new HashSet<>();
        if (!visiting.add(tag)) return out;
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) {
                ResourceLocation ref = ResourceLocation.tryParse(v.substring(1));
                if (ref == null) continue;
                if (raw.containsKey(ref)) out.addAll(resolve(ref, raw, registry, visiting));
                else registryTag(registry, ref, out);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(v);
                if (id != null && registry.containsKey(id)) out.add(id);
            }
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registryTag(Registry registry, ResourceLocation ref, Set<ResourceLocation> out) {
        registry.getTag(TagKey.create(registry.key(), ref)).ifPresent(set -> {
            for (Object h : (Iterable<?>) set)
                ((net.minecraft.core.Holder<?>) h).unwrapKey().ifPresent(k -> out.add(((net.minecraft.resources.ResourceKey<?>) k).location()));
        });
    }
}
