package kafka.server.link

import kafka.cluster.Partition

/**
 * A local partition of a mirror topic, as the link's fetchers see it.
 */
class ClusterLinkPartition(val partition: Partition)

/**
 * What a mirror transition records for one partition: its leader epoch after the transition, and
 * the offset that epoch starts at.
 */
class MirrorTransitionMetadata(val leaderEpoch: Int, val startOffset: Long)
