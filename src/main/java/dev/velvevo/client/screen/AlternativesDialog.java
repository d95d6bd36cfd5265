/*
 * Lets the user build a list of item or tag entries as JSON and hands the result back through the
 * onDone callback. The constructor copies entries from the incoming element, which may be an array
 * of objects or a single object. renderContent redraws the slot grid every frame and registers a
 * click area on each slot that removes it. The two add buttons open pickers that append entries,
 * skipping duplicates. finish returns a single entry as a bare object and several as an array,
 * then closes.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velvevo.client.ClientText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Builds the "items that satisfy this" list (a single item, a fixed set of
 * items, or an item tag): add any number of alternative item entries to require.
 */
public class AlternativesDialog extends PanelScreen {

    /**
     * Slot edge in pixels; slots are laid out on a pitch of SLOT + 2, which leaves a 2-pixel gap
     * between them.
     */
    private static final int SLOT = 22;

    private final Consumer<JsonElement> onDone;
    /**
     * Working list of deep copies, so edits made here never change the caller's JSON; only finish
     * passes them back.
     */
    private final List<JsonObject> entries = new ArrayList<>();
    /**
     * Which key to use for item IDs: `item`, unless an existing entry only
     * uses `id`. Tag entries always use `tag`.
     */
    private final String itemKey;

    public AlternativesDialog(Screen parent, JsonElement current, Consumer<JsonElement> onDone) {
        super(Component.translatable("velvevo.form.alt.title"), parent, 320, 220);
        this.onDone = onDone;
        String key = "item";
        if (current != null && current.isJsonArray()) {
            for (JsonElement e : current.getAsJsonArray()) {
                // Array elements that are not objects are dropped.
                if (e.isJsonObject()) entries.add(e.getAsJsonObject().deepCopy());
            }
        } else if (current != null && current.isJsonObject()) {
            JsonObject o = current.getAsJsonObject();
            // A single object is kept only if it has one of the recognised keys; anything else
            // leaves the list empty.
            if (o.has("item") || o.has("tag") || o.has("id")) entries.add(o.deepCopy());
        }
        for (JsonObject o : entries) {
            // The loop does not stop early, so one matching entry anywhere is enough:
            // [{"item":"a"},{"id":"b"}] gives "id".
            if (o.has("id") && !o.has("item")) key = "id";
        }
        this.itemKey = key;
    }

    /** The icon for an entry: its item, or a cycling tag stack. */
    private static ItemStack icon(JsonObject o) {
        if (o.has("tag")) {
            // Tag entries use ClientText's cycling stack, with a name tag passed as the fallback.
            return ClientText.cycleTag(o.get("tag").getAsString(), new ItemStack(Items.NAME_TAG));
        }
        String id = o.has("item") ? o.get("item").getAsString()
                : o.has("id") ? o.get("id").getAsString() : null;
        // An unparseable or unregistered ID yields an empty stack, which name() then shows as "?".
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                ? new ItemStack(BuiltInRegistries.ITEM.get(rl)) : ItemStack.EMPTY;
    }

    private static Component name(JsonObject o) {
        if (o.has("tag")) return ClientText.tagName("item", o.get("tag").getAsString());
        ItemStack s = icon(o);
        return s.isEmpty() ? Component.literal("?") : s.getHoverName();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        int hy = py + 28;
        for (FormattedCharSequence line : font.split(Component.translatable("velvevo.form.alt.hint"), w)) {
            g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
            hy += 10;
        }

        int top = hy + 6;
        Ui.inset(g, x, top, w, ph - (top - py) - 56, Ui.DEEP);
        // Example: pw 320 gives w 296, and (296 - 8) / 24 gives 12 slots per row; the max keeps
        // the modulo below from dividing by zero in a very narrow panel.
        int perRow = Math.max(1, (w - 8) / (SLOT + 2));
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i);
            // Entry 13 with 12 per row lands in column 1 of row 1: sx = x + 29, sy = top + 29.
            int sx = x + 5 + (i % perRow) * (SLOT + 2);
            int sy = top + 5 + (i / perRow) * (SLOT + 2);
            boolean hov = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
            boolean tag = entry.has("tag");
            Ui.fill(g, sx, sy, SLOT, SLOT, hov ? Ui.RED : Ui.OUTLINE);
            Ui.fill(g, sx + 1, sy + 1, SLOT - 2, SLOT - 2,
                    tag ? Ui.blend(Ui.SLOT, Ui.PURPLE, 0.25f) : Ui.SLOT);
            g.renderItem(icon(entry), sx + 3, sy + 3);
            // Mark tag entries with a '#'.
            if (tag) g.drawString(font, "#", sx + SLOT - 7, sy + 1, 0xFFC9B6FF, true);
            if (hov) {
                g.pose().pushPose();
                // Raises the z level so the dark overlay and cross draw above the item rendered in
                // the slot.
                g.pose().translate(0, 0, 200);
                Ui.fill(g, sx + 1, sy + 1, SLOT - 2, SLOT - 2, 0x80000000);
                Icon.CROSS.draw(g, sx + 8, sy + 8, 1, Ui.RED);
                g.pose().popPose();
                tooltip(name(entry).copy()
                        .append(Component.translatable("velvevo.form.alt.remove")));
            }
            final int idx = i;
            // The index is captured for this frame only; removing an entry shifts the later ones,
            // and their click areas are laid out again on the next render.
            hit(sx, sy, SLOT, SLOT, () -> entries.remove(idx));
        }
        if (entries.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.form.alt.empty"),
                    x + 8, top + 10, Ui.TEXT_MUTED, false);
        }

        int ay = py + ph - 48;
        iconButton(g, x, ay, 110, 16, Icon.PLUS, Component.translatable("velvevo.form.alt.add_item"),
                mx, my, Ui.Style.NEUTRAL, Ui.GREEN,
                () -> Pickers.items(this, s -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty(itemKey, BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                    // JsonObject equality compares contents, so picking the same item twice adds
                    // it once.
                    if (entries.stream().noneMatch(e -> e.equals(entry))) entries.add(entry);
                }));
        iconButton(g, x + 114, ay, 110, 16, Icon.PLUS, Component.translatable("velvevo.form.alt.add_tag"),
                mx, my, Ui.Style.NEBULA, Ui.PURPLE,
                () -> Pickers.itemTags(this, entries.isEmpty() ? ItemStack.EMPTY : icon(entries.get(0)), t -> {
                    JsonObject tagEntry = new JsonObject();
                    // Tags are stored without a leading '#': "#minecraft:logs" becomes
                    // "minecraft:logs", so both spellings count as duplicates of each other.
                    tagEntry.addProperty("tag", t.startsWith("#") ? t.substring(1) : t);
                    if (entries.stream().noneMatch(e -> e.equals(tagEntry))) entries.add(tagEntry);
                }));
        g.drawString(font, Component.translatable("velvevo.form.alt.count", entries.size()),
                x + 114 + 118, ay + 4, Ui.TEXT_DIM, false);

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, this::finish);
        button(g, px + pw - 12 - 80 - 86, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    private void finish() {
        // Saving with no entries shows an error and leaves the dialog open.
        if (entries.isEmpty()) {
            error(Component.translatable("velvevo.form.alt.empty"));
            return;
        }
        JsonElement result;
        if (entries.size() == 1) {
            // A single entry is returned as the object itself rather than as a one-element array.
            result = entries.get(0);
        } else {
            JsonArray arr = new JsonArray();
            entries.forEach(arr::add);
            result = arr;
        }
        onDone.accept(result);
        onClose();
    }
}
