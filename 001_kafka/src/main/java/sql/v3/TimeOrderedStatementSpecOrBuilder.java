package sql.v3;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

// @@protoc_insertion_point(interface_extends:sql.v3.TimeOrderedStatementSpec)
public interface TimeOrderedStatementSpecOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * The reference to the source Statement
   * </pre>
   *
   * <code>.general.LocalObjectReference statement_ref = 1;</code>
   * @return Whether the statementRef field is set.
   */
  boolean hasStatementRef();
  /**
   * <pre>
   * The reference to the source Statement
   * </pre>
   *
   * <code>.general.LocalObjectReference statement_ref = 1;</code>
   * @return The statementRef.
   */
  LocalObjectReference getStatementRef();
  /**
   * <pre>
   * The reference to the source Statement
   * </pre>
   *
   * <code>.general.LocalObjectReference statement_ref = 1;</code>
   */
  LocalObjectReferenceOrBuilder getStatementRefOrBuilder();

  /**
   * <pre>
   * The reference to the compute pool the statement is running on.
   * </pre>
   *
   * <code>.general.LocalObjectReference compute_pool_ref = 2;</code>
   * @return Whether the computePoolRef field is set.
   */
  boolean hasComputePoolRef();
  /**
   * <pre>
   * The reference to the compute pool the statement is running on.
   * </pre>
   *
   * <code>.general.LocalObjectReference compute_pool_ref = 2;</code>
   * @return The computePoolRef.
   */
  LocalObjectReference getComputePoolRef();
  /**
   * <pre>
   * The reference to the compute pool the statement is running on.
   * </pre>
   *
   * <code>.general.LocalObjectReference compute_pool_ref = 2;</code>
   */
  LocalObjectReferenceOrBuilder getComputePoolRefOrBuilder();

  /**
   * <pre>
   * Authorized principals/tenants.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 3;</code>
   */
  java.util.List<PrincipalInfo> 
      getPrincipalsList();
  /**
   * <pre>
   * Authorized principals/tenants.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 3;</code>
   */
  PrincipalInfo getPrincipals(int index);
  /**
   * <pre>
   * Authorized principals/tenants.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 3;</code>
   */
  int getPrincipalsCount();
  /**
   * <pre>
   * Authorized principals/tenants.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 3;</code>
   */
  java.util.List<? extends PrincipalInfoOrBuilder>
      getPrincipalsOrBuilderList();
  /**
   * <pre>
   * Authorized principals/tenants.
   * </pre>
   *
   * <code>repeated .sql.PrincipalInfo principals = 3;</code>
   */
  PrincipalInfoOrBuilder getPrincipalsOrBuilder(
      int index);

  /**
   * <pre>
   * The principal which created the resource.
   * </pre>
   *
   * <code>.sql.PrincipalInfo principal = 4;</code>
   * @return Whether the principal field is set.
   */
  boolean hasPrincipal();
  /**
   * <pre>
   * The principal which created the resource.
   * </pre>
   *
   * <code>.sql.PrincipalInfo principal = 4;</code>
   * @return The principal.
   */
  PrincipalInfo getPrincipal();
  /**
   * <pre>
   * The principal which created the resource.
   * </pre>
   *
   * <code>.sql.PrincipalInfo principal = 4;</code>
   */
  PrincipalInfoOrBuilder getPrincipalOrBuilder();

  /**
   * <code>string sql_kind = 5;</code>
   * @return The sqlKind.
   */
  String getSqlKind();
  /**
   * <code>string sql_kind = 5;</code>
   * @return The bytes for sqlKind.
   */
  ByteString
      getSqlKindBytes();

  /**
   * <pre>
   * The account type of this statement.
   * </pre>
   *
   * <code>string account_type = 6;</code>
   * @return The accountType.
   */
  String getAccountType();
  /**
   * <pre>
   * The account type of this statement.
   * </pre>
   *
   * <code>string account_type = 6;</code>
   * @return The bytes for accountType.
   */
  ByteString
      getAccountTypeBytes();

  /**
   * <pre>
   * The execution mode of the statement.
   * </pre>
   *
   * <code>string execution_mode = 7;</code>
   * @return The executionMode.
   */
  String getExecutionMode();
  /**
   * <pre>
   * The execution mode of the statement.
   * </pre>
   *
   * <code>string execution_mode = 7;</code>
   * @return The bytes for executionMode.
   */
  ByteString
      getExecutionModeBytes();
}
