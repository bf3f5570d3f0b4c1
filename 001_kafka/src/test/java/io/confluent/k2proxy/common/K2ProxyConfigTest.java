/*
 * Builds the proxy config from empty properties to pin its defaults, then shows the constructor
 * rejecting a broker HTTP/2 port of 0 with a ConfigException.
 */
package io.confluent.k2proxy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.network.netty.NettyClient;
import org.junit.Test;

/** The proxy's config definitions: defaults, derived values and a rejected value. */
public class K2ProxyConfigTest {

  @Test
  public void defaultsAndRejectedPort() {
    // Empty properties leave every setting at its default; the test passes the same zone name to
    // both constructions.
    K2ProxyConfig config = new K2ProxyConfig(new Properties(), "zone-1");
    assertEquals(K2ProxyConfig.InboundServiceType.UDS, config.getInboundServiceType());
    assertEquals(9099, config.getBrokerHttp2Port());
    assertEquals(new NettyClient.TcpKeepAliveOptions(31, 11, 2), config.getOutboundTcpKeepAliveOptions());
    assertEquals(K2ProxyConfig.TrafficCellType.PTC, config.getTrafficCellType());

    Properties props = new Properties();
    props.setProperty("broker.http2.port", "0");
    assertThrows(ConfigException.class, () -> new K2ProxyConfig(props, "zone-1"));
  }
}
