package kafka.tier.common;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends {@link RestServerRequest}s to brokers' REST servers.
 */
public final class RestServerUtil {
    private RestServerUtil() {
    }

    public static CloseableHttpClient buildHttpClient() {
        return HttpClients.createDefault();
    }

    /**
     * Sends the request to its URI and returns the response body on a 2xx status, or null on any other status. When a
     * plain-HTTP URI can't be reached or gets no answer, the same request is tried once more over HTTPS. A failure to
     * reach the broker is thrown as the I/O exception itself (e.g. ConnectException), undeclared, so that callers see
     * its class and message.
     */
    public static String sendRequestTryHttps(RestServerRequest request, CloseableHttpClient httpClient)
            throws JsonProcessingException {
        String body = request.requestBodyAsJson();
        URI uri;
        try {
            uri = request.uri();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI for " + request.requestName(), e);
        }
        try {
            return send(uri, body, httpClient);
        } catch (IOException e) {
            if (!"http".equals(uri.getScheme())) {
                throw RestServerUtil.<RuntimeException>sneakyThrow(e);
            }
            try {
                return send(new URIBuilder(uri).setScheme("https").build(), body, httpClient);
            } catch (IOException | URISyntaxException ignored) {
                throw RestServerUtil.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    private static String send(URI uri, String body, CloseableHttpClient httpClient) throws IOException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String responseBody = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            return status >= 200 && status < 300 ? responseBody : null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }
}
