/*
 * Unit tests for RegexCheck that set blacklist, whitelist and source topics, plus an optional
 * topic pattern, then assert on performCheck. As these cases show, the check passes when no
 * pattern is set or when the pattern matches some source topic, whatever the lists contain, and
 * fails when it matches none.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.RegexCheck;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegexCheckTest {

  @Test
  public void unspecifiedRegexPattern() {
    // No setTopicPattern call is made, so the check passes even though both lists are non-empty.
    RegexCheck checker = new RegexCheck()
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Bar")))
        .setSourceTopics(new HashSet<>(Arrays.asList("Foo", "Bar")));
    assertTrue(checker.performCheck());
  }

  @Test
  public void matchingTopicsOnNoList() {
    RegexCheck checker = new RegexCheck()
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Bar")))
        .setSourceTopics(new HashSet<>(Arrays.asList("Meh1", "Meh2")))
        .setTopicPattern(Pattern.compile("Meh.*"));
    assertTrue(checker.performCheck());
  }

  @Test
  public void matchingTopicsOnWhitelistBlacklist() {
    RegexCheck checker = new RegexCheck()
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Meh1")))
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Meh2")))
        .setSourceTopics(new HashSet<>(Arrays.asList("Meh1", "Meh2")))
        .setTopicPattern(Pattern.compile("Meh.*"));
    assertTrue(checker.performCheck());
  }

  @Test
  public void noMatchingTopicsFound() {
    // Neither What nor The matches YouBetcha.*, so the result is false, and the lists do not
    // change that.
    RegexCheck checker = new RegexCheck()
        .setBlacklistTopics(new HashSet<>(Arrays.asList("Foo")))
        .setWhitelistTopics(new HashSet<>(Arrays.asList("Bar")))
        .setSourceTopics(new HashSet<>(Arrays.asList("What", "The")))
        .setTopicPattern(Pattern.compile("YouBetcha.*"));
    assertFalse(checker.performCheck());
  }
}
