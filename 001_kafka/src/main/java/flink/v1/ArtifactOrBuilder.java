package flink.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read view shared by the Artifact message and its builder. Unset metadata, spec and status read
 * as default instances, so has* tells set from unset. getCellBytes gives the cell string as bytes.
 */
public interface ArtifactOrBuilder extends
    // @@protoc_insertion_point(interface_extends:flink.v1.Artifact)
    MessageOrBuilder {

  /**
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  /**
   * @return The metadata, or its builder.
   */
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * @return The cell.
   */
  java.lang.String getCell();
  /**
   * @return The bytes for cell.
   */
  ByteString
      getCellBytes();

  /**
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * @return The spec.
   */
  ArtifactSpec getSpec();
  /**
   * @return The spec, or its builder.
   */
  ArtifactSpecOrBuilder getSpecOrBuilder();

  /**
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * @return The status.
   */
  ArtifactStatus getStatus();
  /**
   * @return The status, or its builder.
   */
  ArtifactStatusOrBuilder getStatusOrBuilder();
}
