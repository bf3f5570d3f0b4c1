package kafka.server.link

/**
 * An authorizer decision, described by its request, permission and result.
 */
case class AuthzDecision(request: String, permission: String, result: String)
