package dev.velvevo.client.territory;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.velvevo.client.ClientFeatures;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** In-world territory borders: a translucent wall along every chunk edge where the owner
 * changes, rising from the build floor to the build ceiling. Data is a map scan requested
 * from the server around the player and refreshed periodically. */
public final class BorderOverlay {
    /** Scan radius in chunks around the player. */
    private static final int RADIUS = 6;
    /**
     * At 20 ticks per second this is one scan every 2 seconds.
     */
    private static final int REFRESH_TICKS = 40;
    /** Wall opacity at its densest. */
    private static final float WALL_ALPHA = 0.15F;
    /** Walls fade out between these horizontal distances from the camera. */
    private static final double FADE_FROM = 24.0;
    private static final double FADE_TO = 120.0;

    /**
     * Read once into a local while rendering, so a reset mid-frame cannot null it halfway through.
     */
    private static @Nullable TerritoryData.MapView view;
    /** chunk long -> owner index, flattened from the view for quick neighbour checks. */
    private static final Map<Long, Integer> owners = new HashMap<>();

    private static boolean awaiting;
    /**
     * Starting at -1000 makes the first tick request a scan at once.
     */
    private static long lastRequest = -1000, ticks;
    private static ChunkPos lastChunk = new ChunkPos(0, 0);
    private static String dim = "";

    private BorderOverlay() {}

    public static void reset() {
        view = null;
        owners.clear();
        awaiting = false;
    }

    /** A full map scan arrived from the server. True only when we were awaiting one. */
    public static boolean accept(CompoundTag data) {
        // A scan arriving when none was requested is left alone and false is returned.
        if (!awaiting) return false;
        awaiting = false;
        view = TerritoryData.MapView.of(data);
        owners.clear();
        long[] chunks = view.chunks();
        int[] idx = view.owners();
        // Chunks and owner indices pair up by position; any extra entries in the longer array are
        // dropped.
        for (int i = 0; i < chunks.length && i < idx.length; i++) owners.put(chunks[i], idx[i]);
        return true;
    }

