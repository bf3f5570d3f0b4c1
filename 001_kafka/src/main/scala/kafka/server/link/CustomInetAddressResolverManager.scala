package kafka.server.link

/**
 * The DNS resolver used for cluster-link connections: it validates resolved addresses and resolves
 * in the context of a tenant's environment.
 */
trait CustomInetAddressResolverManager {
  def initializeDnsManager(): Unit
  def isIPValid(ipAddress: String): Boolean
  def hasTenantContext: Boolean
  def getTenantContext: String
  def setTenantContext(environmentId: String): Unit
  def clearTenantContext(): Unit
}
