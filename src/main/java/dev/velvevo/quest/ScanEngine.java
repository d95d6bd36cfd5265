/*
 * Lets players progress scan tasks by aiming a spyglass or a scanner item at entities or blocks.
 * The client sends a ScanRequest, and handle checks that the player is still using the device, is
 * within range and has a clear line of sight. It then passes the target to scan, which raises
 * every open matching ScanTask by one per distinct target and returns a Result that is sent back
 * with the target's name. For tasks that require natural targets, two records are kept:
 * player-placed block positions, stored per chunk in an attachment fed by the place and break
 * listeners, and a persistent flag on mobs from artificial spawn types. init must receive the mod
 * event bus so that the attachment type is registered along with the listeners.
 */
package dev.velvevo.quest;

import com.mojang.serialization.Codec;

import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.task.ItemFilter;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.Task;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * ScanEngine — Scan-Aufgaben per Fernrohr oder Scanner.
 *
 * <p>Der Client meldet ein anvisiertes Entity oder einen Block, der Server prüft
 * Entfernung und Sichtlinie und zählt passende Scan-Aufgaben hoch. Aufgaben, die
 * natürliche Ziele verlangen, lassen von Spielern gesetzte Blöcke und künstlich
 * erzeugte Mobs aus.
 */
public final class ScanEngine {
    private ScanEngine() {}

