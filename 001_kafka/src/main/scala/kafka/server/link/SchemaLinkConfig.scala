package kafka.server.link

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject
import kafka.utils.Logging

/**
  * Configuration for a schema link.
  */
case class SchemaLinkConfig(topicsToInclude: Seq[String],
                            topicsToExclude: Seq[String],
                            subjectRenameFormat: String,
                            contextType: String,
                            context: String,
                            sourceSRDeployment: String,
                            sourceLSRC: String,
                            sourceSRBackingKafkaId: String,
                            sourceSRGroupId: String) extends Logging {

  import SchemaLinkConfig._

  def validate(): Unit = {
    (Option(topicsToInclude).getOrElse(Seq.empty) ++ Option(topicsToExclude).getOrElse(Seq.empty)).foreach {
      // Null lists count as empty; null or whitespace-only entries are rejected.
      pattern => if (pattern == null || pattern.trim.isEmpty) {
        throw new IllegalArgumentException(s"Entries in topicsToInclude and topicsToExclude must be non-empty")
      }
    }
    val ctxType = parsedContextType
    val hasContext = context != null && context.nonEmpty
    if ((ctxType == ContextType.CUSTOM || ctxType == ContextType.REPLACE) && !hasContext) {
      throw new IllegalArgumentException(s"context must be provided when contextType is $ctxType")
    }
    // Called only for its exceptions; the normalized value is discarded.
    if (hasContext) normalizeContext(context)
    if (subjectRenameFormat != null && subjectRenameFormat.nonEmpty && !subjectRenameFormat.contains(SubjectVar)) {
      throw new IllegalArgumentException(s"subjectRenameFormat must contain the $SubjectVar placeholder")
    }
    // Only the deployment type is checked here. An empty sourceLSRC, backing Kafka ID or group ID
    // is reported only when translateSubject builds the AUTO prefix.
    if (ctxType == ContextType.AUTO) sourceDeployment // raises if sourceSRDeployment is invalid
  }

  /**
    * Returns the topics that should be linked, from the set of topics present on the source cluster.
    * If there are no include patterns, all topics are included by default. Exclude patterns always
    * filter topics which would be included by the include patterns.
    */
  def filterTopics(topics: Seq[String]): Seq[String] = {
    // An absent or empty include list acts as "*", so every non-null topic is included unless
    // excluded.
    val include = Option(topicsToInclude).filter(_.nonEmpty).getOrElse(Seq("*"))
    val exclude = Option(topicsToExclude).getOrElse(Seq.empty)
    topics.filter(topic => matches(include, topic) && !matches(exclude, topic))
  }

  private def matches(patterns: Seq[String], name: String): Boolean = {
    def removeDefaultContext(s: String): String =
      if (s.startsWith(DefaultContextMarker)) s.substring(DefaultContextMarker.length) else s

    /**
      * Match the topic name against a single include/exclude pattern.
      *
      * - "foo"   : exact match
      * - "*"     : all topics
      * - ":*:"   : all topics
      * - ":.:*"  : all topics in the default context
      * - "foo*"  : prefix match
      */
    def matchesOne(pattern: String): Boolean =
      if (pattern == null) {
        false
      } else if (pattern.endsWith("*")) {
        // A bare "*" leaves an empty prefix, which every name starts with, so it matches all
        // non-null names.
        val prefix = pattern.stripSuffix("*")
        // Pattern ":.:*" matches every name that does not begin with ":.", i.e. names carrying no
        // explicit context prefix.
        if (prefix == DefaultContextMarker) !name.startsWith(":.")
        else name.startsWith(removeDefaultContext(prefix))
      } else if (pattern == ":*:") {
        true
      } else {
        name == removeDefaultContext(pattern)
      }

    // A null name matches nothing, so filterTopics drops it from both include and exclude
    // handling.
    if (name == null) {
      error(s"Topic name cannot be null; no match against patterns $patterns")
      false
    } else {
      patterns.exists(pattern => matchesOne(pattern))
    }
  }

  /**
    * Translates a fully-qualified source subject name (":.ctx1.ctx2:subject-name") into
    * the fully-qualified name to use on the destination cluster, based on the configured
    * subjectRenameFormat and contextType. Pure string transformation: no network calls.
    */
  def translateSubject(fqSourceSubject: String): String = {
    // QualifiedSubject.tenant is always "default".
    val tenant = "default"
    // A null result from create is treated as an invalid subject.
    val source = Option(QualifiedSubject.create(tenant, fqSourceSubject)).getOrElse(
      throw new IllegalArgumentException(s"Invalid subject '$fqSourceSubject'"))
    val renamedName = if (subjectRenameFormat != null && subjectRenameFormat.nonEmpty) {
      // Every placeholder occurrence is replaced; "dst-${subject}" with subject "orders" gives
      // "dst-orders".
      subjectRenameFormat.replace(SubjectVar, source.getSubject)
    } else source.getSubject
    // Reject control characters: QualifiedSubject.create does not.
    if (renamedName.exists(Character.isISOControl)) {
      throw new IllegalArgumentException(s"Invalid subject '$renamedName': contains control characters")
    }
    val ctxType = parsedContextType
    val oldContext = source.getContext

    def qualify(ctx: String) =
      new QualifiedSubject(tenant, ctx, renamedName).toQualifiedSubject

    // NONE: keep original context, renamed subject
    if (ctxType == ContextType.NONE) return qualify(oldContext)
    // DEFAULT: default context, renamed subject
    if (ctxType == ContextType.DEFAULT) return renamedName

    // AUTO / CUSTOM / REPLACE: build the new context string
    val rawContext =
      if (ctxType == ContextType.AUTO) sourceIdentity.autoContextPrefix
      else s"$contextSeparator${normalizeContext(context)}"
    // strip the leading separator for cyclic-path comparison
    val relativeContext = rawContext.substring(1)
    val absoluteContext = rawContext
    val finalContext =
      // A source subject in the default context "." gets the new context alone, with no nesting or
      // cycle check.
      if (oldContext == ".") absoluteContext
      else if (ctxType == ContextType.REPLACE) absoluteContext
      else if (oldContext.split("\\.").contains(relativeContext)) {
        throw new IllegalArgumentException(s"Cyclic context path: " +
          s"nesting '$relativeContext' under source context '$oldContext' for subject '$fqSourceSubject'")
      } else absoluteContext + oldContext
    qualify(finalContext)
  }

  /**
    * Translates a subject version's association value: replaces the embedded source subject
    * with its translation. Pure string transformation.
    *
    * @param sourceValue raw JSON value string from the source association.
    * @return the new association value JSON string for the destination.
    */
  def translateAssociationValue(sourceValue: String): String = {
    val tree = try {
      mapper.readTree(sourceValue)
    } catch {
      // Any parse failure is wrapped with the raw value for diagnosis.
      case e: Exception =>
        throw new IllegalArgumentException(s"Unable to parse association value as JSON: '$sourceValue'", e)
    }
    if (!tree.isObject) {
      throw new IllegalArgumentException(s"Expected a JSON object for association value, " +
        s"got ${tree.getNodeType}: '$sourceValue'")
    }
    val obj = tree.asInstanceOf[ObjectNode]
    if (obj.hasNonNull("subject")) {
      // Only a non-null "subject" field is rewritten; other fields are kept, and translation
      // errors propagate to the caller.
      obj.put("subject", translateSubject(obj.get("subject").asText()))
    }
    mapper.writeValueAsString(obj)
  }

  /**
    * Derives the [[SourceIdentity]] from sourceSRDeployment and the identity fields.
    * Called only for AUTO context type.
    *
    * CONFLUENT_CLOUD + sourceLSRC  => cross-environment AUTO context.
    * CONFLUENT_PLATFORM + sourceSRBackingKafkaId + sourceSRGroupId => CP cross-cluster AUTO.
    */
  private def sourceIdentity: SourceIdentity = {
    sourceDeployment match {
      case SRDeployment.CONFLUENT_CLOUD  => SourceLSRC(sourceLSRC)
      case SRDeployment.CONFLUENT_PLATFORM =>
        SourceSR(sourceSRBackingKafkaId, sourceSRGroupId)
    }
  }

  private def sourceDeployment: SRDeployment.Value =
    SRDeployment.fromString(sourceSRDeployment).getOrElse(throw new IllegalArgumentException(
      s"Unknown sourceSRDeployment '$sourceSRDeployment'. Valid values: ${SRDeployment.values.mkString(", ")}"))

  private def parsedContextType: ContextType.Value = {
    if (contextType == null || contextType.trim.isEmpty) {
      throw new IllegalArgumentException(
        s"contextType must be provided. Valid values: ${ContextType.values.mkString(", ")}")
    }
    ContextType.fromString(contextType).getOrElse(throw new IllegalArgumentException(
      s"Unknown contextType '$contextType'. Valid values: ${ContextType.values.mkString(", ")}"))
  }

  /** Validates the raw context string and returns the normalized, un-prefixed form. */
  private def normalizeContext(ctx: String): String = {
    if (ctx == null || ctx.isEmpty) {
      throw new IllegalArgumentException(s"context must be non-null and non-empty")
    }
    // strip an optional leading or trailing delimiter
    var stripped = ctx
    if (stripped.startsWith(":")) stripped = stripped.substring(1)
    if (stripped.endsWith(":")) stripped = stripped.substring(0, stripped.length - 1)
    // Only one delimiter is stripped from each end: "::" becomes empty, and "a:b" still contains
    // ":", so both are rejected, as is "*".
    if (stripped.isEmpty || stripped.contains(":") || stripped == "*") {
      throw new IllegalArgumentException(s"Invalid context '$ctx'")
    }
    stripped
  }
}

