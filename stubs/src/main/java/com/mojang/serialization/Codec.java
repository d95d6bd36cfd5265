// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: encodes and decodes values through
// any DynamicOps; primitive codecs and the usual combinators.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

/**
 * Holds only part of DataFixerUpper's Codec: there is no BYTE or SHORT codec, no unit, either or
 * pair combinator, and no Lifecycle attached to any result.
 */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
        public String toString() { return "Bool"; }
    };

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
        public String toString() { return "Int"; }
    };

    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
        public String toString() { return "Long"; }
    };

    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
        public String toString() { return "Float"; }
    };

    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
        public String toString() { return "Double"; }
    };

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
        public String toString() { return "String"; }
    };

    PrimitiveCodec<LongStream> LONG_STREAM = new PrimitiveCodec<>() {
        public <T> DataResult<LongStream> read(DynamicOps<T> ops, T input) { return ops.getLongStream(input); }
        public <T> T write(DynamicOps<T> ops, LongStream value) { return ops.createLongList(value); }
        public String toString() { return "LongStream"; }
    };

    /** Keeps the raw data as a Dynamic. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        // Encodes even when the input's value is the empty value of its own ops; DataFixerUpper's
        // PASSTHROUGH returns the prefix unchanged in that case.
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = input.convert(ops).getValue();
            if (prefix.equals(ops.empty())) return DataResult.success(value);
            return ops.getMapValues(value).result()
                    .map(s -> {
                        Map<T, T> map = new LinkedHashMap<>();
                        s.forEach(p -> map.put(p.getFirst(), p.getSecond()));
                        return ops.mergeToMap(prefix, map);
                    })
                    .orElseGet(() -> ops.mergeToPrimitive(prefix, value));
        }

        public String toString() { return "Passthrough"; }
    };

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            public String toString() { return "Codec[" + encoder + ", " + decoder + "]"; }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    /** A map with keys written as map keys (usually strings). */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(e -> {
                        DataResult<K> k = keyCodec.parse(ops, e.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, e.getSecond());
                        k.error().ifPresent(err -> errors.add(err.message()));
                        v.error().ifPresent(err -> errors.add(err.message()));
                        if (k.resultOrPartial().isPresent() && v.resultOrPartial().isPresent()) {
                            out.put(k.resultOrPartial().get(), v.resultOrPartial().get());
                        }
                    });
                    Pair<Map<K, V>, T> result = Pair.of(Collections.unmodifiableMap(out), input);
                    if (errors.isEmpty()) return DataResult.success(result);
                    String message = String.join("; ", errors);
                    return DataResult.error(() -> message, result);
                });
            }

            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = new RecordBuilder<>(ops);
                input.forEach((k, v) -> builder.add(keyCodec.encodeStart(ops, k), valueCodec.encodeStart(ops, v)));
                return builder.build(prefix);
            }

            public String toString() { return "UnboundedMapCodec[" + keyCodec + " -> " + valueCodec + "]"; }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> {
                        DataResult<A> r = element.parse(ops, t);
                        r.error().ifPresent(err -> errors.add(err.message()));
                        r.resultOrPartial().ifPresent(out::add);
                    });
                    // The remainder is always ops.empty() here, whereas DataFixerUpper's list
                    // codec puts the elements that failed to decode, as a list, in that slot.
                    Pair<List<A>, T> result = Pair.of(Collections.unmodifiableList(out), ops.empty());
                    if (errors.isEmpty()) return DataResult.success(result);
                    String message = String.join("; ", errors);
                    return DataResult.error(() -> message, result);
                });
            }

            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> values = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    r.error().ifPresent(err -> errors.add(err.message()));
                    r.resultOrPartial().ifPresent(values::add);
                }
                DataResult<T> list = DataResult.success(ops.createList(values.stream()));
                if (!prefix.equals(ops.empty())) {
                    list = ops.getStream(prefix).map(old -> {
                        List<T> all = new ArrayList<>(old.toList());
                        all.addAll(values);
                        return ops.createList(all.stream());
                    });
                }
                if (errors.isEmpty()) return list;
                String message = String.join("; ", errors);
                return DataResult.error(() -> message, list.resultOrPartial().orElse(null));
            }

            public String toString() { return "ListCodec[" + element + "]"; }
        };
    }

    /** A required map entry; missing gives "No key name in ...". */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value);
            }

            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            public String toString() { return "Field[" + name + ": " + self + "]"; }
        };
    }

    /**
     * An optional map entry. A present but bad value is an error whose partial result is empty,
     * so resultOrPartial falls back to "absent".
     */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = self.parse(ops, value);
                if (parsed instanceof DataResult.Error<A> e) {
                    return DataResult.error(e.messageSupplier(), e.partialValue());
                }
                return parsed.map(Optional::of);
            }

            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }

            public String toString() { return "OptionalField[" + name + ": " + self + "]"; }
        };
    }

    /** Like {@link #optionalFieldOf(String)}; absent means the default, and the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(
                o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to,
                                      Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a instanceof DataResult.Error<? extends A> e && e.partialValue().isEmpty()) {
                    return DataResult.error(e.messageSupplier());
                }
                DataResult<T> out = self.encode(a.resultOrPartial().orElseThrow(), ops, prefix);
                return a instanceof DataResult.Error<? extends A> e ? DataResult.error(e.messageSupplier(), out.resultOrPartial().orElse(null)) : out;
            }

            // Reuses the inner codec's name, whereas DataFixerUpper's mapping combinators append a
            // tag such as "[xmapped]" or "[flatXmapped]" to it.
            public String toString() { return self.toString(); }
        };
    }

    /** Checks decoded and encoded values. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** A map holding a type key plus the fields of the codec chosen by that type. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    /** {@link #dispatch(String, Function, Function)} with the type key "type". */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    @SuppressWarnings("unchecked")
    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type,
                                        Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T typeValue = input.get(typeKey);
                // A missing type key is reported as "No key ... in ...", whereas DataFixerUpper's
                // key-dispatch codec reports "Input does not contain a key [...]".
                if (typeValue == null) return DataResult.error(() -> "No key " + typeKey + " in " + input);
                return self.parse(ops, typeValue).flatMap(a -> {
                    DataResult<? extends E> r = codec.apply(a).decode(ops, input);
                    return (DataResult<E>) r;
                });
            }

            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A a = type.apply(input);
                prefix.add(typeKey, self.encodeStart(ops, a));
                return ((MapCodec<E>) codec.apply(a)).encode(input, ops, prefix);
            }

            public String toString() { return "KeyDispatch[" + typeKey + ": " + self + "]"; }
        };
    }
}
