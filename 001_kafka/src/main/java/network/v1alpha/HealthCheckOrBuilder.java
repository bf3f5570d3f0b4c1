/*
 * Read-only access to a health check's port, shared by message and builder.
 */
package network.v1alpha;

import com.google.protobuf.MessageOrBuilder;

public interface HealthCheckOrBuilder extends
    MessageOrBuilder {

  /**
   * @return The port.
   */
  int getPort();
}
