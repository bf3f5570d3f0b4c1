package kafka.network.netty;

/**
 * Per-connection limits for pipelined produce requests.
 *
 * @param produceMaxBytesPerConnection byte budget for in-flight produces;
 *        {@code -1} disables byte mode
 * @param produceMaxRequestsPerConnection max in-flight pipelined produce
 *        requests per connection
 */
public record PipeliningInflightLimits(long produceMaxBytesPerConnection, int produceMaxRequestsPerConnection) {

    /** Limits with byte mode off and an effectively-unbounded request count. */
    public static PipeliningInflightLimits byteModeDisabled() {
        // -1 turns byte mode off per the record's contract. Integer.MAX_VALUE means the request
        // count never limits anything in practice.
        return new PipeliningInflightLimits(-1L, Integer.MAX_VALUE);
    }
}
