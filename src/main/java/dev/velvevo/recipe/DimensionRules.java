/*
 * Keeps dimension rules, a set of switched-off dimension ids and a map from dimension id to lock
 * group, in config/velvevo/dimensions.json and enforces them on travel and on demand. onTravel
 * cancels a player's trip into a blocked dimension, sends a message, and on the next server tick
 * moves the player off the portal to a nearby safe spot or to a fallback spawn. checkPlayer moves
 * players who are already inside a blocked dimension other than the overworld. Non-player entities
 * are kept out only of switched-off dimensions, not of locked ones. sync sends copies of both
 * tables to clients.
 */
package dev.velvevo.recipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.network.Payloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Dimensionen abschalten oder sperren.
 *
 * Abgeschaltet heißt nie betretbar. Gesperrte Dimension: nur mit
 * Freischaltung. Creative und Spectator: kein Beschnitt. Die Overworld wird
 * beim Prüfen des Aufenthaltsorts nie beanstandet.
 */
public final class DimensionRules {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Shared writer for save: pretty printed, and with HTML escaping off, characters such as < or
     * = are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private DimensionRules() {}

    /**
     * Dimension ids that are never enterable; insertion order is kept for save.
     */
    public static final Set<ResourceLocation> disabled = new LinkedHashSet<>();
    /** Dimension -> Sperrgruppe. */
    public static final Map<ResourceLocation, String> locked = new TreeMap<>();

    public static Path file() {
        // Resolved anew on every call, giving config/velvevo/dimensions.json.
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("dimensions.json");
    }

