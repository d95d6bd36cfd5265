/*
 * Screen for creating a waypoint at a given position or restyling an existing one, where only the
 * icon and colour are chosen. The constructor seeds the icon from the existing waypoint or the
 * held item, and the colour from the existing waypoint or the next palette entry. renderContent
 * redraws the icon picker, colour swatch, palette row, preview and buttons on each frame. Its
 * click actions update the icon and colour fields, which save then sends through ClientWaypoints
 * before closing the screen.
 */
package dev.velvevo.client.waypoint;

import dev.velvevo.client.screen.ColorDialog;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.waypoint.Waypoint;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class WaypointEditScreen extends PanelScreen {
    /**
     * Null selects create mode; otherwise save edits this waypoint.
     */
    @Nullable
    private final Waypoint existing;
    /**
     * Used as the target only in create mode. For edits it is only shown in the preview, because
     * edit sends the existing waypoint's own coordinates.
     */
    private final BlockPos pos;
    private String icon;
    private int color;

    public WaypointEditScreen(@Nullable Screen parent, @Nullable Waypoint existing, BlockPos pos) {
        super(Component.translatable(
                existing == null ? "velvevo.waypoint.new_title" : "velvevo.waypoint.edit_title"), parent, 360, 230);
        this.existing = existing;
        this.pos = pos;
        this.color = existing == null ? ClientWaypoints.nextColor() : existing.color();
        if (existing != null) {
            this.icon = existing.icon();
        } else {
            ItemStack held = Minecraft.getInstance().player == null
                    ? ItemStack.EMPTY : Minecraft.getInstance().player.getMainHandItem();
            // An empty hand falls back to the compass id, and with no player the hand counts as
            // empty.
            this.icon = held.isEmpty() ? "minecraft:compass" : BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        }
    }

    private ItemStack iconStack() {
        // Wraps the current icon id in a throwaway Waypoint to reuse ClientWaypoints.icon, which
        // turns unknown ids into a compass.
        return ClientWaypoints.icon(new Waypoint("", "", "", 0, 0, 0, icon, color));
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        // Icon picker: opens the shared item dialog, and a click picks a stack.
        label(g, Component.translatable("velvevo.waypoint.icon"), x, py + 31);
        ItemStack stack = iconStack();
        selectBox(g, x, py + 43, w, stack, stack.getHoverName(), mx, my, () ->
                Pickers.items(this, s -> icon = BuiltInRegistries.ITEM
                        .getKey(s.getItem()).toString()));
        g.drawString(font, Component.translatable("velvevo.waypoint.icon_hint"),
                x, py + 69, Ui.TEXT_MUTED, false);

        // Colour: a swatch that opens the colour dialog, plus a quick palette row.
        label(g, Component.translatable("velvevo.waypoint.color"), x, py + 88);
        boolean chover = mx >= x && mx < x + 130 && my >= py + 100 && my < py + 116;
        Ui.inset(g, x, py + 100, 130, 16, chover ? Ui.ROW_HOVER : Ui.DEEPER);
        Ui.fill(g, x + 3, py + 103, 18, 10, 0xFF000000 | color);
        // Shows the colour as six hex digits; for example, 0x4FD2FF reads #4FD2FF.
        g.drawString(font, String.format(Locale.ROOT, "#%06X", color), x + 26, py + 104, Ui.TEXT, false);
        hit(x, py + 100, 130, 16, () -> minecraft.setScreen(
                ColorDialog.forText(this, color, stack.getHoverName(),
                        Component.empty(), c1 -> color = c1)));
        int sx = x + 140;
        // Seven swatches 14 px wide at a 17 px pitch, and the one equal to the current colour gets
        // a TEXT-coloured border.
        for (int c : ClientWaypoints.PALETTE) {
            boolean sel = c == color;
            Ui.fill(g, sx, py + 102, 14, 12, sel ? Ui.TEXT : Ui.FRAME_HI);
            Ui.fill(g, sx + 1, py + 103, 12, 10, 0xFF000000 | c);
            // Clicking a swatch sets the colour directly, without opening the dialog.
            hit(sx, py + 102, 14, 12, () -> color = c);
            sx += 17;
        }

        // Preview.
        Ui.header(g, font, Component.translatable("velvevo.waypoint.preview"), x, py + 130, Ui.ACCENT);
        Ui.inset(g, x, py + 144, w, 30, Ui.DEEP);
        Ui.item(g, stack, x + 20, py + 159, 16);
        Ui.fill(g, x + 12, py + 168, 16, 1, 0xFF000000 | color);
        g.drawString(font, stack.getHoverName(), x + 40, py + 152, Ui.TEXT, false);
        g.drawString(font, pos.getX() + ", " + pos.getY() + ", " + pos.getZ(),
                x + 40, py + 163, Ui.TEXT_MUTED, false);

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"),
                mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private void save() {
        if (existing == null) {
            // Both branches send an empty name, so this screen sets only the icon and colour.
            ClientWaypoints.add("", pos, icon, color);
        } else {
            ClientWaypoints.edit(existing, "", icon, color);
        }
        onClose();
    }
}
