package network.v1alpha;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read view shared by the message and its builder. Getters on an unset metadata, spec or status
 * return an empty default, never null, so use the has methods to tell unset from empty.
 */
public interface LogicalClusterSNIIngressOrBuilder extends
    MessageOrBuilder {

  /**
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * @return The spec.
   */
  LogicalClusterSNIIngressSpec getSpec();
  LogicalClusterSNIIngressSpecOrBuilder getSpecOrBuilder();

  /**
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * @return The status.
   */
  LogicalClusterSNIIngressStatus getStatus();
  LogicalClusterSNIIngressStatusOrBuilder getStatusOrBuilder();
}
