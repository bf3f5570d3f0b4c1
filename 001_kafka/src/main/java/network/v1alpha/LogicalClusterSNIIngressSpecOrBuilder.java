/*
 * Read-only view of an SNI ingress spec, implemented by both the message and its builder: a
 * physical cluster id, a repeated list of ports, a string-to-string selector map, a flag for
 * publishing not-ready addresses and an ingress class name.
 */
package network.v1alpha;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;
import java.util.Map;

public interface LogicalClusterSNIIngressSpecOrBuilder extends
    MessageOrBuilder {

  /**
   * @return The physicalClusterId.
   */
  String getPhysicalClusterId();
  /**
   * @return The bytes for physicalClusterId.
   */
  ByteString
      getPhysicalClusterIdBytes();

  List<Port> 
      getPortsList();
  Port getPorts(int index);
  int getPortsCount();
  List<? extends PortOrBuilder> 
      getPortsOrBuilderList();
  PortOrBuilder getPortsOrBuilder(
      int index);

  int getSelectorCount();
  boolean containsSelector(
      String key);
  @Deprecated
  Map<String, String>
  getSelector();
  Map<String, String>
  getSelectorMap();
  String getSelectorOrDefault(
      String key,
      String defaultValue);
  /**
   * Unlike getSelectorOrDefault, a missing key raises an exception instead of yielding a fallback
   * value.
   */
  String getSelectorOrThrow(
      String key);

  /**
   * @return The publishNotReadyAddresses.
   */
  boolean getPublishNotReadyAddresses();

  /**
   * @return The sniIngressClassName.
   */
  String getSniIngressClassName();
  /**
   * @return The bytes for sniIngressClassName.
   */
  ByteString
      getSniIngressClassNameBytes();
}
