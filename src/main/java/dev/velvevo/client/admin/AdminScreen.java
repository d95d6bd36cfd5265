/*
 * Admin screen that asks the server for three datasets (issue check, stats, player list) on its
 * first init and draws the selected tab from the latest replies. Replies arrive through onData and
 * are cached in a static map keyed by request kind; the render methods read kinds 0, 1 and 2 for
 * the tabs and kind 3 for one player's detail. Picking a player sends a PLAYER request, and each
 * per-player action goes out as an ACTION request whose argument is "id|action|value". The tab
 * index and the cache are static, so they outlive the screen, while scroll offsets, the severity
 * filter, selections and the search text belong to each instance.
 */
package dev.velvevo.client.admin;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.content.ContentEditorScreen;
import dev.velvevo.client.npc.NpcEditorScreen;
import dev.velvevo.client.screen.EventEditorScreen;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.KeybindScreen;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.QuestBookScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.content.CustomContent;
import dev.velvevo.energy.EnergyFormat;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.npc.NpcDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Admin panel: issue checker, stats and per-player actions, with a button to the key bindings. */
public class AdminScreen extends PanelScreen {
    /**
     * Tab indices into TAB_KEYS and TAB_ICONS, so all three must keep the same order; the switch
     * in renderContent draws the checker for any value that is not STATS or PLAYERS.
     */
    private static final int CHECK = 0, STATS = 1, PLAYERS = 2;
    private static final String[] TAB_KEYS = {"check", "stats", "players"};
    private static final Icon[] TAB_ICONS = {Icon.CHECK, Icon.TABLE, Icon.NPC};
    /**
     * Row height in pixels. Each row fills ROW - 1 pixels to leave a 1px gap, and every list inset
     * is rows * ROW + 2 tall.
     */
    private static final int ROW = 20;

    // latest server data per request kind
    private static final Map<Integer, CompoundTag> DATA = new HashMap<>();
    /**
     * Incremented on every server reply, for any kind.
     */
    private static int version;

    /**
     * Static, so a reopened admin screen starts on the last tab used; init reads it to decide
     * whether to add the search box.
     */
    private static int tab = CHECK;

    private int seen = -1;        // -1 until the initial requests have been sent
    private int scroll;           // left list of the current tab
    private int scroll2;          // right/secondary list of the current tab
    private int severityFilter = -1;          // issue checker: -1 all, 0/1/2 single severity
    private @Nullable String selectedChapter; // stats tab
    private @Nullable String selectedPlayer;  // players tab
    private String search = "";

    /**
     * Opens as a 660 by 380 panel; the parent screen is passed on to PanelScreen.
     */
    public AdminScreen(Screen parent) {
        super(Component.translatable("velvevo.admin.title"), parent, 660, 380);
    }

    /**
     * Replaces any earlier reply of the same kind. Because the map is static, a reply can be
     * stored while no admin screen is open, and a new screen draws it at once.
     */
    public static void onData(int kind, CompoundTag data) {
        DATA.put(kind, data);
        version++;
    }

    /**
     * The argument is empty for the list requests, a player id for PLAYER, and a pipe-joined
     * string for ACTION.
     */
    private void request(int kind, String arg) {
        PacketDistributor.sendToServer(new Payloads.AdminRequest(kind, arg));
    }

    @Override
    protected void init() {
        super.init();
        // rebuildWidgets reruns init on every tab switch, but seen is then already 0, so the three
        // list requests go out only once per screen instance.
        if (seen < 0) {
            request(Payloads.AdminRequest.CHECK, "");
            request(Payloads.AdminRequest.STATS, "");
            request(Payloads.AdminRequest.PLAYERS, "");
            seen = 0;
        }
        // The search field exists only on the players tab. Since switchTab rebuilds the widgets,
        // the field appears and disappears with the tab, and it starts from the current search
        // value, so the typed text survives a rebuild.
        if (tab == PLAYERS) {
            Fields.Text s = new Fields.Text(font, px + 12, top() + 2, 216, 16, search, 32)
                .hint(Component.translatable("velvevo.admin.players.search"));
            // Jumps back to the first row so a narrower filter cannot leave the view scrolled past
            // its end.
            s.setResponder(v -> { search = v; scroll = 0; });
            addRenderableWidget(s);
        }
    }

