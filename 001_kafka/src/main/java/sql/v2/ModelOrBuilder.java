package sql.v2;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read view shared by the Model message and its builder. metadata, spec and status are all message
 * fields. Their getters never return null and yield an empty default instance when unset, so test
 * presence with the has methods.
 */
public interface ModelOrBuilder extends
    // @@protoc_insertion_point(interface_extends:sql.v2.Model)
    MessageOrBuilder {

  /**
   * <pre>
   * Object metadata.
   * </pre>
   *
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * <pre>
   * Object metadata.
   * </pre>
   *
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  /**
   * <pre>
   * Object metadata.
   * </pre>
   */
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * <pre>
   * Model specification.
   * </pre>
   *
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <pre>
   * Model specification.
   * </pre>
   *
   * @return The spec.
   */
  ModelSpec getSpec();
  /**
   * <pre>
   * Model specification.
   * </pre>
   */
  ModelSpecOrBuilder getSpecOrBuilder();

  /**
   * <pre>
   * Model status.
   * </pre>
   *
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <pre>
   * Model status.
   * </pre>
   *
   * @return The status.
   */
  ModelStatus getStatus();
  /**
   * <pre>
   * Model status.
   * </pre>
   */
  ModelStatusOrBuilder getStatusOrBuilder();
}
