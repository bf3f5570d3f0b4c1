package kafka.server.link

import kafka.server.{RegionalLkcMetadata, RegionalMetadataClient}
import kafka.utils.Logging

import java.util.concurrent.CompletableFuture
import scala.compat.java8.FunctionConverters._
import scala.jdk.CollectionConverters._

class RegionalClusterLinkLkcMetadata(organizationId: String,
                                     clusterId: String,
                                     crossOrgAllowed: Boolean,
                                     regionalMetadataClient: RegionalMetadataClient) extends Logging {
  /**
    * Executes logic to resolve given lkc cluster id to its regional info.
    * It first tries to resolve the cluster id within the boundaries of the organization it resides
    * by using the organization info. There is a mapping between an lkc and its organization id that could be used
    * to resolve the lkc lookup key so we can use it later on to do the metadata resolution.
    * If crossOrgAllowed is disabled, a lookup key that belongs to a different organization is not used.
    *
    * If cross organization metadata resolution is allowed and no lookup key was found within the organization,
    * we can leverage the RRI to do the lookup key resolution.
    *
    * @return The regional metadata for the given cluster id
    */
  def execute(): CompletableFuture[Option[RegionalLkcMetadata]] = {
    // Null inputs give an empty result, not a failed future, so callers treat this as metadata not
    // found. organizationId is not checked here.
    if (clusterId == null || regionalMetadataClient == null) {
      warn(s"ClusterId $clusterId and regionalMetadataClient (defined: ${regionalMetadataClient != null}) shouldn't be null")
      CompletableFuture.completedFuture(None)
    } else {
      regionalMetadataClient.resolveLkcLookupKeyWithinOrganization(organizationId, clusterId)
        .handle { (lookupKey, error) =>
          if (error != null) {
            info(s"Couldn't resolve lkc lookup key using $organizationId and $clusterId", error)
            (None, error)
          } else {
            info(s"Resolved $clusterId lookup key $lookupKey within organization $organizationId")
            (lookupKey, null)
          }
        }.thenCompose { case (lookupKey, error) =>
        if (error != null) {
          // Fail again with the original cause, so a lookup error never looks like an empty result
          // and never reaches the cross-organization fallback.
          val result = new CompletableFuture[Option[RegionalLkcMetadata]]
          result.completeExceptionally(error)
          result
        } else if (lookupKey.isDefined) {
          // A key found through the organization mapping can still belong to another organization.
          // With cross-org disabled it is dropped, not used.
          if (!crossOrgAllowed && lookupKey.get.organizationId != organizationId) {
            info(s"Couldn't use the lookup key $lookupKey because it is in a different than local organization $organizationId")
            CompletableFuture.completedFuture(None)
          } else {
            regionalMetadataClient.getLkcMetadata(lookupKey.get)
          }
        } else if (!crossOrgAllowed) {
          info(s"Couldn't resolve lkc metadata for $clusterId which disallow cross organization metadata lookup")
          CompletableFuture.completedFuture(None)
        } else {
          // Resolve the lookup key for the given lkc using the RRI
          regionalMetadataClient.resolveLkcLookupKey(clusterId)
            .handle { (lookupKey, error) =>
              if (error != null) {
                info(s"Couldn't resolve $clusterId lookup key using the RRI", error)
                (None, error)
              } else {
                (lookupKey, null)
              }
            }.thenCompose { case (lookupKey, error) =>
            if (error != null) {
              val result = new CompletableFuture[Option[RegionalLkcMetadata]]
              result.completeExceptionally(error)
              result
            } else if (lookupKey.isDefined) {
              info(s"Resolved $clusterId with lookup key $lookupKey from the RRI")
              regionalMetadataClient.getLkcMetadata(lookupKey.get)
            } else {
              info(s"Couldn't resolve $clusterId lookup key using the RRI")
              CompletableFuture.completedFuture(None)
            }
          }
        }
      }
    }
  }
}
