/*
 * A client screen for editing one NPC definition. The constructor copies every part of an NpcDef
 * into mutable fields and into small edit classes: Page and Opt for the dialog tree, JobEdit for
 * jobs. Each tab reads and changes those fields, and save() builds a fresh NpcDef from them and
 * sends it to the server. Text inputs are real widgets that init() recreates for the active tab on
 * every rebuildWidgets call. Everything else is drawn each frame, with click callbacks handed to
 * hit, button and iconButton. Scroll offsets are clamped while rendering, using heights measured
 * on the previous frame.
 */
package dev.velvevo.client.npc;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.screen.ChapterEditScreen;
import dev.velvevo.client.screen.EntityIcon;
import dev.velvevo.client.screen.EntryDialog;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.RequirementsDialog;
import dev.velvevo.client.screen.Scrollbar;
import dev.velvevo.client.screen.Starfield;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.DayTimeTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * All edit state lives in fields of this screen. Only save() turns it back into an NpcDef, so
 * leaving with Back discards nothing on the server side and sends nothing.
 */
public class NpcEditorScreen extends PanelScreen {

    /**
     * Tab ids index TAB_KEYS and TAB_ICONS and are the values stored in tab. They are not draw
     * positions, which TAB_ORDER supplies.
     */
    private static final int GENERAL  = 0;
    private static final int BEHAVIOR = 1;
    private static final int SPAWN    = 2;
    private static final int DIALOG   = 3;
    private static final int JOBS     = 4;
    private static final int LOOKS    = 5;
    /** The order the tabs are drawn in. */
    private static final int[] TAB_ORDER = {GENERAL, LOOKS, BEHAVIOR, SPAWN, DIALOG, JOBS};

    /**
     * Indexed by tab id. Each key is appended to "velvevo.npc.editor.tab." to build the tab's
     * label.
     */
    private static final String[] TAB_KEYS  = {"general", "behavior", "spawn", "dialog", "jobs", "looks"};
    private static final Icon[] TAB_ICONS   = {Icon.NPC, Icon.GEAR, Icon.CLOCK, Icon.BOOK, Icon.TRADE, Icon.PENCIL};

    /** Time-limit stops for a job (seconds). */
    private static final int[] TIME_STEPS = {0, 60, 120, 300, 600, 900, 1200, 1800, 3600, 7200, 14400, 43200, 86400};
    /** Job cooldown stops (seconds). */
    private static final int[] COOLDOWN_STEPS = {0, 30, 60, 120, 300, 600, 1200, 1800, 3600, 7200, 21600, 86400};
    /** Scroll step of the job form. */
    private static final int JOB_ROW = 18;
    /** Width of the page and job list column. */
    private static final int LEFT_W = 120;
    /** Height of one row in the page and job lists. */
    private static final int PAGE_ROW = 22;
    /** Height of one answer row on the dialog tab. */
    private static final int OPT_H = 44;

    /** Edit values, built back into an NpcDef on save. */
    private final String id;
    /**
     * Bound to the name field on the General tab. save() refuses a blank name, and build() would
     * otherwise substitute "NPC".
     */
    private String name;
    /**
     * Set by the entity picker on the General and Looks tabs. It equals NpcDef.PLAYER_MODEL when
     * the Looks tab should offer the skin field.
     */
    private ResourceLocation model;
    private boolean showName, lookAt;
    /**
     * Requirement strings edited through a RequirementsDialog. The dialog's callback replaces the
     * list with a new copy rather than changing it in place.
     */
    private List<String> visibleIf;

    /**
     * A mutable mirror of NpcDef.Option. The requires list is copied into a new ArrayList so it
     * can be edited without touching the loaded definition.
     */
    private static final class Opt {
        String text, action, target, next;
        List<String> requires;

        Opt(NpcDef.Option o) {
            text = o.text();
            action = o.action();
            target = o.target();
            next = o.next();
            requires = new ArrayList<>(o.requires());
        }

        NpcDef.Option build() {
            // Only the target is trimmed on the way back. The answer text, action and next page id
            // are passed through exactly as edited.
            return new NpcDef.Option(text, action, target.trim(), next, requires);
        }
    }

    /**
     * A mutable mirror of NpcDef.Node. The id stays final because answers point at pages by id
     * through Opt.next, so renaming would break those links.
     */
    private static final class Page {
        final String id;
        String text;
        final List<Opt> options = new ArrayList<>();

        Page(NpcDef.Node n) {
            id = n.id();
            text = n.text();
            n.options().forEach(o -> options.add(new Opt(o)));
        }

        NpcDef.Node build() {
            // Each answer is rebuilt in order, so the answer order on screen is the order saved.
            return new NpcDef.Node(id, text, options.stream().map(Opt::build).toList());
        }
    }

    /**
     * The dialog pages, where index 0 is the greeting. The constructor guarantees at least one
     * page, and only pages after the first can be deleted, so the list never becomes empty and
     * current() always has a page to return.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Either "wander" or "still" as set by the movement switch. radius (1 to 64), health (1 to
     * 1024) and respawn (seconds) only show while they apply.
     */
    private String movement;
    private int radius, health, respawn;
    private boolean mortal;
    /**
     * Size multiplier, stepped by 0.25 and clamped to 0.25 through 4.
     */
    private float scale;

    private boolean natural, leave;
    /**
     * chance is a percentage from 1 to 100 and max ranges from 1 to 16, both set by the Spawn tab
     * steppers.
     */
    private int chance, max;
    /**
     * Time-of-day window in ticks from 0 to 23999. Both are -1 when the NPC may spawn at any time.
     */
    private int from, to;
    /**
     * One of NpcDef.WEATHERS, picked from the weather dropdown.
     */
    private String weather;
    /**
     * Ids the NPC may spawn in. An empty list means no restriction for that kind of place.
     */
    private final List<String> dimensions, biomes, structures;

    /**
     * Jobs tab: the editable mirror of {@link NpcDef.Job}.
     */
    private static final class JobEdit {
        final String id;
        String title, text, doneText;
        final List<Task> tasks;
        final List<Reward> rewards;
        int pick, timeLimit, weight;
        boolean repeatable;
        List<String> requires;

        JobEdit(NpcDef.Job j) {
            id = j.id();
            title = j.title();
            text = j.text();
            doneText = j.doneText();
            tasks = new ArrayList<>(j.tasks());
            rewards = new ArrayList<>(j.rewards());
            pick = j.pick();
            timeLimit = j.timeLimit();
            weight = j.weight();
            repeatable = j.repeatable();
            requires = new ArrayList<>(j.requires());
        }

        /**
         * A blank title saves as "Job". pick is capped at the task count, so a pick of 3 with 2
         * tasks saves as 2.
         */
        NpcDef.Job build() {
            return new NpcDef.Job(id, title.isBlank() ? "Job" : title.trim(), text, doneText,
                    tasks, Math.min(pick, tasks.size()), rewards, timeLimit, weight,
                    repeatable, requires);
        }
    }

    private final List<JobEdit> jobs = new ArrayList<>();
    /**
     * Seconds between jobs, moved along COOLDOWN_STEPS by the stepper under the job list.
     */
    private int jobCooldown;
    /**
     * Index of the open job in jobs. currentJob() clamps it before every use, because deleting
     * jobs can leave it past the end.
     */
    private int jobSel;
    /** Scroll of the open job's form. */
    private int jobScroll;
    /** Height of the open job's form, {@code jobScroll}'s bound. */
    private int jobContentH;
    /** Scroll of the job list column, in rows. */
    private int jobListScroll;
    /**
     * Slot name to item: head, chest, legs, feet, mainhand or offhand. The stacks are copies, and
     * a slot with no entry shows as empty.
     */
    private final Map<String, ItemStack> equipment = new LinkedHashMap<>();
    private boolean baby, glowing;
    private String skin = "";
    /** The skin the preview shows - only updated once typing has paused for a moment,
     * so not every keystroke loads a skin. */
    private String shownSkin = "";
    /**
     * Time in milliseconds of the last skin keystroke. renderLooks waits 700 ms past it before the
     * preview switches to the new skin.
     */
    private long skinEdited;
    /**
     * A negative value means the default name color. Otherwise it holds an RGB value that is drawn
     * with full alpha added.
     */
    private int nameColor;
    /** An open pop-over menu of task or reward kinds. */
    @Nullable
    private List<MenuItem> menu;
    /**
     * The menu card's top-left corner, already pulled back inside the screen by openMenu.
     */
    private int menuX, menuY;

    /**
     * One pop-over menu line: the label to draw and what a click on it runs.
     */
    private record MenuItem(Component label, Runnable action) {}

    /**
     * The active tab id. It changes only through switchTab, which also resets the scroll state
     * tied to the old tab.
     */
    private int tab = GENERAL;
    /** The open page, as its index into {@link #pages}. */
    private int page;
    /** Scroll of the answer list on the open dialog page. */
    private int optScroll;
    /** Scroll of the page list column, in rows. */
    private int pageListScroll;

    /** Scroll of the Behavior, Spawn and Looks tabs. */
    private int tabScroll;
    /** Height of the last rendered scrolling tab, {@code tabScroll}'s bound. */
    private int tabContentH;
    /**
     * The scrollbar of the dialog tab's answer list. The mouse click, drag and release handlers
     * feed it and read the new optScroll from it.
     */
    private final Scrollbar bar = new Scrollbar();

    /**
     * Copies each part of the definition into the edit fields, so nothing in def is changed while
     * editing.
     */
    public NpcEditorScreen(Screen parent, NpcDef def) {
        super(Component.translatable("velvevo.npc.editor.title"), parent, 640, 2000);
        id = def.id();
        name = def.name();
        model = def.model();
        showName = def.showName();
        lookAt = def.lookAt();
        // visibleIf is copied so the list held by the definition is never edited in place.
        visibleIf = new ArrayList<>(def.visibleIf());
        def.nodes().forEach(n -> pages.add(new Page(n)));
        // An NPC always has somewhere to start talking.
        if (pages.isEmpty()) pages.add(new Page(NpcDef.create("").start()));

        NpcDef.Behavior b = def.behavior();
        movement = b.movement();
        radius = b.radius();
        mortal = b.mortal();
        health = b.health();
        respawn = b.respawn();
        scale = b.scale();

        NpcDef.Spawn s = def.spawn();
        natural = s.natural();
        chance = s.chance();
        max = s.max();
        from = s.from();
        to = s.to();
        weather = s.weather();
        dimensions = new ArrayList<>(s.dimensions());
        biomes = new ArrayList<>(s.biomes());
        structures = new ArrayList<>(s.structures());
        leave = s.leave();

        def.jobs().forEach(j -> jobs.add(new JobEdit(j)));
        jobCooldown = def.jobCooldown();

        // Each stack is copied, so edits and the preview work on stacks separate from the
        // definition's own.
        def.looks().equipment().forEach((k, v) -> equipment.put(k, v.copy()));
        baby = def.looks().baby();
        glowing = def.looks().glowing();
        nameColor = def.looks().nameColor();
        skin = def.looks().skin();
        // Starting the preview on the saved skin avoids any wait before it first shows.
        shownSkin = skin;
    }

    /**
     * Clamps page as a side effect, so a page index left past the end after a deletion falls back
     * to the last page. This cannot go out of range because pages is never empty.
     */
    private Page current() {
        page = Mth.clamp(page, 0, pages.size() - 1);
        return pages.get(page);
    }