    /** Scanner neben dem Fernrohr — Tag {@code velvevo:scanners}. */
    public static final TagKey<Item> SCANNERS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("velvevo", "scanners"));

    /** Scan-Reichweite in Blöcken. */
    public static final double RANGE = 64.0;

    // ------------------------------------------------------------------
    // Unnatürliche Entities
    // ------------------------------------------------------------------

    /** Markierung für Entities aus Spawnei, Spawner, Kommando, Dispenser oder Eimer. */
    private static final String UNNATURAL = "velvevo_unnatural";

    // ------------------------------------------------------------------
    // Von Spielern gesetzte Blöcke
    // ------------------------------------------------------------------

    /** Positionen der von Spielern gesetzten Blöcke eines Chunks. */
    public static final class Placed {
        /**
         * Each entry is a BlockPos packed with asLong, so lookups need no BlockPos objects. The
         * codec stores the set as a plain stream of longs.
         */
        final Set<Long> positions = new HashSet<>();
        static final Codec<Placed> CODEC =
                Codec.LONG_STREAM.xmap(s -> {
                    Placed p = new Placed();
                    s.forEach(p.positions::add);
                    return p;
                }, p -> p.positions.stream().mapToLong(Long::longValue));
    }

    /**
     * The register returned here only takes effect once init hands it the mod bus; until then
     * PLACED cannot be resolved.
     */
    public static final DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "velvevo");

    public static final Supplier<net.neoforged.neoforge.attachment.AttachmentType<Placed>> PLACED =
            ATTACHMENTS.register("placed_blocks", () ->
                    net.neoforged.neoforge.attachment.AttachmentType.builder(Placed::new)
                            .serialize(Placed.CODEC)
                            .build());

    public static void init(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        NeoForge.EVENT_BUS.addListener(ScanEngine::onPlace);
        NeoForge.EVENT_BUS.addListener(ScanEngine::onBreak);
        NeoForge.EVENT_BUS.addListener(ScanEngine::onSpawn);
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof Player) || !(e.getLevel() instanceof ServerLevel level)) return;
        // A multi-place, such as a two-block-tall item, marks every position it replaced instead
        // of only the event's main position.
        if (e instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (var snap : multi.getReplacedBlockSnapshots()) markPlaced(level, snap.getPos(), true);
        } else markPlaced(level, e.getPos(), true);
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        // Any break, by any cause that fires this event, clears the mark, so a natural block later
        // placed at the same spot by the world is not treated as player-placed.
        if (e.getLevel() instanceof ServerLevel level) markPlaced(level, e.getPos(), false);
    }

    public static void markPlaced(ServerLevel level, BlockPos pos, boolean placed) {
        LevelChunk chunk = level.getChunkAt(pos);
        // getData would create the attachment on demand, so breaking in a chunk with no record
        // returns early; otherwise every mined chunk would get an empty attachment.
        if (!placed && !chunk.hasData(PLACED)) return; // Abbauen legt keine Daten an
        Placed data = chunk.getData(PLACED);
        boolean changed = placed ? data.positions.add(pos.asLong()) : data.positions.remove(pos.asLong());
        // The chunk is flagged for saving only when the set actually changed, so the attachment is
        // written out with it.
        if (changed) chunk.setUnsaved(true);
    }

    public static boolean isPlaced(net.minecraft.world.level.Level level, BlockPos pos) {
        LevelChunk chunk = level.getChunkAt(pos);
        // Checking hasData first keeps this read from creating an attachment on untouched chunks.
        return chunk.hasData(PLACED) && chunk.getData(PLACED).positions.contains(pos.asLong());
    }

    private static void onSpawn(net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent e) {
        var spawnType = e.getSpawnType();
        // Nur diese Spawn-Arten gelten als unnatürlich, alle anderen bleiben natürlich
        if (spawnType == net.minecraft.world.entity.MobSpawnType.SPAWN_EGG
                || spawnType == net.minecraft.world.entity.MobSpawnType.SPAWNER
                || spawnType == net.minecraft.world.entity.MobSpawnType.TRIAL_SPAWNER
                || spawnType == net.minecraft.world.entity.MobSpawnType.COMMAND
                || spawnType == net.minecraft.world.entity.MobSpawnType.DISPENSER
                || spawnType == net.minecraft.world.entity.MobSpawnType.BUCKET) {
            // Persistent data is saved with the entity, so the mark survives reloads.
            e.getEntity().getPersistentData().putBoolean(UNNATURAL, true);
        }
    }

    public static boolean isNatural(net.minecraft.world.entity.Entity entity) {
        // getBoolean returns false for a missing key, so every entity without the flag counts as
        // natural, including those spawned before this listener existed.
        return !entity.getPersistentData().getBoolean(UNNATURAL);
    }

    // ------------------------------------------------------------------
    // Das Gerät in der Hand
    // ------------------------------------------------------------------

    /** Benutzt man gerade das Fernrohr oder einen Scanner? */
    public static boolean isScanning(LivingEntity player) {
        // The device must be in active use, such as a raised spyglass; simply holding it in hand
        // does not count.
        if (!player.isUsingItem()) return false;
        ItemStack use = player.getUseItem();
        return use.is(Items.SPYGLASS) || use.is(SCANNERS);
    }

    // ------------------------------------------------------------------
    // Abgleich mit den Aufgaben
    // ------------------------------------------------------------------

    /** Passt ein Scan-Ziel zu einer Aufgabe? */
    public static boolean matches(ScanTask t, @Nullable net.minecraft.world.entity.Entity entity,
                                  @Nullable BlockState state) {
        // Block tasks can only match a block state and entity tasks only an entity, so a target
        // reported as the wrong kind never matches.
        if (t.block()) {
            return state != null && ItemFilter.matchesHolder(state.getBlockHolder(), Registries.BLOCK, t.what());
        }
        if (entity == null) return false;
        return ItemFilter.matchesHolder(entity.getType().builtInRegistryHolder(), Registries.ENTITY_TYPE, t.what());
    }

    /**
     * Schlüssel eines Ziels: die UUID des Entities oder Dimension und Position
     * des Blocks.
     */
    public static String targetKey(net.minecraft.world.level.Level level,
                                   @Nullable net.minecraft.world.entity.Entity entity, BlockPos pos) {
        // Entities are keyed by UUID. Blocks are keyed by dimension id and packed position, so the
        // same coordinates in two dimensions count as different targets, for example
        // "minecraft:overworld@<packed>".
        return entity != null ? entity.getStringUUID()
                : level.dimension().location() + "@" + pos.asLong();
    }

    // ------------------------------------------------------------------
    // Empfang beim Server
    // ------------------------------------------------------------------

    /** Ergebnis eines Scans, das an den Spieler zurückgeht. */
    public enum Result { OK, ALREADY, PLACED, UNNATURAL, NOTHING }

    /**
     * Every rejected check returns without sending a reply, so the client gets no result for an
     * invalid request.
     */
    public static void handle(ServerPlayer player, Payloads.ScanRequest p) {
        if (!isScanning(player)) return;
        var level = player.level();
        var eye = player.getEyePosition();

        net.minecraft.world.entity.Entity entity = null;
        BlockState state = null;
        BlockPos pos = BlockPos.ZERO;

        if (p.entity()) {
            entity = level.getEntity(p.entityId());
            // The server allows RANGE + 8 = 72 blocks as slack over the client's range. For
            // entities, the distance is measured between the two entity positions rather than from
            // the eye.
            if (entity == null || entity.distanceTo(player) > RANGE + 8
                    || !player.hasLineOfSight(entity)) return;
        } else {
            pos = BlockPos.of(p.pos());
            // Unloaded positions are rejected before any block state is read, so a request cannot
            // force a chunk to load.
            if (pos.getCenter().distanceTo(eye) > RANGE + 8 || !level.isLoaded(pos)) return;
            // Sichtprüfung: durch Wände wird nicht gescannt
            var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, pos.getCenter(),
                    net.minecraft.world.level.ClipContext.Block.OUTLINE,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player));
            // The ray runs from the eye to the block centre using outline shapes and ignoring
            // fluids. Hitting any other block first rejects the scan, while a ray that hits
            // nothing is accepted.
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    && !hit.getBlockPos().equals(pos)) return;
            state = level.getBlockState(pos);
        }

        Result r = scan(player, entity, state, pos);
        // Der Name des Ziels geht mit der Antwort an den Client
        net.minecraft.world.entity.Entity e = entity;
        // state is never null here when entity is null, because the block branch always reads it
        // and the entity branch returns when no entity is found.
        String name = e != null ? e.getName().getString()
                : state.getBlock().getName().getString();
        // The enum name is sent in lower case, for example "already" or "unnatural".
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new Payloads.ScanResult(r.name().toLowerCase(java.util.Locale.ROOT), name));
    }

    public static Result scan(ServerPlayer player, @Nullable net.minecraft.world.entity.Entity entity,
                              @Nullable BlockState state, BlockPos pos) {
        PlayerProgress progress = QuestEngine.progress(player);
        QuestBook b = QuestEngine.bookFor(player);
        String key = targetKey(player.level(), entity, pos);

        boolean matched = false;
        boolean counted = false;
        // Gesetzt, weil ein Ziel nur wegen fehlender Natürlichkeit nicht zählte
        boolean blocked = false;
        // Every quest in the book is checked, so one scan can advance tasks in several quests at
        // once. Completed runs, unavailable quests, tasks already at their target and tasks that
        // are not yet open are skipped.
        for (var quest : b.allQuests()) {
            if (progress.isRunDone(quest.id())
                    || !QuestEngine.isAvailable(b, progress, quest, QuestEngine.context(player))) continue;
            for (var t : quest.tasks()) {
                if (!(t instanceof ScanTask st)) continue;
                if (!matches(st, entity, state)
                        || progress.taskProgress(quest.id(), st.id()) >= st.target()
                        || !quest.taskOpen(progress, t, dev.velvevo.event.EventEngine::isActive)) continue;
                matched = true;
                // Natürliche Ziele verlangt: gesetzte Blöcke und erzeugte Mobs zählen nicht
                if (st.natural() && (entity != null ? !isNatural(entity) : isPlaced(player.level(), pos))) {
                    blocked = true;
                    continue;
                }
                // The key combines quest, task and target, so each target counts at most once per
                // task. The same mob can still advance two different tasks that both accept it.
                String scanKey = quest.id() + "/" + st.id() + "|" + key;
                // When the key is already recorded, the target counted for this task before, and
                // the loop moves on without adding progress.
                if (!progress.scanned.add(scanKey)) continue;
                progress.setTaskProgress(quest.id(), st.id(), progress.taskProgress(quest.id(), st.id()) + 1);
                counted = true;
            }
        }
        // The order of the checks sets precedence: any counted task gives OK, even if other tasks
        // were blocked; otherwise a block outranks a plain repeat. For example, if one
        // natural-only task refuses a spawned mob and another task counts it, the result is OK.
        if (counted) {
            // Progress is changed in place above, so it is marked dirty to be saved, and refresh
            // is called only after all tasks have been updated.
            QuestEngine.markDirty(player);
            QuestEngine.refresh(player);
            return Result.OK;
        }
        if (blocked) return entity != null ? Result.UNNATURAL : Result.PLACED;
        return matched ? Result.ALREADY : Result.NOTHING;
    }
}
