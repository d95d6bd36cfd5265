/*
 * Asks the server for the player's own territory profile, then opens an invite dialog for one
 * named player. request() stores the name and time in static fields and sends a PROFILE action.
 * onProfile() accepts only a reply for the player's own profile that arrives within four seconds.
 * It then shows a refusal message if the name is already an ally, already invited or banned, and
 * otherwise opens the dialog. The dialog lets the user pick a duration and sends an ADD_ALLY edit
 * with that duration.
 */
package dev.velvevo.client.territory;

import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Invite dialog for a single player: duration plus a confirm button, sending a territory invite. */
public class AllyInviteDialog extends PanelScreen {
    /**
     * Name awaiting a profile reply; an empty string means no request is pending.
     */
    private static String pending = "";
    /**
     * Wall-clock milliseconds of the last request(), used for the four-second staleness check.
     */
    private static long pendingAt;

    private final String player;
    /**
     * Index into both durationLabels() and DURATIONS, starting at 0; the two must stay the same
     * length and order.
     */
    private int duration;

    /** Asks the server for our profile; the dialog opens once it arrives, unless the player
     * is already an ally, already invited or banned. */
    public static void request(String name) {
        pending = name;
        pendingAt = System.currentTimeMillis();
        PacketDistributor.sendToServer(
                new Payloads.TerritoryAction(Payloads.TerritoryAction.PROFILE, new long[0], ""));
    }

    static void onProfile(TerritoryData.ProfileView view) {
        Minecraft mc = Minecraft.getInstance();
        // A reply arriving 5000 ms after request() fails the 4000 ms check and returns here, and
        // the pending name is not cleared on this path.
        if (pending.isEmpty() || System.currentTimeMillis() - pendingAt > 4000
                || !view.isMe() || mc.player == null) return;
        String name = pending;
        // Clearing the name before any checks means one request opens at most one dialog or shows
        // one message.
        pending = "";
        String refusal = null;
        // Names match case-insensitively, and later loops overwrite earlier ones, so a name that
        // is both an ally and banned reports "banned".
        for (TerritoryData.Ally ally : view.allies()) {
            if (ally.name().equalsIgnoreCase(name)) refusal = "already_ally";
        }
        for (TerritoryData.Invite invite : view.invites()) {
            if (invite.name().equalsIgnoreCase(name)) refusal = "already_invited";
        }
        for (TerritoryData.Banned ban : view.banned()) {
            if (ban.name().equalsIgnoreCase(name)) refusal = "banned";
        }
        if (refusal != null) {
            mc.player.displayClientMessage(
                    Component.translatable("velvevo.territory.invite_player." + refusal, name), true);
        } else if (mc.screen == null) {
            mc.setScreen(new AllyInviteDialog(null, name));
        }
    }

    public AllyInviteDialog(@Nullable Screen parent, String player) {
        super(Component.translatable("velvevo.territory.invite_player.title", player), parent, 320, 150);
        this.player = player;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = px + 12, cw = pw - 24;
        Icon.FLAG.draw(g, cx, py + 32, 1, Ui.ACCENT);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.invite_player.text", player).getString(), cw - 16),
                cx + 14, py + 32, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.territory.invite_player.help").getString(), cw),
                cx, py + 46, Ui.TEXT_MUTED, false);

        label(g, Component.translatable("velvevo.territory.invite.label"), cx, py + 68);
        List<Component> durations = TerritoryOptionsScreen.durationLabels();
        dropdown(g, cx, py + 80, 140, 18, durations.get(duration), durations, duration, mx, my, i -> duration = i);

        int by = py + ph - 24;
        Ui.fill(g, cx, by - 6, cw, 1, Ui.FRAME_LO);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.cancel"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
        iconButton(g, px + pw - 12 - 80 - 4 - 110, by, 110, 16, Icon.PLUS,
                Component.translatable("velvevo.territory.invite.send"), mx, my, Ui.Style.SUCCESS, Ui.GREEN, () -> {
                    // Sends the duration value from DURATIONS, not the dropdown index, then closes
                    // the dialog.
                    PacketDistributor.sendToServer(new Payloads.TerritoryEdit(
                            Payloads.TerritoryEdit.ADD_ALLY, TerritoryOptionsScreen.DURATIONS[duration], 0, player, ""));
                    onClose();
                });
    }
}
