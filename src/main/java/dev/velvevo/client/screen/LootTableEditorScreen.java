/*
 * Edits a loot table on the client. A model parsed from JSON holds the pools and their entries;
 * the left column lists the pools and the right column edits the selected one. init creates the
 * text boxes, each bound by a lambda straight to a string field of the model. renderContent draws
 * everything else and registers click areas on every frame. Structural changes, such as adding or
 * removing pools or entries, switching pool or scrolling the entry rows, call rebuildWidgets so
 * the boxes match the new layout. A static reference lets the server payload handlers reach the
 * open editor, and the type picker is a modal overlay that intercepts clicks, Esc and scrolling.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonObject;

import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.client.LootTableModel;
import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Loot table editor screen: pools, the entries inside them, and drop-chance percentages. */
public class LootTableEditorScreen extends PanelScreen {

    /**
     * Pixel height of an entry row and of a pool-list row, and the pool column's width; every
     * column position below is derived from these.
     */
    private static final int ROW = 18;
    private static final int POOL_ROW = 20;
    private static final int LIST_W = 112;

    /** The loot types offered on the type picker. */
    private static final List<String> TYPES = List.of(
            "minecraft:chest", "minecraft:entity", "minecraft:block", "minecraft:fishing",
            "minecraft:archaeology", "minecraft:gift", "minecraft:generic");

    /**
     * Editor that the static payload handlers deliver to; set on each init and cleared in removed
     * only while it still points at this instance.
     */
    @Nullable
    private static LootTableEditorScreen current;

    /**
     * Bound to the id text box, so it may be blank or unparseable until save checks it.
     */
    private String tableId;
    private LootTableModel model;
    /**
     * Appears-on targets; replaced by a fresh empty list whenever a different loot type is chosen.
     */
    private List<LootTargetScreen.Target> targets;
    /**
     * Selected pool; pool() treats any out-of-range value as no selection.
     */
    private int poolIndex;
    /**
     * First visible pool row; mouseScrolled bounds it only at zero, so renderContent applies the
     * upper limit each frame.
     */
    private int poolScroll;
    /**
     * First visible entry row, counting the trailing add row; clamped in init and setRowScroll.
     */
    private int rowScroll;
    /**
     * True while the table JSON is still expected from the server; pool widgets, save and the JSON
     * handoff hold back until onData clears it.
     */
    private boolean waiting;
    /** Modal type gallery, drawn over the screen. */
    private boolean typePicker;
    /**
     * Scrollbar for the entry rows only; the pool list scrolls by wheel alone.
     */
    private final Scrollbar bar = new Scrollbar();

    public LootTableEditorScreen(@Nullable Screen parent, String tableId, @Nullable String json) {
        super(Component.translatable("velvevo.loot.editor.title"), parent, 600, 2000);
        this.tableId = tableId;
        // Only a non-empty id without JSON waits; an empty id with null JSON opens a new table at
        // once.
        this.waiting = json == null && !tableId.isEmpty();
        // The model is parsed now even while waiting, and onData replaces it when the data
        // arrives.
        this.model = LootTableModel.parse(json);
        // Existing targets come from the client's cached injections for this id; an unparseable id
        // hands null to fromJson.
        ResourceLocation id = ResourceLocation.tryParse(tableId);
        this.targets = LootTargetScreen.fromJson(
                id == null ? null : ClientRecipeStatus.loot.injections().get(id));
    }

    /** Server → client: the requested table's data arrived. */
    public static void onData(Payloads.LootTableData data) {
        LootTableEditorScreen s = current;
        // Data is dropped when no editor is open, nothing is awaited, or the id differs, e.g.
        // after the id box was retyped, in which case the editor keeps waiting.
        if (s == null || !s.waiting || !data.id().equals(s.tableId)) return;
        s.waiting = false;
        s.model = LootTableModel.parse(data.json());
        // Selection resets to the first pool, and rebuildWidgets reruns init so the pool boxes now
        // get created.
        s.poolIndex = 0;
        s.rebuildWidgets();
    }

    /** Server → client: result of a save. */
    public static void onResult(Payloads.RecipeJsonResult result) {
        LootTableEditorScreen s = current;
        // Success shows the server message inside a translated info line; failure shows the raw
        // message cut to the panel width less 24 px of margins.
        if (s == null) return;
        if (result.ok()) s.info(Component.translatable("velvevo.loot.json.saved", result.message()));
        else s.error(Component.literal(
                Ui.ellipsize(Minecraft.getInstance().font, result.message(), s.pw - 24)));
    }