    /**
     * Reassembles the definition from the edit fields. It is used only by save(), so blank names
     * and out-of-range job picks are settled here rather than while typing.
     */
    private NpcDef build() {
        return new NpcDef(id, name.isBlank() ? "NPC" : name.trim(), model, showName, lookAt, visibleIf,
                pages.stream().map(Page::build).toList(),
                new NpcDef.Behavior(movement, radius, mortal, health, respawn, scale),
                new NpcDef.Spawn(natural, chance, max, from, to, weather,
                        dimensions, biomes, structures, leave),
                jobs.stream().map(JobEdit::build).toList(),
                jobCooldown,
                looks());
    }

    // =====================================================================================
    //  Layout - recomputed from the panel every call, so a resize reflows the tab.
    // =====================================================================================

    /** The top of the tab content area. */
    private int contentTop() {
        // 52 px below the panel top leaves room for the title and for the tab strip, drawn at py +
        // 26 with its underline at py + 45.
        return py + 52;
    }

    /** The bottom of the tab content area - the save/back row sits just below. */
    private int contentBottom() {
        // The bottom row's buttons sit at py + ph - 22 with a divider 6 px above, so content stops
        // 38 px above the panel bottom.
        return py + ph - 38;
    }

    /** Where the right column of the Dialog and Jobs tabs starts. */
    private int rightX() {
        // 12 px margin, then the list column, then a 10 px gap. For example, px = 100 puts the
        // right column at 242.
        return px + 12 + LEFT_W + 10;
    }

    private int rightW() {
        // The panel width minus both 12 px margins, the list column and the gap. A 640-wide panel
        // leaves 486 px.
        return pw - 24 - LEFT_W - 10;
    }

    /** Where the page text field starts. */
    private int textY() {
        return contentTop() + 14;
    }

    private int textH() {
        return 46;
    }

    /** Where the answer list starts, and where it ends. */
    private int optY() {
        // The 16 px gap under the page text holds the "Answers" label, drawn at optY() - 11.
        return textY() + textH() + 16;
    }

    private int optBottom() {
        // Stops 20 px short of the content bottom, leaving room for the add-answer button at
        // bottom - 16.
        return contentBottom() - 20;
    }

    private int visibleOpts() {
        // Counts only whole rows, but never fewer than one. With ph = 400 the list spans py + 128
        // to py + 342, which is 214 px, giving 4 rows of 44.
        return Math.max(1, (optBottom() - optY()) / OPT_H);
    }

    /** Width of the model preview on the General tab. */
    private static final int PREVIEW_W = 110;

    private int generalRightX() {
        // The settings column on the General tab starts right of the model preview with a 14 px
        // gap.
        return px + 12 + PREVIEW_W + 14;
    }

    // =====================================================================================
    //  Rebuild - text fields are created per tab; their responders write straight into
    //  the edit values.
    // =====================================================================================

    @Override
    protected void init() {
        super.init();
        // Only the active tab gets text widgets. Fields of other tabs do not exist until switchTab
        // rebuilds.
        if (tab == GENERAL) {
            int rx = generalRightX();
            // At most 220 px wide, otherwise whatever fits before the panel's right margin.
            int fw = Math.min(220, px + pw - 12 - rx);
            // Placed 11 px under the "Name" label that renderGeneral draws at contentTop(), with a
            // limit of 48 characters.
            Fields.Text nameBox = new Fields.Text(font, rx, contentTop() + 11, fw, 18, name, 48)
                    .hint(Component.translatable("velvevo.npc.editor.name"));
            nameBox.setResponder(s -> name = s);
            addRenderableWidget(nameBox);
        } else if (tab == LOOKS && NpcDef.PLAYER_MODEL.equals(model)) {
            // These values repeat renderLooks' layout, a 130 px preview plus a 14 px gap on a tab
            // 10 px narrower for the scrollbar, so the field lines up with the "Skin" label.
            int rx = px + 12 + 130 + 14;
            int rw = pw - 24 - 10 - 130 - 14;
            Fields.Text skinBox = new Fields.Text(font, rx,
                    contentTop() + 4 - tabScroll + 11, Math.min(200, rw), 16, skin, 16)
                    .hint(Component.translatable("velvevo.npc.looks.skin_placeholder"));
            skinBox.setResponder(s -> {
                skin = s.trim();
                skinEdited = System.currentTimeMillis();
            });
            // A field scrolled partly out of the content area is left out entirely, so it neither
            // draws over the tab strip nor takes clicks.
            if (skinBox.getY() >= contentTop() && skinBox.getY() + 16 <= contentBottom())
                addRenderableWidget(skinBox);
        } else if (tab == JOBS) {
            initJobWidgets();
        } else if (tab == DIALOG) {
            // The area and answer fields capture this Page object. Switching pages therefore needs
            // a rebuild, which the page list's click handler performs.
            Page p = current();
            int rx = rightX();
            int rw = rightW();
            Fields.Area area = new Fields.Area(font, rx, textY(), rw, textH(),
                    Component.translatable("velvevo.npc.editor.text_hint"), p.text);
            area.setCharacterLimit(1000);
            area.setValueListener(s -> p.text = s);
            addRenderableWidget(area);
            int vis = visibleOpts();
            // Keeps the window full after answers are removed. With 5 answers and 4 visible rows,
            // optScroll can be at most 1.
            optScroll = Mth.clamp(optScroll, 0, Math.max(0, p.options.size() - vis));
            // Creates one text field per answer row on screen, at the same oy that renderDialog
            // uses to draw that row's frame.
            for (int i = 0; i < vis && i + optScroll < p.options.size(); i++) {
                Opt o = p.options.get(i + optScroll);
                int oy = optY() + i * OPT_H;
                // Answer text on the top row; the action row sits below it.
                Fields.Text t = new Fields.Text(font, rx + 6, oy + 4, rw - 30, 16, o.text, 120)
                        .hint(Component.translatable("velvevo.npc.editor.answer_hint"));
                t.setResponder(s -> o.text = s);
                addRenderableWidget(t);
                // The target field spans targetRange, so it fits between the action dropdown and
                // the next/requirement buttons, and leaves room for a picker button when the
                // action has one.
                if (needsTarget(o.action)) {
                    int[] tr = targetRange(o.action);
                    Fields.Text tg = new Fields.Text(font, tr[0], oy + 24, tr[1] - tr[0], 16, o.target, 256)
                            .hint(Component.translatable("velvevo.npc.action_hint." + o.action));
                    tg.setResponder(s -> o.target = s);
                    addRenderableWidget(tg);
                }
            }
        }
    }

    /** Every action except none and job takes a target. */
    private static boolean needsTarget(String action) {
        // Unknown action names count as needing a target, since only "none" and "job" are
        // excluded.
        return !"none".equals(action) && !"job".equals(action);
    }

    /** Actions whose target has a picker button: a quest or a stage, picked instead
     * of typed. */
    private static boolean hasPicker(String action) {
        // The quest actions and the two stage actions get a picker. renderDialog chooses between
        // the quest and stage picker by the action name.
        return switch (action) {
            case "submit", "claim", "open_quest", "stage_add", "stage_remove" -> true;
            default -> false;
        };
    }

    /** The target field's x span, reflowing with the picker button beside it. */
    private int[] targetRange(String action) {
        // The span starts just right of the action dropdown. It ends before the requirement and
        // next buttons and their 4 px gaps, and 20 px earlier again for a picker. With rightX 242
        // and width 486 this gives 342 to 590, or 342 to 570 with a picker, and never less than 20
        // px wide.
        int rx = rightX();
        int rw = rightW();
        int start = rx + 6 + ACTION_W + 4;
        int end = rx + rw - 4 - REQ_W - 4 - NEXT_W - 4 - (hasPicker(action) ? 20 : 0);
        return new int[] {start, Math.max(start + 20, end)};
    }

    /**
     * Clicking the active tab does nothing, so its scroll position is kept. A real switch clears
     * the scrolls and the open menu, and rebuilds so the new tab's fields exist.
     */
    private void switchTab(int t) {
        if (t == tab) return;
        tab = t;
        tabScroll = 0;
        jobScroll = 0;
        menu = null;
        rebuildWidgets();
    }

    // =====================================================================================
    //  Rendering
    // =====================================================================================

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // The tab body is drawn first, then the tab strip and bottom row, which are never
        // scrolled.
        switch (tab) {
            case BEHAVIOR -> renderScrolling(g, mx, my, this::renderBehavior);
            case SPAWN -> renderScrolling(g, mx, my, this::renderSpawn);
            case DIALOG -> renderDialog(g, mx, my);
            case JOBS -> renderJobs(g, mx, my);
            case LOOKS -> renderScrolling(g, mx, my, this::renderLooks);
            default -> renderGeneral(g, mx, my);
        }

        // Tab strip.
        int x = px + 12;
        int w = pw - 24;
        int tabs = TAB_KEYS.length;
        // Splits the width into six slots with 4 px gaps, each capped at 130. A 616 px wide strip
        // gives (616 - 20) / 6 = 99 px.
        int tw = Math.min(130, (w - (tabs - 1) * 4) / tabs);
        for (int i = 0; i < tabs; i++) {
            int tx = x + i * (tw + 4);
            // Draw position i maps to a tab id, so Looks is drawn second although its id is 5.
            int idx = TAB_ORDER[i];
            boolean active = idx == tab;
            iconButton(g, tx, py + 26, tw, 18, TAB_ICONS[idx],
                    Component.literal(Ui.ellipsize(font,
                            Component.translatable("velvevo.npc.editor.tab." + TAB_KEYS[idx]).getString(), tw - 20)), mx, my,
                    active ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, active ? Ui.ACCENT : Ui.TEXT_DIM,
                    () -> switchTab(idx));
            // A 1 px accent line under the active tab, 2 px in from each side.
            if (active) Ui.fill(g, tx + 2, py + 45, tw - 4, 1, Ui.ACCENT);
        }

