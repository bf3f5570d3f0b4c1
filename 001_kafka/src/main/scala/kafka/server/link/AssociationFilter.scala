/*
 * Parses a JSON string into a filter record of optional topic lists and schema-linking settings,
 * fills in topic defaults, and checks the result by converting it to a SchemaLinkConfig and
 * calling validate. Blank input or a JSON null yields a preset that includes no topics and
 * excludes all of them. The config validator runs the same parse on string values and rethrows
 * IllegalArgumentException as ConfigException.
 */
package kafka.server.link

import com.fasterxml.jackson.annotation.{JsonCreator, JsonProperty}
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import kafka.server.link.SchemaLinkConfig.ContextType
import org.apache.kafka.common.config.{ConfigDef, ConfigException}
import java.io.IOException

/**
 * Jackson builds instances through this constructor; absent properties arrive as null, so fields
 * may be null until withDefaults runs.
 */
@JsonCreator
case class AssociationFilter(
  @JsonProperty(value = "topicsToInclude", required = false) topicsToInclude: Seq[String],
  @JsonProperty(value = "topicsToExclude", required = false) topicsToExclude: Seq[String],
  @JsonProperty(value = "subjectRenameFormat", required = false) subjectRenameFormat: String,
  @JsonProperty(value = "contextType", required = false) contextType: String,
  @JsonProperty(value = "context", required = false) context: String,
  @JsonProperty(value = "sourceSRDeployment", required = false) sourceSRDeployment: String,
  @JsonProperty(value = "sourceLSRC", required = false) sourceLSRC: String,
  @JsonProperty(value = "sourceSRBackingKafkaId", required = false) sourceSRBackingKafkaId: String,
  @JsonProperty(value = "sourceSRGroupId", required = false) sourceSRGroupId: String,
) {
  /**
   * Fields are passed by position, so their order must match SchemaLinkConfig's parameters.
   */
  def toSchemaLinkConfig: SchemaLinkConfig = SchemaLinkConfig(topicsToInclude, topicsToExclude, subjectRenameFormat,
    contextType, context, sourceSRDeployment, sourceLSRC, sourceSRBackingKafkaId, sourceSRGroupId)
}

object AssociationFilter {
  val VALIDATOR: ConfigDef.Validator = new AssociationFilterValidator

  private val JSON_SERDE = new ObjectMapper
  JSON_SERDE.configure(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION, true)
  // Unknown JSON properties make parsing fail instead of being dropped.
  JSON_SERDE.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
  JSON_SERDE.registerModule(DefaultScalaModule)

  private val MatchAll = Seq("*")

  /**
   * An empty include list plus a "*" exclude list matches no topic.
   */
  val SyncNothing = AssociationFilter(Seq.empty, MatchAll, null, ContextType.NONE.toString, null, null, null, null, null)

  /**
   * Parse an association filter from JSON, as follows:
   * {
   *  "topicsToInclude": [ "*" ],
   *  "topicsToExclude": [ ],
   *  "subjectRenameFormat": "${subject}",
   *  "contextType": "NONE",
   *  "context": "my-context"
   * }
   */
  def parse(value: String): AssociationFilter = {
    // Blank input returns the preset without validation.
    if (value == null || value.trim.isEmpty) {
      return SyncNothing
    }
    val parsed = try {
      JSON_SERDE.readValue(value, classOf[AssociationFilter])
    } catch {
      // Jackson parse errors are IOExceptions, so malformed JSON ends up here.
      case e: IOException => throw new IllegalArgumentException("Malformed JSON in association filter: " + e.getMessage, e)
    }
    // readValue returns null for the literal JSON "null".
    if (parsed == null) {
      return SyncNothing
    }
    // Defaults are applied before validation, so validate sees non-null topic lists.
    val normalized = withDefaults(parsed)
    normalized.toSchemaLinkConfig.validate()
    normalized
  }

  /**
   * Example: {"topicsToInclude": []} gets include ["*"] and exclude []; other fields stay
   * unchanged.
   */
  private def withDefaults(f: AssociationFilter): AssociationFilter = {
    f.copy(
      topicsToInclude = Option(f.topicsToInclude).filter(_.nonEmpty).getOrElse(MatchAll),
      topicsToExclude = Option(f.topicsToExclude).getOrElse(Seq.empty),
    )
  }
}

final class AssociationFilterValidator extends ConfigDef.Validator {
  override def ensureValid(name: String, value: scala.Any): Unit = {
    value match {
      case _: String =>
        try {
          // The parsed result is discarded; only a thrown exception matters.
          AssociationFilter.parse(value.asInstanceOf[String])
        } catch {
          case e: IllegalArgumentException => throw new ConfigException(name, value, e.getMessage)
        }
      // Null values are accepted without any check.
      case null => // ignore null
      case _ =>
        throw new ConfigException(name, value, "Expected a JSON string")
    }
  }
}
