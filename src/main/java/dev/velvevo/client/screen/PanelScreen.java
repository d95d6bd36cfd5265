package dev.velvevo.client.screen;

import dev.velvevo.client.ClientText;
import dev.velvevo.quest.MobIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the Velvevo panel screens. Provides a centred card, a small widget/hit layer (buttons, icon
 * buttons, inset select-boxes, toggles), a themed dropdown menu, and draws the standard panel chrome +
 * background so a subclass only implements its content.
 */
public abstract class PanelScreen extends Screen {

    /**
     * onClose returns here; null closes to no screen.
     */
    @Nullable protected final Screen parent;

    protected int px;
    protected int py;
    protected int pw;
    protected int ph;

    private final int prefW;
    private final int prefH;

    private record Hit(int x, int y, int w, int h, Runnable action) {}

    private final List<Hit> hits = new ArrayList<>();
    protected Component status = Component.empty();
    protected int statusColor = Ui.TEXT_DIM;
    @Nullable private Component tooltip;
    /**
     * When set, takes precedence over tooltip.
     */
    private List<Component> tooltipLines;
    // Hits are only registered for the part inside the clip range, so a click can never land on
    // something scrolled out of view.
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    /** Restrict hit regions to y within {@code [top, bottom)}. */
    protected void clipHits(int top, int bottom) {
        clipTop = top;
        clipBottom = bottom;
    }

    protected void clearClip() {
        clipTop = Integer.MIN_VALUE;
        clipBottom = Integer.MAX_VALUE;
    }

    /**
     * The hit is trimmed to the clip range. With y 90, h 22 and clip [100, 200) it becomes y 100,
     * h 12; a region wholly outside is dropped.
     */
    private void addHit(int x, int y, int w, int h, Runnable action) {
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        if (bottom > top) hits.add(new Hit(x, top, w, bottom - top, action));
    }

    protected PanelScreen(Component title, @Nullable Screen parent, int pw, int ph) {
        super(title);
        this.parent = parent;
        this.prefW = pw;
        this.prefH = ph;
    }

    @Override
    protected void init() {
        // The panel shrinks to leave at least 8px on each side. Width 400 with prefW 460 gives pw
        // 384, px 8; py never goes above 8.
        pw = Math.min(prefW, width - 16);
        ph = Math.min(prefH, height - 16);
        px = (width - pw) / 2;
        py = Math.max(8, (height - ph) / 2);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The cosmic background is drawn explicitly in render(); suppress the vanilla blur pass.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Hits are rebuilt from scratch each frame, so clickable regions always match what was
        // last drawn.
        hits.clear();
        clearClip();
        tooltip = null;
        tooltipLines = null;

        Starfield.render(g, 0, 0, width, height, 0, 0, 1f);
        g.fill(0, 0, width, height, 0x60000000);
        Ui.card(g, px, py, pw, ph);
        // Title with a two-tone underline.
        Ui.header(g, font, title, px + 8, py + 7, Ui.ACCENT);
        Ui.fill(g, px + 6, py + 19, pw - 12, 1, Ui.FRAME_LO);
        Ui.fill(g, px + 6, py + 20, pw - 12, 1, Ui.FRAME_HI);
        renderContent(g, mx, my);
        // Subclasses keep the strip about 33px above the panel bottom free for this line.
        if (!status.getString().isEmpty()) g.drawString(font, status, px + 8, py + ph - 33, statusColor, false);
        // Vanilla widgets are drawn after the content, so they sit on top of it.
        super.render(g, mx, my, pt);

        renderOverlay(g, mx, my);
        renderDropdown(g, mx, my);

        if (tooltipLines != null || tooltip != null) {
            g.pose().pushPose();
            // z 500 puts tooltips above the dropdown menu at z 400.
            g.pose().translate(0, 0, 500);
            if (tooltipLines != null) g.renderComponentTooltip(font, tooltipLines, mx, my);
            else g.renderTooltip(font, tooltip, mx, my);
            g.pose().popPose();
        }
    }

    /** Draw the body inside the panel + register hits via {@link #button}/{@link #hit}. */
    protected abstract void renderContent(GuiGraphics g, int mx, int my);

    /** Draw after the widgets, below the dropdown menu and tooltip. */
    protected void renderOverlay(GuiGraphics g, int mx, int my) {}

    protected void tooltip(Component text) {
        this.tooltip = text;
        this.tooltipLines = null;
    }

    /** Multi-line tooltip. */
    protected void tooltip(List<Component> lines) {
        this.tooltipLines = lines;
    }

    protected void label(GuiGraphics g, Component text, int x, int y) {
        g.drawString(font, text, x, y, Ui.TEXT_DIM, false);
    }

    /** Register (and draw) a button at the given position. */
    protected void button(GuiGraphics g, int x, int y, int w, int h, Component text,
                          int mx, int my, Ui.Style style, Runnable action) {
        Ui.button(g, font, x, y, w, h, text, mx, my, style);
        addHit(x, y, w, h, action);
    }

