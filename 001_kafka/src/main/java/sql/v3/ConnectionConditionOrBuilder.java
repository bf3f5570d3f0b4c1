package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

/**
 * Read access shared by a ConnectionCondition message and its builder. String getters never return
 * null: an unset string reads as empty, and each has a ByteString twin with the same UTF-8 bytes.
 * Only last_transition_time tracks presence, so call hasLastTransitionTime before trusting its
 * value.
 */
public interface ConnectionConditionOrBuilder extends
    // @@protoc_insertion_point(interface_extends:github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionCondition)
    MessageOrBuilder {

  /**
   * <code>string type = 1;</code>
   * @return The type.
   */
  String getType();
  /**
   * <code>string type = 1;</code>
   * @return The bytes for type.
   */
  ByteString
      getTypeBytes();

  /**
   * <code>string status = 2;</code>
   * @return The status.
   */
  String getStatus();
  /**
   * <code>string status = 2;</code>
   * @return The bytes for status.
   */
  ByteString
      getStatusBytes();

  /**
   * <code>.google.protobuf.Timestamp last_transition_time = 3;</code>
   * @return Whether the lastTransitionTime field is set.
   */
  boolean hasLastTransitionTime();
  /**
   * <code>.google.protobuf.Timestamp last_transition_time = 3;</code>
   * @return The lastTransitionTime.
   */
  Timestamp getLastTransitionTime();
  /**
   * <code>.google.protobuf.Timestamp last_transition_time = 3;</code>
   */
  TimestampOrBuilder getLastTransitionTimeOrBuilder();

  /**
   * <code>string reason = 4;</code>
   * @return The reason.
   */
  String getReason();
  /**
   * <code>string reason = 4;</code>
   * @return The bytes for reason.
   */
  ByteString
      getReasonBytes();

  /**
   * <code>string message = 5;</code>
   * @return The message.
   */
  String getMessage();
  /**
   * <code>string message = 5;</code>
   * @return The bytes for message.
   */
  ByteString
      getMessageBytes();
}
