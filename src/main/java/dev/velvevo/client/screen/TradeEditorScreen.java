/*
 * Loads one profession's trade override JSON into editable rows, lets the user change each trade's
 * level, item stacks, use count and xp, and sends the rebuilt JSON to the server. The constructor
 * decodes the stored trades with registry-aware codecs. init creates real text widgets only for
 * the visible rows' two number fields, while renderContent draws everything else each frame and
 * registers click areas. Scroll state is shared by init, rendering and the mouse handlers, and
 * every change to scroll or to the row list calls rebuildWidgets so the text fields line up with
 * the rows again. hoveredSlot is cleared at the start of each render and set while slots are
 * drawn, so the wheel and right-click act on the slot under the cursor in the latest frame.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.velvevo.client.LootTableModel;
import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * In-game editor for one villager profession's trade override.
 *
 * <p>The override is authored here with the item pickers, serialised to JSON at the screen,
 * and sent to the server as a {@link dev.velvevo.network.Payloads.TradeAdmin}.
 */
public class TradeEditorScreen extends PanelScreen {

    /** Height of one trade row in the list. */
    private static final int ROW = 22;

    /**
     * Used for the title, the config lookup, the wandering-trader check and as the id sent with
     * the payload.
     */
    private final ResourceLocation profession;
    /**
     * The existing override, or a fresh object. Top-level keys this screen does not edit
     * survive the save.
     */
    private final JsonObject base;

    /**
     * Starts from the stored "replace" flag, is flipped by the toggle, and in apply both gets
     * written back and decides whether the override is cleared.
     */
    private boolean replace;
    /**
     * Rows in display order; apply turns each complete row into one trade object in this order.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the first visible row, kept between 0 and rows.size() - visibleRows().
     */
    private int scroll;
    private final Scrollbar bar = new Scrollbar();
    /** Slot under the cursor, captured during render for right-click and wheel handling. */
    private HoveredSlot hoveredSlot;

    /** @param profession e.g. {@code minecraft:armorer} */
    public TradeEditorScreen(Screen parent, ResourceLocation profession) {
        super(Component.translatable("velvevo.trades.editor.title", RecipeManagerScreen.professionName(profession)),
                parent, 520, 2000);
        this.profession = profession;
        JsonObject cfg = RecipeManagerScreen.tradeConfig(profession);
        // Deep-copied so this screen never shares JSON objects with the config returned by
        // RecipeManagerScreen.
        this.base = cfg == null ? new JsonObject() : cfg.deepCopy();
        // A missing "replace" key reads as false.
        this.replace = base.has("replace") && base.get("replace").getAsBoolean();

        // Stack decode needs a RegistryOps, which needs a loaded level.
        ClientLevel level = minecraftLevel();
        // Rows are filled only when the override has a "trades" array and a level is loaded.
        if (base.has("trades") && level != null) {
            RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            for (JsonElement el : base.getAsJsonArray("trades")) {
                JsonObject o = el.getAsJsonObject();
                Row r = new Row();
                r.level = o.has("level") ? o.get("level").getAsInt() : 1;
                // A stack that fails to decode becomes EMPTY, and apply skips rows whose buy or
                // sell is empty.
                r.buy = ItemStack.OPTIONAL_CODEC.parse(ops, o.get("buy")).result().orElse(ItemStack.EMPTY);
                r.buy2 = o.has("buy2")
                        ? ItemStack.OPTIONAL_CODEC.parse(ops, o.get("buy2")).result().orElse(ItemStack.EMPTY)
                        : ItemStack.EMPTY;
                r.sell = ItemStack.OPTIONAL_CODEC.parse(ops, o.get("sell")).result().orElse(ItemStack.EMPTY);
                // Kept as strings because they are edited in text fields; the defaults match Row
                // and the fallbacks used in apply.
                r.maxUses = o.has("max_uses") ? String.valueOf(o.get("max_uses").getAsInt()) : "12";
                r.xp = o.has("xp") ? String.valueOf(o.get("xp").getAsInt()) : "2";
                rows.add(r);
            }
        }
    }

