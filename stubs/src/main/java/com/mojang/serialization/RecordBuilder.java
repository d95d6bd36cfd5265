// Stand-in for DataFixerUpper's com.mojang.serialization.RecordBuilder: collects the entries of a
// map value while encoding, together with any errors.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> entries = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() { return ops; }

    public RecordBuilder<T> add(T key, T value) {
        entries.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        if (value instanceof DataResult.Error<T> e) errors.add(e.message());
        value.resultOrPartial().ifPresent(v -> add(key, v));
        return this;
    }

    public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
        if (key instanceof DataResult.Error<T> e) errors.add(e.message());
        if (value instanceof DataResult.Error<T> e) errors.add(e.message());
        if (key.resultOrPartial().isPresent() && value.resultOrPartial().isPresent()) {
            add(key.resultOrPartial().get(), value.resultOrPartial().get());
        }
        return this;
    }

    public RecordBuilder<T> withError(String message) {
        errors.add(message);
        return this;
    }

    /** Merges the entries into the prefix (usually {@code ops.empty()}). */
    public DataResult<T> build(T prefix) {
        // Unlike DataFixerUpper's builders, build does not reset the collected entries and errors,
        // so a second build repeats them.
        DataResult<T> merged = ops.mergeToMap(prefix, entries);
        if (errors.isEmpty()) return merged;
        String message = String.join("; ", errors);
        return DataResult.error(() -> message, merged.resultOrPartial().orElse(null));
    }
}