    /** Register (and draw) an icon button — a glyph before the label. */
    protected void iconButton(GuiGraphics g, int x, int y, int w, int h, Icon icon,
                              Component text, int mx, int my, Ui.Style style, int iconColor, Runnable action) {
        Ui.iconButton(g, font, x, y, w, h, icon, text, mx, my, style, iconColor);
        addHit(x, y, w, h, action);
    }

    /** Register a plain clickable region. */
    protected void hit(int x, int y, int w, int h, Runnable action) {
        addHit(x, y, w, h, action);
    }

    /** Inset select-box with a stack icon and a label. The whole box is the hit. */
    protected void selectBox(GuiGraphics g, int x, int y, int w, ItemStack icon, Component text,
                             int mx, int my, Runnable action) {
        selectBox(g, x, y, w, text, !icon.isEmpty(), mx, my, action,
                () -> g.renderItem(icon, x + 4, y + 3));
    }

    /** A select-box whose leading graphic is custom — drawn only when {@code filled}. */
    protected void selectBox(GuiGraphics g, int x, int y, int w, Component text, boolean filled,
                             int mx, int my, Runnable action, Runnable drawIcon) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 22;
        Ui.inset(g, x, y, w, 22, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        if (hover) Ui.fill(g, x + 1, y + 20, w - 2, 1, Ui.ACCENT);
        if (filled) drawIcon.run();
        g.drawString(font, Ui.ellipsize(font, text.getString(), w - 42), x + (filled ? 24 : 8), y + 7,
                filled ? Ui.TEXT : Ui.TEXT_MUTED, false);
        Icon.SEARCH.draw(g, x + w - 13, y + 7, 1, hover ? Ui.ACCENT : Ui.TEXT_MUTED);
        addHit(x, y, w, 22, action);
    }

    /**
     * Pick a custom visual in place — "item" opens the item picker, "mob" the entity picker — and
     * hands the result back (a single item, or a mob icon).
     */
    protected void pickIcon(int x, int y, int w, Consumer<ItemStack> set) {
        openDropdown(x, y, w,
                List.of(Component.translatable("velvevo.edit.icon_item"),
                        Component.translatable("velvevo.edit.icon_mob")),
                -1, i -> {
                    if (i == 0) Pickers.items(this, s -> set.accept(s.copyWithCount(1)));
                    else Pickers.entities(this, r -> set.accept(MobIcon.of(r)));
                });
    }

    /** The readable name for a stack — a mob's name for a mob icon, the item's otherwise. */
    protected Component iconName(ItemStack icon) {
        ResourceLocation mob = MobIcon.entity(icon);
        return mob != null ? ClientText.entityName(mob) : icon.getHoverName();
    }

    /** Inset on/off toggle — dark track, green when on, animated knob. */
    protected void toggle(GuiGraphics g, int x, int y, boolean on, Component text,
                          int mx, int my, Runnable action) {
        // The animation key is the position, so two toggles drawn at the same spot share state.
        float t = Ui.anim("tgl" + x + ":" + y, on);
        Ui.inset(g, x, y, 24, 12, Ui.blend(0xFF0A0D16, 0xFF123A2C, t));
        int knob = x + 1 + (int) (t * 12f);
        Ui.fill(g, knob, y + 1, 10, 10, Ui.blend(0xFF3A4462, Ui.GREEN, t));
        Ui.fill(g, knob, y + 1, 10, 1, 0x40FFFFFF); // bevel
        g.drawString(font, text, x + 30, y + 2, Ui.TEXT, false);
        // The label is clickable too: 30px covers the track and the gap.
        addHit(x, y, 30 + font.width(text), 12, action);
    }

    protected void error(Component msg) {
        this.status = msg;
        this.statusColor = Ui.RED;
    }

