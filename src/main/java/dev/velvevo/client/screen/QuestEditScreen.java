/*
 * Edits one quest of a chapter on the client, working on copies of the quest's fields, lists and
 * maps taken in the constructor. init creates the title and description text widgets.
 * renderContent redraws every other control each frame and hands click actions to the panel
 * helpers as callbacks, so its row sizes and positions must stay in step with clampScroll and
 * mouseScrolled. The add buttons fill the popup state (menu, menuX, menuY), which renderOverlay
 * draws and mouseClicked consumes. Dialogs opened from here write their results back into this
 * screen's collections through callbacks, and save builds a new Quest from them.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Two-column quest editor: identity (title, description, icon) on the left, story
 * (dependencies, tasks, rewards) on the right. Add buttons open a type menu; edit
 * buttons and row clicks open a typed dialog. Only {@link #save} sends a packet.
 */
public class QuestEditScreen extends PanelScreen {

    /**
     * Height in pixels of one task or reward row; clampScroll uses it too, so both stay in step.
     */
    private static final int ROW = 20;

    private final QuestBookScreen book;
    private final String chapterId;
    /**
     * Kept for its id and position, which save reuses, and for the delete button.
     */
    private final Quest original;
    private final boolean isNew;

    private String titleText;
    private String description;
    private ItemStack icon;
    private double size;
    private int repeat = 1;
    private List<ItemStack> altIcons = new ArrayList<>();
    private final List<String> deps;
    private final List<Task> tasks;
    private final List<Reward> rewards;
    /**
     * Reward id to chosen option number; a missing key means 0, shown as "all".
     */
    private final Map<String, Integer> rewardOptions;
    /**
     * Task id to availability gate; the gate callback removes a key when the gate becomes empty,
     * so stored entries are normally non-empty.
     */
    private final Map<String, Quest.TaskGate> taskGates;
    private TimeCondition unlock;

    /**
     * Index of the first visible row in each list; renderContent and clampScroll cap these to the
     * list sizes.
     */
    private int taskScroll;
    private int rewardScroll;
    private int depScroll;
    /**
     * Open add-menu entries, or null when no popup is shown.
     */
    private @Nullable List<MenuItem> menu;
    private int menuX, menuY;

    /**
     * Panel width minus 24 px of outer margin and a 12 px gutter, halved; with the 500 px panel
     * this gives (500-36)/2 = 232.
     */
    private int leftW() { return (pw - 24 - 12) / 2; }
    /**
     * Left margin, left column and gutter; with the 500 px panel this is px + 256.
     */
    private int rightX() { return px + 12 + leftW() + 12; }
    /**
     * Height shared by the task and reward lists after the panel's top and bottom chrome; with ph
     * 320 this is (320-98)/2 = 111, which fits (111-6)/20 = 5 rows.
     */
    private int listH() { return (ph - 32 - 44 - 22) / 2; }

    public QuestEditScreen(QuestBookScreen parent, String chapterId, Quest quest, boolean isNew) {
        // Heading key depends on whether the quest is new; the panel is 500 by 320.
        super(Component.translatable(isNew ? "velvevo.edit.new_quest" : "velvevo.edit.quest"), parent, 500, 320);
        this.book = parent;
        this.chapterId = chapterId;
        this.original = quest;
        this.isNew = isNew;
        this.titleText = quest.title();
        this.description = quest.description();
        this.icon = quest.icon();
        this.repeat = quest.repeat();
        // Each collection is copied, so edits change only these copies until save sends them.
        this.altIcons = new ArrayList<>(quest.altIcons());
        this.deps = new ArrayList<>(quest.dependencies());
        this.tasks = new ArrayList<>(quest.tasks());
        this.rewards = new ArrayList<>(quest.rewards());
        this.rewardOptions = new HashMap<>(quest.rewardOptions());
        this.taskGates = new HashMap<>(quest.taskGates());
        this.unlock = quest.unlock();
        this.size = quest.size();
    }

