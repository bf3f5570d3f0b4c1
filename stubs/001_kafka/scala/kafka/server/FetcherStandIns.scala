// Stand-ins for the broker's fetcher pool, paused-partition set, follower throttler and the tiered
// storage state machine of replica fetchers: the cluster-link fetcher takes them, and only the
// members below are called.
package kafka.server

import org.apache.kafka.common.utils.internals.ExponentialBackoff
import org.apache.kafka.server.LeaderEndPoint

class FetcherPool(val name: String) {
  def removeFetcher(sourceBrokerId: Int, fetcher: AnyRef, thread: AnyRef): Unit = {}
}

class PausedPartitions

class FollowerThrottler

class ConfluentReplicaFetcherTierStateMachine(leader: LeaderEndPoint,
                                              replicaManager: ReplicaManager,
                                              exponentialBackoff: ExponentialBackoff)
  extends TierStateMachine(leader, replicaManager, false)
