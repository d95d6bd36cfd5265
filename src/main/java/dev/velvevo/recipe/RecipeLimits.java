package dev.velvevo.recipe;

import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player craft limits. A limit on a recipe counts crafts of THAT recipe; a limit on an
 * output item counts ALL crafts producing it. A 0-hour limit is pure lifetime; a positive
 * one resets on real-time hour periods.
 */
public final class RecipeLimits {
    /** Stock value meaning no limit. */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private RecipeLimits() {}

    /** A cap: craft-count and hour reset window (<=0 hours = lifetime). */
    public record Limit(int count, int resetHours) {
        public Limit {
            // Any construction is clamped: count to 1–1,000,000 and hours to 0–8760.
            count = Math.max(1, Math.min(1_000_000, count));
            resetHours = Math.max(0, Math.min(8760, resetHours));
        }
    }

    /** Recipe key in {@code crafted} ("r:id"). */
    public static String recipeKey(ResourceLocation recipeId) { return "r:" + recipeId; }
    /** Item key in {@code crafted} ("i:id"). */
    public static String itemKey(ResourceLocation itemId) { return "i:" + itemId; }
    /** Hidden period marker paired with a counter key ("p:"+key). */
    private static String periodKey(String key) { return "p:" + key; }

    /** Current period index for a window — 0 for lifetime (never resets). */
    public static int period(int resetHours, long nowMs) {
        // Windows are fixed slices counted from the epoch, not from the first craft. The long
        // literal keeps the product in long. Example: 24 hours divides nowMs by 86,400,000.
        return resetHours <= 0 ? 0 : (int) (nowMs / (resetHours * 3_600_000L));
    }

    /** Crafts counted against this limit RIGHT NOW (resets to 0 at a period rollover). */
    public static int used(PlayerProgress progress, String key, Limit limit, long nowMs) {
        // A missing (-1) or stale period marker reads as 0 without touching the stored counter.
        // count() resets it on the next craft.
        if (limit.resetHours() > 0
                && progress.crafted.getOrDefault(periodKey(key), -1) != period(limit.resetHours(), nowMs)) {
            return 0;
        }
        return progress.crafted.getOrDefault(key, 0);
    }

