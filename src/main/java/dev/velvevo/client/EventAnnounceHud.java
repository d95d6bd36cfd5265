/*
 * Keeps at most one server-sent announcement per screen position and draws them over the HUD with
 * a fade-in and a fade-out. show records each announcement and its arrival time in a shared static
 * map and, depending on client settings, plays its sound. render, called per frame, drops expired
 * entries, works out each one's opacity from its age and passes it to draw. draw lays out the
 * headline and sub-line inside whatever rectangle and zoom it is given.
 */
package dev.velvevo.client;

import dev.velvevo.network.Payloads;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Full-screen event announcements, one per position. Each shows for
 * {@code seconds} (set by the sender) and fades out; re-sending the same
 * position refreshes it. Also plays the announcement's optional sound.
 */
public final class EventAnnounceHud {

    private EventAnnounceHud() {
    }

    /**
     * Pairs an announcement with the wall-clock millisecond time it arrived; render measures age
     * and expiry from start.
     */
    private record Shown(Payloads.EventAnnounce data, long start) {
    }

    /**
     * Keyed by position, so a new announcement at the same position replaces the old one and
     * restarts its timer; only show adds entries and only render removes them.
     */
    private static final Map<String, Shown> SHOWN = new HashMap<>();
    /**
     * Milliseconds of fade-in ramp; it is added to the sender's seconds, so an entry lives
     * seconds*1000 + 300 ms.
     */
    private static final long FADE_IN = 300L;
    /**
     * Milliseconds over which opacity falls to zero at the end of that lifetime; it is taken out
     * of the displayed time, not added to it.
     */
    private static final long FADE_OUT = 600L;

    public static void show(Payloads.EventAnnounce a) {
        // The two settings are checked separately, so the sound can play while the text is
        // switched off, and the text can show without the sound.
        if (ClientSettings.eventAnnouncements) {
            SHOWN.put(a.position(), new Shown(a, System.currentTimeMillis()));
        }
        if (ClientSettings.eventSounds) {
            playSound(a.sound()); // has its own guard/validation
        }
    }

    /** Plays a sound by id as a UI sound, if the id names a registered sound event. */
    public static void playSound(String soundId) {
        // Blank ids and ids that do not parse give null and play nothing; an id that parses but
        // names no registered sound event is also ignored silently.
        ResourceLocation loc = soundId.isBlank() ? null : ResourceLocation.tryParse(soundId);
        if (loc == null) {
            return;
        }
        BuiltInRegistries.SOUND_EVENT.getOptional(loc).ifPresent(se ->
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(se, 1.0F, 0.8F)));
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden; entries keep ageing by wall clock and are
        // pruned on the next visible frame.
        if (SHOWN.isEmpty() || mc.options.hideGui) {
            return;
        }
        long now = System.currentTimeMillis();
        // Expired entries are pruned before drawing; for example, seconds = 3 gives a 3300 ms
        // lifetime, and the entry is removed once it is older than that.
        SHOWN.values().removeIf(sh -> now - sh.start() > sh.data().seconds() * 1000L + FADE_IN);
        for (Shown sh : SHOWN.values()) {
            long age = now - sh.start();
            long total = sh.data().seconds() * 1000L + FADE_IN;
            // Alpha ramps from 0 to 1 over the first 300 ms, then stays at 1 until the last 600
            // ms; with a 3300 ms lifetime, age 150 gives 0.5 and age 3000 gives (3300 - 3000) /
            // 600 = 0.5.
            float alpha = age < FADE_IN ? (float) age / FADE_IN
                    : Math.min(1f, (float) (total - age) / FADE_OUT);
            Payloads.EventAnnounce d = sh.data();
            draw(g, mc.font, 0, 0, g.guiWidth(), g.guiHeight(), 1f,
                    d.headline(), d.line(), d.color(), d.scale(), d.position(), alpha);
        }
    }

    /**
     * Draws one announcement in the given position within a rect. {@code zoom}
     * scales the text sizes and margins; in-game it's 1.
     */
    public static void draw(GuiGraphics g, Font font, int x0, int y0, int w, int h, float zoom,
                            Component headline, Component line, int color, float scale,
                            String position, float alpha) {
        // Opacity becomes a 0-255 byte; below 8 the text would be almost invisible, so drawing is
        // skipped.
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        if (a < 8) {
            return;
        }
        float hs = scale * zoom;
        // The sub-line is drawn at 45% of the headline scale but never below 1; for example, scale
        // 2 gives 0.9, which is raised to 1.
        float ls = Math.max(1f, scale * 0.45f) * zoom;
        float hw = font.width(headline) * hs;
        float lw = font.width(line) * ls;
        float headH = 9f * hs;
        float lineH = 9f * ls;
        float blockH = headH + 4f * zoom + lineH;
        float margin = 8f * zoom;

        float top;
        // Unrecognised positions fall through to the centred layout at 35% of the height.
        switch (position) {
            case "top_left", "top_right" -> top = y0 + margin;
            case "top" -> top = y0 + h * 0.08f;
            case "bottom" -> top = y0 + h - 64f * zoom - blockH;
            default -> top = y0 + h * 0.35f - headH / 2f; // center
        }
        boolean left = "top_left".equals(position);
        boolean right = "top_right".equals(position);
        // Headline and sub-line are aligned separately because their widths differ: flush to the
        // left margin, flush to the right margin, or centred.
        float hx = left ? x0 + margin : right ? x0 + w - margin - hw : x0 + (w - hw) / 2f;
        float lx = left ? x0 + margin : right ? x0 + w - margin - lw : x0 + (w - lw) / 2f;

        // Keeps the colour's RGB bits and replaces its alpha byte; the sub-line always uses white
        // at the same alpha.
        int argb = (a << 24) | (color & 0xFFFFFF);
        int sub = (a << 24) | 0xFFFFFF;

        // Scaling about the translated origin lets drawString run at 0,0 in unscaled font units;
        // the pop restores the pose for later drawing.
        g.pose().pushPose();
        g.pose().translate(hx, top, 0f);
        g.pose().scale(hs, hs, 1f);
        g.drawString(font, headline, 0, 0, argb, true);
        g.pose().popPose();

        // An empty sub-line draws nothing, leaving only the headline.
        if (!line.getString().isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(lx, top + headH + 4f * zoom, 0f);
            g.pose().scale(ls, ls, 1f);
            g.drawString(font, line, 0, 0, sub, true);
            g.pose().popPose();
        }
    }
}
