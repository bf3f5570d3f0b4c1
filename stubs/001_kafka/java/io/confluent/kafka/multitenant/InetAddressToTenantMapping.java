// Stand-in for the broker's multi-tenant machinery (broker machinery that can't be had here): what
// the broker knows of the tenants behind client addresses, handed to the connection quotas.
package io.confluent.kafka.multitenant;

public interface InetAddressToTenantMapping {
}
