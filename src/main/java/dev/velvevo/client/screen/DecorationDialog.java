/*
 * Edits one chapter decoration of type text, image, mob or item, and sends the result to the
 * server as an edit, or as a delete for an existing one. The constructor copies the decoration
 * into mutable fields. init builds text widgets only for the text and image types, while
 * renderContent draws the other controls each frame and writes picks straight into those fields.
 * Mob decorations reuse fields: text holds the motion mode, image the entity id and width the
 * facing angle. save checks the fields for the type, rebuilds the decoration with the original id,
 * type and position, and sends it.
 */
package dev.velvevo.client.screen;

import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Decoration;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Edits a single chapter decoration. */
public class DecorationDialog extends PanelScreen {

    /**
     * Colours offered for text decorations, as 0xRRGGBB.
     */
    private static final int[] PALETTE = {
            0xFFFFFF, 0x4FD2FF, 0xA77BFF, 0x46E09A, 0xFFC857, 0xFF5470, 0xFF9F43, 0x8E9AB8};

    private final String chapterId;
    private final Decoration original;
    private final boolean isNew;
    private String text;
    private int color;
    private float scale;
    /**
     * Width and height stay strings so the number boxes can be empty while typing; parse turns
     * them into numbers on save.
     */
    private String image, width, height;
    private ItemStack item;

