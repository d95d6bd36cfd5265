/*
 * Lets the user create or edit one custom achievement and send it to the server. The constructor
 * copies an AchievementDef into mutable fields. The text boxes built in init write back into those
 * fields, and renderContent redraws the rest of the form each frame and registers its click
 * handlers. Pickers opened from those handlers set fields such as icon, parentId or target and
 * return to this screen. Save checks the id and target, builds a new def from the fields, encodes
 * it to JSON with the def's codec and sends it with the old id, which is empty for a new entry.
 */
package dev.velvevo.client.content;

import com.mojang.serialization.JsonOps;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.PickerScreen;
import dev.velvevo.client.screen.Pickers;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.CustomContent;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * New or edit one achievement: icon, frame, parent (or a background when it
 * has none), description, and the trigger (what completes it) — sent to the
 * server on save.
 */
public class AchievementEditorScreen extends PanelScreen {

    /**
     * True for create, and also for edit when no achievement has the given id. It makes oldId
     * empty and hides the delete button.
     */
    private final boolean isNew;
    /**
     * The id the achievement had when the screen opened. It is sent with save and delete, and
     * pickParent uses it so that descendants stored under that id are still found after the id box
     * is changed.
     */
    private final String oldId;

    /**
     * Working copy of every def field; build reads them all back, so a widget or picker only needs
     * to assign one of these.
     */
    private String id, title, description, icon, frame, parentId, background, trigger, target;
    private int count, xp;
    private boolean hidden, announce, toast;
    /**
     * Once true, typing a title no longer regenerates the id. It starts true for existing
     * achievements so that their id is never rewritten from the title.
     */
    private boolean idEdited;
    /**
     * Set only around the programmatic setValue in the title responder, so the id box's responder
     * can tell that change apart from user typing.
     */
    private boolean updatingId;
    private Fields.Text idBox;

    /**
     * Starts from a free id based on "new_achievement" and parents the new def under the last
     * achievement in the current list, if there is one.
     */
    public static AchievementEditorScreen create(Screen parent) {
        ContentDefs.AchievementDef def = ContentDefs.AchievementDef.create(freeId("new_achievement"));
        List<ContentDefs.AchievementDef> all = CustomContent.current().achievements();
        if (!all.isEmpty()) def = with(def, all.get(all.size() - 1).id());   // nest under the latest
        return new AchievementEditorScreen(parent, def, true);
    }

    /**
     * An unknown id falls back to a fresh def with that id, opened as new.
     */
    public static AchievementEditorScreen edit(Screen parent, String id) {
        ContentDefs.AchievementDef def = CustomContent.current().achievement(id);
        return new AchievementEditorScreen(parent,
                def == null ? ContentDefs.AchievementDef.create(id) : def, def == null);
    }

    /**
     * Copies every field of d unchanged except the parent.
     */
    private static ContentDefs.AchievementDef with(ContentDefs.AchievementDef d, String parent) {
        return new ContentDefs.AchievementDef(d.id(), d.title(), d.description(), d.icon(), d.frame(),
                parent, d.background(), d.trigger(), d.target(), d.count(), d.hidden(), d.announce(), d.toast(), d.xp());
    }

    /**
     * Adds _2, _3 and so on until no current achievement has the id. For example, if
     * new_achievement and new_achievement_2 exist, the result is new_achievement_3.
     */
    private static String freeId(String base) {
        String id = base;
        int i = 2;
        while (CustomContent.current().achievement(id) != null) id = base + "_" + i++;
        return id;
    }

    private AchievementEditorScreen(Screen parent, ContentDefs.AchievementDef d, boolean isNew) {
        super(Component.translatable("velvevo.achievement.editor.title"), parent, 540, 330);
        this.isNew = isNew;
        this.oldId = isNew ? "" : d.id();
        this.id = d.id();
        this.title = d.title();
        this.description = d.description();
        this.icon = d.icon();
        this.frame = d.frame();
        this.parentId = d.parent();
        this.background = d.background();
        this.trigger = d.trigger();
        this.target = d.target();
        this.count = d.count();
        this.xp = d.xp();
        this.hidden = d.hidden();
        this.announce = d.announce();
        this.toast = d.toast();
        // New achievements start with an id that follows the title until the user edits the id box
        // directly.
        this.idEdited = !isNew;
    }

