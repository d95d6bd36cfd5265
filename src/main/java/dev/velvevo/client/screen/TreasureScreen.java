/*
 * Edits client-side copies of treasure loot tables. A scrolling list on the left picks a treasure
 * from ClientQuestData.book, and the panel on the right edits a working copy of its name, colour,
 * icon and item rows. init() creates text fields only for the entry rows currently visible, so any
 * change to the selection, the row count or the row scroll must be followed by rebuildWidgets().
 * renderContent() draws everything each frame and registers the click areas. apply() parses the
 * rows into Treasure entries and sends an EditTreasure payload, while the delete and test buttons
 * send a payload or a chat command. Chances are weights, shown as percentages of their sum.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.Treasure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Split editor for treasure loot tables. */
public class TreasureScreen extends PanelScreen {

    /**
     * Pixel height of one row in both lists; the treasure list also uses the literal 22 for its
     * fills and hover checks, so both must change together.
     */
    private static final int ROW = 22;
    private static final int LIST_W = 150;

    /**
     * Entry being edited: the item is held with count 1, and count and chance are the raw text of
     * their fields, parsed only through countOf and chanceOf.
     */
    private static final class Row {
        ItemStack item; String count; String chance;
        Row(ItemStack i, String c, String p) { item = i; count = c; chance = p; }
    }

    /**
     * Null means nothing is selected; init() then adds no widgets, and renderContent() shows only
     * a prompt on the right.
     */
    @Nullable private String selectedId;
    /**
     * True for an id from Ids.random() that apply() has not yet sent; while set, the delete and
     * test buttons are hidden.
     */
    private boolean isNew;
    private String name = "";
    private ItemStack icon = ItemStack.EMPTY;
    /**
     * Any negative value is drawn as the default label; otherwise it is shown as #RRGGBB.
     */
    private int color = -1;
    private final List<Row> rows = new ArrayList<>();
    /**
     * listScroll and rowScroll are the index of the first visible treasure and entry row; each is
     * clamped again where it is used.
     */
    private int listScroll;
    private int rowScroll;
    private Component message = Component.empty();

