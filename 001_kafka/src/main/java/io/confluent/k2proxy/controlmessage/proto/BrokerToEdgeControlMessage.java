/*
 * Defines an immutable protobuf message whose payload is a oneof with three mutually exclusive
 * message choices: a tenant policy bundle (field 1), a tenant context (field 2) and a
 * schema-validation tenant context (field 3). A mutable Builder assembles the message. The active
 * choice is stored as the pair payloadCase_ (0 to 3) and payload_, and every getter, writer,
 * equals and hashCode branch on that number. Incoming bytes go through the static parseFrom
 * overloads to PARSER, which drives Builder.mergeFrom over the wire tags; buildPartial then copies
 * the builder's oneof state into a new message. Outgoing data goes through getSerializedSize and
 * writeTo, which emit only the active field followed by any retained unknown fields, while
 * descriptor lookups are delegated to the ControlMessage class.
 */
package io.confluent.k2proxy.controlmessage.proto;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import io.confluent.k2proxy.policy.proto.TenantPolicyBundle;
import io.confluent.k2proxy.policy.proto.TenantPolicyBundleOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 *
 *
 * <pre>
 * Payload from broker to edge
 * </pre>
 *
 * Protobuf type {@code io.confluent.k2proxy.controlmessage.BrokerToEdgeControlMessage}
 */
