/*
 * Stand-in for the replicator source connector, which is not available here; the monitoring extension reads its task
 * configs and MBeans. Its tasks copy the records of the topics in topic.whitelist from src.kafka.bootstrap.servers
 * into the worker's cluster (dest.kafka.bootstrap.servers), keeping the source partition, and keep for each source
 * partition they copied the MBean confluent.replicator:type=confluent-replicator-task-metrics,
 * confluent-replicator-task=<task.id>,confluent-replicator-task-topic-partition=<topic>-<partition>, until they stop.
 */
package io.confluent.connect.replicator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.metrics.stats.Value;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;

public class ReplicatorSourceConnector extends SourceConnector {
  private Map<String, String> props;

  @Override
  public void start(Map<String, String> props) {
    this.props = props;
  }

  @Override
  public Class<? extends Task> taskClass() {
    return CopyTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    for (int n = 0; n < maxTasks; n++) {
      Map<String, String> config = new HashMap<>(props);
      config.put("task.id", props.get("name") + "-" + n);
      configs.add(config);
    }
    return configs;
  }

  @Override
  public void stop() {
  }

  /**
   * Returns an empty ConfigDef, so Connect checks none of this stub's settings when it validates
   * them, unlike the real connector, which declares settings such as topic.whitelist and
   * src.kafka.bootstrap.servers.
   */
  @Override
  public ConfigDef config() {
    return new ConfigDef();
  }

  @Override
  public String version() {
    return AppInfoParser.getVersion();
  }

  /** Copies with a consumer in the connector's group, so that the group spreads the partitions over the tasks. */
  public static class CopyTask extends SourceTask {
    private static final String GROUP = "confluent-replicator-task-metrics";

    private final Map<TopicPartition, Long> endOffsets = new ConcurrentHashMap<>();
    private final Map<TopicPartition, PartitionMetrics> copied = new HashMap<>();
    private KafkaConsumer<byte[], byte[]> consumer;
    private Metrics metrics;
    private String taskId;
    private String srcClusterId;
    private String destClusterId;

    @Override
    public void start(Map<String, String> props) {
      taskId = props.get("task.id");
      Map<String, Object> src = clientConfig(props, "src.kafka.");
      srcClusterId = clusterId(src);
      destClusterId = clusterId(clientConfig(props, "dest.kafka."));
      src.put(ConsumerConfig.GROUP_ID_CONFIG, props.get("name"));
      src.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
      consumer = new KafkaConsumer<>(src, new ByteArrayDeserializer(), new ByteArrayDeserializer());
      consumer.subscribe(Arrays.asList(props.get("topic.whitelist").trim().split("\\s*,\\s*")));
      metrics = new Metrics(new MetricConfig(), List.of(new JmxReporter()), Time.SYSTEM,
          new KafkaMetricsContext("confluent.replicator"));
    }

    @Override
    public List<SourceRecord> poll() {
      List<SourceRecord> records = new ArrayList<>();
      for (ConsumerRecord<byte[], byte[]> r : consumer.poll(Duration.ofSeconds(1))) {
        records.add(new SourceRecord(Map.of("topic", r.topic(), "partition", r.partition()),
            Map.of("offset", r.offset()), r.topic(), r.partition(), Schema.OPTIONAL_BYTES_SCHEMA, r.key(),
            Schema.OPTIONAL_BYTES_SCHEMA, r.value(), r.timestamp()));
      }
      for (TopicPartition tp : consumer.assignment()) {
        consumer.currentLag(tp).ifPresent(lag -> endOffsets.put(tp, consumer.position(tp) + lag));
      }
      return records;
    }

    /** Called once the destination cluster has acknowledged a record, with the record as poll returned it. */
    @Override
    public synchronized void commitRecord(SourceRecord record, RecordMetadata metadata) {
      if (metadata != null && metrics != null) {
        TopicPartition tp = new TopicPartition(record.topic(), record.kafkaPartition());
        long offset = (Long) record.sourceOffset().get("offset");
        copied.computeIfAbsent(tp, k -> new PartitionMetrics(k, metadata.topic(), offset))
            .copied(offset, record.timestamp(), metadata.topic());
      }
    }

    @Override
    public synchronized void stop() {
      consumer.close();
      metrics.close();
      metrics = null;
    }

    @Override
    public String version() {
      return AppInfoParser.getVersion();
    }

    private static Map<String, Object> clientConfig(Map<String, String> props, String prefix) {
      Map<String, Object> config = new HashMap<>();
      props.forEach((k, v) -> {
        if (k.startsWith(prefix)) {
          config.put(k.substring(prefix.length()), v);
        }
      });
      return config;
    }

    private static String clusterId(Map<String, Object> config) {
      try (Admin admin = Admin.create(config)) {
        return admin.describeCluster().clusterId().get();
      } catch (Exception e) {
        throw new ConnectException("Could not read the cluster id of " + config.get("bootstrap.servers"), e);
      }
    }

    /** The MBean attributes of one copied source partition. */
    private class PartitionMetrics {
      private final Sensor throughput;
      private final Sensor latency;
      private volatile long nextOffset;
      private volatile String destTopic;

      PartitionMetrics(TopicPartition tp, String destTopic, long offset) {
        this.destTopic = destTopic;
        this.nextOffset = offset;
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("confluent-replicator-task", taskId);
        tags.put("confluent-replicator-task-topic-partition", tp.toString());
        gauge("confluent-replicator-source-cluster", tags, (c, now) -> srcClusterId);
        gauge("confluent-replicator-destination-cluster", tags, (c, now) -> destClusterId);
        gauge("confluent-replicator-destination-topic-name", tags, (c, now) -> destTopic);
        gauge("confluent-replicator-task-topic-partition-message-lag", tags,
            (c, now) -> endOffsets.getOrDefault(tp, nextOffset) - nextOffset);
        throughput = metrics.sensor(tp + "-throughput");
        throughput.add(metrics.metricName("confluent-replicator-task-topic-partition-throughput", GROUP, tags),
            new Rate());
        latency = metrics.sensor(tp + "-latency");
        latency.add(metrics.metricName("confluent-replicator-task-topic-partition-latency", GROUP, tags),
            new Value());
      }

      private void gauge(String name, Map<String, String> tags, Gauge<?> gauge) {
        metrics.addMetric(metrics.metricName(name, GROUP, tags), gauge);
      }

      void copied(long offset, long timestamp, String topic) {
        destTopic = topic;
        nextOffset = offset + 1;
        long now = Time.SYSTEM.milliseconds();
        throughput.record(1, now);
        latency.record(now - timestamp, now);
      }
    }
  }
}
