// Stand-in for the broker's multi-tenant metadata (broker machinery that can't be had here): the
// source of tenant settings that the Netty listener hands to interceptors.
package org.apache.kafka.server.multitenant;

public interface TenantConfigSource {
}
