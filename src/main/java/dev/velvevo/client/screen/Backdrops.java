/*
 * Paints an animated procedural backdrop for a panel rectangle in one of many themes. render fills
 * a sky gradient from the theme's colours and tiles two scrolling mist textures. It then clips to
 * the panel and hands off to one drawing method per theme, which build shapes from shared helpers
 * (gear, hazard, rune, trefoil, atom, ellipse, circle) and from hash values keyed by element
 * index. Time is the wall clock in milliseconds, or a fixed instant when animation is off, and
 * each layer scales the cursor pan by its own factor for parallax. Mist textures are generated on
 * first use per theme and kept in a static map; the openness factor scales every alpha.
 */
package dev.velvevo.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.velvevo.client.ClientSettings;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Procedural animated backdrops. Motion is derived from wall-clock time, and
 * the geometry pans at a fraction of the cursor pan. Theme-specific drawing
 * is dispatched on {@link Theme}.
 */
final class Backdrops {
    /**
     * No instances; all members are static.
     */
    private Backdrops() {}

    /**
     * Side length in pixels of each generated mist texture, and also the source size given to
     * blit, so the whole texture is stretched onto each tile whatever its size.
     */
    private static final int TEX = 256;
    /**
     * One registered mist texture location per theme; mist adds entries and nothing removes them,
     * so each theme's texture is generated and registered at most once.
     */
    private static final Map<Theme, ResourceLocation> MIST = new EnumMap<>(Theme.class);

    /**
     * (x0,y0)-(x1,y1) is the panel rectangle; pan and panY are cursor pan offsets that each layer
     * multiplies by its own factor; openness multiplies every alpha, so 0 leaves all layers fully
     * transparent.
     */
    static void render(Theme th, GuiGraphics g, int x0, int y0, int x1, int y1,
                      double pan, double panY, float openness) {
        int w = x1 - x0, h = y1 - y0;
        // An empty or inverted rectangle returns before blend or scissor state is touched, so
        // there is nothing to undo.
        if (w <= 0 || h <= 0) return;
        // With animation off, t is pinned at 7,000,000 ms, so every time-driven formula gives the
        // same frame on each render. In storm, for instance, 7,000,000 % 5200 = 800, which is past
        // the 260 ms flash window, so the frozen frame shows no lightning.
        long t = ClientSettings.animatedBackgrounds ? System.currentTimeMillis() : 7_000_000L;

        // Sky gradient.
        g.fillGradient(x0, y0, x1, y1,
                Ui.withAlpha(th.skyTop, (int) (255 * openness)),
                Ui.withAlpha(th.skyBottom, (int) (255 * openness)));

        // Drifting mist — parallax with the cursor so the backdrop shifts under a
        // still UI. Horizontal carries the motion, vertical a little stir.
        ResourceLocation mist = mist(th);
        // Blending has to be on before the mist blits, because the generated texture carries
        // per-pixel alpha and mistLayer also lowers the colour alpha.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // First mist layer: 640-pixel tiles that drift one pixel per 1100 ms of t and follow 6% of
        // the pan, at alpha 0.45 × openness.
        mistLayer(g, mist, x0, y0, x1, y1, pan * 0.06 + t / 1100.0, panY * 0.06, 640, 0.45f * openness);
        // The second layer drifts the other way at one pixel per 1700 ms and follows twice as much
        // pan. It is shifted by 173 and 91 pixels and uses 420-pixel tiles, so its seams and
        // features do not line up with the first layer.
        mistLayer(g, mist, x0, y0, x1, y1, pan * 0.12 - t / 1700.0 + 173, panY * 0.12 + 91, 420, 0.25f * openness);

        // mistLayer leaves the colour alpha at the second layer's value; resetting to opaque white
        // here stops it from dimming every theme draw below.
        g.setColor(1, 1, 1, 1);
        // Clip overlays to the panel.
        g.enableScissor(x0, y0, x1, y1);
        // Parallax geometry. Setting off => frozen at a fixed time (still, but still atmospheric).
        switch (th) {
            // Each theme method gets width and height instead of x1,y1, together with t and
            // openness, which is called ob inside them.
            case STEAMPUNK -> steampunk(g, x0, y0, w, h, pan, panY, t, openness);
            case INDUSTRIAL -> industrial(g, x0, y0, w, h, pan, panY, t, openness);
            case ALIEN -> alien(g, x0, y0, w, h, pan, panY, t, openness);
            case ARCANE -> arcane(g, x0, y0, w, h, pan, panY, t, openness);
            case ANCIENT -> ancient(g, x0, y0, w, h, pan, panY, t, openness);
            case DARK -> dark(g, x0, y0, w, h, pan, panY, t, openness);
            case NATURE -> nature(g, x0, y0, w, h, pan, panY, t, openness);
            case VOLCANIC -> volcanic(g, x0, y0, w, h, pan, panY, t, openness);
            case FROST -> frost(g, x0, y0, w, h, pan, panY, t, openness);
            case CELESTIAL -> celestial(g, x0, y0, w, h, pan, panY, t, openness);
            case SAKURA -> sakura(g, x0, y0, w, h, pan, panY, t, openness);
            case OCEAN -> ocean(g, x0, y0, w, h, pan, panY, t, openness);
            case STORM -> storm(g, x0, y0, w, h, pan, panY, t, openness);
            case NUCLEAR -> nuclear(g, x0, y0, w, h, pan, panY, t, openness);
            case SCIENTIST -> scientist(g, x0, y0, w, h, pan, panY, t, openness);
            case SYNTHWAVE -> synthwave(g, x0, y0, w, h, pan, panY, t, openness);
            case ATOMS -> atoms(g, x0, y0, w, h, pan, panY, t, openness);
            // Themes not listed here get only the sky gradient and the mist.
            default -> { }
        }
        // Releases the scissor and blending set up above before returning.
        g.disableScissor();
        RenderSystem.disableBlend();
    }

    // --------------------------------------------------- Steampunk: gears

    private static void steampunk(GuiGraphics g, int x0, int y0, int w, int h,
                                  double pan, double panY, long t, float ob) {
        // Cell size is the panel's shorter side clamped to 90..240 px; a 300×200 panel gives 200,
        // and a 60-pixel-tall panel gives 90.
        int cell = Math.max(90, Math.min(240, Math.min(w, h)));
        // Gears follow 20% of the pan.
        double ox = pan * 0.2, oy = panY * 0.2;
        // The column and row ranges cover every cell that can reach the visible area after the pan
        // offset, plus one extra cell on each side, because a gear's centre can sit anywhere in
        // its cell and its radius spills over. Example: w=300, cell=200, ox=20 gives c0 =
        // floor(-0.1) - 1 = -2 and c1 = floor(1.4) + 1 = 2.
        int c0 = (int) Math.floor(-ox / cell) - 1;
        int c1 = (int) Math.floor((w - ox) / cell) + 1;
        int r0 = (int) Math.floor(-oy / cell) - 1;
        int r1 = (int) Math.floor((h - oy) / cell) + 1;
        for (int cx = c0; cx <= c1; cx++) {
            for (int cy = r0; cy <= r1; cy++) {
                // Cells whose first hash exceeds 0.6 stay empty, which thins out the field. All
                // gear properties are keyed by cell index and seed, not by time, so a given cell
                // keeps the same gear while it pans.
                if (hash(cx, cy, 1) > 0.6) continue;
                // The centre is jittered inside its cell by a hash fraction of the cell size on
                // each axis.
                float gx = (float) (x0 + ox + cx * cell + hash(cx, cy, 2) * cell);
                float gy = (float) (y0 + oy + cy * cell + hash(cx, cy, 3) * cell);
                // Radius is 18% of the cell plus hash×22%; the tooth count is 8 plus the truncated
                // hash×10.
                float r = (float) (cell * (0.18 + hash(cx, cy, 4) * 0.22));
                int teeth = 8 + (int) (hash(cx, cy, 5) * 10);
                // Each cell has its own direction and speed, and the angle is t × speed radians;
                // at a speed of 0.0002 one full turn takes about 31 seconds.
                double dir = hash(cx, cy, 6) < 0.5 ? 1 : -1;
                double speed = dir * (0.00012 + hash(cx, cy, 7) * 0.0002);
                // The body colour is given alpha 46×ob and the hub colour 200×ob.
                gear(g, gx, gy, r, teeth, t * speed,
                        Ui.withAlpha(0xC8913A, (int) (46 * ob)),
                        Ui.withAlpha(0x1F150C, (int) (200 * ob)));
            }
        }
        // steam wisps drifting up, with a slow sinusoidal sway
        int puffs = Math.max(3, w * h / 9000);
        // Puff count is one per 9000 square pixels of panel, never below 3; a 300×200 panel gives
        // 6.
        for (int i = 0; i < puffs; i++) {
            // Each puff has its own period of 7000 ms plus hash×6000, and its phase is shifted by
            // a hash fraction of that period so the puffs don't rise in step; p runs from 0 to 1
            // once per period.
            double period = 7000 + hash(i, 1, 9) * 6000;
            double phase = (t + hash(i, 2, 9) * period) % period;
            double p = phase / period;
            float px = (float) (x0 + hash(i, 3, 9) * w + Math.sin(p * 6 + i) * 6);
            // As p goes from 0 to 1 the puff moves from the bottom edge to 40 px above the top, so
            // it has fully left before it restarts at the bottom.
            float py = (float) (y0 + h - p * (h + 40));
            // Size grows from 6 px to 24 px during the rise. Alpha follows sin(pπ), which is 0 at
            // both ends and peaks at 40 mid-rise, hiding the jump when p wraps.
            int size = (int) (6 + p * 18);
            int a = (int) (40 * Math.sin(p * Math.PI) * ob);
            Ui.round(g, (int) px - size / 2, (int) py - size / 2, size, size, size / 2,
                    Ui.withAlpha(0xD8CBB5, a));
        }
    }

    /**
     * Outlines a gear as Ui.triangle calls from the centre to each pair of consecutive outline
     * points, then adds four hub marks and a centre hole in the hub colour.
     */
    private static void gear(GuiGraphics g, float cx, float cy, float r, int teeth,
                             double rot, int color, int hub) {
        // Each tooth uses four outline points: i%4 of 0 and 1 lie on radius r, and 2 and 3 on the
        // inner radius 0.82r, giving flat-topped teeth. Eight teeth give 32 steps.
        int steps = teeth * 4;
        float inner = r * 0.82f;
        float px = 0, py = 0;
        // The loop runs to i == steps inclusive so the last triangle closes back at the starting
        // angle; at i == 0 it only records the first point.
        for (int i = 0; i <= steps; i++) {
            double a = rot + (Math.PI * 2 * i) / steps;
            float rr = (i % 4 < 2) ? r : inner;
            float x = (float) (cx + Math.cos(a) * rr);
            float y = (float) (cy + Math.sin(a) * rr);
            if (i > 0) Ui.triangle(g, cx, cy, px, py, x, y, color);
            px = x; py = y;
        }
        // Four hub marks sit 45° off the axes on a ring of 0.55×0.62 ≈ 0.34 of r and turn with the
        // gear; each has a half-size of r×0.18, at least 2 px.
        float hubR = r * 0.55f;
        for (int s = 0; s < 4; s++) {
            double a = rot + (s * Math.PI / 2) + Math.PI / 4;
            float hx = (float) (cx + Math.cos(a) * hubR * 0.62);
            float hy = (float) (cy + Math.sin(a) * hubR * 0.62);
            int hs = Math.max(2, (int) (r * 0.18f));
            Ui.round(g, (int) hx - hs, (int) hy - hs, hs * 2, hs * 2, hs, hub);
        }
        // The centre hole has a half-size of 14% of r, at least 2 px.
        int hole = Math.max(2, (int) (r * 0.14f));
        Ui.round(g, (int) cx - hole, (int) cy - hole, hole * 2, hole * 2, hole, hub);
    }

    // --------------------------------------- Industrial: grid, lights, scan

