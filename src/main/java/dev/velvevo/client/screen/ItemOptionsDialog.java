/*
 * Edits the durability, enchantments and name of one item, in a mode set by the constructor used.
 * Task mode seeds its state from an ItemConditions and on save returns a new ItemConditions.
 * Reward mode copies a stack, reads its damage, enchantments and custom name, and on save returns
 * a rebuilt stack. The fields durability, enchantMode, enchants and name are the working state:
 * the text widget and the dropdown and button callbacks write them each frame, and finish reads
 * them once before closing. The enchantment list is redrawn from the map every frame, scrolled by
 * mouseScrolled and clamped while rendering.
 */
package dev.velvevo.client.screen;

import dev.velvevo.quest.task.ItemConditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/**
 * Item options: durability, enchantment rules, custom name. Used in two
 * modes — task items (conditions an item must satisfy) and rewards (an exact
 * version of the item is built).
 */
public class ItemOptionsDialog extends PanelScreen {

    /**
     * Task steps are minimum percentages; durabilityLabel shows 0 as "any" and 100 as "full".
     */
    private static final int[] TASK_DURABILITY = {0, 25, 50, 75, 90, 100};
    /**
     * Reward steps are exact percentages, with 100 shown as a new item. If the current value is
     * not among them, the dropdown highlights the first step but its header still shows the real
     * value.
     */
    private static final int[] REWARD_DURABILITY = {100, 90, 75, 50, 25, 10, 1};
    /**
     * A dropdown index maps straight into this array. Only "specific" shows the enchantment list
     * in task mode and exports enchantments on save.
     */
    private static final String[] ENCHANT_MODES = {"any", "enchanted", "plain", "specific"};
    /**
     * Pixel height shared by dropdowns, list rows and buttons, and the unit the list scrolls by.
     */
    private static final int ROW = 16;

    /**
     * Selects the mode; exactly one of onConditions and onStack is set, matching it.
     */
    private final boolean reward;
    private final ItemStack item;
    @Nullable private final Consumer<ItemConditions> onConditions;
    @Nullable private final Consumer<ItemStack> onStack;

    private int durability;
    private String enchantMode;
    /**
     * Holder to level; insertion order sets the row order in the list and the order of the
     * exported requirement map.
     */
    private final Map<Holder<Enchantment>, Integer> enchants = new LinkedHashMap<>();
    private String name;
    /**
     * Index of the first visible list row; scrolling may push it past the end, and rendering
     * clamps it back.
     */
    private int scroll;

    /**
     * Task mode; the item is kept as given and is only displayed and tested for applicable
     * enchantments.
     */
    public ItemOptionsDialog(Screen parent, ItemStack item, ItemConditions current, Consumer<ItemConditions> onDone) {
        super(Component.translatable("velvevo.itemopt.title_task"), parent, 360, 280);
        this.reward = false;
        this.item = item;
        this.onConditions = onDone;
        this.onStack = null;
        this.durability = current.minDurability();
        this.enchantMode = current.enchant();
        this.name = current.name();
        var lookup = enchantLookup();
        // Without a loaded level there is no registry lookup, so the map starts empty.
        if (lookup != null) {
            for (var e : current.enchantments().entrySet()) {
                // Ids that do not parse, or that name no registered enchantment, are left out.
                ResourceLocation rl = ResourceLocation.tryParse(e.getKey());
                if (rl == null) continue;
                lookup.get(ResourceKey.create(Registries.ENCHANTMENT, rl))
                        .ifPresent(h -> enchants.put(h, e.getValue()));
            }
        }
    }

    /**
     * Reward mode; enchantMode is fixed to "specific" so the list is always shown.
     */
    public ItemOptionsDialog(Screen parent, ItemStack stack, Consumer<ItemStack> onDone) {
        super(Component.translatable("velvevo.itemopt.title_reward"), parent, 360, 280);
        this.reward = true;
        this.item = stack.copy();
        this.onConditions = null;
        this.onStack = onDone;
        this.durability = ItemConditions.durabilityPercent(stack);
        this.enchantMode = "specific";
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        this.name = custom == null ? "" : custom.getString();
        for (var e : ItemConditions.enchantmentsOf(stack).entrySet()) {
            enchants.put(e.getKey(), e.getIntValue());
        }
    }

