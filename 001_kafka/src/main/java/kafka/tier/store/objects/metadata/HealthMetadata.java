/*
 * Metadata of the object used to probe the bucket, keyed by an optional cluster id and broker id
 * with placeholders for absent ones. Only the health-check fragment type maps to a location, and
 * the user metadata comes from the ids passed to objectMetadata rather than the ones held.
 */
package kafka.tier.store.objects.metadata;

import io.confluent.kafka.storage.tier.store.OpaqueData;
import io.confluent.kafka.storage.tier.store.objects.FragmentLocation;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The object a broker writes, reads back and deletes to probe the bucket: one per cluster and broker.
 */
public class HealthMetadata implements ObjectStoreMetadata {
    private final Optional<String> clusterId;
    private final Optional<Integer> brokerId;

    public HealthMetadata(Optional<String> clusterId, Optional<Integer> brokerId) {
        this.clusterId = clusterId;
        this.brokerId = brokerId;
    }

    @Override
    public Map<String, String> objectMetadata(Optional<String> clusterId, Optional<Integer> brokerId) {
        // Absent ids leave their entries out, so two empty Optionals give an empty map.
        Map<String, String> metadata = new HashMap<>();
        clusterId.ifPresent(id -> metadata.put("cluster-id", id));
        brokerId.ifPresent(id -> metadata.put("broker-id", String.valueOf(id)));
        return metadata;
    }

    @Override
    public OpaqueData opaqueData() {
        return OpaqueData.ZEROED;
    }

    @Override
    public String objectPath(String prefix, ObjectType objectType) {
        // The object type is ignored. Example: prefix "tier", cluster "c1", broker 3 gives
        // "tier/health-check/c1/3"; an empty prefix with no ids gives
        // "health-check/unknown-cluster/unknown-broker".
        return (prefix.isEmpty() ? "" : prefix + "/") + "health-check/" + clusterId.orElse("unknown-cluster") + "/"
            + brokerId.map(String::valueOf).orElse("unknown-broker");
    }

    @Override
    public Optional<FragmentLocation> toFragmentLocation(String prefix, FragmentType fragmentType) {
        // Any other fragment type has no location and gives empty.
        return fragmentType == FragmentType.HEALTH_CHECK
            ? Optional.of(new FragmentLocation(objectPath(prefix, ObjectType.HEALTH_CHECK), ObjectType.HEALTH_CHECK,
                null, null))
            : Optional.empty();
    }

    @Override
    public String toString() {
        return "HealthMetadata(" + clusterId + ", " + brokerId + ")";
    }
}
