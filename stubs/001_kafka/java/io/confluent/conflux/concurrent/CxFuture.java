// Stand-in for the future type of the concurrency library that the K2 service client returns.
package io.confluent.conflux.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

public class CxFuture<T> extends CompletableFuture<T> {
    public static <T> CxFuture<T> completed(T value) {
        CxFuture<T> future = new CxFuture<>();
        future.complete(value);
        return future;
    }

    public static <T> CxFuture<T> failed(Throwable error) {
        CxFuture<T> future = new CxFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    /**
     * Runs the action on the executor with the value or the error itself, not wrapped in a
     * CompletionException.
     */
    public void whenCompleteAsyncRaw(BiConsumer<T, Throwable> action, Executor executor) {
        whenCompleteAsync(action, executor);
    }
}
