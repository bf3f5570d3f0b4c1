// Stand-in for the broker's reverse connections (broker machinery that can't be had here): a stream
// handed over to the node it is reversed to. Nothing here reverses streams.
package org.apache.kafka.common.network;

import org.apache.kafka.common.network.netty.NettyStream;

public class ReverseChannel {

  public ReverseChannel(NettyStream stream, ReverseNode node) {
  }
}
