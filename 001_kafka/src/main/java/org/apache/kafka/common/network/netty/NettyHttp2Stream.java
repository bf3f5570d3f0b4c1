package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2StreamChannel;

/** A {@link NettyStream} over one HTTP/2 stream: data goes out in DATA frames. */
public class NettyHttp2Stream extends NettyChannelStream {

    NettyHttp2Stream(Http2StreamChannel channel, NettyServer.TransferSizes transferSizes) {
        super(channel, channel.stream().id(), transferSizes);
    }

    @Override
    protected Object frame(ByteBuf buf) {
        return new DefaultHttp2DataFrame(buf);
    }

    /** Sends the response headers of the stream; a missing :status is sent as 200. */
    public void sendHeaders(Http2Headers headers) {
        if (headers.status() == null) {
            headers.status("200");
        }
        channel.writeAndFlush(new DefaultHttp2HeadersFrame(headers), channel.voidPromise());
    }
}
