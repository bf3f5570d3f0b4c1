package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ConditionOrBuilder;

// @@protoc_insertion_point(interface_extends:sql.v3.StatementStatus)
public interface StatementStatusOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * Current phase of the statement lifecycle.
   * </pre>
   *
   * <code>.sql.v3.StatementStatus.Phase phase = 1 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the phase field is set.
   */
  boolean hasPhase();
  /**
   * <pre>
   * Current phase of the statement lifecycle.
   * </pre>
   *
   * <code>.sql.v3.StatementStatus.Phase phase = 1 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The enum numeric value on the wire for phase.
   */
  int getPhaseValue();
  /**
   * <pre>
   * Current phase of the statement lifecycle.
   * </pre>
   *
   * <code>.sql.v3.StatementStatus.Phase phase = 1 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The phase.
   */
  StatementStatus.Phase getPhase();

  /**
   * <pre>
   * When the last phase change took place.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp phase_changed_at = 2 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the phaseChangedAt field is set.
   */
  boolean hasPhaseChangedAt();
  /**
   * <pre>
   * When the last phase change took place.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp phase_changed_at = 2 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The phaseChangedAt.
   */
  Timestamp getPhaseChangedAt();
  /**
   * <pre>
   * When the last phase change took place.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp phase_changed_at = 2 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  TimestampOrBuilder getPhaseChangedAtOrBuilder();

  /**
   * <pre>
   * Detailed reason if the statement has failed.
   * </pre>
   *
   * <code>string failure_reason = 3 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The failureReason.
   */
  String getFailureReason();
  /**
   * <pre>
   * Detailed reason if the statement has failed.
   * </pre>
   *
   * <code>string failure_reason = 3 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The bytes for failureReason.
   */
  ByteString
      getFailureReasonBytes();

  /**
   * <pre>
   * Human-readable details about the statement lifecycle and actions being executed.
   * </pre>
   *
   * <code>string detail = 4 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The detail.
   */
  String getDetail();
  /**
   * <pre>
   * Human-readable details about the statement lifecycle and actions being executed.
   * </pre>
   *
   * <code>string detail = 4 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The bytes for detail.
   */
  ByteString
      getDetailBytes();

  /**
   * <pre>
   * Information required to read results from a running statement.
   * </pre>
   *
   * <code>.sql.v3.StatementResultsSpec results = 5 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the results field is set.
   */
  boolean hasResults();
  /**
   * <pre>
   * Information required to read results from a running statement.
   * </pre>
   *
   * <code>.sql.v3.StatementResultsSpec results = 5 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The results.
   */
  StatementResultsSpec getResults();
  /**
   * <pre>
   * Information required to read results from a running statement.
   * </pre>
   *
   * <code>.sql.v3.StatementResultsSpec results = 5 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  StatementResultsSpecOrBuilder getResultsOrBuilder();

  /**
   * <pre>
   * Internal rest service address.
   * </pre>
   *
   * <code>string rest_service = 6 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   * @return The restService.
   */
  String getRestService();
  /**
   * <pre>
   * Internal rest service address.
   * </pre>
   *
   * <code>string rest_service = 6 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   * @return The bytes for restService.
   */
  ByteString
      getRestServiceBytes();

  /**
   * <pre>
   * Internal id of the running job, if one is expected.
   * </pre>
   *
   * <code>string job_id = 7 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The jobId.
   */
  String getJobId();
  /**
   * <pre>
   * Internal id of the running job, if one is expected.
   * </pre>
   *
   * <code>string job_id = 7 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The bytes for jobId.
   */
  ByteString
      getJobIdBytes();

  /**
   * <pre>
   * Time after which this statement will expire (will be deleted from the system).
   * Note this is not the same as the TTL for the statement metadata.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp expiration_timestamp = 8 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the expirationTimestamp field is set.
   */
  boolean hasExpirationTimestamp();
  /**
   * <pre>
   * Time after which this statement will expire (will be deleted from the system).
   * Note this is not the same as the TTL for the statement metadata.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp expiration_timestamp = 8 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The expirationTimestamp.
   */
  Timestamp getExpirationTimestamp();
  /**
   * <pre>
   * Time after which this statement will expire (will be deleted from the system).
   * Note this is not the same as the TTL for the statement metadata.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp expiration_timestamp = 8 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  TimestampOrBuilder getExpirationTimestampOrBuilder();

  /**
   * <pre>
   * This field contains the autoscaler status.
   * </pre>
   *
   * <code>.sql.v3.ScalingStatus scaling_status = 9 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the scalingStatus field is set.
   */
  boolean hasScalingStatus();
  /**
   * <pre>
   * This field contains the autoscaler status.
   * </pre>
   *
   * <code>.sql.v3.ScalingStatus scaling_status = 9 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The scalingStatus.
   */
  ScalingStatus getScalingStatus();
  /**
   * <pre>
   * This field contains the autoscaler status.
   * </pre>
   *
   * <code>.sql.v3.ScalingStatus scaling_status = 9 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  ScalingStatusOrBuilder getScalingStatusOrBuilder();

  /**
   * <pre>
   * A list of conditions through which the statement has passed.
   * </pre>
   *
   * <code>repeated .general.meta.v1.Condition conditions = 10 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  java.util.List<Condition> 
      getConditionsList();
  /**
   * <pre>
   * A list of conditions through which the statement has passed.
   * </pre>
   *
   * <code>repeated .general.meta.v1.Condition conditions = 10 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  Condition getConditions(int index);
  /**
   * <pre>
   * A list of conditions through which the statement has passed.
   * </pre>
   *
   * <code>repeated .general.meta.v1.Condition conditions = 10 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  int getConditionsCount();
  /**
   * <pre>
   * A list of conditions through which the statement has passed.
   * </pre>
   *
   * <code>repeated .general.meta.v1.Condition conditions = 10 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  java.util.List<? extends ConditionOrBuilder>
      getConditionsOrBuilderList();
  /**
   * <pre>
   * A list of conditions through which the statement has passed.
   * </pre>
   *
   * <code>repeated .general.meta.v1.Condition conditions = 10 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  ConditionOrBuilder getConditionsOrBuilder(
      int index);

  /**
   * <pre>
   * The state limit status of the statement.
   * </pre>
   *
   * <code>.sql.v3.StateLimitStatus state_limit_status = 23;</code>
   * @return Whether the stateLimitStatus field is set.
   */
  boolean hasStateLimitStatus();
  /**
   * <pre>
   * The state limit status of the statement.
   * </pre>
   *
   * <code>.sql.v3.StateLimitStatus state_limit_status = 23;</code>
   * @return The stateLimitStatus.
   */
  StateLimitStatus getStateLimitStatus();
  /**
   * <pre>
   * The state limit status of the statement.
   * </pre>
   *
   * <code>.sql.v3.StateLimitStatus state_limit_status = 23;</code>
   */
  StateLimitStatusOrBuilder getStateLimitStatusOrBuilder();

  /**
   * <pre>
   * A map containing latest Kafka offsets.
   * </pre>
   *
   * <code>map&lt;string, string&gt; latest_offsets = 12 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   */
  int getLatestOffsetsCount();
  /**
   * <pre>
   * A map containing latest Kafka offsets.
   * </pre>
   *
   * <code>map&lt;string, string&gt; latest_offsets = 12 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   */
  boolean containsLatestOffsets(
      String key);
  /**
   * Use {@link #getLatestOffsetsMap()} instead.
   */
  @Deprecated
  java.util.Map<String, String>
  getLatestOffsets();
  /**
   * <pre>
   * A map containing latest Kafka offsets.
   * </pre>
   *
   * <code>map&lt;string, string&gt; latest_offsets = 12 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   */
  java.util.Map<String, String>
  getLatestOffsetsMap();
  /**
   * <pre>
   * A map containing latest Kafka offsets.
   * </pre>
   *
   * <code>map&lt;string, string&gt; latest_offsets = 12 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   */

  String getLatestOffsetsOrDefault(
      String key,
      String defaultValue);
  /**
   * <pre>
   * A map containing latest Kafka offsets.
   * </pre>
   *
   * <code>map&lt;string, string&gt; latest_offsets = 12 [(.confluent.field_storage_behavior) = IMMUTABLE];</code>
   */

  String getLatestOffsetsOrThrow(
      String key);

  /**
   * <pre>
   * The timestamp of latest Kafka offset.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp latest_offsets_timestamp = 13 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the latestOffsetsTimestamp field is set.
   */
  boolean hasLatestOffsetsTimestamp();
  /**
   * <pre>
   * The timestamp of latest Kafka offset.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp latest_offsets_timestamp = 13 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The latestOffsetsTimestamp.
   */
  Timestamp getLatestOffsetsTimestamp();
  /**
   * <pre>
   * The timestamp of latest Kafka offset.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp latest_offsets_timestamp = 13 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  TimestampOrBuilder getLatestOffsetsTimestampOrBuilder();

  /**
   * <pre>
   * Externally-visible version of the Phase enum.
   * </pre>
   *
   * <code>.sql.v3.StatementStatus.PublicPhase public_phase = 14 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the publicPhase field is set.
   */
  boolean hasPublicPhase();
  /**
   * <pre>
   * Externally-visible version of the Phase enum.
   * </pre>
   *
   * <code>.sql.v3.StatementStatus.PublicPhase public_phase = 14 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The enum numeric value on the wire for publicPhase.
   */
  int getPublicPhaseValue();
  /**
   * <pre>
   * Externally-visible version of the Phase enum.
   * </pre>
   *
   * <code>.sql.v3.StatementStatus.PublicPhase public_phase = 14 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The publicPhase.
   */
  StatementStatus.PublicPhase getPublicPhase();

  /**
   * <pre>
   * Reference to the task graph.
   * </pre>
   *
   * <code>.general.LocalObjectReference task_graph_ref = 15;</code>
   * @return Whether the taskGraphRef field is set.
   */
  boolean hasTaskGraphRef();
  /**
   * <pre>
   * Reference to the task graph.
   * </pre>
   *
   * <code>.general.LocalObjectReference task_graph_ref = 15;</code>
   * @return The taskGraphRef.
   */
  LocalObjectReference getTaskGraphRef();
  /**
   * <pre>
   * Reference to the task graph.
   * </pre>
   *
   * <code>.general.LocalObjectReference task_graph_ref = 15;</code>
   */
  LocalObjectReferenceOrBuilder getTaskGraphRefOrBuilder();

  /**
   * <pre>
   * Warnings issued by statement compilation/execution.
   * </pre>
   *
   * <code>repeated .sql.v3.StatementWarning warnings = 16 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  java.util.List<StatementWarning> 
      getWarningsList();
  /**
   * <pre>
   * Warnings issued by statement compilation/execution.
   * </pre>
   *
   * <code>repeated .sql.v3.StatementWarning warnings = 16 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  StatementWarning getWarnings(int index);
  /**
   * <pre>
   * Warnings issued by statement compilation/execution.
   * </pre>
   *
   * <code>repeated .sql.v3.StatementWarning warnings = 16 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  int getWarningsCount();
  /**
   * <pre>
   * Warnings issued by statement compilation/execution.
   * </pre>
   *
   * <code>repeated .sql.v3.StatementWarning warnings = 16 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  java.util.List<? extends StatementWarningOrBuilder>
      getWarningsOrBuilderList();
  /**
   * <pre>
   * Warnings issued by statement compilation/execution.
   * </pre>
   *
   * <code>repeated .sql.v3.StatementWarning warnings = 16 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   */
  StatementWarningOrBuilder getWarningsOrBuilder(
      int index);

  /**
   * <pre>
   * Execution identity.
   * </pre>
   *
   * <code>string identity = 20 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return Whether the identity field is set.
   */
  boolean hasIdentity();
  /**
   * <pre>
   * Execution identity.
   * </pre>
   *
   * <code>string identity = 20 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The identity.
   */
  String getIdentity();
  /**
   * <pre>
   * Execution identity.
   * </pre>
   *
   * <code>string identity = 20 [(.confluent.field_storage_behavior) = IMMUTABLE, (.confluent.field_meta) = { ... }</code>
   * @return The bytes for identity.
   */
  ByteString
      getIdentityBytes();
}
