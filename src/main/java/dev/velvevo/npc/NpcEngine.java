/*
 * Server-side NPC logic driven by quest-book definitions. Interaction either removes the NPC for
 * sneaking editors, opens a dialog at the definition's start node, or opens the job screen. Dialog
 * choices come back through choose, which repeats the distance, visibility and away checks of
 * reachable before running the option's action. Each server tick due respawns are taken from a
 * shared static list, and every 200 ticks natural spawns are rolled around every non-spectator
 * player. Edit mode skips the visibility and away checks.
 */
package dev.velvevo.npc;

import dev.velvevo.EditModes;
import dev.velvevo.event.EventEngine;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.Requirements;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.registry.ModEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Dialog logic, natural spawning conditions and reachability validation for NPC entities. */
public final class NpcEngine {
    /** Maximum interaction distance in blocks. */
    private static final double MAX_DISTANCE = 10.0;
    /** Natural spawn attempt interval in ticks (10 seconds). */
    private static final int SPAWN_INTERVAL = 200;
    /** Radius around a player in which natural NPCs of one kind are counted. */
    public static final double NATURAL_RANGE = 64.0;

    private NpcEngine() {}

    @Nullable
    public static NpcDef def(ServerPlayer player, String npcId) {
        // Looks the id up in this player's quest book; null when the book has no such NPC.
        return QuestEngine.bookFor(player).npc(npcId);
    }

    /** Visibility gate. Edit mode sees everything. */
    public static boolean visible(ServerPlayer player, NpcDef def) {
        if (EditModes.isActive(player)) return true;
        // Requirements are checked against the player's own book and progress.
        return Requirements.all(def.visibleIf(), QuestEngine.bookFor(player), QuestEngine.progress(player));
    }

    public static void interact(ServerPlayer player, NpcEntity npc) {
        // Sneaking in edit mode removes the entity outright; no respawn is scheduled on this path.
        if (EditModes.isActive(player) && player.isShiftKeyDown()) {
            npc.discard();
            player.displayClientMessage(Component.translatable("velvevo.npc.removed"), true);
            return;
        }
        NpcDef def = def(player, npc.npcId());
        if (def == null) {
            // Unknown ids are reported only to editors; other players get no response.
            if (EditModes.isActive(player))
                player.displayClientMessage(Component.translatable("velvevo.npc.unknown", npc.npcId()), true);
            return;
        }
        if (!visible(player, def)) return;
        if (npc.isAway() && !EditModes.isActive(player)) return;
        // Talk credit is given once the checks pass, even if the branch below then opens nothing.
        QuestEngine.completeTalk(player, def.id());
        // Dialog opens only without an active job here and when a start node exists or there are
        // no jobs; no jobs and no start node returns silently, while jobs without a start node, or
        // an active job, go to the job screen.
        if (!NpcJobs.hasActive(player, def.id()) && (def.start() != null || def.jobs().isEmpty())) {
            NpcDef.Node start = def.start();
            if (start == null) return;
            player.level().playSound(null, npc.blockPosition(), SoundEvents.VILLAGER_AMBIENT,
                    SoundSource.NEUTRAL, 0.4f, 1.2f);
            open(player, npc, def, start);
            return;
        }
        player.level().playSound(null, npc.blockPosition(), SoundEvents.VILLAGER_AMBIENT,
                SoundSource.NEUTRAL, 0.4f, 1.2f);
        NpcJobs.open(player, npc, def);
    }

    /** Sends the given node with the options currently passing their requirements. */
    private static void open(ServerPlayer player, NpcEntity npc, NpcDef def, NpcDef.Node node) {
        // Holds indices into the node's full option list; choose refers to the same indices and
        // rechecks requirements itself.
        List<Integer> options = new ArrayList<>();
        QuestBook book = QuestEngine.bookFor(player);
        for (int i = 0; i < node.options().size(); i++)
            if (Requirements.all(node.options().get(i).requires(), book, QuestEngine.progress(player)))
                options.add(i);
        PacketDistributor.sendToPlayer(player,
                new Payloads.OpenNpcDialog(npc.getId(), def.id(), node.id(), options));
    }

    /** Returns the NPC entity when the client interaction is legitimate: known, visible,
     *  within reach and not away. */
    @Nullable
    public static NpcEntity reachable(ServerPlayer player, int entityId) {
        // Same checks as choose, so a client cannot act on a distant, hidden or away NPC.
        if (!(player.level().getEntity(entityId) instanceof NpcEntity npc)) return null;
        if (npc.distanceTo(player) > MAX_DISTANCE) return null;
        NpcDef def = def(player, npc.npcId());
        if (def == null || !visible(player, def)) return null;
        if (npc.isAway() && !EditModes.isActive(player)) return null;
        return npc;
    }

    /** Ends the dialog and lets the client close its screen. */
    private static void close(ServerPlayer player, NpcEntity npc, NpcDef def) {
        // An empty node id with no options tells the client that the dialog is over.
        PacketDistributor.sendToPlayer(player,
                new Payloads.OpenNpcDialog(npc.getId(), def.id(), "", List.of()));
    }