    /**
     * Null when the client has no level, which callers treat as "no enchantments available".
     */
    @Nullable
    private static HolderLookup.RegistryLookup<Enchantment> enchantLookup() {
        var level = Minecraft.getInstance().level;
        return level == null ? null : level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
    }

    /**
     * Returns registered enchantments not yet in the map, sorted case-insensitively by display
     * name. An empty item or a book accepts every enchantment; otherwise canEnchant filters. It
     * runs every frame, and the add button acts on the snapshot from that frame.
     */
    private List<Holder<Enchantment>> applicable() {
        List<Holder<Enchantment>> out = new ArrayList<>();
        var lookup = enchantLookup();
        if (lookup == null) return out;
        boolean any = item.isEmpty() || item.is(Items.BOOK) || item.is(Items.ENCHANTED_BOOK);
        lookup.listElements().forEach(h -> {
            if (enchants.containsKey(h)) return;
            if (any || h.value().canEnchant(item)) out.add(h);
        });
        out.sort((a, b) -> a.value().description().getString()
                .compareToIgnoreCase(b.value().description().getString()));
        return out;
    }

    /**
     * Task mode always shows the durability row; reward mode shows it only for damageable items.
     */
    private boolean showDurability() {
        return !reward || item.isDamageableItem();
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12, w = pw - 24;
        // The name field is created from the current name each time init runs, so its text
        // survives a resize; each edit writes name.
        Fields.Text n = new Fields.Text(font, x + 110, py + ph - 52, w - 110, 18, name, 64)
                .hint(Component.translatable(reward ? "velvevo.itemopt.name_hint_reward" : "velvevo.itemopt.name_hint_task"));
        n.setResponder(s -> name = s);
        addRenderableWidget(n);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        int y = py + 28;
        // Item preview row
        Ui.inset(g, x, y, w, 22, Ui.DEEPER);
        if (!item.isEmpty()) {
            g.renderItem(item, x + 4, y + 3);
            g.renderItemDecorations(font, item, x + 4, y + 3);
        }
        g.drawString(font, Ui.ellipsize(font,
                item.isEmpty() ? Component.translatable("velvevo.itemopt.any_item").getString()
                        : item.getHoverName().getString(), w - 30), x + 24, y + 7, Ui.TEXT, false);
        y += 30;

        if (showDurability()) {
            label(g, Component.translatable(reward ? "velvevo.itemopt.durability" : "velvevo.itemopt.min_durability"),
                    x, y + 4);
            int[] steps = reward ? REWARD_DURABILITY : TASK_DURABILITY;
            List<Component> labels = new ArrayList<>();
            int sel = 0;
            for (int i = 0; i < steps.length; i++) {
                labels.add(durabilityLabel(steps[i]));
                // Picks the step equal to the current value; with no match sel stays 0.
                if (steps[i] == durability) sel = i;
            }
            dropdown(g, x + 110, y, 130, ROW, durabilityLabel(durability), labels, sel, mx, my,
                    index -> durability = steps[index]);
            if (reward) {
                // current durability in absolute points
                int max = item.getMaxDamage();
                // Percent to points, e.g. max 250 at 75% gives round(187.5) = 188, drawn as "188 /
                // 250".
                int left = (int) Math.round(max * durability / 100.0);
                g.drawString(font, left + " / " + max, x + 248, y + 4, Ui.TEXT_MUTED, false);
            }
            y += ROW + 6;
        }

        label(g, Component.translatable("velvevo.itemopt.enchantments"), x, y + 4);
        if (!reward) {
            List<Component> labels = new ArrayList<>();
            for (String m : ENCHANT_MODES) labels.add(Component.translatable("velvevo.itemopt.enchant." + m));
            // An unknown mode gives indexOf -1, so the first label is shown, but enchantMode only
            // changes when an entry is picked.
            int sel = Math.max(0, Arrays.asList(ENCHANT_MODES).indexOf(enchantMode));
            dropdown(g, x + 110, y, 180, ROW, labels.get(sel), labels, sel, mx, my,
                    index -> enchantMode = ENCHANT_MODES[index]);
            y += ROW + 4;
        }
        boolean list = reward || "specific".equals(enchantMode);
        if (list) {
            int listTop = y;
            int listBottom = py + ph - 60;
            Ui.inset(g, x, listTop, w, listBottom - listTop, Ui.DEEP);
            // Rows that fit, leaving 22 px at the bottom for the add button.
            int rows = (listBottom - listTop - 22) / ROW;
            List<Holder<Enchantment>> keys = new ArrayList<>(enchants.keySet());
            // Keeps the last page full, e.g. 8 enchantments and 5 rows allow scroll 0 to 3.
            scroll = Mth.clamp(scroll, 0, Math.max(0, keys.size() - rows));
            for (int i = 0; i < rows && i + scroll < keys.size(); i++) {
                Holder<Enchantment> h = keys.get(i + scroll);
                int lvl = enchants.get(h);
                int ry = listTop + 3 + i * ROW;
                Component n = Enchantment.getFullname(h, lvl);
                g.drawString(font, Ui.ellipsize(font, n.getString(), w - 110), x + 6, ry + 3,
                        -3557633, false);
                // Rewards may go up to 10 even when the enchantment's own maximum is lower; task
                // requirements stop at that maximum.
                int max = Math.max(h.value().getMaxLevel(), reward ? 10 : h.value().getMaxLevel());
                int bx = x + w - 92;
                if (!reward) {
                    // min level stepper
                    g.drawString(font, Component.translatable("velvevo.itemopt.min_level"),
                            bx - font.width(Component.translatable("velvevo.itemopt.min_level")) - 4, ry + 3,
                            Ui.TEXT_MUTED, false);
                }
                // The stepper lambdas capture this frame's lvl; decrement stops at 1, increment at
                // max.
                iconButton(g, bx, ry, ROW, 13, Icon.BACK, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT, () -> enchants.put(h, Math.max(1, lvl - 1)));
                g.drawCenteredString(font, String.valueOf(lvl), bx + 28, ry + 3, Ui.TEXT);
                iconButton(g, bx + 40, ry, ROW, 13, Icon.ARROW_RIGHT, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT, () -> enchants.put(h, Math.min(max, lvl + 1)));
                iconButton(g, bx + 62, ry, ROW, 13, Icon.CROSS, Component.empty(), mx, my,
                        Ui.Style.DANGER, Ui.RED, () -> enchants.remove(h));
            }
            if (enchants.isEmpty()) {
                g.drawString(font, Component.translatable("velvevo.itemopt.no_enchants"),
                        x + 6, listTop + 6, Ui.TEXT_MUTED, false);
            }
            // Add enchantment button inside the list panel
            List<Holder<Enchantment>> addable = applicable();
            Component add = Component.translatable("velvevo.itemopt.add_enchant", addable.size());
            int aw = font.width(add) + 26;
            int ay = listBottom - 19;
            iconButton(g, x + 4, ay, aw, ROW, Icon.PLUS, add, mx, my,
                    addable.isEmpty() ? Ui.Style.NEUTRAL : Ui.Style.NEBULA, Ui.PURPLE, () -> {
                        if (addable.isEmpty()) return;
                        List<Component> addLabels = new ArrayList<>();
                        for (Holder<Enchantment> h : addable) addLabels.add(h.value().description());
                        // Opens the picker above the button, sized for at most 12 entries of ROW-2
                        // px, e.g. 20 entries places its top 168 px above ay-4; a pick adds the
                        // enchantment at level 1.
                        openDropdown(x + 4, ay - 4 - Math.min(addable.size(), 12) * (ROW - 2), 200,
                                addLabels, -1, index -> enchants.put(addable.get(index), 1));
                    });
            // Conflict notice (conflicting enchantments are still saved)
            if (hasConflicts()) {
                g.drawString(font, Component.translatable("velvevo.itemopt.conflict"),
                        x + aw + 10, ay + 4, Ui.GOLD, false);
            }
        }

        // Name row + footer
        label(g, Component.translatable(reward ? "velvevo.itemopt.custom_name" : "velvevo.itemopt.required_name"),
                x, py + ph - 47);
        // Save runs finish; cancel closes without calling either callback.
        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, ROW, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, this::finish);
        button(g, px + pw - 12 - 80 - 86, by, 80, ROW, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    /**
     * Reward labels show 100 or more as new, else the percent; task labels show 0 or less as any,
     * 100 or more as full, else a minimum.
     */
    private Component durabilityLabel(int pct) {
        if (reward) {
            return Component.translatable(pct >= 100 ? "velvevo.itemopt.dur_new" : "velvevo.itemopt.dur_pct", pct);
        }
        return pct <= 0 ? Component.translatable("velvevo.itemopt.dur_any")
                : pct >= 100 ? Component.translatable("velvevo.itemopt.dur_full")
                : Component.translatable("velvevo.itemopt.dur_min", pct);
    }

    /**
     * Checks each unordered pair once and stops at the first incompatible one; fewer than two
     * enchantments gives false.
     */
    private boolean hasConflicts() {
        List<Holder<Enchantment>> keys = new ArrayList<>(enchants.keySet());
        for (int i = 0; i < keys.size(); i++) {
            for (int j = i + 1; j < keys.size(); j++) {
                if (!Enchantment.areCompatible(keys.get(i), keys.get(j))) return true;
            }
        }
        return false;
    }

    /**
     * Builds the result from the working state, hands it to the callback that matches the mode,
     * then closes.
     */
    private void finish() {
        if (reward) {
            ItemStack out = item.copy();
            if (out.isDamageableItem()) {
                int max = out.getMaxDamage();
                // Percent back to damage, e.g. max 250 at 1% gives round(2.5) = 3 remaining, so
                // damage 247; the clamp always leaves at least one point.
                int dmg = max - (int) Math.round(max * durability / 100.0);
                out.setDamageValue(Mth.clamp(dmg, 0, max - 1));
            }
            // Starts from empty, so the map replaces all enchantments the stack had.
            ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            enchants.forEach(m::set);
            // Books with enchantments become enchanted books
            if (out.is(Items.BOOK) && !enchants.isEmpty()) {
                // The book is converted before setEnchantments runs, so the enchantments are
                // written to the enchanted-book item.
                out = out.transmuteCopy(Items.ENCHANTED_BOOK, out.getCount());
            }
            EnchantmentHelper.setEnchantments(out, m.toImmutable());
            // A blank name removes any custom name; otherwise the trimmed text is set without
            // italics.
            if (name.isBlank()) out.remove(DataComponents.CUSTOM_NAME);
            else out.set(DataComponents.CUSTOM_NAME,
                    Component.literal(name.trim()).withStyle(s -> s.withItalic(false)));
            onStack.accept(out);
        } else {
            // Requirements are keyed by registry id and exported only in "specific" mode; holders
            // without a key are skipped.
            java.util.Map<String, Integer> req = new java.util.LinkedHashMap<>();
            if ("specific".equals(enchantMode)) {
                enchants.forEach((h, lvl) -> h.unwrapKey().ifPresent(k -> req.put(k.location().toString(), lvl)));
            }
            onConditions.accept(new ItemConditions(durability, enchantMode, req, name.trim()));
        }
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // An open dropdown gets the wheel; otherwise each notch moves one row, wheel-up lowers the
        // index, and the event is always consumed.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }
}
