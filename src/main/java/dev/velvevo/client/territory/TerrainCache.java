package dev.velvevo.client.territory;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Top-down terrain for the big map, built from the chunks the client has loaded. Chunks are
 * coloured as they appear and re-read once they go stale. Colours live in a dimension-wide chunk
 * cache; the visible part is packed into one fixed texture and slid over instead of rebuilt.
 */
final class TerrainCache {

    private TerrainCache() {}

    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("velvevo", "territory_map");
    /** Side of the cached grid, in chunks. */
    static final int SIZE = 64;
    /** Chunks (re)coloured per frame. */
    private static final int BUDGET = 24;
    /** Already coloured chunks are re-read at most this often. */
    private static final long STALE_MS = 8_000L;
    private static final int UNKNOWN = 0xFF14110E;

    /**
     * Each array holds 256 colours indexed lx * 16 + lz, the same layout that write reads.
     */
    private static final Map<Long, int[]> COLORS = new HashMap<>();    // packed chunk pos -> 256 ARGB
    private static final Map<Long, Long> COMPUTED = new HashMap<>();   // packed chunk pos -> last compute time (ms)
    private static String dimension = "";
    private static DynamicTexture texture;
    /** Top-left chunk of the cached grid. */
    static int originX = Integer.MIN_VALUE;
    static int originZ;
    private static boolean fullUpload;

    /** Position the texture over the given chunk area and fill whatever is newly visible. */
    static void ensure(int minX, int minZ, int maxX, int maxZ) {
        Minecraft mc = Minecraft.getInstance();
        String dim = mc.level == null ? "" : mc.level.dimension().location().toString();
        // Cached colours belong to the previous dimension. With no level the key is "", so leaving
        // a world also resets it.
        if (!dim.equals(dimension)) {
            COLORS.clear();
            COMPUTED.clear();
            dimension = dim;
            originX = Integer.MIN_VALUE;
        }
        if (texture == null) {
            texture = new DynamicTexture(SIZE * 16, SIZE * 16, false);
            mc.getTextureManager().register(TEXTURE, texture);
            originX = Integer.MIN_VALUE; // fresh canvas: fill from the cache
        }
        // Stay put only while the whole visible range fits in the 64-chunk grid. A view wider than
        // SIZE never fits and recentres on every call.
        boolean inside = originX != Integer.MIN_VALUE
                && minX >= originX && minZ >= originZ
                && maxX < originX + SIZE && maxZ < originZ + SIZE;
        if (inside) return;
        // Slide: centre the grid on the visible area.
        originX = (minX + maxX) / 2 - SIZE / 2;
        originZ = (minZ + maxZ) / 2 - SIZE / 2;
        NativeImage img = texture.getPixels();
        if (img == null) return;
        for (int cx = 0; cx < SIZE; cx++) for (int cz = 0; cz < SIZE; cz++) {
            // Chunks with no cached colours are drawn as the loading checker.
            write(img, cx, cz, COLORS.get(ChunkPos.asLong(originX + cx, originZ + cz)));
        }
        // Every pixel was rewritten, so the next update must upload the whole texture.
        fullUpload = true;
    }

