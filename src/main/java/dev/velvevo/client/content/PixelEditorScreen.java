/*
 * Lets the player paint a square 16 or 32 pixel texture, optionally starting from an existing
 * texture, and uploads it to the server under a chosen name. pixels holds the canvas row by row as
 * ARGB ints, with size as its edge, and load, the size toggle and undo each replace both together.
 * rebuildWidgets follows those changes so the name box, placed from the canvas width, moves with
 * it. Mouse handlers route canvas clicks and drags to paint, and every stroke, clear, resize and
 * successful load first snapshots the canvas onto the undo stack. save converts the canvas to a
 * NativeImage, sends it and hands the resulting texture id to onSaved.
 */
package dev.velvevo.client.content;

import com.mojang.blaze3d.platform.NativeImage;

import dev.velvevo.client.screen.ColorDialog;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.network.Payloads;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 内置像素编辑器：在网格上涂色拼出贴图，上传后把贴图 id 交给 {@code onSaved} 回填。
 * 笔刷、橡皮、油漆桶、取色器；可以底图借模板，也可以打开一张任意贴图来重涂。
 *
 * <p>画布用直接颜色（{@code 0xAARRGGBB}）运算，最后才转 NativeImage 的 ABGR——
 * 省得每次画一笔都在两套通道顺序间绕路。
 */
public class PixelEditorScreen extends PanelScreen {

    private enum Tool { PENCIL, ERASER, FILL, PICKER }

    /** 颜色道：纯黑白灰 + 一组常用色，省得每次调色轮（重但精细）。 */
    private static final int[] PALETTE = {
            0xFF000000, 0xFF3F3F3F, 0xFF7F7F7F, 0xFFBFBFBF, 0xFFFFFFFF,
            0xFF5D3A1A, 0xFF8B5A2B, 0xFFC28B4B, 0xFFB02E26, 0xFFF9801D, 0xFFFED83D,
            0xFF80C71F, 0xFF5E7C16, 0xFF169C9C, 0xFF3AB3DA, 0xFF3C44AA, 0xFF8932B8,
            0xFFC74EBD, 0xFFF38BAA, 0xFF4DE0E0, 0xFF2BD15F, 0xFFE0C04D, 0xFFE05A4D,
            0xFF6A3BE0
    };

    /**
     * Receives the id velvevo:custom/<name> once the upload has been sent.
     */
    private final Consumer<String> onSaved;
    private int size = 16;
    /**
     * Row-major, indexed y * size + x; 0 is fully transparent and is what the eraser and clear
     * write.
     */
    private int[] pixels = new int[16 * 16];
    private String name;
    /**
     * Static, so a new editor starts with the colour that was current at the last save that
     * reached the upload; nothing else updates it.
     */
    private static int lastColor = 0xFF3AB3DA;
    private int color = lastColor;
    private Tool tool = Tool.PENCIL;
    /**
     * Snapshots of whole pixel arrays, newest at the head; each snapshot's length also records the
     * canvas size at that point.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();
    private boolean painting; // 拖动画笔进行中
    /**
     * Last texture loaded as a base, either through the constructor or through the template
     * picker.
     */
    @Nullable
    private String template;

    /** 带返回目标的入口：{@code parent} 是退出目标，{@code onSaved} 是存盘后的回填目标。 */
    public PixelEditorScreen(Screen parent, @Nullable String template, String name,
                             Consumer<String> onSaved) {
        super(Component.translatable("velvevo.content.paint.title"), parent, 520, 330);
        this.onSaved = onSaved;
        this.name = name;
        this.template = template;
        if (template != null) {
            load(template);
            // 打开别处的贴图时名字跟着它走；自己原本起好的名字不覆盖
            if (this.name.isBlank()) {
                // E.g. template minecraft:item/diamond_sword has path item/diamond_sword, and only
                // diamond_sword, the text after the last slash, is passed to idFrom. An unparsable
                // template leaves the name empty.
                var rl = ResourceLocation.tryParse(template);
                this.name = rl == null ? "" : ContentDefs.idFrom(
                        rl.getPath().substring(rl.getPath().lastIndexOf('/') + 1));
            }
        }
    }

