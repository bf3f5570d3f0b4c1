package ray.v1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the message and its builder. Each has-method tells an unset field apart
 * from one holding its default.
 */
public interface ModelDeploymentConfigOrBuilder
    extends
    // @@protoc_insertion_point(interface_extends:ray.v1.ModelDeploymentConfig)
    MessageOrBuilder {

  /**
   * @return Whether the autoscalingConfig field is set.
   */
  boolean hasAutoscalingConfig();
  /**
   * @return The autoscalingConfig.
   */
  ray.v1.AutoscalingConfig getAutoscalingConfig();
  /**
   * On a builder this can return the nested builder itself, so reading needs no build step.
   */
  ray.v1.AutoscalingConfigOrBuilder getAutoscalingConfigOrBuilder();

  /**
   * @return Whether the maxOngoingRequests field is set.
   */
  boolean hasMaxOngoingRequests();
  /**
   * @return The maxOngoingRequests.
   */
  int getMaxOngoingRequests();

  /**
   * @return Whether the modelConfig field is set.
   */
  boolean hasModelConfig();
  /**
   * @return The modelConfig.
   */
  ray.v1.ModelConfig getModelConfig();
  ray.v1.ModelConfigOrBuilder getModelConfigOrBuilder();
}
