/*
 * Edits a recipe's JSON through a structured form and, when JEI is loaded, a live recipe preview.
 * The JSON is parsed into a RecipeForm, whose rows become text fields, item slots and buttons.
 * Each edit only marks the preview dirty. On the next frame after a short quiet period,
 * updatePreview re-parses the JSON with the recipe codec, tries placeholder-filled variants so an
 * incomplete recipe can still be drawn, and matches preview slots to form leaves, so clicking a
 * preview slot edits the mapped JSON value. The layout (side panel or stacked, preview scale)
 * depends on whether a preview exists, and a per-frame layout signature rebuilds widgets when
 * visible rows move. Saving sends id, lock and JSON text to the server, and a static reference to
 * the open screen receives the reply.
 */
package dev.velvevo.client.screen;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.velvevo.client.ClientText;
import dev.velvevo.compat.jei.JeiPreview;
import dev.velvevo.network.Payloads;
import dev.velvevo.recipe.RecipeForm;
import dev.velvevo.recipe.RecipePlaceholders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class RecipeFormScreen extends PanelScreen {

    /**
     * Pixel height of one form row, also used as the spacing between list slots and grid cells.
     */
    private static final int ROW = 20;
    /**
     * Width of the label column, used only in the stacked layout; in the side layout labelW
     * returns 0 and labels sit above their controls.
     */
    private static final int LABEL_W = 130;
    /**
     * Pixel size of one item slot, used for drawing and for hover and click tests.
     */
    private static final int SLOT = 18;

    /**
     * recipeId and lock are updated by the text field responders in init, so rebuilt fields start
     * with the latest text and save and previewOf read the current input.
     */
    private String recipeId;
    private String lock;
    private final RecipeForm form;

    /**
     * Index of the first visible form row, not a pixel offset; only setScroll changes it.
     */
    private int scroll;
    private final Scrollbar bar = new Scrollbar();

    private @Nullable JeiPreview.Result preview;
    private @Nullable String parseError;
    private float scale = 1f;
    /**
     * Preview slot to form leaf, filled by mapSlots; only mapped slots get outlines, markers,
     * tooltips and click targets in renderVisual.
     */
    private final Map<JeiPreview.SlotInfo, RecipeForm.Leaf> mapping = new HashMap<>();
    /**
     * Paths of leaves that received a preview slot; formRows hides the matching rows because they
     * are edited directly on the preview.
     */
    private final Set<List<Object>> mapped = new HashSet<>();
    /**
     * Memoized form.canAdd answers per list path; cleared on every preview refresh because the
     * answer depends on the current JSON.
     */
    private final Map<List<Object>, Boolean> canAddCache = new HashMap<>();

    /**
     * Text that fails to parse or is not a JSON object becomes an empty object instead of
     * throwing. The same parsed object seeds both the form and the placeholder memory.
     */
    public RecipeFormScreen(@Nullable Screen parent, String recipeId, String lock, String json) {
        super(Component.translatable("velvevo.form.title"), parent, 640, 2000);
        this.recipeId = recipeId;
        this.lock = lock;
        JsonObject parsed;
        try {
            parsed = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            parsed = new JsonObject();
        }
        this.form = new RecipeForm(parsed);
        this.memory = new RecipePlaceholders.Memory(parsed);
    }

    /**
     * Encodes the recipe with registry-aware JSON ops and opens the form on that text; returns
     * null when there is no connection or encoding yields no result.
     */
    public static @Nullable RecipeFormScreen forRecipe(@Nullable Screen parent, RecipeHolder<?> holder, String lock) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return null;
        RegistryOps<JsonElement> ops = conn.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        Optional<JsonElement> enc = Recipe.CODEC.encodeStart(ops, holder.value()).result();
        return enc.map(e -> new RecipeFormScreen(parent, holder.id().toString(), lock, e.toString())).orElse(null);
    }

    /**
     * The instance currently open; set in init and cleared in removed only while it still points
     * at that instance, so a newer screen is not unregistered by an older one.
     */
    private static @Nullable RecipeFormScreen current;

    /**
     * Server reply to a save; ignored when no form screen is open. Failures are shown as literal
     * text shortened to fit the panel.
     */
    public static void onResult(Payloads.RecipeJsonResult result) {
        RecipeFormScreen s = current;
        if (s == null) return;
        if (result.ok()) s.info(Component.translatable("velvevo.json.saved", result.message()));
        else s.error(Component.literal(Ui.ellipsize(Minecraft.getInstance().font, result.message(), s.pw - 24)));
    }

    /**
     * Uses the translation velvevo.form.field.<key> if it exists; otherwise splits camel case and
     * turns underscores and colons into spaces, then capitalizes. For example "cookingTime" gives
     * "Cooking Time" and "result_count" gives "Result count". An empty key is returned unchanged.
     */
    private static String label(String key) {
        String lk = "velvevo.form.field." + key;
        if (I18n.exists(lk)) return Component.translatable(lk).getString();
        String spaced = key.replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ').replace(':', ' ');
        return spaced.isEmpty() ? key : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /**
     * Builds a row label from its parts: parts starting with "#" are appended raw after a space,
     * parts starting with "·" become a " · " separator plus a humanized name, and others are
     * humanized. For example ["ingredients", "#2", "·item"] gives "Ingredients #2 · Item".
     */
    private static String display(RecipeForm.Row r) {
        StringBuilder sb = new StringBuilder();
        for (String part : r.labels()) {
            if (part.startsWith("#")) sb.append(' ').append(part);
            else if (part.startsWith("·")) sb.append(" · ").append(label(part.substring(1)));
            else sb.append(label(part));
        }
        return sb.toString();
    }

    private @Nullable JsonElement get(List<Object> path) {
        return form.get(path);
    }

    /**
     * Every value write goes through here so the preview is marked dirty. Unlike remove, it does
     * not rebuild widgets.
     */
    private void set(List<Object> path, JsonElement value) {
        form.set(path, value);
        edited();
    }

    /**
     * The memory is told about the removal before the form drops the value. Widgets are rebuilt
     * because the rows below shift up.
     */
    private void remove(List<Object> path) {
        memory.onRemove(form, path);
        form.remove(path);
        edited();
        rebuildWidgets();
    }

    /**
     * Synthetic SLOTS rows for lists that RecipePlaceholders filled so the recipe could be
     * previewed. updatePreview rebuilds them, formRows hides the real rows with the same paths,
     * and save refuses to run while any exist.
     */
    private final List<RecipeForm.Row> placeholderLists = new ArrayList<>();
    private RecipePlaceholders.Memory memory;
    /**
     * Canvas size limit in both directions; ghost cells that would make the shape taller or wider
     * than this are not offered.
     */
    private static final int MAX_SHAPE = 9;

    /**
     * Time of the most recent edit; updatePreview waits until 150 ms have passed since it. init
     * resets it to 0 so the first refresh runs at once.
     */
    private long lastEdit;

    private void edited() {
        previewDirty = true;
        lastEdit = System.currentTimeMillis();
    }

    /**
     * Item to display for a JSON ingredient or stack. An alternatives array shows one entry per
     * second, cycling by wall-clock seconds modulo its size (with 3 entries, second 7 shows index
     * 1). A tag shows ClientText.cycleTag with a name tag fallback. Otherwise the id comes from
     * "id", then "item", then a primitive "items". Unknown or unparsable ids give EMPTY.
     */
    private static ItemStack stackOf(@Nullable JsonElement el) {
        if (el == null) return ItemStack.EMPTY;
        JsonArray alt = RecipeForm.alternatives(el);
        if (alt != null) return alt.isEmpty() ? ItemStack.EMPTY
                : stackOf(alt.get((int) ((System.currentTimeMillis() / 1000) % alt.size())));
        if (!el.isJsonObject()) return ItemStack.EMPTY;
        JsonObject o = el.getAsJsonObject();
        // A count is only read when it is a primitive; it defaults to 1, and the stacks below are
        // built with at least 1.
        int count = o.has("count") && o.get("count").isJsonPrimitive() ? o.get("count").getAsInt() : 1;
        if (o.has("tag"))
            return ClientText.cycleTag(o.get("tag").getAsString(), new ItemStack(Items.NAME_TAG)).copyWithCount(Math.max(1, count));
        // Key order matters: "id" wins over "item", which wins over a single-string "items"; an
        // "items" array is not read here.
        String id = o.has("id") ? o.get("id").getAsString()
                : o.has("item") ? o.get("item").getAsString()
                : o.has("items") && o.get("items").isJsonPrimitive() ? o.get("items").getAsString() : null;
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        if (rl != null && BuiltInRegistries.ITEM.containsKey(rl))
            return new ItemStack(BuiltInRegistries.ITEM.get(rl), Math.max(1, count));
        return ItemStack.EMPTY;
    }

    /**
     * Tag string of an ingredient object with a "tag" key, otherwise null; both drawing and
     * tooltips use it to prefer "#tag" over an item.
     */
    private static @Nullable String tagOf(@Nullable JsonElement el) {
        return el != null && el.isJsonObject() && el.getAsJsonObject().has("tag") ? el.getAsJsonObject().get("tag").getAsString() : null;
    }

    /**
     * Reads "fluid" before "id"; a missing or unparsable id gives Fluids.EMPTY.
     */
    private static Fluid fluidOf(JsonObject o) {
        String id = o.has("fluid") ? o.get("fluid").getAsString() : o.has("id") ? o.get("id").getAsString() : null;
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        return rl == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(rl);
    }

    /**
     * Grid cells carry a path of "pattern", row, column, so their value is resolved through
     * form.cell with those indices rather than as a plain JSON path.
     */
    private @Nullable JsonElement leafValue(RecipeForm.Leaf leaf) {
        return leaf.isCell() ? form.cell((int) leaf.path().get(1), (int) leaf.path().get(2)) : get(leaf.path());
    }

    /**
     * Rebuilt after every preview refresh. In canvas mode the cells are drawn by renderShape, so
     * only the result leaf is marked mapped, which hides its row from the form.
     */
    private void mapSlots() {
        mapping.clear();
        mapped.clear();
        if (canvasShape()) {
            RecipeForm.Leaf res = resultLeaf();
            if (res != null) mapped.add(res.path());
            return;
        }
        if (preview == null) return;

        List<RecipeForm.Leaf> free = new ArrayList<>(form.leaves());
        List<JeiPreview.SlotInfo> slots = new ArrayList<>(preview.slots());
        // Sorts slots into reading order. y is bucketed by 4 px so slots a few pixels apart
        // vertically count as one row: y 16 and y 19 both give 4, so x decides between them.
        slots.sort(Comparator.comparingInt((JeiPreview.SlotInfo s) -> s.y() / 4).thenComparingInt(JeiPreview.SlotInfo::x));

        // The first pass only pairs slots with leaves of the matching side; the second pass fills
        // leftover slots ignoring the side. Each leaf is used at most once, taken by the first
        // slot (in reading order) whose ids it shares.
        for (int pass = 0; pass < 2; pass++) {
            for (JeiPreview.SlotInfo s : slots) {
                if (mapping.containsKey(s)) continue;
                for (RecipeForm.Leaf l : free) {
                    // Role 0 accepts any leaf; otherwise a role 2 slot only takes result leaves
                    // and every other role only takes non-result leaves.
                    boolean roleOk = s.role() == 0 || (s.role() == 2) == l.results();
                    if (pass == 0 && !roleOk) continue;
                    if (!l.ids().stream().anyMatch(s.ids()::contains)) continue;
                    mapping.put(s, l);
                    mapped.add(l.path());
                    // Breaking right after removing from free keeps the loop from reusing an
                    // iterator over the changed list.
                    free.remove(l);
                    break;
                }
            }
        }
    }

    /**
     * True when every grid-cell leaf has a preview slot (also when there are none); the grid row
     * then shows only its grow buttons.
     */
    private boolean allCellsMapped() {
        for (RecipeForm.Leaf l : form.leaves())
            if (l.isCell() && !mapped.contains(l.path())) return false;
        return true;
    }

    /**
     * For each list that has mapped elements, picks the slot beside which the "+" add button is
     * drawn: the lowest then rightmost slot for result lists, the topmost then leftmost for
     * ingredient lists. Lists that canAdd rejects are dropped.
     */
    private Map<List<Object>, JeiPreview.SlotInfo> listGroups() {
        Map<List<Object>, JeiPreview.SlotInfo> out = new LinkedHashMap<>();
        for (var e : mapping.entrySet()) {
            List<Object> arr = RecipeForm.listOf(e.getValue());
            if (arr == null) continue;
            var cur = out.get(arr);
            JeiPreview.SlotInfo s = e.getKey();
            boolean results = e.getValue().results();
            // Two slots count as the same row when their y values differ by at most half the
            // current slot's height. Example for results: with the current slot at y 10 and height
            // 18, a slot at y 20 wins as a lower row (20 > 19), and a slot at y 15 wins only if it
            // lies further right.
            boolean better = cur == null || (results
                    ? s.y() > cur.y() + cur.h() / 2 || Math.abs(s.y() - cur.y()) <= cur.h() / 2 && s.x() > cur.x()
                    : s.y() < cur.y() - cur.h() / 2 || Math.abs(s.y() - cur.y()) <= cur.h() / 2 && s.x() < cur.x());
            if (better) out.put(arr, s);
        }
        out.keySet().removeIf(arr -> !canAdd(arr));
        return out;
    }

    /**
     * A missing connection is cached as false until the next preview refresh clears the cache.
     */
    private boolean canAdd(List<Object> arrPath) {
        return canAddCache.computeIfAbsent(arrPath, p -> {
            ClientPacketListener c = Minecraft.getInstance().getConnection();
            return c != null && form.canAdd(p, c.registryAccess().createSerializationContext(JsonOps.INSTANCE));
        });
    }

    /**
     * Without a preview or canvas, the form's own row list is returned as is. Otherwise a new list
     * is built without the rows the preview already covers.
     */
    private List<RecipeForm.Row> formRows() {
        if (preview == null && !canvasShape()) return form.rows;
        // Skipped rows: values edited on a mapped slot, lists whose add button sits on the
        // preview, the grid in canvas mode, lists currently filled with placeholders, and add or
        // list rows that cannot take new entries (lists only when a preview exists).
        Set<List<Object>> withPlus = listGroups().keySet();
        List<RecipeForm.Row> out = new ArrayList<>();
        for (RecipeForm.Row r : form.rows) {
            boolean mappedIng = (r.kind() == RecipeForm.Kind.INGREDIENT || r.kind() == RecipeForm.Kind.STACK
                    || r.kind() == RecipeForm.Kind.FLUID || r.kind() == RecipeForm.Kind.STRING) && mapped.contains(r.path());
            boolean slotOwner = (r.kind() == RecipeForm.Kind.SLOTS || r.kind() == RecipeForm.Kind.ADD) && withPlus.contains(r.path());
            boolean grid = r.kind() == RecipeForm.Kind.GRID && canvasShape();
            boolean emptyList = r.kind() == RecipeForm.Kind.SLOTS && placeholderLists.stream()
                    .anyMatch(p -> p.path().equals(r.path()));
            boolean addNowhere = (r.kind() == RecipeForm.Kind.ADD
                    || r.kind() == RecipeForm.Kind.SLOTS && preview != null) && !canAdd(r.path());
            if (mappedIng || slotOwner || grid || emptyList || addNowhere) continue;
            out.add(r);
        }
        List<RecipeForm.Row> cleaned = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            RecipeForm.Row r = out.get(i);
            // A header is kept only if the next remaining row is nested deeper. For example a
            // header at depth 0 followed by a depth 0 row, or by nothing, is dropped.
            if (r.kind() == RecipeForm.Kind.HEADER && (i + 1 >= out.size() || out.get(i + 1).depth() <= r.depth())) continue;
            cleaned.add(r);
        }
        return cleaned;
    }

    /**
     * Set by edited and cleared when updatePreview actually runs.
     */
    private boolean previewDirty = true;

    /**
     * Debounced refresh: it runs only when dirty and at least 150 ms after the last edit (an edit
     * at 1000 ms is picked up by a frame at 1150 ms or later). It resets the preview, error text,
     * add cache and placeholder rows before rebuilding them.
     */
    private void updatePreview(boolean allowRebuild) {
        if (!previewDirty || System.currentTimeMillis() - lastEdit < 150) return;
        previewDirty = false;
        // Layout depends on the preview height, so a change in it, including the preview appearing
        // or vanishing (-1), triggers a widget rebuild. init passes false because it is already
        // building widgets.
        int oldH = preview == null ? -1 : preview.height();
        preview = null;
        parseError = null;
        canAddCache.clear();
        placeholderLists.clear();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            RegistryOps<JsonElement> ops = conn.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> parsed = Optional.empty();
            try {
                // Both a DataResult error and a thrown exception end up as parseError; parsed
                // stays empty unless the codec yields a recipe.
                DataResult<net.minecraft.world.item.crafting.Recipe<?>> res = net.minecraft.world.item.crafting.Recipe.CODEC.parse(ops, form.json);
                parsed = res.result();
                if (res.error().isPresent()) parseError = res.error().get().message();
            } catch (Throwable t) {
                parseError = String.valueOf(t.getMessage());
            }
            // Without JEI the preview stays null and the form uses the stacked layout with every
            // row.
            if (ModList.get().isLoaded("jei")) {
                Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> withPlaceholders = placeholderRecipe(ops, false);
                if (withPlaceholders.isPresent()) preview = previewOf(withPlaceholders.get());
                // Fallback order: placeholder-filled recipe, then the recipe exactly as parsed,
                // then placeholders that also restore removed entries from memory. Placeholder
                // rows are cleared whenever the attempt that produced them fails, so they always
                // describe the recipe actually previewed.
                if (preview == null) {
                    placeholderLists.clear();
                    if (parsed.isPresent()) preview = previewOf(parsed.get());
                }
                if (preview == null) {
                    Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> withRemoved = placeholderRecipe(ops, true);
                    if (withRemoved.isPresent()) preview = previewOf(withRemoved.get());
                    if (preview == null) placeholderLists.clear();
                }
            }
        }
        // Runs even without a preview so stale slot mappings from the previous recipe are cleared.
        mapSlots();
        if (allowRebuild && (preview == null ? -1 : preview.height()) != oldH) rebuildWidgets();
    }

    private @Nullable JeiPreview.Result previewOf(net.minecraft.world.item.crafting.Recipe<?> recipe) {
        try {
            // A blank or unparsable id is previewed as velvevo:preview so preview creation always
            // has an id. Any failure while creating the preview counts as no preview.
            ResourceLocation rid = ResourceLocation.tryParse(recipeId.isBlank() ? "velvevo:preview" : recipeId.trim());
            return JeiPreview.create(new RecipeHolder<>(rid == null
                    ? ResourceLocation.fromNamespaceAndPath("velvevo", "preview") : rid, recipe));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Asks RecipePlaceholders to fill empty lists. Each filled list path becomes a SLOTS row keyed
     * by its last path element (empty when that is an index), marked as a result list when
     * isResultPath says so.
     */
    private Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> placeholderRecipe(
            DynamicOps<JsonElement> ops, boolean includeRemoved) {
        Optional<RecipePlaceholders.Result> res = RecipePlaceholders.fill(form, memory, includeRemoved, ops);
        if (res.isEmpty()) return Optional.empty();
        for (List<Object> p : res.get().lists()) {
            String key = p.getLast() instanceof String s ? s : "";
            placeholderLists.add(new RecipeForm.Row(RecipeForm.Kind.SLOTS, p, List.of(key), 0, false,
                    RecipePlaceholders.isResultPath(p)));
        }
        return Optional.of(res.get().recipe());
    }

    /**
     * Save is blocked while any required list is still empty.
     */
    private boolean hasEmptyRequiredList() {
        return !RecipePlaceholders.requiredEmpty(form, memory).isEmpty();
    }
    /**
     * Pattern recipes other than minecraft:crafting_shaped use the shape editor; a missing "type"
     * reads as "", so such a pattern recipe is in shape mode.
     */
    private boolean shapeMode() {
        if (!form.isPattern()) return false;
        String type = form.json.has("type") ? form.json.get("type").getAsString() : "";
        return !type.equals("minecraft:crafting_shaped");
    }

    /**
     * The canvas is used only when pw is at least 420; otherwise a shape recipe falls back to the
     * regular grid row.
     */
    private boolean canvasShape() {
        return shapeMode() && pw >= 420;
    }

    /**
     * First top-level result leaf, meaning a path of one key, of STACK or INGREDIENT kind; null if
     * there is none.
     */
    private @Nullable RecipeForm.Leaf resultLeaf() {
        for (RecipeForm.Leaf l : form.leaves())
            if (l.results() && l.path().size() == 1
                    && (l.kind() == RecipeForm.Kind.STACK || l.kind() == RecipeForm.Kind.INGREDIENT)) return l;
        return null;
    }

    /**
     * Canvas editor for shape recipes: filled cells, "+" ghost cells around them, an arrow and the
     * result slot. Returns the plain item under the cursor for the overlay tooltip, or null.
     */
    private @Nullable ItemStack renderShape(GuiGraphics g, int mx, int my) {
        int bx = px + 12;
        int bw = visualW();
        int by = visualY();
        int vh = visualH();
        Ui.inset(g, bx, by, bw, vh, Ui.DEEP);

        List<String> p = form.pattern();
        int h = p.size();
        int w = form.gridWidth();
        // Tracks whether any cell is filled; an empty canvas offers a single ghost at row 0,
        // column 0.
        boolean any = false;
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++)
                if (form.cell(r, c) != null) any = true;

        // A LinkedHashSet removes duplicates, since one empty neighbour can border several filled
        // cells.
        Set<Long> ghosts = new LinkedHashSet<>();
        if (!any) ghosts.add(0L);
        else {
            int[][] dirs = { {-1, 0}, {1, 0}, {0, -1}, {0, 1} };
            for (int r = 0; r < h; r++)
                for (int c = 0; c < w; c++) {
                    if (form.cell(r, c) == null) continue;
                    for (int[] d : dirs) {
                        int nr = r + d[0], nc = c + d[1];
                        boolean inside = nr >= 0 && nr < h && nc >= 0 && nc < w;
                        if (inside && form.cell(nr, nc) != null) continue;
                        // rows and cols give the pattern size if the ghost at (nr, nc) were
                        // filled. With h = 3 and nr = -1: max(2, -1) - min(0, -1) + 1 = 4 rows.
                        // With h = 9 and nr = 9 the result is 10, so that ghost is rejected.
                        int rows = Math.max(h - 1, nr) - Math.min(0, nr) + 1;
                        int cols = Math.max(w - 1, nc) - Math.min(0, nc) + 1;
                        // row in the high half, column in the low half
                        if (rows <= MAX_SHAPE && cols <= MAX_SHAPE)
                            ghosts.add(((long) nr << 32) | (nc & 0xffffffffL));
                    }
                }
        }

        // When cells exist, the drawn area gets one extra row and column on every side for ghosts;
        // an empty canvas is a single cell. With h = 2 and w = 3 that is 4 by 5 cells.
        int r0 = any ? -1 : 0, r1 = any ? h : 0;
        int c0 = any ? -1 : 0, c1 = any ? w : 0;
        int rows = r1 - r0 + 1;
        int cols = c1 - c0 + 1;

        int resultW = 64;
        // Cell size is chosen so the grid plus a 64 px result column and margins fit the box,
        // clamped to 12..26. Example: bw 300, vh 200, 5 columns and 4 rows give min(42, 39),
        // clamped to 26.
        int s = Mth.clamp(Math.min((bw - 24 - resultW) / cols, (vh - 44) / rows), 12, 26);
        int gw = cols * s, gh = rows * s;
        int gx = bx + (bw - gw - resultW) / 2;
        int gy = by + 18 + (vh - 34 - gh) / 2;

        // Reports a 0 by 0 shape when no cell is filled, even though the pattern may have rows.
        g.drawString(font, Component.translatable("velvevo.form.shape_size",
                        any ? w : 0, any ? h : 0, MAX_SHAPE, MAX_SHAPE),
                bx + 6, by + 5, Ui.TEXT_MUTED, false);

        ItemStack hovered = null;
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) {
                JsonElement val = form.cell(r, c);
                if (val == null) continue;
                // Cells are offset by r0 and c0, so pattern cell (0, 0) sits one cell in from the
                // top-left ghost ring.
                int x = gx + (c - c0) * s, y = gy + (r - r0) * s;
                boolean hov = mx >= x && mx < x + s && my >= y && my < y + s;
                Ui.fill(g, x, y, s - 1, s - 1, hov ? Ui.ACCENT : 0xFF373737);
                Ui.fill(g, x + 1, y + 1, s - 3, s - 3, 0xFF8B8B8B);
                Ui.item(g, stackOf(val), x + (s - 1) / 2f, y + (s - 1) / 2f, s - 6);
                if (tagOf(val) != null) g.drawString(font, "#", x + s - 7, y, 0xFFC9B6FF, true);
                else if (RecipeForm.alternatives(val) != null) g.drawString(font, "*", x + s - 7, y, Ui.GOLD, true);
                // A GRID leaf with a "pattern", row, column path makes clicks and right-click
                // menus treat this cell like any other grid cell.
                RecipeForm.Leaf leaf = new RecipeForm.Leaf(List.of("pattern", r, c),
                        RecipeForm.Kind.GRID, false, false, Set.of(), null);
                hit(x, y, s - 1, s - 1, () -> clickLeaf(leaf));
                if (hov) {
                    hoveredSlot = leaf;
                    if (RecipeForm.alternatives(val) instanceof JsonArray a) tooltip(Component.literal(listText(a)));
                    else if (tagOf(val) != null) tooltip(Component.literal("#" + tagOf(val)));
                    else hovered = stackOf(val);
                }
            }

        // Cell 1 pixel inset from the filled-cell frame, so ghosts line up with real cells.
        for (long l : ghosts) {
            // The arithmetic shift and the int cast undo the packing, including negative values:
            // (-1, 0) was stored as 0xFFFFFFFF00000000, which gives row -1 and column 0.
            int r = (int) (l >> 32), c = (int) l;
            int x = gx + (c - c0) * s, y = gy + (r - r0) * s;
            boolean hov = mx >= x && mx < x + s && my >= y && my < y + s;
            int col = hov ? Ui.ACCENT : Ui.withAlpha(Ui.ACCENT, 96);
            outline(g, x + 1, y + 1, s - 3, s - 3, col);
            if (hov) Ui.fill(g, x + 2, y + 2, s - 5, s - 5, Ui.withAlpha(Ui.ACCENT, 48));
            Icon.PLUS.draw(g, x + (s - 1) / 2 - 2, y + (s - 1) / 2 - 2, 1, col);
            int fr = r, fc = c;
            // A ghost's coordinates can be -1 or one past the current size, so setCellAt receives
            // positions outside the existing pattern.
            hit(x, y, s - 1, s - 1, () -> Pickers.items(this, picked -> {
                JsonObject ing = new JsonObject();
                ing.addProperty("item", BuiltInRegistries.ITEM.getKey(picked.getItem()).toString());
                form.setCellAt(fr, fc, ing);
                edited();
            }));
            if (hov) tooltip(Component.translatable("velvevo.form.shape_add"));
        }

        // The result slot sits right of the arrow; its placeholder tooltip only appears when
        // formSlot reported no item under the cursor.
        RecipeForm.Leaf result = resultLeaf();
        int ax = gx + gw + 12;
        int ay = gy + gh / 2;
        Ui.triangle(g, ax, ay - 6, ax, ay + 6, ax + 10, ay, Ui.TEXT_DIM);
        Ui.fill(g, ax - 8, ay - 2, 8, 4, Ui.TEXT_DIM);
        if (result != null) {
            int rx = ax + 18, ry = ay - 9;
            ItemStack rs = formSlot(g, rx, ry, result, mx, my, null);
            if (rs != null) hovered = rs;
            if (mx >= rx && mx < rx + SLOT && my >= ry && my < ry + SLOT && rs == null)
                tooltip(Component.translatable("velvevo.form.shape_result"));
        }

        Component hint = Component.translatable("velvevo.form.shape_hint");
        // Scales the hint down, but not below 0.6, so it fits bw - 12, then shortens it at the
        // scaled width. For a 400 px hint in a 212 px box the scale is 0.6 and the text is cut to
        // 333 px.
        float hs = Math.min(1f, Math.max(0.6f, (bw - 12f) / font.width(hint)));
        String ht = Ui.ellipsize(font, hint.getString(), (int) ((bw - 12) / hs));
        g.pose().pushPose();
        g.pose().translate(bx + bw / 2f, by + vh - 11, 0);
        g.pose().scale(hs, hs, 1);
        g.drawString(font, ht, -font.width(ht) / 2, 0, Ui.TEXT_MUTED, false);
        g.pose().popPose();
        return hovered;
    }

    private int visualY() {
        return py + 62;
    }

    /**
     * Side layout: preview on the left and settings column on the right. Always used for the
     * canvas; otherwise only with a preview, pw of at least 420, and some form rows left to show.
     */
    private boolean side() {
        if (canvasShape()) return true;
        return preview != null && pw >= 420 && !formRows().isEmpty();
    }

    /**
     * Settings column is 36% of pw clamped to 170..250; for pw 600 that is 216.
     */
    private int sideW() {
        return Mth.clamp(pw * 36 / 100, 170, 250);
    }

    private int labelW() {
        return side() ? 0 : LABEL_W;
    }

    /**
     * In the side layout controls sit 11 px below their label; rowHeight adds the same 11 px.
     */
    private int ctlDy() {
        return side() ? 11 : 0;
    }

    private int visualW() {
        return side() ? pw - 24 - sideW() - 8 : pw - 24;
    }

    /**
     * Also sets scale as a side effect, so renderVisual must call this before reading scale. The
     * scale fits the preview into the box, leaving 22 px for the hint and 6 px of top margin,
     * clamped to 0.75..3.
     */
    private int visualH() {
        if (side()) {
            int vh = formBottom() + 4 - visualY();
            if (preview != null) {
                float maxW = visualW() - 16f;
                float maxH = vh - 22 - 6;
                scale = Math.max(0.75f, Math.min(3f, Math.min(maxW / preview.width(), maxH / preview.height())));
                // Rounded down to quarter steps: 2.6 becomes floor(10.4) / 4 = 2.5.
                scale = (float) Math.floor(scale * 4f) / 4f;
            }
            return vh;
        }
        // In the stacked layout there is no box without a preview, so the form starts right at
        // visualY.
        if (preview == null) return 0;
        int need = Math.min(3, formRows().size());
        float maxW = pw - 40f;
        // Reserves room below the preview for up to three form rows plus spacing, so some settings
        // stay visible however large the preview is.
        float maxH = py + ph - 36 - visualY() - 22 - (need == 0 ? 0 : 6 + need * ROW + 4);
        scale = Math.max(0.75f, Math.min(3f, Math.min(maxW / preview.width(), maxH / preview.height())));
        scale = (float) Math.floor(scale * 4f) / 4f;
        return Math.round(preview.height() * scale) + 22;
    }

    private int formX() {
        return side() ? px + pw - 12 - sideW() + 6 : px + 12;
    }

    private int formW() {
        return side() ? sideW() - 14 : pw - 24;
    }

    /**
     * Side layout puts the first row under the 20 px settings header; the stacked layout starts
     * below the preview box with a 6 px gap.
     */
    private int formY() {
        if (side()) return visualY() + 20;
        return visualY() + visualH() + (preview == null ? 0 : 6);
    }

    private int formBottom() {
        return py + ph - 36;
    }

    /**
     * In the side layout every row except headers and add buttons grows by the 11 px label line.
     */
    private int rowHeight(RecipeForm.Row r) {
        int base = baseRowHeight(r);
        return side() && r.kind() != RecipeForm.Kind.HEADER && r.kind() != RecipeForm.Kind.ADD ? base + 11 : base;
    }

    /**
     * A grid row is as tall as its pattern, or one row when the preview already shows every cell.
     * A list row without a preview wraps its slots: n counts elements plus the add slot, so 4
     * elements with 3 per line take 2 lines, which is 42 px.
     */
    private int baseRowHeight(RecipeForm.Row r) {
        if (r.kind() == RecipeForm.Kind.GRID)
            return preview != null && allCellsMapped() ? ROW
                    : form.pattern().size() * ROW + 2;
        if (r.kind() != RecipeForm.Kind.SLOTS) return ROW;
        if (preview != null) return ROW;
        JsonElement el = get(r.path());
        int n = el != null && el.isJsonArray() ? el.getAsJsonArray().size() + 1 : 1;
        int perRow = Math.max(1, (formW() - labelW() - 8 - r.depth() * 8) / ROW);
        return ((n + perRow - 1) / perRow) * ROW + 2;
    }

    /**
     * Rows from scroll downwards that fully fit above formBottom, as pairs of row index and y;
     * stops at the first row that would overflow.
     */
    private List<int[]> visible() {
        List<RecipeForm.Row> list = formRows();
        List<int[]> out = new ArrayList<>();
        int y = formY() + 2;
        for (int i = scroll; i < list.size(); i++) {
            int h = rowHeight(list.get(i));
            if (y + h > formBottom()) break;
            out.add(new int[] { i, y });
            y += h;
        }
        return out;
    }

    /**
     * Only NUMBER and STRING rows get real widgets here; all other rows are drawn and hit-tested
     * each frame in renderForm.
     */
    @Override
    protected void init() {
        super.init();
        current = this;
        // Forces updatePreview to run at once instead of waiting out the edit delay, so the layout
        // below is computed with the current preview.
        lastEdit = 0;
        updatePreview(false);
        int x = px + 12;
        int w = pw - 24;
        var id = new Fields.Text(font, x, py + 26, w / 2 - 4, 18, recipeId, 256)
                .hint(Component.translatable("velvevo.form.id_hint"));
        id.setResponder(s -> recipeId = s);
        addRenderableWidget(id);
        var lk = new Fields.Text(font, x + w / 2 + 4, py + 26, w / 2 - 4, 18, lock, 256)
                .hint(Component.translatable("velvevo.form.lock_hint"));
        lk.setResponder(s -> lock = s);
        addRenderableWidget(lk);
        // Stored so renderContent can detect when visible rows move and rebuild these widgets.
        layoutSig = layoutSignature();
        List<RecipeForm.Row> list = formRows();
        int fx = formX() + labelW();
        int fw = formW() - labelW() - 26;
        int dy = ctlDy();
        for (int[] v : visible()) {
            RecipeForm.Row r = list.get(v[0]);
            int ry = v[1];
            int indent = r.depth() * 8;
            switch (r.kind()) {
                case NUMBER -> {
                    JsonElement el = get(r.path());
                    var t = new Fields.Text(font, fx + indent, ry + 1 + dy, Math.min(side() ? 80 : 90, fw - indent), 16,
                            el == null ? "" : el.getAsString(), 16);
                    if (el == null) t.hint(Component.translatable("velvevo.form.default_value"));
                    // Lets partial numbers such as "-", "1." or "2e" through while typing, and
                    // accepts a comma as the decimal separator.
                    t.setFilter(s -> s.matches("-?\\d*([.,]\\d*)?([eE]-?\\d*)?"));
                    t.setResponder(s -> {
                        try {
                            String n = s.replace(',', '.');
                            // Incomplete input leaves the JSON unchanged, and so does text that
                            // throws NumberFormatException below, such as "2e".
                            if (n.isEmpty() || n.equals("-")) return;
                            JsonElement existing = get(r.path());
                            JsonPrimitive old = existing instanceof JsonPrimitive jp ? jp : null;
                            // Stored as a double when the text has a point or exponent, or when
                            // the old value was written with a point. So typing 5 where 2.5 stood
                            // stores 5.0, and a plain field gets a long.
                            boolean decimal = n.contains(".") || n.contains("e") || n.contains("E")
                                    || old != null && old.getAsString().contains(".");
                            set(r.path(), decimal ? new JsonPrimitive(Double.parseDouble(n))
                                    : new JsonPrimitive(Long.parseLong(n)));
                        } catch (NumberFormatException ignored) {
                        }
                    });
                    addRenderableWidget(t);
                }
                case STRING -> {
                    JsonElement el = get(r.path());
                    // Leaves 22 px for the search button that renderForm draws for pickable
                    // fields.
                    boolean pick = form.pickable(r) != null;
                    var t = new Fields.Text(font, fx + indent, ry + 1 + dy,
                            fw - indent - (pick ? 22 : 0), 16, el == null ? "" : el.getAsString(), 512);
                    t.setResponder(s -> set(r.path(), new JsonPrimitive(s)));
                    addRenderableWidget(t);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Signature of the layout the widgets were built for; a mismatch on any frame rebuilds them.
     */
    private String layoutSig = "";
    /**
     * Parent path of the form row hovered last frame; renderVisual glows the preview slot with
     * that path.
     */
    private @Nullable List<Object> linkedPath;

    /**
     * Encodes form position, width and control offset plus the kind, path and y of every visible
     * row. Any change there means the text fields must move.
     */
    private String layoutSignature() {
        StringBuilder sb = new StringBuilder().append(formX()).append('/').append(formW()).append('/').append(ctlDy());
        List<RecipeForm.Row> list = formRows();
        for (int[] v : visible()) {
            RecipeForm.Row r = list.get(v[0]);
            sb.append(';').append(r.kind()).append(r.path()).append('@').append(v[1]);
        }
        return sb.toString();
    }

    @Override
    public void removed() {
        super.removed();
        if (current == this) current = null;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        updatePreview(true);
        if (!layoutSignature().equals(layoutSig)) rebuildWidgets();
        int x = px + 12;
        String type = form.json.has("type") ? form.json.get("type").getAsString() : "?";
        ResourceLocation typeId = ResourceLocation.tryParse(type);
        // Names the owning mod for types outside the minecraft namespace, falling back to the
        // namespace when no mod has that id.
        String mod = typeId == null || typeId.getNamespace().equals("minecraft") ? ""
                : ModList.get().getModContainerById(typeId.getNamespace())
                .map(c -> c.getModInfo().getDisplayName()).orElse(typeId.getNamespace());
        Component typeLine = Component.translatable("velvevo.form.type",
                typeId == null ? type
                        : ClientText.pretty(typeId).getString() + (mod.isEmpty() ? "" : " · " + mod));
        g.drawString(font, Ui.ellipsize(font, typeLine.getString(), formW()), x, py + 49, Ui.ACCENT, false);

        ItemStack hovered = renderVisual(g, mx, my);
        ItemStack formHovered = renderForm(g, mx, my);
        // An item hovered on the preview takes precedence over one hovered in the form.
        if (hovered == null) hovered = formHovered;

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 80 - 86, by, 80, 16, Component.translatable("gui.back"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        // The JSON editor is opened with this screen's parent and the current form JSON, so it
        // returns to the same parent.
        iconButton(g, px + 12, by, 110, 16, Icon.BOOK, Component.translatable("velvevo.form.json"), mx, my, Ui.Style.NEBULA, Ui.PURPLE,
                () -> minecraft.setScreen(new RecipeJsonScreen(parent, recipeId, lock, form.json.toString())));
        tooltipItem = hovered;
    }

    /**
     * Draws a 1 px frame as four fills.
     */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int col) {
        Ui.fill(g, x, y, w, 1, col);
        Ui.fill(g, x, y + h - 1, w, 1, col);
        Ui.fill(g, x, y, 1, h, col);
        Ui.fill(g, x + w - 1, y, 1, h, col);
    }

    /**
     * Without a preview this only shows the parse error, if any. Otherwise it draws the scaled JEI
     * preview, then overlays mapped slots, placeholder slots and add buttons in screen space.
     */
    private @Nullable ItemStack renderVisual(GuiGraphics g, int mx, int my) {
        if (canvasShape()) return renderShape(g, mx, my);
        if (preview == null) {
            if (parseError != null)
                g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.form.invalid").getString() + " "
                        + parseError, formW()), formX(), visualY() - 2, Ui.RED, false);
            return null;
        }
        int vh = visualH();
        int bx = px + 12;
        int bw = visualW();
        int by = visualY();
        Ui.inset(g, bx, by, bw, vh, Ui.DEEP);

        // scale was just updated by visualH.
        float s = scale;
        // Free vertical space after the scaled preview; half of it centres the preview, but it
        // never moves above the 6 px top margin.
        int free = vh - 22 - 6 - Math.round(preview.height() * s);
        int ox = bx + bw / 2 - Math.round(preview.width() * s / 2f);
        int oy = by + 6 + Math.max(0, free / 2);

        // Mouse position mapped back into preview coordinates for the drawer, the inverse of the
        // pose below. With s = 2, ox = 100, preview.x() = 0 and mx = 140, rmx is 20.
        int rmx = preview.x() + Math.round((mx - ox) / s);
        int rmy = preview.y() + Math.round((my - oy) / s);
        // Clips the drawer to the box.
        g.enableScissor(bx + 1, by + 1, bx + bw - 1, by + vh - 1);
        // Pose to unwind back to after drawing.
        var base = g.pose().last();
        g.pose().pushPose();
        g.pose().translate(ox, oy, 0);
        g.pose().scale(s, s, 1);
        g.pose().translate(-preview.x(), -preview.y(), 0);
        try {
            preview.drawer().draw(g, rmx, rmy);
        } catch (Throwable ignored) {
        }
        // Also unwinds any poses a throwing drawer left pushed.
        while (g.pose().last() != base) g.pose().popPose();
        g.disableScissor();

        ItemStack hovered = null;
        for (var e : mapping.entrySet()) {
            JeiPreview.SlotInfo slot = e.getKey();
            RecipeForm.Leaf leaf = e.getValue();
            // Slot rectangles are converted from preview space to screen space the same way the
            // pose transforms the drawing.
            int sx = ox + Math.round((slot.x() - preview.x()) * s);
            int sy = oy + Math.round((slot.y() - preview.y()) * s);
            int sw = Math.round(slot.w() * s);
            int sh = Math.round(slot.h() * s);
            boolean hov = mx >= sx && mx < sx + sw && my >= sy && my < sy + sh;
            int c = leaf.results() ? Ui.GOLD : Ui.ACCENT;
            // The slot whose form row is hovered gets an extra glow and an opaque frame.
            if (leaf.path().equals(linkedPath)) {
                Ui.glow(g, sx, sy, sw, sh, c, 1.2f);
                outline(g, sx - 1, sy - 1, sw + 2, sh + 2, 0xFF000000 | (c & 0xFFFFFF));
            }
            // Frame alpha 0xFF when hovered and 0x50 otherwise, on the leaf's side color.
            outline(g, sx, sy, sw, sh, (hov ? 0xFF : 0x50) << 24 | (c & 0xFFFFFF));

            JsonElement val = leafValue(leaf);
            if (tagOf(val) != null) g.drawString(font, "#", sx + sw - 6, sy + 1, 0xFFC9B6FF, true);
            else if (RecipeForm.alternatives(val) != null) {
                g.pose().pushPose();
                // Raised in z so the marker draws above the preview's own slot contents.
                g.pose().translate(0, 0, 300);
                g.drawString(font, "*", sx + sw - 6, sy + 1, Ui.GOLD, true);
                g.pose().popPose();
            }
            hit(sx, sy, sw, sh, () -> clickLeaf(leaf));
            if (hov) {
                hoveredSlot = leaf;
                // FLUID and STRING leaves never give an item tooltip; they fall back to the tag or
                // the leaf's first id.
                ItemStack shown = leaf.kind() == RecipeForm.Kind.FLUID || leaf.kind() == RecipeForm.Kind.STRING
                        ? ItemStack.EMPTY : stackOf(val);
                if (RecipeForm.alternatives(val) instanceof JsonArray a) {
                    tooltip(Component.literal(listText(a)));
                } else if (!shown.isEmpty() && tagOf(val) == null) {
                    hovered = shown;
                } else
                    tooltip(Component.literal(tagOf(val) != null ? "#" + tagOf(val)
                            : leaf.ids().isEmpty() ? "?" : leaf.ids().iterator().next().toString()));
            }
        }

        // Unmapped slots whose ids include RecipePlaceholders.RL stand for placeholder-filled
        // lists. Each is linked to a placeholder row of the same side, or the first one, and
        // clicking adds the picked item to that list.
        if (!placeholderLists.isEmpty()) {
            for (JeiPreview.SlotInfo slot : preview.slots()) {
                if (mapping.containsKey(slot) || !slot.ids().contains(RecipePlaceholders.RL)) continue;
                // Role 2 is treated as the result side, as in mapSlots.
                boolean results = slot.role() == 2;
                RecipeForm.Row list = placeholderLists.stream()
                        .filter(p -> p.results() == results).findFirst().orElse(placeholderLists.getFirst());
                int sx = ox + Math.round((slot.x() - preview.x()) * s);
                int sy = oy + Math.round((slot.y() - preview.y()) * s);
                int sw = Math.round(slot.w() * s), sh = Math.round(slot.h() * s);
                boolean hov = mx >= sx && mx < sx + sw && my >= sy && my < sy + sh;
                int col = list.results() ? Ui.GOLD : Ui.ACCENT;
                g.pose().pushPose();
                g.pose().translate(0, 0, 300);
                Ui.fill(g, sx, sy, sw, sh, 0xFF8B8B8B);
                Ui.fill(g, sx + 1, sy + 1, sw - 2, sh - 2, hov ? Ui.blend(0xFF8B8B8B, col, 0.35f) : 0xFF8B8B8B);
                outline(g, sx, sy, sw, sh, (hov ? 0xFF000000 : 0xA0000000) | (col & 0xFFFFFF));
                g.pose().translate(sx + sw / 2f - 3 * s, sy + sh / 2f - 3 * s, 0);
                g.pose().scale(s, s, 1);
                Icon.PLUS.draw(g, 0, 0, 1, hov ? 0xFFFFFFFF : col);
                g.pose().popPose();
                hit(sx, sy, sw, sh, () -> Pickers.items(this, picked -> {
                    form.addToList(list.path(), BuiltInRegistries.ITEM.getKey(picked.getItem()).toString(), list.results());
                    edited();
                }));
                if (hov) tooltip(Component.translatable(list.results() ? "velvevo.form.empty_result" : "velvevo.form.empty_ingredient"));
            }
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.form.incomplete").getString(), bw - 12),
                    bx + 6, by + 5, Ui.GOLD, false);
        }
        // One add button per list anchor from listGroups, square with the slot's larger side. It
        // goes right of a result anchor and left of an ingredient anchor.
        for (var group : listGroups().entrySet()) {
            List<Object> arrPath = group.getKey();
            JeiPreview.SlotInfo last = group.getValue();
            boolean results = mapping.get(last).results();
            int size = Math.round(Math.max(last.w(), last.h()) * s);
            int px0 = results
                    ? ox + Math.round((last.x() + last.w() + 2 - preview.x()) * s)
                    : ox + Math.round((last.x() - 2 - preview.x()) * s) - size;
            int py0 = oy + Math.round((last.y() - preview.y()) * s);
            boolean hov = mx >= px0 && mx < px0 + size && my >= py0 && my < py0 + size;
            int col = results ? Ui.GOLD : Ui.ACCENT;
            Ui.fill(g, px0, py0, size, size, (hov ? 0x60 : 0x30) << 24 | (col & 0xFFFFFF));
            outline(g, px0, py0, size, size, (hov ? 0xFF000000 : 0x90000000) | (col & 0xFFFFFF));
            g.pose().pushPose();
            g.pose().translate(px0 + size / 2f - 3 * s, py0 + size / 2f - 3 * s, 0);
            g.pose().scale(s, s, 1);
            Icon.PLUS.draw(g, 0, 0, 1, hov ? 0xFFFFFFFF : col);
            g.pose().popPose();
            hit(px0, py0, size, size, () -> Pickers.items(this, picked -> {
                form.addToList(arrPath, BuiltInRegistries.ITEM.getKey(picked.getItem()).toString(), results);
                edited();
            }));
            if (hov) tooltip(Component.translatable(results ? "velvevo.form.add_result" : "velvevo.form.add_ingredient"));
        }

        Component hint = Component.translatable("velvevo.form.visual_hint");
        float hs = Math.min(1f, Math.max(0.6f, (bw - 12f) / font.width(hint)));
        String ht = Ui.ellipsize(font, hint.getString(), (int) ((bw - 12) / hs));
        g.pose().pushPose();
        g.pose().translate(bx + bw / 2f, by + vh - 11, 0);
        g.pose().scale(hs, hs, 1);
        g.drawString(font, ht, -font.width(ht) / 2, 0, Ui.TEXT_MUTED, false);
        g.pose().popPose();
        return hovered;
    }

    /**
     * Order of handling: a non-result value with alternatives opens the dialog unless shift is
     * held; cells are cleared with shift or get a picked item; shift on a list element removes it;
     * otherwise the picker depends on the leaf kind.
     */
    private void clickLeaf(RecipeForm.Leaf leaf) {
        if (!leaf.results() && !hasShiftDown()
                && RecipeForm.alternatives(leafValue(leaf)) != null) {
            openAlternatives(leaf);
            return;
        }
        if (leaf.isCell()) {
            int cy = (int) leaf.path().get(1), cx = (int) leaf.path().get(2);
            if (hasShiftDown()) {
                // Shape mode clears through setCellAt and other grids through setCell.
                if (shapeMode()) form.setCellAt(cy, cx, null);
                else form.setCell(cy, cx, null);
                edited();
                rebuildWidgets();
                return;
            }
            Pickers.items(this, picked -> {
                JsonObject ing = new JsonObject();
                ing.addProperty("item", BuiltInRegistries.ITEM.getKey(picked.getItem()).toString());
                form.setCell(cy, cx, ing);
                edited();
            });
            return;
        }
        // Only list elements can be removed this way; shift on other leaves falls through to the
        // picker.
        if (hasShiftDown() && leaf.inList()) {
            remove(leaf.path());
            return;
        }
        switch (leaf.kind()) {
            case STRING -> {
                // Leaves without a row (those from preview slots) default to the item picker; form
                // rows use the picker kind the form reports.
                String p = leaf.row() == null ? "item" : form.pickable(leaf.row());
                if ("fluid".equals(p)) Pickers.fluids(this,
                        fl -> set(leaf.path(), new JsonPrimitive(BuiltInRegistries.FLUID.getKey(fl).toString())));
                else if ("chemical".equals(p)) Pickers.registryEntries(this,
                        ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"),
                        id -> set(leaf.path(), new JsonPrimitive(id.toString())));
                else Pickers.items(this, s -> set(leaf.path(),
                        new JsonPrimitive(BuiltInRegistries.ITEM.getKey(s.getItem()).toString())));
            }
            // Assumes the value is a JSON object. The new fluid is written under "fluid" when the
            // object already used "fluid" or "tag", else under "id", after removing every tag key
            // so only the new fluid remains.
            case FLUID -> Pickers.fluids(this, fl -> {
                JsonObject o = get(leaf.path()).getAsJsonObject();
                String key = o.has("fluid") || o.has("tag") ? "fluid" : "id";
                o.remove("fluidTag");
                o.remove("fluid_tag");
                o.remove("tag");
                o.addProperty(key, BuiltInRegistries.FLUID.getKey(fl).toString());
                edited();
            });
            default -> Pickers.items(this, picked -> {
                form.setItem(leaf.path(), BuiltInRegistries.ITEM.getKey(picked.getItem()).toString(), leaf.results());
                edited();
            });
        }
    }

    /**
     * The dialog starts from the alternatives array, or the single value when there is none. Cells
     * are written directly; other values are merged by withAlternatives and the form rows rebuilt
     * because the value's structure can change.
     */
    private void openAlternatives(RecipeForm.Leaf leaf) {
        JsonElement cur = leafValue(leaf);
        JsonArray alt = RecipeForm.alternatives(cur);
        minecraft.setScreen(new AlternativesDialog(this, alt != null ? alt : cur, value -> {
            if (leaf.isCell()) form.setCell((int) leaf.path().get(1), (int) leaf.path().get(2), value);
            else {
                form.set(leaf.path(), withAlternatives(cur, value));
                form.rebuild();
            }
            edited();
        }));
    }

    /**
     * If the current object has only plain ingredient keys, the new value replaces it. Otherwise
     * extra keys are kept, the plain keys dropped, and the value merged in: an array becomes a
     * neoforge:compound with it as children. Example: {"item": "a", "count": 2} plus an array
     * gives count 2, type neoforge:compound and the children.
     */
    private static JsonElement withAlternatives(@Nullable JsonElement cur, JsonElement value) {
        if (cur == null || !cur.isJsonObject()) return value;
        JsonObject o = cur.getAsJsonObject().deepCopy();
        Set<String> plain = Set.of("item", "id", "tag", "items", "components", "strict", "type", "children");
        boolean extras = o.keySet().stream().anyMatch(name -> !plain.contains(name));
        if (!extras) return value;
        for (String k : plain) o.remove(k);
        if (value.isJsonArray()) {
            o.addProperty("type", "neoforge:compound");
            o.add("children", value);
        } else {
            for (var e : value.getAsJsonObject().entrySet()) o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /**
     * At most six names are listed; the rest are counted, so 9 entries give six names plus "
     * (+3)".
     */
    private static String listText(JsonArray a) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : a) {
            if (names.size() >= 6) break;
            String t = tagOf(e);
            ItemStack s = t != null ? ItemStack.EMPTY : stackOf(e);
            names.add(t != null ? "#" + t : s.isEmpty() ? "?" : s.getHoverName().getString());
        }
        String more = a.size() > names.size() ? " (+" + (a.size() - names.size()) + ")" : "";
        return Component.translatable("velvevo.form.alt.any_of", String.join(", ", names) + more).getString();
    }

    /**
     * Leaf under the cursor this frame; render resets it and slot drawing sets it. Right-click
     * menus and scroll adjustments act on it.
     */
    private @Nullable RecipeForm.Leaf hoveredSlot;

    /**
     * Draws the settings rows and their controls; NUMBER and STRING text fields are widgets from
     * init drawn elsewhere. Returns the hovered plain item, if any.
     */
    private @Nullable ItemStack renderForm(GuiGraphics g, int mx, int my) {
        List<RecipeForm.Row> list = formRows();
        int fx = formX();
        int fw = formW();
        // Nothing is drawn when the preview covers every row.
        if (preview != null && list.isEmpty()) return null;
        boolean side = side();
        if (side) {
            int sx = fx - 6, sy = visualY();
            Ui.inset(g, sx, sy, sideW(), formBottom() + 4 - sy, Ui.DEEP);
            Icon.GEAR.draw(g, fx, sy + 6, 1, Ui.GOLD);
            Ui.header(g, font, Component.translatable("velvevo.form.settings"), fx + 11, sy + 5, Ui.GOLD);
            Ui.fill(g, fx, sy + 17, fw, 1, Ui.withAlpha(Ui.GOLD, 64));
            if (mx >= sx && mx < sx + sideW() && my >= sy && my < sy + 17)
                tooltip(Component.translatable("velvevo.form.settings_tip"));
        } else {
            Ui.inset(g, fx - 2, formY() - 2, fw + 4, formBottom() - formY() + 4, Ui.DEEP);
        }
        int lw = labelW();
        List<Object> linked = null;
        List<int[]> vis = visible();
        ItemStack hovered = null;
        for (int[] v : vis) {
            RecipeForm.Row r = list.get(v[0]);
            int ry = v[1];
            int indent = r.depth() * 8;
            boolean header = r.kind() == RecipeForm.Kind.HEADER;
            int labelColor = header ? (r.results() ? Ui.GOLD : Ui.ACCENT)
                    : (r.results() ? 0xFFF3E3B8 : Ui.TEXT_DIM);
            if (r.kind() != RecipeForm.Kind.ADD) {
                // List rows with a preview read as "add to ...", since their elements live on the
                // preview; grid rows show width by height.
                String text = r.kind() == RecipeForm.Kind.SLOTS && preview != null
                        ? Component.translatable("velvevo.form.add_to", display(r)).getString()
                        : r.kind() == RecipeForm.Kind.GRID
                        ? Component.translatable("velvevo.form.grid",
                                form.gridWidth(), form.pattern().size()).getString()
                        : display(r);
                // Rows nested under an item-bearing object show that item's icon before the label;
                // hovering the row sets linked so the preview glows the owning slot.
                List<Object> parent = parentItem(r);
                ItemStack owner = parent == null ? ItemStack.EMPTY : stackOf(get(parent));
                int ix = owner.isEmpty() ? 0 : SLOT - 4;
                int maxW = (side ? fw - 20 : lw - 6) - indent - ix;
                int ly = side && !header && r.kind() != RecipeForm.Kind.ADD ? ry + 2 : ry + 6;
                if (!owner.isEmpty()) Ui.item(g, owner, fx + 8 + indent, ly + 3, 12);
                g.drawString(font, Ui.ellipsize(font, text, maxW),
                        fx + 2 + indent + ix, ly, labelColor, false);
                boolean overRow = mx >= fx && mx < fx + fw && my >= ry && my < ry + rowHeight(r);
                if (overRow && parent != null) linked = parent;
                // The full label tooltip only appears over the label area of a label that was
                // shortened.
                if (overRow && mx < fx + (side ? fw - 20 : lw) && my < ry + 12 && font.width(text) > maxW) tooltip(
                        Component.literal(text));
            }
            if (header)
                Ui.fill(g, fx + 2 + indent, ry + 16, fw - 4 - indent, 1, Ui.FRAME_LO);
            int ex = fx + lw + indent;
            // Controls of normal rows drop by ctlDy, while headers and add buttons stay on the row
            // line.
            int cy = !header && r.kind() != RecipeForm.Kind.ADD ? ry + ctlDy() : ry;
            switch (r.kind()) {
                case NUMBER -> {
                    Object last = r.path().isEmpty() ? null : r.path().get(r.path().size() - 1);
                    JsonElement el = get(r.path());
                    // For keys containing "chance", a missing value reads "= 100%" and a value in
                    // 0..1 is shown as a percentage; 0.25 gives "= 25%".
                    if (last instanceof String k && k.toLowerCase(Locale.ROOT).contains("chance") && el == null)
                        g.drawString(font, "= 100%", ex + (side ? 86 : 96), cy + 5, Ui.TEXT_MUTED, false);
                    if (last instanceof String k && k.toLowerCase(Locale.ROOT).contains("chance")
                            && el != null && el.isJsonPrimitive()) try {
                        double d = el.getAsDouble();
                        if (d >= 0 && d <= 1)
                            g.drawString(font, String.format(Locale.ROOT, "= %s%%", trim(d * 100)), ex
                                    + (side ? 86 : 96), cy + 5, Ui.TEXT_MUTED, false);
                    } catch (Exception ignored) {
                    }
                }
                case STRING -> {
                    if (form.pickable(r) != null) {
                        var leaf = new RecipeForm.Leaf(r.path(),
                                RecipeForm.Kind.STRING, r.results(), false, Set.of(), r);
                        iconButton(g, fx + fw - 24, cy + 1, 20, 16, Icon.SEARCH, Component.empty(), mx, my,
                                Ui.Style.NEUTRAL, Ui.ACCENT, () -> clickLeaf(leaf));
                    }
                }
                case FLUID -> {
                    // Assumes the row value is a JSON object.
                    JsonObject o = get(r.path()).getAsJsonObject();
                    Fluid f = fluidOf(o);
                    // An empty or unknown fluid shows a plain bucket.
                    ItemStack bucket = f == Fluids.EMPTY ? new ItemStack(Items.BUCKET) : new ItemStack(f.getBucket());
                    Ui.slot(g, ex, cy + 1);
                    g.renderItem(bucket.isEmpty() ? new ItemStack(Items.BUCKET) : bucket, ex + 1, cy + 2);
                    String tag = o.has("fluidTag") ? o.get("fluidTag").getAsString()
                            : o.has("fluid_tag") ? o.get("fluid_tag").getAsString()
                            : o.has("tag") ? o.get("tag").getAsString() : null;
                    String name = tag != null ? "#" + tag
                            : f == Fluids.EMPTY ? "?" : f.getFluidType().getDescription().getString();
                    String amount = o.has("amount") ? "  " + o.get("amount").getAsString() + " mB" : "";
                    g.drawString(font, Ui.ellipsize(font, name + amount, fw - lw - indent - 50), ex + SLOT + 4, cy + 6,
                            0xFF8FD3FF, false);
                    var leaf = new RecipeForm.Leaf(r.path(), RecipeForm.Kind.FLUID, r.results(),
                            r.removable(), Set.of(), r);
                    hit(ex, cy + 1, SLOT, SLOT, () -> clickLeaf(leaf));
                    if (mx >= ex && mx < ex + SLOT && my >= cy + 1 && my < cy + 1 + SLOT) {
                        tooltip(Component.translatable("velvevo.form.fluid_tip"));
                        hoveredSlot = leaf;
                    }
                }
                case INGREDIENT, STACK -> {
                    JsonElement el = get(r.path());
                    hovered = formSlot(g, ex, cy + 1,
                            new RecipeForm.Leaf(r.path(), r.kind(), r.results(), r.removable(), Set.of(), r),
                            mx, my, hovered);
                    ItemStack st = stackOf(el);
                    String tag = tagOf(el);
                    String name = tag != null ? "#" + tag : st.isEmpty() ? "?" : st.getHoverName().getString();
                    g.drawString(font, Ui.ellipsize(font, name, fw - lw - indent - 50), ex + SLOT + 4, cy + 6, Ui.TEXT,
                            false);
                }
                case GRID -> renderGrid(g, ex, ry, mx, my, preview != null && allCellsMapped());
                case SLOTS -> {
                    // A missing value is treated as an empty list. With a preview, existing
                    // elements are already on it, so drawing starts at arr.size() and only the add
                    // slot appears (at position 0); without one every element is drawn, plus the
                    // add slot when canAdd allows.
                    JsonArray arr = get(r.path()) instanceof JsonArray a ? a : new JsonArray();
                    int perRow = Math.max(1, (fw - lw - 8 - indent) / ROW);
                    boolean addable = canAdd(r.path());
                    int start = preview != null ? arr.size() : 0;
                    for (int i = start; i <= (addable ? arr.size() : arr.size() - 1); i++) {
                        int k = i - start;
                        int sx = ex + (k % perRow) * ROW;
                        int sy = cy + 1 + (k / perRow) * ROW;
                        if (i == arr.size()) {
                            boolean hov = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
                            Ui.slot(g, sx, sy);
                            Icon.PLUS.draw(g, sx + 6, sy + 6, 1, hov ? Ui.GREEN : Ui.TEXT_MUTED);
                            hit(sx, sy, SLOT, SLOT, () -> Pickers.items(this, picked -> {
                                // Creates the array first when the value is missing or not an
                                // array, so addToList always has a list to append to.
                                if (!(get(r.path()) instanceof JsonArray)) form.set(r.path(), new JsonArray());
                                form.addToList(r.path(), BuiltInRegistries.ITEM.getKey(picked.getItem()).toString(),
                                        r.results());
                                edited();
                            }));
                            if (hov) tooltip(Component.translatable("velvevo.form.add_slot"));
                        } else
                            hovered = formSlot(g, sx, sy,
                                    new RecipeForm.Leaf(RecipeForm.with(r.path(), i), RecipeForm.Kind.INGREDIENT,
                                            r.results(), true, Set.of(), r),
                                    mx, my, hovered);
                    }
                }
                case BOOL -> {
                    // Assumes the value is a boolean; the toggle writes its inverse.
                    boolean on = get(r.path()).getAsBoolean();
                    toggle(g, ex, cy + 2, on, Component.translatable(on ? "velvevo.form.yes" : "velvevo.form.no"), mx, my,
                            () -> set(r.path(), new JsonPrimitive(!on)));
                }
                case ADD -> {
                    iconButton(g, fx + 2 + indent, cy + 2, 110, 15, Icon.PLUS,
                            Component.translatable("velvevo.form.add_entry"), mx, my, Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                            // Duplicates the last entry as a deep copy; an empty or missing array
                            // does nothing.
                            JsonElement existing = get(r.path());
                            JsonArray rowArr = existing instanceof JsonArray arr ? arr : null;
                            if (rowArr != null && !rowArr.isEmpty()) {
                                rowArr.add(rowArr.get(rowArr.size() - 1).deepCopy());
                                form.rebuild();
                                edited();
                                rebuildWidgets();
                                return;
                            }
                        });
                }
                default -> {
                }
            }

            // The remove button runs remove, which also updates placeholder memory and rebuilds
            // widgets.
            if (r.removable() && r.kind() != RecipeForm.Kind.ADD) {
                int bx = fx + fw - 14;
                iconButton(g, bx, cy + 3, 13, 13, Icon.CROSS, Component.empty(), mx, my, Ui.Style.DANGER, Ui.RED,
                        () -> remove(r.path()));
                if (mx >= bx && mx < bx + 13 && my >= cy + 3 && my < cy + 16)
                    tooltip(Component.translatable("velvevo.form.remove_entry"));
            }
        }
        // Published for the next frame's renderVisual, which runs before this method.
        linkedPath = linked;
        if (list.isEmpty())
            g.drawString(font, Component.translatable("velvevo.form.empty"), fx + 4, formY() + 6, Ui.TEXT_MUTED, false);
        int total = list.size(), shown = vis.size();
        // The scrollbar is shown only when rows are cut off; its range is the number of hidden
        // rows, at least 1.
        if (total > shown)
            bar.render(g, fx + fw + 3, formY(), formBottom() - formY(), scroll,
                    Math.max(1, total - shown), shown, total, mx, my);
        return hovered;
    }

    /**
     * Parent path of a nested value row when that parent resolves to an item; headers,
     * ingredients, stacks and top-level rows have none. A copy is returned because subList is only
     * a view of the row's path.
     */
    private @Nullable List<Object> parentItem(RecipeForm.Row r) {
        if (r.kind() == RecipeForm.Kind.HEADER || r.kind() == RecipeForm.Kind.INGREDIENT
                || r.kind() == RecipeForm.Kind.STACK || r.path().size() < 2) return null;
        List<Object> parent = r.path().subList(0, r.path().size() - 1);
        return stackOf(get(parent)).isEmpty() ? null : new ArrayList<>(parent);
    }

    /**
     * Formats to two decimals and strips trailing zeros and a trailing point: 25.0 gives "25",
     * 12.5 gives "12.5", and 33.333 gives "33.33".
     */
    private static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("[.]$", "") : s;
    }

    /**
     * With buttonsOnly the cells are already on the preview, so only the grow buttons are drawn,
     * at the row start instead of after the grid.
     */
    private void renderGrid(GuiGraphics g, int ex, int ry, int mx, int my, boolean buttonsOnly) {
        int bx = ex;
        if (!buttonsOnly) {
            List<String> p = form.pattern();
            int w = form.gridWidth();
            for (int y = 0; y < p.size(); y++)
                for (int x = 0; x < w; x++) {
                    int sx = ex + x * ROW, sy = ry + 1 + y * ROW;
                    var leaf = new RecipeForm.Leaf(List.of("pattern", y, x), RecipeForm.Kind.GRID,
                            false, false, Set.of(), null);
                    formSlot(g, sx, sy, leaf, mx, my, null);
                }
            bx = ex + w * ROW + 6;
        }
        iconButton(g, bx, ry + 2, 60, 15, Icon.PLUS, Component.translatable("velvevo.form.grid_row"), mx, my,
                Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                    form.growGrid(true);
                    edited();
                    rebuildWidgets();
                });
        iconButton(g, bx + 64, ry + 2, 70, 15, Icon.PLUS, Component.translatable("velvevo.form.grid_col"), mx, my,
                Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                    form.growGrid(false);
                    edited();
                    rebuildWidgets();
                });
    }

    /**
     * Item set by renderContent and drawn by renderOverlay, then cleared so it never carries into
     * a frame without a hovered item.
     */
    private @Nullable ItemStack tooltipItem;

    @Override
    protected void renderOverlay(GuiGraphics g, int mx, int my) {
        // Raised in z so the tooltip covers slot markers drawn at z 300.
        if (tooltipItem != null && !tooltipItem.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            g.renderTooltip(font, tooltipItem, mx, my);
            g.pose().popPose();
        }
        tooltipItem = null;
    }

    /**
     * Draws one editable slot and registers its click target. Returns this slot's plain item when
     * it is hovered and shows no tag or alternatives; otherwise returns the hovered value passed
     * in.
     */
    private @Nullable ItemStack formSlot(GuiGraphics g, int x, int y, RecipeForm.Leaf leaf,
                                         int mx, int my, @Nullable ItemStack hovered) {
        JsonElement el = leafValue(leaf);
        ItemStack s = stackOf(el);
        Ui.slot(g, x, y);
        String tag = tagOf(el);
        // A tagged value gets a tinted background under its cycling item.
        if (tag != null) Ui.fill(g, x + 1, y + 1, 16, 16, 0x406B4CFF);
        if (!s.isEmpty()) {
            g.renderItem(s, x + 1, y + 1);
            g.renderItemDecorations(font, s, x + 1, y + 1);
        }
        if (tag != null) g.drawString(font, "#", x + SLOT - 6, y, 0xFFC9B6FF, true);
        else if (RecipeForm.alternatives(el) != null) g.drawString(font, "*", x + SLOT - 6, y, Ui.GOLD, true);
        boolean hov = mx >= x && mx < x + SLOT && my >= y && my < y + SLOT;
        hit(x, y, SLOT, SLOT, () -> clickLeaf(leaf));
        // Alternatives get a list tooltip and tags a "#tag" tooltip. A value that resolves to no
        // item shows "?", and an absent value shows nothing.
        if (hov) {
            hoveredSlot = leaf;
            if (RecipeForm.alternatives(el) instanceof JsonArray a) tooltip(Component.literal(listText(a)));
            else if (!s.isEmpty() && tag == null) hovered = s;
            else if (el != null) tooltip(Component.literal(tag != null ? "#" + tag : "?"));
        }
        return hovered;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared before drawing so only slots drawn in this frame can claim the hover.
        hoveredSlot = null;
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Right-clicking a non-result ingredient, stack or grid cell opens a two-item menu: index
        // 0 picks a tag, index 1 opens the alternatives dialog.
        if (button == 1 && hoveredSlot != null && !hoveredSlot.results()
                && (hoveredSlot.kind() == RecipeForm.Kind.INGREDIENT || hoveredSlot.kind() == RecipeForm.Kind.STACK
                || hoveredSlot.isCell())) {
            // The leaf is captured because hoveredSlot is reset on the next frame, before the menu
            // choice arrives.
            var hs = hoveredSlot;
            openDropdown((int) mx, (int) my, 150, List.of(
                    Component.translatable("velvevo.form.menu.tag"),
                    Component.translatable("velvevo.form.menu.several")), -1, i -> {
                if (i == 1) {
                    openAlternatives(hs);
                    return;
                }
                // The tag picker starts from the slot's current item; a cell is replaced by a bare
                // tag object, other leaves go through form.setTag.
                Pickers.itemTags(this, stackOf(leafValue(hs)), tag -> {
                    if (hs.isCell()) {
                        JsonObject ing = new JsonObject();
                        ing.addProperty("tag", tag);
                        form.setCell((int) hs.path().get(1), (int) hs.path().get(2), ing);
                    } else form.setTag(hs.path(), tag);
                    edited();
                });
            });
            return true;
        }
        // Left clicks on the scrollbar jump the scroll position before other widgets see the
        // click.
        if (button == 0 && bar.mouseClicked(mx, my, scroll)) {
            setScroll(bar.drag(my));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling over a non-cell object slot adjusts its count or fluid amount and does not
        // scroll the form.
        if (hoveredSlot != null && !hoveredSlot.isCell()) {
            JsonElement cur = get(hoveredSlot.path());
            if (cur != null && cur.isJsonObject()) {
                JsonObject o = cur.getAsJsonObject();
                // Non-fluid values without "amount", or that already have "count", change their
                // count; every other object changes "amount".
                if (hoveredSlot.kind() != RecipeForm.Kind.FLUID && (!o.has("amount") || o.has("count"))) {
                    int count = o.has("count") ? o.get("count").getAsInt() : 1;
                    // One step per notch, 8 with shift, kept within 1..9999; a missing count
                    // starts at 1.
                    int next = Mth.clamp(count + (int) Math.signum(sy) * (hasShiftDown() ? 8 : 1), 1, 9999);
                    // Ingredients drop an explicit count of 1; results keep it.
                    if (next == 1 && !hoveredSlot.results()) o.remove("count");
                    else o.addProperty("count", next);
                } else {
                    // A missing amount starts at 1000; steps of 50, or 1000 with shift, within
                    // 1..1000000. Scrolling down once from 1000 gives 950.
                    int amount = o.has("amount") ? o.get("amount").getAsInt() : 1000;
                    o.addProperty("amount", Mth.clamp(amount + (int) Math.signum(sy) * (hasShiftDown() ? 1000 : 50), 1, 1000000));
                }
                // Rows are rebuilt because a count key may have appeared or disappeared.
                form.rebuild();
                edited();
                return true;
            }
        }
        // Two rows per notch; scrolling up moves towards the first row.
        setScroll(scroll - (int) Math.signum(sy) * 2);
        return true;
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

    private void setScroll(int v) {
        // Clamped to 0 and the last row index; widgets are rebuilt only when the value actually
        // changes.
        int c = Mth.clamp(v, 0, Math.max(0, formRows().size() - 1));
        if (c != scroll) {
            scroll = c;
            rebuildWidgets();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Advances the preview drawer each tick; errors from it are ignored like those during
        // drawing.
        if (preview != null) try {
            preview.drawer().tick();
        } catch (Throwable ignored) {
        }
    }

    private void save() {
        ResourceLocation id = ResourceLocation.tryParse(recipeId.trim());
        // Checks run in order: a valid id, no placeholders, parse errors or empty required lists,
        // then a size limit of 30000 characters.
        if (recipeId.isBlank() || id == null) {
            error(Component.translatable("velvevo.loot.json.bad_id"));
            return;
        }
        if (!placeholderLists.isEmpty() || parseError != null || hasEmptyRequiredList()) {
            error(Component.translatable("velvevo.form.cannot_save_incomplete"));
            return;
        }
        String text = new GsonBuilder().disableHtmlEscaping().create().toJson(form.json);
        if (text.length() > 30_000) {
            error(Component.translatable("velvevo.json.too_long"));
            return;
        }
        PacketDistributor.sendToServer(new Payloads.SaveRecipeJson(id.toString(), text, lock));
    }
}
