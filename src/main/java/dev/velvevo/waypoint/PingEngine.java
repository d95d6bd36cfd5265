package dev.velvevo.waypoint;

import dev.velvevo.Features;
import dev.velvevo.network.Payloads;
import dev.velvevo.territory.Claims;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server arbitration of map pings: teammates (ally lists union),
 * dimension, anti-spam cooldown, and a color derived from the sender
 * (identical for every receiver).
 */
public final class PingEngine {

    /** Reach limit of a ping, in blocks from the sender. */
    public static final int MAX_DISTANCE = 256;

    /**
     * The cooldown is per sender, measured in wall-clock milliseconds.
     */
    private static final long COOLDOWN_MS = 1_500;

    private PingEngine() {
    }

    /**
     * Entries are removed only by onLogout. Otherwise each player keeps one timestamp.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void onLogout(UUID id) {
        LAST.remove(id);
    }

    /**
     * Same player, or one lists the other as ally (union). Reads the
     * profiles without creating them ({@link Claims#profileIfPresent}).
     */
    public static boolean teammates(MinecraftServer server,
                                    UUID a, UUID b) {
        // A player is always their own teammate, so the sender also receives their own ping.
        if (a.equals(b)) return true;
        Claims claims = Claims.get(server);
        Claims.Profile pa = claims.profileIfPresent(a);
        Claims.Profile pb = claims.profileIfPresent(b);
        // Listing as an ally is one-directional, and either direction is enough.
        return (pa != null && pa.isAlly(b)) || (pb != null && pb.isAlly(a));
    }

    /** Stable color derived from the sender's name. */
    public static int colorOf(String name) {
        // The sign bit is masked off so the modulo stays in 0..359. For example, a hash of 400
        // gives hue 40/360 ≈ 0.111.
        float hue = (name.hashCode() & 0x7fffffff) % 360 / 360f;
        // Dropping the top byte removes the alpha that HSBtoRGB sets, leaving a 24-bit RGB value.
        return Color.HSBtoRGB(hue, 0.55f, 1f) & 0xffffff;
    }

    /** A pingable icon, checked against the registry — an unknown or
     * malformed id falls back to {@code minecraft:compass}. The
     * {@code "entity:"} prefix refers to an entity type, checked against
     * {@code ENTITY_TYPE}. */
    private static String validIcon(String icon) {
        boolean entity = icon != null && icon.startsWith("entity:");
        ResourceLocation id = icon == null ? null
                : ResourceLocation.tryParse(entity ? icon.substring("entity:".length()) : icon);
        if (id == null) {
            return "minecraft:compass";
        }
        boolean known = entity
                ? BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                : BuiltInRegistries.ITEM.containsKey(id);
        // A known icon is returned as given, including any "entity:" prefix.
        return known ? icon : "minecraft:compass";
    }

    public static void handle(ServerPlayer player, BlockPos pos, String label, String icon) {
        if (!Features.check(player, "pings")) return;

        long now = System.currentTimeMillis();
        Long last = LAST.get(player.getUUID());
        if (last != null && now - last < COOLDOWN_MS) return;
        // The timestamp is stored before the distance check. A ping rejected as too far still
        // starts the cooldown.
        LAST.put(player.getUUID(), now);

        // Squared distances are compared: 256 * 256 = 65536.
        if (pos.distSqr(player.blockPosition()) > (double) MAX_DISTANCE * MAX_DISTANCE) return;

        String clean = label == null ? "" : label.strip();
        // Labels are stripped and then capped at 32 characters. A null label becomes empty.
        if (clean.length() > 32) clean = clean.substring(0, 32);

        String dim = player.level().dimension().location().toString();
        String name = player.getGameProfile().getName();
        Payloads.PingData packet = new Payloads.PingData(
                name, colorOf(name), pos, dim, clean, validIcon(icon));

        int sent = 0;
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            if (!other.level().dimension().equals(player.level().dimension())) continue;
            if (!teammates(player.server, player.getUUID(), other.getUUID())) continue;
            PacketDistributor.sendToPlayer(other, packet);
            sent++;
        }

        // The sender is always counted in sent, so 1 means no other player received the ping.
        if (sent <= 1) {
            player.displayClientMessage(
                    Component.translatable("velvevo.ping.alone"), true);
        }
    }
}
