package kafka.rm;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.DuplicateEndpointAliasException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.UnknownEndpointAliasException;

/**
 * Static helpers shared by the switchover metadata publisher.
 */
final class SwitchoverUtils {

  private SwitchoverUtils() {}

  /**
   * Decides whether a DR write attempt that failed with {@code cause} is transient
   * (retriable) or permanent (not retriable).
   */
  static boolean isApplyRetriable(Throwable cause) {
    // Validation rejections from the Cluster Linking controller — none of these will
    // resolve by replaying the same request.
    if (cause instanceof InvalidRequestException
        || cause instanceof DuplicateEndpointAliasException
        || cause instanceof UnknownEndpointAliasException
        || cause instanceof ClusterLinkNotFoundException) {
      return false;
    }
    // Programmer errors; retrying produces the same failure.
    if (cause instanceof NullPointerException
        || cause instanceof ClassCastException
        || cause instanceof IllegalArgumentException
        || cause instanceof UnsupportedOperationException) {
      return false;
    }
    // Everything else (NotControllerException, timeouts, network errors, etc.)
    // is treated as transient: retry with backoff.
    return true;
  }

  /**
   * Returns true when the cause indicates the switchover metadata update's generation is
   * too old for CC's generation guard.
   */
  static boolean isStaleGenerationUpdate(Throwable cause) {
    // These checks match the controller's error text by prefix. If that wording changes, they
    // silently stop matching.
    return controllerMessage(cause)
        .startsWith("Stale switchover metadata update for link");
  }

  /**
   * Returns true when the cause indicates the switchover metadata update is disallowed by the
   * current switchover state.
   */
  static boolean isTransitionNotAllowed(Throwable cause) {
    return controllerMessage(cause)
        .startsWith("Trying to change the switchover state from");
  }

  /**
   * Returns true when the cause indicates a switchover metadata delete was already applied.
   */
  static boolean isDeleteAlreadyApplied(Throwable cause) {
    // A rejected delete with request generation -1 is not counted as already applied.
    final String message = controllerMessage(cause);
    // A delete rejected at request generation -1 still counts as a real failure. Every other
    // invalid delete for a link is treated as already done.
    return message.equals("Trying to delete switchover metadata that does not exist.")
        || (message.startsWith("Invalid switchover metadata delete for link")
            && !message.contains("request generation -1 "));
  }

  /**
   * Returns true when the cause indicates a DR endpoint alias removal was already applied.
   */
  static boolean isRemovalAlreadyApplied(Throwable cause) {
    final String message = controllerMessage(cause);
    // A lower request generation means a newer removal already happened.
    return message.startsWith("No endpoint alias set exists for id=")
        || (message.startsWith("Request generation ")
            && message.contains(" is lower than existing generation "));
  }

  /**
   * Returns true when the cause indicates a DR endpoint alias add was already applied.
   */
  static boolean isAliasAddAlreadyApplied(Throwable cause) {
    final String message = controllerMessage(cause);
    // "Not newer" covers an equal generation too, so replaying the same add counts as already
    // applied.
    return message.startsWith("Request generation ")
        && message.contains(" is not newer than existing generation ");
  }

  /**
   * Only the three controller validation types are parsed. Any other exception, or one with a null
   * message, matches none of the prefix checks below.
   */
  private static String controllerMessage(Throwable cause) {
    final boolean isControllerValidationError = cause instanceof InvalidRequestException
        || cause instanceof UnknownEndpointAliasException
        || cause instanceof DuplicateEndpointAliasException;
    return isControllerValidationError && cause.getMessage() != null
        ? cause.getMessage()
        : "";
  }

  /**
   * Status-write failures share the apply classification and also treat an
   * {@link IllegalStateException} as permanent.
   */
  static boolean isWriteRetriable(Throwable cause) {
    // IllegalStateException is what write() uses for a stale spec generation, and repeating the
    // write would hit the same guard.
    return isApplyRetriable(cause) && !(cause instanceof IllegalStateException);
  }

  /**
   * Drills through the {@link CompletionException} / {@link ExecutionException} wrappers that
   * {@link java.util.concurrent.CompletableFuture#get()}-style APIs add around the inner cause.
   */
  static Throwable unwrap(Throwable error) {
    // Only one wrapper layer is removed. A wrapper with no cause is returned as is.
    if ((error instanceof CompletionException || error instanceof ExecutionException)
        && error.getCause() != null) {
      return error.getCause();
    }
    return error;
  }

  /**
   * One-line description {@code "<unwrapped-class>: <message>"} for log lines.
   */
  static String describeError(Throwable error) {
    final Throwable cause = unwrap(error);
    final String message = cause.getMessage();
    // Example: an IllegalStateException with message "x" gives "IllegalStateException: x". With no
    // message, only the class name is returned.
    return message == null
        ? cause.getClass().getSimpleName()
        : cause.getClass().getSimpleName() + ": " + message;
  }
}
