package kafka.tier.store.encryption;

/**
 * The one tenant of a dedicated cluster on GCS: the id of the key that wraps its data keys.
 */
public class GcsSingleTenantMetadata {
    private final String keyId;

    public GcsSingleTenantMetadata(String keyId) {
        this.keyId = keyId;
    }

    public String keyId() {
        return keyId;
    }
}
