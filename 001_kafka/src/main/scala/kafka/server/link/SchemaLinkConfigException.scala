/*
 * Defines an IllegalArgumentException subtype that carries a message and its underlying cause.
 */
package kafka.server.link

class SchemaLinkConfigException(message: String, cause: Throwable) extends IllegalArgumentException(message, cause)
