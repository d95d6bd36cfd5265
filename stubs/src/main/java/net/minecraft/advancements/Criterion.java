// Stand-in for Minecraft's net.minecraft.advancements.Criterion: a trigger id plus its conditions (kept as JSON, checked by CriteriaTriggers).
package net.minecraft.advancements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's Criterion, which holds a trigger object and a parsed trigger instance, this
 * stub keeps only the trigger id and the conditions as raw JSON.
 */
public record Criterion(ResourceLocation trigger, JsonObject conditions) {
    private static final Codec<ResourceLocation> TRIGGER_CODEC = ResourceLocation.CODEC.validate(id ->
            CriteriaTriggers.isKnown(id) ? DataResult.success(id) : DataResult.error(() -> "No criterion trigger called " + id));

    private static final Codec<JsonObject> CONDITIONS_CODEC = Codec.PASSTHROUGH.comapFlatMap(d -> {
        JsonElement json = d.convert(JsonOps.INSTANCE).getValue();
        return json.isJsonObject() ? DataResult.success(json.getAsJsonObject())
                : DataResult.error(() -> "Criterion conditions must be an object: " + json);
    }, o -> new Dynamic<>(JsonOps.INSTANCE, o));

    public static final Codec<Criterion> CODEC = RecordCodecBuilder.create(i -> i.group(
            TRIGGER_CODEC.fieldOf("trigger").forGetter(Criterion::trigger),
            CONDITIONS_CODEC.optionalFieldOf("conditions").forGetter(c -> c.conditions().isEmpty()
                    ? Optional.empty() : Optional.of(c.conditions()))
    ).apply(i, (t, c) -> new Criterion(t, c.orElseGet(JsonObject::new))));
}