public final class BrokerToEdgeControlMessage extends GeneratedMessage
    implements
    // @@protoc_insertion_point(message_implements:io.confluent.k2proxy.controlmessage.BrokerToEdgeControlMessage)
    BrokerToEdgeControlMessageOrBuilder {
  /**
   * Fixed serialization id, since the class is Serializable through its protobuf base class.
   */
  private static final long serialVersionUID = 0L;

  static {
    // Runs at class load and checks the protobuf runtime on the classpath against the given major,
    // minor and patch numbers, throwing if the runtime cannot support this class, so a mismatch
    // fails at startup instead of during parsing.
    RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 34,
        /* patch= */ 0,
        /* suffix= */ "",
        "BrokerToEdgeControlMessage");
  }

  // Use BrokerToEdgeControlMessage.newBuilder() to construct.
  private BrokerToEdgeControlMessage(GeneratedMessage.Builder<?> builder) {
    // The base constructor takes the builder's unknown fields; buildPartialOneofs fills
    // payloadCase_ and payload_ afterwards.
    super(builder);
  }

  /**
   * Used only to create DEFAULT_INSTANCE; payloadCase_ stays 0, so every getter on that instance
   * returns the default sub-message.
   */
  private BrokerToEdgeControlMessage() {}

  /**
   * Static descriptor lookup, also used by hashCode to seed the hash with the message type.
   */
  public static final Descriptors.Descriptor getDescriptor() {
    return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_BrokerToEdgeControlMessage_descriptor;
  }

  @Override
  public Descriptors.Descriptor getDescriptorForType() {
    return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_BrokerToEdgeControlMessage_descriptor;
  }

  @Override
  protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its Builder
    // on first use; later calls reuse the same table.
    return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_BrokerToEdgeControlMessage_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            BrokerToEdgeControlMessage.class, Builder.class);
  }

  /**
   * Number of the active oneof field: 0 means none, and 1 to 3 match the field numbers; it decides
   * which type payload_ is cast to.
   */
  private int payloadCase_ = 0;
  /**
   * Holds the single active sub-message, or null when none is set; the suppression is needed
   * because Object is not declared Serializable.
   */
  @SuppressWarnings("serial")
  private Object payload_;

  /**
   * Names the active oneof branch; each constant carries its wire field number, with 0 meaning
   * unset.
   */
  public enum PayloadCase
      implements Internal.EnumLite,
          AbstractMessageLite.InternalOneOfEnum {
    TENANT_POLICY_BUNDLE(1),
    TENANT_CONTEXT(2),
    SCHEMA_VALIDATION_TENANT_CONTEXT(3),
    PAYLOAD_NOT_SET(0);

    private final int value;

    private PayloadCase(int value) {
      this.value = value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static PayloadCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Maps a stored number to its constant and returns null for anything outside 0 to 3.
     */
    public static PayloadCase forNumber(int value) {
      switch (value) {
        case 0:
          return PAYLOAD_NOT_SET;
        case 1:
          return TENANT_POLICY_BUNDLE;
        case 2:
          return TENANT_CONTEXT;
        case 3:
          return SCHEMA_VALIDATION_TENANT_CONTEXT;
        default:
          return null;
      }
    }

    @Override
    public int getNumber() {
      return this.value;
    }
  }

  @Override
  public PayloadCase getPayloadCase() {
    // Never null here, because payloadCase_ is only ever assigned 0 to 3 in this class.
    return PayloadCase.forNumber(payloadCase_);
  }

  /**
   * Wire field numbers of the three branches; hashCode mixes them in so that equal-looking
   * sub-messages under different branches hash differently.
   */
  public static final int TENANT_POLICY_BUNDLE_FIELD_NUMBER = 1;

  /**
   *
   *
   * <pre>
   * Policy update
   * </pre>
   *
   * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
   *
   * @return Whether the tenantPolicyBundle field is set.
   */
  @Override
  public boolean hasTenantPolicyBundle() {
    // True only while field 1 is the active branch; selecting another branch in the builder makes
    // this false.
    return payloadCase_ == 1;
  }

  /**
   *
   *
   * <pre>
   * Policy update
   * </pre>
   *
   * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
   *
   * @return The tenantPolicyBundle.
   */
  @Override
  public TenantPolicyBundle getTenantPolicyBundle() {
    // Falls back to the shared default instance instead of null, so callers must use
    // hasTenantPolicyBundle to tell an unset field from an empty one.
    if (payloadCase_ == 1) {
      return (TenantPolicyBundle) payload_;
    }
    return TenantPolicyBundle.getDefaultInstance();
  }

  /**
   *
   *
   * <pre>
   * Policy update
   * </pre>
   *
   * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
   */
  @Override
  public TenantPolicyBundleOrBuilder getTenantPolicyBundleOrBuilder() {
    // On the immutable message the sub-message itself serves as the OrBuilder view, so the same
    // cast and fallback as the plain getter apply.
    if (payloadCase_ == 1) {
      return (TenantPolicyBundle) payload_;
    }
    return TenantPolicyBundle.getDefaultInstance();
  }

  public static final int TENANT_CONTEXT_FIELD_NUMBER = 2;

  /**
   *
   *
   * <pre>
   * Tenant Context
   * </pre>
   *
   * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
   *
   * @return Whether the tenantContext field is set.
   */
  @Override
  public boolean hasTenantContext() {
    // Each has-method tests only the case number, never payload_ itself.
    return payloadCase_ == 2;
  }

  /**
   *
   *
   * <pre>
   * Tenant Context
   * </pre>
   *
   * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
   *
   * @return The tenantContext.
   */
  @Override
  public TenantContext getTenantContext() {
    // The cast is safe only because payload_ is always stored with a matching case number.
    if (payloadCase_ == 2) {
      return (TenantContext) payload_;
    }
    return TenantContext.getDefaultInstance();
  }

  /**
   *
   *
   * <pre>
   * Tenant Context
   * </pre>
   *
   * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
   */
  @Override
  public TenantContextOrBuilder getTenantContextOrBuilder() {
    if (payloadCase_ == 2) {
      return (TenantContext) payload_;
    }
    return TenantContext.getDefaultInstance();
  }

  public static final int SCHEMA_VALIDATION_TENANT_CONTEXT_FIELD_NUMBER = 3;

  /**
   *
   *
   * <pre>
   * Schema Validation Tenant Context
   * </pre>
   *
   * <
   * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
   *
   * @return Whether the schemaValidationTenantContext field is set.
   */
  @Override
  public boolean hasSchemaValidationTenantContext() {
    // Exactly one of the three has-methods can be true at a time, or none at all.
    return payloadCase_ == 3;
  }

  /**
   *
   *
   * <pre>
   * Schema Validation Tenant Context
   * </pre>
   *
   * <
   * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
   *
   * @return The schemaValidationTenantContext.
   */
  @Override
  public SchemaValidationTenantContext getSchemaValidationTenantContext() {
    // Returns the default instance whenever field 3 is inactive, including when field 1 or 2 holds
    // data.
    if (payloadCase_ == 3) {
      return (SchemaValidationTenantContext) payload_;
    }
    return SchemaValidationTenantContext.getDefaultInstance();
  }

  /**
   *
   *
   * <pre>
   * Schema Validation Tenant Context
   * </pre>
   *
   * <
   * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
   */
  @Override
  public SchemaValidationTenantContextOrBuilder getSchemaValidationTenantContextOrBuilder() {
    if (payloadCase_ == 3) {
      return (SchemaValidationTenantContext) payload_;
    }
    return SchemaValidationTenantContext.getDefaultInstance();
  }

  /**
   * Tri-state cache: -1 means not yet computed, 0 false and 1 true.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    // No field here is required, so the first check stores 1 and every later call returns true at
    // once; the value 0 is never written in this class.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Only the branch matching payloadCase_ is written, so at most one of fields 1 to 3 appears on
    // the wire, each as a length-delimited record.
    if (payloadCase_ == 1) {
      output.writeMessage(1, (TenantPolicyBundle) payload_);
    }
    if (payloadCase_ == 2) {
      output.writeMessage(2, (TenantContext) payload_);
    }
    if (payloadCase_ == 3) {
      output.writeMessage(3, (SchemaValidationTenantContext) payload_);
    }
    // Unknown fields retained from parsing are re-emitted last, so data this type does not
    // recognize survives a parse and write round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1 in the base class; because the message is immutable, the first
    // computed size is cached and reused.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (payloadCase_ == 1) {
      // computeMessageSize counts the tag, the length varint and the nested bytes; for fields 1 to
      // 3 the tag takes one byte.
      size += CodedOutputStream.computeMessageSize(1, (TenantPolicyBundle) payload_);
    }
    if (payloadCase_ == 2) {
      size += CodedOutputStream.computeMessageSize(2, (TenantContext) payload_);
    }
    if (payloadCase_ == 3) {
      size += CodedOutputStream.computeMessageSize(3, (SchemaValidationTenantContext) payload_);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // A value of another type is handed to the superclass comparison instead of being answered
    // false directly.
    if (!(obj instanceof BrokerToEdgeControlMessage)) {
      return super.equals(obj);
    }
    BrokerToEdgeControlMessage other = (BrokerToEdgeControlMessage) obj;

    // Cases are compared first, so an unset payload and a payload holding a default sub-message
    // are unequal, even though their getters return the same default.
    if (!getPayloadCase().equals(other.getPayloadCase())) {
      return false;
    }
    switch (payloadCase_) {
      case 1:
        if (!getTenantPolicyBundle().equals(other.getTenantPolicyBundle())) {
          return false;
        }
        break;
      case 2:
        if (!getTenantContext().equals(other.getTenantContext())) {
          return false;
        }
        break;
      case 3:
        if (!getSchemaValidationTenantContext().equals(other.getSchemaValidationTenantContext())) {
          return false;
        }
        break;
      default:
    }
    // Unknown fields take part in equality, so two messages with identical known content but
    // different retained unknown data are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks the hash as not yet computed, so a hash that happens to be 0 is recomputed on
    // each call; the message cannot change, so the result is the same.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Seeds the hash with the descriptor's hash so messages of other types with the same contents
    // rarely collide.
    hash = (19 * hash) + getDescriptor().hashCode();
    switch (payloadCase_) {
      case 1:
        // Mixes in the field number before the value; for example, a tenant context adds 37*h+2
        // where a policy bundle adds 37*h+1.
        hash = (37 * hash) + TENANT_POLICY_BUNDLE_FIELD_NUMBER;
        hash = (53 * hash) + getTenantPolicyBundle().hashCode();
        break;
      case 2:
        hash = (37 * hash) + TENANT_CONTEXT_FIELD_NUMBER;
        hash = (53 * hash) + getTenantContext().hashCode();
        break;
      case 3:
        hash = (37 * hash) + SCHEMA_VALIDATION_TENANT_CONTEXT_FIELD_NUMBER;
        hash = (53 * hash) + getSchemaValidationTenantContext().hashCode();
        break;
      default:
    }
    // Unknown fields are folded in last, matching their role in equals.
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * AbstractParser.parseFrom runs parsePartialFrom and then checks initialization, which always
   * passes for this type.
   */
  public static BrokerToEdgeControlMessage parseFrom(ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static BrokerToEdgeControlMessage parseFrom(
      ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static BrokerToEdgeControlMessage parseFrom(ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static BrokerToEdgeControlMessage parseFrom(
      ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static BrokerToEdgeControlMessage parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static BrokerToEdgeControlMessage parseFrom(
      byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static BrokerToEdgeControlMessage parseFrom(InputStream input) throws IOException {
    // parseWithIOException unwraps an IOException that the parser wrapped inside
    // InvalidProtocolBufferException, so stream failures surface as a plain IOException.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static BrokerToEdgeControlMessage parseFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static BrokerToEdgeControlMessage parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, which lets several messages
    // share one stream; it returns null when the stream is already at its end.
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
  }

  public static BrokerToEdgeControlMessage parseDelimitedFrom(
      InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static BrokerToEdgeControlMessage parseFrom(CodedInputStream input) throws IOException {
    // Reads from the current position of a caller-owned CodedInputStream until tag 0 or an
    // end-group tag.
    return GeneratedMessage.parseWithIOException(PARSER, input);
  }

  public static BrokerToEdgeControlMessage parseFrom(
      CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // Starts from the empty default, which toBuilder turns into a fresh Builder without merging
    // anything.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(BrokerToEdgeControlMessage prototype) {
    // Copies the prototype's active branch and unknown fields into a fresh builder through
    // mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped; otherwise the new builder
    // starts as a copy of this message.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message is edited as a field of an enclosing builder; the parent is notified
    // of changes so its cached state is invalidated.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   *
   *
   * <pre>
   * Payload from broker to edge
   * </pre>
   *
   * Protobuf type {@code io.confluent.k2proxy.controlmessage.BrokerToEdgeControlMessage}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.confluent.k2proxy.controlmessage.BrokerToEdgeControlMessage)
      BrokerToEdgeControlMessageOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_BrokerToEdgeControlMessage_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_BrokerToEdgeControlMessage_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              BrokerToEdgeControlMessage.class, Builder.class);
    }

    // Construct using BrokerToEdgeControlMessage.newBuilder()
    private Builder() {

    }

    private Builder(
        BuilderParent parent) {
      // Links to the enclosing builder so that onChanged notifies it.
      super(parent);

    }

    @Override
    public Builder clear() {
      // Resets unknown fields; the nested field builders are emptied but kept, and setting
      // payloadCase_ to 0 leaves them unreachable until a branch is selected again.
      super.clear();
      bitField0_ = 0;
      if (tenantPolicyBundleBuilder_ != null) {
        tenantPolicyBundleBuilder_.clear();
      }
      if (tenantContextBuilder_ != null) {
        tenantContextBuilder_.clear();
      }
      if (schemaValidationTenantContextBuilder_ != null) {
        schemaValidationTenantContextBuilder_.clear();
      }
      payloadCase_ = 0;
      payload_ = null;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_BrokerToEdgeControlMessage_descriptor;
    }

    @Override
    public BrokerToEdgeControlMessage getDefaultInstanceForType() {
      return BrokerToEdgeControlMessage.getDefaultInstance();
    }

    @Override
    public BrokerToEdgeControlMessage build() {
      // isInitialized on the message always returns true, so the exception branch is not reached
      // for this type and build acts like buildPartial.
      BrokerToEdgeControlMessage result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public BrokerToEdgeControlMessage buildPartial() {
      // The constructor takes the unknown fields; the helpers below copy the remaining state.
      BrokerToEdgeControlMessage result = new BrokerToEdgeControlMessage(this);
      if (bitField0_ != 0) {
        buildPartial0(result);
      }
      // Oneof state is copied on every build, so the result reflects whichever branch is active,
      // including none.
      buildPartialOneofs(result);
      // onBuilt marks the builder clean, so a later edit notifies the parent again.
      onBuilt();
      return result;
    }

    private void buildPartial0(BrokerToEdgeControlMessage result) {
      int from_bitField0_ = bitField0_;
    }

    private void buildPartialOneofs(BrokerToEdgeControlMessage result) {
      result.payloadCase_ = payloadCase_;
      // Starts with the direct payload_; if the active branch lives in a nested field builder,
      // payload_ is null here and is replaced below by that builder's built message.
      result.payload_ = this.payload_;
      // Having a field builder is not enough: one left over from an earlier branch is ignored
      // unless payloadCase_ still selects it.
      if (payloadCase_ == 1
          && tenantPolicyBundleBuilder_ != null) {
        result.payload_ = tenantPolicyBundleBuilder_.build();
      }
      if (payloadCase_ == 2
          && tenantContextBuilder_ != null) {
        result.payload_ = tenantContextBuilder_.build();
      }
      if (payloadCase_ == 3
          && schemaValidationTenantContextBuilder_ != null) {
        result.payload_ = schemaValidationTenantContextBuilder_.build();
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Input of the same type takes the field-aware path; other Message types go through the
      // reflective merge in the base class.
      if (other instanceof BrokerToEdgeControlMessage) {
        return mergeFrom((BrokerToEdgeControlMessage) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(BrokerToEdgeControlMessage other) {
      // Merging the empty default changes nothing, so the method returns early and skips
      // onChanged.
      if (other == BrokerToEdgeControlMessage.getDefaultInstance()) {
        return this;
      }
      // Only the other message's active branch is merged; if it differs from this builder's
      // branch, the merge helpers replace the current payload instead of combining the two.
      switch (other.getPayloadCase()) {
        case TENANT_POLICY_BUNDLE: {
          mergeTenantPolicyBundle(other.getTenantPolicyBundle());
          break;
        }
        case TENANT_CONTEXT: {
          mergeTenantContext(other.getTenantContext());
          break;
        }
        case SCHEMA_VALIDATION_TENANT_CONTEXT: {
          mergeSchemaValidationTenantContext(other.getSchemaValidationTenantContext());
          break;
        }
        case PAYLOAD_NOT_SET: {
          break;
        }
      }
      // Unknown fields from both sides are combined, and then onChanged notifies any parent.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No required fields exist, so every builder state counts as complete.
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected up front; callers with no extensions pass the empty registry.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        // Reads tags until tag 0, which marks the end of input or limit, or until an end-group
        // tag; each tag is the field number shifted left three bits plus the wire type.
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 with wire type 2 (1<<3 | 2 = 10); in the same way, 18 and 26 are
            // fields 2 and 3.
            case 10: {
              // The nested message is read straight into the field builder, so a repeat of the
              // same field merges into what was already read.
              input.readMessage(
                  internalGetTenantPolicyBundleFieldBuilder().getBuilder(),
                  extensionRegistry);
              // Reading a field switches payloadCase_ to it, so the branch read last is the one
              // that stays selected.
              payloadCase_ = 1;
              break;
            } // case 10
            case 18: {
              input.readMessage(
                  internalGetTenantContextFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 2;
              break;
            } // case 18
            case 26: {
              input.readMessage(
                  internalGetSchemaValidationTenantContextFieldBuilder().getBuilder(),
                  extensionRegistry);
              payloadCase_ = 3;
              break;
            } // case 26
            default: {
              // Unrecognized tags are stored as unknown fields; a false result means an end-group
              // tag closed an enclosing group, which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Rethrows the underlying IOException when the protobuf exception only wraps one, so I/O
        // failures keep their original type.
        throw e.unwrapIOException();
      } finally {
        // Runs even on failure, so a parent builder sees the partially merged state.
        onChanged();
      } // finally
      return this;
    }

    /**
     * The builder's own oneof pair; while a nested field builder owns the active value, payload_
     * is null and the value lives in that field builder.
     */
    private int payloadCase_ = 0;
    private Object payload_;

    @Override
    public PayloadCase
        getPayloadCase() {
      return PayloadCase.forNumber(
          payloadCase_);
    }

    /**
     * Unsets the payload without discarding the nested field builders; they are ignored until
     * their case is selected again.
     */
    public Builder clearPayload() {
      payloadCase_ = 0;
      payload_ = null;
      onChanged();
      return this;
    }

    /**
     * Presence bits for non-oneof fields; buildPartial calls buildPartial0 only while this is
     * nonzero.
     */
    private int bitField0_;

    /**
     * Created lazily by internalGetTenantPolicyBundleFieldBuilder; once it exists it, not
     * payload_, holds the field 1 value, and it is never set back to null.
     */
    private SingleFieldBuilder<
        TenantPolicyBundle, TenantPolicyBundle.Builder, TenantPolicyBundleOrBuilder> tenantPolicyBundleBuilder_;

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     *
     * @return Whether the tenantPolicyBundle field is set.
     */
    @Override
    public boolean hasTenantPolicyBundle() {
      return payloadCase_ == 1;
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     *
     * @return The tenantPolicyBundle.
     */
    @Override
    public TenantPolicyBundle getTenantPolicyBundle() {
      // Two storage modes: without a field builder the value sits in payload_, and with one it is
      // read from the field builder; either way an inactive branch yields the default.
      if (tenantPolicyBundleBuilder_ == null) {
        if (payloadCase_ == 1) {
          return (TenantPolicyBundle) payload_;
        }
        return TenantPolicyBundle.getDefaultInstance();
      } else {
        if (payloadCase_ == 1) {
          return tenantPolicyBundleBuilder_.getMessage();
        }
        return TenantPolicyBundle.getDefaultInstance();
      }
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    public Builder setTenantPolicyBundle(TenantPolicyBundle value) {
      // Null is rejected here directly; in the other branch the value is passed to the field
      // builder's setMessage.
      if (tenantPolicyBundleBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        tenantPolicyBundleBuilder_.setMessage(value);
      }
      // The case is set after the value is stored, which switches away from any other active
      // branch.
      payloadCase_ = 1;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    public Builder setTenantPolicyBundle(
        TenantPolicyBundle.Builder builderForValue) {
      // builderForValue is built at once, so later edits to it do not reach this builder.
      if (tenantPolicyBundleBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        tenantPolicyBundleBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 1;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    public Builder mergeTenantPolicyBundle(TenantPolicyBundle value) {
      if (tenantPolicyBundleBuilder_ == null) {
        // Combines field-wise only when a real value is already active; against the shared default
        // or another branch the incoming value simply replaces the payload. For example, with
        // field 2 active, the context is dropped and the bundle is stored as is.
        if (payloadCase_ == 1
            && payload_ != TenantPolicyBundle.getDefaultInstance()) {
          // A temporary builder seeded with the current value merges in the new one, and
          // buildPartial keeps the result without an initialization check.
          payload_
              = TenantPolicyBundle.newBuilder((TenantPolicyBundle) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        // With a field builder present, it merges in place when field 1 is active and is otherwise
        // reset to the given value.
        if (payloadCase_ == 1) {
          tenantPolicyBundleBuilder_.mergeFrom(value);
        } else {
          tenantPolicyBundleBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 1;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    public Builder clearTenantPolicyBundle() {
      // Clears only when field 1 is active, so clearing an inactive branch leaves another branch's
      // payload intact; a field builder, if present, is emptied in any case.
      if (tenantPolicyBundleBuilder_ == null) {
        if (payloadCase_ == 1) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 1) {
          payloadCase_ = 0;
          payload_ = null;
        }
        tenantPolicyBundleBuilder_.clear();
      }
      return this;
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    public TenantPolicyBundle.Builder getTenantPolicyBundleBuilder() {
      // Returns a live builder; the call itself selects field 1 as the active branch even if
      // nothing is then written to it.
      return internalGetTenantPolicyBundleFieldBuilder().getBuilder();
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    @Override
    public TenantPolicyBundleOrBuilder getTenantPolicyBundleOrBuilder() {
      // Prefers the field builder's live view, so callers see pending edits without building.
      if ((payloadCase_ == 1)
          && (tenantPolicyBundleBuilder_ != null)) {
        return tenantPolicyBundleBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 1) {
          return (TenantPolicyBundle) payload_;
        }
        return TenantPolicyBundle.getDefaultInstance();
      }
    }

    /**
     *
     *
     * <pre>
     * Policy update
     * </pre>
     *
     * <code>.io.confluent.k2proxy.policy.TenantPolicyBundle tenant_policy_bundle = 1;</code>
     */
    private SingleFieldBuilder<
        TenantPolicyBundle, TenantPolicyBundle.Builder, TenantPolicyBundleOrBuilder>
        internalGetTenantPolicyBundleFieldBuilder() {
      // Moves the field 1 value from payload_ into a new field builder, seeding it with the
      // default when another branch or none was active, then nulls payload_ so only one place
      // holds the value.
      if (tenantPolicyBundleBuilder_ == null) {
        if (!(payloadCase_ == 1)) {
          payload_ = TenantPolicyBundle.getDefaultInstance();
        }
        tenantPolicyBundleBuilder_ = new SingleFieldBuilder<>(
            (TenantPolicyBundle) payload_,
            getParentForChildren(),
            isClean());
        payload_ = null;
      }
      // Selects field 1 on every call, even when the field builder already existed.
      payloadCase_ = 1;
      onChanged();
      return tenantPolicyBundleBuilder_;
    }

    /**
     * Lazily created holder for the field 2 value, with the same ownership rule as the field 1
     * holder.
     */
    private SingleFieldBuilder<
        TenantContext, TenantContext.Builder, TenantContextOrBuilder> tenantContextBuilder_;

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     *
     * @return Whether the tenantContext field is set.
     */
    @Override
    public boolean hasTenantContext() {
      return payloadCase_ == 2;
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     *
     * @return The tenantContext.
     */
    @Override
    public TenantContext getTenantContext() {
      // Returns the default TenantContext, never null, whenever field 2 is inactive, even if an
      // earlier field builder still holds data.
      if (tenantContextBuilder_ == null) {
        if (payloadCase_ == 2) {
          return (TenantContext) payload_;
        }
        return TenantContext.getDefaultInstance();
      } else {
        if (payloadCase_ == 2) {
          return tenantContextBuilder_.getMessage();
        }
        return TenantContext.getDefaultInstance();
      }
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    public Builder setTenantContext(TenantContext value) {
      if (tenantContextBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        tenantContextBuilder_.setMessage(value);
      }
      // Selecting field 2 leaves any field 1 or 3 field builder in place but unreachable, since
      // every read checks payloadCase_ first.
      payloadCase_ = 2;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    public Builder setTenantContext(
        TenantContext.Builder builderForValue) {
      if (tenantContextBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        tenantContextBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 2;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    public Builder mergeTenantContext(TenantContext value) {
      // For example, with field 2 active and holding a real context, merging another context
      // combines them field-wise; with field 1 active, the context replaces the bundle.
      if (tenantContextBuilder_ == null) {
        if (payloadCase_ == 2
            && payload_ != TenantContext.getDefaultInstance()) {
          payload_
              = TenantContext.newBuilder((TenantContext) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 2) {
          tenantContextBuilder_.mergeFrom(value);
        } else {
          tenantContextBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 2;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    public Builder clearTenantContext() {
      // With field 3 active, this leaves the case and payload untouched and only empties a field 2
      // builder if one exists.
      if (tenantContextBuilder_ == null) {
        if (payloadCase_ == 2) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 2) {
          payloadCase_ = 0;
          payload_ = null;
        }
        tenantContextBuilder_.clear();
      }
      return this;
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    public TenantContext.Builder getTenantContextBuilder() {
      // Obtaining this builder switches the active branch to field 2, making any field 1 or 3
      // value unreachable.
      return internalGetTenantContextFieldBuilder().getBuilder();
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    @Override
    public TenantContextOrBuilder getTenantContextOrBuilder() {
      if ((payloadCase_ == 2)
          && (tenantContextBuilder_ != null)) {
        return tenantContextBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 2) {
          return (TenantContext) payload_;
        }
        return TenantContext.getDefaultInstance();
      }
    }

    /**
     *
     *
     * <pre>
     * Tenant Context
     * </pre>
     *
     * <code>.io.confluent.k2proxy.controlmessage.TenantContext tenant_context = 2;</code>
     */
    private SingleFieldBuilder<
        TenantContext, TenantContext.Builder, TenantContextOrBuilder>
        internalGetTenantContextFieldBuilder() {
      // If field 2 is already active, its current value seeds the new field builder; otherwise the
      // seed is the empty default.
      if (tenantContextBuilder_ == null) {
        if (!(payloadCase_ == 2)) {
          payload_ = TenantContext.getDefaultInstance();
        }
        tenantContextBuilder_ = new SingleFieldBuilder<>(
            (TenantContext) payload_,
            getParentForChildren(),
            isClean());
        payload_ = null;
      }
      payloadCase_ = 2;
      onChanged();
      return tenantContextBuilder_;
    }

    /**
     * Holder for the field 3 value, created once a nested builder is requested or the parser reads
     * field 3.
     */
    private SingleFieldBuilder<
        SchemaValidationTenantContext, SchemaValidationTenantContext.Builder,
        SchemaValidationTenantContextOrBuilder> schemaValidationTenantContextBuilder_;

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     *
     * @return Whether the schemaValidationTenantContext field is set.
     */
    @Override
    public boolean hasSchemaValidationTenantContext() {
      return payloadCase_ == 3;
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     *
     * @return The schemaValidationTenantContext.
     */
    @Override
    public SchemaValidationTenantContext getSchemaValidationTenantContext() {
      // Reading through the field builder builds a snapshot that includes pending nested edits.
      if (schemaValidationTenantContextBuilder_ == null) {
        if (payloadCase_ == 3) {
          return (SchemaValidationTenantContext) payload_;
        }
        return SchemaValidationTenantContext.getDefaultInstance();
      } else {
        if (payloadCase_ == 3) {
          return schemaValidationTenantContextBuilder_.getMessage();
        }
        return SchemaValidationTenantContext.getDefaultInstance();
      }
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    public Builder setSchemaValidationTenantContext(
        SchemaValidationTenantContext value) {
      if (schemaValidationTenantContextBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        payload_ = value;
        onChanged();
      } else {
        schemaValidationTenantContextBuilder_.setMessage(value);
      }
      // Overwrites whichever branch was active before, as the other setters do.
      payloadCase_ = 3;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    public Builder setSchemaValidationTenantContext(
        SchemaValidationTenantContext.Builder builderForValue) {
      if (schemaValidationTenantContextBuilder_ == null) {
        payload_ = builderForValue.build();
        onChanged();
      } else {
        schemaValidationTenantContextBuilder_.setMessage(builderForValue.build());
      }
      payloadCase_ = 3;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    public Builder mergeSchemaValidationTenantContext(
        SchemaValidationTenantContext value) {
      // Field-wise merging applies only when field 3 already holds a non-default value; the
      // identity check against the default avoids copying an empty message.
      if (schemaValidationTenantContextBuilder_ == null) {
        if (payloadCase_ == 3
            && payload_ != SchemaValidationTenantContext.getDefaultInstance()) {
          payload_
              = SchemaValidationTenantContext.newBuilder((SchemaValidationTenantContext) payload_)
              .mergeFrom(value).buildPartial();
        } else {
          payload_ = value;
        }
        onChanged();
      } else {
        if (payloadCase_ == 3) {
          schemaValidationTenantContextBuilder_.mergeFrom(value);
        } else {
          schemaValidationTenantContextBuilder_.setMessage(value);
        }
      }
      payloadCase_ = 3;
      return this;
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    public Builder clearSchemaValidationTenantContext() {
      // The same guard as the other clear methods: an inactive branch clears nothing but the field
      // builder's contents.
      if (schemaValidationTenantContextBuilder_ == null) {
        if (payloadCase_ == 3) {
          payloadCase_ = 0;
          payload_ = null;
          onChanged();
        }
      } else {
        if (payloadCase_ == 3) {
          payloadCase_ = 0;
          payload_ = null;
        }
        schemaValidationTenantContextBuilder_.clear();
      }
      return this;
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    public SchemaValidationTenantContext.Builder getSchemaValidationTenantContextBuilder() {
      // Whether called by the parser or by user code, this marks field 3 active before any bytes
      // are read into it.
      return internalGetSchemaValidationTenantContextFieldBuilder().getBuilder();
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    @Override
    public SchemaValidationTenantContextOrBuilder getSchemaValidationTenantContextOrBuilder() {
      if ((payloadCase_ == 3)
          && (schemaValidationTenantContextBuilder_ != null)) {
        return schemaValidationTenantContextBuilder_.getMessageOrBuilder();
      } else {
        if (payloadCase_ == 3) {
          return (SchemaValidationTenantContext) payload_;
        }
        return SchemaValidationTenantContext.getDefaultInstance();
      }
    }

    /**
     *
     *
     * <pre>
     * Schema Validation Tenant Context
     * </pre>
     *
     * <
     * code>.io.confluent.k2proxy.controlmessage.SchemaValidationTenantContext schema_validation_tenant_context = 3;</code>
     */
    private SingleFieldBuilder<
        SchemaValidationTenantContext, SchemaValidationTenantContext.Builder,
        SchemaValidationTenantContextOrBuilder>
        internalGetSchemaValidationTenantContextFieldBuilder() {
      // Seeding from payload_ only when field 3 is active keeps a field 1 or 2 message from being
      // cast to the wrong type.
      if (schemaValidationTenantContextBuilder_ == null) {
        if (!(payloadCase_ == 3)) {
          payload_ = SchemaValidationTenantContext.getDefaultInstance();
        }
        schemaValidationTenantContextBuilder_ = new SingleFieldBuilder<>(
            (SchemaValidationTenantContext) payload_,
            getParentForChildren(),
            isClean());
        // payload_ is cleared so it never duplicates what the field builder holds.
        payload_ = null;
      }
      payloadCase_ = 3;
      onChanged();
      return schemaValidationTenantContextBuilder_;
    }
  }

  // @@protoc_insertion_point(class_scope:io.confluent.k2proxy.controlmessage.BrokerToEdgeControlMessage)
  private static final BrokerToEdgeControlMessage DEFAULT_INSTANCE;

  static {
    // The shared empty message; newBuilder, toBuilder and mergeFrom compare against this exact
    // instance.
    DEFAULT_INSTANCE = new BrokerToEdgeControlMessage();
  }

  public static BrokerToEdgeControlMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single stateless parser shared by all parseFrom overloads and exposed through parser().
   */
  private static final Parser<BrokerToEdgeControlMessage>
      PARSER = new AbstractParser<BrokerToEdgeControlMessage>() {
    @Override
    public BrokerToEdgeControlMessage parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each call gets its own builder, so concurrent parses do not share state.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a decode error, the partially filled message is attached to the exception so callers
        // can inspect what was read.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // A missing-field failure is converted into the same checked exception type, also carrying
        // the partial message.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Other I/O errors are wrapped, so parsePartialFrom throws only
        // InvalidProtocolBufferException, which parseWithIOException later unwraps.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the initialization check; AbstractParser.parseFrom performs it
      // afterwards.
      return builder.buildPartial();
    }
  };

  public static Parser<BrokerToEdgeControlMessage> parser() {
    return PARSER;
  }

  @Override
  public Parser<BrokerToEdgeControlMessage> getParserForType() {
    return PARSER;
  }

  @Override
  public BrokerToEdgeControlMessage getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