    /** Null when no world is loaded. */
    private static ClientLevel minecraftLevel() {
        return Minecraft.getInstance().level;
    }

    /**
     * One trade being edited. A new row starts with one emerald as its price and no sold item, so
     * apply skips it until a sold item is picked.
     */
    private static final class Row {
        int level = 1;
        ItemStack buy = new ItemStack(Items.EMERALD, 1);
        ItemStack buy2 = ItemStack.EMPTY;
        ItemStack sell = ItemStack.EMPTY;
        String maxUses = "12";
        String xp = "2";
    }

    /**
     * For the wandering trader the level column is a rare flag: level 1 is common, 2 or more shows
     * as a star.
     */
    private boolean wanderer() {
        return profession.getPath().equals("wandering_trader");
    }

    private int listY() {
        return py + 62;
    }

    private int visibleRows() {
        // Rows that fit between the list top and the space kept for the add button and the Done
        // and Cancel buttons, with a minimum of 1. For example, with ph = 300: (300 - 34 - 22 -
        // 62) / 22 = 182 / 22 = 8 rows.
        return Math.max(1, (py + ph - 34 - ROW - listY()) / ROW);
    }

    /**
     * Column x positions. Buy2 sits 62 px right of buy and sell 84 px right of buy2, which leaves
     * room for the count text, the "+" and the arrow; uses and xp are anchored to the panel's
     * right edge.
     */
    private int cLevel() { return px + 12 + 4; }
    private int cBuy() { return px + 12 + 40; }
    private int cBuy2() { return cBuy() + 46 + 16; }
    private int cSell() { return cBuy2() + 46 + 38; }
    private int cUses() { return px + pw - 12 - 120; }
    private int cXp() { return px + pw - 12 - 70; }

    @Override
    protected void init() {
        super.init();
        int vis = visibleRows();
        // Re-clamped because rows may have been removed; with 10 rows and 8 visible, scroll may be
        // 0 to 2.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - vis));
        // Each lambda captures the Row itself, so typing writes straight into that row's fields.
        for (int i = 0; i < vis && i + scroll < rows.size(); i++) {
            Row r = rows.get(i + scroll);
            final int idx = i;
            int ry = listY() + 1 + idx * ROW;
            addRenderableWidget(num(cUses(), ry + 3, 40, r.maxUses, v -> r.maxUses = v));
            addRenderableWidget(num(cXp(), ry + 3, 40, r.xp, v -> r.xp = v));
        }
    }

