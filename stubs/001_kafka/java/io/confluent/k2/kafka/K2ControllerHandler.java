// Stand-in for the K2 service client: the K2 controller, which keeps the mirror topics.
package io.confluent.k2.kafka;

import io.confluent.conflux.concurrent.CxFuture;

import java.util.List;

import org.apache.kafka.common.message.AlterMirrorsRequestData.MirrorOperation;
import org.apache.kafka.common.message.AlterMirrorsResponseData.MirrorResult;

public interface K2ControllerHandler {
    /**
     * One result per operation, in order.
     */
    CxFuture<List<MirrorResult>> alterMirrors(K2ControllerRequestContext context, List<MirrorOperation> operations,
                                              boolean validateOnly);
}
