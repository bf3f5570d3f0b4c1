package ray.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by ModelRuntime and its builder. Fields without a has-method cannot tell
 * unset apart from zero, false or empty.
 */
public interface ModelRuntimeOrBuilder
    extends
    // @@protoc_insertion_point(interface_extends:ray.v1.ModelRuntime)
    MessageOrBuilder {

  /**
   * @return The defaultOutputTokens.
   */
  int getDefaultOutputTokens();

  /**
   * @return Whether the gpuPercentage field is set.
   */
  boolean hasGpuPercentage();
  /**
   * @return The gpuPercentage.
   */
  double getGpuPercentage();

  /**
   * @return Whether the gpuGb field is set.
   */
  boolean hasGpuGb();
  /**
   * @return The gpuGb.
   */
  double getGpuGb();

  /**
   * @return The hasTokenizer.
   */
  boolean getHasTokenizer();

  /**
   * @return The maxInputTokens.
   */
  int getMaxInputTokens();

  /**
   * @return The needsGpu.
   */
  boolean getNeedsGpu();

  /**
   * @return Whether the ramRequired field is set.
   */
  boolean hasRamRequired();
  /**
   * @return The ramRequired.
   */
  long getRamRequired();

  /**
   * @return The runtimeType.
   */
  java.lang.String getRuntimeType();
  /**
   * @return The bytes for runtimeType.
   */
  ByteString
      getRuntimeTypeBytes();

  /**
   * @return Whether the timeseries field is set.
   */
  boolean hasTimeseries();
  /**
   * @return The timeseries.
   */
  ray.v1.TimeseriesConfig getTimeseries();
  /**
   * On a builder this can return the nested builder rather than a built copy, so changes made
   * through it may show up later.
   */
  ray.v1.TimeseriesConfigOrBuilder getTimeseriesOrBuilder();
}
