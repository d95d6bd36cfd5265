/*
 * Keeps each player's waypoint list in PlayerProgress and enforces a slot cap on it. It places a
 * death waypoint when the player dies and removes it once the player stands near it. It applies
 * add, edit, remove and share actions that arrive as packets. Every change to a list is followed
 * by QuestEngine.markDirty, and sync pushes the enabled flag, slot count and distance setting to
 * the client. Sharing goes from share to offer to respond through PENDING, an in-memory table
 * keyed by recipient and random token, and respond repeats the slot and feature checks when the
 * offer is accepted.
 */
package dev.velvevo.waypoint;

import dev.velvevo.Features;
import dev.velvevo.Notices;
import dev.velvevo.ServerSettings;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.QuestEngine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of waypoints: granted slots, the reach check of the
 *  "add here" button, death waypoints and sharing. */
public final class WaypointEngine {

    /* Action codes of a WaypointAction packet. */
    public static final int ADD = 0, EDIT = 1, REMOVE = 2, SHARE = 3;

    /**
     * 300,000 ms, compared against System.currentTimeMillis() when an offer is stored and when it
     * is answered.
     */
    private static final long OFFER_MS = 5 * 60_000L; // pending shares die after 5 min
    /**
     * Only unexpired offers count toward this cap, because offer prunes expired ones before
     * counting.
     */
    private static final int MAX_PENDING = 8;         // per player, against spam
    /**
     * Compared as a squared distance (160,000) against dx²+dz², so no square root is needed.
     */
    private static final double MAX_REACH = 400;      // blocks horizontal "add here" range
    /**
     * Squared to 16 and compared with the squared 3D distance to the block centre, so a player
     * within 4 blocks counts as having visited.
     */
    private static final double VISIT = 4;            // blocks: standing here = "been there"
    public static final String DEFAULT_ICON = "minecraft:compass";

    private WaypointEngine() {}

    /** Waypoints a player may set. Bonus slots count against the same cap. */
    public static int slots(PlayerProgress progress) {
        // Summed as long so a large bonus cannot overflow int. A negative bonus counts as zero,
        // and a wpMax of zero or less means no configured cap. Example: base 5 and bonus 3 give 8,
        // which a wpMax of 6 lowers to 6.
        long n = (long) ServerSettings.territory.wpBase + Math.max(0, progress.waypointBonus);
        if (ServerSettings.territory.wpMax > 0) n = Math.min(n, ServerSettings.territory.wpMax);
        // The hard limit of 1000 keeps the cast back to int in range whatever the settings are.
        return (int) Math.min(n, 1000);
    }

    /** Count against the slot limit (system waypoints are exempt). */
    public static int used(List<Waypoint> list) {
        int n = 0;
        for (Waypoint w : list) if (!w.isSystem()) n++;
        return n;
    }

    /** Death waypoint: one per player, replaced on each death. */
    public static void onDeath(ServerPlayer player) {
        // Both the waypoint feature and the death option must be on, otherwise nothing is
        // recorded.
        if (!ServerSettings.territory.wpEnabled || !ServerSettings.territory.wpDeath) return;
        PlayerProgress progress = QuestEngine.progress(player);
        // Drops earlier entries that isDeath reports, so the new marker replaces them instead of
        // piling up.
        progress.waypoints.removeIf(Waypoint::isDeath);
        // Records the dimension id and the block position, with the fixed id "death", the death
        // marker icon and RGB colour 0xFF5470.
        progress.waypoints.add(new Waypoint("death", "",
                player.level().dimension().location().toString(),
                player.blockPosition().getX(), player.blockPosition().getY(), player.blockPosition().getZ(),
                "velvevo:death_marker", 0xFF5470));
        QuestEngine.markDirty(player.server, player.getUUID());
    }

    /* ── Death-memory visits ──────────────────────────────────────────── */

