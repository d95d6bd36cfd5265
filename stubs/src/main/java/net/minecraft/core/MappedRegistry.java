// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: insertion-ordered id <-> value registry with holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * A repeated id rebinds the existing holder and keeps its numeric id, and a value already
     * registered under another id is re-pointed here without error; Minecraft throws on a
     * duplicate key or value and on any registration after the registry is frozen, and this stub
     * never freezes.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> old = byLocation.get(entryKey.location());
        if (old != null) {
            // Re-registering an id replaces the value (kept at the same numeric id).
            if (old.isBound()) byValue.remove(old.value());
            old.bindValue(value);
            byValue.put(value, old);
            return old;
        }
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = value == null ? null : byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = value == null ? null : byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    @Override public int getId(T value) {
        Holder.Reference<T> ref = value == null ? null : byValue.get(value);
        return ref == null ? -1 : byId.indexOf(ref);
    }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override public T get(ResourceKey<T> entryKey) { return entryKey == null ? null : getRaw(entryKey.location()); }

    /** The value under this id, without any default fallback. */
    protected T getRaw(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override public java.util.Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(getRaw(id)); }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public boolean containsKey(ResourceKey<T> entryKey) { return byLocation.containsKey(entryKey.location()); }

    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId) m.put(r.key(), r.value());
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(entryKey == null ? null : byLocation.get(entryKey.location()));
    }

    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }

    @Override public Stream<TagKey<T>> getTagNames() { return new ArrayList<>(tags.keySet()).stream(); }

    /** Adds registered values to a tag (creating it). Used to fill vanilla and data tags. */
    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... values) {
        HolderSet.Named<T> set = getOrCreateTag(tag);
        for (T v : values) {
            Holder.Reference<T> ref = byValue.get(v);
            if (ref == null) throw new IllegalArgumentException("Not registered in " + key + ": " + v);
            set.add(ref);
        }
    }

    /** Adds the entry with this id to a tag (ignored if the id is unknown). */
    public void addToTag(TagKey<T> tag, ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        if (ref != null) getOrCreateTag(tag).add(ref);
    }

    @Override public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).toList().iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