    /**
     * A blank title becomes "Achievement", and title and description are trimmed. The id is used
     * as typed, but the box filter limits it to lowercase letters, digits and underscores.
     */
    private ContentDefs.AchievementDef build() {
        return new ContentDefs.AchievementDef(id, title.isBlank() ? "Achievement" : title.trim(), description.trim(), icon,
                frame, parentId, background, trigger, target, count, hidden, announce, toast, xp);
    }

    /**
     * Fixed width of the left column; rightX and rightW derive the right column from it.
     */
    private int leftW() { return 236; }

    @Override
    protected void init() {
        super.init();
        int x = px + 12;
        Fields.Text t = new Fields.Text(font, x, py + 40, leftW(), 16, title, 64)
                .hint(Component.translatable("velvevo.achievement.editor.title_hint"));
        t.setResponder(s -> {
            title = s;
            // The id is rederived from every title change only until the id box has been edited,
            // and only after the box exists.
            if (!idEdited && idBox != null) {
                updatingId = true;
                idBox.setValue(ContentDefs.idFrom(s));
                updatingId = false;
            }
        });
        addRenderableWidget(t);

        // The id box starts right after the "velvevo:achievements/" prefix that renderContent draws
        // on the same row.
        int ix = x + font.width("velvevo:achievements/") + 2;
        idBox = new Fields.Text(font, ix, py + 62, leftW() - (ix - x), 14, id, 48);
        // The empty string passes this filter, so a cleared id is possible; save rejects it.
        idBox.setFilter(s -> s.matches("[a-z0-9_]*"));
        // Every keystroke updates id. Manual edits mark the id as user-chosen, but the
        // title-driven setValue does not, because updatingId is true at that point.
        idBox.setResponder(s -> { id = s; if (!updatingId) idEdited = true; });
        addRenderableWidget(idBox);

        Fields.Area desc = new Fields.Area(font, x, py + 96, leftW(), 44,
                Component.translatable("velvevo.achievement.editor.desc_hint"), description);
        desc.setCharacterLimit(200);
        // The area may contain line breaks, but the stored description is kept on one line by
        // turning each one into a space.
        desc.setValueListener(s -> description = s.replace('\n', ' '));
        addRenderableWidget(desc);

        int rx = rightX();
        // Unlock count for the "collect N items" trigger (sits in the trigger row).
        if ("obtain".equals(trigger)) {
            Fields.Text c = new Fields.Text(font, rx + rightW() - 60, py + 184, 60, 16, String.valueOf(count), 5);
            c.setFilter(s -> s.matches("[0-9]*"));
            // The filter allows digits only and the box holds at most 5 of them, so parseInt
            // cannot fail. An empty box counts as 1, and "0" becomes 1 while 99999 becomes 10000.
            c.setResponder(s -> count = s.isEmpty() ? 1 : Mth.clamp(Integer.parseInt(s), 1, 10000));
            addRenderableWidget(c);
        }
        // XP field (left column, above the toggles).
        Fields.Text xpBox = new Fields.Text(font, x + leftW() - 70, py + 236, 70, 16, String.valueOf(xp), 6);
        xpBox.setFilter(s -> s.matches("[0-9]*"));
        // Same scheme as the count box: empty means 0, and 6 digits at most, so 999999 is clamped
        // to 100000.
        xpBox.setResponder(s -> xp = s.isEmpty() ? 0 : Mth.clamp(Integer.parseInt(s), 0, 100000));
        addRenderableWidget(xpBox);
    }

    private int rightX() { return px + 12 + leftW() + 16; }
    /**
     * Whatever is left of the panel width after both 12-pixel margins, the left column and the
     * 16-pixel gap. With a 540-wide panel that is 540 - 24 - 236 - 16 = 264.
     */
    private int rightW() { return pw - 24 - leftW() - 16; }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int lw = leftW();

        label(g, Component.translatable("velvevo.achievement.editor.name"), x, py + 29);
        g.drawString(font, "velvevo:achievements/", x, py + 65, Ui.TEXT_MUTED, false);
        label(g, Component.translatable("velvevo.achievement.editor.description"), x, py + 84);

        label(g, Component.translatable("velvevo.achievement.editor.icon"), x, py + 148);
        ItemStack iconStack = stack(icon);
        selectBox(g, x, py + 160, lw, iconStack, iconStack.getHoverName(), mx, my,
                () -> Pickers.items(this, s -> icon = BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));

