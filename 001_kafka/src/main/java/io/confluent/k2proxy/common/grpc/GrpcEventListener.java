package io.confluent.k2proxy.common.grpc;

/**
 * XdsGrpcClient calls onStreamCreated and onStreamCreationFailed from its stream scheduler, and
 * calls onError on every stream error before it restarts the stream.
 */
public interface GrpcEventListener {

    /**
     * Called when a gRPC stream error occurs.
     */
    void onError(Throwable error);

    /**
     * Called when we successfully start a gRPC stream.
     */
    void onStreamCreated();

    /**
     * Called when we fail to start a gRPC stream.
     */
    void onStreamCreationFailed(Exception e);

    /**
     * No-op implementation.
     */
    GrpcEventListener NO_OP = new GrpcEventListener() {
        // Every method does nothing, for callers that need no stream events or metrics.
        @Override
        public void onError(Throwable error) {}
        @Override
        public void onStreamCreated() {}
        @Override
        public void onStreamCreationFailed(Exception e) {}

        @Override
        public void recordHandledResponseSuccess() {}

        @Override
        public void recordParsingError() {}
    };

    /**
     * Called when we successfully handle response.
     */
    void recordHandledResponseSuccess();

    /**
     * Called when we fail to parse response.
     */
    void recordParsingError();
}
