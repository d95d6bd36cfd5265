/*
 * Shows the material checklist kept in ClientMaterials and lets the player edit it. Everything is
 * drawn again each frame in renderContent, and each button is registered there with a callback.
 * Items are added through the item picker, from the main hand, or, when Create is loaded, by
 * importing a Create clipboard; every amount passes through MaterialAmountDialog, whose callback
 * writes to ClientMaterials. Each row shows have and target counts, the count held in containers,
 * and a progress bar, plus remove, edit and done buttons. The footer switches the HUD setting,
 * drops finished entries and clears the list after a confirm dialog.
 */
package dev.velvevo.client.material;

import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.VelvevoClient;
import dev.velvevo.client.screen.ConfirmDialog;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.create.CreateClipboard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The material checklist: add items by search or from the hand, set amounts,
 * show it on the HUD. Clear and import live here next to the entries they act on.
 */
public class MaterialListScreen extends PanelScreen {

    /**
     * Each row takes 30 px: its fill is ROW_H - 2 tall, which leaves a 2 px gap, and the same
     * value sets the total content height used for scrolling.
     */
    private static final int ROW_H = 30;

    /**
     * Pixel offset of the list. mouseScrolled only keeps it at zero or above; the upper limit is
     * applied in renderContent, where the content height is known.
     */
    private int scroll;

