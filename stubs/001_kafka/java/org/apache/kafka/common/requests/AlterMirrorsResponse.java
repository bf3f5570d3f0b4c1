// Stand-in for the fork's AlterMirrors response.
package org.apache.kafka.common.requests;

import org.apache.kafka.common.message.AlterMirrorsResponseData;

public class AlterMirrorsResponse extends InProcessControllerResponse {
    private final AlterMirrorsResponseData data;

    public AlterMirrorsResponse(AlterMirrorsResponseData data) {
        this.data = data;
    }

    public AlterMirrorsResponseData responseData() {
        return data;
    }
}
