/*
 * Holds the object types whose uploads get end-to-end checksum protection, and a concurrent map
 * from a file's absolute path to the checksum recorded for it; callers record, look up and drop
 * entries through store().
 */
package io.confluent.kafka.storage.checksum;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CRC32C of local files, recorded by absolute path when they are written, and the object types
 * whose uploads are protected by them.
 */
public class E2EChecksumStore {
    private final Set<E2EChecksumProtectedObjectType> protectedTypes;
    private final Checksums store = new Checksums();

    public E2EChecksumStore(Collection<E2EChecksumProtectedObjectType> protectedTypes) {
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so the empty
        // case builds an empty set instead; either way the set is a copy, so later changes to the
        // caller's collection don't reach it.
        this.protectedTypes = protectedTypes.isEmpty()
            ? EnumSet.noneOf(E2EChecksumProtectedObjectType.class) : EnumSet.copyOf(protectedTypes);
    }

    public boolean checksumProtectionEnabled(E2EChecksumProtectedObjectType objectType) {
        // Null gives false, which covers the object types that map to no protected type.
        return objectType != null && protectedTypes.contains(objectType);
    }

    public Checksums store() {
        return store;
    }

    public static class Checksums {
        /**
         * A ConcurrentHashMap, so a put replaces any earlier checksum for the same path, and a
         * null path or value throws NullPointerException.
         */
        private final Map<String, ChecksumInfo> byAbsolutePath = new ConcurrentHashMap<>();

        public Optional<ChecksumInfo> get(String absolutePath) {
            return Optional.ofNullable(byAbsolutePath.get(absolutePath));
        }

        public void put(String absolutePath, ChecksumInfo checksumInfo) {
            byAbsolutePath.put(absolutePath, checksumInfo);
        }

        public void remove(String absolutePath) {
            byAbsolutePath.remove(absolutePath);
        }
    }
}
