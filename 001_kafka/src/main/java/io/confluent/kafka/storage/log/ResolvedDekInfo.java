package io.confluent.kafka.storage.log;

import java.nio.ByteBuffer;

/**
 * A segment's wrapped data key, the tenant it belongs to and where that tenant's metadata lives in
 * the object store: what a reader needs to have the key unwrapped.
 */
public record ResolvedDekInfo(ByteBuffer encryptedDek, String tenantId, String pathToTenantMetadata) { }
