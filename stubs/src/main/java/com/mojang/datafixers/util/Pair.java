// Stand-in for Mojang's DataFixerUpper, part of the host: does only what lets this project's code run.
package com.mojang.datafixers.util;

/** Two values: what a codec read, and what is left of its input. */
public record Pair<F, S>(F getFirst, S getSecond) {
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
