// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: reads and builds values of
// one data format (JSON, NBT, ...).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {

    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** Entries of a map value (keys are usually strings). */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T remove(T input, String key);

    <U> U convertTo(DynamicOps<U> outOps, T input);

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    default T createByte(byte value) { return createNumeric(value); }

    default T createShort(short value) { return createNumeric(value); }

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(s -> {
            Map<T, T> map = new LinkedHashMap<>();
            s.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Map<T, T> merged = new LinkedHashMap<>();
        if (!map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> old = getMapValues(map);
            if (old.isError()) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
            old.getOrThrow().forEach(p -> merged.put(p.getFirst(), p.getSecond()));
        }
        merged.putAll(values);
        return DataResult.success(createMap(merged));
    }

    /**
     * DataFixerUpper leaves this form and mergeToList abstract for each format, but here both have
     * defaults. This one wraps a single entry and calls mergeToMap(map, values), whereas the
     * library's map form folds its entries through this one.
     */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> one = new LinkedHashMap<>();
        one.put(key, value);
        return mergeToMap(map, one);
    }

    default DataResult<T> mergeToList(T list, T value) {
        List<T> merged = new ArrayList<>();
        if (!list.equals(empty())) {
            DataResult<Stream<T>> old = getStream(list);
            if (old.isError()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
            old.getOrThrow().forEach(merged::add);
        }
        merged.add(value);
        return DataResult.success(createList(merged.stream()));
    }

    /** A plain value can only be written into an empty prefix. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (!prefix.equals(empty())) {
            return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        }
        return DataResult.success(value);
    }

    default T createLongList(LongStream values) {
        return createList(values.mapToObj(this::createLong));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return numbers(input).map(l -> l.stream().mapToLong(Number::longValue));
    }

    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return numbers(input).map(l -> l.stream().mapToInt(Number::intValue));
    }

    private DataResult<List<Number>> numbers(T input) {
        return getStream(input).flatMap(s -> {
            List<Number> out = new ArrayList<>();
            for (T e : s.toList()) {
                DataResult<Number> n = getNumberValue(e);
                if (n.isError()) return DataResult.error(() -> "Not a list of numbers: " + input);
                out.add(n.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }
}
