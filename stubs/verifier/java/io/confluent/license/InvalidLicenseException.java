// Stand-in for the license library's exception (the library is not served on Maven Central).
package io.confluent.license;

/**
 * Thrown when a license key is refused.
 */
public class InvalidLicenseException extends RuntimeException {

  public InvalidLicenseException(String message) {
    super(message);
  }
}