    /** Remove death waypoints that this player has actually stood on
     *  (in the same dimension, within a few blocks). */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) visit(p);
    }

    public static void visit(ServerPlayer p) {
        // Dead players are skipped; otherwise a player lying on the spot where onDeath just placed
        // the marker would remove it at once.
        if (!p.isAlive()) return;
        PlayerProgress progress = QuestEngine.progress(p);
        String dim = p.level().dimension().location().toString();
        // Only death waypoints in the player's current dimension qualify. The +0.5 measures to the
        // block centre.
        boolean changed = progress.waypoints.removeIf(w ->
                w.isDeath() && w.dim().equals(dim)
                        && p.distanceToSqr(w.x() + 0.5, w.y() + 0.5, w.z() + 0.5) < VISIT * VISIT);
        // The progress is marked dirty only when something was actually removed.
        if (changed) QuestEngine.markDirty(p.server, p.getUUID());
    }

    /* ── Sync & slots ─────────────────────────────────────────────────── */

    public static void sync(ServerPlayer player) {
        // The client sees waypoints as enabled only when both the server setting and the player's
        // feature flag allow it.
        PacketDistributor.sendToPlayer(player, new Payloads.WaypointInfo(
                ServerSettings.territory.wpEnabled && Features.on(player, "waypoints"),
                slots(QuestEngine.progress(player)),
                ServerSettings.territory.wpDistance));
    }

    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p);
    }

    /** Grants extra slots (a negative amount takes them away, never below zero). */
    public static void addSlots(ServerPlayer player, int amount) {
        PlayerProgress progress = QuestEngine.progress(player);
        // Example: a bonus of 2 with amount -5 becomes 0, not -3.
        progress.waypointBonus = Math.max(0, progress.waypointBonus + amount);
        QuestEngine.markDirty(player.server, player.getUUID());
        // Resent so the client's slot count matches the new bonus.
        sync(player);
    }

    /* ── Sharing ──────────────────────────────────────────────────────── */

    /** Pending shares: token → offer, per target player. Runtime only. */
    private record Offer(String from, Waypoint waypoint, long expires) {}
    /**
     * The outer key is the recipient's UUID. The inner LinkedHashMap maps token to offer in
     * insertion order. Nothing here is saved.
     */
    private static final Map<UUID, Map<String, Offer>> PENDING = new HashMap<>();

    /**
     * Only offers addressed to this player are dropped; offers they sent remain with their
     * recipients.
     */
    public static void onLogout(UUID player) { PENDING.remove(player); }

    /** Share a waypoint by player name. */
    public static void share(ServerPlayer from, String waypointId, String targetName) {
        PlayerProgress progress = QuestEngine.progress(from);
        // System waypoints cannot be shared, even by exact id.
        Waypoint wp = progress.waypoints.stream()
                .filter(w -> w.id().equals(waypointId) && !w.isSystem()).findFirst().orElse(null);
        ServerPlayer to = from.server.getPlayerList().getPlayerByName(targetName);
        // An unknown or system waypoint id ends the call without any message.
        if (wp == null) return;
        // Reference comparison: sharing with yourself, or with a name that is not online, gets the
        // no-player message.
        if (to == null || to == from) {
            from.displayClientMessage(Component.translatable("velvevo.waypoint.share.no_player"), true);
            return;
        }
        offer(from, to, wp);
    }

    /** Send a waypoint offer to another player; they get a notice with
     *  accept/decline commands. Returns the offer token, or null when the
     *  recipient has too many pending offers. */
    public static String offer(ServerPlayer from, ServerPlayer to, Waypoint wp) {

        Map<String, Offer> offers = PENDING.computeIfAbsent(to.getUUID(), k -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        // Expired offers are pruned first so that stale ones do not block new shares. Example: 8
        // stored offers of which 3 expired leave 5, so a sixth is accepted.
        offers.values().removeIf(o -> o.expires() < now);
        if (offers.size() >= MAX_PENDING) {
            from.displayClientMessage(Component.translatable("velvevo.waypoint.share.busy",
                    to.getGameProfile().getName()), true);
            return null;
        }
        // The token ends up in the accept and decline commands and identifies this offer in
        // respond.
        String token = Ids.random();
        // The sender is stored by name, not UUID, and respond looks the sender up by that name
        // later.
        offers.put(token, new Offer(from.getGameProfile().getName(), wp, now + OFFER_MS));
        // The icon item's display name describes the waypoint. A blank icon falls back to the
        // compass.
        Component what = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.tryParse(wp.icon().isEmpty() ? "minecraft:compass" : wp.icon())))
                .getHoverName();
        // The command strings carry no leading slash here; the notice receives them as the accept
        // and decline actions.
        Notices.send(to, "waypoint",
                Component.translatable("velvevo.notice.waypoint", from.getGameProfile().getName()),
                Component.translatable("velvevo.notice.waypoint_text", what,
                        wp.x() + ", " + wp.y() + ", " + wp.z()),
                "waypoint accept " + token, "waypoint decline " + token);
        from.displayClientMessage(Component.translatable("velvevo.waypoint.share.sent",
                to.getGameProfile().getName()), true);
        return token;
    }

    /** The offer as a clickable chat message with accept/decline buttons. */
    private static Component shareMessage(String from, Waypoint wp, String token) {
        // Builds a chat line with green accept and red decline buttons that run the slash commands
        // with this token. The item name is coloured with the waypoint's colour.
        Item item = BuiltInRegistries.ITEM.get(
                ResourceLocation.tryParse(wp.icon().isEmpty() ? "minecraft:compass" : wp.icon()));
        Component what = new ItemStack(item).getHoverName();
        MutableComponent accept = Component.translatable("velvevo.waypoint.share.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/waypoint accept " + token))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("velvevo.waypoint.share.accept_tip"))));
        MutableComponent decline = Component.translatable("velvevo.waypoint.share.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/waypoint decline " + token))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("velvevo.waypoint.share.decline_tip"))));
        return Component.empty()
                .append(Component.literal(" ⚑ ").withStyle(ChatFormatting.AQUA))
                .append(Component.translatable("velvevo.waypoint.share.received",
                        Component.literal(from).withStyle(ChatFormatting.WHITE),
                        what.copy().withStyle(s -> s.withColor(wp.color())),
                        wp.x() + ", " + wp.y() + ", " + wp.z())
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  ")).append(accept).append(Component.literal(" ")).append(decline);
    }

    /** Accept or decline a pending waypoint offer by token (from the chat
     *  buttons or /waypoint accept|decline). Accepting consumes a free slot. */
    public static void respond(ServerPlayer player, String token, boolean accept) {
        Map<String, Offer> offers = PENDING.get(player.getUUID());
        // The offer is removed before any check, so a token works only once. It is consumed even
        // when a later check, such as full slots, refuses it.
        Offer offer = offers == null ? null : offers.remove(token);
        // An offer past its expiry counts the same as an unknown token.
        if (offer == null || offer.expires() < System.currentTimeMillis()) {
            player.displayClientMessage(Component.translatable("velvevo.waypoint.share.none"), true);
            return;
        }
        if (!accept) {
            player.displayClientMessage(Component.translatable("velvevo.waypoint.share.declined"), true);
            return;
        }
        if (!ServerSettings.territory.wpEnabled) {
            player.displayClientMessage(Component.translatable("velvevo.waypoint.disabled"), true);
            return;
        }
        if (!Features.check(player, "waypoints")) return;
        PlayerProgress progress = QuestEngine.progress(player);
        // The slot check runs again at accept time, because the list may have filled after the
        // offer was made.
        if (used(progress.waypoints) >= slots(progress)) {
            player.displayClientMessage(Component.translatable("velvevo.waypoint.full"), true);
            return;
        }
        Waypoint w = offer.waypoint();
        // The copy gets a fresh id and an empty name and keeps the sender's dimension, coordinates
        // and colour, with the compass as the fallback icon.
        progress.waypoints.add(new Waypoint(Ids.random(), "", w.dim(), w.x(), w.y(), w.z(),
                w.icon().isEmpty() ? "minecraft:compass" : w.icon(), w.color()));
        QuestEngine.markDirty(player.server, player.getUUID());
        player.displayClientMessage(Component.translatable("velvevo.waypoint.share.accepted", offer.from()), true);
        // The sender is told only when a player with the stored name is online.
        ServerPlayer sender = player.server.getPlayerList().getPlayerByName(offer.from());
        if (sender != null) {
            sender.displayClientMessage(Component.translatable("velvevo.waypoint.share.accepted_by",
                    player.getGameProfile().getName()), true);
        }
    }

    /* ── Changes ──────────────────────────────────────────────────────── */

    public static void handle(ServerPlayer player, Payloads.WaypointAction action) {
        if (!ServerSettings.territory.wpEnabled) {
            player.displayClientMessage(Component.translatable("velvevo.waypoint.disabled"), true);
            return;
        }
        PlayerProgress progress = QuestEngine.progress(player);
        switch (action.action()) {
            case ADD -> {
                // System waypoints do not count toward used, so they never block an add.
                if (used(progress.waypoints) >= slots(progress)) {
                    player.displayClientMessage(Component.translatable("velvevo.waypoint.full"), true);
                    return;
                }
                // "add here" button — within MAX_REACH blocks horizontally and 512 vertically
                double dx = action.x() + 0.5 - player.getX(), dz = action.z() + 0.5 - player.getZ();
                // Example: dx = 300 and dz = 300 give 180,000 > 160,000, which is too far. Height
                // is limited separately to 512 blocks from the player's Y.
                if (dx * dx + dz * dz > MAX_REACH * MAX_REACH
                        || Math.abs(action.y() - player.getY()) > 512) {
                    player.displayClientMessage(Component.translatable("velvevo.waypoint.too_far"), true);
                    return;
                }
                // The dimension comes from the player, not from the packet, so a waypoint is
                // always added in the player's current dimension.
                String dim = player.level().dimension().location().toString();
                String icon = cleanIcon(action.icon());
                // Y is clamped to [-64, 400]. For example, a requested 500 is stored as 400 and
                // -100 as -64.
                progress.waypoints.add(new Waypoint(Ids.random(), "", dim,
                        action.x(), Math.max(-64, Math.min(action.y(), 400)), action.z(),
                        icon.isEmpty() ? "minecraft:compass" : icon, action.color()));
            }
            case EDIT -> {
                // The loop does not stop at the first match, so every non-system entry with that
                // id is rewritten. The name is set to empty and the colour is replaced.
                for (int i = 0; i < progress.waypoints.size(); i++) {
                    Waypoint w = progress.waypoints.get(i);
                    if (!w.id().equals(action.id()) || w.isSystem()) continue;
                    String icon = cleanIcon(action.icon());
                    // A blank or unregistered icon keeps the waypoint's existing icon instead of
                    // resetting it to the default.
                    progress.waypoints.set(i, w.with("",
                            icon.isEmpty() ? w.icon() : icon, action.color()));
                }
            }
            // Entries for which isJob is true are kept even when the id matches.
            case REMOVE -> progress.waypoints.removeIf(w ->
                    w.id().equals(action.id()) && !w.isJob());
            // The early return skips markDirty, since sharing only creates a runtime offer and
            // leaves the sender's list unchanged.
            case SHARE -> {
                share(player, action.id(), action.name());
                return;
            }
            // Unknown action codes change nothing and skip markDirty.
            default -> { return; }
        }
        // Reached after ADD, EDIT or REMOVE, including an ADD or EDIT whose checks found nothing
        // to change.
        QuestEngine.markDirty(player.server, player.getUUID());
    }

    /** Only registered item ids as icons; anything else becomes the default. */
    private static String cleanIcon(String icon) {
        // The empty string means "no valid icon", and callers turn it into the compass or keep the
        // old icon.
        if (icon == null || icon.isBlank()) return "";
        ResourceLocation id = ResourceLocation.tryParse(icon.strip());
        // Unregistered or unparsable ids return the empty string. A valid id is returned in its
        // normalized form, so "stone" becomes "minecraft:stone".
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? id.toString() : "";
    }
}