    public static void load() {
        // Clearing first means a missing file leaves no rules; invalid ids are skipped, and on a
        // parse error the entries read so far are kept and the error is logged.
        disabled.clear();
        locked.clear();
        if (!Files.exists(file())) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            if (root.has("disabled")) {
                for (JsonElement e : root.getAsJsonArray("disabled")) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getAsString());
                    if (id != null) disabled.add(id);
                }
            }
            if (root.has("locked")) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("locked").entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(e.getKey());
                    if (id != null) locked.put(id, e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Velvevo: Konnte {} nicht lesen", file(), e);
        }
    }

    /**
     * Writes the same shape load reads, creating the folder if needed; failures are logged, not
     * thrown.
     */
    public static void save() {
        JsonObject root = new JsonObject();
        JsonArray d = new JsonArray();
        disabled.forEach(id -> d.add(id.toString()));
        root.add("disabled", d);
        JsonObject l = new JsonObject();
        locked.forEach((k, v) -> l.addProperty(k.toString(), v));
        root.add("locked", l);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(root));
        } catch (Exception e) {
            LOGGER.error("Velvevo: Konnte {} nicht speichern", file(), e);
        }
    }

    /* ---------- Abgleich mit dem Spieler ---------- */

    public static void sync(@Nullable ServerPlayer target) {
        // The payload gets copies so later edits don't change it; a null target sends to all
        // players.
        Payloads.DimensionStatus payload = new Payloads.DimensionStatus(new HashSet<>(disabled), new HashMap<>(locked));
        if (target != null) PacketDistributor.sendToPlayer(target, payload);
        else PacketDistributor.sendToAllPlayers(payload);
    }

    /**
     * Warum der Spieler diese Dimension gerade nicht betreten kann — oder null
     * wenn sie erreichbar ist. Creative und Spectator sind ausgenommen.
     */
    @Nullable
    private static String blockedReason(ServerPlayer player, ResourceLocation dim) {
        // Unlike the block rules, spectators are exempt here as well.
        if (player.isCreative() || player.isSpectator()) return null;
        // The translation key doubles as the marker for a switched-off dimension; any other
        // non-null reason is the lock group name.
        if (disabled.contains(dim)) return "velvevo.dimension.disabled";
        String lock = locked.get(dim);
        return lock != null && !RecipeOverrides.isUnlocked(player, lock) ? lock : null;
    }

    private static void tell(ServerPlayer player, String reason) {
        // Tells the two kinds of reason apart by comparing with that key; a lock group is passed
        // through RecipeOverrides.describe as the message argument.
        if (reason.equals("velvevo.dimension.disabled")) {
            player.displayClientMessage(Component.translatable("velvevo.dimension.disabled"), true);
        } else {
            player.displayClientMessage(Component.translatable("velvevo.dimension.locked", RecipeOverrides.describe(reason)), true);
        }
    }

    /**
     * Durchsetzung beim Dimensionswechsel: gesperrte Spieler werden abgewiesen
     * und im nächsten Tick aus dem Portal gesetzt; andere Entities werden nur
     * von abgeschalteten Dimensionen ferngehalten.
     */
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // Read once so the player branch and the other-entity branch check the same target.
        ResourceLocation dim = event.getDimension().location();
        if (event.getEntity() instanceof ServerPlayer player) {
            String reason = blockedReason(player, dim);
            if (reason != null) {
                event.setCanceled(true);
                tell(player, reason);
                player.setPortalCooldown(60); // 3 s Portal-Cooldown
                // The move is deferred to the tick after the current one instead of running inside
                // the travel event being handled.
                player.server.tell(new net.minecraft.server.TickTask(
                        player.server.getTickCount() + 1, () -> moveOutOfPortal(player)));
            }
        } else if (disabled.contains(dim)) {
            event.setCanceled(true); // andere Entities: abgeschaltet heißt nie betretbar
        }
    }

    /**
     * Nächsten sicheren Platz im Umkreis von bis zu 8 Blöcken suchen, sonst
     * zum Respawn-Punkt bzw. zum Welt-Spawn der Overworld.
     */
    private static void moveOutOfPortal(ServerPlayer player) {
        // The player may have left between scheduling and this run; then nothing happens.
        if (player.isRemoved()) return;
        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Searches square rings of growing radius and stops after the first ring with any safe
        // spot, so a closer spot in a larger ring never wins. Ring r covers 8r columns, each tried
        // at 7 heights from 3 above to 3 below; all 8 rings together are 288 columns, or 2016
        // positions.
        for (int r = 1; r <= 8 && best == null; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // nur Ring r
                    for (int dy = 3; dy >= -3; dy--) {
                        BlockPos feet = origin.offset(dx, dy, dz);
                        if (isSafe(level, feet)) {
                            // Within a ring the smallest squared distance, vertical part included,
                            // wins; the comparison is strict, so on a tie the first spot found is
                            // kept.
                            double d = feet.distSqr(origin);
                            if (d < bestDist) { bestDist = d; best = feet; }
                        }
                    }
                }
            }
        }
        // Speed and fall distance are cleared so momentum or falling from the trip does not carry
        // over to the new spot.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.resetFallDistance();
        if (best != null) {
            // Adding 0.5 centres the player on the block; y is the feet level that isSafe checked.
            player.teleportTo(level, best.getX() + 0.5, best.getY(), best.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        } else {
            // No safe spot nearby: the player's respawn point is used instead.
            ServerLevel target = player.server.getLevel(player.getRespawnDimension());
            BlockPos pos = player.getRespawnPosition();
            // If the respawn dimension or the respawn position is missing, or the respawn dimension
            // is blocked for this player, the overworld's shared spawn is used.
            if (target == null || pos == null || isBlockedFor(player, target.dimension().location())) {
                target = player.server.overworld();
                pos = target.getSharedSpawnPos();
            }
            // Centred on the block and lifted a tenth of a block above the spawn position.
            player.teleportTo(target, pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        }
        // Cleared again after the teleport.
        player.resetFallDistance();
    }

    /** Fester Boden (kein Magma, kein Endportalrahmen), freier Raum an Fuß und Kopf. */
    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        // feet is where the player would stand: the block below needs a sturdy top face, and both
        // feet and head positions must be free.
        BlockPos below = feet.below();
        BlockPos head = feet.above();
        BlockState floor = level.getBlockState(below);
        if (!floor.isFaceSturdy(level, below, net.minecraft.core.Direction.UP)) return false;
        if (floor.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                || floor.is(net.minecraft.world.level.block.Blocks.END_PORTAL_FRAME)) return false;
        return isFree(level, feet) && isFree(level, head);
    }

    private static boolean isFree(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Any collision shape, even a partial one, makes the position unusable.
        if (!state.getCollisionShape(level, pos).isEmpty()) return false;
        // A position holding any fluid counts as occupied.
        if (!state.getFluidState().isEmpty()) return false;
        Block block = state.getBlock();
        // Portal and gateway blocks are excluded so the player does not land in a portal again,
        // and fire is excluded too.
        return !(block instanceof net.minecraft.world.level.block.NetherPortalBlock)
                && !(block instanceof net.minecraft.world.level.block.EndPortalBlock)
                && !(block instanceof net.minecraft.world.level.block.EndGatewayBlock)
                && !(block instanceof net.minecraft.world.level.block.BaseFireBlock);
    }

    /**
     * Spieler, die in einer für sie gesperrten Dimension stecken, auf den
     * Ersatzort setzen: Respawn-Punkt, sonst Welt-Spawn der Overworld.
     * Creative/Spectator bleiben unberührt.
     */
    public static void checkPlayer(ServerPlayer player) {
        // Quick exit when no dimension rule exists at all.
        if (disabled.isEmpty() && locked.isEmpty()) return;
        ResourceLocation here = player.level().dimension().location();
        if (here.equals(Level.OVERWORLD.location())) return; // Overworld wird nie beanstandet
        String reason = blockedReason(player, here);
        if (reason == null) return;

        // Same fallback as moveOutOfPortal: respawn point, unless it is missing or in a dimension
        // blocked for this player, then the overworld's shared spawn.
        ServerLevel target = player.server.getLevel(player.getRespawnDimension());
        BlockPos pos = player.getRespawnPosition();
        if (target == null || pos == null || isBlockedFor(player, target.dimension().location())) {
            target = player.server.overworld();
            pos = target.getSharedSpawnPos();
        }
        player.teleportTo(target, pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        // The message is sent after the teleport, with the reason found for the dimension the
        // player was in.
        tell(player, reason);
    }

    /** Schneller Check ohne Meldung. */
    private static boolean isBlockedFor(ServerPlayer player, ResourceLocation dim) {
        // Same rules as blockedReason, with the reason thrown away.
        return blockedReason(player, dim) != null;
    }
}
