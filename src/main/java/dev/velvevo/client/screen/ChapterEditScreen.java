/*
 * Edits a chapter's fields in local state and sends them to the server as one EditChapter payload.
 * The constructor copies title, group, icon, rewards, requirements and the hide flag from the
 * chapter, or sets defaults for a new one, taking the group from the last one remembered. init
 * adds the title and group text boxes, and their responders write each edit back into the fields.
 * renderContent draws the left column and a right column that reqTop splits into rewards above and
 * requirements below. renderOverlay and mouseClicked together run the add-reward dropdown, and
 * send checks the title, posts the payload and closes unless an existing chapter was moved.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.reward.Reward;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Creates or edits a chapter: title, a group, an icon, unlock requirements
 * and chapter-level rewards. Sent to the server on save.
 */
public class ChapterEditScreen extends PanelScreen {

    /**
     * Reward row height in pixels, including a 1-pixel gap below each row.
     */
    private static final int ROW = 20;

    private final @Nullable Chapter chapter; // null = creating a new chapter
    private String titleText;
    private String group;
    private ItemStack icon;
    private final List<Reward> rewards = new ArrayList<>();
    private Fields.Text groupBox;
    /**
     * Index of the first visible reward; renderContent clamps it every frame to the current list
     * size.
     */
    private int rewardScroll;
    /**
     * While true, renderOverlay draws the reward-kind dropdown and the next click is handled by
     * the menu branch of mouseClicked.
     */
    private boolean addMenu;
    /**
     * Requirement strings such as quest:<id>, chapter:<id> or stage:<name>, optionally prefixed
     * with '!', as read by describeRequirement.
     */
    private final List<String> requires = new ArrayList<>();
    private boolean hideLocked;

    public ChapterEditScreen(QuestBookScreen parent, @Nullable Chapter chapter) {
        super(Component.translatable(chapter == null ? "velvevo.edit.new_chapter" : "velvevo.edit.chapter"),
                parent, 470, 300);
        this.chapter = chapter;
        this.titleText = chapter == null ? "" : chapter.title;
        this.group = chapter == null ? QuestBookScreen.lastGroup() : chapter.group;
        // The icon is copied, so changing it here does not alter the chapter's own stack before
        // the server applies the edit.
        this.icon = chapter == null ? new ItemStack(Items.WRITABLE_BOOK) : chapter.icon.copy();
        if (chapter != null) {
            // Rewards and requirements are copied into this screen's own lists, so adding or
            // removing entries does not change the chapter's lists.
            rewards.addAll(chapter.rewards);
            requires.addAll(chapter.requires);
            hideLocked = chapter.hideLocked;
        }
    }

    // Two columns: left = title/icon/group, right = rewards and requirements.
    private int leftW() {
        // Example: pw 470 gives (470 - 36) / 2 = 217 pixels per column.
        return (pw - 24 - 12) / 2;
    }

    /** Where the requirements block starts (below the rewards list). */
    private int reqTop() {
        int top = py + 58, bottom = py + ph - 32;
        // Example: with ph 300, the span from py + 58 to py + 268 is 210, 42% of it is 88, and the
        // requirements block starts at py + 154.
        return top + Math.max(44, (int) ((bottom - top) * 0.42f)) + 8;
    }

    private int rightX() {
        // With pw 470 this is px + 241.
        return px + 12 + leftW() + 12;
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12, w = leftW();
        Fields.Text box = new Fields.Text(font, x, py + 42, w, 20, titleText, 64)
                .hint(Component.translatable("velvevo.edit.title"));
        // The box starts from titleText and writes every change back, so text typed before a
        // re-init is kept.
        box.setResponder(s -> titleText = s);
        addRenderableWidget(box);
        // Group as a free-text box plus chips for the groups already in use.
        groupBox = new Fields.Text(font, x, py + 112, w, 18, group, 48)
                .hint(Component.translatable("velvevo.chapter.group_hint"));
        groupBox.setResponder(s -> group = s);
        addRenderableWidget(groupBox);
        setInitialFocus(box);
    }

