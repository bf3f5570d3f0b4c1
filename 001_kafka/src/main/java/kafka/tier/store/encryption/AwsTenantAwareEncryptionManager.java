package kafka.tier.store.encryption;

import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.EncryptRequest;

import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;

import java.nio.ByteBuffer;
import java.util.Map;

import kafka.tier.store.S3TierObjectStoreConfig;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;

/**
 * Key manager of the S3 store: data keys are wrapped by AWS KMS under the configured customer key
 * (s3SseCustomerEncryptionKey), bound to their tenant through the KMS encryption context. KMS is
 * reached through LocalKms, which stands in for the service here. C is the store's S3 client type.
 */
public class AwsTenantAwareEncryptionManager<C> extends TenantAwareEncryptionKeyManager {
    private static final String TENANT_CONTEXT = "tenant";
    private static final String TENANT_TOPIC_PREFIX = "lkc-";

    private final AWSKMS kms = LocalKms.INSTANCE;
    private final String kmsKeyId;
    private final MultiTenantMetadata multiTenantMetadata;

    public AwsTenantAwareEncryptionManager(C s3Client, S3TierObjectStoreConfig config,
                                           MultiTenantMetadata multiTenantMetadata, Time time, Metrics metrics) {
        this.kmsKeyId = config.s3SseCustomerEncryptionKey;
        this.multiTenantMetadata = multiTenantMetadata;
    }

    /** A tenant's topics are named "lkc-<id>_<name>"; other topics belong to the dedicated cluster, if any. */
    @Override
    public String maybeGetLogicalClusterId(String topic) {
        int separator = topic.indexOf('_');
        if (topic.startsWith(TENANT_TOPIC_PREFIX) && separator > 0) {
            return topic.substring(0, separator);
        }
        String dedicated = multiTenantMetadata.dedicatedLogicalClusterId();
        return dedicated == null || dedicated.isEmpty() ? null : dedicated;
    }

    @Override
    protected byte[] wrapKey(String logicalClusterId, byte[] cleartextKey) {
        return wrapKey(kms, kmsKeyId, cleartextKey, logicalClusterId);
    }

    @Override
    protected byte[] unwrapKey(String logicalClusterId, byte[] encryptedKey) {
        return unwrapKey(kms, encryptedKey, logicalClusterId);
    }

    static byte[] wrapKey(AWSKMS kms, String keyId, byte[] cleartextKey, String logicalClusterId) {
        return bytes(kms.encrypt(new EncryptRequest().withKeyId(keyId).withPlaintext(ByteBuffer.wrap(cleartextKey))
            .withEncryptionContext(context(logicalClusterId))).getCiphertextBlob());
    }

    static byte[] unwrapKey(AWSKMS kms, byte[] encryptedKey, String logicalClusterId) {
        return bytes(kms.decrypt(new DecryptRequest().withCiphertextBlob(ByteBuffer.wrap(encryptedKey))
            .withEncryptionContext(context(logicalClusterId))).getPlaintext());
    }

    private static Map<String, String> context(String logicalClusterId) {
        return logicalClusterId == null ? Map.of() : Map.of(TENANT_CONTEXT, logicalClusterId);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