    @Override
    protected void init() {
        // Only the two text widgets are real widgets; every other control is drawn and wired anew
        // in renderContent.
        super.init();
        int x = px + 12;
        int w = leftW();

        // The widgets are built from the current field values, so text typed earlier comes back
        // when init runs again after a resize or a return from a dialog.
        Fields.Text titleBox = new Fields.Text(font, x, py + 41, w, 20, titleText, 128)
                .hint(Component.translatable("velvevo.edit.title"));
        // The responder writes each change back at once; without it the value would be lost when
        // the widget is rebuilt.
        titleBox.setResponder(s -> titleText = s);
        addRenderableWidget(titleBox);

        Fields.Area desc = new Fields.Area(font, x, py + 78, w, 52,
                Component.translatable("velvevo.edit.description_hint"), description);
        desc.setCharacterLimit(4000);
        desc.setValueListener(s -> description = s);
        addRenderableWidget(desc);

        setInitialFocus(titleBox);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = leftW();
        label(g, Component.translatable("velvevo.edit.title"), x, py + 31);
        label(g, Component.translatable("velvevo.edit.description"), x, py + 67);
        label(g, Component.translatable("velvevo.edit.icon"), x, py + 137);
        // Preview of the icon the quest would show with the current edits.
        ItemStack shown = new Quest(original.id(), "", "", icon,
                0.0, 0.0, List.of(), tasks, List.of(), unlock, Map.of(), Map.of(),
                1.0, altIcons).displayIcon();
        // An empty primary icon reads as "auto", while the preview still shows whatever
        // displayIcon derives from the tasks.
        selectBox(g, x, py + 148, w - 124,
                icon.isEmpty() ? Component.translatable("velvevo.edit.icon_auto") : iconName(icon), true,
                mx, my, () -> pickIcon(x, py + 170, w - 124, s -> icon = s),
                () -> Ui.item(g, shown, x + 12, py + 159, 16));
        // Clears both the primary and the alternative icons, returning the quest to the automatic
        // icon.
        iconButton(g, x + w - 120, py + 148, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> { icon = ItemStack.EMPTY; altIcons.clear(); });
        // The dialog edits the whole icon set; its first entry becomes the primary icon.
        boolean multi = !altIcons.isEmpty();
        iconButton(g, x + w - 96, py + 148, 22, 22, Icon.PLUS, Component.empty(), mx, my,
                multi ? Ui.Style.NEBULA : Ui.Style.NEUTRAL, multi ? Ui.PURPLE : Ui.TEXT_DIM,
                () -> {
                    List<ItemStack> all = new ArrayList<>();
                    // The dialog gets the primary icon first, skipped when empty, followed by the
                    // alternatives.
                    if (!icon.isEmpty()) all.add(icon);
                    all.addAll(altIcons);
                    minecraft.setScreen(new QuestIconsDialog(this, all, list -> {
                        icon = list.isEmpty() ? ItemStack.EMPTY : list.get(0);
                        // subList is only a view of the dialog's list, so the alternatives are
                        // copied into a fresh list.
                        altIcons = new ArrayList<>(list.size() > 1 ? list.subList(1, list.size()) : List.of());
                    }));
                });
        // Hover test covers the same 22 by 22 box as the button above.
        if (mx >= x + w - 96 && mx < x + w - 96 + 22 && my >= py + 148 && my < py + 170) {
            tooltip(Component.translatable(multi ? "velvevo.edit.icons.tip_multi" : "velvevo.edit.icons.tip",
                    altIcons.size() + 1));
        }
        List<Component> sizeLabels = new ArrayList<>();
        // Falls back to index 1 when the current size matches no entry in Quest.SIZES.
        int selSize = 1;
        for (int si = 0; si < Quest.SIZES.length; si++) {
            sizeLabels.add(Component.translatable("velvevo.edit.size_n", sizeText(Quest.SIZES[si])));
            // Doubles are compared within 0.01 instead of with ==, so tiny rounding differences
            // still select an entry.
            if (Math.abs(Quest.SIZES[si] - size) < 0.01) selSize = si;
        }
        dropdown(g, x + w - 72, py + 151, 48, 16, Component.literal(sizeText(size)), sizeLabels, selSize,
                mx, my, v -> size = Quest.SIZES[v]);
        if (mx >= x + w - 72 && mx < x + w - 24 && my >= py + 151 && my < py + 167) {
            tooltip(Component.translatable("velvevo.edit.size_tip"));
        }
        // The clock is highlighted whenever an unlock condition other than "none" is set.
        boolean timed = !unlock.isNone();
        iconButton(g, x + w - 22, py + 148, 22, 22, Icon.CLOCK, Component.empty(), mx, my,
                timed ? Ui.Style.WARNING : Ui.Style.NEUTRAL, timed ? Ui.GOLD : Ui.TEXT_DIM,
                () -> minecraft.setScreen(new TimeConditionDialog(this,
                        Component.translatable("velvevo.time.unlock_title"), unlock, "velvevo.time.immediately",
                        c -> unlock = c)));
        if (mx >= x + w - 22 && mx < x + w && my >= py + 148 && my < py + 170) {
            tooltip(timed ? Component.translatable("velvevo.time.unlock_set", ClientText.condition(unlock))
                    : Component.translatable("velvevo.time.unlock_none"));
        }
        // Repeat count: 1 is once, 0 is unlimited.
        label(g, Component.translatable("velvevo.edit.repeat"), x, py + 179);
        List<Component> repLabels = new ArrayList<>();
        // Falls back to the first entry when the stored repeat count is not in Quest.REPEATS.
        int repSel = 0;
        for (int ri = 0; ri < Quest.REPEATS.length; ri++) {
            int rv = Quest.REPEATS[ri];
            repLabels.add(Component.translatable(rv == 1 ? "velvevo.edit.repeat.once"
                    : rv == 0 ? "velvevo.edit.repeat.unlimited" : "velvevo.edit.repeat.n", rv));
            if (rv == repeat) repSel = ri;
        }
        dropdown(g, x + 70, py + 175, 120, 16, repLabels.get(repSel), repLabels, repSel, mx, my,
                v -> repeat = Quest.REPEATS[v]);
        if (mx >= x && mx < x + 190 && my >= py + 175 && my < py + 191) {
            tooltip(Component.translatable("velvevo.edit.repeat.hint"));
        }

        int dy = py + 200;
        Ui.header(g, font, Component.translatable("velvevo.edit.dependencies"), x, dy + 3, Ui.PURPLE);
        iconButton(g, x + w - 74, dy, 74, 14, Icon.LINK, Component.translatable("velvevo.edit.link"),
                mx, my, Ui.Style.NEBULA, Ui.PURPLE, () -> {
                    // The picker leaves out quests that are already dependencies and this quest
                    // itself, so the same link or a link to itself is never offered.
                    Set<String> exclude = new HashSet<>(deps);
                    exclude.add(original.id());
                    Pickers.quests(this, exclude, q -> deps.add(q.id()));
                });
        int boxY = dy + 18;
        // The box runs from under the header to 40 px above the panel bottom.
        int boxH = py + ph - 40 - boxY;
        Ui.inset(g, x, boxY, w, boxH);
        // Rows are 18 px high, with at least one row even in a very short box.
        int depRows = Math.max(1, (boxH - 2) / 18);
        // Caps the scroll here because mouseScrolled only keeps it above zero and removals can
        // shrink the list.
        depScroll = Mth.clamp(depScroll, 0, Math.max(0, deps.size() - depRows));
        if (deps.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.edit.no_dependencies"), x + 6, boxY + 6,
                    Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < depRows && i + depScroll < deps.size(); i++) {
            String depId = deps.get(i + depScroll);
            // A dependency missing from the client's book is still listed, with no icon and its
            // raw id as the title.
            Quest dep = ClientQuestData.book.quest(depId);
            int ry = boxY + 1 + i * 18;
            Ui.fill(g, x + 1, ry, w - 2, 17, Ui.ROW);
            if (dep != null) Ui.item(g, dep.displayIcon(), x + 10, ry + 8, 12);
            g.drawString(font, Ui.ellipsize(font, dep != null ? dep.title() : depId, w - 44),
                    x + 20, ry + 5, Ui.TEXT, false);
            iconButton(g, x + w - 17, ry + 2, 14, 13, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.DANGER, Ui.RED, () -> deps.remove(depId));
        }

        int rx = rightX();
        int rw = pw - 12 - (rx - px);
        int lh = listH();
        // The add button opens the task type menu just under the header, aligned with its right
        // edge.
        renderList(g, mx, my, rx, py + 30, rw, lh, Component.translatable("velvevo.book.tasks"), Ui.ACCENT,
                tasks, ClientText::task, this::drawTaskIcon, taskScroll,
                this::editTask, () -> openMenu(rx + rw - 80, py + 30 + 16, taskMenu()));
        // Rewards start one list height plus 22 px below the tasks; mouseScrolled splits the
        // column at the matching height.
        int ry = py + 30 + lh + 22;
        renderList(g, mx, my, rx, ry, rw, lh, Component.translatable("velvevo.book.rewards"), Ui.GOLD,
                rewards, ClientText::reward, (graphics, r, cx, cy) -> Ui.item(graphics, ClientText.rewardIcon(r), cx, cy, 14),
                rewardScroll, this::editReward, () -> openMenu(rx + rw - 80, ry + 16, rewardMenu()));

        int by = py + ph - 24;
        button(g, px + pw - 12 - 84, by, 84, 16, Component.translatable("velvevo.edit.save"),
                mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 172, by, 84, 16, Component.translatable("gui.cancel"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
        // A quest that is not yet saved has nothing to delete, so the button appears only when
        // editing an existing one.
        if (!isNew) {
            iconButton(g, px + 12, by, 84, 16, Icon.TRASH, Component.translatable("velvevo.edit.delete"),
                    mx, my, Ui.Style.DANGER, 0xFFFFB3BA, () -> book.confirmDelete(original));
        }
    }

    private static String sizeText(double s) {
        // Whole numbers drop the fraction: 2.0 gives "2×" and 1.5 gives "1.5×".
        return (s == Math.floor(s) ? String.valueOf((int) s) : String.valueOf(s)) + "×";
    }

    private void drawTaskIcon(GuiGraphics g, Task task, int cx, int cy) {
        // Kill tasks show their entity model; every other task shows an item icon.
        if (task instanceof KillTask kt) {
            EntityIcon.render(g, kt.entity(), cx, cy + 1, 16, 0);
        } else {
            Ui.item(g, ClientText.taskIcon(task), cx, cy, 14);
        }
    }

    private <T> void renderList(GuiGraphics g, int mx, int my, int x, int y, int w, int h, Component header,
                                int accent, List<T> list, Function<T, Component> text, IconDrawer<T> iconFn,
                                int scroll, Consumer<T> onEdit, Runnable onAdd) {
        // With listH 111 this is (111-6)/20 = 5 visible rows.
        int rows = (h - 6) / ROW;
        Ui.header(g, font, header, x, y + 3, accent);
        // When the list overflows the count shows the visible range, e.g. 7 entries at scroll 2
        // with 5 rows give "3–7 / 7".
        String count = list.size() > rows
                ? (scroll + 1) + "–" + Math.min(list.size(), scroll + rows) + " / " + list.size()
                : String.valueOf(list.size());
        g.drawString(font, count, x + 12 + font.width(header), y + 3, Ui.TEXT_MUTED, false);
        iconButton(g, x + w - 80, y, 80, 14, Icon.PLUS, Component.translatable("velvevo.edit.add"),
                mx, my, Ui.Style.NEUTRAL, accent, onAdd);

        int boxY = y + 18;
        Ui.inset(g, x, boxY, w, h - 4);
        for (int i = 0; i < rows; i++) {
            int idx = i + scroll;
            if (idx >= list.size()) break;
            T entry = list.get(idx);
            int ry = boxY + 1 + i * ROW;
            // Hover stops 38 px short of the right edge, where the pencil and cross buttons sit.
            boolean hover = mx >= x + 1 && mx < x + w - 38 && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, hover ? Ui.ROW_HOVER : Ui.ROW);
            if (hover) Ui.fill(g, x + 1, ry, 2, ROW - 1, accent);
            iconFn.draw(g, entry, x + 12, ry + 9);
            boolean optionChip = entry instanceof Reward || entry instanceof Task;
            // Task and reward rows give up 112 px to leave room for the 46 px chip plus the two
            // buttons; any other entry gives up only 64.
            g.drawString(font, Ui.ellipsize(font, text.apply(entry).getString(), w - (optionChip ? 112 : 64)),
                    x + 23, ry + 6, Ui.TEXT, false);
            // Task availability gate.
            if (entry instanceof Task task) {
                // A task without a stored gate gets an empty one, so the chip still draws and the
                // dialog opens with no conditions.
                Quest.TaskGate gate = taskGates.getOrDefault(task.id(),
                        new Quest.TaskGate(List.of(), List.of()));
                boolean set = !gate.isEmpty();
                int cx = x + w - 84;
                int cw = 46;
                boolean ch = mx >= cx && mx < cx + cw && my >= ry + 3 && my < ry + 16;
                Ui.fill(g, cx, ry + 3, cw, 13, set
                        ? (ch ? 0xFF6A5420 : 0xFF4A3A14)
                        : (ch ? 0xFF2A3350 : 0xFF1A2033));
                String lbl = Component.translatable(set ? "velvevo.gate.chip_set" : "velvevo.gate.chip").getString();
                Icon.LINK.draw(g, cx + 3, ry + 6, 1, set ? Ui.GOLD : Ui.TEXT_MUTED);
                g.drawString(font, Ui.ellipsize(font, lbl, cw - 13), cx + 12, ry + 6,
                        set ? Ui.GOLD : Ui.TEXT_DIM, false);
                if (ch) {
                    // The tooltip lists the gate's conditions joined on one line, or a hint when
                    // there are none.
                    List<Component> lines = TaskGateDialog.describe(gate, tasks);
                    tooltip(lines.isEmpty() ? Component.translatable("velvevo.gate.chip_tip")
                            : Component.literal(String.join("  ·  ",
                                    lines.stream().map(Component::getString).toList())));
                }
                hit(cx, ry + 3, cw, 13, () -> minecraft.setScreen(new TaskGateDialog(this, task, tasks, gate, g2 -> {
                    // An empty result deletes the key instead of storing an empty gate.
                    if (g2.isEmpty()) taskGates.remove(task.id()); else taskGates.put(task.id(), g2);
                })));
            }
            // Reward option chip: 0 means all, otherwise the chosen option number.
            if (entry instanceof Reward r) {
                // No stored entry is shown as option 0, "all".
                int opt = rewardOptions.getOrDefault(r.id(), 0);
                int cx = x + w - 84;
                int cw = 46;
                boolean ch = mx >= cx && mx < cx + cw && my >= ry + 3 && my < ry + 16;
                Ui.fill(g, cx, ry + 3, cw, 13, opt == 0
                        ? (ch ? 0xFF2A3350 : 0xFF1A2033)
                        : (ch ? 0xFF4A3A80 : 0xFF3B2A66));
                String lbl = opt == 0 ? Component.translatable("velvevo.reward.option.all").getString()
                        : Component.translatable("velvevo.reward.option.n", opt).getString();
                g.drawString(font, lbl, cx + (cw - font.width(lbl)) / 2, ry + 6,
                        opt == 0 ? Ui.TEXT_DIM : 0xFFE6DAFF, false);
                if (ch) tooltip(Component.translatable("velvevo.reward.option.tip"));
                hit(cx, ry + 3, cw, 13, () -> {
                    List<Component> labels = new ArrayList<>();
                    labels.add(Component.translatable("velvevo.reward.option.all"));
                    // Offers "all" followed by options 1 to 5, so the dropdown index equals the
                    // option number.
                    for (int k = 1; k <= 5; k++)
                        labels.add(Component.translatable("velvevo.reward.option.n", k));
                    openDropdown(cx, ry + 16, cw, labels, opt, next -> {
                        // Choosing 0 removes the key, keeping "all" as the absence of an entry.
                        if (next == 0) rewardOptions.remove(r.id()); else rewardOptions.put(r.id(), next);
                    });
                });
            }
            // The edit click area stops 90 px short of the right edge when a chip is present, so
            // clicks on the chip or buttons do not also open the editor.
            hit(x + 1, ry, w - (optionChip ? 90 : 40), ROW - 1, () -> onEdit.accept(entry));
            iconButton(g, x + w - 35, ry + 3, 15, 13, Icon.PENCIL, Component.empty(),
                    mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> onEdit.accept(entry));
            iconButton(g, x + w - 18, ry + 3, 15, 13, Icon.CROSS, Component.empty(),
                    mx, my, Ui.Style.DANGER, Ui.RED, () -> { list.remove(entry); clampScroll(); });
        }
        if (list.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.edit.empty"), x + 6, boxY + 7,
                    Ui.TEXT_MUTED, false);
        }
    }

