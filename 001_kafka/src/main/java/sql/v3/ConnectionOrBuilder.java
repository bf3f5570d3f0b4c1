package sql.v3;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMetaOrBuilder;

/**
 * Read access shared by a Connection message and its builder. All three fields are messages, so
 * each has a has-method, and an unset field's getter returns that type's default instance, not
 * null. The OrBuilder getters let a caller read a nested field on a builder without building it
 * first.
 */
public interface ConnectionOrBuilder extends
    // @@protoc_insertion_point(interface_extends:github.com.confluentinc.resource_manager.common_go.apis.sql.v3.Connection)
    MessageOrBuilder {

  /**
   * <code>.resourcemanager.meta.v1.ObjectMeta metadata = 1;</code>
   * @return Whether the metadata field is set.
   */
  boolean hasMetadata();
  /**
   * <code>.resourcemanager.meta.v1.ObjectMeta metadata = 1;</code>
   * @return The metadata.
   */
  ObjectMeta getMetadata();
  /**
   * <code>.resourcemanager.meta.v1.ObjectMeta metadata = 1;</code>
   */
  ObjectMetaOrBuilder getMetadataOrBuilder();

  /**
   * <code>.github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionSpec spec = 2;</code>
   * @return Whether the spec field is set.
   */
  boolean hasSpec();
  /**
   * <code>.github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionSpec spec = 2;</code>
   * @return The spec.
   */
  ConnectionSpec getSpec();
  /**
   * <code>.github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionSpec spec = 2;</code>
   */
  ConnectionSpecOrBuilder getSpecOrBuilder();

  /**
   * <code>.github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionStatus status = 3;</code>
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <code>.github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionStatus status = 3;</code>
   * @return The status.
   */
  ConnectionStatus getStatus();
  /**
   * <code>.github.com.confluentinc.resource_manager.common_go.apis.sql.v3.ConnectionStatus status = 3;</code>
   */
  ConnectionStatusOrBuilder getStatusOrBuilder();
}
