package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read-only view of a time-ordered statement, shared by the message and its builder. metadata,
 * spec and status are messages. Their getters return a default instance rather than null when
 * unset, so check hasMetadata, hasSpec or hasStatus before treating values as real. cell is a
 * plain string with no has method, so an unset cell and an empty one both read as "". Tags 1 to 4
 * fix the wire layout.
 */
public interface TimeOrderedStatementOrBuilder extends
    // @@protoc_insertion_point(interface_extends:sql.v3.TimeOrderedStatement)
    MessageOrBuilder {

  /**
   * <pre>
   * This is the statement's metadata.
   * It holds the statement name, creation time, organization, environment, etc.
   * </pre>
   *
   * <code>.general.meta.v1.ObjectMeta metadata = 1 [(.confluent.field_meta) = { ... }</code>
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * <pre>
   * This is the statement's metadata.
   * It holds the statement name, creation time, organization, environment, etc.
   * </pre>
   *
   * <code>.general.meta.v1.ObjectMeta metadata = 1 [(.confluent.field_meta) = { ... }</code>
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  /**
   * <pre>
   * This is the statement's metadata.
   * It holds the statement name, creation time, organization, environment, etc.
   * </pre>
   *
   * <code>.general.meta.v1.ObjectMeta metadata = 1 [(.confluent.field_meta) = { ... }</code>
   */
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * <pre>
   * The cell belonging to this statement.
   * </pre>
   *
   * <code>string cell = 2;</code>
   * @return The cell.
   */
  String getCell();
  /**
   * <pre>
   * The cell belonging to this statement.
   * </pre>
   *
   * <code>string cell = 2;</code>
   * @return The bytes for cell.
   */
  ByteString
      getCellBytes();

  /**
   * <pre>
   * Specs.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementSpec spec = 3;</code>
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <pre>
   * Specs.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementSpec spec = 3;</code>
   * @return The spec.
   */
  TimeOrderedStatementSpec getSpec();
  /**
   * <pre>
   * Specs.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementSpec spec = 3;</code>
   */
  TimeOrderedStatementSpecOrBuilder getSpecOrBuilder();

  /**
   * <pre>
   * Status.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementStatus status = 4;</code>
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <pre>
   * Status.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementStatus status = 4;</code>
   * @return The status.
   */
  TimeOrderedStatementStatus getStatus();
  /**
   * <pre>
   * Status.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementStatus status = 4;</code>
   */
  TimeOrderedStatementStatusOrBuilder getStatusOrBuilder();
}
