/*
 * Connects cluster-link code to the egress DNS resolver v2 library. It initializes the DnsManager
 * singleton once, checks IP addresses through DnsValidator, and reads, sets and clears the tenant
 * context held by TenantContextManager, logging each outcome. None of its methods rethrow the
 * failures they catch.
 */
package kafka.server.link

import io.confluent.networking.egress.resolver.v2.DnsManager
import io.confluent.networking.egress.resolver.v2.DnsValidator
import io.confluent.networking.egress.resolver.v2.TenantContextManager
import kafka.utils.Logging

class DefaultCustomInetAddressResolverManager extends CustomInetAddressResolverManager with Logging {

  override def initializeDnsManager(): Unit = {
    // Initialization runs only if there is an instance and it is not yet initialized.
    if (DnsManager.getInstance == null || DnsManager.getInstance.isInitialized) {
      info(s"Custom DNS resolver V2 is disabled or already initialized.")
    } else {
      try {
        val dnsManager = DnsManager.getInstance()
        dnsManager.initialize()
        if (!dnsManager.isInitialized) {
          error(s"Custom DNS resolver V2 is not initialized after manager initialization.")
        }
        info(s"Custom DNS resolver V2 initialized successfully.")
      } catch {
        // Only Exception is caught here, so a thrown Error reaches the caller, whereas the
        // tenant-context methods below catch every Throwable.
        case ex: Exception =>
          error(s"Failed to initialize custom DNS resolver V2.", ex)
      }
    }
  }

  override def isIPValid(ipAddress: String): Boolean = {
    val result = DnsValidator.isIPValid(ipAddress)
    // The full validation result, with its code and message, is logged at info level on every
    // call, and only the boolean reaches the caller.
    info(s"IP address validation result for $ipAddress: isSuccess ${result.isSuccess}, reason ${result.getCode}, detail ${result.getMessage}.")
    result.isSuccess
  }

  override def hasTenantContext: Boolean = {
    TenantContextManager.hasTenantContext
  }

  override def getTenantContext: String = {
    TenantContextManager.getTenantContext
  }

  override def setTenantContext(environmentId: String): Unit = {
    try {
      // An existing context is logged as an error but does not stop the setTenantContext call
      // below.
      if (TenantContextManager.hasTenantContext) {
        error(s"Tenant context is already set to ${TenantContextManager.getTenantContext} when trying to set it to $environmentId.")
      }
      TenantContextManager.setTenantContext(environmentId)
    } catch {
      case ex: Throwable =>
        warn("Failed to set tenant context: " + environmentId + ".", ex)
    }
  }

  override def clearTenantContext(): Unit = {
    try {
      TenantContextManager.clearTenantContext()
    } catch {
      case ex: Throwable =>
        warn("Failed to clear tenant context.", ex)
    }
  }
}
