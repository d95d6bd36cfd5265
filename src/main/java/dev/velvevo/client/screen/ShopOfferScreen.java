/*
 * Edits a copy of one shop offer and, on save, sends the whole shop with that offer replaced to
 * the server. Text fields created in init write the name, price and limit strings through
 * responders. renderContent draws the icon picker, the limit-mode dropdown and the reward list
 * every frame, and its click callbacks change the screen's fields. Rewards are added or edited in
 * EntryDialog, whose callback writes back into the local list. Save refuses an empty reward list
 * and converts the text fields to numbers with fallbacks.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Shop;
import dev.velvevo.quest.reward.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Edits a shop offer: name, icon, price, purchase limit and rewards. */
public class ShopOfferScreen extends PanelScreen {

    /**
     * Used only for its id when the edited offer is built.
     */
    private final Shop.Offer original;
    private String title;
    /**
     * Price and limit are kept as raw text so blank input survives; they are parsed only in save.
     */
    private String price;
    private String limit;
    private ItemStack icon;
    /**
     * Also serves as the index into the limit labels and as the suffix of the tooltip key;
     * Shop.UNLIMITED hides the limit field.
     */
    private int limitMode;
    private final List<Reward> rewards;
    private int rewardScroll;
    private boolean triedSave;

    public ShopOfferScreen(Screen parent, Shop.Offer offer) {
        super(Component.translatable("velvevo.shop.offer.title"), parent, 460, 350);
        this.original = offer;
        this.title = offer.title();
        this.price = String.valueOf(offer.price());
        this.limit = String.valueOf(offer.limit());
        this.icon = offer.icon();
        this.limitMode = offer.limitMode();
        // Copied into a new list, so reward edits stay local until save.
        this.rewards = new ArrayList<>(offer.rewards());
    }

    @Override
    protected void init() {
        super.init();
        int x = px + 12;
        int w = pw - 24;
        Fields.Text t = new Fields.Text(font, x, py + 42, w, 16, title, 40)
                .hint(Component.translatable("velvevo.shop.offer.title_hint"));
        t.setResponder(s -> this.title = s);
        addRenderableWidget(t);

        Fields.Text p = new Fields.Text(font, x, py + 128, 90, 16, price, 7);
        // Only digits are accepted, up to 7 of them, so the price is never negative and at most
        // 9,999,999 parses without overflow.
        p.setFilter(s -> s.matches("[0-9]*"));
        p.setResponder(s -> this.price = s);
        addRenderableWidget(p);

        // The limit field exists only for limited modes; it is added or removed when the mode
        // changes and rebuildWidgets reruns init.
        if (limitMode != Shop.UNLIMITED) {
            Fields.Text l = new Fields.Text(font, x + w - 70, py + 128, 70, 16, limit, 5);
            l.setFilter(s -> s.matches("[0-9]*"));
            l.setResponder(s -> this.limit = s);
            addRenderableWidget(l);
        }
    }

