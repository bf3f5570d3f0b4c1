package kafka.network.netty;

/** Internal values of SASL connections. */
final class SaslInternalConfigs {

    private SaslInternalConfigs() {
    }

    /** The kind of network a client connection came through, NOT_SET when it can't be told. */
    enum NetworkType {
        PUBLIC,
        PRIVATE,
        NOT_SET
    }
}
