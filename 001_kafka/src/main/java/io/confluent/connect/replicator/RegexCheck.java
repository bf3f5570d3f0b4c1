/*
 * Tests a topic pattern against the source topics: it keeps the topics the pattern matches in full
 * and the blacklist lacks, fails when none are left and logs the matches otherwise. With no
 * pattern set it passes without looking at any topic. The whitelist only appears in the log
 * message.
 */
package io.confluent.connect.replicator;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes when no topic pattern is set, or when the pattern selects at least one source topic
 * that is not blacklisted.
 */
public class RegexCheck implements ConfigurationCheck {
  private static final Logger log = LoggerFactory.getLogger(RegexCheck.class);

  private Set<String> whitelistTopics = Collections.emptySet();
  private Set<String> blacklistTopics = Collections.emptySet();
  private Set<String> sourceTopics = Collections.emptySet();
  private Pattern topicPattern;

  public RegexCheck setWhitelistTopics(Set<String> whitelistTopics) {
    this.whitelistTopics = whitelistTopics;
    return this;
  }

  public RegexCheck setBlacklistTopics(Set<String> blacklistTopics) {
    this.blacklistTopics = blacklistTopics;
    return this;
  }

  public RegexCheck setSourceTopics(Set<String> sourceTopics) {
    this.sourceTopics = sourceTopics;
    return this;
  }

  public RegexCheck setTopicPattern(Pattern topicPattern) {
    this.topicPattern = topicPattern;
    return this;
  }

  @Override
  public boolean performCheck() {
    if (topicPattern == null) {
      return true;
    }
    // matches() needs the whole name to match: the pattern orders\..* selects orders.eu but not
    // old-orders.eu, and a blacklisted orders.eu is dropped.
    Set<String> matches = sourceTopics.stream()
        .filter(topic -> topicPattern.matcher(topic).matches() && !blacklistTopics.contains(topic))
        .collect(Collectors.toSet());
    if (matches.isEmpty()) {
      log.warn("{} selects none of the source topics outside the blacklist", this);
      return false;
    }
    log.info("{} selects {}; the whitelist adds {}", this, matches, whitelistTopics);
    return true;
  }

  @Override
  public String toString() {
    return "RegexCheck(" + topicPattern + ")";
  }
}
