/*
 * Defines an IOException subclass that carries only a message string.
 */
package kafka.server.link

import java.io.IOException

class ClusterLinkIpValidationException(message: String) extends IOException(message)
