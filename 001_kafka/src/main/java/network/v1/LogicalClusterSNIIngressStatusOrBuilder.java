package network.v1;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ConditionOrBuilder;

import java.util.List;

/**
 * Read view of the ingress status. getConditionsList is empty, not null, when no conditions are
 * set. getConditions and getConditionsOrBuilder throw for indexes outside
 * 0..getConditionsCount()-1. The OrBuilder list lets builder-backed reads avoid building each
 * condition.
 */
public interface LogicalClusterSNIIngressStatusOrBuilder extends
    // @@protoc_insertion_point(interface_extends:network.v1.LogicalClusterSNIIngressStatus)
    MessageOrBuilder {

  /**
   * <code>repeated .io.confluent.resourcemanager.apis.meta.v1.Condition conditions = 1 [json_name = "conditions"];</code>
   */
  List<Condition> 
      getConditionsList();
  /**
   * <code>repeated .io.confluent.resourcemanager.apis.meta.v1.Condition conditions = 1 [json_name = "conditions"];</code>
   */
  Condition getConditions(int index);
  /**
   * <code>repeated .io.confluent.resourcemanager.apis.meta.v1.Condition conditions = 1 [json_name = "conditions"];</code>
   */
  int getConditionsCount();
  /**
   * <code>repeated .io.confluent.resourcemanager.apis.meta.v1.Condition conditions = 1 [json_name = "conditions"];</code>
   */
  List<? extends ConditionOrBuilder> 
      getConditionsOrBuilderList();
  /**
   * <code>repeated .io.confluent.resourcemanager.apis.meta.v1.Condition conditions = 1 [json_name = "conditions"];</code>
   */
  ConditionOrBuilder getConditionsOrBuilder(
      int index);
}