    /**
     * The list area starts 52px below the panel top, under the tab buttons at +26 and their
     * underline at +45. The bottom keeps 30px free for the footer rule and buttons.
     */
    private int top() { return py + 52; }
    private int bottom() { return py + ph - 30; }

    /**
     * Both offsets are reset because one tab's scroll position means nothing for another tab's
     * lists; the rebuild adds or removes the search field. The severity filter and the selections
     * are kept.
     */
    private void switchTab(int t) {
        tab = t;
        scroll = scroll2 = 0;
        rebuildWidgets();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        // Three tabs plus the key-binding button share the width with 4px gaps, and each is capped
        // at 150. With pw 660, w is 636, and (636 - 12) / 4 = 156 is capped to 150.
        int tw = Math.min(150, (w - 12) / 4);
        for (int i = 0; i < TAB_KEYS.length; i++) {
            final int idx = i;
            boolean active = i == tab;
            iconButton(g, x + i * (tw + 4), py + 26, tw, 18, TAB_ICONS[i],
                Component.translatable("velvevo.admin.tab." + TAB_KEYS[i]), mx, my,
                active ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                active ? Ui.ACCENT : Ui.TEXT_DIM, () -> switchTab(idx));
            // A 1px accent underline marks the active tab just below its button.
            if (active) Ui.fill(g, x + i * (tw + 4) + 2, py + 45, tw - 4, 1, Ui.ACCENT);
        }
        // The fourth slot holds a button that opens the key binding screen. It is not a tab, so it
        // never becomes active.
        iconButton(g, x + 3 * (tw + 4), py + 26, tw, 18, Icon.SLIDERS,
            Component.translatable("velvevo.keys.title"), mx, my, Ui.Style.NEBULA, Ui.PURPLE,
            () -> minecraft.setScreen(new KeybindScreen(this)));

        switch (tab) {
            case STATS -> renderStats(g, x, w, mx, my);
            case PLAYERS -> renderPlayers(g, x, w, mx, my);
            default -> renderCheck(g, x, w, mx, my);
        }

        // Footer row sits 22px above the panel bottom, with a divider rule 6px above it.
        int by = py + ph - 22;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        // Refresh asks for all three lists again, plus the selected player's detail if there is
        // one; each reply replaces its cached entry.
        iconButton(g, x, by, 120, 16, Icon.BACK, Component.translatable("velvevo.admin.refresh"), mx, my,
            Ui.Style.NEUTRAL, Ui.ACCENT, () -> {
                request(Payloads.AdminRequest.CHECK, "");
                request(Payloads.AdminRequest.STATS, "");
                request(Payloads.AdminRequest.PLAYERS, "");
                if (selectedPlayer != null) request(Payloads.AdminRequest.PLAYER, selectedPlayer);
            });
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my,
            Ui.Style.SUCCESS, this::onClose);
    }

    private void renderCheck(GuiGraphics g, int x, int w, int mx, int my) {
        // Kind 0 holds the issue checker result; until it arrives, only a loading line is drawn.
        CompoundTag data = DATA.get(0);
        int y = top();
        if (data == null) {
            g.drawString(font, Component.translatable("velvevo.admin.loading"), x, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        ListTag issues = data.getList("Issues", Tag.TAG_COMPOUND);
        int[] counts = new int[3];
        // The severity "S" is used directly as an index into a three-slot array, so it must be 0,
        // 1 or 2.
        for (Tag t : issues) counts[((CompoundTag) t).getInt("S")]++;

        String[] keys = {"errors", "warnings", "infos"};
        int[] colors = {Ui.RED, Ui.GOLD, Ui.TEXT_DIM};
        int bx = x;
        // The "All" button shows the total issue count, and clicking it clears the severity filter
        // back to -1.
        Component all = Component.translatable("velvevo.admin.check.all", issues.size());
        int aw = font.width(all) + 14;
        button(g, bx, y, aw, 16, all, mx, my,
            severityFilter < 0 ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> severityFilter = -1);
        bx += aw + 4;
        // One button per severity (errors, warnings, infos), each as wide as its label plus 26px
        // for the icon, laid out left to right.
        for (int s = 0; s < 3; s++) {
            final int sev = s;
            Component c = Component.translatable("velvevo.admin.check." + keys[s], counts[s]);
            int cw = font.width(c) + 26;
            iconButton(g, bx, y, cw, 16, s == 0 ? Icon.CROSS : s == 1 ? Icon.LOCK : Icon.SEARCH,
                c, mx, my, severityFilter == s ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL,
                colors[s], () -> severityFilter = sev);
            bx += cw + 4;
        }
        y += 22;

        // The issues that pass the current filter, in server order; a filter of -1 passes
        // everything.
        List<CompoundTag> shown = new ArrayList<>();
        for (Tag t : issues) {
            CompoundTag c = (CompoundTag) t;
            if (severityFilter < 0 || c.getInt("S") == severityFilter) shown.add(c);
        }

        int listH = bottom() - y;
        // At least one row is always drawn. The scroll is clamped so the last page stays full:
        // with 25 shown issues and 12 rows, the largest offset is 13.
        int rows = Math.max(1, listH / ROW);
        scroll = Mth.clamp(scroll, 0, Math.max(0, shown.size() - rows));
        Ui.inset(g, x, y, w, rows * ROW + 2, Ui.DEEP);

        // Tests the unfiltered list, so the all-clear line appears only when the server reported
        // no issues at all; a filter that matches nothing just leaves the inset empty.
        if (issues.isEmpty()) {
            Icon.CHECK.draw(g, x + 8, y + 7, 1, Ui.GREEN);
            g.drawString(font, Component.translatable("velvevo.admin.check.ok"), x + 20, y + 7, Ui.GREEN, false);
        }
        // Draws only the visible window, starting at the scroll offset and stopping at whichever
        // comes first, the row count or the end of the list.
        for (int i = 0; i < rows && i + scroll < shown.size(); i++) {
            CompoundTag c = shown.get(i + scroll);
            int ry = y + 1 + i * ROW;
            int sev = c.getInt("S");
            boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, hover ? Ui.ROW_HOVER : Ui.ROW);
            Ui.fill(g, x + 1, ry, 2, ROW - 1, colors[sev]);
            (sev == 0 ? Icon.CROSS : sev == 1 ? Icon.LOCK : Icon.SEARCH).draw(g, x + 8, ry + 6, 1, colors[sev]);

            List<String> args = new ArrayList<>();
            for (Tag a : c.getList("A", Tag.TAG_STRING)) args.add(a.getAsString());
            // "K" picks the translation key suffix and the "A" strings fill its placeholders.
            Component msg = Component.translatable("velvevo.admin.issue." + c.getString("K"), args.toArray());
            String type = c.getString("T");
            // A target label and a click action are added only when canJump finds something on the
            // client to open.
            boolean jump = canJump(type, c.getString("I"));
            String target = jump ? "→ " + Component.translatable("velvevo.admin.target." + type).getString() : "";
            // The message is cut to fit beside the 20px icon area and the right-aligned target
            // label.
            g.drawString(font, Ui.ellipsize(font, msg.getString(), w - 30 - font.width(target) - 10),
                x + 20, ry + 6, sev == 0 ? 0xFFFFC2C2 : Ui.TEXT, false);
            if (jump) {
                g.drawString(font, target, x + w - 8 - font.width(target), ry + 6,
                    hover ? Ui.ACCENT : Ui.TEXT_MUTED, false);
            }
            if (hover) tooltip(msg);
            // The whole row is clickable, and only when it can jump.
            if (jump) hit(x + 1, ry, w - 2, ROW - 1, () -> jump(type, c.getString("I")));
        }
        // The scrollbar is drawn just outside the inset, and only when the filtered list overflows
        // the rows.
        if (shown.size() > rows)
            Ui.scrollbar(g, x + w + 2, y, rows * ROW + 2, scroll, shown.size() - rows, rows, shown.size());
    }

    /**
     * Quests and chapters always count as reachable, since jump falls back to the quest book.
     * Events, NPCs and content count only if the local quest book or content registry knows the
     * id.
     */
    private boolean canJump(String type, String id) {
        return switch (type) {
            case "quest", "chapter" -> true;
            case "event" -> ClientQuestData.book.event(id) != null;
            case "npc" -> ClientQuestData.book.npc(id) != null;
            case "content" -> CustomContent.current().exists(id);
            default -> false;
        };
    }

    private void jump(String type, String id) {
        switch (type) {
            case "quest" -> minecraft.setScreen(QuestBookScreen.openAt(id));
            // A chapter opens the book at its first quest; a missing or empty chapter opens the
            // book with no target.
            case "chapter" -> {
                Chapter c = ClientQuestData.book.chapter(id);
                if (c != null && !c.quests.isEmpty())
                    minecraft.setScreen(QuestBookScreen.openAt(c.quests.getFirst().id()));
                else minecraft.setScreen(new QuestBookScreen());
            }
            case "event" -> {
                EventDef e = ClientQuestData.book.event(id);
                if (e != null) minecraft.setScreen(new EventEditorScreen(this, e));
            }
            case "npc" -> {
                NpcDef n = ClientQuestData.book.npc(id);
                if (n != null) minecraft.setScreen(new NpcEditorScreen(this, n));
            }
            case "content" -> minecraft.setScreen(ContentEditorScreen.edit(this, id));
        }
    }

    // ---- stats ---------------------------------------------------------------

    private void renderStats(GuiGraphics g, int x, int w, int mx, int my) {
        // Kind 1 holds the stats reply.
        CompoundTag data = DATA.get(1);
        int y = top();
        if (data == null) {
            g.drawString(font, Component.translatable("velvevo.admin.loading"), x, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        int players = data.getInt("Players");
        // The average is formatted with one decimal in the root locale, so the decimal point does
        // not change with the system language.
        g.drawString(font, Component.translatable("velvevo.admin.stats.summary", players,
            data.getInt("Quests"), String.format(Locale.ROOT, "%.1f", data.getDouble("Avg"))),
            x, y + 4, Ui.TEXT, false);
        y += 18;
        // Returning here also keeps the divisions by players further down from ever seeing zero.
        if (players == 0) {
            g.drawString(font, Component.translatable("velvevo.admin.stats.no_players"), x, y + 4, Ui.TEXT_MUTED, false);
            return;
        }

        ListTag chapters = data.getList("Chapters", Tag.TAG_COMPOUND);
        // When nothing is selected yet, the first chapter the server sent is selected.
        if (selectedChapter == null && !chapters.isEmpty()) selectedChapter = chapters.getCompound(0).getString("Id");

        // 92px at the bottom are reserved for the stuck-quest and top-player columns, with a 6px
        // gap above them.
        int bottomH = 92;                       // stuck quests + top players
        int listBottom = bottom() - bottomH - 6;
        int lw = 210;

        Ui.header(g, font, Component.translatable("velvevo.admin.stats.chapters"), x, y, Ui.GOLD);
        int ly = y + 12;
        int rows = Math.max(1, (listBottom - ly) / ROW);
        scroll = Mth.clamp(scroll, 0, Math.max(0, chapters.size() - rows));
        Ui.inset(g, x, ly, lw, rows * ROW + 2, Ui.DEEP);
        CompoundTag sel = null;
        // The selected chapter is looked up among all chapters, not just the visible ones, so
        // scrolling never loses it; an id that is no longer sent leaves sel null and the quest
        // pane empty.
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.getCompound(i).getString("Id").equals(selectedChapter)) sel = chapters.getCompound(i);
        }
        for (int i = 0; i < rows && i + scroll < chapters.size(); i++) {
            CompoundTag c = chapters.getCompound(i + scroll);
            int ry = ly + 1 + i * ROW;
            boolean isSel = c.getString("Id").equals(selectedChapter);
            boolean hover = mx >= x && mx < x + lw && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, lw - 2, ROW - 1, isSel ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
            // Share of players who completed the chapter. For example, 3 of 8 gives 0.375, which
            // Math.round shows as 38%.
            double frac = (double) c.getInt("Complete") / players;
            g.drawString(font, Ui.ellipsize(font, c.getString("Title"), lw - 60), x + 6, ry + 3, Ui.TEXT, false);
            String pct = Math.round(frac * 100) + "%";
            g.drawString(font, pct, x + lw - 8 - font.width(pct), ry + 3, Ui.TEXT_DIM, false);
            Ui.progressBar(g, x + 6, ry + 13, lw - 14, 3, frac, Ui.GREEN);
            // Selecting a chapter resets the quest-list scroll so the new list starts at its top.
            hit(x + 1, ry, lw - 2, ROW - 1, () -> {
                selectedChapter = c.getString("Id");
                scroll2 = 0;
            });
        }

        int rx = x + lw + 12;
        int rw = w - lw - 12;
        Ui.header(g, font, Component.translatable("velvevo.admin.stats.quests"), rx, y, Ui.ACCENT);
        Ui.inset(g, rx, ly, rw, rows * ROW + 2, Ui.DEEP);
        if (sel != null) {
            ListTag qs = sel.getList("Quests", Tag.TAG_COMPOUND);
            // The quest pane uses the same row count as the chapter list, so both insets line up.
            scroll2 = Mth.clamp(scroll2, 0, Math.max(0, qs.size() - rows));
            for (int i = 0; i < rows && i + scroll2 < qs.size(); i++) {
                CompoundTag q = qs.getCompound(i + scroll2);
                int ry = ly + 1 + i * ROW;
                boolean hover = mx >= rx && mx < rx + rw && my >= ry && my < ry + ROW - 1;
                Ui.fill(g, rx + 1, ry, rw - 2, ROW - 1, hover ? Ui.ROW_HOVER : Ui.ROW);
                int done = q.getInt("Done"), stuck = q.getInt("Stuck");
                String right = Component.translatable("velvevo.admin.stats.done", done, players).getString();
                // The title width leaves room for the done label and for the stuck marker drawn
                // just left of it.
                g.drawString(font, Ui.ellipsize(font, q.getString("Title"), rw - 30 - font.width(right) - 60),
                    rx + 6, ry + 3, Ui.TEXT, false);
                g.drawString(font, right, rx + rw - 8 - font.width(right), ry + 3, Ui.TEXT_DIM, false);
                Ui.progressBar(g, rx + 6, ry + 13, rw - 14, 3, (double) done / players, Ui.ACCENT);
                if (stuck > 0) {
                    String st = Component.translatable("velvevo.admin.stats.stuck_short", stuck).getString();
                    // The stuck count is drawn only when nonzero, in gold, right-aligned against
                    // the done label with an 8px gap.
                    g.drawString(font, st, rx + rw - 16 - font.width(right) - font.width(st), ry + 3, Ui.GOLD, false);
                }
                if (hover) tooltip(Component.translatable("velvevo.admin.stats.quest_tip", done, players, stuck));
                // Clicking a quest row opens the quest book at that quest.
                hit(rx + 1, ry, rw - 2, ROW - 1, () -> minecraft.setScreen(QuestBookScreen.openAt(q.getString("Id"))));
            }
        }

        // bottom strip: stuck quests + most-progressed players
        int by = bottom() - bottomH;
        // The bottom strip is split into two equal columns with a 12px gap.
        int half = (w - 12) / 2;
        Ui.header(g, font, Component.translatable("velvevo.admin.stats.stuck"), x, by, Ui.GOLD);
        int yy = by + 12;
        ListTag stuck = data.getList("Stuck", Tag.TAG_COMPOUND);
        if (stuck.isEmpty()) g.drawString(font, Component.translatable("velvevo.admin.none"), x, yy, Ui.TEXT_MUTED, false);
        for (int i = 0; i < stuck.size(); i++) {
            CompoundTag s = stuck.getCompound(i);
            // Each stuck entry shows its count followed by "×", then the quest title 26px to the
            // right.
            String n = s.getInt("Count") + "×";
            g.drawString(font, n, x, yy, Ui.GOLD, false);
            g.drawString(font, Ui.ellipsize(font, s.getString("Title"), half - 30), x + 26, yy, Ui.TEXT, false);
            yy += 12;
        }
        int tx = x + half + 12;
        Ui.header(g, font, Component.translatable("velvevo.admin.stats.top"), tx, by, Ui.GREEN);
        yy = by + 12;
        ListTag top = data.getList("Top", Tag.TAG_COMPOUND);
        // Ranked list, numbered from 1 in the order the server sent it.
        for (int i = 0; i < top.size(); i++) {
            CompoundTag p = top.getCompound(i);
            g.drawString(font, (i + 1) + ".", tx, yy, Ui.TEXT_MUTED, false);
            g.drawString(font, Ui.ellipsize(font, p.getString("Name"), half - 90), tx + 16, yy, Ui.TEXT, false);
            String d = Component.translatable("velvevo.admin.stats.quests_n", p.getInt("Done")).getString();
            g.drawString(font, d, tx + half - 12 - font.width(d), yy, Ui.TEXT_DIM, false);
            yy += 12;
        }
    }

    // ---- players -------------------------------------------------------------

    private void renderPlayers(GuiGraphics g, int x, int w, int mx, int my) {
        // Kind 2 holds the player list.
        CompoundTag data = DATA.get(2);
        // Skips past the search field, which sits at top() + 2 and is 16px tall.
        int y = top() + 22;            // below the search box
        int lw = 216;
        if (data == null) {
            g.drawString(font, Component.translatable("velvevo.admin.loading"), x, y + 4, Ui.TEXT_MUTED, false);
            return;
        }
        // The total quest count, used for each player's done/total label and their progress bar.
        int quests = data.getInt("Quests");
        List<CompoundTag> list = new ArrayList<>();
        for (Tag t : data.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Case-insensitive substring match on the name, using the root locale; a blank search
            // keeps every player.
            if (!search.isBlank() && !c.getString("Name").toLowerCase(Locale.ROOT)
                .contains(search.toLowerCase(Locale.ROOT))) continue;
            list.add(c);
        }
        // Online players come first, then higher Done counts. For example, an offline player with
        // 40 done still sorts below an online player with 2.
        list.sort((a, b) -> a.getBoolean("Online") != b.getBoolean("Online")
            ? (a.getBoolean("Online") ? -1 : 1)
            : Integer.compare(b.getInt("Done"), a.getInt("Done")));

        // At least one row is always drawn. The scroll is clamped here because mouseScrolled only
        // stops it from going below zero.
        int rows = Math.max(1, (bottom() - y) / ROW);
        scroll = Mth.clamp(scroll, 0, Math.max(0, list.size() - rows));
        Ui.inset(g, x, y, lw, rows * ROW + 2, Ui.DEEP);
        if (list.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.admin.none"), x + 6, y + 6, Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < rows && i + scroll < list.size(); i++) {
            CompoundTag c = list.get(i + scroll);
            int ry = y + 1 + i * ROW;
            String id = c.getString("Id");
            boolean sel = id.equals(selectedPlayer);
            boolean hover = mx >= x && mx < x + lw && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, lw - 2, ROW - 1, sel ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
            Ui.round(g, x + 6, ry + 4, 5, 5, 2, c.getBoolean("Online") ? Ui.GREEN : Ui.TEXT_MUTED);
            g.drawString(font, Ui.ellipsize(font, c.getString("Name"), lw - 80), x + 16, ry + 3, Ui.TEXT, false);
            g.drawString(font, Ui.ellipsize(font, seen(c.getBoolean("Online"), c.getLong("Seen")).getString(), lw - 80),
                x + 16, ry + 11, Ui.TEXT_MUTED, false);
            String d = c.getInt("Done") + "/" + quests;
            g.drawString(font, d, x + lw - 8 - font.width(d), ry + 6, Ui.TEXT_DIM, false);
            // Clicking selects the player and requests their detail. The right pane keeps its
            // prompt until a kind 3 reply with the same Id arrives.
            hit(x + 1, ry, lw - 2, ROW - 1, () -> {
                selectedPlayer = id;
                request(Payloads.AdminRequest.PLAYER, id);
            });
        }
        if (list.size() > rows)
            Ui.scrollbar(g, x + lw + 2, y, rows * ROW + 2, scroll, list.size() - rows, rows, list.size());

        int rx = x + lw + 14;
        int rw = w - lw - 14;
        int ry = top();
        CompoundTag p = DATA.get(3);
        // The Id check keeps the last player's detail from showing while a newly selected player's
        // reply is still pending.
        if (selectedPlayer == null || p == null || !p.getString("Id").equals(selectedPlayer)) {
            g.drawCenteredString(font, Component.translatable("velvevo.admin.players.select"),
                rx + rw / 2, (top() + bottom()) / 2, Ui.TEXT_MUTED);
            return;
        }
        renderPlayer(g, p, quests, rx, ry, rw, mx, my);
    }

    /**
     * Draws one player's detail pane from a PLAYER reply. Every button here sends an action tagged
     * with this player's id.
     */
    private void renderPlayer(GuiGraphics g, CompoundTag p, int quests, int x, int y, int w, int mx, int my) {
        String id = p.getString("Id");
        String name = p.getString("Name");
        Ui.header(g, font, Component.literal(name), x, y, Ui.GOLD);
        g.drawString(font, seen(p.getBoolean("Online"), p.getLong("Seen")),
            x + 12 + font.width(name), y,
            p.getBoolean("Online") ? Ui.GREEN : Ui.TEXT_MUTED, false);
        y += 14;

        // Ids of the quests this player has completed, taken from the reply.
        Set<String> done = new HashSet<>();
        for (Tag t : p.getList("Completed", Tag.TAG_STRING)) done.add(t.getAsString());
        g.drawString(font, Component.translatable("velvevo.admin.players.progress",
            done.size(), quests, p.getInt("Jobs"), EnergyFormat.fe(p.getLong("Energy"))),
            x, y, Ui.TEXT_DIM, false);
        y += 11;
        // With zero quests the bar shows empty instead of dividing by zero.
        Ui.progressBar(g, x, y, w, 4, quests == 0 ? 0 : (double) done.size() / quests, Ui.GREEN);
        y += 12;

        Ui.header(g, font, Component.translatable("velvevo.admin.players.quests"), x, y, Ui.ACCENT);
        y += 13;
        int bw = (w - 4) / 2;
        // Each quest picker gets a set of quest ids, and the quest chosen in it is sent as a
        // complete or reset action.
        iconButton(g, x, y, bw, 16, Icon.CHECK, Component.translatable("velvevo.admin.players.complete"), mx, my,
            Ui.Style.SUCCESS, Ui.GREEN,
            () -> Pickers.quests(this, done, q -> action(id, "complete", q.id())));
        Set<String> notDone = new HashSet<>();
        // All quests in the client's quest book that are not in the player's completed set.
        ClientQuestData.book.allQuests().forEach(q -> { if (!done.contains(q.id())) notDone.add(q.id()); });
        iconButton(g, x + bw + 4, y, bw, 16, Icon.BACK, Component.translatable("velvevo.admin.players.reset_quest"), mx, my,
            Ui.Style.NEUTRAL, Ui.GOLD,
            () -> Pickers.quests(this, notDone, q -> action(id, "reset", q.id())));
        y += 22;

        Ui.header(g, font, Component.translatable("velvevo.admin.players.stages"), x, y, Ui.PURPLE);
        Component add = Component.translatable("velvevo.npc.editor.add");
        int aw = font.width(add) + 22;
        // Sits at the right edge of the stages header; the stage picked in the picker is sent as
        // stage_add.
        iconButton(g, x + w - aw, y - 2, aw, 13, Icon.PLUS, add, mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
            () -> Pickers.stages(this, s1 -> action(id, "stage_add", s1)));
        y += 14;
        ListTag stages = p.getList("StageList", Tag.TAG_STRING);
        if (stages.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.admin.none"), x + 2, y + 2, Ui.TEXT_MUTED, false);
            y += 14;
        } else {
            int cx = x;
            // Chips wrap to a new line when they would overflow and are not first on their line.
            // Drawing stops once y passes maxY, so lines at +0, +14 and +28 are drawn and the
            // fourth, at +42, is not: three lines at most.
            int maxY = y + 40;
            for (Tag t : stages) {
                String s = t.getAsString();
                // Text is cut to w - 22 so that a single chip, with its 18px padding, always fits
                // on one line.
                String text = Ui.ellipsize(font, s, w - 22);
                int chipW = font.width(text) + 18;
                if (cx > x && cx + chipW > x + w) {
                    cx = x;
                    y += 14;
                }
                if (y > maxY) break;
                boolean hover = mx >= cx && mx < cx + chipW && my >= y && my < y + 12;
                Ui.fill(g, cx, y, chipW, 12, hover ? Ui.withAlpha(Ui.RED, 64) : Ui.withAlpha(Ui.PURPLE, 48));
                Ui.fill(g, cx, y, 1, 12, hover ? Ui.RED : Ui.PURPLE);
                g.drawString(font, text, cx + 4, y + 2, Ui.TEXT, false);
                Icon.CROSS.draw(g, cx + chipW - 9, y + 3, 1, hover ? Ui.RED : Ui.TEXT_MUTED);
                if (hover) tooltip(Component.translatable("velvevo.admin.players.stage_remove", s));
                // Clicking a chip sends stage_remove for that stage.
                hit(cx, y, chipW, 12, () -> action(id, "stage_remove", s));
                cx += chipW + 4;
            }
            // Moves past the last chip line.
            y += 16;
        }
        y += 4;

        Ui.header(g, font, Component.translatable("velvevo.admin.players.territory"), x, y, Ui.GREEN);
        y += 13;
        g.drawString(font, Component.translatable("velvevo.admin.players.territory_info",
            p.getInt("Claims"), p.getInt("Forced"), p.getInt("BonusClaims"), p.getInt("BonusForce")),
            x, y, Ui.TEXT_DIM, false);
        y += 12;
        // Each pair is a button label and the value string sent with the bonus action.
        String[][] bonus = {{"+5", "5:0"}, {"−5", "-5:0"}, {"+1 ⚓", "0:1"}, {"−1 ⚓", "0:-1"}};
        // Four equal buttons with 4px gaps between them.
        int b4 = (w - 12) / 4;
        for (int i = 0; i < bonus.length; i++) {
            String v = bonus[i][1];
            button(g, x + i * (b4 + 4), y, b4, 16, Component.literal(bonus[i][0]), mx, my,
                Ui.Style.NEUTRAL, () -> action(id, "bonus", v));
        }
        // The tooltip covers the whole button row, not just a single button.
        if (mx >= x && mx < x + w && my >= y && my < y + 16) tooltip(Component.translatable("velvevo.admin.players.bonus_tip"));
        y += 24;

        iconButton(g, x, y, Math.min(w, 220), 16, Icon.TRASH,
            Component.translatable("velvevo.admin.players.reset_all"), mx, my,
            Ui.Style.DANGER, 0xFFFFB3BA, () -> {
                // The confirm dialog replaces this screen. The action is sent only on yes, and
                // either answer comes back to this same instance, so its selection and scroll are
                // kept.
                minecraft.setScreen(new ConfirmScreen(yes -> {
                    if (yes) action(id, "reset_all", "");
                    minecraft.setScreen(this);
                }, Component.translatable("velvevo.admin.players.reset_all_confirm", name),
                    Component.translatable("velvevo.command.reset.warning", Component.literal(name))));
            });
    }

    private void action(String id, String action, String value) {
        // Packs the player id, action name and value into one string, e.g. "id|bonus|5:0".
        request(Payloads.AdminRequest.ACTION, id + "|" + action + "|" + value);
    }

    /**
     * Online takes precedence; a timestamp of zero or less reads as unknown. Otherwise whole
     * elapsed minutes are shown as minutes, hours or days: 150 minutes shows 2 h and 3000 minutes
     * shows 2 d. A timestamp in the future is floored to 0 minutes.
     */
    private static Component seen(boolean online, long at) {
        if (online) return Component.translatable("velvevo.admin.online");
        if (at <= 0) return Component.translatable("velvevo.admin.seen_unknown");
        long min = Math.max(0, (System.currentTimeMillis() - at) / 60000);
        if (min < 60) return Component.translatable("velvevo.admin.seen_min", min);
        if (min < 60 * 24) return Component.translatable("velvevo.admin.seen_h", min / 60);
        return Component.translatable("velvevo.admin.seen_d", min / (60 * 24));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open dropdown gets the wheel first.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // Moves one row per wheel event, whatever the wheel's magnitude; scrolling up (positive
        // sy) lowers the offset. Only the lower bound is enforced here, and the render methods
        // clamp the upper one.
        int d = (int) Math.signum(sy);
        // On the stats tab, a pointer to the right of the 210px chapter list scrolls the quest
        // pane instead.
        if (tab == STATS && mx > px + 12 + 210) scroll2 = Math.max(0, scroll2 - d);
        else scroll = Math.max(0, scroll - d);
        return true;
    }
}
