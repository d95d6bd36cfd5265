/*
 * Caches the server's recipe, block, dimension, item-rule, loot and trade restrictions on the
 * client and answers per-item queries about them. `update` stores a recipe status, and `rebuild`
 * resolves its ids into three item-keyed maps: disabled items, locked items with their unlock
 * strings, and recipe id to locked result item. Recipe-id locks need a live connection's recipe
 * manager, so without one only the id-listed outputs are resolved. The state queries check locks
 * against `ClientQuestData.progress` on each call, so progress changes take effect without a
 * rebuild. The public fields are replaced directly from `ClientQuestData.handle`.
 */
package dev.velvevo.client;

import com.google.gson.JsonObject;

import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

public final class ClientRecipeStatus {
    private ClientRecipeStatus() {}

    /**
     * Starts empty, so every item reports `NONE` until the first `RecipeStatus` arrives.
     */
    public static Payloads.RecipeStatus status = new Payloads.RecipeStatus(
            Set.of(), Set.of(), Map.of(), Map.of(), Set.of(), Map.of());
    /** Display item → true if disabled; rebuilt on update. */
    private static final Map<Item, Boolean> disabledItems = new HashMap<>();
    /** Display item → required unlock. */
    private static final Map<Item, String> lockedItems = new HashMap<>();
    /** Recipe id → locked display item. */
    private static final Map<ResourceLocation, Item> lockedRecipeItems = new HashMap<>();

    public enum ItemState { NONE, DISABLED, LOCKED }

    public static void update(Payloads.RecipeStatus s) {
        status = s;
        rebuild();
    }

    /** Rebuild the resolved item maps from the current status. */
    public static void rebuild() {
        // All three maps are cleared first, so entries from a previous status never survive a
        // rebuild.
        disabledItems.clear();
        lockedItems.clear();
        lockedRecipeItems.clear();

        for (ResourceLocation id : status.disabledOutputs()) {
            // Ids with no registered item are skipped silently, both here and in the loops below.
            BuiltInRegistries.ITEM.getOptional(id).ifPresent(i -> disabledItems.put(i, true));
        }
        for (ResourceLocation id : status.disabledRecipeOutputs().values()) {
            BuiltInRegistries.ITEM.getOptional(id).ifPresent(i -> disabledItems.put(i, true));
        }
        status.lockedOutputs().forEach((id, lock) ->
                BuiltInRegistries.ITEM.getOptional(id).ifPresent(i -> lockedItems.put(i, lock)));

        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // Without a connection, recipe-id locks are not resolved. A later rebuild, for example on
        // `SyncProgress`, picks them up.
        if (conn != null) {
            status.locked().forEach((recipeId, lock) ->
                    conn.getRecipeManager().byKey(recipeId).ifPresent(h -> {
                        ItemStack out = result(h);
                        if (!out.isEmpty()) {
                            // `putIfAbsent` lets a lock listed directly by output id win over one
                            // found through a recipe. Among several recipes yielding the same
                            // item, the first seen in map iteration order is kept.
                            lockedItems.putIfAbsent(out.getItem(), lock);
                            lockedRecipeItems.put(recipeId, out.getItem());
                        }
                    }));
        }
    }

