// Stand-in for the resource manager (RM) client library (an outside service's SDK): where and as
// whom a client reaches the RM.
package io.confluent.rm.api;

import java.util.List;

public record RmConfig(String endpointUrl,
                       String grpcEndpointUrl,
                       int schedulerThreads,
                       List<String> spiffeIds,
                       String spireAgentUrl,
                       boolean spireEnable,
                       String brokerServiceAccountId,
                       String brokerNamespace) {
}
