/*
 * Reads the version once, when the class initializes, from a properties file on the classpath, and
 * serves it from a static field.
 */
package io.confluent.replicator.monitoring.util;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version {

  private static final Logger log = LoggerFactory.getLogger(Version.class);
  private static final String PATH = "/replicator-rest-extensions-version.properties";

  /**
   * Stays "unknown" if loading fails or the file has no version key.
   */
  private static String version = "unknown";

  static {
    try (InputStream is = Version.class.getResourceAsStream(PATH)) {
      Properties props = new Properties();
      props.load(is);
      version = props.getProperty("version", version).trim();
    } catch (Exception e) {
      // A missing resource makes getResourceAsStream return null and load throw, which lands here
      // with the default kept.
      log.warn("Error while loading version:", e);
    }
  }

  public static String getVersion() {
    return version;
  }
}
