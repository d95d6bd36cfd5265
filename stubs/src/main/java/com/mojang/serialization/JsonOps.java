// Stand-in for DataFixerUpper's com.mojang.serialization.JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    /**
     * Only the plain form exists here; DataFixerUpper's JsonOps also has a COMPRESSED instance,
     * chosen by a constructor flag that this stub lacks.
     */
    protected JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Only string primitives pass here, while DataFixerUpper's JsonOps also returns a number
        // primitive as its text.
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) {
            return DataResult.success(new ArrayList<>(array.asList()).stream());
        }
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(p -> object.add(keyString(p.getFirst()), p.getSecond()));
        return object;
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, Map<JsonElement, JsonElement> values) {
        if (!(map instanceof JsonObject) && !(map instanceof JsonNull)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        JsonObject out = new JsonObject();
        if (map instanceof JsonObject old) old.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        for (Map.Entry<JsonElement, JsonElement> e : values.entrySet()) {
            if (!(e.getKey() instanceof JsonPrimitive p) || !p.isString()) {
                return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            }
            out.add(p.getAsString(), e.getValue());
        }
        return DataResult.success(out);
    }

    /** Null values count as absent. */
    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject object) {
            return DataResult.success(object.entrySet().stream()
                    .filter(e -> !(e.getValue() instanceof JsonNull))
                    .map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (input instanceof JsonObject object) {
            JsonObject out = object.deepCopy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps instanceof JsonOps) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        if (input == null || input instanceof JsonNull) return outOps.empty();
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        JsonPrimitive p = (JsonPrimitive) input;
        if (p.isString()) return outOps.createString(p.getAsString());
        if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
        // Only int, long or double come out here, so 5 gives createInt and 1.5 gives createDouble;
        // DataFixerUpper's JsonOps picks the narrowest of byte, short, int, long, float and
        // double, giving createByte and createFloat for those two.
        BigDecimal d = p.getAsBigDecimal();
        try {
            long l = d.longValueExact();
            if (l == (int) l) return outOps.createInt((int) l);
            return outOps.createLong(l);
        } catch (ArithmeticException e) {
            return outOps.createDouble(d.doubleValue());
        }
    }

    private static String keyString(JsonElement key) {
        return key instanceof JsonPrimitive p ? p.getAsString() : String.valueOf(key);
    }

    @Override
    public String toString() { return "JSON"; }
}
