/*
 * Draws the materials checklist as a scaled, semi-transparent panel at the configured HUD
 * position, unfinished rows first and finished rows after. Rows are split into pages of ten;
 * render stores the row count in total, and scroll reads it from the last frame to decide whether
 * Alt plus wheel turns the page. total is cleared before render's early returns, so a hidden or
 * empty panel never takes the wheel.
 */
package dev.velvevo.client.material;

import dev.velvevo.client.ClientFeatures;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.HudLayout;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Полупрозрачный оверлей со списком материалов и прогрессом по каждой позиции.
 *
 * <p>Если в списке слишком много позиций, они переносятся на несколько страниц.
 * Колесо переключает страницы только с зажатым Alt; иначе оно остаётся за игрой.
 */
public final class MaterialHud {

    /** Строк на одной странице. */
    private static final int MAX_ROWS = 10;
    /** Высота строки. */
    private static final int ROW_H = 13;
    private static final int W = 150;
    /**
     * Kept across frames; render clamps it when rows have been removed.
     */
    private static int page;
    private static int total;

    private MaterialHud() {}

    /** Перелистывание только при зажатом Alt; иначе колесо отдаётся миру. */
    public static boolean scroll(double dy) {
        Minecraft mc = Minecraft.getInstance();
        // An open screen, a list fitting one page, a hidden panel or a released Alt leaves the
        // wheel to the game.
        if (mc.screen != null || total <= MAX_ROWS || !ClientSettings.materialsShown
                || !Screen.hasAltDown()) return false;
        int pages = (total + MAX_ROWS - 1) / MAX_ROWS;
        // Positive dy goes back a page, negative goes forward, clamped to the ends; 23 rows give 3
        // pages, and scrolling down on index 2 stays there.
        page = Math.max(0, Math.min(pages - 1, page - (int) Math.signum(dy)));
        return true;
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        total = 0;
        if (!ClientSettings.materialsShown || !ClientFeatures.on("materials")
                || mc.options.hideGui
                || mc.player == null || mc.level == null
                || mc.getDebugOverlay().showDebugScreen()) return;
        // Рисуем только в игре, а не поверх панелей и редакторов.
        if (mc.screen != null) return;

        List<ClientMaterials.Entry> all = ClientMaterials.entries();
        // Пустой список не показывается.
        if (all.isEmpty()) return;

        List<ClientMaterials.Entry> open = new ArrayList<>();
        List<ClientMaterials.Entry> done = new ArrayList<>();
        for (ClientMaterials.Entry e : all) {
            (ClientMaterials.finished(e) ? done : open).add(e);
        }

        Font font = mc.font;
        float scale = ClientSettings.materialsScale / 100f;
        int n = open.size() + done.size();
        total = n;
        int pages = Math.max(1, (n + MAX_ROWS - 1) / MAX_ROWS);
        page = Math.max(0, Math.min(page, pages - 1));
        int offset = page * MAX_ROWS;
        // hidden counts every row not on this page, earlier pages included: with 23 rows on page
        // index 2, offset is 20, rows 3 and hidden 20.
        int rows = Math.min(MAX_ROWS, n - offset);
        int hidden = n - rows;
        boolean allDone = open.isEmpty();
        // Header 18, 13 per row, 10 for the page footer, 3 padding; the example above gives
        // 18+39+10+3 = 70.
        int h = 18 + Math.max(1, rows) * ROW_H + (hidden > 0 ? 10 : 0) + 3;
        int[] at = HudLayout.place(g, ClientSettings.materialsPos, W, h, scale);
        int x = 0, y = 0;

        // After the translate and scale, drawing uses local coordinates, so x and y stay 0.
        g.pose().pushPose();
        g.pose().translate(at[0], at[1], 0);
        g.pose().scale(scale, scale, 1f);

        // Opacity is a percentage turned into an alpha byte, so 50 gives 127.
        g.fill(x, y, x + W, y + h, Ui.withAlpha(0, ClientSettings.materialsOpacity * 255 / 100));
        // Цветная полоса у правого края.
        g.fill(x + W - 1, y, x + W, y + h, allDone ? Ui.GREEN : Ui.PURPLE);
        Icon.TABLE.draw(g, x + 5, y + 4, 1, allDone ? Ui.GREEN : Ui.PURPLE);
        g.drawString(font, Component.translatable("velvevo.materials.hud_title"), x + 16, y + 5, Ui.TEXT, false);
        // Итог: сколько позиций уже закрыто.
        String count = (all.size() - open.size()) + "/" + all.size();
        // The count includes rows checked off by hand and turns green once none are open.
        g.drawString(font, count, x + W - 5 - font.width(count),
            y + 5, allDone ? Ui.GREEN : Ui.TEXT_DIM, false);
        // Тонкая разделительная линия между шапкой и списком ресурсов.
        g.fill(x + 4, y + 15, x + W - 4, y + 16, 0x30FFFFFF);

        int ry = y + 19;
        int shown = 0;
        // Сначала незавершённые позиции, завершённые — в конце списка.
        List<ClientMaterials.Entry> order = new ArrayList<>(open);
        order.addAll(done);
        // Walks the open-then-done order from the page offset and stops after rows entries.
        for (int idx = offset; idx < order.size(); idx++) {
            ClientMaterials.Entry e = order.get(idx);
            if (shown >= rows) break;
            boolean ok = ClientMaterials.finished(e);
            int have = ClientMaterials.have(e.item);
            Ui.item(g, new ItemStack(e.item), x + 9, ry + 5, 10);
            // Позиция закрыта вручную без нужного количества.
            boolean manual = e.done && have < e.amount;
            // Counts are capped at the goal, so 70 of 64 shows 64/64; a manual check without
            // enough items gets a check mark instead.
            String num = manual ? "" : Math.min(have, e.amount) + "/" + e.amount;
            // The name is cut to leave at least 10 pixels for the count or check mark.
            int numW = font.width(num);
            int col = ok ? Ui.GREEN : Ui.TEXT;
            // Длинные названия обрезаются, чтобы уместиться в строку.
            g.drawString(font, Ui.ellipsize(font,
                new ItemStack(e.item).getHoverName().getString(),
                (W - 22) - Math.max(numW, 10) - 8), x + 17, ry, ok ? Ui.TEXT_MUTED : Ui.TEXT, false);
            if (manual) {
                // Вручную отмеченная позиция показывается галочкой.
                Icon.CHECK.draw(g, x + W - 12, ry + 1, 1, Ui.GREEN);
            } else {
                g.drawString(font, num, x + W - 5 - numW, ry, col, false);
            }
            // Only open rows get a bar, filled as have over goal, e.g. 16 of 64 fills a quarter.
            if (!ok) {
                // Тонкая полоса прогресса.
                Ui.progressBar(g, x + 17, ry + 9, W - 22, 1,
                    Math.min(1.0, have / (double) e.amount), Ui.PURPLE);
            }
            ry += ROW_H;
            shown++;
        }
        if (allDone && all.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.materials.empty"),
                x + 6, ry, Ui.TEXT_MUTED, false);
        }
        // Shown whenever rows sit on other pages, with a 1-based page number.
        if (hidden > 0) {
            // Номер страницы и подсказка о перелистывании.
            Component more = Component.translatable("velvevo.materials.page",
                page + 1, pages);
            g.drawString(font, more, x + 6, ry, Ui.TEXT_MUTED, false);
            Component hint = Component.translatable("velvevo.materials.scroll_hint");
            g.drawString(font, hint, x + W - 5 - font.width(hint), ry,
                Ui.withAlpha(Ui.TEXT_MUTED, 160), false);
        }

        // Undoes the translate and scale so later HUD drawing is unaffected.
        g.pose().popPose();
    }

}
