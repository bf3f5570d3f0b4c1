// Stand-in for the broker's produce/consume audit tracking (broker machinery that can't be had
// here): the Netty listener makes one per stream and passes it on to the request handler.
package org.apache.kafka.common.network;

public class ProduceConsumeAuditLogTracker {
}