object SchemaLinkConfig extends Serializable {

  object ContextType extends Enumeration {
    type ContextType = Value
    val NONE, AUTO, CUSTOM, REPLACE, DEFAULT = Value

    def fromString(s: String): Option[Value] =
      // Names are matched case-insensitively, so "auto" and "AUTO" are equivalent.
      if (s == null) None else values.find(_.toString.equalsIgnoreCase(s))
  }

  private object SRDeployment extends Enumeration {
    type SRDeployment = Value
    val CONFLUENT_CLOUD, CONFLUENT_PLATFORM = Value

    def fromString(s: String): Option[Value] =
      if (s == null) None else values.find(_.toString.equalsIgnoreCase(s))
  }

  private val SubjectVar = "${subject}"
  private val DefaultContextMarker = ":.:"
  // Separator between nested context names. It is distinct from ":", which delimits context
  // from subject in qualified subject syntax (":.ctx:subject").
  private def contextSeparator: String = "."
  private val mapper = new ObjectMapper()

  // Captures which Schema Registry deployment type we're translating away from.
  // For CONFLUENT_CLOUD, lsrc maps to a distinct context on the destination.
  // For CONFLUENT_PLATFORM, both the backing Kafka cluster ID and the group ID are required.
  private sealed trait SourceIdentity {
    def autoContextPrefix: String
  }
  private case class SourceLSRC(lsrc: String) extends SourceIdentity {
    override def autoContextPrefix: String = {
      if (lsrc == null || lsrc.isEmpty) {
        throw new IllegalArgumentException(s"sourceLSRC must be non-null and non-empty for CONFLUENT_CLOUD AUTO context")
      }
      s"$contextSeparator$lsrc"
    }
  }
  private case class SourceSR(kafkaClusterId: String, groupId: String) extends SourceIdentity {
    override def autoContextPrefix: String = {
      if (kafkaClusterId == null || kafkaClusterId.isEmpty) {
        throw new IllegalArgumentException(s"sourceSRBackingKafkaId must be non-null and non-empty for CONFLUENT_PLATFORM AUTO context")
      }
      if (groupId == null || groupId.isEmpty) {
        throw new IllegalArgumentException(s"sourceSRGroupId must be non-null and non-empty for CONFLUENT_PLATFORM AUTO context")
      }
      // Cluster ID "abc" with group ID "g1" gives ".abc-g1".
      s"$contextSeparator$kafkaClusterId-$groupId"
    }
  }

}
