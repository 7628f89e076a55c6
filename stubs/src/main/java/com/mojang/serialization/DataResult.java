// Stand-in for Mojang's DataFixerUpper, part of the host: does only what lets this project's code run.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** A value, or the message of why there is none. */
public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return Optional.ofNullable(error == null ? result : null);
    }

    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return error == null ? success(function.apply(result)) : error(error);
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        return error == null ? function.apply(result) : error(error);
    }

    /** The value; on an error the handler is told, and this throws if it did not. */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
            throw new RuntimeException(error);
        }
        return result;
    }
}
