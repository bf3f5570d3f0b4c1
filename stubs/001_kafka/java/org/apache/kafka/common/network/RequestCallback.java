// Stand-in for the broker's request callback (broker machinery that can't be had here): the Netty
// listener only passes it on to channel builders and request handlers.
package org.apache.kafka.common.network;

public interface RequestCallback {
}