    @Nullable
    private LootTableModel.Pool pool() {
        // Null when there are no pools or the index is past the end, e.g. after the only pool is
        // deleted.
        return poolIndex >= 0 && poolIndex < model.pools.size() ? model.pools.get(poolIndex) : null;
    }

    /** Right-hand editor column (selected pool and its entries). */
    private int editX() { return px + 12 + LIST_W + 12; }
    /**
     * Width left after both 12 px margins, the pool list and the 12 px gap; e.g. pw 600 gives 600
     * − 24 − 112 − 12 = 452.
     */
    private int editW() { return pw - 24 - LIST_W - 12; }
    /** Type-button width, capped at half the row so it leaves room for the id box. */
    private int typeW() { return Math.min(210, (pw - 24) / 2 - 6); }

    /**
     * The entry list starts 98 px below the panel top.
     */
    private int listY() { return py + 98; }
    /**
     * The list stops 36 px above the panel bottom, leaving room for the footer buttons.
     */
    private int listBottom() { return py + ph - 36; }

    private int visibleRows() {
        // The 2 px inset border is subtracted; the minimum of 1 keeps loops and clamps valid on
        // short panels. E.g. ph 300: 300 − 36 − 98 − 2 = 164, and 164 / 18 gives 9 rows.
        return Math.max(1, (listBottom() - listY() - 2) / ROW);
    }

    @Override
    protected void init() {
        super.init();
        // Set on every init, including rebuilds and the return from a child screen.
        current = this;
        int x = px + 12;
        int w = pw - 24;

        // table id (free text, with a file-name hint)
        Fields.Text id = new Fields.Text(font, x, py + 26, w - typeW() - 10, 18, tableId, 256)
                .hint(Component.translatable("velvevo.loot.editor.id_hint"));
        // Typing writes straight into tableId, so save and the JSON button use the typed id rather
        // than the one the editor opened with.
        id.setResponder(s -> tableId = s);
        addRenderableWidget(id);

        // No pool widgets while the gallery is up or the table is still loading.
        if (typePicker || waiting) return;

        // pool-level fields for the selected pool
        LootTableModel.Pool p = pool();
        // Without a selected pool, only the id box exists.
        if (p == null) return;
        int ex = editX();
        int ew = editW();
        // Rolls and chance only get boxes when the model marks them editable;
        // otherwise the label shows they are JSON-only.
        if (p.rollsEditable) {
            // Min box at rollsX and max box 38 px further right; renderContent draws the dash
            // between them at rollsX + 29.
            addRenderableWidget(number(rollsX(), py + 66, 26, p.rollsMin, 3, s -> p.rollsMin = s));
            addRenderableWidget(number(rollsX() + 38, py + 66, 26, p.rollsMax, 3, s -> p.rollsMax = s));
        }
        if (p.chanceEditable) {
            // The box ends at ex + ew − 24, clear of the 16 px delete-pool button at the right
            // edge.
            Fields.Text ch = new Fields.Text(font, ex + ew - 20 - 44, py + 66, 40, 16, p.chance, 7);
            // Accepts empty input or a decimal number using either '.' or ',' as the separator,
            // e.g. "12,5".
            ch.setFilter(s -> s.isEmpty() || s.matches("\\d*([.,]\\d*)?"));
            ch.setResponder(s -> p.chance = s);
            addRenderableWidget(ch);
        }

        // entry rows — simple drops get min/max boxes, every entry gets a weight box
        int vis = visibleRows();
        // The upper limit counts the add row, so it is entries + 1 − visible; e.g. 12 entries and
        // 9 visible rows allow offsets 0 to 4.
        rowScroll = Mth.clamp(rowScroll, 0, Math.max(0, p.entries.size() + 1 - vis));
        // Boxes are made only for visible entry rows; the add row gets none.
        for (int i = 0; i < vis && i + rowScroll < p.entries.size(); i++) {
            LootTableModel.Entry e = p.entries.get(i + rowScroll);
            // Same row geometry as the entry loop in renderContent, so the boxes sit on the drawn
            // rows.
            int ry = listY() + 1 + i * ROW;
            // Advanced entries get only a weight box; their counts stay in the JSON.
            if (e.simple) {
                addRenderableWidget(number(colMin(), ry + 1, 30, e.min, 4, s -> e.min = s));
                addRenderableWidget(number(colMax(), ry + 1, 30, e.max, 4, s -> e.max = s));
            }
            addRenderableWidget(number(colWeight(), ry + 1, 36, e.weight, 5, s -> e.weight = s));
        }
    }

