// Stand-in for the broker's audit log (broker machinery that can't be had here): the Netty listener
// only passes it on to the request handler of each stream.
package org.apache.kafka.server.audit;

public interface AuditLogProvider {
}