    private void load(String texture) {
        var rl = ResourceLocation.tryParse(texture);
        if (rl == null) return;
        // Maps a texture id to its PNG resource, e.g. ns:block/stone to
        // ns:textures/block/stone.png. An unparsable id or a missing resource returns quietly and
        // leaves the canvas as it was.
        var file = ResourceLocation.fromNamespaceAndPath(
                rl.getNamespace(), "textures/" + rl.getPath() + ".png");
        var res = Minecraft.getInstance().getResourceManager().getResource(file);
        if (res.isEmpty()) return;
        try (var in = res.get().open(); var img = NativeImage.read(in)) {
            int w = img.getWidth();
            // Only a 32-wide image keeps 32; any other width, larger or smaller, is resampled to
            // 16.
            int target = w == 32 ? 32 : 16; // 再大的压到 16 编辑，免得卡
            // The snapshot comes after the image has been read, so a file that cannot be read adds
            // no undo step.
            pushUndo();
            size = target;
            pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Nearest-neighbour sampling that uses the width for both axes; a 64-wide
                    // image edited at 16 reads source pixel (4x, 4y). Rows past the image height
                    // are skipped and stay transparent.
                    int sx = x * w / size, sy = y * w / size;
                    if (sy < img.getHeight()) pixels[y * size + x] = abgrToArgb(img.getPixelRGBA(sx, sy));
                }
            }
        } catch (Exception e) {
            error(Component.translatable("velvevo.content.paint.load_failed"));
        }
    }

    /** ABGR（NativeImage 的布局）↔ ARGB（直接颜色）的互换。 */
    private static int abgrToArgb(int c) {
        // Keeps alpha and green and swaps the red and blue bytes; e.g. 0xFF112233 becomes
        // 0xFF332211. The swap is its own inverse, which is why argbToAbgr reuses it.
        return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
    }

    private static int argbToAbgr(int c) {
        return abgrToArgb(c);
    }

    private void save() {
        String n = name.trim();
        // The trimmed name must match ContentDefs.ID before any image is built or sent.
        if (!ContentDefs.ID.matcher(n).matches()) {
            error(Component.translatable("velvevo.content.paint.bad_name"));
            return;
        }
        // Writes the canvas row by row, converting each ARGB value to the ABGR layout that
        // setPixelRGBA takes.
        try (NativeImage img = new NativeImage(size, size, true)) {
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    img.setPixelRGBA(x, y, argbToAbgr(pixels[y * size + x]));
            // Sends the name with the encoded image bytes. onSaved runs right after the send
            // without waiting for a reply, and any exception shows the save_failed error instead.
            PacketDistributor.sendToServer(new Payloads.UploadTexture(n, img.asByteArray()));
            lastColor = color;
            onSaved.accept("velvevo:custom/" + n);
        } catch (Exception e) {
            error(Component.translatable("velvevo.content.paint.save_failed"));
        }
    }

    /**
     * Cell size in pixels, taken from the space left for the canvas and clamped to 3 to 16. E.g. a
     * 520 by 330 panel gives min(244, 300) = 244, so cells are 15 pixels at size 16 and 7 at size
     * 32.
     */
    private int cell() {
        int avail = Math.min(ph - 86, pw - 220);
        return Math.max(3, Math.min(16, avail / size));
    }

    private int canvasX() { return px + 12; }
    private int canvasY() { return py + 50; }

    @Override
    protected void init() {
        super.init();
        // The name box sits 14 pixels right of the canvas, so its place depends on cell() and
        // size; this is why resizing and undo call rebuildWidgets.
        int rx = canvasX() + cell() * size + 14;
        var nameBox = new Fields.Text(font, rx, py + 36,
                Math.min(160, px + pw - 12 - rx), 16, name, 48)
                .hint(Component.translatable("velvevo.content.paint.name_hint"));
        // The filter admits only lower-case letters, digits and underscores, and save still checks
        // the trimmed name against ContentDefs.ID.
        nameBox.setFilter(s -> s.matches("[a-z0-9_]*"));
        // Keeps name in step with the box, since save reads the field rather than the widget.
        nameBox.setResponder(s -> name = s);
        addRenderableWidget(nameBox);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // —— 画布：棋盘底 + 像素 + 网格 + 悬停格高亮 ——
        int cell = cell();
        int cx = canvasX(), cy = canvasY();
        int cw = cell * size;
        Ui.inset(g, cx - 1, cy - 1, cw + 2, cw + 2, 0xFF000000);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int c = pixels[y * size + x];
                int x0 = cx + x * cell, y0 = cy + y * cell;
                // 底下垫一张棋盘格，颜色透明时也看得出是"没画"而不是黑边
                boolean dark = ((x + y) & 1) == 0;
                g.fill(x0, y0, x0 + cell, y0 + cell, dark ? 0xFF2A2F3D : 0xFF3A4152);
                // Fully transparent pixels are skipped so the checkerboard shows, and partly
                // transparent ones are drawn over it.
                if (c >>> 24 != 0) g.fill(x0, y0, x0 + cell, y0 + cell, c);
            }
        }
        if (cell >= 6) { // 格子够大才画分割线
            for (int i = 1; i < size; i++) {
                g.fill(cx + i * cell, cy, cx + i * cell + 1, cy + cw, 0x18FFFFFF);
                g.fill(cx, cy + i * cell, cx + cw, cy + i * cell + 1, 0x18FFFFFF);
            }
        }
        // floorDiv rather than plain division, so a cursor just left of or above the canvas gives
        // -1 and is rejected instead of rounding to column or row 0.
        int hx = Math.floorDiv(mx - cx, cell), hy = Math.floorDiv(my - cy, cell);
        if (hx >= 0 && hy >= 0 && hx < size && hy < size) {
            int x0 = cx + hx * cell, y0 = cy + hy * cell;
            Ui.fill(g, x0, y0, cell, 1, 0xFFFFFFFF);
            Ui.fill(g, x0, y0 + cell - 1, cell, 1, 0xFFFFFFFF);
            Ui.fill(g, x0, y0, 1, cell, 0xFFFFFFFF);
            Ui.fill(g, x0 + cell - 1, y0, 1, cell, 0xFFFFFFFF);
        }

        // —— 右列：名字、工具、当前色、预览、色带 ——
        int rx = cx + cw + 14;
        int rw = px + pw - 12 - rx;
        g.drawString(font, Component.translatable("velvevo.content.paint.name"),
                rx, py + 26, Ui.TEXT_DIM, false);
        int y = py + 58;

        // 工具条：笔刷/橡皮/油漆桶/取色器
        Tool[] tools = Tool.values();
        // The icons pair with Tool.values() by position, so their order must follow the enum
        // declaration.
        Icon[] icons = {Icon.PENCIL, Icon.CROSS, Icon.CUBE, Icon.SEARCH};
        // Four equal buttons with three 3-pixel gaps between them, inside at most 180 pixels.
        int tw = (Math.min(rw, 180) - 3 * 3) / 4;
        for (int i = 0; i < tools.length; i++) {
            final Tool t = tools[i];
            iconButton(g, rx + i * (tw + 3), y, tw, 18, icons[i], Component.empty(), mx, my,
                    t == tool ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                    t == tool ? Ui.ACCENT : Ui.TEXT_DIM, () -> tool = t);
            if (mx >= rx + i * (tw + 3) && mx < rx + i * (tw + 3) + tw && my >= y && my < y + 18)
                tooltip(Component.translatable("velvevo.content.paint.tool." + t.name().toLowerCase(java.util.Locale.ROOT)));
        }
        y += 24;

        // 当前色 + 调色轮按钮
        g.drawString(font, Component.translatable("velvevo.content.paint.color"),
                rx, y + 4, Ui.TEXT_DIM, false);
        int sx = rx + Math.max(40, font.width(Component.translatable("velvevo.content.paint.color")) + 6);
        Ui.inset(g, sx, y, 30, 16, 0xFF000000);
        g.fill(sx + 1, y + 1, sx + 29, y + 15, color);
        // The dialog gets the colour without its alpha byte; only a non-negative result is
        // applied, and it is made fully opaque.
        hit(sx, y, 30, 16, () -> minecraft.setScreen(new ColorDialog(this, color & 0xFFFFFF, rgb -> {
            if (rgb >= 0) color = 0xFF000000 | rgb;
        })));
        if (mx >= sx && mx < sx + 30 && my >= y && my < y + 16)
            tooltip(Component.translatable("velvevo.content.paint.color_tip"));

        // 实物预览（游戏里实际贴图的样子）+ 两倍放大的预览
        int pvx = sx + 40;
        Ui.inset(g, pvx, y - 2, 20, 20, Ui.DEEP);
        preview(g, pvx + 2, y, 1);
        Ui.inset(g, pvx + 24, y - 2, 36, 36, Ui.DEEP);
        preview(g, pvx + 26, y, 2);
        if (mx >= pvx && mx < pvx + 60 && my >= y - 2 && my < y + 34)
            tooltip(Component.translatable("velvevo.content.paint.preview"));
        y += 38;

        // Swatches sit 16 pixels apart, 4 to 8 per row by available width; e.g. rw = 120 gives 122
        // / 16 = 7 per row, so the 24 colours take 4 rows.
        int per = Math.max(4, Math.min(8, (rw + 2) / 16));
        for (int i = 0; i < PALETTE.length; i++) {
            int c = PALETTE[i];
            int bx = rx + (i % per) * 16, by = y + (i / per) * 16;
            // A swatch is marked selected only when the current colour equals it exactly, alpha
            // included.
            boolean sel = c == color;
            g.fill(bx, by, bx + 14, by + 14, sel ? Ui.ACCENT : Ui.OUTLINE);
            g.fill(bx + 1, by + 1, bx + 13, by + 13, c);
            hit(bx, by, 14, 14, () -> {
                color = c;
                // Choosing a swatch while erasing or sampling switches back to the pencil; fill
                // stays selected.
                if (tool == Tool.ERASER || tool == Tool.PICKER) tool = Tool.PENCIL;
            });
        }
        y += ((PALETTE.length + per - 1) / per) * 16 + 8;

        // 模板 / 画幅 / 撤销 / 清空
        int bw = (Math.min(rw, 180) - 4) / 2;
        iconButton(g, rx, y, bw, 16, Icon.SEARCH,
                Component.translatable("velvevo.content.paint.template"), mx, my, Ui.Style.NEUTRAL,
                Ui.ACCENT, () -> minecraft.setScreen(
                        new TexturePickerScreen(this, t -> { template = t; load(t); })));
        // 画幅：16↔32 切换，换尺寸时像素做最近邻重采样，涂到一半的草图不会丢
        button(g, rx + bw + 4, y, bw, 16, Component.literal(size + "×" + size), mx, my,
                Ui.Style.NEUTRAL, () -> {
                    pushUndo();
                    int ns = size == 16 ? 32 : 16;
                    int[] np = new int[ns * ns];
                    for (int yy = 0; yy < ns; yy++)
                        for (int xx = 0; xx < ns; xx++)
                            np[yy * ns + xx] = pixels[(yy * size / ns) * size + xx * size / ns];
                    size = ns;
                    pixels = np;
                    // Rebuilt because the canvas width, and with it the name box position, has
                    // changed.
                    rebuildWidgets();
                });
        if (mx >= rx + bw + 4 && mx < rx + 2 * bw + 4 && my >= y && my < y + 16)
            tooltip(Component.translatable("velvevo.content.paint.size_tip"));
        y += 20;
        button(g, rx, y, bw, 16, Component.translatable("velvevo.content.paint.undo"),
                mx, my, Ui.Style.NEUTRAL, this::undo);
        button(g, rx + bw + 4, y, bw, 16, Component.translatable("velvevo.content.paint.clear"),
                mx, my, Ui.Style.DANGER, () -> { pushUndo(); pixels = new int[size * size]; });
        y += 20;

        // —— 底栏 ——
        int by = py + ph - 24;
        g.drawString(font, Ui.ellipsize(font,
                        Component.translatable("velvevo.content.paint.hint").getString(), pw - 200),
                px + 12, by + 4, Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.content.paint.save"),
                mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    /** 把画布降采样成 16×16 铺一遍，见到的就是游戏里贴图的样子。 */
    private void preview(GuiGraphics g, int x, int y, int scale) {
        // step is 1 at size 16 and 2 at size 32, so a 32 canvas is previewed from every second
        // pixel of every second row.
        int step = size / 16;
        for (int yy = 0; yy < 16; yy++)
            for (int xx = 0; xx < 16; xx++) {
                int c = pixels[(yy * step) * size + xx * step];
                if (c >>> 24 != 0)
                    g.fill(x + xx * scale, y + yy * scale, x + (xx + 1) * scale,
                            y + (yy + 1) * scale, c);
            }
    }

    // —— 编辑 ——

    private void pushUndo() {
        // Cloned so later strokes on pixels do not alter the snapshot.
        undo.push(pixels.clone());
        // Keeps at most 50 steps by dropping the oldest from the tail.
        if (undo.size() > 50) undo.removeLast();
    }

    private void undo() {
        if (undo.isEmpty()) return;
        int[] prev = undo.pop();
        // 这一步可能是换画幅，撤销连带把旧画幅捞回来
        if (prev.length != pixels.length) size = (int) Math.round(Math.sqrt(prev.length));
        pixels = prev;
        rebuildWidgets();
    }

    /** 用当前工具作用于鼠标下的一格；返回是否落在画布内。 */
    private boolean paint(double mx, double my, int button) {
        int cell = cell();
        // Math.floor on the double offset, so positions just outside the canvas map to -1 rather
        // than 0, as in the hover highlight.
        int x = (int) Math.floor((mx - canvasX()) / cell);
        int y = (int) Math.floor((my - canvasY()) / cell);
        if (x < 0 || y < 0 || x >= size || y >= size) return false;
        int i = y * size + x;
        Tool t = button == 1 ? Tool.ERASER : tool; // 右键也是橡皮，不用先切工具
        switch (t) {
            case PENCIL -> pixels[i] = color;
            case ERASER -> pixels[i] = 0;
            // Recolours the region connected to this pixel that shares its exact colour.
            case FILL -> fill(x, y, pixels[i], color);
            case PICKER -> {
                // Transparent pixels are not sampled, and in that case the tool is left unchanged.
                if (pixels[i] >>> 24 != 0) {
                    color = pixels[i];
                    tool = Tool.PENCIL;
                }
            }
        }
        return true;
    }

    /** 洪水填充（栈式，免递归爆栈）。目标色已经是填充色就不动。 */
    private void fill(int sx, int sy, int from, int to) {
        // This check is needed for termination: when the colours match, a filled pixel still
        // equals from and would be pushed again forever.
        if (from == to) return;
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{sx, sy});
        while (!stack.isEmpty()) {
            int[] p = stack.pop();
            int x = p[0], y = p[1];
            // Bounds and colour are checked when a point is popped, so neighbours can be pushed
            // unchecked and each pixel is recoloured at most once.
            if (x < 0 || y < 0 || x >= size || y >= size || pixels[y * size + x] != from) continue;
            pixels[y * size + x] = to;
            stack.push(new int[]{x + 1, y});
            stack.push(new int[]{x - 1, y});
            stack.push(new int[]{x, y + 1});
            stack.push(new int[]{x, y - 1});
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if ((button == 0 || button == 1) && insideCanvas(mx, my)) {
            // One snapshot per press covers the whole drag, so a stroke undoes in one step.
            pushUndo();
            painting = true;
            paint(mx, my, button);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags repeat only the pencil and eraser. Fill and picker act once on the press, unless
        // the right button, which always erases, is held.
        if (painting && (tool == Tool.PENCIL || tool == Tool.ERASER || button == 1)) {
            paint(mx, my, button);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared for any button, which ends the stroke.
        painting = false;
        return super.mouseReleased(mx, my, button);
    }

    private boolean insideCanvas(double mx, double my) {
        int cw = cell() * size;
        return mx >= canvasX() && my >= canvasY()
                && mx < canvasX() + cw && my < canvasY() + cw;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 90 && hasControlDown()) { undo(); return true; } // Ctrl+Z
        return super.keyPressed(key, scan, mods);
    }
}
