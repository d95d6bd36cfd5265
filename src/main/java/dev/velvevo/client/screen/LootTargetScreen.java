/*
 * Lets the user select loot tables for one table type and give each a chance in percent, returning
 * the choice to a callback. available builds the rows from the client's known table ids, and the
 * constructor marks the rows that match the saved targets by name. Typing in the search box,
 * toggling a row and scrolling all call rebuildWidgets, which reruns init to place a chance field
 * on each visible selected row. renderContent draws the rows, toggles selections and sends the
 * selected targets to onDone. fromJson and toJson turn the target list into a JSON array and back.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.LootPreview;
import dev.velvevo.client.LootStructures;
import dev.velvevo.client.LootTableModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** Multi-select picker of the loot tables a table type applies to, each
 *  with a chance in percent. Chests are grouped by container name;
 *  entities are shown with the mob as icon. */
public class LootTargetScreen extends PanelScreen {
    /**
     * Height of one list row in pixels, shared by row drawing, hit areas and the placement of the
     * chance fields.
     */
    private static final int ROW = 20;

    /** One selectable target. {@code tables} holds one or more table ids;
     *  selections are matched by name, so they survive reopening. */
    public static final class Target {
        /**
         * Key for selection and for matching saved targets, so two rows with the same name share
         * one selection entry.
         */
        public final String name;
        public final List<ResourceLocation> tables;
        public final ItemStack icon;
        /** A mob to render as the row's icon instead of the item. */
        @Nullable
        public final ResourceLocation entity;
        /**
         * Kept as the text typed, since the field allows partial input such as "12."; toJson turns
         * it into a number.
         */
        public String chance = "100";

        Target(String name, List<ResourceLocation> tables, ItemStack icon, @Nullable ResourceLocation entity) {
            this.name = name;
            this.tables = tables;
            this.icon = icon;
            this.entity = entity;
        }
    }

    private final String type;
    /**
     * Mutable: the constructor puts saved targets that no longer match any table at the front of
     * this list.
     */
    private final List<Target> available;
    /** Selected by name: survives search filtering and re-grouping. */
    private final Map<String, Target> selected = new LinkedHashMap<>();
    private final Consumer<List<Target>> onDone;
    private String query = "";
    /**
     * Set by the search responder so that the new search field built by rebuildWidgets gets focus
     * back and typing can go on.
     */
    private boolean refocus;
    /**
     * Index in the filtered list of the first visible row.
     */
    private int scroll;
    private final Scrollbar bar = new Scrollbar();

    public LootTargetScreen(Screen parent, String type, List<Target> current, Consumer<List<Target>> onDone) {
        super(Component.translatable("velvevo.loot.target.title." + shortType(type)), parent, 460, 320);
        this.type = type;
        this.onDone = onDone;
        this.available = available(type);
        // Pre-select entries matching the current targets; keep saved ones
        // that are no longer known as extra rows at the top.
        for (Target t : current) {
            // The selected map holds the instance from available, so later edits to a row's chance
            // reach the targets returned by onDone.
            Target match = available.stream().filter(a -> a.name.equals(t.name)).findFirst().orElse(null);
            if (match == null) {
                // Kept with their saved tables and a barrier icon so they can still be deselected
                // or returned.
                match = new Target(t.name, t.tables, new ItemStack(Items.BARRIER), null);
                available.add(0, match);
            }
            match.chance = t.chance;
            // A repeated name in current overwrites the earlier entry, so the last chance given
            // for that name wins.
            selected.put(match.name, match);
        }
    }

    public static String shortType(String type) {
        // Removes every "minecraft:" occurrence, so "minecraft:chest" becomes "chest" while an id
        // such as "foo:chest" is left as it is and is not supported.
        return type.replace("minecraft:", "");
    }

    public static boolean supports(String type) {
        return switch (shortType(type)) {
            case "chest", "block", "entity", "fishing", "archaeology", "gift" -> true;
            default -> false;
        };
    }

