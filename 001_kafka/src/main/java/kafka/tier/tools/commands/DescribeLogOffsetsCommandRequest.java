/*
 * Gives the shared REST sending code what it needs for one describe call: a POST method, a JSON
 * body written with the handler's shared object mapper, and a URI built by appending the describe
 * path to the broker URL.
 */
package kafka.tier.tools.commands;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.rest.DescribeLogOffsetsHandler;
import io.confluent.rest.DescribeLogOffsetsRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import kafka.tier.common.RestServerRequest;

import org.apache.http.client.utils.URIBuilder;

/**
 * Wraps a {@link DescribeLogOffsetsRequest} payload and the URL of the REST
 * server it should be sent to; each instance targets a single broker.
 */
public class DescribeLogOffsetsCommandRequest implements RestServerRequest {
    private final String brokerUrl;
    private final DescribeLogOffsetsRequest request;

    public DescribeLogOffsetsCommandRequest(String brokerUrl, DescribeLogOffsetsRequest request) {
        this.brokerUrl = brokerUrl;
        this.request = request;
    }

    public DescribeLogOffsetsRequest request() {
        return request;
    }

    @Override
    public RestRequestType requestType() {
        return RestRequestType.POST;
    }

    @Override
    public String requestBodyAsJson() throws JsonProcessingException {
        return DescribeLogOffsetsHandler.OBJECT_MAPPER.writeValueAsString(request);
    }

    @Override
    public String brokerUrl() {
        return brokerUrl;
    }

    @Override
    public String requestName() {
        return DescribeLogOffsetsCommandRequest.class.getName();
    }

    @Override
    public URI uri() throws URISyntaxException {
        // The path is appended as plain text, so a brokerUrl ending in a slash yields a double
        // slash, and a URISyntaxException surfaces if the joined string is not a valid URI.
        return new URIBuilder(brokerUrl + "/v1/logoffsets/describe").build();
    }

    @Override
    public int hashCode() {
        // Hash and equality use both the URL and the payload, so two requests match only when they
        // target the same broker with equal bodies.
        return Objects.hash(brokerUrl, request);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DescribeLogOffsetsCommandRequest that = (DescribeLogOffsetsCommandRequest) o;
        return Objects.equals(brokerUrl, that.brokerUrl) && Objects.equals(request, that.request);
    }
}
