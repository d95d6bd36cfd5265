package dev.velvevo;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Einmalige Willkommensnachricht beim Beitritt, global über die
 * {@link ServerSettings} schaltbar. Vermerkt wird der Spieler über ein
 * persistentes Datenfeld.
 */
public final class WelcomeMessage {

    /** Persistenter Spieler-Marker. */
    private static final String FLAG = "velvevo_welcome_shown";

    private WelcomeMessage() {
    }

    /** Zeigt die Nachricht einmal je Spieler; {@code true}, wenn sie gesendet wurde. */
    public static boolean onJoin(ServerPlayer player) {
        // While the switch is off the marker is not set, so a player who joins then still gets the
        // message once it is switched back on.
        if (!ServerSettings.welcomeMessage) {
            return false;
        }
        CompoundTag root = player.getPersistentData();
        CompoundTag data = root.getCompound(Player.PERSISTED_NBT_TAG);
        // A missing marker reads as false, so a player without the marker counts as new.
        // A marker that an earlier version put at the top level still counts.
        if (data.getBoolean(FLAG) || root.getBoolean(FLAG)) {
            return false;
        }
        // The marker is set before sending and stays in the player's persistent data, so the
        // message goes out at most once per player.
        data.putBoolean(FLAG, true);
        root.put(Player.PERSISTED_NBT_TAG, data);
        player.sendSystemMessage(message());
        return true;
    }

    /** Die Tastenbelegung als Komponente. */
    private static MutableComponent key(String keyName) {
        // A keybind component shows whichever key the player has bound, not a fixed key name.
        return Component.keybind(keyName).withStyle(s -> s.withColor(ChatFormatting.AQUA).withBold(true));
    }

    /** Die Nachricht aus den {@code velvevo.welcome.*}-Übersetzungen. */
    public static Component message() {
        // A run of struck-through spaces draws a horizontal rule; the same component closes the
        // message at the bottom.
        MutableComponent line = Component.literal("                                        ")
                .withStyle(s -> s.withColor(ChatFormatting.DARK_AQUA).withStrikethrough(true));
        return Component.empty()
                .append(line).append("\n")
                .append(Component.literal(" \u2726 ").withStyle(ChatFormatting.AQUA))
                .append(Component.translatable("velvevo.welcome.title")
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withBold(true))).append("\n")
                .append(Component.literal("   "))
                .append(Component.translatable("velvevo.welcome.early").withStyle(ChatFormatting.GRAY)).append("\n")
                .append(Component.literal("   "))
                .append(Component.translatable("velvevo.welcome.feedback").withStyle(ChatFormatting.GRAY)).append("\n")
                .append(Component.literal("   "))
                .append(Component.translatable("velvevo.welcome.keys",
                        key("key.velvevo.open_quests"), key("key.velvevo.territory"),
                        key("key.velvevo.waypoints"), key("key.velvevo.materials"))
                        .withStyle(ChatFormatting.GRAY)).append("\n")
                .append(line);
    }
}