    /**
     * Blank or unparsable text returns the fallback instead of throwing.
     */
    private static int num(String s, int fallback) {
        try {
            return s.isBlank() ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        label(g, Component.translatable("velvevo.shop.offer.name"), x, py + 31);

        label(g, Component.translatable("velvevo.shop.offer.icon"), x, py + 66);
        // With no chosen icon, the preview shows the first reward's icon, or nothing when there
        // are no rewards.
        ItemStack shown = !icon.isEmpty() ? icon
                : rewards.isEmpty() ? ItemStack.EMPTY : ClientText.rewardIcon(rewards.get(0));
        selectBox(g, x, py + 78, w - 26,
                icon.isEmpty() ? Component.translatable("velvevo.shop.offer.icon_auto") : iconName(icon),
                true, mx, my, () -> pickIcon(x, py + 100, w - 26, s -> icon = s),
                () -> Ui.item(g, shown, x + 12, py + 89, 16f));
        // Clearing the icon returns to the automatic choice.
        iconButton(g, x + w - 22, py + 78, 22, 22, Icon.CROSS, Component.empty(), mx, my,
                Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> icon = ItemStack.EMPTY);

        label(g, Component.translatable("velvevo.shop.offer.price", ClientQuestData.book.shop.tokenName()),
                x, py + 116);
        Ui.item(g, ClientText.tokenIcon(), x + 106, py + 136, 14f);
        label(g, Component.translatable("velvevo.shop.offer.limit"), x + 130, py + 116);
        List<Component> labels = List.of(
                Component.translatable("velvevo.shop.limit.unlimited"),
                Component.translatable("velvevo.shop.limit.per_reset"),
                Component.translatable("velvevo.shop.limit.total"));
        // With a limit, the dropdown narrows by 78 pixels to make room for the "×" and the
        // 70-pixel limit field.
        int dw = w - 130 - (limitMode != Shop.UNLIMITED ? 78 : 0);
        dropdown(g, x + 130, py + 128, dw, 16, labels.get(limitMode), labels, limitMode, mx, my, i -> {
            if (i != limitMode) {
                limitMode = i;
                // rebuildWidgets recreates the fields from the stored strings, so typed values are
                // kept while the limit field appears or disappears.
                rebuildWidgets();
            }
        });
        if (limitMode != Shop.UNLIMITED) {
            g.drawString(font, "×", x + w - 78, py + 132, Ui.TEXT_DIM, false);
        }
        if (mx >= x + 130 && mx < x + 130 + dw && my >= py + 128 && my < py + 144) {
            tooltip(Component.translatable("velvevo.shop.limit.tip." + limitMode));
        }

        Ui.header(g, font, Component.translatable("velvevo.shop.offer.rewards"), x, py + 154, Ui.GOLD);
        Component add = Component.translatable("velvevo.shop.offer.add_reward");
        int aw = font.width(add) + 26;
        iconButton(g, x + w - aw, py + 150, aw, 15, Icon.PLUS, add, mx, my, Ui.Style.SUCCESS, Ui.GREEN, () -> {
            List<Component> kinds = new ArrayList<>();
            List<EntryDialog.Kind> list = EntryDialog.Kind.rewardKinds();
            for (EntryDialog.Kind k : list) {
                kinds.add(Component.translatable("velvevo.dialog." + k.name().toLowerCase(Locale.ROOT)));
            }
            // No entry is preselected (-1); the chosen kind opens EntryDialog with no existing
            // entry, and the result is appended.
            openDropdown(x + w - 180, py + 168, 180, kinds, -1,
                    i -> minecraft.setScreen(new EntryDialog(this, list.get(i), null,
                            o -> rewards.add((Reward) o))));
        });

        int listTop = py + 170;
        int listBottom = py + ph - 34;
        Ui.inset(g, x, listTop, w, listBottom - listTop);
        // Visible rows are 22 pixels each, at least 1; the scroll is then clamped so that removing
        // rewards cannot leave it past the end.
        int rows = Math.max(1, (listBottom - listTop - 2) / 22);
        rewardScroll = Math.max(0, Math.min(rewardScroll, Math.max(0, rewards.size() - rows)));
        if (rewards.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.shop.offer.no_rewards"), x + 8, listTop + 8,
                    triedSave ? Ui.RED : Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < rows && i + rewardScroll < rewards.size(); i++) {
            Reward r = rewards.get(i + rewardScroll);
            int ry = listTop + 1 + i * 22;
            Ui.fill(g, x + 1, ry, w - 2, 21, Ui.ROW);
            Ui.item(g, ClientText.rewardIcon(r), x + 14, ry + 10, 14f);
            g.drawString(font, Ui.ellipsize(font, ClientText.reward(r).getString(), w - 90),
                    x + 28, ry + 6, Ui.TEXT, false);

            EntryDialog.Kind kind = EntryDialog.Kind.of(r);
            // Capturing idx fixes each callback to the reward shown on this row.
            int idx = i + rewardScroll;
            // Editing is offered only for rewards whose kind EntryDialog recognises; removing is
            // offered for every reward.
            if (kind != null) {
                iconButton(g, x + w - 40, ry + 3, 16, 15, Icon.PENCIL, Component.empty(), mx, my,
                        Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> minecraft.setScreen(new EntryDialog(this, kind, r,
                                o -> rewards.set(idx, (Reward) o))));
            }
            iconButton(g, x + w - 22, ry + 3, 16, 15, Icon.CROSS, Component.empty(), mx, my,
                    Ui.Style.DANGER, Ui.RED, () -> rewards.remove(idx));
        }
        if (rewards.size() > rows) {
            Ui.scrollbar(g, x + w - 4, listTop, listBottom - listTop, rewardScroll, rewards.size() - rows, rows, rewards.size());
        }

        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my, Ui.Style.SUCCESS, this::save);
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.shop.draft_note").getString(), w - 180),
                x, by + 4, Ui.TEXT_MUTED, false);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdownOpen()) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        // One row per wheel step whatever its size; the upper bound is applied on the next render.
        rewardScroll = Math.max(0, rewardScroll - (int) Math.signum(sy));
        return true;
    }

    private void save() {
        if (rewards.isEmpty()) {
            triedSave = true;
            return;
        }
        // A blank price becomes 10, and the limit is at least 1, so "0" or a blank limit is saved
        // as 1; the limit string is also sent in unlimited mode.
        Shop.Offer o = new Shop.Offer(original.id(), title.trim(), icon, rewards,
                num(price, 10), limitMode, Math.max(1, num(limit, 1)));
        // The whole shop is sent with this offer replaced through withOffer, and then the screen
        // closes.
        PacketDistributor.sendToServer(new Payloads.ShopEdit(ClientQuestData.book.shop.withOffer(o)));
        onClose();
    }
}