    /**
     * Returns `EMPTY` when there is no connection or the recipe's `getResultItem` throws. Callers
     * treat both cases as having no result.
     */
    public static ItemStack result(RecipeHolder<?> holder) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return ItemStack.EMPTY;
        try {
            return holder.value().getResultItem(conn.registryAccess());
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    public static ItemState state(Item item) {
        // Disabled takes precedence over locked.
        if (disabledItems.containsKey(item)) return ItemState.DISABLED;
        String lock = lockedItems.get(item);
        // A lock the player already meets counts as `NONE`.
        if (lock != null && !isUnlocked(lock)) return ItemState.LOCKED;
        return ItemState.NONE;
    }

    /** The unlock string (`quest:`/`stage:`) keeping this item locked, or null. */
    public static @Nullable String lockOf(Item item) {
        return lockedItems.get(item);
    }

    public static boolean isUnlocked(String lock) {
        PlayerProgress p = ClientQuestData.progress;
        // Both prefixes are six characters long. Example: "quest:mine" checks completion of quest
        // "mine", "stage:iron" checks stage "iron", and a bare "gold" checks stage "gold".
        if (lock.startsWith("quest:")) return p.isCompleted(lock.substring(6));
        if (lock.startsWith("stage:")) return p.stages.contains(lock.substring(6));
        return p.stages.contains(lock); // bare id = stage
    }

    public static Component describe(String lock) {
        if (lock.startsWith("quest:")) {
            Quest q = ClientQuestData.book.quest(lock.substring(6));
            // If the quest is not in the synced book, the raw quest id is shown instead of a
            // title.
            return Component.translatable("velvevo.lock.quest", q != null ? q.title() : lock.substring(6));
        }
        return Component.translatable("velvevo.lock.stage", lock.startsWith("stage:") ? lock.substring(6) : lock);
    }

    /** Craft limit of a recipe as known here; the status carries no limits, so none. */
    public static dev.velvevo.recipe.RecipeLimits.@Nullable Limit limitOf(RecipeHolder<?> holder) {
        return null;
    }

    /** Crafts left under a recipe's limit; with no limits known, unlimited. */
    public static int remaining(RecipeHolder<?> holder) {
        return dev.velvevo.recipe.RecipeLimits.UNLIMITED;
    }

    public static Payloads.BlockStatus blocks = new Payloads.BlockStatus(Set.of(), Map.of());
    public static Payloads.DimensionStatus dimensions = new Payloads.DimensionStatus(Set.of(), Map.of());

    /** State of the block this item places; NONE for non-block items. */
    public static ItemState blockState(Item item) {
        // Only block items are checked, keyed by the registry id of the block they place.
        if (item instanceof net.minecraft.world.item.BlockItem bi) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bi.getBlock());
            if (blocks.disabled().contains(id)) return ItemState.DISABLED;
            String lock = blocks.locked().get(id);
            return lock != null && !isUnlocked(lock) ? ItemState.LOCKED : ItemState.NONE;
        }
        return ItemState.NONE;
    }

    /** The unlock string keeping this item's block locked, or null. */
    public static @Nullable String blockLockOf(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem bi
                ? blocks.locked().get(BuiltInRegistries.BLOCK.getKey(bi.getBlock())) : null;
    }

    /** State of the item under the "items" rule. */
    public static ItemState useState(Item item) {
        // If no "items" rule status has arrived, `rule` supplies an empty one, so every item is
        // `NONE` here.
        Payloads.RuleStatus rules = rule("items");
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (rules.disabled().contains(id)) return ItemState.DISABLED;
        String lock = rules.locked().get(id);
        return lock != null && !isUnlocked(lock) ? ItemState.LOCKED : ItemState.NONE;
    }

    public static @Nullable String useLockOf(Item item) {
        return rule("items").locked().get(BuiltInRegistries.ITEM.getKey(item));
    }

    /** Combined: disabled by recipe/block/rule → DISABLED; any lock unmet → LOCKED. */
    public static ItemState combinedState(Item item) {
        // All three sources are evaluated, and any `DISABLED` outranks any `LOCKED`. Example:
        // recipe `LOCKED` with block `DISABLED` gives `DISABLED`.
        ItemState r = state(item), b = blockState(item), u = useState(item);
        if (r == ItemState.DISABLED || b == ItemState.DISABLED || u == ItemState.DISABLED) return ItemState.DISABLED;
        if (r == ItemState.LOCKED || b == ItemState.LOCKED || u == ItemState.LOCKED) return ItemState.LOCKED;
        return ItemState.NONE;
    }

    public static Payloads.RegistryLists lists = new Payloads.RegistryLists(List.of(), List.of(), List.of());
    public static Payloads.LootStatus loot = new Payloads.LootStatus(Set.of(), Map.of(), Set.of(), Map.of());
    /** Synced loot tables (id → json). */
    public static final Map<ResourceLocation, String> lootJson = new HashMap<>();
    /** Bumped when loot status or synced loot json arrives. */
    public static int lootVersion;
    public static final Map<String, Payloads.RuleStatus> rules = new HashMap<>();
    public static JsonObject trades = new JsonObject();

    public static Payloads.RuleStatus rule(String kind) {
        // On a miss, a fresh empty status is built and returned without being stored in `rules`.
        return rules.getOrDefault(kind, new Payloads.RuleStatus(kind, Set.of(), Map.of()));
    }

    public static void clear() {
        // Only the recipe status is reset. The block, dimension, rule, loot, trade and
        // registry-list fields keep their values.
        status = new Payloads.RecipeStatus(Set.of(), Set.of(), Map.of(), Map.of(), Set.of(), Map.of());
        rebuild();
    }
}
