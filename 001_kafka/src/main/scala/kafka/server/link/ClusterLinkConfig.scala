package kafka.server.link

/**
 * The settings of one cluster link that the link's fetchers and error messages use.
 */
case class ClusterLinkConfig(bootstrapServers: String, remoteMode: String = "source", linkReadCommitted: Boolean = false)

object ClusterLinkConfig {
  /** The link setting that prefixes the names of the topics it mirrors. */
  val ClusterLinkPrefixProp = "cluster.link.prefix"
}
