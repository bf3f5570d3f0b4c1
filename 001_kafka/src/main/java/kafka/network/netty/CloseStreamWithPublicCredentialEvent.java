package kafka.network.netty;

import org.apache.kafka.common.network.PublicCredential;

/** Asks the streams that authenticated with the credential to close. */
record CloseStreamWithPublicCredentialEvent(PublicCredential credential) {
}
