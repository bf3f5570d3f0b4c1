package network.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;
import java.util.Map;

/**
 * Read view of the ingress spec. The string fields and publishNotReadyAddresses have no
 * has-method, so an unset value cannot be told apart from its default. getPorts(index) throws for
 * indexes outside 0..getPortsCount()-1. getSelectorOrThrow throws IllegalArgumentException for an
 * absent key, while getSelectorOrDefault returns the given default, which may be null. getSelector
 * is kept only as a deprecated alias of getSelectorMap.
 */
public interface LogicalClusterSNIIngressSpecOrBuilder extends
    // @@protoc_insertion_point(interface_extends:network.v1.LogicalClusterSNIIngressSpec)
    MessageOrBuilder {

  /**
   * <code>string physicalClusterId = 1 [json_name = "physicalClusterId"];</code>
   * @return The physicalClusterId.
   */
  String getPhysicalClusterId();
  /**
   * <code>string physicalClusterId = 1 [json_name = "physicalClusterId"];</code>
   * @return The bytes for physicalClusterId.
   */
  ByteString
      getPhysicalClusterIdBytes();

  /**
   * <code>repeated .network.v1.Port ports = 2 [json_name = "ports"];</code>
   */
  List<Port> 
      getPortsList();
  /**
   * <code>repeated .network.v1.Port ports = 2 [json_name = "ports"];</code>
   */
  Port getPorts(int index);
  /**
   * <code>repeated .network.v1.Port ports = 2 [json_name = "ports"];</code>
   */
  int getPortsCount();
  /**
   * <code>repeated .network.v1.Port ports = 2 [json_name = "ports"];</code>
   */
  List<? extends PortOrBuilder> 
      getPortsOrBuilderList();
  /**
   * <code>repeated .network.v1.Port ports = 2 [json_name = "ports"];</code>
   */
  PortOrBuilder getPortsOrBuilder(
      int index);

  /**
   * <code>map&lt;string, string&gt; selector = 3 [json_name = "selector"];</code>
   */
  int getSelectorCount();
  /**
   * <code>map&lt;string, string&gt; selector = 3 [json_name = "selector"];</code>
   */
  boolean containsSelector(
      String key);
  /**
   * Use {@link #getSelectorMap()} instead.
   */
  @Deprecated
  Map<String, String>
  getSelector();
  /**
   * <code>map&lt;string, string&gt; selector = 3 [json_name = "selector"];</code>
   */
  Map<String, String>
  getSelectorMap();
  /**
   * <code>map&lt;string, string&gt; selector = 3 [json_name = "selector"];</code>
   */

  /* nullable */
String getSelectorOrDefault(
      String key,
      /* nullable */
String defaultValue);
  /**
   * <code>map&lt;string, string&gt; selector = 3 [json_name = "selector"];</code>
   */

  String getSelectorOrThrow(
      String key);

  /**
   * <code>bool publishNotReadyAddresses = 4 [json_name = "publishNotReadyAddresses"];</code>
   * @return The publishNotReadyAddresses.
   */
  boolean getPublishNotReadyAddresses();

  /**
   * <code>string sniIngressClassName = 5 [json_name = "sniIngressClassName"];</code>
   * @return The sniIngressClassName.
   */
  String getSniIngressClassName();
  /**
   * <code>string sniIngressClassName = 5 [json_name = "sniIngressClassName"];</code>
   * @return The bytes for sniIngressClassName.
   */
  ByteString
      getSniIngressClassNameBytes();
}
