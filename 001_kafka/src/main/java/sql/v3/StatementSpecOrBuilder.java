package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

// @@protoc_insertion_point(interface_extends:sql.v3.StatementSpec)
public interface StatementSpecOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>string sql_statement = 1 [(.confluent.field_meta) = { ... }</code>
   * @return The sqlStatement.
   */
  String getSqlStatement();
  /**
   * <code>string sql_statement = 1 [(.confluent.field_meta) = { ... }</code>
   * @return The bytes for sqlStatement.
   */
  ByteString
      getSqlStatementBytes();

  /**
   * <pre>
   * CC properties. Freeform map of properties for the statement.
   * </pre>
   *
   * <code>map&lt;string, string&gt; properties = 2;</code>
   */
  int getPropertiesCount();
  /**
   * <pre>
   * CC properties. Freeform map of properties for the statement.
   * </pre>
   *
   * <code>map&lt;string, string&gt; properties = 2;</code>
   */
  boolean containsProperties(
      String key);
  /**
   * Use {@link #getPropertiesMap()} instead.
   */
  @Deprecated
  java.util.Map<String, String>
  getProperties();
  /**
   * <pre>
   * CC properties. Freeform map of properties for the statement.
   * </pre>
   *
   * <code>map&lt;string, string&gt; properties = 2;</code>
   */
  java.util.Map<String, String>
  getPropertiesMap();
  /**
   * <pre>
   * CC properties. Freeform map of properties for the statement.
   * </pre>
   *
   * <code>map&lt;string, string&gt; properties = 2;</code>
   */

  String getPropertiesOrDefault(
      String key,
      String defaultValue);
  /**
   * <pre>
   * CC properties. Freeform map of properties for the statement.
   * </pre>
   *
   * <code>map&lt;string, string&gt; properties = 2;</code>
   */

  String getPropertiesOrThrow(
      String key);

  /**
   * <pre>
   * Reference to the Compute Pool running this statement.
   * </pre>
   *
   * <code>.general.EnvironmentLocalObjectReference compute_pool_ref = 3 [(.confluent.field_meta) = { ... }</code>
   * @return Whether the computePoolRef field is set.
   */
  boolean hasComputePoolRef();
  /**
   * <pre>
   * Reference to the Compute Pool running this statement.
   * </pre>
   *
   * <code>.general.EnvironmentLocalObjectReference compute_pool_ref = 3 [(.confluent.field_meta) = { ... }</code>
   * @return The computePoolRef.
   */
  EnvironmentLocalObjectReference getComputePoolRef();
  /**
   * <pre>
   * Reference to the Compute Pool running this statement.
   * </pre>
   *
   * <code>.general.EnvironmentLocalObjectReference compute_pool_ref = 3 [(.confluent.field_meta) = { ... }</code>
   */
  EnvironmentLocalObjectReferenceOrBuilder getComputePoolRefOrBuilder();

  /**
   * <pre>
   * Authorized information.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 4 [(.confluent.field_meta) = { ... }</code>
   */
  java.util.List<PrincipalInfo> 
      getPrincipalsList();
  /**
   * <pre>
   * Authorized information.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 4 [(.confluent.field_meta) = { ... }</code>
   */
  PrincipalInfo getPrincipals(int index);
  /**
   * <pre>
   * Authorized information.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 4 [(.confluent.field_meta) = { ... }</code>
   */
  int getPrincipalsCount();
  /**
   * <pre>
   * Authorized information.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 4 [(.confluent.field_meta) = { ... }</code>
   */
  java.util.List<? extends PrincipalInfoOrBuilder>
      getPrincipalsOrBuilderList();
  /**
   * <pre>
   * Authorized information.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 4 [(.confluent.field_meta) = { ... }</code>
   */
  PrincipalInfoOrBuilder getPrincipalsOrBuilder(
      int index);

  /**
   * <pre>
   * Desired stopped state of this statement.
   * </pre>
   *
   * <code>bool stopped = 5 [(.confluent.field_meta) = { ... }</code>
   * @return The stopped.
   */
  boolean getStopped();

  /**
   * <pre>
   * Execution mode of this statement, which distinguishes between different types of queries.
   * </pre>
   *
   * <code>string execution_mode = 6 [(.confluent.field_meta) = { ... }</code>
   * @return The executionMode.
   */
  String getExecutionMode();
  /**
   * <pre>
   * Execution mode of this statement, which distinguishes between different types of queries.
   * </pre>
   *
   * <code>string execution_mode = 6 [(.confluent.field_meta) = { ... }</code>
   * @return The bytes for executionMode.
   */
  ByteString
      getExecutionModeBytes();

  /**
   * <pre>
   * Reference to the materialized table backed by this statement.
   * </pre>
   *
   * <code>.general.LocalObjectReference materialized_table_ref = 7 [(.confluent.field_meta) = { ... }</code>
   * @return Whether the materializedTableRef field is set.
   */
  boolean hasMaterializedTableRef();
  /**
   * <pre>
   * Reference to the materialized table backed by this statement.
   * </pre>
   *
   * <code>.general.LocalObjectReference materialized_table_ref = 7 [(.confluent.field_meta) = { ... }</code>
   * @return The materializedTableRef.
   */
  LocalObjectReference getMaterializedTableRef();
  /**
   * <pre>
   * Reference to the materialized table backed by this statement.
   * </pre>
   *
   * <code>.general.LocalObjectReference materialized_table_ref = 7 [(.confluent.field_meta) = { ... }</code>
   */
  LocalObjectReferenceOrBuilder getMaterializedTableRefOrBuilder();

  /**
   * <pre>
   * If this field is true, this statement has been started because of another statement.
   * This statement is not started explicitly by the user but rather because some results are required.
   * </pre>
   *
   * <code>bool system_generated = 8 [(.confluent.field_meta) = { ... }</code>
   * @return The systemGenerated.
   */
  boolean getSystemGenerated();
}
