// Stand-in for the K2 service client: the context of a broker-internal request, with no client
// behind it.
package org.apache.kafka.common.requests;

import io.confluent.k2.kafka.K2RequestContext;

public class NoOpK2RequestContext implements K2RequestContext {
}
