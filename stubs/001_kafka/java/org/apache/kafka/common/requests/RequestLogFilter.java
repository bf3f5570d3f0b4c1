// Stand-in for the broker's detailed request audit-log filter (broker machinery that can't be had
// here): the Netty listener only passes it on to the request handler of each stream.
package org.apache.kafka.common.requests;

public interface RequestLogFilter {
}
