package kafka.tier.common;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A request to one broker's REST server, sent by {@link RestServerUtil#sendRequestTryHttps}.
 */
public interface RestServerRequest {
    enum RestRequestType {
        POST
    }

    RestRequestType requestType();

    String requestBodyAsJson() throws JsonProcessingException;

    String brokerUrl();

    String requestName();

    URI uri() throws URISyntaxException;
}
