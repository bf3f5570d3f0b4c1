package sql.v2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the FunctionArgumentInfo message and its builder, so code that only
 * reads can accept either one. The four string fields have has methods, so an unset field can be
 * told apart from one set to an empty value; their getters return the empty default when unset.
 * Traits have no presence: an empty list means none were given, and an index outside zero to count
 * minus one throws IndexOutOfBoundsException.
 */
public interface FunctionArgumentInfoOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional string argument_name = 1;</code>
   * @return Whether the argumentName field is set.
   */
  boolean hasArgumentName();
  /**
   * <code>optional string argument_name = 1;</code>
   * @return The argumentName.
   */
  String getArgumentName();
  /**
   * <code>optional string argument_name = 1;</code>
   * @return The bytes for argumentName.
   */
  com.google.protobuf.ByteString
      getArgumentNameBytes();

  /**
   * <code>optional string argument_type = 2;</code>
   * @return Whether the argumentType field is set.
   */
  boolean hasArgumentType();
  /**
   * <code>optional string argument_type = 2;</code>
   * @return The argumentType.
   */
  String getArgumentType();
  /**
   * <code>optional string argument_type = 2;</code>
   * @return The bytes for argumentType.
   */
  com.google.protobuf.ByteString
      getArgumentTypeBytes();

  /**
   * <code>optional string argument_state_type = 3;</code>
   * @return Whether the argumentStateType field is set.
   */
  boolean hasArgumentStateType();
  /**
   * <code>optional string argument_state_type = 3;</code>
   * @return The argumentStateType.
   */
  String getArgumentStateType();
  /**
   * <code>optional string argument_state_type = 3;</code>
   * @return The bytes for argumentStateType.
   */
  com.google.protobuf.ByteString
      getArgumentStateTypeBytes();

  /**
   * <code>optional string argument_state_ttl = 4;</code>
   * @return Whether the argumentStateTtl field is set.
   */
  boolean hasArgumentStateTtl();
  /**
   * <code>optional string argument_state_ttl = 4;</code>
   * @return The argumentStateTtl.
   */
  String getArgumentStateTtl();
  /**
   * <code>optional string argument_state_ttl = 4;</code>
   * @return The bytes for argumentStateTtl.
   */
  com.google.protobuf.ByteString
      getArgumentStateTtlBytes();

  /**
   * <code>repeated string argument_traits = 5;</code>
   * @return A list containing the argumentTraits.
   */
  java.util.List<String>
      getArgumentTraitsList();
  /**
   * <code>repeated string argument_traits = 5;</code>
   * @return The count of argumentTraits.
   */
  int getArgumentTraitsCount();
  /**
   * <code>repeated string argument_traits = 5;</code>
   * @param index The index of the element to return.
   * @return The argumentTraits at the given index.
   */
  String getArgumentTraits(int index);
  /**
   * <code>repeated string argument_traits = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the argumentTraits at the given index.
   */
  com.google.protobuf.ByteString
      getArgumentTraitsBytes(int index);
}