    // columns of the entry table
    private int rollsX() {
        // Starts after the pool header and the rolls label plus 6 px, which is where renderContent
        // draws them.
        return editX() + font.width(Component.translatable("velvevo.loot.editor.pool",
                poolIndex + 1)) + 14 + font.width(Component.translatable("velvevo.loot.editor.rolls")) + 6;
    }
    /**
     * Min, max and weight columns are measured from the right edge, 42 px apart, so they stay
     * aligned with the chance and delete columns at any width.
     */
    private int colMin() { return editX() + editW() - 190; }
    private int colMax() { return editX() + editW() - 148; }
    private int colWeight() { return editX() + editW() - 106; }

    /** A digits-only micro box — every number in the editor goes through this shape. */
    private Fields.Text number(int x, int y, int w, String value, int max,
                               Consumer<String> onChange) {
        Fields.Text t = new Fields.Text(font, x, y, w, 16, value, max);
        // Only digits pass, and empty input is allowed, so clearing a box hands an empty string to
        // the model.
        t.setFilter(s -> s.matches("\\d*"));
        t.setResponder(onChange);
        return t;
    }

    @Override
    public void removed() {
        super.removed();
        // The check keeps a newer editor registered if it has already replaced this one.
        if (current == this) current = null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        /* ── header: id + type picker + appears-on targets ───────────────────
         * Every widget here is visually dead while the gallery is up — hover tints,
         * highlights and tooltips included. */
        boolean blocked = typePicker;
        // While the picker is open the pointer becomes (−1, −1), which fails every hover test
        // below, so no tint or tooltip appears behind the popup.
        int qx = blocked ? -1 : mx;
        int qy = blocked ? -1 : my;
        // Tooltip region matches the id box: left margin to 10 px before the type button, 18 px
        // tall.
        if (qx >= x && qx < x + w - typeW() - 10 && qy >= py + 26 && qy < py + 44) {
            tooltip(Component.translatable("velvevo.loot.json.id"));
        }
        int tw = typeW();
        int tx = x + w - tw;
        boolean overType = qx >= tx && qx < tx + tw
                && qy >= py + 26 && qy < py + 44;
        Ui.inset(g, tx, py + 26, tw, 18, overType ? Ui.ROW_HOVER : Ui.DEEP);
        g.renderItem(typeIcon(model.type), tx + 2, py + 27);
        Component typeLabel = Component.translatable("velvevo.loot.editor.type").append(": ")
                .append(typeName(model.type));
        g.drawString(font, Ui.ellipsize(font, typeLabel.getString(), tw - 34), tx + 22, py + 31, Ui.TEXT, false);
        Icon.CHEVRON_DOWN.draw(g, tx + tw - 11, py + 33, 1, Ui.ACCENT);
        // Opening the picker rebuilds the widgets, and init then adds only the id box.
        if (!blocked) hit(tx, py + 26, tw, 18, () -> {
            typePicker = true;
            rebuildWidgets();
        });

        // appears-on button, only for types that support targets
        if (LootTargetScreen.supports(model.type)) {
            // An empty target list uses a type-specific "none" key; otherwise the label shows the
            // count and the comma-joined names, trimmed to the button width less its icon area.
            Component label = targets.isEmpty()
                    ? Component.translatable("velvevo.loot.editor.appears_none." + LootTargetScreen.shortType(model.type))
                    : Component.translatable("velvevo.loot.editor.appears", targets.size(), summary());
            iconButton(g, tx, py + 48, tw, 16, Icon.LINK, Component.literal(Ui.ellipsize(font,
                            label.getString(), tw - 22)), qx, qy, targets.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.PRIMARY,
                            Ui.ACCENT, () -> {
                // The target screen gets the current list, and its callback replaces targets with
                // the result.
                if (!blocked) minecraft.setScreen(new LootTargetScreen(this, model.type, targets, l -> targets = l));
            });
            if (qx >= tx && qx < tx + tw && qy >= py + 48 && qy < py + 64) {
                tooltip(Component.translatable("velvevo.loot.editor.appears_tip." + LootTargetScreen.shortType(model.type)));
            }
        }

        // While loading, only the header, a message and the footer are drawn; the footer then
        // hands null JSON to the JSON screen.
        if (waiting) {
            g.drawCenteredString(font, Component.translatable("velvevo.loot.loading"),
                    px + pw / 2, py + ph / 2, Ui.TEXT_MUTED);
            footer(g, qx, qy);
            return;
        }

        /* ── left: pool list ─────────────────────────────────────────────────*/
        int lx = x;
        int ly = py + 66;
        // The pool column runs from py + 66 down to listBottom, i.e. ph − 102 tall.
        int lh = listBottom() - ly;
        Ui.header(g, font, Component.translatable("velvevo.loot.editor.pools"), lx, py + 52, Ui.ACCENT);
        // A new pool starts with an empty raw JSON object, becomes selected, and its entry scroll
        // resets.
        iconButton(g, lx + LIST_W - 16, py + 48, 16, 14, Icon.PLUS, Component.empty(), qx, qy, Ui.Style.SUCCESS, Ui.GREEN, () -> {
            if (blocked) return;
            LootTableModel.Pool np = new LootTableModel.Pool();
            np.raw = new JsonObject();
            model.pools.add(np);
            poolIndex = model.pools.size() - 1;
            rowScroll = 0;
            rebuildWidgets();
        });
        if (qx >= lx + LIST_W - 16 && qx < lx + LIST_W && qy >= py + 48 && qy < py + 62) {
            tooltip(Component.translatable("velvevo.loot.editor.add_pool"));
        }
        Ui.inset(g, lx, ly, LIST_W, lh);
        // Pool rows that fit inside the inset; e.g. lh 198 gives 196 / 20 = 9 rows.
        int vis = Math.max(1, (lh - 2) / POOL_ROW);
        poolScroll = Mth.clamp(poolScroll, 0, Math.max(0, model.pools.size() - vis));
        for (int i = 0; i < vis && i + poolScroll < model.pools.size(); i++) {
            int idx = i + poolScroll;
            LootTableModel.Pool pp = model.pools.get(idx);
            int ry = ly + 1 + i * POOL_ROW;
            boolean sel = idx == poolIndex;
            // The hover band ends one pixel early, matching the 1 px gap between filled rows.
            boolean hover = qx >= lx && qx < lx + LIST_W && qy >= ry && qy < ry + POOL_ROW - 1;
            Ui.fill(g, lx + 1, ry, LIST_W - 2, POOL_ROW - 1,
                    sel ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
            // A 2 px accent stripe on the left marks the selected pool.
            if (sel) Ui.fill(g, lx + 1, ry, 2, POOL_ROW - 1, Ui.ACCENT);
            g.drawString(font, Component.translatable("velvevo.loot.editor.pool", idx + 1),
                    lx + 6, ry + 2, Ui.TEXT, false);
            g.drawString(font, Ui.ellipsize(font,
                            Component.translatable("velvevo.treasure.entries", pp.entries.size()).getString(), LIST_W - 10),
                    lx + 6, ry + 11, Ui.TEXT_MUTED, false);
            // Clicking selects the pool, resets the entry scroll and rebuilds so init binds boxes
            // to the new pool.
            if (!blocked) hit(lx + 1, ry, LIST_W - 2, POOL_ROW - 1, () -> {
                poolIndex = idx; rowScroll = 0; rebuildWidgets();
            });
        }

        /* ── right: selected pool ────────────────────────────────────────────*/
        LootTableModel.Pool p = pool();
        int ex = editX();
        int ew = editW();
        if (p == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.loot.editor.no_pool"),
                    ex + ew / 2, py + 110, Ui.TEXT_MUTED);
            footer(g, qx, qy);
            return;
        }

        Component poolName = Component.translatable("velvevo.loot.editor.pool", poolIndex + 1);
        Ui.header(g, font, poolName, ex, py + 70, Ui.ACCENT);
        // Same start as rollsX() minus the label width and its 6 px gap, so the label and the
        // boxes line up.
        int rlx = ex + font.width(poolName) + 14;
        g.drawString(font, Component.translatable("velvevo.loot.editor.rolls"), rlx, py + 70, Ui.TEXT_DIM, false);
        // The rolls tooltip covers the label and both range boxes.
        if (p.rollsEditable) {
            g.drawString(font, "–", rollsX() + 29, py + 70, Ui.TEXT_DIM, false);
            // The hover area runs to rollsX() + 64, the right edge of the max box (38 + 26).
            if (qx >= rlx && qx < rollsX() + 64 && qy >= py + 64 && qy < py + 84) {
                tooltip(Component.translatable("velvevo.loot.editor.rolls_tip"));
            }
        } else {
            g.drawString(font, Component.translatable("velvevo.loot.editor.json_only"),
                    rollsX(), py + 70, Ui.TEXT_MUTED, false);
        }
        Component chanceLabel = Component.translatable("velvevo.loot.editor.pool_chance");
        // The chance tooltip area starts at the label and runs across the chance box.
        int clx = ex + ew - 20 - 50 - font.width(chanceLabel);
        g.drawString(font, chanceLabel, clx, py + 70, Ui.TEXT_DIM, false);
        if (!p.chanceEditable) {
            g.drawString(font, Component.translatable("velvevo.loot.editor.json_only"),
                    ex + ew - 64, py + 70, Ui.TEXT_MUTED, false);
        }
        if (qx >= clx && qx < ex + ew - 20 && qy >= py + 64 && qy < py + 84) {
            tooltip(Component.translatable("velvevo.loot.editor.pool_chance_tip"));
        }
        iconButton(g, ex + ew - 16, py + 66, 16, 16, Icon.TRASH, Component.empty(), qx, qy, Ui.Style.DANGER, -19526, () -> {
            if (blocked) return;
            // Selection moves back to the previous pool, or stays at 0; e.g. deleting index 2 of 3
            // selects index 1, and deleting the last pool leaves pool() null.
            model.pools.remove(poolIndex);
            poolIndex = Math.max(0, poolIndex - 1);
            rowScroll = 0;
            rebuildWidgets();
        });
        if (qx >= ex + ew - 16 && qx < ex + ew && qy >= py + 66 && qy < py + 82) {
            tooltip(Component.translatable("velvevo.loot.editor.remove_pool"));
        }

        // entry column headers
        int hy = listY() - 10;
        g.drawString(font, Component.translatable("velvevo.treasure.col.item"), ex + 4, hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.loot.editor.min"), colMin() + 2, hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.loot.editor.max"), colMax() + 2, hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.loot.editor.weight"), colWeight() + 2, hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.loot.editor.chance"), ex + ew - 60, hy, Ui.TEXT_DIM, false);
        // One weight tooltip covers the min, max, weight and chance headers.
        if (qx >= colMin() && qx < ex + ew && qy >= hy - 2 && qy < hy + 10) {
            tooltip(Component.translatable("velvevo.loot.editor.weight_tip"));
        }

        // entry rows
        int shownRows = visibleRows();
        int entryY = listY();
        // The inset is sized to the visible rows plus its 2 px border, whatever the entry count.
        Ui.inset(g, ex, entryY, ew, shownRows * ROW + 2);
        double total = 0;
        // Every entry's weight counts, including off-screen rows; the fallback argument 1 matches
        // the per-row calculation.
        for (LootTableModel.Entry e : p.entries) total += LootTableModel.parseDouble(e.weight, 1);
        // The pool's own chance only scales the entry chances when it's editable.
        double poolChance = p.chanceEditable
                ? Math.min(100, LootTableModel.parseDouble(p.chance, 100)) / 100.0 : 1.0;
        // The extra row is the trailing "add" row, which also counts toward scrolling.
        int rowsTotal = p.entries.size() + 1; // trailing "add" row
        for (int i = 0; i < shownRows && i + rowScroll < rowsTotal; i++) {
            int idx = i + rowScroll;
            int ry = entryY + 1 + i * ROW;
            // The row at index entries.size() is always the add row.
            if (idx == p.entries.size()) {
                boolean hover = qx >= ex + 1 && qx < ex + ew - 1 && qy >= ry && qy < ry + ROW - 1;
                Ui.fill(g, ex + 1, ry, ew - 2, ROW - 1, hover ? Ui.ROW_HOVER : Ui.ROW);
                Icon.PLUS.draw(g, ex + 9, ry + 5, 1, Ui.GREEN);
                g.drawString(font, Component.translatable("velvevo.treasure.add"), ex + 25, ry + 5, Ui.GREEN, false);
                g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.loot.editor.hint").getString(),
                                ew - 140), ex + 30 + font.width(Component.translatable("velvevo.treasure.add")) + 10,
                        ry + 5, Ui.TEXT_MUTED, false);
                // Picking an item appends a simple entry and scrolls so the add row is the last
                // visible; e.g. 10 entries and 9 visible rows give 10 + 1 − 9 = 2.
                if (!blocked) hit(ex + 1, ry, ew - 2, ROW - 1, () -> Pickers.items(this, s -> {
                    p.entries.add(LootTableModel.Entry.item(s));
                    rowScroll = Math.max(0, p.entries.size() + 1 - visibleRows());
                    rebuildWidgets();
                }));
                continue;
            }
            LootTableModel.Entry e = p.entries.get(idx);
            Ui.fill(g, ex + 1, ry, ew - 2, ROW - 1, Ui.ROW);
            // Simple entries show their item and advanced ones a display icon; an empty stack
            // draws nothing.
            ItemStack icon = e.simple ? e.item : e.display.icon();
            if (!icon.isEmpty()) g.renderItem(icon, ex + 4, ry + 1);
            // Only simple entries can have their item swapped from the slot.
            boolean overSlot = qx >= ex + 3 && qx < ex + 21 && qy >= ry && qy < ry + ROW - 1;
            if (e.simple) {
                // The picked stack is stored as a one-count copy; amounts live in the min and max
                // boxes.
                if (!blocked) hit(ex + 3, ry, 18, ROW - 1, () -> Pickers.items(this, s -> e.item = s.copyWithCount(1)));
                if (overSlot) tooltip(Component.translatable("velvevo.loot.editor.change_item"));
            }
            String name = e.simple ? e.item.getHoverName().getString() : e.display.name();
            // The name may run to 6 px before the min column.
            int nameW = colMin() - 6 - (ex + 25);
            g.drawString(font, Ui.ellipsize(font, name, nameW), ex + 25, ry + 5,
                    e.simple ? Ui.TEXT : Ui.TEXT_DIM, false);
            if (!e.simple) {
                // Advanced entries have no count boxes; the note sits in the min column and
                // the tooltip covers the name and count cells.
                g.drawString(font, Component.translatable("velvevo.loot.editor.advanced"),
                        colMin() + 2, ry + 5, Ui.TEXT_MUTED, false);
                if (qx >= ex + 25 && qx < colWeight() && qy >= ry && qy < ry + ROW) {
                    tooltip(Component.translatable("velvevo.loot.editor.advanced_tip"));
                }
            } else {
                // The dash sits between the min box (30 px wide) and the max box 42 px to its
                // right.
                g.drawString(font, "–", colMin() + 33, ry + 5, Ui.TEXT_DIM, false);
            }
            // Chance = weight / total × 100 × pool chance, where pool chance is capped at 100 and
            // divided by 100; e.g. weights 3 and 1 at pool chance 50 give 3 / 4 × 100 × 0.5 =
            // 37.5. A total of zero or below shows 0.
            double pct = total <= 0 ? 0 : LootTableModel.parseDouble(e.weight, 1) / total * 100 * poolChance;
            // Values of 10 or more, and exactly 0, get no decimals, while smaller values get one;
            // Locale.ROOT keeps the dot. E.g. 37.5 shows "38%" and 2.5 shows "2.5%".
            String ps = pct >= 10 || pct == 0 ? String.format(Locale.ROOT, "%.0f%%", pct)
                    : String.format(Locale.ROOT, "%.1f%%", pct);
            g.drawString(font, ps, ex + ew - 22 - font.width(ps), ry + 5, pct > 0 ? Ui.GOLD : Ui.TEXT_MUTED, false);
            // Removes by the captured index; the rebuild reruns init, which clamps rowScroll to
            // the shorter list.
            iconButton(g, ex + ew - 16, ry + 2, 13, 13, Icon.CROSS, Component.empty(), qx, qy, Ui.Style.DANGER, Ui.RED, () -> {
                if (blocked) return;
                p.entries.remove(idx);
                rebuildWidgets();
            });
        }
        if (rowsTotal > shownRows) {
            // The maximum offset passed, rowsTotal − shownRows, matches the clamp used by init and
            // setRowScroll.
            bar.render(g, ex + ew + 2, entryY, shownRows * ROW + 2, rowScroll, rowsTotal - shownRows, shownRows, rowsTotal, qx, qy);
        }

        footer(g, qx, qy);
    }

    private String summary() {
        // Target names are joined with ", " for the appears-on label.
        List<String> names = targets.stream().map(t -> t.name).toList();
        return String.join(", ", names);
    }

    private void footer(GuiGraphics g, int mx, int my) {
        // Footer row sits 24 px above the panel bottom, inside the space that listBottom leaves.
        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"),
                mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
        iconButton(g, px + 12, by, 110, 16, Icon.BOOK, Component.translatable("velvevo.loot.editor.json"),
                mx, my, Ui.Style.NEBULA, Ui.PURPLE, () -> {
                    // Ignored while the picker is open.
                    if (typePicker) return;
                    // The JSON screen gets this editor's parent, not the editor itself, and gets
                    // null JSON while the table is still loading.
                    minecraft.setScreen(new LootJsonScreen(parent, tableId, waiting ? null : model.toJson()));
                });
    }

    /** Translated name for the types on the picker; any other type shows its raw id. */
    private static Component typeName(String type) {
        // Only ids listed in TYPES get a translated name, keyed by their short form; any other
        // type shows its id as typed.
        return TYPES.contains(type)
                ? Component.translatable("velvevo.loot.type." + LootTargetScreen.shortType(type))
                : Component.literal(type);
    }

    private static ItemStack typeIcon(String type) {
        // Any short type not listed here gets paper.
        return new ItemStack(switch (LootTargetScreen.shortType(type)) {
            case "chest" -> Items.CHEST;
            case "entity" -> Items.ZOMBIE_HEAD;
            case "block" -> Items.DIAMOND_PICKAXE;
            case "fishing" -> Items.FISHING_ROD;
            case "archaeology" -> Items.BRUSH;
            case "gift" -> Items.EMERALD;
            default -> Items.PAPER;
        });
    }

    /**
     * Clickable rectangle of one picker card and the action it runs.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Filled on each overlay frame and read by mouseClicked while the picker is open.
     */
    private final List<Hit> overlayHits = new ArrayList<>();

    /** Type gallery popup, with its own hit list. */
    @Override
    protected void renderOverlay(GuiGraphics g, int mx, int my) {
        // Cleared before the early return, so no card from an earlier frame stays clickable once
        // the picker is closed.
        overlayHits.clear();
        if (!typePicker) return;
        final int cols = 2;
        final int cardW = 170;
        final int cardH = 34;
        final int gap = 4;
        // Rows rounded up: 7 types in 2 columns give 4 rows.
        int rows = (TYPES.size() + cols - 1) / cols;
        // With 2 cards of 170 px, one 4 px gap and 8 px padding each side, the popup is 360 px
        // wide; with 4 rows it is 4 × 38 + 30 = 182 px tall.
        int w = cols * cardW + (cols - 1) * gap + 16;
        int h = rows * (cardH + gap) + 30;
        int x0 = (width - w) / 2;
        // Keeps the popup's top at least 4 px from the screen edge on short windows.
        int y0 = Math.max(4, (height - h) / 2);
        g.pose().pushPose();
        // Raised on the z axis so the popup draws above widgets and rendered items.
        g.pose().translate(0, 0, 600);
        // Translucent backdrop over the whole screen.
        g.fill(0, 0, width, height, 0x90000000);
        Ui.card(g, x0, y0, w, h);
        Ui.header(g, font, Component.translatable("velvevo.loot.editor.type_title"), x0 + 8, y0 + 8, Ui.ACCENT);
        for (int i = 0; i < TYPES.size(); i++) {
            String type = TYPES.get(i);
            int cx = x0 + 8 + (i % cols) * (cardW + gap);
            int cy = y0 + 24 + (i / cols) * (cardH + gap);
            boolean cur = type.equals(model.type);
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            Ui.inset(g, cx, cy, cardW, cardH, cur ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.DEEP));
            if (cur || hover) Ui.fill(g, cx + 1, cy + cardH - 2, cardW - 2, 1, Ui.ACCENT);
            Ui.slot(g, cx + 6, cy + 8);
            g.renderItem(typeIcon(type), cx + 7, cy + 9);
            g.drawString(font, typeName(type), cx + 30, cy + 7, Ui.TEXT, false);
            String desc = Component.translatable(
                    "velvevo.loot.type_desc." + LootTargetScreen.shortType(type)).getString();
            g.drawString(font, Ui.ellipsize(font, desc, cardW - 36), cx + 30, cy + 19, Ui.TEXT_MUTED, false);
            // The full description appears as a tooltip only when it had to be truncated.
            if (hover && font.width(desc) > cardW - 36) g.renderTooltip(font, Component.literal(desc), mx, my);
            // Choosing a different type clears the targets; choosing the current type again keeps
            // them.
            overlayHits.add(new Hit(cx, cy, cardW, cardH, () -> {
                if (!type.equals(model.type)) {
                    targets = new ArrayList<>(); // appears-on targets are per type
                }
                model.type = type;
                typePicker = false;
                // The rebuild brings the pool widgets back now that the picker is closed.
                rebuildWidgets();
            }));
        }
        g.pose().popPose();
    }

    private void save() {
        // The id is trimmed before parsing; a blank or unparseable id shows an error and nothing
        // is sent.
        ResourceLocation id = ResourceLocation.tryParse(tableId.trim());
        if (tableId.isBlank() || id == null) {
            error(Component.translatable("velvevo.loot.json.bad_id"));
            return;
        }
        // Nothing is sent while the model has not yet been filled from the server.
        if (waiting) return;
        // The parsed id's normalized string is sent, not the raw text.
        PacketDistributor.sendToServer(new Payloads.LootAdmin(Payloads.LootAdmin.SAVE_JSON, id.toString(), model.toJson()));
        // Appears-on targets are sent separately, and only when they changed.
        String inj = LootTargetScreen.supports(model.type) ? LootTargetScreen.toJson(targets) : "";
        String before = ClientRecipeStatus.loot.injections().getOrDefault(id, "");
        // INJECT goes out only when the serialized targets differ from the cached value for this
        // id.
        if (!inj.equals(before)) {
            PacketDistributor.sendToServer(new Payloads.LootAdmin(Payloads.LootAdmin.INJECT, id.toString(), inj));
        }
    }

    /** The gallery pops above the content: Esc / click-away close it instead of the
     *  whole screen. */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Every click is consumed while the picker is open: a card click plays the UI click sound
        // and runs its action, and any other click closes the picker.
        if (typePicker) {
            for (Hit h : overlayHits) {
                if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                    minecraft.getSoundManager().play(SimpleSoundInstance
                            .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                    h.action().run();
                    return true;
                }
            }
            typePicker = false;
            rebuildWidgets();
            return true;
        }
        // When the scrollbar takes a left click, the entry offset is set from bar.drag at the
        // pointer's y.
        if (button == 0 && bar.mouseClicked(mx, my, rowScroll)) {
            setRowScroll(bar.drag(my));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Esc closes only the picker and leaves the editor open.
        if (typePicker && key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            typePicker = false;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Once a scrollbar drag has started, every drag event moves the entry offset until
        // release.
        if (bar.isDragging()) {
            setRowScroll(bar.drag(my));
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Released on every mouse-up, before the base class handles it.
        bar.release();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel events are swallowed while the popup is up.
        if (typePicker) return true; // modal: don't scroll the lists behind the popup
        // Left of the right column, the wheel scrolls the pool list one row per event, by the sign
        // of sy; positive sy moves toward the top.
        if (mx < editX()) {
            poolScroll = Math.max(0, poolScroll - (int) Math.signum(sy));
            return true;
        }
        // Anywhere else the wheel scrolls the entry rows, clamped through setRowScroll.
        setRowScroll(rowScroll - (int) Math.signum(sy));
        return true;
    }

    /**
     * Clamps to the same range as init, rebuilds only when the offset actually changes, and does
     * nothing when no pool is selected.
     */
    private void setRowScroll(int value) {
        LootTableModel.Pool p = pool();
        if (p == null) return;
        int v = Mth.clamp(value, 0, Math.max(0, p.entries.size() + 1 - visibleRows()));
        if (v != rowScroll) {
            rowScroll = v;
            rebuildWidgets();
        }
    }
}
