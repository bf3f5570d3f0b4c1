/*
 * Turns a numeric HTTP status into a JAX-RS WebApplicationException subclass that carries a fixed
 * message and is ready to be thrown.
 */
package io.confluent.replicator.monitoring.util;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;

/** Maps an HTTP Status Code to a Web Application Exception */
public class HttpStatusCodeMapper {
  /**
   * Maps a HTTP Status Code to an appropriate WebApplicationException. Only 400, 401,
   * 403, 404, 405, 415, 503 and 500 are supported status codes.
   */
  public static WebApplicationException mapStatusCode(int sc) {
    // Each listed code returns its matching exception with a fixed message that does not include
    // the code, and every other value lands in the default branch.
    switch (sc) {
      case 400: return new BadRequestException("Malformed message");
      case 401: return new NotAuthorizedException("Authentication failure");
      case 403: return new ForbiddenException("Not permitted to access");
      case 404: return new NotFoundException("Couldn’t find resource");
      case 405: return new NotAllowedException("HTTP method not supported");
      case 415: return new NotSupportedException("Client posted media type not supported");
      case 503: return new ServiceUnavailableException("Server is temporarily unavailable or busy");
      // 500 falls through to default, so it and any unlisted code share one branch; for example,
      // 418 yields an InternalServerErrorException reading "General server error, status code was:
      // 418".
      case 500:
      default: return new InternalServerErrorException(
          "General server error, status code was: " + sc);
    }
  }
}
