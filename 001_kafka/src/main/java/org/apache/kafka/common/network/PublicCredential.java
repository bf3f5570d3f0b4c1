package org.apache.kafka.common.network;

/** A credential a client authenticated with, which connections can be closed by. */
public interface PublicCredential {

    boolean matches(PublicCredential other);
}