    private static List<Target> available(String type) {
        // Copied before sorting so the shared list is not reordered; sort(null) uses the natural
        // order of ResourceLocation.
        List<ResourceLocation> all = new ArrayList<>(ClientRecipeStatus.lists.lootTables());
        all.sort(null);
        List<Target> out = new ArrayList<>();
        switch (shortType(type)) {
            // Chests group by their container name from the structure info.
            case "chest" -> {
                // Insertion order keeps groups in the sorted order of their first table.
                Map<String, Target> groups = new LinkedHashMap<>();
                for (ResourceLocation id : all) {
                    if (!id.getPath().startsWith("chests/")) continue;
                    LootStructures.Info info = LootStructures.of(id);
                    String name = info != null ? info.name() : prettyPath(id);
                    ItemStack icon = info != null ? info.icon() : new ItemStack(Items.CHEST);
                    // Tables whose structure info gives the same name share one row; the group's
                    // icon comes from its first table, since later icons are ignored.
                    groups.computeIfAbsent(name, n -> new Target(n, new ArrayList<>(), icon, null)).tables.add(id);
                }
                out.addAll(groups.values());
            }
            case "block" -> {
                for (ResourceLocation id : all) {
                    if (!id.getPath().startsWith("blocks/")) continue;
                    // "minecraft:blocks/oak_log" maps to the block "minecraft:oak_log"; unknown
                    // blocks fall back to the path name and get no icon.
                    ResourceLocation blockId = ResourceLocation.tryBuild(id.getNamespace(), id.getPath().substring("blocks/".length()));
                    Block block = blockId == null ? null : BuiltInRegistries.BLOCK.getOptional(blockId).orElse(null);
                    String name = block != null ? block.getName().getString() : prettyPath(id);
                    ItemStack icon = block != null ? new ItemStack(block.asItem()) : ItemStack.EMPTY;
                    out.add(new Target(name, List.of(id), icon, null));
                }
            }
            // One row per entity table; sub-tables get their table name
            // appended to the mob's name.
            case "entity" -> {
                for (ResourceLocation id : all) {
                    if (!id.getPath().startsWith("entities/")) continue;
                    String rest = id.getPath().substring("entities/".length());
                    // "entities/sheep/white" gives the entity id "sheep" from its first segment
                    // and a name like "Sheep (…)" for the sub-table.
                    ResourceLocation entityId = ResourceLocation.tryBuild(id.getNamespace(), rest.split("/")[0]);
                    EntityType<?> entity = entityId == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(entityId).orElse(null);
                    String name = entity != null ? entity.getDescription().getString() : prettyPath(id);
                    if (rest.contains("/")) {
                        name += " (" + ClientText.pretty(id).getString() + ")";
                    }
                    // Entity rows draw the mob rather than an item, and they draw it only if the
                    // entity type is registered.
                    out.add(new Target(name, List.of(id), ItemStack.EMPTY, entity != null ? entityId : null));
                }
            }
            // The prefix has no trailing slash, so it matches both "gameplay/fishing" and the
            // tables under "gameplay/fishing/".
            case "fishing" -> add(out, all, "gameplay/fishing", new ItemStack(Items.FISHING_ROD));
            case "archaeology" -> add(out, all, "archaeology/", new ItemStack(Items.BRUSH));
            // Every gameplay/ table except the fishing ones.
            case "gift" -> {
                for (ResourceLocation id : all) {
                    String p = id.getPath();
                    if (p.startsWith("gameplay/") && !p.startsWith("gameplay/fishing")) {
                        out.add(new Target(prettyPath(id), List.of(id), new ItemStack(Items.EMERALD), null));
                    }
                }
            }
            default -> {}
        }
        return out;
    }

    private static void add(List<Target> out, List<ResourceLocation> all, String prefix, ItemStack icon) {
        for (ResourceLocation id : all) {
            if (id.getPath().startsWith(prefix)) {
                // All rows made here share the one icon stack passed in.
                out.add(new Target(prettyPath(id), List.of(id), icon, null));
            }
        }
    }

