// Stand-in for the K2 service client: the context a data request is made in.
package io.confluent.k2.kafka;

public interface K2RequestContext {
}
