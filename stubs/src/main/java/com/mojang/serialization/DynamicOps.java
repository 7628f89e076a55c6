// Stand-in for Mojang's DataFixerUpper, part of the host: does only what lets this project's code run.
package com.mojang.serialization;

/** A format values are written in. */
public interface DynamicOps<T> {
    /** Rewrites a value of this format in another. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