    private static void industrial(GuiGraphics g, int x0, int y0, int w, int h,
                                   double pan, double panY, long t, float ob) {
        // Grid spacing is 24 px, with lines at alpha 16×ob.
        int grid = 24;
        int gridCol = Ui.withAlpha(0x8A9098, (int) (16 * ob));
        // Line offsets are 30% of the pan wrapped into 0..23. floorMod stays non-negative for
        // negative pans: pan=100 gives 30 and offset 6, and pan=-10 gives -3 and offset 21.
        int sx = Math.floorMod((int) (pan * 0.3), grid);
        int sy = Math.floorMod((int) (panY * 0.3), grid);
        for (int x = x0 + sx; x < x0 + w; x += grid) g.fill(x, y0, x + 1, y0 + h, gridCol);
        for (int y = y0 + sy; y < y0 + h; y += grid) g.fill(x0, y, x0 + w, y + 1, gridCol);

        // blinking status pips on random grid nodes
        int ci = Math.floorDiv((int) (pan * 0.3), grid);
        // ci and cj count the whole grid cells the pan has scrolled (pan=100 gives
        // floorDiv(30,24)=1). Subtracting them from the loop indices keys each pip to a fixed grid
        // node, so pips travel with the lines instead of jumping when the offset wraps.
        int cj = Math.floorDiv((int) (panY * 0.3), grid);
        for (int x = x0 + sx, i = 0; x < x0 + w; x += grid, i++)
            for (int y = y0 + sy, j = 0; y < y0 + h; y += grid, j++) {
                double r = hash(i - ci, j - cj, 21);
                // Only nodes with hash at most 0.04 carry a pip; those below 0.02 are orange and
                // the rest green.
                if (r > 0.04) continue;
                // Each pip toggles every 400 + hash×900 ms: t is divided by that half-period, and
                // an even quotient means lit.
                boolean on = (t / (400 + (long) (hash(i - ci, j - cj, 22) * 900))) % 2 == 0;
                if (on) {
                    int c = r < 0.02 ? 0xFF8A1F : 0x7BE05A;
                    // The pip is a 3×3 block centred on the grid crossing.
                    g.fill(x - 1, y - 1, x + 2, y + 2, Ui.withAlpha(c, (int) (150 * ob)));
                }
            }

        // hazard stripes at top/bottom edges (only when the panel is large enough)
        if (h > 140 && w > 140) {
            // Bands 7 px tall sit at the top and bottom, and only when both sides exceed 140 px.
            hazard(g, x0, y0, w, 7, t, ob);
            hazard(g, x0, y0 + h - 7, w, 7, t, ob);
        }

        // slow vertical scan line
        double period = 5200;
        // The scan line completes one sweep every 5200 ms.
        float sc = (float) ((t % (long) period) / period);
        // sc in 0..1 maps to y0-15 .. y0+h+15, so the line and its trail enter and leave beyond
        // the panel edges instead of appearing abruptly.
        int sy2 = y0 + (int) (sc * (h + 30)) - 15;
        // A trail of 14 one-pixel rows above the line; alpha (14-i)×4×ob fades from 56 at i=0 to 4
        // at i=13.
        for (int i = 0; i < 14; i++) {
            int a = (int) ((14 - i) * 4 * ob);
            g.fill(x0, sy2 - i, x0 + w, sy2 - i + 1, Ui.withAlpha(0x3FD0E0, a));
        }
        // The bright line is drawn last so it sits over the trail's first row.
        g.fill(x0, sy2, x0 + w, sy2 + 1, Ui.withAlpha(0x9FF4FF, (int) (70 * ob)));
    }

    /**
     * Draws a scrolling striped band of height h starting at row y; industrial and nuclear both
     * use it.
     */
    private static void hazard(GuiGraphics g, int x0, int y, int w, int h, long t, float ob) {
        // base dark band
        g.fill(x0, y, x0 + w, y + h, Ui.withAlpha(0x0A0B0D, (int) (110 * ob)));
        int stripe = 10;
        // Stripes repeat every 20 px (10 px stripe plus 10 px gap). shift advances one pixel per
        // 60 ms of t and wraps at 20, so the pattern scrolls right without a visible jump.
        int shift = (int) ((t / 60) % (stripe * 2));
        int yellow = Ui.withAlpha(0xFFC21F, (int) (55 * ob));
        // diagonal stripes via translated triangles
        for (int x = x0 - stripe * 2 - h + shift; x < x0 + w + h; x += stripe * 2) {
            // The two Ui.triangle calls share the diagonal of one parallelogram: bottom edge
            // x..x+10, top edge shifted right by h. The horizontal offset equals the band height,
            // so stripes lean at 45°.
            Ui.triangle(g, x, y + h, x + h, y, x + h + stripe, y, yellow);
            Ui.triangle(g, x, y + h, x + h + stripe, y, x + stripe, y + h, yellow);
        }
    }

    // -------------------------------------- Alien: cells, nuclei, spores

    private static void alien(GuiGraphics g, int x0, int y0, int w, int h,
                              double pan, double panY, long t, float ob) {
        // Cell size is half the shorter side clamped to 40..110 px.
        int cell = Math.max(40, Math.min(110, Math.min(w, h) / 2));
        // Cells follow 25% of the pan; the range arithmetic below matches steampunk's.
        double ox = pan * 0.25, oy = panY * 0.25;
        int c0 = (int) Math.floor(-ox / cell) - 1;
        int c1 = (int) Math.floor((w - ox) / cell) + 1;
        int r0 = (int) Math.floor(-oy / cell) - 1;
        int r1 = (int) Math.floor((h - oy) / cell) + 1;
        for (int cx = c0; cx <= c1; cx++) {
            for (int cy = r0; cy <= r1; cy++) {
                // Cells whose hash exceeds 0.55 stay empty.
                if (hash(cx, cy, 31) > 0.55) continue;
                // pulse swings between 0.7 and 1.0 with a per-cell frequency and phase, and scales
                // both the radius and the nucleus alpha.
                double pulse = 0.85 + 0.15 * Math.sin(t * (0.0012 + hash(cx, cy, 32) * 0.0015)
                        + hash(cx, cy, 33) * 6.28);
                // Before pulse, the radius is 18% of the cell plus hash×30%.
                int r = (int) (cell * (0.18 + hash(cx, cy, 34) * 0.3) * pulse);
                int px = (int) (x0 + ox + cx * cell + hash(cx, cy, 35) * cell);
                int py = (int) (y0 + oy + cy * cell + hash(cx, cy, 36) * cell);
                int col = hash(cx, cy, 37) < 0.6 ? 0x2EE6A0 : 0x3CE6E6;
                // membrane (filled faint), dark interior, glowing nucleus
                Ui.round(g, px - r, py - r, r * 2, r * 2, r, Ui.withAlpha(col, (int) (34 * ob)));
                // The dark interior is inset by r/6 but at least 2 px, and its radius never drops
                // below 1. For example, r=30 gives an inset of 5 and in=25, and r=2 gives in=1.
                int in = Math.max(1, r - Math.max(2, r / 6));
                Ui.round(g, px - in, py - in, in * 2, in * 2, in, Ui.withAlpha(0x041411, (int) (120 * ob)));
                int core = Math.max(1, r / 4);
                // The nucleus is offset from the centre by up to ±30% of r on each axis; its
                // half-size is r/4, at least 1.
                int kx = px + (int) ((hash(cx, cy, 38) - 0.5) * r * 0.6);
                int ky = py + (int) ((hash(cx, cy, 39) - 0.5) * r * 0.6);
                Ui.round(g, kx - core, ky - core, core * 2, core * 2, core, Ui.withAlpha(col, (int) (60 * pulse * ob)));
            }
        }
        // drifting spores
        int spores = Math.max(6, w * h / 4000);
        // Spore count is one per 4000 square pixels, at least 6.
        for (int i = 0; i < spores; i++) {
            double period = 9000 + hash(i, 1, 40) * 8000;
            double phase = (t + hash(i, 2, 40) * period) % period;
            double p = phase / period;
            int px = (int) (x0 + hash(i, 3, 40) * w + Math.sin(p * 9 + i) * 8);
            // Spores rise from the bottom edge to 10 px above the top each period, with alpha
            // peaking at 140 mid-rise.
            int py = (int) (y0 + h - p * (h + 10));
            int a = (int) (140 * Math.sin(p * Math.PI) * ob);
            g.fill(px, py, px + 1, py + 1, Ui.withAlpha(0xA6FF4D, a));
            // Each spore gets a faint 5×5 surround at one fifth of its alpha.
            Ui.round(g, px - 2, py - 2, 5, 5, 2, Ui.withAlpha(0x5CFFB0, a / 5));
        }
    }

    // ---------------------------------------- Arcane: sigils, runes, motes

    /** Fantasy-rune shapes, 5 wide x 7 tall. */
    private static final String[][] RUNES = {
        {"#...#",".#.#.","..#..",".#.#.","#...#","..#..","..#.."},
        {"..#..",".###.","#.#.#","..#..","..#..",".#.#.","#...#"},
        {"####.","#..#.","####.","#.#..","#..#.","#...#","#...#"},
        {"..#..","..#..","#####","..#..",".#.#.","#...#","....."},
        {"#.#.#","#.#.#",".###.","..#..","..#..","..#..",".###."},
        {"###..","#..#.","#...#","#..#.","###..","#.#..","#..#."},
        {".###.","#...#","..#..",".#.#.","#...#",".#.#.","..#.."},
        {"#....","##...","#.#..","#..#.","#.#..","##...","#...."},
    };

    /**
     * Draws a ring sigil centred on the panel that rotates slowly, with orbiting runes, plus
     * rising motes.
     */
    private static void arcane(GuiGraphics g, int x0, int y0, int w, int h,
                               double pan, double panY, long t, float ob) {
        // The centre follows only 5% of the pan, less than the other layers, so the sigil seems to
        // sit deeper.
        float cx = x0 + w / 2f + (float) (pan * 0.05);
        float cy = y0 + h / 2f + (float) (panY * 0.05);
        // R is 42% of the shorter side; rot advances 0.00008 rad per ms, about one turn every 78
        // seconds.
        float R = Math.min(w, h) * 0.42f;
        double rot = t * 0.00008;
        int ring = Ui.withAlpha(0xC08BFF, (int) (40 * ob));
        // Three rings: the outer at R with 72 segments, a gold one at 0.86R with 64, and the inner
        // at 0.45R with 48, using fewer segments for smaller rings.
        circle(g, cx, cy, R, 72, ring, 1.2f);
        circle(g, cx, cy, R * 0.86f, 64, Ui.withAlpha(0xFFD36B, (int) (28 * ob)), 1.0f);
        circle(g, cx, cy, R * 0.45f, 48, ring, 1.0f);
        // pentagram lines
        for (int i = 0; i < 5; i++) {
            // Each star line joins vertex i to vertex i+2 (mod 5) on the 0.86R ring. Subtracting
            // π/2 puts vertex 0 straight up at rot 0, because screen y grows downward.
            double a1 = rot + (Math.PI * 2 * i) / 5 - Math.PI / 2;
            double a2 = rot + (Math.PI * 2 * ((i + 2) % 5)) / 5 - Math.PI / 2;
            Ui.line(g, (float) (cx + Math.cos(a1) * R * 0.86), (float) (cy + Math.sin(a1) * R * 0.86),
                    (float) (cx + Math.cos(a2) * R * 0.86), (float) (cy + Math.sin(a2) * R * 0.86),
                    1.0f, Ui.withAlpha(0xFFD36B, (int) (30 * ob)));
        }
        // orbit runes at the ring
        int scale = R > 120 ? 2 : 1;
        // Runes are drawn at double size once R exceeds 120 px. Twelve of them sit 30° apart and
        // turn against the sigil at 1.5× its rate. Subtracting 2×scale and 3×scale roughly centres
        // the 5×7 glyph on its ring point.
        for (int i = 0; i < 12; i++) {
            double a = -rot * 1.5 + (Math.PI * 2 * i) / 12;
            int rx = (int) (cx + Math.cos(a) * R * 0.93) - (2 * scale);
            int ry = (int) (cy + Math.sin(a) * R * 0.93) - (3 * scale);
            // Each rune's alpha breathes between 40 and 100 (×ob), with the phase offset by index.
            float glow = (float) (0.5 + 0.5 * Math.sin(t * 0.002 + i));
            // RUNES has eight shapes, so runes 8..11 reuse shapes 0..3.
            rune(g, RUNES[i % RUNES.length], rx, ry, scale,
                    Ui.withAlpha(0xFFD36B, (int) ((40 + 60 * glow) * ob)));
        }
        // rising motes: sparkle by default, occasional rune
        int count = Math.max(4, w * h / 9000);
        // Mote count is one per 9000 square pixels, at least 4.
        for (int i = 0; i < count; i++) {
            double period = 8000 + hash(i, 1, 50) * 7000;
            double phase = (t + hash(i, 2, 50) * period) % period;
            double p = phase / period;
            int px = (int) (x0 + hash(i, 3, 50) * w);
            int py = (int) (y0 + h - p * (h + 20));
            int a = (int) (90 * Math.sin(p * Math.PI) * ob);
            // Every third mote (i%3 == 0) is a rune glyph; the rest are a plus shape whose centre
            // pixel gets double alpha and whose arms get half.
            if (i % 3 == 0) {
                rune(g, RUNES[i % RUNES.length], px, py, 1, Ui.withAlpha(0xC08BFF, a)); // 5x7 glyph
            } else {          // four-point sparkle
                g.fill(px, py, px + 1, py + 1, Ui.withAlpha(0xFFE9A8, a * 2));
                g.fill(px - 1, py, px + 2, py + 1, Ui.withAlpha(0xFFD36B, a / 2));
                g.fill(px, py - 1, px + 1, py + 2, Ui.withAlpha(0xFFD36B, a / 2));
            }
        }
    }

