/*
 * Lets the player pick a 24-bit RGB colour from a preset grid, a hue bar, an eight-step shade
 * strip or a typed hex code, then hands it back through the callback when Done is pressed. Every
 * pick goes into the shared color field, with the hex text and the hue kept beside it so each
 * control reflects the others. A negative colour means the default and shows as an empty hex box.
 * renderContent redraws every control each frame and passes each click area to hit again, and init
 * must run before any pick, because set writes into the hex box that init creates.
 */
package dev.velvevo.client.screen;

import dev.velvevo.registry.ModComponents;
import dev.velvevo.registry.ModItems;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Colour picker with a preset palette, hue bar, shade strip and hex input. */
public class ColorDialog extends PanelScreen {

    /**
     * Receives the result; it is called on Done only, never on Cancel.
     */
    private final IntConsumer onDone;
    private final int[] presets;
    @Nullable private final Component sampleBig;
    @Nullable private final Component sampleSmall;
    private final boolean allowDefault;
    /**
     * Current pick as 0xRRGGBB, or negative for the default; every swatch's selection outline and
     * the preview read it.
     */
    private int color;
    private String hex;
    private Fields.Text hexBox;
    /**
     * Hue in 0..1 that places the bar marker and tints the shade strip; it stays 0 when the dialog
     * opens on a default colour, and only the hue bar or a palette click changes it.
     */
    private float hue;

    private static final int[] PRESETS = {
            0xCD7B46, 0xE8C15A, 0xF5A623, 0xE5533D, 0xC2185B, 0xFF6AD5, 0xB07CFF, 0x7E57C2,
            0x5C6BC0, 0x42A5F5, 0x26C6DA, 0x26A69A, 0x66BB6A, 0x9CCC65, 0xECEFF1, 0x78909C,
            0x455A64, 0x5D4037, 0x8D6E63, 0x212121, 0xFFD700, 0x00E5FF, 0x76FF03, 0xFF1744};

