package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Shop;
import dev.velvevo.quest.reward.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The shop: a header showing your token balance and when the shop next restocks, a card grid of
 * offers (icon · title · note, how much is left, the tokens it costs, and a buy button), and a
 * footer.
 *
 * <p>Editing is in-place: as an editor you get an add card at the end of the grid, edit and delete
 * buttons on each card, and the token settings / reset now buttons at the bottom.
 */
public class ShopScreen extends PanelScreen {

    /**
     * Three columns: with the 540-wide panel, w = 516 and cw = (516 - 20) / 3 = 165, so three
     * cards and two gaps take 507 and leave 9 px on the right for the scrollbar at x + w - 4.
     */
    private static final int COLS = 3, GAP = 6, CARD_H = 96;

    // The card grid scrolls vertically by card row and is clamped on every render.
    private int scroll;

    public ShopScreen(Screen parent) {
        super(Component.translatable("velvevo.shop.title"), parent, 540, 340);
    }

    @Override
    protected void init() {
        super.init();
        // Ask the server for the current shop state.
        PacketDistributor.sendToServer(new Payloads.ShopAdmin(Payloads.ShopAdmin.INFO));
    }

    /** Whether the `/velvevo edit` toggle is on for an op. */
    private boolean editing() {
        // Edit mode alone is not enough; the player must also hold permission level 2.
        return ClientQuestData.editMode && minecraft != null && minecraft.player != null && minecraft.player.hasPermissions(2);
    }

    /** The shop an editor is mutating — the stock and its token are both part of it. */
    private static Shop shop() {
        return ClientQuestData.book.shop;
    }

    /** Stock edits ride the shop channel. */
    private void send(Shop s) {
        PacketDistributor.sendToServer(new Payloads.ShopEdit(s));
    }

    /** What's left before this offer locks for you (-1 = unlimited): per-player, per the limit's mode. */
    private static int left(Shop.Offer o) {
        PlayerProgress pr = ClientQuestData.progress;
        int used = switch (o.limitMode()) {
            case Shop.PER_RESET -> pr.boughtPeriod.getOrDefault(o.id(), 0);
            case Shop.TOTAL -> pr.bought.getOrDefault(o.id(), 0);
            default -> 0;
        };
        return o.limited() ? Math.max(0, o.limit() - used) : -1;
    }

    /** The card's icon: the author's pick, else the first reward's icon, else a chest. */
    static ItemStack offerIcon(Shop.Offer o) {
        if (!o.icon().isEmpty()) return o.icon();
        // An offer with no rewards and no icon falls back to a chest.
        return o.rewards().isEmpty() ? new ItemStack(Items.CHEST) : ClientText.rewardIcon(o.rewards().get(0));
    }

