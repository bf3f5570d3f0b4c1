package io.confluent.connect.replicator;

import io.confluent.license.LicenseManager;

import java.util.Map;

/**
 * Passes when the license manager registers or validates the license key (an empty key asks for a
 * trial), using the license topic of the cluster the license config points at. It stops the
 * manager when done.
 */
public class LicenseManagerCheck implements ConfigurationCheck {
  private Map<String, Object> licenseConfig;
  private String license;
  private String licenseTopic;
  private LicenseManager licenseManager;

  public LicenseManagerCheck setLicenseConfig(Map<String, Object> licenseConfig) {
    this.licenseConfig = licenseConfig;
    return this;
  }

  public LicenseManagerCheck setLicense(String license) {
    this.license = license;
    return this;
  }

  public LicenseManagerCheck setLicenseTopic(String licenseTopic) {
    this.licenseTopic = licenseTopic;
    return this;
  }

  /**
   * A manager to use instead of one built from the license config.
   */
  public LicenseManagerCheck setLicenseManager(LicenseManager licenseManager) {
    this.licenseManager = licenseManager;
    return this;
  }

  @Override
  public boolean performCheck() {
    LicenseManager manager = licenseManager;
    try {
      if (manager == null) {
        manager = new LicenseManager(licenseTopic, licenseConfig);
      }
      manager.registerOrValidateLicense(license == null ? "" : license);
      return true;
    } catch (Exception e) {
      return Checks.failed(this, e);
    } finally {
      if (manager != null) {
        manager.stop();
      }
    }
  }

  @Override
  public String toString() {
    return "LicenseManagerCheck(" + licenseTopic + ")";
  }
}
