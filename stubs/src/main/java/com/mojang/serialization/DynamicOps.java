// Stand-in for Mojang's DataFixerUpper, part of the host: does only what lets this project's code run.
package com.mojang.serialization;

import java.util.Objects;

/** A format values are written in. */
public interface DynamicOps<T> {
    /** The value of nothing written. */
    T empty();

    /** Rewrites a value of this format in another. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    /** A single value can stand only where nothing was written before it. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        return Objects.equals(prefix, empty()) ? DataResult.success(value)
                : DataResult.error("Cannot add a value to " + prefix);
    }
}