    /** The card's title: the author's note, else what it hands over. */
    static String offerTitle(Shop.Offer o) {
        if (!o.title().isBlank()) return o.title();
        // "?" only when there is neither a title nor a reward to name.
        return o.rewards().isEmpty() ? "?" : ClientText.reward(o.rewards().get(0)).getString();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        Shop shop = shop();
        int x = px + 12, w = pw - 24;
        int tint = ClientText.tokenColor();

        // Header: the balance, and the restock countdown when one is known.
        Ui.fill(g, x, py + 28, w, 30, Ui.withAlpha(tint, 48));
        Ui.fill(g, x, py + 28, 3, 30, tint);
        Ui.item(g, ClientText.tokenIcon(), x + 20, py + 43, 22f);
        g.pose().pushPose();
        g.pose().translate(x + 38, py + 32, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        // Drawn at 0,0 because the pose above already moved and scaled it by 1.5.
        g.drawString(font, String.valueOf(ClientQuestData.progress.tokens), 0, 0, tint, false);
        g.pose().popPose();
        g.drawString(font, shop.tokenName(), x + 38, py + 47, Ui.TEXT_DIM, false);

        long next = ClientQuestData.shopNextReset;
        // A value of 0 or less means no restock time is known, so the countdown is hidden.
        if (next > 0) {
            // Once the reset time has passed this shows 0 rather than a negative count. Division
            // truncates, so 1999 ms left shows as 1 s.
            long sec = Math.max(0, (next - System.currentTimeMillis()) / 1000);
            Component rs = Component.translatable("velvevo.shop.reset_in", ClientText.seconds(sec));
            Icon.CLOCK.draw(g, x + w - 12 - font.width(rs), py + 35, 1, Ui.TEXT_DIM);
            g.drawString(font, rs, x + w - font.width(rs), py + 35, Ui.TEXT_DIM, false);
            // The hover box covers both the clock icon and the text.
            if (mx >= x + w - font.width(rs) - 12 && mx < x + w && my >= py + 30 && my < py + 56) {
                tooltip(Component.translatable("velvevo.shop.reset_tip"));
            }
        }

        // The card grid: the offers, then the add card for editors. A scrollable region between
        // the header and the footer buttons.
        int top = py + 66, bottom = py + ph - 34;
        List<Shop.Offer> offers = shop.offers();
        int total = offers.size() + (editing() ? 1 : 0); // + the add card, for editors
        int cw = (w - 8 - 12) / COLS;
        // Ceiling division: 7 offers plus the add card make 8 slots, which is 3 rows.
        int rowsTotal = (total + COLS - 1) / COLS;
        // The panel height of 340 gives a 240 px region, so (240 + 6) / 102 = 2 full rows fit. At
        // least one row is always assumed.
        int visibleRows = Math.max(1, (bottom - top + GAP) / (CARD_H + GAP));
        // mouseScrolled only stops at 0; the upper bound is applied here, and it also follows
        // offers being removed.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rowsTotal - visibleRows));

        // Editors never see this, because the add card fills the grid for them.
        if (offers.isEmpty() && !editing()) {
            Icon.LOCK.draw(g, x + w / 2 - 3, top + 60, 1, Ui.TEXT_MUTED);
            g.drawCenteredString(font, Component.translatable("velvevo.shop.empty"), x + w / 2, top + 74, Ui.TEXT_MUTED);
        }

        g.enableScissor(x, top, x + w, bottom);
        // The loop covers one extra row, but the check below drops any card that does not fit
        // within 2 px of the bottom edge.
        for (int i = scroll * COLS; i < total && i < (scroll + visibleRows + 1) * COLS; i++) {
            int cx = x + i % COLS * (cw + GAP);
            int cy = top + (i / COLS - scroll) * (CARD_H + GAP);
            if (cy + CARD_H <= bottom + 2) {
                // inView is false when the pointer is outside the grid, so cards clipped by the
                // scissor do not react to the header or footer.
                if (i < offers.size()) card(g, offers.get(i), cx, cy, cw, mx, my, my >= top && my < bottom);
                else addCard(g, cx, cy, cw, mx, my);
            }
        }
        g.disableScissor();
        if (rowsTotal > visibleRows) {
            Ui.scrollbar(g, x + w - 4, top, bottom - top, scroll, rowsTotal - visibleRows, visibleRows, rowsTotal);
        }

        // Footer: the token settings and reset for editors, else the one useful line for players.
        int by = py + ph - 24;
        Ui.fill(g, x, by - 6, w, 1, Ui.FRAME_LO);
        if (editing()) {
            iconButton(g, x, by, 120, 16, Icon.SLIDERS, Component.translatable("velvevo.shop.token_settings"), mx, my,
                    Ui.Style.NEBULA, Ui.PURPLE, () -> minecraft.setScreen(new ShopSettingsScreen(this)));
            iconButton(g, x + 124, by, 120, 16, Icon.BACK, Component.translatable("velvevo.shop.reset_now"), mx, my,
                    Ui.Style.WARNING, Ui.GOLD, () -> minecraft.setScreen(new ConfirmScreen(
                            yes -> {
                                // The reset is sent only on yes; either answer returns to this
                                // screen.
                                if (yes) PacketDistributor.sendToServer(new Payloads.ShopAdmin(Payloads.ShopAdmin.RESET));
                                minecraft.setScreen(this);
                            },
                            Component.translatable("velvevo.shop.reset_confirm"),
                            Component.translatable("velvevo.shop.reset_confirm_text"))));
            if (mx >= x + 124 && mx < x + 244 && my >= by && my < by + 16) {
                tooltip(Component.translatable("velvevo.shop.reset_tip"));
            }
            // A note for editors beside the editor buttons.
            Component note = Component.translatable("velvevo.shop.draft_note");
            // The note starts at x + 250 and ends 16 px before the Done button.
            g.drawString(font, Ui.ellipsize(font, note.getString(), w - 256 - 90), x + 250, by + 4, Ui.TEXT_MUTED, false);
        } else {
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.shop.how").getString(), w - 100),
                    x, by + 4, Ui.TEXT_MUTED, false);
        }
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private void card(GuiGraphics g, Shop.Offer o, int x, int y, int w, int mx, int my, boolean inView) {
        int tint = ClientText.tokenColor();
        int left = left(o);
        // Only an exhausted limited offer is sold out; unlimited (-1) never is.
        boolean soldOut = left == 0;
        boolean afford = ClientQuestData.progress.tokens >= o.price();
        boolean hover = inView && mx >= x && mx < x + w && my >= y && my < y + CARD_H;

        Ui.fill(g, x, y, w, CARD_H, hover ? Ui.ROW_HOVER : Ui.ROW);
        Ui.fill(g, x, y, w, 2, soldOut ? Ui.TEXT_MUTED : tint);

        // Icon · title · note. The note counts the extra rewards, else names the one reward's kind.
        Ui.inset(g, x + 6, y + 8, 30, 30, Ui.DEEP);
        Ui.item(g, offerIcon(o), x + 21, y + 23, 22f);
        g.drawString(font, Ui.ellipsize(font, offerTitle(o), w - 48), x + 42, y + 10, soldOut ? Ui.TEXT_MUTED : Ui.TEXT, false);
        String sub = o.rewards().size() > 1
                ? Component.translatable("velvevo.shop.more_rewards", o.rewards().size() - 1).getString()
                : o.rewards().isEmpty() ? "" : rewardKind(o.rewards().get(0));
        g.drawString(font, Ui.ellipsize(font, sub, w - 48), x + 42, y + 22, Ui.TEXT_MUTED, false);

        // Stock: unlimited, a window count, or “left” for the total.
        Component limit = left < 0 ? Component.translatable("velvevo.shop.unlimited")
                : Component.translatable(o.limitMode() == Shop.PER_RESET ? "velvevo.shop.left_reset" : "velvevo.shop.left_total",
                left, o.limit());
        g.drawString(font, Ui.ellipsize(font, limit.getString(), w - 12), x + 6, y + 44,
                soldOut ? Ui.RED : left < 0 ? Ui.TEXT_MUTED : Ui.GOLD, false);

        // The price, in the shop's token.
        Ui.item(g, ClientText.tokenIcon(), x + 13, y + 63, 12f);
        g.drawString(font, String.valueOf(o.price()), x + 22, y + 59, afford ? tint : Ui.RED, false);

        // The buy button along the card's bottom edge.
        Component label = soldOut ? Component.translatable("velvevo.shop.sold_out") : afford ? Component.translatable("velvevo.shop.buy") : Component.translatable("velvevo.shop.not_enough_short");
        Ui.Style style = soldOut || !afford ? Ui.Style.NEUTRAL : Ui.Style.SUCCESS;
        int bx = x + 6, by = y + CARD_H - 22, bw = w - 12;
        if (soldOut || !afford) {
            // Inert — drawn flat so hover never promises a click.
            Ui.fill(g, bx, by, bw, 16, 0xFF171B26);
            g.drawCenteredString(font, label, bx + bw / 2, by + 4, Ui.TEXT_MUTED);
        } else if (inView) {
            // Only the offer id is sent.
            button(g, bx, by, bw, 16, label, mx, my, style, () -> PacketDistributor.sendToServer(new Payloads.ShopBuy(o.id())));
        } else {
            // Scrolled to the edge: drawn, but frozen — a clipped button must not click or glow.
            Ui.button(g, font, bx, by, bw, 16, label, -1, -1, style);
        }

        if (editing()) {
            iconButton(g, x + w - 38, y + 4, 16, 14, Icon.PENCIL, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.TEXT,
                    () -> minecraft.setScreen(new ShopOfferScreen(this, o)));
            iconButton(g, x + w - 20, y + 4, 16, 14, Icon.TRASH, Component.empty(), mx, my, Ui.Style.DANGER, Ui.RED,
                    () -> send(shop().withoutOffer(o.id())));
        }
        // No tooltip over the buy button row, or over the edit/delete corner while editing, so it
        // does not cover those controls.
        if (hover && !(my >= by - 1 && my < by + 17) && !(editing() && my < y + 20 && mx > x + w - 40)) {
            tooltip(offerTooltip(o));
        }
    }

    /** What kind of reward, spelled: a one-reward card's subtitle. */
    private static String rewardKind(Reward r) {
        // Drops the first seven characters of the Kind constant's name and lowercases the rest to
        // build the key. Every Kind name must be longer than seven characters, or substring
        // throws. A reward with no dialog kind is named by its summary instead.
        EntryDialog.Kind kind = EntryDialog.Kind.of(r);
        if (kind == null) return ClientText.reward(r).getString();
        return Component.translatable("velvevo.dialog.reward_" + kind.name().substring(7).toLowerCase(Locale.ROOT)).getString();
    }

    /** The card's full spec: the note in the token's colour, every reward, then the bill. */
    private List<Component> offerTooltip(Shop.Offer o) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(offerTitle(o)).withStyle(s -> s.withColor(ClientText.tokenColor())));
        for (Reward r : o.rewards()) lines.add(Component.literal("• ").append(ClientText.reward(r)));
        lines.add(Component.translatable("velvevo.shop.price_line", ClientText.tokenText(o.price())).withStyle(s -> s.withColor(Ui.TEXT_DIM)));
        return lines;
    }

    /** The trailing "add offer" card — an empty slot in the same grid. */
    private void addCard(GuiGraphics g, int x, int y, int w, int mx, int my) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + CARD_H;
        Ui.fill(g, x, y, w, CARD_H, hover ? Ui.ROW_HOVER : Ui.withAlpha(Ui.ROW, 128));
        Icon.PLUS.draw(g, x + w / 2 - 3, y + CARD_H / 2 - 8, 1, hover ? Ui.GREEN : Ui.TEXT_MUTED);
        g.drawCenteredString(font, Component.translatable("velvevo.shop.add_offer"), x + w / 2, y + CARD_H / 2 + 6, hover ? Ui.TEXT : Ui.TEXT_MUTED);
        // Opens the editor on a fresh offer; this card itself sends nothing.
        hit(x, y, w, CARD_H, () -> minecraft.setScreen(new ShopOfferScreen(this, Shop.Offer.create())));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // A dropdown list owns the wheel while it is open.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // Each wheel notch moves one row. Only the floor is enforced here; renderContent clamps
        // the top.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }
}
