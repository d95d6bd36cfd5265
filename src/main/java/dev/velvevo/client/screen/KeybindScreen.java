/*
 * Edits the game's key mappings on one panel: a filtered, sorted list with category headers, a
 * category sidebar, and an optional virtual keyboard that tints each key by the mappings on it for
 * the chosen modifier layer. Every frame the list, sidebar and keyboard are rebuilt from the live
 * mapping array. Conflict data is cached, though, so each change must go through changed() or be
 * followed by recompute(). Edits push a KeybindProfiles snapshot first, so undo can restore it,
 * and the dirty check compares a fresh snapshot against the one taken at open or at the last save.
 * The input handlers share the geometry that the render pass lays out: kb() for the keyboard and
 * the list bounds that renderList records.
 */
package dev.velvevo.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import dev.velvevo.client.KeybindDefaults;
import dev.velvevo.client.KeybindProfiles;
import dev.velvevo.client.content.TextPromptScreen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.settings.KeyModifier;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The keybind workboard — every control in the game on one surface.
 *
 * Three ways at the problem:
 *  - the **keyboard** on screen: each key is coloured free, used or in conflict
 *    for the modifier layer you're browsing — click a key (or press it) to list
 *    every binding living behind it
 *  - the **list**: search, filter, drag a row straight onto the keyboard
 *  - the **sidebar**: right-click for category actions —
 *    bulk-unbind, bulk-reset, show-only
 *
 * Edits go on a 50-step undo stack; Save writes the options, and closing with
 * unsaved changes asks before throwing them away.
 */
public class KeybindScreen extends PanelScreen {

    /**
     * ROW is the list row height in pixels and SIDE_W the sidebar width; renderList, rowAt,
     * mouseClicked and mouseScrolled all read them, so the click tests stay aligned with what is
     * drawn.
     */
    private static final int ROW = 18, SIDE_W = 150;

    /**
     * Each value other than ALL narrows matches() by one test, and the top bar shows a live count
     * for every value.
     */
    private enum Filter { ALL, CONFLICTS, CHANGED, UNBOUND }

    /**
     * The array index is what the static layer field stores, and freeKey walks the array in this
     * order, so plain keys are tried before any Ctrl, Shift or Alt combination.
     */
    private static final KeyModifier[] LAYERS =
            {KeyModifier.NONE, KeyModifier.CONTROL, KeyModifier.SHIFT, KeyModifier.ALT};
    /**
     * Static, so the chosen filter carries over to the next instance of this screen within the
     * same run.
     */
    private static Filter filter = Filter.ALL;
    /** The on-screen keyboard stays where you left it — it's a furniture piece. */
    private static boolean keyboardOpen = true;
    /**
     * Index into LAYERS for the modifier layer the keyboard is showing; static like the filter.
     */
    private static int layer = 0;

    /**
     * Empty or blank matches every mapping; the responder set in init keeps it current.
     */
    private String search = "";
    /**
     * Null means all categories; it also decides whether lines() inserts category header rows.
     */
    private @Nullable String category;
    /**
     * Both are row offsets, floored at zero on scroll and clamped to the content length during
     * render.
     */
    private int scroll, sideScroll;
    /**
     * While set, keyPressed and any non-left mouse click are routed into assign() for this mapping
     * instead of their normal handling.
     */
    private @Nullable KeyMapping listening;
    /** "What's behind this key?" — light it up on the keyboard. */
    private @Nullable InputConstants.Key keyFilter;
    /**
     * The key filter matches only mappings whose key and modifier are both equal to this pair.
     */
    private KeyModifier keyFilterMod = KeyModifier.NONE;
    /** Dragging a row over the keyboard to rebind without hunting. */
    private @Nullable KeyMapping dragging;
    /**
     * Press position of a drag; it stays a plain click until the pointer moves more than 3 pixels
     * away.
     */
    private double dragStartX, dragStartY;
    /**
     * Set by mouseDragged once the threshold is passed; the ghost chip, drop highlight and drop on
     * release all require it.
     */
    private boolean dragMoved;
    /**
     * Snapshots taken before each edit, newest at the head, so pop() returns the most recent
     * state.
     */
    private final Deque<Map<String, String>> undo = new ArrayDeque<>();
    /**
     * Every bound mapping that shares its binding with at least one other; it drives the red
     * tints, the conflict filter and the sidebar counts.
     */
    private final Set<KeyMapping> conflicts = new HashSet<>();
    /**
     * For each conflicting mapping, the others it clashes with, used for the key-button tooltip in
     * the list.
     */
    private final Map<KeyMapping, java.util.List<KeyMapping>> conflictWith = new LinkedHashMap<>();

