// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools that really roll items; read from and written back as vanilla JSON.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class LootTable {
    /** A table with no pools (what lookups of unknown tables give). */
    public static final LootTable EMPTY = new LootTable(
            JsonParser.parseString("{\"type\":\"minecraft:empty\",\"pools\":[]}"), List.of(), List.of());

    /** Reads and writes a table as its JSON (written back exactly as read). */
    public static final Codec<LootTable> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LootTable, T>> decode(DynamicOps<T> ops, T input) {
            try {
                JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
                return DataResult.success(Pair.of(LootJson.table(json), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> String.valueOf(e.getMessage()));
            }
        }

        @Override
        public <T> DataResult<T> encode(LootTable table, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, table.json));
        }

        @Override
        public String toString() {
            return "LootTable";
        }
    };

    /**
     * NeoForge's global loot modifiers, applied to the items of every {@link #getRandomItems} roll
     * (not to getRandomItemsRaw). Identity until the NeoForge side installs its modifiers here.
     */
    public static BiFunction<ObjectArrayList<ItemStack>, LootContext, ObjectArrayList<ItemStack>> globalLootModifiers =
            (items, ctx) -> items;

    private final JsonElement json;
    private final List<LootPool> pools;
    private final List<LootJson.LootFunction> functions;
    @Nullable
    private ResourceLocation lootTableId;

    LootTable(JsonElement json, List<LootPool> pools, List<LootJson.LootFunction> functions) {
        this.json = json;
        this.pools = pools;
        this.functions = functions;
    }

    /** The table's id, set by whoever loads it into the registry (used as the queried id of rolls). */
    public void setLootTableId(ResourceLocation id) {
        if (lootTableId == null) lootTableId = id;
    }

    @Nullable
    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    /** "minecraft:chest", "minecraft:block", ... as written in the JSON ("minecraft:generic" if none). */
    public String getParamSetName() {
        JsonObject o = json.getAsJsonObject();
        return o.has("type") ? o.get("type").getAsString() : "minecraft:generic";
    }

    /** Rolls every pool; table functions apply; stacks above their max size are split. No global modifiers. */
    public void getRandomItemsRaw(LootContext ctx, Consumer<ItemStack> out) {
        Consumer<ItemStack> splitter = stack -> {
            stack = LootJson.applyFunctions(functions, stack, ctx);
            if (stack.isEmpty()) return;
            int max = Math.max(1, stack.getMaxStackSize());
            while (stack.getCount() > max) {
                out.accept(stack.copyWithCount(max));
                stack.shrink(max);
            }
            if (!stack.isEmpty()) out.accept(stack);
        };
        for (LootPool pool : pools) pool.addRandomItems(splitter, ctx);
    }

    /** Rolls the table and applies the global loot modifiers. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext ctx) {
        ctx.setQueriedLootTableId(lootTableId);
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        getRandomItemsRaw(ctx, items::add);
        return globalLootModifiers.apply(items, ctx);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(new LootContext.Builder(params).create(Optional.empty()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty()));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        return getRandomItems(new LootContext.Builder(params).withOptionalRandomSource(random).create(Optional.empty()));
    }

    /** Rolls the table into random empty slots of the container (as chests are filled). */
    public void fill(Container container, LootParams params, long seed) {
        LootContext ctx = new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty());
        ObjectArrayList<ItemStack> items = getRandomItems(ctx);
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) free.add(i);
        java.util.Collections.shuffle(free, new java.util.Random(ctx.getRandom().nextLong()));
        for (ItemStack stack : items) {
            if (free.isEmpty()) break;
            if (!stack.isEmpty()) container.setItem(free.remove(free.size() - 1), stack);
        }
    }

    @Override
    public String toString() {
        return "LootTable{" + (lootTableId == null ? json : lootTableId) + "}";
    }
}
