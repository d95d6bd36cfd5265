/*
 * Draws every pinned note as a small translucent panel on the HUD. Nothing is drawn when notes are
 * switched off, the GUI is hidden, there is no player or level, any screen is open, or the debug
 * overlay is showing. For each pinned note, the text is wrapped and cut to eight lines with an
 * ellipsis line, a panel height is worked out, and HudLayout.place gives the position from the
 * notes position setting and scale. Drawing then happens in a pose translated to that spot and
 * scaled to the size setting.
 */
package dev.velvevo.client.notes;

import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.HudLayout;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.Ui;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws the pinned notes as small panels at the notes HUD position.
 */
public final class NotesHud {

    private static final int W = 150;
    private static final int MAX_LINES = 8;
    private static final int LINE_H = 10;

    private NotesHud() {
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientSettings.notesShown || mc.options.hideGui || mc.player == null
                || mc.level == null || mc.screen != null || mc.getDebugOverlay().showDebugScreen())
            return;

        Font font = mc.font;
        float scale = ClientSettings.notesScale / 100f;

        for (ClientNotes.Note n : ClientNotes.notes()) {
            if (!n.pinned) continue;
            // The wrap width is W - 10 because text starts at x 5 and needs the same margin on the
            // right.
            List<FormattedCharSequence> lines = font.split(Component.literal(n.text), W - 10);
            int shown = Math.min(MAX_LINES, lines.size());
            boolean cut = lines.size() > MAX_LINES;
            // The height is 18 px of header, at least one 10 px text line even for empty text, one
            // more line when cut, and 4 px of padding. For example, 3 lines give 52 px and 12
            // lines give 112 px.
            int h = 8 + 10 + Math.max(1, shown) * LINE_H + (cut ? LINE_H : 0) + 4;
            int[] at = HudLayout.place(g, ClientSettings.notesPos, W, h, scale);

            g.pose().pushPose();
            g.pose().translate(at[0], at[1], 0);
            g.pose().scale(scale, scale, 1f);
            // The opacity setting is a percentage turned into an alpha value. For example, 60
            // gives 153.
            g.fill(0, 0, W, h, Ui.withAlpha(0, ClientSettings.notesOpacity * 255 / 100));
            // Gold edge marks a pinned note.
            g.fill(W - 1, 0, W, h, Ui.GOLD);
            Icon.PIN.draw(g, 5, 4, 1, Ui.GOLD);
            g.drawString(font, Ui.ellipsize(font, n.title.isBlank()
                            ? Component.translatable("velvevo.notes.untitled").getString() : n.title, W - 26),
                    16, 5, Ui.TEXT, false);
            g.fill(4, 15, W - 4, 16, 0x30FFFFFF);
            for (int i = 0; i < shown; i++)
                g.drawString(font, lines.get(i), 5, 19 + i * LINE_H, Ui.TEXT_DIM, false);
            if (cut)
                g.drawString(font, "…", 5, 19 + shown * LINE_H, Ui.TEXT_MUTED, false);
            g.pose().popPose();
        }
    }
}
