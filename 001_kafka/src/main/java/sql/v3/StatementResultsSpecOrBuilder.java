package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopedObjectReference;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopedObjectReferenceOrBuilder;

public interface StatementResultsSpecOrBuilder extends
    // @@protoc_insertion_point(interface_extends:sql.v3.StatementResultsSpec)
    MessageOrBuilder {

  /**
   * <pre>
   * Statement schema. This field stores serialized org.apache.flink.table.api.ResolvedSchema.
   * </pre>
   *
   * <code>string schema = 1 [(.confluent.field_meta) = { ... }</code>
   * @return The schema.
   */
  String getSchema();
  /**
   * <pre>
   * Statement schema. This field stores serialized org.apache.flink.table.api.ResolvedSchema.
   * </pre>
   *
   * <code>string schema = 1 [(.confluent.field_meta) = { ... }</code>
   * @return The bytes for schema.
   */
  ByteString
      getSchemaBytes();

  /**
   * <pre>
   * Reference to the backing results.
   * </pre>
   *
   * <code>.general.EnvironmentLocalObjectReference ref = 2 [(.confluent.field_meta) = { ... }</code>
   * @return Whether the ref field is set.
   */
  boolean hasRef();
  /**
   * <pre>
   * Reference to the backing results.
   * </pre>
   *
   * <code>.general.EnvironmentLocalObjectReference ref = 2 [(.confluent.field_meta) = { ... }</code>
   * @return The ref.
   */
  EnvironmentLocalObjectReference getRef();
  /**
   * <pre>
   * Reference to the backing results.
   * </pre>
   *
   * <code>.general.EnvironmentLocalObjectReference ref = 2 [(.confluent.field_meta) = { ... }</code>
   */
  EnvironmentLocalObjectReferenceOrBuilder getRefOrBuilder();

  /**
   * <pre>
   * Reference to externally managed connections.
   * </pre>
   *
   * <code>repeated .general.EnvironmentLocalObjectReference connection_refs = 3;</code>
   */
  java.util.List<EnvironmentLocalObjectReference> 
      getConnectionRefsList();
  /**
   * <pre>
   * Reference to externally managed connections.
   * </pre>
   *
   * <code>repeated .general.EnvironmentLocalObjectReference connection_refs = 3;</code>
   */
  EnvironmentLocalObjectReference getConnectionRefs(int index);
  /**
   * <pre>
   * Reference to externally managed connections.
   * </pre>
   *
   * <code>repeated .general.EnvironmentLocalObjectReference connection_refs = 3;</code>
   */
  int getConnectionRefsCount();
  /**
   * <pre>
   * Reference to externally managed connections.
   * </pre>
   *
   * <code>repeated .general.EnvironmentLocalObjectReference connection_refs = 3;</code>
   */
  java.util.List<? extends EnvironmentLocalObjectReferenceOrBuilder>
      getConnectionRefsOrBuilderList();
  /**
   * <pre>
   * Reference to externally managed connections.
   * </pre>
   *
   * <code>repeated .general.EnvironmentLocalObjectReference connection_refs = 3;</code>
   */
  EnvironmentLocalObjectReferenceOrBuilder getConnectionRefsOrBuilder(
      int index);

  /**
   * <pre>
   * Operator ID of sql statement.
   * </pre>
   *
   * <code>string operator_id = 4 [(.confluent.field_meta) = { ... }</code>
   * @return The operatorId.
   */
  String getOperatorId();
  /**
   * <pre>
   * Operator ID of sql statement.
   * </pre>
   *
   * <code>string operator_id = 4 [(.confluent.field_meta) = { ... }</code>
   * @return The bytes for operatorId.
   */
  ByteString
      getOperatorIdBytes();

  /**
   * <pre>
   * The statement sql kind.
   * </pre>
   *
   * <code>string sql_kind = 5 [(.confluent.field_meta) = { ... }</code>
   * @return The sqlKind.
   */
  String getSqlKind();
  /**
   * <pre>
   * The statement sql kind.
   * </pre>
   *
   * <code>string sql_kind = 5 [(.confluent.field_meta) = { ... }</code>
   * @return The bytes for sqlKind.
   */
  ByteString
      getSqlKindBytes();

  /**
   * <pre>
   * Indicate whether the input table is bounded.
   * </pre>
   *
   * <code>bool is_bounded = 6 [(.confluent.field_meta) = { ... }</code>
   * @return The isBounded.
   */
  boolean getIsBounded();

  /**
   * <pre>
   * Indicate whether the input table is append-only.
   * </pre>
   *
   * <code>bool is_append_only = 7 [(.confluent.field_meta) = { ... }</code>
   * @return The isAppendOnly.
   */
  boolean getIsAppendOnly();

  /**
   * <pre>
   * Indicate which upsert columns keys are set of the input table.
   * </pre>
   *
   * <code>repeated int32 upsert_columns = 8 [(.confluent.field_meta) = { ... }</code>
   * @return A list containing the upsertColumns.
   */
  java.util.List<Integer> getUpsertColumnsList();
  /**
   * <pre>
   * Indicate which upsert columns keys are set of the input table.
   * </pre>
   *
   * <code>repeated int32 upsert_columns = 8 [(.confluent.field_meta) = { ... }</code>
   * @return The count of upsertColumns.
   */
  int getUpsertColumnsCount();
  /**
   * <pre>
   * Indicate which upsert columns keys are set of the input table.
   * </pre>
   *
   * <code>repeated int32 upsert_columns = 8 [(.confluent.field_meta) = { ... }</code>
   * @param index The index of the element to return.
   * @return The upsertColumns at the given index.
   */
  int getUpsertColumns(int index);

  /**
   * <pre>
   * OperationKind represents the kind of operation a statement performs.
   * XCreate, XAlter, XDrop(DiscardBackground|DiscardForeground),
   * XScale, XAssume, XNoop
   * </pre>
   *
   * <code>string operation_kind = 9 [(.confluent.field_meta) = { ... }</code>
   * @return The operationKind.
   */
  String getOperationKind();
  /**
   * <pre>
   * OperationKind represents the kind of operation a statement performs.
   * XCreate, XAlter, XDrop(DiscardBackground|DiscardForeground),
   * XScale, XAssume, XNoop
   * </pre>
   *
   * <code>string operation_kind = 9 [(.confluent.field_meta) = { ... }</code>
   * @return The bytes for operationKind.
   */
  ByteString
      getOperationKindBytes();

  /**
   * <pre>
   * Target for the destination resource.
   * </pre>
   *
   * <code>.workspace_manager.SQLPath target_resource = 10 [(.confluent.field_meta) = { ... }</code>
   * @return Whether the targetResource field is set.
   */
  boolean hasTargetResource();
  /**
   * <pre>
   * Target for the destination resource.
   * </pre>
   *
   * <code>.workspace_manager.SQLPath target_resource = 10 [(.confluent.field_meta) = { ... }</code>
   * @return The targetResource.
   */
  SQLPath getTargetResource();
  /**
   * <pre>
   * Target for the destination resource.
   * </pre>
   *
   * <code>.workspace_manager.SQLPath target_resource = 10 [(.confluent.field_meta) = { ... }</code>
   */
  SQLPathOrBuilder getTargetResourceOrBuilder();

  /**
   * <code>repeated .general.ScopedObjectReference ai_agent_refs = 11 [(.confluent.field_meta) = { ... }</code>
   */
  java.util.List<ScopedObjectReference> 
      getAiAgentRefsList();
  /**
   * <code>repeated .general.ScopedObjectReference ai_agent_refs = 11 [(.confluent.field_meta) = { ... }</code>
   */
  ScopedObjectReference getAiAgentRefs(int index);
  /**
   * <code>repeated .general.ScopedObjectReference ai_agent_refs = 11 [(.confluent.field_meta) = { ... }</code>
   */
  int getAiAgentRefsCount();
  /**
   * <code>repeated .general.ScopedObjectReference ai_agent_refs = 11 [(.confluent.field_meta) = { ... }</code>
   */
  java.util.List<? extends ScopedObjectReferenceOrBuilder>
      getAiAgentRefsOrBuilderList();
  /**
   * <code>repeated .general.ScopedObjectReference ai_agent_refs = 11 [(.confluent.field_meta) = { ... }</code>
   */
  ScopedObjectReferenceOrBuilder getAiAgentRefsOrBuilder(
      int index);

  /**
   * <code>repeated .sql.v3.AiAgentSystemTable ai_agent_system_tables = 12;</code>
   */
  java.util.List<AiAgentSystemTable> 
      getAiAgentSystemTablesList();
  /**
   * <code>repeated .sql.v3.AiAgentSystemTable ai_agent_system_tables = 12;</code>
   */
  AiAgentSystemTable getAiAgentSystemTables(int index);
  /**
   * <code>repeated .sql.v3.AiAgentSystemTable ai_agent_system_tables = 12;</code>
   */
  int getAiAgentSystemTablesCount();
  /**
   * <code>repeated .sql.v3.AiAgentSystemTable ai_agent_system_tables = 12;</code>
   */
  java.util.List<? extends AiAgentSystemTableOrBuilder>
      getAiAgentSystemTablesOrBuilderList();
  /**
   * <code>repeated .sql.v3.AiAgentSystemTable ai_agent_system_tables = 12;</code>
   */
  AiAgentSystemTableOrBuilder getAiAgentSystemTablesOrBuilder(
      int index);
}
