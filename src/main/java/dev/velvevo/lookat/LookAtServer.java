/*
 * Answers a client's look request for a block or an entity with one tag: the chunk, and if the
 * spot is claimed, the owner's name, this player's relation to the owner, a bitmask of allowed
 * actions and the group name. handle checks the feature and a per-player throttle before calling
 * build, and sends nothing when build returns null for a target out of reach or not loaded. LAST
 * grows with each requesting player and is cleared only by onLogout.
 */
package dev.velvevo.lookat;

import dev.velvevo.Features;
import dev.velvevo.ServerSettings;
import dev.velvevo.network.Payloads;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The block/entity info behind look-at: claim, owner and what this player
 * may do there, in one packet. Targets beyond reach are not answered.
 */
public final class LookAtServer {

	public static final int BLOCK = 0;
	public static final int ENTITY = 1;
	private static final double REACH = 12.0;

	private LookAtServer() {}

	/** time of each player's last look request, for throttling */
	private static final Map<UUID, Long> LAST = new HashMap<>();

	public static void onLogout(UUID player) {
		LAST.remove(player);
	}

	public static void handle(ServerPlayer player, Payloads.LookRequest r) {
		if (!Features.on(player, "look_at")) return;
		long now = System.currentTimeMillis();
		// The time is stored even when the request is then dropped, so requests at 0, 30 and 60 ms
		// each fall within 40 ms of the previous one and only the first is answered.
		Long last = LAST.put(player.getUUID(), now);
		if (last != null && now - last < 40) return; // at most ~25 per second
		CompoundTag data = build(player, r.kind(), r.pos(), r.entityId());
		if (data != null) {
			PacketDistributor.sendToPlayer(player,
				new Payloads.LookData(r.kind(), r.pos(), r.entityId(), data));
		}
	}

	@Nullable
	public static CompoundTag build(ServerPlayer player, int kind, BlockPos pos, int entityId) {
		ServerLevel level = player.serverLevel();
		BlockPos at = pos;
		if (kind == ENTITY) {
			Entity e = level.getEntity(entityId);
			// Entities are checked by direct distance, blocks below by squared distance to the
			// block centre; both use the same 12-block reach.
			if (e == null || e.distanceTo(player) > REACH) return null;
			at = e.blockPosition();
		} else {
			if (!level.isLoaded(pos) || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH * REACH)
				return null;
		}
		CompoundTag t = new CompoundTag();
		// Shifting by 4 gives chunk coordinates and rounds down for negatives: x = -1 gives chunk
		// -1, x = 17 gives 1.
		t.putLong("Chunk", ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4));
		Claims.Claim claim = Territory.claimAt(level, at);
		if (claim != null) {
			MinecraftServer server = player.server;
			t.putString("Owner", Territory.displayName(server, claim.owner).getString());
			Claims.Profile profile = Claims.get(server).profileIfPresent(claim.owner);
			// 0 for the owner, 1 for an ally in the owner's profile, 2 otherwise, including when
			// the owner has no profile.
			int rel = claim.owner.equals(player.getUUID()) ? 0
				: (profile != null && profile.isAlly(player.getUUID()) ? 1 : 2);
			t.putInt("Relation", rel);
			int mask = 0;
			// Each action whose permission check passes ORs in its bit, so the client can test
			// each action separately.
			for (Claims.Action a : Claims.Action.values()) {
				if (Territory.allowed(player, level, at, a)) mask |= a.bit();
			}
			t.putInt("Allowed", mask);
			// The group name is added only with a profile, a non-empty group key and the territory
			// setting passed to can(64).
			if (profile != null && !claim.group.isEmpty() && ServerSettings.territory.can(64)) {
				Claims.RuleGroup group = profile.groups.get(claim.group);
				if (group != null) t.putString("Group", group.name);
			}
		}
		return t;
	}
}
