package dev.velvevo.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.velvevo.client.ClientSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Backdrop router for the panel background.
 *
 * <ul>
 *   <li>Any non-Cosmic theme → dispatches to its {@link Backdrops} painter.</li>
 *   <li>Cosmic theme → procedural "void" backdrop:
 *       a vertical deep-space gradient, a slowly drifting value-noise
 *       nebula, parallax star layers with size tiers and twinkling, and a
 *       periodic shooting star.</li>
 * </ul>
 *
 * <p>Camera panning scrolls the starfield layers (and the nebula at a
 * different rate) so dragging the quest map moves through "space".</p>
 */
public final class Starfield {

    /**
     * Texture id the generated nebula image is registered under, then drawn by nebulaLayer.
     */
    private static final ResourceLocation NEBULA =
            ResourceLocation.fromNamespaceAndPath("velvevo", "dynamic/nebula");
    private static final int TEX = 256;
    /**
     * Set before the image is built, so generation runs at most once per run.
     */
    private static boolean textureReady;

    private Starfield() {}

    /**
     * Paints the backdrop for {@code x0,y0}–{@code x1,y1} (screen pixels) with
     * camera offset ({@code panX}, {@code panY}), scaled by {@code alpha}
     * (0–1, for fade).
     *
     * <p>Cosmic renders the procedural "void" starfield; every other theme
     * dispatches to its own {@link Backdrops} painter, so the background varies
     * per palette while Cosmic stays untouched.</p>
     */
    public static void render(GuiGraphics g, int x0, int y0, int x1, int y1,
            double panX, double panY, float alpha) {
        // Other themes return here, so the nebula texture is only built once Cosmic is drawn.
        if (Theme.current() != Theme.COSMIC) {
            Backdrops.render(Theme.current(), g, x0, y0, x1, y1, panX, panY, alpha);
            return;
        }
        ensureTexture();
        int w = x1 - x0, h = y1 - y0;

        // base deep-space gradient
        g.fillGradient(x0, y0, x1, y1, Ui.withAlpha(0x060812, (int) (255 * alpha)), Ui.withAlpha(0x0B0E1F, (int) (255 * alpha)));

        // slow global drift so the nebula is never static (frozen when animated backgrounds are off)
        long time = ClientSettings.animatedBackgrounds ? System.currentTimeMillis() : 7_000_000L;

        // ---- nebula: two offset layers, parallax at 0.06 / 0.12
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Drift is in whole pixels of time: 1 px every 900 ms for this layer, against 1 px per
        // 1400 ms in reverse for the next. The 173/91 offsets keep the two tilings from lining up.
        nebulaLayer(g, x0, y0, x1, y1, panX * 0.06 + time / 900.0, panY * 0.06, 640, 0.55f * alpha);
        nebulaLayer(g, x0, y0, x1, y1, panX * 0.12 - time / 1400.0 + 173, panY * 0.12 + 91, 420, 0.30f * alpha);
        // nebulaLayer leaves its alpha in the shader colour; reset it so the star fills are not
        // tinted.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        // ---- parallax starfields ----
        starLayer(g, x0, y0, x1, y1, panX * 0.15, panY * 0.15, 26, 1, time, alpha, 0.0f);
        // Halo threshold: stars with r3 above 0.55 (about 45%) get a halo here, about 15% on layer
        // 3.
        starLayer(g, x0, y0, x1, y1, panX * 0.35, panY * 0.35, 46, 2, time, alpha, 0.55f);
        starLayer(g, x0, y0, x1, y1, panX * 0.60, panY * 0.60, 95, 3, time, alpha, 0.85f);

        // ---- a rare shooting star ----
        long period = 9000L;
        long idx = time / period;
        // The shooting star is visible for the first 700 ms of each 9 s window. For example, 350
        // ms into a window gives t = 0.5.
        float t = (time % period) / 700f;   // 0..1 over 0.7s, then idle
        // Skipped on small panels, where the 140 px path would mostly leave the area.
        if (t < 1f && w > 80 && h > 60) {
            // Seeded by the window index, so each window places its star once and it stays put
            // while it moves.
            double r1 = hash(idx, 7, 1), r2 = hash(idx, 7, 2);
            float sx = (float) (x0 + w * (0.2 + 0.6 * r1));
            float sy = (float) (y0 + h * (0.1 + 0.3 * r2));
            float len = 70f;
            float dx = -0.8f, dy = 0.6f;
            // The head travels 2 × len = 140 px down-left over the 0.7 s.
            float hx = sx + dx * len * 2 * t, hy = sy + dy * len * 2 * t;
            // Tail of 12 segments, each 1/12 of len (0.083333336f is 1/12 as a float), thinning
            // and fading toward the back.
            for (int i = 0; i < 12; i++) {
                float f = i / 12f;
                int a = (int) (220 * (1f - f) * (1f - t) * alpha);
                Ui.line(g, hx - dx * len * f, hy - dy * len * f,
                        hx - dx * len * (f + 0.083333336f), hy - dy * len * (f + 0.083333336f),
                        1.4f * (1f - f) + 0.4f, Ui.withAlpha(0xDDEBFF, a));
            }
        }
    }

