package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

// @@protoc_insertion_point(interface_extends:sql.v3.TimeOrderedStatementStatus)
public interface TimeOrderedStatementStatusOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * Current phase of the statement lifecycle.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementStatus.Phase phase = 1;</code>
   * @return Whether the phase field is set.
   */
  boolean hasPhase();
  /**
   * <pre>
   * Current phase of the statement lifecycle.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementStatus.Phase phase = 1;</code>
   * @return The enum numeric value on the wire for phase.
   */
  int getPhaseValue();
  /**
   * <pre>
   * Current phase of the statement lifecycle.
   * </pre>
   *
   * <code>.sql.v3.TimeOrderedStatementStatus.Phase phase = 1;</code>
   * @return The phase.
   */
  TimeOrderedStatementStatus.Phase getPhase();

  /**
   * <pre>
   * Identity of statement principal.
   * </pre>
   *
   * <code>string identity = 2;</code>
   * @return Whether the identity field is set.
   */
  boolean hasIdentity();
  /**
   * <pre>
   * Identity of statement principal.
   * </pre>
   *
   * <code>string identity = 2;</code>
   * @return The identity.
   */
  String getIdentity();
  /**
   * <pre>
   * Identity of statement principal.
   * </pre>
   *
   * <code>string identity = 2;</code>
   * @return The bytes for identity.
   */
  ByteString
      getIdentityBytes();

  /**
   * <pre>
   * When the last phase change took place.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp phase_changed_at = 3;</code>
   * @return Whether the phaseChangedAt field is set.
   */
  boolean hasPhaseChangedAt();
  /**
   * <pre>
   * When the last phase change took place.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp phase_changed_at = 3;</code>
   * @return The phaseChangedAt.
   */
  Timestamp getPhaseChangedAt();
  /**
   * <pre>
   * When the last phase change took place.
   * </pre>
   *
   * <code>.google.protobuf.Timestamp phase_changed_at = 3;</code>
   */
  TimestampOrBuilder getPhaseChangedAtOrBuilder();
}
