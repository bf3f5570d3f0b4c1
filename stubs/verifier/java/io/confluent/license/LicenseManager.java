// Stand-in for the license library's LicenseManager (the library and its license service are not
// served on Maven Central). It has no license service behind it, so it refuses every key: a license
// check stays in force in this build.
package io.confluent.license;

import java.util.Map;

/**
 * Registers or validates a license key, kept in a license topic of a Kafka cluster.
 */
public class LicenseManager {

  /**
   * @param licenseTopic the topic the license is kept in
   * @param clientConfig the Kafka client settings for the cluster that holds that topic
   */
  public LicenseManager(String licenseTopic, Map<String, Object> clientConfig) {
  }

  /**
   * Never succeeds here: any key, empty or not, is refused.
   *
   * @throws InvalidLicenseException always
   */
  public boolean registerOrValidateLicense(String license) {
    if (license == null || license.isEmpty()) {
      throw new InvalidLicenseException("No license key supplied and no trial can be registered");
    }
    throw new InvalidLicenseException("License key cannot be validated: no license service");
  }

  public void stop() {
  }
}
