// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: encodes a value as some entries
// of a map (a field, a record, a dispatched type).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public abstract class MapCodec<A> {

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** A codec for a whole map made of these entries. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // Always requires a map input, unlike DataFixerUpper, which also reads the list
                // form when the ops compress maps.
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, new RecordBuilder<>(ops)).build(prefix);
            }

            @Override
            public String toString() { return self.toString(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), b -> DataResult.success(from.apply(b)));
    }

    public <B> MapCodec<B> flatXmap(Function<? super A, ? extends DataResult<? extends B>> to,
                                    Function<? super B, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(a -> to.apply(a).map(b -> (B) b));
            }

            @Override
            public <T> RecordBuilder<T> encode(B input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a instanceof DataResult.Error<? extends A> e) return prefix.withError(e.message());
                return self.encode(a.getOrThrow(), ops, prefix);
            }

            // Gives the wrapped codec's text unchanged, also for xmap, where DataFixerUpper
            // appends an [xmapped] or [flatXmapped] suffix.
            @Override
            public String toString() { return self.toString(); }
        };
    }
}
