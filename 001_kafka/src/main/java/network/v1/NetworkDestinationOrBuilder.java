package network.v1;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read view shared by the NetworkDestination message and its builder. For unset metadata, spec or
 * status, the getters return the type's default instance rather than null. hasMetadata, hasSpec
 * and hasStatus are the only way to tell an unset field from an empty one.
 */
public interface NetworkDestinationOrBuilder extends
    // @@protoc_insertion_point(interface_extends:network.v1.NetworkDestination)
    MessageOrBuilder {

  /**
   * <code>.io.confluent.resourcemanager.apis.meta.v1.ObjectMeta metadata = 1 [json_name = "metadata"];</code>
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * <code>.io.confluent.resourcemanager.apis.meta.v1.ObjectMeta metadata = 1 [json_name = "metadata"];</code>
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  /**
   * <code>.io.confluent.resourcemanager.apis.meta.v1.ObjectMeta metadata = 1 [json_name = "metadata"];</code>
   */
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * <code>.network.v1.NetworkDestinationSpec spec = 2 [json_name = "spec"];</code>
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <code>.network.v1.NetworkDestinationSpec spec = 2 [json_name = "spec"];</code>
   * @return The spec.
   */
  NetworkDestinationSpec getSpec();
  /**
   * <code>.network.v1.NetworkDestinationSpec spec = 2 [json_name = "spec"];</code>
   */
  NetworkDestinationSpecOrBuilder getSpecOrBuilder();

  /**
   * <code>.network.v1.NetworkDestinationStatus status = 3 [json_name = "status"];</code>
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <code>.network.v1.NetworkDestinationStatus status = 3 [json_name = "status"];</code>
   * @return The status.
   */
  NetworkDestinationStatus getStatus();
  /**
   * <code>.network.v1.NetworkDestinationStatus status = 3 [json_name = "status"];</code>
   */
  NetworkDestinationStatusOrBuilder getStatusOrBuilder();
}