        label(g, Component.translatable("velvevo.achievement.editor.frame"), x, py + 190);
        // Splits the column for the frame buttons with 4-pixel gaps. With lw = 236, fw = (236 - 8)
        // / 3 = 76, so three buttons start at x, x + 80 and x + 160 and end exactly at x + 236.
        int fw = (lw - 8) / 3;
        for (int i = 0; i < ContentDefs.FRAMES.size(); i++) {
            String f = ContentDefs.FRAMES.get(i);
            button(g, x + i * (fw + 4), py + 202, fw, 16, Component.translatable("velvevo.achievement.frame." + f), mx, my,
                    f.equals(frame) ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> frame = f);
        }

        // XP label (the Fields.Text is created in init).
        label(g, Component.translatable("velvevo.achievement.editor.xp"), x, py + 240);

        // Hidden · Announce · Toast — the achievement's other rules.
        int ty = py + 260;
        toggle(g, x, ty, announce, Component.translatable("velvevo.achievement.editor.announce"), mx, my,
                () -> announce = !announce);
        toggle(g, x + lw / 2 + 4, ty, toast, Component.translatable("velvevo.achievement.editor.toast"), mx, my,
                () -> toast = !toast);
        toggle(g, x, ty + 18, hidden, Component.translatable("velvevo.achievement.editor.hidden"), mx, my,
                () -> hidden = !hidden);
        // The hidden toggle's tooltip area is the left half of the column, from ty + 16 to ty +
        // 32.
        if (mx >= x && mx < x + lw / 2 && my >= ty + 16 && my < ty + 32) {
            tooltip(Component.translatable("velvevo.achievement.editor.hidden_tip"));
        }

        // ── right column ─────────────────────────────────────────────────────
        int rx = rightX();
        int rw = rightW();
        toastPreview(g, rx, py + 28, rw);

        // Parent, or a background when there is none.
        int y = py + 68;
        label(g, Component.translatable("velvevo.achievement.editor.parent"), rx, y);
        y += 12;
        // Parent: a card browser (icon + title, optional).
        ContentDefs.AchievementDef pd = parentId.isBlank() ? null : CustomContent.current().achievement(parentId);
        Component pText = pd == null ? Component.translatable("velvevo.achievement.editor.no_parent")
                : Component.literal(pd.title());
        selectBox(g, rx, y, rw - 26, pd == null ? new ItemStack(Items.MAP) : stack(pd.icon()), pText, mx, my,
                this::pickParent);
        // Clearing the parent makes this a root, which switches the section below to the
        // background choice.
        iconButton(g, rx + rw - 22, y, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> parentId = "");
        y += 26;
        if (parentId.isBlank()) {
            // No parent → pick a background texture for this root.
            label(g, Component.translatable("velvevo.achievement.editor.background"), rx, y + 4);
            int bs = 16;
            int bx = rx + font.width(Component.translatable("velvevo.achievement.editor.background")) + 8;
            for (String b : ContentDefs.BACKGROUNDS) {
                // Backgrounds that would run past the right column's edge are not drawn, and they
                // get no click area either.
                if (bx + bs > rx + rw) break;
                TexturePickerScreen.draw(g, "minecraft:block/" + b, bx, y, bs);
                // The selected background gets a 1-pixel gold outline just outside its 16x16 tile.
                if (b.equals(background)) {
                    Ui.fill(g, bx - 1, y - 1, bs + 2, 1, Ui.GOLD);
                    Ui.fill(g, bx - 1, y + bs, bs + 2, 1, Ui.GOLD);
                    Ui.fill(g, bx - 1, y, 1, bs, Ui.GOLD);
                    Ui.fill(g, bx + bs, y, 1, bs, Ui.GOLD);
                }
                hit(bx, y, bs, bs, () -> background = b);
                bx += bs + 3;
            }
            y += bs + 6;
        } else {
            y += hintLines(g, Component.translatable("velvevo.achievement.editor.child_hint"), rx, y, rw);
        }