    /** Groups declared by any existing chapter — the suggestion chips. */
    private Set<String> existingGroups() {
        // The LinkedHashSet drops repeated groups and keeps them in the order the chapters list
        // them.
        Set<String> groups = new LinkedHashSet<>();
        for (Chapter c : ClientQuestData.book.chapters) {
            if (!c.group.isBlank()) groups.add(c.group);
        }
        return groups;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = leftW();

        label(g, Component.translatable("velvevo.edit.title"), x, py + 31);
        label(g, Component.translatable("velvevo.edit.icon"), x, py + 68);
        selectBox(g, x, py + 79, w,
                icon.isEmpty() ? Component.translatable("velvevo.edit.icon_auto") : iconName(icon),
                !icon.isEmpty(), mx, my,
                () -> pickIcon(x, py + 101, w, s -> icon = s),
                () -> Ui.item(g, icon, x + 12, py + 90, 16));

        label(g, Component.translatable("velvevo.chapter.group"), x, py + 102);
        int cx = x, cy = py + 134;
        for (String grp : existingGroups()) {
            int cw = font.width(grp) + 10;
            // Chips that would run past the column edge end the row, so the remaining groups get
            // no chip.
            if (cx + cw > x + w) break;
            // The typed group is trimmed before comparing, so "Main " still highlights the "Main"
            // chip.
            boolean active = grp.equals(group.trim());
            boolean hover = mx >= cx && mx < cx + cw && my >= cy && my < cy + 12;
            Ui.fill(g, cx, cy, cw, 12,
                    active ? Ui.withAlpha(Ui.PURPLE, 112) : hover ? Ui.ROW_HOVER : Ui.ROW);
            Ui.fill(g, cx, cy, 1, 12, Ui.PURPLE);
            g.drawString(font, grp, cx + 5, cy + 2, active ? Ui.TEXT : Ui.TEXT_DIM, false);
            hit(cx, cy, cw, 12, () -> {
                group = grp;
                // Updates the text box as well, so the box and the chosen chip show the same
                // group.
                groupBox.setValue(grp);
            });
            cx += cw + 4;
        }

        if (chapter != null) {
            // Position in the chapter list, with move up/down buttons.
            List<Chapter> all = ClientQuestData.book.chapters;
            // indexOf gives -1 when the chapter is not in the current list; the max then shows it
            // as position 1.
            int pos = Math.max(0, all.indexOf(chapter)) + 1;
            label(g, Component.translatable("velvevo.chapter.order"), x, py + 160);
            Component where = Component.translatable("velvevo.chapter.order_pos", pos, all.size());
            g.drawString(font, where, x + w - font.width(where), py + 160, Ui.TEXT_DIM, false);

            int bw = (w - 4) / 2;
            // The move buttons call send with -1 or +1, which posts the whole edit together with
            // the move, and their guards stop a move past either end.
            button(g, x, py + 172, bw, 16,
                    Component.translatable("velvevo.chapter.move_up"), mx, my,
                    pos > 1 ? Ui.Style.NEUTRAL : Ui.Style.NEUTRAL,
                    () -> { if (pos > 1) send(-1); });
            button(g, x + bw + 4, py + 172, bw, 16,
                    Component.translatable("velvevo.chapter.move_down"), mx, my,
                    Ui.Style.NEUTRAL,
                    () -> { if (pos < all.size()) send(1); });

            if (mx >= x && mx < x + w && my >= py + 158 && my < py + 190) {
                tooltip(Component.translatable("velvevo.chapter.order_tip"));
            }
        }

        // --- Right column: the requirement list (works for new and existing). ---
        int reqX = rightX(), reqW = pw - 12 - (reqX - px);
        int qy = reqTop();
        Ui.header(g, font, Component.translatable("velvevo.chapter.requires"), reqX, qy, Ui.PURPLE);
        if (mx >= reqX && mx < reqX + reqW && my >= qy - 2 && my < qy + 10) {
            tooltip(Component.translatable("velvevo.chapter.requires_tip"));
        }
        // Reserve room at the bottom for the toggle + add buttons.
        int listY = qy + 13, listH = Math.max(16, py + ph - 32 - 38 - listY);
        Ui.inset(g, reqX, listY, reqW, listH);
        // Example: (63 - 2) / 14 gives 4 rows; any further requirements are only counted by the
        // "+N" label below.
        int rowsFit = Math.max(1, (listH - 2) / 14);
        for (int i = 0; i < requires.size() && i < rowsFit; i++) {
            String req = requires.get(i);
            int ry = listY + 1 + i * 14;
            Ui.fill(g, reqX + 1, ry, reqW - 2, 13, Ui.ROW);
            // The icon is chosen by prefix, so a negated "!quest:" entry and any stage entry both
            // get the lock icon.
            Icon ic = req.startsWith("quest:") ? Icon.BOOK
                    : req.startsWith("chapter:") ? Icon.STAR : Icon.LOCK;
            ic.draw(g, reqX + 4, ry + 3, 1, Ui.PURPLE);
            g.drawString(font, Ui.ellipsize(font, describeRequirement(req).getString(), reqW - 30),
                    reqX + 14, ry + 3, Ui.TEXT, false);
            final int idx = i;
            iconButton(g, reqX + reqW - 14, ry + 1, 12, 11,
                    Icon.CROSS, Component.empty(), mx, my, Ui.Style.DANGER, Ui.RED,
                    () -> requires.remove(idx));
        }
        if (requires.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font,
                            Component.translatable("velvevo.chapter.requires_none").getString(), reqW - 8),
                    reqX + 4, listY + 4, Ui.TEXT_MUTED, false);
        } else if (requires.size() > rowsFit) {
            g.drawString(font, "+" + (requires.size() - rowsFit),
                    reqX + reqW - 30, listY + listH - 10, Ui.TEXT_MUTED, false);
        }
        // Example: reqW is 217 for pw 470, so each of the three buttons is 69 wide; they sit at
        // listY + listH + 4, with the toggle 19 pixels below them.
        int bw3 = (reqW - 8) / 3, by3 = listY + listH + 4;
        iconButton(g, reqX, by3, bw3, 15, Icon.PLUS,
                Component.translatable("velvevo.chapter.req_quest"), mx, my,
                Ui.Style.NEUTRAL, Ui.ACCENT,
                () -> Pickers.quests(this, java.util.Set.of(), q -> addRequirement("quest:" + q.id())));
        iconButton(g, reqX + bw3 + 4, by3, bw3, 15, Icon.PLUS,
                Component.translatable("velvevo.chapter.req_chapter"), mx, my,
                Ui.Style.NEUTRAL, Ui.GOLD,
                () -> Pickers.chapters(this, chapter == null ? java.util.Set.of() : java.util.Set.of(chapter.id),
                        c -> addRequirement("chapter:" + c.id)));
        iconButton(g, reqX + 2 * (bw3 + 4), by3, bw3, 15, Icon.PLUS,
                Component.translatable("velvevo.chapter.req_stage"), mx, my,
                Ui.Style.NEUTRAL, Ui.PURPLE,
                () -> Pickers.stages(this, s -> addRequirement("stage:" + s)));
        toggle(g, reqX, by3 + 19, hideLocked,
                Component.translatable("velvevo.chapter.hide_locked"), mx, my,
                () -> hideLocked = !hideLocked);

        int rx = rightX(), rw = pw - 12 - (rx - px);
        String rewardsTitle = Component.translatable("velvevo.chapter.rewards").getString();
        Ui.header(g, font, Component.literal(Ui.ellipsize(font, rewardsTitle, rw - 80 - 12)),
                rx, py + 31, Ui.GOLD);
        // The full title appears as a tooltip only when it is wider than the rw - 92 pixels it was
        // ellipsized to.
        if (font.width(rewardsTitle) > rw - 92 && mx >= rx && mx < rx + rw - 84
                && my >= py + 29 && my < py + 41) {
            tooltip(Component.literal(rewardsTitle));
        }
        iconButton(g, rx + rw - 80, py + 28, 80, 14, Icon.PLUS,
                Component.translatable("velvevo.edit.add"), mx, my, Ui.Style.NEUTRAL, Ui.GOLD,
                () -> addMenu = true);
        var rewardsHint = Component.translatable("velvevo.chapter.rewards_hint");
        g.drawString(font, Ui.ellipsize(font, rewardsHint.getString(), rw),
                rx, py + 46, Ui.TEXT_MUTED, false);

        // The reward box ends 8 pixels above the requirements header; with the earlier numbers it
        // is 88 pixels high.
        int boxY = py + 58, boxH = reqTop() - 8 - boxY;
        Ui.inset(g, rx, boxY, rw, boxH);
        // Example: (88 - 2) / 20 gives 4 visible rows.
        int rows = (boxH - 2) / ROW;
        // Example: 6 rewards with 4 rows limits the scroll to 0 to 2; after a removal the next
        // frame pulls it back in range.
        rewardScroll = Mth.clamp(rewardScroll, 0, Math.max(0, rewards.size() - rows));
        for (int i = 0; i < rows && i + rewardScroll < rewards.size(); i++) {
            Reward reward = rewards.get(i + rewardScroll);
            int ry = boxY + 1 + i * ROW;
            boolean hover = mx >= rx + 1 && mx < rx + rw - 38 && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, rx + 1, ry, rw - 2, ROW - 1, hover ? Ui.ROW_HOVER : Ui.ROW);
            if (hover) Ui.fill(g, rx + 1, ry, 2, ROW - 1, Ui.GOLD);
            Ui.item(g, ClientText.rewardIcon(reward), rx + 12, ry + 9, 14);
            g.drawString(font, Ui.ellipsize(font, ClientText.reward(reward).getString(), rw - 64),
                    rx + 23, ry + 6, Ui.TEXT, false);
            // The click area stops 40 pixels short of the right edge so that the pencil and cross
            // buttons get their own clicks.
            hit(rx + 1, ry, rw - 40, ROW - 1, () -> edit(reward));
            iconButton(g, rx + rw - 35, ry + 3, 15, ROW - 7, Icon.PENCIL, Component.empty(),
                    mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> edit(reward));
            iconButton(g, rx + rw - 18, ry + 3, 15, ROW - 7, Icon.CROSS, Component.empty(),
                    mx, my, Ui.Style.DANGER, Ui.RED, () -> rewards.remove(reward));
        }
        if (rewards.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.edit.empty"),
                    rx + 6, boxY + 7, Ui.TEXT_MUTED, false);
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, () -> send(0));
        button(g, px + pw - 12 - 80 - 86, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
        if (chapter != null) {
            iconButton(g, px + 12, by, 80, 16, Icon.TRASH,
                    Component.translatable("velvevo.edit.delete"), mx, my, Ui.Style.DANGER, 0xFFFFB3BA,
                    () -> minecraft.setScreen(new ConfirmScreen(yes -> {
                        if (yes) PacketDistributor.sendToServer(
                                new Payloads.DeleteChapter(chapter.id));
                        minecraft.setScreen(parent);
                    }, Component.translatable("velvevo.confirm.delete_chapter"),
                            Component.literal(chapter.title))));
        }
    }

    /**
     * The dropdown shows the kinds in this array's order, and renderOverlay and mouseClicked both
     * map row i to entry i.
     */
    private static final EntryDialog.Kind[] REWARD_KINDS = EntryDialog.Kind.rewardKinds().toArray(new EntryDialog.Kind[0]);

    private int menuX() {
        // Right-aligns the 130-pixel dropdown with the right edge of the right column, under the
        // add button.
        return rightX() + (pw - 12 - (rightX() - px)) - 130;
    }

    @Override
    protected void renderOverlay(GuiGraphics g, int mx, int my) {
        if (!addMenu) return;
        g.pose().pushPose();
        // Lifts the dropdown above the widgets and lists drawn beneath it.
        g.pose().translate(0, 0, 400);
        int x = menuX(), y = py + 44, w = 130;
        Ui.card(g, x, y, w, REWARD_KINDS.length * 16 + 6);
        for (int i = 0; i < REWARD_KINDS.length; i++) {
            int iy = y + 3 + i * 16;
            boolean hover = mx >= x && mx < x + w && my >= iy && my < iy + 16;
            if (hover) {
                Ui.fill(g, x + 2, iy, w - 4, 16, Ui.ROW_HOVER);
                Ui.fill(g, x + 2, iy, 2, 16, Ui.GOLD);
            }
            g.drawString(font, Component.translatable("velvevo.dialog." + REWARD_KINDS[i].name().toLowerCase(java.util.Locale.ROOT)),
                    x + 10, iy + 4, hover ? Ui.TEXT : Ui.TEXT_DIM, false);
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (addMenu) {
            // Any click while the menu is open closes it and is consumed, even one outside the
            // menu.
            addMenu = false;
            // py + 47 is the top of the first menu row (py + 44 plus 3); a click 35 pixels below
            // it picks kind index 2.
            int x = menuX(), y = py + 47;
            if (mx >= x && mx < x + 130 && my >= y && my < y + REWARD_KINDS.length * 16) {
                EntryDialog.Kind kind = REWARD_KINDS[(int) ((my - y) / 16)];
                minecraft.setScreen(new EntryDialog(this, kind, null,
                        o -> rewards.add((Reward) o)));
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Any scroll right of rightX moves the reward list, including over the requirements; the
        // upper limit is applied on the next render.
        if (mx >= rightX() && sy != 0) {
            rewardScroll = Math.max(0, rewardScroll + (sy > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    private void edit(Reward reward) {
        EntryDialog.Kind kind = EntryDialog.Kind.of(reward);
        // Rewards whose kind has no dialog are not editable, and nothing opens.
        if (kind == null) return;
        minecraft.setScreen(new EntryDialog(this, kind, reward,
                o -> rewards.replaceAll(r -> r == reward ? (Reward) o : r)));
    }

    /** Append an unlock requirement (no-op if it is already in the list). */
    private void addRequirement(String req) {
        if (!requires.contains(req)) requires.add(req);
    }

    /** Human-readable form of a `quest:`/`chapter:`/`stage:` requirement, optionally negated with `!`. */
    public static Component describeRequirement(String req) {
        // Negation recurses: "!quest:a" wraps the description of "quest:a", and "!!x" nests it
        // twice.
        if (req.startsWith("!")) {
            return Component.translatable(
                    "velvevo.req.not", describeRequirement(req.substring(1)));
        }
        QuestBook book = ClientQuestData.book;
        if (req.startsWith("quest:")) {
            // substring(6) strips "quest:"; an unknown quest ID is shown as it is.
            Quest q = book.quest(req.substring(6));
            return Component.translatable(
                    "velvevo.chapter.req.quest", q == null ? req.substring(6) : q.title());
        }
        if (req.startsWith("chapter:")) {
            // substring(8) strips "chapter:"; an unknown chapter ID is shown as it is.
            Chapter c = book.chapter(req.substring(8));
            return Component.translatable(
                    "velvevo.chapter.req.chapter", c == null ? req.substring(8) : c.title);
        }
        // Anything else is shown as a stage: "stage:nether" shows "nether", and a string with no
        // known prefix is shown whole.
        return Component.translatable(
                "velvevo.chapter.req.stage", req.startsWith("stage:") ? req.substring(6) : req);
    }

    private void send(int move) {
        // A blank title blocks both saving and moving.
        if (titleText.isBlank()) {
            error(Component.translatable("velvevo.error.title_required"));
            return;
        }
        // A new chapter is sent with an empty ID, and List.copyOf keeps later edits on this screen
        // out of the payload.
        PacketDistributor.sendToServer(new Payloads.EditChapter(
                chapter == null ? "" : chapter.id, titleText.trim(), icon,
                group.trim(), move, List.copyOf(rewards),
                new Payloads.EditChapter.ChapterLock(List.copyOf(requires), hideLocked)));
        QuestBookScreen.rememberGroup(group.trim());
        // After a move the screen stays open, so the chapter can be moved again; a plain save
        // closes it.
        if (move == 0 || chapter == null) {
            onClose();
        }
    }
}
