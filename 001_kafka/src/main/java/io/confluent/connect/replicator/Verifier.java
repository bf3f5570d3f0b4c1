package io.confluent.connect.replicator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.security.JaasUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.client.ZKClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-flight verifier of a replicator connector: reads the connector config file
 * ({"name": ..., "config": {...}}), runs the checks against its source and destination clusters
 * and keeps each check's result. It asks on standard input whether to create a test topic on the
 * destination, or which existing topic to use.
 *
 * <p>Connector config keys read: src.kafka.* and dest.kafka.* (the clusters' client settings),
 * topic.whitelist and topic.blacklist (comma lists), topic.regex, topic.config.sync (default
 * true), confluent.license, confluent.topic (the license topic, default _confluent-command) and
 * confluent.topic.* (its client settings over the destination's), and dest.zookeeper.connect
 * (where an unlicensed replicator keeps its trial).
 */
public class Verifier {
  private static final Logger log = LoggerFactory.getLogger(Verifier.class);
  static final String LICENSE_TOPIC = "_confluent-command";

  private String connectorName;
  private String replicatorJson;
  private TestTopicNameProvider testTopicNameProvider = () ->
      "__confluent-test-topic" + ThreadLocalRandom.current().nextInt(10000);
  private final Map<ConfigurationCheck, Boolean> checkSummary = new LinkedHashMap<>();

  /**
   * Runs the verifier on a connector config file for the named connector, prints each check with
   * its result and exits 0 when all passed, 1 otherwise.
   */
  public static void main(String[] args) {
    if (args.length != 2) {
      System.err.println("Usage: Verifier <connector-config.json> <connector-name>");
      System.exit(1);
    }
    Verifier verifier = new Verifier();
    verifier.setReplicatorJson(args[0]);
    verifier.setConnectorName(args[1]);
    verifier.execute();
    verifier.getCheckSummary().forEach((check, passed) ->
        System.out.println((passed ? "PASS " : "FAIL ") + check));
    System.exit(verifier.getCheckSummary().containsValue(false) ? 1 : 0);
  }

  /**
   * The port of a URL, or defaultPort when it names none or can't be parsed.
   */
  public int retrievePortFromURL(String url, int defaultPort) {
    try {
      int port = new URI(url).getPort();
      return port == -1 ? defaultPort : port;
    } catch (URISyntaxException e) {
      return defaultPort;
    }
  }

  /**
   * The consumer group name for the offset commit check; the config file's name by default.
   */
  public void setConnectorName(String connectorName) {
    this.connectorName = connectorName;
  }

  public void setReplicatorJson(String replicatorJson) {
    this.replicatorJson = replicatorJson;
  }

  public void setTestTopicNameProvider(TestTopicNameProvider testTopicNameProvider) {
    this.testTopicNameProvider = testTopicNameProvider;
  }

  /**
   * Each check that ran, in order, with its result.
   */
  public Map<ConfigurationCheck, Boolean> getCheckSummary() {
    return checkSummary;
  }

  /**
   * Runs the checks. When a cluster can't be reached, only the connectivity checks run.
   */
  public void execute() {
    Map<String, String> config = readConfig();
    Map<String, Object> src = Checks.withPrefix(config, SimpleConsumerProvider.SOURCE_PREFIX);
    Map<String, Object> dest = Checks.withPrefix(config, "dest.kafka.");
    boolean srcReachable = run(new ConnectivityCheck().setTag("src").setAdminConfig(src));
    if (!run(new ConnectivityCheck().setTag("dest").setAdminConfig(dest)) || !srcReachable) {
      return;
    }

    Set<String> whitelist = list(config.get("topic.whitelist"));
    Set<String> blacklist = list(config.get("topic.blacklist"));
    Pattern regex = config.containsKey("topic.regex")
        ? Pattern.compile(config.get("topic.regex")) : null;
    Set<String> sourceTopics = sourceTopics(src);
    run(new WhitelistBlacklistCheck().setWhitelistTopics(whitelist).setBlacklistTopics(blacklist)
        .setSourceTopics(sourceTopics));
    run(new RegexCheck().setWhitelistTopics(whitelist).setBlacklistTopics(blacklist)
        .setSourceTopics(sourceTopics).setTopicPattern(regex));
    Set<String> topics = sourceTopics.stream().filter(topic -> !blacklist.contains(topic)
        && (whitelist.contains(topic) || regex != null && regex.matcher(topic).matches()))
        .collect(Collectors.toSet());
    boolean syncing = Boolean.parseBoolean(config.getOrDefault("topic.config.sync", "true"));
    if (!topics.isEmpty()) {
      if (syncing) {
        run(new DescribeAclCheck().setAdminClientConfig(src).setTopics(topics));
      }
      run(new ReadAclCheck().setAdminClientConfig(src).setTopics(topics)
          .setConsumerProvider(new SimpleConsumerProvider(config)));
    }
    run(new ConsumerTimestampsCheck().setConsumerProvider(new SimpleConsumerProvider(config))
        .setAdminClientConfig(src));

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in,
        StandardCharsets.UTF_8));
    boolean create = !"n".equalsIgnoreCase(
        ask(in, "Create a new test topic on the destination cluster? (Y/n)"));
    String testTopic = create ? testTopicNameProvider.getTestTopicName()
        : ask(in, "Name of an existing destination topic to test with:");
    run(new ConsumerOffsetCommitCheck().setCheckTopic(testTopic).setName(connectorName)
        .setClientConfig(src));
    run(new DestinationTopicAclCheck().setClientConfig(dest).setSyncing(syncing)
        .setShouldCreate(create).setCheckTopic(testTopic));

    String license = config.get("confluent.license");
    String destZookeeper = config.get("dest.zookeeper.connect");
    if (license == null && destZookeeper != null) {
      run(new ZkLicenseCheck().setKafkaZkClient(zkClient(destZookeeper)).setTrial(true)
          .setUseZkOnDest(true));
    } else {
      Map<String, Object> licenseConfig = new HashMap<>(dest);
      licenseConfig.putAll(Checks.withPrefix(config, "confluent.topic."));
      run(new LicenseManagerCheck().setLicenseConfig(licenseConfig).setLicense(license)
          .setLicenseTopic(config.getOrDefault("confluent.topic", LICENSE_TOPIC)));
    }
  }

  private boolean run(ConfigurationCheck check) {
    boolean passed = check.performCheck();
    checkSummary.put(check, passed);
    return passed;
  }

  /**
   * The connector config; the connector name comes from the file unless it was set.
   */
  private Map<String, String> readConfig() {
    JsonNode root;
    try {
      root = new ObjectMapper().readTree(new File(replicatorJson));
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read the connector config " + replicatorJson, e);
    }
    if (connectorName == null) {
      connectorName = root.path("name").asText();
    }
    Map<String, String> config = new HashMap<>();
    root.path("config").properties().forEach(e -> config.put(e.getKey(), e.getValue().asText()));
    return config;
  }

  private static Set<String> list(String topics) {
    return topics == null || topics.trim().isEmpty() ? Collections.emptySet()
        : Arrays.stream(topics.split(",")).map(String::trim).collect(Collectors.toSet());
  }

  /**
   * The topics of the source cluster; none when they can't be listed.
   */
  private static Set<String> sourceTopics(Map<String, Object> src) {
    try (Admin admin = Admin.create(src)) {
      return admin.listTopics().names().get();
    } catch (Exception e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      log.warn("Cannot list the source topics: {}", e.toString());
      return new HashSet<>();
    }
  }

  private static String ask(BufferedReader in, String question) {
    System.out.println(question);
    try {
      String answer = in.readLine();
      return answer == null ? null : answer.trim();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * A client of the destination ZooKeeper, using SASL when the JAAS config has a client section;
   * null, and so a failing check, when it can't connect.
   */
  private static KafkaZkClient zkClient(String connect) {
    try {
      return KafkaZkClient.apply(connect, JaasUtils.isZkSaslEnabled(), 6000, 6000, 1, Time.SYSTEM,
          "Replicator", new ZKClientConfig(), "confluent-replicator", "replicator", false, false);
    } catch (Exception e) {
      log.warn("Cannot connect to ZooKeeper {}: {}", connect, e.toString());
      return null;
    }
  }
}
