/*
 * Task error code singleton named "unavailable_link" with numeric id 26.
 */
package kafka.server.link

case object UnavailableLinkErrorCode extends TaskErrorCode {
  override val name: String = "unavailable_link"
  override val id: Short = 26
}
