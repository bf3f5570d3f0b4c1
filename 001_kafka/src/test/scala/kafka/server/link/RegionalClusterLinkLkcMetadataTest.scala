/*
 * Checks how RegionalClusterLinkLkcMetadata, run for organization org-1, resolves a cluster id to
 * its regional record, and how that depends on whether cross-organization lookups are allowed. The
 * lookup helper blocks on the returned future, so each assertion compares a finished Option.
 */
package kafka.server.link

import kafka.server.{LkcLookupKey, RegionalLkcMetadata, RegionalMetadataClient}
import org.junit.Assert._
import org.junit.Test

class RegionalClusterLinkLkcMetadataTest {
  private val client = new RegionalMetadataClient
  private val inOrg = RegionalLkcMetadata(LkcLookupKey("org-1", "lkc-1"), "127.0.0.1:9092")
  private val otherOrg = RegionalLkcMetadata(LkcLookupKey("org-2", "lkc-2"), "127.0.0.1:9093")
  private val indexedOnly = RegionalLkcMetadata(LkcLookupKey("org-3", "lkc-3"), "127.0.0.1:9094")
  client.addCluster(inOrg, organizationMapped = true)
  client.addCluster(otherOrg, organizationMapped = true)
  // organizationMapped = false puts lkc-3 only in the resource index and not in the organization
  // mapping.
  client.addCluster(indexedOnly, organizationMapped = false)

  private def lookup(clusterId: String, crossOrgAllowed: Boolean): Option[RegionalLkcMetadata] =
    new RegionalClusterLinkLkcMetadata("org-1", clusterId, crossOrgAllowed, client).execute().get()

  @Test
  def testClusterIsResolvedWithinTheOrganizationAndAcrossItOnlyWhenAllowed(): Unit = {
    assertEquals(Some(inOrg), lookup("lkc-1", crossOrgAllowed = false))
    // The mapping does return a key for lkc-2, but that key belongs to org-2, so the test expects
    // None while cross-org lookups are off.
    assertEquals(None, lookup("lkc-2", crossOrgAllowed = false))
    assertEquals(Some(otherOrg), lookup("lkc-2", crossOrgAllowed = true))
    // Not in the organization mapping: only the RRI, tried when cross-org lookups are allowed, finds it.
    assertEquals(None, lookup("lkc-3", crossOrgAllowed = false))
    assertEquals(Some(indexedOnly), lookup("lkc-3", crossOrgAllowed = true))
    // An unknown id and a null id both give None rather than a failed future.
    assertEquals(None, lookup("lkc-9", crossOrgAllowed = true))
    assertEquals(None, lookup(null, crossOrgAllowed = true))
  }
}