    private static void write(NativeImage img, int cx, int cz, int[] colors) {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int c = colors == null
                    ? ((cx + cz) & 1) == 0 ? UNKNOWN : 0xFF18140F // loading checker for unseen chunks
                    : colors[lx * 16 + lz];
            img.setPixelRGBA(cx * 16 + lx, cz * 16 + lz, c);
        }
    }

    /** Colour a few newly-loaded / stale visible chunks and upload the buffer. */
    static void update(int minX, int minZ, int maxX, int maxZ) {
        Minecraft mc = Minecraft.getInstance();
        if (texture == null || mc.level == null || mc.player == null) return;
        NativeImage img = texture.getPixels();
        if (img == null) return;
        long now = System.currentTimeMillis();
        int done = 0;
        List<long[]> changed = new ArrayList<>();
        // Pass 0 fills chunks we've never seen; pass 1 spends whatever budget is left re-reading
        // stale chunks. Spiral out from the view centre.
        int cxm = (minX + maxX) / 2, czm = (minZ + maxZ) / 2;
        // Half the larger span plus one lets the rings reach the rectangle's far edges despite
        // integer division. Example: 0..5 has centre 2 and maxR 3, reaching 5.
        int maxR = Math.max(maxX - minX, maxZ - minZ) / 2 + 1;
        for (int pass = 0; pass < 2 && done < BUDGET; pass++) {
            for (int r = 0; r <= maxR && done < BUDGET; r++) {
                for (int dx = -r; dx <= r && done < BUDGET; dx++) {
                    for (int dz = -r; dz <= r && done < BUDGET; dz++) {
                        // Only cells on the ring of radius r are visited, so each cell is handled
                        // once per pass, nearest first.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int x = cxm + dx, z = czm + dz;
                        if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                        long key = ChunkPos.asLong(x, z);
                        Long at = COMPUTED.get(key);
                        // Pass 0 takes chunks never computed. Pass 1 takes chunks last computed at
                        // least STALE_MS ago.
                        boolean fresh = pass == 0 ? (at == null) : (at != null && now - at >= STALE_MS);
                        if (!fresh) continue;
                        LevelChunk chunk = mc.level.getChunkSource().getChunk(x, z, false);
                        // In pass 0 an unloaded chunk stays unmarked and is retried next frame. In
                        // pass 1 its timestamp is refreshed, so its old colours wait another
                        // STALE_MS.
                        if (chunk == null || chunk.isEmpty()) {
                            if (pass == 1) COMPUTED.put(key, now);
                            continue;
                        }
                        COLORS.put(key, compute(chunk, x, z));
                        COMPUTED.put(key, now);
                        changed.add(new long[] { x, z });
                        // Only chunks actually coloured count against BUDGET; skipped ones are
                        // free.
                        done++;
                    }
                }
            }
        }
        // Nothing new and no reposition means there is nothing to upload.
        if (changed.isEmpty() && !fullUpload) return;
        for (long[] c : changed) {
            int cx = (int) c[0] - originX, cz = (int) c[1] - originZ;
            // Chunks in view but outside the 64x64 grid have no pixels in the texture.
            if (cx < 0 || cz < 0 || cx >= SIZE || cz >= SIZE) continue;
            write(img, cx, cz, COLORS.get(ChunkPos.asLong((int) c[0], (int) c[1])));
        }
        // Upload just the chunks that changed (cheap), or the whole thing after a reposition.
        if (fullUpload || changed.size() > 12) {
            texture.upload();
        } else {
            // Sub-image uploads write into the currently bound texture.
            texture.bind();
            for (long[] c : changed) {
                int cx = (int) c[0] - originX, cz = (int) c[1] - originZ;
                if (cx < 0 || cz < 0 || cx >= SIZE || cz >= SIZE) continue;
                img.upload(0, cx * 16, cz * 16, cx * 16, cz * 16, 16, 16, false, false);
            }
        }
        // Cleared only after an upload, so a reposition is never lost to an early return.
        fullUpload = false;
    }

    /**
     * One chunk's 16x16 surface colours. Without a ceiling: the surface from the heightmap,
     * tinted by neighbour height for relief. Ceiling dimensions: the first non-air block
     * scanning down from just above the player, so the ceiling doesn't cover the map.
     */
    private static int[] compute(LevelChunk chunk, int chunkX, int chunkZ) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        int[] out = new int[256];
        boolean ceiling = level.dimensionType().hasCeiling();
        // Start two blocks above the player's feet, truncated to an int.
        int startY = (int) mc.player.getY() + 2;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) {
            // Relief compares each block with the previous one along z within the same lx row. The
            // first block of each row is NORMAL.
            int prevH = Integer.MIN_VALUE;
            for (int lz = 0; lz < 16; lz++) {
                int wx = chunkX * 16 + lx, wz = chunkZ * 16 + lz;
                int h; BlockState state;
                if (ceiling) {
                    // Scan down from just above the player to the first non-air block.
                    h = startY;
                    pos.set(wx, h, wz);
                    // Stops at the minimum build height, so an all-air column takes that block's
                    // state.
                    while (h > level.getMinBuildHeight() && chunk.getBlockState(pos).isAir()) {
                        pos.setY(--h);
                    }
                    state = chunk.getBlockState(pos);
                } else {
                    // The chunk's client heightmap gives the surface; step down a few blocks past tops without a map colour.
                    h = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz);
                    pos.set(wx, h, wz);
                    state = chunk.getBlockState(pos);
                    int guard = 0;
                    // Steps at most 8 blocks down past tops with no map colour, and never below
                    // the minimum build height.
                    while (state.getMapColor(level, pos) == MapColor.NONE && h > level.getMinBuildHeight() && guard++ < 8) {
                        pos.setY(--h);
                        state = chunk.getBlockState(pos);
                    }
                }
                MapColor color = state.getMapColor(level, pos);
                MapColor.Brightness b = prevH == Integer.MIN_VALUE ? MapColor.Brightness.NORMAL
                        : h > prevH ? MapColor.Brightness.HIGH : h < prevH ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                prevH = h;
                // Blocks with no map colour become opaque black.
                out[lx * 16 + lz] = color == MapColor.NONE ? 0xFF000000 : color.calculateRGBColor(b);
            }
        }
        return out;
    }

    /** Forget everything and release the texture. */
    static void clear() {
        COLORS.clear();
        COMPUTED.clear();
        dimension = "";
        // Release only what was registered; the next ensure registers a fresh texture and refills
        // it.
        if (texture != null) Minecraft.getInstance().getTextureManager().release(TEXTURE);
        texture = null;
        originX = Integer.MIN_VALUE;
    }
}
