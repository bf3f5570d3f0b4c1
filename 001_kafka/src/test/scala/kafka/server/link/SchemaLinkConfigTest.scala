/*
 * Tests three things: how SchemaLinkConfig translates subjects for each context type, how it
 * filters topics by include and exclude patterns, and how AssociationFilter parses JSON. The
 * config helper fixes the rename template and passes null for the last two arguments, so cases
 * differ only in context settings and topic patterns.
 */
package kafka.server.link

import org.junit.Assert._
import org.junit.Test

class SchemaLinkConfigTest {
  private def config(contextType: String, context: String = null, deployment: String = null, lsrc: String = null,
                     include: Seq[String] = Seq.empty, exclude: Seq[String] = Seq.empty) =
    // The string is not s-interpolated, so the literal ${subject} placeholder reaches
    // SchemaLinkConfig unchanged.
    SchemaLinkConfig(include, exclude, "dst-${subject}", contextType, context, deployment, lsrc, null, null)

  @Test
  def testSubjectsAreTranslatedForEachContextType(): Unit = {
    // NONE keeps the source context :.ctx1: and renames only the subject part, while DEFAULT drops
    // the context entirely.
    assertEquals(":.ctx1:dst-orders", config("NONE").translateSubject(":.ctx1:orders"))
    assertEquals("dst-orders", config("DEFAULT").translateSubject(":.ctx1:orders"))
    // CUSTOM puts team in front of the source context, giving :.team.ctx1:, or uses team alone
    // when the subject has no context.
    assertEquals(":.team.ctx1:dst-orders", config("CUSTOM", "team").translateSubject(":.ctx1:orders"))
    assertEquals(":.team:dst-orders", config("CUSTOM", "team").translateSubject("orders"))
    // REPLACE discards ctx1 and puts the given context in its place.
    assertEquals(":.team:dst-orders", config("REPLACE", ":team:").translateSubject(":.ctx1:orders"))
    // AUTO on CONFLUENT_CLOUD puts the lsrc id in front of the source context, as CUSTOM does with
    // its context.
    assertEquals(":.lsrc-1.ctx1:dst-orders",
      config("AUTO", deployment = "CONFLUENT_CLOUD", lsrc = "lsrc-1").translateSubject(":.ctx1:orders"))
    // Only the subject field inside the JSON is translated, and other fields such as x stay as
    // they are.
    assertEquals("{\"subject\":\":.team.ctx1:dst-orders\",\"x\":1}",
      config("CUSTOM", "team").translateAssociationValue("{\"subject\":\":.ctx1:orders\",\"x\":1}"))

    // The subject is already in context team, so adding team again is expected to be rejected as
    // cyclic.
    val cyclic = assertThrows(classOf[IllegalArgumentException], () => config("CUSTOM", "team").translateSubject(":.team:orders"))
    assertTrue(cyclic.getMessage.contains("Cyclic"))
    // AUTO on CONFLUENT_CLOUD without an lsrc id cannot build a context and is expected to throw.
    assertThrows(classOf[IllegalArgumentException], () => config("AUTO", deployment = "CONFLUENT_CLOUD").translateSubject("orders"))
  }

  @Test
  def testTopicsAreFilteredByIncludeAndExcludePatterns(): Unit = {
    val topics = Seq("a", "b1", "b2", ":.x:c")
    // The pattern b* admits b1 and b2, then the exclude list removes b2, while a and :.x:c match
    // no include pattern.
    assertEquals(Seq("b1"), config("NONE", include = Seq("b*"), exclude = Seq("b2")).filterTopics(topics))
    // The pattern :.:* selects the default context only, so :.x:c, which is in context x, is
    // dropped.
    assertEquals(Seq("a", "b1", "b2"), config("NONE", include = Seq(":.:*")).filterTopics(topics))
    assertEquals(topics, config("NONE").filterTopics(topics))
  }

  @Test
  def testAssociationFilterParsesAppliesDefaultsAndRejectsUnknownKeys(): Unit = {
    // topicsToInclude is absent from the JSON, and the next assertion shows it defaults to *.
    val filter = AssociationFilter.parse("{\"topicsToExclude\": [\"tmp*\"], \"contextType\": \"CUSTOM\", \"context\": \"dr\"}")
    assertEquals(Seq("*"), filter.topicsToInclude)
    assertEquals(Seq("tmp*"), filter.topicsToExclude)
    assertEquals(Seq("orders"), filter.toSchemaLinkConfig.filterTopics(Seq("orders", "tmp1")))
    // Blank input parses to SyncNothing, whose config keeps no topic.
    assertEquals(AssociationFilter.SyncNothing, AssociationFilter.parse(" "))
    assertEquals(Seq.empty, AssociationFilter.SyncNothing.toSchemaLinkConfig.filterTopics(Seq("orders")))

    // topics is not a known key, so parsing fails with a Malformed JSON message.
    val unknown = assertThrows(classOf[IllegalArgumentException], () => AssociationFilter.parse("{\"contextType\": \"NONE\", \"topics\": []}"))
    assertTrue(unknown.getMessage.startsWith("Malformed JSON"))
    // CUSTOM needs a context
    assertThrows(classOf[IllegalArgumentException], () => AssociationFilter.parse("{\"contextType\": \"CUSTOM\"}"))
    // The config validator reports the same unknown key as a ConfigException instead.
    assertThrows(classOf[org.apache.kafka.common.config.ConfigException],
      () => AssociationFilter.VALIDATOR.ensureValid("schema.link.filter", "{\"topics\": []}"))
  }
}
