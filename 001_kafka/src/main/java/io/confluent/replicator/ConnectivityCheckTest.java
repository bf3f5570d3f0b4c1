/*
 * Unit tests for ConnectivityCheck that use EasyMock for the admin-client chain describeCluster(),
 * then nodes(), then get(). Each test records the three calls, sets a tag and the mock admin
 * client on the check, switches the mocks to replay, and asserts the result of performCheck. The
 * expected result is true when one broker node comes back, and false when get() throws or returns
 * an empty node list.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConnectivityCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.mock;
import static org.easymock.EasyMock.replay;

public class ConnectivityCheckTest {
  /**
   * Assigned a new mock in startup before each test, so expectations from one test never carry
   * over into the next.
   */
  @Mock
  Admin adminClient;

  @Before
  public void startup() {
    adminClient = createMock(AdminClient.class);
  }

  @Test
  public void hasConnectivity() throws Exception{
    // A single node is enough to give a non-empty broker list.
    Collection<Node> nodes = new ArrayList<>(Arrays.asList(new Node(1, "foo", 9876)));
    KafkaFuture<Collection<Node>> future = mock(KafkaFuture.class);
    DescribeClusterResult result = mock(DescribeClusterResult.class);

    // Each call in the chain returns the next mock, so get() sees what the check receives from the
    // cluster description.
    expect(adminClient.describeCluster()).andReturn(result);
    expect(result.nodes()).andReturn(future);
    expect(future.get()).andReturn(nodes);

    ConnectivityCheck checker = new ConnectivityCheck().setTag("Foo");
    checker.setAdminClient(adminClient);

    // Calls made before replay only record expectations; performCheck must run after this line so
    // that the mocks answer with the recorded values.
    replay(adminClient, result, future);

    Assert.assertTrue(checker.performCheck());
  }

  @Test
  public void doesNotHaveConnectivityException() throws Exception{
    KafkaFuture<Collection<Node>> future = mock(KafkaFuture.class);
    DescribeClusterResult result = mock(DescribeClusterResult.class);
    // The cause is null; the test only needs get() to throw.
    ExecutionException expectedException = new ExecutionException(null);

    expect(adminClient.describeCluster()).andReturn(result);
    expect(result.nodes()).andReturn(future);
    expect(future.get()).andThrow(expectedException);

    ConnectivityCheck checker = new ConnectivityCheck().setTag("Bar");
    checker.setAdminClient(adminClient);

    replay(adminClient, result, future);

    Assert.assertFalse(checker.performCheck());
  }

  @Test
  public void doesNotHaveConnectivityNoBrokers() throws Exception{
    // The call succeeds but returns no brokers, which the test expects to count as no
    // connectivity.
    Collection<Node> nodes = new ArrayList<>();
    KafkaFuture<Collection<Node>> future = mock(KafkaFuture.class);
    DescribeClusterResult result = mock(DescribeClusterResult.class);

    expect(adminClient.describeCluster()).andReturn(result);
    expect(result.nodes()).andReturn(future);
    expect(future.get()).andReturn(nodes);

    ConnectivityCheck checker = new ConnectivityCheck().setTag("Foo");
    checker.setAdminClient(adminClient);

    replay(adminClient, result, future);

    Assert.assertFalse(checker.performCheck());
  }
}
