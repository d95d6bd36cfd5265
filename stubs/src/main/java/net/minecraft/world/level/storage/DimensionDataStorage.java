// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: named SavedData cached in memory, stored as <dir>/<name>.dat (gzipped NBT).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);

    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** @param dataFolder the world's "data" folder; created on the first save */
    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    /** The data under this name, loaded from disk or made fresh (and then kept, to be saved when dirty). */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    /** The data under this name, from the cache or from disk; null when there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = read(factory, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    @Nullable
    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path f = file(name);
        if (!Files.exists(f)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (Exception e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to its file and clears its dirty flag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data == null || !data.isDirty()) return;
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(data.save(registries), file(name));
                data.setDirty(false);
            } catch (IOException e) {
                LOGGER.error("Could not save data {}", name, e);
            }
        });
    }

    public Path getDataFolder() {
        return dataFolder;
    }
}
