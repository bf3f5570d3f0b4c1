package sql.v2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Name has no has method, so an unset name reads as the empty default.
 */
public interface LocalObjectReferenceOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>string name = 1;</code>
   * @return The name.
   */
  String getName();
  /**
   * <code>string name = 1;</code>
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
