// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's typed data slots
// (single process, so no syncing is needed; values are just stored).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Object owner;
    private final Object[] values;
    private boolean dirty;

    private SynchedEntityData(Object owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    /**
     * A new slot id for this class: ids continue after those of its superclasses, like Minecraft's
     * (define the ids in static fields, superclasses first).
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        // This stub checks no upper bound on the id, while Minecraft throws once an id passes 254.
        int id = nextId(clazz);
        NEXT_ID.put(clazz, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> clazz) {
        Integer n = NEXT_ID.get(clazz);
        if (n != null) return n;
        int max = 0;
        for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer m = NEXT_ID.get(c);
            if (m != null) {
                max = m;
                break;
            }
        }
        return max;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        if (id >= values.length || values[id] == null)
            throw new IllegalArgumentException("Data value id not defined for " + owner.getClass().getName() + ": " + id);
        return (T) values[id];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        T old = get(accessor);
        if (!force && java.util.Objects.equals(old, value)) return;
        values[accessor.id()] = value;
        dirty = true;
        // Entities that implement SyncedDataHolder hear about changes (as Minecraft's do).
        if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
    }

    public boolean isDirty() { return dirty; }

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            // Gaps are allowed here: an undefined id stays null and fails only when read through
            // get. Minecraft's build rejects any slot its class left undefined.
            int size = values.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] arr = new Object[size];
            values.forEach((k, v) -> arr[k] = v);
            return new SynchedEntityData(owner, arr);
        }
    }
}
