/*
 * Pairs a buffer writer with a reader for values of V. The of factory wraps two functions, and
 * each call forwards straight to them, so decode must read the fields in the order encode wrote
 * them.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Writes a value to a buffer and reads it back.
 */
public interface StreamCodec<B, V> {
    void encode(B buffer, V value);

    V decode(B buffer);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public void encode(B buffer, V value) {
                encoder.accept(buffer, value);
            }

            @Override
            public V decode(B buffer) {
                return decoder.apply(buffer);
            }
        };
    }
}