        // Bottom row.
        int by = py + ph - 22;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"), mx, my, Ui.Style.NEUTRAL,
                this::onClose);
        // The general note fills the status spot only while no status message is shown.
        if (status.getString().isEmpty()) {
            g.drawString(font, Ui.ellipsize(font,
                            Component.translatable("velvevo.npc.editor.placeholders").getString(), pw - 200),
                    x, by + 4, Ui.TEXT_MUTED, false);
        }
    }

    /** A tab drawn into a clipped, wheel-scrolled area; returns the height it used. */
    @FunctionalInterface
    private interface Section {
        /**
         * y0 is already shifted by the scroll offset. mx and my are -1 when the pointer is outside
         * the clipped area, so nothing hidden reacts to hover.
         */
        int render(GuiGraphics g, int x, int y0, int w, int mx, int my);
    }

    /**
     * Wraps one scrolling tab: it clamps the offset, clips drawing and clicks to the content area,
     * renders, records the height used, and adds a scrollbar when the content is taller than the
     * view.
     */
    private void renderScrolling(GuiGraphics g, int mx, int my, Section section) {
        int top = contentTop();
        int bottom = contentBottom();
        int x = px + 12;
        int w = pw - 24 - 10;
        int view = bottom - top;
        // The clamp uses the height from the previous frame, because this frame's height is only
        // known once the section has rendered.
        tabScroll = Mth.clamp(tabScroll, 0, Math.max(0, tabContentH - view));
        g.enableScissor(x, top, x + w + 10, bottom);
        clipHits(top, bottom);
        boolean inside = my >= top && my < bottom;
        // Adds 4 px of padding above the section and 8 px below it in the stored height.
        tabContentH = section.render(g, x, top + 4 - tabScroll,
                w, inside ? mx : -1, inside ? my : -1) + 8;
        clearClip();
        g.disableScissor();
        // For example, a section 300 px tall in a 250 px view gets a scrollbar with 50 px of
        // travel.
        if (tabContentH > view) {
            Ui.scrollbar(g, x + w + 4, top, view, tabScroll, tabContentH - view, view, tabContentH);
        }
    }

    private void renderGeneral(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int top = contentTop();
        int bottom = contentBottom();

        // Model preview on the left, the model button under it.
        int ph0 = Math.max(60, Math.min(160, bottom - top - 22));
        Ui.inset(g, x, top, PREVIEW_W, ph0);
        Starfield.render(g, x + 1, top + 1, x + PREVIEW_W - 1, top + ph0 - 1,
                0, 0, 1);
        g.enableScissor(x + 1, top + 1, x + PREVIEW_W - 1, top + ph0 - 1);
        // The spin value is the millisecond clock modulo 7200, divided by 20. It climbs from 0 to
        // just under 360 and wraps every 7.2 seconds.
        EntityIcon.render(g, model, x + PREVIEW_W / 2, top + ph0 / 2 + 8,
                Math.min(100, ph0 - 16), System.currentTimeMillis() % 7200L / 20f, looks());
        g.disableScissor();
        int my0 = top + ph0 + 4;
        // The picker's result becomes the model directly. The General tab has no model-dependent
        // widgets, so no rebuild is needed here.
        iconButton(g, x, my0, PREVIEW_W, 16, Icon.SEARCH,
                Component.literal(Ui.ellipsize(font, ClientText.pretty(model).getString(), PREVIEW_W - 20)), mx, my,
                Ui.Style.NEUTRAL, Ui.ACCENT, () -> Pickers.entities(this, rl -> model = rl));
        if (mx >= x && mx < x + PREVIEW_W && my >= my0 && my < my0 + 16)
            tooltip(Component.translatable("velvevo.npc.editor.model_tip"));

        // Settings on the right, stacked; the field reflows to the panel's width.
        int rx = generalRightX();
        int rw = px + pw - 12 - rx;
        g.drawString(font, Component.translatable("velvevo.npc.editor.name"), rx, top, Ui.TEXT_DIM, false);
        // Skips the name label and the 18 px name field that init() places at top + 11.
        int y = top + 36;

        toggle(g, rx, y, showName, Component.translatable("velvevo.npc.editor.show_name"), mx, my, () -> showName = !showName);
        y += 22;

        Ui.header(g, font, Component.translatable("velvevo.npc.editor.visibility"), rx, y, Ui.GOLD);
        y += 12;
        int vw = Math.min(rw, 260);
        // The label shows the number of requirements, or that the NPC is always visible when the
        // list is empty.
        Component visText = visibleIf.isEmpty()
                ? Component.translatable("velvevo.npc.editor.visible_always")
                : Component.translatable("velvevo.npc.editor.visible_if", visibleIf.size());
        iconButton(g, rx, y, vw, 16, Icon.LOCK,
                Component.literal(Ui.ellipsize(font, visText.getString(), vw - 20)), mx, my,
                visibleIf.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.WARNING, Ui.GOLD,
                () -> minecraft.setScreen(new RequirementsDialog(this,
                        Component.translatable("velvevo.npc.editor.visible_title"),
                        Component.translatable("velvevo.npc.editor.visible_hint"),
                        visibleIf, l -> visibleIf = new ArrayList<>(l))));
        y += 19;
        // Lists at most three requirements, then a single ellipsis line when there are more.
        for (int i = 0; i < visibleIf.size() && i < 3; i++) {
            g.drawString(font, Ui.ellipsize(font,
                            "\u2022 " + ChapterEditScreen.describeRequirement(visibleIf.get(i)).getString(), rw),
                    rx + 2, y, Ui.TEXT_DIM, false);
            y += 10;
        }
        if (visibleIf.size() > 3) {
            g.drawString(font, "\u2026", rx + 2, y, Ui.TEXT_MUTED, false);
            y += 10;
        }
        y += 8;

        // Overview: one column, or two side by side when there is too little height left.
        Ui.header(g, font, Component.translatable("velvevo.npc.editor.overview"), rx, y, Ui.ACCENT);
        y += 12;
        // Four stacked rows need 64 px. If they would run past the bottom, they are laid out two
        // by two at half width instead.
        boolean grid = y + 64 > bottom;
        int cw = grid ? (rw - 4) / 2 : rw;
        overviewRow(g, rx, y, cw, Icon.GEAR, behaviorSummary(), BEHAVIOR, mx, my);
        // In the grid the second row sits beside the first. Stacked, it sits 16 px lower.
        overviewRow(g, grid ? rx + cw + 4 : rx, grid ? y : y + 16, cw, Icon.CLOCK, spawnSummary(), SPAWN, mx, my);
        int y2 = grid ? y + 16 : y + 32;
        overviewRow(g, rx, y2, cw, Icon.BOOK, Component.translatable("velvevo.npc.pages", pages.size()), DIALOG, mx, my);
        overviewRow(g, grid ? rx + cw + 4 : rx, grid ? y2 : y2 + 16,
                cw, Icon.TRADE, Component.translatable("velvevo.npc.sum.jobs", jobs.size()), JOBS, mx, my);
    }

    /**
     * Each row is a shortcut: clicking anywhere on it switches to the tab it summarises.
     */
    private void overviewRow(GuiGraphics g, int x, int y, int w, Icon icon, Component text, int target, int mx, int my) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 14;
        Ui.fill(g, x, y, w, 14, hover ? Ui.ROW_HOVER : Ui.ROW);
        icon.draw(g, x + 4, y + 3, 1, Ui.ACCENT);
        g.drawString(font, Ui.ellipsize(font, text.getString(), w - 30), x + 16, y + 3, Ui.TEXT, false);
        Icon.ARROW_RIGHT.draw(g, x + w - 10, y + 4, 1, hover ? Ui.ACCENT : Ui.TEXT_MUTED);
        hit(x, y, w, 14, () -> switchTab(target));
    }

    /**
     * Builds the two summary parts separately and joins them with a middle dot, because the
     * overview row takes a single literal line.
     */
    private Component behaviorSummary() {
        Component move = "wander".equals(movement)
                ? Component.translatable("velvevo.npc.sum.wander", radius)
                : Component.translatable("velvevo.npc.sum.still");
        Component life = mortal
                ? Component.translatable("velvevo.npc.sum.mortal", health)
                : Component.translatable("velvevo.npc.sum.immortal");
        return Component.literal(move.getString() + " \u00b7 " + life.getString());
    }

    /**
     * Any time window, non-"any" weather or non-empty place list counts as conditional. A window
     * with from equal to to does not count.
     */
    private Component spawnSummary() {
        Component how = natural
                ? Component.translatable("velvevo.npc.sum.natural", chance)
                : Component.translatable("velvevo.npc.sum.placed");
        boolean conditional = from >= 0 && to >= 0 && from != to
                || !"any".equals(weather)
                || !dimensions.isEmpty() || !biomes.isEmpty() || !structures.isEmpty();
        Component when = conditional
                ? Component.translatable("velvevo.npc.sum.conditional")
                : Component.translatable("velvevo.npc.sum.always");
        return Component.literal(how.getString() + " \u00b7 " + when.getString());
    }

    // ---- Behavior -----------------------------------------------------------

    private int renderBehavior(GuiGraphics g, int x, int y0, int w, int mx, int my) {
        // Below 440 px the two columns stack, with column B under column A.
        boolean twoCols = w >= 440;
        int cw = twoCols ? (w - 16) / 2 : w;
        int y = y0;

        // Column A - movement.
        Ui.header(g, font, Component.translatable("velvevo.npc.editor.movement"), x, y, Ui.ACCENT);
        y += 13;
        // The switch is capped at 240 px. Index 1 means "wander", and any other choice stores
        // "still".
        segmented(g, x, y, Math.min(cw, 240),
                List.of(Component.translatable("velvevo.npc.editor.still"),
                        Component.translatable("velvevo.npc.editor.wander")),
                "wander".equals(movement) ? 1 : 0, mx, my,
                i -> movement = i == 1 ? "wander" : "still");
        y += 20;
        // hint returns the height of its wrapped lines, so the layout below moves with the text's
        // length.
        y += hint(g, Component.translatable("wander".equals(movement)
                ? "velvevo.npc.editor.wander_hint" : "velvevo.npc.editor.still_hint"), x, y, cw);
        if ("wander".equals(movement)) {
            y += 2;
            g.drawString(font, Component.translatable("velvevo.npc.editor.radius"), x, y, Ui.TEXT_DIM, false);
            y += 11;
            stepper(g, x, y, 120, Component.translatable("velvevo.npc.editor.blocks", radius), mx, my,
                    d -> radius = Mth.clamp(radius + d * (shift() ? 5 : 1), 1, 64));
            y += 20;
        }
        y += 6;
        toggle(g, x, y, lookAt, Component.translatable("velvevo.npc.editor.look_at"), mx, my, () -> lookAt = !lookAt);
        y += 20;
        // Column A's end, compared with column B's at the end so the tab reports the taller of the
        // two.
        int colAEnd = y;

        // Column B - health and size.
        int bx = twoCols ? x + cw + 16 : x;
        // Side by side, column B restarts at the top. Stacked, it continues 8 px below column A.
        y = twoCols ? y0 : y + 8;
        Ui.header(g, font, Component.translatable("velvevo.npc.editor.health_section"), bx, y, Ui.RED);
        y += 13;
        toggle(g, bx, y, mortal, Component.translatable("velvevo.npc.editor.mortal"), mx, my, () -> mortal = !mortal);
        y += 16;
        y += hint(g, Component.translatable(mortal
                ? "velvevo.npc.editor.mortal_hint" : "velvevo.npc.editor.immortal_hint"), bx, y, cw);
        if (mortal) {
            y += 2;
            g.drawString(font, Component.translatable("velvevo.npc.editor.max_health"), bx, y, Ui.TEXT_DIM, false);
            y += 11;
            stepper(g, bx, y, 120, Component.translatable("velvevo.npc.editor.hp", health), mx, my,
                    d -> health = Mth.clamp(health + d * (shift() ? 20 : 2), 1, 1024));
            y += 22;
            g.drawString(font, Component.translatable("velvevo.npc.editor.respawn"), bx, y, Ui.TEXT_DIM, false);
            y += 11;
            // The respawn delay moves along RESPAWN_STEPS rather than by a fixed amount.
            stepper(g, bx, y, 120, respawnText(respawn), mx, my,
                    d -> respawn = stepRespawn(respawn, d));
            y += 20;
            y += hint(g, Component.translatable("velvevo.npc.editor.respawn_hint"), bx, y, cw);
        }
        y += 8;

        Ui.header(g, font, Component.translatable("velvevo.npc.editor.size"), bx, y, Ui.PURPLE);
        y += 13;
        stepper(g, bx, y, 120, Component.literal(String.format(Locale.ROOT, "%.2fx", scale)), mx, my,
                d -> scale = Mth.clamp(scale + d * 0.25f, 0.25f, 4f));
        y += 20;

        // The height used is the taller column, measured from the section's top.
        return Math.max(colAEnd, y) - y0;
    }

    /**
     * Zero or below reads as never, under a minute reads in seconds, and everything else in whole
     * minutes, truncated, so 90 seconds shows as 1 minute.
     */
    private static Component respawnText(int seconds) {
        if (seconds <= 0) return Component.translatable("velvevo.npc.editor.respawn_never");
        if (seconds < 60) return Component.translatable("velvevo.npc.editor.seconds", seconds);
        return Component.translatable("velvevo.npc.editor.minutes", seconds / 60);
    }

    /** Respawn delay stops (seconds). */
    private static final int[] RESPAWN_STEPS = {0, 10, 30, 60, 120, 300, 600, 1800, 3600};

    /**
     * The same snapping rule as step(), on RESPAWN_STEPS. 45 snaps up to 60 and down to 30, while
     * from an exact stop such as 60 it moves to 120 or 30.
     */
    private static int stepRespawn(int current, int dir) {
        int idx = 0;
        for (int i = 0; i < RESPAWN_STEPS.length; i++)
            if (RESPAWN_STEPS[i] <= current) idx = i;
        if (dir > 0 && RESPAWN_STEPS[idx] < current)
            return RESPAWN_STEPS[Math.min(idx + 1, RESPAWN_STEPS.length - 1)];
        if (dir < 0 && RESPAWN_STEPS[idx] < current) return RESPAWN_STEPS[idx];
        return RESPAWN_STEPS[Mth.clamp(idx + dir, 0, RESPAWN_STEPS.length - 1)];
    }

    // ---- Spawn --------------------------------------------------------------

    private int renderSpawn(GuiGraphics g, int x, int y0, int w, int mx, int my) {
        int y = y0;
        // A hint line always leads the tab, with 6 px of space before the columns.
        y += hint(g, Component.translatable("velvevo.npc.editor.spawn_hint"), x, y, w) + 6;
        boolean twoCols = w >= 440;
        int cw = twoCols ? (w - 16) / 2 : w;

        // Column A - whether it spawns at all, and its clock window.
        int colTop = y;
        Ui.header(g, font, Component.translatable("velvevo.npc.editor.natural_section"), x, y, Ui.GREEN);
        y += 13;
        toggle(g, x, y, natural, Component.translatable("velvevo.npc.editor.natural"), mx, my, () -> natural = !natural);
        y += 16;
        if (natural) {
            // The chance and max steppers share a row of at most 260 px, split into two halves
            // with an 8 px gap.
            int half = (Math.min(cw, 260) - 8) / 2;
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.npc.editor.chance").getString(), half), x, y, Ui.TEXT_DIM, false);
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.npc.editor.max").getString(), half), x + half + 8, y, Ui.TEXT_DIM, false);
            y += 11;
            stepper(g, x, y, half, Component.literal(chance + "%"), mx, my,
                    d -> chance = Mth.clamp(chance + d * (shift() ? 1 : 5), 1, 100));
            stepper(g, x + half + 8, y, half, Component.literal(String.valueOf(max)), mx, my,
                    d -> max = Mth.clamp(max + d, 1, 16));
            y += 20;
        }
        y += hint(g, Component.translatable(natural
                ? "velvevo.npc.editor.natural_hint" : "velvevo.npc.editor.placed_hint"), x, y, cw);
        y += 8;

        Ui.header(g, font, Component.translatable("velvevo.npc.editor.time_section"), x, y, Ui.GOLD);
        y += 13;
        // A window is on only when both ends are set, which is how the any-time state of -1 and -1
        // is told apart.
        boolean window = from >= 0 && to >= 0;
        segmented(g, x, y, Math.min(cw, 240),
                List.of(Component.translatable("velvevo.npc.editor.any_time"),
                        Component.translatable("velvevo.npc.editor.time_window")),
                window ? 1 : 0, mx, my, i -> {
                    // Turning the window on from any-time seeds ticks 0 to 12000. Picking it again
                    // while on keeps the current times, and any-time sets both to -1.
                    if (i == 1 && (from < 0 || to < 0)) { from = 0; to = 12000; }
                    else if (i == 0) { from = -1; to = -1; }
                });
        y += 20;
        if (window) {
            int half = (Math.min(cw, 240) - 8) / 2;
            g.drawString(font, Component.translatable("velvevo.npc.editor.from"), x, y, Ui.TEXT_DIM, false);
            g.drawString(font, Component.translatable("velvevo.npc.editor.to"), x + half + 8, y, Ui.TEXT_DIM, false);
            y += 11;
            stepper(g, x, y, half, Component.literal(DayTimeTask.clock(from)), mx, my,
                    d -> from = Math.floorMod(from + d * (shift() ? 250 : 1000), 24000));
            stepper(g, x + half + 8, y, half, Component.literal(DayTimeTask.clock(to)), mx, my,
                    d -> to = Math.floorMod(to + d * (shift() ? 250 : 1000), 24000));
            y += 20;
        }
        Component weatherLabel = Component.translatable("velvevo.npc.editor.weather");
        g.drawString(font, weatherLabel, x, y + 4, Ui.TEXT_DIM, false);
        // The dropdown starts 8 px past the label, and never closer than 50 px to the label's
        // start.
        int wx = x + Math.max(50, font.width(weatherLabel) + 8);
        dropdown(g, wx, y, 100, 16, Component.translatable("velvevo.npc.weather." + weather),
                NpcDef.WEATHERS.stream().map(w0 -> (Component) Component.translatable("velvevo.npc.weather." + w0)).toList(),
                NpcDef.WEATHERS.indexOf(weather), mx, my, i -> weather = NpcDef.WEATHERS.get(i));
        y += 24;

        Ui.header(g, font, Component.translatable("velvevo.npc.editor.leave_section"), x, y, Ui.PURPLE);
        y += 13;
        toggle(g, x, y, leave, Component.translatable("velvevo.npc.editor.leave"), mx, my, () -> leave = !leave);
        y += 16;
        y += hint(g, Component.translatable("velvevo.npc.editor.leave_hint"), x, y, cw);
        int colAEnd = y;

        // Column B - dimensions, biomes, structures; an empty list means everywhere.
        int bx = twoCols ? x + cw + 16 : x;
        y = twoCols ? colTop : y + 8;
        Ui.header(g, font, Component.translatable("velvevo.npc.editor.where_section"), bx, y, Ui.ACCENT);
        y += 13;
        // Dimensions are stored as the string form of the picked ResourceLocation and shown
        // through ClientText.pretty.
        y += chipList(g, bx, y, cw, Component.translatable("velvevo.npc.editor.dimensions"), dimensions,
                s -> ClientText.pretty(ResourceLocation.parse(s)),
                cb -> Pickers.dimensions(this, rl -> cb.accept(rl.toString())), mx, my) + 6;
        y += chipList(g, bx, y, cw, Component.translatable("velvevo.npc.editor.biomes"), biomes,
                ClientText::biomeName,
                cb -> Pickers.biomes(this, cb), mx, my) + 6;
        y += chipList(g, bx, y, cw, Component.translatable("velvevo.npc.editor.structures"), structures,
                s -> s.startsWith("#") ? Component.literal(s) : ClientText.pretty(ResourceLocation.parse(s)),
                cb -> Pickers.structures(this, cb), mx, my);

        return Math.max(colAEnd, y) - y0;
    }

    /** A titled, wrapping list of removable chips with an add button; returns the height used. */
    private int chipList(GuiGraphics g, int x, int y, int w, Component title, List<String> list,
                         Function<String, Component> label,
                         Consumer<Consumer<String>> pick,
                         int mx, int my) {
        g.drawString(font, title, x, y + 3, Ui.TEXT_DIM, false);
        Component add = Component.translatable("velvevo.npc.editor.add");
        int aw = font.width(add) + 22;
        iconButton(g, x + w - aw, y, aw, 13, Icon.PLUS, add, mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
                () -> pick.accept(s -> {
                    if (!list.contains(s)) list.add(s);
                }));
        int cy = y + 16;
        // An empty list draws a note saying anywhere, and reports a fixed height of 28 px.
        if (list.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.npc.editor.anywhere"), x + 2, cy + 2, Ui.TEXT_MUTED, false);
            return 28;
        }
        int cx = x;
        for (int i = 0; i < list.size(); i++) {
            String entry = list.get(i);
            String text = Ui.ellipsize(font, safeLabel(label, entry), w - 22);
            int chipW = font.width(text) + 18;
            // A chip wraps only when it is not the first on its row, so a chip wider than the row
            // still gets a row of its own.
            if (cx > x && cx + chipW > x + w) { // wrap to the next row
                cx = x;
                cy += 14;
            }
            boolean hover = mx >= cx && mx < cx + chipW && my >= cy && my < cy + 12;
            Ui.fill(g, cx, cy, chipW, 12, hover ? Ui.withAlpha(Ui.RED, 64) : Ui.withAlpha(Ui.ACCENT, 38));
            Ui.fill(g, cx, cy, 1, 12, hover ? Ui.RED : Ui.ACCENT);
            g.drawString(font, text, cx + 4, cy + 2, Ui.TEXT, false);
            Icon.CROSS.draw(g, cx + chipW - 9, cy + 3, 1, hover ? Ui.RED : Ui.TEXT_MUTED);
            if (hover)
                tooltip(Component.translatable("velvevo.npc.editor.chip_remove", entry));
            int idx = i;
            // The click removes the chip by the index captured in this frame.
            hit(cx, cy, chipW, 12, () -> list.remove(idx));
            cx += chipW + 4;
        }
        // The height runs from the title row down to the bottom of the last chip row.
        return cy + 12 - y;
    }

    /**
     * Falls back to the raw entry when the label function throws, for example on a string that
     * ResourceLocation.parse rejects.
     */
    private static String safeLabel(Function<String, Component> label, String entry) {
        try {
            return label.apply(entry).getString();
        } catch (Exception e) {
            return entry;
        }
    }

    private static boolean shift() {
        return Screen.hasShiftDown();
    }

    /** Wrapped muted note; returns the height used. */
    private int hint(GuiGraphics g, Component text, int x, int y, int w) {
        // The wrap width never drops below 40 px. Each line takes 10 px, plus 2 px after the
        // block.
        List<FormattedCharSequence> lines = font.split(text, Math.max(40, w));
        for (int i = 0; i < lines.size(); i++)
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        return lines.size() * 10 + 2;
    }

    /**
     * The minus button passes -1 and the plus button passes 1. Each caller decides the step size
     * and range, and the value is centred in the inset between the buttons.
     */
    private void stepper(GuiGraphics g, int x, int y, int w, Component value, int mx, int my, Consumer<Integer> step) {
        button(g, x, y, 16, 16, Component.literal("-"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(-1));
        Ui.inset(g, x + 17, y, w - 34, 16, Ui.DEEPER);
        String v = Ui.ellipsize(font, value.getString(), w - 38);
        g.drawString(font, v, x + 17 + (w - 34 - font.width(v)) / 2, y + 4, Ui.TEXT, false);
        button(g, x + w - 16, y, 16, 16, Component.literal("+"), mx, my, Ui.Style.NEUTRAL, () -> step.accept(1));
    }

    private void segmented(GuiGraphics g, int x, int y, int w, List<Component> options, int selected, int mx, int my, Consumer<Integer> sel) {
        int n = options.size();
        // Equal widths with 2 px gaps: a 240 px switch with two options gives two 119 px buttons.
        int sw = (w - (n - 1) * 2) / n;
        for (int i = 0; i < n; i++) {
            int gi = i;
            button(g, x + i * (sw + 2), y, sw, 16, Component.literal(
                            Ui.ellipsize(font, options.get(i).getString(), sw - 6)), mx, my,
                    i == selected ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> sel.accept(gi));
        }
    }

    // ---- Looks --------------------------------------------------------------

    private NpcDef.Looks looks() {
        // Uses the typed skin, not shownSkin, so the General preview and the saved definition
        // carry the latest text.
        return new NpcDef.Looks(equipment, baby, glowing, nameColor, skin);
    }

    private int renderLooks(GuiGraphics g, int x, int y0, int w, int mx, int my) {
        int pw0 = 130;
        int ph0 = 170;
        Ui.inset(g, x, y0, pw0, ph0);
        Starfield.render(g, x + 1, y0 + 1, x + pw0 - 1, y0 + ph0 - 1, 0, 0, 1);
        // The preview scrolls with the tab, so its clip is narrowed to the content area and cannot
        // spill over the tab strip or bottom row.
        g.enableScissor(x + 1, Math.max(y0 + 1, contentTop()), x + pw0 - 1,
                Math.min(y0 + ph0 - 1, contentBottom()));
        // The skin is loaded by name; the preview only follows once typing has paused.
        if (!shownSkin.equals(skin)
                && System.currentTimeMillis() - skinEdited > 700)
            shownSkin = skin;
        EntityIcon.render(g, model, x + pw0 / 2,
                y0 + ph0 / 2 + 10, Math.min(pw0 - 10, ph0 - 20),
                System.currentTimeMillis() % 7200L / 20f,
                new NpcDef.Looks(equipment, baby, glowing, nameColor, shownSkin));
        g.disableScissor();

        // Mimics the in-world name tag above the preview, using "NPC" for a blank name as build()
        // does.
        if (showName) {
            String n = Ui.ellipsize(font, name.isBlank() ? "NPC" : name, pw0 - 8);
            int nw = font.width(n);
            Ui.fill(g, x + (pw0 - nw) / 2 - 2, y0 + 5, nw + 4, 11, 0x60000000);
            // A negative color draws as -1, which is opaque white. Any other value gets full alpha
            // added to its RGB.
            g.drawString(font, n, x + (pw0 - nw) / 2, y0 + 7, nameColor >= 0 ? 0xFF000000 | nameColor : -1, false);
        }
        iconButton(g, x, y0 + ph0 + 4, pw0, 16, Icon.SEARCH,
                Component.literal(Ui.ellipsize(font, ClientText.pretty(model).getString(), pw0 - 20)), mx, my,
                Ui.Style.NEUTRAL, Ui.ACCENT, () -> Pickers.entities(this, rl -> model = rl));
        // The left column ends below the preview and the 16 px model button, with a 2 px gap.
        int leftEnd = y0 + ph0 + 22;

        // Right: the skin for the player model, then the equipment.
        int rx = x + pw0 + 14;
        int rw = w - pw0 - 14;
        int y = y0;

        // y jumps 30 px to leave room for the skin field that init() places 11 px under this
        // label.
        if (NpcDef.PLAYER_MODEL.equals(model)) {
            g.drawString(font, Component.translatable("velvevo.npc.looks.skin"), rx, y, Ui.TEXT_DIM, false);
            y += 30;
            y += hint(g, Component.translatable("velvevo.npc.looks.skin_hint"), rx, y, rw) + 6;
        }

        Ui.header(g, font, Component.translatable("velvevo.npc.looks.equipment"), rx, y, Ui.ACCENT);
        y += 14;
        // At 300 px or more, armor slots fill the left half and hand slots the right half.
        // Narrower, all six slots stack.
        int cw = rw >= 300 ? (rw - 10) / 2 : rw;
        int ay = y;
        for (String slot : List.of("head", "chest", "legs", "feet")) {
            slotRow(g, rx, ay, cw, slot, mx, my);
            ay += 24;
        }
        int hx = rw >= 300 ? rx + cw + 10 : rx;
        int hy = rw >= 300 ? y : ay;
        for (String slot : List.of("mainhand", "offhand")) {
            slotRow(g, hx, hy, cw, slot, mx, my);
            hy += 24;
        }
        y = Math.max(ay, hy) + 2;
        y += hint(g, Component.translatable("velvevo.npc.looks.equipment_hint"), rx, y, rw) + 8;

        // Models that don't show armor get a warning and a switch to the player model.
        if (!EntityIcon.wearsArmor(model)) {
            Component warn = Component.translatable("velvevo.npc.looks.no_armor");
            int hh = hint(g, warn, rx + 6, y + 3, rw - 12) + 4;
            Ui.fill(g, rx, y, rw, hh + 20, 0x30FFC857);
            Ui.fill(g, rx, y, 2, hh + 20, Ui.GOLD);
            hint(g, warn, rx + 6, y + 3, rw - 12);
            Component use = Component.translatable("velvevo.npc.looks.use_player");
            iconButton(g, rx + 6, y + hh, font.width(use) + 22, 14, Icon.NPC, use,
                    mx, my, Ui.Style.WARNING, Ui.GOLD, () -> {
                        // Rebuilding after the switch creates the skin field, which exists only
                        // for the player model.
                        model = NpcDef.PLAYER_MODEL;
                        rebuildWidgets();
                    });
            y += hh + 26;
        }

        // Style.
        Ui.header(g, font, Component.translatable("velvevo.npc.looks.style"), rx, y, Ui.PURPLE);
        y += 14;
        toggle(g, rx, y, baby, Component.translatable("velvevo.npc.looks.baby"), mx, my, () -> baby = !baby);
        // The glowing toggle starts at least 120 px right, or 40 px past the baby label if that
        // label is longer.
        int gx = rx + Math.max(120, 40 + font.width(Component.translatable("velvevo.npc.looks.baby")));
        toggle(g, gx, y, glowing, Component.translatable("velvevo.npc.looks.glowing"), mx, my, () -> glowing = !glowing);
        // The tooltip zones are fixed rectangles around each toggle, because the toggles report no
        // hover of their own.
        if (mx >= gx && mx < gx + 140 && my >= y && my < y + 12)
            tooltip(Component.translatable("velvevo.npc.looks.glowing_tip"));
        if (mx >= rx && mx < gx - 4 && my >= y && my < y + 12)
            tooltip(Component.translatable("velvevo.npc.looks.baby_tip"));
        y += 20;
        g.drawString(font, Component.translatable("velvevo.npc.looks.name_color"), rx, y, Ui.TEXT_DIM, false);
        y += 11;
        int sx = rx;
        // The default-color swatch comes first and stores -1.
        swatch(g, sx, y, -1, mx, my); // "default color"
        sx += 16;
        for (DyeColor c : DyeColor.values()) {
            // Swatches wrap when the next one would pass the right edge. Later rows start 16 px
            // in, so they line up under the first dye swatch.
            if (sx + 14 > rx + rw) { sx = rx + 16; y += 16; }
            // Each dye offers its text color, which becomes nameColor when clicked.
            swatch(g, sx, y, c.getTextColor(), mx, my);
            sx += 16;
        }
        y += 18;

        return Math.max(leftEnd, y) - y0;
    }

    private void slotRow(GuiGraphics g, int x, int y, int w, String slot, int mx, int my) {
        // A slot without an entry counts as empty, and so does an empty stack.
        ItemStack stack = equipment.getOrDefault(slot, ItemStack.EMPTY);
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 22;
        Ui.fill(g, x, y, w, 22, hover ? Ui.ROW_HOVER : Ui.ROW);
        Ui.inset(g, x + 1, y + 1, 20, 20, Ui.DEEP);
        if (stack.isEmpty()) {
            Icon.PLUS.draw(g, x + 9, y + 9, 1, Ui.TEXT_MUTED);
        } else {
            g.renderItem(stack, x + 3, y + 3);
        }
        g.drawString(font, Component.translatable("velvevo.npc.looks.slot." + slot), x + 26, y + 3, Ui.TEXT_DIM, false);
        String itemName = stack.isEmpty()
                ? Component.translatable("velvevo.npc.looks.empty").getString()
                : stack.getHoverName().getString();
        g.drawString(font, Ui.ellipsize(font, itemName, w - 46), x + 26, y + 12,
                stack.isEmpty() ? Ui.TEXT_MUTED : Ui.TEXT, false);
        // For a filled slot the pick area stops 18 px short, leaving the remove button its own
        // click. The picked item is stored as a one-item copy.
        hit(x, y, w - (stack.isEmpty() ? 0 : 18), 22,
                () -> Pickers.items(this, s -> equipment.put(slot, s.copyWithCount(1))));
        if (!stack.isEmpty()) {
            iconButton(g, x + w - 17, y + 4, 14, 14, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.DANGER, Ui.RED, () -> equipment.remove(slot));
            if (hover && mx < x + w - 18) tooltip(stack.getHoverName());
        }
    }

    private void swatch(GuiGraphics g, int x, int y, int color, int mx, int my) {
        // Selection is exact equality with nameColor, so only the matching swatch is outlined.
        boolean sel = nameColor == color;
        boolean hover = mx >= x && mx < x + 14 && my >= y && my < y + 14;
        Ui.fill(g, x, y, 14, 14, sel ? Ui.ACCENT : (hover ? Ui.TEXT : Ui.OUTLINE));
        if (color < 0) {
            Ui.fill(g, x + 2, y + 2, 10, 10, 0xFFFFFFFF);
            Ui.fill(g, x + 2, y + 6, 10, 2, 0xFFB0B0B0);
        } else {
            Ui.fill(g, x + 2, y + 2, 10, 10, 0xFF000000 | color);
        }
        hit(x, y, 14, 14, () -> nameColor = color);
        if (hover && color < 0) tooltip(Component.translatable("velvevo.npc.looks.default_color"));
    }

    // ---- Jobs ---------------------------------------------------------------

    private boolean hasJobAnswer() {
        for (Page p : pages)
            for (Opt o : p.options)
                if ("job".equals(o.action)) return true;
        return false;
    }

    @Nullable
    private JobEdit currentJob() {
        if (jobs.isEmpty()) return null;
        jobSel = Mth.clamp(jobSel, 0, jobs.size() - 1);
        return jobs.get(jobSel);
    }

    /** Where the Title field sits, shifted down while the missing-answer notice holds a row. */
    private int jobFormY() {
        // The notice row takes 22 px above the form. Subtracting jobScroll makes every form
        // position follow the scroll.
        return contentTop() - jobScroll + (hasJobAnswer() ? 0 : 22);
    }

    /** Adds a widget only if it lies fully inside the content area, so scrolled-out fields
     * take no input. */
    private void addIfVisible(AbstractWidget w) {
        // Widgets have no clipping of their own. Leaving out any that are not fully inside keeps
        // scrolled-away fields from drawing outside or taking input.
        if (w.getY() >= contentTop() && w.getY() + w.getHeight() <= contentBottom())
            addRenderableWidget(w);
    }

    /** The open job's fields, recreated on every rebuild so they show their edit values. */
    private void initJobWidgets() {
        JobEdit j = currentJob();
        if (j == null) return;
        int rx = rightX();
        int rw = rightW();
        int fy = jobFormY();
        // The title field leaves 94 px on the right for the 90 px delete button and its gap.
        Fields.Text title = new Fields.Text(font, rx, fy + 11, rw - 94, 16, j.title, 64)
                .hint(Component.translatable("velvevo.job.editor.title_hint"));
        title.setResponder(s -> j.title = s);
        addIfVisible(title);

        Fields.Area text = new Fields.Area(font, rx, fy + 42, rw, 34,
                Component.translatable("velvevo.job.editor.text_hint"), j.text);
        text.setCharacterLimit(600);
        text.setValueListener(s -> j.text = s);
        addIfVisible(text);

        Fields.Text done = new Fields.Text(font, rx, fy + 91, rw, 16, j.doneText, 200)
                .hint(Component.translatable("velvevo.job.editor.done_hint"));
        done.setResponder(s -> j.doneText = s);
        addIfVisible(done);
    }

    private void renderJobs(GuiGraphics g, int mx, int my) {
        // Left - the job list and the job cooldown.
        int x = px + 12;
        int top = contentTop();
        int bottom = contentBottom();
        Ui.header(g, font, Component.translatable("velvevo.job.editor.list"), x, top, Ui.ACCENT);
        int ly = top + 14;
        // Leaves 64 px under the list for the cooldown label, its stepper and the add button.
        int lh = bottom - 64 - ly;
        Ui.inset(g, x, ly, LEFT_W, lh);
        // The total weight of all jobs, used to show each job's share as a percentage.
        int totalWeight = jobs.stream().mapToInt(j -> j.weight).sum();
        // Clamps the list scroll so the last job stays in view. mouseScrolled only limits it at
        // zero, so the upper limit is applied here.
        jobListScroll = Mth.clamp(jobListScroll, 0, Math.max(0, jobs.size() - lh / PAGE_ROW));
        // Draws only rows that fit fully inside the list's height.
        for (int i = jobListScroll; i < jobs.size() && (i - jobListScroll + 1) * PAGE_ROW <= lh; i++) {
            JobEdit j = jobs.get(i);
            int ry = ly + 1 + (i - jobListScroll) * PAGE_ROW;
            boolean sel = i == jobSel;
            boolean hover = mx >= x && mx < x + LEFT_W && my >= ry && my < ry + PAGE_ROW - 1;
            Ui.fill(g, x + 1, ry, LEFT_W - 2, PAGE_ROW - 1,
                    sel ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
            if (sel) Ui.fill(g, x + 1, ry, 2, PAGE_ROW - 1, Ui.ACCENT);
            g.drawString(font, Ui.ellipsize(font, j.title.isBlank() ? "Job" : j.title, LEFT_W - 12), x + 6, ry + 2, Ui.TEXT, false);
            // The share is round(weight × 100 / total). Weights 1 and 3 show as 25 and 75 percent,
            // and a total of 0 shows 0 instead of dividing.
            String info = Component.translatable("velvevo.job.editor.row_info", j.tasks.size(),
                    totalWeight == 0 ? 0 : Math.round(j.weight * 100f / totalWeight)).getString();
            g.drawString(font, Ui.ellipsize(font, info, LEFT_W - 12), x + 6, ry + 11,
                    j.tasks.isEmpty() ? Ui.RED : Ui.TEXT_MUTED, false);
            int idx = i;
            // Selecting a job resets the form's scroll and rebuilds, so the fields bind to the
            // newly selected JobEdit.
            hit(x + 1, ry, LEFT_W - 2, PAGE_ROW - 1, () -> {
                jobSel = idx;
                jobScroll = 0;
                rebuildWidgets();
            });
        }
        if (jobs.isEmpty())
            hint(g, Component.translatable("velvevo.job.editor.empty_list"), x + 4, ly + 4, LEFT_W - 8);

        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.job.editor.cooldown").getString(), LEFT_W),
                x, bottom - 58, Ui.TEXT_DIM, false);
        stepper(g, x, bottom - 47, LEFT_W, durationText(jobCooldown, "velvevo.job.editor.no_cooldown"), mx, my,
                d -> jobCooldown = step(COOLDOWN_STEPS, jobCooldown, d));
        // The tooltip zone covers both the label and the stepper under it.
        if (mx >= x && mx < x + LEFT_W && my >= bottom - 58 && my < bottom - 31)
            tooltip(Component.translatable("velvevo.job.editor.cooldown_tip"));
        iconButton(g, x, bottom - 16, LEFT_W, 16, Icon.PLUS, Component.translatable("velvevo.job.editor.add"), mx, my,
                Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                    // A new job becomes the open one. If no answer on any page offers jobs yet,
                    // one is added to the greeting so the job can be reached.
                    jobs.add(new JobEdit(NpcDef.Job.create()));
                    jobSel = jobs.size() - 1;
                    jobScroll = 0;
                    if (!hasJobAnswer()) addJobAnswer();
                    rebuildWidgets();
                });

        // Right - the open job.
        int rx = rightX();
        int rw = rightW();
        JobEdit j = currentJob();
        // With no jobs there is no form, only an explanation. The method returns before the
        // clipping is set up.
        if (j == null) {
            Ui.header(g, font, Component.translatable("velvevo.job.editor.what_title"), rx, top, Ui.GOLD);
            hint(g, Component.translatable("velvevo.job.editor.what"), rx, top + 14, rw);
            return;
        }

        // The form scrolls with the wheel; the list column scrolls on its own.
        g.enableScissor(rx - 2, top, rx + rw + 10, bottom);
        clipHits(top, bottom);

        int fy = jobFormY();

        if (!hasJobAnswer()) {
            // The notice sits in the 22 px that jobFormY() reserves above the title, so it scrolls
            // with the form.
            int wy = fy - 22;
            Ui.fill(g, rx, wy, rw, 18, 0x40FFC857);
            Ui.fill(g, rx, wy, 2, 18, Ui.GOLD);
            Component addAns = Component.translatable("velvevo.job.editor.add_answer");
            int aw = font.width(addAns) + 22;
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.job.editor.no_answer").getString(), rw - aw - 12),
                    rx + 6, wy + 5, Ui.GOLD, false);
            iconButton(g, rx + rw - aw - 2, wy + 2, aw, 14, Icon.PLUS,
                    addAns, mx, my, Ui.Style.WARNING, Ui.GOLD, () -> {
                        addJobAnswer();
                        rebuildWidgets();
                    });
        }

        g.drawString(font, Component.translatable("velvevo.job.editor.title"), rx, fy, Ui.TEXT_DIM, false);
        iconButton(g, rx + rw - 90, fy + 11, 90, 16, Icon.TRASH, Component.translatable("velvevo.job.editor.delete"),
                mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> {
                    // Deleting selects the previous job. Deleting the first job keeps index 0,
                    // which then points at the next job if there is one.
                    jobs.remove(jobSel);
                    jobSel = Math.max(0, jobSel - 1);
                    jobScroll = 0;
                    rebuildWidgets();
                });
        g.drawString(font, Component.translatable("velvevo.job.editor.text"), rx, fy + 31, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.job.editor.done"), rx, fy + 80, Ui.TEXT_DIM, false);

        // Tasks / rewards, the job settings below.
        int ly2 = fy + 113;
        int cw = (rw - 10) / 2;
        int bx = rx + cw + 10;
        // Both lists share the height of the longer one, and never less than one row, so the
        // empty-list notes have a row to sit in.
        int rows = Math.max(1, Math.max(j.tasks.size(), j.rewards.size()));
        Ui.header(g, font, Component.translatable("velvevo.job.editor.tasks"), rx, ly2 + 2, Ui.ACCENT);
        Ui.header(g, font, Component.translatable("velvevo.job.editor.rewards"), bx, ly2 + 2, Ui.GREEN);
        Component add = Component.translatable("velvevo.npc.editor.add");
        int aw = font.width(add) + 22;
        iconButton(g, rx + cw - aw, ly2, aw, 13, Icon.PLUS, add, mx, my, Ui.Style.NEUTRAL,
                Ui.GREEN, () -> openMenu(rx + cw - aw, ly2 + 14, taskMenu(j)));
        iconButton(g, bx + cw - aw, ly2, aw, 13, Icon.PLUS, add, mx, my, Ui.Style.NEUTRAL,
                Ui.GREEN, () -> openMenu(bx + cw - aw, ly2 + 14, rewardMenu(j)));

        int listY = ly2 + 16;
        Ui.inset(g, rx, listY, cw, rows * 18 + 2);
        Ui.inset(g, bx, listY, cw, rows * 18 + 2);
        for (int i = 0; i < j.tasks.size(); i++) {
            Task t = j.tasks.get(i);
            // A CheckmarkTask is shown with the "come back" label instead of the general task
            // description.
            Component label = t instanceof CheckmarkTask
                    ? Component.translatable("velvevo.job.editor.come_back")
                    : ClientText.task(t);
            entryRow(g, rx + 1, listY + 1 + i * 18, cw - 2, ClientText.taskIcon(t), label, mx, my,
                    () -> editTask(j, t), () -> j.tasks.remove(t));
        }
        if (j.tasks.isEmpty())
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.job.editor.no_tasks").getString(), cw - 8),
                    rx + 5, listY + 6, Ui.RED, false);
        for (int i = 0; i < j.rewards.size(); i++) {
            Reward r = j.rewards.get(i);
            EntryDialog.Kind kind = EntryDialog.Kind.of(r);
            // Rewards with no dialog kind cannot be edited, so the click does nothing for them.
            entryRow(g, bx + 1, listY + 1 + i * 18, cw - 2, ClientText.rewardIcon(r), ClientText.reward(r), mx, my,
                    () -> { if (kind != null) minecraft.setScreen(new EntryDialog(this, kind, r,
                            o -> j.rewards.replaceAll(old -> old == r ? (Reward) o : old))); },
                    () -> j.rewards.remove(r));
        }
        if (j.rewards.isEmpty())
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.job.editor.no_rewards").getString(), cw - 8),
                    bx + 5, listY + 6, Ui.TEXT_MUTED, false);

        // Pick, time limit, weight, conditions, repeatable.
        int sy = listY + rows * 18 + 10;
        int half = Math.min(cw, 170);
        g.drawString(font, Component.translatable("velvevo.job.editor.pick"), rx, sy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.job.editor.time_limit"), bx, sy, Ui.TEXT_DIM, false);
        sy += 11;
        // A pick of 0, or one at or above the task count, means every task is required.
        Component pickText = j.pick <= 0 || j.pick >= j.tasks.size()
                ? Component.translatable("velvevo.job.editor.pick_all")
                : Component.translatable("velvevo.job.editor.pick_n", j.pick, j.tasks.size());
        // All counts as n = task count while stepping, kept between 1 and the count, and reaching
        // the count stores 0 again. With 3 tasks, minus from all gives 2, and plus from 2 gives
        // all.
        stepper(g, rx, sy, half, pickText, mx, my, d -> {
            int n = j.pick <= 0 || j.pick >= j.tasks.size() ? j.tasks.size() : j.pick;
            n = Mth.clamp(n + d, 1, Math.max(1, j.tasks.size()));
            j.pick = n >= j.tasks.size() ? 0 : n;
        });
        if (mx >= rx && mx < rx + half && my >= sy - 11 && my < sy + 16)
            tooltip(Component.translatable("velvevo.job.editor.pick_tip"));
        stepper(g, bx, sy, half, durationText(j.timeLimit, "velvevo.job.editor.no_limit"), mx, my,
                d -> j.timeLimit = step(TIME_STEPS, j.timeLimit, d));
        if (mx >= bx && mx < bx + half && my >= sy - 11 && my < sy + 16)
            tooltip(Component.translatable("velvevo.job.editor.time_tip"));
        sy += 24;

        g.drawString(font, Component.translatable("velvevo.job.editor.weight"), rx, sy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.job.editor.conditions"), bx, sy, Ui.TEXT_DIM, false);
        sy += 11;
        // Computed the same way as the list's info line, so both show the same percentage.
        int share = totalWeight == 0 ? 0 : Math.round(j.weight * 100f / totalWeight);
        stepper(g, rx, sy, half, Component.translatable("velvevo.job.editor.weight_value", j.weight, share), mx, my,
                d -> j.weight = Mth.clamp(j.weight + d * (shift() ? 10 : 1), 1, 1000));
        if (mx >= rx && mx < rx + half && my >= sy - 11 && my < sy + 16)
            tooltip(Component.translatable("velvevo.job.editor.weight_tip"));
        Component req = j.requires.isEmpty()
                ? Component.translatable("velvevo.job.editor.always")
                : Component.translatable("velvevo.npc.editor.visible_if", j.requires.size());
        iconButton(g, bx, sy, half, 16, Icon.LOCK,
                Component.literal(Ui.ellipsize(font, req.getString(), half - 20)), mx, my,
                j.requires.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.WARNING, Ui.GOLD,
                () -> minecraft.setScreen(new RequirementsDialog(this,
                        Component.translatable("velvevo.job.editor.conditions"),
                        Component.translatable("velvevo.job.editor.conditions_hint"),
                        j.requires, l -> j.requires = new ArrayList<>(l))));
        sy += 24;

        toggle(g, rx, sy, j.repeatable, Component.translatable("velvevo.job.editor.repeatable"), mx, my,
                () -> j.repeatable = !j.repeatable);
        sy += 18;
        // The last hint's height is included, so the measured form height reaches the end of the
        // tab.
        sy += hint(g, Component.translatable("velvevo.job.editor.howto"), rx, sy, rw);

        clearClip();
        g.disableScissor();
        // sy already includes -jobScroll, so adding the scroll back gives the form's height from
        // the content top. That height, plus 6 px, bounds the scroll.
        jobContentH = sy + jobScroll - top + 6;
        int view = bottom - top;
        // The scrollbar shows only when the form is taller than the view, with travel equal to the
        // difference.
        if (jobContentH > view)
            Ui.scrollbar(g, rx + rw + 3, top, view, jobScroll, jobContentH - view, view, jobContentH);
    }

    /**
     * The row is 17 px tall. Clicks on the last 16 px do not edit, and the 14 px remove zone sits
     * inside them.
     */
    private void entryRow(GuiGraphics g, int x, int y, int w, ItemStack icon, Component text,
                          int mx, int my, Runnable edit, Runnable remove) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 18 - 1;
        Ui.fill(g, x, y, w, 17, hover ? Ui.ROW_HOVER : Ui.ROW);
        g.renderItem(icon, x + 1, y);
        g.drawString(font, Ui.ellipsize(font, text.getString(), w - 34), x + 20, y + 5, Ui.TEXT, false);
        hit(x, y, w - 16, 17, edit);
        boolean xh = mx >= x + w - 14 && mx < x + w && my >= y && my < y + 18 - 1;
        Icon.CROSS.draw(g, x + w - 10, y + 6, 1, xh ? Ui.RED : Ui.TEXT_MUTED);
        hit(x + w - 14, y, 14, 17, remove);
        // The full text shows as a tooltip only when the pointer is off the remove cross, since
        // the row's text may be cut short.
        if (hover && !xh) tooltip(text);
    }

    /**
     * Task kinds without a dialog open nothing. A successful edit replaces the task by identity in
     * this job's list.
     */
    private void editTask(JobEdit j, Task task) {
        EntryDialog.Kind kind = EntryDialog.Kind.of(task);
        if (kind == null) return;
        minecraft.setScreen(new EntryDialog(this, kind, task,
                o -> j.tasks.replaceAll(t -> t == task ? (Task) o : t)));
    }

    /**
     * Each task kind opens an empty EntryDialog whose result is appended to the job. The final
     * entry adds a CheckmarkTask with a random id directly, with no dialog.
     */
    private List<MenuItem> taskMenu(JobEdit j) {
        List<MenuItem> m = new ArrayList<>();
        for (EntryDialog.Kind k : EntryDialog.Kind.taskKinds())
            m.add(new MenuItem(Component.translatable("velvevo.dialog." + k.name().toLowerCase(Locale.ROOT)),
                    () -> minecraft.setScreen(new EntryDialog(this, k, null, o -> j.tasks.add((Task) o)))));
        m.add(new MenuItem(Component.translatable("velvevo.job.editor.come_back"),
                () -> j.tasks.add(new CheckmarkTask(Ids.random()))));
        return m;
    }

    /**
     * The same pattern as taskMenu, for rewards, without a direct entry.
     */
    private List<MenuItem> rewardMenu(JobEdit j) {
        List<MenuItem> m = new ArrayList<>();
        for (EntryDialog.Kind k : EntryDialog.Kind.rewardKinds())
            m.add(new MenuItem(Component.translatable("velvevo.dialog." + k.name().toLowerCase(Locale.ROOT)),
                    () -> minecraft.setScreen(new EntryDialog(this, k, null, o -> j.rewards.add((Reward) o)))));
        return m;
    }

    /** Puts a job answer at the top of the first dialog page. */
    private void addJobAnswer() {
        Page start = pages.getFirst();
        start.options.add(0, new Opt(new NpcDef.Option(
                Component.translatable("velvevo.job.editor.default_answer").getString(),
                "job", "", "", List.of())));
    }

    /**
     * Snaps to the stop list. It finds the last stop not above current, then moves one stop in
     * dir. A value between stops moves onto the next stop that way. For example, 90 with
     * COOLDOWN_STEPS gives 120 going up and 60 going down. A value below 0 counts as the first
     * stop. Stepping up from past the last stop gives the last stop.
     */
    private static int step(int[] steps, int current, int dir) {
        int idx = 0;
        for (int i = 0; i < steps.length; i++)
            if (steps[i] <= current) idx = i;
        if (dir > 0 && steps[idx] < current)
            return steps[Math.min(idx + 1, steps.length - 1)];
        if (dir < 0 && steps[idx] < current) return steps[idx];
        // On an exact stop this moves one index, so 300 on TIME_STEPS goes to 600 or 120. At
        // either end the clamp keeps the same stop.
        return steps[Mth.clamp(idx + dir, 0, steps.length - 1)];
    }

    /**
     * Values are truncated to whole units, so 90 seconds shows as 1 minute and 5400 as 1 hour.
     * Zero or below shows the given none key.
     */
    private static Component durationText(int seconds, String noneKey) {
        if (seconds <= 0) return Component.translatable(noneKey);
        if (seconds < 60) return Component.translatable("velvevo.npc.editor.seconds", seconds);
        if (seconds < 3600) return Component.translatable("velvevo.npc.editor.minutes", seconds / 60);
        return Component.translatable("velvevo.job.editor.hours", seconds / 3600);
    }

    /** Shows an action list as a pop-over card at a point. */
    private void openMenu(int x, int y, List<MenuItem> items) {
        menu = items;
        int w = menuWidth();
        menuX = Math.min(x, width - w - 4);
        menuY = Math.max(4, Math.min(y, height - items.size() * 16 - 10));
    }

    /**
     * The widest label plus 20 px of padding, or 0 when no menu is open.
     */
    private int menuWidth() {
        int w = 0;
        if (menu != null)
            for (MenuItem i : menu)
                w = Math.max(w, font.width(i.label()) + 20);
        return w;
    }

    /** The open pop-over menu, drawn above everything else; clicks are handled in
     * {@link #mouseClicked}. */
    @Override
    protected void renderOverlay(GuiGraphics g, int mx, int my) {
        // Raising z by 400 draws the card above item icons and everything rendered earlier. Rows
        // are 16 px starting 3 px inside the card, matching the click maths in mouseClicked.
        if (menu == null) return;
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        int w = menuWidth();
        Ui.card(g, menuX, menuY, w, menu.size() * 16 + 6);
        for (int i = 0; i < menu.size(); i++) {
            int iy = menuY + 3 + i * 16;
            boolean hover = mx >= menuX && mx < menuX + w && my >= iy && my < iy + 16;
            if (hover) {
                Ui.fill(g, menuX + 2, iy, w - 4, 16, Ui.ROW_HOVER);
                Ui.fill(g, menuX + 2, iy, 2, 16, Ui.ACCENT);
            }
            g.drawString(font, menu.get(i).label(), menuX + 10, iy + 4, hover ? Ui.TEXT : Ui.TEXT_DIM, false);
        }
        g.pose().popPose();
    }

    // ---- Dialog tree --------------------------------------------------------

    private void renderDialog(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int top = contentTop();
        int bottom = contentBottom();

        // Left - the page list.
        Ui.header(g, font, Component.translatable("velvevo.npc.editor.pages"), x, top, Ui.ACCENT);
        int ly = top + 14;
        // The list stops 20 px above the content bottom to leave room for the add-page button.
        int lh = bottom - 20 - ly;
        Ui.inset(g, x, ly, LEFT_W, lh);
        // Clamps the list scroll so the last page stays in view; mouseScrolled only limits it at
        // zero.
        pageListScroll = Mth.clamp(pageListScroll, 0, Math.max(0, pages.size() - lh / PAGE_ROW));
        for (int i = pageListScroll; i < pages.size() && (i - pageListScroll + 1) * PAGE_ROW <= lh; i++) {
            Page pg = pages.get(i);
            int ry = ly + 1 + (i - pageListScroll) * PAGE_ROW;
            boolean sel = i == page;
            boolean hover = mx >= x && mx < x + LEFT_W && my >= ry && my < ry + PAGE_ROW - 1;
            Ui.fill(g, x + 1, ry, LEFT_W - 2, PAGE_ROW - 1, sel ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
            if (sel) Ui.fill(g, x + 1, ry, 2, PAGE_ROW - 1, Ui.ACCENT);
            // Page 0 is always labelled as the greeting. Other pages show their 1-based position,
            // which changes when pages are moved or deleted.
            Component label = i == 0
                    ? Component.translatable("velvevo.npc.editor.greeting")
                    : Component.translatable("velvevo.npc.editor.page", i + 1);
            g.drawString(font, label, x + 6, ry + 2, i == 0 ? Ui.GOLD : Ui.TEXT, false);
            // Newlines are flattened so the page text preview fits on one line.
            g.drawString(font, Ui.ellipsize(font, pg.text.replace('\n', ' '), LEFT_W - 12),
                    x + 6, ry + 11, Ui.TEXT_MUTED, false);
            int idx = i;
            hit(x + 1, ry, LEFT_W - 2, PAGE_ROW - 1, () -> {
                page = idx;
                optScroll = 0;
                rebuildWidgets();
            });
        }
        iconButton(g, x, bottom - 16, LEFT_W, 16, Icon.PLUS,
                Component.translatable("velvevo.npc.editor.add_page"), mx, my, Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                    // A new page gets a random id and one "Okay." answer with no action. It opens
                    // right away at the top of its answer list.
                    pages.add(new Page(new NpcDef.Node(Ids.random(), "",
                            List.of(new NpcDef.Option("Okay.", "none", "", "", List.of())))));
                    page = pages.size() - 1;
                    optScroll = 0;
                    rebuildWidgets();
                });

        // Right - the open page.
        Page p = current();
        int rx = rightX();
        int rw = rightW();
        Component title = page == 0
                ? Component.translatable("velvevo.npc.editor.greeting")
                : Component.translatable("velvevo.npc.editor.page", page + 1);
        Ui.header(g, font, title, rx, top, Ui.GOLD);
        // The greeting has neither button, so page 0 can be neither deleted nor moved, and a
        // greeting always exists.
        if (page > 0) {
            Component del = Component.translatable("velvevo.npc.editor.delete_page");
            int dw = font.width(del) + 22;
            iconButton(g, rx + rw - dw, top - 3, dw, 13, Icon.TRASH,
                    del, mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> {
                        String removed = p.id;
                        pages.remove(page);
                        // Forget anything still pointing at it, so no answer dangles.
                        for (Page pg : pages)
                            for (Opt o : pg.options)
                                if (o.next.equals(removed)) o.next = "";
                        // Deleting selects the page before it. Deleting a page never changes any
                        // answer's next pointer beyond the cleared links above.
                        page = Math.max(0, page - 1);
                        rebuildWidgets();
                    });
            // Moves this page to the front, making it the greeting.
            Component start = Component.translatable("velvevo.npc.editor.make_start");
            int sw = font.width(start) + 22;
            iconButton(g, rx + rw - dw - 4 - sw, top - 3, sw, 13, Icon.STAR, start,
                    mx, my, Ui.Style.NEUTRAL, Ui.GOLD, () -> {
                        // Page ids do not change when a page moves, so next links still reach the
                        // same page. Only the position labels shift.
                        Page moved = pages.remove(page);
                        pages.add(0, moved);
                        page = 0;
                        rebuildWidgets();
                    });
        }

        g.drawString(font, Component.translatable("velvevo.npc.editor.answers"), rx, optY() - 11, Ui.TEXT_DIM, false);
        int vis = visibleOpts();
        Ui.inset(g, rx, optY() - 1, rw, vis * OPT_H + 2);
        // The rows drawn here line up with the text fields init() made for the same visible slice
        // of answers.
        for (int i = 0; i < vis && i + optScroll < p.options.size(); i++) {
            int idx = i + optScroll;
            Opt o = p.options.get(idx);
            int oy = optY() + i * OPT_H;
            Ui.fill(g, rx + 1, oy, rw - 2, OPT_H - 2, Ui.ROW);
            // The stripe is accented for answers with an action and plain for those set to none.
            Ui.fill(g, rx + 1, oy, 2, OPT_H - 2, "none".equals(o.action) ? Ui.FRAME_HI : Ui.ACCENT);

            // Delete button in the answer row's corner.
            iconButton(g, rx + rw - 20, oy + 4, 16, 16, Icon.CROSS, Component.empty(),
                    mx, my, Ui.Style.DANGER, Ui.RED, () -> {
                        // Removal is by index and is followed by a rebuild, so the removed
                        // answer's text fields disappear with it.
                        p.options.remove(idx);
                        rebuildWidgets();
                    });

            // Action row, under the answer text: the action picker, then what the action points at.
            int ay = oy + 24;
            int ax = rx + 6;
            // Changing the action rebuilds so the target field appears, disappears or resizes, and
            // picks up the new action's hint.
            dropdown(g, ax, ay, ACTION_W, 16, Component.translatable("velvevo.npc.action." + o.action),
                    NpcDef.ACTIONS.stream().map(a -> (Component) Component.translatable("velvevo.npc.action." + a)).toList(),
                    NpcDef.ACTIONS.indexOf(o.action), mx, my, ai -> {
                        o.action = NpcDef.ACTIONS.get(ai);
                        rebuildWidgets();
                    });
            if (mx >= ax && mx < ax + ACTION_W && my >= ay && my < ay + 16)
                tooltip(Component.translatable("velvevo.npc.action_tip." + o.action));
            int[] tr = targetRange(o.action);
            if (needsTarget(o.action)) {
                if (hasPicker(o.action)) {
                    // The two stage actions get the stage picker. The other picker actions get the
                    // quest picker, which stores the picked quest's id.
                    boolean quest = !o.action.equals("stage_add") && !o.action.equals("stage_remove");
                    iconButton(g, tr[1] + 4, ay, 16, 16, quest ? Icon.BOOK : Icon.STAR,
                            Component.empty(), mx, my, Ui.Style.NEUTRAL,
                            quest ? Ui.ACCENT : Ui.PURPLE,
                            quest
                                    ? () -> Pickers.quests(this, Set.of(),
                                            q -> o.target = q.id())
                                    : () -> Pickers.stages(this, s -> o.target = s));
                }
                // While the pointer is over a non-blank target, the target is looked up in
                // ClientQuestData.book, and the quest's title shows when one is found.
                if (mx >= tr[0] && mx < tr[1] && my >= ay && my < ay + 16 && !o.target.isBlank()) {
                    Quest q = ClientQuestData.book.quest(o.target);
                    if (q != null) tooltip(Component.literal(q.title()));
                }
            }

            // Where the conversation goes next, then whether this answer shows at all.
            int nx = rx + rw - 4 - REQ_W - 4 - NEXT_W;
            int ni = nextIndex(o.next);
            Component nextLabel = ni < 0
                    ? Component.translatable("velvevo.npc.editor.next_end")
                    : ni == 0 ? Component.translatable("velvevo.npc.editor.next_greeting")
                    : Component.translatable("velvevo.npc.editor.next_page", ni + 1);
            iconButton(g, nx, ay, NEXT_W, 16, Icon.ARROW_RIGHT,
                    Component.literal(Ui.ellipsize(font, nextLabel.getString(), NEXT_W - 20)), mx, my,
                    ni < 0 ? Ui.Style.NEUTRAL : Ui.Style.SUCCESS,
                    ni < 0 ? Ui.TEXT_MUTED : Ui.GREEN,
                    () -> {
                        int cur = nextIndex(o.next);
                        int nxt = cur + 1 >= pages.size() ? -1 : cur + 1;
                        o.next = nxt < 0 ? "" : pages.get(nxt).id;
                    });
            if (mx >= nx && mx < nx + NEXT_W && my >= ay && my < ay + 16)
                tooltip(Component.translatable("velvevo.npc.editor.next_tip"));

            int qx = rx + rw - 4 - REQ_W;
            // The requirement button shows how many conditions the answer has, and no text when it
            // has none.
            iconButton(g, qx, ay, REQ_W, 16, Icon.LOCK,
                    Component.literal(o.requires.isEmpty() ? "" : String.valueOf(o.requires.size())), mx, my,
                    o.requires.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.WARNING,
                    o.requires.isEmpty() ? Ui.TEXT_MUTED : Ui.GOLD,
                    () -> minecraft.setScreen(new RequirementsDialog(this,
                            Component.translatable("velvevo.npc.editor.answer_req_title"),
                            Component.translatable("velvevo.npc.editor.answer_req_hint"),
                            o.requires, l -> o.requires = new ArrayList<>(l))));
            if (mx >= qx && mx < qx + REQ_W && my >= ay && my < ay + 16) {
                tooltip(o.requires.isEmpty()
                        ? Component.translatable("velvevo.npc.editor.answer_req_none")
                        : Component.literal(String.join(" \u00b7 ", o.requires.stream()
                        .map(r -> ChapterEditScreen.describeRequirement(r).getString()).toList())));
            }
        }
        if (p.options.isEmpty())
            g.drawString(font, Component.translatable("velvevo.npc.editor.no_answers"), rx + 6, optY() + 6, Ui.TEXT_MUTED, false);
        // The scrollbar appears only when there are more answers than visible rows.
        if (p.options.size() > vis)
            bar.render(g, rx + rw + 2, optY() - 1, vis * OPT_H + 2, optScroll,
                    p.options.size() - vis, vis, p.options.size(), mx, my);

        // Adds an empty answer and scrolls to it.
        iconButton(g, rx, bottom - 16, 120, 16, Icon.PLUS,
                Component.translatable("velvevo.npc.editor.add_answer"), mx, my, Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                    // After adding, the list scrolls so the new answer sits in the last visible
                    // row. For example, 6 answers with 4 rows gives an offset of 2.
                    p.options.add(new Opt(new NpcDef.Option("", "none", "", "", List.of())));
                    optScroll = Math.max(0, p.options.size() - visibleOpts());
                    rebuildWidgets();
                });
    }

    /**
     * Widths of the action dropdown, next-page button and requirement button. targetRange and
     * renderDialog must both use them for the target field to fit between.
     */
    private static final int ACTION_W = 90;
    private static final int NEXT_W = 96;
    private static final int REQ_W = 30;

    /**
     * Returns -1 for an empty id and for an id that no page has, so both show as ending the
     * conversation.
     */
    private int nextIndex(String nodeId) {
        if (nodeId.isEmpty()) return -1;
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).id.equals(nodeId)) return i;
        return -1;
    }

    /**
     * A blank name stops the save with an error. Otherwise the built definition is sent to the
     * server, a saved message shows, and the screen stays open for more edits.
     */
    private void save() {
        if (name.isBlank()) {
            error(Component.translatable("velvevo.error.name_required"));
            return;
        }
        PacketDistributor.sendToServer(new Payloads.EditNpc(build()));
        info(Component.translatable("velvevo.npc.editor.saved"));
    }

    // =====================================================================================
    //  Input
    // =====================================================================================

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open dropdown takes the wheel before any tab does.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // The scrolling tabs move 14 px per notch, with the upper limit taken from the last
        // rendered height. Only Looks has a field that must move, so only it rebuilds.
        if (tab == BEHAVIOR || tab == SPAWN || tab == LOOKS) {
            tabScroll = Mth.clamp(tabScroll - (int) Math.signum(sy) * 14, 0,
                    Math.max(0, tabContentH - (contentBottom() - contentTop())));
            if (tab == LOOKS) rebuildWidgets();
            return true;
        }
        // Over the list column, the page or job list moves one row per notch.
        if ((tab == DIALOG || tab == JOBS) && mx < rightX()) {
            int d = (int) Math.signum(sy);
            if (tab == DIALOG) pageListScroll = Math.max(0, pageListScroll - d);
            else jobListScroll = Math.max(0, jobListScroll - d);
            return true;
        }
        // Only the form scrolls here. The job list column to its left scrolls on its own.
        if (tab == JOBS && mx >= rightX()) {
            int view = contentBottom() - contentTop();
            int v = Mth.clamp(jobScroll - (int) Math.signum(sy) * JOB_ROW, 0,
                    Math.max(0, jobContentH - view));
            if (v != jobScroll) {
                jobScroll = v;
                rebuildWidgets();
            }
            return true;
        }
        // Only the area from the answer list down scrolls the answers, one row per notch.
        if (tab == DIALOG && mx >= rightX() && my >= optY()) {
            int v = Mth.clamp(optScroll - (int) Math.signum(sy), 0,
                    Math.max(0, current().options.size() - visibleOpts()));
            if (v != optScroll) {
                optScroll = v;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open dropdown handles the click first.
        if (dropdownOpen()) return super.mouseClicked(mx, my, button);
        // A pop-over menu claims the click; an outside click only closes it.
        if (menu != null) {
            // The menu closes before the chosen action runs. A click outside the rows closes it
            // and is consumed, so nothing underneath reacts.
            int w = menuWidth();
            List<MenuItem> m = menu;
            menu = null;
            if (mx >= menuX && mx < menuX + w && my >= menuY + 3 && my < menuY + 3 + m.size() * 16)
                m.get((int) ((my - menuY - 3) / 16)).action().run();
            return true;
        }
        // A left click on the answer scrollbar jumps the list to that spot and rebuilds the answer
        // fields.
        if (tab == DIALOG && button == 0 && bar.mouseClicked(mx, my, optScroll)) {
            optScroll = bar.drag(my);
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While the answer scrollbar is being dragged, the whole drag goes to it. It rebuilds only
        // when the visible slice changes.
        if (bar.isDragging()) {
            int v = bar.drag(my);
            if (v != optScroll) {
                optScroll = v;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing always ends any scrollbar drag, even when the button comes up outside the bar.
        bar.release();
        return super.mouseReleased(mx, my, button);
    }
}
