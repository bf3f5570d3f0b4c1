package sql.v2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view over FunctionMetadata or its builder. Argument names, types and infos are three
 * separate repeated fields, and nothing here keeps their counts equal, so check each list's own
 * count before indexing it with a position taken from another. When read through a builder, the
 * OrBuilder accessors for infos may return nested builders, so copy with getArgumentInfos before
 * keeping an element. Return and accumulator types carry presence through their has methods. The
 * accumulator type is for aggregate functions, so expect it unset for others. Each bytes getter
 * gives the UTF-8 encoding of the matching string.
 */
public interface FunctionMetadataOrBuilder extends
    MessageOrBuilder {

  /**
   * <pre>
   * Argument names
   * </pre>
   *
   * <code>repeated string argument_names = 1;</code>
   * @return A list containing the argumentNames.
   */
  java.util.List<String>
      getArgumentNamesList();
  /**
   * <pre>
   * Argument names
   * </pre>
   *
   * <code>repeated string argument_names = 1;</code>
   * @return The count of argumentNames.
   */
  int getArgumentNamesCount();
  /**
   * <pre>
   * Argument names
   * </pre>
   *
   * <code>repeated string argument_names = 1;</code>
   * @param index The index of the element to return.
   * @return The argumentNames at the given index.
   */
  String getArgumentNames(int index);
  /**
   * <pre>
   * Argument names
   * </pre>
   *
   * <code>repeated string argument_names = 1;</code>
   * @param index The index of the value to return.
   * @return The bytes of the argumentNames at the given index.
   */
  com.google.protobuf.ByteString
      getArgumentNamesBytes(int index);

  /**
   * <pre>
   * Argument types
   * </pre>
   *
   * <code>repeated string argument_types = 2;</code>
   * @return A list containing the argumentTypes.
   */
  java.util.List<String>
      getArgumentTypesList();
  /**
   * <pre>
   * Argument types
   * </pre>
   *
   * <code>repeated string argument_types = 2;</code>
   * @return The count of argumentTypes.
   */
  int getArgumentTypesCount();
  /**
   * <pre>
   * Argument types
   * </pre>
   *
   * <code>repeated string argument_types = 2;</code>
   * @param index The index of the element to return.
   * @return The argumentTypes at the given index.
   */
  String getArgumentTypes(int index);
  /**
   * <pre>
   * Argument types
   * </pre>
   *
   * <code>repeated string argument_types = 2;</code>
   * @param index The index of the value to return.
   * @return The bytes of the argumentTypes at the given index.
   */
  com.google.protobuf.ByteString
      getArgumentTypesBytes(int index);

  /**
   * <pre>
   * Return type
   * </pre>
   *
   * <code>optional string return_type = 3;</code>
   * @return Whether the returnType field is set.
   */
  boolean hasReturnType();
  /**
   * <pre>
   * Return type
   * </pre>
   *
   * <code>optional string return_type = 3;</code>
   * @return The returnType.
   */
  String getReturnType();
  /**
   * <pre>
   * Return type
   * </pre>
   *
   * <code>optional string return_type = 3;</code>
   * @return The bytes for returnType.
   */
  com.google.protobuf.ByteString
      getReturnTypeBytes();

  /**
   * <pre>
   * Accumulator type for aggregate functions
   * </pre>
   *
   * <code>optional string accumulator_type = 4;</code>
   * @return Whether the accumulatorType field is set.
   */
  boolean hasAccumulatorType();
  /**
   * <pre>
   * Accumulator type for aggregate functions
   * </pre>
   *
   * <code>optional string accumulator_type = 4;</code>
   * @return The accumulatorType.
   */
  String getAccumulatorType();
  /**
   * <pre>
   * Accumulator type for aggregate functions
   * </pre>
   *
   * <code>optional string accumulator_type = 4;</code>
   * @return The bytes for accumulatorType.
   */
  com.google.protobuf.ByteString
      getAccumulatorTypeBytes();

  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionArgumentInfo argument_infos = 5;</code>
   */
  java.util.List<FunctionArgumentInfo> 
      getArgumentInfosList();
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionArgumentInfo argument_infos = 5;</code>
   */
  FunctionArgumentInfo getArgumentInfos(int index);
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionArgumentInfo argument_infos = 5;</code>
   */
  int getArgumentInfosCount();
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionArgumentInfo argument_infos = 5;</code>
   */
  java.util.List<? extends FunctionArgumentInfoOrBuilder>
      getArgumentInfosOrBuilderList();
  /**
   * <code>repeated .io.confluent.controlplane.sds.FunctionArgumentInfo argument_infos = 5;</code>
   */
  FunctionArgumentInfoOrBuilder getArgumentInfosOrBuilder(
      int index);
}
