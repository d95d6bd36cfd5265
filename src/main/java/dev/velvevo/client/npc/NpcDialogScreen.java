/*
 * Shows one dialogue node of the NPC named by an OpenNpcDialog payload: the node text typed out
 * over time beside the NPC's model, followed by numbered reply rows. The payload carries only ids
 * and option indices. The node text and option definitions are looked up in ClientQuestData.book
 * every frame, and nothing is drawn if either is missing. Each render rebuilds the hits list of
 * clickable rows, which mouseClicked and the 1–9 keys read. Choosing sends an NpcChoose packet
 * with the entity, node and option index and leaves this screen open.
 */
package dev.velvevo.client.npc;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.screen.EntityIcon;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.Starfield;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.npc.NpcDef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** VN-style dialogue: the NPC's render model on the left, reply options below the typewriter text. */
public class NpcDialogScreen extends Screen {

    private final int entityId;
    private final String npcId;
    private final String nodeId;
    /**
     * Indices into the node's option list, not the options themselves; out-of-range ones are
     * skipped when drawing.
     */
    private final List<Integer> options;
    /**
     * Start time for the typewriter reveal.
     */
    private final long opened = System.currentTimeMillis();

    private record Hit(int x, int y, int w, int h, int option) {}
    /**
     * Rebuilt every frame from the drawn rows in display order, so hits entry i is the option
     * numbered i + 1.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Once set, the full text is shown.
     */
    private boolean skip;

    /** Copy the dialogue payload into the screen. */
    public NpcDialogScreen(Payloads.OpenNpcDialog p) {
        super(Component.literal("NPC"));
        this.entityId = p.entityId();
        this.npcId = p.npcId();
        this.nodeId = p.nodeId();
        this.options = p.options();
    }

    private @Nullable NpcDef def() {
        return ClientQuestData.book.npc(npcId);
    }

    private String fill(String text) {
        // Substitutes the local player's profile name for {player}, or an empty string when there
        // is no player.
        String name = minecraft != null && minecraft.player != null ? minecraft.player.getGameProfile().getName() : "";
        return text.replace("{player}", name);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Replaces the default background with a gradient that is clear at mid-screen and darkens
        // toward the bottom, leaving the world visible above the box.
        g.fillGradient(0, height / 2, width, height, 0x00000000, 0xC0000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        hits.clear();
        NpcDef def = def();
        NpcDef.Node node = def == null ? null : def.node(nodeId);
        if (def == null || node == null) return;

        int w = Math.min(this.width - 20, 420);
        int x = (this.width - w) / 2;
        String text = fill(node.text());
        // The revealed part is wrapped rather than the full text, so the line count, and with it
        // the box height, grows as text appears beyond three lines.
        List<FormattedCharSequence> lines = font.split(Component.literal(revealed(text)), w - 92);
        int optH = options.size() * 18;
        // Height reserves at least three text lines. Example: 2 lines and 3 options give 28 + 30 +
        // 10 + 54 + 8 = 130 pixels, and the box then sits 12 pixels above the screen bottom.
        int h = Math.max(96, 28 + Math.max(lines.size(), 3) * 10 + 10 + optH + 8);
        int y = this.height - h - 12;

        // Box + portrait: the NPC's model over a dimmed starfield.
        Ui.card(g, x, y, w, h);
        Starfield.render(g, x + 6, y + 6, x + 76, y + h - 6, 0.0, 0.0, 1.0F);
        // The dim overlay and the scissor keep the starfield and model inside the 70-pixel
        // portrait strip.
        Ui.fill(g, x + 6, y + 6, 70, h - 12, 0x40000000);
        g.enableScissor(x + 6, y + 6, x + 76, y + h - 6);
        EntityIcon.render(g, def.model(), x + 41, y + h / 2 + 4, Math.min(64, h - 24), -25, def.looks());
        g.disableScissor();

        int tx = x + 84;
        Ui.header(g, font, Component.literal(def.name()), tx, y + 8, Ui.GOLD);
        int ly = y + 24;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, tx, ly, Ui.TEXT, false);
            ly += 10;
        }

        // Options: numbered reply rows; a cross marks one that ends the conversation.
        int oy = y + h - 8 - optH;
        // n only advances for rows actually drawn, so the numbers stay consecutive even when an
        // index is skipped.
        int n = 1;
        for (int optionIndex : options) {
            if (optionIndex < 0 || optionIndex >= node.options().size()) continue;
            NpcDef.Option o = node.options().get(optionIndex);
            int ow = w - 92;
            boolean hover = mx >= tx && mx < tx + ow && my >= oy && my < oy + 16;
            Ui.fill(g, tx, oy, ow, 16, hover ? Ui.ROW_HOVER : Ui.ROW);
            Ui.fill(g, tx, oy, 2, 16, hover ? Ui.GOLD : Ui.ACCENT);
            g.drawString(font, n + ".", tx + 6, oy + 4, Ui.TEXT_MUTED, false);
            // A cross marks an option with no next node and the action "none".
            Icon icon = o.next().isEmpty() && "none".equals(o.action()) ? Icon.CROSS : Icon.ARROW_RIGHT;
            g.drawString(font, Ui.ellipsize(font, fill(o.text()), ow - 34), tx + 18, oy + 4,
                    hover ? 0xFFFFFFFF : Ui.TEXT, false);
            icon.draw(g, tx + ow - 10, oy + 5, 1, hover ? Ui.GOLD : Ui.TEXT_MUTED);
            hits.add(new Hit(tx, oy, ow, 16, optionIndex));
            oy += 18;
            n++;
        }
        if (options.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.npc.no_options"), tx, y + h - 20, Ui.TEXT_MUTED, false);
        }
    }

    /** Typewriter: reveal ~55 chars/sec until fully shown. */
    private String revealed(String text) {
        long ms = System.currentTimeMillis() - opened;
        // One character per 18 ms, about 55 per second; for example, after 900 ms the first 50
        // characters show.
        int n = (int) Math.min(text.length(), ms / 18);
        return skip ? text : text.substring(0, n);
    }

    /** Answer an option client-side: UI feedback + the answer packet. */
    private void choose(int option) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        PacketDistributor.sendToServer(new Payloads.NpcChoose(entityId, nodeId, option));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            for (Hit h : hits) {
                if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                    choose(h.option);
                    return true;
                }
            }
            // Reached only when no row was hit; the click still goes on to super afterwards.
            skip = true; // a click outside the options finishes the typewriter
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW key codes 49–57 are the digit keys 1–9, mapped to hits entries 0–8.
        if (key >= 49 && key <= 57) { // 1-9 pick an option
            int i = key - 49;
            if (i < hits.size()) {
                choose(hits.get(i).option);
                return true;
            }
        }
        if (key == 32) { // space finishes the typewriter
            skip = true;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running in singleplayer while the dialogue is open.
        return false;
    }
}