    private interface IconDrawer<T> { void draw(GuiGraphics g, T value, int x, int y); }

    private void clampScroll() {
        // Same row count as renderList computes, so the maximum scroll is list size minus visible
        // rows, floored at zero.
        int rows = (listH() - 6) / ROW;
        taskScroll = Mth.clamp(taskScroll, 0, Math.max(0, tasks.size() - rows));
        rewardScroll = Mth.clamp(rewardScroll, 0, Math.max(0, rewards.size() - rows));
    }

    private record MenuItem(Component label, Runnable action) {}

    private void openMenu(int x, int y, List<MenuItem> items) {
        menu = items;
        // Keeps the popup on screen: at most 130 px from the right edge, and high enough for 16 px
        // per entry plus 8 px.
        menuX = Math.min(x, width - 130);
        menuY = Math.min(y, height - items.size() * 16 - 8);
    }

    private List<MenuItem> taskMenu() {
        List<MenuItem> m = new ArrayList<>();
        for (EntryDialog.Kind k : EntryDialog.Kind.taskKinds()) {
            // Each label key comes from the kind's name lowercased with Locale.ROOT, so the key
            // does not change with the user's locale.
            m.add(new MenuItem(Component.translatable("velvevo.dialog." + k.name().toLowerCase(java.util.Locale.ROOT)),
                    () -> minecraft.setScreen(new EntryDialog(this, k, null, o -> {
                        tasks.add((Task) o);
                        // Setting the scroll to the maximum and then clamping scrolls to the end,
                        // so the new task is visible.
                        taskScroll = Integer.MAX_VALUE;
                        clampScroll();
                    }))));
        }
        m.add(new MenuItem(Component.translatable("velvevo.dialog.task_checkmark"),
                () -> tasks.add(new CheckmarkTask(Ids.random()))));
        return m;
    }