    protected void info(Component msg) {
        this.status = msg;
        this.statusColor = Ui.GREEN;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open menu takes every click with any button; a click outside it only closes it.
        if (dropdown != null) return clickDropdown(mx, my);
        if (button == 0) {
            // Searched newest first, so a region registered later (drawn on top) wins over one
            // beneath it.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (mx >= h.x && mx < h.x + h.w && my >= h.y && my < h.y + h.h) {
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    h.action.run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    // ---------- themed dropdown ----------

    private record Dropdown(int x, int y, int w, List<Component> options, int selected,
                            IntConsumer onPick) {}

    private static final int DD_ROW = 14;
    @Nullable private Dropdown dropdown;
    private int dropdownScroll;

    /**
     * A themed select: a button showing {@code current} that opens a scrollable menu of
     * {@code options} beneath it, with {@code selected} highlighted. Picking an entry hands its index
     * to {@code onPick}.
     */
    protected void dropdown(GuiGraphics g, int x, int y, int w, int h, Component current,
                            List<Component> options, int selected, int mx, int my,
                            IntConsumer onPick) {
        boolean open = dropdown != null && dropdown.x() == x && dropdown.w() == w;
        Ui.iconButton(g, font, x, y, w, h, Icon.CHEVRON_DOWN,
                Component.literal(Ui.ellipsize(font, current.getString(), w - 20)),
                mx, my, open ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, Ui.ACCENT);
        addHit(x, y, w, h, () -> openDropdown(x, y + h, w, options, selected, onPick));
    }

    protected void openDropdown(int x, int y, int w, List<Component> options, int selected,
                                IntConsumer onPick) {
        int width = w;
        // Widened to the longest label plus 22px, then capped at the screen width minus 8.
        for (Component c : options) width = Math.max(width, font.width(c) + 22);
        dropdown = new Dropdown(x, y, Math.min(width, this.width - 8), List.copyOf(options), selected, onPick);
        // Scrolls so the selected entry is the second-to-last visible row. Selected 20 with 10
        // rows gives scroll 12. Selected -1 gives 0.
        dropdownScroll = Math.max(0, selected - dropdownRows() + 2);
    }

    /** Whether the themed dropdown menu is open. */
    protected boolean dropdownOpen() {
        return dropdown != null;
    }

    /** Visible rows for the open dropdown — fills the space below its anchor, or up to 16 rows above. */
    private int dropdownRows() {
        if (dropdown == null) return 0;
        // Rows below the anchor are preferred; up to 16 rows above are used only when that is
        // more. The result is capped at the option count and is at least 1. Height 240 and y 200:
        // below 2, above 13, so 13.
        int below = (height - 6 - dropdown.y()) / DD_ROW;
        int above = (dropdown.y() - 6) / DD_ROW;
        return Math.max(1, Math.min(dropdown.options().size(), Math.max(below, Math.min(above, 16))));
    }

    /** The open menu's rect: {x, y, w, h, rows}, flipped above when it would run off-screen. */
    private int[] dropdownBox() {
        Dropdown d = dropdown;
        int rows = dropdownRows();
        int h = rows * DD_ROW + 4;
        // Shifted left to keep the right edge 4px inside the screen.
        int x = Math.min(d.x(), width - d.w() - 4);
        // When it would pass height - 4, the menu flips to end 22px above the anchor y, but never
        // starts above y 4.
        int y = d.y() + h > height - 4 ? Math.max(4, d.y() - 22 - h) : d.y();
        return new int[]{x, y, d.w(), h, rows};
    }

    private void renderDropdown(GuiGraphics g, int mx, int my) {
        if (dropdown == null) return;
        int[] b = dropdownBox();
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int h = b[3];
        int rows = b[4];
        // Clamped here because mouseScrolled only floors at 0 and the option count decides the
        // upper bound.
        dropdownScroll = Math.max(0, Math.min(dropdownScroll, dropdown.options().size() - rows));
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        Ui.fill(g, x - 1, y - 1, w + 2, h + 2, Ui.ACCENT);
        Ui.fill(g, x, y, w, h, Ui.DEEPER);
        for (int i = 0; i < rows && i + dropdownScroll < dropdown.options().size(); i++) {
            int idx = i + dropdownScroll;
            int ry = y + 2 + i * DD_ROW;
            boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + DD_ROW;
            boolean sel = idx == dropdown.selected();
            if (hover) Ui.fill(g, x + 1, ry, w - 2, DD_ROW, Ui.ROW_HOVER);
            else if (sel) Ui.fill(g, x + 1, ry, w - 2, DD_ROW, Ui.ROW_SELECTED);
            if (sel) Ui.fill(g, x + 1, ry, 2, DD_ROW, Ui.ACCENT);
            g.drawString(font, Ui.ellipsize(font, dropdown.options().get(idx).getString(), w - 14),
                    x + 8, ry + 3, sel ? Ui.ACCENT : Ui.TEXT, false);
        }
        if (dropdown.options().size() > rows) {
            Ui.scrollbar(g, x + w - 4, y + 2, h - 4, dropdownScroll, dropdown.options().size() - rows, rows, dropdown.options().size());
        }
        g.pose().popPose();
    }

    private boolean clickDropdown(double mx, double my) {
        int[] b = dropdownBox();
        int x = b[0];
        int y = b[1];
        int w = b[2];
        int rows = b[4];
        Dropdown d = dropdown;
        // Cleared before onPick runs, so a callback that opens another menu (as pickIcon's pickers
        // may) keeps it open.
        dropdown = null;
        if (mx >= x && mx < x + w && my >= y + 2 && my < y + 2 + rows * DD_ROW) {
            // Row from the offset below the 2px top padding, plus the scroll.
            int idx = (int) ((my - y - 2) / DD_ROW) + dropdownScroll;
            if (idx >= 0 && idx < d.options().size()) {
                minecraft.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                d.onPick().accept(idx);
            }
        }
        // Always consumed, so a click that closes the menu never reaches the widgets below.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdown != null) {
            dropdownScroll = Math.max(0, dropdownScroll - (int) Math.signum(sy));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is the GLFW escape key; it closes the menu rather than the screen.
        if (dropdown != null && key == 256) {
            dropdown = null;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