    public DecorationDialog(Screen parent, String chapterId, Decoration deco, boolean isNew) {
        super(Component.translatable("velvevo.deco.title." + deco.type()), parent, 300, 210);
        this.chapterId = chapterId;
        this.original = deco;
        this.isNew = isNew;
        this.text = deco.text();
        this.color = deco.color();
        this.scale = deco.scale();
        this.image = deco.image();
        this.width = String.valueOf(deco.width());
        this.height = String.valueOf(deco.height());
        this.item = deco.item();
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12, w = pw - 24;

        // Mob and item decorations need no text boxes; their controls are drawn in renderContent.
        switch (original.type()) {
            case "text" -> {
                var t = new Fields.Area(font, x, py + 42, w, 54,
                        Component.translatable("velvevo.deco.text_hint"), text);
                // Caps text decorations at 500 characters.
                t.setCharacterLimit(500);
                t.setValueListener(s -> text = s);
                addRenderableWidget(t);
                setInitialFocus(t);
            }
            case "image" -> {
                var path = new Fields.Text(font, x, py + 42, w, 18, image, 256)
                        .hint(Component.translatable("velvevo.deco.image_hint"));
                path.setResponder(s -> image = s);
                addRenderableWidget(path);
                var wb = new Fields.Text(font, x + 60, py + 72, 50, 18, width, 4);
                // Empty is allowed so the box can be cleared while typing; the box holds four
                // digits at most, and parse clamps the saved value to 4…1024.
                wb.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
                wb.setResponder(s -> width = s);
                addRenderableWidget(wb);
                var hb = new Fields.Text(font, x + 60, py + 94, 50, 18, height, 4);
                hb.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
                hb.setResponder(s -> height = s);
                addRenderableWidget(hb);
            }
            default -> { }
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;

        switch (original.type()) {
            case "text" -> {
                label(g, Component.translatable("velvevo.deco.text"), x, py + 31);
                label(g, Component.translatable("velvevo.deco.color"), x, py + 104);
                // Swatches are 16 px apart, starting 40 px right of the label; the chosen one gets
                // a white rim.
                for (int i = 0; i < PALETTE.length; i++) {
                    int cx = x + 40 + i * 16;
                    int c = PALETTE[i];
                    Ui.fill(g, cx, py + 101, 13, 13, c == color ? 0xFFFFFFFF : Ui.OUTLINE);
                    Ui.fill(g, cx + 1, py + 102, 11, 11, 0xFF000000 | c);
                    hit(cx, py + 101, 13, 13, () -> color = c);
                }
                scaleRow(g, x, py + 122, mx, my);
                // Live preview of the first line.
                Ui.inset(g, x, py + 140, w, 26, Ui.DEEPER);
                g.pose().pushPose();
                g.pose().translate(x + w / 2f, py + 149, 0);
                // Only the first line is previewed; empty text gives an empty string rather than
                // an error.
                String first = text.split("\n", -1)[0];
                g.drawString(font, Ui.ellipsize(font, first, w - 10),
                        -Math.min(font.width(first), w - 10) / 2, 0, 0xFF000000 | color, true);
                g.pose().popPose();
            }
            case "image" -> {
                label(g, Component.translatable("velvevo.deco.image"), x, py + 31);
                label(g, Component.translatable("velvevo.deco.width"), x, py + 77);
                label(g, Component.translatable("velvevo.deco.height"), x, py + 99);
                int pw2 = 64, ph2 = 64, bx = x + w - pw2 - 4, by = py + 68;
                Ui.inset(g, bx - 2, by - 2, pw2 + 4, ph2 + 4, Ui.DEEPER);
                // A path that doesn't parse leaves the preview box empty.
                ResourceLocation tex = ResourceLocation.tryParse(image);
                if (tex != null) {
                    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                    // Draws the whole texture, given as 16×16, stretched to 64×64; blending keeps
                    // transparent pixels see-through.
                    g.blit(tex, bx, by, pw2, ph2, 0f, 0f, 16, 16, 16, 16);
                    com.mojang.blaze3d.systems.RenderSystem.disableBlend();
                }
                label(g, Component.translatable("velvevo.deco.image_tip"), x, py + 122);
            }
            case "mob" -> {
                label(g, Component.translatable("velvevo.dialog.entity"), x, py + 31);
                var mob = ResourceLocation.tryParse(image);
                // A blank id counts as no choice, so the preview is skipped and save refuses it.
                boolean has = mob != null && !image.isBlank();
                selectBox(g, x, py + 42, w,
                        has ? dev.velvevo.client.ClientText.entityName(mob)
                                : Component.translatable("velvevo.dialog.choose"),
                        has, mx, my,
                        () -> Pickers.entities(this, r -> image = r.toString()),
                        () -> EntityIcon.render(g, mob, x + 12, py + 53, 18, 0));
                scaleRow(g, x, py + 72, mx, my);
                label(g, Component.translatable("velvevo.deco.motion"), x, py + 95);
                String[] modes = {"sway", "spin", "look", "still"};
                var labels = new ArrayList<Component>();
                for (String m : modes) labels.add(Component.translatable("velvevo.deco.motion." + m));
                // Unknown modes fall back to the first one.
                int sel = Math.max(0, Arrays.asList(modes).indexOf(text));
                dropdown(g, x + 60, py + 91, 100, 16, labels.get(sel), labels, sel, mx, my,
                        i -> text = modes[i]);
                if ("still".equals(modes[sel])) {
                    // Facing angle of a still figure, in 15° steps, wrapped to −180…180.
                    label(g, Component.translatable("velvevo.deco.angle"), x, py + 117);
                    int angle = angle();
                    // Each step rereads angle() at click time and wraps: from −180 the left button
                    // gives floorMod(−15, 360) − 180 = 165, and from 180 the right button gives
                    // −165.
                    iconButton(g, x + 50, py + 114, 16, 14, Icon.BACK, Component.empty(), mx, my,
                            Ui.Style.NEUTRAL, Ui.TEXT,
                            () -> width = String.valueOf(Math.floorMod(angle() - 15 + 180, 360) - 180));
                    g.drawString(font, angle + "°", x + 72, py + 117, Ui.TEXT, false);
                    iconButton(g, x + 100, py + 114, 16, 14, Icon.ARROW_RIGHT, Component.empty(), mx, my,
                            Ui.Style.NEUTRAL, Ui.TEXT,
                            () -> width = String.valueOf(Math.floorMod(angle() + 15 + 180, 360) - 180));
                }
                // Live preview box beside the controls — the figure in its current motion.
                int bx = x + w - 70, by = py + 72;
                Ui.inset(g, bx, by, 70, 76, Ui.DEEPER);
                if (has) {
                    // A throwaway decoration carrying the current mode, scale, entity and angle
                    // drives QuestBookScreen's bob and spin helpers at size 60, so the preview
                    // moves as the chosen motion.
                    var preview = new Decoration("", "mob", 0, 0, text, 0, scale,
                            image, angle(), 0, ItemStack.EMPTY);
                    // Clips the figure to the inside of the preview box.
                    g.enableScissor(bx + 1, by + 1, bx + 69, by + 75);
                    EntityIcon.render(g, mob, bx + 35,
                            by + 38 + Math.round(QuestBookScreen.mobBob(preview, 60)),
                            60, QuestBookScreen.mobSpin(preview, bx + 35, mx));
                    g.disableScissor();
                }
            }
            case "item" -> {
                label(g, Component.translatable("velvevo.dialog.item"), x, py + 31);
                selectBox(g, x, py + 42, w, item,
                        item.isEmpty() ? Component.translatable("velvevo.dialog.choose") : item.getHoverName(),
                        mx, my, () -> Pickers.items(this, s -> item = s.copyWithCount(1)));
                scaleRow(g, x, py + 76, mx, my);
                Ui.inset(g, x + w / 2 - 26, py + 96, 52, 52, Ui.DEEPER);
                if (!item.isEmpty()) Ui.item(g, item, x + w / 2f, py + 122, 40f);
            }
            default -> { }
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
        // Delete is offered only for decorations that already exist; it sends the original id and
        // closes without saving.
        if (!isNew) {
            iconButton(g, px + 12, by, 80, 16, Icon.TRASH, Component.translatable("velvevo.edit.delete"),
                    mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> {
                        PacketDistributor.sendToServer(
                                new Payloads.DeleteDecoration(chapterId, original.id()));
                        onClose();
                    });
        }
    }

    /**
     * Used by the text, mob and item types; the plus button is placed after the measured width of
     * the scale text so the two never overlap.
     */
    private void scaleRow(GuiGraphics g, int x, int y, int mx, int my) {
        label(g, Component.translatable("velvevo.deco.scale"), x, y + 3);
        iconButton(g, x + 50, y, 16, 14, Icon.BACK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.TEXT,
                () -> scale = Mth.clamp(Math.round((scale - 0.25f) * 4) / 4f, 0.5f, 8f));
        String s = String.format(java.util.Locale.ROOT, "%.2f×", scale);
        g.drawString(font, s, x + 72, y + 3, Ui.TEXT, false);
        iconButton(g, x + 72 + font.width(s) + 6, y, 16, 14, Icon.ARROW_RIGHT, Component.empty(), mx, my,
                Ui.Style.NEUTRAL, Ui.TEXT,
                () -> scale = Mth.clamp(Math.round((scale + 0.25f) * 4) / 4f, 0.5f, 8f));
    }

    /** The still angle stored in the width field, clamped to −180…180. */
    private int angle() {
        try {
            return Mth.clamp(Integer.parseInt(width), -180, 180);
        } catch (NumberFormatException e) {
            // A non-numeric width, e.g. an empty string, falls back to 20°.
            return 20;
        }
    }

    private static int parse(String s, int fallback) {
        try {
            // Clamps pixel sizes to 4…1024, so a typed 9999 saves as 1024; empty or non-numeric
            // text gives the fallback.
            return Mth.clamp(Integer.parseInt(s), 4, 1024);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void save() {
        // Each failed check shows an error and returns, leaving the dialog open with the input
        // kept.
        if (original.type().equals("image") && ResourceLocation.tryParse(image) == null) {
            error(Component.translatable("velvevo.deco.invalid_image"));
            return;
        }
        if (original.type().equals("mob") && (image.isBlank() || ResourceLocation.tryParse(image) == null)) {
            error(Component.translatable("velvevo.dialog.incomplete"));
            return;
        }
        if (original.type().equals("item") && item.isEmpty()) {
            error(Component.translatable("velvevo.dialog.incomplete"));
            return;
        }
        // Keeps id, type and position from the original; the colour loses any top byte and the
        // image path is trimmed. Width and height fall back to 64 when unusable.
        var d = new Decoration(original.id(), original.type(), original.x(), original.y(),
                text, color & 0xFFFFFF, scale, image.trim(),
                // Mob decorations keep their angle in the width slot.
                original.type().equals("mob") ? angle() : parse(width, 64),
                parse(height, 64), item);
        // Sends the rebuilt decoration, then closes.
        PacketDistributor.sendToServer(new Payloads.EditDecoration(chapterId, d));
        onClose();
    }
}
