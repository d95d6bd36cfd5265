// Stand-in for DataFixerUpper's com.mojang.serialization.MapLike: read access to a map value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface MapLike<T> {

    /** The value under the key, or null when absent. */
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override public T get(T key) { return map.get(key); }
            @Override public T get(String key) { return map.get(ops.createString(key)); }
            @Override public Stream<Pair<T, T>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }
            // Prints the entries as {key: value, ...}, where DataFixerUpper's forMap prints
            // MapLike[ followed by the map and ].
            @Override public String toString() {
                return map.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
                        .collect(Collectors.joining(", ", "{", "}"));
            }
        };
    }
}
