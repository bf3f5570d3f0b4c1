/*
 * Supplies a replayed consumer mock whose poll throws GroupAuthorizationException, so any check
 * using it hits a group authorization failure on its first poll. close, seekToEnd and assign each
 * accept one call and return normally.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConsumerProvider;

import java.time.Duration;
import java.util.Collection;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.errors.GroupAuthorizationException;
import org.easymock.EasyMock;

public class FailingConsumerProvider implements ConsumerProvider {
    public Consumer<byte[], byte[]> getConsumer() {
        Consumer<byte[], byte[]> consumer = EasyMock.createMock(Consumer.class);

        consumer.close();
        EasyMock.expectLastCall();

        consumer.seekToEnd(EasyMock.isA(Collection.class));
        EasyMock.expectLastCall();

        consumer.assign(EasyMock.isA(Collection.class));
        EasyMock.expectLastCall().andVoid();

        // The Duration cast selects the poll overload that takes a Duration; a call to the other
        // overload would not match this expectation.
        EasyMock.expect(consumer.poll((Duration) EasyMock.anyObject()))
                .andThrow(new GroupAuthorizationException("no messages for you!"));

        // The mock is already in replay mode when returned, so callers must not record further
        // expectations on it.
        EasyMock.replay(consumer);

        return consumer;
    }
}
