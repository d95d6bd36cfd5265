// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: a test on a running loot roll.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootJson;

@FunctionalInterface
public interface LootItemCondition extends Predicate<LootContext> {
    /** Reads a vanilla condition object ({"condition": ...}); writes it back as read. */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
            try {
                JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
                return DataResult.success(Pair.of(new Parsed(json, LootJson.condition(json)), input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> String.valueOf(e.getMessage()));
            }
        }

        @Override
        public <T> DataResult<T> encode(LootItemCondition condition, DynamicOps<T> ops, T prefix) {
            // Unlike vanilla, which can encode any registered condition through its type's codec,
            // this stub can only write back conditions it decoded, as their stored JSON; every
            // other condition gives an error result.
            if (condition instanceof Parsed p) return DataResult.success(JsonOps.INSTANCE.convertTo(ops, p.json()));
            return DataResult.error(() -> "Only conditions read from data can be written");
        }
    };

    /** A condition read from JSON, keeping the JSON for writing. */
    record Parsed(JsonElement json, LootItemCondition condition) implements LootItemCondition {
        @Override
        public boolean test(LootContext ctx) {
            return condition.test(ctx);
        }
    }
}
