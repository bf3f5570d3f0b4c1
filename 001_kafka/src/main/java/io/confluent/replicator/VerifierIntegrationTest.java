/*
 * Integration test, skipped by JUnit because of @Ignore, that runs the whole Verifier against the
 * unsecured Kafka host from DockerComposeIntegrationTest. Setup writes a replicator config file
 * whose source and destination both point at that one broker, and it makes sure the
 * wikipedia.parsed topic exists. The test then scripts standard input and a mocked test-topic
 * name, runs execute, and requires every entry of the check summary to be true. The generated file
 * is deleted after each test.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.ConfigurationCheck;
import io.confluent.connect.replicator.DockerComposeIntegrationTest;
import io.confluent.connect.replicator.TestTopicNameProvider;
import io.confluent.connect.replicator.Verifier;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.easymock.Mock;
import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertTrue;

@Ignore
public class VerifierIntegrationTest extends DockerComposeIntegrationTest {

  /**
   * Connector config template; createTestJson replaces the four host and port tokens, while
   * ${topic} is not replaced and stays literally in the written file.
   */
  public static final String REP_JSON =
      "{\n"
      + "  \"name\": \"replicate-topic\",\n"
      + "  \"config\": {\n"
      + "  \"connector.class\": \"io.confluent.connect.replicator.ReplicatorSourceConnector\",\n"
      + "  \"topic.whitelist\": \"wikipedia.parsed\",\n"
      + "  \"topic.rename.format\": \"${topic}.replica\",\n"
      + "  \"key.converter\": \"io.confluent.connect.replicator.util.ByteArrayConverter\",\n"
      + "  \"value.converter\": \"io.confluent.connect.replicator.util.ByteArrayConverter\",\n"
      + "  \"dest.kafka.bootstrap.servers\": \"${destKafkaHost}:${destKafkaPort}\",\n"
      + "  \"confluent.topic.replication.factor\": 2,\n"
      + "  \"src.kafka.bootstrap.servers\": \"${srcKafkaHost}:${srcKafkaPort}\",\n"
      + "  \"tasks.max\": \"1\",\n"
      + "  \"provenance.header.enable\": \"false\"\n"
      + "}}";

  public static final String REP_JSON_FILE = "rep.json";
  public static final String CHECK_TOPIC = "checkTopic";

  private static final int CREATE_RETRIES = 5;

  @Mock
  private TestTopicNameProvider testTopicNameProvider;

  @Override
  @Before
  public void setup() throws Exception {
    // The base setup runs first, before the helpers below read getUnsecureKafkaHost and
    // getUnsecureKafkaPort.
    super.setup();

    createTestJson();
    createSourceTopic();
  }

  @After
  public void cleanUp() {
    try {
      new File(REP_JSON_FILE).delete();
    } catch (Exception exe) {
      // best effort removal of the generated config file
    }
  }

  @Test
  public void verifierCompletesUnsecure() {
    // Feeds the lines Y and checkTopic to whatever reads System.in during execute; System.in is
    // not restored afterwards.
    System.setIn(new ByteArrayInputStream("Y\ncheckTopic\n".getBytes()));
    testTopicNameProvider = createMock(TestTopicNameProvider.class);
    // Recorded once with no times() call, so a second getTestTopicName call after replay would
    // fail.
    expect(testTopicNameProvider.getTestTopicName()).andReturn(CHECK_TOPIC);
    replay(testTopicNameProvider);

    Verifier verifier = new Verifier();
    verifier.setConnectorName("replicator-test");
    verifier.setReplicatorJson(REP_JSON_FILE);
    verifier.setTestTopicNameProvider(testTopicNameProvider);
    verifier.execute();
    Map<ConfigurationCheck, Boolean> checkSummary = verifier.getCheckSummary();
    // An empty summary passes, because no assertion runs.
    checkSummary.forEach((k, v) -> assertTrue("check failed: " + k, v));
  }

  private void createTestJson() throws IOException {
    BufferedWriter writer = new BufferedWriter(new FileWriter(REP_JSON_FILE));
    writer.write(REP_JSON
        .replace("${destKafkaHost}", getUnsecureKafkaHost())
        .replace("${destKafkaPort}", String.valueOf(getUnsecureKafkaPort()))
        .replace("${srcKafkaHost}", getUnsecureKafkaHost())
        .replace("${srcKafkaPort}", String.valueOf(getUnsecureKafkaPort())));
    writer.close();
  }

  private void createSourceTopic() throws ExecutionException, InterruptedException {
    AdminClient adminClient = null;
    // Runs up to CREATE_RETRIES rounds, each with its own client: create the topic, wait 30 s,
    // then list the topics and stop once wikipedia.parsed appears. With five rounds the sleeps
    // alone can take 150 s, and if the topic never appears the method returns without an error.
    for (int i = 0; i < CREATE_RETRIES; i++) {
      try {
        adminClient = AdminClient.create(
            ClientConfigProvider.getConfig(
                ClientConfigProvider.ConfigType.UNSECURE,
                getUnsecureKafkaHost(),
                getUnsecureKafkaPort()));
        NewTopic newTopic = new NewTopic("wikipedia.parsed", 1, (short) 1);
        CreateTopicsResult result = adminClient.createTopics(Collections.singletonList(newTopic));
        result.all().get();
      } catch (ExecutionException | InterruptedException e) {
        // A TopicExistsException cause means the topic is already there, so the round continues to
        // the listing check. Any other cause closes the client and is rethrown.
        if (e.getCause().getClass() != TopicExistsException.class) {
          adminClient.close();
          throw e;
        }
      }
      Thread.sleep(30000);
      Set<String> topics;
      try {
        topics = adminClient.listTopics().names().get();
      } finally {
        adminClient.close();
      }
      if (topics.contains("wikipedia.parsed")) {
        break;
      }
    }
  }
}