    public static void toggle() {
        ClientSettings.territoryBorders = !ClientSettings.territoryBorders;
        ClientSettings.save();
        reset();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable(ClientSettings.territoryBorders
                    ? "velvevo.borders.on" : "velvevo.borders.off"), true);
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientSettings.territoryBorders || mc.player == null || mc.level == null) return;
        // no requests while the territory map screen is open
        if (mc.screen instanceof TerritoryScreen) return;

        ticks++;
        String d = mc.level.dimension().location().toString();
        if (!d.equals(dim)) {
            dim = d;
            reset();
        }

        ChunkPos cp = mc.player.chunkPosition();
        boolean moved = !cp.equals(lastChunk);
        // A request still unanswered after 100 ticks is abandoned, so requests can resume.
        if (awaiting && ticks - lastRequest > 100) awaiting = false;
        // re-request periodically, and sooner after moving into another chunk
        if (!awaiting && (ticks - lastRequest >= REFRESH_TICKS || moved && ticks - lastRequest >= 10)) {
            awaiting = true;
            lastRequest = ticks;
            // Updated only when a request goes out, so a chunk change inside the 10-tick window
            // still triggers a request once that window has passed.
            lastChunk = cp;
            PacketDistributor.sendToServer(new Payloads.TerritoryAction(
                    Payloads.TerritoryAction.VIEW, new long[0], "", RADIUS, Payloads.TerritoryAction.AT_PLAYER));
        }
    }

    public static void onLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        TerritoryData.MapView v = view;
        Minecraft mc = Minecraft.getInstance();
        if (!ClientSettings.territoryBorders || !ClientFeatures.on("borders") || v == null || !v.enabled()
                || owners.isEmpty() || mc.level == null) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        Matrix4f pose = ps.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // debugQuads(): position-color quads without lighting
        VertexConsumer consumer = buffers.getBuffer(RenderType.debugQuads());
        double yMin = mc.level.getMinBuildHeight(), yMax = mc.level.getMaxBuildHeight();

        // collect every exposed edge first, then draw them ordered by distance to the camera
        List<int[]> edges = new ArrayList<>();
        // Each chunk emits a wall on every side whose neighbour differs. Both chunks on a shared
        // border emit their own wall in their own colour, each inset 0.02 inward so the two do not
        // overlap.
        for (Map.Entry<Long, Integer> e : owners.entrySet()) {
            ChunkPos cp = new ChunkPos(e.getKey());
            int o = e.getValue(), col = colorOf(v, o);
            int bx = cp.x * 16, bz = cp.z * 16;
            // Sides: 0 is -z (north), 1 is +z (south), 2 is -x (west), 3 is +x (east). A neighbour
            // absent from the scan counts as a different owner.
            if (differs(cp.x, cp.z - 1, o)) edges.add(new int[]{0, bx, bz, col});
            if (differs(cp.x, cp.z + 1, o)) edges.add(new int[]{1, bx, bz, col});
            if (differs(cp.x - 1, cp.z, o)) edges.add(new int[]{2, bx, bz, col});
            if (differs(cp.x + 1, cp.z, o)) edges.add(new int[]{3, bx, bz, col});
        }
        // Ascending squared distance, so the nearest walls are drawn first.
        edges.sort(Comparator.comparingDouble(
                (int[] s) -> distance(s, cam)));
        for (int[] s : edges) edge(consumer, pose, cam, s[0], s[1], s[2], yMin, yMax, s[3]);

        // The batch is flushed here so the walls are drawn during this stage.
        buffers.endBatch(RenderType.debugQuads());
    }

    /** Squared horizontal distance from the camera to an edge's midpoint — the sort key. */
    private static double distance(int[] edge, Vec3 cam) {
        // Midpoint of the edge: for side 3 at bx 32, bz 48, the point is (48, 56).
        double x = edge[1] + (edge[0] == 3 ? 16 : edge[0] == 2 ? 0 : 8);
        double z = edge[2] + (edge[0] == 1 ? 16 : edge[0] == 0 ? 0 : 8);
        double dx = x - cam.x, dz = z - cam.z;
        return dx * dx + dz * dz;
    }

    private static boolean differs(int cx, int cz, int owner) {
        Integer other = owners.get(ChunkPos.asLong(cx, cz));
        return other == null || other != owner;
    }

    /** The owner's map colour, or a colour by relation when it has none. */
    private static int colorOf(TerritoryData.MapView v, int idx) {
        int[] colors = v.colors();
        // A negative colour means none is set; the alpha byte is dropped.
        if (idx < colors.length && colors[idx] >= 0) return colors[idx] & 0xFFFFFF;
        // A missing relation falls back to 2, which takes the last colour.
        int rel = idx < v.relations().length ? v.relations()[idx] : 2;
        return rel == 0 ? 0x46E09A : rel == 1 ? 0x4FD2FF : 0xFF5470;
    }

    /** One owner change: a translucent wall along the chunk edge from the build floor to the
     * build ceiling. */
    private static void edge(VertexConsumer c, Matrix4f pose, Vec3 cam, int side, int bx, int bz,
                             double yMin, double yMax, int rgb) {
        float xa, za, xb, zb;
        if (side < 2) {
            xa = bx; xb = bx + 16;
            // The 0.02 inset keeps the wall inside its own chunk.
            za = zb = side == 0 ? bz + 0.02F : bz + 16 - 0.02F;
        } else {
            za = bz; zb = bz + 16;
            xa = xb = side == 2 ? bx + 0.02F : bx + 16 - 0.02F;
        }
        // fade each end by its horizontal distance from the camera
        float fa = fade(xa - cam.x, za - cam.z);
        float fb = fade(xb - cam.x, zb - cam.z);
        // Walls faded out at both ends emit no vertices.
        if (fa <= 0.01F && fb <= 0.01F) return;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Coordinates are camera-relative.
        float ya = (float) (yMin - cam.y), yb = (float) (yMax - cam.y);
        quad(c, pose, (float) (xa - cam.x), (float) (za - cam.z), (float) (xb - cam.x),
                (float) (zb - cam.z), ya, yb, r, g, b,
                WALL_ALPHA * fa, WALL_ALPHA * fb);
    }

    /** Fades out between FADE_FROM and FADE_TO, and dims to no less than 45% within ten blocks
     * of the camera. */
    private static float fade(double dx, double dz) {
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Linear from 1 at 24 blocks to 0 at 120. At 72 blocks: 1 - 48/96 = 0.5.
        double far = Math.max(0.0, Math.min(1.0, 1.0 - (dist - FADE_FROM) / (FADE_TO - FADE_FROM)));
        // Rises from the 0.45 floor to 1 at 10 blocks. At 5.5 blocks: 4.5/9 = 0.5.
        double near = Math.max(0.45, Math.min(1.0, (dist - 1.0) / 9.0));
        return (float) (far * near);
    }

    /** One vertical quad, with its alpha interpolated between the two ends. */
    private static void quad(VertexConsumer c, Matrix4f pose, float ax, float az, float bx, float bz,
                             float ya, float yb, int r, int g, int b, float alphaA, float alphaB) {
        // Clamped to 0..1 before scaling. The densest wall, 0.15, gives an alpha of 38.
        int a1 = (int) (Math.max(0, Math.min(1, alphaA)) * 255);
        int a2 = (int) (Math.max(0, Math.min(1, alphaB)) * 255);
        // Vertices go bottom A, bottom B, top B, top A, so each end keeps its own alpha from floor
        // to ceiling.
        c.addVertex(pose, ax, ya, az).setColor(r, g, b, a1);
        c.addVertex(pose, bx, ya, bz).setColor(r, g, b, a2);
        c.addVertex(pose, bx, yb, bz).setColor(r, g, b, a2);
        c.addVertex(pose, ax, yb, az).setColor(r, g, b, a1);
    }
}
