package dev.velvevo.territory;

import com.mojang.authlib.GameProfile;

import dev.velvevo.EditModes;
import dev.velvevo.ServerSettings;
import dev.velvevo.network.Payloads;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.recipe.BlockRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Territory protection: who may do what inside a claimed chunk, enforced on the player interaction
 * entry points. An active {@link EditModes} editor bypasses the checks.
 */
public final class Territory {

    /** Default map view radius in chunks. */
    public static final int RADIUS = 12;
    /** Hard ceiling for the territory map radius. */
    public static final int MAX_RADIUS = 24;

    private Territory() {}

    private static TerritoryConfig cfg() {
        return ServerSettings.territory;
    }

    /** Last known owner (or wilderness) per player, to report enter/leave transitions. */
    private static final Map<UUID, UUID> LAST_OWNER = new HashMap<>();
    /**
     * Marks unclaimed ground in LAST_OWNER, so stepping out of a claim counts as a transition.
     */
    private static final UUID WILDERNESS = new UUID(0L, 0L);

    public static String dim(Level level) {
        return level.dimension().location().toString();
    }

    @Nullable
    public static Claims.Claim claimAt(Level level, BlockPos pos) {
        // There is no claim anywhere while territory is disabled or off the server side, so
        // allowed() lets everything through.
        if (!(level instanceof ServerLevel server) || !cfg().enabled) return null;
        // The arithmetic shift floors toward negative infinity, so block x = -1 lies in chunk -1
        // and x = 17 in chunk 1.
        return Claims.get(server.getServer()).claim(dim(level), ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** The effective level for a world-affecting category (the server can cap it). */
    public static int perm(Claims.Profile p, Claims.Action a) {
        // Unless the server unlocks settings group 1 for players, every territory uses the
        // server-wide level, indexed by the action's ordinal.
        return cfg().can(TerritoryConfig.CAN_PERMS) ? p.perm(a) : cfg().perms[a.ordinal()];
    }

    public static boolean protectExplosions(Claims.Profile p) {
        // Group 2 covers explosions, PvP and fire together. While it is locked, the server-wide
        // flags apply.
        return cfg().can(TerritoryConfig.CAN_TOGGLES) ? p.protectExplosions : cfg().protectExplosions;
    }

    public static boolean pvp(Claims.Profile p) {
        return cfg().can(TerritoryConfig.CAN_TOGGLES) ? p.pvp : cfg().pvp;
    }

    /** Whether this owner's territory is protected from fire. */
    public static boolean protectFire(Claims.Profile p) {
        return cfg().can(TerritoryConfig.CAN_TOGGLES) ? p.protectFire : cfg().protectFire;
    }

    public static boolean fireProtected(Level level, BlockPos pos) {
        Claims.Claim claim = claimAt(level, pos);
        if (claim == null) return false;
        // The cast holds because claimAt only returns a claim for a ServerLevel.
        return protectFire(Claims.get(((ServerLevel) level).getServer()).profile(claim.owner));
    }

    /** May {@code player} perform {@code action} at {@code pos}? */
    public static boolean allowed(Player player, Level level, BlockPos pos, Claims.Action action) {
        Claims.Claim claim = claimAt(level, pos);
        // The owner is always allowed, as is every position outside a claim.
        if (claim == null || claim.owner.equals(player.getUUID())) return true;
        // An active editor bypasses the check.
        if (player instanceof ServerPlayer sp && EditModes.isActive(sp)) return true;
        // A claim exists at this point, so level is a ServerLevel.
        Claims.Profile p = Claims.get(((ServerLevel) level).getServer()).profile(claim.owner);
        return allowedFor(p, player.getUUID(), action);
    }

    /** The availability decision: an open level (2) allows everyone; otherwise only allies, by their
     *  own grant when one is set, else when the level is allies-only (1). */
    public static boolean allowedFor(Claims.Profile p, UUID player, Claims.Action action) {
        int level = perm(p, action);
        // An open level is decided before any grant, so no one, ally or not, can be refused an
        // action at level 2.
        if (level == Claims.EVERYONE) return true;
        if (!p.isAlly(player)) return false;
        // A per-ally grant, when set, replaces the owner's level for that ally.
        Integer custom = p.allyPerms.get(player);
        // A per-ally grant replaces the level entirely for that ally. It can allow an action the
        // owner set to 0, or refuse one set to 1.
        if (custom != null) return (custom & action.bit()) != 0;
        return level == Claims.ALLIES;
    }

    /** Deny quietly: a short action-bar line naming whose territory it is. */
    private static void deny(Player player, Level level, BlockPos pos, Claims.Action action) {
        Claims.Claim claim = claimAt(level, pos);
        // "?" is shown when the position is no longer claimed.
        Component name = claim == null ? Component.literal("?") : displayName(((ServerLevel) level).getServer(), claim.owner);
        player.displayClientMessage(Component.translatable("velvevo.territory.denied", name), true);
        // Every denial is also written to the owner's log under the action's key.
        record(level, pos, player, "denied", action.key());
    }

    /** Record an action by another player so the owner sees who was in their territory. */
    private static void record(Level level, BlockPos pos, Player visitor, String type, String detail) {
        Claims.Claim claim = claimAt(level, pos);
        // The owner's own actions are never logged.
        if (claim == null || claim.owner.equals(visitor.getUUID()) || !(level instanceof ServerLevel server)) return;
        Claims data = Claims.get(server.getServer());
        data.profile(claim.owner).log(type, visitor.getGameProfile().getName(), detail);
        data.setDirty();
    }

    /** A territory's owner name, without creating a profile for the player. */
    public static String ownerName(MinecraftServer server, UUID owner) {
        ServerPlayer online = server.getPlayerList().getPlayer(owner);
        if (online != null) return online.getGameProfile().getName();
        Claims.Profile profile = Claims.get(server).profileIfPresent(owner);
        // Without a stored name, the first 8 characters of the UUID string are shown.
        return profile == null || profile.name.isBlank() ? owner.toString().substring(0, 8) : profile.name;
    }

    /** A territory's display name — the owner's chosen name when one is set, otherwise the owner's
     *  own name — coloured with the owner's chosen colour. */
    public static Component displayName(MinecraftServer server, UUID owner) {
        Claims.Profile profile = Claims.get(server).profileIfPresent(owner);
        // A custom territory name and colour count only while settings group 8 is unlocked;
        // otherwise the owner name is shown plain.
        String text = profile == null || profile.territoryName.isBlank() || !cfg().can(TerritoryConfig.CAN_APPEARANCE)
            ? ownerName(server, owner) : profile.territoryName;
        MutableComponent named = Component.literal(text);
        return profile != null && profile.color >= 0 && cfg().can(TerritoryConfig.CAN_APPEARANCE)
            ? named.withColor(profile.color) : named;
    }

    public static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (!(player.level() instanceof ServerLevel level)) return;
        if (allowed(player, level, event.getPos(), Claims.Action.BREAK)) {
            // Allowed breaks are logged with the block id; record skips the owner's own.
            record(level, event.getPos(), player, "break", blockId(event.getState().getBlock()));
        } else {
            event.setCanceled(true);
            deny(player, level, event.getPos(), Claims.Action.BREAK);
        }
    }

    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (allowed(player, player.level(), event.getPos(), Claims.Action.PLACE)) {
            record(player.level(), event.getPos(), player, "place", blockId(event.getPlacedBlock().getBlock()));
        } else {
            event.setCanceled(true);
            deny(player, player.level(), event.getPos(), Claims.Action.PLACE);
            BlockRules.resync(player, event.getPos());
        }
    }

