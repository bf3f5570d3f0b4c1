// Stand-in for the endpoint-alias part of the KRaft metadata image (broker machinery that the
// served image lacks): the alias sets of the switchover pairs, by pair id. A write makes a new one.
package org.apache.kafka.image;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.metadata.EndpointAliasRecord;

public final class EndpointAliasesImage {

    public static final EndpointAliasesImage EMPTY = new EndpointAliasesImage(Map.of());

    private final Map<String, EndpointAliasRecord> endpointAliasesById;

    private EndpointAliasesImage(Map<String, EndpointAliasRecord> endpointAliasesById) {
        this.endpointAliasesById = Map.copyOf(endpointAliasesById);
    }

    public EndpointAliasesImage with(EndpointAliasRecord record) {
        Map<String, EndpointAliasRecord> aliases = new HashMap<>(endpointAliasesById);
        aliases.put(record.id(), record);
        return new EndpointAliasesImage(aliases);
    }

    public EndpointAliasesImage without(String id) {
        Map<String, EndpointAliasRecord> aliases = new HashMap<>(endpointAliasesById);
        aliases.remove(id);
        return new EndpointAliasesImage(aliases);
    }

    public Map<String, EndpointAliasRecord> endpointAliasesById() {
        return endpointAliasesById;
    }
}
