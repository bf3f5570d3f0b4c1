package io.confluent.connect.replicator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.junit.Before;

import scala.Option;

/**
 * Base of the verifier's integration tests. They were written against a docker-compose
 * environment; here that environment runs in the test JVM, on 127.0.0.1 only: a ZooKeeper
 * (curator-test) and one Apache Kafka 3.9.1 broker, started by the first test that needs them
 * and stopped when the JVM ends.
 *
 * <p>The broker authorizes with ACLs and has two listeners. On the unsecure one (PLAINTEXT) the
 * anonymous user is a super user, so tests create topics and ACLs there. The secure one
 * (SASL_PLAINTEXT, PLAIN) knows user acltest only, so bad-client fails authentication.
 * ZooKeeper takes SASL (DIGEST-MD5) logins when the JVM's JAAS config has a Server section, as
 * the verifier module's Surefire setup gives it.
 */
public abstract class DockerComposeIntegrationTest {
  private static final String HOST = "127.0.0.1";
  private static final String UNSECURE = "PLAINTEXT";
  private static final String SECURE = "SASL_PLAINTEXT";

  private static TestingServer zookeeper;
  private static KafkaServer broker;
  private static File logDir;

  @Before
  public void setup() throws Exception {
    start();
  }

  private static synchronized void start() throws Exception {
    if (broker != null) {
      return;
    }
    zookeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
        Collections.singletonMap("clientPortAddress", HOST), HOST), true);
    logDir = Files.createTempDirectory("verifier-it-kafka").toFile();
    Properties props = new Properties();
    props.put("broker.id", "0");
    props.put("zookeeper.connect", zookeeper.getConnectString());
    props.put("log.dirs", logDir.getAbsolutePath());
    props.put("listeners", UNSECURE + "://" + HOST + ":0," + SECURE + "://" + HOST + ":0");
    props.put("inter.broker.listener.name", UNSECURE);
    props.put("sasl.enabled.mechanisms", "PLAIN");
    props.put("listener.name.sasl_plaintext.plain.sasl.jaas.config",
        "org.apache.kafka.common.security.plain.PlainLoginModule required "
        + "user_acltest=\"acltest-secret\";");
    props.put("authorizer.class.name", "kafka.security.authorizer.AclAuthorizer");
    props.put("super.users", "User:ANONYMOUS");
    props.put("allow.everyone.if.no.acl.found", "false");
    props.put("offsets.topic.replication.factor", "1");
    props.put("offsets.topic.num.partitions", "1");
    props.put("transaction.state.log.replication.factor", "1");
    props.put("transaction.state.log.min.isr", "1");
    props.put("group.initial.rebalance.delay.ms", "0");
    broker = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.empty(), false);
    broker.startup();
    Runtime.getRuntime().addShutdownHook(new Thread(DockerComposeIntegrationTest::stop));
  }

  private static void stop() {
    try {
      broker.shutdown();
      broker.awaitShutdown();
      zookeeper.close();
      Utils.delete(logDir);
    } catch (Exception e) {
      throw new IllegalStateException("Stopping the test cluster failed", e);
    }
  }

  public String getZookeeperHost() {
    return HOST;
  }

  public int getZookeeperPort() {
    return zookeeper.getPort();
  }

  public String getUnsecureKafkaHost() {
    return HOST;
  }

  public int getUnsecureKafkaPort() {
    return broker.boundPort(ListenerName.normalised(UNSECURE));
  }

  public String getSecureKafkaHost() {
    return HOST;
  }

  public int getSecureKafkaPort() {
    return broker.boundPort(ListenerName.normalised(SECURE));
  }
}
