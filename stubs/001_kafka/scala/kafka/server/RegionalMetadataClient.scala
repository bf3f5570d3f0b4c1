// Stand-in for the client of the regional metadata service, which resolves a logical cluster id
// (lkc) to the key of its regional record, through its organization mapping or through the
// regional resource index (RRI), and then to that record. Here both are in-memory maps.
package kafka.server

import java.util.concurrent.{CompletableFuture, ConcurrentHashMap}

case class LkcLookupKey(organizationId: String, clusterId: String)

case class RegionalLkcMetadata(lookupKey: LkcLookupKey, bootstrapServers: String)

class RegionalMetadataClient {
  private val organizationMapping = new ConcurrentHashMap[String, LkcLookupKey]()
  private val resourceIndex = new ConcurrentHashMap[String, LkcLookupKey]()
  private val records = new ConcurrentHashMap[LkcLookupKey, RegionalLkcMetadata]()

  /**
   * Registers a cluster in the index; organizationMapped also puts it in the organization mapping.
   */
  def addCluster(metadata: RegionalLkcMetadata, organizationMapped: Boolean): Unit = {
    val key = metadata.lookupKey
    records.put(key, metadata)
    resourceIndex.put(key.clusterId, key)
    if (organizationMapped)
      organizationMapping.put(key.clusterId, key)
  }

  /**
   * The mapping knows the organization of each mapped cluster, which may not be organizationId.
   */
  def resolveLkcLookupKeyWithinOrganization(organizationId: String, clusterId: String): CompletableFuture[Option[LkcLookupKey]] =
    CompletableFuture.completedFuture(Option(organizationMapping.get(clusterId)))

  def resolveLkcLookupKey(clusterId: String): CompletableFuture[Option[LkcLookupKey]] =
    CompletableFuture.completedFuture(Option(resourceIndex.get(clusterId)))

  def getLkcMetadata(key: LkcLookupKey): CompletableFuture[Option[RegionalLkcMetadata]] =
    CompletableFuture.completedFuture(Option(records.get(key)))
}
