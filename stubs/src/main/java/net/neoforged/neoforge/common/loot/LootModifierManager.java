// Stand-in for NeoForge's net.neoforged.neoforge.common.loot.LootModifierManager: reads the data packs' global loot modifiers and installs them into LootTable's hook.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds its modifiers in static state behind a private constructor, whereas NeoForge's
 * LootModifierManager is an instance registered as a reload listener, and its getAllLootMods is an
 * instance method.
 */
public final class LootModifierManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootModifierManager.class);
    /** The list of modifiers to use: {"replace": bool, "entries": ["ns:path", ...]}, merged over all packs. */
    public static final ResourceLocation INDEX = ResourceLocation.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json");
    private static final String FOLDER = "loot_modifiers";

    private static List<IGlobalLootModifier> modifiers = List.of();

    private LootModifierManager() {}

    /** The modifiers loaded last, in application order. */
    public static List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }

    /**
     * Reads the merged index (bottom pack first; "replace": true drops the entries listed so far), then
     * each entry's {@code data/<ns>/loot_modifiers/<path>.json} (top pack's copy), decoded with the
     * codec its "type" names in GLOBAL_LOOT_MODIFIER_SERIALIZERS. Broken entries are logged and left
     * out. Installs the result into {@link LootTable#globalLootModifiers}.
     */
    public static void load(ResourceManager resources, HolderLookup.Provider registries) {
        Set<ResourceLocation> entries = new LinkedHashSet<>();
        for (PackResources pack : resources.listPacks().toList()) {
            // every copy the pack holds (a class-path pack may hold one per folder or jar)
            List<IoSupplier<InputStream>> copies = new ArrayList<>();
            pack.listResources(PackType.SERVER_DATA, INDEX.getNamespace(), FOLDER, (id, in) -> {
                if (id.equals(INDEX)) copies.add(in);
            });
            for (IoSupplier<InputStream> in : copies) readIndex(in, pack.packId(), entries);
        }
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation id : entries) {
            ResourceLocation file = id.withPath(FOLDER + "/" + id.getPath() + ".json");
            Optional<Resource> res = resources.getResource(file);
            if (res.isEmpty()) {
                LOGGER.error("Missing loot modifier {} ({})", id, file);
                continue;
            }
            try (Reader r = res.get().openAsReader()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                ResourceLocation type = json.has("type") ? ResourceLocation.tryParse(json.get("type").getAsString()) : null;
                MapCodec<? extends IGlobalLootModifier> codec = type == null ? null
                        : NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(type);
                if (codec == null) {
                    LOGGER.error("Loot modifier {} has an unknown type {}", id, json.get("type"));
                    continue;
                }
                DataResult<? extends IGlobalLootModifier> parsed = codec.codec().parse(ops, json);
                if (parsed.error().isPresent()) {
                    LOGGER.error("Couldn't parse loot modifier {}: {}", id, parsed.error().get().message());
                    continue;
                }
                out.add(parsed.getOrThrow());
            } catch (Exception e) {
                LOGGER.error("Couldn't read loot modifier {}", id, e);
            }
        }
        modifiers = List.copyOf(out);
        LootTable.globalLootModifiers = LootModifierManager::apply;
        LOGGER.info("Loaded {} global loot modifiers", modifiers.size());
    }

    private static void readIndex(IoSupplier<InputStream> in, String packId, Set<ResourceLocation> entries) {
        try (Reader r = new InputStreamReader(in.get(), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
            for (JsonElement e : o.getAsJsonArray("entries")) {
                ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                if (id == null) LOGGER.error("Invalid loot modifier id {} in {}", e, packId);
                else entries.add(id);
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't read {} from {}", INDEX, packId, e);
        }
    }

    /** Runs the loot through every modifier in order. */
    private static ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot,
                                                     net.minecraft.world.level.storage.loot.LootContext ctx) {
        for (IGlobalLootModifier m : modifiers) loot = m.apply(loot, ctx);
        return loot;
    }
}
