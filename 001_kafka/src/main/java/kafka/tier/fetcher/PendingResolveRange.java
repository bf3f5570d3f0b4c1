package kafka.tier.fetcher;

import io.confluent.kafka.storage.log.ResolvedDekInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.kafka.common.TopicPartition;

/**
 * The fetches that a resolve-offset-ranges request waits on, per partition: the sizes of transaction indexes (by
 * locator) and encrypted data keys (by base64 key hash).
 */
public class PendingResolveRange {
    private final Map<String, CompletableFuture<Long>> sizes = new HashMap<>();
    private final Map<String, CompletableFuture<ResolvedDekInfo>> deks = new HashMap<>();
    private final Map<TopicPartition, List<CompletableFuture<?>>> byPartition = new HashMap<>();

    public PendingResolveRange(Map<TopicPartition, Map<String, CompletableFuture<Long>>> txnIndexSizes,
                               Map<TopicPartition, Map<String, CompletableFuture<ResolvedDekInfo>>> encryptedDeks) {
        txnIndexSizes.forEach((tp, futures) -> {
            sizes.putAll(futures);
            byPartition.computeIfAbsent(tp, k -> new ArrayList<>()).addAll(futures.values());
        });
        encryptedDeks.forEach((tp, futures) -> {
            deks.putAll(futures);
            byPartition.computeIfAbsent(tp, k -> new ArrayList<>()).addAll(futures.values());
        });
    }

    /**
     * True when every fetch has finished, with a value or an error.
     */
    public boolean isDone() {
        return byPartition.values().stream().allMatch(futures -> futures.stream().allMatch(CompletableFuture::isDone));
    }

    /**
     * Cancels the fetches that are still running.
     */
    public void cancel() {
        byPartition.values().forEach(futures -> futures.forEach(f -> f.cancel(false)));
    }

    /**
     * The error of the partition's first failed fetch, or null when none of its fetches failed.
     */
    public Throwable getError(TopicPartition tp) {
        for (CompletableFuture<?> future : byPartition.getOrDefault(tp, List.of())) {
            if (future.isCompletedExceptionally() && !future.isCancelled()) {
                try {
                    future.join();
                } catch (CompletionException e) {
                    return e.getCause();
                }
            }
        }
        return null;
    }

    /**
     * The size of the transaction index at the locator, or null when it is not resolved (yet).
     */
    public Long getResolvedSize(String locator) {
        return valueOf(sizes.get(locator));
    }

    /**
     * The encrypted data key with the base64 hash, or null when it is not resolved (yet).
     */
    public ResolvedDekInfo getResolvedDek(String keyShaBase64) {
        return valueOf(deks.get(keyShaBase64));
    }

    private static <T> T valueOf(CompletableFuture<T> future) {
        return future != null && future.isDone() && !future.isCompletedExceptionally() ? future.join() : null;
    }
}