    private static String blockId(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /**
     * Which category a block interaction falls under: beds and anchors, redstone and doors,
     * containers, or plain interaction. Returns null when the block needs no right.
     */
    @Nullable
    private static Claims.Action blockAction(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // Beds and anchors are tested before the block entity, so they never fall into the
        // container category.
        if (block instanceof BedBlock || block instanceof RespawnAnchorBlock) return Claims.Action.BEDS;
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock
            || block instanceof ButtonBlock || block instanceof LeverBlock || block instanceof DiodeBlock
            || block instanceof DaylightDetectorBlock || block instanceof NoteBlock || block instanceof BellBlock) {
            // Doors, levers and similar blocks need a right only when BlockRules counts them as
            // interactive. Repeaters and comparators (DiodeBlock) always need it.
            return BlockRules.isInteractive(block) || block instanceof DiodeBlock
                ? Claims.Action.REDSTONE : null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        // Anything whose block entity is an inventory or a menu counts as a container, whatever
        // the block.
        if (entity instanceof Container || entity instanceof MenuProvider) {
            return Claims.Action.CONTAINERS;
        }
        return BlockRules.isInteractive(block) ? Claims.Action.INTERACT : null;
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        Item item = event.getItemStack().getItem();

        // Fluids and fire are checked both at the clicked block and where they end up.
        BlockPos target = pos.relative(event.getFace() == null ? Direction.UP : event.getFace());
        Claims.Action itemAction = item instanceof BucketItem
            ? Claims.Action.FLUIDS
            : item instanceof FlintAndSteelItem || item instanceof FireChargeItem ? Claims.Action.FIRE : null;
        if (itemAction != null) {
            // Both ends must allow it, so a bucket or fire used at a border cannot reach into a
            // neighbouring claim.
            boolean atPos = allowed(player, level, pos, itemAction);
            if (atPos && allowed(player, level, target, itemAction)) {
                record(level, target, player, itemAction.key(), BuiltInRegistries.ITEM.getKey(item).toString());
            } else {
                event.setCanceled(true);
                deny(player, level, atPos ? target : pos, itemAction);
                BlockRules.resync(player, pos);
                // A denied item action settles the click; the block's own category is not checked after it.
                return;
            }
        }

        Claims.Action action = blockAction(level, pos);
        if (action == null) return;

        if (allowed(player, level, pos, action)) {
            if (action == Claims.Action.CONTAINERS) {
                // Only container access is logged.
                record(level, pos, player, "containers", blockId(level.getBlockState(pos).getBlock()));
            }
            return;
        }
        event.setCanceled(true);
        deny(player, level, pos, action);
        BlockRules.resync(player, pos);
    }

    /** Whether this entity is protected: everything except monsters, NPCs and players. */
    private static boolean protectedEntity(Entity target) {
        // Monsters, NPCs and players may always be used or hit here. Players fall under the PvP
        // rule in onAttack instead.
        return !(target instanceof Enemy) && !(target instanceof Npc)
            && !(target instanceof NpcEntity) && !(target instanceof Player);
    }

    private static boolean decor(Entity entity) {
        return entity instanceof ArmorStand || entity instanceof HangingEntity;
    }

    /** Which right governs touching this entity: decoration, or any other entity. */
    private static Claims.Action entityAction(Entity target) {
        return decor(target) ? Claims.Action.DECOR : Claims.Action.ENTITIES;
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!protectedEntity(event.getTarget())) return;
        Claims.Action action = entityAction(event.getTarget());
        if (allowed(player, event.getLevel(), event.getTarget().blockPosition(), action)) return;
        event.setCanceled(true);
        deny(player, event.getLevel(), event.getTarget().blockPosition(), action);
    }

    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!protectedEntity(event.getTarget())) return;
        Claims.Action action = entityAction(event.getTarget());
        // Cancelled with no notice and no log entry.
        if (!allowed(player, event.getLevel(), event.getTarget().blockPosition(), action)) {
            event.setCanceled(true);
        }
    }

    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        if (!(attacker.level() instanceof ServerLevel level)) return;
        Entity target = event.getTarget();

        // PvP is judged on both ends: the attacker's territory and the victim's.
        if (target instanceof Player) {
            // Unclaimed ground counts as PvP allowed, and an active editor gets no bypass here.
            // PvP hits are not logged.
            if (!pvpAllowed(level, attacker.blockPosition()) || !pvpAllowed(level, target.blockPosition())) {
                event.setCanceled(true);
                attacker.displayClientMessage(Component.translatable("velvevo.territory.no_pvp"), true);
            }
            return;
        }

        if (!protectedEntity(target)) return;
        Claims.Action action = entityAction(target);
        if (allowed(attacker, level, target.blockPosition(), action)) {
            record(level, target.blockPosition(), attacker, action == Claims.Action.DECOR ? "decor" : "entities",
                BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
        } else {
            event.setCanceled(true);
            deny(attacker, level, target.blockPosition(), action);
        }
    }

    private static boolean pvpAllowed(ServerLevel level, BlockPos pos) {
        Claims.Claim claim = claimAt(level, pos);
        return claim == null || pvp(Claims.get(level.getServer()).profile(claim.owner));
    }

    /** Protect claimed blocks and decorations from explosions. */
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !cfg().enabled) return;
        Claims data = Claims.get(level.getServer());
        String d = dim(level);
        // Blocks in a chunk whose owner protects against explosions drop out of the blast list.
        // The rest of the explosion still happens.
        event.getAffectedBlocks().removeIf(pos -> {
            Claims.Claim claim = data.claim(d, ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
            return claim != null && protectExplosions(data.profile(claim.owner));
        });
        event.getAffectedEntities().removeIf(entity -> {
            // Only armor stands and hanging entities are shielded; every other entity still takes
            // the blast.
            if (!decor(entity)) return false;
            Claims.Claim claim = data.claim(d, entity.chunkPosition().toLong());
            return claim != null && protectExplosions(data.profile(claim.owner));
        });
    }

    // --- effective limits (base + upgrades) ---

    public static int maxClaims(MinecraftServer server, UUID owner) {
        return cfg().claims + Claims.get(server).profile(owner).bonusClaims;
    }

    public static int maxForced(MinecraftServer server, UUID owner) {
        // This is zero whenever group 16 is locked, whatever force upgrades the owner holds.
        return cfg().can(TerritoryConfig.CAN_FORCE) ? cfg().forceLoads + Claims.get(server).profile(owner).bonusForce : 0;
    }

    /** Add upgrade capacity (persisted). */
    public static void addBonus(MinecraftServer server, UUID owner, int claims, int force) {
        Claims data = Claims.get(server);
        Claims.Profile profile = data.profile(owner);
        // Negative amounts remove capacity, clamped at 0: a bonus of 3 with -5 becomes 0.
        profile.bonusClaims = Math.max(0, profile.bonusClaims + claims);
        profile.bonusForce = Math.max(0, profile.bonusForce + force);
        data.setDirty();
    }

    // --- claim / chunk management (Owner GUI) ---

    /** Whose territory a request acts on: the player's own, one where they hold the given right,
     *  or (in editor mode) any other. Returns null when not permitted. */
    @Nullable
    private static UUID actingFor(ServerPlayer player, String owner, int right) {
        // Blank means the player's own territory, and a malformed UUID is refused outright.
        if (owner.isBlank()) return player.getUUID();
        UUID target;
        try { target = UUID.fromString(owner); } catch (IllegalArgumentException unused) { return null; }
        if (target.equals(player.getUUID()) || EditModes.isActive(player)) return target;
        Claims.Profile profile = Claims.get(player.server).profileIfPresent(target);
        // profileIfPresent keeps the lookup from creating a profile. right is a mask, so any one
        // matching bit grants access.
        return profile != null && (profile.rights(player.getUUID()) & right) != 0 ? target : null;
    }

    /**
     * Apply a batch of chunk claim/force changes, capped by the effective limits and by the map range
     * around the player. Returns a user-facing message when a limit stopped part of the work.
     */
    @Nullable
    public static Component act(ServerPlayer player, int action, long[] chunks, String ownerStr) {
        if (!cfg().enabled) return Component.translatable("velvevo.territory.disabled");
        // Actions are 1 claim, 2 unclaim, 3 force and 4 unforce; any other value changes nothing.
        boolean force = action == Payloads.TerritoryAction.FORCE || action == Payloads.TerritoryAction.UNFORCE;
        if (force && !cfg().can(TerritoryConfig.CAN_FORCE) && !EditModes.isActive(player)) {
            return Component.translatable("velvevo.territory.force_disabled");
        }
        // Force actions need right bit 2 and claim actions bit 1.
        UUID owner = actingFor(player, ownerStr, force ? Claims.R_FORCE : Claims.R_CLAIM);
        if (owner == null) return Component.translatable("velvevo.territory.no_right");
        MinecraftServer server = player.server;
        Claims data = Claims.get(server);
        String d = dim(player.level());
        Map<Long, Claims.Claim> map = data.dimension(d);
        // The acting player's stored name is refreshed on every request, even when acting for
        // someone else.
        data.profile(player.getUUID()).name = player.getGameProfile().getName();
        ChunkPos here = player.chunkPosition();
        boolean admin = EditModes.isActive(player);
        Component problem = null;
        int changed = 0;

        for (long l : chunks) {
            ChunkPos cp = new ChunkPos(l);
            // Only editors may act beyond the map range around the player.
            int lim = cfg().mapRange + 1;
            // Chunks outside the range are skipped without a message. With mapRange 12, lim is 13,
            // so a chunk 14 columns away is ignored.
            if (!admin && (Math.abs(cp.x - here.x) > lim || Math.abs(cp.z - here.z) > lim)) continue;
            Claims.Claim c = map.get(l);
            // An editor treats every claimed chunk as their own, so they may unclaim or force
            // anyone's.
            boolean mine = c != null && (c.owner.equals(owner) || admin);
            switch (action) {
                case Payloads.TerritoryAction.CLAIM -> {
                    // An existing claim, the owner's own included, is left alone rather than
                    // transferred.
                    if (c != null) break;
                    // The count is read again for every chunk, so a batch fills up to the limit
                    // and then stops. With a limit of 10 and 8 held, a request for 5 claims 2 and
                    // reports the limit.
                    if (data.count(owner, false) >= maxClaims(server, owner)) {
                        problem = Component.translatable("velvevo.territory.limit_claims", maxClaims(server, owner));
                        break;
                    }
                    map.put(l, new Claims.Claim(owner, false));
                    changed++;
                }
                case Payloads.TerritoryAction.UNCLAIM -> {
                    if (!mine) break;
                    // A forced chunk is released before its claim goes, because reconcile and
                    // onOwnerOnline only visit chunks that still have a claim.
                    if (c.forced) setForced(server, d, l, false);
                    map.remove(l);
                    changed++;
                }
                case Payloads.TerritoryAction.FORCE -> {
                    if (!mine || c.forced) break;
                    // Force capacity is charged to the chunk's owner. This differs from owner only
                    // when an editor acts on someone else's chunk.
                    if (data.count(c.owner, true) >= maxForced(server, c.owner)) {
                        problem = Component.translatable("velvevo.territory.limit_force", maxForced(server, c.owner));
                        break;
                    }
                    c.forced = true;
                    // The forced flag is stored even when the chunk is not loaded now. reconcile
                    // and onOwnerOnline load it later, once the owner is online or offline loading
                    // is on.
                    if (shouldLoad(server, c)) setForced(server, d, l, true);
                    changed++;
                }
                case Payloads.TerritoryAction.UNFORCE -> {
                    if (!mine || !c.forced) break;
                    c.forced = false;
                    setForced(server, d, l, false);
                    changed++;
                }
                default -> {}
            }
        }
        if (changed > 0) {
            // One log line per batch, holding the number of chunks changed.
            String type = switch (action) {
                case Payloads.TerritoryAction.CLAIM -> "claim";
                case Payloads.TerritoryAction.UNCLAIM -> "unclaim";
                case Payloads.TerritoryAction.FORCE -> "force";
                default -> "unforce";
            };
            data.profile(owner).log(type, player.getGameProfile().getName(), String.valueOf(changed));
            // Tell the owners of neighbouring territory, not the claimer.
            if (action == Payloads.TerritoryAction.CLAIM) notifyNearby(server, owner, d, chunks);
            data.setDirty();
        }
        return problem;
    }

    /** When each (claimer, neighbour) pair was last told about new claims — the notice is
     *  rate-limited so expanding warns once, not once per claim. */
    private static final Map<String, Long> NEARBY_SENT = new HashMap<>();

    /** Chunk distance within which a claim counts as "next to" someone else's territory. */
    public static final int NEARBY_RANGE = 8;

    /** Warn the owners of territory that just got a new neighbour. Never the claimer. */
    private static void notifyNearby(MinecraftServer server, UUID claimer, String dim, long[] chunks) {
        Claims data = Claims.get(server);
        Map<Long, Claims.Claim> map = data.dimension(dim);
        Set<UUID> near = new HashSet<>();
        for (long l : chunks) {
            Claims.Claim own = map.get(l);
            if (own == null || !own.owner.equals(claimer)) continue;
            ChunkPos cp = new ChunkPos(l);
            // NEARBY_RANGE 8 scans a 17 × 17 square, which is 289 lookups per requested chunk.
            for (int dx = -NEARBY_RANGE; dx <= NEARBY_RANGE; dx++)
                for (int dz = -NEARBY_RANGE; dz <= NEARBY_RANGE; dz++) {
                    Claims.Claim other = map.get(ChunkPos.asLong(cp.x + dx, cp.z + dz));
                    if (other != null && !other.owner.equals(claimer)) near.add(other.owner);
                }
        }
        long now = System.currentTimeMillis();
        for (UUID owner : near) {
            Claims.Profile profile = data.profileIfPresent(owner);
            // An owner with no profile or without notify bit 1 is not told. Allies of the claimer
            // never are.
            if (profile == null || (profile.notify & Claims.N_NEARBY) == 0 || profile.isAlly(claimer)) continue;
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            if (online == null) continue; // nobody home to read it.
            String key = claimer + ">" + owner;
            // At most one notice per claimer and neighbour every 5 minutes (300 000 ms). A key
            // never seen reads as 0 and always passes.
            if (now - NEARBY_SENT.getOrDefault(key, 0L) < 5 * 60_000L) continue;
            NEARBY_SENT.put(key, now);
            online.sendSystemMessage(Component.translatable("velvevo.territory.notify.msg_nearby",
                displayName(server, claimer)).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Overload acting on the player's own territory. */
    @Nullable
    public static Component act(ServerPlayer player, int action, long[] chunks) {
        return act(player, action, chunks, "");
    }

    /** Drop every claim an owner holds (releasing their force-loaded chunks). */
    public static int unclaimAll(MinecraftServer server, UUID owner) {
        Claims data = Claims.get(server);
        // A one-element array lets the lambda count. The sweep covers every dimension.
        int[] n = {0};
        data.all().forEach((d, map) -> map.entrySet().removeIf(e -> {
            if (!e.getValue().owner.equals(owner)) return false;
            // Released before removal, so no forced chunk is left without a claim.
            if (e.getValue().forced) setForced(server, d, e.getKey(), false);
            n[0]++;
            return true;
        }));
        if (n[0] > 0) data.setDirty();
        return n[0];
    }

    /** Wipe a single player's claims and profile, and remove them from others' allies and invites. */
    public static int resetPlayer(MinecraftServer server, UUID owner) {
        // Claims go first, then the profile, then every mention in other owners' profiles.
        int claims = unclaimAll(server, owner);
        Claims data = Claims.get(server);
        if (data.profiles().remove(owner) != null) data.setDirty();
        // Also scrub them from any other owner's allies/invites.
        data.profiles().values().forEach(p -> {
            if (p.allies.contains(owner)) { p.removeAlly(owner); data.setDirty(); }
            if (p.invites.remove(owner) != null) data.setDirty();
        });
        return claims;
    }

    // --- chunk force loading ---

    private static boolean shouldLoad(MinecraftServer server, Claims.Claim claim) {
        // A chunk is loaded only while its flag is set and group 16 is unlocked. Offline loading
        // must also be on, or the owner online.
        return claim.forced && cfg().can(TerritoryConfig.CAN_FORCE)
            && (cfg().forceLoadOffline || server.getPlayerList().getPlayer(claim.owner) != null);
    }

    private static void setForced(MinecraftServer server, String dim, long chunk, boolean on) {
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        ServerLevel level = rl == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
        // An unparseable or unloaded dimension leaves the chunk as it is, and the claim keeps its
        // flag.
        if (level == null) return;
        ChunkPos cp = new ChunkPos(chunk);
        level.setChunkForced(cp.x, cp.z, on);
    }

    /** Reconcile force loading against the current player list (also for the offline-load option). */
    public static void reconcile(MinecraftServer server) {
        Claims data = Claims.get(server);
        data.all().forEach((d, map) -> map.forEach((l, c) -> {
            // With territory disabled, every forced claim is unloaded, but its flag is kept.
            if (c.forced) setForced(server, d, l, cfg().enabled && shouldLoad(server, c));
        }));
    }

    /** Keep a claim's force-load in step with its owner's presence. Also keeps an existing
     *  {@link Claims.Profile#name} in sync with the live username while online. */
    public static void onOwnerOnline(MinecraftServer server, UUID owner, boolean online, String name) {
        Claims data = Claims.get(server);
        if (online && !name.isBlank()) {
            Claims.Profile profile = data.profileIfPresent(owner);
            if (profile != null && !profile.name.equals(name)) {
                profile.name = name;
                data.setDirty();
            }
        }
        // Clearing the entry makes the next tick record the position silently, instead of
        // comparing it with where the player was before.
        LAST_OWNER.remove(owner);
        // There is nothing to switch when chunks stay loaded regardless of presence, or when force
        // loading is off altogether.
        if (cfg().forceLoadOffline || !cfg().enabled || !cfg().can(TerritoryConfig.CAN_FORCE)) return;
        data.all().forEach((d, map) -> map.forEach((l, c) -> {
            if (c.forced && c.owner.equals(owner)) setForced(server, d, l, online);
        }));
    }

    // --- permissions settings (territory editor) ---

    public static void edit(ServerPlayer player, Payloads.TerritoryEdit e) {
        MinecraftServer server = player.server;
        Claims data = Claims.get(server);
        UUID me = player.getUUID();

        // Leaving needs no ownership of a territory, only acts on yourself.
        if (e.kind() == Payloads.TerritoryEdit.LEAVE) {
            leave(player, e.owner());
            sendProfile(player, "");
            return;
        }
        // So does the personal notification preference: it concerns none of the territories at all.
        if (e.kind() == Payloads.TerritoryEdit.NOTIFY) {
            // There are three notify bits: 1 for nearby claims, 2 for ally and rule changes, 4 for
            // expired access. Flag 0 notices ignore them.
            data.profile(me).notify = e.a() & Claims.N_ALL;
            data.setDirty();
            sendProfile(player, e.owner());
            return;
        }
        // ...as does accepting or declining an invitation, which is addressed to us personally.
        if (e.kind() == Payloads.TerritoryEdit.ACCEPT_INVITE) { respondInvite(player, e.owner(), true); sendProfile(player, ""); return; }
        if (e.kind() == Payloads.TerritoryEdit.DECLINE_INVITE) { respondInvite(player, e.owner(), false); sendProfile(player, ""); return; }

        int kind = e.kind();
        // Inviting, removing allies and cancelling invitations need the ally right.
        boolean ally = kind == Payloads.TerritoryEdit.ADD_ALLY || kind == Payloads.TerritoryEdit.REMOVE_ALLY
            || kind == Payloads.TerritoryEdit.CANCEL_INVITE;
        // Ally rights, grants and expiry belong to the owner alone (or an active editor).
        boolean ownerOnly = kind == Payloads.TerritoryEdit.ALLY_RIGHTS || kind == Payloads.TerritoryEdit.ALLY_PERMS
            || kind == Payloads.TerritoryEdit.ALLY_EXPIRY;
        // The settings group the server must unlock for this edit.
        int needed = switch (kind) {
            // Group bits are 1 for permission levels, 2 for the explosion, PvP and fire toggles, 4
            // for ally management and 8 for appearance and messages.
            case Payloads.TerritoryEdit.PERM -> TerritoryConfig.CAN_PERMS;
            case Payloads.TerritoryEdit.EXPLOSIONS, Payloads.TerritoryEdit.PVP,
                Payloads.TerritoryEdit.FIRE -> TerritoryConfig.CAN_TOGGLES;
            case Payloads.TerritoryEdit.ADD_ALLY, Payloads.TerritoryEdit.REMOVE_ALLY,
                Payloads.TerritoryEdit.ALLY_RIGHTS, Payloads.TerritoryEdit.ALLY_PERMS,
                Payloads.TerritoryEdit.ALLY_EXPIRY, Payloads.TerritoryEdit.CANCEL_INVITE -> TerritoryConfig.CAN_ALLIES;
            default -> TerritoryConfig.CAN_APPEARANCE;
        };
        // The territory the editor is acting on: their own, or a territory they were granted rights in.
        UUID owner = actingFor(player, e.owner(), !ally && !ownerOnly ? Claims.R_SETTINGS : Claims.R_ALLIES);
        // An ally holding right 8 still may not use kinds 5, 21 or 22 unless they are the owner or
        // an active editor.
        if (ownerOnly && owner != null
            && !owner.equals(me) && !EditModes.isActive(player)) owner = null;
        // Rights are checked before the lock, so a player without rights hears no_right rather
        // than locked_by_server.
        if (owner == null) {
            player.displayClientMessage(Component.translatable("velvevo.territory.no_right"), true);
            sendProfile(player, e.owner()); // re-sync so the UI reverts to what's allowed
            return;
        }
        boolean admin = EditModes.isActive(player);
        TerritoryConfig caps = cfg();
        Claims.Profile p = data.profile(owner);
        // Keep the stored name current whenever an owner edits their own territory.
        if (owner.equals(me)) p.name = player.getGameProfile().getName();
        // A settings group is locked as a whole unless its bit is unlocked (or we're an editor).
        if (!caps.can(needed) && !admin) {
            player.displayClientMessage(Component.translatable("velvevo.territory.locked_by_server"), true);
            sendProfile(player, e.owner());
            return;
        }
        String actor = player.getGameProfile().getName();
        switch (kind) {
            case Payloads.TerritoryEdit.NAME -> p.territoryName =
                e.text().trim().length() > 32 ? e.text().trim().substring(0, 32) : e.text().trim();
            // Negative clears the colour to -1. Otherwise only the low 24 RGB bits are kept, so
            // 0x12FF8800 becomes 0xFF8800.
            case Payloads.TerritoryEdit.COLOR -> p.color = e.a() < 0 ? -1 : (e.a() & 0xFFFFFF);
            case Payloads.TerritoryEdit.ICON -> p.icon = e.text().trim();
            case Payloads.TerritoryEdit.ENTER_MSG -> p.enterMessage = clip(e.text(), 120);
            case Payloads.TerritoryEdit.LEAVE_MSG -> p.leaveMessage = clip(e.text(), 120);
            case Payloads.TerritoryEdit.ENTER_COLOR -> p.enterColor = e.a() < 0 ? -1 : (e.a() & 0xFFFFFF);
            case Payloads.TerritoryEdit.LEAVE_COLOR -> p.leaveColor = e.a() < 0 ? -1 : (e.a() & 0xFFFFFF);
            // Modes are 0 action bar, 1 subtitle and 2 chat, as in show().
            case Payloads.TerritoryEdit.MSG_MODE -> p.messageMode = Math.max(0, Math.min(2, e.a()));
            case Payloads.TerritoryEdit.ENTER_SOUND -> p.enterSound = clip(e.text(), 120);
            case Payloads.TerritoryEdit.LEAVE_SOUND -> p.leaveSound = clip(e.text(), 120);
            // Pitch is sent in hundredths: 150 gives 1.5, 10 is raised to 0.5 and 300 is cut to 2.
            case Payloads.TerritoryEdit.ENTER_PITCH -> p.enterPitch = Math.max(0.5f, Math.min(2f, e.a() / 100f));
            case Payloads.TerritoryEdit.LEAVE_PITCH -> p.leavePitch = Math.max(0.5f, Math.min(2f, e.a() / 100f));
            // Volume is also in hundredths: 50 gives 0.5, and anything above 100 is full volume.
            case Payloads.TerritoryEdit.ENTER_VOLUME -> p.enterVolume = Math.max(0f, Math.min(1f, e.a() / 100f));
            case Payloads.TerritoryEdit.LEAVE_VOLUME -> p.leaveVolume = Math.max(0f, Math.min(1f, e.a() / 100f));
            case Payloads.TerritoryEdit.PERM -> {
                // An out-of-range index is ignored, and the level is clamped to 0..2.
                if (e.a() >= 0 && e.a() < p.perms.length) {
                    p.perms[e.a()] = Math.max(0, Math.min(Claims.EVERYONE, e.b()));
                    var a = Claims.Action.values()[e.a()];
                    p.log("settings", actor, "perm." + a.key() + "." + p.perms[e.a()]);
                    // Allies are told about every rule change.
                    notifyAllies(server, owner, p, Component.translatable("velvevo.territory.notify.rule_changed",
                        displayName(server, owner),
                        Component.translatable("velvevo.territory.perm." + a.key()),
                        Component.translatable("velvevo.territory.level." + p.perms[e.a()])));
                }
            }
            case Payloads.TerritoryEdit.EXPLOSIONS -> {
                p.protectExplosions = !p.protectExplosions;
                p.log("settings", actor, "explosions." + p.protectExplosions);
            }
            case Payloads.TerritoryEdit.PVP -> { p.pvp = !p.pvp; p.log("settings", actor, "pvp." + p.pvp); }
            case Payloads.TerritoryEdit.FIRE -> {
                p.protectFire = !p.protectFire;
                p.log("settings", actor, "fire." + p.protectFire);
            }
            // Negative durations become 0, which means permanent access.
            case Payloads.TerritoryEdit.ADD_ALLY -> invite(player, owner, p, e.text().trim(),
                Math.max(0, e.a()), admin);
            case Payloads.TerritoryEdit.CANCEL_INVITE -> {
                UUID target = null;
                // Matched case-insensitively on the stored invite name; the last match wins.
                for (var en : p.invites.entrySet()) if (en.getValue().name().equalsIgnoreCase(e.text().trim())) target = en.getKey();
                if (target != null) { p.invites.remove(target); p.log("invite_cancel", actor, e.text().trim()); }
            }
            case Payloads.TerritoryEdit.REMOVE_ALLY -> {
                UUID allyId = allyByName(p, e.text());
                if (allyId != null) {
                    p.removeAlly(allyId);
                    p.log("ally_remove", actor, e.text().trim());
                    notifyPlayer(server, allyId, Claims.N_CHANGES, Component.translatable(
                        "velvevo.territory.notify.removed", displayName(server, owner)));
                }
            }
            case Payloads.TerritoryEdit.ALLY_RIGHTS -> {
                UUID allyId = allyByName(p, e.text());
                if (allyId != null) {
                    // Only the four low right bits can be granted to an ally, and 0 removes the
                    // entry.
                    int bits = e.a() & 0xF;
                    if (bits == 0) p.allyRights.remove(allyId); else p.allyRights.put(allyId, bits);
                    p.log("ally_rights", actor, e.text().trim());
                    notifyPlayer(server, allyId, Claims.N_CHANGES, Component.translatable(
                        "velvevo.territory.notify.rights_changed", displayName(server, owner)));
                }
            }
            case Payloads.TerritoryEdit.ALLY_PERMS -> {
                UUID allyId = allyByName(p, e.text());
                if (allyId != null) {
                    // b == 1 sets a grant masked to one bit per action. Any other b removes it, so
                    // the owner's levels apply again.
                    if (e.b() == 1) p.allyPerms.put(allyId, e.a() & ((1 << Claims.Action.values().length) - 1));
                    else p.allyPerms.remove(allyId);
                    p.log("ally_perms", actor, e.text().trim());
                    notifyPlayer(server, allyId, Claims.N_CHANGES, Component.translatable(
                        "velvevo.territory.notify.rights_changed", displayName(server, owner)));
                }
            }
            case Payloads.TerritoryEdit.ALLY_EXPIRY -> {
                UUID allyId = allyByName(p, e.text());
                if (allyId != null) {
                    if (e.a() <= 0) p.allyExpiry.remove(allyId);
                    else p.allyExpiry.put(allyId, System.currentTimeMillis() + e.a() * 60_000L);
                    p.log("ally_expiry", actor, e.text().trim() + "|" + e.a());
                    notifyPlayer(server, allyId, Claims.N_CHANGES, Component.translatable(
                        e.a() <= 0 ? "velvevo.territory.notify.access_permanent" : "velvevo.territory.notify.access_until",
                        displayName(server, owner), duration(e.a() * 60_000L)));
                }
            }
            default -> {}
        }
        // Appearance and message edits are logged by category only, not per value.
        if (kind >= Payloads.TerritoryEdit.NAME && kind <= Payloads.TerritoryEdit.LEAVE_VOLUME) {
            p.log("settings", actor, kind <= Payloads.TerritoryEdit.ICON ? "appearance" : "messages");
        }
        data.setDirty();
        sendProfile(player, e.owner());
    }

    /** Send a territory invitation to another player by name. The invite shows up in their next
     *  profile sync, which lists their pending invitations for them to accept. */
    private static void invite(ServerPlayer player, UUID owner, Claims.Profile p, String name, int minutes, boolean admin) {
        MinecraftServer server = player.server;
        TerritoryConfig caps = cfg();
        // maxAllies 0 means no limit. Pending invites count against the limit here, and editors
        // bypass it.
        if (caps.maxAllies > 0 && p.allies.size() + p.invites.size() >= caps.maxAllies && !admin) {
            player.displayClientMessage(Component.translatable("velvevo.territory.max_allies", caps.maxAllies), true);
            return;
        }
        // Online players are resolved directly; others through the profile cache.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        // Without a profile cache, an offline name cannot be resolved.
        Optional<GameProfile> profile = online != null ? Optional.of(online.getGameProfile())
            : (server.getProfileCache() == null ? Optional.empty() : server.getProfileCache().get(name));
        // Inviting the owner themself is reported as an unknown player.
        if (profile.isEmpty() || profile.get().getId().equals(owner)) {
            player.displayClientMessage(Component.translatable("velvevo.territory.unknown_player", name), true);
            return;
        }
        UUID target = profile.get().getId();
        if (p.isAlly(target)) {
            player.displayClientMessage(Component.translatable("velvevo.territory.already_ally", profile.get().getName()), true);
            return;
        }
        // A repeated invite to the same player replaces the pending one. Rights 0 and perms -1 are
        // what respondInvite reads as no rights and no per-ally grant. The sent time starts the
        // one-week expiry.
        p.invites.put(target, new Claims.Invite(profile.get().getName(), 0, -1, minutes * 60_000L, System.currentTimeMillis()));
        p.log("invite", player.getGameProfile().getName(), profile.get().getName());
        player.displayClientMessage(Component.translatable("velvevo.territory.invite.sent", profile.get().getName()), true);
        // Deliver the invite at once if they're online.
        ServerPlayer to = server.getPlayerList().getPlayer(target);
        if (to != null) to.sendSystemMessage(inviteMessage(server, owner, minutes * 60_000L));
    }

    /** Build a clickable invite card: "Accept / Decline" run the corresponding command. */
    public static Component inviteMessage(MinecraftServer server, UUID owner, long duration) {
        Component name = displayName(server, owner);
        // A zero or negative duration means permanent access.
        Component access = duration <= 0 ? Component.translatable("velvevo.territory.access.forever")
            : Component.literal(duration(duration));
        MutableComponent accept = Component.translatable("velvevo.territory.invite.accept")
            .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/territory accept " + owner))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.translatable("velvevo.territory.invite.accept_tip"))));
        MutableComponent decline = Component.translatable("velvevo.territory.invite.decline")
            .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                    "/territory decline " + owner))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.translatable("velvevo.territory.invite.decline_tip"))));
        // A framed card rather than a single chat line.
        MutableComponent line = Component.literal("                                        ")
            .withStyle(s -> s.withColor(ChatFormatting.DARK_AQUA).withStrikethrough(true));
        return Component.empty()
            .append(line).append("\n")
            .append(Component.literal(" \u2691 ").withStyle(ChatFormatting.AQUA))
            .append(Component.translatable("velvevo.territory.invite.title")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withBold(true))).append("\n")
            .append(Component.literal("   "))
            .append(Component.translatable("velvevo.territory.invite.received", name.copy().withStyle(ChatFormatting.WHITE))
                .withStyle(ChatFormatting.GRAY)).append("\n")
            .append(Component.literal("   "))
            .append(Component.translatable("velvevo.territory.invite.access_line", access)
                .withStyle(ChatFormatting.GRAY)).append("\n")
            .append(Component.literal("   ")).append(accept).append(Component.literal("   ")).append(decline).append("\n")
            .append(line);
    }

    /** Accept or decline a pending invitation from {@code owner}. On accept the invitee becomes an
     *  ally with the rights granted at invite time. */
    public static void respondInvite(ServerPlayer player, String ownerStr, boolean accept) {
        MinecraftServer server = player.server;
        UUID owner;
        try { owner = UUID.fromString(ownerStr); } catch (IllegalArgumentException ex) { return; }
        Claims data = Claims.get(server);
        Claims.Profile p = data.profileIfPresent(owner);
        // The invitation is removed before the limit check, so an accept refused by the limit
        // still uses it up. That removal is why the refusal marks the data dirty.
        Claims.Invite inv = p == null ? null : p.invites.remove(player.getUUID());
        if (inv == null) { player.displayClientMessage(Component.translatable("velvevo.territory.invite.none"), true); return; }
        String me = player.getGameProfile().getName();
        if (accept) {
            // Only current allies count here, since this invitation has already been taken out.
            if (cfg().maxAllies > 0 && p.allies.size() >= cfg().maxAllies) {
                player.displayClientMessage(Component.translatable("velvevo.territory.max_allies", cfg().maxAllies), true);
                data.setDirty(); return;
            }
            UUID u = player.getUUID();
            p.allies.add(u); p.allyNames.put(u, me);
            if (inv.rights() != 0) p.allyRights.put(u, inv.rights());
            if (inv.perms() >= 0) p.allyPerms.put(u, inv.perms());
            // Timed access runs from acceptance, not from when the invite was sent.
            if (inv.duration() > 0) p.allyExpiry.put(u, System.currentTimeMillis() + inv.duration());
            p.log("ally_join", me, "");
            player.displayClientMessage(Component.translatable("velvevo.territory.invite.accepted",
                displayName(server, owner)), false);
            notifyPlayer(server, owner, 0, Component.translatable("velvevo.territory.notify.joined", me));
        } else {
            p.log("invite_declined", me, "");
            player.displayClientMessage(Component.translatable("velvevo.territory.invite.declined",
                displayName(server, owner)), true);
            notifyPlayer(server, owner, 0, Component.translatable("velvevo.territory.notify.declined", me));
        }
        data.setDirty();
    }

    /** An ally leaves a territory voluntarily, losing its access and rights. */
    private static void leave(ServerPlayer player, String ownerStr) {
        MinecraftServer server = player.server;
        try {
            UUID owner = UUID.fromString(ownerStr);
            Claims data = Claims.get(server);
            Claims.Profile p = data.profileIfPresent(owner);
            // Malformed ids and players who are not allies are ignored without a message.
            if (p == null || !p.allies.contains(player.getUUID())) return;
            p.removeAlly(player.getUUID());
            p.log("ally_leave", player.getGameProfile().getName(), "");
            data.setDirty();
            player.displayClientMessage(Component.translatable("velvevo.territory.left", displayName(server, owner)), true);
            notifyPlayer(server, owner, 0, Component.translatable("velvevo.territory.notify.left", player.getGameProfile().getName()));
        } catch (IllegalArgumentException ignored) {}
    }

    /** Deliver a small notice to an online player unless they opted out of the given category. */
    private static void notifyPlayer(MinecraftServer server, UUID to, int flag, Component msg) {
        ServerPlayer p = server.getPlayerList().getPlayer(to);
        if (p == null) return;
        Claims.Profile own = Claims.get(server).profileIfPresent(to);
        // Flag 0 is always delivered, and a player without a profile gets every notice.
        if (flag != 0 && own != null && (own.notify & flag) == 0) return;
        p.sendSystemMessage(msg.copy().withStyle(ChatFormatting.GOLD));
    }

    /** Send a notice to every current ally of a territory. */
    private static void notifyAllies(MinecraftServer server, UUID owner, Claims.Profile p, Component msg) {
        // Only allies that isAlly still accepts are told.
        for (UUID a : p.allies) if (p.isAlly(a)) notifyPlayer(server, a, Claims.N_CHANGES, msg);
    }

    /** Readable duration: 90m → "1h 30m". */
    public static String duration(long ms) {
        // Negative input counts as 0, and 59 999 ms gives "0m". Whole hours drop the minutes, so
        // 120 minutes gives "2h"; 1 500 minutes gives "1d 1h".
        long m = Math.max(0, ms) / 60_000L;
        if (m < 60) return m + "m";
        long h = m / 60;
        if (h < 24) return h + "h" + (m % 60 == 0 ? "" : " " + (m % 60) + "m");
        return (h / 24) + "d" + (h % 24 == 0 ? "" : " " + (h % 24) + "h");
    }

    /** Drop expired ally access and invitations left unanswered for a week. */
    private static void expireAccess(MinecraftServer server) {
        Claims data = Claims.get(server);
        long now = System.currentTimeMillis();
        boolean dirty = false;
        for (var en : data.profiles().entrySet()) {
            Claims.Profile p = en.getValue();
            List<UUID> gone = new ArrayList<>();
            // Ids are gathered first and removed afterwards, so allyExpiry is not changed inside
            // its own forEach. An expiry equal to now counts as expired.
            p.allyExpiry.forEach((u, until) -> { if (until <= now) gone.add(u); });
            for (UUID u : gone) {
                // Read before removeAlly, with "?" when no name is stored.
                String name = p.allyNames.getOrDefault(u, "?");
                p.removeAlly(u);
                p.log("access_expired", name, "");
                // Both sides are told: the owner and the ally who lost access.
                notifyPlayer(server, en.getKey(), Claims.N_EXPIRY,
                    Component.translatable("velvevo.territory.notify.expired_owner", name));
                notifyPlayer(server, u, Claims.N_EXPIRY,
                    Component.translatable("velvevo.territory.notify.expired_ally",
                        displayName(server, en.getKey())));
                dirty = true;
            }
            // Pending invitations expire after a week.
            if (p.invites.values().removeIf(i -> now - i.sent() > 7L * 24 * 60 * 60_000)) dirty = true;
        }
        if (dirty) data.setDirty();
    }

    @Nullable
    private static UUID allyByName(Claims.Profile p, String name) {
        // Compared case-insensitively on the trimmed name; the first match is returned.
        for (var en : p.allyNames.entrySet()) if (en.getValue().equalsIgnoreCase(name.trim())) return en.getKey();
        return null;
    }

    /** Send the territory map view; {@code center} of {@link Long#MIN_VALUE} means the player's own chunk. */
    public static void sendView(ServerPlayer player, String owner, int radius, long center) {
        PacketDistributor.sendToPlayer(player, new Payloads.TerritoryView(view(player, owner, radius, center)));
    }

    public static void sendView(ServerPlayer player, String owner, int radius) {
        sendView(player, owner, radius, Payloads.TerritoryAction.AT_PLAYER);
    }

    public static void sendView(ServerPlayer player, String owner) { sendView(player, owner, RADIUS); }

    public static void sendView(ServerPlayer player) { sendView(player, ""); }

    /** Send the settings/profile view (for the territory editor). */
    public static void sendProfile(ServerPlayer player, String owner) {
        PacketDistributor.sendToPlayer(player, new Payloads.TerritoryProfile(profile(player, owner)));
    }

    /** Every territory in which the player holds at least one of the given rights, with the rights
     *  they hold there. */
    private static ListTag managed(MinecraftServer server, UUID me, int rightsMask) {
        ListTag list = new ListTag();
        Claims.get(server).profiles().forEach((owner, p) -> {
            int r = p.rights(me);
            if ((r & rightsMask) == 0) return;
            CompoundTag t = new CompoundTag();
            t.putString("Id", owner.toString());
            t.putString("Name", displayName(server, owner).getString());
            t.putInt("Rights", r);
            list.add(t);
        });
        return list;
    }

    /** Territory-map snapshot centred on the player's own chunk. */
    public static CompoundTag view(ServerPlayer player, String ownerStr, int radius) {
        return view(player, ownerStr, radius, Payloads.TerritoryAction.AT_PLAYER);
    }

    /** Territory-map snapshot: claims, relations, colours and the acting target's capacity. */
    public static CompoundTag view(ServerPlayer player, String ownerStr, int radius, long centerLong) {
        // radius <= 0 = the default view. The map may follow a scrolled centre but may not reveal a
        // wider area than the server's map range allows.
        int range = cfg().mapRange;
        // With mapRange 16, radius 30 becomes min(24, 16) = 16, radius 2 is raised to 4, and
        // radius 0 gives the default 12 (with mapRange 8 it, too, becomes 8). The lower bound of 4
        // wins even when mapRange is below 4.
        int r = Math.max(4, Math.min(Math.min(MAX_RADIUS, range), radius <= 0 ? RADIUS : radius));
        ChunkPos playerChunk = player.chunkPosition();
        ChunkPos here = playerChunk;
        // Long.MIN_VALUE marks that no centre was requested.
        if (centerLong != Payloads.TerritoryAction.AT_PLAYER) {
            ChunkPos want = new ChunkPos(centerLong);
            // The whole view must still fit inside the server's allowed range around the player.
            int slack = Math.max(0, range - r);
            here = new ChunkPos(playerChunk.x + Math.max(-slack, Math.min(slack, want.x - playerChunk.x)),
                                playerChunk.z + Math.max(-slack, Math.min(slack, want.z - playerChunk.z)));
        }
        MinecraftServer server = player.server;
        Claims data = Claims.get(server);
        Map<Long, Claims.Claim> map = data.dimension(dim(player.level()));
        UUID me = player.getUUID();
        // The client chooses a target but is never authority for it: only self, holders of the
        // claim or force right and active editors are kept; otherwise the player's own territory.
        UUID acting = actingFor(player, ownerStr, Claims.R_CLAIM | Claims.R_FORCE);
        if (acting == null) acting = me;

        List<Long> chunks = new ArrayList<>();
        List<Integer> owners = new ArrayList<>();
        List<Byte> forced = new ArrayList<>();
        List<UUID> ownerIds = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                long l = ChunkPos.asLong(here.x + dx, here.z + dz);
                Claims.Claim c = map.get(l);
                if (c == null) continue;
                // Each owner gets one index into Names, Relations and Colors. Owners holds that
                // index per chunk, parallel to Chunks and Forced.
                int idx = ownerIds.indexOf(c.owner);
                if (idx < 0) { idx = ownerIds.size(); ownerIds.add(c.owner); }
                chunks.add(l);
                owners.add(idx);
                forced.add((byte) (c.forced ? 1 : 0));
            }
        }
        CompoundTag t = new CompoundTag();
        t.putBoolean("Enabled", cfg().enabled);
        t.putInt("CX", here.x);
        t.putInt("CZ", here.z);
        t.putInt("R", r);
        t.putInt("Range", range);
        // The player's own chunk, so the map can always find them whatever the centre.
        t.putInt("PX", playerChunk.x);
        t.putInt("PZ", playerChunk.z);
        t.putLongArray("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
        t.putIntArray("Owners", owners.stream().mapToInt(Integer::intValue).toArray());
        byte[] f = new byte[forced.size()];
        for (int i = 0; i < f.length; i++) f[i] = forced.get(i);
        t.putByteArray("Forced", f);
        ListTag names = new ListTag();
        int[] rel = new int[ownerIds.size()];
        int[] colors = new int[ownerIds.size()];
        for (int i = 0; i < ownerIds.size(); i++) {
            UUID o = ownerIds.get(i);
            names.add(StringTag.valueOf(displayName(server, o).getString()));
            Claims.Profile op = data.profileIfPresent(o);
            // 0 is the player's own territory, 1 a territory the player is an ally of, 2 anyone
            // else's.
            rel[i] = o.equals(me) ? 0 : (op != null && op.isAlly(me) ? 1 : 2);
            // The owner's chosen colour, or -1 when none is available.
            colors[i] = (op != null && cfg().can(TerritoryConfig.CAN_APPEARANCE)) ? op.color : -1;
        }
        t.put("Names", names);
        t.putIntArray("Relations", rel);
        t.putIntArray("Colors", colors);
        // Acting target and its capacity.
        t.putString("Acting", acting.equals(me) ? "" : acting.toString());
        t.putString("ActingName", displayName(server, acting).getString());
        t.putInt("Claims", data.count(acting, false));
        t.putInt("MaxClaims", maxClaims(server, acting));
        t.putInt("ForcedCount", data.count(acting, true));
        t.putInt("MaxForced", maxForced(server, acting));
        t.putBoolean("CanForce", cfg().can(TerritoryConfig.CAN_FORCE));
        t.putBoolean("Offline", cfg().forceLoadOffline);
        // Territories the player holds a claim or force right in, so the map can switch the acting target.
        t.put("Managed", managed(server, me, Claims.R_CLAIM | Claims.R_FORCE));
        return t;
    }

    public static CompoundTag profile(ServerPlayer player, String ownerStr) {
        MinecraftServer server = player.server;
        UUID me = player.getUUID();
        // The editor works on its own territory by default, or on another's when it has rights there.
        UUID owner = actingFor(player, ownerStr, Claims.R_SETTINGS | Claims.R_ALLIES);
        if (owner == null) owner = me;
        var p = Claims.get(server).profile(owner);
        TerritoryConfig cfg = cfg();
        CompoundTag t = new CompoundTag();
        boolean isMe = owner.equals(me);
        t.putString("Owner", isMe ? "" : owner.toString());
        t.putString("OwnerName", ownerName(server, owner));
        // The rights the editor actually holds on this territory, so the UI can hide what the
        // player cannot do. The owner and active editors keep everything.
        int myRights = isMe || EditModes.isActive(player) ? 31 : p.rights(me);
        t.putInt("MyRights", myRights);
        t.putString("TerritoryName", p.territoryName);
        t.putInt("Color", p.color);
        t.putString("Icon", p.icon);
        t.putString("EnterMessage", p.enterMessage);
        t.putString("LeaveMessage", p.leaveMessage);
        t.putInt("EnterColor", p.enterColor);
        t.putInt("LeaveColor", p.leaveColor);
        t.putInt("MessageMode", p.messageMode);
        t.putString("EnterSound", p.enterSound);
        t.putString("LeaveSound", p.leaveSound);
        t.putFloat("EnterPitch", p.enterPitch);
        t.putFloat("LeavePitch", p.leavePitch);
        t.putFloat("EnterVolume", p.enterVolume);
        t.putFloat("LeaveVolume", p.leaveVolume);
        int[] perms = new int[Claims.Action.values().length];
        for (var a : Claims.Action.values()) perms[a.ordinal()] = perm(p, a);
        t.putIntArray("Perms", perms);
        t.putBoolean("Explosions", protectExplosions(p));
        t.putBoolean("Pvp", pvp(p));
        t.putBoolean("Fire", protectFire(p));
        ListTag allies = new ListTag();
        for (UUID a : p.allies) {
            CompoundTag at = new CompoundTag();
            at.putString("Name", p.allyNames.getOrDefault(a, a.toString().substring(0, 8)));
            at.putInt("Rights", p.allyRights.getOrDefault(a, 0));
            at.putInt("Perms", p.allyPerms.getOrDefault(a, -1)); // -1 = no per-ally grant
            // Remaining access in ms (0 = permanent).
            Long until = p.allyExpiry.get(a);
            // Clamped to at least 1 ms because 0 means permanent. A grant that has lapsed but that
            // expireAccess has not yet swept must not read as permanent.
            at.putLong("Expires", until == null ? 0L : Math.max(1L, until - System.currentTimeMillis()));
            allies.add(at);
        }
        t.put("Allies", allies);
        // Pending invitations (invited, not yet accepted): name + the access they grant.
        ListTag invites = new ListTag();
        p.invites.forEach((u, inv) -> {
            CompoundTag it = new CompoundTag();
            it.putString("Name", inv.name());
            it.putLong("Duration", inv.duration());
            invites.add(it);
        });
        t.put("Invites", invites);
        // Invitations waiting for me and the territories I already belong to.
        ListTag incoming = new ListTag();
        ListTag access = new ListTag();
        Claims.get(server).profiles().forEach((o, op) -> {
            Claims.Invite inv = op.invites.get(me);
            if (inv != null) {
                CompoundTag it = new CompoundTag();
                it.putString("Id", o.toString());
                it.putString("Name", displayName(server, o).getString());
                it.putLong("Duration", inv.duration());
                incoming.add(it);
            }
            if (op.isAlly(me)) {
                CompoundTag at = new CompoundTag();
                at.putString("Id", o.toString());
                at.putString("Name", displayName(server, o).getString());
                at.putInt("Rights", op.rights(me));
                // The actions actually allowed here, grants included.
                int bits = 0;
                for (var a : Claims.Action.values()) if (allowedFor(op, me, a)) bits |= a.bit();
                at.putInt("Allowed", bits);
                Long until = op.allyExpiry.get(me);
                // As above, 1 rather than 0 keeps a lapsed grant from reading as permanent.
                at.putLong("Expires", until == null ? 0L : Math.max(1L, until - System.currentTimeMillis()));
                // How many chunks the owner holds.
                at.putInt("Chunks", Claims.get(server).count(o, false));
                access.add(at);
            }
        });
        t.put("Incoming", incoming);
        t.put("Access", access);
        // My own notification preference, independent of the territory being edited.
        var mine = Claims.get(server).profileIfPresent(me);
        // Shown as 7, every bit, when the player has no profile.
        t.putInt("Notify", mine == null ? Claims.N_ALL : mine.notify);
        t.putInt("MaxAllies", cfg.maxAllies);
        // The settings groups players may change, so the UI hides what's locked.
        t.putInt("PlayerCan", cfg.playerCan);
        // Territories the player holds a settings or ally right in.
        t.put("Managed", managed(server, me, Claims.R_SETTINGS | Claims.R_ALLIES));
        return t;
    }

    /** Send a territory's activity log. */
    public static void sendLog(ServerPlayer player, String ownerStr) {
        // Anyone without right 4 on the requested territory gets their own log instead.
        UUID owner = actingFor(player, ownerStr, Claims.R_SETTINGS);
        if (owner == null) owner = player.getUUID();
        var p = Claims.get(player.server).profile(owner);
        ListTag list = new ListTag();
        // Entries are sent in reverse of their stored order.
        var it = p.log.descendingIterator();
        while (it.hasNext()) {
            Claims.LogEntry e = it.next();
            CompoundTag t = new CompoundTag();
            // Clamped so a clock change never yields a negative age.
            t.putLong("Ago", Math.max(0, System.currentTimeMillis() - e.time));
            t.putString("Type", e.type);
            t.putString("Actor", e.actor);
            t.putString("Detail", e.detail);
            t.putInt("Count", e.count);
            list.add(t);
        }
        CompoundTag t = new CompoundTag();
        t.put("Entries", list);
        PacketDistributor.sendToPlayer(player, new Payloads.TerritoryLog(t));
    }

    // --- admin: the server-wide configuration, reachable only while Editor Mode is active ---

    /** Server-wide territory configuration for the admin side. A non-blank request is applied, then
     *  the editor's configuration is sent back. */
    public static void admin(ServerPlayer player, String json) {
        if (!EditModes.isActive(player)) return; // only an active editor may see/change these
        // A blank request only reads the draft back.
        if (!json.isBlank()) ServerSettings.setDraftTerritory(player.server, TerritoryConfig.fromJson(json));
        PacketDistributor.sendToPlayer(player,
            new Payloads.TerritoryConfigSync(ServerSettings.territoryForEditor().toJson()));
    }

    // --- entering / leaving notifications ---

    public static void tick(MinecraftServer server) {
        if (!cfg().enabled) return;
        Claims data = Claims.get(server);
        // This runs every tick while territory is enabled, so expiry is checked that often.
        expireAccess(server); // honour time-boxed ally access
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Claims.Claim c = data.claim(dim(p.level()), p.chunkPosition().toLong());
            UUID owner = c == null ? WILDERNESS : c.owner;
            UUID last = LAST_OWNER.put(p.getUUID(), owner);
            // last is null on a player's first tick, and again after onOwnerOnline clears it.
            // Logging in therefore records the position without showing an enter message.
            if (last == null || last.equals(owner)) continue; // no transition

            // Log a visitor's entry for the owner.
            if (c != null && !c.owner.equals(p.getUUID())) {
                data.profile(c.owner).log("enter", p.getGameProfile().getName(), "");
                data.setDirty();
            }
            // A player-set enter/leave message overrides the default.
            boolean custom = cfg().can(TerritoryConfig.CAN_APPEARANCE);
            Component msg;
            int mode = 0; // default display: action bar (set below when a player message is used)
            if (c != null) {
                var owned = data.profile(c.owner);
                if (custom && !owned.enterMessage.isBlank()) {
                    // Only a custom message uses the owner's messageMode; default texts stay on
                    // the action bar.
                    msg = message(server, owned.enterMessage, owned.enterColor, p, c.owner); mode = owned.messageMode;
                } else msg = Component.translatable(c.owner.equals(p.getUUID())
                    ? "velvevo.territory.enter_own" : "velvevo.territory.enter", displayName(server, c.owner));
            } else {
                // The leave message only shows when stepping into unclaimed ground. Crossing
                // straight from one territory into another shows the new enter message, while both
                // sounds below still play.
                var left = last.equals(WILDERNESS) ? null : data.profileIfPresent(last);
                if (custom && left != null && !left.leaveMessage.isBlank()) {
                    msg = message(server, left.leaveMessage, left.leaveColor, p, last); mode = left.messageMode;
                } else msg = Component.translatable("velvevo.territory.enter_wild");
            }
            show(p, msg, mode);
            // Customised territories also play their leave and enter sounds.
            if (custom) {
                var from = last.equals(WILDERNESS) ? null : data.profileIfPresent(last);
                if (from != null) playSound(p, from.leaveSound, from.leavePitch, from.leaveVolume);
                if (c != null) {
                    var into = data.profileIfPresent(c.owner);
                    if (into != null) playSound(p, into.enterSound, into.enterPitch, into.enterVolume);
                }
            }
        }
    }

    private static void playSound(ServerPlayer p, String id, float pitch, float volume) {
        if (id == null || id.isBlank()) return;
        var rl = ResourceLocation.tryParse(id);
        SoundEvent sound = rl == null ? null : BuiltInRegistries.SOUND_EVENT.get(rl);
        // Unknown or unparseable sound ids, and zero volume, play nothing.
        if (sound != null && volume > 0f) p.playNotifySound(sound, SoundSource.MASTER, volume, pitch);
    }

    /** Render a player enter/leave message (optionally coloured), substituting {player}/{territory}/{owner}. */
    public static Component message(MinecraftServer server, String text, int color, ServerPlayer player, UUID owner) {
        String s = text.replace("{player}", player.getGameProfile().getName())
            .replace("{territory}", displayName(server, owner).getString())
            .replace("{owner}", ownerName(server, owner))
            .replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1"); // & codes → §
        var c = Component.literal(s);
        return color >= 0 ? c.withColor(color) : c;
    }

    /** Deliver the enter/leave message on the chosen channel: subtitle (1), chat (2) or action bar. */
    public static void show(ServerPlayer p, Component msg, int mode) {
        switch (mode) {
            case 1 -> {
                // Timings are in ticks: fade in 5, stay 40, fade out 10, which at 20 ticks a
                // second is 0.25 s, 2 s and 0.5 s.
                p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 40, 10));
                // The client shows a subtitle only alongside a title, so an empty title is sent to
                // bring it up.
                p.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
                p.connection.send(new ClientboundSetSubtitleTextPacket(msg));
            }
            case 2 -> p.sendSystemMessage(msg);
            default -> p.displayClientMessage(msg, true);
        }
    }

    private static String clip(String s, int max) {
        // Trimmed before cutting, so "  abc " with max 2 gives "ab".
        String t = s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    public static void onServerStopped() {
        // Forgets positions so a restarted server in the same process does not compare against old
        // ones.
        LAST_OWNER.clear();
    }
}
