package dev.velvevo.client.territory;

import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The territory map. The server replies with the claims around the view;
 * claims outside the latest reply stay known.
 *
 * <p>Controls: left-drag claims, right-drag unclaims, shift-drag forces or
 * unforces, middle-drag pans, wheel zooms.
 */
public class TerritoryScreen extends PanelScreen {

    private static final int SIDE_W = 170;

    /** The acting scope chosen in the dropdown. Static so it survives
     *  reopening the map. Empty means the player themselves. */
    static String acting = "";

    /**
     * Last reply from the server; null until the first one arrives, and the side panel stays empty
     * meanwhile.
     */
    static @Nullable TerritoryData.MapView view;

    /** Static, so the zoom survives reopening the map. */
    private static int zoom = 12;

    /** Eased towards {@link #zoom}: scrolling glides instead of snapping. */
    private static double shownZoom = 12;

    /** Offset from the player's own chunk, so panning needs no server trip. */
    private static double panX;
    private static double panZ;

    /** Per chunk: who owns it and how the server classified that owner. */
    private record Cell(String owner, int relation, int color, boolean forced) {}

    /**
     * Keyed by ChunkPos.asLong. Static so known claims survive reopening; cleared on a dimension
     * change or by clearCaches.
     */
    private static final java.util.Map<Long, Cell> CLAIMS = new java.util.HashMap<>();
    /** What the legend toggles hide (relation index 0..2; forced belongs
     *  to owned chunks so its toggle is index 3). Cosmetic only. */
    private static final boolean[] SHOW = {true, true, true, true};
    private static String claimsDim = "";

    private long lastRequest;
    private long lastFrame;
    /**
     * init() requests straight away, which overwrites this before any frame compares against it.
     */
    private long requestedCenter = Long.MIN_VALUE + 1;
    private int requestedRadius;
    private boolean panning;

    /** Button of the current drag, -1 when idle. */
    private int dragButton = -1;
    private boolean dragShift;
    private final java.util.Set<Long> selection = new java.util.LinkedHashSet<>();

    private int mx0;
    private int my0;

