// Stand-in for the K2 service client: the context of a request to the K2 controller.
package io.confluent.k2.kafka;

import org.apache.kafka.common.Uuid;

public record K2ControllerRequestContext(Uuid requestId) {
}
