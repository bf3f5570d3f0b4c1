package org.apache.kafka.common.network.netty;

/**
 * The outbound side of the Netty transport. Only its TCP keep-alive options are used here, built by
 * the proxy config.
 */
public final class NettyClient {

  /**
   * TCP keep-alive for outbound connections: idle time and probe interval in seconds, and the
   * probe count. A 0 keeps the operating system's default for that option.
   */
  public record TcpKeepAliveOptions(int idleSeconds, int intervalSeconds, int count) {
  }

  private NettyClient() {
  }
}
