package sql.v2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view over FunctionStatus or its builder. Phase is an enum with presence: getPhaseValue
 * returns the stored number even when Phase has no constant for it, while getPhase maps the number
 * to a constant, so compare numbers when a value may fall outside the known set. Every boolean
 * flag has a has method and its getter returns false when unset, so use has to tell a flag that
 * was never reported from an explicit false. The metadata extraction task name has no presence and
 * reads empty when unset. This metadata is a repeated list of FunctionMetadata, separate from the
 * single ObjectMeta metadata on Function. Changelog row kinds are plain strings and are not
 * checked here.
 */
public interface FunctionStatusOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionStatus.Phase phase = 1;</code>
   * @return Whether the phase field is set.
   */
  boolean hasPhase();
  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionStatus.Phase phase = 1;</code>
   * @return The enum numeric value on the wire for phase.
   */
  int getPhaseValue();
  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionStatus.Phase phase = 1;</code>
   * @return The phase.
   */
  FunctionStatus.Phase getPhase();

  /**
   * <code>optional string error_message = 2;</code>
   * @return Whether the errorMessage field is set.
   */
  boolean hasErrorMessage();
  /**
   * <code>optional string error_message = 2;</code>
   * @return The errorMessage.
   */
  String getErrorMessage();
  /**
   * <code>optional string error_message = 2;</code>
   * @return The bytes for errorMessage.
   */
  com.google.protobuf.ByteString
      getErrorMessageBytes();

  /**
   * <code>optional string metadata_extraction_task_name = 3;</code>
   * @return The metadataExtractionTaskName.
   */
  String getMetadataExtractionTaskName();
  /**
   * <code>optional string metadata_extraction_task_name = 3;</code>
   * @return The bytes for metadataExtractionTaskName.
   */
  com.google.protobuf.ByteString
      getMetadataExtractionTaskNameBytes();

  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionMetadata metadata = 4;</code>
   */
  java.util.List<FunctionMetadata> 
      getMetadataList();
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionMetadata metadata = 4;</code>
   */
  FunctionMetadata getMetadata(int index);
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionMetadata metadata = 4;</code>
   */
  int getMetadataCount();
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionMetadata metadata = 4;</code>
   */
  java.util.List<? extends FunctionMetadataOrBuilder>
      getMetadataOrBuilderList();
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionMetadata metadata = 4;</code>
   */
  FunctionMetadataOrBuilder getMetadataOrBuilder(
      int index);

  /**
   * <code>optional bool is_deterministic = 5;</code>
   * @return Whether the isDeterministic field is set.
   */
  boolean hasIsDeterministic();
  /**
   * <code>optional bool is_deterministic = 5;</code>
   * @return The isDeterministic.
   */
  boolean getIsDeterministic();

  /**
   * <code>optional string kind = 6;</code>
   * @return Whether the kind field is set.
   */
  boolean hasKind();
  /**
   * <code>optional string kind = 6;</code>
   * @return The kind.
   */
  String getKind();
  /**
   * <code>optional string kind = 6;</code>
   * @return The bytes for kind.
   */
  com.google.protobuf.ByteString
      getKindBytes();

  /**
   * <code>optional bool agg_can_retract = 7;</code>
   * @return Whether the aggCanRetract field is set.
   */
  boolean hasAggCanRetract();
  /**
   * <code>optional bool agg_can_retract = 7;</code>
   * @return The aggCanRetract.
   */
  boolean getAggCanRetract();

  /**
   * <code>optional bool agg_can_merge = 8;</code>
   * @return Whether the aggCanMerge field is set.
   */
  boolean hasAggCanMerge();
  /**
   * <code>optional bool agg_can_merge = 8;</code>
   * @return The aggCanMerge.
   */
  boolean getAggCanMerge();

  /**
   * <code>optional bool supports_on_timer = 9;</code>
   * @return Whether the supportsOnTimer field is set.
   */
  boolean hasSupportsOnTimer();
  /**
   * <code>optional bool supports_on_timer = 9;</code>
   * @return The supportsOnTimer.
   */
  boolean getSupportsOnTimer();

  /**
   * <code>repeated string ptf_changelog_row_kinds = 10;</code>
   * @return A list containing the ptfChangelogRowKinds.
   */
  java.util.List<String>
      getPtfChangelogRowKindsList();
  /**
   * <code>repeated string ptf_changelog_row_kinds = 10;</code>
   * @return The count of ptfChangelogRowKinds.
   */
  int getPtfChangelogRowKindsCount();
  /**
   * <code>repeated string ptf_changelog_row_kinds = 10;</code>
   * @param index The index of the element to return.
   * @return The ptfChangelogRowKinds at the given index.
   */
  String getPtfChangelogRowKinds(int index);
  /**
   * <code>repeated string ptf_changelog_row_kinds = 10;</code>
   * @param index The index of the value to return.
   * @return The bytes of the ptfChangelogRowKinds at the given index.
   */
  com.google.protobuf.ByteString
      getPtfChangelogRowKindsBytes(int index);

  /**
   * <code>optional bool ptf_changelog_key_only_deletes = 11;</code>
   * @return Whether the ptfChangelogKeyOnlyDeletes field is set.
   */
  boolean hasPtfChangelogKeyOnlyDeletes();
  /**
   * <code>optional bool ptf_changelog_key_only_deletes = 11;</code>
   * @return The ptfChangelogKeyOnlyDeletes.
   */
  boolean getPtfChangelogKeyOnlyDeletes();
}