    /**
     * Crafts still allowed for {@code recipe} producing {@code output} (pure; item override
     * can only TIGHTEN). {@link Integer#MAX_VALUE} when neither has a limit.
     */
    public static int remaining(Map<ResourceLocation, Limit> byRecipe, Map<ResourceLocation, Limit> byOutput,
                                PlayerProgress progress, ResourceLocation recipe,
                                @Nullable ResourceLocation output, long nowMs) {
        int rem = Integer.MAX_VALUE;
        Limit lr = byRecipe.get(recipe);
        // Goes negative when used exceeds a lowered count. Example: recipe 5/3 used and item 4/4
        // used gives min(2, 0) = 0.
        if (lr != null) rem = Math.min(rem, lr.count() - used(progress, recipeKey(recipe), lr, nowMs));
        if (output != null) {
            Limit li = byOutput.get(output);
            if (li != null) rem = Math.min(rem, li.count() - used(progress, itemKey(output), li, nowMs));
        }
        // MAX_VALUE is returned only when no limit applied. A negative result is floored at 0.
        return rem == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, rem);
    }

    /** The limit that blocked a craft, for messages (recipe's own if it is used up, else the item's). */
    @Nullable
    public static Limit limit(Map<ResourceLocation, Limit> byRecipe, Map<ResourceLocation, Limit> byOutput,
                              PlayerProgress progress, ResourceLocation recipe,
                              @Nullable ResourceLocation output, long nowMs) {
        Limit lim = byRecipe.get(recipe);
        if (output != null) {
            Limit li = byOutput.get(output);
            // The recipe's own limit is kept when it is used up or the item has none.
            if (li != null && (lim == null || used(progress, recipeKey(recipe), lim, nowMs) < lim.count())) lim = li;
        }
        return lim;
    }

    /** Live check against the server-wide overrides. */
    public static int remaining(ServerPlayer player, RecipeHolder<?> holder) {
        return remaining(RecipeOverrides.limits, RecipeOverrides.limitedOutputs,
                QuestEngine.progress(player), holder.id(),
                RecipeOverrides.outputId(holder), System.currentTimeMillis());
    }

    /** Limit gate: true when the player may craft, otherwise tells them which limit was reached. */
    public static boolean allow(ServerPlayer player, RecipeHolder<?> holder) {
        // Creative players bypass limits. With no limits configured, progress is never read.
        if (player.isCreative()
                || (RecipeOverrides.limits.isEmpty() && RecipeOverrides.limitedOutputs.isEmpty())) return true;
        if (remaining(player, holder) > 0) return true;
        var lim = limit(RecipeOverrides.limits, RecipeOverrides.limitedOutputs, QuestEngine.progress(player),
                holder.id(), RecipeOverrides.outputId(holder), System.currentTimeMillis());
        // Shown on the action bar. Missing limit details are sent as 0.
        player.displayClientMessage(Component.translatable(
                lim == null || lim.resetHours() <= 0 ? "velvevo.recipe.limit_reached" : "velvevo.recipe.limit_reached_reset",
                lim == null ? 0 : lim.count(), lim == null ? 0 : lim.resetHours()), true);
        return false;
    }

    /** Counts one craft against a limit, rolling the period window. */
    private static void count(PlayerProgress progress, String key, Limit limit, long nowMs) {
        if (limit.resetHours() > 0) {
            int period = period(limit.resetHours(), nowMs);
            // On a new period the counter is zeroed and the marker stored before the increment, so
            // the first craft of the period reads 1.
            if (progress.crafted.getOrDefault(periodKey(key), -1) != period) {
                progress.crafted.put(key, 0);
                progress.crafted.put(periodKey(key), period);
            }
        }
        progress.crafted.merge(key, 1, Integer::sum);
    }

    /** One crafted result — counts the recipe's limit and its output item limit (if any). */
    public static void onCrafted(ServerPlayer player, RecipeHolder<?> holder) {
        // With no limits configured nothing is counted, even for recipes holding older counters.
        if (RecipeOverrides.limits.isEmpty() && RecipeOverrides.limitedOutputs.isEmpty()) return;
        PlayerProgress progress = QuestEngine.progress(player);
        long now = System.currentTimeMillis();
        boolean changed = false;
        Limit lr = RecipeOverrides.limits.get(holder.id());
        if (lr != null) { count(progress, recipeKey(holder.id()), lr, now); changed = true; }
        ResourceLocation out = RecipeOverrides.outputId(holder);
        Limit li = out == null ? null : RecipeOverrides.limitedOutputs.get(out);
        if (li != null) { count(progress, itemKey(out), li, now); changed = true; }
        if (changed) QuestEngine.markDirty(player.server, player.getUUID());
    }

    /** Full wipe of the player's craft counts (shorthand for {@link #reward}). */
    public static void reset(ServerPlayer player) {
        reward(player, "", 0);
    }

    /**
     * Rewards craft counts (give > 0) or wipes them (give <= 0). Empty target → all
     * counters. A given id reduces/clears BOTH its r/i counters, and an item id also
     * affects every limited recipe producing it. Periods are dropped on wipes, kept on
     * partial reductions.
     */
    public static void reward(ServerPlayer player, String target, int give) {
        PlayerProgress progress = QuestEngine.progress(player);
        Set<String> keys = new HashSet<>();
        String t = target == null ? "" : target.strip();
        if (t.isEmpty()) {
            // Iterates over a copy of the keys. Period markers are skipped here because they are
            // removed along with their counters below.
            for (String k : new ArrayList<>(progress.crafted.keySet())) {
                if (!k.startsWith("p:")) keys.add(k);
            }
        } else {
            // Both keys use the target text as given, so it must match the stored id text exactly.
            keys.add("r:" + t);
            keys.add("i:" + t);
            ResourceLocation item = ResourceLocation.tryParse(t);
            if (item != null) {
                // Only recipes with a limit of their own are scanned. Ids that the recipe manager
                // does not know are skipped.
                for (ResourceLocation recipe : RecipeOverrides.limits.keySet()) {
                    Optional<RecipeHolder<?>> holder = player.server.getRecipeManager().byKey(recipe);
                    if (holder.isPresent() && item.equals(RecipeOverrides.outputId(holder.get()))) {
                        keys.add(recipeKey(recipe));
                    }
                }
            }
        }
        for (String k : keys) {
            if (!progress.crafted.containsKey(k)) continue;
            // Example: counter 5 with give 2 leaves 3 and keeps the period marker. With give 5 or
            // more, the counter and its marker are both removed.
            if (give > 0 && progress.crafted.get(k) - give > 0) {
                progress.crafted.put(k, progress.crafted.get(k) - give);
            } else {
                progress.crafted.remove(k);
                progress.crafted.remove(periodKey(k));
            }
        }
        // Marked dirty even when no key matched.
        QuestEngine.markDirty(player.server, player.getUUID());
    }
}