    private Fields.Text num(int x, int y, int w, String v, Consumer<String> set) {
        Fields.Text t = new Fields.Text(font, x, y, w, 16, v, 4);
        // Digits only, and empty text is allowed; apply turns empty or unparsable text into the
        // default.
        t.setFilter(s -> s.matches("\\d*"));
        t.setResponder(set);
        return t;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        int ty = py + 28;
        // The toggle only flips the flag, and no widgets depend on it, so no rebuild is needed.
        toggle(g, x, ty, replace, Component.translatable("velvevo.trades.replace_originals"), mx, my,
                () -> replace = !replace);
        String infoLine = Component.translatable("velvevo.trades.editor.hint").getString();
        // The hint starts 180 px right of the toggle and is cut to the remaining width.
        g.drawString(font, Ui.ellipsize(font, infoLine, w - 180), x + 180, py + 32,
                Ui.TEXT_MUTED, false);

        // Column header
        int hy = listY() - 11;
        g.drawString(font, Component.translatable(wanderer() ? "velvevo.trades.col.rare" : "velvevo.trades.col.level"),
                cLevel(), hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.trades.col.price"), cBuy(), hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.trades.col.sells"), cSell(), hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.trades.col.uses"), cUses(), hy, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.trades.col.xp"), cXp(), hy, Ui.TEXT_DIM, false);

        int vis = visibleRows();
        int ly = listY();
        Ui.inset(g, x, ly, w, vis * ROW + 2);
        for (int i = 0; i < vis && i + scroll < rows.size(); i++) {
            final int idx = i + scroll;
            Row r = rows.get(idx);
            int ry = ly + 1 + i * ROW;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, Ui.ROW);

            String lvl = wanderer() ? (r.level >= 2 ? "★" : "–") : String.valueOf(r.level);
            iconButton(g, cLevel(), ry + 3, 22, 16, Icon.CHEVRON_DOWN, Component.literal(lvl), mx, my,
                    Ui.Style.NEUTRAL, Ui.TEXT_DIM,
                    () -> r.level = wanderer() ? (r.level >= 2 ? 1 : 2) : (r.level % 5) + 1);

            // Item slots: scrolling over a filled slot changes its count, by 8 with shift held.
            slot(g, cBuy(), ry + 2, r.buy, mx, my, s -> r.buy = s, false);
            g.drawString(font, "+", cBuy() + 46, ry + 7, Ui.TEXT_DIM, false);

            // Only the second price slot is optional, so only it shows a "+" when empty and can be
            // cleared with right-click.
            slot(g, cBuy2(), ry + 2, r.buy2, mx, my, s -> r.buy2 = s, true);

            Icon.ARROW_RIGHT.draw(g, cBuy2() + 50, ry + 7, 1, Ui.TEXT_DIM);

            slot(g, cSell(), ry + 2, r.sell, mx, my, s -> r.sell = s, false);
            // Name of the sold item beside its slot.
            if (!r.sell.isEmpty()) {
                g.drawString(font,
                        Ui.ellipsize(font, r.sell.getHoverName().getString(), cUses() - cSell() - 50),
                        cSell() + 44, ry + 7, Ui.TEXT, false);
            }

            iconButton(g, x + w - 18, ry + 4, 14, 13, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.DANGER, Ui.RED, () -> { rows.remove(idx); rebuildWidgets(); });
        }
        if (rows.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.trades.editor.empty"), x + 6, ly + 7,
                    Ui.TEXT_MUTED, false);
        }

        if (rows.size() > vis) {
            // The scrollbar is drawn only when rows overflow the visible area.
            bar.render(g, x + w + 2, ly, vis * ROW + 2, scroll, rows.size() - vis, vis, rows.size(), mx, my);
        }
        int ay = ly + vis * ROW + 6;
        iconButton(g, x, ay, 120, 16, Icon.PLUS, Component.translatable("velvevo.trades.editor.add"), mx, my,
                Ui.Style.NEUTRAL, Ui.GREEN, () -> {
                    rows.add(new Row());
                    // Scrolls to the bottom so the new row is visible; with 9 rows and 8 visible,
                    // scroll becomes 1.
                    scroll = Math.max(0, rows.size() - visibleRows());
                    rebuildWidgets();
                });

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my,
                Ui.Style.SUCCESS, this::apply);
        // Cancel closes without sending, so edits are discarded.
        button(g, px + pw - 12 - 140 - 26, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    /** Draws a slot frame with its item and the count as text beside it; an empty optional
     *  slot shows a +. Clicking opens the item picker. */
    private void slot(GuiGraphics g, int x, int y, ItemStack stack, int mx, int my,
            Consumer<ItemStack> set, boolean optional) {
        boolean hover = mx >= x && mx < x + 18 && my >= y && my < y + 18;
        Ui.slot(g, x, y);
        if (!stack.isEmpty()) {
            g.renderItem(stack, x + 1, y + 1);
            g.renderItemDecorations(font, stack, x + 1, y + 1);
        } else if (optional) {
            g.drawString(font, "+", x + 6, y + 5, Ui.TEXT_MUTED, false);
        }
        // Count beside the slot.
        if (!stack.isEmpty()) {
            g.drawString(font, "×" + stack.getCount(), x + 20, y + 5, Ui.TEXT_DIM, false);
        }
        // The picked item keeps the slot's current count: a slot showing ×5 gets the new item ×5,
        // and an empty slot gets a count of 1.
        hit(x, y, 18, 18, () -> Pickers.items(this, s -> set.accept(s.copyWithCount(
                stack.isEmpty() ? 1 : stack.getCount()))));
        if (hover) {
            // When slots overlap the cursor, the last one drawn wins.
            hoveredSlot = new HoveredSlot(stack, set, optional);
            tooltip(Component.translatable(optional ? "velvevo.trades.slot_tip_optional"
                    : "velvevo.trades.slot_tip"));
        }
    }

    /** Slot under the cursor, so the mouse wheel can change its count and right-click can
     *  clear an optional one. */
    private record HoveredSlot(ItemStack stack, Consumer<ItemStack> set, boolean optional) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared before drawing so a slot from an earlier frame is not used once the cursor
        // leaves every slot.
        hoveredSlot = null;
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (hoveredSlot != null && !hoveredSlot.stack().isEmpty()) {
            ItemStack s = hoveredSlot.stack();
            // The step is the wheel sign times 1, or times 8 with shift. Count 60 with a max of
            // 64, scrolled up with shift, gives 68, which is clamped to 64. Count 3 scrolled down
            // with shift gives -5, which is clamped to 1.
            int step = (int) Math.signum(sy) * (Screen.hasShiftDown() ? 8 : 1);
            hoveredSlot.set().accept(s.copyWithCount(
                    Mth.clamp(s.getCount() + step, 1, s.getMaxStackSize())));
            return true;
        }
        // Otherwise the wheel scrolls the list, and wheel-up lowers scroll. The event counts as
        // handled even when scroll is already at a limit.
        int v = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, rows.size() - visibleRows()));
        if (v != scroll) {
            scroll = v;
            rebuildWidgets();
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Right-click clears an optional slot.
        if (button == 1 && hoveredSlot != null && hoveredSlot.optional()) {
            hoveredSlot.set().accept(ItemStack.EMPTY);
            return true;
        }
        if (button == 0 && bar.mouseClicked(mx, my, scroll)) {
            // A click on the scrollbar jumps scroll to the cursor position, and the bar then
            // tracks drags through mouseDragged.
            scroll = bar.drag(my);
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (bar.isDragging()) {
            int v = bar.drag(my);
            if (v != scroll) {
                scroll = v;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Released on every button release, so a drag cannot stay stuck after the mouse is let go.
        bar.release();
        return super.mouseReleased(mx, my, button);
    }

    /** Serialises every complete row to JSON via the stack codecs and sends the whole override. */
    private void apply() {
        ClientLevel level = minecraftLevel();
        if (level == null) {
            // With no level the stacks cannot be encoded; nothing is sent and the screen stays
            // open.
            return;
        }
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // Copied again from base so keys this screen does not edit are kept, and pressing Done
        // twice starts from the same base.
        JsonObject cfg = base.deepCopy();
        cfg.addProperty("replace", replace);

        JsonArray arr = new JsonArray();
        for (Row r : rows) {
            if (r.buy.isEmpty() || r.sell.isEmpty()) {
                continue; // a trade needs a price and an offer
            }
            JsonObject o = new JsonObject();
            o.addProperty("level", r.level);
            o.add("buy", ItemStack.OPTIONAL_CODEC.encodeStart(ops, r.buy).getOrThrow());
            if (!r.buy2.isEmpty()) {
                o.add("buy2", ItemStack.OPTIONAL_CODEC.encodeStart(ops, r.buy2).getOrThrow());
            }
            o.add("sell", ItemStack.OPTIONAL_CODEC.encodeStart(ops, r.sell).getOrThrow());
            // Empty or unparsable text falls back to 12 uses or 2 xp, and the results are floored
            // at 1 use and 0 xp.
            o.addProperty("max_uses", Math.max(1, LootTableModel.parseInt(r.maxUses, 12)));
            o.addProperty("xp", Math.max(0, LootTableModel.parseInt(r.xp, 2)));
            // Each saved trade gets a fixed multiplier of 0.05, whatever value the loaded trade
            // had, because rows do not keep it.
            o.addProperty("price_mult", 0.05);
            arr.add(o);
        }
        cfg.add("trades", arr);

        // No rows and no replace: send an empty string instead of the config.
        boolean clearing = !replace && arr.isEmpty();
        PacketDistributor.sendToServer(new Payloads.TradeAdmin(profession.toString(),
                clearing ? "" : cfg.toString()));
        // The screen closes right after sending, without waiting for a reply.
        onClose();
    }
}
