/*
 * Unit tests showing that LicenseManagerCheck returns false when the license manager's
 * registerOrValidateLicense throws, either an InvalidLicenseException or an
 * SslAuthenticationException. Each test records the failing call and a stop call on a fresh mock,
 * injects an empty license config and the mock, replays it, and asserts the check fails.
 */
package io.confluent.replicator;

import io.confluent.connect.replicator.LicenseManagerCheck;
import io.confluent.license.InvalidLicenseException;
import io.confluent.license.LicenseManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.errors.SslAuthenticationException;
import org.easymock.EasyMock;
import org.easymock.Mock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LicenseManagerCheckTest {

  @Mock
  private LicenseManager licenseManager;

  /**
   * Empty map shared by both tests; the registerOrValidateLicense expectation matches any string
   * argument.
   */
  private Map<String, Object> licenseConfig = new HashMap<>();

  @Before
  public void startup() {
    licenseManager = EasyMock.createMock(LicenseManager.class);
  }

  @Test
  public void invalidLicenseFailsCheck() {
    EasyMock.expect(licenseManager.registerOrValidateLicense(EasyMock.anyString()))
        .andThrow(new InvalidLicenseException("Supplied license is invalid"));
    // stop is recorded after the failing call, so the check may shut the manager down after the
    // license error without breaking the mock.
    licenseManager.stop();
    EasyMock.expectLastCall();

    LicenseManagerCheck licenseManagerCheck = new LicenseManagerCheck();
    licenseManagerCheck.setLicenseConfig(licenseConfig);
    licenseManagerCheck.setLicenseManager(licenseManager);

    EasyMock.replay(licenseManager);

    Assert.assertFalse(licenseManagerCheck.performCheck());
  }

  @Test
  public void noConnectivityFailsCheck() {
    EasyMock.expect(licenseManager.registerOrValidateLicense(EasyMock.anyString()))
        .andThrow(new SslAuthenticationException("SSL Handshake failed"));
    licenseManager.stop();
    EasyMock.expectLastCall();

    LicenseManagerCheck licenseManagerCheck = new LicenseManagerCheck();
    licenseManagerCheck.setLicenseConfig(licenseConfig);
    licenseManagerCheck.setLicenseManager(licenseManager);

    EasyMock.replay(licenseManager);

    Assert.assertFalse(licenseManagerCheck.performCheck());
  }
}
