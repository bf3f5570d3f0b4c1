package io.confluent.kafka.storage.log;

import java.nio.ByteBuffer;

/**
 * A segment's encrypted data key as resolved from the object store, with the tenant it belongs to.
 */
public record ResolvedDekInfo(ByteBuffer encryptedDek, String tenantId, String pathToTenantMetadata) {
}
