package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

// @@protoc_insertion_point(interface_extends:sql.v3.StatementWarning)
public interface StatementWarningOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * Warning severity.
   * </pre>
   *
   * <code>.sql.v3.StatementWarning.WarningSeverity severity = 1 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The enum numeric value on the wire for severity.
   */
  int getSeverityValue();
  /**
   * <pre>
   * Warning severity.
   * </pre>
   *
   * <code>.sql.v3.StatementWarning.WarningSeverity severity = 1 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The severity.
   */
  StatementWarning.WarningSeverity getSeverity();

  /**
   * <pre>
   * When was this warning created.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp created_at = 2 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the createdAt field is set.
   */
  boolean hasCreatedAt();
  /**
   * <pre>
   * When was this warning created.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp created_at = 2 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The createdAt.
   */
  Timestamp getCreatedAt();
  /**
   * <pre>
   * When was this warning created.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp created_at = 2 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  TimestampOrBuilder getCreatedAtOrBuilder();

  /**
   * <pre>
   * Warning reason.
   * </pre>
   *
   * <code>string reason = 3 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The reason.
   */
  String getReason();
  /**
   * <pre>
   * Warning reason.
   * </pre>
   *
   * <code>string reason = 3 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The bytes for reason.
   */
  ByteString
      getReasonBytes();

  /**
   * <pre>
   * Detailed warning message.
   * </pre>
   *
   * <code>string message = 4 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The message.
   */
  String getMessage();
  /**
   * <pre>
   * Detailed warning message.
   * </pre>
   *
   * <code>string message = 4 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The bytes for message.
   */
  ByteString
      getMessageBytes();
}
