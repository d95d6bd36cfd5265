// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic: a value together with the ops
// that read it.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, Objects.equals(outOps, ops) ? castValue() : ops.convertTo(outOps, value));
    }

    @SuppressWarnings("unchecked")
    private <U> U castValue() { return (U) value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && ops.equals(d.ops) && value.equals(d.value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }

    /**
     * Prints only the value, where DataFixerUpper's Dynamic prints the ops followed by the value
     * in brackets.
     */
    @Override
    public String toString() { return String.valueOf(value); }
}
