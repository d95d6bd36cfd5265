// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: keeps added toasts (and a history of all) and renders them in the top-right corner.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private static final int MAX_VISIBLE = 5;
    private final Minecraft minecraft;
    private final List<Shown> visible = new ArrayList<>();
    private final List<Toast> history = new ArrayList<>();

    private static final class Shown {
        final Toast toast;
        long start = -1;

        Shown(Toast toast) {
            this.toast = toast;
        }
    }

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        visible.add(new Shown(toast));
        history.add(toast);
    }

    /** Every toast ever added, oldest first (for the host). */
    public List<Toast> history() {
        return history;
    }

    /** Toasts still being shown. */
    public List<Toast> active() {
        return visible.stream().map(s -> s.toast).toList();
    }

    public void clear() {
        visible.clear();
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return minecraft.options.notificationDisplayTime().get();
    }

    /** Draws up to five toasts stacked down the right edge; drops those that report HIDE. */
    public void render(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        int y = 0;
        for (int i = 0; i < visible.size() && i < MAX_VISIBLE; ) {
            Shown s = visible.get(i);
            if (s.start < 0) s.start = now;
            graphics.pose().pushPose();
            graphics.pose().translate(graphics.guiWidth() - s.toast.width(), y, 800.0F);
            Toast.Visibility v = s.toast.render(graphics, this, now - s.start);
            graphics.pose().popPose();
            if (v == Toast.Visibility.HIDE) {
                visible.remove(i);
            } else {
                y += s.toast.height();
                i++;
            }
        }
    }
}
