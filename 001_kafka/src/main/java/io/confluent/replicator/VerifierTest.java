/*
 * Checks that retrievePortFromURL returns the explicit port in the URL, and returns the given
 * default 8083 only when the URL has no port.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.Verifier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VerifierTest {

  @Test
  public void TestRetrievePort() {
    String url = "https://example.com";
    Verifier verifier = new Verifier();
    int port = verifier.retrievePortFromURL(url, 8083);
    assertEquals(8083, port);

    url = "https://example.com:65535";
    port = verifier.retrievePortFromURL(url, 8083);
    assertEquals(65535, port);

    // Port 0 comes back as 0, so zero is not treated as a missing port.
    url = "https://example.com:0";
    port = verifier.retrievePortFromURL(url, 8083);
    assertEquals(0, port);
  }
}
