package sql.v2;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read-only view over a Function message or its builder. Metadata, spec and status are messages
 * with has methods, and their getters return a default instance rather than null when unset, so
 * check has before treating an empty spec or status as real data. Cell has no has method, so an
 * unset cell and one set to the default read the same.
 */
public interface FunctionOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional .io.confluent.resourcemanager.protobuf.meta.v1.ObjectMeta metadata = 1;</code>
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * <code>optional .io.confluent.resourcemanager.protobuf.meta.v1.ObjectMeta metadata = 1;</code>
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  /**
   * <code>optional .io.confluent.resourcemanager.protobuf.meta.v1.ObjectMeta metadata = 1;</code>
   */
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * <code>optional string cell = 2 [(.io.confluent.resourcemanager.protobuf.annotations.v1.default_value) = ""];</code>
   * @return The cell.
   */
  String getCell();
  /**
   * <code>optional string cell = 2 [(.io.confluent.resourcemanager.protobuf.annotations.v1.default_value) = ""];</code>
   * @return The bytes for cell.
   */
  com.google.protobuf.ByteString
      getCellBytes();

  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionSpec spec = 3;</code>
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionSpec spec = 3;</code>
   * @return The spec.
   */
  FunctionSpec getSpec();
  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionSpec spec = 3;</code>
   */
  FunctionSpecOrBuilder getSpecOrBuilder();

  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionStatus status = 4;</code>
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionStatus status = 4;</code>
   * @return The status.
   */
  FunctionStatus getStatus();
  /**
   * <code>optional .io.confluent.controlplane.sds.FunctionStatus status = 4;</code>
   */
  FunctionStatusOrBuilder getStatusOrBuilder();
}
