package sql.v2;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read view shared by the ModelRequest message and its builder. cell is a plain string with no has
 * method, so an unset cell reads the same as one set to its default. getCellBytes gives the same
 * value as getCell, encoded as UTF-8. Message fields return default instances, never null.
 */
public interface ModelRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:sql.v2.ModelRequest)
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
   * Cell ID.
   * </pre>
   *
   * @return The cell.
   */
  String getCell();
  /**
   * <pre>
   * Cell ID.
   * </pre>
   *
   * @return The bytes for cell.
   */
  ByteString
      getCellBytes();

  /**
   * <pre>
   * Model request specification.
   * </pre>
   *
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <pre>
   * Model request specification.
   * </pre>
   *
   * @return The spec.
   */
  ModelRequestSpec getSpec();
  /**
   * <pre>
   * Model request specification.
   * </pre>
   */
  ModelRequestSpecOrBuilder getSpecOrBuilder();

  /**
   * <pre>
   * Model request status.
   * </pre>
   *
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <pre>
   * Model request status.
   * </pre>
   *
   * @return The status.
   */
  ModelRequestStatus getStatus();
  /**
   * <pre>
   * Model request status.
   * </pre>
   */
  ModelRequestStatusOrBuilder getStatusOrBuilder();
}