    public KeybindScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.keys.title"), parent, 720, 460);
    }

    @Override
    protected void init() {
        super.init();
        // Builds the conflict data before the first frame; init runs again when the screen is
        // resized or reopened, so the data is rebuilt then too.
        recompute();
        // The field is rebuilt with the current search text, so the query survives a re-init.
        var s = new Fields.Text(font, px + 12, py + 26, 170, 16, search, 64)
                .hint(Component.translatable("velvevo.keys.search"));
        // Typing jumps the list back to the top so the narrowed results start in view.
        s.setResponder(v -> { search = v; scroll = 0; });
        addRenderableWidget(s);
    }

    /**
     * The live options array; every count, conflict check, filter and bulk action reads this
     * rather than a copy.
     */
    private KeyMapping[] all() { return minecraft.options.keyMappings; }

    // ───────────────────────────── model ─────────────────────────────

    /** One key on the virtual keyboard, position and width in key units. */
    private record VKey(int code, float x, float y, float w) {}

    /**
     * Built once when the class loads; positions are in key units, and kb() turns them into pixels
     * through u horizontally and rowH vertically.
     */
    private static final List<VKey> KEYBOARD = buildKeyboard();

    private static List<VKey> buildKeyboard() {
        List<VKey> k = new ArrayList<>();
        // Function row: Esc, gap, F1-F12 in groups of four.
        k.add(new VKey(GLFW.GLFW_KEY_ESCAPE, 0, 0, 1));
        // F-keys sit in three groups of four with half a unit between groups: F1 lands at 2, F5 at
        // 2+4+0.5=6.5 and F9 at 2+8+1=11.
        for (int i = 0; i < 12; i++) k.add(new VKey(GLFW.GLFW_KEY_F1 + i, 2 + i + (i / 4) * 0.5f, 0, 1));
        // The number row starts 1.25 rows down, leaving a quarter-row gap beneath the function
        // row.
        float y = 1.25f;
        k.add(new VKey(GLFW.GLFW_KEY_GRAVE_ACCENT, 0, y, 1));
        // Printable GLFW key codes equal the ASCII code of the unshifted US character, so char
        // literals serve directly as codes ('A' is GLFW_KEY_A).
        int[] nums = {'1','2','3','4','5','6','7','8','9','0','-','='};
        for (int i = 0; i < nums.length; i++) k.add(new VKey(nums[i], 1 + i, y, 1));
        k.add(new VKey(GLFW.GLFW_KEY_BACKSPACE, 13, y, 2));
        y += 1;
        k.add(new VKey(GLFW.GLFW_KEY_TAB, 0, y, 1.5f));
        int[] r1 = {'Q','W','E','R','T','Y','U','I','O','P','[',']'};
        for (int i = 0; i < r1.length; i++) k.add(new VKey(r1[i], 1.5f + i, y, 1));
        k.add(new VKey('\\', 13.5f, y, 1.5f));
        y += 1;
        k.add(new VKey(GLFW.GLFW_KEY_CAPS_LOCK, 0, y, 1.75f));
        int[] r2 = {'A','S','D','F','G','H','J','K','L',';','\''};
        for (int i = 0; i < r2.length; i++) k.add(new VKey(r2[i], 1.75f + i, y, 1));
        k.add(new VKey(GLFW.GLFW_KEY_ENTER, 12.75f, y, 2.25f));
        y += 1;
        k.add(new VKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, y, 1.25f));
        k.add(new VKey(162, 1.25f, y, 1));               // extra non-US key beside left Shift
        int[] r3 = {'Z','X','C','V','B','N','M',',','.','/'};
        for (int i = 0; i < r3.length; i++) k.add(new VKey(r3[i], 2.25f + i, y, 1));
        k.add(new VKey(GLFW.GLFW_KEY_RIGHT_SHIFT, 12.25f, y, 2.75f));
        y += 1;
        k.add(new VKey(GLFW.GLFW_KEY_LEFT_CONTROL, 0, y, 1.5f));
        k.add(new VKey(GLFW.GLFW_KEY_LEFT_ALT, 2.5f, y, 1.25f));
        k.add(new VKey(GLFW.GLFW_KEY_SPACE, 3.75f, y, 6.5f));
        k.add(new VKey(GLFW.GLFW_KEY_RIGHT_ALT, 10.25f, y, 1.25f));
        k.add(new VKey(GLFW.GLFW_KEY_RIGHT_CONTROL, 13.5f, y, 1.5f));
        // Navigation cluster + arrows.
        y = 1.25f;
        float nx = 15.5f;
        k.add(new VKey(GLFW.GLFW_KEY_INSERT, nx, y, 1));
        k.add(new VKey(GLFW.GLFW_KEY_HOME, nx + 1, y, 1));
        k.add(new VKey(GLFW.GLFW_KEY_PAGE_UP, nx + 2, y, 1));
        k.add(new VKey(GLFW.GLFW_KEY_DELETE, nx, y + 1, 1));
        k.add(new VKey(GLFW.GLFW_KEY_END, nx + 1, y + 1, 1));
        k.add(new VKey(GLFW.GLFW_KEY_PAGE_DOWN, nx + 2, y + 1, 1));
        k.add(new VKey(GLFW.GLFW_KEY_UP, nx + 1, y + 3, 1));
        k.add(new VKey(GLFW.GLFW_KEY_LEFT, nx, y + 4, 1));
        k.add(new VKey(GLFW.GLFW_KEY_DOWN, nx + 1, y + 4, 1));
        k.add(new VKey(GLFW.GLFW_KEY_RIGHT, nx + 2, y + 4, 1));
        // Numpad.
        float kx = 19f;
        // A value of -1 marks an empty cell; Add and Enter take one cell each here, and KP_0
        // widens to cover the gap beside it.
        int[][] pad = {
                {GLFW.GLFW_KEY_NUM_LOCK, GLFW.GLFW_KEY_KP_DIVIDE, GLFW.GLFW_KEY_KP_MULTIPLY, GLFW.GLFW_KEY_KP_SUBTRACT},
                {GLFW.GLFW_KEY_KP_7, GLFW.GLFW_KEY_KP_8, GLFW.GLFW_KEY_KP_9, GLFW.GLFW_KEY_KP_ADD},
                {GLFW.GLFW_KEY_KP_4, GLFW.GLFW_KEY_KP_5, GLFW.GLFW_KEY_KP_6, -1},
                {GLFW.GLFW_KEY_KP_1, GLFW.GLFW_KEY_KP_2, GLFW.GLFW_KEY_KP_3, GLFW.GLFW_KEY_KP_ENTER},
                {GLFW.GLFW_KEY_KP_0, -1, GLFW.GLFW_KEY_KP_DECIMAL, -1}
        };
        for (int r = 0; r < pad.length; r++)
            for (int c = 0; c < 4; c++) {
                int code = pad[r][c];
                // Empty cells are skipped, so no key is placed there.
                if (code < 0) continue;
                // KP_0 is two units wide, filling the -1 cell to its right.
                float w = code == GLFW.GLFW_KEY_KP_0 ? 2 : 1;
                k.add(new VKey(code, kx + c, 1.25f + r, w));
            }
        return k;
    }

    /**
     * Compares every bound pair once with KeyMapping.same and records each clash in both
     * directions; for three mappings A, B and C on one key, A gets [B, C], B gets [A, C] and C
     * gets [A, B].
     */
    private void recompute() {
        conflicts.clear();
        conflictWith.clear();
        KeyMapping[] keys = all();
        for (int i = 0; i < keys.length; i++) {
            KeyMapping a = keys[i];
            // Unbound mappings are skipped, so mappings with no key never count as conflicting
            // with each other.
            if (a.isUnbound()) continue;
            for (int j = i + 1; j < keys.length; j++) {
                KeyMapping b = keys[j];
                // Unbound partners are skipped too, and j starts past i so no pair is visited
                // twice.
                if (b.isUnbound() || !a.same(b)) continue;
                conflicts.add(a);
                conflicts.add(b);
                conflictWith.computeIfAbsent(a, k -> new ArrayList<>()).add(b);
                conflictWith.computeIfAbsent(b, k -> new ArrayList<>()).add(a);
            }
        }
    }

    /**
     * Requires the modifier to equal mod exactly, so a Ctrl+E binding appears on E only in the
     * Ctrl layer.
     */
    private java.util.List<KeyMapping> boundTo(InputConstants.Key key, KeyModifier mod) {
        java.util.List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping k : all())
            if (!k.isUnbound() && k.getKey().equals(key) && k.getKeyModifier() == mod) out.add(k);
        return out;
    }

    /**
     * The tests run from cheapest to costliest, each returning false as soon as it fails; the text
     * search runs only after category, key filter and quick filter have passed.
     */
    private boolean matches(KeyMapping k) {
        if (category != null && !k.getCategory().equals(category)) return false;
        // With a key filter active, only mappings on exactly that key and modifier pass, mirroring
        // boundTo().
        if (keyFilter != null && !(k.getKey().equals(keyFilter) && k.getKeyModifier() == keyFilterMod))
            return false;
        switch (filter) {
            case CONFLICTS -> { if (!conflicts.contains(k)) return false; }
            case CHANGED -> { if (k.isDefault()) return false; }
            case UNBOUND -> { if (!k.isUnbound()) return false; }
            default -> {}
        }
        // A blank query passes everything, so whitespace alone never hides rows.
        if (search.isBlank()) return true;
        // Locale.ROOT keeps the lowercasing independent of the system locale. The query is
        // compared against the translated name, the translated category and the displayed key
        // text, so typing a key's name finds the bindings on it.
        String q = search.toLowerCase(java.util.Locale.ROOT);
        return I18n.get(k.getName()).toLowerCase(java.util.Locale.ROOT).contains(q)
                || I18n.get(k.getCategory()).toLowerCase(java.util.Locale.ROOT).contains(q)
                || k.getTranslatedKeyMessage().getString().toLowerCase(java.util.Locale.ROOT).contains(q);
    }

    /**
     * Builds the display rows: the matching mappings in natural KeyMapping order, with a header
     * row whenever the category changes from the previous row's.
     */
    private java.util.List<Line> lines() {
        java.util.List<KeyMapping> keys = new ArrayList<>(
                java.util.Arrays.stream(all()).filter(this::matches).toList());
        // sort(null) uses KeyMapping's own Comparable order; a category gets a single header only
        // if that order keeps its mappings together.
        keys.sort(null);
        java.util.List<Line> out = new ArrayList<>();
        String last = null;
        for (KeyMapping k : keys) {
            // Headers appear only in the all-categories view; once a category is chosen the list
            // holds plain rows.
            if (category == null && !k.getCategory().equals(last)) {
                last = k.getCategory();
                out.add(new Line(last, null));
            }
            out.add(new Line(null, k));
        }
        return out;
    }

    /** A category, or — when {@code cat} is null — the whole keyboard. */
    private java.util.List<KeyMapping> inCategory(@Nullable String cat) {
        // Returns every mapping when cat is null, which the sidebar's "All" entry relies on for
        // the bulk actions.
        return java.util.Arrays.stream(all())
                .filter(k -> cat == null || k.getCategory().equals(cat)).toList();
    }

    /**
     * Lists categories in the same sorted order as the list headers, with duplicates dropped by a
     * linear contains check.
     */
    private java.util.List<String> categories() {
        java.util.List<KeyMapping> sorted = new ArrayList<>(java.util.Arrays.asList(all()));
        sorted.sort(null);
        java.util.List<String> out = new ArrayList<>();
        for (KeyMapping k : sorted) if (!out.contains(k.getCategory())) out.add(k.getCategory());
        return out;
    }

    /**
     * Header rows set only category and mapping rows set only key; renderList and rowAt tell them
     * apart by whether key is null.
     */
    private record Line(@Nullable String category, @Nullable KeyMapping key) {}
    /**
     * Filled by drawKey during the content pass and drawn and cleared by renderOverlay in the same
     * frame.
     */
    private @Nullable List<Component> hoverLines;

    /** Keyboard geometry, computed to fill the available area and centre itself. */
    private Kb kb() {
        // Worked example with pw 720 and ph 460: w is 696, u is min(684/23 = 29.7, 24) = 24, kh is
        // round(16.32) = 16 and rowH is 19.
        int x = px + 12, w = pw - 24, y = py + 48;
        // Fit to width (23-unit keyboard) and to the height left over.
        float u = Math.min((w - 12) / 23f, 24f);
        int kh = Math.max(9, Math.round(u * 0.68f));
        float rowH = kh + 3;
        // Keeps at least 130 pixels for the sidebar and list between the top offset of 48 and the
        // 46-pixel footer; with ph 460 this gives max(80, 236) = 236.
        int maxH = Math.max(80, ph - 48 - 46 - 130);
        // The 24 covers the layer-tab strip above the keys, and the 7.4 rows run down past the
        // mouse buttons placed at row 6.4; in the example this gives round(24 + 140.6 + 4) = 169,
        // which fits within 236.
        int need = Math.round(24 + rowH * 7.4f + 4);
        if (need > maxH) { // shrink to fit the panel height
            // Solves for the row step that fills maxH, then rounds the key height; the floor of 7
            // can leave need slightly above maxH on very short panels.
            rowH = (maxH - 28) / 7.4f;
            kh = Math.max(7, Math.round(rowH - 3));
            rowH = kh + 3;
            need = Math.round(24 + rowH * 7.4f + 4);
        }
        // Centres the 23-unit board in the inner width; in the example round((684 - 552) / 2) = 66
        // pixels of margin on each side.
        int ox = x + 6 + Math.round((w - 12 - u * 23f) / 2f); // centre horizontally
        return new Kb(u, kh, rowH, ox, y + 22, need);
    }

    /** u, key height, row step, top-left of unit (0,0), total height. */
    private record Kb(float u, int kh, float rowH, int ox, int oy, int height) {}

    /**
     * Includes a 6-pixel gap below the board; it is 0 when the board is closed, so the sidebar and
     * list move up to fill the space.
     */
    private int keyboardH() { return keyboardOpen ? kb().height() + 6 : 0; }

    // ───────────────────────────── render ─────────────────────────────

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        renderTopBar(g, x, w, mx, my);
        int y = py + 48;
        if (keyboardOpen) renderKeyboard(g, x, y, w, mx, my);
        // The sidebar and list start below whatever the keyboard takes, and they stop 46 pixels
        // above the panel bottom for the footer.
        y += keyboardH();
        int bottom = py + ph - 46;
        renderSidebar(g, x, y, SIDE_W, bottom - y, mx, my);
        renderList(g, x + SIDE_W + 6, y, w - SIDE_W - 6, bottom - y, mx, my);
        renderFooter(g, x, w, mx, my);
        // The chip appears only after the 3-pixel threshold, so clicking a row name without moving
        // shows nothing; the z offset of 450 lifts it above the rest of the content.
        if (dragging != null && dragMoved) {
            // A ghost chip trailing the cursor so the drag has a visible body.
            g.pose().pushPose();
            g.pose().translate(0, 0, 450);
            String n = I18n.get(dragging.getName());
            int tw = font.width(n) + 10;
            Ui.fill(g, mx + 8, my + 4, tw, 14, Ui.withAlpha(Ui.DEEPER, 224));
            Ui.fill(g, mx + 8, my + 4, 2, 14, Ui.GOLD);
            g.drawString(font, n, mx + 13, my + 7, Ui.GOLD, false);
            g.pose().popPose();
        }
    }

    private void renderTopBar(GuiGraphics g, int x, int w, int mx, int my) {
        int fx = x + 176;
        for (Filter f : Filter.values()) {
            // Recounted every frame from the live array, except CONFLICTS, which reads the cached
            // set and so is current only after recompute().
            int count = switch (f) {
                case ALL -> all().length;
                case CONFLICTS -> conflicts.size();
                case CHANGED -> (int) java.util.Arrays.stream(all()).filter(k -> !k.isDefault()).count();
                case UNBOUND -> (int) java.util.Arrays.stream(all()).filter(KeyMapping::isUnbound).count();
            };
            Component label = Component.translatable("velvevo.keys.filter." + f.name().toLowerCase(java.util.Locale.ROOT),
                    count);
            int bw = font.width(label) + 12;
            boolean active = f == filter;
            // An active filter is highlighted, and the conflicts filter uses the danger style when
            // selected.
            button(g, fx, py + 26, bw, 16, label, mx, my,
                    active ? (f == Filter.CONFLICTS ? Ui.Style.DANGER : Ui.Style.PRIMARY) : Ui.Style.NEUTRAL,
                    () -> { filter = f; scroll = 0; });
            fx += bw + 3;
        }
        // Right side toolbar: keyboard toggle + undo.
        int rx = x + w;
        // The toolbar is laid out right to left, with each button stepping rx left by its width
        // plus a gap.
        rx -= 22;
        iconButton(g, rx, py + 26, 22, 16, Icon.TABLE, Component.empty(), mx, my,
                keyboardOpen ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> keyboardOpen = !keyboardOpen);
        if (hover(mx, my, rx, py + 26, 22, 16)) tooltip(Component.translatable("velvevo.keys.keyboard"));
        rx -= 26;
        iconButton(g, rx, py + 26, 22, 16, Icon.BACK, Component.empty(), mx, my,
                undo.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.WARNING, undo.isEmpty() ? Ui.TEXT_MUTED : Ui.GOLD, this::undo);
        if (hover(mx, my, rx, py + 26, 22, 16))
            tooltip(Component.translatable("velvevo.keys.undo", undo.size()));
    }

    private void renderKeyboard(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // The frame height is kb().height(), since keyboardH() adds a 6-pixel gap.
        Ui.inset(g, x, y, w, keyboardH() - 6, Ui.DEEP);
        // Layer tabs: which modifier combination the board is showing.
        int lx = x + 6;
        for (int i = 0; i < LAYERS.length; i++) {
            int idx = i;
            Component label = Component.translatable("velvevo.keys.layer." + LAYERS[i].name().toLowerCase(java.util.Locale.ROOT));
            int bw = font.width(label) + 10;
            button(g, lx, y + 4, bw, 13, label, mx, my,
                    layer == i ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> layer = idx);
            lx += bw + 2;
        }
        // Legend, so the colours aren't a guessing game.
        int gx = lx + 10;
        // The swatches repeat drawKey's tints: the free colour with alpha 0xFF is drawKey's base,
        // and the used and conflict blends use the same ratios, so changing one means changing
        // both.
        gx = legend(g, gx, y + 7, Ui.withAlpha(0x2A3348, 0xFF), "velvevo.keys.legend.free");
        gx = legend(g, gx, y + 7, Ui.blend(0xFF2A3348, Ui.ACCENT, 0.45f), "velvevo.keys.legend.used");
        gx = legend(g, gx, y + 7, Ui.blend(0xFF2A3348, Ui.RED, 0.6f), "velvevo.keys.legend.conflict");
        // A clear chip, right-aligned in the tab strip, appears while a key filter is active;
        // clicking it drops the filter.
        if (keyFilter != null) {
            Component kf = Component.translatable("velvevo.keys.key_filter", keyName(keyFilter, keyFilterMod));
            int kw = font.width(kf) + 22;
            iconButton(g, x + w - 6 - kw, y + 4, kw, 13, Icon.CROSS, kf, mx, my, Ui.Style.WARNING, Ui.GOLD,
                    () -> keyFilter = null);
        }

        KeyModifier mod = LAYERS[layer];
        var layout = kb();
        float u = layout.u();
        int kh = layout.kh();
        int ox = layout.ox(), oy = layout.oy();
        float rowH = layout.rowH();
        for (VKey vk : KEYBOARD) {
            // Converts unit positions to pixels and trims 2 pixels off each width to leave a gap;
            // with u 24, Space starts 3.75×24 = 90 pixels from ox and is round(156) - 2 = 154
            // wide.
            int kx = ox + Math.round(vk.x() * u), ky = oy + Math.round(vk.y() * rowH);
            int kw = Math.round(vk.w() * u) - 2;
            // The key is built from the GLFW code exactly as keyboardKeyAt builds it, so a drop
            // binds the same key that is drawn.
            InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(vk.code());
            drawKey(g, key, mod, kx, ky, kw, kh, mx, my);
        }
        // Mouse buttons 3-5 sit below the board; all of them are bindable.
        int mxp = ox + Math.round(15.5f * u), myp = oy + Math.round(6.4f * rowH) - 2;
        int[] buttons = {2, 3, 4};
        String[] names = {"M3", "M4", "M5"};
        g.drawString(font, Component.translatable("velvevo.keys.mouse"),
                mxp - font.width(Component.translatable("velvevo.keys.mouse")) - 4, myp + 2,
                Ui.TEXT_MUTED, false);
        for (int i = 0; i < buttons.length; i++) {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(buttons[i]);
            // Each mouse key is one unit wide, with a step of round(u + 2): with u 24 they sit 26
            // pixels apart.
            drawKey(g, key, mod, mxp + i * Math.round(u + 2), myp, Math.round(u), kh, mx, my);
        }
    }

    /**
     * Returns the x position after the label plus padding, so legend calls chain left to right.
     */
    private int legend(GuiGraphics g, int x, int y, int color, String key) {
        Ui.fill(g, x, y, 7, 7, color);
        Component t = Component.translatable(key);
        g.drawString(font, t, x + 10, y, Ui.TEXT_MUTED, false);
        return x + 10 + font.width(t) + 10;
    }

    /**
     * Besides painting, drawKey registers the key's click area and, when the key is hovered, fills
     * the tooltip lines for the overlay.
     */
    private void drawKey(GuiGraphics g, InputConstants.Key key, KeyModifier mod,
                         int kx, int ky, int kw, int kh, int mx, int my) {
        var on = boundTo(key, mod);
        // A key is red when any mapping on it is in the cached conflict set.
        boolean conflict = on.stream().anyMatch(conflicts::contains);
        boolean hov = mx >= kx && mx < kx + kw && my >= ky && my < ky + kh;
        boolean selected = key.equals(keyFilter) && mod == keyFilterMod;

        // Tint follows whether the key is free, used or in conflict — see the legend.
        int base = 0xFF2A3348;
        int fill = on.isEmpty() ? base
                : conflict ? Ui.blend(base, Ui.RED, 0.6f) : Ui.blend(base, Ui.ACCENT, 0.45f);
        // While a moved drag hovers a key, the gold drop tint replaces the usual tint; otherwise
        // hovering just brightens it.
        if (dragging != null && dragMoved && hov) fill = Ui.blend(base, Ui.GOLD, 0.7f);
        else if (hov) fill = Ui.brighten(fill, 0.2f);
        // A gold outline marks the key and layer that the current key filter points at.
        Ui.fill(g, kx, ky, kw, kh, selected ? Ui.GOLD : Ui.OUTLINE);
        Ui.fill(g, kx + 1, ky + 1, kw - 2, kh - 2, fill);
        // Subtle keycap shading: darker bottom edge, like a proper keyboard.
        Ui.fill(g, kx + 1, ky + kh - 2, kw - 2, 1, 0x40000000);

        // Label, shrunk to fit the key.
        String label = shortName(key);
        // Text is drawn at 0.6 scale, so the fit width is divided by s: a 22-pixel key allows (22
        // - 2) / 0.6 = 33 unscaled pixels of label.
        float s = 0.6f;
        g.pose().pushPose();
        g.pose().translate(kx + kw / 2f, ky + kh / 2f - 2.5f, 0);
        g.pose().scale(s, s, 1);
        String fit = Ui.ellipsize(font, label, (int) ((kw - 2) / s));
        g.drawString(font, fit, -font.width(fit) / 2, 0, on.isEmpty() ? Ui.TEXT_MUTED : Ui.TEXT, false);
        g.pose().popPose();
        // The small badge appears only when two or more mappings share the key on this layer.
        if (on.size() > 1) { // how many bindings share this key
            g.pose().pushPose();
            g.pose().translate(kx + kw - 4, ky + 1, 0);
            g.pose().scale(0.5f, 0.5f, 1);
            g.drawString(font, String.valueOf(on.size()), 0, 0, conflict ? 0xFFFFB3BA : Ui.TEXT, false);
            g.pose().popPose();
        }

        // A click toggles the key filter: it selects this key and layer, or clears the filter if
        // they are already selected.
        hit(kx, ky, kw, kh, () -> {
            if (selected) keyFilter = null;
            else { keyFilter = key; keyFilterMod = mod; scroll = 0; }
        });
        // Tooltip: the bindings behind this key, plus a drop hint while dragging.
        if (hov) {
            java.util.List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(keyName(key, mod)).withStyle(s2 -> s2.withColor(Ui.GOLD)));
            if (on.isEmpty())
                lines.add(Component.translatable("velvevo.keys.free_key").withStyle(s2 -> s2.withColor(Ui.GREEN)));
            for (KeyMapping k : on)
                lines.add(Component.literal("• " + I18n.get(k.getName()) + "  ")
                        .append(Component.literal(I18n.get(k.getCategory()))
                                .withStyle(s2 -> s2.withColor(Ui.TEXT_MUTED))));
            if (dragging != null && dragMoved)
                lines.add(Component.translatable("velvevo.keys.drop_here", I18n.get(dragging.getName()))
                        .withStyle(s2 -> s2.withColor(Ui.GOLD)));
            // When tooltip lines are set, the last hovered key drawn this frame wins;
            // renderOverlay shows and clears them.
            hoverLines = lines;
        }
    }

    /**
     * Gives fixed short forms for modifiers, Backspace, Enter and the arrows; any other display
     * name longer than six characters is cut to its first five.
     */
    private static String shortName(InputConstants.Key key) {
        String n = key.getDisplayName().getString();
        return switch (key.getValue()) {
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> "Shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> "Ctrl";
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> "Alt";
            case GLFW.GLFW_KEY_BACKSPACE -> "Back";
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> "Enter";
            case GLFW.GLFW_KEY_LEFT -> "←"; case GLFW.GLFW_KEY_RIGHT -> "→";
            case GLFW.GLFW_KEY_UP -> "↑"; case GLFW.GLFW_KEY_DOWN -> "↓";
            default -> n.length() > 6 ? n.substring(0, 5) : n;
        };
    }

    /**
     * Plain keys get their bare display name; other layers get the translated layer label, " + ",
     * then the key.
     */
    private static String keyName(InputConstants.Key key, KeyModifier mod) {
        String k = key.getDisplayName().getString();
        return mod == KeyModifier.NONE ? k
                : I18n.get("velvevo.keys.layer." + mod.name().toLowerCase(java.util.Locale.ROOT))
                + " + " + k;
    }

    /**
     * The sidebar's first entry is null, standing for all controls, followed by the categories in
     * list order, in 14-pixel rows.
     */
    private void renderSidebar(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        Ui.inset(g, x, y, w, h, Ui.DEEP);
        List<String> cats = new ArrayList<>();
        cats.add(null); // "All controls"
        cats.addAll(categories());
        // mouseClicked repeats this 14-pixel step and the 2-pixel top offset to find the
        // right-clicked row.
        int rows = (h - 4) / 14;
        // Clamped so the last page is full; if all entries fit, the offset is 0.
        sideScroll = Mth.clamp(sideScroll, 0, Math.max(0, cats.size() - rows));
        for (int i = 0; i < rows && i + sideScroll < cats.size(); i++) {
            String c = cats.get(i + sideScroll);
            int ry = y + 2 + i * 14;
            // The null entry is selected exactly when no category is set.
            boolean sel = c == null ? category == null : c.equals(category);
            boolean hov = mx >= x && mx < x + w && my >= ry && my < ry + 14;
            if (sel) Ui.fill(g, x + 1, ry, w - 2, 14, Ui.ROW_SELECTED);
            else if (hov) Ui.fill(g, x + 1, ry, w - 2, 14, Ui.ROW_HOVER);
            if (sel) Ui.fill(g, x + 1, ry, 2, 14, Ui.ACCENT);
            long count = c == null ? all().length
                    : java.util.Arrays.stream(all()).filter(k -> k.getCategory().equals(c)).count();
            long conf = c == null ? conflicts.size()
                    : conflicts.stream().filter(k -> k.getCategory().equals(c)).count();
            String name = c == null ? I18n.get("velvevo.keys.all_mods") : I18n.get(c);
            // When a category has conflicts, the conflict count with a "!" replaces the total.
            String right = conf > 0 ? conf + " !" : String.valueOf(count);
            g.drawString(font, Ui.ellipsize(font, name, w - 14 - font.width(right)), x + 6, ry + 3,
                    sel ? Ui.TEXT : Ui.TEXT_DIM, false);
            g.drawString(font, right, x + w - 5 - font.width(right), ry + 3,
                    conf > 0 ? Ui.RED : Ui.TEXT_MUTED, false);
            // Plain click filters the list to this category.
            hit(x + 1, ry, w - 2, 14, () -> { category = c; scroll = 0; });
            if (hov) tooltip(Component.translatable("velvevo.keys.cat_tip"));
        }
        if (cats.size() > rows) Ui.scrollbar(g, x + w - 4, y + 2, h - 4, sideScroll, cats.size() - rows, rows, cats.size());
    }

    private void renderList(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        listX = x; listY = y; listW = w; listH = h; // re-stated here so the click tests see fresh numbers
        var lines = lines();
        // Scroll is clamped after filtering, so a list that has just shrunk never starts past its
        // end.
        int visible = (h - 4) / ROW;
        scroll = Mth.clamp(scroll, 0, Math.max(0, lines.size() - visible));
        Ui.inset(g, x, y, w, h, Ui.DEEP);
        if (lines.isEmpty())
            g.drawString(font, Component.translatable("velvevo.keys.empty"), x + 8, y + 8, Ui.TEXT_MUTED, false);

        // The 118-pixel key-button width and the 62-pixel right margin are repeated in rowAt; both
        // must change together.
        int kw = 118;
        for (int i = 0; i < visible && i + scroll < lines.size(); i++) {
            Line l = lines.get(i + scroll);
            int ry = y + 2 + i * ROW;
            if (l.key() == null) {
                Ui.header(g, font, Component.literal(I18n.get(l.category())), x + 6, ry + 5, Ui.ACCENT);
                Ui.fill(g, x + 6, ry + 15, w - 12, 1, Ui.withAlpha(Ui.ACCENT, 48));
                continue;
            }
            KeyMapping k = l.key();
            boolean conflict = conflicts.contains(k);
            boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + ROW;
            // The row being dragged stays tinted gold, even before it has moved.
            if (k == dragging) Ui.fill(g, x + 2, ry, w - 4, ROW, Ui.withAlpha(Ui.GOLD, 48));
            else if (hover) Ui.fill(g, x + 2, ry, w - 4, ROW, Ui.withAlpha(Ui.ROW_HOVER, 0xA0));
            if (conflict) Ui.fill(g, x + 2, ry, 2, ROW, Ui.RED);

            Icon.MOVE.draw(g, x + 7, ry + 5, 1, hover ? Ui.TEXT_DIM : Ui.withAlpha(Ui.TEXT_MUTED, 128));

            // The name is ellipsized to the space left of the key button and turns pink for
            // conflicting rows.
            g.drawString(font, Ui.ellipsize(font, I18n.get(k.getName()), w - kw - 90),
                    x + 18, ry + 5, conflict ? 0xFFFFB3BA : Ui.TEXT, false);
            // The drag hint shows only over the name area, not over the buttons.
            if (hover && mx < x + 18 + w - kw - 90) tooltip(Component.translatable("velvevo.keys.drag_tip"));

            // The 62-pixel margin holds the suggest button at +4 and the reset button at +30, each
            // 26 wide: 4 + 26 + 4 + 26 = 60.
            int kx = x + w - kw - 62;
            boolean isListening = k == listening;
            Component keyText = isListening ? Component.translatable("velvevo.keys.press")
                    : k.isUnbound() ? Component.translatable("velvevo.keys.none") : k.getTranslatedKeyMessage();
            Ui.button(g, font, kx, ry + 1, kw, 16,
                    Component.literal(Ui.ellipsize(font, keyText.getString(), kw - 8)), mx, my,
                    isListening ? Ui.Style.WARNING : conflict ? Ui.Style.DANGER : Ui.Style.NEUTRAL);
            // A click arms key capture for this row; the next key press or non-left mouse click
            // becomes its binding.
            hit(kx, ry + 1, kw, 16, () -> listening = k);
            // Conflict partners are listed as "name (category)", joined with commas.
            if (hover(mx, my, kx, ry, kw, ROW) && conflict) {
                List<String> names = conflictWith.getOrDefault(k, java.util.List.of()).stream()
                        .map(o -> I18n.get(o.getName()) + " (" + I18n.get(o.getCategory()) + ")").toList();
                tooltip(Component.translatable("velvevo.keys.conflict_with", String.join(", ", names)));
            }

            int bx = kx + kw + 4;
            // The suggest button appears only for conflicting or unbound rows; pushUndo runs first
            // because suggestFree does not push one itself.
            if (conflict || k.isUnbound()) {
                iconButton(g, bx, ry + 1, 26, 16, Icon.SEARCH, Component.empty(), mx, my,
                        Ui.Style.NEBULA, Ui.PURPLE, () -> { pushUndo(); suggestFree(k); });
                if (hover(mx, my, bx, ry, 26, ROW)) tooltip(Component.translatable("velvevo.keys.suggest"));
            }
            // The reset button appears only on rows that differ from their default; the tooltip
            // names the default key it restores.
            if (!k.isDefault()) {
                iconButton(g, bx + 30, ry + 1, 26, 16, Icon.BACK, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> { pushUndo(); k.setToDefault(); changed(); });
                if (hover(mx, my, bx + 30, ry, 26, ROW))
                    tooltip(Component.translatable("velvevo.keys.reset_one", k.getDefaultKey().getDisplayName()));
            }
        }
        if (lines.size() > visible)
            Ui.scrollbar(g, x + w - 5, y + 2, h - 4, scroll, lines.size() - visible, visible, lines.size());
    }

    private void renderFooter(GuiGraphics g, int x, int w, int mx, int my) {
        // The hint line sits 42 pixels above the panel bottom, and the buttons 24 pixels above it.
        int hy = py + ph - 42;
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.keys.hint").getString(), w),
                x, hy, Ui.TEXT_MUTED, false);

        int by = py + ph - 24;
        int bx = x;
        Component prof = Component.translatable("velvevo.keys.profiles");
        int pw2 = font.width(prof) + 24;
        // Final copies for the lambdas, since bx keeps moving right.
        final int profX = bx;
        iconButton(g, bx, by, pw2, 16, Icon.CHEVRON_DOWN, prof, mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> openProfiles(profX, by));
        bx += pw2 + 4;
        Component more = Component.translatable("velvevo.keys.more");
        int mw = font.width(more) + 24;
        final int moreX = bx;
        iconButton(g, bx, by, mw, 16, Icon.CHEVRON_DOWN, more, mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> openMore(moreX, by));

        // The word Save breathes green while there's something to keep — the
        // footer's answer to "do I have unsaved work".
        boolean dirty = dirty();
        int sx = px + pw - 12 - 80;
        // The glow strength is 0.4 + 0.4·sin(t/220), so it swings between 0 and 0.8 about every
        // 1.4 seconds.
        if (dirty) Ui.glow(g, sx, by, 80, 16, Ui.GREEN,
                0.4f + 0.4f * (float) Math.sin(System.currentTimeMillis() / 220.0));
        iconButton(g, sx, by, 80, 16, Icon.CHECK, Component.translatable("velvevo.settings.save"),
                mx, my, dirty ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, dirty ? 0xFFB8FFD9 : Ui.TEXT_MUTED,
                this::save);
        // This button reads Cancel when there are unsaved changes and Done otherwise; both go
        // through onClose, which asks before discarding.
        button(g, sx - 84, by, 80, 16, Component.translatable(dirty ? "gui.cancel" : "gui.done"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    /**
     * Taken when the screen is constructed, before any edit; dirty() compares against it and
     * save() replaces it.
     */
    private Map<String, String> saved = KeybindProfiles.snapshot();

    /**
     * Takes a fresh snapshot and compares the maps on every call, which includes every frame
     * through the footer.
     */
    private boolean dirty() { return !KeybindProfiles.snapshot().equals(saved); }

    private void save() {
        // A clean state writes nothing and shows no message.
        if (!dirty()) return;
        minecraft.options.save();
        // Re-snapshotting after the write clears the dirty flag and becomes the new discard
        // target.
        saved = KeybindProfiles.snapshot();
        info(Component.translatable("velvevo.keys.saved"));
    }

    @Override
    public void onClose() {
        // With nothing unsaved, the screen closes straight away without a prompt.
        if (!dirty()) { super.onClose(); return; }
        // Unsaved work — the one question worth asking.
        minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
            if (yes) {
                // Throw every edit since open away — the snapshot is the truth.
                KeybindProfiles.apply(saved, false);
                minecraft.setScreen(parent);
            } else {
                // Choosing no reopens this same screen, so init runs again and recomputes the
                // conflicts.
                minecraft.setScreen(this);
            }
        }, Component.translatable("velvevo.settings.discard_title"),
                Component.translatable("velvevo.keys.discard_confirm")));
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mx, int my) {
        // Drawn in the overlay pass above the content; skipped while a dropdown is open.
        if (hoverLines != null && !dropdownOpen()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 500);
            g.renderComponentTooltip(font, hoverLines, mx, my);
            g.pose().popPose();
        }
        // Cleared every frame, so a tooltip vanishes once no key is hovered.
        hoverLines = null;
    }

    /**
     * A half-open rectangle test: the left and top edges count, the right and bottom do not.
     */
    private static boolean hover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ─── per-category operations ─────────────────────────────────────

    /** Right-click on a category: bulk operations on exactly its rows. */
    private void categoryMenu(@Nullable String cat, int mx, int my) {
        // The mapping list and the counts are captured when the menu opens; the chosen action
        // works on that list.
        java.util.List<KeyMapping> keys = inCategory(cat);
        long bound = keys.stream().filter(k -> !k.isUnbound()).count();
        long changedCount = keys.stream().filter(k -> !k.isDefault()).count();
        String name = cat == null ? I18n.get("velvevo.keys.all_mods") : I18n.get(cat);
        java.util.List<Component> opts = java.util.List.of(
                Component.translatable("velvevo.keys.cat_unbind", bound),
                Component.translatable("velvevo.keys.cat_reset", changedCount),
                Component.translatable("velvevo.keys.cat_show", name));
        // Option 0 unbinds after a confirmation, 1 resets to defaults at once, and 2 narrows the
        // list to the category.
        openDropdown(mx, my, 190, opts, -1, i -> {
            switch (i) {
                case 0 -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                    if (yes) {
                        pushUndo();
                        for (KeyMapping k : keys)
                            k.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.UNKNOWN);
                        changed();
                        info(Component.translatable("velvevo.keys.cat_unbound", bound, name));
                    }
                    // The confirm screen returns here whether or not the user agreed.
                    minecraft.setScreen(this);
                }, Component.translatable("velvevo.keys.cat_unbind", bound),
                        Component.translatable("velvevo.keys.cat_unbind_confirm", name)));
                case 1 -> {
                    pushUndo();
                    for (KeyMapping k : keys) k.setToDefault();
                    changed();
                    info(Component.translatable("velvevo.keys.cat_reset_done", name));
                }
                default -> { category = cat; scroll = 0; }
            }
        });
    }

    // ─── profiles, export, pack ──────────────────────────────────────

    private void openProfiles(int x, int by) {
        // The options are laid out as save, then one load per profile, then one delete per
        // profile; with profiles [a, b], index 3 maps to names.get(3 - 1 - 2) = a, which is
        // deleted.
        var names = KeybindProfiles.profiles();
        java.util.List<Component> opts = new ArrayList<>();
        opts.add(Component.translatable("velvevo.keys.profile_save"));
        for (String n : names) opts.add(Component.translatable("velvevo.keys.profile_load", n));
        for (String n : names) opts.add(Component.translatable("velvevo.keys.profile_delete", n));
        // The menu opens above the footer, and its height is capped at 12 rows of 14 pixels when
        // choosing where it starts.
        openDropdown(x, by - 4 - Math.min(opts.size(), 12) * 14, 200, opts, -1, i -> {
            if (i == 0)
                minecraft.setScreen(new TextPromptScreen(
                        this, Component.translatable("velvevo.keys.profile_save"),
                        Component.translatable("velvevo.keys.profile_name"), "",
                        name -> {
                            // Blank names are ignored and surrounding whitespace is trimmed before
                            // saving.
                            if (!name.isBlank()) {
                                KeybindProfiles.saveProfile(name.trim());
                                info(Component.translatable("velvevo.keys.profile_saved", name.trim()));
                            }
                        }));
            else if (i <= names.size()) {
                String n = names.get(i - 1);
                pushUndo();
                // The state before loading is pushed for undo; the returned count c is shown in
                // the message.
                int c = KeybindProfiles.apply(KeybindProfiles.loadProfile(n), false);
                recompute();
                info(Component.translatable("velvevo.keys.profile_loaded", n, c));
            } else {
                String n = names.get(i - 1 - names.size());
                // Deleting a profile does not touch the bindings, so nothing is pushed for undo.
                KeybindProfiles.deleteProfile(n);
                info(Component.translatable("velvevo.keys.profile_deleted", n));
            }
        });
    }

    /**
     * The options are export, import, reset all and save pack; apply pack is added as index 4 only
     * when a pack exists.
     */
    private void openMore(int x, int by) {
        java.util.List<Component> opts = new ArrayList<>(java.util.List.of(
                Component.translatable("velvevo.keys.export"),
                Component.translatable("velvevo.keys.import"),
                Component.translatable("velvevo.keys.reset_all"),
                Component.translatable("velvevo.keys.save_pack")));
        boolean pack = KeybindDefaults.exists();
        if (pack) opts.add(Component.translatable("velvevo.keys.apply_pack"));
        openDropdown(x, by - 4 - opts.size() * 14, 200, opts, -1, i -> {
            switch (i) {
                case 0 -> {
                    // Exports the current state, unsaved edits included, as JSON to the clipboard.
                    minecraft.keyboardHandler.setClipboard(KeybindProfiles.toJson(KeybindProfiles.snapshot()));
                    info(Component.translatable("velvevo.keys.exported"));
                }
                case 1 -> {
                    try {
                        // Parsing comes before pushUndo, so a failed import leaves both the undo
                        // stack and the bindings as they were.
                        var snap = KeybindProfiles.fromJson(minecraft.keyboardHandler.getClipboard());
                        pushUndo();
                        int c = KeybindProfiles.apply(snap, false);
                        recompute();
                        info(Component.translatable("velvevo.keys.imported", c));
                    } catch (Exception e) {
                        error(Component.translatable("velvevo.keys.import_failed"));
                    }
                }
                case 2 -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                    if (yes) {
                        pushUndo();
                        for (KeyMapping k : all()) k.setToDefault();
                        changed();
                    }
                    minecraft.setScreen(this);
                }, Component.translatable("velvevo.keys.reset_all"),
                        Component.translatable("velvevo.keys.reset_all_confirm")));
                case 3 -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                    if (yes) {
                        // Saving the pack records the current bindings and changes none, so no
                        // undo entry is pushed.
                        KeybindDefaults.saveCurrent();
                        info(Component.translatable("velvevo.keys.saved_pack"));
                    }
                    minecraft.setScreen(this);
                }, Component.translatable("velvevo.keys.save_pack"),
                        Component.translatable("velvevo.keys.save_pack_confirm")));
                case 4 -> {
                    pushUndo();
                    KeybindProfiles.apply(KeybindDefaults.asSnapshot(), false);
                    recompute();
                    info(Component.translatable("velvevo.keys.applied"));
                }
                default -> {}
            }
        });
    }

    // ─── editing & undo ──────────────────────────────────────────────

    private void pushUndo() {
        // Called before each edit, so the snapshot holds the state the edit will replace; once
        // there are more than 50 entries, the oldest are dropped from the tail.
        undo.push(KeybindProfiles.snapshot());
        while (undo.size() > 50) undo.removeLast();
    }

    private void undo() {
        if (undo.isEmpty()) return;
        // Restores the most recent snapshot; nothing is kept to redo it.
        KeybindProfiles.apply(undo.pop(), false);
        recompute();
        info(Component.translatable("velvevo.keys.undone"));
    }

    private void changed() {
        // Rebuilds the game's key-to-mapping lookup so the new bindings take effect, then
        // refreshes the conflict cache.
        KeyMapping.resetMapping();
        recompute();
    }

    private void assign(KeyMapping k, KeyModifier mod, InputConstants.Key key) {
        // The undo snapshot is taken before the mapping changes, and capture ends whatever key was
        // assigned.
        pushUndo();
        k.setKeyModifierAndCode(mod, key);
        listening = null;
        changed();
    }

    private record Free(KeyModifier mod, InputConstants.Key key) {}

    /** The first key no other binding uses: plain keys first, then letters and digits under each modifier. */
    private @Nullable Free freeKey(@Nullable KeyMapping except, java.util.Set<String> alsoUsed) {
        java.util.List<Integer> simple = new ArrayList<>();
        for (int c = GLFW.GLFW_KEY_A; c <= GLFW.GLFW_KEY_Z; c++) simple.add(c);
        for (int c = GLFW.GLFW_KEY_0; c <= GLFW.GLFW_KEY_9; c++) simple.add(c);
        for (int c = GLFW.GLFW_KEY_KP_0; c <= GLFW.GLFW_KEY_KP_9; c++) simple.add(c);
        // Only F4 to F12 are candidates; F1 to F3 are never offered.
        for (int c = GLFW.GLFW_KEY_F4; c <= GLFW.GLFW_KEY_F12; c++) simple.add(c);
        simple.addAll(java.util.List.of(GLFW.GLFW_KEY_INSERT, GLFW.GLFW_KEY_HOME,
                GLFW.GLFW_KEY_END, GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN,
                GLFW.GLFW_KEY_KP_ADD, GLFW.GLFW_KEY_KP_SUBTRACT,
                GLFW.GLFW_KEY_KP_MULTIPLY, GLFW.GLFW_KEY_KP_DIVIDE));
        // In the Ctrl, Shift and Alt layers only letters and digits are tried.
        java.util.List<Integer> combo = new ArrayList<>(); // modifiers only pair with letters and digits
        for (int c = GLFW.GLFW_KEY_A; c <= GLFW.GLFW_KEY_Z; c++) combo.add(c);
        for (int c = GLFW.GLFW_KEY_0; c <= GLFW.GLFW_KEY_9; c++) combo.add(c);
        // Extra reserved entries from the caller count as used; suggestFree passes none.
        java.util.Set<String> used = new java.util.HashSet<>(alsoUsed);
        for (KeyMapping o : all()) if (o != except && !o.isUnbound())
            used.add(o.getKeyModifier().name() + "|" + o.getKey().getName());
        for (KeyModifier mod : LAYERS)
            for (int c : mod == KeyModifier.NONE ? simple : combo) {
                InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(c);
                if (!used.contains(mod.name() + "|" + key.getName())) return new Free(mod, key);
            }
        // Null only when every candidate in every layer is taken.
        return null;
    }

    private void suggestFree(KeyMapping k) {
        Free free = freeKey(k, java.util.Set.of());
        if (free == null) { error(Component.translatable("velvevo.keys.no_free")); return; }
        // The undo entry for this change is pushed by the button in renderList before this call.
        k.setKeyModifierAndCode(free.mod(), free.key());
        changed();
        info(Component.translatable("velvevo.keys.suggested", I18n.get(k.getName()),
                keyName(free.key(), free.mod())));
    }

    // ─── input ───────────────────────────────────────────────────────

    private static KeyModifier modifier(int mods) {
        // Ctrl outranks Shift, which outranks Alt, so holding Ctrl+Shift while pressing K records
        // Ctrl+K.
        return (mods & GLFW.GLFW_MOD_CONTROL) != 0 ? KeyModifier.CONTROL
                : (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? KeyModifier.SHIFT
                : (mods & GLFW.GLFW_MOD_ALT) != 0 ? KeyModifier.ALT : KeyModifier.NONE;
    }

    /** A modifier by itself is never a real binding — skip it so either
     *  physical SHIFT/CTRL/ALT can be held as modifiers while assigning. */
    private static boolean isModifierKey(int key) {
        return key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT
                || key == GLFW.GLFW_KEY_LEFT_CONTROL || key == GLFW.GLFW_KEY_RIGHT_CONTROL
                || key == GLFW.GLFW_KEY_LEFT_ALT || key == GLFW.GLFW_KEY_RIGHT_ALT;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // During capture, Escape cancels, Backspace or Delete unbinds, and a modifier on its own
        // waits for the real key; every key is consumed.
        if (listening != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { listening = null; return true; }
            if (key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE) {
                assign(listening, KeyModifier.NONE, InputConstants.UNKNOWN);
                return true;
            }
            if (isModifierKey(key)) return true; // wait for the real key
            assign(listening, modifier(mods), InputConstants.getKey(key, scan));
            return true;
        }
        // Ctrl+Z undoes unless a text field has focus, in which case the key goes to the field.
        if (key == GLFW.GLFW_KEY_Z && (mods & GLFW.GLFW_MOD_CONTROL) != 0
                && !(getFocused() instanceof Fields.Text)) { undo(); return true; }
        // Pressing a physical key anywhere in the workboard asks "who owns
        // this?" — unless search has focus or a dropdown is open; a lone modifier never counts.
        if (key != GLFW.GLFW_KEY_ESCAPE && !isModifierKey(key)
                && !(getFocused() instanceof Fields.Text) && !dropdownOpen()) {
            InputConstants.Key pressed = InputConstants.getKey(key, scan);
            KeyModifier m = modifier(mods);
            // Pressing the same key and modifier again clears the lookup.
            if (pressed.equals(keyFilter) && m == keyFilterMod) keyFilter = null;
            else {
                keyFilter = pressed;
                keyFilterMod = m;
                scroll = 0;
                category = null;
                // modifier() only returns members of LAYERS, so indexOf finds it; the max guards
                // against -1.
                layer = Math.max(0, java.util.Arrays.asList(LAYERS).indexOf(m)); // show where it actually lives
                int n = boundTo(keyFilter, keyFilterMod).size();
                // The message reports how many mappings sit exactly on that key and modifier.
                info(Component.translatable(n == 0 ? "velvevo.keys.lookup_free" : "velvevo.keys.lookup_found",
                        keyName(keyFilter, keyFilterMod), n));
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicking outside the search field drops focus, so later key presses become lookups
        // again.
        if (getFocused() instanceof Fields.Text t && !t.isMouseOver(mx, my)) setFocused(null);
        // Any non-left button pressed during capture is bound as a mouse key; a left click is
        // never bound and falls through.
        if (listening != null && button != 0) {
            // Mouse buttons other than the left one can be bound too.
            assign(listening, KeyModifier.NONE, InputConstants.Type.MOUSE.getOrCreate(button));
            return true;
        }
        // Right-click a category for the bulk operations.
        if (button == 1 && !dropdownOpen()) {
            // The sidebar bounds are re-derived from the render layout: it starts below the
            // keyboard and ends 46 pixels above the panel bottom.
            int sy = py + 48 + keyboardH();
            if (mx >= px + 12 && mx < px + 12 + SIDE_W && my >= sy + 2 && my < py + ph - 46) {
                List<String> cats = new ArrayList<>();
                cats.add(null);
                cats.addAll(categories());
                // With sy 300 and a click at my 331, (331 - 300 - 2) / 14 = 2, plus sideScroll,
                // picks the third visible entry.
                int i = (int) ((my - sy - 2) / 14) + sideScroll;
                if (i >= 0 && i < cats.size()) {
                    categoryMenu(cats.get(i), (int) mx, (int) my);
                    return true;
                }
            }
        }
        // Right-click a row's key button: unbind it instantly.
        if (button == 1 && !dropdownOpen()) {
            // Right-clicking a row's key button unbinds it through assign, so it can be undone.
            KeyMapping k = rowAt(mx, my, true);
            if (k != null) { assign(k, KeyModifier.NONE, InputConstants.UNKNOWN); return true; }
        }
        // Left-press on a row's name arms a drag onto the keyboard; the key
        // button itself opens capture through its hit area.
        if (button == 0 && !dropdownOpen()) {
            KeyMapping k = rowAt(mx, my, false);
            // Only arms the drag; it becomes a real drag once mouseDragged sees the pointer leave
            // the 3-pixel threshold.
            if (k != null) { dragging = k; dragStartX = mx; dragStartY = my; dragMoved = false; }
        }
        // Any click left over from capture cancels it before the click is passed on.
        if (listening != null) listening = null;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Movement beyond 3 pixels on either axis turns the press into a drag.
        if (dragging != null && (Math.abs(mx - dragStartX) > 3 || Math.abs(my - dragStartY) > 3))
            dragMoved = true;
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging != null && dragMoved) {
            // The drop binds the key under the cursor on the currently shown layer; releasing
            // anywhere else changes nothing.
            InputConstants.Key target = keyboardKeyAt(mx, my);
            if (target != null) {
                KeyMapping k = dragging;
                assign(k, LAYERS[layer], target);
                info(Component.translatable("velvevo.keys.suggested", I18n.get(k.getName()),
                        keyName(target, LAYERS[layer])));
            }
        }
        // Drag state is reset on every release, whether or not anything was dropped.
        dragging = null;
        dragMoved = false;
        return super.mouseReleased(mx, my, button);
    }

    /** List panel bounds — recorded by renderList for the click tests. */
    private int listX, listY, listW, listH;

    /**
     * With keyButton true it hits only the key-button column; with false, only the area left of
     * it. Header rows yield null because their key is null.
     */
    private @Nullable KeyMapping rowAt(double mx, double my, boolean keyButton) {
        // Uses the bounds from the last renderList call, so it matches the list as last drawn.
        if (mx < listX || mx >= listX + listW || my < listY + 2 || my >= listY + listH) return null;
        int kw = 118, kx = listX + listW - kw - 62;
        if (keyButton ? (mx < kx || mx >= kx + kw) : (mx >= kx)) return null;
        // Row index from the 2-pixel top offset and the ROW step, plus the current scroll, over a
        // freshly rebuilt line list.
        int i = (int) ((my - listY - 2) / ROW) + scroll;
        var lines = lines();
        return i >= 0 && i < lines.size() ? lines.get(i).key() : null;
    }

    /** The virtual key under a point, mouse buttons included. */
    private @Nullable InputConstants.Key keyboardKeyAt(double mx, double my) {
        // With the keyboard closed, no drop target exists.
        if (!keyboardOpen) return null; // nothing to drop on
        int x = px + 12, w = pw - 24, y = py + 48;
        var layout = kb();
        float u = layout.u();
        int kh = layout.kh();
        int ox = layout.ox(), oy = layout.oy();
        float rowH = layout.rowH();
        for (VKey vk : KEYBOARD) {
            int kx = ox + Math.round(vk.x() * u), ky = oy + Math.round(vk.y() * rowH);
            int kw = Math.round(vk.w() * u) - 2;
            if (mx >= kx && mx < kx + kw && my >= ky && my < ky + kh)
                return InputConstants.Type.KEYSYM.getOrCreate(vk.code());
        }
        // The mouse keys below the board.
        int mxp = ox + Math.round(15.5f * u), myp = oy + Math.round(6.4f * rowH) - 2;
        int[] buttons = {2, 3, 4};
        for (int i = 0; i < buttons.length; i++) {
            int bx = mxp + i * Math.round(u + 2);
            if (mx >= bx && mx < bx + Math.round(u) && my >= myp && my < myp + kh)
                return InputConstants.Type.MOUSE.getOrCreate(buttons[i]);
        }
        return null;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While a dropdown is open, scrolling goes to the base screen.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        int y = py + 48 + keyboardH();
        // Left of the sidebar edge and below the keyboard, the sidebar scrolls two entries per
        // notch; elsewhere the list scrolls three rows. The upper limit is clamped during render.
        if (mx < px + 12 + SIDE_W && my >= y)
            sideScroll = Math.max(0, sideScroll - (int) Math.signum(sy) * 2);
        else scroll = Math.max(0, scroll - (int) Math.signum(sy) * 3);
        return true;
    }
}
