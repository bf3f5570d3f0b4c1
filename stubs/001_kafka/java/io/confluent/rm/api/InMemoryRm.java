// Stand-in for the resource manager (RM), an outside service that can't be had here: an in-memory
// store of protobuf resources (each with an ObjectMeta `metadata` field) that serves the RmClient
// calls in the same process. Every write takes the next resource version. A watch gets, on its own
// delivery thread, either a snapshot (SNAPSHOT events, END_OF_SNAPSHOT, STREAM_READY) or, from a
// continue token, the kept changes after it and STREAM_READY; then the live CREATED, UPDATED and
// DELETED events, each with its resource version as the continue token. Only the last
// `historyLimit` changes are kept: an older token gets a resource-expired error (gRPC OUT_OF_RANGE),
// an unknown one a token-invalid error (INVALID_ARGUMENT). Deleting a resource with finalizers only
// marks it; it goes once an update leaves it with none. apply, delete, failWatches and
// completeWatches play the RM's other users, its outages and its graceful ends of streams.
package io.confluent.rm.api;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.util.Timestamps;

import io.confluent.resourcemanager.api.client.WatchEvent;
import io.confluent.resourcemanager.api.client.WatchEvent.EventType;
import io.confluent.resourcemanager.api.model.identifier.ObjectIdentifier;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ObjectMeta;
import io.confluent.resourcemanager.protobuf.apis.meta.v1.ScopeAttribute;
import io.grpc.Status;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InMemoryRm implements RmClient, AutoCloseable {

  private record Change(long version, EventType type, Message resource) {
  }

  private final int historyLimit;
  private final Map<String, Message> resources = new LinkedHashMap<>();
  private final Deque<Change> history = new ArrayDeque<>();
  private final List<Watch<?>> watches = new ArrayList<>();
  private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "in-memory-rm-watch-delivery");
    t.setDaemon(true);
    return t;
  });
  private long version;
  /** Version of the last change dropped from the history; a token below it has expired. */
  private long compactedThrough;

  public InMemoryRm(int historyLimit) {
    this.historyLimit = historyLimit;
  }

  @Override
  public <T extends Message> RmWatcher<T> watch(Class<T> type) {
    return new RmWatcher<>(type, this::subscribe);
  }

  @Override
  public synchronized <T extends Message> CompletableFuture<Optional<T>> get(ObjectIdentifier<T> id) {
    return CompletableFuture.completedFuture(Optional.ofNullable(
        id.getType().cast(resources.get(key(id.getType(), id.getScope(), id.getName())))));
  }

  @Override
  public <T extends Message> CompletableFuture<T> update(T resource) {
    try {
      synchronized (this) {
        return CompletableFuture.completedFuture(store(resource, true));
      }
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  /** Creates or replaces a resource, as another user of the RM would; returns the stored copy. */
  public synchronized <T extends Message> T apply(T resource) {
    return store(resource, false);
  }

  /** Deletes a resource, or only marks it for deletion while it has finalizers. */
  public synchronized void delete(Message resource) {
    Message stored = resources.get(key(resource));
    if (stored != null) {
      ObjectMeta meta = meta(stored);
      store(withMeta(stored, meta.hasDeletionTimestamp() ? meta
          : meta.toBuilder().setDeletionTimestamp(Timestamps.now()).build()), true);
    }
  }

  /** Ends every open watch with the error, as an RM outage would. */
  public synchronized void failWatches(Throwable error) {
    watches.forEach(watch -> watch.fail(error));
    watches.clear();
  }

  /** Ends every open watch gracefully, as the RM does when it closes a stream. */
  public synchronized void completeWatches() {
    watches.forEach(watch -> watch.end(() -> {
      if (watch.watcher.completionHandler != null) {
        watch.watcher.completionHandler.run();
      }
    }));
    watches.clear();
  }

  @Override
  public void close() {
    delivery.shutdownNow();
  }

  private <T extends Message> T store(T resource, boolean mustExist) {
    String key = key(resource);
    Message old = resources.get(key);
    if (mustExist && old == null) {
      throw Status.NOT_FOUND.withDescription("no resource " + key).asRuntimeException();
    }
    ObjectMeta meta = meta(resource).toBuilder()
        .setResourceVersion(Long.toString(++version))
        .setUid(old != null ? meta(old).getUid() : UUID.randomUUID().toString())
        .build();
    T stored = withMeta(resource, meta);
    boolean gone = meta.hasDeletionTimestamp() && meta.getFinalizersCount() == 0;
    if (gone) {
      resources.remove(key);
    } else {
      resources.put(key, stored);
    }
    Change change = new Change(version, gone ? EventType.DELETED : old == null ? EventType.CREATED : EventType.UPDATED, stored);
    history.addLast(change);
    while (history.size() > historyLimit) {
      compactedThrough = history.removeFirst().version();
    }
    watches.forEach(watch -> watch.offer(change));
    return stored;
  }

  private synchronized <T extends Message> RmSubscription subscribe(RmWatcher<T> watcher) {
    Watch<T> watch = new Watch<>(watcher);
    if (watcher.initializationStrategy instanceof RmWatcher.ContinueWithToken resume) {
      long from;
      try {
        from = Long.parseLong(resume.token());
      } catch (NumberFormatException e) {
        from = -1;
      }
      if (from < 0 || from > version) {
        watch.fail(Status.INVALID_ARGUMENT.withDescription("unknown continue token " + resume.token()).asRuntimeException());
        return watch;
      }
      if (from < compactedThrough) {
        watch.fail(Status.OUT_OF_RANGE.withDescription("continue token " + from + " has expired").asRuntimeException());
        return watch;
      }
      for (Change change : history) {
        if (change.version() > from) {
          watch.offer(change);
        }
      }
    } else {
      for (Message resource : resources.values()) {
        watch.offer(new Change(version, EventType.SNAPSHOT, resource));
      }
      watch.send(EventType.END_OF_SNAPSHOT, null, version);
    }
    watch.send(EventType.STREAM_READY, null, version);
    watches.add(watch);
    return watch;
  }

  private static String key(Message resource) {
    ObjectMeta meta = meta(resource);
    return key(resource.getClass(), meta.getScopeList(), meta.getName());
  }

  private static String key(Class<?> type, List<ScopeAttribute> scope, String name) {
    StringBuilder key = new StringBuilder(type.getName());
    scope.stream().sorted(Comparator.comparing(ScopeAttribute::getName))
        .forEach(attribute -> key.append('/').append(attribute.getName()).append('=').append(attribute.getValue()));
    return key.append('/').append(name).toString();
  }

  private static FieldDescriptor metaField(Message resource) {
    return resource.getDescriptorForType().findFieldByName("metadata");
  }

  private static ObjectMeta meta(Message resource) {
    return (ObjectMeta) resource.getField(metaField(resource));
  }

  @SuppressWarnings("unchecked")
  private static <T extends Message> T withMeta(T resource, ObjectMeta meta) {
    return (T) resource.toBuilder().setField(metaField(resource), meta).build();
  }

  /** One subscription; its events go out in order on the delivery thread. */
  private final class Watch<T extends Message> implements RmSubscription {

    private final RmWatcher<T> watcher;
    private volatile boolean closed;

    Watch(RmWatcher<T> watcher) {
      this.watcher = watcher;
    }

    void offer(Change change) {
      if (watcher.type.isInstance(change.resource())
          && meta(change.resource()).getLabelsMap().entrySet().containsAll(watcher.labelSelector.entrySet())) {
        send(change.type(), change.resource(), change.version());
      }
    }

    void send(EventType type, Message resource, long version) {
      WatchEvent<T> event = new WatchEvent<>(type, watcher.type.cast(resource), Long.toString(version));
      delivery.execute(() -> {
        if (!closed) {
          watcher.eventHandler.accept(event);
        }
      });
    }

    void fail(Throwable error) {
      end(() -> watcher.errorHandler.accept(error));
    }

    void end(Runnable handler) {
      delivery.execute(() -> {
        if (!closed) {
          closed = true;
          handler.run();
        }
      });
    }

    @Override
    public void close() {
      closed = true;
      synchronized (InMemoryRm.this) {
        watches.remove(this);
      }
    }
  }
}
