/*
 * Unit-tests ConsumerTimestampsCheck with a mocked ConsumerTimestampsWriter and either a
 * SimpleConsumerProvider or a FailingConsumerProvider. startup creates the mock before each test,
 * and TestRunner then stubs the writer's send, picks the provider, wires both into a new checker
 * and asserts performCheck. The checker is expected to pass only when both the write and the read
 * work.
 */
package io.confluent.replicator;

import static org.mockito.Mockito.mock;

import io.confluent.connect.replicator.ConsumerProvider;
import io.confluent.connect.replicator.ConsumerTimestampsCheck;
import io.confluent.connect.replicator.SimpleConsumerProvider;
import io.confluent.connect.replicator.offsets.ConsumerTimestampsWriter;
import io.confluent.connect.replicator.offsets.GroupTopicPartition;
import io.confluent.connect.replicator.offsets.TimestampAndDelta;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicAuthorizationException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;

public class ConsumerTimestampCheckTest {
  @Mock
  ConsumerTimestampsWriter timestampsWriter;

  ConsumerProvider consumerProvider;

  @Before
  public void startup() {
    // Replaces the field with a fresh mock before each test, so stubs from one test do not carry
    // into the next.
    timestampsWriter = mock(ConsumerTimestampsWriter.class);
  }

  private RecordMetadata getDummyRecordMetadata(){
    TopicPartition topicPartition = new TopicPartition("Foo",123);
    // Topic Foo, partition 123, zeros for the other fields; the tests never assert on these
    // values.
    return new RecordMetadata(topicPartition, 0L, 0L, 0L, 0L, 0, 0);
  }

  private void setProducerExpectations(boolean shouldWork) throws Exception{
    if (shouldWork){
      RecordMetadata dummyReturn = getDummyRecordMetadata();

      //lots of mocking getting a simple future to return from a mock... sad face
      Future<RecordMetadata> future = mock(Future.class);
      // A blocking get on the returned future yields the dummy metadata, so waiting on the send
      // succeeds.
      Mockito.when(future.get()).thenReturn(dummyReturn);

      Mockito.when(timestampsWriter
          .send(ArgumentMatchers.<GroupTopicPartition>any(), ArgumentMatchers.<TimestampAndDelta>any()))
          .thenReturn(future);
    }
    else{
      // The failure is thrown directly from send rather than through the future, so the check must
      // handle an exception raised during the call itself.
      Mockito.when(timestampsWriter
          .send(ArgumentMatchers.<GroupTopicPartition>any(), ArgumentMatchers.<TimestampAndDelta>any()))
          .thenThrow(new TopicAuthorizationException("what is time?"));
    }
  }

  private void setConsumerExpecations(boolean shouldWork){
    if (shouldWork){
      Map<String,String> config = new HashMap<>();
      // Only the src.kafka.bootstrap.servers entry is supplied to the provider.
      config.put("src.kafka.bootstrap.servers", "127.0.0.1:1234");
      consumerProvider = new SimpleConsumerProvider(config);
    }
    else{
      consumerProvider = new FailingConsumerProvider();
    }
  }

  /**
   * Stubbing and provider choice must happen before the checker is built, because the builder
   * captures the current consumerProvider field.
   */
  private void TestRunner(boolean writeShouldWork, boolean readShouldWork) throws Exception{
    setProducerExpectations(writeShouldWork);
    setConsumerExpecations(readShouldWork);

    ConsumerTimestampsCheck checker = new ConsumerTimestampsCheck()
                                            .setConsumerProvider(consumerProvider)
                                            .setTimestampWriter(timestampsWriter);

    // Flag pairs tested: (true, true) expects true; (false, true) and (true, false) expect false.
    // The pair (false, false) is not exercised.
    if (writeShouldWork && readShouldWork){
      Assert.assertTrue(checker.performCheck());
    }
    else{
      Assert.assertFalse(checker.performCheck());
    }

  }


  @Test
  public void happyPath() throws Exception{
    TestRunner(true, true);
  }

  @Test
  public void failingWrite() throws Exception{
    TestRunner(false, true);
  }

  @Test
  public void failingRead() throws Exception{
    TestRunner(true, false);
  }

}
