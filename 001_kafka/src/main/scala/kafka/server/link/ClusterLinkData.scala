package kafka.server.link

import org.apache.kafka.common.Uuid

/**
 * A cluster link's identity; the tenant prefix is set for links of a multi-tenant cluster.
 */
case class ClusterLinkData(linkName: String, linkId: Uuid, tenantPrefix: Option[String] = None)
