// Stand-in for Mojang's DataFixerUpper, part of the host: does only what lets this project's code run.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Writes values of one type to any format and reads them back. */
public interface Codec<A> {
    /** Writes the value onto what is already written (prefix). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Reads a value, and gives back what of the input it did not read. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
