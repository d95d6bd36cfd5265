package dev.velvevo.client.waypoint;

import dev.velvevo.client.ClientFeatures;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.waypoint.Waypoint;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Projects waypoints onto the HUD as markers with a distance readout.
 * Markers fade out close to the player and brighten when looked at.
 */
public final class WaypointHud {
    private WaypointHud() {}

    /** Camera matrices captured each frame at the AFTER_PARTICLES stage,
     *  used to project world points onto the screen. */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    private static Vec3 camPos = Vec3.ZERO;
    private static boolean ready;

    public static void onLevelStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent
                .Stage.AFTER_PARTICLES) return;
        // set() copies the values, so the stored matrices stay fixed until the next frame's stage.
        PROJECTION.set(e.getProjectionMatrix());
        VIEW.set(e.getModelViewMatrix());
        camPos = e.getCamera().getPosition();
        // Stays false until the first frame reaches this stage, and projection is skipped until
        // then.
        ready = true;
    }

    /** Projects a world point to screen space; returns {x, y, offCenter} where
     *  offCenter is the distance from the screen centre in normalized device
     *  units (0 = dead center). Null if not ready, behind the camera or near
     *  the screen edge. */
    public static float[] project(double wx, double wy, double wz, int w, int h) {
        if (!ready) return null;
        // Subtracting the camera position in double before the float cast keeps precision at large
        // world coordinates, since the view matrix is camera-relative.
        Vector4f c = new Vector4f(
                (float) (wx - camPos.x), (float) (wy - camPos.y), (float) (wz - camPos.z), 1f)
                .mul(VIEW).mul(PROJECTION);
        // Points behind or almost on the camera plane have w near or below zero. Dividing by it
        // would mirror or blow up the position.
        if (c.w <= 0.05f) return null;
        float nx = c.x / c.w, ny = c.y / c.w;
        // The kept band is asymmetric: the top 10% of the screen is dropped, but only 4% at the
        // sides and bottom.
        if (Math.abs(nx) > 0.96f || ny > 0.9f || ny < -0.96f) return null;
        // NDC is converted to GUI pixels with y flipped. On a 320×240 GUI, (0, 0) maps to (160,
        // 120), and ny = 0.5 maps to y = 60.
        return new float[]{(nx * 0.5f + 0.5f) * w, (1f - (ny * 0.5f + 0.5f)) * h,
                (float) Math.sqrt(nx * nx + ny * ny)};
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden entirely when waypoints are toggled off or the feature is disabled.
        if (!ClientSettings.waypointsShown
                || !ClientFeatures.on("waypoints")) return;
        if (!ready || mc.player == null || mc.level == null
                || mc.options.hideGui || mc.screen != null
                || !ClientWaypoints.enabled() || ClientWaypoints.list().isEmpty()) return;
        String dim = mc.level.dimension().location().toString();
        int w = g.guiWidth(), h = g.guiHeight();
        int limit = ClientWaypoints.info.distance();

        for (Waypoint wp : ClientWaypoints.list()) {
            if (!wp.dim().equals(dim)) continue;
            if (ClientWaypoints.hidden.contains(wp.id())) continue;
            double dist = Math.sqrt(mc.player.distanceToSqr(
                    wp.x() + 0.5, wp.y() + 0.5, wp.z() + 0.5));
            // A limit of 0 or less disables distance culling.
            if (limit > 0 && dist > limit) continue;

            // The marker sits on the top face of the block, while the distance is measured to its
            // centre.
            Vector4f c = new Vector4f(
                    (float) (wp.x() + 0.5 - camPos.x),
                    (float) (wp.y() + 1.0 - camPos.y),
                    (float) (wp.z() + 0.5 - camPos.z), 1f).mul(VIEW).mul(PROJECTION);
            if (c.w <= 0.05f) continue;
            float nx = c.x / c.w, ny = c.y / c.w;
            if (Math.abs(nx) > 0.96f || ny > 0.9f || ny < -0.96f) continue;
            float sx = (nx * 0.5f + 0.5f) * w;
            float sy = (1f - (ny * 0.5f + 0.5f)) * h;
            // Distance from the screen centre drives the look focus.
            float focus = (float) Math.sqrt(nx * nx + ny * ny);
            // Focused when within 0.14 NDC units of the centre, the same threshold PingHud uses.
            draw(g, mc.font, wp, Math.round(sx), Math.round(sy), dist, focus < 0.14f);
        }
    }

    private static void draw(GuiGraphics g, Font font, Waypoint wp, int x, int y,
                             double dist, boolean focused) {
        // Fades out close to the player; brightens when looked at.
        float near = dist < 8 ? Math.max(0, (float) (dist - 2) / 6f) : 1f;
        // The prefix keeps these animation keys apart from the ping ones.
        float look = Ui.anim("wp" + wp.id(), focused);
        float base = 0.55f + 0.45f * look; // never fully dimmed by look focus
        // With near = 1 and no focus, a = (int)(0.55 × 255) = 140.
        int a = Math.max(0, Math.min(255, (int) (near * base * 255)));
        if (a < 6) return;
        int rgb = wp.color() & 0xFFFFFF;
        ItemStack stack = ClientWaypoints.icon(wp);

        g.pose().pushPose();
        g.pose().translate(0, 0, 200); // raised z-layer

        int r = stack.isEmpty() ? 4 : 6;
        // Only reached when the icon resolves to an empty stack, for example an icon id of
        // minecraft:air.
        if (stack.isEmpty()) {
            // Bare mark: a diamond in the waypoint colour.
            for (int i = -r; i <= r; i++) {
                int half = r - Math.abs(i);
                // The shadow diamond is one pixel wider per side than the coloured one. For r = 4
                // the middle row spans 11 px of shadow and 7 px of colour.
                g.fill(x - half - 1, y + i, x + half + 2, y + i + 1, (a * 3 / 5) << 24);
            }
            for (int i = -r + 1; i <= r - 1; i++) {
                int half = r - 1 - Math.abs(i);
                g.fill(x - half, y + i, x + half + 1, y + i + 1, (a << 24) | rgb);
            }
        } else {
            // Item icon on a dark backdrop.
            Ui.fill(g, x - 7, y - 7, 14, 14, (a / 2) << 24);
            g.pose().pushPose();
            g.pose().translate(0, 0, 5);
            Ui.item(g, stack, x, y, 11f);
            g.pose().popPose();
            Ui.fill(g, x - 7, y + 7, 14, 1, (a << 24) | rgb); // colour underline
        }

        // Distance readout under the marker.
        String distText = dist >= 1000
                ? String.format(Locale.ROOT, "%.1f", dist / 1000) + " km"
                : Math.round(dist) + " m";
        int da = (int) (a * (0.6f + 0.4f * look));
        float s = 0.75f;
        int w = Math.round(font.width(distText) * s);
        g.pose().pushPose();
        // The text sits r + 4 below the marker centre, so it clears both the diamond and the 14 px
        // icon box.
        g.pose().translate(x - w / 2f, y + r + 4, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, distText, 0, 0,
                (Math.max(6, da) << 24) | (look > 0.5f ? 0xE6EBF8 : 0x8E9AB8), true);
        g.pose().popPose();

        g.pose().popPose();
    }
}
