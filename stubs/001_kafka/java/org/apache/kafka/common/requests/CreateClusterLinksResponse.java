// Stand-in for the fork's CreateClusterLinks response.
package org.apache.kafka.common.requests;

public class CreateClusterLinksResponse extends InProcessControllerResponse {
}
