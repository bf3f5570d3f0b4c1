package sql.v2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by the ModelDeploymentConfig message and its builder. Message-typed getters
 * return a default instance rather than null when unset, so check the has methods first.
 * maxOngoingRequests has explicit presence: getMaxOngoingRequests returns 0 when unset, and
 * hasMaxOngoingRequests is the only way to tell that apart from an explicit 0.
 */
public interface ModelDeploymentConfigOrBuilder extends
    // @@protoc_insertion_point(interface_extends:sql.v2.ModelDeploymentConfig)
    MessageOrBuilder {

  /**
   * <pre>
   * The autoscaling configuration for this deployment.
   * </pre>
   *
   * @return Whether the autoscalingConfig field is set.
   */
  boolean hasAutoscalingConfig();
  /**
   * <pre>
   * The autoscaling configuration for this deployment.
   * </pre>
   *
   * @return The autoscalingConfig.
   */
  AutoscalingConfig getAutoscalingConfig();
  /**
   * <pre>
   * The autoscaling configuration for this deployment.
   * </pre>
   */
  AutoscalingConfigOrBuilder getAutoscalingConfigOrBuilder();

  /**
   * <pre>
   * The maximum number of ongoing (concurrent) requests each replica can handle.
   * </pre>
   *
   * @return Whether the maxOngoingRequests field is set.
   */
  boolean hasMaxOngoingRequests();
  /**
   * <pre>
   * The maximum number of ongoing (concurrent) requests each replica can handle.
   * </pre>
   *
   * @return The maxOngoingRequests.
   */
  int getMaxOngoingRequests();

  /**
   * <pre>
   * Model configuration used by the model serving system to load the model
   * and to perform preprocessing and postprocessing.
   * </pre>
   *
   * @return Whether the modelConfig field is set.
   */
  boolean hasModelConfig();
  /**
   * <pre>
   * Model configuration used by the model serving system to load the model
   * and to perform preprocessing and postprocessing.
   * </pre>
   *
   * @return The modelConfig.
   */
  ModelConfig getModelConfig();
  /**
   * <pre>
   * Model configuration used by the model serving system to load the model
   * and to perform preprocessing and postprocessing.
   * </pre>
   */
  ModelConfigOrBuilder getModelConfigOrBuilder();
}
