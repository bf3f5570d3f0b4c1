#!/usr/bin/env bash
# Starts, on 127.0.0.1 only, a single-node KRaft Apache Kafka 3.9.1 broker (127.0.0.1:29092) and a standalone Kafka
# Connect 3.9.1 worker (REST on 127.0.0.1:8083) with the monitoring extension and the stand-in connector from
# stubs/002_monitoring on its classpath. Data and logs go to a new temporary folder. Ctrl-C stops the worker, then the
# broker.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -DexcludeClassifiers=test -Dmdep.outputFile=target/run.classpath
CP="target/classes:$(cat target/run.classpath)"
D=$(mktemp -d)
cat > "$D/broker.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:29093
listeners=PLAINTEXT://127.0.0.1:29092,CONTROLLER://127.0.0.1:29093
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$D/kafka
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
num.partitions=2
PROPS
cat > "$D/worker.properties" <<PROPS
bootstrap.servers=127.0.0.1:29092
listeners=http://127.0.0.1:8083
key.converter=org.apache.kafka.connect.converters.ByteArrayConverter
value.converter=org.apache.kafka.connect.converters.ByteArrayConverter
offset.storage.file.filename=$D/connect.offsets
rest.extension.classes=io.confluent.replicator.monitoring.ReplicatorMonitoringExtension
PROPS
java -cp "$CP" kafka.tools.StorageTool format -c "$D/broker.properties" \
  -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid 2>/dev/null)" > "$D/format.log" 2>&1
java -cp "$CP" kafka.Kafka "$D/broker.properties" > "$D/broker.log" 2>&1 &
BROKER=$!
java -cp "$CP" org.apache.kafka.connect.cli.ConnectStandalone "$D/worker.properties" > "$D/worker.log" 2>&1 &
WORKER=$!
trap 'set +e; kill $WORKER; wait $WORKER; kill $BROKER; wait $BROKER; echo stopped' EXIT
for i in $(seq 120); do
  curl -sf http://127.0.0.1:8083/ > /dev/null && break
  kill -0 $BROKER $WORKER; sleep 1
done
echo "broker 127.0.0.1:29092, worker http://127.0.0.1:8083 (logs in $D); Ctrl-C stops both"
wait -n
