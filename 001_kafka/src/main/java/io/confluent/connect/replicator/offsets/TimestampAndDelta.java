package io.confluent.connect.replicator.offsets;

/**
 * Value of a consumer timestamp: a record timestamp of a group's position in a partition, and a
 * delta to it.
 */
public final class TimestampAndDelta {
  final long timestamp;
  final long delta;

  public TimestampAndDelta(long timestamp, long delta) {
    this.timestamp = timestamp;
    this.delta = delta;
  }
}
