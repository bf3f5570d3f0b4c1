/*
 * Declares the failed-link reason with the name ip_validation_failed.
 */
package kafka.server.link

case object IpValidationFailedLinkReason extends FailedLinkReason {
  override val name = "ip_validation_failed"
}
