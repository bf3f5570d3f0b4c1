package sql.v2;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;
import java.util.Map;

public interface ModelRequestSpecOrBuilder extends
    // @@protoc_insertion_point(interface_extends:sql.v2.ModelRequestSpec)
    MessageOrBuilder {

  /**
   * <pre>
   * The model request operation to perform
   * </pre>
   *
   * @return The enum numeric value on the wire for operation.
   */
  int getOperationValue();
  /**
   * <pre>
   * The model request operation to perform
   * </pre>
   *
   * @return The operation.
   */
  ModelRequestSpec.ModelRequestOperation getOperation();

  /**
   * <pre>
   * The principals of the request
   * </pre>
   */
  List<PrincipalInfo>
      getPrincipalsList();
  /**
   * <pre>
   * The principals of the request
   * </pre>
   */
  PrincipalInfo getPrincipals(int index);
  /**
   * <pre>
   * The principals of the request
   * </pre>
   */
  int getPrincipalsCount();
  /**
   * <pre>
   * The principals of the request
   * </pre>
   */
  List<? extends PrincipalInfoOrBuilder>
      getPrincipalsOrBuilderList();
  /**
   * <pre>
   * The principals of the request
   * </pre>
   */
  PrincipalInfoOrBuilder getPrincipalsOrBuilder(
      int index);

  /**
   * <pre>
   * The environment that this model will belong to
   * </pre>
   *
   * @return The modelEnvironment.
   */
  String getModelEnvironment();
  /**
   * <pre>
   * The environment that this model will belong to
   * </pre>
   *
   * @return The bytes for modelEnvironment.
   */
  ByteString
      getModelEnvironmentBytes();

  /**
   * <pre>
   * The reference to the statement
   * </pre>
   *
   * @return Whether the statementRef field is set.
   */
  boolean hasStatementRef();
  /**
   * <pre>
   * The reference to the statement
   * </pre>
   *
   * @return The statementRef.
   */
  EnvironmentLocalObjectReference getStatementRef();
  /**
   * <pre>
   * The reference to the statement
   * </pre>
   */
  EnvironmentLocalObjectReferenceOrBuilder getStatementRefOrBuilder();

  /**
   * <pre>
   * The reference to the model
   * </pre>
   *
   * @return Whether the modelRef field is set.
   */
  boolean hasModelRef();
  /**
   * <pre>
   * The reference to the model
   * </pre>
   *
   * @return The modelRef.
   */
  EnvironmentLocalObjectReference getModelRef();
  /**
   * <pre>
   * The reference to the model
   * </pre>
   */
  EnvironmentLocalObjectReferenceOrBuilder getModelRefOrBuilder();

  /**
   * <pre>
   * The reference to the database
   * </pre>
   *
   * @return Whether the databaseRef field is set.
   */
  boolean hasDatabaseRef();
  /**
   * <pre>
   * The reference to the database
   * </pre>
   *
   * @return The databaseRef.
   */
  EnvironmentLocalObjectReference getDatabaseRef();
  /**
   * <pre>
   * The reference to the database
   * </pre>
   */
  EnvironmentLocalObjectReferenceOrBuilder getDatabaseRefOrBuilder();

  /**
   * <pre>
   * The reference to the compute pool for the model
   * </pre>
   *
   * @return Whether the computePoolRef field is set.
   */
  boolean hasComputePoolRef();
  /**
   * <pre>
   * The reference to the compute pool for the model
   * </pre>
   *
   * @return The computePoolRef.
   */
  EnvironmentLocalObjectReference getComputePoolRef();
  /**
   * <pre>
   * The reference to the compute pool for the model
   * </pre>
   */
  EnvironmentLocalObjectReferenceOrBuilder getComputePoolRefOrBuilder();

  /**
   * <pre>
   * The comment that documents this model object
   * </pre>
   *
   * @return The comment.
   */
  String getComment();
  /**
   * <pre>
   * The comment that documents this model object
   * </pre>
   *
   * @return The bytes for comment.
   */
  ByteString
      getCommentBytes();

  /**
   * <pre>
   * "Remote", "Native" etc.
   * </pre>
   *
   * @return The modelKind.
   */
  String getModelKind();
  /**
   * <pre>
   * "Remote", "Native" etc.
   * </pre>
   *
   * @return The bytes for modelKind.
   */
  ByteString
      getModelKindBytes();

  /**
   * <pre>
   * The model task type: clustering, classification, etc.
   * </pre>
   *
   * @return The modelTask.
   */
  String getModelTask();
  /**
   * <pre>
   * The model task type: clustering, classification, etc.
   * </pre>
   *
   * @return The bytes for modelTask.
   */
  ByteString
      getModelTaskBytes();

  /**
   * <pre>
   * The array of column that represent the input schema
   * </pre>
   */
  java.util.List<Column>
      getInputSchemaList();
  /**
   * <pre>
   * The array of column that represent the input schema
   * </pre>
   */
  Column getInputSchema(int index);
  /**
   * <pre>
   * The array of column that represent the input schema
   * </pre>
   */
  int getInputSchemaCount();
  /**
   * <pre>
   * The array of column that represent the input schema
   * </pre>
   */
  java.util.List<? extends ColumnOrBuilder>
      getInputSchemaOrBuilderList();
  /**
   * <pre>
   * The array of column that represent the input schema
   * </pre>
   */
  ColumnOrBuilder getInputSchemaOrBuilder(
      int index);

  /**
   * <pre>
   * The array of column that represent the output schema
   * </pre>
   */
  java.util.List<Column>
      getOutputSchemaList();
  /**
   * <pre>
   * The array of column that represent the output schema
   * </pre>
   */
  Column getOutputSchema(int index);
  /**
   * <pre>
   * The array of column that represent the output schema
   * </pre>
   */
  int getOutputSchemaCount();
  /**
   * <pre>
   * The array of column that represent the output schema
   * </pre>
   */
  java.util.List<? extends ColumnOrBuilder>
      getOutputSchemaOrBuilderList();
  /**
   * <pre>
   * The array of column that represent the output schema
   * </pre>
   */
  ColumnOrBuilder getOutputSchemaOrBuilder(
      int index);

  /**
   * <pre>
   * The options of the model
   * </pre>
   */
  int getOptionsCount();
  /**
   * <pre>
   * The options of the model
   * </pre>
   */
  boolean containsOptions(
      String key);
  /**
   * Use {@link #getOptionsMap()} instead.
   */
  @Deprecated
  Map<String, String>
  getOptions();
  /**
   * <pre>
   * The options of the model
   * </pre>
   */
  Map<String, String>
  getOptionsMap();
  /**
   * <pre>
   * The options of the model
   * </pre>
   */

  String getOptionsOrDefault(
      String key,
      String defaultValue);
  /**
   * <pre>
   * The options of the model
   * </pre>
   */

  String getOptionsOrThrow(
      String key);

  /**
   * <pre>
   * The version of the model.
   * </pre>
   *
   * @return The version.
   */
  String getVersion();
  /**
   * <pre>
   * The version of the model.
   * </pre>
   *
   * @return The bytes for version.
   */
  ByteString
      getVersionBytes();

  /**
   * <pre>
   * The default version of the model.
   * </pre>
   *
   * @return The defaultVersion.
   */
  String getDefaultVersion();
  /**
   * <pre>
   * The default version of the model.
   * </pre>
   *
   * @return The bytes for defaultVersion.
   */
  ByteString
      getDefaultVersionBytes();

  /**
   * <pre>
   * Ignore the check for existence of a model with the same name in the catalog
   * </pre>
   *
   * @return The ignoreExistenceCheck.
   */
  boolean getIgnoreExistenceCheck();

  /**
   * <pre>
   * The UID of the model object
   * </pre>
   *
   * @return The modelUid.
   */
  String getModelUid();
  /**
   * <pre>
   * The UID of the model object
   * </pre>
   *
   * @return The bytes for modelUid.
   */
  ByteString
      getModelUidBytes();

  /**
   * <pre>
   * The latest resource version of the model
   * </pre>
   *
   * @return The modelResourceVersion.
   */
  String getModelResourceVersion();
  /**
   * <pre>
   * The latest resource version of the model
   * </pre>
   *
   * @return The bytes for modelResourceVersion.
   */
  ByteString
      getModelResourceVersionBytes();

  /**
   * <pre>
   * The model artifact id
   * </pre>
   *
   * @return The modelArtifactId.
   */
  String getModelArtifactId();
  /**
   * <pre>
   * The model artifact id
   * </pre>
   *
   * @return The bytes for modelArtifactId.
   */
  ByteString
      getModelArtifactIdBytes();

  /**
   * <pre>
   * The model artifact version
   * </pre>
   *
   * @return The modelArtifactVersion.
   */
  String getModelArtifactVersion();
  /**
   * <pre>
   * The model artifact version
   * </pre>
   *
   * @return The bytes for modelArtifactVersion.
   */
  ByteString
      getModelArtifactVersionBytes();
}