    /** One drifting, tiled nebula layer blended over the base. */
    private static void nebulaLayer(GuiGraphics g, int x0, int y0, int x1, int y1,
            double ox, double oy, int size, float alpha) {
        g.setColor(1f, 1f, 1f, alpha);
        // tile the square texture across the panel, offset for drift
        int startX = x0 - Math.floorMod((int) ox, size);
        // floorMod keeps the first tile at or left of x0 for negative offsets. For example, ox =
        // -100 with size 640 gives 540, so tiling starts at x0 - 540.
        int startY = y0 - Math.floorMod((int) oy, size);
        for (int x = startX; x < x1; x += size) {
            for (int y = startY; y < y1; y += size) {
                // The whole 256² texture is stretched to size × size.
                g.blit(NEBULA, x, y, size, size, 0, 0, TEX, TEX, TEX, TEX);
            }
        }
    }

    /** One parallax star layer. layer: 1 dust, 2 with mid stars, 3 with bright + cross flare. */
    private static void starLayer(GuiGraphics g, int x0, int y0, int x1, int y1,
            double ox, double oy, int cell, int layer, long time, float alpha, float bigThreshold) {
        // One star per cell, in pan-shifted coordinates. The extra cell on each side covers stars
        // from partly visible cells.
        int cx0 = (int) Math.floor((x0 - ox) / cell) - 1;
        int cx1 = (int) Math.floor((x1 - ox) / cell) + 1;
        int cy0 = (int) Math.floor((y0 - oy) / cell) - 1;
        int cy1 = (int) Math.floor((y1 - oy) / cell) + 1;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cy = cy0; cy <= cy1; cy++) {
                // Seeds layer*10+k keep each layer's values independent of the others.
                double r1 = hash(cx, cy, layer * 10 + 1);
                double r2 = hash(cx, cy, layer * 10 + 2);
                double r3 = hash(cx, cy, layer * 10 + 3);
                // Drops about 25% of dust cells.
                if (layer == 1 && r3 < 0.25) continue; // sparser base dust
                int sx = (int) (cx * cell + r1 * cell + ox);
                int sy = (int) (cy * cell + r2 * cell + oy);
                // Clip to the panel; star positions never change with alpha or time, only with
                // pan.
                if (sx < x0 || sy < y0 || sx >= x1 || sy >= y1) continue;
                // twinkle phase per star
                double phase = hash(cx, cy, layer * 10 + 4) * Math.PI * 2;
                // Between 0.0015 and 0.0045 rad/ms, a twinkle period of about 1.4 to 4.2 s.
                double speed = 0.0015 + hash(cx, cy, layer * 10 + 5) * 0.003;
                float twinkle = (float) (0.55 + 0.45 * Math.sin(time * speed + phase));
                // Twinkle spans 0.1 to 1.0; base brightness spans 0.35 to 1.0, so a never exceeds
                // 255.
                float b = (float) (0.35 + 0.65 * r3) * twinkle * alpha;
                // star color: mostly white, some blue, some warm
                int rgb;
                double c = hash(cx, cy, layer * 10 + 6);
                // About 60% white, 25% blue, 10% violet, 5% warm.
                if (c < 0.6) rgb = 0xFFFFFF;
                else if (c < 0.85) rgb = 0xA8C8FF;
                else if (c < 0.95) rgb = 0xD3B6FF;
                else rgb = 0xFFE2AE;
                int a = (int) (255 * b);
                if (layer >= 2 && r3 > bigThreshold) {
                    // bright star: soft halo + cross flare
                    Ui.round(g, sx - 3, sy - 3, 7, 7, 3, Ui.withAlpha(rgb, a / 6));
                    g.fill(sx - 2, sy, sx + 3, sy + 1, Ui.withAlpha(rgb, a / 3));
                    g.fill(sx, sy - 2, sx + 1, sy + 3, Ui.withAlpha(rgb, a / 3));
                    g.fill(sx, sy, sx + 1, sy + 1, Ui.withAlpha(rgb, Math.min(255, a + 40)));
                    // Only r3 above 0.95, about 5% of layer-3 stars.
                    if (layer == 3 && r3 > 0.95) {
                        // long diffraction cross on a few
                        g.fill(sx - 4, sy, sx + 5, sy + 1, Ui.withAlpha(rgb, a / 5));
                        g.fill(sx, sy - 4, sx + 1, sy + 5, Ui.withAlpha(rgb, a / 5));
                    }
                } else {
                    g.fill(sx, sy, sx + 1, sy + 1, Ui.withAlpha(rgb, a));
                }
            }
        }
    }

    /** deterministic 0..1 hash of a grid cell */
    static double hash(long x, long y, long seed) {
        // Multiply-xor mixing so neighbouring cells and seeds give unrelated values.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CC5L;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Top 53 bits scaled into [0, 1); 1.0 itself is never returned.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** value-noise fBm → a soft pastel nebula cloud texture (purple/blue/pink). */
    private static void ensureTexture() {
        if (textureReady) return;
        textureReady = true;
        NativeImage img = new NativeImage(TEX, TEX, true);
        for (int y = 0; y < TEX; y++) {
            for (int x = 0; x < TEX; x++) {
                // two low-frequency noise fields → colour channels
                double n = fbm(x, y, 0);
                double m = fbm(x + 61, y + 17, 5);
                // mask: only render where the cloud is dense → sparse soft patches
                double d = Math.max(0, n - 0.42) / 0.58;
                double intensity = Math.pow(d, 1.6);
                // palette: deep purple → violet → cyan/blue accents
                int r = (int) (30 + 130 * m * intensity + 40 * intensity);
                int gr = (int) (25 + 60 * (1 - m) * intensity + 50 * intensity * intensity);
                int b = (int) (80 + 160 * intensity);
                // Alpha tops out at 200 once intensity reaches about 0.77.
                int a = (int) (Math.min(1.0, intensity * 1.3) * 200);
                r = Math.min(255, r); gr = Math.min(255, gr); b = Math.min(255, b);
                // Packed as ABGR: alpha high, red in the low byte.
                img.setPixelRGBA(x, y, (a << 24) | (b << 16) | (gr << 8) | r);
            }
        }
        Minecraft.getInstance().getTextureManager().register(NEBULA, new DynamicTexture(img));
    }

    /** 5-octave-ish fBm built from bilinear value noise, period TEX so it tiles. */
    static double fbm(int x, int y, int seed) {
        double sum = 0, amp = 0.5, norm = 0;
        // Every period divides TEX, so each octave wraps exactly and the texture tiles seamlessly.
        int[] periods = {4, 8, 16, 32, 64};
        for (int o = 0; o < periods.length; o++) {
            int p = periods[o];
            double fx = (x * p) / (double) TEX, fy = (y * p) / (double) TEX;
            sum += amp * valueNoise(fx, fy, p, seed * 31 + o);
            norm += amp;
            amp *= 0.5;
        }
        // Divides by the summed amplitudes (0.96875), so the result stays within 0 to 1.
        return sum / norm;
    }

    /** bilinear value noise on integer lattice with period p, returns 0..1 */
    private static double valueNoise(double x, double y, int period, int seed) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        double fx = x - ix, fy = y - iy;
        // smoothstep
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        // Wrapping the lattice at the period makes the edges match.
        double a = hash(Math.floorMod(ix, period), Math.floorMod(iy, period), seed);
        double b = hash(Math.floorMod(ix + 1, period), Math.floorMod(iy, period), seed);
        double c = hash(Math.floorMod(ix, period), Math.floorMod(iy + 1, period), seed);
        double d = hash(Math.floorMod(ix + 1, period), Math.floorMod(iy + 1, period), seed);
        // Expanded bilinear blend of the four corners.
        return (a + (b - a) * fx) + (c - a) * fy + (a - b - c + d) * fx * fy;
    }
}
