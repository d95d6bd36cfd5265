/*
 * Stores every player's PlayerProgress in one SavedData held by the overworld's data storage,
 * keyed by the player UUID as a string. get(server) fetches or creates that instance under
 * "velvevo_progress", and get(uuid) hands out the live, mutable progress of one player, creating
 * an entry on first access. load and save convert each entry through PlayerProgress.CODEC next to
 * a single "ShopReset" long.
 */
package dev.velvevo.progress;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Progress of all players, kept as saved data of the overworld. */
public final class ProgressData extends SavedData {
    private static final Factory<ProgressData> FACTORY =
            new Factory<>(ProgressData::new, ProgressData::load, null);

    private final Map<UUID, PlayerProgress> players = new HashMap<>();
    /** When the shop was last reset. */
    public long lastShopReset;

    public static ProgressData get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        // take over data saved under the old name jcore_progress
        ProgressData data = storage.get(FACTORY, "velvevo_progress");
        if (data == null) {
            ProgressData old = storage.get(FACTORY, "jcore_progress");
            // Registering the found data under "velvevo_progress" and marking it dirty makes the
            // next save write it under that key, and later calls find it in the first lookup.
            if (old != null) {
                storage.set("velvevo_progress", old);
                old.setDirty();
                return old;
            }
        }
        return storage.computeIfAbsent(FACTORY, "velvevo_progress");
    }

    public Set<UUID> knownPlayers() {
        return Set.copyOf(players.keySet());
    }

    public PlayerProgress get(UUID player) {
        // Only a newly created entry marks the data dirty; changes made to the returned object do
        // not mark it on their own.
        return players.computeIfAbsent(player, u -> {
            setDirty();
            return new PlayerProgress();
        });
    }

    private static ProgressData load(CompoundTag tag, HolderLookup.Provider registries) {
        ProgressData data = new ProgressData();
        data.lastShopReset = tag.getLong("ShopReset");
        // Keys that do not parse as a UUID, such as "ShopReset", are skipped, and an entry the
        // codec cannot decode is silently dropped.
        for (String key : tag.getAllKeys()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                continue;
            }
            PlayerProgress.CODEC
                    .parse(NbtOps.INSTANCE, tag.get(key))
                    .result()
                    .ifPresent(p -> data.players.put(uuid, p));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // An entry that fails to encode is left out of the tag instead of stopping the save.
        players.forEach((uuid, p) -> PlayerProgress.CODEC
                .encodeStart(NbtOps.INSTANCE, p)
                .result()
                .ifPresent(t -> tag.put(uuid.toString(), t)));
        tag.putLong("ShopReset", lastShopReset);
        return tag;
    }
}
