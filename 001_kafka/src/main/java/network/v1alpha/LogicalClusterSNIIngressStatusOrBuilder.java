/*
 * Read-only view of an SNI ingress status: a repeated list of conditions, readable from the
 * message or its builder.
 */
package network.v1alpha;

import com.google.protobuf.MessageOrBuilder;

import io.confluent.resourcemanager.protobuf.apis.meta.v1.Condition;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ConditionOrBuilder;

import java.util.List;

public interface LogicalClusterSNIIngressStatusOrBuilder extends
    MessageOrBuilder {

  List<Condition> 
      getConditionsList();
  /**
   * Index must lie between zero and getConditionsCount() minus one.
   */
  Condition getConditions(int index);
  int getConditionsCount();
  List<? extends ConditionOrBuilder> 
      getConditionsOrBuilderList();
  ConditionOrBuilder getConditionsOrBuilder(
      int index);
}
