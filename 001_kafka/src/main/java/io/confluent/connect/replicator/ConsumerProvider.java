package io.confluent.connect.replicator;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * Supplies the consumer a check reads with. The caller closes it.
 */
public interface ConsumerProvider {

  Consumer<byte[], byte[]> getConsumer();
}
