// Stand-in for the broker's reverse connections (broker machinery that can't be had here): the node
// a stream is handed over to, and the callback that takes the reversed stream.
package org.apache.kafka.common.network;

public class ReverseNode {

  public interface ReverseCallback {

    void onReverseConnection(ReverseChannel channel) throws Exception;
  }
}