    public TerritoryScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.territory.title"), parent, 560, 340);
    }

    public static void onView(net.minecraft.nbt.CompoundTag data) {
        view = TerritoryData.MapView.of(data);
        acting = view.acting();
        var level = net.minecraft.client.Minecraft.getInstance().level;
        var dim = level == null ? "" : level.dimension().location().toString();
        // Claims are keyed only by chunk coordinates, so switching dimension must drop them. With
        // no level the key is empty.
        if (!dim.equals(claimsDim)) { CLAIMS.clear(); claimsDim = dim; }
        // Replace the reply's area, keep the claims known outside it.
        int r = view.radius();
        // The reply lists only claimed chunks, so its whole square is cleared first. Otherwise a
        // chunk unclaimed since the last reply would linger. With radius 15 that is 31 x 31 = 961
        // keys dropped before the new ones go in.
        for (int x = view.centerX() - r; x <= view.centerX() + r; x++)
            for (int z = view.centerZ() - r; z <= view.centerZ() + r; z++)
                CLAIMS.remove(net.minecraft.world.level.ChunkPos.asLong(x, z));
        for (int i = 0; i < view.chunks().length; i++) {
            int o = view.owners()[i];
            CLAIMS.put(view.chunks()[i], new Cell(
                    view.names().get(o),
                    view.relations()[o],
                    o < view.colors().length ? view.colors()[o] : -1,
                    view.forced()[i] != 0));
        }
    }

    @Override
    protected void init() {
        super.init();
        lastFrame = System.currentTimeMillis();
        // Ask for the current view as soon as the screen opens.
        request(Payloads.TerritoryAction.VIEW, new long[0]);
    }

    private double centerX() {
        var p = net.minecraft.client.Minecraft.getInstance().player;
        // Block position divided by 16 gives a fractional chunk coordinate, so the map scrolls
        // smoothly as the player moves.
        return (p == null ? 0 : p.getX() / 16.0) + panX;
    }

    private double centerZ() {
        var p = net.minecraft.client.Minecraft.getInstance().player;
        return (p == null ? 0 : p.getZ() / 16.0) + panZ;
    }

    private int frameSize() {
        // The frame is square: the smaller of the width left beside the side panel and the height
        // below the title.
        return Math.min(pw - 24 - SIDE_W - 12, ph - 28 - 12);
    }

    private int frameX() {
        return px + 12;
    }

    private int frameY() {
        return py + 28;
    }

    /** Pixels per chunk: the frame shows {@code 2 * shownZoom + 1} chunks. */
    private double cell() {
        // For example, a 300-pixel frame at zoom 12 shows 25 chunks of 12 pixels each.
        return frameSize() / (2.0 * shownZoom + 1.0);
    }

    private double screenX(double chunkX) {
        return frameX() + frameSize() / 2.0 + (chunkX - centerX()) * cell();
    }

    private double screenZ(double chunkZ) {
        return frameY() + frameSize() / 2.0 + (chunkZ - centerZ()) * cell();
    }

    private boolean inFrame(double mx, double my) {
        int fx = frameX(), fy = frameY(), fs = frameSize();
        return mx >= fx && mx < fx + fs && my >= fy && my < fy + fs;
    }

    private @Nullable ChunkPos chunkAt(double mx, double my) {
        if (!inFrame(mx, my)) return null;
        double cx = centerX() + (mx - frameX() - frameSize() / 2.0) / cell();
        double cz = centerZ() + (my - frameY() - frameSize() / 2.0) / cell();
        // Math.floor rather than a cast, so negative positions land in the right chunk: -0.3 must
        // become -1, not 0.
        return new ChunkPos((int) Math.floor(cx), (int) Math.floor(cz));
    }

    private long wantCenter() {
        return net.minecraft.world.level.ChunkPos.asLong(
                (int) Math.floor(centerX()), (int) Math.floor(centerZ()));
    }

    /** Fetch a margin beyond the zoom radius, capped at 24 chunks. */
    private int wantRadius() {
        // Zoom 12 fetches radius 15; from zoom 21 up the radius stays at 24.
        return Math.min(24, zoom + 3);
    }

    private void request(int action, long[] chunks) {
        // While the map is not panned no explicit centre is sent
        // (Long.MIN_VALUE); otherwise the panned centre goes along.
        long center = Math.abs(panX) < 0.5 && Math.abs(panZ) < 0.5
                ? Payloads.TerritoryAction.AT_PLAYER : wantCenter();
        // This records the real centre even when Long.MIN_VALUE was sent, so the "moved" check in
        // renderContent compares against where the map actually was.
        requestedCenter = wantCenter();
        requestedRadius = wantRadius();
        PacketDistributor.sendToServer(new Payloads.TerritoryAction(
                action, chunks, acting, requestedRadius, center));
        lastRequest = System.currentTimeMillis();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        long now = System.currentTimeMillis();
        // dt is capped at 0.1 s so a stalled frame cannot jump the zoom. The factor is capped at 1
        // so it never overshoots. At 60 fps dt is about 0.017, so each frame closes about 23% of
        // the gap.
        double dt = Math.min(0.1, (now - lastFrame) / 1000.0);
        lastFrame = now;

        // Ease the zoom towards its target: exponential smoothing with a
        // snap threshold so it settles instead of asymptotically creeping.
        shownZoom += (zoom - shownZoom) * Math.min(1.0, dt * 14.0);
        if (Math.abs(zoom - shownZoom) < 0.01) shownZoom = zoom;

        // Refresh every two seconds, sooner once the view has moved or
        // widened; never while a drag is in progress.
        boolean moved = Math.abs(new ChunkPos(wantCenter()).x - new ChunkPos(requestedCenter).x)
                > 1 || Math.abs(new ChunkPos(wantCenter()).z - new ChunkPos(requestedCenter).z) > 1
                || wantRadius() > requestedRadius;
        if (dragButton < 0 && (now - lastRequest > 2000
                || (moved && now - lastRequest > 150))) {
            request(Payloads.TerritoryAction.VIEW, new long[0]);
        }

        int fx = frameX(), fy = frameY(), fs = frameSize();
        Ui.inset(g, fx - 1, fy - 1, fs + 2, fs + 2, Ui.DEEPER);

        double cell = cell();
        // One extra chunk on each side so partly visible edges are covered.
        int minX = (int) Math.floor(centerX() - (fs / 2.0) / cell) - 1;
        int maxX = (int) Math.floor(centerX() + (fs / 2.0) / cell) + 1;
        int minZ = (int) Math.floor(centerZ() - (fs / 2.0) / cell) - 1;
        int maxZ = (int) Math.floor(centerZ() + (fs / 2.0) / cell) + 1;

        // Terrain texture, scaled so 16 texture pixels span one chunk.
        TerrainCache.ensure(minX, minZ, maxX, maxZ);
        TerrainCache.update(minX, minZ, maxX, maxZ);
        g.enableScissor(fx, fy, fx + fs, fy + fs);
        var pose = g.pose();
        pose.pushPose();
        // The texture is anchored at the cache's origin chunk. Scaling by cell / 16 makes the
        // 1024-pixel texture span 64 chunks.
        pose.translate(screenX(TerrainCache.originX), screenZ(TerrainCache.originZ), 0);
        float s = (float) (cell / 16.0);
        pose.scale(s, s, 1);
        int texPx = 1024;
        g.blit(TerrainCache.TEXTURE, 0, 0, 0, 0, texPx, texPx, texPx, texPx);
        pose.popPose();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Both edges are floored on their own, so neighbouring cells share a boundary
                // pixel with no gaps. Cell widths can then differ by one pixel.
                int sx = (int) Math.floor(screenX(x)), sy = (int) Math.floor(screenZ(z));
                int ex = (int) Math.floor(screenX(x + 1)), ey = (int) Math.floor(screenZ(z + 1));
                int w = ex - sx, h = ey - sy;
                long l = ChunkPos.asLong(x, z);
                // Gridlines fade out when zoomed far enough that they
                // would only muddy the terrain.
                if (cell >= 6) {
                    Ui.fill(g, sx, sy, w, 1, 0x18000000);
                    Ui.fill(g, sx, sy, 1, h, 0x18000000);
                }

                Cell c = CLAIMS.get(l);
                // Relations above 2 share the "other" toggle, matching relationColor's default
                // branch.
                if (c != null && SHOW[Math.min(2, c.relation())]) {
                    // The server's colour when it sent one, else the
                    // relation colour.
                    int fillCol = c.color() >= 0 ? c.color() : relationColor(c.relation());
                    // The server colour's own alpha is replaced, so every claim is drawn at the
                    // same translucency.
                    Ui.fill(g, sx, sy, w, h, (fillCol & 0xffffff) | 0x55000000);
                    if (c.forced() && SHOW[3]) forcedPattern(g, sx, sy, w, h);
                    // A darker edge wherever the neighbouring chunk has
                    // another owner.
                    int edge = darker(fillCol, 0.55f);
                    // The border is two pixels thick once cells are at least 10 pixels wide.
                    int t = cell >= 10 ? 2 : 1;
                    if (!sameOwner(c, x, z - 1)) Ui.fill(g, sx, sy, w, t, edge);
                    if (!sameOwner(c, x, z + 1)) Ui.fill(g, sx, ey - t, w, t, edge);
                    if (!sameOwner(c, x - 1, z)) Ui.fill(g, sx, sy, t, h, edge);
                    if (!sameOwner(c, x + 1, z)) Ui.fill(g, ex - t, sy, t, h, edge);
                }

                if (selection.contains(l)) {
                    // Red marks an unclaim (right) selection; white marks any other.
                    Ui.fill(g, sx, sy, w, h, dragButton == 1 ? 0x60ff5555 : 0x60ffffff);
                }
            }
        }

        // Player marker: face plus a row of dots pointing the way the
        // player looks, so heading reads like a compass.
        var me = net.minecraft.client.Minecraft.getInstance().player;
        if (me != null) {
            int pxl = (int) Math.round(screenX(me.getX() / 16.0));
            int pzl = (int) Math.round(screenZ(me.getZ() / 16.0));
            // The face is kept between 6 and 8 pixels whatever the zoom.
            int head = (int) Math.max(6, Math.min(8, cell - 4));

            // Yaw 0 faces +Z; rotate a unit direction into screen space.
            double yaw = Math.toRadians(me.getYRot());
            // Yaw 0 gives (0, 1), straight down the screen. Yaw 90 gives (-1, 0), to the left.
            double dx = -Math.sin(yaw), dz = Math.cos(yaw);

            // Three shrinking dots ahead along the look direction.
            for (int i = 0; i < 3; i++) {
                // The dots sit 2, 4 and 6 pixels past the face's edge and shrink from 3 to 1
                // pixel.
                double dist = head / 2.0 + 2 + i * 2;
                int ax = pxl + (int) Math.round(dx * dist);
                int az = pzl + (int) Math.round(dz * dist);
                int sz = 3 - i;
                Ui.fill(g, ax - sz / 2 - 1, az - sz / 2 - 1, sz + 2, sz + 2, 0xc0000000);
                Ui.fill(g, ax - sz / 2, az - sz / 2, sz, sz, 0xffffffff);
            }
            int hx = pxl - head / 2, hz = pzl - head / 2;
            Ui.fill(g, hx - 2, hz - 2, head + 4, head + 4, 0xc0000000);
            Ui.fill(g, hx - 1, hz - 1, head + 2, head + 2, 0xffffffff);
            net.minecraft.client.gui.components.PlayerFaceRenderer.draw(
                    g, me.getSkin(), hx, hz, head);
        }

        ChunkPos hover = chunkAt(mx, my);
        // Hover highlighting is hidden while dragging, panning or with the dropdown open, so it
        // does not compete with them.
        if (hover != null && dragButton < 0 && !panning && !dropdownOpen()) {
            int sx = (int) Math.floor(screenX(hover.x)), sy = (int) Math.floor(screenZ(hover.z));
            int ex = (int) Math.floor(screenX(hover.x + 1)), ey = (int) Math.floor(screenZ(hover.z + 1));
            Ui.fill(g, sx, sy, ex - sx, 1, 0xffffffff);
            Ui.fill(g, sx, ey - 1, ex - sx, 1, 0xffffffff);
            Ui.fill(g, sx, sy, 1, ey - sy, 0xffffffff);
            Ui.fill(g, ex - 1, sy, 1, ey - sy, 0xffffffff);

            Cell c = CLAIMS.get(hover.toLong());
            var owner = c == null ? Component.translatable("velvevo.territory.wilderness")
                    : Component.literal(c.owner()).withStyle(st ->
                    st.withColor(relationColor(c.relation())));
            var text = Component.translatable("velvevo.territory.chunk", hover.x, hover.z)
                    .append("  ").append(owner);
            // Force-loaded chunks get an extra tag.
            if (c != null && c.forced()) {
                text = text.copy().append(Component.translatable("velvevo.territory.forced_tag")
                        .withStyle(st -> st.withColor(Ui.GOLD)));
            }
            tooltip(text);
        }
        g.disableScissor();

        if (view == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.territory.loading"),
                    fx + fs / 2, fy + fs / 2, Ui.TEXT_MUTED);
        }

        renderSide(g, fx + fs + 14, mx, my);
    }

    private static boolean sameOwner(Cell c, int x, int z) {
        Cell o = CLAIMS.get(ChunkPos.asLong(x, z));
        // Both name and relation must match. A same-named owner under another relation still gets
        // an edge.
        return o != null && o.owner().equals(c.owner()) && o.relation() == c.relation();
    }

    private static void forcedPattern(GuiGraphics g, int sx, int sy, int w, int h) {
        // Diagonal dotted stripes across the chunk: a marking, not a fill,
        // so the underlying ownership colour stays readable.
        int stripe = 0x70ffc94a;
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                if ((sx + i + sy + j) % 4 == 0) Ui.fill(g, sx + i, sy + j, 1, 1, stripe);
    }

    static int darker(int rgb, float f) {
        // The alpha is dropped and the result is opaque. f = 0.55 turns 0xff into 140.
        int r = (int) (((rgb >> 16) & 0xff) * f), gr = (int) (((rgb >> 8) & 0xff) * f),
                b = (int) ((rgb & 0xff) * f);
        return 0xff000000 | (r << 16) | (gr << 8) | b;
    }

    static int relationColor(int relation) {
        return switch (relation) {
            case 0 -> 0xff3ddc84;
            case 1 -> 0xff4fa3ff;
            default -> 0xffff5a5a;
        };
    }

    private void renderSide(GuiGraphics g, int x, int mx, int my) {
        // Mouse position is kept for stat(), which gets no mouse arguments, for its hover tooltip.
        mx0 = mx;
        my0 = my;
        int w = px + pw - 12 - x;
        int y = py + 28;
        var v = view;

        if (v == null) return;

        if (!v.enabled()) {
            for (var line : font.split(Component.translatable("velvevo.territory.disabled"), w)) {
                g.drawString(font, line, x, y, Ui.RED, false);
                y += 10;
            }
            return;
        }

        Ui.header(g, font, Component.translatable("velvevo.territory.yours"), x, y, Ui.GOLD);
        y += 14;

        if (!v.managed().isEmpty()) {
            // Whose allowance is counted: own first, then managed scopes.
            var opts = v.managed();
            var who = acting.isEmpty()
                    ? Component.translatable("velvevo.territory.acting_me")
                    : Component.literal(v.actingName());
            var labels = new java.util.ArrayList<Component>();
            labels.add(Component.translatable("velvevo.territory.acting_me"));
            int cur = 0;
            for (int k = 0; k < opts.size(); k++) {
                labels.add(Component.literal(opts.get(k).name()));
                // The dropdown index is offset by one because index 0 is the player. An acting id
                // not among the managed scopes shows as the player.
                if (opts.get(k).id().equals(acting)) cur = k + 1;
            }
            dropdown(g, x, y, w, 16, who, labels, cur, mx, my, i -> {
                acting = i == 0 ? "" : opts.get(i - 1).id();
                // reload the view for the newly chosen scope
                request(Payloads.TerritoryAction.VIEW, new long[0]);
            });
            if (mx >= x && mx < x + w && my >= y && my < y + 16) {
                tooltip(Component.translatable("velvevo.territory.acting_tip"));
            }
            y += 20;
        }

        // Usage from the server alone: the client keeps only the chunks it
        // has received, so an owned total cannot be summed on-screen.
        y = stat(g, x, y, w, Component.translatable("velvevo.territory.claimed"),
                v.claims(), v.maxClaims(), relationColor(0));
        if (v.canForce()) {
            y = stat(g, x, y, w, Component.translatable("velvevo.territory.loaded"),
                    v.forcedCount(), v.maxForced(), Ui.GOLD);
            g.drawString(font, Ui.ellipsize(font, Component.translatable(v.offline()
                            ? "velvevo.territory.offline_on" : "velvevo.territory.offline_off").getString(), w),
                    x, y, Ui.TEXT_MUTED, false);
            y += 16;
        } else {
            y += 4;
        }

        // Legend: click a row to hide that layer (cosmetic, the map just
        // stops showing it).
        Ui.header(g, font, Component.translatable("velvevo.territory.legend"), x, y, Ui.ACCENT);
        y += 13;
        y = legend(g, x, y, w, 0, relationColor(0),
                Component.translatable("velvevo.territory.legend_own"), mx, my);
        y = legend(g, x, y, w, 1, relationColor(1),
                Component.translatable("velvevo.territory.legend_ally"), mx, my);
        y = legend(g, x, y, w, 2, relationColor(2),
                Component.translatable("velvevo.territory.legend_other"), mx, my);
        y = legend(g, x, y, w, 3, -1,
                Component.translatable("velvevo.territory.legend_forced"), mx, my);
        y += 4;

        String ctrl = v.canForce() ? "velvevo.territory.controls" : "velvevo.territory.controls_noforce";
        for (var line : font.split(Component.translatable(ctrl), w)) {
            g.drawString(font, line, x, y, Ui.TEXT_MUTED, false);
            y += 10;
        }

        int by = py + ph - 24;
        // Zoom 12 reads as 25 x 25.
        int cells = 2 * zoom + 1;
        var zoomText = Component.translatable("velvevo.territory.zoom", cells, cells).getString();
        g.drawString(font, zoomText, x, by - 16, Ui.TEXT_DIM, false);

        // Recentre button, shown only while the map is panned.
        if (Math.abs(panX) > 0.01 || Math.abs(panZ) > 0.01) {
            int bw = Math.min(w - font.width(zoomText) - 6, 90);
            iconButton(g, x + w - bw, by - 20, bw, 16, Icon.BACK,
                    Component.translatable("velvevo.territory.recenter"), mx, my,
                    Ui.Style.NEUTRAL, Ui.ACCENT, () -> { panX = 0; panZ = 0; request(Payloads.TerritoryAction.VIEW, new long[0]); });
        }

        iconButton(g, x, by, w, 16, Icon.GEAR,
                Component.translatable("velvevo.territory.options"), mx, my,
                Ui.Style.PRIMARY, Ui.ACCENT,
                () -> minecraft.setScreen(new TerritoryOptionsScreen(this)));
    }

    /** One usage row: count, percentage and a fill bar; returns the next y. */
    private int stat(GuiGraphics g, int x, int y, int w, Component label, int cur, int max, int color) {
        // No positive limit counts as full. The ratio is capped at 1 so the bar never overflows,
        // but the text still shows the real count. For example, 8 / 10 gives 80% and turns gold.
        double used = max <= 0 ? 1 : Math.min(1, cur / (double) max);
        int pct = (int) Math.round(used * 100);
        String n = cur + " / " + max + "  (" + pct + "%)";
        int warn = used >= 1 ? Ui.RED : used >= 0.8 ? Ui.GOLD : Ui.TEXT;
        g.drawString(font, label, x, y, Ui.TEXT_DIM, false);
        g.drawString(font, n, x + w - font.width(n), y, warn, false);
        Ui.inset(g, x, y + 11, w, 7, Ui.DEEPER);
        // The bar uses w - 2 so it fits inside the inset's one-pixel border.
        int fillW = (int) Math.round((w - 2) * used);
        int barCol = used >= 1 ? Ui.RED : used >= 0.8 ? Ui.GOLD : color;
        if (fillW > 0) Ui.fill(g, x + 1, y + 12, fillW, 5, barCol);
        // Quarter ticks so the fill is readable without counting pixels.
        for (int k = 1; k < 4; k++)
            Ui.fill(g, x + 1 + (w - 2) * k / 4, y + 12, 1, 5, 0x40000000);
        if (mx0 >= x && mx0 < x + w && my0 >= y && my0 < y + 18) {
            tooltip(Component.translatable("velvevo.territory.free", Math.max(0, max - cur)));
        }
        return y + 23;
    }

    /** One togglable legend row; returns the next y. */
    private int legend(GuiGraphics g, int x, int y, int w, int index, int color,
                       Component text, int mx, int my) {
        boolean on = SHOW[index];
        boolean hover = mx >= x - 2 && mx < x + w && my >= y - 1 && my < y + 11;
        if (hover) Ui.fill(g, x - 2, y - 1, w + 2, 12, Ui.ROW_HOVER);
        if (color == -1) {
            // Forced has no single hue to borrow: draw it as its pattern.
            Ui.fill(g, x, y, 9, 9, on ? 0x40ffffff : 0x15ffffff);
            if (on) forcedPattern(g, x, y, 9, 9);
        } else {
            Ui.fill(g, x, y, 9, 9, on ? darker(color, 0.55f) : 0xff2a2f3e);
            Ui.fill(g, x + 1, y + 1, 7, 7, on ? (color & 0xffffff) | 0x90000000 : 0xff171b26);
        }
        g.drawString(font, text, x + 14, y + 1, on ? Ui.TEXT_DIM : Ui.TEXT_MUTED, false);
        if (!on) Ui.fill(g, x + 13, y + 5, font.width(text) + 2, 1, Ui.TEXT_MUTED);
        Component state = Component.translatable(on ? "velvevo.territory.legend_shown"
                : "velvevo.territory.legend_hidden");
        if (hover) g.drawString(font, state, x + w - font.width(state), y + 1, Ui.ACCENT, false);
        hit(x - 2, y - 1, w + 2, 12, () -> SHOW[index] = !SHOW[index]);
        if (hover) tooltip(Component.translatable("velvevo.territory.legend_tip"));
        return y + 13;
    }

    /** Zoom ceiling: the server's range clamped to 4..24, else 24. */
    private int maxZoom() {
        // A range of zero or less means none is known.
        return view == null || view.range() <= 0 ? 24
                : Math.max(4, Math.min(24, view.range()));
    }

    /** Pans, keeping the view within the server's range (32 chunks when
     *  no range is known). */
    private void pan(double dx, double dz) {
        // The pan limit keeps the view's edge inside the server range. For example, range 20 at
        // zoom 12 allows ±8 chunks. zoom is clamped by maxZoom again here in case the range shrank
        // after zooming.
        double lim = view != null && view.range() > 0
                ? Math.max(0, view.range() - Math.min(zoom, maxZoom())) : 32;
        panX = Math.max(-lim, Math.min(lim, panX + dx));
        panZ = Math.max(-lim, Math.min(lim, panZ + dz));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open dropdown takes every click before the map does.
        if (dropdownOpen()) return super.mouseClicked(mx, my, button);

        if (button == 2 && inFrame(mx, my)) {
            panning = true;
            return true;
        }
        ChunkPos c = chunkAt(mx, my);
        if (c != null && (button == 0 || button == 1) && view != null && view.enabled()) {
            dragButton = button;
            // Shift only selects forcing when the server allows it. Otherwise a shift-drag claims
            // or unclaims as usual.
            dragShift = hasShiftDown() && view.canForce();
            selection.clear();
            selection.add(c.toLong());
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (panning && button == 2) {
            // The pan moves against the drag, and pixels are converted to chunks, so the map
            // follows the cursor.
            pan(-dx / cell(), -dy / cell());
            return true;
        }
        if (dragButton >= 0) {
            ChunkPos c = chunkAt(mx, my);
            if (c != null) selection.add(c.toLong());
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (panning && button == 2) {
            panning = false;
            // Fetch the area the map was panned to.
            request(Payloads.TerritoryAction.VIEW, new long[0]);
            return true;
        }
        // Only releasing the button that started the drag ends it; other buttons fall through.
        if (dragButton >= 0 && button == dragButton) {
            int action;
            if (dragShift) {
                // Shift with left forces (3) and shift with right unforces (4). Plain left claims
                // (1) and plain right unclaims (2).
                action = button == 0 ? Payloads.TerritoryAction.FORCE : Payloads.TerritoryAction.UNFORCE;
            } else {
                action = button == 0 ? Payloads.TerritoryAction.CLAIM : Payloads.TerritoryAction.UNCLAIM;
            }
            // The chunks are sent in drag order, kept by the LinkedHashSet, before the selection
            // is cleared.
            request(action, selection.stream().mapToLong(Long::longValue).toArray());
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_BUTTON_CLICK, button == 0 ? 1.1f : 0.8f));
            selection.clear();
            dragButton = -1;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);

        if (inFrame(mx, my)) {
            // Each wheel step changes the radius by two chunks.
            int step = (int) Math.signum(sy) * 2;
            zoom = Mth.clamp(zoom - step, 4, maxZoom());
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The map's own hotkey closes it again.
        if (dev.velvevo.client.VelvevoClient.OPEN_TERRITORY.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** Drops the claims, view and terrain of the last world. */
    public static void clearCaches() {
        CLAIMS.clear();
        // Resetting the dimension key lets the next view repopulate from scratch.
        claimsDim = "";
        view = null;
        TerrainCache.clear();
    }
}
