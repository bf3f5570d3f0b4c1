// Stand-in for the resource manager (RM) client library (an outside service's SDK): tells the RM's
// errors apart by the gRPC status they carry (InMemoryRm raises them the same way).
package io.confluent.resourcemanager.api.client;

import io.grpc.Status;

public final class Errors {

  private Errors() {
  }

  /** The continue token points before the history the RM still keeps. */
  public static boolean isResourceExpired(Throwable t) {
    return Status.fromThrowable(t).getCode() == Status.Code.OUT_OF_RANGE;
  }

  /** The continue token is not one the RM handed out. */
  public static boolean isContinueTokenInvalid(Throwable t) {
    return Status.fromThrowable(t).getCode() == Status.Code.INVALID_ARGUMENT;
  }

  public static boolean isClientClosedRequest(Throwable t) {
    return Status.fromThrowable(t).getCode() == Status.Code.CANCELLED;
  }

  public static boolean isServiceUnavailable(Throwable t) {
    return Status.fromThrowable(t).getCode() == Status.Code.UNAVAILABLE;
  }
}
