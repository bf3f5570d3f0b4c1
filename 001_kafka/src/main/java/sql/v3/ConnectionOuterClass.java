/*
 * Builds the protobuf file descriptor for six message types when the class loads, and stores a
 * descriptor plus a reflection accessor table for each in package-private static fields. The six
 * types are Connection, ConnectionStatus, ConnectionCondition, ConnectionSpec, SensitivePayload
 * and EncryptedPayloadProvider. The static initializer parses the embedded serialized descriptor
 * and links it against the meta types and Timestamp descriptors it depends on. It then picks out
 * each message type by its position and pairs it with its field names. Message classes in this
 * package read these static fields, and getDescriptor exposes the whole file.
 */
package sql.v3;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.TimestampProto;

public final class ConnectionOuterClass {
  /**
   * The class only holds static state, so the private constructor prevents instances.
   */
  private ConnectionOuterClass() {}
  /**
   * The schema declares no extensions, so registration leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subclass of ExtensionRegistryLite, so the cast always succeeds and this
   * overload does exactly what the lite one does, which is nothing.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of Connection, the message at index 0 of the file; its accessor table below lets
   * reflective get, set and has calls reach the metadata, spec and status fields.
   */
  static final Descriptors.Descriptor
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_Connection_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_Connection_fieldAccessorTable;
  /**
   * Descriptor of ConnectionStatus, the message at index 1, whose only field is a repeated list of
   * conditions.
   */
  static final Descriptors.Descriptor
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionStatus_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionStatus_fieldAccessorTable;
  /**
   * Descriptor of ConnectionCondition, the message at index 2, carrying type, status, last
   * transition time, reason and message.
   */
  static final Descriptors.Descriptor
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionCondition_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionCondition_fieldAccessorTable;
  /**
   * Descriptor of ConnectionSpec, the message at index 3, carrying connection type, endpoint,
   * comment and auth data.
   */
  static final Descriptors.Descriptor
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionSpec_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionSpec_fieldAccessorTable;
  /**
   * Descriptor of SensitivePayload, the message at index 4, holding one optional provider field.
   */
  static final Descriptors.Descriptor
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_SensitivePayload_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_SensitivePayload_fieldAccessorTable;
  /**
   * Descriptor of EncryptedPayloadProvider, the message at index 5, holding a single payload
   * field.
   */
  static final Descriptors.Descriptor
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_EncryptedPayloadProvider_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_EncryptedPayloadProvider_fieldAccessorTable;

