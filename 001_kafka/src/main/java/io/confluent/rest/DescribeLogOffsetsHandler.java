/*
 * Serves one JSON endpoint on the JDK HTTP server: a POST body becomes a request record, the
 * broker handle computes the offsets, and the result goes back wrapped in the data/attributes
 * envelope. One static mapper both reads and writes.
 */
package io.confluent.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The REST resource {@code POST /v1/logoffsets/describe}: reads a {@link DescribeLogOffsetsRequest}, asks the broker's
 * {@link DescribeLogOffsetsHandle} and answers with the {@link DescribeLogOffsetsResponse} in a
 * {@link ResponseContainer}.
 */
public class DescribeLogOffsetsHandler implements HttpHandler {
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    public static final String PATH = "/v1/logoffsets/describe";

    private final DescribeLogOffsetsHandle handle;

    public DescribeLogOffsetsHandler(DescribeLogOffsetsHandle handle) {
        this.handle = handle;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Any other method gets 405; a length of -1 tells the server that no body follows.
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            DescribeLogOffsetsRequest request;
            // Only JSON parse and binding errors become 400; a failure reading the stream itself
            // propagates.
            try {
                request = OBJECT_MAPPER.readValue(exchange.getRequestBody(), DescribeLogOffsetsRequest.class);
            } catch (JsonProcessingException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            DescribeLogOffsetsResponse response = handle.describeLogOffsets(request.topic(), request.partitions());
            // Serialized before the headers go out, since the status line needs the exact body
            // length.
            byte[] body = OBJECT_MAPPER.writeValueAsBytes(new ResponseContainer<>(response));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            // Runs on every path, early returns and exceptions included.
            exchange.close();
        }
    }
}
