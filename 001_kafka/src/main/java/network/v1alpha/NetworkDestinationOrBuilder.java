package network.v1alpha;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Same metadata, spec and status layout as the ingress view; getters on an unset field return an
 * empty default, never null, so check the has methods.
 */
public interface NetworkDestinationOrBuilder extends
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
  NetworkDestinationSpec getSpec();
  NetworkDestinationSpecOrBuilder getSpecOrBuilder();

  /**
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * @return The status.
   */
  NetworkDestinationStatus getStatus();
  NetworkDestinationStatusOrBuilder getStatusOrBuilder();
}
