/*
 * Describes the configs of each given topic, one topic per request, and passes only when every
 * request returns that topic's configs. performCheck builds a client from the admin config unless
 * one was supplied, calls describe for each topic and ANDs the results. describe logs each failing
 * topic through Checks.failed, so one run reports every failing topic, not just the first.
 */
package io.confluent.connect.replicator;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.config.ConfigResource;

/**
 * Passes when the configs of every topic can be described, as syncing topic configs needs.
 */
public class DescribeAclCheck implements ConfigurationCheck {
  private Admin adminClient;
  private Map<String, Object> adminClientConfig;
  /**
   * With no topics set the loop is skipped, and the check passes once a client exists.
   */
  private Set<String> topics = Collections.emptySet();

  /**
   * A client to use instead of one built from the admin config; the check leaves it open.
   */
  public DescribeAclCheck setAdminClient(Admin adminClient) {
    this.adminClient = adminClient;
    return this;
  }

  public DescribeAclCheck setAdminClientConfig(Map<String, Object> adminClientConfig) {
    this.adminClientConfig = adminClientConfig;
    return this;
  }

  public DescribeAclCheck setTopics(Set<String> topics) {
    this.topics = topics;
    return this;
  }

  @Override
  public boolean performCheck() {
    Admin admin = adminClient;
    try {
      if (admin == null) {
        admin = Admin.create(adminClientConfig);
      }
      boolean passed = true;
      for (String topic : topics) {
        // The non-short-circuit &= keeps describing after a failure: with topics {a, b} where a
        // fails, b is still described and logged, and the result is false.
        passed &= describe(admin, topic);
      }
      return passed;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (admin != null && admin != adminClient) {
        admin.close();
      }
    }
  }

  private boolean describe(Admin admin, String topic) {
    ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
    try {
      // A reply lacking the requested resource is also a failure.
      if (admin.describeConfigs(Collections.singleton(resource)).all().get()
          .containsKey(resource)) {
        return true;
      }
      throw new IllegalStateException("no configs returned for topic " + topic);
    } catch (Exception e) {
      return Checks.failed(this, e);
    }
  }

  @Override
  public String toString() {
    return "DescribeAclCheck" + topics;
  }
}