    /** Handles a dialog choice received from the client; everything is revalidated server-side. */
    public static void choose(ServerPlayer player, int entityId, String nodeId, int optionIndex) {
        if (!(player.level().getEntity(entityId) instanceof NpcEntity npc)) return;
        if (npc.distanceTo(player) > MAX_DISTANCE) return;
        NpcDef def = def(player, npc.npcId());
        if (def == null || !visible(player, def)) return;
        if (npc.isAway() && !EditModes.isActive(player)) return;
        NpcDef.Node node = def.node(nodeId);
        // The index is checked against the full option list, so options hidden from the client are
        // only rejected by the requirement check below.
        if (node == null || optionIndex < 0 || optionIndex >= node.options().size()) return;
        NpcDef.Option option = node.options().get(optionIndex);
        if (!Requirements.all(option.requires(), QuestEngine.bookFor(player), QuestEngine.progress(player))) return;
        // Job options open the job screen without running an action or following next.
        if ("job".equals(option.action())) {
            NpcJobs.open(player, npc, def);
            return;
        }
        // The action runs first so that stage changes already affect which options the next node
        // offers.
        run(player, option);
        // A missing or unknown next node closes the dialog; open_quest sends neither node nor
        // close, leaving the quest screen opened by run in front.
        NpcDef.Node next = option.next().isEmpty() ? null : def.node(option.next());
        if (next != null && !"open_quest".equals(option.action()))
            open(player, npc, def, next);
        else if (!"open_quest".equals(option.action()))
            close(player, npc, def);
    }

    // ===== Natural spawning =====

    /** @return {@code true} when the NPC spawn conditions hold at the position. */
    public static boolean conditionsMet(ServerLevel level, BlockPos pos, NpcDef.Spawn spawn) {
        // Every empty list means no restriction; dimensions are matched by their id string, such
        // as minecraft:overworld.
        if (!spawn.dimensions().isEmpty()
                && !spawn.dimensions().contains(level.dimension().location().toString())) return false;
        if (!spawn.timeMatches(level.getDayTime())) return false;
        // Any other weather value, including an empty one, sets no weather rule.
        switch (spawn.weather()) {
            case "clear" -> { if (level.isRaining()) return false; }
            case "rain" -> { if (!level.isRaining()) return false; }
            case "thunder" -> { if (!level.isThundering()) return false; }
            default -> {}
        }
        if (!spawn.biomes().isEmpty()) {
            Holder<Biome> biome = level.getBiome(pos);
            // At least one listed biome or biome tag must match.
            if (spawn.biomes().stream().noneMatch(b -> biomeMatches(biome, b))) return false;
        }
        if (!spawn.structures().isEmpty()
                && spawn.structures().stream().noneMatch(s -> inStructure(level, pos, s))) return false;
        return true;
    }

    private static boolean biomeMatches(Holder<Biome> biome, String target) {
        // A leading # marks a tag, so #minecraft:is_forest is checked as a biome tag; ids that
        // fail to parse never match.
        ResourceLocation rl = ResourceLocation.tryParse(target.startsWith("#") ? target.substring(1) : target);
        if (rl == null) return false;
        return target.startsWith("#")
                ? biome.is(TagKey.create(Registries.BIOME, rl))
                : biome.is(rl);
    }

