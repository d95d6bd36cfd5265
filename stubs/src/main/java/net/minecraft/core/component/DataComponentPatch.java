// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: changes against an item's default
// components (type -> Optional value; empty Optional = removed). Codec: map "ns:id" -> value, "!ns:id" -> {} for removals.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Map of component id to encoded value; "!id" -> {} marks a removed component. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder b = builder();
                for (Pair<T, T> e : (Iterable<Pair<T, T>>) entries::iterator) {
                    String key = ops.getStringValue(e.getFirst()).result().orElse(null);
                    if (key == null) return DataResult.error(() -> "Component key is not a string");
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) return DataResult.error(() -> "Unknown component type: " + key);
                    if (removed) {
                        b.remove(type);
                        continue;
                    }
                    if (type.isTransient()) return DataResult.error(() -> "Component " + key + " is not persistent");
                    try {
                        decodeInto(b, type, ops, e.getSecond());
                    } catch (RuntimeException ex) {
                        return DataResult.error(() -> "Bad value for component " + key + ": " + ex.getMessage());
                    }
                }
                return DataResult.success(Pair.of(b.build(), ops.empty()));
            });
        }

        @Override public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType<?> type = e.getKey();
                if (type.isTransient()) continue;
                String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                if (e.getValue().isEmpty()) out.put(ops.createString("!" + id), ops.emptyMap());
                else {
                    try {
                        out.put(ops.createString(id), encodeValue(type, e.getValue().get(), ops));
                    } catch (RuntimeException ex) {
                        return DataResult.error(() -> "Failed to encode component " + id + ": " + ex.getMessage());
                    }
                }
            }
            return ops.mergeToMap(prefix, out);
        }

        @Override public String toString() { return "DataComponentPatch"; }
    };

    /**
     * The wire layout differs from Minecraft's. Here one VarInt count comes first, then for each
     * entry in insertion order the type's registry id, a presence boolean and, if present, the
     * value. Minecraft writes the added count and the removed count first, then all added entries,
     * then the removed ids, so these bytes do not match the real game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() { return new Builder(); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }

    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }

    public boolean isEmpty() { return map.isEmpty(); }

    public int size() { return map.size(); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.map.equals(map); }

    @Override public int hashCode() { return map.hashCode(); }

    /** Deterministic: sorted by component id. */
    @Override public String toString() {
        // Minecraft prints entries in its map's own order, but here they are sorted on the printed
        // key. Since '!' sorts before letters and digits, every removal comes ahead of every set
        // value, e.g. {!minecraft:damage, minecraft:max_stack_size=>16}.
        Map<String, String> sorted = new TreeMap<>();
        map.forEach((t, v) -> sorted.put((v.isPresent() ? "" : "!") + t, v.map(String::valueOf).orElse("")));
        StringBuilder sb = new StringBuilder("{");
        sorted.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(", ");
            sb.append(k);
            if (!k.startsWith("!")) sb.append("=>").append(v);
        });
        return sb.append('}').toString();
    }

    // ---- codec helpers ----

    private static <T, V> void decodeInto(Builder b, DataComponentType<V> type, DynamicOps<T> ops, T value) {
        b.set(type, type.codecOrThrow().parse(ops, value).getOrThrow());
    }

    @SuppressWarnings("unchecked")
    private static <T, V> T encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (V) value).getOrThrow();
    }

    // ---- stream codec ----

    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        VarInt.write(buf, patch.map.size());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
            DataComponentType<?> type = e.getKey();
            VarInt.write(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
            buf.writeBoolean(e.getValue().isPresent());
            e.getValue().ifPresent(v -> writeValue(buf, type, v));
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        int n = VarInt.read(buf);
        Builder b = builder();
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(VarInt.read(buf));
            if (type == null) throw new IllegalStateException("Unknown component type id");
            if (buf.readBoolean()) readValue(buf, b, type);
            else b.remove(type);
        }
        return b.build();
    }

    private static <V> void readValue(RegistryFriendlyByteBuf buf, Builder b, DataComponentType<V> type) {
        b.set(type, type.streamCodec().decode(buf));
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map)); }
    }
}
