package dev.velvevo.quest;

import dev.velvevo.ServerSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Adds quest-progress completion to the player's tab-list name. The suffix is a thin
 * bracket tinted from red (0%) to green (100%) by hue sweep.
 */
public final class TabProgress {
    private TabProgress() {}

    /** Last percent pushed to the tab name per player — refresh only on change. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    /** Pushes a fresh percent (refreshing the tab name only when it changed). */
    public static void update(ServerPlayer player, int percent) {
        // The map always takes the new value, even while the setting is off. Enabling it later
        // therefore compares against current percents. old is unboxed in the comparison, so the
        // values compare numerically.
        Integer old = LAST.put(player.getUUID(), percent);
        if (ServerSettings.tabProgress && (old == null || old != percent)) {
            player.refreshTabListName();
        }
    }

    /**
     * Dropping the entry lets the first update after the next login trigger a refresh.
     */
    public static void onLogout(UUID player) {
        LAST.remove(player);
    }

    /** Re-renders the tab name of every online player. */
    public static void refreshAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.refreshTabListName();
    }

    /** Tab-name hook: the player's name plus a hue-colored " [NN%]" suffix. */
    @Nullable
    public static Component format(ServerPlayer player, @Nullable Component base) {
        // When the setting is off, the name is returned untouched, including a null base.
        if (!ServerSettings.tabProgress) return base;
        int percent = QuestEngine.percent(player);
        // Hue sweep from red toward green as progress rises.
        int rgb = Mth.hsvToRgb(Mth.clamp(percent / 100f, 0f, 1f) * 0.33f, 0.65f, 1f);
        // Copied so that the appends below never alter the base component.
        MutableComponent name = (base == null ? player.getName() : base).copy();
        return name
                .append(Component.literal(" [").withStyle(s -> s.withColor(0x586380)))
                .append(Component.literal(percent + "%").withStyle(s -> s.withColor(rgb)))
                .append(Component.literal("]").withStyle(s -> s.withColor(0x586380)));
    }
}
