// Stand-in for the broker's multi-tenant machinery (which can't be had here): the dynamic
// multi-tenant settings as the broker last applied them. Off until set.
package io.confluent.kafka.multitenant;

public final class MultiTenantConfigDynamicState {

  private static volatile boolean topicViewsDeletionGuardEnabled;

  private MultiTenantConfigDynamicState() {
  }

  public static boolean isTopicViewsDeletionGuardEnabled() {
    return topicViewsDeletionGuardEnabled;
  }

  public static void setTopicViewsDeletionGuardEnabled(boolean enabled) {
    topicViewsDeletionGuardEnabled = enabled;
  }
}
