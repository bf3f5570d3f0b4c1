package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.IoEventLoopGroup;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.socket.nio.NioDomainSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Helpers of the Netty transport.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * The client channel class that runs on the group's event loops: epoll channels for an epoll
   * group, NIO channels otherwise; a Unix domain socket channel when {@code uds} is set.
   */
  public static Class<? extends Channel> channelTypeForEventLoop(EventLoopGroup group, boolean uds) {
    if (group instanceof IoEventLoopGroup ioGroup && ioGroup.isIoType(EpollIoHandler.class)) {
      return uds ? EpollDomainSocketChannel.class : EpollSocketChannel.class;
    }
    return uds ? NioDomainSocketChannel.class : NioSocketChannel.class;
  }
}
