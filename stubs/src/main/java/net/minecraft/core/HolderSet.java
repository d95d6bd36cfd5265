// Stand-in for Minecraft's net.minecraft.core.HolderSet: an ordered set of holders, directly listed or a named tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }

    default int size() { return contents().size(); }

    default Holder<T> get(int index) { return contents().get(index); }

    /**
     * Matches on an identical value too, so a direct holder counts when its value is present;
     * Minecraft's direct set compares holders, and a named set asks the holder for its tag.
     */
    default boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents()) if (h == holder || h.value() == holder.value()) return true;
        return false;
    }

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    static <E, T> HolderSet<T> direct(Function<E, Holder<T>> f, Collection<E> values) {
        return new Direct<>(values.stream().map(f).toList());
    }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    /** The contents of a tag; filled by the registry (mutable list). */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        @Override public List<Holder<T>> contents() { return contents; }

        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        public void bind(List<Holder<T>> holders) {
            contents.clear();
            contents.addAll(holders);
        }

        public void add(Holder<T> holder) { if (!contents.contains(holder)) contents.add(holder); }

        @Override public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
