package network.v1;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read view shared by the LogicalClusterSNIIngress message and its builder. Unset metadata, spec
 * or status getters return the type's default instance, never null, so use hasMetadata, hasSpec
 * and hasStatus to tell unset from empty. The OrBuilder getters allow reading nested fields
 * without building them.
 */
public interface LogicalClusterSNIIngressOrBuilder extends
    // @@protoc_insertion_point(interface_extends:network.v1.LogicalClusterSNIIngress)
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
   * <code>.network.v1.LogicalClusterSNIIngressSpec spec = 2 [json_name = "spec"];</code>
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <code>.network.v1.LogicalClusterSNIIngressSpec spec = 2 [json_name = "spec"];</code>
   * @return The spec.
   */
  LogicalClusterSNIIngressSpec getSpec();
  /**
   * <code>.network.v1.LogicalClusterSNIIngressSpec spec = 2 [json_name = "spec"];</code>
   */
  LogicalClusterSNIIngressSpecOrBuilder getSpecOrBuilder();

  /**
   * <code>.network.v1.LogicalClusterSNIIngressStatus status = 3 [json_name = "status"];</code>
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <code>.network.v1.LogicalClusterSNIIngressStatus status = 3 [json_name = "status"];</code>
   * @return The status.
   */
  LogicalClusterSNIIngressStatus getStatus();
  /**
   * <code>.network.v1.LogicalClusterSNIIngressStatus status = 3 [json_name = "status"];</code>
   */
  LogicalClusterSNIIngressStatusOrBuilder getStatusOrBuilder();
}
