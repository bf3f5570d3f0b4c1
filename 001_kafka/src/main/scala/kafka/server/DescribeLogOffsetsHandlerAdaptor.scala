package kafka.server

import io.confluent.rest.{DescribeLogOffsetsHandle, DescribeLogOffsetsResponse}

import java.util

/**
 * An adaptor to provide the expected API for describing log offsets to the Jetty hosted REST APIs
 * that are hosted in the SBK codebase which should not have any references to Apache Kafka internals.
 *
 * @param delegate The backing implementation for retrieving topic partition log offsets.
 */
case class DescribeLogOffsetsHandlerAdaptor(val delegate: BrokerServer) extends DescribeLogOffsetsHandle {

  override def describeLogOffsets(topic: String,
                                  partitions: util.List[Integer]): DescribeLogOffsetsResponse = {
    // Offsets are read through this broker's replica manager and broker id.
    LogOffsetsReader.describeLogOffsets(delegate.replicaManager, delegate.config.brokerId, topic, partitions)
  }
}