    /** Blocky rune glyph from a 5x7 pattern; each '#' is one scale x scale pixel. */
    private static void rune(GuiGraphics g, String[] rows, int x, int y, int scale, int color) {
        // Reads each row's own length, so glyphs of any width work; NOTES rows are 4 and 5
        // characters wide. A '#' at column c, row r fills the scale-sized square whose top-left is
        // (x + c·scale, y + r·scale).
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++)
                if (rows[r].charAt(c) == '#')
                    g.fill(x + c * scale, y + r * scale, x + (c + 1) * scale, y + (r + 1) * scale, color);
    }

    /**
     * Six 5×7 patterns that ancient carves into some masonry blocks through rune.
     */
    private static final String[][] GLYPHS = { // hieroglyph-like shapes, 5 wide x 7 tall
        {".###.","#...#","#.#.#","#...#",".###.","..#..",".#.#."},
        {".###.","#...#",".###.","..#..","#####","..#..","..#.."},
        {"..##.",".####","###..",".##..",".#...",".#...","##..."},
        {"#.#.#",".#.#.",".....","#.#.#",".#.#.",".....","#.#.#"},
        {"..#..",".###.","#####","..#..","..#..","..#..",".###."},
        {"#####","#...#","#.#.#","#...#","#####",".....","#####"},
    };

    // ------------------------------------ Ancient: masonry, carvings, dust

    private static void ancient(GuiGraphics g, int x0, int y0, int w, int h,
                                double pan, double panY, long t, float ob) {
        // Course height is h/8 clamped to 14..26 px.
        int rowH = Math.max(14, Math.min(26, h / 8));
        double ox = pan * 0.3, oy = panY * 0.3;
        // The row range spans every course that can overlap the panel after 30% vertical pan, with
        // one extra on each side.
        int firstRow = (int) Math.floor(-oy / rowH) - 1;
        int lastRow = (int) Math.floor((h - oy) / rowH) + 1;
        int mortar = Ui.withAlpha(0x0A0907, (int) (120 * ob));
        for (int row = firstRow; row <= lastRow; row++) {
            // Top of this course; a 1-px mortar line marks the joint.
            int ry = (int) (y0 + oy + row * rowH);
            g.fill(x0, ry, x0 + w, ry + 1, mortar);             // course joint
            // Each course starts 80 px plus hash×60 left of the panned origin, so rows are
            // staggered and the first block begins past the left edge.
            double x = x0 + ox - 80 - hash(row, 0, 60) * 60;    // stagger offset
            int k = 0;
            // Blocks are laid left to right until the running x passes the right edge; k counts
            // blocks so that each block gets its own hashes.
            while (x < x0 + w) {
                // Block width is 1.8 plus hash×1.6 course heights.
                int bw = (int) (rowH * (1.8 + hash(row, k, 61) * 1.6));
                double shade = hash(row, k, 62);
                // The shade hash picks one of three stone colours by thirds: below 0.33, below
                // 0.66, or above.
                int c = shade < 0.33 ? 0x3A3529 : shade < 0.66 ? 0x2E2A21 : 0x453E30;
                // The fill starts one pixel right of and below the block corner, leaving room for
                // the joint lines.
                g.fill((int) x + 1, ry + 1, (int) x + bw, ry + rowH, Ui.withAlpha(c, (int) (70 * ob)));
                g.fill((int) x, ry, (int) x + 1, ry + rowH, mortar); // block side joint
                // Blocks whose hash is below 0.16 get a glyph, but only in courses at least 16 px
                // tall.
                if (hash(row, k, 63) < 0.16 && rowH >= 16) {
                    String[] gl = GLYPHS[(int) (hash(row, k, 64) * GLYPHS.length)];
                    // A scale-2 glyph needs 14 px of height, so scale 2 is used only from 22-px
                    // courses; smaller ones use scale 1 (7 px).
                    int s = rowH >= 22 ? 2 : 1;                 // 1 glyph px -> s MC px
                    // Centres the glyph: 2.5·s left of the block middle, because the glyph is 5·s
                    // wide, and (rowH - 7s)/2 below the joint. For example, rowH=24 with s=2
                    // leaves a 5-px gap above.
                    rune(g, gl, (int) x + bw / 2 - (2 * s) - s / 2, ry + (rowH - 7 * s) / 2,
                            s, Ui.withAlpha(0xD39A4A, (int) (50 * ob)));
                }
                x += bw;
                k++;
            }
        }
        // drifting dust motes (sunbeam feel)
        int motes = Math.max(5, w * h / 6000);
        // Mote count is one per 6000 square pixels, at least 5.
        for (int i = 0; i < motes; i++) {
            double period = 14000 + hash(i, 1, 65) * 9000;
            // p runs from 0 to 1 over 14000 + hash×9000 ms.
            double p = ((t + hash(i, 2, 65) * period) % period) / period;
            // Horizontal position drifts 30% of the width per period and wraps with % 1.0.
            // Vertical position bobs ±6 px around a fixed hashed height.
            int px = (int) (x0 + ((hash(i, 3, 65) + p * 0.3) % 1.0) * w);
            int py = (int) (y0 + hash(i, 4, 65) * h + Math.sin(p * 8) * 6);
            int a = (int) (110 * Math.sin(p * Math.PI) * ob);
            g.fill(px, py, px + 1, py + 1, Ui.withAlpha(0xE8D2A0, a));
        }
    }

    // ----------------------------------------------------- Dark: veins, embers

    private static void dark(GuiGraphics g, int x0, int y0, int w, int h,
                             double pan, double panY, long t, float ob) {
        // pulsing veins creeping in from the edges toward the centre, with offshoots
        int veins = Math.max(3, (w + h) / 90);
        // Vein count is (w+h)/90 with a minimum of 3; a 300×200 panel gives 5.
        for (int v = 0; v < veins; v++) {
            // A side hash below 0.5 starts the vein on the top or bottom edge at a hashed x; from
            // 0.5 to 0.75 it starts on the left edge, and above that on the right edge.
            double side = hash(v, 0, 70);
            float x = side < 0.5 ? x0 + (float) (hash(v, 1, 70) * w) : side < 0.75 ? x0 : x0 + w;
            float y = side < 0.5 ? (hash(v, 2, 70) < 0.5 ? y0 : y0 + h) : y0 + (float) (hash(v, 3, 70) * h);
            // The initial heading points at the panel centre. Each step then turns it by (hash -
            // 0.5)×0.9, up to ±0.45 rad, so veins wander while heading broadly inward.
            double dir = Math.atan2(y0 + h / 2f - y, x0 + w / 2f - x);
            // pulse swings between 0.1 and 1.0, with each vein's phase shifted by 1.7 rad.
            float pulse = (float) (0.55 + 0.45 * Math.sin(t * 0.0018 + v * 1.7));
            // A vein has 10 + hash×14 steps, each 3.5% of the shorter side plus 4 px long.
            int steps = 10 + (int) (hash(v, 4, 70) * 14);
            float width = 2.2f;
            for (int s = 0; s < steps; s++) {
                dir += (hash(v, s, 71) - 0.5) * 0.9;
                float len = Math.min(w, h) * 0.035f + 4;
                float nx = (float) (x + Math.cos(dir) * len);
                float ny = (float) (y + Math.sin(dir) * len);
                // Alpha fades linearly along the vein: step s gets (1 - s/steps) of 90×pulse.
                int a = (int) (90 * pulse * (1 - (float) s / steps) * ob);
                Ui.line(g, x, y, nx, ny, width, Ui.withAlpha(0xC0162A, a));
                // An offshoot appears when the hash is below 0.18. It branches 0.9 rad to either
                // side, is 1.4 step lengths long and 60% as wide, and uses a darker colour.
                if (hash(v, s, 72) < 0.18) {                      // occasional offshoot
                    double bd = dir + (hash(v, s, 73) < 0.5 ? 0.9 : -0.9);
                    Ui.line(g, nx, ny, (float) (nx + Math.cos(bd) * len * 1.4),
                            (float) (ny + Math.sin(bd) * len * 1.4), width * 0.6f, Ui.withAlpha(0x7A0E3A, a));
                }
                x = nx; y = ny;
                // Width shrinks 8% per step from 2.2 px with a floor of 0.6 px; 2.2×0.92^s reaches
                // that floor after about 16 steps.
                width = Math.max(0.6f, width * 0.92f);
            }
        }
        // embers
        int embers = Math.max(6, w * h / 4500);
        // Ember count is one per 4500 square pixels, at least 6.
        for (int i = 0; i < embers; i++) {
            double period = 5000 + hash(i, 1, 74) * 5000;
            double phase = (t + hash(i, 2, 74) * period) % period;
            double p = phase / period;
            int px = (int) (x0 + hash(i, 3, 74) * w + Math.sin(p * 7 + i) * 10);
            int py = (int) (y0 + h - p * (h + 10));
            // flick swings between 0.2 and 1.0 at a fast 0.02 rad/ms, adding flicker on top of the
            // rise fade.
            float flick = (float) (0.6 + 0.4 * Math.sin(t * 0.02 + i));
            int a = (int) (200 * Math.sin(p * Math.PI) * flick * ob);
            int c = hash(i, 4, 74) < 0.7 ? 0xFF3B2A : 0xFFA040;
            g.fill(px, py, px + 1, py + 2, Ui.withAlpha(c, a));
            // Each ember is a 1×2 pixel mark with a 5×6 surround at one sixth of its alpha.
            Ui.round(g, px - 2, py - 2, 5, 6, 2, Ui.withAlpha(c, a / 6));
        }
        // vignette top/bottom
        int vh = Math.max(8, h / 5);
        // The vignette is h/5 tall, at least 8 px; each gradient goes from black at 140×ob on the
        // edge to transparent inward.
        g.fillGradient(x0, y0, x0 + w, y0 + vh, Ui.withAlpha(0x000000, (int) (140 * ob)), 0x00000000);
        g.fillGradient(x0, y0 + h - vh, x0 + w, y0 + h, 0x00000000, Ui.withAlpha(0x000000, (int) (140 * ob)));
    }

    // -------------------------------- Nature: god rays, trees, leaves, fireflies

    private static void nature(GuiGraphics g, int x0, int y0, int w, int h,
                               double pan, double panY, long t, float ob) {
        // slow sun shafts: thin tilted light triangles
        int shafts = Math.max(2, w / 160);
        // One sun shaft per 160 px of width, at least 2, each swaying ±10 px.
        for (int i = 0; i < shafts; i++) {
            float sx = x0 + (float) (hash(i, 1, 80) * w) + (float) Math.sin(t * 0.0002 + i) * 10;
            float sw = 12 + (float) (hash(i, 2, 80) * 30);
            // Shaft alpha swings between 4 and 24 (×ob).
            int a = (int) ((14 + 10 * Math.sin(t * 0.0007 + i * 2)) * ob);
            int col = Ui.withAlpha(0xF2E89A, a);
            // The two triangles span a quad that is sw wide at y0 and 2·sw wide at the bottom,
            // shifted right by 0.35h, so every shaft slants the same way.
            Ui.triangle(g, sx, y0, sx + sw, y0, sx + sw * 2 + h * 0.35f, y0 + h, col);
            Ui.triangle(g, sx, y0, sx + sw * 2 + h * 0.35f, y0 + h, sx + h * 0.35f, y0 + h, col);
        }
        // distant tree silhouettes (parallax)
        if (h > 120) {
            // Trees and grass are drawn only when h exceeds 120; there is one tree per 70 px of
            // width, at least 3.
            int trees = Math.max(3, w / 70);
            double ox = pan * 0.15;
            for (int i = 0; i < trees; i++) {
                // Tree x wraps across w+200 px and is shifted left by 100, so with 15% of the pan
                // a tree leaves one side and comes back on the other while out of view. floorMod
                // on the long value keeps negative pans in range.
                int tx = x0 + Math.floorMod((long) (hash(i, 1, 81) * (w + 200) + ox), w + 200) - 100;
                int tw = 8 + (int) (hash(i, 2, 81) * 18);
                int c = hash(i, 3, 81) < 0.5 ? 0x0A120A : 0x101A0C;
                // Each tree is a dark column 8 + hash×18 px wide and as tall as the whole panel,
                // with a 1-px trunk line a third of the way in.
                g.fill(tx, y0, tx + tw, y0 + h, Ui.withAlpha(c, (int) (110 * ob)));
                // faint trunk
                g.fill(tx + tw / 3, y0, tx + tw / 3 + 1, y0 + h, Ui.withAlpha(0x2A3A1A, (int) (60 * ob)));
            }
            // grass blades along the bottom
            for (int x = x0; x < x0 + w; x += 3) {
                // There is a blade every 3 px. Its height is 3 plus hash×9, keyed by absolute
                // screen x, plus a ±1.5 px sway from a sine of time and x.
                int gh = 3 + (int) (hash(x, 0, 82) * 9 + Math.sin(t * 0.0015 + x * 0.1) * 1.5);
                g.fill(x, y0 + h - gh, x + 2, y0 + h, Ui.withAlpha(0x1E3A14, (int) (150 * ob)));
            }
        }
        // falling leaves — lazy sway + gentle tumble (slight horizontal wiggle)
        int leaves = Math.max(4, w * h / 7000);
        // Leaf count is one per 7000 square pixels, at least 4; colours cycle through four entries
        // by index.
        int[] leafCols = {0x6FA83A, 0x8BD65A, 0xC98A3A, 0xA7C24A};
        for (int i = 0; i < leaves; i++) {
            double period = 9000 + hash(i, 1, 83) * 8000;
            double phase = (t + hash(i, 2, 83) * period) % period;
            double p = phase / period;
            int px = (int) (x0 + hash(i, 3, 83) * w + Math.sin(p * 10 + i) * 14);
            // Leaves fall from 6 px above the top to 6 px below the bottom.
            int py = (int) (y0 - 6 + p * (h + 12));
            // fade = min(1, 2·sin(pπ)) ramps in over the first sixth of the fall and out over the
            // last sixth, and is full in between.
            double fade = Math.min(1, Math.sin(p * Math.PI) * 2);
            int a = (int) (170 * fade * ob);
            int c = leafCols[i % leafCols.length];
            // The sign of sin(20p + i) changes about six times per fall, switching the leaf
            // between a 3-px horizontal bar and a 3-px vertical bar, each with a pixel to the
            // lower right, which reads as tumbling.
            boolean flip = Math.sin(p * 20 + i) > 0;
            if (flip) {
                g.fill(px, py, px + 3, py + 1, Ui.withAlpha(c, a));
                g.fill(px + 1, py + 1, px + 2, py + 2, Ui.withAlpha(c, a));
            } else {
                g.fill(px, py, px + 1, py + 3, Ui.withAlpha(c, a));
                g.fill(px + 1, py + 1, px + 2, py + 2, Ui.withAlpha(c, a));
            }
        }
        // fireflies — bright blinks drifting in the lower part
        int flies = Math.max(3, w * h / 9000);
        // Firefly count is one per 9000 square pixels, at least 3. Vertical placement starts 35%
        // down the panel plus hash×60% of the height, and each fly wanders ±20 px by ±12 px.
        for (int i = 0; i < flies; i++) {
            float fx = (float) (x0 + hash(i, 1, 84) * w
                    + Math.sin(t * 0.0006 + i * 3) * 20);
            float fy = (float) (y0 + h * (0.35 + hash(i, 2, 84) * 0.6)
                    + Math.cos(t * 0.0008 + i * 2) * 12);
            // blink clamps the negative half of the sine to 0, so each firefly is dark for half of
            // its roughly 2.1-second cycle.
            float blink = (float) Math.max(0, Math.sin(t * 0.003 + i * 5));
            int a = (int) (230 * blink * ob);
            Ui.round(g, (int) fx - 3, (int) fy - 3, 7, 7, 3, Ui.withAlpha(0xD8F25A, a / 6));
            g.fill((int) fx, (int) fy, (int) fx + 1, (int) fy + 1, Ui.withAlpha(0xF2FF9A, a));
        }
    }

    // --------------------------- Volcanic: glow, lava cracks, ash, embers

    private static void volcanic(GuiGraphics g, int x0, int y0, int w, int h,
                                 double pan, double panY, long t, float ob) {
        // simmering glow from the bottom, breathing slowly
        int gh = Math.max(10, h / 3);
        // The glow band covers the lower third, at least 10 px; pulse swings between 0.5 and 1.0
        // about every 4.2 seconds.
        float pulse = (float) (0.75 + 0.25 * Math.sin(t * 0.0015));
        g.fillGradient(x0, y0 + h - gh, x0 + w, y0 + h, 0x00000000,
                Ui.withAlpha(0xFF4A0A, (int) (90 * pulse * ob)));
        // branching lava cracks, parallax-panned
        int cracks = Math.max(2, w * h / 26000);
        // Crack count is one per 26000 square pixels, at least 2; cracks follow 15% of the pan.
        double ox = pan * 0.15, oy = panY * 0.15;
        for (int i = 0; i < cracks; i++) {
            // Start points wrap over w+80 and h+80 and are shifted by 40, so starts can lie up to
            // 40 px beyond any edge.
            float cx = x0 + Math.floorMod((long) (hash(i, 1, 90) * (w + 80) + ox), w + 80) - 40;
            float cy = y0 + Math.floorMod((long) (hash(i, 2, 90) * (h + 80) + oy), h + 80) - 40;
            // glow swings between 0 and 1 per crack and scales both colours.
            float glow = (float) (0.5 + 0.5 * Math.sin(t * 0.0012 + i * 1.7));
            int core = Ui.withAlpha(0xFFB040, (int) (150 * glow * ob));
            int halo = Ui.withAlpha(0xFF3A10, (int) (60 * glow * ob));
            double ang = hash(i, 3, 90) * Math.PI * 2;
            int segs = 5 + (int) (hash(i, 4, 90) * 5);
            // Segment length is one fourteenth of the shorter side, at least 8 px.
            float len = Math.max(8, Math.min(w, h) / 14f);
            for (int s = 0; s < segs; s++) {
                // Each segment turns by (hash - 0.5)×1.4, up to ±0.7 rad.
                ang += (hash(i, s + 10, 91) - 0.5) * 1.4;       // jagged wander
                float nx = cx + (float) Math.cos(ang) * len;
                float ny = cy + (float) Math.sin(ang) * len;
                // Every segment goes to Ui.line twice: at width 3.5 in the halo colour, then at
                // 1.2 in the core colour on top.
                Ui.line(g, cx, cy, nx, ny, 3.5f, halo);
                Ui.line(g, cx, cy, nx, ny, 1.2f, core);
                // A branch appears when the hash is below 0.3; it turns 0.9 rad either way and is
                // 60% of a segment long.
                if (hash(i, s + 30, 92) < 0.3) {                  // occasional branch
                    double b = ang + (hash(i, s, 93) < 0.5 ? 0.9 : -0.9);
                    Ui.line(g, nx, ny, nx + (float) Math.cos(b) * len * 0.6f,
                            ny + (float) Math.sin(b) * len * 0.6f, 1.0f, core);
                }
                cx = nx; cy = ny;
            }
        }
        // ash + embers rising
        int sparks = Math.max(8, w * h / 3500);
        // Spark count is one per 3500 square pixels, at least 8.
        for (int i = 0; i < sparks; i++) {
            double period = 3500 + hash(i, 1, 94) * 4500;
            double p = ((t + hash(i, 2, 94) * period) % period) / period;
            int px = (int) (x0 + hash(i, 3, 94) * w + Math.sin(p * 8 + i) * 8);
            int py = (int) (y0 + h - p * (h + 10));
            // A hash below 0.25 marks ash: grey, with a peak alpha of 90 instead of 220, 1 px tall
            // instead of 2, and no surround.
            boolean ash = hash(i, 4, 94) < 0.25;
            // flick swings between 0.2 and 1.0 at 0.03 rad/ms.
            float flick = (float) (0.6 + 0.4 * Math.sin(t * 0.03 + i));
            int a = (int) ((ash ? 90 : 220) * Math.sin(p * Math.PI) * flick * ob);
            int c = ash ? 0x6A5A52 : hash(i, 5, 94) < 0.6 ? 0xFF8A2A : 0xFFD060;
            g.fill(px, py, px + 1, py + (ash ? 1 : 2), Ui.withAlpha(c, a));
            if (!ash) Ui.round(g, px - 2, py - 2, 5, 6, 2, Ui.withAlpha(c, a / 7));
        }
    }

    // -------------------------------- Frost: crystals, edge frost, drifting snow

    private static void frost(GuiGraphics g, int x0, int y0, int w, int h,
                              double pan, double panY, long t, float ob) {
        // frost encroaching from the top and the very bottom
        int fh = Math.max(8, h / 6);
        // The frost band is a sixth of the height, at least 8 px, fading inward from the top and
        // bottom edges.
        g.fillGradient(x0, y0, x0 + w, y0 + fh, Ui.withAlpha(0xBFE8FF, (int) (60 * ob)), 0x00000000);
        g.fillGradient(x0, y0 + h - fh, x0 + w, y0 + h, 0x00000000, Ui.withAlpha(0xDFF4FF, (int) (50 * ob)));
        // sparse 6-pointed ice crystals
        int crystals = Math.max(2, w * h / 30000);
        // Crystal count is one per 30000 square pixels, at least 2; crystals follow 10% of the
        // pan.
        for (int i = 0; i < crystals; i++) {
            float cx = (float) (x0 + hash(i, 1, 100) * w + pan * 0.1);
            float cy = (float) (y0 + hash(i, 2, 100) * h + panY * 0.1);
            // Radius is 5% plus hash×7% of the shorter side.
            float r = (float) (Math.min(w, h) * (0.05 + hash(i, 3, 100) * 0.07));
            // Each crystal turns at 0.00008 rad/ms in a direction picked by hash.
            double rot = t * 0.00008 * (hash(i, 4, 100) < 0.5 ? 1 : -1);
            int c = Ui.withAlpha(0xCFEFFF, (int) (40 * ob));
            // Six arms 60° apart. Each arm has two stubs starting at 60% of its length, angled
            // ±0.6 rad and a quarter of r long.
            for (int k = 0; k < 6; k++) {
                double a = rot + (Math.PI * k) / 3;
                float ex = cx + (float) Math.cos(a) * r;
                float ey = cy + (float) Math.sin(a) * r;
                Ui.line(g, cx, cy, ex, ey, 1.2f, c);
                float mx = cx + (float) Math.cos(a) * r * 0.6f; // branch stubs
                float my = cy + (float) Math.sin(a) * r * 0.6f;
                Ui.line(g, mx, my, mx + (float) Math.cos(a + 0.6) * r * 0.25f,
                        my + (float) Math.sin(a + 0.6) * r * 0.25f, 1.0f, c);
                Ui.line(g, mx, my, mx + (float) Math.cos(a - 0.6) * r * 0.25f,
                        my + (float) Math.sin(a - 0.6) * r * 0.25f, 1.0f, c);
            }
        }
        // snowfall: 3 depth layers (bigger and brighter in front)
        int flakes = Math.max(12, w * h / 2200);
        // Flake count is one per 2200 square pixels, at least 12.
        for (int i = 0; i < flakes; i++) {
            // depth = i % 3 spreads flakes evenly over three layers, with depth 2 in front.
            int depth = i % 3;
            // Each layer toward the front has a period 2500 ms shorter, so front flakes fall
            // faster. Sway of 6 + 4·depth px and a pan factor of 0.05×(depth+1) also grow toward
            // the front, giving parallax.
            double period = 9000 + hash(i, 1, 101) * 6000 - depth * 2500;
            double p = ((t + hash(i, 2, 101) * period) % period) / period;
            int px = (int) (x0 + hash(i, 3, 101) * w + Math.sin(p * 6 + i) * (6 + depth * 4)
                    + pan * 0.05 * (depth + 1));
            // Flakes fall from 4 px above the top to 4 px below the bottom; size is 1 to 3 px and
            // alpha 90, 150 or 210 (×ob) by depth.
            int py = (int) (y0 - 4 + p * (h + 8));
            int size = 1 + depth;
            int a = (int) ((90 + depth * 60) * ob);
            g.fill(px, py, px + size, py + size, Ui.withAlpha(0xFFFFFF, a));
        }
        // occasional sparkle glint
        int glints = Math.max(3, w * h / 12000);
        // Glint count is one per 12000 square pixels, at least 3.
        for (int i = 0; i < glints; i++) {
            // A glint shows only while its sine is at least 0.85. Alpha ramps linearly from 0 at
            // 0.85 to 255 at 1.0, so s=0.925 gives 127.
            float s = (float) Math.max(0, Math.sin(t * 0.002 + i * 3.1));
            if (s < 0.85) continue;
            int px = (int) (x0 + hash(i, 1, 102) * w);
            int py = (int) (y0 + hash(i, 2, 102) * h);
            int a = (int) (255 * ((s - 0.85) / 0.15) * ob);
            g.fill(px - 2, py, px + 3, py + 1, Ui.withAlpha(0xFFFFFF, a));
            g.fill(px, py - 2, px + 1, py + 3, Ui.withAlpha(0xFFFFFF, a));
        }
    }

    // -------------------------------- Celestial: halo, clouds, twinkling dust

    private static void celestial(GuiGraphics g, int x0, int y0, int w, int h,
                                  double pan, double panY, long t, float ob) {
        // big slow halo above the top edge, centered
        float sx = x0 + w * 0.5f, sy = y0 - h * 0.15f;
        // Twelve rays turn about a point 15% of the height above the top centre, one full turn
        // about every 157 seconds.
        int rays = 12;
        double rot = t * 0.00004;
        for (int i = 0; i < rays; i++) {                       // alternating light rays
            double a = rot + (Math.PI * 2 * i) / rays;
            // Each ray is a triangle 0.18 rad wide, 1.4 times the longer side long, so it reaches
            // past the panel from its off-screen apex.
            double spread = 0.09;
            float len = Math.max(w, h) * 1.4f;
            // Even rays are warmer and stronger (alpha 34) than odd ones (22).
            int c = Ui.withAlpha(i % 2 == 0 ? 0xFFF4C8 : 0xFFFFFF, (int) ((i % 2 == 0 ? 34 : 22) * ob));
            Ui.triangle(g, sx, sy,
                    sx + (float) Math.cos(a - spread) * len, sy + (float) Math.sin(a - spread) * len,
                    sx + (float) Math.cos(a + spread) * len, sy + (float) Math.sin(a + spread) * len, c);
        }
        // The halo box is 80 px square, centred on the ray origin.
        Ui.round(g, (int) sx - 40, (int) sy - 40, 80, 80, 40, Ui.withAlpha(0xFFF8DC, (int) (70 * ob)));
        // clouds — wrap-around drifting horizontally (parallaxed by pan)
        int clouds = Math.max(3, w / 120);
        // One cloud per 120 px of width, at least 3.
        for (int i = 0; i < clouds; i++) {
            double speed = 0.006 + hash(i, 1, 110) * 0.01;
            int cw = (int) (60 + hash(i, 2, 110) * 90);
            int ch = cw / 3;
            // Cloud x moves by speed × t plus 10% of the pan, wraps over w+2·cw and is shifted
            // left by cw, so a cloud is out of view before it reappears on the other side. With
            // w=300 and cw=100, the wrap length is 500 and x runs from x0-100 to x0+399.
            int cx = x0 + Math.floorMod((long) (hash(i, 3, 110) * (w + cw * 2)
                    + t * speed + pan * 0.1), w + cw * 2) - cw;
            // Clouds sit 15% down the panel plus hash×70% of the height, and follow 5% of the
            // vertical pan.
            int cy = (int) (y0 + h * (0.15 + hash(i, 4, 110) * 0.7) + panY * 0.05);
            int c = Ui.withAlpha(0xFFFFFF, (int) (55 * ob));
            // Each cloud is three overlapping Ui.round calls: a base cw×ch and two narrower ones
            // set higher.
            Ui.round(g, cx, cy, cw, ch, ch / 2, c);
            Ui.round(g, cx + cw / 5, cy - ch / 2, cw / 2, ch, ch / 2, c);
            Ui.round(g, cx + cw / 2, cy - ch / 3, cw / 3, ch, ch / 2, c);
        }
        // twinkling motes
        int pts = Math.max(6, w * h / 5000);
        // Mote count is one per 5000 square pixels, at least 6.
        for (int i = 0; i < pts; i++) {
            float s = (float) (0.5 + 0.5 * Math.sin(t * 0.0025 + i * 2.3));
            int px = (int) (x0 + hash(i, 1, 111) * w);
            int py = (int) (y0 + hash(i, 2, 111) * h);
            // Alpha uses s², which sharpens the twinkle; the arms grow from 1 to 3 px as s rises.
            int a = (int) (200 * s * s * ob);
            int len = 1 + (int) (s * 2);
            g.fill(px - len, py, px + len + 1, py + 1, Ui.withAlpha(0xFFE9A0, a));
            g.fill(px, py - len, px + 1, py + len + 1, Ui.withAlpha(0xFFE9A0, a));
        }
    }

    // -------------------------------- Sakura: branches, swirling petals, dusk

    private static void sakura(GuiGraphics g, int x0, int y0, int w, int h,
                               double pan, double panY, long t, float ob) {
        // two corner branches arcing in
        if (h > 100) {
            // Branches are drawn only when h exceeds 100. Side 0 starts at the left edge angled
            // 0.25 rad below horizontal, and side 1 starts at the right edge mirrored by π - 0.25,
            // both 8% down the panel.
            for (int side = 0; side < 2; side++) {
                float bx = side == 0 ? x0 : x0 + w, by = y0 + h * 0.08f;
                double ang = side == 0 ? 0.25 : Math.PI - 0.25;
                float len = Math.min(w, h) * 0.12f;
                int bark = Ui.withAlpha(0x2A1420, (int) (200 * ob));
                for (int s = 0; s < 6; s++) {
                    // Six segments each turn by up to ±0.3 rad, with the vertical step squashed to
                    // 60%. Width falls from 4 px to 1.5 px, and length starts at 12% of the
                    // shorter side and shrinks 15% per segment.
                    ang += (hash(side, s, 120) - 0.5) * 0.6;
                    float nx = bx + (float) Math.cos(ang) * len;
                    float ny = by + (float) Math.sin(ang) * len * 0.6f;
                    Ui.line(g, bx, by, nx, ny, 4.0f - s * 0.5f, bark);
                    // cherry blossoms: small clusters along the branch
                    for (int k = 0; k < 3; k++) {
                        // Three blossoms per segment; the key s*5 + k gives each one its own
                        // hashes, scattering it ±9 px horizontally and ±6 px vertically around the
                        // segment end.
                        int fx = (int) (nx + (hash(side, s * 5 + k, 121) - 0.5) * 18);
                        int fy = (int) (ny + (hash(side, s * 5 + k, 122) - 0.5) * 12);
                        Ui.round(g, fx - 3, fy - 3, 7, 7, 3, Ui.withAlpha(0xFFB7D5, (int) (170 * ob)));
                        g.fill(fx, fy, fx + 1, fy + 1, Ui.withAlpha(0xFFFFFF, (int) (200 * ob)));
                    }
                    bx = nx; by = ny; len *= 0.85f;
                }
            }
        }
        // dusk haze glow at the bottom
        g.fillGradient(x0, y0 + h * 2 / 3, x0 + w, y0 + h, 0x00000000,
                Ui.withAlpha(0xFF8FC0, (int) (30 * ob)));
        // swirling petals — sinusoidal wobble + a gentle anisotropic spin
        int petals = Math.max(8, w * h / 3500);
        // Petal count is one per 3500 square pixels, at least 8; colours cycle through four
        // entries by index.
        int[] pc = {0xFFB7D5, 0xFFD6E6, 0xFF9EC8, 0xFFFFFF};
        for (int i = 0; i < petals; i++) {
            double period = 8000 + hash(i, 1, 123) * 7000;
            double p = ((t + hash(i, 2, 123) * period) % period) / period;
            // Petals sway ±18 px and drift 30 px right over each fall.
            float px = (float) (x0 + hash(i, 3, 123) * w + Math.sin(p * 9 + i) * 18 + p * 30);
            float py = (float) (y0 - 6 + p * (h + 12));
            // Same fade ramp as the nature leaves: full between one sixth and five sixths of the
            // fall.
            double fade = Math.min(1, Math.sin(p * Math.PI) * 2);
            int a = (int) (200 * fade * ob);
            int c = Ui.withAlpha(pc[i % pc.length], a);
            // rotating petal: width oscillates for a spin feel
            double spin = t * 0.004 + i;
            // Half-width swings between 1 and 4 px with |cos(spin)| while the height stays at ±2
            // px, so the two-triangle diamond narrows and widens like a turning petal.
            float sw = 1.0f + 3.0f * (float) Math.abs(Math.cos(spin));
            Ui.triangle(g, px - sw, py, px, py - 2, px + sw, py, c);
            Ui.triangle(g, px - sw, py, px + sw, py, px, py + 2, c);
        }
    }

    // -------------------------------- Ocean: caustics, god rays, bubbles, kelp

    private static void ocean(GuiGraphics g, int x0, int y0, int w, int h,
                              double pan, double panY, long t, float ob) {
        // sun shafts from the surface (dim)
        int shafts = Math.max(3, w / 110);
        // One shaft per 110 px of width, at least 3, each swaying ±14 px.
        for (int i = 0; i < shafts; i++) {
            float sx = x0 + (float) (hash(i, 1, 130) * w) + (float) Math.sin(t * 0.0003 + i) * 14;
            float sw = 10 + (float) (hash(i, 2, 130) * 28);
            int a = (int) ((16 + 12 * Math.sin(t * 0.0009 + i * 2)) * ob);
            int col = Ui.withAlpha(0x8AFFF0, a);
            // Each shaft's bottom edge runs from sx + 0.15h - 0.6·sw to sx + 1.6·sw + 0.15h, so a
            // shaft widens from sw at the surface to 2.2·sw at the floor.
            Ui.triangle(g, sx, y0, sx + sw, y0, sx + sw * 1.6f + h * 0.15f, y0 + h, col);
            Ui.triangle(g, sx, y0, sx + sw * 1.6f + h * 0.15f, y0 + h,
                    sx + h * 0.15f - sw * 0.6f, y0 + h, col);
        }
        // caustic shimmer — small circles rippling in the upper band
        int caust = Math.max(4, w / 40);
        // One caustic ring per 40 px of width, at least 4, placed in the top 35% of the height.
        // Radius is 6 + hash×10 px, with ±2 px ripple, drawn with 10 segments.
        for (int i = 0; i < caust; i++) {
            float cx = (float) (x0 + hash(i, 1, 131) * w + Math.sin(t * 0.0007 + i) * 10);
            float cy = (float) (y0 + hash(i, 2, 131) * h * 0.35);
            float r = (float) (6 + hash(i, 3, 131) * 10 + Math.sin(t * 0.002 + i) * 2);
            circle(g, cx, cy, r, 10, Ui.withAlpha(0xA0FFF4, (int) (30 * ob)), 1.0f);
        }
        // kelp fronds at the bottom
        if (h > 80) {
            // Kelp is drawn only when h exceeds 80; there is one frond per 35 px of width, at
            // least 4.
            int weeds = Math.max(4, w / 35);
            for (int i = 0; i < weeds; i++) {
                float bx = (float) (x0 + hash(i, 1, 132) * w);
                // Frond height is 12% plus hash×22% of h.
                float len = (float) (h * (0.12 + hash(i, 2, 132) * 0.22));
                int segs = 6;
                float px = bx, py = y0 + h;
                int c = Ui.withAlpha(hash(i, 3, 132) < 0.5 ? 0x0E5A48 : 0x1A7A52, (int) (150 * ob));
                for (int s = 1; s <= segs; s++) {
                    // Sway amplitude grows with segment index (s×1.6 px) and is measured from the
                    // base x, not chained, so the base stays put and the tip moves most. Width
                    // falls from 2.65 px to 0.9 px.
                    float sway = (float) Math.sin(t * 0.0012 + i + s * 0.5) * s * 1.6f;
                    float nx = bx + sway;
                    float ny = y0 + h - len * s / segs;
                    Ui.line(g, px, py, nx, ny, 3.0f - s * 0.35f, c);
                    px = nx; py = ny;
                }
            }
        }
        // bubbles rising
        int bubbles = Math.max(8, w * h / 4000);
        // Bubble count is one per 4000 square pixels, at least 8.
        for (int i = 0; i < bubbles; i++) {
            double period = 6000 + hash(i, 1, 133) * 6000;
            double p = ((t + hash(i, 2, 133) * period) % period) / period;
            float px = (float) (x0 + hash(i, 3, 133) * w + Math.sin(p * 12 + i) * 5);
            float py = (float) (y0 + h - p * (h + 10));
            float r = (float) (1.5 + hash(i, 4, 133) * 3);
            int a = (int) (150 * Math.sin(p * Math.PI) * ob);
            // Each bubble is an 8-segment outline with a 1-px highlight offset up and left by half
            // the radius.
            circle(g, px, py, r, 8, Ui.withAlpha(0xCFFFFA, a), 1.0f);
            g.fill((int) (px - r / 2), (int) (py - r / 2), (int) (px - r / 2) + 1,
                    (int) (py - r / 2) + 1, Ui.withAlpha(0xFFFFFF, a));
        }
    }

    // -------------------------------- Storm: clouds, rain, lightning flash

    private static void storm(GuiGraphics g, int x0, int y0, int w, int h,
                              double pan, double panY, long t, float ob) {
        // dark cloud banks along the top
        int clouds = Math.max(4, w / 70);
        // One cloud per 70 px of width, at least 4; all clouds drift at the same 0.012 px/ms.
        for (int i = 0; i < clouds; i++) {
            int cw = (int) (80 + hash(i, 1, 140) * 120);
            int ch = cw / 3;
            int cx = x0 + Math.floorMod((long) (hash(i, 2, 140) * (w + cw * 2)
                    + t * 0.012 + pan * 0.1), w + cw * 2) - cw;
            // Clouds start a third of their height above y0 and are lowered by up to hash×18% of
            // h.
            int cy = (int) (y0 - ch / 3 + hash(i, 3, 140) * h * 0.18);
            Ui.round(g, cx, cy, cw, ch, ch / 2, Ui.withAlpha(0x0A0D12, (int) (120 * ob)));
        }
        // rain streaks slanting down-left
        int drops = Math.max(20, w * h / 1500);
        // Drop count is one per 1500 square pixels, at least 20.
        int rain = Ui.withAlpha(0x9DB0C8, (int) (70 * ob));
        for (int i = 0; i < drops; i++) {
            // Each drop's period is 700 + hash×500 ms. Over it the drop falls from 10 px above the
            // top to 10 px below the bottom and slides 40 px left. Spreading x over w+40 keeps the
            // right edge filled despite the leftward slide.
            double period = 700 + hash(i, 1, 141) * 500;
            double p = ((t + hash(i, 2, 141) * period) % period) / period;
            float px = (float) (x0 + hash(i, 3, 141) * (w + 40) - p * 40);
            float py = (float) (y0 - 10 + p * (h + 20));
            // A streak runs 3 px left and 9 px down from the drop position.
            Ui.line(g, px, py, px - 3, py + 9, 1.0f, rain);
        }
        // lightning: brief whole-backdrop flash + a bright bolt segment
        long cycle = 5200;
        // A bolt comes every 5200 ms. The flash covers the first 260 ms of each cycle and fades
        // linearly, so at phase 130 it is at half strength.
        long phase = t % cycle;
        // seed stays fixed through a cycle, so the bolt keeps its shape during the flash and
        // changes only on the next cycle.
        long seed = t / cycle;                       // changes once per bolt
        // reduceFlashing suppresses both the full-panel fill and the bolt.
        if (phase < 260 && !ClientSettings.reduceFlashing) {
            float flash = 1.0f - phase / 260f;
            g.fill(x0, y0, x0 + w, y0 + h, Ui.withAlpha(0xC8E8FF, (int) (60 * flash * ob)));
            // The bolt starts on the top edge at a hashed x. Each of its seven segments drops h/7
            // and shifts up to ±6% of the width, so it reaches the bottom edge.
            float bx = (float) (x0 + hash(seed, 1, 142) * w);
            float by = y0;
            int core = Ui.withAlpha(0xF2FBFF, (int) (230 * flash * ob));
            int halo = Ui.withAlpha(0x5CE1FF, (int) (90 * flash * ob));
            int segs = 7;
            for (int s = 0; s < segs; s++) {
                float nx = bx + (float) ((hash(seed, s, 143) - 0.5) * w * 0.12);
                float ny = by + (float) h / segs;
                Ui.line(g, bx, by, nx, ny, 4.0f, halo);
                Ui.line(g, bx, by, nx, ny, 1.5f, core);
                // A fork appears when the hash is below 0.35; it reaches up to ±20 px sideways and
                // 70% of a segment down.
                if (hash(seed, s, 144) < 0.35)        // fork
                    Ui.line(g, nx, ny, nx + (float) ((hash(seed, s, 145) - 0.5) * 40),
                            ny + (float) h / segs * 0.7f, 1.0f, core);
                bx = nx; by = ny;
            }
        }
    }

    // -------------------------------- Nuclear: trefoil, hazard tape, radiation, glow

    private static void nuclear(GuiGraphics g, int x0, int y0, int w, int h,
                                double pan, double panY, long t, float ob) {
        // sickly glow pooling at the bottom
        int gh = Math.max(10, h / 2);
        // The glow covers the lower half, at least 10 px; pulse swings between 0.4 and 1.0.
        float pulse = (float) (0.7 + 0.3 * Math.sin(t * 0.0018));
        g.fillGradient(x0, y0 + h - gh, x0 + w, y0 + h, 0x00000000,
                Ui.withAlpha(0x7CFF2E, (int) (55 * pulse * ob)));
        // huge faint trefoil signs in the background
        int signs = Math.max(1, w * h / 60000);
        // One trefoil per 60000 square pixels, at least 1. Even and odd indices turn in opposite
        // directions, and they follow 8% of the pan.
        for (int i = 0; i < signs; i++) {
            float cx = (float) (x0 + hash(i, 1, 150) * w + pan * 0.08);
            float cy = (float) (y0 + hash(i, 2, 150) * h + panY * 0.08);
            // Radius is 12% plus hash×10% of the shorter side.
            float r = (float) (Math.min(w, h) * (0.12 + hash(i, 3, 150) * 0.1));
            double rot = t * 0.00006 * (i % 2 == 0 ? 1 : -1);
            trefoil(g, cx, cy, r, rot, Ui.withAlpha(0xFFE01F, (int) (26 * ob)));
        }
        // hazard tape strip at the bottom
        if (h > 140) {
            // A 10-px band runs along the bottom, only when h exceeds 140.
            hazard(g, x0, y0 + h - 10, w, 10, t, ob);
        }
        // geiger counter ticks — random flashes
        int ticks = Math.max(6, w * h / 4000);
        // Tick count is one per 4000 square pixels, at least 6. slot changes every 90 ms, and the
        // visibility and position hashes are keyed by slot, so every 90 ms a fresh set of dots
        // appears at new places.
        long slot = t / 90;
        for (int i = 0; i < ticks; i++) {
            // With reduceFlashing the loop breaks on its first pass, so no ticks are drawn.
            if (ClientSettings.reduceFlashing) break;   // skip flashing dots entirely
            // A tick shows only in slots where its hash is at most 0.12.
            if (hash(i, slot, 151) > 0.12) continue;        // sparse by default
            int px = (int) (x0 + hash(i, slot, 152) * w);
            int py = (int) (y0 + hash(i, slot, 153) * h);
            int a = (int) (230 * ob);
            g.fill(px, py, px + 1, py + 1, Ui.withAlpha(0xD8FF5A, a));
            Ui.round(g, px - 3, py - 3, 7, 7, 3, Ui.withAlpha(0xB6FF2E, a / 5));
        }
        // drifting radioactive dust
        int dust = Math.max(5, w * h / 6000);
        // Dust count is one per 6000 square pixels, at least 5. Each speck wanders ±16 px
        // horizontally and ±10 px vertically at different rates, and its glow swings between 0 and
        // 1.
        for (int i = 0; i < dust; i++) {
            float fx = (float) (x0 + hash(i, 1, 154) * w + Math.sin(t * 0.0005 + i * 2) * 16);
            float fy = (float) (y0 + hash(i, 2, 154) * h + Math.cos(t * 0.0007 + i) * 10);
            float glow = (float) (0.5 + 0.5 * Math.sin(t * 0.002 + i * 3));
            int a = (int) (180 * glow * ob);
            Ui.round(g, (int) fx - 2, (int) fy - 2, 5, 5, 2, Ui.withAlpha(0x7CFF4D, a / 4));
            g.fill((int) fx, (int) fy, (int) fx + 1, (int) fy + 1, Ui.withAlpha(0xCCFF66, a));
        }
    }

    /** Three fan blades rotating around the hub. */
    private static void trefoil(GuiGraphics g, float cx, float cy, float r, double rot, int color) {
        // Three blades 120° apart; subtracting π/2 points blade 0 straight up at rot 0.
        for (int k = 0; k < 3; k++) {
            double mid = rot + (Math.PI * 2 * k) / 3 - Math.PI / 2;
            int steps = 8;
            for (int s = 0; s < steps; s++) {
                // Each blade spans π/3 (60°) centred on mid and is cut into 8 slices. Each slice
                // covers the band from the inner radius 0.28r out to r, using two Ui.triangle
                // calls that share a diagonal.
                double a1 = mid - (Math.PI / 6) + (Math.PI / 3) * s / steps;
                double a2 = mid - (Math.PI / 6) + (Math.PI / 3) * (s + 1) / steps;
                float ri = r * 0.28f;
                Ui.triangle(g, cx + (float) Math.cos(a1) * ri, cy + (float) Math.sin(a1) * ri,
                        cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r,
                        cx + (float) Math.cos(a2) * r, cy + (float) Math.sin(a2) * r, color);
                Ui.triangle(g, cx + (float) Math.cos(a1) * ri, cy + (float) Math.sin(a1) * ri,
                        cx + (float) Math.cos(a2) * r, cy + (float) Math.sin(a2) * r,
                        cx + (float) Math.cos(a2) * ri, cy + (float) Math.sin(a2) * ri, color);
            }
        }
        // The hub box is 0.36r across, centred on the trefoil.
        Ui.round(g, (int) (cx - r * 0.18f), (int) (cy - r * 0.18f),
                (int) (r * 0.36f), (int) (r * 0.36f), (int) (r * 0.18f), color);
    }

    // ------------------------- Scientist: lab grid, molecules, DNA, pipette bubbles

    private static void scientist(GuiGraphics g, int x0, int y0, int w, int h,
                                  double pan, double panY, long t, float ob) {
        // lab graph paper: fine grid + coarse grid, crisp and parallaxed
        int minor = 12, major = 60;
        // Minor spacing is 12 px and major 60 px. The offsets are 30% of the pan wrapped into
        // 0..59; because 60 is a multiple of 12, taking the same offset modulo 12 for the minor
        // lines keeps every major line on a minor one.
        int sx = Math.floorMod((int) (pan * 0.3), major);
        int sy = Math.floorMod((int) (panY * 0.3), major);
        for (int x = x0 + sx % minor - minor; x < x0 + w; x += minor)
            g.fill(x, y0, x + 1, y0 + h, Ui.withAlpha(0xFFFFFF, (int) (22 * ob)));
        for (int y = y0 + sy % minor - minor; y < y0 + h; y += minor)
            g.fill(x0, y, x0 + w, y + 1, Ui.withAlpha(0xFFFFFF, (int) (22 * ob)));
        for (int x = x0 + sx - major; x < x0 + w; x += major)
            g.fill(x, y0, x + 1, y0 + h, Ui.withAlpha(0xFFFFFF, (int) (55 * ob)));
        for (int y = y0 + sy - major; y < y0 + h; y += major)
            g.fill(x0, y, x0 + w, y + 1, Ui.withAlpha(0xFFFFFF, (int) (55 * ob)));
        // drifting molecules: hexagonal rings with bonds + atom nodes
        int mols = Math.max(2, w * h / 25000);
        // Molecule count is one per 25000 square pixels, at least 2.
        for (int i = 0; i < mols; i++) {
            float r = (float) (8 + hash(i, 1, 190) * 10);
            // x moves 0.004 px/ms plus 10% of the pan, wraps over w+80 and is shifted left by 40,
            // so molecules leave one side and return on the other.
            float cx = x0 + Math.floorMod((long) (hash(i, 2, 190) * w
                    + t * 0.004 + pan * 0.1), w + 80) - 40;
            float cy = (float) (y0 + hash(i, 3, 190) * h
                    + Math.sin(t * 0.0006 + i) * 8 + panY * 0.1);
            // Rotation is ±0.0002 rad/ms, alternating by index, with a start angle offset of i
            // radians.
            double rot = t * 0.0002 * (i % 2 == 0 ? 1 : -1) + i;
            int col = Ui.withAlpha(0x2E6A9A, (int) (150 * ob));
            float[] px = new float[6], py = new float[6];
            // Six ring points 60° apart at radius r.
            for (int k = 0; k < 6; k++) {
                double a = rot + (Math.PI * k) / 3;
                px[k] = cx + (float) Math.cos(a) * r;
                py[k] = cy + (float) Math.sin(a) * r;
            }
            // Each bond joins point k to point (k+1) mod 6, and the wrap closes the ring.
            for (int k = 0; k < 6; k++)           // ring bonds
                Ui.line(g, px[k], py[k], px[(k + 1) % 6], py[(k + 1) % 6], 1.2f, col);
            // Points 0, 2 and 4 each get a bond out to 1.9r and a node at its end; point 0's node
            // is red, the other two blue.
            for (int k = 0; k < 6; k += 2) {      // 3 substituents + nodes
                double a = rot + (Math.PI * k) / 3;
                float ex = cx + (float) Math.cos(a) * r * 1.9f;
                float ey = cy + (float) Math.sin(a) * r * 1.9f;
                Ui.line(g, px[k], py[k], ex, ey, 1.2f, col);
                Ui.round(g, (int) ex - 2, (int) ey - 2, 5, 5, 2,
                        Ui.withAlpha(k == 0 ? 0xE0485A : 0x3A8AD0, (int) (190 * ob)));
            }
        }
        // DNA helix down the right side
        if (w > 160 && h > 100) {
            // The helix is drawn only when w exceeds 160 and h exceeds 100; its axis sits 40 px
            // from the right edge.
            int hx = x0 + w - 40;
            // Every 3 px down, each strand gets a 2×2 dot. The strands follow sin(ph) and sin(ph +
            // π), mirror images within ±16 px of the axis.
            for (int y = y0; y < y0 + h; y += 3) {
                double ph = y * 0.06 + t * 0.002;
                float a1 = (float) Math.sin(ph), a2 = (float) Math.sin(ph + Math.PI);
                int xa = hx + (int) (a1 * 16), xb = hx + (int) (a2 * 16);
                // While cos(ph) is positive, strand A is in front (alpha 200) and strand B behind
                // (90); the roles swap otherwise, which gives the twist depth.
                boolean frontA = Math.cos(ph) > 0;
                g.fill(xa, y, xa + 2, y + 2, Ui.withAlpha(0x2A5A8A, (int) ((frontA ? 200 : 90) * ob)));
                g.fill(xb, y, xb + 2, y + 2, Ui.withAlpha(0x8A4AD0, (int) ((frontA ? 90 : 200) * ob)));
                // A rung joins the strands every 12 px measured from the panel top; with a step of
                // 3, every fourth row qualifies.
                if (Math.floorMod(y - y0, 12) == 0)          // base pairs
                    g.fill(Math.min(xa, xb) + 2, y, Math.max(xa, xb), y + 1,
                            Ui.withAlpha(0x5A8AB0, (int) (80 * ob)));
            }
        }
        // rising pipette bubbles
        int bubbles = Math.max(6, w * h / 6000);
        // Bubble count is one per 6000 square pixels, at least 6.
        for (int i = 0; i < bubbles; i++) {
            // Bubbles rise from the bottom to 20 px above the top. Both outline and highlight
            // alpha fall as 1 - ph, so a bubble is brightest when it starts and fades as it rises.
            double life = 5000 + hash(i, 1, 191) * 5000;
            double ph = ((t + hash(i, 2, 191) * life) % life) / life;
            // Radius is 2 plus hash×4, truncated.
            int r = 2 + (int) (hash(i, 3, 191) * 4);
            int bx = (int) (x0 + hash(i, 4, 191) * w + Math.sin(ph * 12 + i) * 4);
            int by = (int) (y0 + h - ph * (h + 20));
            circle(g, bx, by, r, 10, Ui.withAlpha(0x2E6A9A, (int) (150 * (1 - ph) * ob)), 1.0f);
            g.fill(bx - r / 2, by - r / 2, bx - r / 2 + 1, by - r / 2 + 1,
                    Ui.withAlpha(0xFFFFFF, (int) (200 * (1 - ph) * ob)));
        }
    }

    // -------------------------------------------------- Synthwave: sun, grid

    private static void synthwave(GuiGraphics g, int x0, int y0, int w, int h,
                                  double pan, double panY, long t, float ob) {
        // The horizon sits 62% of the way down the panel.
        int horizon = (int) (y0 + h * 0.62);
        // sunset sun with classic retro horizontal blinds
        int sr = Math.max(10, Math.min(w, h) / 5);
        // Sun radius is a fifth of the shorter side, at least 10; the sun follows 3% of the pan.
        int scx = x0 + w / 2 + (int) (pan * 0.03);
        // Draws the upper half-disc row by row from y = -sr to 0 with half-width sqrt(sr² - y²);
        // for sr=40 and y=-24, the half-width is 32.
        for (int y = -sr; y <= 0; y++) {
            int half = (int) Math.sqrt((double) sr * sr - (double) y * y);
            float t2 = (float) (y + sr) / sr;                 // 0 top .. 1 at horizon
            int col = Ui.blend(0xFFE86A, 0xFF3AA8, t2);
            // Only rows lower than 0.45·sr above the horizon can be gaps. A row is skipped when (y
            // + t/120) mod 6 is below 1 + floor(2·t2); t2 exceeds 0.55 there, so gaps are 2 rows
            // wide, and 3 on the horizon row. Raising t by 120 ms moves each gap up one row.
            boolean gap = y > -sr * 0.45 && Math.floorMod(y + (int) (t / 120), 6) < (1 + (int) (t2 * 2));
            if (!gap) g.fill(scx - half, horizon + y, scx + half, horizon + y + 1,
                    Ui.withAlpha(col, (int) (200 * ob)));
        }
        // The glow box is 4·sr wide and 3·sr tall, centred on the sun horizontally.
        Ui.round(g, scx - sr * 2, horizon - sr * 2, sr * 4, sr * 3, sr * 2,
                Ui.withAlpha(0xFF4FD8, (int) (16 * ob)));   // glow halo
        // chunky pixel silhouette: an equalizer of pillars
        int bars = Math.max(8, w / 9);
        // One bar per 9 px of width, at least 8. Each bar fills its w/bars-wide slot less 1 px on
        // each side.
        for (int i = 0; i < bars; i++) {
            int bx = x0 + i * w / bars;
            // lift = 0.5 + 0.5·sin(a)·sin(b) stays within 0..1; bar height is 4 px plus lift×14%
            // of h.
            double lift = 0.5 + 0.5 * Math.sin(t * 0.006 * (1 + hash(i, 1, 200)) + i * 0.8)
                    * Math.sin(t * 0.0023 + i * 0.3);
            int bh = (int) (4 + Math.abs(lift) * (h * 0.14));
            // A bar whose left edge plus 3 lies within sr of the sun centre is cut to a third of
            // its height.
            if (Math.abs(bx + 3 - scx) < sr) bh /= 3;        // kept low in front of the sun
            g.fill(bx + 1, horizon - bh, bx + w / bars - 1, horizon, Ui.withAlpha(0x1A0830, (int) (230 * ob)));
            g.fill(bx + 1, horizon - bh, bx + w / bars - 1, horizon - bh + 1,
                    Ui.withAlpha(0x4FE8FF, (int) (170 * ob)));
        }
        // ground: dark floor + perspective neon grid receding to the horizon
        g.fill(x0, horizon, x0 + w, y0 + h, Ui.withAlpha(0x0E0420, (int) (230 * ob)));
        // depth is the number of pixels from the horizon to the bottom edge.
        int depth = (y0 + h) - horizon;
        // move runs from 0 to 1 about every 1.67 seconds.
        double move = (t * 0.0006) % 1.0;                    // grid rows scroll toward the viewer
        for (int k = 0; k < 14; k++) {
            double z = (k + move);
            // Rows sit at (z/14)^2.2 of depth, bunched near the horizon and spread out near the
            // bottom. As move rises, each row slides to where the next one was, which gives steady
            // scrolling. With depth=76, k=7 and move=0, 0.5^2.2 ≈ 0.218 puts the row 16 px below
            // the horizon.
            int y = horizon + (int) (depth * Math.pow(z / 14.0, 2.2));
            // Rows on the horizon or at the bottom edge are skipped; alpha rises from 30×ob near
            // the horizon to 160×ob at the bottom.
            if (y > horizon && y < y0 + h)
                g.fill(x0, y, x0 + w, y + 1,
                        Ui.withAlpha(0xFF4FD8, (int) (130 * ob * (y - horizon) / depth + 30 * ob)));
        }
        int vlines = 16;                                     // grid lines converging on the sun
        // Draws 33 lines. Each starts 4 px per index from the sun centre on the horizon and ends
        // at the bottom, spread by 1.6·w/16 per index, so the outer lines leave the panel sideways
        // and are cut by the scissor.
        for (int k = -vlines; k <= vlines; k++) {
            float bx = scx + k * (w / (float) vlines) * 1.6f;
            Ui.line(g, scx + k * 4, horizon, bx, y0 + h, 1.0f,
                    Ui.withAlpha(0xFF4FD8, (int) (90 * ob)));
        }
        // The horizon line is drawn after the grid so it lies on top.
        g.fill(x0, horizon, x0 + w, horizon + 1, Ui.withAlpha(0xFF8AE8, (int) (200 * ob)));
        // pixel music notes drifting up
        int notes = Math.max(3, w * h / 12000);
        // Note count is one per 12000 square pixels, at least 3; notes rise from the horizon to 10
        // px above the top.
        for (int i = 0; i < notes; i++) {
            double life = 7000 + hash(i, 1, 201) * 5000;
            double ph = ((t + hash(i, 2, 201) * life) % life) / life;
            int ix = (int) (x0 + hash(i, 3, 201) * w + Math.sin(ph * 6 + i) * 10);
            int iy = (int) (horizon - ph * (horizon - y0 + 10));
            int a = (int) (200 * Math.sin(ph * Math.PI) * ob);
            // Notes are drawn at scale 2 and alternate pink and cyan by index.
            rune(g, NOTES[i % NOTES.length], ix, iy, 2, Ui.withAlpha(i % 2 == 0 ? 0xFF4FD8 : 0x4FE8FF, a));
        }
    }

    /**
     * Two note patterns five rows tall, with rows 4 and 5 characters wide; rune reads the width
     * from each row.
     */
    private static final String[][] NOTES = {
        {"..##","..#.","..#.","###.","###."},   // eighth note
        {".####",".#..#",".#..#","##.##","##.##"}, // beamed pair
    };

    // -------------------------------- Atoms: nucleus orbits, shells, twinkling dots

    private static void atoms(GuiGraphics g, int x0, int y0, int w, int h,
                              double pan, double panY, long t, float ob) {
        // faint twinkling dots
        int dots = Math.max(8, w * h / 4000);
        // Dot count is one per 4000 square pixels, at least 8. Dots don't move; their alpha
        // twinkles between 0 and 80 (×ob).
        for (int i = 0; i < dots; i++) {
            int px = (int) (x0 + hash(i, 1, 210) * w);
            int py = (int) (y0 + hash(i, 2, 210) * h);
            float tw = (float) (0.5 + 0.5 * Math.sin(t * 0.003 + i * 2.2));
            g.fill(px, py, px + 1, py + 1, Ui.withAlpha(0x8AB4FF, (int) (80 * tw * ob)));
        }
        // a few atoms: 3 tilted electron orbits + a nucleus of 5 particles
        int cell = Math.max(160, Math.min(w, h) / 2);
        // Cell size is at least 160 px, or half the shorter side if that is larger. nx and ny are
        // at least 1, so even a small panel gets one cell; a 500×300 panel gives cell 160, nx=3,
        // ny=1.
        int nx = Math.max(1, w / cell), ny = Math.max(1, h / cell);
        for (int ix = 0; ix < nx; ix++) for (int iy = 0; iy < ny; iy++) {
            // i is the per-cell seed for the radius, position and time-offset hashes, and it is
            // also passed to atom.
            int i = ix * 7 + iy;
            // With more than two cells, cells whose hash is below 0.35 are skipped; with one or
            // two cells every cell gets an atom.
            if (nx * ny > 2 && hash(ix, iy, 212) < 0.35) continue;   // sparse
            float cw = (float) w / nx, ch = (float) h / ny;
            // Radius is 20% plus hash×8% of the smaller cell side. The centre sits 30% plus
            // hash×40% into the cell on each axis, plus 6% of the pan.
            float r = Math.min(cw, ch) * (0.20f + (float) hash(i, 1, 211) * 0.08f);
            float cx = x0 + cw * (ix + 0.3f + (float) hash(i, 2, 211) * 0.4f)
                    + (float) (pan * 0.06);
            float cy = y0 + ch * (iy + 0.3f + (float) hash(i, 3, 211) * 0.4f)
                    + (float) (panY * 0.06);
            // A per-atom time offset of hash×100000 ms puts each atom at a different point in its
            // motion.
            atom(g, cx, cy, r, t + (long) (hash(i, 4, 211) * 100000), i, ob);
        }
    }

    /**
     * Draws three rotated orbits, each with an electron and its trail, then a small nucleus
     * cluster. seed is the per-atom index and shifts both the tilt and the particle angles.
     */
    private static void atom(GuiGraphics g, float cx, float cy, float r,
                             long t, int seed, float ob) {
        // The whole orbit set tilts at 0.00006 rad/ms. The three orbits are 60° apart, so together
        // they cover half a turn, which is the full symmetry of an ellipse.
        double tilt = t * 0.00006 + seed;
        for (int o = 0; o < 3; o++) {                        // 3 electron shells at 60deg
            double rot = tilt + o * Math.PI / 3;
            // Each orbit is a 40-segment ellipse with a minor radius of 0.32r.
            ellipse(g, cx, cy, r, r * 0.32f, rot, 40, Ui.withAlpha(0x3D8BFF, (int) (45 * ob)), 1.0f);
            // electron dot with a short trail, placed on the rotated orbit ellipse
            for (int s = 0; s < 4; s++) {
                // Electron speed grows 25% per shell, and each trail dot s lags 0.08 rad behind
                // the one before.
                double a = t * 0.0022 * (1 + o * 0.25) + o * 2.1 - s * 0.08;
                float ex = (float) (Math.cos(a) * r);
                float ey = (float) (Math.sin(a) * r * 0.32f);
                // Rotates the unrotated orbit point (ex,ey) by rot with the same matrix ellipse
                // uses, so each electron stays on its drawn orbit.
                float px = cx + (float) (ex * Math.cos(rot) - ey * Math.sin(rot));
                float py = cy + (float) (ex * Math.sin(rot) + ey * Math.cos(rot));
                // The head is 3 px at alpha 220; trail dots are 2 px at 70, 50 and 30 (×ob).
                int size = s == 0 ? 3 : 2;
                int a2 = (int) ((s == 0 ? 220 : 90 - s * 20) * ob);
                g.fill((int) px - size / 2, (int) py - size / 2,
                        (int) px - size / 2 + size, (int) py - size / 2 + size,
                        Ui.withAlpha(s == 0 ? 0xBFE0FF : 0x5C9CFF, a2));
            }
        }
        // nucleus: 5 clustered particles with a soft glow
        int nuc = Math.max(2, (int) (r * 0.05f));
        // nuc is 5% of r, at least 2; the glow box is 6·nuc across.
        Ui.round(g, (int) cx - nuc * 3, (int) cy - nuc * 3, nuc * 6, nuc * 6, nuc * 3,
                Ui.withAlpha(0xE05CFF, (int) (18 * ob)));
        for (int k = 0; k < 5; k++) {
            // Particle 0 sits at the centre; the other four sit 0.9·nuc out at angles 2.4 rad
            // apart, in alternating colours.
            double a = k * 2.4 + seed;
            float d = k == 0 ? 0 : nuc * 0.9f;
            int px = (int) (cx + Math.cos(a) * d), py = (int) (cy + Math.sin(a) * d);
            Ui.round(g, px - nuc, py - nuc, nuc * 2, nuc * 2, nuc,
                    Ui.withAlpha(k % 2 == 0 ? 0xE0566E : 0x8A98B8, (int) (200 * ob)));
        }
    }

    /**
     * Joins segs points around an ellipse with radii rx and ry, rotated by rot about (cx,cy),
     * using Ui.line.
     */
    private static void ellipse(GuiGraphics g, float cx, float cy, float rx, float ry,
                                double rot, int segs, int color, float width) {
        double cr = Math.cos(rot), sr = Math.sin(rot);
        float lx = 0, ly = 0;
        // i runs to segs inclusive; point segs lands on point 0, so the outline closes. At i == 0
        // the loop only stores the start.
        for (int i = 0; i <= segs; i++) {
            double a = Math.PI * 2 * i / segs;
            double ex = Math.cos(a) * rx, ey = Math.sin(a) * ry;
            float px = cx + (float) (ex * cr - ey * sr), py = cy + (float) (ex * sr + ey * cr);
            if (i > 0) Ui.line(g, lx, ly, px, py, width, color);
            lx = px; ly = py;
        }
    }

    // ------------------------------------------------------------------ shared

    private static void circle(GuiGraphics g, float cx, float cy, float r, int segs,
                               int color, float width) {
        // Draws segs chords; both ends are recomputed from their angles, so neighbouring chords
        // meet at the same points.
        for (int i = 0; i < segs; i++) {
            double a1 = (Math.PI * 2 * i) / segs;
            double a2 = (Math.PI * 2 * (i + 1)) / segs;
            Ui.line(g, (float) (cx + Math.cos(a1) * r), (float) (cy + Math.sin(a1) * r),
                    (float) (cx + Math.cos(a2) * r), (float) (cy + Math.sin(a2) * r), width, color);
        }
    }

    /** Tiles one mist layer across the panel bounds at the given offset and alpha. */
    private static void mistLayer(GuiGraphics g, ResourceLocation tex, int x0, int y0,
                                  int x1, int y1, double ox, double oy, int size, float alpha) {
        // Sets the colour alpha used by the blits below; render resets it to opaque afterwards.
        g.setColor(1, 1, 1, alpha);
        // startX is x0 minus ox wrapped into 0..size-1, so the first tile begins at or left of x0
        // and slides smoothly as ox changes. For example, ox=700 and size=640 give 60, so tiles
        // start at x0-60; floorMod also handles negative ox.
        int startX = x0 - Math.floorMod((int) ox, size);
        int startY = y0 - Math.floorMod((int) oy, size);
        // Each tile receives the whole TEX×TEX texture scaled to size×size.
        for (int x = startX; x < x1; x += size)
            for (int y = startY; y < y1; y += size)
                g.blit(tex, x, y, size, size, 0f, 0f, TEX, TEX, TEX, TEX);
    }

    private static ResourceLocation mist(Theme th) {
        // computeIfAbsent generates and registers a theme's texture on its first request and
        // returns the cached location after that.
        return MIST.computeIfAbsent(th, t -> {
            // The path includes the theme id, so each theme's texture is registered under its own
            // name.
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                    "velvevo", "dynamic/mist_" + t.id());
            NativeImage img = new NativeImage(TEX, TEX, true);
            // Splits the theme's two mist colours into 8-bit red, green and blue channels from
            // their 0xRRGGBB layout.
            int dr = (t.mistDark >> 16) & 0xff, dg = (t.mistDark >> 8) & 0xff, db = t.mistDark & 0xff;
            int lr = (t.mistLight >> 16) & 0xff, lg = (t.mistLight >> 8) & 0xff, lb = t.mistLight & 0xff;
            for (int y = 0; y < TEX; y++)
                for (int x = 0; x < TEX; x++) {
                    double n = Starfield.fbm(x, y, 3);
                    // Noise at or below 0.42 becomes fully transparent; above that, d rescales the
                    // rest to reach 1 at n=1. Example: n=0.71 gives d=0.5, intensity ≈ 0.33, m ≈
                    // 0.46 and alpha ≈ 81.
                    double d = Math.max(0, n - 0.42) / 0.58;      // mask thin noise : heavy fog
                    double intensity = Math.pow(d, 1.6);
                    // The colour mix saturates at 1 once intensity reaches 1/1.4, and alpha
                    // reaches its cap of 190 at intensity 1/1.3.
                    double m = Math.min(1, intensity * 1.4);
                    int r = (int) (dr + (lr - dr) * m);
                    int gg = (int) (dg + (lg - dg) * m);
                    int b = (int) (db + (lb - db) * m);
                    int a = (int) (Math.min(1, intensity * 1.3) * 190);
                    // Packs alpha into the top byte, then blue and green, with red in the low
                    // byte.
                    img.setPixelRGBA(x, y, (a << 24) | (b << 16) | (gg << 8) | r);
                }
            // Registers the image with the texture manager under rl, the location that mistLayer
            // blits from.
            Minecraft.getInstance().getTextureManager().register(rl, new DynamicTexture(img));
            return rl;
        });
    }

    /**
     * Forwards to Starfield.hash. Each theme passes its own range of third-argument seeds, so
     * different features don't reuse the same values.
     */
    static double hash(long x, long y, long seed) { return Starfield.hash(x, y, seed); }
}