    /**
     * Starts on the first treasure if the book has any, so the editor is never empty when
     * treasures exist.
     */
    public TreasureScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.treasure.title"), parent, 560, 320);
        if (!ClientQuestData.book.treasures.isEmpty())
            select(ClientQuestData.book.treasures.getFirst());
    }

    /**
     * Runs the basic constructor first, then switches to selectId if it exists; newBox is applied
     * last, so a fresh box replaces any selection.
     */
    public TreasureScreen(@Nullable Screen parent, @Nullable String selectId, boolean newBox) {
        this(parent);
        Treasure t = selectId == null ? null : ClientQuestData.book.treasure(selectId);
        if (t != null) select(t);
        if (newBox) {
            selectedId = Ids.random(); isNew = true;
            name = ""; icon = new ItemStack(Items.CHEST);
            color = -1; rows.clear();
        }
    }

    /**
     * Splits each entry's stack into a count-1 display item and count text, e.g. a stack of 3 with
     * chance 12.5 becomes "3" and "12.50".
     */
    private void select(Treasure t) {
        selectedId = t.id(); isNew = false;
        name = t.name(); icon = t.icon(); color = t.color();
        rows.clear();
        for (Treasure.Entry e : t.entries())
            rows.add(new Row(e.item().copyWithCount(1),
                    String.valueOf(e.item().getCount()), format(e.chance())));
        rowScroll = 0;
    }

    private void createNew() {
        selectedId = Ids.random(); isNew = true;
        name = ""; icon = new ItemStack(Items.CHEST); color = -1; rows.clear();
        rowScroll = 0;
        // Needed because this runs from a button during rendering; the constructors skip it
        // because init() still runs when the screen opens.
        rebuildWidgets();
    }

    /**
     * Whole numbers print without decimals (25.0 gives "25"), others with two places in ROOT
     * locale (12.5 gives "12.50").
     */
    private static String format(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d)
                : String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    /**
     * Left margin of 12, then the treasure list, then a gap of 12.
     */
    private int editX() { return px + 12 + LIST_W + 12; }
    private int editW() { return pw - 24 - LIST_W - 12; }
    /**
     * With ph = 320 this gives (320 - 134) / 22 = 8 rows, and it is at least 1 however small the
     * panel is.
     */
    private int visibleRows() { return Math.max(1, (ph - 28 - 106) / ROW); }

    @Override
    protected void init() {
        super.init();
        if (selectedId == null) return;
        int x = editX(), w = editW();

        // Narrowed by 220 so that it ends 6 pixels before the colour box drawn at w - 214.
        Fields.Text nameBox = new Fields.Text(font, x, py + 40, w - 150 - 70, 18,
                name, 64).hint(Component.translatable("velvevo.treasure.name"));
        nameBox.setResponder(s -> name = s);
        addRenderableWidget(nameBox);

        int listY = py + 86;
        int vis = visibleRows();
        // Keeps the window inside the list after rows are removed, e.g. 10 rows with 8 visible
        // allows a scroll of 0 to 2.
        rowScroll = Mth.clamp(rowScroll, 0, Math.max(0, rows.size() - vis));
        // Field positions match the row y in renderContent(), so the field at screen row i edits
        // row i + rowScroll.
        for (int i = 0; i < vis && i + rowScroll < rows.size(); i++) {
            Row r = rows.get(i + rowScroll);
            int ry = listY + 1 + i * ROW;

            Fields.Text count = new Fields.Text(font, x + w - 150, ry + 2, 40, 16,
                    r.count, 4);
            // Digits only and at most 4 characters; countOf later turns out-of-range values into 1
            // to 2304.
            count.setFilter(s -> s.isEmpty() || s.matches("\\d+"));
            // Writes straight into the Row, so typed text survives the fields being recreated on
            // rebuild.
            count.setResponder(s -> r.count = s);
            addRenderableWidget(count);

            Fields.Text chance = new Fields.Text(font, x + w - 104, ry + 2, 46, 16,
                    r.chance, 7);
            // Accepts a decimal point or comma with optional digits on either side, e.g. "12,",
            // ".5" or "7".
            chance.setFilter(s -> s.isEmpty() || s.matches("\\d*([.,]\\d*)?"));
            chance.setResponder(s -> r.chance = s);
            addRenderableWidget(chance);
        }
    }

    /**
     * The comma becomes a dot; text that does not parse, such as "" or ".", counts as 0.
     */
    private double chanceOf(Row r) {
        try { return Math.max(0, Double.parseDouble(r.chance.replace(',', '.'))); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Empty text gives 1, "0" gives 1, and "5000" is clamped to 2304.
     */
    private int countOf(Row r) {
        try { return Mth.clamp(Integer.parseInt(r.count), 1, 9 * 256); }
        catch (NumberFormatException e) { return 1; }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // treasure list
        int lx = px + 12, ly = py + 28, lh = ph - 28 - 32;
        Ui.inset(g, lx, ly, LIST_W, lh);
        List<Treasure> treasures = ClientQuestData.book.treasures;
        int vis = (lh - 2) / ROW;
        // Clamped here, not when scrolling, so mouseScrolled can overshoot and be pulled back on
        // the next frame.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, treasures.size() - vis));
        for (int i = 0; i < vis && i + listScroll < treasures.size(); i++) {
            Treasure t = treasures.get(i + listScroll);
            int ry = ly + 1 + i * ROW;
            boolean sel = t.id().equals(selectedId);
            boolean hover = mx >= lx && mx < lx + LIST_W && my >= ry && my < ry + 22 - 1;
            Ui.fill(g, lx + 1, ry, LIST_W - 2, 22 - 1,
                    sel ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
            if (sel) Ui.fill(g, lx + 1, ry, 2, 22 - 1, Ui.PURPLE);
            Ui.item(g, t.displayIcon(), lx + 12, ry + 10, 14);
            g.drawString(font, Ui.ellipsize(font, t.name(), LIST_W - 32), lx + 23,
                    ry + 3, Ui.TEXT, false);
            g.drawString(font, Component.translatable("velvevo.treasure.entries",
                    t.entries().size()), lx + 23, ry + 12, Ui.TEXT_MUTED, false);
            // Click areas are registered while drawing, so only rows drawn this frame can be
            // selected.
            hit(lx + 1, ry, LIST_W - 2, 22 - 1, () -> { select(t); rebuildWidgets(); });
        }
        if (treasures.isEmpty())
            g.drawString(font, Component.translatable("velvevo.treasure.none"), lx + 6, ly + 6,
                    Ui.TEXT_MUTED, false);

        iconButton(g, lx, py + ph - 28, LIST_W, 16, Icon.PLUS,
                Component.translatable("velvevo.treasure.new"), mx, my, Ui.Style.NEBULA, Ui.PURPLE,
                this::createNew);

        int x = editX(), w = editW();
        if (selectedId == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.treasure.select"),
                    x + w / 2, py + ph / 2 - 10, Ui.TEXT_MUTED);
            return;
        }

        // name + colour + icon
        label(g, Component.translatable("velvevo.treasure.name"), x, py + 29);
        label(g, Component.translatable("velvevo.treasure.color"), x + w - 214, py + 29);
        int cbx = x + w - 214;
        // The whole 66x20 colour box is both the hover area and the click area.
        boolean overColor = mx >= cbx && mx < cbx + 66 && my >= py + 38 && my < py + 58;
        Ui.inset(g, cbx, py + 38, 66, 20, overColor ? Ui.ROW_HOVER : Ui.DEEP);
        g.renderItem(ColorDialog.preview(color), cbx + 2, py + 40);
        // The colour text is drawn brightened, with alpha forced to opaque because the stored
        // colour is plain RGB.
        g.drawString(font, color < 0 ? Component.translatable("velvevo.color.default").getString()
                : String.format("#%06X", color),
                cbx + 20, py + 44, color < 0 ? Ui.TEXT_MUTED : Ui.brighten(0xFF000000 | color, 0.35f), false);
        hit(cbx, py + 38, 66, 20,
                () -> minecraft.setScreen(new ColorDialog(this, color, c -> color = c)));

        label(g, Component.translatable("velvevo.edit.icon"), x + w - 140, py + 29);
        // A picked icon is stored as a count-1 copy; an empty icon shows the automatic label
        // instead of an item name.
        selectBox(g, x + w - 140, py + 38, 140,
                icon, icon.isEmpty() ? Component.translatable("velvevo.edit.icon_auto")
                        : icon.getHoverName(), mx, my,
                () -> Pickers.items(this, s -> icon = s.copyWithCount(1)));

        // entry table header
        int hy = py + 72;
        g.drawString(font, Component.translatable("velvevo.treasure.col.item"), x + 4, hy,
                Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.treasure.col.count"), x + w - 150, hy,
                Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.treasure.col.chance"), x + w - 104, hy,
                Ui.TEXT_DIM, false);
        g.drawString(font, "=", x + w - 52, hy, Ui.TEXT_DIM, false);

        int listY = py + 86;
        int shownRows = visibleRows();
        Ui.inset(g, x, listY, w, shownRows * ROW + 2);
        // Summed once per frame; every percentage and the sum line below use this same total.
        double total = rows.stream().mapToDouble(this::chanceOf).sum();
        for (int i = 0; i < shownRows && i + rowScroll < rows.size(); i++) {
            Row r = rows.get(i + rowScroll);
            int ry = listY + 1 + i * ROW;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, Ui.ROW);
            Ui.slot(g, x + 3, ry + 1);
            g.renderItem(r.item, x + 4, ry + 2);
            g.drawString(font, Ui.ellipsize(font, r.item.getHoverName().getString(), w - 190),
                    x + 25, ry + 7, Ui.TEXT, false);
            // Chances 10 and 30 give a total of 40, so the rows show 25.0% and 75.0%; a total of 0
            // shows 0% everywhere.
            double pct = total <= 0 ? 0 : chanceOf(r) / total * 100;
            String p = String.format(java.util.Locale.ROOT, "%.1f%%", pct);
            g.drawString(font, p, x + w - 44, ry + 7,
                    pct > 0 ? Ui.GOLD : Ui.TEXT_MUTED, false);
            // The absolute index is captured per row because i keeps changing in the loop; init()
            // re-clamps rowScroll after the removal.
            int idx = i + rowScroll;
            iconButton(g, x + w - 16, ry + 4, 13, 13, Icon.CROSS, Component.empty(),
                    mx, my, Ui.Style.DANGER, Ui.RED, () -> { rows.remove(idx); rebuildWidgets(); });
            // Bar width is proportional to the percentage and capped at the full width of the text
            // column.
            Ui.fill(g, x + 25, ry + 17, (int) ((w - 190) * Math.min(1, pct / 100)), 2,
                    Ui.withAlpha(Ui.GOLD, 160));
        }
        if (rows.isEmpty())
            g.drawString(font, Component.translatable("velvevo.treasure.empty"),
                    x + 6, listY + 7, Ui.TEXT_MUTED, false);
        if (rows.size() > shownRows) {
            bar.render(g, x + w + 2, listY, shownRows * ROW + 2,
                    rowScroll, rows.size() - shownRows, shownRows, rows.size(), mx, my);
        }

        int ay = listY + shownRows * ROW + 6;
        iconButton(g, x, ay, 110, 16, Icon.PLUS,
                Component.translatable("velvevo.treasure.add"), mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
                () -> Pickers.items(this, s -> {
                    // New rows start with count 1 and weight 10, and the scroll jumps to the end
                    // so the new row is visible.
                    rows.add(new Row(s.copyWithCount(1), "1", "10"));
                    rowScroll = Math.max(0, rows.size() - visibleRows());
                    rebuildWidgets();
                }));

        String sum = String.format(java.util.Locale.ROOT, "%s %s%%",
                Component.translatable("velvevo.treasure.sum").getString(), format(total));
        // The tolerance covers floating-point error; weights of 33.33 x 3 sum to 99.99, which is
        // not exact and shows the normalized note.
        boolean exact = Math.abs(total - 100.0) < 0.001;
        g.drawString(font, sum, x + 118, ay + 4, exact ? Ui.GREEN : Ui.GOLD, false);
        if (!exact && !rows.isEmpty()) {
            Component norm = Component.translatable("velvevo.treasure.normalized");
            int nx = x + 124 + font.width(sum);
            int nw = x + w - nx;
            g.drawString(font, Ui.ellipsize(font, norm.getString(), nw),
                    nx, ay + 4, Ui.TEXT_MUTED, false);
            // The full note appears as a tooltip only when it had to be shortened and is hovered.
            if (font.width(norm) > nw
                    && mx >= nx && mx < x + w && my >= ay && my < ay + 14)
                tooltip(norm);
        }

        // save / delete / test
        int by = py + ph - 24;
        g.drawString(font, message, px + pw - 12 - font.width(message), py + 7, Ui.TEXT, false);
        button(g, px + pw - 12 - 96, by, 96, 16, Component.translatable("velvevo.treasure.apply"),
                mx, my, Ui.Style.SUCCESS, this::apply);
        button(g, px + pw - 12 - 182, by, 84, 16, Component.translatable("gui.back"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
        if (!isNew && selectedId != null) {
            // Space between the start of the edit column and the back button, split into two
            // buttons with a 4-pixel gap; under 64 pixels each, they show icons only.
            int space = px + pw - 12 - 182 - 4 - editX();
            int bw = Math.min(96, (space - 4) / 2);
            Component del = Component.translatable("velvevo.edit.delete");
            Component test = Component.translatable("velvevo.treasure.test_crate");
            boolean iconsOnly = bw < 64;
            int dx = editX(), tx = dx + bw + 4;
            iconButton(g, dx, by, bw, 16, Icon.TRASH,
                    iconsOnly ? Component.empty() : Component.literal(Ui.ellipsize(font, del.getString(), bw - 20)),
                    mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> {
                        PacketDistributor.sendToServer(new Payloads.DeleteTreasure(selectedId));
                        // Clears the local selection right after sending, so the editor shows the
                        // select prompt.
                        selectedId = null; rows.clear(); rebuildWidgets();
                    });
            // Copied into a local so the command uses the id shown when the button was drawn.
            String crateId = selectedId;
            iconButton(g, tx, by, bw, 16, Icon.STAR,
                    iconsOnly ? Component.empty() : Component.literal(Ui.ellipsize(font, test.getString(), bw - 20)),
                    mx, my, Ui.Style.NEBULA, Ui.PURPLE,
                    () -> minecraft.player.connection.sendCommand(
                            "velvevo crate give @s " + crateId));
            if (my >= by && my < by + 16) {
                if (mx >= dx && mx < dx + bw && (iconsOnly || font.width(del) > bw - 20))
                    tooltip(del);
                if (mx >= tx && mx < tx + bw && (iconsOnly || font.width(test) > bw - 20))
                    tooltip(test);
            }
        }
    }

    /**
     * Checks for a selection, a non-blank name and at least one row, reporting failure through
     * message; rows are then rebuilt as stacks with the parsed count and weight.
     */
    private void apply() {
        if (selectedId == null) return;
        if (name.isBlank()) {
            message = Component.translatable("velvevo.error.name_required")
                    .withStyle(s -> s.withColor(Ui.RED)); return;
        }
        if (rows.isEmpty()) {
            message = Component.translatable("velvevo.treasure.empty")
                    .withStyle(s -> s.withColor(Ui.RED)); return;
        }
        List<Treasure.Entry> entries = new ArrayList<>();
        for (Row r : rows)
            entries.add(new Treasure.Entry(r.item.copyWithCount(countOf(r)), chanceOf(r)));
        Treasure t = new Treasure(selectedId, name.trim(), icon, entries, color);
        PacketDistributor.sendToServer(new Payloads.EditTreasure(t));
        // Once sent, the treasure counts as existing, so delete and test appear from the next
        // frame.
        isNew = false;
        message = Component.translatable("velvevo.treasure.applied")
                .withStyle(s -> s.withColor(Ui.GREEN));
    }

    private final Scrollbar bar = new Scrollbar();

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A left click on the scrollbar starts a drag and jumps straight to the clicked position.
        if (button == 0 && bar.mouseClicked(mx, my, rowScroll)) {
            setRowScroll(bar.drag(my));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (bar.isDragging()) {
            setRowScroll(bar.drag(my));
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        bar.release();
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Rebuilds only on an actual change, so drag events that keep the same row do not recreate the
     * text fields.
     */
    private void setRowScroll(int value) {
        if (value != rowScroll) {
            rowScroll = value;
            rebuildWidgets();
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Horizontal-only wheel motion is passed on unchanged.
        if (sy == 0) return super.mouseScrolled(mx, my, sx, sy);
        // Wheel up (sy > 0) moves one row toward the start.
        int d = sy > 0 ? -1 : 1;
        // Left of the edit column the treasure list scrolls, and only its lower bound is checked
        // here; on the right the row scroll is clamped and the fields are rebuilt.
        if (mx < editX())
            listScroll = Math.max(0, listScroll + d);
        else {
            rowScroll = Mth.clamp(rowScroll + d, 0, Math.max(0, rows.size() - visibleRows()));
            rebuildWidgets();
        }
        return true;
    }
}
