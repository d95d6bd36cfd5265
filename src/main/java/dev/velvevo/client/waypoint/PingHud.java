/*
 * Keeps a short-lived list of pings from players and draws each one over the world on the HUD.
 * onData replaces any earlier ping from the same sender, stamps the local arrival time and plays a
 * chime if the ping is in the player's dimension. render runs for each HUD frame. It drops pings
 * older than the lifetime and projects the rest through WaypointHud.project. It then draws an
 * icon, a colour underline, an arrival ring, the distance and, when looked at, the sender and
 * label, with alpha taken from age, nearness and focus. clear empties the list.
 */
package dev.velvevo.client.waypoint;

import dev.velvevo.client.ClientFeatures;
import dev.velvevo.client.screen.EntityIcon;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** Renders incoming pings: icon, distance, sender name on focus, fade-out. */
public final class PingHud {
    private PingHud() {}

    private record Ping(String sender, int color, BlockPos pos, String dim, String label,
                        String icon, long time) {}
    /**
     * Pings last 20 seconds and fade over the last 7. At age 16000 ms, fade is (20000-16000)/7000
     * ≈ 0.57.
     */
    private static final long LIFETIME = 20_000L;
    private static final long FADE = 7_000L;
    private static final List<Ping> PINGS = new ArrayList<>();