    /** Is this position inside the given structure or structure tag. */
    public static boolean inStructure(ServerLevel level, BlockPos pos, String target) {
        // Any exception, such as from registryOrThrow, counts as not inside.
        try {
            if (target.startsWith("#")) {
                ResourceLocation rl = ResourceLocation.tryParse(target.substring(1));
                return rl != null && level.structureManager()
                        .getStructureWithPieceAt(pos, TagKey.create(Registries.STRUCTURE, rl)).isValid();
            }
            ResourceLocation rl = ResourceLocation.tryParse(target);
            Structure s = rl == null ? null : level.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE).get(rl);
            return s != null && level.structureManager().getStructureWithPieceAt(pos, s).isValid();
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Scheduled respawn by game tick, loaded area required. */
    private record Respawn(ResourceKey<Level> dimension, BlockPos pos, float yaw, String npcId, long due) {}

    /**
     * Shared by scheduleRespawn and onServerTick; entries stay until their position is loaded.
     */
    private static final List<Respawn> RESPAWNS = new ArrayList<>();

    /** Schedules the NPC to reappear at its home position after the configured respawn delay. */
    public static void scheduleRespawn(NpcEntity npc, NpcDef def) {
        // Respawn delay is in seconds: a value of 30 gives due = current tick + 600; the NPC
        // returns to its home, not where it was.
        if (!(npc.level() instanceof ServerLevel level) || def.behavior().respawn() <= 0) return;
        RESPAWNS.add(new Respawn(level.dimension(), npc.home(), npc.getYRot(), def.id(),
                level.getServer().getTickCount() + def.behavior().respawn() * 20L));
    }

    public static void onServerTick(MinecraftServer server) {
        long now = server.getTickCount();
        Iterator<Respawn> it = RESPAWNS.iterator();
        while (it.hasNext()) {
            Respawn r = it.next();
            if (r.due() > now) continue;
            ServerLevel level = server.getLevel(r.dimension());
            // Entries past due whose level is missing or whose position is not loaded stay queued
            // and are retried every tick.
            if (level == null || !level.isLoaded(r.pos())) continue;
            // Removed before the book check, so an entry for an NPC since deleted from the book is
            // dropped instead of retried.
            it.remove();
            if (QuestEngine.book().npc(r.npcId()) == null) continue;
            spawn(level, r.pos(), r.yaw(), r.npcId(), false);
        }
        // Natural spawning runs only on ticks divisible by 200, once every 10 seconds.
        if (now % SPAWN_INTERVAL != 0) return;
        List<NpcDef> natural = QuestEngine.book().npcs.stream()
                .filter(d -> d.spawn().natural()).toList();
        if (natural.isEmpty()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            for (NpcDef def : natural) trySpawnNear(player, def);
        }
    }

    /** Tries to place a natural NPC 16 to 40 blocks away from the player. */
    private static void trySpawnNear(ServerPlayer player, NpcDef def) {
        ServerLevel level = player.serverLevel();
        RandomSource random = level.getRandom();
        // Presence check first: it decides whether a roll is consumed at all.
        if (!EventEngine.npcPresent(def.id())) return;
        // chance is a percentage: with 25, nextInt(100) yields 0..99 and only 0..24 pass.
        if (random.nextInt(100) >= def.spawn().chance()) return;
        // Uses the shared book but this player's progress.
        if (!Requirements.all(def.visibleIf(), QuestEngine.book(), QuestEngine.progress(player))) return;
        // Counts natural NPCs of this id in the player's box grown by 64 blocks each way, a box
        // rather than a sphere.
        int count = level.getEntitiesOfClass(NpcEntity.class, player.getBoundingBox().inflate(NATURAL_RANGE),
                n -> n.isNatural() && n.npcId().equals(def.id())).size();
        if (count >= def.spawn().max()) return;
        // Up to 8 random positions; if all fail nothing spawns until the next interval.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Horizontal distance between 16 and 40 blocks at a random angle.
            double dist = 16 + random.nextDouble() * 24;
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);
            // Columns whose chunk is not loaded are skipped.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // Heightmap height is the first block above the highest motion-blocking, non-leaf
            // block.
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // The block beneath must have a sturdy top face and no fluid.
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    || !level.getFluidState(pos.below()).isEmpty()) continue;
            // AABB(pos) covers y..y+1; inflating by 1 gives y-1..y+2 and moving up 1 gives y..y+3,
            // three free blocks above the ground.
            if (!level.noCollision(new AABB(pos).inflate(0, 1, 0).move(0, 1, 0))) continue;
            if (!conditionsMet(level, pos, def.spawn())) continue;
            spawn(level, pos, random.nextFloat() * 360f, def.id(), true);
            return;
        }
    }

    /** Spawns a configured NPC entity. */
    @Nullable
    public static NpcEntity spawn(ServerLevel level, BlockPos pos, float yaw, String npcId, boolean natural) {
        // create can return null, in which case nothing spawns.
        NpcEntity npc = ModEntities.NPC.get().create(level);
        if (npc == null) return null;
        // Centers the entity on the block; pitch is always 0.
        npc.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.setNatural(natural);
        npc.setNpcId(npcId);
        // Flag and id are set before the entity joins the level.
        level.addFreshEntity(npc);
        return npc;
    }

    /** Executes a dialog option action server-side. */
    public static void run(ServerPlayer player, NpcDef.Option option) {
        // Target is trimmed, so stage names and commands lose surrounding spaces.
        String target = option.target().trim();
        switch (option.action()) {
            case "stage_add" -> {
                if (!target.isEmpty()) QuestEngine.setStage(player, target, true);
            }
            case "stage_remove" -> {
                if (!target.isEmpty()) QuestEngine.setStage(player, target, false);
            }
            case "submit" -> {
                Quest quest = QuestEngine.bookFor(player).quest(target);
                if (quest == null) return;
                // Precedence makes this CheckmarkTask, or ItemTask with consume set; other task
                // types are not submitted.
                for (Task task : quest.tasks())
                    if (task instanceof CheckmarkTask || task instanceof ItemTask it && it.consume())
                        QuestEngine.submit(player, quest.id(), task.id());
            }
            case "claim" -> {
                Quest quest = QuestEngine.bookFor(player).quest(target);
                // Quests with a reward choice open the quest screen so the player can pick; others
                // are claimed directly.
                if (quest != null && quest.hasChoice())
                    PacketDistributor.sendToPlayer(player, new Payloads.OpenQuest(target));
                else QuestEngine.claim(player, target);
            }
            case "open_quest" -> PacketDistributor.sendToPlayer(player, new Payloads.OpenQuest(target));
            case "command" -> {
                // {player} becomes the player's name and one leading slash is dropped; the command
                // runs at permission level 4 with its output suppressed.
                String cmd = target.replace("{player}", player.getGameProfile().getName());
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                if (!cmd.isBlank())
                    player.server.getCommands().performPrefixedCommand(
                            player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), cmd);
            }
            // Unknown actions, including an empty one, do nothing.
            default -> {}
        }
    }
}
