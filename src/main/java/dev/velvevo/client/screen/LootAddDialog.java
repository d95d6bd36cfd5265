/*
 * Collects an item, a count range and a percent chance for one loot table. On confirm it inserts
 * them into the table's JSON through LootPreview.addItem and sends the result to the server as a
 * SAVE_JSON LootAdmin payload. The count and chance fields keep raw strings: their filters allow
 * only digits, plus one decimal part for the chance, and add parses them with fallback values.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.LootPreview;
import dev.velvevo.network.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Custom item pick for a loot table: item + min/max count + chance (%).
 */
public class LootAddDialog extends PanelScreen {

    private final ResourceLocation table;
    private final String json;
    private ItemStack item = ItemStack.EMPTY;
    private String min = "1";
    private String max = "1";
    private String chance = "100";

    public LootAddDialog(Screen parent, ResourceLocation table, String json) {
        super(Component.translatable("velvevo.loot.add.title"), parent, 300, 190);
        this.table = table;
        this.json = json;
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12, w = pw - 24;
        // Three equal columns separated by two 8 px gaps.
        int fw = (w - 16) / 3;
        Fields.Text mn = new Fields.Text(font, x, py + 104, fw, 18, min, 4);
        // Digits only and at most 4 characters, so parsed counts cannot overflow an int.
        mn.setFilter(s -> s.matches("\\d*"));
        mn.setResponder(s -> min = s);
        addRenderableWidget(mn);
        Fields.Text mx = new Fields.Text(font, x + fw + 8, py + 104, fw, 18, max, 4);
        mx.setFilter(s -> s.matches("\\d*"));
        mx.setResponder(s -> max = s);
        addRenderableWidget(mx);
        Fields.Text ch = new Fields.Text(font, x + 2 * (fw + 8), py + 104, fw, 18, chance, 7);
        // Allows one decimal part with a dot or comma, e.g. "12,5".
        ch.setFilter(s -> s.matches("\\d*([.,]\\d*)?"));
        ch.setResponder(s -> chance = s);
        addRenderableWidget(ch);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        int fw = (w - 16) / 3;
        g.drawString(font, Ui.ellipsize(font, table.toString(), w), x, py + 30, Ui.TEXT_MUTED, false);
        label(g, Component.translatable("velvevo.treasure.col.item"), x, py + 46);
        selectBox(g, x, py + 56, w, item,
                item.isEmpty() ? Component.translatable("velvevo.loot.add.choose") : item.getHoverName(),
                mx, my, () -> Pickers.items(this, s -> item = s.copyWithCount(1)));
        label(g, Component.translatable("velvevo.loot.add.min"), x, py + 92);
        label(g, Component.translatable("velvevo.loot.add.max"), x + fw + 8, py + 92);
        label(g, Component.translatable("velvevo.treasure.col.chance"), x + 2 * (fw + 8), py + 92);
        g.drawString(font, Component.translatable("velvevo.loot.add.hint"), x, py + 130, Ui.TEXT_MUTED, false);
        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.loot.add.confirm"),
                mx, my, Ui.Style.SUCCESS, this::add);
        button(g, px + pw - 12 - 80 - 86, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    /**
     * Requires an item, then turns the field strings into a count range and a chance before
     * saving.
     */
    private void add() {
        if (item.isEmpty()) {
            error(Component.translatable("velvevo.loot.add.no_item"));
            return;
        }
        int a = parse(min, 1);
        // Max defaults to min and is raised to at least min, e.g. min "5" and max "2" give 5 to 5.
        int b = Math.max(a, parse(max, a));
        double c;
        try {
            // A comma becomes a dot, so "12,5" parses as 12.5; blank input, or text like "." that
            // fails to parse, gives 100.
            c = chance.isBlank() ? 100 : Double.parseDouble(chance.replace(',', '.'));
        } catch (NumberFormatException e) {
            c = 100;
        }
        // Clamps to 0.01 through 100, e.g. "0" becomes 0.01 and "250" becomes 100.
        c = Math.max(0.01, Math.min(100, c));
        String updated = LootPreview.addItem(json,
                BuiltInRegistries.ITEM.getKey(item.getItem()),
                Math.max(1, a), Math.max(1, b), c);
        PacketDistributor.sendToServer(new Payloads.LootAdmin(Payloads.LootAdmin.SAVE_JSON, table.toString(), updated));
        onClose();
    }

    /**
     * Returns def for blank or unparsable text.
     */
    private static int parse(String s, int def) {
        try {
            return s.isBlank() ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
