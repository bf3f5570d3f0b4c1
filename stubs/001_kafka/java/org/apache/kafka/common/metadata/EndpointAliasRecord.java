// Stand-in for the fork's endpoint-alias metadata record: the DR endpoint aliases that a switchover
// pair's member declared, at the pair's generation.
package org.apache.kafka.common.metadata;

import java.util.Map;

public record EndpointAliasRecord(String id, long generation, String memberId, Map<String, String> aliases) {
}
