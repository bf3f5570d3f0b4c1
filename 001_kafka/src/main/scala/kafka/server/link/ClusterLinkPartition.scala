package kafka.server.link

import kafka.cluster.Partition

/**
 * A local partition of a mirror topic, as the link's fetchers see it.
 */
class ClusterLinkPartition(val partition: Partition)

/**
 * What a mirror transition records for one partition.
 */
class MirrorTransitionMetadata
