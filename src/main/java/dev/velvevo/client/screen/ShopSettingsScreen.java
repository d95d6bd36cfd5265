/*
 * Edits the shop token's name, icon and colour and the shop's reset interval as draft fields on
 * this screen, sending nothing until Save. The constructor seeds the drafts from the client's copy
 * of the shop. init builds the two text fields, whose responders write typed text back into the
 * drafts. renderContent redraws the icon picker, colour swatch, preview and footer from those
 * drafts every frame. Save sends all four values in one ShopEdit; Cancel only calls onClose.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Shop;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The quest-shop token's face: its name, icon and colour, and the shop's reset interval in hours.
 * Everything is applied as one edit when saved.
 */
public class ShopSettingsScreen extends PanelScreen {

    /**
     * resetHours stays a string because it mirrors the digit-only text field; it is parsed to an
     * int only when saving.
     */
    private String name, icon, resetHours;
    private int color;

    public ShopSettingsScreen(Screen parent) {
        super(Component.translatable("velvevo.shop.settings.title"), parent, 420, 300);
        Shop s = ClientQuestData.book.shop;
        this.name = s.tokenName();
        this.icon = s.tokenIcon();
        this.color = s.tokenColor();
        this.resetHours = String.valueOf(s.resetHours());
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12, w = pw - 24;
        Fields.Text n = new Fields.Text(font, x, py + 42, w, 16, name, 24)
                .hint(Component.translatable("velvevo.shop.settings.name_hint"));
        // Keeping the draft in sync matters because init passes the draft back in, so a rebuild,
        // such as the one after Default, shows the current text rather than the original value.
        n.setResponder(s -> name = s);
        addRenderableWidget(n);

        // The five-character cap keeps the largest input at 99999, so Integer.parseInt on save
        // cannot overflow.
        Fields.Text r = new Fields.Text(font, x, py + 164, 80, 16, resetHours, 5);
        // The filter admits only digits, including the empty string; a cleared field is saved as 0
        // hours.
        r.setFilter(s -> s.matches("[0-9]*"));
        r.setResponder(s -> resetHours = s);
        addRenderableWidget(r);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        label(g, Component.translatable("velvevo.shop.settings.name"), x, py + 31);
        label(g, Component.translatable("velvevo.shop.settings.icon"), x, py + 66);
        // The icon draft is a registry id string; the picker below stores the chosen item's
        // registry key in it.
        ItemStack stack = ClientText.tokenIcon(icon);
        selectBox(g, x, py + 78, w, stack, stack.getHoverName(), mx, my,
                () -> Pickers.items(this, s -> icon = BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));

        label(g, Component.translatable("velvevo.shop.settings.color"), x, py + 108);
        int cx = x;
        boolean hover = mx >= cx && mx < cx + 130 && my >= py + 120 && my < py + 136;
        Ui.inset(g, cx, py + 120, 130, 16, hover ? Ui.ROW_HOVER : Ui.DEEPER);
        // The alpha bits are ORed in so a plain RGB colour draws opaque rather than invisible.
        Ui.fill(g, cx + 3, py + 123, 18, 10, 0xFF000000 | color);
        // The %06X format pads to six hex digits, so colour 0x00FF88 reads as #00FF88.
        g.drawString(font, String.format(Locale.ROOT, "#%06X", color), cx + 26, py + 124, Ui.TEXT, false);
        hit(cx, py + 120, 130, 16, () -> minecraft.setScreen(ColorDialog.forText(this, color,
                Component.literal("50 " + name), Component.empty(), c -> color = c)));

        label(g, Component.translatable("velvevo.shop.settings.reset"), x, py + 152);
        g.drawString(font, Component.translatable("velvevo.shop.settings.hours"), x + 88, py + 168, Ui.TEXT_DIM, false);
        int hy = py + 186;
        for (FormattedCharSequence line : font.split(Component.translatable("velvevo.shop.settings.reset_hint"), w)) {
            g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
            hy += 10;
        }

        // The token in action — what it reads like next to a price tag.
        Ui.header(g, font, Component.translatable("velvevo.shop.settings.preview"), x, py + 218, Ui.ACCENT);
        Ui.inset(g, x, py + 232, w, 24, Ui.DEEP);
        Ui.item(g, stack, x + 14, py + 244, 16f);
        g.drawString(font, Component.literal("+50 " + (name.isBlank() ? "Tokens" : name))
                .withStyle(s -> s.withColor(color)), x + 28, py + 240, Ui.TEXT, false);
        Component hint = Component.translatable("velvevo.shop.settings.texture_hint");
        int tx = x + 140;
        List<FormattedCharSequence> hl = font.split(hint, w - 140);
        // Only the first two wrapped lines of the hint are drawn, in the space to the right of the
        // colour box.
        for (int i = 0; i < Math.min(2, hl.size()); i++) g.drawString(font, hl.get(i), tx, py + 118 + i * 10, Ui.TEXT_MUTED, false);

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        iconButton(g, x, by, 130, 16, Icon.BACK, Component.translatable("velvevo.shop.settings.default"), mx, my, Ui.Style.NEUTRAL, Ui.ACCENT, () -> {
            // Reset the fields only; saving applies them.
            Shop d = Shop.EMPTY;
            this.name = d.tokenName();
            this.icon = d.tokenIcon();
            this.color = d.tokenColor();
            rebuildWidgets();
        });
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my, Ui.Style.SUCCESS, () -> {
            int hours = 0;
            // A blank or unparseable value falls back to 0, and surrounding spaces are trimmed, so
            // " 12" saves as 12.
            try { hours = resetHours.isBlank() ? 0 : Integer.parseInt(resetHours.trim()); } catch (NumberFormatException ignored) {}
            // The edit is built from the client's current copy of the shop rather than a copy
            // taken when this screen opened.
            PacketDistributor.sendToServer(new Payloads.ShopEdit(ClientQuestData.book.shop.withToken(name, icon, color, hours)));
            onClose();
        });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }
}
