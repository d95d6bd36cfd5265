/*
 * Lets the user browse and edit config files whose contents travel through ConfigClient requests.
 * Each answer comes back through onData, keyed by a ConfigNet action code. The left pane shows the
 * file list, grouped by root into a collapsible folder tree, or the hits of a content search. The
 * right pane shows the open file either as a ConfigDoc tree of editable rows or as a raw text
 * area. A READ answer goes through load, which tries to parse the text and falls back to raw mode.
 * Most actions call commitEdit first, so a half-typed inline value is applied before state moves.
 * Unsaved work is guarded by a second click on close or when switching to another file.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.config.ConfigClient;
import dev.velvevo.client.config.ConfigDoc;
import dev.velvevo.client.config.ConfigNode;
import dev.velvevo.config.ConfigFiles;
import dev.velvevo.config.ConfigNet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

public class ConfigEditorScreen extends PanelScreen {

    /**
     * One row of a LIST answer: the root name and a slash-separated path inside that root.
     */
    private record FileRow(String root, String path) {}
    /**
     * One row of a SEARCH answer: root, path, line number and the matching line's text.
     */
    private record SearchHit(String root, String path, int line, String text) {}

    /**
     * Filled only by LIST answers and cleared when the "all" toggle asks for a fresh list.
     */
    private final List<FileRow> files = new ArrayList<>();
    private final List<SearchHit> results = new ArrayList<>();
    /**
     * While true, the left pane lists search hits instead of the tree; a SEARCH answer sets it and
     * the Files button clears it.
     */
    private boolean showResults;
    /**
     * Mirrors the search box; it filters the tree by path substring and is also the query for a
     * content search.
     */
    private String search = "";
    private String entryFilter = "";
    /**
     * Search query to apply as the entry filter once the file opened from a search hit has loaded;
     * load moves it into entryFilter and clears it.
     */
    private String pendingFilter = "";
    /**
     * Pixel offsets, clamped at zero by mouseScrolled and against content height on every render.
     */
    private int leftScroll, rightScroll;

    // open document
    private @Nullable String curRoot, curPath;
    /**
     * "root/path" of the READ still awaited; answers for any other file are dropped, so only the
     * last opened file loads.
     */
    private @Nullable String loading;
    /**
     * original is the baseline from the last load or successful save; rawText is the current raw
     * text and is compared against it in raw mode.
     */
    private String original = "", rawText = "";
    private @Nullable ConfigDoc doc;
    /**
     * forceDirty marks the file unsaved even when the parsed doc reports no modifications, e.g.
     * after switching from edited raw text or loading a backup.
     */
    private boolean raw, forceDirty;
    // two-step guards: closing (armed) and revert / switch-away (armedTarget)
    private boolean armed;
    private @Nullable String armedTarget;
    /**
     * Lets an empty list show "no files" rather than "loading" once an answer has arrived.
     */
    private boolean listLoaded;

    private static final int LEFT_W = 210, VAL_W = 170, GROUP_H = 16, LEAF_H = 26, FILE_H = 13;

    // editing
    private @Nullable ConfigNode editing;
    /**
     * The one inline text field; it exists only while editing names the node it edits.
     */
    private @Nullable Fields.Text editBox;

    private @Nullable Fields.Text searchBox, filterBox;
    private @Nullable Fields.Area rawArea;

    /**
     * The file list is requested at once; its answer arrives through onData as LIST.
     */
    public ConfigEditorScreen(@Nullable Screen parent) {
        // The last two arguments are the 820 by 470 panel size.
        super(Component.translatable("velvevo.config.title"), parent, 820, 470);
        ConfigClient.request(ConfigNet.LIST, "", "", "");
        status = Component.translatable("velvevo.config.loading");
        statusColor = Ui.TEXT_DIM;
    }

    @Override
    protected void init() {
        super.init();
        // Any inline editor is dropped without commit, because rebuilding starts from an empty
        // widget list.
        editing = null; editBox = null;
        searchBox = new Fields.Text(font, px + 8, py + 26, 140, 16,
                search, 60).hint(Component.translatable("velvevo.config.search_hint"));
        // Typing filters the tree live, so the scroll goes back to the top to keep the matches in
        // view.
        searchBox.setResponder(s -> { search = s; leftScroll = 0; });
        addRenderableWidget(searchBox);

        // Same right-pane origin and width that renderRight computes.
        int rx = px + 8 + LEFT_W + 8; int rw = pw - (8 + LEFT_W + 8) - 8;
        filterBox = null; rawArea = null;
        // The filter box belongs only to structured mode; a raw or unparseable file gets the text
        // area instead, and no file open gets neither.
        if (doc != null && !raw) {
            filterBox = new Fields.Text(font, rx, py + 46, Math.min(240, rw - 140), 16,
                    entryFilter, 60).hint(Component.translatable("velvevo.config.filter_hint"));
            // Filtering reorders rows under an open editor, so the pending edit is applied first.
            filterBox.setResponder(s -> { commitEdit(); entryFilter = s; rightScroll = 0; });
            addRenderableWidget(filterBox);
        } else if (curPath != null) {
            rawArea = new Fields.Area(font, rx, py + 48, rw, ph - 48 - 40,
                    Component.empty(), rawText);
            // Every keystroke lands in rawText, which dirty() compares with original.
            rawArea.setValueListener(s -> rawText = s);
            addRenderableWidget(rawArea);
        }
    }

    // -- network answers -------------------------------------------------------

    public void onData(int action, String root, String path, String text, boolean ok) {
        switch (action) {
            case ConfigNet.LIST -> {
                files.clear();
                // Each line is "root TAB path"; lines with fewer fields, including the single
                // empty line of an empty answer, are skipped.
                for (String line : text.split("\n")) {
                    String[] p = line.split("\t");
                    if (p.length >= 2) files.add(new FileRow(p[0], p[1]));
                }
                listLoaded = true;
                status = Component.translatable("velvevo.config.files_found", files.size());
                statusColor = Ui.TEXT_DIM;
            }
            case ConfigNet.READ -> {
                // A stale answer for a file the user has since left is ignored entirely.
                if (!(root + "/" + path).equals(loading)) return;
                loading = null;
                if (!ok) { error(Component.translatable("velvevo.config.read_failed")); return; }
                load(root, path, text);
            }
            case ConfigNet.WRITE -> {
                if (!ok) { error(Component.translatable("velvevo.config.save_failed", text)); return; }
                // A successful WRITE makes the text that was sent the new baseline; on failure the
                // answer text is the error message shown.
                original = pendingWrite;
                forceDirty = false;
                armed = false;
                // Reparsing the saved text resets the doc's modified flags; a failed or null parse
                // keeps the current doc.
                if (!raw && doc != null) {
                    try { var d = ConfigDoc.parse(curPath, original); if (d != null) doc = d; } catch (Exception ignored) {}
                }
                rawText = original;
                info(Component.translatable("velvevo.config.saved"));
            }
            case ConfigNet.SEARCH -> {
                results.clear();
                for (String line : text.split("\n")) {
                    // The limit of 4 keeps tabs inside the matched text in the last field; a
                    // non-numeric line number drops the line.
                    String[] p = line.split("\t", 4);
                    if (p.length >= 4) {
                        try { results.add(new SearchHit(p[0], p[1], Integer.parseInt(p[2]), p[3])); } catch (NumberFormatException ignored) {}
                    }
                }
                showResults = true;
                leftScroll = 0;
                status = Component.translatable("velvevo.config.results", results.size());
                statusColor = Ui.TEXT_DIM;
            }
            case ConfigNet.BACKUPS -> {
                List<Component> names = new ArrayList<>();
                List<String> ts = new ArrayList<>();
                for (String line : text.split("\n")) {
                    String[] p = line.split("\t");
                    // A backup name needs at least 15 characters: characters 0 to 7 are shown as a
                    // dash-separated date, character 8 is skipped, and 9 to 14 become a
                    // colon-separated time.
                    if (p.length < 1 || p[0].length() < 15) continue;
                    String n = p[0];
                    ts.add(n);
                    names.add(Component.literal(n.substring(0, 4) + "-" + n.substring(4, 6) + "-" + n.substring(6, 8)
                            + "  " + n.substring(9, 11) + ":" + n.substring(11, 13) + ":" + n.substring(13, 15)));
                }
                if (ts.isEmpty()) { error(Component.translatable("velvevo.config.no_backups")); return; }
                // The dropdown opens at the anchor renderRight stored under the Backups button;
                // choosing an entry requests that backup by its raw name.
                openDropdown(backupX, backupY, 170, names, -1,
                        i -> ConfigClient.request(ConfigNet.READ_BACKUP, curRoot, curPath, ts.get(i)));
            }
            case ConfigNet.READ_BACKUP -> {
                if (!ok) { error(Component.translatable("velvevo.config.read_failed")); return; }
                // The backup replaces the editor text but not original, so saving writes it over
                // the current file.
                doc = null; raw = true; rawText = text; forceDirty = !text.equals(original);
                rebuildWidgets();
                info(Component.translatable("velvevo.config.backup_loaded"));
            }
        }
    }

    /**
     * The text sent by the last save, kept until the WRITE answer makes it the baseline.
     */
    private String pendingWrite = "";

    private void load(String root, String path, String text) {
        // Line endings become "\n" and tabs four spaces before anything is stored, so "a\r\nb"
        // becomes "a\nb" and later comparisons with original are not thrown off by the server's
        // formatting.
        text = text.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ");
        curRoot = root; curPath = path; original = text; rawText = text;
        forceDirty = false; armed = false;
        // The entry filter of the previous file is replaced by whatever a search hit queued,
        // usually nothing.
        rightScroll = 0; entryFilter = pendingFilter; pendingFilter = "";
        // Raw is the default; a null parse means the format has no structured view and raw stays
        // on.
        doc = null; raw = true;
        try {
            doc = ConfigDoc.parse(path, text);
            raw = doc == null;
        } catch (Exception e) {
            String m = e.getMessage();
            // Only the first line of the exception message is shown, or the class name when there
            // is no message.
            error(Component.translatable("velvevo.config.parse_failed", m == null ? e.getClass().getSimpleName() : m.split("\n")[0]));
        }
        rebuildWidgets();
        // The raw-only notice appears only when nothing else, such as a parse error, took the
        // status line.
        if (doc != null) status = Component.empty();
        else if (status.getString().isEmpty()
                || status.getString().equals(Component.translatable("velvevo.config.loading").getString()))
            info(Component.translatable("velvevo.config.raw_only"));
    }

    /**
     * Structured mode trusts the doc's own modified flags plus forceDirty; raw mode compares text.
     */
    private boolean dirty() {
        if (curPath == null) return false;
        if (!raw && doc != null) return forceDirty || doc.modified();
        return !rawText.equals(original);
    }

    /**
     * Lets save and the switch to raw share one source of text.
     */
    private String currentText() {
        // An untouched doc hands back the text it was parsed from verbatim, so switching to raw or
        // saving does not reformat the file.
        if (!raw && doc != null) return doc.modified() ? doc.serialize() : rawText;
        return rawText;
    }

    // -- actions ---------------------------------------------------------------

    private void open(String root, String path) {
        // Committing first lets a pending inline edit count toward dirty().
        commitEdit();
        String target = root + "/" + path;
        // Picking another file throws the open one away — require a second click on it.
        if (dirty() && !target.equals(armedTarget)) {
            armedTarget = target;
            error(Component.translatable("velvevo.config.unsaved_switch"));
            return;
        }
        armedTarget = null;
        // Cleared here because a search-hit click sets it only after this call starts the load.
        pendingFilter = "";
        loading = target;
        ConfigClient.request(ConfigNet.READ, root, path, "");
        status = Component.translatable("velvevo.config.loading");
        statusColor = Ui.TEXT_DIM;
    }

    private void save() {
        commitEdit();
        // Nothing is sent when no file is open or nothing changed.
        if (curPath == null || !dirty()) return;
        String out = currentText();
        // Remembered so the WRITE answer can adopt exactly what was sent as the new baseline.
        pendingWrite = out;
        ConfigClient.write(curRoot, curPath, out);
        status = Component.translatable("velvevo.config.saving");
        statusColor = Ui.TEXT_DIM;
    }

    private void toggleMode() {
        commitEdit();
        if (curPath == null) return;
        // Going to structured mode needs a successful parse of rawText. forceDirty covers that a
        // freshly parsed doc reports no changes even when the text differs from original.
        if (raw) {
            try {
                var d = ConfigDoc.parse(curPath, rawText);
                if (d == null) { error(Component.translatable("velvevo.config.raw_only")); return; }
                doc = d;
                forceDirty = !rawText.equals(original);
                raw = false;
            } catch (Exception e) {
                String m = e.getMessage();
                error(Component.translatable("velvevo.config.parse_failed", m == null ? "?" : m.split("\n")[0]));
                return;
            }
        } else {
            // Going to raw serializes edits only if the doc was modified, keeping untouched files
            // byte-identical.
            rawText = currentText();
            raw = true;
        }
        rightScroll = 0;
        rebuildWidgets();
    }

    // -- value editing ---------------------------------------------------------

    private void startEdit(ConfigNode n, int vx, int ry) {
        // Only one field is edited at a time, so the previous edit is applied first.
        commitEdit();
        editing = n;
        // The box opens at the row's value column with a 500-character limit.
        editBox = new Fields.Text(font, vx, ry + 5, VAL_W, 16, n.display(), 500);
        addRenderableWidget(editBox);
        setFocused(editBox);
        editBox.setFocused(true);
        // The cursor at the end with the highlight at 0 selects the whole value, so typing
        // replaces it.
        editBox.moveCursorToEnd(false);
        editBox.setHighlightPos(0);
    }

    private void cancelEdit() {
        if (editBox != null) removeWidget(editBox);
        editBox = null; editing = null;
    }

    private void commitEdit() {
        // Parses by node kind. A bad number shows number_error and an out-of-range value shows
        // range_error, leaving the node unchanged either way. The box is already removed by then,
        // so the typed text is lost.
        if (editing == null || editBox == null) return;
        ConfigNode n = editing;
        String s = editBox.getValue().strip();
        cancelEdit();
        try {
            switch (n.kind) {
                case INT -> {
                    // Integers are read as long first. A node whose original is an Integer then
                    // rejects anything outside int range, e.g. "3000000000" gives number_error.
                    long v = Long.parseLong(s);
                    if (!inRange(n, v)) return;
                    if (n.original instanceof Integer) {
                        if (v > Integer.MAX_VALUE || v < Integer.MIN_VALUE) throw new NumberFormatException();
                        n.set((int) v);
                    } else n.set(v);
                }
                case DOUBLE -> {
                    double v = Double.parseDouble(s);
                    if (!inRange(n, v)) return;
                    n.set(v);
                }
                default -> n.set(s);
            }
        } catch (NumberFormatException e) {
            error(Component.translatable("velvevo.config.number_error", s));
        }
    }

    /**
     * A null min or max leaves that side open; integer values are compared as doubles.
     */
    private boolean inRange(ConfigNode n, double v) {
        if ((n.min != null && v < n.min) || (n.max != null && v > n.max)) {
            error(Component.translatable("velvevo.config.range_error", fmt(n.min), fmt(n.max)));
            return false;
        }
        return true;
    }

    /**
     * Whole numbers below 1e15 print without ".0", so 5.0 gives "5" and 2.5 stays "2.5"; a null
     * bound prints as an ellipsis.
     */
    private static String fmt(@Nullable Double d) {
        if (d == null) return "…";
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : String.valueOf(d);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click anywhere outside the edit box applies the edit before the widgets see the click.
        if (editing != null && editBox != null && !editBox.isMouseOver(mx, my)) commitEdit();
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (editing != null && !dropdownOpen()) {
            // GLFW key codes: 257 Enter and 335 keypad Enter commit, and 256 Escape cancels the
            // edit instead of closing the screen.
            if (key == 257 || key == 335) { commitEdit(); return true; }
            if (key == 256) { cancelEdit(); return true; }
        }
        // Enter in the search box searches file contents rather than just filtering names.
        if (searchBox != null && searchBox.isFocused() && (key == 257 || key == 335)) {
            contentSearch();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void contentSearch() {
        // The query must be at least two characters after stripping.
        if (search.strip().length() < 2) { error(Component.translatable("velvevo.config.search_short")); return; }
        ConfigClient.request(ConfigNet.SEARCH, "", "", search.strip());
    }

    @Override
    public void onClose() {
        // armed is reset by load and by a successful save, so each new batch of unsaved edits
        // warns once again.
        if (dirty() && !armed) {
            armed = true;
            error(Component.translatable("velvevo.config.unsaved_close"));
            return; // warn once; the next close goes through
        }
        super.onClose();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // The scroll goes to the pane under the cursor: 26 px per notch on the left, 30 on the
        // right. Scrolling the right pane applies any edit first because rows move.
        if (mx < px + 8 + LEFT_W + 4) {
            leftScroll = Math.max(0, leftScroll - (int) (sy * 26));
        } else {
            commitEdit();
            rightScroll = Math.max(0, rightScroll - (int) (sy * 30));
        }
        return true;
    }

    // -- folder tree -------------------------------------------------------------

    private static final class Dir {
        /**
         * Subfolders sorted case-insensitively, so the tree lists them in alphabetical order
         * regardless of case.
         */
        final TreeMap<String, Dir> dirs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<FileRow> files = new ArrayList<>();
    }

    /**
     * Keys are "root/folder/sub" paths, so same-named folders under different roots or parents
     * open separately.
     */
    private final Set<String> openDirs = new HashSet<>();
    private boolean showAll;

    /**
     * Emits rows depth-first, with subfolders before files. A folder's children are emitted only
     * when its key is in openDirs.
     */
    private void emit(Dir d, String root, String prefix, int depth, boolean tree, List<Object[]> rows) {
        for (var e : d.dirs.entrySet()) {
            String key = root + "/" + prefix + e.getKey();
            boolean open = openDirs.contains(key);
            rows.add(new Object[]{"d", key, e.getKey(), open, depth});
            if (open) emit(e.getValue(), root, prefix + e.getKey() + "/", depth + 1, tree, rows);
        }
        // Sorts in place; the Dir is rebuilt every frame anyway.
        d.files.sort((a, b) -> a.path().compareToIgnoreCase(b.path()));
        for (FileRow f : d.files) rows.add(new Object[]{"f", f, depth});
    }

    // -- rendering ----------------------------------------------------------------

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        renderLeft(g, mx, my);
        renderRight(g, mx, my);
    }

    private void renderLeft(GuiGraphics g, int mx, int my) {
        int lx = px + 8;

        // Toggle between the default file list and the full one; reloads the list.
        toggle(g, lx + LEFT_W - 62, py + 29, showAll,
                Component.translatable("velvevo.config.all"), mx, my, () -> {
            // Switching the list scope empties the list and re-requests it, passing "all" when the
            // full list is wanted.
            showAll = !showAll;
            listLoaded = false;
            files.clear();
            ConfigClient.request(ConfigNet.LIST, "", "", showAll ? "all" : "");
        });
        if (mx >= lx + LEFT_W - 62 && mx < lx + LEFT_W && my >= py + 26 && my < py + 42)
            tooltip(Component.translatable("velvevo.config.all_tip"));

        int top = py + 46, bot = py + ph - 58;
        int lw = LEFT_W;
        Ui.inset(g, lx, top, lw, bot - top, Ui.DEEP);

        // Content search overrides the tree while there's a result list to show.
        List<Object[]> rows = new ArrayList<>();
        // Queries match case-insensitively against lowercased paths.
        String q = search.strip().toLowerCase(Locale.ROOT);
        // Row arrays start with a tag: "h" is header (root, count), "d" is folder (key, name,
        // open, depth), "f" is file (FileRow, depth) and "r" is search hit (SearchHit).
        if (showResults) {
            for (SearchHit h : results) rows.add(new Object[]{"r", h});
        } else {
            // Sections follow the order of ConfigFiles.ROOTS; roots with no matching files are
            // left out.
            for (String root : ConfigFiles.ROOTS) {
                Dir top2 = new Dir();
                int count = 0;
                for (FileRow f : files) {
                    if (!f.root().equals(root)) continue;
                    if (!q.isEmpty() && !f.path().toLowerCase(Locale.ROOT).contains(q)) continue;
                    count++;
                    Dir d = top2;
                    String[] parts = f.path().split("/");
                    // With a query active no folders are built, so every match sits flat under its
                    // root and shows its full path.
                    if (q.isEmpty())
                        for (int i = 0; i < parts.length - 1; i++)
                            d = d.dirs.computeIfAbsent(parts[i], k -> new Dir());
                    d.files.add(f);
                }
                if (count == 0) continue;
                rows.add(new Object[]{"h", root, count});
                emit(top2, root, "", 0, q.isEmpty(), rows);
            }
        }

        // Content height: 4 px padding, FILE_H per folder or file row, 3 px extra per header and
        // LEAF_H per search hit. One header and two files give 4 + 16 + 13 + 13 = 46.
        int total = 4;
        for (Object[] r : rows)
            total += r[0].equals("r") ? LEAF_H : FILE_H + (r[0].equals("h") ? 3 : 0);
        int view = bot - top - 4;
        // Clamps the scroll so the last row can reach the bottom but no further.
        leftScroll = Math.max(0, Math.min(leftScroll, Math.max(0, total - view)));

        g.enableScissor(lx + 1, top + 1, lx + lw - 1, bot - 1);
        clipHits(top, bot);
        int y = top + 2 - leftScroll;
        if (rows.isEmpty())
            g.drawString(font, Component.translatable(listLoaded ? "velvevo.config.no_files" : "velvevo.config.loading"),
                    lx + 8, top + 8, Ui.TEXT_MUTED, false);

        for (Object[] r : rows) {
            String type = (String) r[0];
            if (type.equals("h")) {
                y += 3;
                g.drawString(font, ((String) r[1]).toUpperCase(Locale.ROOT) + "  (" + r[2] + ")",
                        lx + 6, y + 2, Ui.GOLD, false);
                Ui.fill(g, lx + 4, y + FILE_H - 1, lw - 14, 1, Ui.FRAME_HI);
                y += FILE_H;
                continue;
            }
            if (type.equals("d")) {
                String key = (String) r[1];
                boolean open = (Boolean) r[3];
                int ind = (int) r[4] * 10;
                // Hover also needs the cursor inside the visible band, so rows scrolled out of
                // view never highlight.
                boolean hover = mx >= lx && mx < lx + lw - 6 && my >= y && my < y + FILE_H && my >= top && my < bot;
                if (hover) Ui.fill(g, lx + 1, y, lw - 2, FILE_H, Ui.ROW_HOVER);
                g.drawString(font, open ? "-" : "+", lx + 6 + ind, y + 3, Ui.PURPLE, false);
                g.drawString(font, Ui.ellipsize(font, (String) r[2], lw - 34 - ind),
                        lx + 16 + ind, y + 3, Ui.PURPLE, false);
                hit(lx, y, lw - 6, FILE_H, () -> {
                    // remove returns false when the key was absent, which then adds it, toggling
                    // the folder.
                    if (!openDirs.remove(key)) openDirs.add(key);
                });
                y += FILE_H;
                continue;
            }
            if (type.equals("f")) {
                FileRow f = (FileRow) r[1];
                int ind = (int) r[2] * 10;
                // In tree view only the file name shows, because the folders above give the rest;
                // the flat filtered list shows the whole path.
                String shown = q.isEmpty() ? f.path().substring(f.path().lastIndexOf('/') + 1) : f.path();
                boolean sel = f.root().equals(curRoot) && f.path().equals(curPath);
                boolean hover = mx >= lx && mx < lx + lw - 6 && my >= y && my < y + FILE_H && my >= top && my < bot;
                if (sel) {
                    Ui.fill(g, lx + 1, y, lw - 2, FILE_H, Ui.ROW_SELECTED);
                    Ui.fill(g, lx + 1, y, 2, FILE_H, Ui.ACCENT);
                } else if (hover) Ui.fill(g, lx + 1, y, lw - 2, FILE_H, Ui.ROW_HOVER);
                g.drawString(font, Ui.ellipsize(font, shown, lw - 22 - ind), lx + 7 + ind, y + 3,
                        sel ? Ui.ACCENT : Ui.TEXT, false);
                hit(lx, y, lw - 6, FILE_H, () -> open(f.root(), f.path()));
                y += FILE_H;
            } else {
                SearchHit h = (SearchHit) r[1];
                boolean hover = mx >= lx && mx < lx + lw - 6 && my >= y && my < y + LEAF_H && my >= top && my < bot;
                if (hover) Ui.fill(g, lx + 1, y, lw - 2, LEAF_H, Ui.ROW_HOVER);
                g.drawString(font, Ui.ellipsize(font, h.path() + ":" + h.line(), lw - 20),
                        lx + 6, y + 2, Ui.ACCENT, false);
                g.drawString(font, Ui.ellipsize(font, h.text(), lw - 20),
                        lx + 6, y + 13, Ui.TEXT_DIM, false);
                hit(lx, y, lw - 6, LEAF_H, () -> {
                    open(h.root(), h.path());
                    // open may stop at the unsaved warning; the query becomes the entry filter
                    // only if the load for this hit actually started.
                    if ((h.root() + "/" + h.path()).equals(loading)) pendingFilter = search.strip();
                });
                y += LEAF_H;
            }
        }
        g.disableScissor(); clearClip();
        if (total > view) Ui.scrollbar(g, lx + lw - 5, top + 2, bot - top - 4, leftScroll, total - view, view, total);

        // Search the contents of the files themselves.
        int by = bot + 4;
        boolean canSearch = search.strip().length() >= 2;
        // The button narrows to leave room for the Files button while results are shown.
        iconButton(g, lx, by, showResults ? 120 : LEFT_W, 16, Icon.SEARCH,
                Component.translatable("velvevo.config.search_contents"), mx, my,
                canSearch ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                canSearch ? Ui.ACCENT : Ui.TEXT_MUTED, this::contentSearch);
        if (mx >= lx && mx < lx + LEFT_W && my >= by && my < by + 16)
            tooltip(Component.translatable("velvevo.config.search_contents_tip"));
        if (showResults)
            button(g, lx + 124, by, LEFT_W - 124, 16, Component.translatable("velvevo.config.files"), mx, my,
                    Ui.Style.NEUTRAL, () -> { showResults = false; leftScroll = 0; });
    }

    // right pane
    private int backupX, backupY;

    private void renderRight(GuiGraphics g, int mx, int my) {
        int right = px + 8 + LEFT_W + 8;
        int rx = right, rw = pw - (right - px) - 8;
        // top is the header row; rtop and rbot bound the scrolling entry list.
        int top = py + 26, rtop = py + 70, rbot = py + ph - 38;

        if (curPath == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.config.pick_file"),
                    rx + rw / 2, py + ph / 2 - 10, Ui.TEXT_MUTED);
            g.drawCenteredString(font, Component.translatable("velvevo.config.pick_file2"),
                    rx + rw / 2, py + ph / 2, Ui.TEXT_MUTED);
            return;
        }

        boolean dirty = dirty();
        // header row: file path + actions
        int x = rx + rw;
        int bw = 78;
        x -= bw;
        iconButton(g, x, top, bw, 16, raw ? Icon.SLIDERS : Icon.PENCIL,
                Component.translatable(raw ? "velvevo.config.mode_visual" : "velvevo.config.mode_raw"),
                mx, my, Ui.Style.NEUTRAL, Ui.PURPLE, this::toggleMode);
        if (mx >= x && mx < x + bw && my >= top && my < top + 16)
            tooltip(Component.translatable("velvevo.config.mode_tip"));

        int b2 = 82;
        // The anchor is stored because the BACKUPS answer, and so the dropdown, arrives in a later
        // frame.
        x -= b2 + 4; backupX = x; backupY = top + 16;
        iconButton(g, x, top, b2, 16, Icon.CLOCK, Component.translatable("velvevo.config.backups"),
                mx, my, Ui.Style.NEUTRAL, Ui.GOLD,
                () -> ConfigClient.request(ConfigNet.BACKUPS, curRoot, curPath, ""));
        if (mx >= x && mx < x + b2 && my >= top && my < top + 16)
            tooltip(Component.translatable("velvevo.config.backups_tip"));

        int b3 = 70;
        x -= b3 + 4;
        iconButton(g, x, top, b3, 16, Icon.BACK, Component.translatable("velvevo.config.revert"),
                mx, my, dirty ? Ui.Style.DANGER : Ui.Style.NEUTRAL, dirty ? 0xFFFFB3BA : Ui.TEXT_MUTED, () -> {
                    // Arming the open file first makes open skip its unsaved warning, so revert
                    // reloads at once and drops the edits.
                    armedTarget = curRoot + "/" + curPath;
                    open(curRoot, curPath);
                });

        int b4 = 74;
        x -= b4 + 4;
        // The glow strength 0.5 + 0.5·sin(t/220) swings between 0 and 1, one cycle about every
        // 1.38 s.
        if (dirty) Ui.glow(g, x, top, b4, 16, Ui.GREEN, 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 220.0));
        iconButton(g, x, top, b4, 16, Icon.CHECK, Component.translatable("velvevo.config.save"),
                mx, my, dirty ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, dirty ? 0xFFB8FFD9 : Ui.TEXT_MUTED, this::save);

        String name = (curRoot == null ? "" : curRoot + "/") + curPath + (dirty ? " *" : "");
        g.drawString(font, Ui.ellipsize(font, name, x - rx - 8), rx + 2, top + 5, dirty ? Ui.GOLD : Ui.TEXT, false);

        if (!raw && doc != null) {
            // counts sit to the right of the filter box
            int fx = rx + Math.min(240, rw - 140) + 8;
            int mod = doc.root.modifiedCount();
            if (mod > 0)
                Ui.chip(g, font, fx, py + 49, Component.translatable("velvevo.config.modified", mod), Ui.GOLD);
            else g.drawString(font, Component.translatable("velvevo.config.entries", doc.entryCount()),
                    fx, py + 51, Ui.TEXT_MUTED, false);
            // entries
            List<Object[]> flat = new ArrayList<>();
            String f = entryFilter.strip().toLowerCase(Locale.ROOT);
            flatten(doc.root, 0, f, flat);
            int total = 4;
            // Content height: GROUP_H per group row and LEAF_H per entry row, plus 4 px padding.
            for (Object[] r : flat) total += ((ConfigNode) r[0]).isGroup() ? GROUP_H : LEAF_H;
            int view = rbot - rtop;
            rightScroll = Math.max(0, Math.min(rightScroll, Math.max(0, total - view)));

            Ui.inset(g, rx, rtop - 2, rw, rbot - rtop + 4, Ui.DEEP);
            g.enableScissor(rx + 1, rtop - 1, rx + rw - 1, rbot + 1);
            clipHits(rtop, rbot);
            int y = rtop + 2 - rightScroll;

            if (flat.isEmpty())
                g.drawString(font, Component.translatable("velvevo.config.no_entries"), rx + 10, rtop + 8, Ui.TEXT_MUTED, false);

            boolean editShown = false;
            for (Object[] r : flat) {
                ConfigNode n = (ConfigNode) r[0];
                int depth = (int) r[1];
                int h = n.isGroup() ? GROUP_H : LEAF_H;
                // Rows outside the band are skipped but still advance y, so the rows after them
                // keep their positions.
                if (y + h < rtop || y > rbot) { y += h; continue; }
                if (n.isGroup()) {
                    groupRow(g, n, rx + 4 + depth * 12, y, rw - 14 - depth * 12, mx, my, rtop, rbot, !f.isEmpty());
                } else {
                    editShown |= leafRow(g, n, rx + 4 + depth * 12, y, rw - 14 - depth * 12, mx, my, rtop, rbot, !f.isEmpty());
                }
                y += h;
            }
            g.disableScissor(); clearClip();
            // an open editor must follow its row as it scrolls in and out of view
            if (editBox != null && !editShown) editBox.visible = false;
            if (total > view) Ui.scrollbar(g, rx + rw - 6, rtop, view, rightScroll, total - view, view, total);
        }
    }

    /**
     * Without a filter, each child is listed at its depth and only expanded groups are descended
     * into. With a filter, groups are not listed but always searched, and matching leaves appear
     * at depth 0.
     */
    private static void flatten(ConfigNode n, int depth, String filter, List<Object[]> out) {
        for (ConfigNode c : n.children) {
            if (!filter.isEmpty()) {
                if (c.isGroup()) flatten(c, 0, filter, out);
                else if (c.path().toLowerCase(Locale.ROOT).contains(filter)
                        || c.comment.toLowerCase(Locale.ROOT).contains(filter))
                    out.add(new Object[]{c, 0});
                continue;
            }
            out.add(new Object[]{c, depth});
            if (c.isGroup() && c.expanded) flatten(c, depth + 1, filter, out);
        }
    }

    private void groupRow(GuiGraphics g, ConfigNode n, int x, int y, int w, int mx, int my,
                          int top, int bottom, boolean filtered) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + GROUP_H - 1 && my >= top && my < bottom;
        Ui.fill(g, x, y, w, GROUP_H - 2, hover ? Ui.ROW_SELECTED : Ui.ROW);
        g.drawString(font, n.expanded ? "-" : "+", x + 5, y + 3, Ui.ACCENT, false);
        g.drawString(font, n.key, x + 16, y + 3, Ui.ACCENT, false);
        int mod = n.modifiedCount();
        if (mod > 0)
            g.drawString(font, "(" + mod + ")", x + 20 + font.width(n.key), y + 3, Ui.GOLD, false);
        if (hover && !n.comment.isEmpty()) tooltip(wrap(n.key, n.comment, null));
        // Collapsing moves rows, so the edit is applied before expanded flips.
        hit(x, y, w, GROUP_H - 2, () -> { commitEdit(); n.expanded = !n.expanded; });
    }

    /** Returns true if it rendered the (re-homed) edit box this frame. */
    private boolean leafRow(GuiGraphics g, ConfigNode n, int x, int y, int w, int mx, int my,
                            int top, int bottom, boolean filtered) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + LEAF_H - 1 && my >= top && my < bottom;
        Ui.fill(g, x, y, w, LEAF_H - 2, hover ? Ui.ROW_HOVER : Ui.ROW);
        boolean mod = n.modified();
        if (mod) Ui.fill(g, x, y, 2, LEAF_H - 2, Ui.GOLD);
        // Reset is offered only for editable nodes with a known default that they currently differ
        // from.
        boolean canReset = n.editable() && n.defaultValue != null && !n.atDefault();
        // The value column sits at the right, leaving 22 px for the reset button and an 8 px
        // margin.
        int vx = x + w - 8 - VAL_W - 22;
        int textW = vx - x - 16;

        // key plus the first comment line; the full comment is in the tooltip
        g.drawString(font, Ui.ellipsize(font, filtered ? n.path() : n.key, textW), x + 8, y + 4,
                mod ? Ui.GOLD : Ui.TEXT, false);
        String first = n.comment.isEmpty() ? "" : n.comment.split("\n")[0];
        g.drawString(font, Ui.ellipsize(font, first, textW), x + 8, y + 14, Ui.TEXT_MUTED, false);
        // The tooltip shows only over the key and comment area, so it does not cover the value
        // controls.
        if (hover && mx < vx - 4) tooltip(wrap(n.path(), n.comment, n));

        boolean editHere = false;
        int by = y + 5;
        switch (n.kind) {
            case BOOL -> {
                // The toggle's click sets the opposite of the value drawn this frame.
                boolean on = Boolean.TRUE.equals(n.value);
                toggle(g, vx, by + 2, on, Component.literal(String.valueOf(on)), mx, my,
                        () -> { commitEdit(); n.set(!on); });
            }
            case LIST -> valueBox(g, vx, by, n, mx, my, () -> {
                commitEdit();
                // The list goes to a separate dialog, and its result is copied into a new
                // ArrayList before being set.
                minecraft.setScreen(new ConfigListDialog(this, n.key, (List<String>) n.value,
                        l -> n.set(new ArrayList<>(l))));
            });
            case COMPLEX -> {
                Ui.inset(g, vx, by, VAL_W, 16, Ui.DEEPER);
                g.drawString(font, Component.translatable("velvevo.config.complex"), vx + 6, by + 4, Ui.TEXT_MUTED, false);
            }
            default -> {
                // The editor is moved to its row every frame, which makes it follow scrolling.
                if (n == editing && editBox != null) {
                    editBox.moveTo(vx, by); editBox.visible = true; editHere = true;
                } else if (n.allowed != null) {
                    int sel = -1;
                    List<Component> opts = new ArrayList<>();
                    for (int i = 0; i < n.allowed.size(); i++) {
                        opts.add(Component.literal(n.allowed.get(i)));
                        if (n.allowed.get(i).equalsIgnoreCase(String.valueOf(n.value))) sel = i;
                    }
                    dropdown(g, vx, by, VAL_W, 16, Component.literal(String.valueOf(n.value)), opts,
                            sel, mx, my, i -> { commitEdit(); n.set(n.allowed.get(i)); });
                } else valueBox(g, vx, by, n, mx, my, () -> startEdit(n, vx, y));
            }
        }

        if (canReset) {
            int rx = vx + VAL_W + 4;
            iconButton(g, rx, by, 18, 16, Icon.BACK, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT,
                    () -> { commitEdit(); n.set(n.defaultValue); });
            if (mx >= rx && mx < rx + 18 && my >= by && my < by + 16 && my >= top && my < bottom)
                tooltip(Component.translatable("velvevo.config.reset_tip", String.valueOf(n.defaultValue)));
        }
        return editHere;
    }

    private void valueBox(GuiGraphics g, int x, int y, ConfigNode n, int mx, int my, Runnable action) {
        boolean hover = mx >= x && mx < x + VAL_W && my >= y && my < y + 16;
        Ui.inset(g, x, y, VAL_W, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        // Text colour depends on the node kind: strings in TEXT, lists in PURPLE and anything else
        // in ACCENT.
        int color = n.kind == ConfigNode.Kind.STRING ? Ui.TEXT : n.kind == ConfigNode.Kind.LIST ? Ui.PURPLE : Ui.ACCENT;
        g.drawString(font, Ui.ellipsize(font, n.display(), VAL_W - 12), x + 6, y + 4, color, false);
        hit(x, y, VAL_W, 16, action);
    }


    private List<Component> wrap(String title, String comment, @Nullable ConfigNode n) {
        List<Component> lines = new ArrayList<>();
        // Masking with 0xFFFFFF drops the alpha byte, since Style.withColor takes an RGB value.
        lines.add(Component.literal(title).withStyle(s -> s.withColor(Ui.GOLD & 0xFFFFFF)));
        for (String para : comment.split("\n")) {
            if (para.isBlank()) continue;
            // Each non-blank comment paragraph is wrapped to 300 px.
            for (var ft : font.getSplitter().splitLines(para.strip(), 300, Style.EMPTY))
                lines.add(Component.literal(ft.getString()).withStyle(s -> s.withColor(Ui.TEXT_DIM & 0xFFFFFF)));
        }
        // Default and range lines are added only for leaf tooltips, where a node is passed.
        if (n != null) {
            if (n.defaultValue != null)
                lines.add(Component.translatable("velvevo.config.default", String.valueOf(n.defaultValue))
                        .withStyle(s -> s.withColor(Ui.GREEN & 0xFFFFFF)));
            if (n.min != null || n.max != null)
                lines.add(Component.translatable("velvevo.config.range", fmt(n.min), fmt(n.max))
                        .withStyle(s -> s.withColor(Ui.ACCENT & 0xFFFFFF)));
        }
        return lines;
    }
}
