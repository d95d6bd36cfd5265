// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries: data-pack loot tables (loot_table/**.json), reloaded with the data.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadableServerRegistries {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReloadableServerRegistries.class);

    /** Parses every loot table of the data packs; broken ones are logged and left out. */
    public static Holder load(ResourceManager resources, HolderLookup.Provider registries) {
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();
        ReloadableServerResources.readJson(resources, "loot_table").forEach((id, json) -> {
            DataResult<LootTable> r = LootTable.DIRECT_CODEC.parse(ops, json);
            if (r.error().isPresent()) {
                LOGGER.error("Couldn't parse loot table {}: {}", id, r.error().get().message());
                return;
            }
            LootTable t = r.getOrThrow();
            t.setLootTableId(id);
            tables.put(id, t);
        });
        return new Holder(tables);
    }

    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables;

        public Holder(Map<ResourceLocation, LootTable> lootTables) {
            this.lootTables = Map.copyOf(lootTables);
        }

        /** The table, or {@link LootTable#EMPTY} for an unknown id. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        /** Ids of the loot tables (the only reloadable registry here). */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registry) {
            // Minecraft also reloads predicates and item modifiers here, but this stub loads only
            // loot tables, so any other registry key gives an empty list.
            return registry.location().equals(Registries.LOOT_TABLE.location()) ? List.copyOf(lootTables.keySet()) : List.of();
        }
    }
}