    /** Display name of a table id: the humanized path segments joined
     *  with " › ", plus the namespace in brackets when it isn't
     *  minecraft. */
    private static String prettyPath(ResourceLocation id) {
        String[] parts = id.getPath().split("/");
        StringBuilder sb = new StringBuilder();
        // Multi-segment paths drop their first segment (the category).
        for (int k = parts.length > 1 ? 1 : 0; k < parts.length; k++) {
            if (sb.length() > 0) sb.append(" › ");
            // An empty segment, such as one left by a doubled slash, is passed on as "_".
            sb.append(ClientText.pretty(ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), parts[k].isEmpty() ? "_" : parts[k])).getString());
        }
        String mod = id.getNamespace().equals("minecraft") ? "" : " [" + id.getNamespace() + "]";
        return sb + mod;
    }

    /** Parses a JSON array of targets (best-effort: malformed input
     *  yields what parsed before the error). */
    public static List<Target> fromJson(@Nullable String json) {
        List<Target> out = new ArrayList<>();
        if (json == null || json.isBlank()) return out;
        try {
            // Input that is not an array fails here and yields an empty list; an element without a
            // "tables" array throws inside the loop and ends parsing after the earlier elements.
            for (var el : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                List<ResourceLocation> tables = new ArrayList<>();
                for (var t : o.getAsJsonArray("tables")) {
                    ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
                    // Invalid table ids are skipped and do not abort the element.
                    if (id != null) tables.add(id);
                }
                // Parsed targets have no icon or entity; the constructor swaps them for the
                // matching available rows by name.
                Target t = new Target(o.has("name") ? o.get("name").getAsString() : "?", tables, ItemStack.EMPTY, null);
                t.chance = o.has("chance") ? LootPreviewFormat.format(o.get("chance").getAsDouble()) : "100";
                out.add(t);
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    /** Inverse of {@link #fromJson}; empty string for no targets. */
    public static String toJson(List<Target> targets) {
        JsonArray arr = new JsonArray();
        for (Target t : targets) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.name);
            // The chance is parsed with 100 as the fallback and clamped to 0–100, so "150" is
            // stored as 100.
            o.addProperty("chance", Math.max(0, Math.min(100, LootTableModel.parseDouble(t.chance, 100))));
            JsonArray tables = new JsonArray();
            t.tables.forEach(id -> tables.add(id.toString()));
            o.add("tables", tables);
            arr.add(o);
        }
        // Returns "" instead of "[]" when there are no targets, which fromJson reads back as an
        // empty list.
        return arr.isEmpty() ? "" : arr.toString();
    }

    private static final class LootPreviewFormat {
        static String format(double d) {
            return LootPreview.format(d);
        }
    }

    private List<Target> filtered() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        // Returns the backing list itself when no query is set; otherwise it returns an
        // unmodifiable copy.
        if (q.isEmpty()) return available;
        return available.stream()
                .filter(t -> t.name.toLowerCase(Locale.ROOT).contains(q)
                        || t.tables.stream().anyMatch(id -> id.toString().contains(q)))
                .toList();
    }

    private int listY() {
        return py + 52;
    }

    private int visibleRows() {
        // Rows fit between the list top and 34 px above the panel bottom; with ph 320, (320 - 34 -
        // 52) / 20 gives 11 rows. There is always at least one.
        return Math.max(1, (py + ph - 34 - listY()) / ROW);
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12;
        int w = pw - 24;
        Fields.Text search = new Fields.Text(font, x, py + 28, w, 18, query, 64)
                .hint(Component.translatable("velvevo.recipes.search"));
        // Each keystroke jumps back to the top and rebuilds the widgets so that the chance fields
        // match the new filter.
        search.setResponder(s -> { query = s; refocus = true; scroll = 0; rebuildWidgets(); });
        addRenderableWidget(search);
        setInitialFocus(search);
        if (refocus) {
            setFocused(search);
            search.setFocused(true);
            refocus = false;
        }

        List<Target> list = filtered();
        int vis = visibleRows();
        // Clamped again because the filter or the selection may have shrunk the list; for 30 rows
        // with 11 visible, the highest scroll is 19.
        scroll = Mth.clamp(scroll, 0, Math.max(0, list.size() - vis));
        for (int i = 0; i < vis && i + scroll < list.size(); i++) {
            Target t = list.get(i + scroll);
            // Only selected rows get a chance field; its position must match the row geometry used
            // in renderContent.
            if (!selected.containsKey(t.name)) continue;
            int ry = listY() + 1 + i * ROW;
            Fields.Text ch = new Fields.Text(font, x + w - 70, ry + 2, 44, 16, t.chance, 6);
            // Accepts digits with at most one "." or "," separator, such as "12.5" or ".5", and
            // rejects signs or a second separator.
            ch.setFilter(s -> s.isEmpty() || s.matches("\\d*([.,]\\d*)?"));
            ch.setResponder(s -> t.chance = s);
            addRenderableWidget(ch);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;
        List<Target> list = filtered();
        int vis = visibleRows();
        int ly = listY();
        Ui.inset(g, x, ly, w, vis * ROW + 2);

        for (int i = 0; i < vis && i + scroll < list.size(); i++) {
            Target t = list.get(i + scroll);
            int ry = ly + 1 + i * ROW;
            boolean on = selected.containsKey(t.name);
            // The right 74 px of the row, where the chance field sits, counts as outside the row
            // for hover.
            boolean hover = mx >= x && mx < x + w - 74 && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, on ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
            if (on) Ui.fill(g, x + 1, ry, 2, ROW - 1, Ui.GREEN);
            Ui.inset(g, x + 6, ry + 4, 11, 11, on ? 0xFF1C5440 : Ui.DEEP);
            if (on) Icon.CHECK.draw(g, x + 8, ry + 6, 1, Ui.GREEN);
            if (t.entity != null) {
                g.enableScissor(x + 22, ry, x + 40, ry + ROW - 1);
                EntityIcon.render(g, t.entity, x + 31, ry + 9, 16, 0f);
                g.disableScissor();
            } else if (!t.icon.isEmpty()) {
                g.renderItem(t.icon, x + 23, ry + 1);
            }
            String extra = t.tables.size() > 1 ? "  " + Component.translatable("velvevo.loot.target.tables", t.tables.size()).getString() : "";
            g.drawString(font, Ui.ellipsize(font, t.name + extra, w - 130), x + 44, ry + 6, on ? Ui.TEXT : Ui.TEXT_DIM, false);
            if (on) g.drawString(font, "%", x + w - 22, ry + 6, Ui.TEXT_DIM, false);
            if (hover && t.tables.size() > 1) {
                // Each table id loses its first path segment in the tooltip, so "chests/village/x"
                // shows as "village/x".
                tooltip(Component.literal(String.join(", ", t.tables.stream()
                        .map(id -> id.getPath().substring(id.getPath().indexOf('/') + 1)).toList())));
            }
            // The hit area stops short of the chance field so that clicks there edit the text and
            // do not toggle the row.
            hit(x + 1, ry, w - 76, ROW - 1, () -> {
                // remove returns null when the row was not selected, which turns the call into a
                // toggle; a row that is selected again moves to the end of the returned order.
                if (selected.remove(t.name) == null) selected.put(t.name, t);
                // Rebuilt so that the chance field appears or disappears with the selection.
                rebuildWidgets();
            });
        }
        if (list.isEmpty()) {
            // Tells "no tables of this type" apart from "nothing matches the search".
            g.drawString(font, Component.translatable(available.isEmpty()
                            ? "velvevo.loot.target.none" : "velvevo.picker.nothing"),
                    x + 6, ly + 7, Ui.TEXT_MUTED, false);
        }
        if (list.size() > vis) {
            bar.render(g, x + w + 2, ly, vis * ROW + 2, scroll, list.size() - vis, vis, list.size(), mx, my);
        }

        int by = py + ph - 24;
        g.drawString(font, Component.translatable("velvevo.loot.target.selected", selected.size()),
                x, by + 4, Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.SUCCESS, () -> {
            minecraft.setScreen(parent);
            // Returns a copy in selection order; rows that were deselected keep their edited
            // chance but are left out.
            onDone.accept(new ArrayList<>(selected.values()));
        });
        // Closes without calling onDone, but chance edits already written to the Target objects
        // stay on them.
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Left clicks on the scrollbar take priority over row and widget clicks.
        if (button == 0 && bar.mouseClicked(mx, my, scroll)) {
            setScroll(bar.drag(my));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (bar.isDragging()) {
            setScroll(bar.drag(my));
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        bar.release();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Any wheel movement moves the list by two rows in its direction, whatever its size, and
        // the event is always consumed.
        setScroll(scroll - (int) Math.signum(sy) * 2);
        return true;
    }

    private void setScroll(int v) {
        int c = Mth.clamp(v, 0, Math.max(0, filtered().size() - visibleRows()));
        // Widgets are rebuilt only when the value changes, since the chance fields are positioned
        // by scroll.
        if (c != scroll) {
            scroll = c;
            rebuildWidgets();
        }
    }
}
