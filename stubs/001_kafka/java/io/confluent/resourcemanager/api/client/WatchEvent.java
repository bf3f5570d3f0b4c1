// Stand-in for the resource manager (RM) client library (an outside service's SDK): one event of a
// watch. SNAPSHOT, CREATED, UPDATED and DELETED carry a resource; every event carries the continue
// token that resumes the watch just after it.
package io.confluent.resourcemanager.api.client;

public record WatchEvent<T>(EventType eventType, T object, String continueToken) {

  public enum EventType {
    SNAPSHOT,
    END_OF_SNAPSHOT,
    STREAM_READY,
    CREATED,
    UPDATED,
    DELETED
  }
}
