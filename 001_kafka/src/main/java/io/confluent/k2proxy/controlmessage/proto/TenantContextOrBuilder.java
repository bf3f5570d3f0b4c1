/*
 * Read accessors shared by TenantContext and its Builder, letting callers read the three strings,
 * their UTF-8 bytes and the principal from either.
 */
package io.confluent.k2proxy.controlmessage.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface TenantContextOrBuilder extends
    MessageOrBuilder {

  String getLkc();
  ByteString
      getLkcBytes();

  String getOrganizationId();
  ByteString
      getOrganizationIdBytes();

  String getEnvironmentId();
  ByteString
      getEnvironmentIdBytes();

  boolean hasPrincipal();
  Principal getPrincipal();
  PrincipalOrBuilder getPrincipalOrBuilder();
}
