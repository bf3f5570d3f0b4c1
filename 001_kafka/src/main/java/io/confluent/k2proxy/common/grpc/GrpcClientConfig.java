package io.confluent.k2proxy.common.grpc;

import io.grpc.netty.NettyChannelBuilder;

import java.util.concurrent.TimeUnit;

public class GrpcClientConfig {
    private final long keepAliveTimeSeconds;
    private final long keepAliveTimeoutSeconds;

    public GrpcClientConfig() {
        // If not configured, don't set up keep-alive
        this.keepAliveTimeoutSeconds = -1;
        this.keepAliveTimeSeconds = -1;
    }

    public GrpcClientConfig(long keepAliveTimeSeconds, long keepAliveTimeoutSeconds) {
        this.keepAliveTimeSeconds = keepAliveTimeSeconds;
        this.keepAliveTimeoutSeconds = keepAliveTimeoutSeconds;
    }

    private boolean isKeepaliveEnabled() {
        // -1 in a field means unset. Setting only one of the two values still enables keep-alive,
        // and the other is left at the builder's default.
        return keepAliveTimeSeconds != -1 || keepAliveTimeoutSeconds != -1;
    }

    public NettyChannelBuilder getChannelBuilder(NettyChannelBuilder builder) {
        if (isKeepaliveEnabled()) {
            // Retry is enabled in both branches. Only the keep-alive settings depend on
            // configuration.
            NettyChannelBuilder configured = builder.enableRetry();
            if (keepAliveTimeSeconds != -1) {
                configured = configured.keepAliveTime(keepAliveTimeSeconds, TimeUnit.SECONDS);
            }
            if (keepAliveTimeoutSeconds != -1) {
                configured = configured.keepAliveTimeout(keepAliveTimeoutSeconds, TimeUnit.SECONDS);
            }
            return configured;
        } else {
            return builder.enableRetry();
        }
    }
}