    private List<MenuItem> rewardMenu() {
        List<MenuItem> m = new ArrayList<>();
        for (EntryDialog.Kind k : EntryDialog.Kind.rewardKinds()) {
            m.add(new MenuItem(Component.translatable("velvevo.dialog." + k.name().toLowerCase(java.util.Locale.ROOT)),
                    () -> minecraft.setScreen(new EntryDialog(this, k, null, o -> {
                        rewards.add((Reward) o);
                        // Same scroll-to-end step as for tasks, so the new reward is visible.
                        rewardScroll = Integer.MAX_VALUE;
                        clampScroll();
                    }))));
        }
        return m;
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mx, int my) {
        if (menu == null) return;
        g.pose().pushPose();
        // Raised in z so the popup draws above the lists and item icons.
        g.pose().translate(0, 0, 400);
        int w = 0;
        // The width is the widest label plus 20 px of padding; mouseClicked repeats this sum so
        // its hit box matches what is drawn.
        for (MenuItem i : menu) w = Math.max(w, font.width(i.label()) + 20);
        Ui.card(g, menuX, menuY, w, menu.size() * 16 + 6);
        for (int i = 0; i < menu.size(); i++) {
            int iy = menuY + 3 + i * 16;
            boolean hover = mx >= menuX && mx < menuX + w && my >= iy && my < iy + 16;
            if (hover) {
                Ui.fill(g, menuX + 2, iy, w - 4, 16, Ui.ROW_HOVER);
                Ui.fill(g, menuX + 2, iy, 2, 16, Ui.ACCENT);
            }
            g.drawString(font, menu.get(i).label(), menuX + 10, iy + 4,
                    hover ? Ui.TEXT : Ui.TEXT_DIM, false);
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // An open dropdown handles the click first, so the popup cannot steal it.
        if (dropdownOpen()) return super.mouseClicked(mx, my, button);
        if (menu != null) {
            int w = 0;
            for (MenuItem i : menu) w = Math.max(w, font.width(i.label()) + 20);
            List<MenuItem> m = menu;
            // The popup is cleared before the chosen action runs, so an action that opens a dialog
            // or a new menu is not undone; any click closes it and is consumed.
            menu = null;
            if (mx >= menuX && mx < menuX + w && my >= menuY + 3 && my < menuY + 3 + m.size() * 16) {
                // The entry index is the offset below the 3 px top padding divided by the 16 px
                // entry height.
                m.get((int) ((my - menuY - 3) / 16)).action().run();
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdownOpen() || sy == 0) return super.mouseScrolled(mx, my, sx, sy);
        // Scrolling the wheel up (positive sy) moves the list toward its top.
        int d = sy > 0 ? -1 : 1;
        if (mx >= rightX()) {
            // The split is the reward header's offset in renderContent, so the pointer's position
            // picks the list under it.
            if (my < py + 30 + listH() + 18) taskScroll += d;
            else rewardScroll += d;
            clampScroll();
            return true;
        }
        if (my > py + 196) {
            // Only the lower bound is set here; renderContent caps the upper bound on the next
            // frame.
            depScroll = Math.max(0, depScroll + d);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void editTask(Task task) {
        EntryDialog.Kind kind = EntryDialog.Kind.of(task);
        // An entry whose kind EntryDialog cannot resolve is not editable, and the click does
        // nothing.
        if (kind == null) return;
        minecraft.setScreen(new EntryDialog(this, kind, task,
                o -> tasks.replaceAll(t -> t == task ? (Task) o : t)));
    }

    private void editReward(Reward reward) {
        EntryDialog.Kind kind = EntryDialog.Kind.of(reward);
        if (kind == null) return;
        minecraft.setScreen(new EntryDialog(this, kind, reward,
                o -> rewards.replaceAll(r -> r == reward ? (Reward) o : r)));
    }

    private void save() {
        // A blank title shows an error and keeps the screen open with all edits intact.
        if (titleText.isBlank()) {
            error(Component.translatable("velvevo.error.title_required"));
            return;
        }
        String t = titleText.trim();
        Quest q = new Quest(original.id(), t, description,
                icon, original.x(), original.y(), deps, tasks, rewards, unlock, rewardOptions, taskGates, size, altIcons, repeat);
        // The edited quest goes to the server as an EditQuest payload; this method does not update
        // the local book itself.
        PacketDistributor.sendToServer(new Payloads.EditQuest(chapterId, q));
        onClose();
    }
}
