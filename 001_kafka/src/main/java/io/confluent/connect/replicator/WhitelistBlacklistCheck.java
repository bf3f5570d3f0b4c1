/*
 * Checks a replicator's topic lists. The setters store the whitelist, blacklist and source-cluster
 * topic sets and return this, so they can be chained before performCheck is called. performCheck
 * stops at the first failing rule, logs a warning naming this check and the offending topics, and
 * returns false.
 */
package io.confluent.connect.replicator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes when no topic is both whitelisted and blacklisted, and every whitelisted topic exists on
 * the source cluster.
 */
public class WhitelistBlacklistCheck implements ConfigurationCheck {
  private static final Logger log = LoggerFactory.getLogger(WhitelistBlacklistCheck.class);

  /**
   * All three sets start empty, so a setter left uncalled adds no constraint: with an empty
   * whitelist both rules pass.
   */
  private Set<String> whitelistTopics = Collections.emptySet();
  private Set<String> blacklistTopics = Collections.emptySet();
  private Set<String> sourceTopics = Collections.emptySet();

  public WhitelistBlacklistCheck setWhitelistTopics(Set<String> whitelistTopics) {
    this.whitelistTopics = whitelistTopics;
    return this;
  }

  public WhitelistBlacklistCheck setBlacklistTopics(Set<String> blacklistTopics) {
    this.blacklistTopics = blacklistTopics;
    return this;
  }

  public WhitelistBlacklistCheck setSourceTopics(Set<String> sourceTopics) {
    this.sourceTopics = sourceTopics;
    return this;
  }

  @Override
  public boolean performCheck() {
    // The whitelist is copied because retainAll changes its receiver and would otherwise alter the
    // caller's set. For example, whitelist {a,b} and blacklist {b} leave {b}, so the check fails.
    Set<String> both = new HashSet<>(whitelistTopics);
    both.retainAll(blacklistTopics);
    if (!both.isEmpty()) {
      log.warn("{}: topics both whitelisted and blacklisted: {}", this, both);
      return false;
    }
    // This runs only after the overlap rule, so a topic that is both blacklisted and absent is
    // reported as a conflict. For example, whitelist {a,c} and source {a} leave {c}.
    Set<String> missing = new HashSet<>(whitelistTopics);
    missing.removeAll(sourceTopics);
    if (!missing.isEmpty()) {
      log.warn("{}: whitelisted topics missing on the source cluster: {}", this, missing);
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "WhitelistBlacklistCheck";
  }
}
