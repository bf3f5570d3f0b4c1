/*
 * Unit tests for WhitelistBlacklistCheck that set source topics and one or both lists, then assert
 * on performCheck. Together they show three rules. Every whitelisted topic must be among the
 * source topics, blacklisted topics need not exist, and the two lists must not share a topic.
 * Leaving one list unset does not fail the check.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.WhitelistBlacklistCheck;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WhitelistBlacklistSanityCheckTest {

  @Test
  public void foundTopicInWhitelist() {
    WhitelistBlacklistCheck checker = new WhitelistBlacklistCheck()
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setSourceTopics(new HashSet<>(Arrays.asList("Foo", "Bar")));
    assertTrue(checker.performCheck());
  }

  @Test
  public void foundTopicInBlacklist() {
    WhitelistBlacklistCheck checker = new WhitelistBlacklistCheck()
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setSourceTopics(new HashSet<>(Arrays.asList("Foo", "Bar")));
    assertTrue(checker.performCheck());
  }

  @Test
  public void missingTopicInBlacklist() {
    WhitelistBlacklistCheck checker = new WhitelistBlacklistCheck()
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setSourceTopics(new HashSet<>());
    // Blacklisting Foo with no source topics still passes, unlike the whitelist case in
    // missingTopicInWhitelist.
    assertTrue(checker.performCheck());
  }

  @Test
  public void mutuallyExclusiveWhitelistBlackList() {
    WhitelistBlacklistCheck checker = new WhitelistBlacklistCheck()
        .setSourceTopics(new HashSet<>(Arrays.asList("Foo", "Bar")))
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Bar")));
    assertTrue(checker.performCheck());
  }

  @Test
  public void overlappingWhitelistBlacklist() {
    WhitelistBlacklistCheck checker = new WhitelistBlacklistCheck()
        .setSourceTopics(new HashSet<>(Arrays.asList("Foo", "Bar", "Baz")))
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Foo", "Bar")))
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Bar", "Baz")));
    // Bar is in both lists, which alone makes the check fail even though every whitelisted topic
    // exists.
    assertFalse(checker.performCheck());
  }

  @Test
  public void missingTopicInWhitelist() {
    WhitelistBlacklistCheck checker = new WhitelistBlacklistCheck()
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setSourceTopics(new HashSet<>());
    // Foo is whitelisted but absent from the empty source set, so the result is false.
    assertFalse(checker.performCheck());
  }

}
