// Stand-in for Mojang's DataFixerUpper, part of the host: does only what lets this project's code run.
package com.mojang.serialization;

/** Writes values of one type to any format and reads them back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
