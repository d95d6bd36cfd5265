package dev.velvevo.npc;

import com.mojang.datafixers.util.Pair;

import dev.velvevo.quest.task.BiomeTask;
import dev.velvevo.quest.task.ItemFilter;
import dev.velvevo.quest.task.StructureTask;
import dev.velvevo.quest.task.Task;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * Target logic for exploration tasks: resolves a task's structure or biome to a spot that,
 * via re-rolls around the NPC, lies at least {@code minDistance} blocks away, and
 * serializes such spots to and from strings.
 */
public final class JobTargets {
    private JobTargets() {}

    /** A resolved exploration target: dimension id plus block position. */
    public record Spot(String dim, int x, int y, int z) {
        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }
    }

    /** Serializes a spot as "dim|x|y|z". */
    public static String format(String dim, BlockPos pos) {
        // The dim must not contain "|", or parse splits it into too many fields and returns null.
        // Example: "minecraft:overworld|10|64|-5".
        return dim + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
    }

    /** Parses a stored spot back, or null when absent/corrupt. */
    @Nullable
    public static Spot parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // The "|" is escaped because split takes a regex. Trailing empty fields are dropped, so
        // "a|1|2|" yields three parts and returns null.
        String[] p = raw.split("\\|");
        if (p.length != 4) return null;
        try {
            return new Spot(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Minimum blocks-from-NPC the target must be. 0 = any. */
    public static int minDistance(Task task) {
        if (task instanceof StructureTask st) return st.minDistance();
        if (task instanceof BiomeTask bt) return bt.minDistance();
        return 0;
    }

    /** Whether this exploration task wants a marker. */
    public static boolean wantsMarker(Task task) {
        if (task instanceof StructureTask st) return st.marker();
        if (task instanceof BiomeTask bt) return bt.marker();
        return false;
    }

    /** True when {@code candidate} is at least {@code minDistance} blocks from {@code npc} (horizontally). */
    public static boolean farEnough(BlockPos candidate, BlockPos npc, int minDistance) {
        if (minDistance <= 0) return true;
        // Height is ignored. Squared distances avoid a square root, and the double cast keeps
        // minDistance * minDistance from overflowing int. Example: minDistance 100 with dx 60 and
        // dz 80 gives 10000 >= 10000, which passes.
        double dx = candidate.getX() - npc.getX();
        double dz = candidate.getZ() - npc.getZ();
        return dx * dx + dz * dz >= (double) minDistance * minDistance;
    }

    /**
     * Resolves the task's target to a spot at least {@code minDistance} blocks from {@code npc},
     * re-rolling the search origin around the NPC in eight directions. Null when no such spot is found.
     */
    @Nullable
    public static BlockPos locate(ServerLevel level, Task task, BlockPos npc, int minDistance) {
        // With no minimum, one search from the NPC is enough. Otherwise up to eight origins are
        // tried, spaced 45 degrees apart.
        int tries = minDistance > 0 ? 8 : 1;
        for (int k = 0; k < tries; k++) {
            // Deterministic but varied per NPC position.
            double angle = k * Math.PI / 4.0 + ((npc.getX() * 31 + npc.getZ() * 17) % 8) * 0.1;
            // Origins sit 16 blocks beyond the minimum. Example: minDistance 200 puts each origin
            // 216 blocks from the NPC.
            int reach = minDistance + 16;
            BlockPos origin = minDistance > 0
                    ? npc.offset((int) Math.round(Math.cos(angle) * reach), 0, (int) Math.round(Math.sin(angle) * reach))
                    : npc;
            BlockPos found = findFrom(level, task, origin);
            // The result nearest a shifted origin can still lie close to the NPC, so it is
            // rechecked against the NPC itself.
            if (found != null && farEnough(found, npc, minDistance)) return found;
        }
        return null;
    }

    @Nullable
    private static BlockPos findFrom(ServerLevel level, Task task, BlockPos origin) {
        try {
            if (task instanceof BiomeTask bt) {
                Pair<BlockPos, Holder<Biome>> r = level.findClosestBiome3d(
                        h -> ItemFilter.matchesHolder(h, Registries.BIOME, bt.biome()), origin, 2400, 32, 64);
                return r == null ? null : r.getFirst();
            }
            if (task instanceof StructureTask st) {
                Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
                HolderSet<Structure> holders;
                // A leading "#" names a structure tag, otherwise a single structure id. An
                // unparseable id or an unknown tag or structure finds nothing.
                if (st.structure().startsWith("#")) {
                    ResourceLocation rl = ResourceLocation.tryParse(st.structure().substring(1));
                    if (rl == null) return null;
                    Optional<HolderSet.Named<Structure>> tag = registry.getTag(TagKey.create(Registries.STRUCTURE, rl));
                    if (tag.isEmpty()) return null;
                    holders = tag.get();
                } else {
                    ResourceLocation rl = ResourceLocation.tryParse(st.structure());
                    if (rl == null) return null;
                    Optional<Holder.Reference<Structure>> holder =
                            registry.getHolder(ResourceKey.create(Registries.STRUCTURE, rl));
                    if (holder.isEmpty()) return null;
                    holders = HolderSet.direct(holder.get());
                }
                Pair<BlockPos, Holder<Structure>> r = level.getChunkSource().getGenerator()
                        .findNearestMapStructure(level, holders, origin, 100, false);
                return r == null ? null : r.getFirst();
            }
        } catch (Exception ignored) {
            // Any lookup failure finds no spot.
        }
        return null;
    }
}
