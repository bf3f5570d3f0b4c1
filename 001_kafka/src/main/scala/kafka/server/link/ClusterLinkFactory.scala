package kafka.server.link

import kafka.cluster.Partition

object ClusterLinkFactory {
  /**
   * The side of a link that owns its fetchers.
   */
  trait LinkManager {
    /**
     * Returns how many of the partitions were added.
     */
    def addPartitions(partitions: collection.Set[Partition]): Int
  }

  /**
   * Told when this broker gains or loses link coordination.
   */
  trait LinkCoordinatorListener
}
