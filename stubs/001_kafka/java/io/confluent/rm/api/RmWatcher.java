// Stand-in for the resource manager (RM) client library (an outside service's SDK): the builder of a
// watch over the resources of one type. subscribe() hands it to the client that made it.
package io.confluent.rm.api;

import com.google.protobuf.Message;

import io.confluent.resourcemanager.api.client.WatchEvent;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public class RmWatcher<T extends Message> {

  /** Where a new watch starts: a full snapshot, or just after the event that carried a token. */
  public sealed interface InitializationStrategy permits LoadSnapshot, ContinueWithToken {
  }

  public record LoadSnapshot() implements InitializationStrategy {
  }

  public record ContinueWithToken(String token) implements InitializationStrategy {
  }

  final Class<T> type;
  private final Function<RmWatcher<T>, RmSubscription> subscriber;
  String subscriptionId;
  Map<String, String> labelSelector = Map.of();
  InitializationStrategy initializationStrategy = new LoadSnapshot();
  Consumer<WatchEvent<T>> eventHandler;
  Consumer<Throwable> errorHandler;
  Runnable completionHandler;

  RmWatcher(Class<T> type, Function<RmWatcher<T>, RmSubscription> subscriber) {
    this.type = type;
    this.subscriber = subscriber;
  }

  public RmWatcher<T> subscriptionId(String subscriptionId) {
    this.subscriptionId = subscriptionId;
    return this;
  }

  /** Only resources whose labels hold every entry of the selector are watched. */
  public RmWatcher<T> labelSelector(Map<String, String> labelSelector) {
    this.labelSelector = labelSelector;
    return this;
  }

  public RmWatcher<T> initializationStrategy(InitializationStrategy initializationStrategy) {
    this.initializationStrategy = initializationStrategy;
    return this;
  }

  public RmWatcher<T> eventHandler(Consumer<WatchEvent<T>> eventHandler) {
    this.eventHandler = eventHandler;
    return this;
  }

  /** Called once when the server ends the watch with an error. */
  public RmWatcher<T> errorHandler(Consumer<Throwable> errorHandler) {
    this.errorHandler = errorHandler;
    return this;
  }

  /** Called once when the server ends the watch gracefully. */
  public RmWatcher<T> completionHandler(Runnable completionHandler) {
    this.completionHandler = completionHandler;
    return this;
  }

  public RmSubscription subscribe() {
    return subscriber.apply(this);
  }
}