    public static void onData(Payloads.PingData data) {
        // Sender equality here matches the per-sender animation key used in render.
        PINGS.removeIf(x -> x.sender().equals(data.sender())); // one ping per sender
        PINGS.add(new Ping(data.sender(), data.color(), data.pos(), data.dim(),
                data.label(), data.icon(), System.currentTimeMillis()));
        // Audible cue on arrival, only for pings on the current dimension.
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null
                && mc.level.dimension().location().toString().equals(data.dim())) {
            mc.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5F, 0.8F));
        }
    }

    public static void clear() {
        PINGS.clear();
    }

    private static ItemStack icon(String id) {
        if (id.startsWith("entity:")) return ItemStack.EMPTY; // mob glyph rendered separately
        ResourceLocation rl =
                ResourceLocation.tryParse(id);
        // Unparseable or unregistered ids yield an empty stack, so render draws only the backdrop
        // and underline.
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl))
                : ItemStack.EMPTY;
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        if (PINGS.isEmpty() || mc.player == null || mc.level == null
                || mc.options.hideGui || mc.screen != null
                || !ClientFeatures.on("pings")) return;
        long now = System.currentTimeMillis();
        // Expiry runs only after the guards pass. While a screen is open or the GUI is hidden, old
        // pings stay listed until the next drawn frame removes them.
        PINGS.removeIf(ping -> now - ping.time() > LIFETIME);
        String dim = mc.level.dimension().location().toString();
        Font font = mc.font;

        for (Ping p : PINGS) {
            if (!p.dim().equals(dim)) continue;
            // The target point is the top centre of the pinged block. Null means not ready, behind
            // the camera or near the screen edge, and the ping is skipped.
            float[] s = WaypointHud.project(p.pos().getX() + 0.5, p.pos().getY() + 1.0,
                    p.pos().getZ() + 0.5, g.guiWidth(), g.guiHeight());
            if (s == null) continue;
            long age = now - p.time();
            float fade = age > LIFETIME - FADE ? Math.max(0, (LIFETIME - age) / (float) FADE) : 1f;
            double dist = Math.sqrt(mc.player.distanceToSqr(
                    p.pos().getX() + 0.5, p.pos().getY() + 0.5, p.pos().getZ() + 0.5));
            // Within 8 blocks the ping dims as the player gets closer: at 5 blocks, near is
            // (5-2)/6 = 0.5, and at 2 blocks or less it is 0.
            float near = dist < 8 ? Math.max(0, (float) (dist - 2) / 6f) : 1f;
            // Counts as focused when within 0.14 normalised units of the screen centre.
            boolean focused = s[2] < 0.14f;
            float look = Ui.anim("ping" + p.sender(), focused);
            // Example: near 1, fade 1 and look 0 give 0.6 × 255 = 153.
            int a = Math.max(0, Math.min(255, (int) (near * fade * (0.6f + 0.4f * look) * 255)));
            // Nearly invisible pings are skipped entirely, icon and text included.
            if (a < 6) continue;
            int x = Math.round(s[0]);
            int y = Math.round(s[1]);
            // Strips any alpha from the sender colour so the computed alpha can be ORed in.
            int rgb = p.color() & 0xFFFFFF;
            ItemStack stack = icon(p.icon());
            ResourceLocation mob = p.icon().startsWith("entity:")
                    ? ResourceLocation.tryParse(p.icon().substring(7))
                    : null;
            // The icon shrinks with the square root of fade: fade 0.25 gives round(11 × 0.5) = 6
            // px. Below 2 px it is not drawn at all.
            int iconSize = Math.round(11f * (float) Math.sqrt(fade));

            g.pose().pushPose();
            g.pose().translate(0, 0, 200); // raised z-layer
            // Dark backdrop with the pinged item or mob icon centred.
            Ui.fill(g, x - 7, y - 7, 14, 14, (a / 2) << 24);
            if (iconSize >= 2) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 5);
                if (mob != null) {
                    EntityIcon.render(g, mob, x, y + 1,
                            Math.round(10f * (float) Math.sqrt(fade)), 0);
                } else if (!stack.isEmpty()) {
                    Ui.item(g, stack, x, y, iconSize);
                }
                g.pose().popPose();
            }
            Ui.fill(g, x - 7, y + 7, 14, 1, (a << 24) | rgb); // colour underline

            // Expanding outline on arrival.
            if (age < 700) {
                // Over the first 700 ms the square ring grows from radius 8 to 22 while its alpha
                // drops from 140 to 0. At 350 ms it has radius 15 and alpha 70 times fade.
                int rr = 8 + (int) (age / 700f * 14);
                int ra = (int) ((1f - age / 700f) * 140 * fade);
                Ui.fill(g, x - rr, y - rr, rr * 2 + 1, 1, (ra << 24) | rgb);
                Ui.fill(g, x - rr, y + rr, rr * 2 + 1, 1, (ra << 24) | rgb);
                Ui.fill(g, x - rr, y - rr, 1, rr * 2 + 1, (ra << 24) | rgb);
                Ui.fill(g, x + rr, y - rr, 1, rr * 2 + 1, (ra << 24) | rgb);
            }

            // Distance under the icon; sender name and label appear when looked at.
            float sc = 0.75f;
            // Locale.ROOT keeps a dot as the decimal mark: 1500 blocks reads 1.5 km, and below
            // 1000 the metres are rounded.
            String distText = dist >= 1000
                    ? String.format(Locale.ROOT, "%.1f", dist / 1000) + " km"
                    : Math.round(dist) + " m";
            int dw = Math.round(font.width(distText) * sc);
            g.pose().pushPose();
            g.pose().translate(x - dw / 2f, y + 11, 0);
            g.pose().scale(sc, sc, 1f);
            g.drawString(font, distText, 0, 0,
                    (Math.max(6, (int) (a * (0.6f + 0.4f * look))) << 24)
                            | (look > 0.5f ? 0xE6EBF8 : 0x8E9AB8), true);
            g.pose().popPose();
            if (look > 0.05f) {
                // The label is appended after the sender only when it is not blank.
                String name = p.label().isBlank() ? p.sender() : p.sender() + " · " + p.label();
                int nw = Math.round(font.width(name) * sc);
                g.pose().pushPose();
                g.pose().translate(x - nw / 2f, y - 18, 0);
                g.pose().scale(sc, sc, 1f);
                g.drawString(font, name, 0, 0, (Math.max(6, (int) (a * look)) << 24) | rgb, true);
                g.pose().popPose();
            }
            g.pose().popPose();
        }
    }
}
