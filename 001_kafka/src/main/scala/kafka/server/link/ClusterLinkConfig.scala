package kafka.server.link

/**
 * The settings of one cluster link that the link's fetchers and error messages use.
 */
case class ClusterLinkConfig(bootstrapServers: String, remoteMode: String = "source", linkReadCommitted: Boolean = false)