  /**
   * The static initializer has run before any static method can be called, so this never returns
   * an unset descriptor once the class is initialized.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * The static initializer assigns this exactly once and then uses it to look up every message
   * type.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // The version check runs first, so an incompatible protobuf runtime fails class initialization
    // before any descriptor parsing is attempted.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      29,
      4,
      "",
      ConnectionOuterClass.class.getName());
    // The serialized descriptor is split into concatenated literals. The message order and field
    // layout it encodes must agree with the indices and name arrays used below.
    String[] descriptorData = {
      "\n\023v3/Connection.proto\022>github.com.conflu" +
      "entinc.resource_manager.common_go.apis.s" +
      "ql.v3\032\030apis/meta/v1/types.proto\032\037google/" +
      "protobuf/timestamp.proto\"\233\002\n\nConnection\022" +
      "?\n\010metadata\030\001 \001(\0132#.resourcemanager.meta" +
      ".v1.ObjectMetaR\010metadata\022b\n\004spec\030\002 \001(\0132" +
      "N.github.com.confluentinc.resource_manag" +
      "er.common_go.apis.sql.v3.ConnectionSpecR" +
      "\004spec\022h\n\006status\030\003 \001(\0132P.github.com.confl" +
      "uentinc.resource_manager.common_go.apis." +
      "sql.v3.ConnectionStatusR\006status\"\207\001\n\020Conn" +
      "ectionStatus\022s\n\nconditions\030\001 \003(\0132S.githu" +
      "b.com.confluentinc.resource_manager.comm" +
      "on_go.apis.sql.v3.ConnectionConditionR\nc" +
      "onditions\"\301\001\n\023ConnectionCondition\022\022\n\004typ" +
      "e\030\001 \001(\tR\004type\022\026\n\006status\030\002 \001(\tR\006status\022L\n" +
      "\024last_transition_time\030\003 \001(\0132\032.google.pro" +
      "tobuf.TimestampR\022lastTransitionTime\022\026\n\006r" +
      "eason\030\004 \001(\tR\006reason\022\030\n\007message\030\005 \001(\tR\007me" +
      "ssage\"\336\001\n\016ConnectionSpec\022\'\n\017connection_t" +
      "ype\030\001 \001(\tR\016connectionType\022\032\n\010endpoint\030\002 \001" +
      "(\tR\010endpoint\022\030\n\007comment\030\003 \001(\tR\007comment\022m\n" +
      "\tauth_data\030\004 \001(\0132P.github.com.confluenti" +
      "nc.resource_manager.common_go.apis.sql.v" +
      "3.SensitivePayloadR\010authData\"\317\001\n\020Sensiti" +
      "vePayload\022\233\001\n\032encrypted_payload_provider" +
      "\030\001 \001(\0132X.github.com.confluentinc.resourc" +
      "e_manager.common_go.apis.sql.v3.Encrypte" +
      "dPayloadProviderH\000R\030encryptedPayloadProv" +
      "ider\210\001\001B\035\n\033_encrypted_payload_provider\"4" +
      "\n\030EncryptedPayloadProvider\022\030\n\007payload\030\001 " +
      "\001(\014R\007payloadBN\n\006sql.v3P\001ZBgithub.com/conf" +
      "luentinc/resource-manager/common-go/apis" +
      "2crd/sql/v3b\006proto3"
    };
    // The dependencies are passed as already built file descriptors, so fields that refer to
    // ObjectMeta and Timestamp resolve to those types.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          io.confluent.resourcemanager.protobuf.apis.meta.v1.Types.getDescriptor(),
          TimestampProto.getDescriptor(),
        });
    // Message types are indexed in declaration order. If messages in the schema are added or
    // reordered, every get(n) below has to shift with them.
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_Connection_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name is the camel-case base from which accessor method names such as getMetadata and
    // hasMetadata are formed. The order matches the fields' declaration order in the descriptor.
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_Connection_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_Connection_descriptor,
        new String[] { "Metadata", "Spec", "Status", });
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionStatus_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionStatus_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionStatus_descriptor,
        new String[] { "Conditions", });
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionCondition_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // The five names line up with the condition's fields numbered 1 to 5.
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionCondition_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionCondition_descriptor,
        new String[] { "Type", "Status", "LastTransitionTime", "Reason", "Message", });
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionSpec_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionSpec_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_ConnectionSpec_descriptor,
        new String[] { "ConnectionType", "Endpoint", "Comment", "AuthData", });
    // The single optional field still needs only its own name here; its presence tracking comes
    // from the descriptor.
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_SensitivePayload_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_SensitivePayload_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_SensitivePayload_descriptor,
        new String[] { "EncryptedPayloadProvider", });
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_EncryptedPayloadProvider_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_EncryptedPayloadProvider_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_github_com_confluentinc_resource_manager_common_go_apis_sql_v3_EncryptedPayloadProvider_descriptor,
        new String[] { "Payload", });
    // Runs only after every descriptor and accessor table has been assigned, so feature resolution
    // sees the complete file.
    descriptor.resolveAllFeaturesImmutable();
    // These calls return values that are discarded. Their effect is to make sure the classes of
    // the meta types and Timestamp dependencies are initialized once this initializer completes.
    io.confluent.resourcemanager.protobuf.apis.meta.v1.Types.getDescriptor();
    TimestampProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
