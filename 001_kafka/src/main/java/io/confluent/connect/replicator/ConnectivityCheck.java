package io.confluent.connect.replicator;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.Node;

/**
 * Passes when the cluster answers with at least one broker.
 */
public class ConnectivityCheck implements ConfigurationCheck {
  private String tag;
  private Admin adminClient;
  private Map<String, Object> adminConfig;

  /**
   * Names the cluster in messages, for example src or dest.
   */
  public ConnectivityCheck setTag(String tag) {
    this.tag = tag;
    return this;
  }

  /**
   * A client to use instead of one built from the admin config; the check leaves it open.
   */
  public ConnectivityCheck setAdminClient(Admin adminClient) {
    this.adminClient = adminClient;
    return this;
  }

  public ConnectivityCheck setAdminConfig(Map<String, Object> adminConfig) {
    this.adminConfig = adminConfig;
    return this;
  }

  @Override
  public boolean performCheck() {
    Admin admin = adminClient;
    try {
      if (admin == null) {
        admin = Admin.create(adminConfig);
      }
      Collection<Node> nodes = admin.describeCluster().nodes().get();
      if (nodes == null || nodes.isEmpty()) {
        throw new IllegalStateException("the cluster reports no brokers");
      }
      return true;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (admin != null && admin != adminClient) {
        admin.close();
      }
    }
  }

  @Override
  public String toString() {
    return "ConnectivityCheck(" + tag + ")";
  }
}