    /** Presets suited to text: the sixteen chat colours first, then extras. */
    private static final int[] TEXT_PRESETS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
            0xB00020, 0xFF7A00, 0xFFD700, 0x7CFC00, 0x00E5FF, 0x8A2BE2, 0xFF69B4, 0xC0C0C0};

    public ColorDialog(Screen parent, int color, IntConsumer onDone) {
        this(parent, Component.translatable("velvevo.color.title"), color, PRESETS,
                null, null, true, onDone);
    }

    private ColorDialog(Screen parent, Component title, int color, int[] presets,
                        @Nullable Component sampleBig, @Nullable Component sampleSmall,
                        boolean allowDefault, IntConsumer onDone) {
        super(title, parent, 320, 230);
        this.color = color;
        this.onDone = onDone;
        this.presets = presets;
        this.sampleBig = sampleBig;
        this.sampleSmall = sampleSmall;
        this.allowDefault = allowDefault;
        // Six upper-case hex digits, e.g. 0xCD7B46 becomes "CD7B46"; the hue comes from the same
        // red, green and blue bytes, so the marker starts at the opening colour.
        this.hex = color < 0 ? "" : String.format(java.util.Locale.ROOT, "%06X", color);
        if (color >= 0) {
            hue = java.awt.Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null)[0];
        }
    }

    /** Opens with text-suited palettes (named chat colours first) and live-preview samples. */
    public static ColorDialog forText(Screen parent, int color, Component big, Component small,
                                      IntConsumer onDone) {
        // Masking the top byte keeps the colour non-negative, so a text colour never opens in the
        // default state, and allowDefault is false, so no Default button is drawn.
        return new ColorDialog(parent, Component.translatable("velvevo.color.text_title"),
                color & 0xFFFFFF, TEXT_PRESETS, big, small, false, onDone);
    }

    /** A treasure crate tinted with the given colour. */
    public static ItemStack preview(int color) {
        ItemStack s = new ItemStack(ModItems.TREASURE_CRATE.get());
        // The colour rides on the treasure component with the other fields empty, so the crate
        // renders in that tint.
        s.set(ModComponents.TREASURE.get(), new ModComponents.TreasureRef("", "", ItemStack.EMPTY, color));
        return s;
    }

    @Override
    protected void init() {
        super.init();
        hexBox = new Fields.Text(font, px + 12 + 16, py + ph - 52, 70, 18, hex, 6)
                .hint(Component.literal("RRGGBB"));
        // Only hex digits pass the filter and the box holds at most six, so the parse below can't
        // fail.
        hexBox.setFilter(s -> s.matches("[0-9a-fA-F]*"));
        hexBox.setResponder(s -> {
            hex = s;
            // Partial input leaves the last colour in place; only a complete code such as "FF8800"
            // replaces it, here with 0xFF8800.
            if (s.length() == 6) color = Integer.parseInt(s, 16);
        });
        addRenderableWidget(hexBox);
    }

    private void set(int c) {
        // HSBtoRGB results carry an opaque alpha byte in the top bits; masking it off keeps
        // equality checks against presets working and the hex text at six digits. Needs hexBox, so
        // it only works after init.
        color = c & 0xFFFFFF;
        hex = String.format(java.util.Locale.ROOT, "%06X", color);
        hexBox.setValue(hex);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        // Palette: 8 columns.
        int cols = 8, size = 18, gap = 3;
        for (int i = 0; i < presets.length; i++) {
            int c = presets[i];
            // Swatches sit 21 px apart; e.g. preset 9 lands in column 1, row 1, at x + 21, py +
            // 51.
            int sx = x + (i % cols) * (size + gap);
            int sy = py + 30 + (i / cols) * (size + gap);
            boolean hover = mx >= sx && mx < sx + size && my >= sy && my < sy + size;
            // With the default allowed, the first swatch is outlined while no colour is chosen.
            boolean sel = c == color || (allowDefault && color < 0 && i == 0);
            Ui.fill(g, sx - 1, sy - 1, size + 2, size + 2, sel ? 0xFFFFFFFF : hover ? Ui.ACCENT : Ui.DEEP);
            Ui.fill(g, sx, sy, size, size, 0xFF000000 | c);
            // The hue is recomputed from the preset, so the shade strip follows the clicked
            // colour.
            hit(sx, sy, size, size, () -> { set(c); hue = java.awt.Color.RGBtoHSB((c >> 16) & 0xFF,
                    (c >> 8) & 0xFF, c & 0xFF, null)[0]; });
        }
        // Hue bar.
        int barW = cols * (size + gap) - gap;
        // Sits below three palette rows, which both preset arrays fill exactly with 24 colours;
        // barW is 8 × 21 − 3 = 165 px.
        int hy = py + 30 + 3 * (size + gap) + 4;
        for (int i = 0; i < barW; i++) {
            // Each pixel column shows hue i / 165 at full saturation and brightness.
            Ui.fill(g, x + i, hy, 1, 10, 0xFF000000 | java.awt.Color.HSBtoRGB((float) i / barW, 1f, 1f));
        }
        int hx = x + Mth.clamp((int) (hue * barW), 0, barW - 1);
        Ui.fill(g, hx - 1, hy - 2, 3, 14, 0xFFFFFFFF);
        hit(x, hy - 2, barW, 14, () -> {
            // The click action gets no coordinates, so the cursor is read here and scaled from
            // window pixels to GUI units.
            double mouseX = minecraft.mouseHandler.xpos() * (double) this.width / minecraft.getWindow().getScreenWidth();
            // Capped just under 1 so the marker stays inside the bar; the picked colour uses
            // saturation 0.85 and full brightness.
            hue = Mth.clamp((float) (mouseX - x) / barW, 0f, 0.999f);
            set(java.awt.Color.HSBtoRGB(hue, 0.85f, 1f));
        });

        // Shade strip across the current hue: dark → vivid → light.
        int sy = hy + 16;
        // Each shade is (165 − 7 × 3) / 8 = 18 px wide.
        int shades = 8, shW = (barW - (shades - 1) * gap) / shades;
        for (int i = 0; i < shades; i++) {
            float t = i / (float) (shades - 1);
            // The first four shades raise brightness from 0.25 to about 0.89 at full saturation;
            // the last four keep full brightness and lower saturation from about 0.89 down to 0.2,
            // e.g. i = 7 gives t = 1 and saturation 0.2.
            int c = t < 0.5f
                    ? java.awt.Color.HSBtoRGB(hue, 1f, 0.25f + t * 1.5f)
                    : java.awt.Color.HSBtoRGB(hue, 1f - (t - 0.5f) * 1.6f, 1f);
            int bx = x + i * (shW + gap);
            boolean hover = mx >= bx && mx < bx + shW && my >= sy && my < sy + 12;
            Ui.fill(g, bx - 1, sy - 1, shW + 2, 14, (c & 0xFFFFFF) == color ? 0xFFFFFFFF : hover ? Ui.ACCENT : Ui.DEEP);
            Ui.fill(g, bx, sy, shW, 12, 0xFF000000 | c);
            hit(bx, sy, shW, 12, () -> set(c));
        }

        // Live preview — a tinted crate, or the sample text where one was supplied.
        int pw0 = px + pw - 12 - (x + barW + 12);
        // This works out to x + 165 + 12, just right of the bar, with width pw − 201, i.e. 119 px
        // in the 320 px panel.
        int pvx = px + pw - 12 - pw0;
        int pvy = py + 30;
        int ph0 = 70;
        Ui.inset(g, pvx, pvy, pw0, ph0, Ui.DEEP);
        if (sampleBig == null) {
            Ui.item(g, preview(color), pvx + pw0 / 2, pvy + 35, 52f);
        } else {
            Starfield.render(g, pvx + 1, pvy + 1, pvx + pw0 - 1, pvy + ph0 - 1, 0, 0, 1f);
            // The text preview shows the default colour as white.
            int c = 0xFF000000 | (color < 0 ? 0xFFFFFF : color);
            g.enableScissor(pvx + 1, pvy + 1, pvx + pw0 - 1, pvy + ph0 - 1);
            // The sample is scaled to fit the box width, up to 2.5×; e.g. a 60 px sample gives 109
            // / 60 ≈ 1.82. The max of 1 avoids dividing by zero on empty text.
            float s = Math.min(2.5f, (pw0 - 10f) / Math.max(1, font.width(sampleBig)));
            g.pose().pushPose();
            g.pose().translate(pvx + (pw0 - font.width(sampleBig) * s) / 2f, pvy + 18, 0);
            g.pose().scale(s, s, 1f);
            g.drawString(font, sampleBig, 0, 0, c, true);
            g.pose().popPose();
            if (sampleSmall != null) {
                // The second line is drawn unscaled, shortened to fit and centred, placed 9 × s px
                // lower than the big text's offset so it clears the scaled line.
                g.drawString(font, Ui.ellipsize(font, sampleSmall.getString(), pw0 - 8),
                        pvx + (pw0 - Math.min(pw0 - 8, font.width(sampleSmall))) / 2, pvy + 22 + (int) (9 * s),
                        0xFFFFFFFF, true);
            }
            g.disableScissor();
        }
        g.drawCenteredString(font, Component.translatable("velvevo.color.preview"),
                pvx + pw0 / 2, pvy + ph0 + 4, Ui.TEXT_MUTED);

        // Hex input + default.
        g.drawString(font, "#", x + 4, py + ph - 47, Ui.TEXT_DIM, false);
        if (allowDefault) {
            // Switches to the default state: colour −1 and an empty hex box.
            iconButton(g, x + 96, py + ph - 52, 70, 18, Icon.BACK, Component.translatable("velvevo.color.default"),
                    mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> { color = -1; hex = ""; hexBox.setValue(""); });
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my,
                Ui.Style.SUCCESS, () -> { minecraft.setScreen(parent); onDone.accept(!allowDefault && color < 0 ? 0xFFFFFF : color); });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }
}
