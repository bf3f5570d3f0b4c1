package network.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read view of HealthCheck; an unset port reads as 0.
 */
public interface HealthCheckOrBuilder extends
    // @@protoc_insertion_point(interface_extends:network.v1.HealthCheck)
    MessageOrBuilder {

  /**
   * <code>int32 port = 1;</code>
   * @return The port.
   */
  int getPort();
}
