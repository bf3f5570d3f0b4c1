/*
 * Keeps a bounded, least-recently-used map from KeySha to the encrypted key bytes plus tenant id
 * and tenant metadata path, and rebuilds a ResolvedDekInfo from them on each hit. Every public
 * method is synchronized on the instance. Byte arrays are cloned on both put and get, so neither
 * callers nor stored entries see each other's changes.
 */
package kafka.tier.store.encryption;

import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.storage.log.ResolvedDekInfo;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * LRU cache for resolved segment DEKs. Keyed by KeySha, storing the encrypted DEK bytes
 * along with tenant and path-to-tenant-metadata information needed to construct
 * ResolvedDekInfo on cache hits. Thread-safe via synchronized methods.
 */
public final class ResolvedDekCache {

    public static final int DEFAULT_MAX_CACHE_SIZE = 1024;

    private final Map<KeySha, CachedDek> cache;

    @SuppressWarnings("checkstyle:HiddenField")
    private record CachedDek(byte[] encryptedDek, String tenantId, String pathToTenantMetadata) { }

    public ResolvedDekCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must be positive, got: " + maxSize);
        }
        // Passing true selects access order, so get moves an entry to the recent end; when a put
        // pushes size past maxSize the least recently accessed entry is dropped. With maxSize 2,
        // putting A and B, reading A, then putting C evicts B.
        this.cache = new LinkedHashMap<KeySha, CachedDek>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<KeySha, CachedDek> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized Optional<ResolvedDekInfo> get(KeySha keySha) {
        if (keySha == null) {
            throw new IllegalArgumentException("keySha cannot be null");
        }

        CachedDek cached = cache.get(keySha);
        if (cached == null) {
            return Optional.empty();
        }

        // A fresh clone on every hit gives each caller its own array with the buffer starting at
        // position zero.
        ByteBuffer encryptedDekBuffer = ByteBuffer.wrap(cached.encryptedDek().clone());
        return Optional.of(new ResolvedDekInfo(encryptedDekBuffer, cached.tenantId(),
            cached.pathToTenantMetadata()));
    }

    public synchronized void put(KeySha keySha, byte[] encryptedDek, String tenantId,
                                 String pathToTenantMetadata) {
        if (keySha == null) {
            throw new IllegalArgumentException("keySha cannot be null");
        }
        if (encryptedDek == null) {
            throw new IllegalArgumentException("encryptedDek cannot be null");
        }

        // Putting an existing key replaces its value; only the key and bytes are null-checked, so
        // tenantId and path may be null.
        cache.put(keySha, new CachedDek(encryptedDek.clone(), tenantId, pathToTenantMetadata));
    }

    public synchronized int size() {
        return cache.size();
    }

    public synchronized void clear() {
        cache.clear();
    }
}
