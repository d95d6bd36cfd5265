package dev.velvevo.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared stacking layout for HUD elements anchored to a screen position.
 * {@link #beginFrame} resets the per-frame state; every HUD then calls
 * {@link #place} with its configured position.
 */
public final class HudLayout {
    private HudLayout() {}

    public static final List<String> POSITIONS = List.of(
            "top_right", "top_left", "middle_right", "middle_left",
            "bottom_right", "bottom_left", "top_center", "bottom_center");

    /** Returns {@code pos} if it is a known position, otherwise {@code fallback}. */
    public static String valid(String pos, String fallback) {
        return POSITIONS.contains(pos) ? pos : fallback;
    }

    /** Stacked HUD heights already claimed on each position this frame. */
    private static final Map<String, Integer> USED = new HashMap<>();

    /** Reset per-frame state. */
    public static void beginFrame(GuiGraphics g, DeltaTracker dt) {
        // Must run once per frame before any place() call, otherwise each position's stack keeps
        // growing frame after frame.
        USED.clear();
    }

    /**
     * Top-left coordinates for an unscaled w×h HUD anchored to {@code pos},
     * stacking after previous callers using the same position (earlier calls
     * stack closer to the anchored edge). top_right clears the effect icons
     * (two rows when a harmful effect is active, one otherwise).
     */
    public static int[] place(GuiGraphics g, String pos, int w, int h, float scale) {
        Minecraft mc = Minecraft.getInstance();
        // Positions are not checked here. Anything not starting with top or middle is laid out as
        // bottom, so callers should pass through valid() first.
        boolean left = pos.endsWith("left");
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        int boxW = Math.round(w * scale);
        int boxH = Math.round(h * scale);
        int used = USED.getOrDefault(pos, 0);
        // Example: sw 480 and boxW 210 give x 266 on the right, 4 on the left and 135 centred.
        int x = pos.endsWith("center") ? (sw - boxW) / 2 : left ? 4 : sw - boxW - 4;
        int y;
        if (pos.startsWith("top")) {
            // top-anchored: below the effect icons on the right, then after
            // the previous HUD at this position
            int base = 4;
            if (pos.endsWith("right") && mc.player != null && !mc.player.getActiveEffects().isEmpty())
                base = mc.player.getActiveEffects().stream()
                        .anyMatch(e -> !e.getEffect().value().isBeneficial()) ? 56 : 30;
            y = base + used;
        } else if (pos.startsWith("middle")) {
            // vertically centred, pushed down by HUDs already placed here
            y = (sh - boxH) / 2 + used;
        } else {
            // bottom-anchored: left and center keep clear of the hotbar area
            int row = left ? 52 : pos.endsWith("center") ? 72 : 4;
            // Bottom stacks grow upward, so each later HUD at this position sits higher.
            y = sh - row - boxH - used;
        }
        // Each claim adds the scaled height plus a 3-pixel gap. At scale 1.5 with h 44 that is 66
        // + 3 = 69.
        USED.merge(pos, boxH + 3, Integer::sum);
        // Clamped to 2 so a tall middle or bottom stack never starts above the top edge.
        return new int[] {x, Math.max(2, y)};
    }
}
