package dev.velvevo.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A draggable scroll indicator.
 *
 * It is pure state plus rendering: the owning screen keeps the actual scroll
 * offset, reports where the bar sits and how much content is hidden, and calls
 * {@link #drag} while the button is held. No-op when nothing overflows.
 */
public final class Scrollbar {

    private int x;
    private int y;
    private int h;
    private int max;
    private int visible;
    private int total;
    private boolean dragging;
    private int grabOffset;

    /**
     * Render the track + thumb and remember the bar's geometry for input handling.
     *
     * @param max        largest valid offset (items scrolled past)
     * @param visible    rows on screen at once
     * @param total      rows in the content
     */
    public void render(GuiGraphics g, int x, int y, int h, int pos,
                       int max, int visible, int total, int mx, int my) {
        this.x = x;
        this.y = y;
        this.h = h;
        this.max = max;
        this.visible = visible;
        this.total = total;

        // The track is drawn even when there is nothing to scroll.
        Ui.inset(g, x, y, 6, h, Ui.DEEPER);
        if (!active()) return;

        int thumbH = thumbH();
        int thumbY = thumbY(pos);
        boolean hover = dragging || (mx >= x - 2 && mx < x + 8
                && my >= thumbY && my < thumbY + thumbH);
        int color = dragging ? Ui.ACCENT : (hover ? Ui.TEXT_MUTED : Ui.INSET_HI);
        Ui.fill(g, x + 1, thumbY, 4, thumbH, color);
        // A highlight edge so a small thumb is still findable.
        Ui.fill(g, x + 1, thumbY, 4, 1, Ui.brighten(color, 0.3f));
    }

    private boolean active() {
        // Inactive unless content overflows and there is at least one offset to move through.
        return total > visible && max > 0;
    }

    private int thumbH() {
        // Thumb size is proportional to the visible share, with a floor of 12 px. For example, h =
        // 92, visible = 3, total = 10 gives 90 * 3 / 10 = 27.
        return Math.max(12, (h - 2) * visible / Math.max(1, total));
    }

    private int thumbY(int pos) {
        // Maps pos across the track's free travel. With h = 92, a 27 px thumb and max = 7, pos 7
        // puts the thumb at y + 64, flush with the bottom.
        return y + 1 + (h - 2 - thumbH()) * Mth.clamp(pos, 0, max) / Math.max(1, max);
    }

    /** Starts a drag on a press over the bar; a press off the thumb grabs it at its middle. */
    public boolean mouseClicked(double mx, double my, int pos) {
        // The hit zone is 2 px wider than the 6 px track on each side.
        if (!active() || mx < x - 2 || mx >= x + 8 || my < y || my >= y + h) return false;
        int thumbY = thumbY(pos);
        // Keeps the grabbed point of the thumb under the cursor while dragging.
        grabOffset = my >= thumbY && my < thumbY + thumbH() ? (int) my - thumbY : thumbH() / 2;
        dragging = true;
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }

    /** New offset for a drag position. */
    public int drag(double my) {
        int range = h - 2 - thumbH();
        // When the thumb fills the whole track there is no travel, so offset 0 is returned.
        if (range <= 0) return 0;
        // Inverse of thumbY: turns the thumb's top edge back into a fraction of the travel.
        double frac = (my - grabOffset - y - 1) / range;
        return Mth.clamp((int) Math.round(frac * max), 0, max);
    }

    public void release() {
        dragging = false;
    }
}
