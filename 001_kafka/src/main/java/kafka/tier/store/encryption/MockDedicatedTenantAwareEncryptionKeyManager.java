package kafka.tier.store.encryption;

import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.util.KafkaScheduler;

/**
 * Key manager of a dedicated cluster's single tenant, for tests and the in-memory store: its keys
 * are wrapped by the local key service (LocalKms) under the tenant's key id. Topics belong to no
 * logical cluster.
 */
public class MockDedicatedTenantAwareEncryptionKeyManager extends TenantAwareEncryptionKeyManager {
    private final GcsSingleTenantMetadata tenantMetadata;
    private final KafkaScheduler scheduler;

    public MockDedicatedTenantAwareEncryptionKeyManager(GcsSingleTenantMetadata tenantMetadata,
                                                        KafkaScheduler scheduler, Time time, Metrics metrics) {
        this.tenantMetadata = tenantMetadata;
        this.scheduler = scheduler;
    }

    @Override
    public String maybeGetLogicalClusterId(String topic) {
        return null;
    }

    @Override
    protected byte[] wrapKey(String logicalClusterId, byte[] cleartextKey) {
        return AwsTenantAwareEncryptionManager.wrapKey(LocalKms.INSTANCE, tenantMetadata.keyId(), cleartextKey,
            logicalClusterId);
    }

    @Override
    protected byte[] unwrapKey(String logicalClusterId, byte[] encryptedKey) {
        return AwsTenantAwareEncryptionManager.unwrapKey(LocalKms.INSTANCE, encryptedKey, logicalClusterId);
    }

    @Override
    public void close() {
        super.close();
        try {
            scheduler.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
