// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: a level's chunks, made on demand from its generator.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ChunkSource {
    protected final Level level;
    private final ChunkGenerator generator;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ChunkSource(Level level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** The chunk; with {@code load} false only an existing one (else null), with true made if missing. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(key, chunk);
        }
        return chunk;
    }

    /** Whether blocks of the chunk can be read (always, on a level that makes chunks on demand). */
    public boolean hasChunk(int x, int z) {
        return true;
    }

    /** The chunks made so far. */
    public Collection<LevelChunk> getLoadedChunks() {
        return Collections.unmodifiableCollection(chunks.values());
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }
}