        // Trigger.
        y = py + 148;
        label(g, Component.translatable("velvevo.achievement.editor.trigger"), rx, y);
        List<Component> labels = new ArrayList<>();
        for (String t : ContentDefs.TRIGGERS) labels.add(Component.translatable("velvevo.achievement.trigger." + t));
        // A trigger not in the list gives indexOf -1, so the first label is shown as selected.
        int sel = Math.max(0, ContentDefs.TRIGGERS.indexOf(trigger));
        dropdown(g, rx, y + 12, rw, 16, labels.get(sel), labels, sel, mx, my, index -> {
            String next = ContentDefs.TRIGGERS.get(index);
            // A target that fits one trigger kind means nothing to another, so it is cleared.
            // rebuildWidgets adds or removes the count box, which only obtain uses.
            if (!next.equals(trigger)) { trigger = next; target = ""; rebuildWidgets(); }
        });

        y += 36;
        if ("manual".equals(trigger)) {
            hintLines(g, Component.translatable("velvevo.achievement.trigger.manual.hint",
                    "velvevo:achievements/" + id), rx, y, rw);
        } else {
            boolean obtain = "obtain".equals(trigger);
            // For obtain, the box is narrowed so that the "×" mark and the 60-pixel count field
            // fit on the same row.
            selectBox(g, rx, y, obtain ? rw - 66 : rw, targetIcon(), targetName(), mx, my, this::pickTarget);
            if (obtain) g.drawString(font, "×", rx + rw - 72, y + 7, Ui.TEXT_DIM, false);
            y += 28;
            hintLines(g, Component.translatable("velvevo.achievement.trigger." + trigger + ".hint"), rx, y, rw);
        }

