package sql.v2;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopedObjectReference;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopedObjectReferenceOrBuilder;

/**
 * Read-only view over FunctionSpec or its builder. Comment, type, artifact, compute pool and both
 * statement references have has methods. Name, class name and language do not, so an unset value
 * reads as the empty default and cannot be told apart from one set to empty. Principals and
 * connection references are repeated with no presence: an empty list means none were given, and
 * every index must stay below the matching count.
 */
public interface FunctionSpecOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional string comment = 1;</code>
   * @return Whether the comment field is set.
   */
  boolean hasComment();
  /**
   * <code>optional string comment = 1;</code>
   * @return The comment.
   */
  String getComment();
  /**
   * <code>optional string comment = 1;</code>
   * @return The bytes for comment.
   */
  com.google.protobuf.ByteString
      getCommentBytes();

  /**
   * <code>optional string type = 2;</code>
   * @return Whether the type field is set.
   */
  boolean hasType();
  /**
   * <code>optional string type = 2;</code>
   * @return The type.
   */
  String getType();
  /**
   * <code>optional string type = 2;</code>
   * @return The bytes for type.
   */
  com.google.protobuf.ByteString
      getTypeBytes();

  /**
   * <code>optional string name = 3;</code>
   * @return The name.
   */
  String getName();
  /**
   * <code>optional string name = 3;</code>
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();

  /**
   * <code>optional string class_name = 4;</code>
   * @return The className.
   */
  String getClassName();
  /**
   * <code>optional string class_name = 4;</code>
   * @return The bytes for className.
   */
  com.google.protobuf.ByteString
      getClassNameBytes();

  /**
   * <code>optional string language = 5;</code>
   * @return The language.
   */
  String getLanguage();
  /**
   * <code>optional string language = 5;</code>
   * @return The bytes for language.
   */
  com.google.protobuf.ByteString
      getLanguageBytes();

  /**
   * <code>optional .io.confluent.controlplane.sds.Artifact artifact = 6;</code>
   * @return Whether the artifact field is set.
   */
  boolean hasArtifact();
  /**
   * <code>optional .io.confluent.controlplane.sds.Artifact artifact = 6;</code>
   * @return The artifact.
   */
  Artifact getArtifact();
  /**
   * <code>optional .io.confluent.controlplane.sds.Artifact artifact = 6;</code>
   */
  ArtifactOrBuilder getArtifactOrBuilder();

  /**
   * <code>repeated .io.confluent.controlplane.sds.PrincipalInfo principals = 7;</code>
   */
  java.util.List<PrincipalInfo> 
      getPrincipalsList();
  /**
   * <code>repeated .io.confluent.controlplane.sds.PrincipalInfo principals = 7;</code>
   */
  PrincipalInfo getPrincipals(int index);
  /**
   * <code>repeated .io.confluent.controlplane.sds.PrincipalInfo principals = 7;</code>
   */
  int getPrincipalsCount();
  /**
   * <code>repeated .io.confluent.controlplane.sds.PrincipalInfo principals = 7;</code>
   */
  java.util.List<? extends PrincipalInfoOrBuilder>
      getPrincipalsOrBuilderList();
  /**
   * <code>repeated .io.confluent.controlplane.sds.PrincipalInfo principals = 7;</code>
   */
  PrincipalInfoOrBuilder getPrincipalsOrBuilder(
      int index);

  /**
   * <code>optional .io.confluent.controlplane.sds.EnvironmentLocalObjectReference compute_pool_ref = 8;</code>
   * @return Whether the computePoolRef field is set.
   */
  boolean hasComputePoolRef();
  /**
   * <code>optional .io.confluent.controlplane.sds.EnvironmentLocalObjectReference compute_pool_ref = 8;</code>
   * @return The computePoolRef.
   */
  EnvironmentLocalObjectReference getComputePoolRef();
  /**
   * <code>optional .io.confluent.controlplane.sds.EnvironmentLocalObjectReference compute_pool_ref = 8;</code>
   */
  EnvironmentLocalObjectReferenceOrBuilder
      getComputePoolRefOrBuilder();

  /**
   * @return Whether the statementRef field is set.
   */
  boolean hasStatementRef();
  /**
   * @return The statementRef.
   */
  ObjectReference getStatementRef();
  /**
   * As with the other OrBuilder getters, calling this on a builder may return a nested builder
   * rather than a built message, so treat the result as read-only and call getStatementRef for a
   * value that will not change afterwards. The table API owner statement reference below is a
   * separate field of a different type, ScopedObjectReference, and this interface does not keep
   * the two in step.
   */
  ObjectReferenceOrBuilder getStatementRefOrBuilder();

  /**
   * <code>optional .io.confluent.resourcemanager.protobuf.meta.v1.ScopedObjectReference table_api_owner_statement_ref = 10;</code>
   * @return Whether the tableApiOwnerStatementRef field is set.
   */
  boolean hasTableApiOwnerStatementRef();
  /**
   * <code>optional .io.confluent.resourcemanager.protobuf.meta.v1.ScopedObjectReference table_api_owner_statement_ref = 10;</code>
   * @return The tableApiOwnerStatementRef.
   */
  ScopedObjectReference getTableApiOwnerStatementRef();
  /**
   * <code>optional .io.confluent.resourcemanager.protobuf.meta.v1.ScopedObjectReference table_api_owner_statement_ref = 10;</code>
   */
  ScopedObjectReferenceOrBuilder getTableApiOwnerStatementRefOrBuilder();

  /**
   * <code>repeated string connection_refs = 11;</code>
   * @return A list containing the connectionRefs.
   */
  java.util.List<String>
      getConnectionRefsList();
  /**
   * <code>repeated string connection_refs = 11;</code>
   * @return The count of connectionRefs.
   */
  int getConnectionRefsCount();
  /**
   * <code>repeated string connection_refs = 11;</code>
   * @param index The index of the element to return.
   * @return The connectionRefs at the given index.
   */
  String getConnectionRefs(int index);
  /**
   * <code>repeated string connection_refs = 11;</code>
   * @param index The index of the value to return.
   * @return The bytes of the connectionRefs at the given index.
   */
  com.google.protobuf.ByteString
      getConnectionRefsBytes(int index);
}
