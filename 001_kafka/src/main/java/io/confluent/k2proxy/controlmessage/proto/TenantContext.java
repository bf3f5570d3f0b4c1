/*
 * Immutable protocol buffer message holding three string identifiers (lkc, organization id,
 * environment id) and an optional nested Principal, together with the mutable Builder that
 * assembles it. Callers either set fields on a Builder and call build, or parse bytes through the
 * static PARSER, which runs Builder.mergeFrom over the wire tags and then buildPartial. Message
 * and builder both record field presence in a bitField0_ mask, but the bit layouts differ and
 * buildPartial0 translates one into the other. Each string field holds either a String or a UTF-8
 * ByteString and is converted lazily when the other form is first requested. Serialized size and
 * hash code are computed once and memoized on the message.
 */
package io.confluent.k2proxy.controlmessage.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

/**
 * Fields of a built instance are written only by Builder.buildPartial0 and afterwards only
 * re-cached between String and ByteString form, so the value never changes; this is what lets
 * getSerializedSize and hashCode memoize.
 */
public final class TenantContext extends
    GeneratedMessage
    implements TenantContextOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs at class load, before DEFAULT_INSTANCE and PARSER are created, because static
    // initializers run in textual order; it checks the protobuf runtime against the numbers given
    // here and fails class initialization when they are incompatible.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 34,
      /* patch= */ 0,
      /* suffix= */ "",
      "TenantContext");
  }
  // Use TenantContext.newBuilder() to construct.
  private TenantContext(GeneratedMessage.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE: all strings are empty, principal_ stays null and
   * bitField0_ is 0, so hasPrincipal is false and getPrincipal returns Principal's default.
   */
  private TenantContext() {
    lkc_ = "";
    organizationId_ = "";
    environmentId_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_TenantContext_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is filled lazily on first reflective access; both the message and Builder
    // classes are passed so reflection can reach the getters on one and the setters on the other.
    return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_TenantContext_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            TenantContext.class, Builder.class);
  }

  /**
   * Presence mask for the message; only bit 0x1 is used and it means principal is set, unlike the
   * Builder's four-bit layout.
   */
  private int bitField0_;
  public static final int LKC_FIELD_NUMBER = 1;
  @SuppressWarnings("serial")
  private volatile Object lkc_ = "";
  @Override
  public String getLkc() {
    // The field is read once into a local so the type check and the cast see the same object even
    // if another thread swaps the cached form in between.
    Object ref = lkc_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // Caches the decoded String in place of the bytes, so later calls skip decoding, while a
      // later getLkcBytes call must encode again.
      lkc_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getLkcBytes() {
    Object ref = lkc_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      lkc_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ORGANIZATION_ID_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object organizationId_ = "";
  @Override
  public String getOrganizationId() {
    Object ref = organizationId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      organizationId_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getOrganizationIdBytes() {
    Object ref = organizationId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      organizationId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ENVIRONMENT_ID_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object environmentId_ = "";
  @Override
  public String getEnvironmentId() {
    Object ref = environmentId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      environmentId_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getEnvironmentIdBytes() {
    Object ref = environmentId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      environmentId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int PRINCIPAL_FIELD_NUMBER = 4;
  /**
   * Null whenever no principal was set; both getters below substitute Principal's default instance
   * so callers never receive null.
   */
  private Principal principal_;
  // Bit 0x1 of bitField0_ records whether principal was set.
  @Override
  public boolean hasPrincipal() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public Principal getPrincipal() {
    return principal_ == null ? Principal.getDefaultInstance() : principal_;
  }
  @Override
  public PrincipalOrBuilder getPrincipalOrBuilder() {
    return principal_ == null ? Principal.getDefaultInstance() : principal_;
  }

  /**
   * Starts at -1 for not yet computed; the method performs no field checks, so the first call
   * stores 1 and every call returns true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Empty strings are skipped, so on the wire an empty value and an unset one look the same and
    // both parse back as "".
    if (!GeneratedMessage.isStringEmpty(lkc_)) {
      GeneratedMessage.writeString(output, 1, lkc_);
    }
    if (!GeneratedMessage.isStringEmpty(organizationId_)) {
      GeneratedMessage.writeString(output, 2, organizationId_);
    }
    if (!GeneratedMessage.isStringEmpty(environmentId_)) {
      GeneratedMessage.writeString(output, 3, environmentId_);
    }
    // Presence is decided by the bit, not by content, so a principal holding only default values
    // is still written with tag 4.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(4, getPrincipal());
    }
    // Unrecognized fields kept from parsing are written last, so they survive a parse-then-write
    // round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1; caching is sound because the fields cannot change after
    // construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (!GeneratedMessage.isStringEmpty(lkc_)) {
      // Example: lkc "abc" adds 5 bytes, one for the tag, one for the length varint and three for
      // the UTF-8 bytes.
      size += GeneratedMessage.computeStringSize(1, lkc_);
    }
    if (!GeneratedMessage.isStringEmpty(organizationId_)) {
      size += GeneratedMessage.computeStringSize(2, organizationId_);
    }
    if (!GeneratedMessage.isStringEmpty(environmentId_)) {
      size += GeneratedMessage.computeStringSize(3, environmentId_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream.computeMessageSize(4, getPrincipal());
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
    // Any object that is not a TenantContext is compared by the superclass's generic rule.
    if (!(obj instanceof TenantContext)) {
      return super.equals(obj);
    }
    TenantContext other = (TenantContext) obj;

    // Comparing through the getters means one side holding a ByteString and the other a String
    // still compares by decoded text.
    if (!getLkc()
        .equals(other.getLkc())) return false;
    if (!getOrganizationId()
        .equals(other.getOrganizationId())) return false;
    if (!getEnvironmentId()
        .equals(other.getEnvironmentId())) return false;
    // Presence must match before contents are compared, so an unset principal never equals a set
    // one, even one equal to the default.
    if (hasPrincipal() != other.hasPrincipal()) return false;
    if (hasPrincipal()) {
      if (!getPrincipal()
          .equals(other.getPrincipal())) return false;
    }
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not computed; a hash that truly comes out as 0 is simply recomputed on each call,
    // giving the same value.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field number is mixed in before its value, so the same text in different fields changes
    // the hash differently; principal counts only when present, matching equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + LKC_FIELD_NUMBER;
    hash = (53 * hash) + getLkc().hashCode();
    hash = (37 * hash) + ORGANIZATION_ID_FIELD_NUMBER;
    hash = (53 * hash) + getOrganizationId().hashCode();
    hash = (37 * hash) + ENVIRONMENT_ID_FIELD_NUMBER;
    hash = (53 * hash) + getEnvironmentId().hashCode();
    if (hasPrincipal()) {
      hash = (37 * hash) + PRINCIPAL_FIELD_NUMBER;
      hash = (53 * hash) + getPrincipal().hashCode();
    }
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static TenantContext parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload delegates to PARSER; the buffer and array forms throw
    // InvalidProtocolBufferException, while the stream forms surface plain IOException through
    // parseWithIOException.
    return PARSER.parseFrom(data);
  }
  public static TenantContext parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TenantContext parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TenantContext parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TenantContext parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TenantContext parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TenantContext parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TenantContext parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and then parses exactly that many bytes, so several
   * messages can be read one after another from one stream.
   */
  public static TenantContext parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static TenantContext parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static TenantContext parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static TenantContext parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder returns a fresh, empty Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(TenantContext prototype) {
    // Starts empty and merges the prototype, so only its non-empty strings and a present principal
    // are copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would change nothing, so that case skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder given a parent reports each change upward, so an enclosing builder holding this
    // one as a nested field sees edits made here.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Mutable counterpart of the message: every setter records a presence bit and calls onChanged,
   * and buildPartial copies only the flagged fields into a new message.
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      TenantContextOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_TenantContext_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_TenantContext_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              TenantContext.class, Builder.class);
    }

    // Construct using io.confluent.k2proxy.controlmessage.proto.TenantContext.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the inherited static flag is on, the principal field builder is created eagerly
      // instead of on first use.
      if (TenantContext.alwaysUseFieldBuilders) {
        internalGetPrincipalFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // All four presence bits are dropped along with the values, so a following build yields a
      // message equal to the default.
      bitField0_ = 0;
      lkc_ = "";
      organizationId_ = "";
      environmentId_ = "";
      principal_ = null;
      // The nested builder is disposed before being dropped so it stops reporting changes to this
      // builder.
      if (principalBuilder_ != null) {
        principalBuilder_.dispose();
        principalBuilder_ = null;
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ControlMessage.internal_static_io_confluent_k2proxy_controlmessage_TenantContext_descriptor;
    }

    @Override
    public TenantContext getDefaultInstanceForType() {
      return TenantContext.getDefaultInstance();
    }

    @Override
    public TenantContext build() {
      // isInitialized always returns true here, so build never throws and behaves like
      // buildPartial.
      TenantContext result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public TenantContext buildPartial() {
      TenantContext result = new TenantContext(this);
      // With no bits set nothing is copied, and the new message keeps the empty strings and null
      // principal from its field initializers.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(TenantContext result) {
      // Builder bits 0x1, 0x2, 0x4 and 0x8 stand for lkc, organization id, environment id and
      // principal; for example 0b1001 copies lkc and principal and leaves result.bitField0_ at
      // 0x1.
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.lkc_ = lkc_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.organizationId_ = organizationId_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.environmentId_ = environmentId_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        // When a field builder exists its current state is built now, so the result holds a
        // snapshot unaffected by later edits to this builder.
        result.principal_ = principalBuilder_ == null
            ? principal_ : principalBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // A generic Message of another type goes through the superclass's descriptor-driven merge.
      if (other instanceof TenantContext) {
        return mergeFrom((TenantContext)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(TenantContext other) {
      // Identity check: the default instance carries nothing to merge.
      if (other == TenantContext.getDefaultInstance()) return this;
      // Only non-empty strings overwrite, so an empty value in other never erases a value already
      // set here.
      if (!other.getLkc().isEmpty()) {
        // The raw field is copied rather than the getter's result, keeping whichever String or
        // ByteString form other already holds.
        lkc_ = other.lkc_;
        bitField0_ |= 0x00000001;
        onChanged();
      }
      if (!other.getOrganizationId().isEmpty()) {
        organizationId_ = other.organizationId_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getEnvironmentId().isEmpty()) {
        environmentId_ = other.environmentId_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      if (other.hasPrincipal()) {
        // Principal is merged field by field into any existing value instead of replacing it.
        mergePrincipal(other.getPrincipal());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any input is consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Tag is field number shifted left three bits plus wire type 2 for length-delimited
          // values: field 1 gives 10, 2 gives 18, 3 gives 26, 4 gives 34; 0 marks end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              // Invalid UTF-8 in the bytes makes this throw InvalidProtocolBufferException, so
              // parsed strings are always valid text.
              lkc_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000001;
              break;
            } // case 10
            case 18: {
              organizationId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            case 26: {
              environmentId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            case 34: {
              // Parsing goes into the field builder, so a principal appearing more than once in
              // the input is merged into one value rather than replaced.
              input.readMessage(
                  internalGetPrincipalFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            default: {
              // Unknown tags are kept for re-serialization; false means an end-group tag was read,
              // which ends this message.
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // Wrapped I/O failures are rethrown as their underlying IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder still learns of fields applied before
        // the error.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder-side presence mask, one bit per field; see buildPartial0 for how it maps to the
     * message's mask.
     */
    private int bitField0_;

    private Object lkc_ = "";
    public String getLkc() {
      Object ref = lkc_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        lkc_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getLkcBytes() {
      Object ref = lkc_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        lkc_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public Builder setLkc(
        String value) {
      // Null is rejected, but "" is accepted and still sets the bit; writeTo later omits it
      // because it is empty.
      if (value == null) { throw new NullPointerException(); }
      lkc_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    public Builder clearLkc() {
      // Restores the default value "" and drops the presence bit.
      lkc_ = getDefaultInstance().getLkc();
      bitField0_ = (bitField0_ & ~0x00000001);
      onChanged();
      return this;
    }
    public Builder setLkcBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Throws IllegalArgumentException for bytes that are not valid UTF-8, so the field never
      // holds undecodable bytes.
      checkByteStringIsUtf8(value);
      lkc_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }

    private Object organizationId_ = "";
    public String getOrganizationId() {
      Object ref = organizationId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        organizationId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getOrganizationIdBytes() {
      Object ref = organizationId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        organizationId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public Builder setOrganizationId(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      organizationId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    public Builder clearOrganizationId() {
      organizationId_ = getDefaultInstance().getOrganizationId();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    public Builder setOrganizationIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      organizationId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object environmentId_ = "";
    public String getEnvironmentId() {
      Object ref = environmentId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        environmentId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getEnvironmentIdBytes() {
      Object ref = environmentId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        environmentId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public Builder setEnvironmentId(
        String value) {
      if (value == null) { throw new NullPointerException(); }
      environmentId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    public Builder clearEnvironmentId() {
      environmentId_ = getDefaultInstance().getEnvironmentId();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    public Builder setEnvironmentIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      checkByteStringIsUtf8(value);
      environmentId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private Principal principal_;
    /**
     * At most one of principal_ and principalBuilder_ carries the value: once the field builder
     * exists, principal_ is nulled and every read and write goes through the builder.
     */
    private SingleFieldBuilder<
        Principal, Principal.Builder, PrincipalOrBuilder> principalBuilder_;
    public boolean hasPrincipal() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    public Principal getPrincipal() {
      if (principalBuilder_ == null) {
        return principal_ == null ? Principal.getDefaultInstance() : principal_;
      } else {
        return principalBuilder_.getMessage();
      }
    }
    public Builder setPrincipal(Principal value) {
      if (principalBuilder_ == null) {
        // Null is rejected on the direct path before the field is touched.
        if (value == null) { throw new NullPointerException(); }
        principal_ = value;
      } else {
        principalBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    public Builder setPrincipal(
        Principal.Builder builderForValue) {
      if (principalBuilder_ == null) {
        // The argument builder is built immediately, so later edits to it do not reach this
        // message.
        principal_ = builderForValue.build();
      } else {
        principalBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    public Builder mergePrincipal(Principal value) {
      if (principalBuilder_ == null) {
        // An existing non-default principal is merged into through a field builder; otherwise the
        // incoming value simply replaces it.
        if (((bitField0_ & 0x00000008) != 0) &&
          principal_ != null &&
          principal_ != Principal.getDefaultInstance()) {
          getPrincipalBuilder().mergeFrom(value);
        } else {
          principal_ = value;
        }
      } else {
        principalBuilder_.mergeFrom(value);
      }
      if (principal_ != null) {
        bitField0_ |= 0x00000008;
        onChanged();
      }
      return this;
    }
    public Builder clearPrincipal() {
      bitField0_ = (bitField0_ & ~0x00000008);
      principal_ = null;
      if (principalBuilder_ != null) {
        principalBuilder_.dispose();
        principalBuilder_ = null;
      }
      onChanged();
      return this;
    }
    public Principal.Builder getPrincipalBuilder() {
      // Marks the principal present before returning the nested builder, so even an untouched
      // principal is written out after build.
      bitField0_ |= 0x00000008;
      onChanged();
      return internalGetPrincipalFieldBuilder().getBuilder();
    }
    public PrincipalOrBuilder getPrincipalOrBuilder() {
      if (principalBuilder_ != null) {
        return principalBuilder_.getMessageOrBuilder();
      } else {
        return principal_ == null ?
            Principal.getDefaultInstance() : principal_;
      }
    }
    private SingleFieldBuilder<
        Principal, Principal.Builder, PrincipalOrBuilder>
        internalGetPrincipalFieldBuilder() {
      if (principalBuilder_ == null) {
        // Seeded with the current principal, linked to this builder as parent and told whether
        // this builder is clean, so nested edits fire onChanged here.
        principalBuilder_ = new SingleFieldBuilder<
            Principal, Principal.Builder, PrincipalOrBuilder>(
                getPrincipal(),
                getParentForChildren(),
                isClean());
        // The field builder now owns the value, so the plain field is cleared to keep a single
        // source.
        principal_ = null;
      }
      return principalBuilder_;
    }
  }

  private static final TenantContext DEFAULT_INSTANCE;
  static {
    // Shared empty instance returned by getDefaultInstance and used by newBuilder, clearLkc and
    // the identity check in mergeFrom.
    DEFAULT_INSTANCE = new TenantContext();
  }

  public static TenantContext getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<TenantContext>
      PARSER = new AbstractParser<TenantContext>() {
    @Override
    public TenantContext parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse starts from a fresh builder, so nothing leaks between calls.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Each failure path attaches the fields read so far via buildPartial, letting callers
        // inspect a partly parsed message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial rather than build, since parsing does not enforce initialization.
      return builder.buildPartial();
    }
  };

  public static Parser<TenantContext> parser() {
    return PARSER;
  }

  @Override
  public Parser<TenantContext> getParserForType() {
    return PARSER;
  }

  @Override
  public TenantContext getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