    public MaterialListScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.materials.title"), parent,
                // Wider when Create is loaded, to fit the clipboard button.
                Compat.create() ? 580 : 460, 340);
    }

    // ---- adding ------------------------------------------------------------

    private void addItem(ItemStack picked, int initial) {
        // The amount dialog starts at the given initial value. If ClientMaterials.add returns
        // false for the chosen amount, the item was not added and the "full" message is shown
        // instead.
        minecraft.setScreen(new MaterialAmountDialog(this, picked.getItem(), initial, n -> {
            if (!ClientMaterials.add(picked.getItem(), n))
                error(Component.translatable("velvevo.materials.full", 100));
        }));
    }

    /**
     * Needs a player to search. A null result from CreateClipboard.find ends with an error.
     * Otherwise the three counts returned by importItems go straight into the messages: when the
     * third is positive the first two are summed for the partial message, and otherwise the first
     * two are shown separately.
     */
    private void importClipboard() {
        if (minecraft.player == null) return;
        CreateClipboard.Result result = CreateClipboard.find(minecraft.player);
        if (result == null) {
            error(Component.translatable("velvevo.materials.clipboard_none"));
            return;
        }
        int[] n = ClientMaterials.importItems(result.amounts(), result.checked());
        if (n[2] > 0)
            error(Component.translatable("velvevo.materials.clipboard_partial",
                    n[0] + n[1], n[2], 100));
        else
            info(Component.translatable("velvevo.materials.clipboard_done", n[0], n[1]));
    }

    // ---- rendering ---------------------------------------------------------

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        List<ClientMaterials.Entry> list = ClientMaterials.entries();
        // The chip turns green only when nothing is open and the list has entries, so an empty
        // list stays purple.
        int open = ClientMaterials.open();

        // ── Toolbar ─────────────────────────────────────────────────────────
        Ui.chip(g, font, x, py + 28,
                Component.translatable("velvevo.materials.open", open, list.size()),
                open == 0 && !list.isEmpty() ? Ui.GREEN : Ui.PURPLE);

        // Toolbar buttons are laid out from the right edge leftward, and each subtracts its width
        // before drawing. Without Create, the add button starts at px + pw - 122 and the hand
        // button 112 px further left (108 wide plus a 4 px gap).
        int bx = px + pw - 12;
        if (Compat.create()) {
            // Import from a Create clipboard.
            bx -= 140;
            iconButton(g, bx, py + 26, 140, 16, Icon.TABLE,
                    Component.translatable("velvevo.materials.clipboard"), mx, my, Ui.Style.NEBULA, Ui.PURPLE,
                    this::importClipboard);
            // This manual hit test covers the same 140×16 rectangle as the button above and shows
            // the clipboard tooltip while hovered.
            if (mx >= bx && mx < bx + 140 && my >= py + 26 && my < py + 42)
                tooltip(Component.translatable("velvevo.materials.clipboard_tip"));
            bx -= 4;
        }
        bx -= 110;
        // The picker hands back a stack, and its max stack size becomes the starting amount, for
        // example 64 for most blocks or 16 for ender pearls.
        iconButton(g, bx, py + 26, 110, 16, Icon.PLUS, Component.translatable("velvevo.materials.add"), mx, my,
                Ui.Style.SUCCESS, 0xFFB8FFD9, () ->
                        Pickers.items(this, s -> addItem(s, s.getMaxStackSize())));

        // Add the item held in the main hand.
        bx -= 112;
        iconButton(g, bx, py + 26, 108, 16, Icon.PIN, Component.translatable("velvevo.materials.add_hand"), mx, my,
                Ui.Style.NEUTRAL, Ui.ACCENT, () -> {
                    // A missing player is treated as an empty hand, so both cases end in the same
                    // "hand empty" error.
                    ItemStack held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
                    if (held.isEmpty()) error(Component.translatable("velvevo.materials.hand_empty"));
                    else addItem(held, held.getMaxStackSize());
                });
        if (mx >= bx && mx < bx + 108 && my >= py + 26 && my < py + 42)
            tooltip(Component.translatable("velvevo.materials.add_hand_tip"));

        // The list viewport runs from 50 px below the panel top to 40 px above its bottom. With
        // the 340 px panel height it is 250 px tall.
        int top = py + 50, bottom = py + ph - 40;
        Ui.inset(g, x, top, w, bottom - top, Ui.DEEP);

        // The 4 px covers the top and bottom padding. For example, 10 entries give 304 px against
        // a 250 px viewport, so scroll is clamped to 0..54.
        int total = list.size() * ROW_H + 4;
        // Clamping every frame pulls a stale offset back into range after entries are removed or
        // the list shrinks.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (bottom - top))));
        // The scissor sits 1 px inside the inset frame. clipHits and clearClip bracket the rows
        // with the same top/bottom band.
        g.enableScissor(x + 1, top + 1, x + w - 1, bottom - 1);
        clipHits(top, bottom);

        if (list.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("velvevo.materials.empty"),
                    px + pw / 2, top + 26, Ui.TEXT_MUTED);
            // The second hint names the key currently bound to open this screen.
            g.drawCenteredString(font, Component
                            .translatable("velvevo.materials.empty2",
                                    VelvevoClient.OPEN_MATERIALS.getTranslatedKeyMessage()),
                    px + pw / 2, top + 40, Ui.TEXT_MUTED);
        }

        int y = top + 2 - scroll;
        // Iterating a copy keeps the loop independent of any change a row action makes to the list
        // returned by entries().
        for (ClientMaterials.Entry e : new ArrayList<>(list)) {
            // Rows are narrower than the viewport (w - 12) so the scrollbar drawn at x + w - 6
            // does not cover them.
            row(g, e, x + 3, y, w - 12, mx, my, top, bottom);
            y += ROW_H;
        }

        g.disableScissor();
        clearClip();
        if (total > bottom - top)
            Ui.scrollbar(g, x + w - 6, top + 2, bottom - top - 4, scroll, total - (bottom - top), bottom - top, total);

        // ── Footer: the HUD switch and the list actions ─────────────────────
        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        // The HUD switch flips the setting and saves settings right away.
        toggle(g, x, by + 2, ClientSettings.materialsShown,
                Component.translatable("velvevo.materials.show_hud"), mx, my, () -> {
                    ClientSettings.materialsShown = !ClientSettings.materialsShown;
                    ClientSettings.save();
                });
        // The footer is also laid out right to left: close (80), remove finished (120) and clear
        // (86), each with a 4 px gap.
        int cx = px + pw - 12 - 80;
        button(g, cx, by, 80, 16, Component.translatable("velvevo.waypoint.close"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        cx -= 124;
        iconButton(g, cx, by, 120, 16, Icon.CHECK, Component.translatable("velvevo.materials.remove_done"), mx, my,
                Ui.Style.NEUTRAL, Ui.GREEN, ClientMaterials::removeFinished);
        cx -= 90;
        // When the list is empty the clear button is drawn muted, and its click does nothing.
        iconButton(g, cx, by, 86, 16, Icon.TRASH, Component.translatable("velvevo.materials.clear"), mx, my,
                list.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.DANGER,
                list.isEmpty() ? Ui.TEXT_MUTED : 0xFFFFB3BA, () -> {
                    if (!list.isEmpty())
                        minecraft.setScreen(new ConfirmDialog(yes -> {
                            if (yes) ClientMaterials.clear();
                            // This screen is reopened whether or not the player confirmed.
                            minecraft.setScreen(this);
                        }, Component.translatable("velvevo.materials.clear_confirm"),
                                Component.translatable("velvevo.materials.clear_confirm_text", list.size())));
                });
    }

    private void row(GuiGraphics g, ClientMaterials.Entry e, int x, int y, int w, int mx, int my,
                     int top, int bottom) {
        // Hover also requires the mouse to be inside the viewport band, so a row scrolled partly
        // under the clip edge is not highlighted there.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + ROW_H - 2 && my >= top && my < bottom;
        // ok comes from ClientMaterials.finished, and it drives the green colouring. The manual
        // "done" flag is checked separately through e.done.
        boolean ok = ClientMaterials.finished(e);
        int have = ClientMaterials.have(e.item);

        Ui.fill(g, x, y, w, ROW_H - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
        // Side bar: green once the entry is finished.
        Ui.fill(g, x, y, 3, ROW_H - 2, ok ? Ui.GREEN : Ui.PURPLE);

        ItemStack stack = new ItemStack(e.item);
        Ui.item(g, stack, x + 20, y + ROW_H / 2 - 1, 16);

        // Truncating at w - 250 leaves room for the count text, the progress bar and the three row
        // buttons on the right.
        g.drawString(font, Ui.ellipsize(font, stack.getHoverName().getString(), w - 250),
                x + 38, y + 5, ok ? Ui.TEXT_MUTED : Ui.TEXT, false);

        // Shows "have / amount", or a marker when the entry was marked done by hand.
        boolean manual = e.done && have < e.amount;
        // An entry marked done while still short shows the marker instead of numbers. For example,
        // done with 12 of 64 shows the marker, while done with 64 of 64 shows "64 / 64".
        String num = manual ? Component.translatable("velvevo.materials.marked_done").getString()
                : have + " / " + e.amount;
        g.drawString(font, num, x + 38, y + 16, ok ? Ui.GREEN : Ui.TEXT_DIM, false);
        // The container count is added in muted text after the numbers, and numEnd moves past it
        // so the progress bar starts after it. It is skipped when the marker is shown.
        int stored = ClientMaterials.inContainers(e.item);
        int numEnd = font.width(num);
        if (stored > 0 && !manual) {
            String extra = " (+" + stored + " ✉)"
                    .replace("✉", Component.translatable("velvevo.materials.in_bags").getString());
            g.drawString(font, extra, x + 38 + numEnd, y + 16, Ui.TEXT_MUTED, false);
            numEnd += font.width(extra);
        }
        // The fraction is capped at 1. For example, 32 of 64 fills half of the 70 px bar. Finished
        // entries get no bar.
        if (!ok)
            Ui.progressBar(g, x + 38 + numEnd + 8, y + 19, 70, 2, Math.min(1, have / (double) e.amount), Ui.PURPLE);

        // Row buttons, right-aligned.
        int bx = x + w - 6 - 22;
        iconButton(g, bx, y + 5, 22, 16, Icon.TRASH, Component.empty(), mx, my, Ui.Style.DANGER, 0xFFFFB3BA,
                () -> ClientMaterials.remove(e));
        // The tooltip test uses the same 22×16 box as the button and is also limited to the
        // viewport band.
        if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
            tooltip(Component.translatable("velvevo.materials.remove"));

        bx -= 26;
        // The edit dialog opens at the entry's current amount, and its result replaces the amount
        // through ClientMaterials.set.
        iconButton(g, bx, y + 5, 22, 16, Icon.PENCIL, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> minecraft.setScreen(new MaterialAmountDialog(this, e.item, e.amount,
                        n -> ClientMaterials.set(e, n))));
        if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
            tooltip(Component.translatable("velvevo.materials.edit"));

        bx -= 26;
        // The icon, style and colour all follow e.done, so this button shows the manual flag and
        // toggles it.
        iconButton(g, bx, y + 5, 22, 16, e.done ? Icon.CHECK : Icon.DISABLED, Component.empty(), mx, my,
                e.done ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, e.done ? 0xFFB8FFD9 : Ui.TEXT_MUTED,
                () -> ClientMaterials.toggleDone(e));
        if (mx >= bx && mx < bx + 22 && my >= y + 5 && my < y + 21 && my >= top && my < bottom)
            tooltip(Component.translatable("velvevo.materials.mark_done"));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // Each wheel notch moves 24 px, and scrolling up (positive sy) lowers the offset. Scroll
        // events go to super while a dropdown is open.
        scroll = Math.max(0, scroll - (int) (sy * 24));
        return true;
    }
}
