// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the advancements loaded from data packs (advancement/**.json).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.Reader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();
    private AdvancementTree tree = new AdvancementTree();

    /** Parses every advancement/**.json; broken files are logged and skipped. */
    public void reload(ResourceManager resources, HolderLookup.Provider registries) {
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        Map<ResourceLocation, AdvancementHolder> loaded = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : resources.listResources("advancement", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring("advancement/".length(), path.length() - ".json".length()));
            try (Reader r = e.getValue().openAsReader()) {
                // The JSON is parsed without the neoforge:conditions check that readJson applies,
                // so this stub loads an advancement whose conditions fail, which NeoForge would
                // leave out.
                DataResult<Advancement> result = Advancement.CODEC.parse(ops, JsonParser.parseReader(r));
                if (result.error().isPresent()) {
                    LOGGER.error("Parsing error loading advancement {}: {}", id, result.error().get().message());
                    continue;
                }
                loaded.put(id, new AdvancementHolder(id, result.getOrThrow()));
            } catch (Exception ex) {
                LOGGER.error("Couldn't load advancement {}", id, ex);
            }
        }
        AdvancementTree newTree = new AdvancementTree();
        newTree.addAll(loaded.values());
        Map<ResourceLocation, AdvancementHolder> kept = new LinkedHashMap<>();
        for (var node : newTree.nodes()) kept.put(node.holder().id(), node.holder());
        advancements = kept;
        tree = newTree;
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }

    public AdvancementTree tree() { return tree; }
}