        // Footer.
        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.back"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
        if (!isNew) {
            iconButton(g, px + pw - 12 - 190, by, 20, 16, Icon.TRASH, Component.empty(), mx, my,
                    Ui.Style.DANGER, 0xFFFFB3BA, this::delete);
            // Same rectangle as the trash button drawn just above, so the tooltip shows only while
            // hovering it.
            if (mx >= px + pw - 12 - 190 && mx < px + pw - 12 - 190 + 20 && my >= by && my < by + 16) {
                tooltip(Component.translatable("velvevo.achievement.delete"));
            }
        }
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.achievement.editor.note").getString(), pw - 230),
                x, by + 4, Ui.TEXT_MUTED, false);
    }

    /** A mini achievement toast preview, at the top of the right column. */
    private void toastPreview(GuiGraphics g, int x, int y, int w) {
        int h = 32;
        // The colour follows the frame, and any frame other than goal or challenge uses the
        // yellow.
        int frameColor = switch (frame) {
            case "goal" -> 0xFF5FB0FF;
            case "challenge" -> 0xFFC56BFF;
            default -> 0xFFFFE34D;
        };
        Ui.fill(g, x, y, w, h, 0xFF202020);
        Ui.fill(g, x + 1, y + 1, w - 2, h - 2, 0xFF2E2E2E);
        Ui.fill(g, x, y, w, 1, 0xFF6A6A6A);
        Ui.inset(g, x + 6, y + 6, 20, 20, 0xFF151515);
        g.renderItem(stack(icon), x + 8, y + 8);
        g.drawString(font, Component.translatable("velvevo.achievement.toast." + frame), x + 32, y + 7, frameColor, false);
        g.drawString(font, Ui.ellipsize(font, title.isBlank() ? "Achievement" : title, w - 40), x + 32, y + 18,
                0xFFFFFFFF, false);
    }

    /**
     * Wraps text to width w and draws at most 5 lines, 10 pixels apart. It returns the height used
     * plus 4, so 3 lines give 34.
     */
    private int hintLines(GuiGraphics g, Component text, int x, int y, int w) {
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < Math.min(5, lines.size()); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        }
        return Math.min(5, lines.size()) * 10 + 4;
    }

    /**
     * An id that does not parse, or that names no registered item, shows as a barrier instead of
     * failing.
     */
    private static ItemStack stack(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
            return new ItemStack(BuiltInRegistries.ITEM.get(rl));
        }
        return new ItemStack(Items.BARRIER);
    }

    private ItemStack targetIcon() {
        if (target.isBlank()) return ItemStack.EMPTY;
        return switch (trigger) {
            case "obtain", "consume" -> stack(target);
            case "place" -> ClientText.blockIcon(target);
            case "kill" -> new ItemStack(Items.IRON_SWORD);
            case "dimension" -> new ItemStack(Items.OBSIDIAN);
            case "biome" -> new ItemStack(Items.GRASS_BLOCK);
            case "quest" -> {
                Quest q = ClientQuestData.book.quest(target);
                // A missing quest, or one without an icon, falls back to a writable book.
                yield q == null || q.icon().isEmpty() ? new ItemStack(Items.WRITABLE_BOOK) : q.icon();
            }
            default -> ItemStack.EMPTY;
        };
    }

    private Component targetName() {
        // Until a target is chosen, the box shows a "choose" prompt.
        if (target.isBlank()) return Component.translatable("velvevo.dialog.choose");
        ResourceLocation rl = ResourceLocation.tryParse(target);
        return switch (trigger) {
            case "obtain", "consume" -> stack(target).getHoverName();
            case "place" -> ClientText.blockName(target);
            // A target that does not parse as a resource location is shown as raw text.
            case "kill" -> rl == null ? Component.literal(target) : ClientText.entityName(rl);
            case "dimension" -> rl == null ? Component.literal(target) : ClientText.pretty(rl);
            case "biome" -> ClientText.biomeName(target);
            case "quest" -> {
                Quest q = ClientQuestData.book.quest(target);
                yield Component.literal(q == null ? target : q.title());
            }
            default -> Component.literal(target);
        };
    }

    /**
     * Opens the picker for the current trigger. Each picker writes its result into target in the
     * form that targetIcon and targetName read back. Manual and unknown triggers do nothing.
     */
    private void pickTarget() {
        switch (trigger) {
            case "obtain", "consume" -> Pickers.items(this, s ->
                    target = BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
            case "place" -> Pickers.blocks(this, s -> target = s);
            case "kill" -> Pickers.entities(this, r -> target = r.toString());
            case "dimension" -> Pickers.dimensions(this, r -> target = r.toString());
            case "biome" -> Pickers.biomes(this, s -> target = s);
            case "quest" -> Pickers.quests(this, Set.of(), q -> target = q.id());
            default -> { }
        }
    }

    private void pickParent() {
        List<ContentDefs.AchievementDef> all = CustomContent.current().achievements();
        Set<String> blocked = new HashSet<>();
        // A new achievement is blocked by its current id; an existing one by its stored id, which
        // its children reference.
        blocked.add(oldId.isEmpty() ? id : oldId);
        boolean grew = true;
        // Repeats passes until one adds nothing, because the list order may put a grandchild
        // before its parent. For example, if C's parent is B and B's parent is A, editing A blocks
        // B and then C, possibly over two passes.
        while (grew) {   // never pick a descendant — it would make a cycle
            grew = false;
            for (ContentDefs.AchievementDef a : all) {
                // Set.add returns false for ids already blocked, so grew only flags new additions.
                // The loop stops because the set cannot grow beyond the list.
                if (blocked.contains(a.parent()) && blocked.add(a.id())) grew = true;
            }
        }
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        for (ContentDefs.AchievementDef a : all) {
            if (blocked.contains(a.id())) continue;
            entries.add(new PickerScreen.Entry<>(a.id(), stack(a.icon()), Component.literal(a.title()), a.id()));
        }
        // Only achievements that are neither this one nor its descendants are offered; choosing
        // one sets parentId.
        minecraft.setScreen(new PickerScreen<>(this, Component.translatable("velvevo.achievement.editor.parent"),
                entries, PickerScreen.Mode.LIST, p -> parentId = p, null));
    }

    private void save() {
        // An invalid id, or a missing target for any trigger other than manual, makes save return
        // silently; nothing is sent and the screen stays open.
        if (id.isBlank() || !ContentDefs.ID.matcher(id).matches()) return;
        if (!"manual".equals(trigger) && target.isBlank()) return;
        String json = ContentDefs.AchievementDef.CODEC
                .encodeStart(JsonOps.INSTANCE, build()).getOrThrow().toString();
        // An empty oldId marks a new entry; otherwise it tells the server which stored achievement
        // this JSON replaces.
        PacketDistributor.sendToServer(new Payloads.EditContent(Payloads.EditContent.ACHIEVEMENT, json, oldId));
        onClose();
    }

    private void delete() {
        // Confirming sends the delete for oldId and goes straight back to the parent screen;
        // cancelling returns to this editor with its edits intact.
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                PacketDistributor.sendToServer(new Payloads.EditContent(Payloads.EditContent.DELETE_ACHIEVEMENT, oldId, ""));
                minecraft.setScreen(parent);
            } else {
                minecraft.setScreen(this);
            }
        }, Component.translatable("velvevo.achievement.delete_confirm"), Component.literal(title)));
    }
}
